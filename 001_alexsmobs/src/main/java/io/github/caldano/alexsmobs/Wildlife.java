/*
 * Drives species-specific behaviour for one AnimalBrain when it is a jerboa, rain frog, fly or
 * cockroach. Timers are absolute deadlines compared against animal.ticks. State that must survive
 * a reload goes into the mob's persistent data container under Items.key names, and the
 * constructor reads it back. Callers report events through hurt, roachInjury, interact and music,
 * and call tick every tick to advance animations and counters. beforeDrive and afterFood return
 * true when they have already steered, halted or flown the mob for the current tick.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Player;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Endemic small-mob behaviors adapted as self-contained rules. */
final class Wildlife {

    /**
     * Indexed by skin, which the constructor clamps to 0..2, so the lookup in variant always stays
     * inside these three entries.
     */
    private static final String[] FROG_SKINS = {"rain_frog_0", "rain_frog_1", "rain_frog_2"};

    private final AnimalBrain animal;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * airTarget is the fly's current flight destination, null while it only drifts. jukebox holds
     * the centre of the followed jukebox block, null when no music is being followed.
     */
    private Location airTarget, jukebox;
    /**
     * Zombie picked by fly(); it is rechecked before every chase or bite, so a stale reference is
     * harmless.
     */
    private LivingEntity insectTarget;
    /**
     * Most of these hold absolute deadlines on animal.ticks: a state lasts while ticks is below
     * the value, or an action is allowed once ticks reaches it. eggTicks counts down to laying,
     * and netherTicks counts up toward conversion.
     */
    private int maracaReturnAfter, flyNextBite, flyNextWander, nextSqueak, wakeUntil, nextJump,
            burrowUntil, burrowCooldown, danceUntil, stanceUntil, lickUntil, eggTicks,
            netherTicks, flapUntil, nextSong, nextFoodProbe, nextInsectProbe, nextShadeProbe;
    /**
     * World game time before which this rain frog may not change the weather again. It is
     * persisted as a LONG so the cooldown survives reloads.
     */
    private long weatherUntil;
    private boolean sleeping, begging, fed, holdingMaraca, headless, disturbed, dancing;
    /**
     * Armed when a rain frog starts following a jukebox. It is cleared by the weather attempt in
     * tick or when the music is lost, so one dance changes the weather at most once.
     */
    private boolean pendingWeather;

    private final int skin;

    /**
     * Animation blends, each kept in 0..1 by ease and stepped in tick. They are package-visible so
     * they can be read outside this class.
     */
    float sleep, beg, leap, rebound, burrow, dance, stance, lick;

    /**
     * The egg timer defaults to 24,000..47,999 ticks, because nextInt's upper bound is exclusive.
     * The nether counter is clamped to 0..301, the range tick counts through. The frog skin is
     * written back at once so a randomly picked skin stays fixed across reloads. wakeUntil starts
     * at 20..64 ticks, which keeps a freshly loaded jerboa awake briefly.
     */
    Wildlife(AnimalBrain animal) {
        this.animal = animal;
        fed = flag("wildlife_fed");
        holdingMaraca = flag("roach_maraca");
        headless = flag("roach_headless");
        disturbed = flag("frog_disturbed");
        eggTicks = value("ootheca_time", random.nextInt(24_000, 48_000));
        netherTicks = Math.clamp(value("fly_nether_time", 0), 0, 301);
        PersistentDataContainer data = animal.mob.getPersistentDataContainer();
        weatherUntil = data.getOrDefault(Items.key("frog_weather_until"), PersistentDataType.LONG, 0L);
        skin = animal.species == Species.RAIN_FROG
                ? Math.clamp(value("frog_skin", random.nextInt(3)), 0, 2) : 0;
        if (animal.species == Species.RAIN_FROG) data.set(Items.key("frog_skin"), PersistentDataType.INTEGER, skin);
        // Flies hover under tickFlight's velocity control, so gravity is turned off unless the mob
        // is an exhibit.
        if (animal.species == Species.FLY && !animal.exhibit()) animal.mob.setGravity(false);
        wakeUntil = random.nextInt(20, 65);
    }

    private int value(String name, int fallback) {
        // Returns fallback when the key is absent.
        return animal.mob.getPersistentDataContainer().getOrDefault(Items.key(name), PersistentDataType.INTEGER, fallback);
    }

    private boolean flag(String name) {
        // The flag is the mere presence of a BYTE entry; the stored byte itself is never read.
        return animal.mob.getPersistentDataContainer().has(Items.key(name), PersistentDataType.BYTE);
    }

