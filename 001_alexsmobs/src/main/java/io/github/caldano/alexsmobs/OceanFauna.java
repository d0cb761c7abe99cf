/*
 * Runs the behaviour of aquatic and amphibious creatures that an AnimalBrain wraps: breath and
 * drying out, swimming by setting velocity, hunting, taming and pet orders, breeding, and
 * per-species extras such as octopus disguises, pupfish chases and grazing, beached whales and
 * whale-on-squid grips. Live state sits in instance fields and is copied into the mob's
 * PersistentDataContainer by store(); the constructor reads it back, so a value that must outlive
 * a reload has to go through both. tick(Location) is the per-tick entry. It updates wetness and
 * air, then tries behaviours in a fixed priority and returns once one claims the tick. interact,
 * hurt and defend are event hooks that change target, order or form between ticks, and close()
 * releases grips and gravity.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * One instance per aquatic AnimalBrain. Every "next…" and "…Until" field holds an absolute value
 * of animal.ticks, not a duration, so comparisons are always against that counter.
 */
final class OceanFauna {
    /**
     * Integer keys are read through get(), which treats an absent key as 0, so a missing flag
     * reads as false and a missing counter as zero. PET holds the owner UUID as a string.
     */
    private static final NamespacedKey PET = Items.key("ocean_owner");
    private static final NamespacedKey ORDER = Items.key("ocean_order");
    private static final NamespacedKey FOOD = Items.key("ocean_feedings");
    private static final NamespacedKey VAR = Items.key("ocean_variant");
    private static final NamespacedKey MOISTURE = Items.key("ocean_moisture");
    private static final NamespacedKey FORM = Items.key("octopus_mimic");
    private static final NamespacedKey LOCK = Items.key("octopus_lock");
    private static final NamespacedKey UPGRADED = Items.key("octopus_upgrade");
    private static final NamespacedKey UPGRADE_COUNT = Items.key("octopus_upgrade_feedings");
    private static final NamespacedKey GRAZE = Items.key("pupfish_grazes");
    private static final NamespacedKey READY = Items.key("pupfish_next_chase");
    private static final NamespacedKey MUD = Items.key("mud_ball");
    /**
     * Stored on the victim, not on this mob, as a LONG world game time at which bleeding ends. Any
     * hunter can therefore see it, and it is compared with getGameTime() rather than with a brain
     * tick.
     */
    private static final NamespacedKey BLEED = Items.key("exsanguination_until");
    /**
     * BEACH and RESCUED are written by store() only for cachalot whales; other species never touch
     * them.
     */
    private static final NamespacedKey BEACH = Items.key("whale_beached");
    private static final NamespacedKey RESCUED = Items.key("whale_rescued");
    /**
     * Custom item ids that count as insects, used for mudskipper taming, healing and breeding.
     */
    private static final Set<String> INSECT = Set.of("maggot", "mosquito_larva", "leafcutter_ant_pupa");
    /**
     * Custom species that giant squid hunt. Mantis shrimp hunt the same set except blobfish.
     */
    private static final Set<Species> SQUID_FISH = Set.of(Species.BLOBFISH, Species.CATFISH, Species.FLYING_FISH,
            Species.DEVILS_HOLE_PUPFISH, Species.TRIOPS);
    /**
     * Vanilla fish types hunted by both sharks and the giant squid.
     */
    private static final Set<EntityType> FISH = Set.of(EntityType.COD, EntityType.SALMON, EntityType.TROPICAL_FISH,
            EntityType.PUFFERFISH);

    private final AnimalBrain animal;
    private final Species kind;
    private final Animals mob;
    /**
     * Earliest tick at which find() may rescan for prey; it is throttled to every 12 ticks.
     */
    private int nextScan;
    private int nextSwim;
    private int nextHit;
    /**
     * -1 means no strike is being wound up. Otherwise it is the tick on which the pending strike
     * resolves in combat().
     */
    private int strikeAt = -1;
    /**
     * Length of the current wind-up, kept so tick() can turn the remaining time into the 0..1
     * action value.
     */
    private int windup;
    /**
     * While ticks < revengeUntil, find() keeps the target even if it is not prey or is out of
     * water, and the hammerhead skips its orbit.
     */
    private int revengeUntil;
    /**
     * Hammerhead orbit progress: the number of orbit ticks spent within 25 blocks of the target. A
     * strike is allowed once it reaches orbitLength.
     */
    private int circle;
    private int orbitLength;
    private int inkUntil;
    private int graze;
    private int grazeTime;
    /**
     * Remaining dry ticks before dry-out damage starts. It is reset to air(kind) whenever the
     * creature is wet.
     */
    private int moist;
    private int variant;
    /**
     * Disguise index matching skin(): 0 none, 1 pufferfish, 2 guardian, 3 creeper, 4 mimicube.
     */
    private int form;
    private int nextGrazing;
    private int nextPupChase;
    private int chaseUntil;
    private int camouflageUntil;
    /**
     * Tick on which the current grip began, or -1 when not gripping. grip() times damage and
     * counterattacks from it.
     */
    private int gripStart = -1;
    /**
     * +1 or -1: which side of the whale's jaw the squid is held on.
     */
    private int gripSide;
    private int holdEnd;
    private int dryTicks;
    /**
     * gripped and captor link a whale and a squid in both directions. beginGrip sets both sides
     * and endGrip clears both, so each must stay the mirror of the other.
     */
    private OceanFauna gripped;
    private OceanFauna captor;
    private boolean beached;
    private boolean rescued;
    private boolean pupDriver;
    /**
     * True when gravity was turned off by this code, or the mob was loaded already without
     * gravity. restoreGravity only re-enables gravity in that case.
     */
    private boolean ownGravity;
    private boolean wet;
    private boolean lowPressure;
    private boolean surfacing;
    private boolean locked;
    private boolean upgraded;
    /**
     * Set by grazing; it lets a pupfish chase end in breeding.
     */
    private boolean pupReady;
    private LivingEntity target;
    private Location waypoint;
    private Block foodMoss;
    /**
     * Chase partner; the partner's pupMate points back at this brain for the length of a chase.
     */
    private AnimalBrain pupMate;
    private AnimalBrain avoidWhale;
    private UUID owner;
    /**
     * swim, action and pitch are animation values exposed through the getters below; they are
     * eased toward their goals each tick rather than set outright.
     */
    private float swim;
    private float action;
    private float pitch;

    /**
     * Restores persisted state. An unparsable owner string is ignored, which leaves the creature
     * untamed.
     */
    OceanFauna(AnimalBrain animal) {
        this.animal = animal;
        kind = animal.species;
        mob = animal.mob;
        var data = data();
        String value = data.get(PET, PersistentDataType.STRING);
        try {
            if (value != null) {
                owner = UUID.fromString(value);
            }
        } catch (IllegalArgumentException ignored) {
        }
        variant = data.getOrDefault(VAR, PersistentDataType.INTEGER, 0);
        rescued = get(data, RESCUED) > 0;
        beached = get(data, BEACH) > 0;
        // A mob loaded without gravity is treated as one whose gravity this code disabled, so
        // leaving water turns gravity back on.
        ownGravity = !mob.hasGravity();
        // Defaults to the species' full budget, for example 4800 for a mudskipper. The upper bound
        // of 60000 equals the largest budget air() returns.
        moist = Math.clamp(data.getOrDefault(MOISTURE, PersistentDataType.INTEGER, air(kind)), 0, 60_000);
        form = Math.clamp(get(data, FORM), 0, 4);
        // A disguise loaded from storage gets camouflageUntil = 1200. It therefore lasts until the
        // brain counter passes 1200 and then reverts unless locked.
        if (form > 0) {
            camouflageUntil = 1200;
        }
        locked = get(data, LOCK) > 0;
        upgraded = get(data, UPGRADED) > 0;
        pupReady = get(data, READY) > 0;
        // The first moss search falls on tick 40–99, so pupfish loaded together do not all scan on
        // the same tick.
        nextGrazing = 40 + ThreadLocalRandom.current().nextInt(60);
    }

    PersistentDataContainer data() {
        return mob.getPersistentDataContainer();
    }

    /**
     * Breath in ticks for mammals, and the moisture budget for the other species; unlisted species
     * get 300.
     */
    static int air(Species species) {
        return switch (species) {
            case ORCA -> 4800;
            case CACHALOT_WHALE -> 4000;
            case MIMIC_OCTOPUS -> 60_000;
            case DEVILS_HOLE_PUPFISH -> 600;
            case MANTIS_SHRIMP -> 6000;
            case MUDSKIPPER -> 4800;
            default -> 300;
        };
    }

