/*
 * Drives the behaviour of one hummingbird, toucan or blue jay mob held by an AnimalBrain. The
 * constructor loads per-species state from the mob's persistent data, and store() writes it back;
 * tick() also calls store() every 20 ticks. Each tick, tick() first advances animation values and
 * timers, then tries behaviours in priority order: leash, escape from water or panic, courtship,
 * following, nectar drinking, tending a block, scavenging, luring, and loitering. The first
 * behaviour that returns true owns the tick. Every movement goes through fly(), hold() and
 * ground(), which switch gravity and set velocity directly. Food handled by interact() or
 * scavenge() ends in eat(), which sets the timers and the held sapling that tend() later uses
 * through pollinate() or plant().
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class CanopyBird {
    /**
     * Crops whose age a full pollen load can advance; they are also valid hummingbird sites while
     * they are not fully grown.
     */
    private static final Set<Material> CROPS = Set.of(Material.WHEAT, Material.CARROTS, Material.POTATOES,
            Material.BEETROOTS);
    /**
     * Blue jays eat these to start their song, and they lure jays when a player holds them.
     */
    private static final Set<Material> SEEDS = Set.of(Material.WHEAT_SEEDS, Material.PUMPKIN_SEEDS,
            Material.MELON_SEEDS, Material.BEETROOT_SEEDS, Material.TORCHFLOWER_SEEDS, Material.PITCHER_POD);
    /**
     * Toucan breeding food; only plain items without a custom id match.
     */
    private static final Set<Material> EGGS = Set.of(Material.EGG, Material.BROWN_EGG, Material.BLUE_EGG);
    /**
     * Persistent keys, one per saved field; store() writes only the keys that belong to the mob's
     * species.
     */
    private static final NamespacedKey COAT = Items.key("bird_coat");
    private static final NamespacedKey POLLEN = Items.key("bird_pollen");
    private static final NamespacedKey VISITS = Items.key("bird_visits");
    private static final NamespacedKey POLL_DELAY = Items.key("bird_pollinate_delay");
    private static final NamespacedKey GOLD = Items.key("bird_gold");
    private static final NamespacedKey SAPLING = Items.key("bird_sapling");
    private static final NamespacedKey PLANTED = Items.key("bird_planted");
    private static final NamespacedKey TRUST = Items.key("bird_trust");
    private static final NamespacedKey FEEDER = Items.key("bird_feeder");
    private static final NamespacedKey FRIEND = Items.key("bird_raccoon");
    private static final NamespacedKey SIPS = Items.key("bird_sips");
    private static final NamespacedKey SIP_DELAY = Items.key("bird_sip_delay");
    /**
     * Source of the mob, its species, its tick counter and the owner registry that every behaviour
     * below reads.
     */
    private final AnimalBrain brain;
    /**
     * Texture variant index, fixed at construction; the allowed range depends on species.
     */
    private final int coat;
    private boolean flying;
    /**
     * Animation value between 0 and 1 that eases toward 1 while flying and toward 0 on the ground,
     * .24 per tick.
     */
    private float wings;
    /**
     * Animation value between 0 and 1 that rises .23 per tick while a hummingbird works a flower
     * or feeder and falls .2 otherwise.
     */
    private float sip;
    /**
     * Countdown started at 8 by eating and by toucan work; peck() turns it into a rise-and-fall
     * curve.
     */
    private int peck;
    /**
     * Blue jay song countdown; eating seeds sets it to 40 ticks.
     */
    private int song;
    /**
     * Ticks left for a blue jay to follow its feeder, at most 1200; reaching 0 clears feeder.
     */
    private int trust;
    // positive: golden apple boost ticks left; -1: enchanted for good
    private int gold;
    /**
     * Hummingbird pollen load between 0 and 4; drinking and pollinating both add to it.
     */
    private int pollen;
    private int visits;
    /**
     * Ticks before a hummingbird may pollinate again; a finished drink divides it by 3.
     */
    private int pollDelay;
    /**
     * Ticks before a toucan may look for a planting site.
     */
    private int plantDelay;
    private int planted;
    /**
     * Ticks a bird stays grounded after landing or after failing to find a perch.
     */
    private int waiting;
    /**
     * Ticks until tend() calls findSite() again.
     */
    private int seekDelay;
    /**
     * Ticks spent on the current site; after 185 the site is abandoned.
     */
    private int siteAge;
    /**
     * Ticks spent at the current site; pollinating and planting complete at fixed thresholds.
     */
    private int work;
    /**
     * Index into OFFSETS where the spread-out site scan resumes.
     */
    private int cursor;
    /**
     * Ticks spent beside a breeding partner; breeding fires at 60.
     */
    private int courtship;
    /**
     * Ticks before the current roam target is dropped.
     */
    private int hopDelay;
    /**
     * Ticks before a hummingbird may look for a feeder; loaded values are clamped to 0..1320.
     */
    private int sipDelay;
    private int sips;
    /**
     * Ticks spent drinking at the current feeder; the drink completes at 56.
     */
    private int sipWork;
    /**
     * Countdown until the next feeder search.
     */
    private int sipSearch;
    /**
     * Player whose glow berries the jay is following; kept only while trust is above 0.
     */
    private UUID feeder;
    /**
     * Raccoon the jay rides and follows, saved as a UUID string.
     */
    private UUID friend;
    /**
     * Sapling the toucan carries and will plant; null when it carries none.
     */
    private Material sapling;
    /**
     * Block being pollinated or planted.
     */
    private Block site;
    /**
     * Anchor block for the offset scan; it is kept while the bird stays within about 2.45 blocks
     * (squared distance 6).
     */
    private Block searchFrom;
    /**
     * Feeder block the hummingbird is drinking from.
     */
    private Block drinkSite;
    /**
     * Last pollinated block; hummingbirds return to it first and roam near it.
     */
    private Block lastBloom;
    /**
     * Current wandering target; the lure step in tick() also sets it toward a player.
     */
    private Location roam;
    /**
     * Dropped item entity being scavenged.
     */
    private Item dropped;
    /**
     * Relative block position used by the site scan.
     */
    private record Offset(int x, int y, int z) {
        // vertical steps count double so nearby blocks on the same level come first
        int distance() {
            return x * x + z * z + y * y * 2;
        }
    }
    /**
     * 19 × 10 × 19 = 3610 offsets, nearest first.
     */
    private static final List<Offset> OFFSETS = offsets();

    /**
     * Builds the scan table once. The range reaches 6 blocks down but only 3 up, so sites below
     * the bird are covered more deeply.
     */
    private static List<Offset> offsets() {
        List<Offset> result = new ArrayList<>();
        for (int x = -9; x <= 9; x++) {
            for (int y = -6; y <= 3; y++) {
                for (int z = -9; z <= 9; z++) {
                    result.add(new Offset(x, y, z));
                }
            }
        }
        // The sort is stable, so ties keep loop order. For example (1,0,0) scores 1, (0,1,0)
        // scores 2 and (2,0,0) scores 4.
        result.sort(Comparator.comparingInt(Offset::distance));
        // The copy is immutable, so the shared static table cannot change.
        return List.copyOf(result);
    }

    /**
     * Reads only the keys of this species; the other fields keep their zero or null defaults.
     */
    CanopyBird(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        // Coat counts are 3 for hummingbirds, 4 for toucans and 1 for blue jays. A random coat is
        // the default on first load, and clamping repairs out-of-range saved values.
        int allowed = kind() == Species.HUMMINGBIRD ? 3 : kind() == Species.TOUCAN ? 4 : 1;
        coat = Math.clamp(data.getOrDefault(COAT, PersistentDataType.INTEGER,
                ThreadLocalRandom.current().nextInt(allowed)), 0, allowed - 1);
        if (kind() == Species.HUMMINGBIRD) {
            pollen = Math.clamp(data.getOrDefault(POLLEN, PersistentDataType.INTEGER, 0), 0, 4);
            visits = Math.max(0, data.getOrDefault(VISITS, PersistentDataType.INTEGER, 0));
            pollDelay = Math.clamp(data.getOrDefault(POLL_DELAY, PersistentDataType.INTEGER, 0), 0, 200);
            sips = Math.max(0, data.getOrDefault(SIPS, PersistentDataType.INTEGER, 0));
            sipDelay = Math.clamp(data.getOrDefault(SIP_DELAY, PersistentDataType.INTEGER, 0), 0, 1320);
            // Hummingbirds start airborne unless the brain is an exhibit.
            flying = !brain.exhibit();
            wings = flying ? 1f : 0f;
        } else if (kind() == Species.TOUCAN) {
            // -1 is the lowest value allowed, and it is the enchanted state.
            gold = Math.clamp(data.getOrDefault(GOLD, PersistentDataType.INTEGER, 0), -1, 12000);
            String saved = data.get(SAPLING, PersistentDataType.STRING);
            // Only these two saved names are restored; any other string leaves the toucan without
            // a sapling.
            if ("oak_sapling".equals(saved)) sapling = Material.OAK_SAPLING;
            if ("jungle_sapling".equals(saved)) sapling = Material.JUNGLE_SAPLING;
            planted = Math.max(0, data.getOrDefault(PLANTED, PersistentDataType.INTEGER, 0));
        } else {
            trust = Math.clamp(data.getOrDefault(TRUST, PersistentDataType.INTEGER, 0), 0, 1200);
            feeder = uuid(data.get(FEEDER, PersistentDataType.STRING));
            friend = uuid(data.get(FRIEND, PersistentDataType.STRING));
        }
        // Writes straight back so a freshly rolled coat is saved and stays the same on the next
        // load.
        store();
    }

    private Species kind() {
        return brain.species;
    }

    /**
     * Returns null for a missing key or a malformed string, so bad saved data only clears the
     * link.
     */
    private static UUID uuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException stale) {
            return null;
        }
    }

    float wings() {
        return wings;
    }

    float sip() {
        return sip;
    }

    /**
     * Traces the curve 0.25, 0.5, 0.75, 1, 1, 0.75, 0.5, 0.25 as peck counts down from 8 to 1. For
     * example, peck 5 gives min(4, 5) / 4 = 1.
     */
    float peck() {
        return peck <= 0 ? 0 : Math.min(1f, Math.min(9 - peck, peck) / 4f);
    }

    /**
     * Crest is fully raised while singing; otherwise it follows the peck curve at 65%.
     */
    float crest() {
        return song > 0 ? 1f : peck() * .65f;
    }

    boolean enchanted() {
        return gold < 0;
    }

    ItemStack held() {
        return sapling == null ? null : ItemStack.of(sapling);
    }

    /**
     * A custom name containing "sam", in any case, wins over gold. Any nonzero gold, whether a
     * timed boost or enchanted, gives the gold texture.
     */
    String variant() {
        if (kind() == Species.HUMMINGBIRD) {
            return coat == 0 ? "hummingbird" : "hummingbird_" + coat;
        }
        if (kind() == Species.TOUCAN) {
            Component name = brain.mob.customName();
            if (name != null && PlainTextComponentSerializer.plainText().serialize(name).toLowerCase(Locale.ROOT).contains("sam")) return "toucan_sam";
            if (gold != 0) return "toucan_gold";
            return coat == 0 ? "toucan" : "toucan_" + coat;
        }
        return "blue_jay";
    }

    /**
     * Returns a short status text for the first condition that matches, checked in order for the
     * mob's species.
     */
    String status() {
        if (kind() == Species.BLUE_JAY) {
            if (song > 0) return "поёт";
            if (brain.mob.isInsideVehicle()) return "сидит на еноте";
            if (friend != null) return "дружит с енотом";
            if (trust > 0) return "следует за кормильцем (" + trust + " тиков)";
        }
        if (kind() == Species.HUMMINGBIRD && drinkSite != null) return "у кормушки; глотков=" + sips;
        if (kind() == Species.HUMMINGBIRD && (site != null || sip > .1f)) return "опыляет; посещений=" + visits;
        if (kind() == Species.TOUCAN && sapling != null) return "несёт саженец " + sapling.getKey().getKey() + (gold != 0 ? "; золотой" : "");
        return (flying ? "летит" : "на ветке") + (kind() == Species.TOUCAN && gold != 0 ? "; золотой" : "");
    }

    /**
     * Null sapling, feeder and friend remove their keys so an old value cannot reload.
     */
    void store() {
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        data.set(COAT, PersistentDataType.INTEGER, coat);
        if (kind() == Species.HUMMINGBIRD) {
            data.set(SIPS, PersistentDataType.INTEGER, sips);
            data.set(SIP_DELAY, PersistentDataType.INTEGER, sipDelay);
            data.set(POLLEN, PersistentDataType.INTEGER, pollen);
            data.set(VISITS, PersistentDataType.INTEGER, visits);
            data.set(POLL_DELAY, PersistentDataType.INTEGER, pollDelay);
        } else if (kind() == Species.TOUCAN) {
            data.set(GOLD, PersistentDataType.INTEGER, gold);
            data.set(PLANTED, PersistentDataType.INTEGER, planted);
            if (sapling == null) data.remove(SAPLING);
            else data.set(SAPLING, PersistentDataType.STRING, sapling.getKey().getKey());
        } else {
            data.set(TRUST, PersistentDataType.INTEGER, trust);
            if (feeder == null) data.remove(FEEDER);
            else data.set(FEEDER, PersistentDataType.STRING, feeder.toString());
            if (friend == null) data.remove(FRIEND);
            else data.set(FRIEND, PersistentDataType.STRING, friend.toString());
        }
    }

    /**
     * A non-null id marks a custom item. Hummingbird and toucan foods require plain items, while
     * blue jays accept only ids that Species.insect recognises.
     */
    static boolean breedingFood(Species species, String id, Material material) {
        return switch (species) {
            case HUMMINGBIRD -> id == null && Tag.ITEMS_FLOWERS.isTagged(material);
            case BLUE_JAY -> Species.insect(id);
            case TOUCAN -> id == null && EGGS.contains(material);
            default -> false;
        };
    }

    /**
     * Maps food to the sapling a toucan will carry: the "banana" id gives a jungle sapling, and
     * any plain apple, golden or not, gives an oak sapling.
     */
    private static Material fruit(String id, Material material) {
        if ("banana".equals(id)) return Material.JUNGLE_SAPLING;
        return id == null && (material == Material.APPLE || material == Material.GOLDEN_APPLE || material == Material.ENCHANTED_GOLDEN_APPLE) ? Material.OAK_SAPLING : null;
    }

    /**
     * Lure test. It accepts breeding food, plus plain seeds and glow berries for jays and sapling
     * fruit for toucans.
     */
    private boolean tasty(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String id = brain.owner.items.id(stack);
        return breedingFood(kind(), id, stack.getType()) || kind() == Species.BLUE_JAY && id == null
                && (SEEDS.contains(stack.getType()) || stack.getType() == Material.GLOW_BERRIES)
                || kind() == Species.TOUCAN && fruit(id, stack.getType()) != null;
    }

    /**
     * Toucans take fruit only while empty-beaked, but take an enchanted golden apple even while
     * carrying a sapling unless already enchanted. Jays eat only plain items with a known thrower:
     * glow berries while not trusting anyone, seeds while not singing. Hummingbirds never match.
     */
    private boolean canEat(ItemStack stack, UUID thrower) {
        if (stack.isEmpty()) return false;
        String id = brain.owner.items.id(stack);
        Material material = stack.getType();
        if (kind() == Species.TOUCAN) return sapling == null && fruit(id, material) != null
                || material == Material.ENCHANTED_GOLDEN_APPLE && id == null && gold >= 0;
        return kind() == Species.BLUE_JAY && id == null && thrower != null
                && (material == Material.GLOW_BERRIES && trust == 0
                || SEEDS.contains(material) && song == 0);
    }

    /**
     * Returns true only when the bird actually ate, and only then is one item spent from the
     * player's hand.
     */
    boolean interact(Player player, EquipmentSlot hand, ItemStack stack) {
        if (brain.exhibit() || !brain.mob.isValid() || player.getGameMode() == GameMode.SPECTATOR
                || !canEat(stack, player.getUniqueId())) return false;
        eat(stack, player.getUniqueId());
        AlexsMobsPaper.spend(player, hand);
        player.swingHand(hand);
        return true;
    }

    /**
     * Heals 3 for jays and 4 otherwise, capped at the max-health attribute or the species default
     * when the attribute is missing.
     */
    private void eat(ItemStack stack, UUID thrower) {
        Location at = brain.mob.getLocation();
        Material material = stack.getType();
        peck = 8;
        AttributeInstance health = brain.mob.getAttribute(Attribute.MAX_HEALTH);
        brain.mob.setHealth(Math.min(brain.mob.getHealth() + (kind() == Species.BLUE_JAY ? 3 : 4),
                health == null ? brain.species.health : health.getValue()));
        at.getWorld().playSound(at, Sound.ENTITY_GENERIC_EAT, .55f, 1.25f);
        if (kind() == Species.BLUE_JAY) {
            if (material == Material.GLOW_BERRIES) {
                // Glow berries switch the jay to following this feeder for 1200 ticks, ending any
                // raccoon friendship and dismounting.
                trust = 1200;
                feeder = thrower;
                friend = null;
                brain.mob.leaveVehicle();
            } else {
                song = 40;
                // the song reveals hostile mobs in a wide column around the bird
                World world = at.getWorld();
                // The box spans 64 blocks each way horizontally and the full world height; the
                // Glowing effect lasts 1200 ticks.
                for (Entity entity : world.getNearbyEntities(new BoundingBox(at.getX() - 64, world.getMinHeight(),
                        at.getZ() - 64, at.getX() + 64, world.getMaxHeight(), at.getZ() + 64),
                        other -> other instanceof Enemy)) {
                    if (entity instanceof LivingEntity living && !living.isDead()) {
                        living.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 1200, 0, true, false, false));
                    }
                }
            }
        } else {
            // Toucans take the sapling for this food and restart site searching from scratch.
            sapling = fruit(brain.owner.items.id(stack), material);
            site = null;
            work = 0;
            cursor = 0;
            seekDelay = 0;
            // An enchanted apple sets the permanent -1. A golden apple starts or refreshes the
            // 12000-tick boost, but never overrides the enchanted state.
            if (material == Material.ENCHANTED_GOLDEN_APPLE) gold = -1;
            else if (material == Material.GOLDEN_APPLE && gold >= 0) gold = 12_000;
            // Runs after gold is set, so a fresh golden apple gives the short 20-tick delay, while
            // an enchanted toucan (gold -1) waits 65.
            plantDelay = gold > 0 ? 20 : 65;
        }
        store();
    }

    /**
     * Called with the brain of the mob a player uses plain glow berries on. Every jay within
     * 32×16×32 that trusts this player makes that mob its friend and drops its feeder and trust.
     * The berries are spent only if at least one jay switched.
     */
    static boolean bond(AnimalBrain brain, Player player, EquipmentSlot hand, ItemStack stack) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR || stack.getType() != Material.GLOW_BERRIES
                || brain.owner.items.id(stack) != null) return false;
        Location at = brain.mob.getLocation();
        boolean switched = false;
        for (LivingEntity other : at.getWorld().getNearbyLivingEntities(at, 32, 16, 32)) {
            AnimalBrain jay = brain.owner.brain(other);
            if (jay == null || jay.exhibit() || jay.species != Species.BLUE_JAY
                    || jay.bird.trust == 0 || !player.getUniqueId().equals(jay.bird.feeder)) continue;
            jay.bird.friend = brain.mob.getUniqueId();
            jay.bird.feeder = null;
            jay.bird.trust = 0;
            jay.bird.store();
            switched = true;
        }
        if (!switched) return false;
        at.getWorld().spawnParticle(Particle.HEART, at.clone().add(0, .62, 0), 5, .18, .15, .18, 0);
        AlexsMobsPaper.spend(player, hand);
        player.swingHand(hand);
        return true;
    }

    /**
     * Animation values advance even for exhibits and AI-less mobs; timers and behaviour do not.
     */
    void tick(Location at) {
        sip = Math.clamp(sip + (kind() == Species.HUMMINGBIRD && (work > 0 || sipWork > 0) ? .23f : -.2f), 0, 1);
        wings = Math.clamp(wings + (flying ? .24f : -.24f), 0, 1);
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        if (peck > 0) peck--;
        if (plantDelay > 0) plantDelay--;
        if (pollDelay > 0) pollDelay--;
        if (sipDelay > 0) sipDelay--;
        if (gold > 0) gold--;
        // The feeder is forgotten on the exact tick trust runs out.
        if (trust > 0 && --trust == 0) feeder = null;
        if (brain.ticks % 20 == 0) store();
        if (song > 0) {
            // With song starting at 40, the sound plays at 40, 26 and 12. Notes appear every 5
            // ticks.
            if (song % 14 == 12 || song == 40) AnimalBrain.play(at, "alexsmobs:blue_jay_song", .84f);
            if (song % 5 == 0) {
                at.getWorld().spawnParticle(Particle.NOTE, at.clone().add(0, .56, 0), 1, 0, 0, 0, 0);
            }
            song--;
        } else if (brain.ticks % 130 == 0 && ThreadLocalRandom.current().nextInt(4) == 0) {
            AnimalBrain.play(at, "alexsmobs:" + kind().id + "_idle", .67f);
        }
        if (kind() == Species.HUMMINGBIRD && brain.ticks % 28 == 0 && brain.owner.isInView(brain.mob, at)) {
            AnimalBrain.play(at, "alexsmobs:hummingbird_loop", .26f);
        }
        // A leashed bird is grounded and skips every behaviour.
        if (brain.mob.isLeashed()) {
            ground();
            return;
        }
        // Water or panic cancels every task and dismounts. The bird flees 3 blocks horizontally
        // away from the panic origin and 1.2 blocks up; with no origin, it just rises.
        if (brain.mob.isInWater() || brain.panicking()) {
            work = 0;
            sipWork = 0;
            courtship = 0;
            site = null;
            drinkSite = null;
            roam = null;
            if (brain.mob.isInsideVehicle()) brain.mob.leaveVehicle();
            Vector away = brain.panicOrigin() == null ? new Vector()
                    : at.toVector().subtract(brain.panicOrigin().toVector()).setY(0);
            if (away.lengthSquared() > .01) away.normalize().multiply(3);
            fly(at, at.clone().add(away).add(0, 1.2, 0), .22);
            return;
        }
        // Each behaviour returns true when it handled the tick, so an earlier one blocks all later
        // ones.
        if (court(at)) return;
        if (kind() == Species.BLUE_JAY && follow(at)) return;
        if (kind() == Species.HUMMINGBIRD && drink(at)) return;
        if (tend(at)) return;
        if (scavenge(at)) return;
        // Every 16 ticks, the nearest visible player within 8 blocks holding tasty food in either
        // hand becomes the roam target. A hopDelay of 20 makes loiter() re-check soon.
        if (brain.ticks % 16 == 0) {
            Player lurer = at.getWorld().getNearbyPlayers(at, 8, player -> player.getGameMode() != GameMode.SPECTATOR
                    && brain.mob.hasLineOfSight(player)
                    && (tasty(player.getInventory().getItemInMainHand())
                    || tasty(player.getInventory().getItemInOffHand()))).stream()
                    .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(at)))
                    .orElse(null);
            if (lurer != null) {
                roam = lurer.getLocation().add(0, 1.03, 0);
                hopDelay = 20;
            }
        }
        loiter(at);
    }

    /**
     * Pairs with the nearest adult in love mode within 8 blocks that is not panicking, flies to
     * it, then hovers beside it.
     */
    private boolean court(Location at) {
        if (!brain.mob.isLoveMode()) {
            courtship = 0;
            return false;
        }
        AnimalBrain match = brain.owner.nearest(brain, 8, other -> other.mob.isLoveMode() && other.mob.isAdult()
                && !other.panicking());
        if (match == null) {
            courtship = 0;
            return false;
        }
        if (brain.mob.isInsideVehicle()) brain.mob.leaveVehicle();
        Location seat = match.mob.getLocation();
        // The squared limit 1.6 means about 1.26 blocks; moving away resets the 60-tick count.
        if (seat.distanceSquared(at) > 1.6) {
            courtship = 0;
            fly(at, seat, .135);
            return true;
        }
        hold(at, seat);
        // only one of the pair triggers breeding
        if (++courtship >= 60 && brain.mob.getUniqueId().compareTo(match.mob.getUniqueId()) < 0) {
            brain.breed(match);
            courtship = 0;
        }
        return true;
    }

    /**
     * Riding the friend raccoon keeps the jay grounded; riding anything else is ended first.
     */
    private boolean follow(Location at) {
        Entity current = brain.mob.getVehicle();
        if (current != null) {
            if (friend != null && current.getUniqueId().equals(friend)) {
                ground();
                return true;
            }
            brain.mob.leaveVehicle();
        }
        // Bukkit.getEntity finds only loaded entities, so an unloaded raccoon is skipped without
        // being forgotten; only a dead one clears friend.
        Entity raccoon = friend == null ? null : Bukkit.getEntity(friend);
        if (raccoon != null && raccoon.isDead()) {
            friend = null;
            store();
        }
        // The raccoon must be in the same world, within 32 blocks, and registered as a raccoon.
        // The jay mounts when within about 1.14 blocks of the seat and the raccoon carries no one;
        // otherwise it keeps flying to the seat.
        if (raccoon != null && raccoon.isValid() && raccoon.getWorld() == at.getWorld()
                && brain.owner.species(raccoon) == Species.RACCOON
                && at.distanceSquared(raccoon.getLocation()) < 32 * 32d) {
            Location seat = raccoon.getLocation().add(0, .6, 0);
            if (at.distanceSquared(seat) < 1.3 && raccoon.getPassengers().isEmpty()
                    && raccoon.addPassenger(brain.mob)) {
                ground();
                return true;
            }
            fly(at, seat, .19);
            return true;
        }
        // Without a raccoon, the jay follows its feeder while trust lasts, up to 36 blocks away.
        Player owner = trust == 0 || feeder == null ? null : Bukkit.getPlayer(feeder);
        if (owner == null || owner.getGameMode() == GameMode.SPECTATOR || owner.getWorld() != at.getWorld()
                || owner.isDead() || at.distanceSquared(owner.getLocation()) >= 36 * 36d) return false;
        // trail just behind the feeder
        fly(at, owner.getLocation().add(owner.getLocation().getDirection().setY(0).multiply(-1.5))
                .add(0, 1.07, 0), .2);
        return true;
    }

    /**
     * Blue jays and toucans walk the same steps: pick a target, validate it, fly to it, and take
     * one item.
     */
    private boolean scavenge(Location at) {
        if (kind() == Species.HUMMINGBIRD) return false;
        // Scans every 13 ticks within 8×4×8 for items older than 16 ticks that the bird can eat
        // and can see.
        if (dropped == null && brain.ticks % 13 == 0) {
            dropped = at.getWorld().getNearbyEntitiesByType(Item.class, at, 8, 4, 8,
                    item -> item.getTicksLived() > 16 && canEat(item.getItemStack(), item.getThrower())
                            && brain.mob.hasLineOfSight(item)).stream()
                    .min(Comparator.comparingDouble(item -> item.getLocation().distanceSquared(at)))
                    .orElse(null);
        }
        if (dropped == null) return false;
        // A target is dropped once it vanishes, becomes uneatable, moves off more than 12 blocks,
        // or leaves line of sight.
        if (!dropped.isValid() || !canEat(dropped.getItemStack(), dropped.getThrower())
                || dropped.getWorld() != at.getWorld()
                || at.distanceSquared(dropped.getLocation()) > 12 * 12d
                || !brain.mob.hasLineOfSight(dropped)) {
            dropped = null;
            return false;
        }
        Location spot = dropped.getLocation().add(0, .38, 0);
        if (at.distanceSquared(spot) > 1.05) {
            fly(at, spot, .16);
            return true;
        }
        ItemStack stack = dropped.getItemStack();
        UUID thrower = dropped.getThrower();
        // The pickup event reports the amount left behind. After listeners run, the entity must
        // still exist and hold an equal stack, so a changed stack is not eaten.
        if (new EntityPickupItemEvent(brain.mob, dropped, stack.getAmount() - 1).callEvent()
                && dropped.isValid() && stack.equals(dropped.getItemStack())) {
            if (stack.getAmount() == 1) dropped.remove();
            else dropped.setItemStack(stack.asQuantity(stack.getAmount() - 1));
            eat(stack, thrower);
        }
        // The target is cleared even when the event was cancelled, so the next scan chooses again.
        dropped = null;
        return true;
    }

    /**
     * Hummingbirds only. It returns false while sipDelay runs or when no feeder is found, letting
     * tend() and later behaviours run.
     */
    private boolean drink(Location at) {
        if (sipDelay > 0) return false;
        FeederBlocks feeders = brain.owner.plugin().feeders();
        // A feeder is abandoned if it is in another world or an unloaded chunk, if feeders reports
        // contents other than 3, or if it is more than 23 blocks away.
        if (drinkSite != null && (drinkSite.getWorld() != at.getWorld() || !loaded(drinkSite)
                || feeders.contents(drinkSite) != 3 || drinkSite.getLocation().distanceSquared(at) > 23 * 23d)) {
            drinkSite = null;
            sipWork = 0;
        }
        // Searches within 16 blocks for a visible full feeder, then waits 50 to 74 ticks before
        // searching again.
        if (drinkSite == null && --sipSearch <= 0) {
            drinkSite = feeders.nearestFull(at, 16, this::sees);
            sipSearch = 50 + ThreadLocalRandom.current().nextInt(25);
        }
        if (drinkSite == null) return false;
        Location spot = drinkSite.getLocation().add(.5, .42, .5);
        if (at.distanceSquared(spot) > 1.65 || !sees(drinkSite)) {
            sipWork = 0;
            // approach from the side the bird is already on
            Vector away = at.toVector().subtract(spot.toVector()).setY(0);
            if (away.lengthSquared() < .015) away.setX(.8);
            fly(at, spot.clone().add(away.normalize().multiply(.65)).add(0, .27, 0), .161);
            return true;
        }
        hold(at, spot);
        // Zeroing work keeps a half-done pollination from carrying over.
        work = 0;
        if (++sipWork % 8 == 1) {
            at.getWorld().spawnParticle(Particle.FALLING_NECTAR, spot, 1, .18, .12, .18, 0);
        }
        // After 56 ticks the drink completes. Pollen rises to at most 4 and sips is capped at one
        // billion. The next drink waits 120 to 1319 ticks, and the pollination wait is cut to a
        // third. A bird already carrying more than 2 pollen has a 1 in 25 chance to empty the
        // feeder.
        if (sipWork >= 56) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            if (pollen > 2 && random.nextInt(25) == 0) feeders.empty(drinkSite);
            pollen = Math.min(4, pollen + 1);
            sips = (int) Math.min(sips + 1L, 1_000_000_000L);
            sipDelay = 120 + random.nextInt(1_200);
            pollDelay /= 3;
            drinkSite = null;
            sipWork = 0;
            sipSearch = 40;
            store();
        }
        return true;
    }

    /**
     * Hummingbirds pollinate once pollDelay ends and they are adult. Toucans plant once they carry
     * a sapling, plantDelay ends, and the mobGriefing game rule is true.
     */
    private boolean tend(Location at) {
        boolean pollinating = kind() == Species.HUMMINGBIRD;
        if (!(pollinating ? pollDelay <= 0 && brain.mob.isAdult()
                : kind() == Species.TOUCAN && sapling != null && plantDelay <= 0 && canChange(at))) return false;
        // siteAge grows each tick a site is kept. A site in another world, an unloaded chunk, no
        // longer valid, or older than 185 ticks is dropped with a 15-tick pause.
        if (site != null && (site.getWorld() != at.getWorld() || !loaded(site)
                || !valid(site, pollinating) || ++siteAge > 185)) {
            site = null;
            seekDelay = 15;
            work = 0;
        }
        if (site == null && --seekDelay <= 0) findSite(at, pollinating);
        if (site == null) return false;
        Location spot = site.getLocation().add(.5, pollinating ? .73 : .55, .5);
        // The squared limit .92 means about .96 blocks from the spot; leaving it resets work.
        if (at.distanceSquared(spot) > .92 || !sees(site)) {
            work = 0;
            fly(at, spot, pollinating ? .145 : .135);
            return true;
        }
        hold(at, site.getLocation().add(.5, .25, .5));
        work++;
        // Pollination takes 21 ticks at the site; planting takes 26 ticks while boosted or 60
        // otherwise, with a peck every 12 ticks.
        if (pollinating && work >= 21) pollinate();
        if (!pollinating) {
            if (work % 12 == 1) peck = 8;
            if (work >= (gold > 0 ? 26 : 60)) plant();
        }
        return true;
    }

    /**
     * Adds a visit, capped at one billion; visits and pollen count separately from drinking.
     */
    private void pollinate() {
        site.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, site.getLocation().add(.5, .7, .5), 4, .27, .24, .27, .01);
        visits = (int) Math.min(visits + 1L, 1_000_000_000L);
        // every fourth visit boosts the growth of the visited crop
        if (++pollen >= 4) {
            BlockData data = site.getBlockData();
            if (canChange(site.getLocation()) && CROPS.contains(data.getMaterial()) && data instanceof Ageable age
                    && age.getAge() < age.getMaximumAge()) {
                // Growth is 2 to 5 ages, capped at the maximum. For beetroots, growth / 3 is at
                // most 1, so they always gain exactly 1.
                int growth = ThreadLocalRandom.current().nextInt(2, 6);
                if (data.getMaterial() == Material.BEETROOTS) growth = Math.max(1, growth / 3);
                age.setAge(Math.min(age.getMaximumAge(), age.getAge() + growth));
                change(site, age);
            }
            // Pollen empties after reaching 4 even when nothing could grow.
            pollen = 0;
        }
        // Sets a 200-tick wait and remembers the block so findSite() and loiter() favour it.
        pollDelay = 200;
        lastBloom = site;
        site = null;
        work = 0;
        store();
    }

    /**
     * Places the sapling only if the site is still valid, griefing is allowed, and change()
     * succeeds.
     */
    private void plant() {
        if (valid(site, false) && canChange(site.getLocation())
                && change(site, sapling.createBlockData())) {
            planted = (int) Math.min(planted + 1L, 1_000_000_000L);
            // an enchanted toucan keeps its sapling and plants again
            if (gold >= 0) sapling = null;
            site.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, site.getLocation().add(.5, .45, .5),
                    5, .27, .2, .27, .01);
        }
        // The delay and cleanup apply even when planting failed, so a bad site is not retried at
        // once. An enchanted toucan waits 185 ticks between plantings; others wait 35.
        plantDelay = gold < 0 ? 185 : 35;
        site = null;
        work = 0;
        cursor = 0;
        store();
    }

    /**
     * Fires EntityChangeBlockEvent first. It gives up if the event is cancelled, if a listener
     * changed the block, or if the data cannot be placed there. It returns whether the block now
     * matches.
     */
    private boolean change(Block block, BlockData data) {
        BlockData original = block.getBlockData();
        if (!new EntityChangeBlockEvent(brain.mob, block, data).callEvent()
                || !block.getBlockData().equals(original) || !block.canPlace(data)) return false;
        block.setBlockData(data);
        return block.getBlockData().matches(data);
    }

    /**
     * A missing rule value counts as false.
     */
    private boolean canChange(Location at) {
        return Boolean.TRUE.equals(at.getWorld().getGameRuleValue(GameRules.MOB_GRIEFING));
    }

    private static boolean loaded(Block block) {
        return WaterHabitat.loaded(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * For hummingbirds, flowers are always valid, while crops and bee-growable plants count only
     * until fully grown; blocks without an age pass. For toucans, an empty block on dirt or
     * farmland where the carried sapling can be placed is valid.
     */
    private boolean valid(Block block, boolean hummingbird) {
        if (hummingbird) {
            Material type = block.getType();
            return Tag.FLOWERS.isTagged(type) || (CROPS.contains(type) || Tag.BEE_GROWABLES.isTagged(type))
                    && (!(block.getBlockData() instanceof Ageable age) || age.getAge() < age.getMaximumAge());
        }
        return sapling != null && block.isEmpty() && (Tag.DIRT.isTagged(block.getRelative(0, -1, 0).getType())
                || block.getRelative(0, -1, 0).getType() == Material.FARMLAND)
                && block.canPlace(sapling.createBlockData());
    }

    /**
     * Casts a ray from the eyes to a point near the block's centre, .47 up. It is true within .1
     * blocks, false if any chunk on the path is unloaded, and otherwise true when nothing is hit
     * or the hit is this block. Passable blocks are ignored.
     */
    private boolean sees(Block block) {
        Location eye = brain.mob.getEyeLocation();
        Vector delta = block.getLocation().add(.5, .47, .5).toVector().subtract(eye.toVector());
        double distance = delta.length();
        if (distance < .1) return true;
        if (!loadedSegment(eye, eye.clone().add(delta))) return false;
        RayTraceResult hit = block.getWorld().rayTraceBlocks(eye, delta, distance,
                FluidCollisionMode.NEVER, true);
        return hit == null || block.equals(hit.getHitBlock());
    }

    private void findSite(Location at, boolean pollinating) {
        // A still-valid, visible last bloom within 10 blocks is reused without scanning.
        if (pollinating && lastBloom != null && lastBloom.getWorld() == at.getWorld() && loaded(lastBloom)
                && lastBloom.getLocation().distanceSquared(at) < 10 * 10d && valid(lastBloom, true) && sees(lastBloom)) {
            site = lastBloom;
            work = 0;
            siteAge = 0;
            cursor = 0;
            return;
        }
        Block origin = at.getBlock();
        // The scan restarts only when the bird is more than about 2.45 blocks from the anchor, so
        // short moves keep the progress.
        if (searchFrom == null || searchFrom.getWorld() != at.getWorld()
                || searchFrom.getLocation().distanceSquared(origin.getLocation()) > 6) {
            searchFrom = origin;
            cursor = 0;
        }
        // the scan is spread over several ticks, at most 360 offsets per call
        for (int examined = 0; examined < 360 && cursor < OFFSETS.size(); examined++) {
            Offset offset = OFFSETS.get(cursor++);
            int x = searchFrom.getX() + offset.x;
            int y = searchFrom.getY() + offset.y;
            int z = searchFrom.getZ() + offset.z;
            if (!WaterHabitat.loaded(at.getWorld(), x, y, z)) continue;
            Block block = at.getWorld().getBlockAt(x, y, z);
            if (!valid(block, pollinating) || !sees(block)) continue;
            site = block;
            work = 0;
            siteAge = 0;
            cursor = 0;
            return;
        }
        // A full pass takes 11 calls (3610 / 360, rounded up). After a fruitless full pass the
        // scan waits 45 ticks; a partial pass resumes 8 ticks later.
        if (cursor == OFFSETS.size()) {
            cursor = 0;
            seekDelay = 45;
        } else seekDelay = 8;
    }

    /**
     * While waiting with no roam target, the bird stays grounded.
     */
    private void loiter(Location at) {
        if (waiting > 0 && roam == null) {
            waiting--;
            ground();
            return;
        }
        // A roam target is dropped when hopDelay expires, on a world change, or on arrival within
        // about .32 blocks.
        if (roam != null && (--hopDelay <= 0 || at.getWorld() != roam.getWorld()
                || at.distanceSquared(roam) < .1)) roam = null;
        if (roam == null) {
            boolean hover = kind() == Species.HUMMINGBIRD;
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Makes up to 8 tries at a random column within 6 blocks. Each column is scanned
            // downward from 2 above the bird to 8 below it for a solid block.
            for (int attempt = 0; attempt < 8; attempt++) {
                Location candidate = at.clone().add(random.nextInt(-6, 7), 0, random.nextInt(-6, 7));
                if (!EndFlight.loaded(candidate, .5)) continue;
                World level = at.getWorld();
                int floor = Math.max(level.getMinHeight(), at.getBlockY() - 8);
                for (int y = Math.min(level.getMaxHeight() - 3, at.getBlockY() + 2); y >= floor; y--) {
                    if (!level.getBlockAt(candidate.getBlockX(), y, candidate.getBlockZ()).getType().isSolid()) continue;
                    // Perching birds aim .04 above the surface; hummingbirds hover .35 to 1.8
                    // blocks above it.
                    candidate.setY(y + 1 + (hover ? random.nextDouble(.35, 1.8) : .04));
                    // hummingbirds stay near their last flower
                        if (hover && lastBloom != null && lastBloom.getWorld() == level && loaded(lastBloom) && valid(lastBloom, true)
                            && lastBloom.getLocation().distanceSquared(candidate) > 6 * 6d) continue;
                    // The first height whose spot fits the mob, is air, and is in clear sight from
                    // the bird becomes the target, lasting 85 to 124 ticks.
                    if (EndFlight.fit(brain.mob, candidate) && EndFlight.air(candidate.getBlock())
                            && canSee(at.clone().add(0, .22, 0),
                                    candidate.clone().add(0, .22, 0))) {
                        roam = candidate.clone();
                        hopDelay = 85 + random.nextInt(40);
                        break;
                    }
                }
                if (roam != null) break;
            }
            // When all tries fail, hummingbirds hover facing forward, while others land and wait
            // 30 ticks.
            if (roam == null) {
                if (hover) hold(at, at.clone().add(at.getDirection()));
                else {
                    ground();
                    waiting = 30;
                }
                return;
            }
        }
        // Perching birds that come within .6 blocks of a target close to a block surface land and
        // wait 45 ticks.
        if (at.distanceSquared(roam) < .36 && kind() != Species.HUMMINGBIRD
                && roam.getY() - Math.floor(roam.getY()) < .12) {
            ground();
            roam = null;
            waiting = 45;
            return;
        }
        // A failed flight step cuts hopDelay to at most 12, so a blocked target is replaced soon.
        if (!fly(at, roam, kind() == Species.HUMMINGBIRD ? .18 : .16)) hopDelay = Math.min(hopDelay, 12);
    }

    /**
     * Converts block coordinates to chunk coordinates with >> 4 and requires every chunk in the
     * rectangle between the two points to be loaded.
     */
    private static boolean loadedSegment(Location first, Location second) {
        World world = first.getWorld();
        for (int x = Math.min(first.getBlockX(), second.getBlockX()) >> 4;
                x <= Math.max(first.getBlockX(), second.getBlockX()) >> 4; x++) {
            for (int z = Math.min(first.getBlockZ(), second.getBlockZ()) >> 4;
                    z <= Math.max(first.getBlockZ(), second.getBlockZ()) >> 4; z++) {
                if (!world.isChunkLoaded(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * A null ray result means no block lies between the points; unloaded chunks count as blocked.
     */
    private static boolean canSee(Location from, Location to) {
        Vector delta = to.toVector().subtract(from.toVector());
        double distance = delta.length();
        return distance < .09 || loadedSegment(from, to) && from.getWorld().rayTraceBlocks(from, delta, distance,
                FluidCollisionMode.NEVER, true) == null;
    }

    /**
     * Gravity returns, and fall distance is reset so flight height causes no fall damage.
     */
    private void ground() {
        flying = false;
        brain.mob.setGravity(true);
        brain.mob.setFallDistance(0);
    }

    /**
     * Hovers in place: gravity is off, velocity is damped to 23% each call, and the bird turns
     * toward the target.
     */
    private void hold(Location at, Location target) {
        flying = true;
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0);
        brain.mob.setVelocity(brain.mob.getVelocity().multiply(.23));
        turn(at, target.toVector().subtract(at.toVector()));
    }

    /**
     * Returns false only for another world or when the bird is blocked and cannot rise.
     */
    private boolean fly(Location at, Location target, double speed) {
        if (at.getWorld() != target.getWorld()) return false;
        Vector delta = target.toVector().subtract(at.toVector());
        double distance = delta.length();
        if (distance < .1) {
            hold(at, target);
            return true;
        }
        // Step length is min(speed, .56 × distance), so the bird slows near the target. For
        // example, speed .16 at distance .2 gives a step of .112.
        Vector travel = delta.clone().multiply(Math.min(speed, distance * .56) / distance);
        travel.setY(Math.clamp(travel.getY(), -.15, .16));
        // Keeps 24% of the current velocity and adds 82% of the step.
        Vector velocity = brain.mob.getVelocity().multiply(.24).add(travel.multiply(.82));
        if (!clear(at, velocity)) {
            // blocked: try rising straight up instead
            Vector lift = new Vector(0, .106, 0);
            // Rising only helps when the target is not well below the bird; otherwise it hovers
            // and reports failure.
            if (target.getY() > at.getY() - .4 && clear(at, lift)) velocity = lift;
            else {
                hold(at, target);
                return false;
            }
        }
        turn(at, delta);
        flying = true;
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0);
        brain.mob.setVelocity(velocity);
        return true;
    }

    /**
     * Tests the position one velocity step ahead: it must be above the world floor, fit the mob,
     * and be in an air block.
     */
    private boolean clear(Location at, Vector velocity) {
        Location next = at.clone().add(velocity);
        return next.getY() > next.getWorld().getMinHeight() && EndFlight.fit(brain.mob, next) && EndFlight.air(next.getBlock());
    }

    /**
     * Skips turning when the movement is almost vertical, since yaw is then undefined.
     */
    private void turn(Location at, Vector delta) {
        double horizontal = Math.hypot(delta.getX(), delta.getZ());
        if (horizontal < .05) return;
        // atan2(-x, z) gives yaw 0 toward +z, matching the game's yaw convention.
        float desired = (float) Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        // turn at most 23 degrees per tick
        float yaw = brain.mob.getBodyYaw() + (float) Math.clamp(Math.IEEEremainder(
                desired - brain.mob.getBodyYaw(), 360), -23, 23);
        // Climbing gives negative pitch; pitch is limited to -40..38 degrees.
        float pitch = (float) Math.clamp(-Math.toDegrees(Math.atan2(delta.getY(), horizontal)), -40, 38);
        brain.mob.setRotation(yaw, pitch);
        brain.mob.setBodyYaw(yaw);
    }
}