    /**
     * true stores byte 1 and false removes the key, which matches the presence test used for
     * reading.
     */
    private void flag(String name, boolean value) {
        PersistentDataContainer data = animal.mob.getPersistentDataContainer();
        if (value) data.set(Items.key(name), PersistentDataType.BYTE, (byte) 1);
        else data.remove(Items.key(name));
    }

    /**
     * Steps value by amount toward 1 when active, otherwise toward 0, clamped. For example, 0.9
     * active with 0.2 gives 1.0 instead of 1.1, and 0.1 inactive gives 0.
     */
    private static float ease(float value, boolean active, float amount) {
        return Math.clamp(value + (active ? amount : -amount), 0F, 1F);
    }

    /**
     * Jerboas switch name while sleeping and rain frogs use their stored skin; every other species
     * reports its species id.
     */
    String variant() {
        return switch (animal.species) {
            case JERBOA -> sleeping ? "jerboa_sleeping" : "jerboa";
            case RAIN_FROG -> FROG_SKINS[skin];
            default -> animal.species.id;
        };
    }

    boolean maraca() {
        return holdingMaraca;
    }

    boolean headless() {
        return headless;
    }

    boolean flapping() {
        // True inside the flap window that hurt and tick set for cockroaches.
        return animal.ticks < flapUntil;
    }

    /**
     * The first matching state wins, in this order: sleep, begging, burrowed, threat stance,
     * dancing. A fly reports a chase only while insectTarget is set.
     */
    String status() {
        if (sleeping) return "спит";
        if (begging) return "просит корм";
        if (animal.ticks < burrowUntil) return "закопался";
        if (animal.ticks < stanceUntil) return "угроза";
        if (dancing) return holdingMaraca ? "играет на маракасе" : "танцует";
        if (animal.species == Species.FLY) return insectTarget != null ? "преследует зомби" : "летит";
        return fed ? "освоился" : "спокоен";
    }

    void store() {
        // Counters change every tick, so they are written out here and periodically from tick;
        // dead mobs are skipped. Nether time is written only when positive.
        if (animal.species == Species.FLY && netherTicks > 0 && !animal.mob.isDead())
            animal.mob.getPersistentDataContainer().set(Items.key("fly_nether_time"), PersistentDataType.INTEGER, netherTicks);
        if (animal.species == Species.COCKROACH && !animal.mob.isDead())
            animal.mob.getPersistentDataContainer().set(Items.key("ootheca_time"), PersistentDataType.INTEGER, eggTicks);
    }

    /**
     * Any hit ends sleep and begging, and blocks sleep for 220 ticks through wakeUntil, which
     * beforeDrive checks.
     */
    void hurt(LivingEntity attacker) {
        sleeping = false;
        begging = false;
        wakeUntil = animal.ticks + 220;
        // A player who hits a jerboa loses their FLEET effect, the one that feeding seeds can
        // grant.
        if (animal.species == Species.JERBOA && attacker instanceof Player player)
            animal.owner.effects().clear(player, FieldEffects.Effect.FLEET);
        if (animal.species == Species.RAIN_FROG) {
            // Threat stance for 30..49 ticks without marking the frog disturbed. tick plays the
            // idle sound on exactly the tick nextSqueak names, 10 ticks later.
            disturb(30 + random.nextInt(20), false);
            nextSqueak = animal.ticks + 10;
        } else if (animal.species == Species.COCKROACH) {
            flapUntil = animal.ticks + random.nextInt(5, 20);
        }
    }

    void roachInjury(double damage) {
        // Only light hits of 0 < damage <= 1 can behead, with a one-in-three chance, and only
        // once.
        if (animal.species == Species.COCKROACH && damage > 0 && damage <= 1
                && !headless && random.nextInt(3) == 0) loseHead();
    }

    private void loseHead() {
        headless = true;
        // Persisted so the headless state survives reloads; a small particle puff appears 0.3
        // above the feet.
        flag("roach_headless", true);
        animal.mob.getWorld().spawnParticle(Particle.SNEEZE, animal.mob.getLocation().add(0, .3, 0), 3, .13, .1, .13, .01);
    }

    /**
     * Cancels any burrow, blocks reburrowing for 150..269 ticks and holds the threat stance for
     * the given ticks. With change set, the frog is marked disturbed for good, and interact then
     * only allows shovel prodding while it is burrowed.
     */
    private void disturb(int ticks, boolean change) {
        burrowUntil = 0;
        burrowCooldown = animal.ticks + random.nextInt(150, 270);
        stanceUntil = animal.ticks + ticks;
        if (change) {
            disturbed = true;
            flag("frog_disturbed", true);
        }
    }

