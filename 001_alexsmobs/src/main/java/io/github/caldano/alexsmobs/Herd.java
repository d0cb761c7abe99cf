/*
 * Keeps an in-memory index of mod creatures that run on vanilla chicken, cow and cat carriers,
 * keyed by UUID, and drives their lifecycle. create builds and configures a carrier off-world, add
 * spawns it and passes it to load, which builds one AnimalBrain per UUID, and unload or stop store
 * that state and close its visuals. tick advances the site registries and every live brain,
 * dropping any brain whose entity is gone. Body parts are extra cats or cows that carry their
 * owner's UUID and sit in a team with no collisions. sample and group handle natural spawning,
 * using a weighted choice of species and caps per world and per area.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.ai.GoalKey;

import io.papermc.paper.math.Position;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.TriState;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fish;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.generator.structure.Structure;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.BoundingBox;

/**
 * Реестр существ мода, живущих на ванильных носителях Paper (курица, корова, кошка),
 * а также их частей тела, естественного спавна и общих эффектов.
 */
final class Herd {

    /**
     * Persistent-data keys on carriers: SPECIES holds the species id string that species() reads
     * back, and EXHIBIT is the byte flag that create writes for fresh eggs.
     */
    static final NamespacedKey SPECIES = Items.key("species"),
            EXHIBIT = Items.key("exhibit"), FEATHER = Items.key("feather_time");

    private final AlexsMobsPaper plugin;
    final Items items;
    private final Chicken.Variant chicken;
    private final Cow.Variant cow;
    private final Cat.Type cat;
    private final Map<String, Rig> rigs;

    /**
     * One brain per loaded creature. load fills it and unload, tick and stop empty it, so it holds
     * only entities the server currently has loaded.
     */
    private final Map<java.util.UUID, AnimalBrain> mobIndex = new HashMap<>();
    /** Существа со сплошным корпусом тела. */
    private final Set<AnimalBrain> solidBodies = new java.util.HashSet<>();

    /**
     * Returns the live set itself, not a copy, so callers see later additions and removals.
     */
    Set<AnimalBrain> solidBodies() {
        return solidBodies;
    }

    final BodyHull hulls = new BodyHull(this);
    final EnderFlu flu = new EnderFlu(this);
    final BroodSites brood;
    final ReptileNests nests;
    final InteractionMotion seats = new InteractionMotion();
    final SpraySites spray = new SpraySites();
    /**
     * Square of the configured render range, so isInView can compare it with squared distances and
     * skip a square root.
     */
    private final double displayDistanceSquared;
    private final boolean headlessRender;
    /**
     * Config switches read once in the constructor, so changing them needs a plugin restart; other
     * settings further down are read from the config on every call.
     */
    private final boolean globalMeep, endCityOnly, vultureFossils, mushroomRabbits;
    private final Scoreboard board;
    /** Команда, скрывающая стандартные таблички имён; {@code null}, если отключено. */
    private final Team nameplates;
    /** Команда частей тела: без табличек имён и без столкновений. */
    private final Team partTeam;
    /**
     * Entity keys, in the format entityKey builds, whose bite lets a warped mosco react, as
     * checked by moscoBite.
     */
    private final Set<String> moscoBiteTriggers;
    /**
     * PART_OWNER stores the owner's UUID as a string and PART_INDEX the segment position; together
     * with PART_TAG they are what part() and parentOf recognise.
     */
    static final NamespacedKey PART_OWNER = Items.key("part_owner"),
            PART_INDEX = Items.key("part_index");
    static final String PART_TAG = "alexsmobs.part";
    private static final String NAMEPLATE_TEAM = "am_paper_unnamed";

    /**
     * Field initializers such as hulls, flu, seats, spray and oceanGear run before this body, in
     * the order they are written. The body then creates the brood and nest registries, resolves
     * the carrier variants, reads the config and rebuilds both scoreboard teams.
     */
    Herd(AlexsMobsPaper plugin, Items items) {
        this.plugin = plugin;
        this.items = items;
        brood = new BroodSites(this);
        nests = new ReptileNests(this);
        // Copied into an immutable set, so later config edits do not change it.
        moscoBiteTriggers = Set.copyOf(plugin.getConfig()
                .getStringList("warped-mosco-bite-triggers"));
        var registries = RegistryAccess.registryAccess();
        // All three carrier variants come from registries under the same "carrier" key. They must
        // all resolve, because initializeCarrier and the part builders use them without checking
        // for null.
        chicken = registries.getRegistry(RegistryKey.CHICKEN_VARIANT).get(Items.key("carrier"));
        cow = registries.getRegistry(RegistryKey.COW_VARIANT).get(Items.key("carrier"));
        cat = registries.getRegistry(RegistryKey.CAT_VARIANT).get(Items.key("carrier"));
        // If any of the three variants is missing, the plugin fails to start rather than spawning
        // creatures that look like plain vanilla animals.
        if (chicken == null || cow == null || cat == null)
            throw new IllegalStateException("Не загружены варианты носителей. "
                    + "Включите AlexsMobsPaper/carrier и перезапустите Paper.");
        rigs = Rig.read();
        // Clamped to the range -1 to 96, with 48 as the default. Worked example: 48 gives a
        // squared distance of 2304. A value of 0 means "no distance limit" in isInView. A value of
        // -1 turns on headlessRender, and -1 squared is 1.
        int configuredRange = Math.clamp(plugin.getConfig().getInt("render-distance", 48), -1, 96);
        displayDistanceSquared = (double) configuredRange * configuredRange;
        headlessRender = configuredRange < 0;
        globalMeep = plugin.getConfig().getBoolean("meep-mode");
        endCityOnly = plugin.getConfig().getBoolean("mimicube-spawns-in-end-cities", true);
        vultureFossils = plugin.getConfig().getBoolean("soul-vulture-spawns-on-fossils", true);
        mushroomRabbits = plugin.getConfig().getBoolean("bunfungus-transformation", true);
        board = plugin.getServer().getScoreboardManager().getMainScoreboard();
        // A team with this name can survive from an earlier run on the main scoreboard. It is
        // removed first because registerNewTeam throws if the name is already taken.
        var previous = board.getTeam(NAMEPLATE_TEAM);
        if (previous != null) previous.unregister();
        // When nameplate hiding is turned off, the field stays null, and updateNameplate, unload
        // and stop all check for that.
        nameplates = plugin.getConfig().getBoolean("hide-default-nameplates", true)
                ? board.registerNewTeam(NAMEPLATE_TEAM) : null;
        if (nameplates != null)
            nameplates.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        // The parts team is rebuilt unconditionally in the same way, so parts always get no
        // nameplates and no collisions.
        var oldPartTeam = board.getTeam("am_paper_parts");
        if (oldPartTeam != null) oldPartTeam.unregister();
        partTeam = board.registerNewTeam("am_paper_parts");
        partTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        partTeam.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }

    final OceanGear oceanGear = new OceanGear(this);

    AlexsMobsPaper plugin() {
        return plugin;
    }

    /** Вид, записанный в постоянных данных сущности, если носитель совпадает. */
    Species species(Entity entity) {
        // Reads the species id from persistent data. Species.parse receives null when the tag is
        // absent.
        var species = Species.parse(entity.getPersistentDataContainer()
                .get(SPECIES, PersistentDataType.STRING));
        // The entity type must match the species' carrier, so a stray species tag on some other
        // entity type is ignored. Everything that uses species() depends on this check.
        return species != null && entity.getType() == species.carrier ? species : null;
    }

    /** Создаёт (но не добавляет в мир) носителя этого вида. */
    Animals create(Species species, Location place, boolean baby, boolean mip,
            boolean freshEgg) {
        // Only chicken, cow and cat are valid carriers. createEntity builds the entity without
        // adding it to the world, so the settings below are applied before anyone sees it.
        var creature = (Animals) switch (species.carrier) {
            case CHICKEN -> place.getWorld().createEntity(place, Chicken.class);
            case COW -> place.getWorld().createEntity(place, Cow.class);
            case CAT -> place.getWorld().createEntity(place, Cat.class);
            default -> throw new IllegalArgumentException(
                    "Неизвестный носитель: " + species.carrier);
        };
        creature.getPersistentDataContainer()
                .set(SPECIES, PersistentDataType.STRING, species.id);
        // Fresh eggs get the EXHIBIT flag, and their AI is switched off further down, so they stay
        // still.
        if (freshEgg) creature.getPersistentDataContainer()
                .set(EXHIBIT, PersistentDataType.BYTE, (byte) 1);
        creature.addScoreboardTag("alexsmobs." + species.id);
        // The "mip" option swaps the species name for a fixed Russian name. Otherwise the species
        // display name is used, and initializeCarrier may replace it again at the end.
        creature.customName(mip ? Component.text("Мип") : species.displayName());
        creature.setCustomNameVisible(false);
        creature.getAttribute(Attribute.MAX_HEALTH).setBaseValue(species.health);
        creature.setHealth(species.health);
        creature.getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(species.speed);
        // A baby is made only when the species has young. Otherwise the creature is forced to be
        // an adult even if baby was requested.
        if (baby && species.hasYoung()) creature.setBaby(); else creature.setAdult();
        if (species == Species.CROCODILE) Crocodilians.colour(creature, place);
        initializeCarrier(creature, species);
        creature.setBodyYaw(place.getYaw());
        // Done last, so everything above is already configured before AI is disabled for an egg.
        if (freshEgg) creature.setAI(false);
        return creature;
    }