    private static int get(PersistentDataContainer data, NamespacedKey key) {
        return data.getOrDefault(key, PersistentDataType.INTEGER, 0);
    }

    private static void set(PersistentDataContainer data, NamespacedKey key, int value) {
        data.set(key, PersistentDataType.INTEGER, value);
    }

    /**
     * The three tameable species. amphibious() reuses this set, so the same species can also fight
     * and move on land.
     */
    private static boolean pet(Species species) {
        return species == Species.MANTIS_SHRIMP || species == Species.MIMIC_OCTOPUS
                || species == Species.MUDSKIPPER;
    }

    private static boolean amphibious(Species species) {
        return pet(species);
    }

    private static boolean tail(String item) {
        return "lobster_tail".equals(item) || "cooked_lobster_tail".equals(item);
    }

    /**
     * Null-safe because vanilla items have no custom id.
     */
    private static boolean insect(String item) {
        return item != null && INSECT.contains(item);
    }

    /**
     * Pet order from storage: 0 wander, 1 follow, 2 sit, cycled in interact().
     */
    private int order() {
        return get(data(), ORDER);
    }

    /**
     * item is the custom item id, or null for a vanilla stack. Vanilla foods therefore require
     * item == null, so a custom item built on salmon or tropical fish does not count.
     */
    static boolean breedFood(Species species, String item, Material material) {
        return switch (species) {
            case ORCA -> item == null && material == Material.SALMON;
            case MANTIS_SHRIMP -> tail(item);
            case MIMIC_OCTOPUS -> item == null && material == Material.TROPICAL_FISH;
            case MUDSKIPPER -> tail(item) || insect(item);
            default -> false;
        };
    }

    /**
     * Base attack damage. initialize() only writes the attribute when this is above 0, and
     * combat() uses the same value as hit damage.
     */
    static double strength(Species species) {
        return switch (species) {
            case HAMMERHEAD_SHARK -> 5;
            case FRILLED_SHARK -> 3;
            case ORCA -> 10;
            case MUDSKIPPER, MIMIC_OCTOPUS -> 2;
            case CACHALOT_WHALE -> 30;
            case GIANT_SQUID -> 8;
            case MANTIS_SHRIMP -> 3;
            default -> 0;
        };
    }

    /**
     * Runs on spawn and on reload. The absence of VAR marks a fresh mob, so the variant is rolled
     * and air is filled only once.
     */
    static void initialize(Animals mob, Species species) {
        var data = mob.getPersistentDataContainer();
        var random = ThreadLocalRandom.current();
        boolean born = !data.has(VAR, PersistentDataType.INTEGER);
        if (born) {
            set(data, VAR, switch (species) {
                case ORCA -> random.nextInt(4);
                case MANTIS_SHRIMP -> mob.getLocation().getBlock().getBiome().getKey().getKey()
                        .equals("mangrove_swamp") ? 3 : random.nextInt(3);
                case CACHALOT_WHALE -> random.nextInt(100) == 0 ? 1 : 0;
                case GIANT_SQUID -> random.nextInt(3) == 0 ? 1 : 0;
                case DEVILS_HOLE_PUPFISH -> random.nextInt(65, 101);
                default -> 0;
            });
        }
        // The octopus gets a 1200 maximum air, while its moisture budget from air() is 60000.
        // tick() later shows moisture on the air bar capped at this maximum.
        int maximum = species == Species.MIMIC_OCTOPUS ? 1200 : air(species);
        mob.setMaximumAir(maximum);
        if (born) {
            mob.setRemainingAir(maximum);
        }
        mob.setCanPickupItems(false);
        if (strength(species) > 0) {
            Herd.setAttribute(mob, Attribute.ATTACK_DAMAGE, strength(species));
        }
        if (species == Species.MANTIS_SHRIMP) {
            mob.getAttribute(Attribute.ARMOR).setBaseValue(8);
        }
        // Knockback resistance base values: the whale cannot be pushed at all, the orca is mostly
        // unmovable, and the mantis shrimp only slightly resists.
        double resistance = switch (species) {
            case CACHALOT_WHALE -> 1;
            case ORCA -> 0.7;
            case MANTIS_SHRIMP -> 0.1;
            default -> 0;
        };
        if (resistance > 0) {
            mob.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(resistance);
        }
    }

    /**
     * Writes the mutable flags and counters. It runs every 20 ticks from tick() and right after
     * any change that must persist. Exhibits and dead mobs are skipped. Variant, owner and order
     * are written where they change instead.
     */
    void store() {
        if (animal.exhibit() || mob.isDead()) {
            return;
        }
        var data = data();
        set(data, MOISTURE, moist);
        set(data, FORM, form);
        set(data, LOCK, locked ? 1 : 0);
        set(data, UPGRADED, upgraded ? 1 : 0);
        set(data, READY, pupReady ? 1 : 0);
        if (kind == Species.CACHALOT_WHALE) {
            set(data, BEACH, beached ? 1 : 0);
            set(data, RESCUED, rescued ? 1 : 0);
        }
    }

    /**
     * Texture id chosen from species plus variant, form or pressure state; anything unmatched
     * falls back to kind.id.
     */
    String skin() {
        return switch (kind) {
            case ORCA -> switch (variant) {
                case 1 -> "orca_nw";
                case 2 -> "orca_se";
                case 3 -> "orca_sw";
                default -> kind.id;
            };
            case CACHALOT_WHALE -> variant == 1 ? "cachalot_whale_albino" : kind.id;
            // Low pressure takes priority over the blue variant.
            case GIANT_SQUID -> lowPressure ? "giant_squid_depressurized"
                    : variant == 1 ? "giant_squid_blue" : kind.id;
            // Variant 3, the mangrove roll, gives "mantis_shrimp_3"; the clamp keeps any other
            // stored value within 1..3.
            case MANTIS_SHRIMP -> variant > 0 ? "mantis_shrimp_" + Math.clamp(variant, 1, 3) : kind.id;
            case MIMIC_OCTOPUS -> switch (form) {
                case 1 -> "mimic_octopus_pufferfish";
                case 2 -> "mimic_octopus_guardian";
                case 3 -> "mimic_octopus_creeper";
                case 4 -> "mimic_octopus_mimicube";
                default -> kind.id;
            };
            case FRILLED_SHARK -> {
                var custom = mob.customName();
                boolean kaiju = custom != null && PlainTextComponentSerializer.plainText()
                        .serialize(custom).toLowerCase(Locale.ROOT).contains("kamata kun");
                // Suffixes stack in a fixed order, so a named shark at low pressure yields kind.id
                // + "_kaiju_depressurized".
                yield kind.id + (kaiju ? "_kaiju" : "") + (lowPressure ? "_depressurized" : "");
            }
            default -> kind.id;
        };
    }

    /**
     * Short status label. The first matching state wins, so grip and capture hide every lower
     * state, and the pet orders show only when nothing more urgent applies.
     */
    String status() {
        if (gripped != null) {
            return "держит кальмара";
        }
        if (captor != null) {
            return "захвачен кашалотом";
        }
        if (beached) {
            return "выброшен на берег";
        }
        if (inkUntil > animal.ticks) {
            return "облако чернил";
        }
        if (surfacing) {
            return "поднимается за воздухом";
        }
        if (strikeAt >= 0) {
            return "атакует";
        }
        if (circle > 0) {
            return "кружит вокруг добычи";
        }
        if (foodMoss != null) {
            return "щиплет мох";
        }
        if (chaseUntil > animal.ticks) {
            return "гоняется за сородичем";
        }
        if (owner != null && order() == 2) {
            return "сидит";
        }
        if (owner != null && order() == 1) {
            return "следует";
        }
        if (lowPressure) {
            return "не хватает давления";
        }
        return wet ? "плывёт" : "на суше";
    }

    float swim() {
        return swim;
    }

    float strike() {
        return action;
    }

    float pitch() {
        return pitch;
    }

    int form() {
        return form;
    }

    float pressure() {
        return lowPressure ? 1 : 0;
    }

    /**
     * Pupfish variant is a size percent, for example 80 → 0.8 scale. Every other species renders
     * at 1.
     */
    float visualScale() {
        return kind == Species.DEVILS_HOLE_PUPFISH ? Math.clamp(variant, 65, 100) / 100f : 1;
    }

    boolean holding() {
        return gripped != null;
    }

    boolean caught() {
        return captor != null;
    }

    boolean beached() {
        return beached;
    }