    /**
     * Returns true when the click was handled here. Species checks run in turn, and an unhandled
     * click ends in false.
     */
    boolean interact(Player player, ItemStack item) {
        if (animal.exhibit() || item == null || player.getGameMode() == GameMode.SPECTATOR) return false;
        String special = animal.owner.items.id(item);
        Location at = animal.mob.getLocation();
        // Jerboas accept seeds or insect items. An unfed or injured jerboa eats either one, heals
        // 4 and becomes fed.
        if (animal.species == Species.JERBOA && (animal.species.seeds(animal.owner.items, item)
                || Species.insect(special))) {
            sleeping = false;
            wakeUntil = animal.ticks + 180;
            if (!fed || animal.mob.getHealth() < animal.species.health) {
                calm();
                animal.mob.heal(4, EntityRegainHealthEvent.RegainReason.EATING);
                consume(player, item);
                return true;
            }
            // A fed jerboa at full health only munches seeds, without consuming them. This is
            // limited to once every 8 ticks through nextSqueak, with a 30% chance of granting
            // FLEET for 12,000 ticks. Insects fall through to false.
            if (animal.species.seeds(animal.owner.items, item)) {
                if (animal.ticks >= nextSqueak) {
                    at.getWorld().playSound(at, "alexsmobs:seed_munch", SoundCategory.NEUTRAL, .8F, 1.1F);
                    at.getWorld().spawnParticle(Particle.ITEM, at.clone().add(0, .24, 0), 6,
                            .1, .08, .1, .02, item.clone());
                    if (random.nextFloat() < .3F)
                        animal.owner.effects().grant(player, FieldEffects.Effect.FLEET, 12_000);
                    nextSqueak = animal.ticks + 8;
                }
                return true;
            }
        }
        // The special == null test limits this to plain sugar, so custom items built on sugar do
        // not count.
        if (animal.species == Species.FLY && special == null && item.getType() == Material.SUGAR) {
            animal.mob.heal(2, EntityRegainHealthEvent.RegainReason.EATING);
            consume(player, item);
            return true;
        }
        // A shovel prods a burrowed frog, or an unburrowed one that has never been disturbed.
        // Durability is only used up outside creative.
        if (animal.species == Species.RAIN_FROG && special == null && Tag.ITEMS_SHOVELS.isTagged(item.getType())
                && (animal.ticks < burrowUntil || !disturbed)) {
            disturb(random.nextInt(20, 50), true);
            if (player.getGameMode() != GameMode.CREATIVE) item.damage(1, player);
            at.getWorld().playSound(at, "alexsmobs:frog_shovel", SoundCategory.NEUTRAL, 1, 1);
            return true;
        }
        if (animal.species == Species.COCKROACH) {
            // Only adults that hold no maraca take one. The song starts at once, and an empty-hand
            // click cannot take the maraca back for 4 ticks.
            if ("maraca".equals(special) && !holdingMaraca && animal.mob.isAdult()) {
                holdingMaraca = true;
                flag("roach_maraca", true);
                nextSong = animal.ticks;
                maracaReturnAfter = animal.ticks + 4;
                consume(player, item);
                return true;
            }
            if (item.isEmpty() && holdingMaraca && animal.ticks >= maracaReturnAfter) {
                holdingMaraca = false;
                flag("roach_maraca", false);
                // The dropped maraca is owned by the player and gets an 18-tick pickup delay.
                // afterFood ignores owned items, so the roach cannot re-grab it.
                at.getWorld().dropItem(at.add(0, .24, 0), animal.owner.items.make("maraca"), dropped -> {
                    dropped.setOwner(player.getUniqueId());
                    dropped.setPickupDelay(18);
                    dropped.setVelocity(new Vector(0, .12, 0));
                });
                return true;
            }
            // Shearing beheads an adult for good; durability is used up outside creative.
            if (special == null && item.getType() == Material.SHEARS && !headless && animal.mob.isAdult()) {
                loseHead();
                at.getWorld().playSound(at, "alexsmobs:roach_shear", SoundCategory.NEUTRAL, 1, 1);
                if (player.getGameMode() != GameMode.CREATIVE) item.damage(1, player);
                return true;
            }
            if (special == null && item.getType() == Material.BREAD) {
                calm();
                animal.mob.heal(5, EntityRegainHealthEvent.RegainReason.EATING);
                consume(player, item);
                return true;
            }
            // Sugar calms a cockroach without being consumed, and the click still returns false.
            if (special == null && item.getType() == Material.SUGAR) calm();
        }
        // An insect item held near a rain frog makes it leave its burrow.
        if (animal.species == Species.RAIN_FROG && Species.insect(special)) burrowUntil = 0;
        return false;
    }