    /** Настраивает носителя и атрибуты под вид. */
    private void initializeCarrier(Animals creature, Species species) {
        // Setting the egg timer to 24000 ticks delays the chicken carrier's egg laying.
        if (creature instanceof Chicken chicken) {
            chicken.setVariant(this.chicken);
            chicken.setEggLayTime(24000);
        }
        if (creature instanceof Cow cow) cow.setVariant(this.cow);
        if (creature instanceof Cat cat) {
            cat.setCatType(this.cat);
            cat.setSitting(false);
            cat.setLyingDown(false);
            cat.setHeadUp(false);
            cat.setTamed(false);
        }
        // These settings apply to every species. Persistence, and not despawning when far away,
        // keep the carrier in the chunk until load and unload handle it.
        creature.setSilent(true);
        creature.setPersistent(true);
        creature.setRemoveWhenFarAway(false);
        // Масштаб носителя задаёт размер хитбокса вида.
        creature.getAttribute(Attribute.SCALE).setBaseValue(species.hitboxScale);
        // From here on, each block checks a species or a species group independently. A species
        // that matches several blocks gets all of them, in order, so a later block can overwrite
        // an attribute set by an earlier one.
        if (species == Species.CENTIPEDE_HEAD) {
            setAttribute(creature, Attribute.ARMOR, 6.0);
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.5);
            setAttribute(creature, Attribute.STEP_HEIGHT, 3.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 8.0);
            creature.setAdult();
        }
        // Deep fauna get knockback resistance by species: 0.7 for DROPBEAR, 0.3 for MURMUR and 0.0
        // for the others.
        if (species.deepFauna()) {
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE,
                    species == Species.DROPBEAR ? 0.7
                            : species == Species.MURMUR ? 0.3 : 0.0);
            creature.setCanPickupItems(false);
            creature.setAdult();
        }
        if (species == Species.SKUNK) setAttribute(creature, Attribute.ATTACK_DAMAGE, 1.0);
        if (species == Species.GRIZZLY_BEAR) {
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.6);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 8.0);
            creature.setCanPickupItems(false);
        }
        if (species == Species.CRIMSON_MOSQUITO) {
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 5.0);
            creature.setAdult();
        }
        if (species == Species.MIMICUBE || species == Species.BUNFUNGUS) {
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE,
                    species == Species.MIMICUBE ? 2.0 : 8.0);
            creature.setCanPickupItems(false);
            creature.setAdult();
        }
        // Lava animals have their visual fire turned off, so their carrier does not look like it
        // is burning.
        if (species.lavaAnimal()) {
            creature.setVisualFire(TriState.FALSE);
            creature.setAdult();
            creature.setCanPickupItems(false);
        }
        if (species == Species.LAVIATHAN) {
            // The Laviathan's armor depends on Laviathan.obsidian: 30 when it returns true,
            // otherwise 10.
            setAttribute(creature, Attribute.ARMOR,
                    Laviathan.obsidian(creature) ? 30.0 : 10.0);
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 1.0);
            setAttribute(creature, Attribute.STEP_HEIGHT, 1.3);
        }
        // End flyers have no gravity. Within this group, cosmic cod and spectres are also
        // non-collidable adults, and void voyagers, cosmaws and enderiophages get their own attack
        // damage.
        if (species.endFlyer()) {
            creature.setGravity(false);
            creature.setCanPickupItems(false);
            if (species == Species.COSMIC_COD || species == Species.SPECTRE) {
                creature.setAdult();
                creature.setCollidable(false);
            }
            if (species == Species.SPECTRE) {
                setAttribute(creature, Attribute.FOLLOW_RANGE, 64.0);
                creature.setVisualFire(TriState.FALSE);
            }
            if (species.voidVoyager()) setAttribute(creature, Attribute.ATTACK_DAMAGE, 2.0);
            if (species == Species.COSMAW
                    || species == Species.ENDERIOPHAGE) setAttribute(creature, Attribute.ATTACK_DAMAGE,
                    species == Species.COSMAW ? 1.0 : 2.0);
        }
        // Nether air species take their follow range from species.lookDistance. Attack damage is
        // 2.0 for the warped toad and 4.0 for the others.
        if (species.netherAir()) {
            creature.setCanPickupItems(false);
            creature.setVisualFire(TriState.FALSE);
            setAttribute(creature, Attribute.ATTACK_DAMAGE,
                    species == Species.WARPED_TOAD ? 2.0 : 4.0);
            // FOLLOW_RANGE takes the species' look distance directly, so the two values stay the
            // same.
            setAttribute(creature, Attribute.FOLLOW_RANGE, species.lookDistance);
            if (species == Species.WARPED_TOAD)
                setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.25);
        }
        if (species == Species.SHOEBILL)
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 4.0);
        if (species == Species.PLATYPUS) {
            // The same air pattern is used for several species below. Maximum air is raised to
            // 4800. Remaining air is raised only when it still holds 300, the usual default, and
            // the creature is on land, so a reload does not refill a creature that is partly out
            // of breath.
            creature.setMaximumAir(4800);
            if (!creature.isInWater() && creature.getRemainingAir() == 300)
                creature.setRemainingAir(4800);
            creature.setCanPickupItems(false);
        }
        if (species == Species.ALLIGATOR_SNAPPING_TURTLE
                || species == Species.TERRAPIN) {
            boolean snapper = species == Species.ALLIGATOR_SNAPPING_TURTLE;
            setAttribute(creature, Attribute.ARMOR, snapper ? 8.0 : 10.0);
            creature.setCanPickupItems(false);
            if (snapper) {
                setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.7);
                setAttribute(creature, Attribute.STEP_HEIGHT, 1.0);
                setAttribute(creature, Attribute.FOLLOW_RANGE, 16.0);
                setAttribute(creature, Attribute.ATTACK_DAMAGE, 4.0);
            } else {
                creature.setMaximumAir(4800);
                if (!creature.isInWater() && creature.getRemainingAir() == 300)
                    creature.setRemainingAir(4800);
            }
        }
        // Canopy birds, shore life and grove fauna only have item pickup turned off here; their
        // other setup happens elsewhere.
        if (species.canopyBird() || species.shoreLife() || species.groveFauna())
            creature.setCanPickupItems(false);
        if (species == Species.SEAL) {
            creature.setMaximumAir(4800);
            if (creature.getRemainingAir() == 300 && !creature.isInWater())
                creature.setRemainingAir(4800);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 2.0);
        }
        // These three groups hand setup to their own initializers, which run after everything
        // above for the same species.
        if (species.landFauna()) LandFauna.initialize(creature, species);
        if (species.ridgeFauna()) RidgeFauna.initialize(creature, species);
        if (species.ocean()) OceanFauna.initialize(creature, species);
        // Crocodilians get gravity turned back on explicitly, plus the long-air pattern. Armor is
        // 8 for all of them, attack damage is 10 for the crocodile and 3 for the others, and only
        // the crocodile gets knockback resistance.
        if (species.crocodilian()) {
            creature.setCanPickupItems(false);
            creature.setGravity(true);
            creature.setMaximumAir(4800);
            if (creature.getRemainingAir() == 300 && !creature.isInWater())
                creature.setRemainingAir(4800);
            setAttribute(creature, Attribute.ARMOR, 8.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE,
                    species == Species.CROCODILE ? 10.0 : 3.0);
            if (species == Species.CROCODILE)
                setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.4);
        }
        if (species == Species.SKELEWAG) {
            creature.setAdult();
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 3.0);
        }
        if (species == Species.BLUE_JAY)
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 1.0);
        if (species == Species.MOOSE)
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.5);
        if (species == Species.LOBSTER)
            setAttribute(creature, Attribute.ARMOR, 2.0);
        if (species == Species.BONE_SERPENT) {
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 5.0);
        }
        if (species == Species.STRADDLER) {
            setAttribute(creature, Attribute.ARMOR, 5.0);
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 0.8);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 2.0);
        }
        if (species == Species.WARPED_MOSCO) {
            setAttribute(creature, Attribute.FOLLOW_RANGE, 128.0);
            setAttribute(creature, Attribute.ARMOR, 10.0);
            setAttribute(creature, Attribute.ARMOR_TOUGHNESS, 2.0);
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 1.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 10.0);
            creature.setAdult();
        }
        if (species == Species.SEA_BEAR) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 8.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            setAttribute(creature, Attribute.KNOCKBACK_RESISTANCE, 1.0);
            creature.setMaximumAir(4800);
            if (creature.getRemainingAir() == 300 && !creature.isInWater())
                creature.setRemainingAir(4800);
            creature.setCanPickupItems(false);
        }
        if (species == Species.ANACONDA) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 4.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 12.0);
            creature.setCanPickupItems(false);
        }
        if (species == Species.ANTEATER) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 4.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 16.0);
        }
        if (species == Species.TARANTULA_HAWK) {
            setAttribute(creature, Attribute.ARMOR, 4.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 5.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
            creature.setCanPickupItems(false);
        }
        if (species == Species.LEAFCUTTER_ANT) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 2.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
        }
        if (species == Species.FARSEER) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 6.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 40.0);
            creature.setCanPickupItems(false);
        }
        if (species == Species.GUSTER) {
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 1.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 32.0);
        }
        if (species == Species.VOID_WORM) {
            setAttribute(creature, Attribute.ARMOR, 4.0);
            setAttribute(creature, Attribute.ATTACK_DAMAGE, 5.0);
            setAttribute(creature, Attribute.FOLLOW_RANGE, 256.0);
            creature.setGravity(false);
            creature.setCanPickupItems(false);
            creature.setAdult();
        }
        if (species == Species.SUNBIRD) {
            creature.setGravity(false);
            creature.setCanPickupItems(false);
        }
        if (species == Species.FLUTTER) creature.setCanPickupItems(false);
        // The species display name is (re)applied when there is no name, or when the name is this
        // species' translatable key but its fallback differs from the current Russian name. A
        // player's custom text name is kept.
        if (creature.customName() == null
                || creature.customName() instanceof TranslatableComponent component
                && component.key().equals(species.translation()) &&
                !species.nameRu().equals(component.fallback()))
            creature.customName(species.displayName());
        // A plain "Meep" text name is turned into the Russian "Мип", matching what create sets for
        // the mip option.
        if (creature.customName().equals(Component.text("Meep")))
            creature.customName(Component.text("Мип"));
    }

    /** Добавляет носителя в мир и регистрирует его, если событие спавна не отменено. */
    boolean add(Animals creature, CreatureSpawnEvent.SpawnReason reason) {
        // spawnAt fires the spawn event. Only when it is not cancelled does the creature enter the
        // index through load. Otherwise the caller gets false and no brain is made.
        var accepted = creature.spawnAt(creature.getLocation(), reason);
        if (accepted) load(creature);
        return accepted;
    }

    /**
     * Shortcut that combines create and add. It returns false when the spawn event was cancelled.
     */
    boolean spawn(Species species, Location place, boolean baby, boolean mip,
            boolean freshEgg, CreatureSpawnEvent.SpawnReason reason) {
        return add(create(species, place, baby, mip, freshEgg), reason);
    }

    /** Регистрирует загруженную сущность в подходящем реестре. */
    void load(Entity entity) {
        // Arrows and rabbits are handled before the other checks. A rabbit is registered for
        // spores only when the bunfungus transformation is enabled.
        if (entity instanceof AbstractArrow arrow) oceanGear.watch(arrow);
        if (entity instanceof Rabbit rabbit && mushroomRabbits)
            SporeTemptation.register(rabbit, items);
        // Nest, brood-site and marker entities each go to their own registry and stop here, so
        // they never get an AnimalBrain.
        if (ReptileNests.isNest(entity)) {
            nests.load(entity);
            return;
        }
        if (BroodSites.isSite(entity)) {
            brood.load(entity);
            return;
        }
        if (entity instanceof org.bukkit.entity.Marker) {
            spray.load(entity);
            return;
        }
        // Needs a valid species whose carrier is an Animals entity and that is not dead.
        var species = species(entity);
        if (species == null || !(entity instanceof Animals)) return;
        if (entity.isDead()) return;
        // computeIfAbsent makes sure a UUID that loads twice keeps its first brain and is not set
        // up again. On first load the carrier is reconfigured, its nameplate team is updated, and
        // the brain gets the Rig stored under the species id, which may be null.
        mobIndex.computeIfAbsent(entity.getUniqueId(), ignored -> {
            initializeCarrier((Animals) entity, species);
            updateNameplate((Animals) entity, species);
            var brain = new AnimalBrain(species, (Animals) entity, this,
                    rigs.get(species.id), globalMeep);
            if (species.bodyHull()) solidBodies.add(brain);
            return brain;
        });
    }

    /**
     * If the carrier lacks the attribute, it is registered first, so the base value can be set
     * even for attributes the vanilla animal does not have. A null check remains in case
     * registration still leaves no instance.
     */
    static void setAttribute(Animals creature, Attribute attribute, double value) {
        if (creature.getAttribute(attribute) == null)
            creature.registerAttribute(attribute);
        var instance = creature.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /** В Незере превращает муху в багрового комара. */
    boolean convertFly(AnimalBrain fly, Location where) {
        // Only in the Nether, and never on Peaceful difficulty. In every other case the fly is
        // left as it is and false is returned.
        var world = where.getWorld();
        if (world.getEnvironment() != World.Environment.NETHER
                || world.getDifficulty() == Difficulty.PEACEFUL) return false;
        // The mosquito is built first, as a non-baby without the mip or egg options, and is turned
        // into a fly-born mosquito before the spawn event runs.
        var scarlet = create(Species.CRIMSON_MOSQUITO, where, false, false, false);
        Mosquito.fromFly(scarlet);
        // If the spawn is cancelled, the fly stays and false is returned. Otherwise the fly is
        // replaced.
        if (add(scarlet, CreatureSpawnEvent.SpawnReason.METAMORPHOSIS)) {
            var name = fly.mob.customName();
            // A custom name moves to the mosquito only when it is not the fly's default
            // translatable name, so default names are not carried to the new species.
            if (name != null && (!(name instanceof TranslatableComponent translated)
                    || !translated.key().equals(Species.FLY.translation())))
                scarlet.customName(name);
            world.spawnParticle(Particle.ENTITY_EFFECT,
                    where.clone().add(0, 0.23, 0), 10, 0.25, 0.27, 0.25, 0.0,
                    Color.MAROON);
            fly.mob.remove();
            return true;
        }
        return false;
    }

    /** Превращает комара в искажённого моско, если для его тела есть место. */
    boolean convertMosquito(AnimalBrain mosquito, Location where) {
        // A mosquito that is riding something cannot transform.
        if (!mosquito.mob.isValid() || mosquito.mob.isDead()
                || mosquito.mob.isInsideVehicle()) return false;
        var warped = Species.WARPED_MOSCO;
        // Footprint of the future mosco: 0.9 × hitboxScale wide and 1.4 × hitboxScale tall,
        // starting at the mosquito's feet. Worked example: a hitboxScale of 2.0 gives a radius of
        // 0.9 and a height of 2.8.
        double radius = 0.9 * warped.hitboxScale / 2.0;
        var occupied = new BoundingBox(where.getX() - radius, where.getY(),
                where.getZ() - radius, where.getX() + radius, where.getY()
                + 1.4 * warped.hitboxScale, where.getZ() + radius);
        // wouldCollideUsing tests this box for block collisions for the mosquito, so the
        // conversion is refused where the larger body would not fit.
        if (mosquito.mob.wouldCollideUsing(occupied)) return false;
        var replacement = create(warped, where, false, false, false);
        var name = mosquito.mob.customName();
        // Only a custom name that differs from the mosquito's default translatable name is copied
        // over.
        if (name != null && (!(name instanceof TranslatableComponent translated)
                || !translated.key().equals(mosquito.species.translation())))
            replacement.customName(name);
        // Listeners can cancel the transform or remove the mosquito while the event runs. Validity
        // is therefore checked again before anything is spawned.
        if (!new EntityTransformEvent(mosquito.mob, java.util.List.of(replacement),
                EntityTransformEvent.TransformReason.METAMORPHOSIS).callEvent()
                || !mosquito.mob.isValid() || mosquito.mob.isDead()) return false;
        // The mosquito is removed only after the replacement has actually spawned, so a cancelled
        // spawn leaves the original in place.
        if (add(replacement, CreatureSpawnEvent.SpawnReason.METAMORPHOSIS)) {
            mosquito.mob.remove();
            where.getWorld().spawnParticle(Particle.EXPLOSION,
                    where.clone().add(0, 1.5, 0), 18, 0.85, 1.0, 0.85, 0.02);
            return true;
        }
        return false;
    }

    /**
     * Matches the entityKey of the bitten target against the configured trigger keys.
     */
    boolean moscoBite(Entity target) {
        return moscoBiteTriggers.contains(entityKey(target));
    }

    boolean endCityOnly() {
        return endCityOnly;
    }

    boolean sporesEnabled() {
        return mushroomRabbits;
    }

    /**
     * С шансом 15% превращает кролика в бунфунгуса, иначе только пускает споры.
     *
     * @return {@code false}, если превращение не удалось
     */
    boolean fungusRabbit(Rabbit rabbit) {
        var where = rabbit.getLocation();
        // 85% of calls only spawn spore particles at the rabbit and return true. Only the
        // remaining 15% try the real transformation.
        if (ThreadLocalRandom.current().nextDouble() >= 0.15) {
            where.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR,
                    where.add(0.0, 0.35, 0.0), 8, 0.25, 0.16, 0.25, 0.0);
            return true;
        }
        // Collision box for the bunfungus: its width is hitboxScale × 0.3, its radius is width ×
        // 0.3, and its height is hitboxScale × 0.21. Worked example: a hitboxScale of 2 gives a
        // width of 0.6, a radius of 0.18 and a height of 0.42.
        double x = where.getX(), y = where.getY(), z = where.getZ();
        double width = Species.BUNFUNGUS.hitboxScale * 0.3;
        double radius = width * 0.6 / 2.0;
        if (rabbit.wouldCollideUsing(new BoundingBox(x - radius, y, z - radius,
                x + radius, y + Species.BUNFUNGUS.hitboxScale * 0.3 * 0.7, z + radius)))
            return false;
        var bunfungus = create(Species.BUNFUNGUS, where, false, false, false);
        Bunfungus.startTransform(bunfungus);
        // The new body keeps the rabbit's custom name and whether its AI is on.
        if (rabbit.customName() != null) bunfungus.customName(rabbit.customName());
        bunfungus.setAI(rabbit.hasAI());
        var reason = EntityTransformEvent.TransformReason.METAMORPHOSIS;
        // The transform event runs before spawning, and the rabbit must still be valid afterwards.
        // A cancelled event or spawn leaves the rabbit untouched and returns false.
        if (!new EntityTransformEvent(rabbit, java.util.List.of(bunfungus), reason).callEvent()
                || !rabbit.isValid() || rabbit.isDead()) return false;
        if (!add(bunfungus, CreatureSpawnEvent.SpawnReason.METAMORPHOSIS)) return false;
        // The leash is taken off the rabbit before it is removed and attached to the new body with
        // the same holder.
        if (rabbit.isLeashed()) {
            var holder = rabbit.getLeashHolder();
            rabbit.setLeashHolder(null);
            bunfungus.setLeashHolder(holder);
        }
        rabbit.remove();
        return true;
    }

    /** Просит ближайших бунфунгусов защитить раненого от обидчика. */
    void alertBunfungus(AnimalBrain wounded, LivingEntity cause) {
        // No alert is sent when there is no attacker, when the attacker is itself a bunfungus, or
        // when the attacker is a player in a world with universal anger turned on.
        if (cause == null || species(cause) == Species.BUNFUNGUS
                || cause instanceof Player player
                && Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRules.UNIVERSAL_ANGER)))
            return;
        var where = wounded.mob.getLocation();
        // Searches 16 blocks horizontally and 10 vertically. Every indexed bunfungus nearby that
        // is not an exhibit is asked to protect against the same attacker.
        for (LivingEntity near : where.getWorld().getNearbyLivingEntities(where, 16, 10, 16)) {
            var defender = brain(near);
            if (defender != null && defender.bun != null && !defender.exhibit())
                defender.bun.protectMungus(cause);
        }
    }

    /**
     * Read from the config on every call, so edits take effect without a restart. The same holds
     * for the other config getters below.
     */
    boolean mungusBite() {
        return plugin.getConfig().getBoolean("warped-mosco-mungus-transformation", true);
    }

    /**
     * Clamped to 0 to 2, with 2 as the default.
     */
    int mungusMode() {
        return Math.clamp(plugin.getConfig().getInt("mungus-transformation", 2),
                0, 2);
    }

    /**
     * Schedules the task on the main thread after the given number of ticks.
     */
    void after(int ticks, Runnable task) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks);
    }

    /**
     * Mod creatures get "alexsmobs:<id>". Everything else gets its vanilla type key. Worked
     * example: a tagged crocodile gives "alexsmobs:" followed by its species id, while a zombie
     * gives its registry key.
     */
    String entityKey(Entity entity) {
        var species = species(entity);
        return species == null ? entity.getType().getKey().toString()
                : "alexsmobs:" + species.id;
    }

    boolean moscoBreaks() {
        return plugin.getConfig().getBoolean("warped-mosco-breaks-blocks", false);
    }

    /** Является ли сущность частью тела другого существа. */
    boolean part(Entity entity) {
        // A part must be a cat or a cow, carry PART_TAG, and have an owner UUID in persistent
        // data. Without all three it counts as an ordinary creature.
        return entity != null && (entity.getType() == EntityType.CAT
                || entity.getType() == EntityType.COW)
                && entity.getScoreboardTags().contains(PART_TAG)
                && entity.getPersistentDataContainer()
                .has(PART_OWNER, PersistentDataType.STRING);
    }

    /** Возвращает мозг владельца части тела или {@code null}. */
    AnimalBrain parentOf(Entity part) {
        // Non-parts return null at once.
        if (!part(part)) return null;
        var owner = part.getPersistentDataContainer().get(PART_OWNER, PersistentDataType.STRING);
        // A malformed owner string makes UUID.fromString throw IllegalArgumentException, and a
        // missing one throws NullPointerException. Both are caught and return null.
        try {
            var brain = mobIndex.get(java.util.UUID.fromString(owner));
            // The owner counts only if its brain has one of the multi-part roles listed here, or a
            // deep role that owns this head. It must also be alive, valid and in the same world as
            // the part, so parts left behind by a dead or moved owner resolve to null.
            return brain != null && (brain.centipede != null || brain.grizzly != null
                    || brain.serpent != null || brain.laviathan != null || brain.reptile != null || brain.anaconda != null
                    || brain.voidWorm != null || brain.deep != null && brain.deep.ownsHead(part))
                    && brain.mob.isValid() && !brain.mob.isDead()
                    && brain.mob.getWorld() == part.getWorld()
                    ? brain : null;
        } catch (IllegalArgumentException | NullPointerException fault) {
            return null;
        }
    }

    /**
     * A part reports its owner's species. Any other entity reports its own tagged species or null.
     */
    Species speciesOrPart(Entity entity) {
        var brain = parentOf(entity);
        return brain != null ? brain.species : species(entity);
    }

    Rig partRig(String id) {
        return rigs.get(id);
    }

    /**
     * Default part is a cat at scale 1.45 with no segment index.
     */
    Cat partAt(AnimalBrain parent, Location place) {
        return partAt(parent, place, 1.45);
    }

    Cat partAt(AnimalBrain parent, Location place, double scale) {
        return partAt(parent, place, scale, -1);
    }

    /**
     * A cat part uses the carrier cat type, so it looks the same as species cats.
     */
    Cat partAt(AnimalBrain parent, Location place, double scale, int index) {
        var part = place.getWorld().createEntity(place, Cat.class);
        part.setCatType(cat);
        part.setTamed(false);
        return spawnPart(parent, place, part, scale, index);
    }

    /**
     * Hull parts use a cow with the carrier variant. It is untagged by species, so species()
     * ignores it.
     */
    Animals hullAt(AnimalBrain parent, Location place, double scale, int index) {
        var part = place.getWorld().createEntity(place, Cow.class);
        part.setVariant(cow);
        return spawnPart(parent, place, part, scale, index);
    }

    /**
     * Returns null when the spawn event is cancelled. Callers must check for that before using the
     * part.
     */
    private <T extends Animals> T spawnPart(AnimalBrain parent, Location place,
            T part, double scale, int index) {
        part.setAdult();
        part.setSilent(true);
        part.setAI(false);
        part.setGravity(false);
        part.setCollidable(true);
        // Parts are not persistent, so they are not saved with the chunk and their owner must
        // recreate them. They are also kept from despawning while loaded.
        part.setPersistent(false);
        part.setRemoveWhenFarAway(false);
        if (part instanceof Display display) {
            display.setShadowRadius(0);
            display.setShadowStrength(0);
        }
        // Maximum health copies the owner's current total value, not just its base value, and
        // health copies its current health at spawn time.
        part.getAttribute(Attribute.SCALE).setBaseValue(scale);
        part.getAttribute(Attribute.MAX_HEALTH).setBaseValue(
                parent.mob.getAttribute(Attribute.MAX_HEALTH).getValue());
        part.setHealth(parent.mob.getHealth());
        part.setCustomNameVisible(false);
        part.setCanPickupItems(false);
        part.addScoreboardTag(PART_TAG);
        if (parent.grizzly != null) part.addScoreboardTag("alexsmobs.bear_upper");
        // An index of 0 or more marks a numbered segment: a species-specific part tag, the stored
        // index, and no visual fire. An index of -1 skips all three.
        if (index >= 0) {
            part.addScoreboardTag("alexsmobs." + parent.species.id + "_part");
            part.getPersistentDataContainer().set(PART_INDEX,
                    PersistentDataType.INTEGER, index);
            part.setVisualFire(TriState.FALSE);
        }
        // The owner link is written before spawnAt, so listeners of the spawn event can already
        // resolve the part with parentOf.
        part.getPersistentDataContainer().set(PART_OWNER, PersistentDataType.STRING,
                parent.mob.getUniqueId().toString());
        // Only a part that actually spawned joins the parts team.
        if (!part.spawnAt(place, CreatureSpawnEvent.SpawnReason.CUSTOM)) return null;
        partTeam.addEntity(part);
        return part;
    }

    /**
     * The team entry is removed before the entity, so the main scoreboard does not keep an entry
     * for an entity that no longer exists.
     */
    void removePart(LivingEntity part) {
        if (partTeam.hasEntity(part)) partTeam.removeEntity(part);
        part.remove();
    }

    /** Скрывает табличку, пока у существа стандартное переводимое имя. */
    private void updateNameplate(Animals creature, Species species) {
        // Does nothing when nameplate hiding is turned off.
        if (nameplates == null) return;
        var joined = board.getEntityTeam(creature);
        // "Default name" means a translatable component whose key is "entity.alexsmobs." plus the
        // species id.
        boolean localized = creature.customName() instanceof TranslatableComponent name
                && name.key().equals("entity.alexsmobs." + species.id);
        // A creature joins only if it is in no team at all, so membership in another team is never
        // overridden.
        if (localized && joined == null) nameplates.addEntity(creature);
        // A creature is removed only from this team, and only once its name is no longer the
        // default, for example after a name tag.
        if (!localized && nameplates.equals(joined)) nameplates.removeEntity(creature);
    }

    /**
     * Called both for unloading chunks and from tick for dead entities. The three site registries
     * get every entity, whatever its type.
     */
    void unload(Entity entity) {
        if (entity instanceof AbstractArrow arrow) oceanGear.forget(arrow);
        brood.unload(entity);
        spray.unload(entity);
        nests.unload(entity);
        // Entities without a brain stop here. Brains leave the solid-body set and the nameplate
        // team before their state is stored.
        var brain = mobIndex.remove(entity.getUniqueId());
        if (brain == null) return;
        solidBodies.remove(brain);
        if (nameplates != null && nameplates.hasEntity(entity))
            nameplates.removeEntity(entity);
        brain.store();
        brain.closeVisuals();
    }

    boolean frozen(Entity entity) {
        return plugin.getServer().getServerTickManager().isFrozen(entity);
    }

    /**
     * Lookup by UUID. Returns null for entities that are not indexed, including parts.
     */
    AnimalBrain brain(Entity entity) {
        return mobIndex.get(entity.getUniqueId());
    }

    /** Тикает эффекты Skyward у игроков каждый тик и у существ через тик. */
    void fieldTick(Collection<? extends Player> players) {
        // Players are ticked on every call. Indexed creatures are ticked only on even values of
        // their own tick counter, so they count down half as fast as players.
        for (var player : players) fieldTick(player);
        for (var brain : mobIndex.values()) {
            if (brain.ticks % 2 == 0) fieldTick(brain.mob);
        }
    }

    /**
     * Each Skyward kind is handled separately. An expired kind has its slowdown turned off. An
     * active one is ticked with its stored amplifier, which is clamped to at least 0, and its
     * remaining time is stored one lower. Worked example: a grant of 200 lasts 200 calls for a
     * player.
     */
    private void fieldTick(LivingEntity target) {
        for (var kind : Skyward.Kind.values()) {
            int left = Skyward.remaining(target, kind);
            if (left <= 0) {
                Skyward.slow(target, kind, false);
                continue;
            }
            // The amplifier lives under the key "skyward_amp_" plus the kind name in lower case,
            // with 0 when it is absent.
            Skyward.tick(target, kind, Math.max(0, target.getPersistentDataContainer()
                    .getOrDefault(Items.key("skyward_amp_"
                                    + kind.name().toLowerCase(Locale.ROOT)),
                            PersistentDataType.INTEGER, 0)), left);
            Skyward.slow(target, kind, true);
            Skyward.store(target, kind, left - 1);
        }
    }

    /**
     * Builds a line such as "name=120, name=40" from the active kinds, or "нет" when no kind is
     * active.
     */
    String effectList(LivingEntity target) {
        var active = new ArrayList<String>();
        for (var effect : Skyward.Kind.values()) {
            int ticks = Skyward.remaining(target, effect);
            if (ticks > 0) active
                    .add(effect.name().toLowerCase(Locale.ROOT) + "=" + ticks);
        }
        return "Эффекты эталона: "
                + (active.isEmpty() ? "нет" : String.join(", ", active));
    }

    /**
     * The key must be a Skyward kind name. Enum.valueOf throws IllegalArgumentException for any
     * other name.
     */
    void grant(LivingEntity target, String key, int duration, int amplifier) {
        var effect = Skyward.Kind.valueOf(key.toUpperCase(Locale.ROOT));
        Skyward.store(target, effect, duration);
        target.getPersistentDataContainer().set(Items.key("skyward_amp_" + key),
                PersistentDataType.INTEGER, Math.max(0, amplifier));
        Skyward.slow(target, effect, true);
        // Players get an action-bar notice with minutes:seconds based on 20 ticks per second.
        // Worked example: a duration of 2500 shows 2:05, and an amplifier of 1 shows level 2.
        if (target instanceof Player player) player.sendActionBar(Component.text(
                effect.title + (amplifier > 0 ? " " + (amplifier + 1) : "")
                        + String.format(Locale.ROOT,
                        " · %d:%02d", duration / 1200, duration / 20 % 60),
                NamedTextColor.AQUA));
    }

    /**
     * The site registries and ocean gear tick first. Then every brain ticks, except brains whose
     * entity is frozen by the tick manager.
     */
    void tick() {
        brood.tick();
        spray.tick();
        nests.tick();
        oceanGear.tick();
        // Iterates over a copy, because unload removes entries from mobIndex during the loop.
        for (var brain : new ArrayList<>(mobIndex.values())) {
            if (!brain.mob.isValid() || brain.mob.isDead()) {
                unload(brain.mob);
                continue;
            }
            if (plugin.getServer().getServerTickManager().isFrozen(brain.mob)) continue;
            brain.tick();
            // Nameplate membership is checked again every 20 brain ticks, so renames are picked up
            // within about a second.
            if (brain.ticks % 20 == 0) updateNameplate(brain.mob, brain.species);
        }
    }

    /** Сохраняет состояние существ и снимает временные команды при выключении. */
    void stop() {
        // At shutdown each brain saves its state, closes its visuals, and loses its drive goal,
        // then spore temptation is removed from all rabbits.
        brood.stop();
        spray.stop();
        nests.stop();
        for (var brain : mobIndex.values()) {
            brain.store();
            brain.closeVisuals();
            BukkitFacade.removeDrive(brain.mob);
        }
        if (mushroomRabbits) for (var world : plugin.getServer().getWorlds())
            for (var rabbit : world.getEntitiesByClass(Rabbit.class))
                SporeTemptation.remove(rabbit);
        // Both teams are unregistered so they do not remain on the main scoreboard. The
        // constructor also removes leftovers if a shutdown was skipped.
        if (nameplates != null)
            nameplates.unregister();
        partTeam.unregister();
        mobIndex.clear();
        solidBodies.clear();
    }

    /** Видит ли точку хотя бы один отслеживающий игрок в пределах дальности отрисовки. */
    boolean isInView(Animals mob, Location viewpoint) {
        // The point counts as visible if any player tracking the mob is in the same world and
        // within range. A range of 0 accepts any distance.
        for (var player : mob.getTrackedBy()) {
            if (player.getWorld() == viewpoint.getWorld()
                    && (displayDistanceSquared == 0
                    || viewpoint.distanceSquared(player.getLocation())
                            <= displayDistanceSquared)) return true;
        }
        // With no tracking player in range, the answer falls back to headlessRender. At a range of
        // -1 the method therefore returns true in every case.
        return headlessRender;
    }

    /**
     * Looks for the nearest member of the caller's own species.
     */
    AnimalBrain nearest(AnimalBrain self, double radius, Predicate<AnimalBrain> filter) {
        return nearest(self, self.species, radius, filter);
    }

    /**
     * Search box: r horizontally, r/2 vertically, and only points closer than r. Worked example: r
     * = 8 covers 8 × 4 × 8 blocks and keeps distances under 64 squared. Exhibits, the caller
     * itself and other species are skipped.
     */
    AnimalBrain nearest(AnimalBrain self, Species wanted, double r,
                                Predicate<AnimalBrain> accept) {
        var center = self.mob.getLocation();
        AnimalBrain best = null;
        double bestDistance = r * r;
        for (var entity : self.mob.getWorld().getNearbyEntities(center, r, r / 2, r)) {
            var other = mobIndex.get(entity.getUniqueId());
            if (other == null || other == self || other.exhibit()
                    || other.species != wanted || !accept.test(other)) continue;
            double distance = center.distanceSquared(other.mob.getLocation());
            // Strict less-than keeps the first brain found among equal distances.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = other;
            }
        }
        return best;
    }

    /** Передаёт удар в логику роли существа: месть, защита или бегство. */
    void scare(AnimalBrain origin, LivingEntity cause) {
        var where = origin.mob.getLocation();
        // Only the first matching role handles the hit, in the order written. A brain with several
        // roles reacts only through the earliest one in this chain.
        if (origin.mosquito != null) origin.mosquito.revenge(cause);
        else if (origin.mosco != null) origin.mosco.revenge(cause);
        else if (origin.cube != null) origin.cube.hurt(cause);
        else if (origin.straddler != null) origin.straddler.revenge(cause);
        else if (origin.serpent != null) origin.serpent.revenge(cause);
        else if (origin.laviathan != null) origin.laviathan.hurt(cause);
        else if (origin.phage != null) origin.phage.revenge(cause);
        else if (origin.cod != null || origin.cosmaw != null) {
            // Не реагируют.
        }
        else if (origin.shoebill != null) {
            // A shoebill ignores hits with no attacker and hits from fish. Otherwise every indexed
            // shoebill within 15 × 7.5 × 15 that is not an exhibit, the hit one included, flees
            // for its own random 100 to 249 ticks.
            if (cause == null || cause instanceof Fish) return;
            for (var near : where.getWorld().getNearbyEntitiesByType(
                    Animals.class, where, 15, 7.5, 15)) {
                var other = brain(near);
                if (other != null && other.shoebill != null && !other.exhibit())
                    other.scare(cause, cause.getLocation(),
                    ThreadLocalRandom.current().nextInt(100, 250));
            }
        } else if (origin.ocean != null) origin.ocean.hurt(cause);
        else if (origin.deep != null) {
            return;
        }
        else if (origin.ridge != null) origin.ridge.hurt(cause);
        else if (origin.land != null) origin.land.hurt(cause);
        else if (origin.reptile != null) origin.reptile.hurt(cause);
        else if (origin.shell != null) origin.shell.hurt(cause);
        else if (origin.platypus != null) origin.scare(cause,
                cause == null ? where : cause.getLocation(), 95);
        else if (origin.toad != null) origin.toad.hurt(cause);
        else if (origin.vulture != null) origin.vulture.hurt(cause);
        else if (origin.fish != null) origin.fish.hurt(cause);
        else if (origin.bun != null) origin.bun.hurt(cause);
        else if (origin.sunbird != null) origin.sunbird.curse(cause);
        else if (origin.skunk != null) origin.skunk.hurt(cause);
        else if (origin.grizzly != null) origin.grizzly.hurt(cause);
        else if (origin.centipede != null) {
            // Centipedes and snakes need an attacker to take revenge on. Without one they do
            // nothing.
            if (cause != null) origin.centipede.revenge(cause);
        } else if (origin.species.isSnake()) {
            if (cause != null) origin.revenge(cause);
        } else if (origin.species == Species.RAIN_FROG) origin.wildlife.hurt(cause);
        else if (origin.species == Species.GAZELLE) {
            // Газель пугает и ближайших сородичей на то же время.
            int ticks = ThreadLocalRandom.current().nextInt(100, 250);
            // One random duration from 100 to 249 ticks is shared by the gazelle and every nearby
            // gazelle that is not an exhibit, so the herd flees together.
            origin.scare(cause,
                    cause != null ? cause.getLocation() : where, ticks);
            for (var near : where.getWorld().getNearbyEntities(where, 15, 7.5, 15)) {
                var other = brain(near);
                if (other != null && other != origin
                        && other.species == origin.species && !other.exhibit())
                    other.scare(cause,
                            cause != null ? cause.getLocation() : where, ticks);
            }
        } else {
            // Default reaction: wildlife is notified first, then the creature flees from the
            // attacker, or from its own spot when there is no attacker, for 60 to 100 ticks.
            if (origin.wildlife != null) origin.wildlife.hurt(cause);
            origin.scare(cause, cause != null ? cause.getLocation() : where,
                    ThreadLocalRandom.current().nextInt(60, 101));
        }
    }

    FieldEffects effects() {
        return plugin.effects();
    }

    StraddleBoards boards() {
        return plugin.boards();
    }

    boolean neutralSerpents() {
        return plugin.getConfig().getBoolean("neutral-bone-serpents", false);
    }

    boolean frogWeather() {
        return plugin.getConfig().getBoolean("rain-frog-weather", true);
    }

    boolean seagullStealing() {
        return plugin.getConfig().getBoolean("seagull-stealing", true);
    }

    List<String> seagullBlacklist() {
        return plugin.getConfig().getStringList("seagull-stealing-blacklist");
    }

    boolean hiveRaids() {
        return plugin.getConfig().getBoolean("grizzly-raids-hives", true);
    }

    /** Зовёт ближайших защитников игрока против обидчика. */
    void defendOwner(Player victim, LivingEntity aggressor) {
        // Nothing happens when the victim is attacking itself or is a spectator.
        if (victim == aggressor || victim.getGameMode() == GameMode.SPECTATOR) return;
        var where = victim.getLocation();
        // Searches 24 × 8 × 24 around the victim. A brain with several defending roles receives
        // each defend call.
        for (var near : victim.getWorld().getNearbyLivingEntities(where, 24, 8, 24)) {
            var brain = brain(near);
            if (brain != null && brain.grizzly != null)
                brain.grizzly.defend(victim, aggressor);
            if (brain != null && brain.toad != null)
                brain.toad.defend(victim, aggressor);
            if (brain != null && brain.reptile != null)
                brain.reptile.defend(victim, aggressor);
            if (brain != null && brain.land != null)
                brain.land.defend(victim, aggressor);
            if (brain != null && brain.ocean != null)
                brain.ocean.defend(victim, aggressor);
            if (brain != null && brain.grove != null)
                brain.grove.defend(victim, aggressor);
            if (brain != null && brain.ridge != null)
                brain.ridge.defend(victim, aggressor);
        }
    }

    /** Сколько ещё существ можно загрузить в этот мир. */
    int available(World world) {
        // Remaining room under the per-world cap, which is clamped to 0 to 150. Worked example: a
        // cap of 64 with 70 loaded gives 0, not -6.
        return Math.max(0, Math.clamp(plugin.getConfig().getInt(
                "spawning.max-loaded-per-world", 64), 0, 150) - worldCount(world));
    }

    /**
     * Counts by scanning every brain, so the cost grows with the size of the index.
     */
    int worldCount(World world) {
        return (int) mobIndex.values().stream()
                .filter(brain -> brain.mob.getWorld() == world).count();
    }

    /** Пробует естественный спавн групп вокруг случайного игрока в каждом мире. */
    void sample() {
        // One natural-spawn pass. Each world gets up to four attempts around one random
        // non-spectator player, and the first attempt that spawns any group ends that world's
        // attempts.
        if (!plugin.getConfig().getBoolean("spawning.enabled", true)) return;
        var random = ThreadLocalRandom.current();
        // A bone serpent roll setting of 0 or 1 lets serpents try on every Nether attempt.
        // Laviathan and skelewag roll settings are clamped to at least 1, so nextInt always has a
        // positive bound.
        int serpentRolls = Math.clamp(plugin.getConfig()
                .getInt("spawning.bone-serpent-rolls", 40), 0, 10000);
        int laviathanRolls = Math.clamp(plugin.getConfig()
                .getInt("spawning.laviathan-rolls", 1), 1, 10000);
        boolean serpent = weight(Species.BONE_SERPENT) > 0;
        boolean laviathan = weight(Species.LAVIATHAN) > 0;
        int skelewagRolls = Math.clamp(plugin.getConfig()
                .getInt("skelewag-rolls", 40), 1, 1000);
        boolean skelewag = weight(Species.SKELEWAG) > 0;
        boolean skelewagShipwreck = plugin.getConfig()
                .getBoolean("skelewag-shipwreck-only", true);
        // Only the normal, Nether and End environments are sampled, and only where the
        // mob-spawning game rule is true.
        for (var world : plugin.getServer().getWorlds()) {
            boolean nether = world.getEnvironment() == World.Environment.NETHER;
            boolean end = world.getEnvironment() == World.Environment.THE_END;
            if (!nether && !end && world.getEnvironment() != World.Environment.NORMAL) continue;
            if (!Boolean.TRUE.equals(world.getGameRuleValue(GameRules.SPAWN_MOBS))) continue;
            var players = world.getPlayers().stream()
                    .filter(player -> player.getGameMode() != GameMode.SPECTATOR).toList();
            if (players.isEmpty()) continue;
            // The anchor is a random non-spectator player's position. Worlds without one are
            // skipped.
            var anchor = players.get(random.nextInt(players.size())).getLocation();
            for (int attempt = 0; attempt < 4; attempt++) {
                // Attempt points lie on a ring 26 to 57 blocks from the anchor in a random
                // direction. Worked example: an angle of 0 and a radius of 30 gives x = anchor +
                // 30 and z = anchor.
                double angle = random.nextDouble(Math.TAU);
                double radius = random.nextDouble(26, 57);
                int x = anchor.getBlockX()
                        + (int) (Math.cos(angle) * radius);
                int z = anchor.getBlockZ()
                        + (int) (Math.sin(angle) * radius);
                // Attempts in unloaded chunks are skipped without loading them.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                if (!nether && !end) {
                    int sea = world.getSeaLevel();
                    // Triops are tried first in the Overworld when the biome at sea level allows
                    // them, using a water-surface spot with no non-spectator player within 24
                    // blocks.
                    if (Species.TRIOPS.biomeAllowed(
                            world.getBiome(x, sea, z).getKey())) {
                        var spot = WaterHabitat.surfaceCandidate(
                                world, x, z, anchor.getBlockY(), random);
                        if (spot != null && world.getNearbyPlayers(spot, 24).stream()
                                .noneMatch(player -> player.getGameMode() != GameMode.SPECTATOR)
                                && group(spot, Species.TRIOPS) > 0) break;
                    }
                }
                // A bone serpent attempt looks for a lava spot within 12 blocks of the anchor
                // height.
                if (nether && serpent
                        && (serpentRolls <= 1 || random.nextInt(serpentRolls) == 0)) {
                    var spot = LavaHabitat.serpentCandidate(
                            world, x, anchor.getBlockY(), z, 12);
                    if (spot != null && world.getNearbyPlayers(spot, 24).stream()
                            .noneMatch(player -> player.getGameMode() != GameMode.SPECTATOR)
                            && group(spot, Species.BONE_SERPENT) > 0) break;
                }
                // A skelewag is tried with a chance of 1 in skelewagRolls at the anchor height. On
                // failure it is tried again 4 blocks above the ocean floor, but only when that
                // height is 12 to 42 blocks away from the player.
                if (!nether && !end && skelewag && random.nextInt(skelewagRolls) == 0) {
                    var spot = ShoreLife.fishSiteNear(world, x, z,
                            anchor.getBlockY(), skelewagShipwreck);
                    if (spot != null && farFromPlayers(world, spot)
                            && group(spot, Species.SKELEWAG) > 0) break;
                    // Повторная проба у океанского дна, если оно далеко от высоты игрока.
                    int seabed = world.getHighestBlockYAt(x, z, HeightMap.OCEAN_FLOOR) + 4;
                    if (Math.abs(seabed - anchor.getBlockY()) > 11
                            && Math.abs(seabed - anchor.getBlockY()) <= 42) {
                        spot = ShoreLife.fishSiteNear(world, x, z, seabed, skelewagShipwreck);
                        if (spot != null && farFromPlayers(world, spot)
                                && group(spot, Species.SKELEWAG) > 0) break;
                    }
                }
                // Overworld water gets its own weighted fish pass before the land and air sampling
                // below.
                if (!nether && !end && sampleWater(world, x, z, anchor.getBlockY(), random)) break;
                // For laviathans, a miss near the anchor falls back to y = 31 with a 3-block
                // search, but only when the player is 17 to 42 blocks away from that height.
                if (nether && laviathan && random.nextInt(laviathanRolls) == 0) {
                    var spot = LavaHabitat.laviathanCandidate(
                            world, x, anchor.getBlockY(), z, 16);
                    // Запасная проба у уровня лавового океана Незера (y = 31).
                    if (spot == null && Math.abs(anchor.getBlockY() - 31) > 16
                            && Math.abs(anchor.getBlockY() - 31) <= 42)
                        spot = LavaHabitat.laviathanCandidate(world, x, 31, z, 3);
                    if (spot != null && farFromPlayers(world, spot)
                            && group(spot, Species.LAVIATHAN) > 0) break;
                }
                // Stradpoles get a 1-in-3 attempt where the biome at the player's height allows
                // them.
                if (nether && random.nextInt(3) == 0
                        && Species.STRADPOLE.biomeAllowed(
                                world.getBiome(x, anchor.getBlockY(), z).getKey())) {
                    var spot = LavaHabitat.spawnCandidate(
                            world, x, anchor.getBlockY(), z, 8);
                    if (spot != null && world.getNearbyPlayers(spot, 24).stream()
                            .noneMatch(player -> player.getGameMode() != GameMode.SPECTATOR)
                            && group(spot, Species.STRADPOLE) > 0) break;
                }
                // In the End, the surface above the attempt point is used if it is at least y 8
                // and within 24 of the player. Otherwise a random height within 5 of the player is
                // used, clamped between 8 and maxHeight - 3. The spot must be loaded air and away
                // from players.
                if (end) {
                    int top = world.getHighestBlockYAt(x, z,
                            HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
                    int y = top >= 8 && Math.abs(top - anchor.getY()) <= 24
                            ? top : Math.clamp(anchor.getBlockY() + random.nextInt(-5, 6),
                                    8, world.getMaxHeight() - 3);
                    var spot = new Location(world, x + 0.5, y, z + 0.5);
                    if (EndFlight.loaded(spot, 0.95) && EndFlight.air(spot.getBlock())
                            && farFromPlayers(world, spot) && group(spot) > 0) break;
                } else {
                    // In the Nether the reference height is the player's own. In the Overworld it
                    // is one above the highest block, leaves ignored.
                    int top = nether ? anchor.getBlockY() : world.getHighestBlockYAt(
                                x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
                    // Иногда пробуем верх листвы для древесных видов.
                    if (!nether && anchor.getBlockY() >= top - 5 && random.nextBoolean()) {
                        int canopy = world.getHighestBlockYAt(
                                x, z, HeightMap.MOTION_BLOCKING) + 1;
                        // A canopy spot is used only when leaves rise above the ground there and
                        // lie within 24 of the player. It spawns only canopy birds or grove fauna,
                        // and the chance is 50% when the player is not more than 5 blocks under
                        // the surface.
                        if (canopy > top && Math.abs(canopy - anchor.getY()) <= 24) {
                            var cover = new Location(world, x + 0.5, canopy, z + 0.5);
                            if (farFromPlayers(world, cover) && canopyGroup(cover) > 0) break;
                        }
                    }
                    Location spot;
                    // Под землёй и в Незере ищем опору по вертикали около высоты игрока.
                    if (nether || anchor.getBlockY() < top - 5
                            && anchor.getBlockY() <= 64) {
                        var raw = new Location(world, x + 0.5, anchor.getBlockY()
                                + random.nextInt(-6, 7), z + 0.5);
                        // Looks for standing room within 6 blocks of a random height near the
                        // player. In the Nether, a toad-capable spot is tried when that fails and
                        // warped toads have a positive weight.
                        spot = standPosition(raw, 6);
                        if (spot == null && nether && weight(Species.WARPED_TOAD) > 0)
                            spot = amphibiousStand(raw, 6);
                    } else {
                        // Surface spots more than 24 blocks from the player's height abandon this
                        // attempt and move on to the next.
                        if (Math.abs(top - anchor.getY()) > 24) continue;
                        spot = new Location(world, x + 0.5, top, z + 0.5);
                    }
                    if (spot != null && farFromPlayers(world, spot) && group(spot) > 0) break;
                }
            }
        }
    }

    /**
     * True when no non-spectator player is within 24 blocks. Spectators never block a spawn.
     */
    private static boolean farFromPlayers(World world, Location spot) {
        return world.getNearbyPlayers(spot, 24).stream()
                .noneMatch(player -> player.getGameMode() != GameMode.SPECTATOR);
    }

    /**
     * Weight comes from "spawning.<id>-weight", falling back to the species default, and is
     * clamped to 0 to 1000. A weight of 0 disables the species.
     */
    private int weight(Species species) {
        return Math.clamp(plugin.getConfig().getInt("spawning." + species.id + "-weight",
                species.spawnWeight), 0, 1000);
    }

    /** Водные виды для отдельной выборки в воде. */
    private static final Species[] FISH = java.util.Arrays.stream(Species.values())
            .filter(species -> species.basicWater() || species == Species.TERRAPIN
                    || OceanWater.deep(species)).toArray(Species[]::new);

    /**
     * Needs water at the clamped anchor height, or a top block within 24 of it that is water
     * itself or has water right below it.
     */
    private boolean sampleWater(World world, int x, int z, int y, ThreadLocalRandom random) {
        if (!WaterHabitat.water(world.getBlockAt(x,
                Math.clamp(y, world.getMinHeight() + 1, world.getMaxHeight() - 2), z))) {
            var top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            if (Math.abs(top.getY() - y) > 24 || (!WaterHabitat.water(top)
                    && !WaterHabitat.water(top.getRelative(0, -1, 0)))) return false;
        }
        // Weighted choice made in one pass: each eligible fish adds its weight to the total and
        // replaces the choice with probability weight/total. Worked example: weights 10 then 30
        // keep the first with probability 1 × 10/40 and pick the second with 30/40.
        Species selected = null;
        Location selectedLocation = null;
        int total = 0;
        // Взвешенный выбор одного вида среди подходящих кандидатов.
        for (var species : FISH) {
            int weight = weight(species);
            if (weight == 0) continue;
            // Each fish first passes its own 1-in-basicRoll gate, so rare species are considered
            // less often before weighting.
            if (random.nextInt(species.basicRoll()) != 0) continue;
            // Deep ocean species use the ocean candidate search. Other fish use the basic water
            // search.
            var candidate = OceanWater.deep(species)
                    ? OceanWater.candidate(species, world, x, z, y, random)
                    : WaterHabitat.basicCandidate(
                            species, world, x, z, y, random);
            // A candidate must exist, be allowed by the species, and have no nearby non-spectator
            // player.
            if (candidate == null || !species.spawnAllowed(candidate, endCityOnly)
                    || !farFromPlayers(world, candidate)) continue;
            total += weight;
            if (random.nextInt(total) < weight) {
                selected = species;
                selectedLocation = candidate;
            }
        }
        // Spawns the group at the chosen point only, and reports success only when at least one
        // fish spawned.
        return selected != null && group(selectedLocation, selected) > 0;
    }

    /**
     * Any species may be chosen for this point.
     */
    int group(Location at) {
        return group(at, null);
    }

    /**
     * Limits the choice to canopy birds and grove fauna.
     */
    private int canopyGroup(Location at) {
        return group(at, null, ignored -> {}, true);
    }

    boolean biomeAllowed(Species species, Location at) {
        // In fossil mode, soul vultures spawn only inside a Nether fossil structure in the Nether,
        // and their normal biome check is skipped.
        if (species == Species.SOUL_VULTURE && vultureFossils)
            return at.getWorld().getEnvironment() == World.Environment.NETHER
                    && at.getWorld().hasStructureAt(
                            Position.block(at), Structure.NETHER_FOSSIL);
        // In shipwreck mode, skelewags spawn only in the Overworld inside a wreck.
        if (species == Species.SKELEWAG
                && plugin.getConfig().getBoolean("skelewag-shipwreck-only", true))
            return at.getWorld().getEnvironment() == World.Environment.NORMAL
                    && ShoreLife.inWreck(at);
        return species.biomeAllowed(at, endCityOnly);
    }

    /**
     * The ground check runs first. The biome and structure rules apply only when it passes.
     */
    private boolean site(Species species, Location at) {
        if (!species.groundAllowed(at)) return false;
        return biomeAllowed(species, at);
    }

    /**
     * Pass a species to force it, or null to choose by weight. Diagnostics are discarded.
     */
    int group(Location at, Species preferred) {
        return group(at, preferred, ignored -> {});
    }

    int group(Location at, Species preferred,
            Consumer<String> diagnostics) {
        return group(at, preferred, diagnostics, false);
    }

    /** Выбирает вид по весам и спавнит группу; причины неудачи уходят в {@code diagnostics}. */
    private int group(Location at, Species preferred, Consumer<String> diagnostics,
            boolean canopy) {
        // Returns the number of creatures spawned. Each reason for getting zero is sent to
        // diagnostics.
        var world = at.getWorld();
        if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            diagnostics.accept("Точка спавна не загружена.");
            return 0;
        }
        Species species = null;
        int total = 0;
        var random = ThreadLocalRandom.current();
        // The same single-pass weighted choice as in sampleWater, over all species that pass the
        // canopy filter, the preferred species, the site checks and a positive weight.
        for (var candidate : Species.values()) {
            if (canopy && !candidate.canopyBird() && !candidate.groveFauna()) continue;
            if (preferred != null && candidate != preferred) continue;
            if (!site(candidate, at)) continue;
            int weight = weight(candidate);
            if (weight == 0) continue;
            // Enderiophages take part in only half of the calls, and spectres in 1 of every
            // "spectre-rolls" calls (default 5). This thins them out before their weight is
            // counted.
            if (candidate == Species.ENDERIOPHAGE && random.nextInt(2) != 0) continue;
            if (candidate == Species.SPECTRE
                    && random.nextInt(Math.clamp(plugin.getConfig()
                            .getInt("spawning.spectre-rolls", 5), 1, 1000)) != 0)
                continue;
            total += weight;
            if (weight > 0 && random.nextInt(total) < weight) species = candidate;
        }
        if (species == null) {
            diagnostics.accept("Нет вида с положительным весом для этой точки.");
            return 0;
        }
        // The per-world cap is clamped to 0 to 150 and the area cap to 0 to 30. Nearby tagged
        // creatures are counted in a box of 44 × 24 × 44.
        int maxLoaded = Math.clamp(plugin.getConfig()
                .getInt("spawning.max-loaded-per-world", 64), 0, 150);
        int nearby = Math.clamp(plugin.getConfig().getInt("spawning.nearby-cap", 12), 0, 30);
        long local = world.getNearbyEntities(at, 44, 24, 44,
                entity -> species(entity) != null).size();
        // Group size is the smallest of the species group size, the room under the world cap and
        // the room under the area cap. Worked example: 4 wanted, 60 of 64 loaded gives 4, 10 of 12
        // nearby gives 2, so 2 spawn. In fossil mode, vultures come one at a time.
        int size = Math.min(species == Species.SOUL_VULTURE && vultureFossils
                ? 1
                : species.groupSize(random),
                Math.min(maxLoaded - worldCount(world), (int) (nearby - local)));
        if (size <= 0) {
            diagnostics.accept("Достигнут лимит: в мире " + worldCount(world) + "/"
                    + maxLoaded + ", рядом " + local + "/" + nearby + ".");
            return 0;
        }
        // Pupfish are also capped at 6 within 16 blocks, counting those already present.
        if (species == Species.DEVILS_HOLE_PUPFISH) {
            size = Math.min(size, 6 - OceanWater.pupfishCount(this, at, 16));
            if (size <= 0) return 0;
        }

        // Counters used only for the diagnostic message when nothing spawns.
        int spawned = 0;
        int sourceOccupied = 0, unsupported = 0, rejected = 0;
        // Общий идентификатор косяка для всей группы космической трески.
        String school = species == Species.COSMIC_COD ? UUID.randomUUID().toString() : null;
        // At most 30 tries to place the group. The first try uses the chosen point exactly, and
        // later tries move up to 5 blocks in x and z before the species-specific search.
        for (int i = 0; i < 30 && spawned < size; i++) {
            var raw = at.clone().add(
                    random.nextInt(-5, 6), 0, random.nextInt(-5, 6));
            Location spot;
            if (i == 0) spot = at.clone();
            else if (species.basicWater() || species == Species.TERRAPIN) spot =
                    WaterHabitat.basicCandidate(species, world, raw.getBlockX(),
                            raw.getBlockZ(), raw.getBlockY(), random);
            else if (species == Species.TRIOPS) spot =
                    WaterHabitat.surfaceCandidate(world, raw.getBlockX(),
                            raw.getBlockZ(), raw.getBlockY(), random);
            else if (species == Species.FRILLED_SHARK || species == Species.HAMMERHEAD_SHARK
                    || species == Species.ORCA || species == Species.CACHALOT_WHALE) spot =
                    OceanWater.candidate(species, world, raw.getBlockX(),
                            raw.getBlockZ(), raw.getBlockY(), random);
            else if (species == Species.DEVILS_HOLE_PUPFISH || species
                    == Species.GIANT_SQUID || species == Species.MANTIS_SHRIMP
                    || species == Species.MIMIC_OCTOPUS) spot =
                    OceanWater.candidate(species, world, raw.getBlockX(),
                            raw.getBlockZ(), raw.getBlockY(), random);
            else if (species == Species.STRADPOLE) spot = LavaHabitat.spawnCandidate(
                    world, raw.getBlockX(), raw.getBlockY(), raw.getBlockZ(), 3);
            else if (species == Species.LAVIATHAN) spot = LavaHabitat.laviathanCandidate(
                    world, raw.getBlockX(), raw.getBlockY(), raw.getBlockZ(), 3);
            else if (species == Species.BONE_SERPENT) spot = LavaHabitat.serpentCandidate(
                    world, raw.getBlockX(), raw.getBlockY(), raw.getBlockZ(), 3);
            else if (species == Species.COSMIC_COD) spot = raw.add(random.nextDouble(-.4, .4),
                    random.nextDouble(-1.35, 2.7), random.nextDouble(-.4, .4));
            else if (species == Species.COSMAW || species == Species.ENDERIOPHAGE
                    || species == Species.ENDERGRADE) spot = standPosition(raw, 5);
            else if (species == Species.SPECTRE) spot = raw.add(0,
                    random.nextDouble(0.1, 2.1), 0);
            else if (species == Species.WARPED_TOAD) spot = amphibiousStand(raw, 3);
            else if (species == Species.HUMMINGBIRD || species == Species.TOUCAN
                    || species == Species.BLUE_JAY || species == Species.BALD_EAGLE
                    || species == Species.POTOO || species == Species.CROW
                    || species == Species.CAPUCHIN_MONKEY
                    || species == Species.SUGAR_GLIDER) spot = birdStand(species, raw);
            else spot = standPosition(raw, 3);
            // Each spot must exist and pass the site checks. Ocean species must also be away from
            // players, and so must void voyagers, but only when the species was not forced.
            if (spot == null || !site(species, spot) || (species.ocean()
                    || species.voidVoyager() && preferred == null)
                    && !farFromPlayers(world, spot)) {
                unsupported++;
                continue;
            }
            // Clearance radius checked for other living creatures: 1.65 for laviathan, 2.9 for
            // elephant, 1.9 for tusklin, 1.2 for cosmaw, bison and crocodile, and 0.85 for all
            // others. Parts are ignored.
            double near = species == Species.LAVIATHAN ? 1.65
                    : species == Species.COSMAW || species == Species.BISON
                        || species == Species.CROCODILE ? 1.2
                        : species == Species.ELEPHANT ? 2.9
                        : species == Species.TUSKLIN ? 1.9 : 0.85;
            // Точка занята другим живым существом (части тел не считаются).
            if (!world.getNearbyEntities(spot, near, 1.4, near, entity ->
                    entity instanceof LivingEntity && !part(entity)).isEmpty()) {
                sourceOccupied++;
                continue;
            }
            // Each member faces a random direction.
            spot.setYaw(random.nextFloat(0, 360));
            // In a grizzly group, the first bear is an adult and the ones after it are requested
            // as babies.
            var creature = create(species,
                    spot, species == Species.GRIZZLY_BEAR && spawned > 0, false, false);
            // Only the first elephant of a group gets tusks. The flag passed is true when no
            // elephant is already within 14 × 6 × 14.
            if (species == Species.ELEPHANT && spawned == 0)
                RidgeFauna.spawnTusks(creature, world.getNearbyEntities(
                        spot, 14, 6, 14, entity -> species(entity)
                                == Species.ELEPHANT).isEmpty());
            // Every cosmic cod in this group stores the same school UUID.
            if (school != null) creature.getPersistentDataContainer().set(
                    CosmicCod.SCHOOL, PersistentDataType.STRING, school);
            // A cancelled spawn counts as rejected, and the loop goes on with the next try.
            if (add(creature, CreatureSpawnEvent.SpawnReason.NATURAL)) {
                spawned++;
                if (species == Species.DEVILS_HOLE_PUPFISH) OceanWater.selectPupfishSite(spot);
            }
            else rejected++;
        }
        // The report is sent only when the whole group failed. Partial success is silent.
        if (spawned == 0)
            diagnostics.accept("Вид: " + species.nameRu()
                    + "; доступно мест: " + Math.max(0, size)
                    + "; занятых точек: " + sourceOccupied
                    + "; неподходящих: " + unsupported
                    + "; отказано сервером: " + rejected + ".");
        return spawned;
    }

    /** Точка на верхнем блоке столба, если она близко по высоте, иначе обычная опора. */
    private static Location birdStand(Species species, Location at) {
        // Returns null in unloaded chunks.
        var world = at.getWorld();
        int x = at.getBlockX(), z = at.getBlockZ();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // The highest block here counts leaves, so this can place birds on treetops.
        int topY = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING) + 1;
        var canopyBase = at.clone();
        canopyBase.setY(topY);
        // The treetop is used when it is within 6 blocks of the requested height and the species
        // may stand there. Otherwise ordinary standing room within 3 blocks is searched.
        if (Math.abs(topY - at.getY()) <= 6 && species.groundAllowed(canopyBase))
            return canopyBase;
        return standPosition(at, 3);
    }

    /** Ищет по вертикали точку, допустимую для искажённой жабы. */
    private static Location amphibiousStand(Location base, int vertical) {
        // Probes heights in the order 0, -1, +1, -2, +2 and so on up to ±vertical, and returns the
        // first one the warped toad may stand on. Unlike standPosition, it does no chunk or
        // world-bound checks here.
        for (int step = 0; step <= vertical * 2; step++) {
            int dy = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
            var probe = base.clone();
            probe.setY(base.getBlockY() + dy);
            if (Species.WARPED_TOAD.groundAllowed(probe)) return probe;
        }
        return null;
    }

    /** Ищет по вертикали, чередуя вверх и вниз, проходимую точку над твёрдым блоком. */
    static Location standPosition(Location base, int vertical) {
        // Returns null in unloaded chunks without loading them.
        var world = base.getWorld();
        int x = base.getBlockX(), z = base.getBlockZ();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        for (int step = 0; step <= vertical * 2; step++) {
            // Offsets alternate, nearest first: step 0 gives 0, step 1 gives -1, step 2 gives +1,
            // step 3 gives -2. Worked example: vertical 3 tries 7 heights, from 0 out to ±3.
            int dy = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
            var probe = base.clone().add(0, dy, 0);
            // Heights within one block of the world's bottom or top are skipped, so the blocks
            // above and below can always be read.
            if (probe.getBlockY() < world.getMinHeight() + 1
                    || probe.getBlockY() >= world.getMaxHeight() - 1) continue;
            var feet = probe.getBlock();
            // The feet and head blocks must be passable and the feet block not liquid, with a
            // solid block underneath. The result is snapped to the feet block's whole y.
            var standing = feet.isPassable() && !feet.isLiquid();
            if (!standing || !feet.getRelative(0, 1, 0).isPassable()
                    || !feet.getRelative(0, -1, 0).getType().isSolid()) continue;
            probe.setY(feet.getY());
            return probe;
        }
        return null;
    }

    /**
     * Thin wrapper around Paper's mob goal API.
     */
    private static final class BukkitFacade {
        static void removeDrive(Animals mob) {
            // Removes the goal under the key "animal_drive", keyed for Mob, from the given
            // creature.
            var key = GoalKey.of(Mob.class, Items.key("animal_drive"));
            Bukkit.getMobGoals().removeGoal(mob, key);
        }
    }
}