    /**
     * Taming sets the follow order and drops any current target and strike, so a new pet does not
     * keep attacking.
     */
    private void tame(Player player) {
        owner = player.getUniqueId();
        data().set(PET, PersistentDataType.STRING, owner.toString());
        set(data(), ORDER, 1);
        target = null;
        strikeAt = -1;
        mob.getWorld().spawnParticle(Particle.HEART,
                mob.getLocation().add(0, mob.getHeight() + 0.15, 0), 8, 0.3, 0.16, 0.3, 0);
    }

    /**
     * Consumes one item from the slot and plays feedback; item.asOne() gives the particle a
     * single-item stack.
     */
    private void use(Player player, EquipmentSlot slot, ItemStack item) {
        AlexsMobsPaper.spend(player, slot);
        player.swingHand(slot);
        mob.getWorld().playSound(mob.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.6F, 1);
        mob.getWorld().spawnParticle(Particle.ITEM, mob.getEyeLocation(), 6, 0.14, 0.1, 0.14, 0.027, item.asOne());
    }

    /**
     * Branches run in a fixed order: bucket capture, taming, octopus items, order cycling,
     * healing, breeding. Each returns once handled, so one click triggers at most one effect.
     */
    void interact(Player player, EquipmentSlot slot, ItemStack held) {
        if (animal.exhibit() || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        String item = animal.owner.items.id(held);
        var material = held.getType();
        boolean mine = player.getUniqueId().equals(owner);
        String bucket = bucket(kind);
        // A water bucket always ends here, even when capture is refused, so it never falls through
        // to feeding. Strangers may only scoop untamed creatures that are not octopuses.
        if (bucket != null && item == null && material == Material.WATER_BUCKET) {
            if (mine || owner == null && kind != Species.MIMIC_OCTOPUS) {
                AmphibianBucket.capture(animal, player, slot, held, bucket, container -> {
                    // Stores live state first, so the bucket's copy holds current moisture, form
                    // and flags.
                    store();
                    transfer(data(), container);
                });
            }
            return;
        }
        // Taming food is a vanilla tropical fish for mantis shrimp and a lobster tail for the
        // other two pets.
        if (owner == null && pet(kind)
                && (kind == Species.MANTIS_SHRIMP ? item == null && material == Material.TROPICAL_FISH
                : tail(item))) {
            // Feeding count is capped at 31. For mantis shrimp, 31 is a guaranteed tame, and feeds
            // 11–30 tame 1 time in 6. An octopus tames on the 9th feed for sure, or with 50% from
            // the 6th. A mudskipper has 50% on every feed.
            int count = Math.min(31, get(data(), FOOD) + 1);
            set(data(), FOOD, count);
            boolean success = switch (kind) {
                case MANTIS_SHRIMP -> count > 30
                        || count > 10 && ThreadLocalRandom.current().nextInt(6) == 0;
                case MIMIC_OCTOPUS -> count > 8
                        || count > 5 && ThreadLocalRandom.current().nextBoolean();
                default -> ThreadLocalRandom.current().nextBoolean();
            };
            use(player, slot, held);
            if (success) {
                tame(player);
            }
            return;
        }
        if (mine && kind == Species.MIMIC_OCTOPUS && !held.isEmpty()) {
            // Custom items never set a form. Pufferfish, prismarine and creeper items pick forms
            // 1, 2 and 3.
            int mimic = item != null ? 0 : switch (material) {
                case PUFFERFISH, PUFFERFISH_BUCKET -> 1;
                case PRISMARINE_SHARD, PRISMARINE_CRYSTALS -> 2;
                case GUNPOWDER, CREEPER_HEAD -> 3;
                default -> 0;
            };
            if (mimic > 0) {
                form = mimic;
                // An upgraded octopus keeps a chosen disguise for 120 ticks, otherwise for 1200
                // ticks; a lock keeps it longer.
                camouflageUntil = animal.ticks + (upgraded ? 120 : 1200);
                store();
                player.swingHand(slot);
                return;
            }
            if (item == null && material == Material.INK_SAC) {
                // Ink toggles the colour lock. Unlocking also drops the disguise at once instead
                // of waiting for it to expire.
                locked = !locked;
                if (!locked) {
                    form = 0;
                    camouflageUntil = 0;
                }
                player.sendActionBar(Component.text(locked ? "Окрас закреплён" : "Окрас меняется"));
                store();
                player.swingHand(slot);
                return;
            }
            // A slime ball refills moisture to 48000, but only when it has fallen below 24000.
            if (item == null && material == Material.SLIME_BALL && moist < 24_000) {
                moist = 48_000;
                store();
                use(player, slot, held);
                return;
            }
            if (!upgraded && "mimicream".equals(item)) {
                int count = get(data(), UPGRADE_COUNT) + 1;
                set(data(), UPGRADE_COUNT, count);
                // Mimicream upgrades on the 6th use for sure, or with 50% from the 3rd. The
                // upgrade unlocks and switches to the mimicube form for 600 ticks.
                if (count > 5 || count > 2 && ThreadLocalRandom.current().nextBoolean()) {
                    upgraded = true;
                    locked = false;
                    form = 4;
                    camouflageUntil = animal.ticks + 600;
                }
                store();
                use(player, slot, held);
                return;
            }
        }
        // An empty main hand cycles order 0→1→2→0. Entering sit also clears the target and halts
        // movement.
        if (mine && held.isEmpty() && slot == EquipmentSlot.HAND) {
            int next = (order() + 1) % 3;
            set(data(), ORDER, next);
            if (next == 2) {
                target = null;
                strikeAt = -1;
                animal.halt();
            }
            player.sendActionBar(Component.text(next == 2 ? "Сидеть" : next == 1 ? "Следовать" : "Гулять"));
            return;
        }
        if (mine && mob.getHealth() < kind.health
                && (kind == Species.MANTIS_SHRIMP && item == null && Tag.ITEMS_FISHES.isTagged(material)
                || kind == Species.MIMIC_OCTOPUS && tail(item)
                || kind == Species.MUDSKIPPER && insect(item))) {
            // Heals 4 for mudskippers and 5 otherwise, never above the species' base health.
            mob.setHealth(Math.min(kind.health, mob.getHealth() + (kind == Species.MUDSKIPPER ? 4 : 5)));
            use(player, slot, held);
            return;
        }
        // Mantis shrimp and octopuses breed only once tamed. After feed() handles it, the held
        // stack is written back into the slot.
        if (breedFood(kind, item, material)
                && (kind != Species.MANTIS_SHRIMP && kind != Species.MIMIC_OCTOPUS || owner != null)
                && animal.feed(player, held)) {
            player.getInventory().setItem(slot, held);
        }
    }

    private static String bucket(Species species) {
        return switch (species) {
            case FRILLED_SHARK, DEVILS_HOLE_PUPFISH, MIMIC_OCTOPUS,
                    MUDSKIPPER -> species.id + "_bucket";
            default -> null;
        };
    }

    static Species bucketSpecies(String item) {
        // Null becomes "" so the string switch cannot throw.
        return switch (item == null ? "" : item) {
            case "frilled_shark_bucket" -> Species.FRILLED_SHARK;
            case "devils_hole_pupfish_bucket" -> Species.DEVILS_HOLE_PUPFISH;
            case "mimic_octopus_bucket" -> Species.MIMIC_OCTOPUS;
            case "mudskipper_bucket" -> Species.MUDSKIPPER;
            default -> null;
        };
    }

    /**
     * Copies only the listed integer keys that are present, plus the owner string. It serves both
     * capture, into the bucket, and release, back onto the mob.
     */
    private static void transfer(PersistentDataContainer from, PersistentDataContainer to) {
        for (var key : new NamespacedKey[]{VAR, ORDER, FOOD, MOISTURE, FORM, LOCK, UPGRADED,
                UPGRADE_COUNT, GRAZE, READY}) {
            if (from.has(key, PersistentDataType.INTEGER)) {
                set(to, key, get(from, key));
            }
        }
        String value = from.get(PET, PersistentDataType.STRING);
        if (value != null) {
            to.set(PET, PersistentDataType.STRING, value);
        }
    }

    static void release(Herd herd, Species species, PlayerInteractEvent event) {
        AmphibianBucket.release(herd, event, species, OceanWater.radius(species),
                OceanWater.height(species), OceanFauna::transfer);
    }

    /**
     * Owner-attacked hook. Sitting pets and non-upgraded octopuses ignore it. Otherwise the
     * attacker is kept as target for 220 ticks even if it is not prey.
     */
    void defend(Player player, LivingEntity attacker) {
        if (!player.getUniqueId().equals(owner) || animal.exhibit() || order() == 2
                || !eligible(attacker, false) || kind == Species.MIMIC_OCTOPUS && !upgraded) {
            return;
        }
        target = attacker;
        revengeUntil = animal.ticks + 220;
    }

    void hurt(LivingEntity attacker) {
        // A squid hit in water inks whenever no cloud is active, before any retaliation check.
        if (kind == Species.GIANT_SQUID && wet && inkUntil <= animal.ticks) {
            ink();
        }
        // A whale ignores hits from the squid it is holding, so the squid's counterattacks do not
        // reset the grip target.
        if (kind == Species.CACHALOT_WHALE && attacker != null
                && animal.owner.species(attacker) == Species.GIANT_SQUID
                && attacker == target && gripped != null) {
            return;
        }
        // Calves and pupfish never retaliate. For others, circle is reset so a hammerhead starts a
        // fresh orbit once revenge ends.
        if ((kind == Species.CACHALOT_WHALE && !mob.isAdult())
                || kind == Species.DEVILS_HOLE_PUPFISH || !eligible(attacker, false)) {
            return;
        }
        target = attacker;
        revengeUntil = animal.ticks + 200;
        circle = 0;
    }

    private void ink() {
        // The ink cloud lasts 75 ticks; status() and the squid's flee speed read it.
        inkUntil = animal.ticks + 75;
        mob.getWorld().spawnParticle(Particle.SQUID_INK, mob.getEyeLocation(),
                32, 0.75, 0.55, 0.68, 0.09);
    }

    /**
     * Base target filter: alive, same world, within 32 blocks (1024 squared), not the owner, not
     * an exhibit, not a same-species ocean creature or one with the same owner, and not a creative
     * or spectator player. With limits set, the target must also be wet (or a shulker for mantis
     * shrimp) and in line of sight; find() uses this for new targets only.
     */
    private boolean eligible(LivingEntity candidate, boolean limits) {
        if (candidate == null || candidate == mob || !candidate.isValid() || candidate.isDead()
                || candidate.getWorld() != mob.getWorld() || animal.owner.part(candidate)
                || owner != null && owner.equals(candidate.getUniqueId())
                || mob.getLocation().distanceSquared(candidate.getLocation()) > 1024) {
            return false;
        }
        var victim = animal.owner.brain(candidate);
        if (victim != null
                && (victim.exhibit()
                || victim.ocean != null
                && (victim.species == kind
                || owner != null && owner.equals(victim.ocean.owner)))) {
            return false;
        }
        if (candidate instanceof Player player && (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        return !limits || (wetEntity(candidate)
                || kind == Species.MANTIS_SHRIMP && candidate.getType() == EntityType.SHULKER)
                && mob.hasLineOfSight(candidate);
    }

    private static boolean wetEntity(LivingEntity entity) {
        return entity.isInWaterOrBubbleColumn()
                || WaterHabitat.water(entity.getLocation().getBlock());
    }

    /**
     * Players are never listed as prey, so the peaceful check only guards the species test below.
     * Orcas take only non-adult cachalots, whales hunt only as adults, and mantis shrimp hunt only
     * while untamed.
     */
    private boolean prey(LivingEntity candidate) {
        if (candidate.getType() == EntityType.PLAYER
                && mob.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        var other = animal.owner.species(candidate);
        var type = candidate.getType();
        return switch (kind) {
            case HAMMERHEAD_SHARK -> type == EntityType.SQUID || type == EntityType.GLOW_SQUID
                    || FISH.contains(type) || other == Species.MIMIC_OCTOPUS || bleeding(candidate);
            case FRILLED_SHARK -> type == EntityType.SQUID || type == EntityType.GLOW_SQUID
                    || type == EntityType.DROWNED || FISH.contains(type)
                    || other == Species.BLOBFISH || other == Species.MIMIC_OCTOPUS;
            case ORCA -> other == Species.SEAL || other == Species.MOOSE
                    || other == Species.CACHALOT_WHALE && candidate instanceof Animals whale
                    && !whale.isAdult()
                    || type == EntityType.DROWNED || type == EntityType.GUARDIAN
                    || type == EntityType.ELDER_GUARDIAN || type == EntityType.TURTLE
                    || type == EntityType.POLAR_BEAR;
            case CACHALOT_WHALE -> mob.isAdult() && (other == Species.GIANT_SQUID
                    || other == Species.MIMIC_OCTOPUS || type == EntityType.SQUID
                    || type == EntityType.GLOW_SQUID);
            case MANTIS_SHRIMP -> owner == null && (other == Species.MIMIC_OCTOPUS
                    || other == Species.LOBSTER || type == EntityType.SHULKER
                    || type == EntityType.GUARDIAN || type == EntityType.ELDER_GUARDIAN
                    || type == EntityType.SQUID || type == EntityType.TROPICAL_FISH
                    || other != null && SQUID_FISH.contains(other)
                    && other != Species.BLOBFISH);
            case GIANT_SQUID -> type == EntityType.GUARDIAN
                    || type == EntityType.ELDER_GUARDIAN || FISH.contains(type)
                    || other != null && SQUID_FISH.contains(other);
            default -> false;
        };
    }

    /**
     * Active while the stored end time is later than the current world game time.
     */
    private static boolean bleeding(LivingEntity victim) {
        return victim.getPersistentDataContainer()
                .getOrDefault(BLEED, PersistentDataType.LONG, 0L) > victim.getWorld().getGameTime();
    }

    static String describeBleed(LivingEntity victim) {
        long left = victim.getPersistentDataContainer()
                .getOrDefault(BLEED, PersistentDataType.LONG, 0L) - victim.getWorld().getGameTime();
        return left > 0 ? "Кровотечение: осталось тиков=" + left
                : "Кровотечение: нет";
    }

    /**
     * Only marks the victim as bleeding for 61 ticks; unlike bleed(), it schedules no damage.
     */
    static void inflictBleed(LivingEntity victim) {
        victim.getPersistentDataContainer().set(BLEED, PersistentDataType.LONG,
                victim.getWorld().getGameTime() + 61);
    }

    /**
     * Schedules three magic hits at 20, 40 and 60 ticks for 3, 2 and 1 damage, 6 in total. Each
     * hit first checks that the stored end time is still the one set here, so a newer bleed
     * cancels the older chain. The last hit clears the mark.
     */
    private void bleed(LivingEntity victim) {
        long until = victim.getWorld().getGameTime() + 61;
        victim.getPersistentDataContainer().set(BLEED, PersistentDataType.LONG, until);
        for (int i = 0; i < 3; i++) {
            int damage = 3 - i;
            animal.owner.after(20 + 20 * i, () -> {
                if (!victim.isValid() || victim.isDead()
                        || victim.getPersistentDataContainer().getOrDefault(
                        BLEED, PersistentDataType.LONG, 0L) != until) {
                    return;
                }
                victim.damage(damage, DamageSource.builder(DamageType.MAGIC).build());
                victim.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                        victim.getEyeLocation(), 3, 0.19, 0.12, 0.19, 0);
                if (damage == 1) {
                    clearBleed(victim);
                }
            });
        }
    }

    static void clearBleed(LivingEntity victim) {
        victim.getPersistentDataContainer().remove(BLEED);
    }

    /**
     * Runs at most every 12 ticks and never while gripping. It first drops a target that fails the
     * base filter, or one that, after revenge ends, is no longer prey or is out of water (mantis
     * shrimp are exempt from the water rule).
     */
    private void find(Location centre) {
        if (animal.ticks < nextScan || gripped != null) {
            return;
        }
        nextScan = animal.ticks + 12;
        if (!eligible(target, false)
                || animal.ticks >= revengeUntil && (!prey(target)
                || !wetEntity(target) && kind != Species.MANTIS_SHRIMP)) {
            target = null;
            strikeAt = -1;
            circle = 0;
        }
        // Land-bound creatures other than mantis shrimp keep their target but never look for new
        // ones.
        if (target != null || !wet && kind != Species.MANTIS_SHRIMP) {
            return;
        }
        // Search box is range wide and 8 high: 26 for the whale, 16 for the squid, 20 for the
        // rest. The nearest passing entity wins.
        int range = kind == Species.CACHALOT_WHALE ? 26
                : kind == Species.GIANT_SQUID ? 16 : 20;
        target = centre.getWorld().getNearbyLivingEntities(centre, range, 8, range).stream()
                .filter(entity -> eligible(entity, true) && prey(entity))
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(centre)))
                .orElse(null);
        if (target != null) {
            circle = 0;
            // A fresh orbit of 360–439 orbit ticks before a hammerhead may strike.
            orbitLength = 360 + ThreadLocalRandom.current().nextInt(80);
        }
    }

    /**
     * Only an adult whale can grab a free, wet, unmounted and unfrozen giant squid. Both sides are
     * linked, and the squid's own attack is cancelled. The hold lasts at most 100 ticks.
     */
    private boolean beginGrip(LivingEntity victim) {
        var other = animal.owner.brain(victim);
        if (other == null || other.species != Species.GIANT_SQUID || other.ocean.captor != null
                || !wetEntity(victim) || !mob.isAdult() || other.mob.isInsideVehicle()
                || animal.owner.frozen(victim)) {
            return false;
        }
        gripped = other.ocean;
        gripped.captor = this;
        gripped.target = null;
        gripped.strikeAt = -1;
        gripStart = animal.ticks;
        gripSide = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
        holdEnd = animal.ticks + 100;
        return true;
    }

    /**
     * After a release, the whale waits 105 ticks before another strike can wind up.
     */
    private void endGrip() {
        if (gripped != null) {
            gripped.captor = null;
            gripped = null;
            gripStart = -1;
            strikeAt = -1;
            nextHit = animal.ticks + 105;
        }
    }

    /**
     * Per-tick grip update. It returns true while the hold continues and claims the tick. Any
     * failed condition releases the squid and lets the caller continue with normal behaviour.
     */
    private boolean grip(Location me) {
        if (gripped == null) {
            return false;
        }
        var victim = gripped.mob;
        if (!wet || !eligible(victim, false) || !wetEntity(victim)
                || victim.isInsideVehicle() || animal.owner.frozen(victim)
                || animal.ticks >= holdEnd) {
            endGrip();
            return false;
        }
        // side is forward rotated 90° in the horizontal plane; for example, forward (1,0,0) gives
        // side (0,0,1).
        Vector forward = me.getDirection().setY(0).normalize();
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        // Hold the squid in front of the jaw, swaying slightly from side to side.
        Location tentacleEnd = me.clone().add(forward.multiply(3.9))
                .add(side.multiply(gripSide * (0.76 + 0.14 * Math.sin((animal.ticks - gripStart) * 0.3))))
                .add(0, 0.8, 0);
        // The hold point must have room, be water and be reachable by water from the squid.
        // Otherwise the squid would be pulled into blocks or out of water.
        if (!LavaHabitat.room(tentacleEnd, 0.55, 1.18)
                || !WaterHabitat.water(tentacleEnd.getBlock())
                || !WaterHabitat.waterPath(victim.getLocation(), tentacleEnd)) {
            endGrip();
            return false;
        }
        stopMotion();
        action = 0.83F;
        // The squid is moved only on even ticks, turned to face across the jaw and stripped of
        // velocity.
        if (animal.ticks % 2 == 0) {
            tentacleEnd.setYaw(this.mob.getBodyYaw() + gripSide * 90F);
            if (!victim.teleport(tentacleEnd, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                endGrip();
                return false;
            }
            victim.setBodyYaw(tentacleEnd.getYaw());
            victim.setVelocity(new Vector());
        }
        int gripTicks = animal.ticks - gripStart;
        // Assuming one call per tick, the whale bites on grip ticks 40, 60 and 80 for 4–7 each. At
        // tick 100 the holdEnd check above ends the grip first.
        if (gripTicks % 20 == 0 && gripTicks >= 40) {
            victim.damage(ThreadLocalRandom.current().nextInt(4, 8), this.mob);
        }
        // The squid fights back on grip ticks 26 and 62 with ink and 4–7 damage. At 62 it breaks
        // free 30% of the time, and a fifth of those escapes drop a lost tentacle, 6% overall.
        if (gripTicks == 26 || gripTicks == 62) {
            gripped.ink();
            this.mob.damage(ThreadLocalRandom.current().nextInt(4, 8), victim);
            if (gripTicks == 62 && ThreadLocalRandom.current().nextFloat() < 0.3F) {
                if (ThreadLocalRandom.current().nextFloat() < 0.2F) {
                    drop("lost_tentacle", tentacleEnd);
                }
                endGrip();
            }
        }
        return true;
    }

    /**
     * Returns true when it claims the tick. A target that fails the base filter cancels any
     * strike. A non-upgraded octopus never fights.
     */
    private boolean combat(Location me) {
        if (!eligible(target, false) || kind == Species.MIMIC_OCTOPUS && !upgraded) {
            strikeAt = -1;
            return false;
        }
        // Land-bound creatures on land keep the target but do nothing with it.
        if (!wet && !amphibious(kind)) {
            return false;
        }
        Location targetLocation = target.getLocation();
        double distance = targetLocation.distance(me);
        double range = switch (kind) {
            case HAMMERHEAD_SHARK -> 2;
            case FRILLED_SHARK -> 1.9;
            case ORCA -> 3.25;
            case MUDSKIPPER -> 10;
            case MIMIC_OCTOPUS -> form == 2 ? 6.0 : 2.3;
            case CACHALOT_WHALE -> 4.5;
            case GIANT_SQUID -> 2.45;
            default -> 1.9;
        };
        // Outside revenge, a hammerhead circles at radius 6.4 around the target. The angle
        // advances 0.105 rad per tick, so one lap takes about 60 ticks. Orbit ticks count only
        // within 25 blocks. If the orbit point is blocked, it swims straight at the target.
        if (kind == Species.HAMMERHEAD_SHARK && animal.ticks >= revengeUntil
                && circle < orbitLength && wet) {
            if (distance <= 25) {
                circle++;
            }
            double angle = (animal.ticks % 360) * 0.105;
            double radius = 6.4;
            if (!go(me, targetLocation.clone().add(Math.cos(angle) * radius, 0.1,
                    Math.sin(angle) * radius), 0.22)) {
                go(me, targetLocation, 0.19);
            }
            return true;
        }
        // During wind-up, the creature faces the target and holds still. On strikeAt the strike
        // resolves with 0.38 blocks of reach tolerance and line of sight.
        if (strikeAt >= 0) {
            face(me, targetLocation);
            if (animal.ticks < strikeAt) {
                stopMotion();
                return true;
            }
            strikeAt = -1;
            if (distance <= range + 0.38 && mob.hasLineOfSight(target)) {
                if (kind == Species.MUDSKIPPER) {
                    spit(target);
                } else if (kind == Species.CACHALOT_WHALE && beginGrip(target)) {
                    if (ThreadLocalRandom.current().nextInt(10) == 0) {
                        drop("cachalot_whale_tooth", me);
                    }
                } else {
                    double before = target.getHealth();
                    if (kind == Species.MANTIS_SHRIMP) {
                        AnimalBrain.play(me, "alexsmobs:mantis_shrimp_snap", 0.85F);
                    }
                    if (kind == Species.MIMIC_OCTOPUS && form == 2) {
                        Location start = mob.getEyeLocation();
                        Vector path = target.getEyeLocation().toVector().subtract(start.toVector());
                        for (int i = 1; i <= 10; i++) {
                            me.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                                    start.clone().add(path.clone().multiply(i / 10.0)),
                                    1, 0, 0, 0, 0);
                        }
                    }
                    if (kind == Species.MIMIC_OCTOPUS && form == 3) {
                        me.getWorld().spawnParticle(Particle.POOF,
                                mob.getEyeLocation(), 15, 0.45, 0.32, 0.45, 0.033);
                    }
                    // The guardian form hits for a fixed 4; everything else uses the species
                    // strength.
                    target.damage(kind == Species.MIMIC_OCTOPUS && form == 2 ? 4
                            : strength(kind), mob);
                    // Side effects apply only when the hit landed, that is when the target died or
                    // lost health, so hits blocked by invulnerability or cancellation drop no
                    // teeth.
                    if (target.isDead() || target.getHealth() < before) {
                        var random = ThreadLocalRandom.current();
                        if (kind == Species.FRILLED_SHARK) {
                            if (!target.isDead()) {
                                bleed(target);
                            }
                            if ((target.getType() == EntityType.SQUID
                                    || target.getType() == EntityType.GLOW_SQUID)
                                    && random.nextInt(15) == 0) {
                                drop("serrated_shark_tooth", me);
                            }
                        }
                        if (kind == Species.HAMMERHEAD_SHARK && random.nextFloat() < 0.3) {
                            drop("shark_tooth", me);
                        }
                        if (kind == Species.CACHALOT_WHALE && random.nextInt(10) == 0) {
                            drop("cachalot_whale_tooth", me);
                        }
                        if (kind == Species.MANTIS_SHRIMP) {
                            // Mantis knockback adds 0.68 horizontally away from this creature and
                            // 0.21 upward; a near-zero horizontal offset skips it.
                            Vector push = targetLocation.toVector()
                                    .subtract(me.toVector()).setY(0);
                            if (push.lengthSquared() > 0.001) {
                                target.setVelocity(target.getVelocity().add(
                                        push.normalize().multiply(0.68).setY(0.21)));
                            }
                            if (wet) {
                                me.getWorld().spawnParticle(Particle.BUBBLE,
                                        target.getEyeLocation(), 12, 0.18, 0.25, 0.18, 0.14);
                            }
                        }
                        if (kind == Species.MIMIC_OCTOPUS && form == 1 && !target.isDead()) {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
                        }
                    }
                }
            }
            if (kind == Species.HAMMERHEAD_SHARK) {
                circle = 0;
                orbitLength = 360 + ThreadLocalRandom.current().nextInt(80);
            }
            // Cooldown before the next wind-up: 100 ticks for the whale, 34 for the mudskipper, 27
            // for the rest.
            nextHit = animal.ticks + (kind == Species.CACHALOT_WHALE ? 100
                    : kind == Species.MUDSKIPPER ? 34 : 27);
            return true;
        }
        // A wind-up starts only in range, off cooldown and with line of sight. It lasts 12, 10, 4
        // or 6 ticks by species.
        if (distance < range && animal.ticks >= nextHit && mob.hasLineOfSight(target)) {
            windup = kind == Species.FRILLED_SHARK ? 12
                    : kind == Species.CACHALOT_WHALE ? 10
                    : kind == Species.MANTIS_SHRIMP ? 4 : 6;
            strikeAt = animal.ticks + windup;
            face(me, targetLocation);
            stopMotion();
            return true;
        }
        // Inside 65% of range, for example about 2.11 blocks for an orca, the creature waits
        // instead of pushing into the target during cooldown.
        if (distance < range * 0.65) {
            stopMotion();
            return true;
        }
        if (wet) {
            // A blocked swim path drops the target, so the creature does not press against a wall.
            if (!go(me, targetLocation, kind == Species.CACHALOT_WHALE ? 0.37 : 0.235)) {
                target = null;
                strikeAt = -1;
                return false;
            }
            return true;
        }
        animal.move(targetLocation, 1);
        return true;
    }

    /**
     * Fires a tagged, non-persistent mud snowball from 0.43 blocks ahead of the eyes at speed
     * 0.83. It skips when the eyes nearly coincide, where normalize would fail.
     */
    private void spit(LivingEntity victim) {
        Location start = mob.getEyeLocation();
        Vector direction = victim.getEyeLocation().toVector().subtract(start.toVector());
        if (direction.lengthSquared() < 0.02) {
            return;
        }
        AnimalBrain.play(start, "alexsmobs:mudskipper_spit", 0.9F);
        mob.getWorld().spawn(start.add(direction.clone().normalize().multiply(0.43)), Snowball.class, shot -> {
            shot.setShooter(mob);
            shot.setItem(ItemStack.of(Material.MUD));
            shot.setPersistent(false);
            shot.setVelocity(direction.normalize().multiply(0.83));
            shot.getPersistentDataContainer().set(MUD, PersistentDataType.BYTE, (byte) 1);
        });
    }

    /**
     * Returns true for any tagged mud ball and always removes it. Damage of 1–3 and 60 ticks of
     * slowness apply only when the shooter's brain still accepts the victim through eligible(), so
     * a pet's mud spares its owner.
     */
    static boolean splatter(ProjectileHitEvent event, Herd herd) {
        if (!(event.getEntity() instanceof Snowball ball)
                || !ball.getPersistentDataContainer().has(MUD)) {
            return false;
        }
        Location place = ball.getLocation();
        place.getWorld().spawnParticle(Particle.BLOCK, place,
                8, 0.16, 0.13, 0.16, 0.016, Material.MUD.createBlockData());
        if (ball.getShooter() instanceof LivingEntity source
                && event.getHitEntity() instanceof LivingEntity victim && victim != source) {
            var brain = herd.brain(source);
            if (brain != null && brain.ocean != null && brain.ocean.eligible(victim, false)) {
                double before = victim.getHealth();
                victim.damage(ThreadLocalRandom.current().nextInt(1, 4), ball);
                if (victim.isValid() && !victim.isDead() && victim.getHealth() < before) {
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0));
                }
            }
        }
        ball.remove();
        return true;
    }

    /**
     * Loot respects the mob-drops game rule.
     */
    private void drop(String item, Location place) {
        if (Boolean.TRUE.equals(place.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
            place.getWorld().dropItemNaturally(place, animal.owner.items.make(item));
        }
    }

    /**
     * Halts pathing and velocity and eases pitch toward level by 18% per call.
     */
    private void stopMotion() {
        animal.halt();
        mob.setVelocity(new Vector());
        pitch *= 0.82F;
    }

    /**
     * The entity itself is turned only in yaw. The visual pitch moves 24% of the way toward the
     * look pitch, clamped to ±0.4 rad. Very short directions are ignored to avoid a degenerate
     * rotation.
     */
    private void face(Location me, Location point) {
        Vector direction = point.toVector().subtract(me.toVector());
        if (direction.lengthSquared() <= 0.003) {
            return;
        }
        Location look = me.clone().setDirection(direction);
        mob.setRotation(look.getYaw(), 0);
        mob.setBodyYaw(look.getYaw());
        pitch += (Math.clamp((float) Math.toRadians(look.getPitch()), -0.4F, 0.4F) - pitch) * 0.24F;
    }

    /**
     * Steers by velocity. Arrival within 0.16 blocks counts as success. Otherwise the step is
     * capped at speed, and a probe point 1.8 steps ahead must have room and be water (or passable
     * air while surfacing). For example, 10 blocks away at speed 0.22 gives a 0.22 step and a
     * 0.396-block probe.
     */
    private boolean go(Location from, Location to, double speed) {
        if (from.getWorld() != to.getWorld()) {
            return false;
        }
        Vector move = to.toVector().subtract(from.toVector());
        double length = move.length();
        if (length < 0.16) {
            stopMotion();
            return true;
        }
        move.multiply(Math.min(length, speed) / length);
        Location next = from.clone().add(move.clone().multiply(1.8));
        if (!LavaHabitat.room(next, Math.max(0.27, mob.getWidth() * 0.48), mob.getHeight() * 0.9)
                || !(WaterHabitat.water(next.getBlock())
                || surfacing && next.getBlock().isPassable())) {
            return false;
        }
        mob.setVelocity(move);
        face(from, to);
        return true;
    }

    private void wander(Location me) {
        // A new waypoint is chosen when the timer runs out (35–94 ticks), when there is none, or
        // within about 0.65 blocks of it. There are up to 9 random tries within ±6, ±3, ±6.
        if (animal.ticks >= nextSwim || waypoint == null || me.distanceSquared(waypoint) < 0.42) {
            var random = ThreadLocalRandom.current();
            nextSwim = animal.ticks + random.nextInt(35, 95);
            waypoint = null;
            for (int i = 0; i < 9; i++) {
                Location point = me.clone().add(random.nextInt(-6, 7), random.nextInt(-3, 4),
                        random.nextInt(-6, 7));
                // Frilled sharks and mantis shrimp snap the candidate down to the bottom found
                // within 13 blocks.
                if ((kind == Species.FRILLED_SHARK || kind == Species.MANTIS_SHRIMP)
                        && WaterHabitat.loaded(point.getWorld(), point.getBlockX(),
                        point.getBlockY(), point.getBlockZ())) {
                    var bottom = WaterHabitat.bottom(point, 13);
                    if (bottom != null) {
                        point = bottom;
                    }
                }
                if (WaterHabitat.waterPath(me, point)
                        && LavaHabitat.room(point, OceanWater.radius(kind), mob.getHeight() * 0.92)) {
                    waypoint = point;
                    break;
                }
            }
        }
        if (waypoint != null
                && go(me, waypoint, kind == Species.GIANT_SQUID ? 0.14 : 0.111)) {
            return;
        }
        // With no usable waypoint, the creature hovers in place until the next pick.
        waypoint = null;
        stopMotion();
    }

    /**
     * Only while in love: it seeks the nearest adult in love within 8 blocks that shares its wet
     * state. The close radius is about 3.9 blocks (15 squared) for orcas and 1.6 otherwise.
     */
    private boolean pair(Location me) {
        if (!mob.isLoveMode()) {
            return false;
        }
        var mate = animal.owner.nearest(animal, 8, brain -> brain.mob.isLoveMode()
                && brain.mob.isAdult() && wetEntity(brain.mob) == wet);
        if (mate == null) {
            return false;
        }
        Location location = mate.mob.getLocation();
        if (location.distanceSquared(me) < (kind == Species.ORCA ? 15 : 2.7)) {
            stopMotion();
            // Only the lower UUID of the pair calls breed, and only every 20 ticks, so a pair does
            // not breed twice at once.
            if (mob.getUniqueId().compareTo(mate.mob.getUniqueId()) < 0
                    && animal.ticks % 20 == 0) {
                animal.breed(mate);
            }
        } else if (wet) {
            go(me, location, 0.14);
        } else {
            animal.move(location, 1);
        }
        return true;
    }

    /**
     * Pupfish routine: end or run a chase, start one, otherwise graze moss. It returns false only
     * when none applies.
     */
    private boolean pupfish(Location me) {
        if (pupMate != null && (!pupMate.mob.isValid() || pupMate.mob.isDead()
                || pupMate.mob.getWorld() != mob.getWorld() || !wetEntity(pupMate.mob))) {
            pupMate = null;
        }
        if (pupMate != null && animal.ticks >= chaseUntil) {
            var friend = pupMate;
            pupMate = null;
            nextPupChase = animal.ticks + 150;
            // Breeding at chase end needs either partner to be ready, both at age 0, the lower
            // UUID, free capacity in the world, the partners within 10 blocks and fewer than 6
            // pupfish within 16.
            if ((pupReady || friend.ocean.pupReady) && mob.getAge() == 0
                    && friend.mob.getAge() == 0
                    && mob.getUniqueId().compareTo(friend.mob.getUniqueId()) < 0
                    && animal.owner.available(mob.getWorld()) > 0
                    && me.distanceSquared(friend.mob.getLocation()) < 100
                    && OceanWater.pupfishCount(animal.owner, me, 16) < 6) {
                animal.breed(friend);
                pupReady = false;
                friend.ocean.pupReady = false;
                store();
                friend.ocean.store();
            }
        }
        if (pupMate != null) {
            Location companion = pupMate.mob.getLocation();
            // The follower flees to a point 2.6 blocks directly away from the driver, and the
            // driver chases at 0.13 against 0.106 so it gains ground.
            if (!pupDriver) {
                Vector away = me.toVector().subtract(companion.toVector());
                companion = me.clone().add(away.lengthSquared() < 0.01
                        ? new Vector(1, 0, 0) : away.normalize().multiply(2.6));
            }
            if (!go(me, companion, pupDriver ? 0.13 : 0.106)) {
                wander(me);
            }
            return true;
        }
        // Tries every 60 ticks for a free adult within 6 blocks. Without a ready partner, a chase
        // starts only 1 time in 5.
        if (mob.isAdult() && animal.ticks >= nextPupChase) {
            nextPupChase = animal.ticks + 60;
            var suitor = animal.owner.nearest(animal, 6, brain -> brain.mob.isAdult()
                    && brain.ticks >= brain.ocean.nextPupChase
                    && brain.ocean.pupMate == null
                    && wetEntity(brain.mob));
            if (suitor != null && (pupReady || suitor.ocean.pupReady
                    || ThreadLocalRandom.current().nextInt(5) == 0)) {
                // Only the lower UUID starts a chase, so two pupfish seeing each other do not both
                // claim the pairing. Both sides are linked, and the follower's end time is set on
                // its own counter.
                if (mob.getUniqueId().compareTo(suitor.mob.getUniqueId()) > 0) {
                    return false;
                }
                pupMate = suitor;
                chaseUntil = animal.ticks + 600;
                pupDriver = true;
                suitor.ocean.pupMate = animal;
                suitor.ocean.chaseUntil = suitor.ticks + 601;
                suitor.ocean.pupDriver = false;
                return true;
            }
        }
        // The moss target is dropped when unloaded, no longer moss, or no longer covered by water.
        if (foodMoss != null && (!WaterHabitat.loaded(me.getWorld(), foodMoss.getX(),
                foodMoss.getY(), foodMoss.getZ())
                || !OceanWater.moss(foodMoss.getType())
                || !WaterHabitat.water(foodMoss.getRelative(0, 1, 0)))) {
            foodMoss = null;
            graze = 0;
        }
        // Every 80 ticks, searches a 7×7 area from 3 below to 1 above for the first reachable moss
        // block. The break ends only the y loop; the outer loops stop through their foodMoss
        // check. Grazing then takes 60–119 ticks.
        if (foodMoss == null && animal.ticks >= nextGrazing) {
            nextGrazing = animal.ticks + 80;
            for (int x = -3; x <= 3 && foodMoss == null; x++) {
                for (int z = -3; z <= 3 && foodMoss == null; z++) {
                    for (int y = -3; y <= 1; y++) {
                        Location point = me.clone().add(x, y, z);
                        if (!WaterHabitat.loaded(me.getWorld(), point.getBlockX(),
                                point.getBlockY(), point.getBlockZ())) {
                            continue;
                        }
                        var block = point.getBlock();
                        Location spot = block.getLocation().add(0.5, 1.1, 0.5);
                        if (OceanWater.moss(block.getType())
                                && WaterHabitat.waterPath(me, spot)) {
                            foodMoss = block;
                            grazeTime = 60 + ThreadLocalRandom.current().nextInt(60);
                            break;
                        }
                    }
                }
            }
        }
        if (foodMoss == null) {
            return false;
        }
        Location spot = foodMoss.getLocation().add(0.5, 1.1, 0.5);
        // Swims to 1.1 above the block's centre until within 0.6 blocks.
        if (me.distanceSquared(spot) > 0.36) {
            if (!go(me, spot, 0.088)) {
                foodMoss = null;
                graze = 0;
            }
            return true;
        }
        stopMotion();
        face(me, spot.clone().subtract(0, 0.42, 0));
        if (++graze % 9 == 0) {
            me.getWorld().spawnParticle(Particle.BLOCK, spot, 5, 0.14, 0.04, 0.14,
                    0.015, foodMoss.getBlockData());
        }
        // A finished graze bumps the stored graze count and drops a slime ball 1 time in 3 (if mob
        // drops are on). An adult also becomes ready to breed 1 time in 3.
        if (graze >= grazeTime) {
            set(data(), GRAZE, get(data(), GRAZE) + 1);
            graze = 0;
            foodMoss = null;
            nextGrazing = animal.ticks + 80;
            var random = ThreadLocalRandom.current();
            if (random.nextInt(3) == 0
                    && Boolean.TRUE.equals(me.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
                me.getWorld().dropItem(spot, ItemStack.of(Material.SLIME_BALL));
            }
            if (mob.isAdult() && random.nextInt(3) == 0) {
                pupReady = true;
                store();
            }
        }
        return true;
    }

    /**
     * Whale only. 80 consecutive ticks on the ground out of water beach it. Once its eyes are back
     * in water it is freed. The first rescue near a survival player who is not its target drops
     * 2–3 ambergris; rescued is persisted so this happens once.
     */
    private boolean stranded(Location me) {
        if (kind != Species.CACHALOT_WHALE) {
            return false;
        }
        boolean breathingWater = WaterHabitat.water(mob.getEyeLocation().getBlock());
        if (wet || !mob.isOnGround()) {
            dryTicks = 0;
        } else if (++dryTicks >= 80 && !beached) {
            beached = true;
            store();
        }
        if (breathingWater && beached) {
            beached = false;
            if (!rescued && me.getWorld().getNearbyPlayers(me, 10).stream()
                    .filter(player -> player.getGameMode() == GameMode.SURVIVAL
                            && !player.isDead()
                            && (target == null
                            || !player.getUniqueId().equals(target.getUniqueId())))
                    .findFirst().orElse(null) != null
                    && Boolean.TRUE.equals(me.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
                rescued = true;
                var reward = animal.owner.items.make("ambergris");
                reward.setAmount(ThreadLocalRandom.current().nextInt(2, 4));
                me.getWorld().dropItemNaturally(me.clone().add(0, 0.7, 0), reward);
                AnimalBrain.play(me, "alexsmobs:cachalot_whale_click", 1);
            }
            store();
        }
        // A beached whale claims the tick and does not move.
        if (beached) {
            stopMotion();
            return true;
        }
        return false;
    }

    void tick(Location me) {
        if (animal.exhibit()) {
            return;
        }
        wet = wetEntity(mob);
        // Swim blend moves 0.18 per tick, so it goes fully in or out in about 6 ticks.
        swim = Math.clamp(swim + (wet ? 0.18F : -0.18F), 0, 1);
        // During a wind-up, action rises from 0 to 1; for example, a 6-tick wind-up with 3 ticks
        // left gives 0.5. Otherwise it decays by 0.21 per tick.
        action = Math.max(strikeAt < 0 ? 0
                : 1 - (float) (strikeAt - animal.ticks) / Math.max(1, windup),
                Math.max(0.0F, action - 0.21F));
        // Every 10 ticks, sharks and squid are at low pressure when out of water, or when
        // OceanWater.top finds a block within 9 (shark) or 5 (squid).
        if (animal.ticks % 10 == 0 && (kind == Species.FRILLED_SHARK || kind == Species.GIANT_SQUID)) {
            var top = OceanWater.top(me, kind == Species.FRILLED_SHARK ? 9 : 5);
            lowPressure = !wet || top != null;
        }
        // Mammals refill breath whenever their eyes are out of water. Below 740 air they start
        // surfacing, and the splash shows only if they came up below half breath.
        if (OceanWater.mammal(kind)) {
            if (!WaterHabitat.water(mob.getEyeLocation().getBlock())) {
                if (surfacing && mob.getRemainingAir() < air(kind) / 2) {
                    me.getWorld().spawnParticle(Particle.SPLASH, mob.getEyeLocation().add(0, 0.2, 0),
                            22, 0.22, 0.6, 0.22, 0.06);
                }
                mob.setRemainingAir(air(kind));
                surfacing = false;
            } else if (mob.getRemainingAir() < 740) {
                surfacing = true;
            }
        } else if (wet || kind == Species.MUDSKIPPER || kind == Species.MANTIS_SHRIMP
                || kind == Species.MIMIC_OCTOPUS && mob.isInRain()) {
            moist = air(kind);
            mob.setRemainingAir(mob.getMaximumAir());
        } else if (moist > 0) {
            moist--;
        } else if (animal.ticks % 20 == 0) {
            mob.damage(2, DamageSource.builder(DamageType.DRY_OUT).build());
        }
        // Once a second the state is persisted, and on land the air bar shows moisture capped at
        // the maximum air.
        if (animal.ticks % 20 == 0) {
            store();
            if (!OceanWater.mammal(kind) && !wet) {
                mob.setRemainingAir(Math.min(moist, mob.getMaximumAir()));
            }
        }
        // Without AI or while leashed, any grip is released and gravity is restored before
        // behaviour is skipped.
        if (!mob.hasAI() || mob.isLeashed()) {
            close();
            return;
        }
        // In water, gravity is switched off and movement is by velocity; on land, gravity is given
        // back.
        if (!wet) {
            restoreGravity();
        } else if (mob.hasGravity()) {
            ownGravity = true;
            animal.halt();
            mob.setGravity(false);
        }
        if (stranded(me)) {
            endGrip();
            return;
        }
        // A held squid stays frozen only while its captor is alive, in the same world and still
        // points back to it; otherwise the link is dropped.
        if (captor != null) {
            if (!captor.mob.isValid() || captor.mob.isDead()
                    || captor.mob.getWorld() != mob.getWorld() || captor.gripped != this) {
                captor = null;
            } else {
                stopMotion();
                return;
            }
        }
        // A whale that needs air lets go of its squid.
        if (surfacing) {
            endGrip();
        } else if (grip(me)) {
            return;
        }
        // An expired disguise reverts unless the lock holds it.
        if (kind == Species.MIMIC_OCTOPUS && !locked && animal.ticks >= camouflageUntil && form != 0) {
            form = 0;
            store();
        }
        // A tamed, unlocked octopus checks every 40 ticks for a pufferfish, guardian or creeper in
        // sight within 5 blocks and copies the first one for 160 ticks.
        if (kind == Species.MIMIC_OCTOPUS && owner != null && !locked
                && animal.ticks % 40 == 0 && animal.ticks >= camouflageUntil) {
            for (var neighbour : me.getWorld().getNearbyLivingEntities(me, 5)) {
                int mimic = switch (neighbour.getType()) {
                    case PUFFERFISH -> 1;
                    case GUARDIAN, ELDER_GUARDIAN -> 2;
                    case CREEPER -> 3;
                    default -> 0;
                };
                if (mimic <= 0 || !mob.hasLineOfSight(neighbour)) {
                    continue;
                }
                form = mimic;
                camouflageUntil = animal.ticks + 160;
                store();
                break;
            }
        }
        if (owner != null && order() == 2) {
            stopMotion();
            return;
        }
        // Surfacing heads for the top block found within 64; if that fails, normal behaviour runs.
        if (surfacing && wet) {
            var top = OceanWater.top(me, 64);
            if (top != null && top.isPassable()
                    && go(me, top.getLocation().add(0.5, 0.04, 0.5), 0.22)) {
                return;
            }
        }
        if (kind == Species.DEVILS_HOLE_PUPFISH && wet && pupfish(me)) {
            return;
        }
        // Squid rescan for adult AI whales within 14 blocks every 10 ticks and flee 4 blocks away,
        // faster while inked.
        if (kind == Species.GIANT_SQUID && wet) {
            if (animal.ticks % 10 == 0) {
                avoidWhale = animal.owner.nearest(animal, Species.CACHALOT_WHALE, 14,
                        brain -> brain.mob.isAdult() && brain.mob.hasAI());
            }
            if (avoidWhale != null && avoidWhale.mob.isValid()
                    && avoidWhale.mob.getWorld() == me.getWorld()) {
                Vector away = me.toVector().subtract(avoidWhale.mob.getLocation().toVector());
                if (away.lengthSquared() > 0.01
                        && go(me, me.clone().add(away.normalize().multiply(4)),
                        inkUntil > animal.ticks ? 0.24 : 0.154)) {
                    return;
                }
            }
        }
        find(me);
        if (combat(me)) {
            return;
        }
        if (pair(me)) {
            return;
        }
        // Follow applies only within 30 blocks (900 squared) of an online owner in the same world;
        // the pet stops inside about 2.7 blocks. Beyond that it falls through to idle behaviour.
        if (owner != null && order() == 1) {
            var player = Bukkit.getPlayer(owner);
            if (player != null && player.getWorld() == mob.getWorld()
                    && player.getLocation().distanceSquared(me) < 900) {
                if (player.getLocation().distanceSquared(me) > 7.5) {
                    if (wet) {
                        go(me, player.getLocation(), 0.167);
                    } else {
                        animal.move(player.getLocation(), 1.2);
                    }
                } else {
                    stopMotion();
                }
                return;
            }
        }
        // Orcas approach the nearest visible swimming player within 12 blocks, stop within about
        // 3.2 blocks and call orcaMight every 20 ticks within 10 blocks.
        if (kind == Species.ORCA && wet) {
            var swimmer = me.getWorld().getNearbyPlayers(me, 12).stream()
                    .filter(player -> player.isSwimming()
                            && player.getGameMode() != GameMode.SPECTATOR
                            && mob.hasLineOfSight(player))
                    .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(me)))
                    .orElse(null);
            if (swimmer != null) {
                if (animal.ticks % 20 == 0
                        && swimmer.getLocation().distanceSquared(me) <= 100) {
                    animal.owner.plugin().orcaMight(swimmer);
                }
                if (swimmer.getLocation().distanceSquared(me) > 10) {
                    go(me, swimmer.getLocation(), 0.215);
                } else {
                    stopMotion();
                }
                return;
            }
        }
        if (wet) {
            // Fall distance is cleared in water so a creature leaving water does not carry an old
            // fall.
            mob.setFallDistance(0);
            wander(me);
        } else if (amphibious(kind)) {
            if (animal.ticks >= nextSwim) {
                nextSwim = animal.ticks + 50;
                animal.seekLand(me, null, 1, 5, 0.84);
            }
        } else if (animal.ticks >= nextSwim) {
            nextSwim = animal.ticks + 20;
            for (int radius = 1; radius <= 5; radius++) {
                for (int[] direction : new int[][]{{radius, 0}, {-radius, 0},
                        {0, radius}, {0, -radius}}) {
                    Location spot = me.clone().add(direction[0], 0, direction[1]);
                    if (!WaterHabitat.loaded(spot.getWorld(), spot.getBlockX(),
                            spot.getBlockY(), spot.getBlockZ())
                            || !WaterHabitat.water(spot.getBlock())) {
                        continue;
                    }
                    if (animal.move(spot, 1.1)) {
                        return;
                    }
                    Vector toward = spot.toVector().subtract(me.toVector()).setY(0);
                    if (mob.isOnGround() && toward.lengthSquared() > 0.05) {
                        mob.setVelocity(toward.normalize().multiply(0.18).setY(0.19));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only re-enables gravity this code took away, then forgets the claim.
     */
    private void restoreGravity() {
        if (ownGravity && !mob.isDead()) {
            mob.setGravity(true);
        }
        ownGravity = false;
    }

    /**
     * Releases grips in both directions and restores gravity; it runs when AI is off or the mob is
     * leashed.
     */
    void close() {
        endGrip();
        if (captor != null) {
            captor.endGrip();
        }
        captor = null;
        restoreGravity();
    }
}