    private void calm() {
        // Persisted. Unfed jerboas and cockroaches flee players, and unfed cockroaches also seek
        // shade.
        fed = true;
        flag("wildlife_fed", true);
    }

    private static void consume(Player player, ItemStack item) {
        if (player.getGameMode() != GameMode.CREATIVE) item.subtract(1);
    }

    /**
     * Only non-exhibit rain frogs and cockroaches react. A stop clears state only for the jukebox
     * being followed; jukebox holds the block centre, so the blocks are compared.
     */
    void music(Block jukeboxBlock, boolean playing) {
        if (animal.exhibit()
                || (animal.species != Species.RAIN_FROG && animal.species != Species.COCKROACH)) return;
        if (!playing) {
            if (jukebox != null && jukebox.getBlock().equals(jukeboxBlock)) {
                jukebox = null;
                pendingWeather = false;
            }
            return;
        }
        Location at = animal.mob.getLocation();
        Location source = jukeboxBlock.getLocation().add(.5, .5, .5);
        // Compared with squared distance, so frogs hear up to 15 blocks and cockroaches about 3.46
        // blocks.
        double range = animal.species == Species.RAIN_FROG ? 225 : 12;
        double distance = at.distanceSquared(source);
        // A second playing jukebox replaces the current one only when it is strictly closer.
        if (distance > range || jukebox != null && at.distanceSquared(jukebox) <= distance) return;
        jukebox = source;
        burrowUntil = 0;
        // A frog must dance 240..439 ticks before its single weather attempt in tick.
        danceUntil = animal.ticks + random.nextInt(240, 440);
        pendingWeather = animal.species == Species.RAIN_FROG;
    }

    void tick(Location at) {
        if (animal.exhibit()) return;
        // Every 10 ticks the followed jukebox is dropped if it is in another world, out of the
        // same range as in music, in an unloaded chunk, no longer a jukebox, or silent. The chunk
        // test runs before the block state is read.
        if (animal.ticks % 10 == 0 && jukebox != null
                && (at.getWorld() != jukebox.getWorld() || at.distanceSquared(jukebox) > (animal.species == Species.RAIN_FROG ? 225 : 12)
                || !loaded(jukebox) || !(jukebox.getBlock().getState() instanceof Jukebox box) || !box.isPlaying())) {
            jukebox = null;
            pendingWeather = false;
        }
        switch (animal.species) {
            case JERBOA -> {
                sleep = ease(sleep, sleeping, .2F);
                beg = ease(beg, begging, .2F);
                boolean ground = animal.mob.isOnGround();
                // rebound uses the previous tick's leap. It only builds once leap has saturated
                // after about five airborne ticks at 0.2, and it decays on landing.
                if (!ground && leap >= .999F) rebound = ease(rebound, true, .2F);
                if (ground) rebound = ease(rebound, false, .2F);
                leap = ease(leap, !ground, .2F);
                // A hop is only added while walking a path with visible limb motion. It gives a
                // 0.25..0.4 vertical boost every 10..16 ticks.
                if (ground && !sleeping && !begging && animal.ticks >= nextJump
                        && animal.mob.getPathfinder().hasPath() && animal.limbAmplitude > .05F) {
                    animal.mob.setVelocity(animal.mob.getVelocity().setY(random.nextDouble(.25, .4)));
                    nextJump = animal.ticks + random.nextInt(10, 17);
                }
                // One-in-five chance every 71 ticks.
                if (!sleeping && animal.ticks % 71 == 0 && random.nextInt(5) == 0)
                    AnimalBrain.play(at, "alexsmobs:jerboa_idle", .6F);
            }
            case RAIN_FROG -> {
                burrow = ease(burrow, animal.ticks < burrowUntil, .1F);
                stance = ease(stance, animal.ticks < stanceUntil, .2F);
                // The lick rises fast at 0.5 per tick while active and falls slowly at 0.1.
                lick = ease(lick, animal.ticks < lickUntil, animal.ticks < lickUntil ? .5F : .1F);
                dancing = jukebox != null;
                dance = ease(dance, dancing, .2F);
                // Runs once per armed dance, even when the conditions below fail, because
                // pendingWeather is cleared first.
                if (pendingWeather && dancing && animal.ticks >= danceUntil) {
                    pendingWeather = false;
                    World world = at.getWorld();
                    long time = world.getGameTime();
                    if (animal.owner.frogWeather() && world.getEnvironment() == World.Environment.NORMAL
                            && time >= weatherUntil
                            && Boolean.TRUE.equals(world.getGameRuleValue(GameRules.ADVANCE_WEATHER))) {
                        // 24,000 plus 1,200 times 0..9, so 24,000..34,800 ticks.
                        int duration = 24_000 + 1_200 * random.nextInt(10);
                        boolean raining = world.hasStorm();
                        world.setClearWeatherDuration(0);
                        // Flips the weather. Rain becomes clear for the duration, clear becomes a
                        // storm for the duration, and thunder is always turned off.
                        world.setStorm(!raining);
                        world.setThundering(false);
                        if (raining) world.setClearWeatherDuration(duration);
                        else world.setWeatherDuration(duration);
                        // The cooldown ends a full 24,000 ticks after the new weather. For
                        // example, at time 100,000 with duration 30,000, the next change is
                        // allowed at 154,000.
                        weatherUntil = time + duration + 24_000L;
                        animal.mob.getPersistentDataContainer().set(Items.key("frog_weather_until"),
                                PersistentDataType.LONG, weatherUntil);
                    }
                }
                // The squeak scheduled by hurt fires on its exact tick. Otherwise there is a
                // one-in-four chance every 130 ticks, but not while burrowed.
                if (animal.ticks == nextSqueak
                        || animal.ticks % 130 == 0 && random.nextInt(4) == 0 && animal.ticks >= burrowUntil)
                    AnimalBrain.play(at, "alexsmobs:rain_frog_idle", .65F);
            }
            case FLY -> {
                // In the Nether the counter climbs to 301. Conversion is tried on the tick it
                // arrives there, then every 20 ticks, and tick stops for this mob once convertFly
                // returns true.
                if (at.getWorld().getEnvironment() == World.Environment.NETHER) {
                    int old = netherTicks;
                    if (netherTicks < 301) netherTicks++;
                    if (netherTicks == 301 && (old == 300 || animal.ticks % 20 == 0)
                            && animal.owner.convertFly(animal, at)) return;
                    if (animal.ticks % 10 == 0) store();
                }
                tickFlight(at);
                if (animal.ticks % 30 == 0 && random.nextBoolean())
                    AnimalBrain.play(at, "alexsmobs:fly_idle", .35F);
            }
            case COCKROACH -> {
                // Refreshed every 5 ticks. The roach dances when it holds a maraca, follows a
                // jukebox, or finds an animal within 10 whose wildlife holds a maraca.
                if (animal.ticks % 5 == 0)
                    dancing = holdingMaraca || jukebox != null
                            || animal.owner.nearest(animal, 10, brain -> brain.wildlife.maraca()) != null;
                dance = ease(dance, dancing, .2F);
                // nextSong is set to the current tick when a maraca is picked up, so the song
                // starts at once and then repeats every 510 ticks.
                if (holdingMaraca && animal.ticks >= nextSong) {
                    AnimalBrain.play(at, "alexsmobs:la_cucaracha", .55F);
                    nextSong = animal.ticks + 510;
                }
                // A new flap starts whenever the roach is airborne, and otherwise with a 1-in-200
                // chance per tick.
                if (animal.ticks >= flapUntil && (!animal.mob.isOnGround() || random.nextInt(200) == 0))
                    flapUntil = animal.ticks + random.nextInt(5, 20);
                // Counts down only while adult. At zero it drops an ootheca, rerolls
                // 24,000..47,999 ticks and persists at once.
                if (animal.mob.isAdult() && --eggTicks <= 0) {
                    at.getWorld().dropItemNaturally(at, animal.owner.items.make("cockroach_ootheca"));
                    eggTicks = random.nextInt(24_000, 48_000);
                    store();
                }
                if (animal.ticks % 20 == 0) store();
            }
        }
    }

    /**
     * Returns true after fleeing or halting, which tells the caller the mob has been handled for
     * this tick.
     */
    boolean beforeDrive(Location at, Player owner) {
        Animals mob = animal.mob;
        if (animal.species == Species.JERBOA || animal.species == Species.RAIN_FROG) {
            // Jerboas and rain frogs flee any rattlesnake within 9 that they can see.
            AnimalBrain rattlesnake = animal.owner.nearest(animal, Species.RATTLESNAKE, 9, brain -> mob.hasLineOfSight(brain.mob));
            LivingEntity predator = rattlesnake == null ? null : rattlesnake.mob;
            // Jerboas also flee the nearest visible ocelot, or a cat for which owner.species
            // returns null, inside a 9 by 4.5 by 9 box.
            if (predator == null && animal.species == Species.JERBOA)
                predator = at.getWorld().getNearbyLivingEntities(at, 9, 4.5, 9,
                        entity -> (entity instanceof Ocelot || entity instanceof Cat cat && animal.owner.species(cat) == null) && mob.hasLineOfSight(entity))
                        .stream().min(Comparator.comparingDouble(entity -> at.distanceSquared(entity.getLocation()))).orElse(null);
            if (predator != null) {
                flee(predator, at);
                return true;
            }
        }
        if (animal.species == Species.JERBOA) {
            // An unowned, unfed jerboa flees the nearest visible player within 5.
            Player player = owner == null && !fed ? nearPlayer(at, 5) : null;
            if (player != null) {
                flee(player, at);
                return true;
            }
            // Sleeps only in daytime, unowned, outside love mode, and after wakeUntil. Begging
            // needs the owner within about 2.4 blocks (squared 5.8) holding seeds in either hand.
            sleeping = owner == null && !mob.isLoveMode() && animal.ticks >= wakeUntil
                    && at.getWorld().isDayTime();
            begging = owner != null && holdsSeed(owner) && at.distanceSquared(owner.getLocation()) < 5.8;
            if (sleeping) {
                animal.halt();
                return true;
            }
        } else if (animal.species == Species.RAIN_FROG) {
            // A burrow ends when the frog is off sand or has an owner.
            if (!sand(at) || owner != null) burrowUntil = 0;
            if (dancing || animal.ticks < burrowUntil || animal.ticks < stanceUntil) {
                animal.halt();
                return true;
            }
        } else if (animal.species == Species.COCKROACH) {
            // The dance is checked before the player test, so music outweighs a roach's fear of
            // players.
            if (dancing) {
                animal.halt();
                return true;
            }
            Player player = owner == null && !fed ? nearPlayer(at, 8) : null;
            if (player != null) {
                flee(player, at);
                return true;
            }
        } else if (animal.species == Species.FLY && !mob.isLoveMode()) {
            // Flies outside love mode flee the first live, visible spider within 6.
            Spider spider = at.getWorld().getNearbyEntitiesByType(Spider.class, at, 6).stream()
                    .filter(entity -> !entity.isDead() && mob.hasLineOfSight(entity)).findFirst().orElse(null);
            if (spider != null) {
                flee(spider, at);
                return true;
            }
        }
        return false;
    }

    /**
     * Only living survival or adventure players in line of sight count; the nearest one is
     * returned, or null.
     */
    private Player nearPlayer(Location at, double radius) {
        return at.getWorld().getNearbyPlayers(at, radius).stream()
                .filter(player -> !player.isDead() && (player.getGameMode() == GameMode.SURVIVAL
                        || player.getGameMode() == GameMode.ADVENTURE) && animal.mob.hasLineOfSight(player))
                .min(Comparator.comparingDouble(player -> at.distanceSquared(player.getLocation())))
                .orElse(null);
    }

    private boolean holdsSeed(Player player) {
        return animal.species.seeds(animal.owner.items, player.getInventory().getItemInMainHand())
                || animal.species.seeds(animal.owner.items, player.getInventory().getItemInOffHand());
    }

    /**
     * Resets the resting states and keeps the animal awake for 70 ticks. It then runs along the
     * horizontal direction away from the threat, with the y component zeroed.
     */
    private void flee(LivingEntity threat, Location at) {
        sleeping = false;
        begging = false;
        burrowUntil = 0;
        wakeUntil = animal.ticks + 70;
        animal.scare(threat, at, 25);
        animal.seekLand(at, at.toVector().subtract(threat.getLocation().toVector()).setY(0), 5, 10, 1.2);
    }

    /**
     * Flies always take over here through fly. Other species besides frogs and cockroaches return
     * false.
     */
    boolean afterFood(Location at) {
        if (animal.species == Species.FLY) {
            fly(at);
            return true;
        }
        if (animal.species != Species.RAIN_FROG && animal.species != Species.COCKROACH) return false;
        // Scans every 10 ticks for edible, unowned, visible items in a 7 by 3 by 7 box. It eats
        // within about 0.84 blocks (squared 0.7), and otherwise walks to the item at speed 1.05.
        if (animal.ticks >= nextFoodProbe) {
            nextFoodProbe = animal.ticks + 10;
            Item food = at.getWorld().getNearbyEntitiesByType(Item.class, at, 7, 3, 7,
                    item -> item.getOwner() == null && animal.mob.hasLineOfSight(item)
                            && edible(item.getItemStack()))
                    .stream().min(Comparator.comparingDouble(item -> at.distanceSquared(item.getLocation())))
                    .orElse(null);
            if (food != null) {
                if (at.distanceSquared(food.getLocation()) < .7) nibble(food);
                else animal.move(food.getLocation(), 1.05);
                return true;
            }
        }
        // On sand, each call after the cooldown has a 1-in-36 chance to burrow for 300 ticks. The
        // next burrow then waits a further 120..1,319 ticks after this one ends.
        if (animal.species == Species.RAIN_FROG && sand(at) && animal.ticks >= burrowCooldown
                && random.nextInt(36) == 0) {
            burrowUntil = animal.ticks + 300;
            burrowCooldown = burrowUntil + random.nextInt(120, 1_320);
            animal.halt();
            return true;
        }
        // An unfed roach in block light above 6 tries up to 9 random spots within 8 blocks every
        // 10 ticks. It takes the first one that is at least 3 levels darker and that move accepts;
        // at light 10 that means 7 or less.
        if (animal.species == Species.COCKROACH && !fed && at.getBlock().getLightFromBlocks() > 6
                && animal.ticks >= nextShadeProbe) {
            nextShadeProbe = animal.ticks + 10;
            for (int i = 0; i < 9; i++) {
                Location target = Herd.standPosition(at.clone().add(random.nextInt(-8, 9), 0,
                        random.nextInt(-8, 9)), 3);
                if (target != null && target.getBlock().getLightFromBlocks() < at.getBlock().getLightFromBlocks() - 2
                        && animal.move(target, 1.15)) return true;
            }
        }
        return false;
    }

    /**
     * Frogs eat only insect items, and roaches take a maraca only when adult and empty-handed.
     * Anything else must be sugar or carry a food component.
     */
    private boolean edible(ItemStack stack) {
        String special = animal.owner.items.id(stack);
        if (animal.species == Species.RAIN_FROG) return Species.insect(special);
        if ("maraca".equals(special)) return !holdingMaraca && animal.mob.isAdult();
        return stack.getType() == Material.SUGAR || stack.hasData(DataComponentTypes.FOOD);
    }

    private void nibble(Item item) {
        ItemStack food = item.getItemStack();
        // The pickup event reports the count left after one bite, so listeners can cancel. The
        // item is left alone if it was cancelled or has vanished.
        EntityPickupItemEvent event = new EntityPickupItemEvent(animal.mob, item, food.getAmount() - 1);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !item.isValid()) return;
        // The special id is read before the stack is reduced, because the reduction changes the
        // same stack.
        String special = animal.owner.items.id(food);
        if (food.getAmount() == 1) item.remove();
        else item.setItemStack(food.subtract(1));
        if (animal.species == Species.RAIN_FROG) {
            // A frog licks for 10 ticks, leaves its burrow, and cannot reburrow for 50 ticks.
            lickUntil = animal.ticks + 10;
            burrowUntil = 0;
            burrowCooldown = animal.ticks + 50;
            animal.mob.heal(2, EntityRegainHealthEvent.RegainReason.EATING);
        } else if ("maraca".equals(special)) {
            holdingMaraca = true;
            flag("roach_maraca", true);
            nextSong = animal.ticks;
            maracaReturnAfter = animal.ticks + 4;
        } else {
            // Only sugar or bread makes the roach fed; every other food just heals. Foods with a
            // crafting remainder drop that item beside the roach.
            if (food.getType() == Material.SUGAR || food.getType() == Material.BREAD) calm();
            animal.mob.heal(5, EntityRegainHealthEvent.RegainReason.EATING);
            Material remainder = food.getType().getCraftingRemainingItem();
            if (remainder != null) animal.mob.getWorld().dropItemNaturally(animal.mob.getLocation(), ItemStack.of(remainder));
        }
    }

    private static boolean sand(Location at) {
        // Tests the block directly under the feet.
        return Tag.SAND.isTagged(at.getBlock().getRelative(0, -1, 0).getType());
    }

    private static boolean loaded(Location at) {
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives
        // correctly.
        return at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }

    /**
     * Rejects unloaded, solid or liquid targets, leaving any earlier target in place. Accepted
     * targets are copied so later changes to the caller's Location do not move it.
     */
    boolean flyTo(Location target) {
        if (!loaded(target) || !target.getBlock().isPassable() || target.getBlock().isLiquid()) return false;
        airTarget = target.clone();
        return true;
    }

    void haltFlight() {
        airTarget = null;
        animal.mob.setVelocity(new Vector());
    }

    /**
     * Riding or leashed flies fall under gravity and lose their target.
     */
    private void tickFlight(Location at) {
        if (animal.mob.isInsideVehicle() || animal.mob.isLeashed()) {
            animal.mob.setGravity(true);
            airTarget = null;
            return;
        }
        if (animal.mob.hasGravity()) animal.mob.setGravity(false);
        // With no usable target, velocity decays to 65% per tick, so the fly drifts to a stop.
        if (airTarget == null || at.getWorld() != airTarget.getWorld() || !loaded(airTarget)) {
            animal.mob.setVelocity(animal.mob.getVelocity().multiply(.65));
            return;
        }
        Vector path = airTarget.toVector().subtract(at.toVector());
        // Counts as arrived within about 0.13 blocks (squared 0.018).
        if (path.lengthSquared() < .018) {
            haltFlight();
            return;
        }
        // Moves 0.14 blocks per tick. The flight stops when the next point is unloaded or liquid,
        // or when a 0.38-block ray from 0.12 above the feet hits a block, counting fluids and
        // skipping passable blocks.
        Vector step = path.normalize().multiply(.14);
        Location next = at.clone().add(step);
        if (!loaded(next) || next.getBlock().isLiquid() || at.getWorld().rayTraceBlocks(at.clone()
                .add(0, .12, 0), step, .38, FluidCollisionMode.ALWAYS, true) != null) {
            haltFlight();
            return;
        }
        // Blends 48% of the old velocity with 52% of the step, which smooths turns.
        animal.mob.setVelocity(animal.mob.getVelocity().multiply(.48).add(step.multiply(.52)));
        animal.mob.lookAt(airTarget.clone().add(0, .16, 0), 40, 22);
    }

    /**
     * Retargets every 10 ticks to the nearest visible zombie within 5 by 4 by 5 that has more than
     * 2 health.
     */
    private void fly(Location at) {
        if (animal.ticks >= nextInsectProbe) {
            nextInsectProbe = animal.ticks + 10;
            insectTarget = at.getWorld().getNearbyEntitiesByType(Zombie.class, at, 5, 4, 5,
                    zombie -> zombie.getHealth() > 2 && !zombie.isDead() && animal.mob.hasLineOfSight(zombie))
                    .stream().min(Comparator.comparingDouble(zombie -> at.distanceSquared(zombie.getLocation()))).orElse(null);
        }
        if (insectTarget != null && insectTarget.isValid() && !insectTarget.isDead()
                && insectTarget.getWorld() == at.getWorld() && insectTarget.getHealth() > 2) {
            // Bites within about 1.73 blocks (squared 3), once per 100 ticks. The damage is
            // min(health - 2, 1), so a zombie never drops below 2 health; at 2.5 health a bite
            // deals 0.5.
            if (at.distanceSquared(insectTarget.getLocation()) < 3 && animal.ticks >= flyNextBite
                    && animal.mob.hasLineOfSight(insectTarget)) {
                insectTarget.damage(Math.min(insectTarget.getHealth() - 2, 1), animal.mob);
                flyNextBite = animal.ticks + 100;
            }
            flyTo(insectTarget.getLocation().add(.5, .65, .5));
            return;
        }
        // Keeps its current wander target until flyNextWander; a new one is chosen every 25..74
        // ticks.
        if (animal.ticks < flyNextWander && airTarget != null) return;
        flyNextWander = animal.ticks + random.nextInt(25, 75);
        // Up to 6 tries, each a stand position near a random offset of up to 4 blocks, raised
        // 0.05..2.3 blocks. It must lie more than about 0.65 blocks away (squared 0.42), and the
        // first one flyTo accepts is kept.
        for (int i = 0; i < 6; i++) {
            Location wander = Herd.standPosition(at.clone().add(random.nextDouble(-4, 4), 0,
                    random.nextDouble(-4, 4)), 5);
            if (wander == null) continue;
            wander = wander.add(0, random.nextDouble(.05, 2.3), 0);
            if (wander.distanceSquared(at) > .42 && flyTo(wander)) return;
        }
    }
}
