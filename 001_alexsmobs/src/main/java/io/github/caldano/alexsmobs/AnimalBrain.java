/*
 * Runs one animal mob from the species table: the constructor builds a helper object only for the
 * species that need it, strips vanilla AI goals and installs one custom goal that calls drive()
 * once per 5 brain ticks. Each call to tick() advances the shared ticks counter, updates limb,
 * wing and head animation fields, species speed, roadrunner feathers and sounds, forwards to every
 * non-null helper in a fixed order, and on even ticks draws or closes the rig. drive() makes one
 * movement decision per call by walking a priority chain: helpers that steer the mob, panic
 * flight, hunting, courtship and breeding, following a parent, tempting food, wandering and
 * looking at players. scare() sets the panic that tick() counts down and drive() acts on; store()
 * and closeVisuals() save and tear down helper state.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.entity.ai.VanillaGoal;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class AnimalBrain {
    /**
     * Key of the single custom movement goal added in the constructor.
     */
    private static final GoalKey<Mob> MOVEMENT = GoalKey.of(Mob.class, Items.key("animal_drive"));
    /**
     * Transient gazelle sprint bonus; MULTIPLY_SCALAR_1 with 0.3 multiplies final speed by 1.3, so
     * a base of .475 becomes about .6175 while running.
     */
    private static final AttributeModifier SPRINT = new AttributeModifier(Items.key("gazelle_sprint"), 0.3, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
    final Species species;
    final Animals mob;
    final Herd owner;
    final Rig.Instance rig;
    final Predation hunt;
    /**
     * Each helper below is non-null only for the species the constructor selects, and the other
     * methods null-check them before calling into them.
     */
    final Wildlife wildlife;
    final Centipede centipede;
    final Mosquito mosquito;
    final WarpedMosco mosco;
    final Triops triops;
    final Skunk skunk;
    final Grizzly grizzly;
    final Mungus mungus;
    final Mimicube cube;
    final Bunfungus bun;
    final Straddler straddler;
    final Stradpole stradpole;
    final BoneSerpent serpent;
    final Laviathan laviathan;
    final ShoalFish fish;
    final CosmicCod cod;
    final Cosmaw cosmaw;
    final Enderiophage phage;
    final VoidFauna voyager;
    final WarpedToad toad;
    final SoulVulture vulture;
    final EmuEggs emu;
    final Shoebill shoebill;
    final Platypus platypus;
    final ShellFauna shell;
    final ShoreLife shore;
    final Crocodilians reptile;
    final LandFauna land;
    final OceanFauna ocean;
    final CanopyBird bird;
    final GroveFauna grove;
    final RidgeFauna ridge;
    final DeepFauna deep;
    final SeaBear seaBear;
    final Anteater anteater;
    final Anaconda anaconda;
    final TarantulaHawk tarantulaHawk;
    final Sunbird sunbird;
    final Flutter flutter;
    final Guster guster;
    final LeafcutterAnt leafcutter;
    final Farseer farseer;
    final VoidWorm voidWorm;
    /**
     * Incremented once per tick(); it sets the drive cadence, the 20-tick store interval and the
     * even-tick rig drawing.
     */
    int ticks;
    int animationTick, hurtUntil;
    /**
     * Animation values recomputed in tick(); limbPhase wraps at 700000 so the float stays bounded.
     */
    float limbPhase, limbAmplitude, wingRotation, wingOpen, headYaw, headPitch;
    /**
     * Current gazelle idle animation name, or null when none runs; scare() clears it.
     */
    String animation;
    /**
     * Both are fixed at construction; exhibition blocks driving, feeding, idle sounds and feather
     * drops for the mob's lifetime.
     */
    private final boolean meepMode, exhibition;
    /**
     * last is the previous tick's position for measuring movement; threatPos is the fallback point
     * to flee from.
     */
    private Location last, threatPos;
    /**
     * Stored as a UUID so each flee decision can look up the threat's current position.
     */
    private UUID threat;
    /**
     * courtshipStart of -1 means no courtship is being timed; untilWander drops by 5 per drive
     * call to match the drive cadence.
     */
    private int panicStart, panicLeft, untilFeather, untilWander, nextDrive, courtshipStart = -1;
    /**
     * stepPhase accumulates horizontal distance walked until it passes .55, which triggers one
     * step effect.
     */
    private float wingDelta = 1, stepPhase;

    AnimalBrain(Species species, Animals mob, Herd owner, Rig rig, boolean meepMode) {
        this.species = species;
        this.mob = mob;
        this.owner = owner;
        // Inner-class instance bound to the shared rig, so each mob keeps its own drawing state.
        this.rig = rig.new Instance();
        this.meepMode = meepMode;
        hunt = species == Species.ROADRUNNER || species == Species.RATTLESNAKE ? new Predation(this) : null;
        // Read once; adding or removing the exhibit tag later has no effect on this brain.
        exhibition = mob.getPersistentDataContainer().has(Herd.EXHIBIT, PersistentDataType.BYTE);
        // Restores the saved feather countdown so it survives reloads; a fresh random timer is
        // used only when none was stored.
        untilFeather = mob.getPersistentDataContainer().getOrDefault(Herd.FEATHER, PersistentDataType.INTEGER, newFeatherTimer());
        // First wander waits 20 to 79 ticks, that is 4 to 16 drive calls at 5 per call.
        untilWander = ThreadLocalRandom.current().nextInt(20, 80);
        // Starting from the current position makes the first tick's measured movement zero.
        last = mob.getLocation();
        wildlife = species.hasWildlife() ? new Wildlife(this) : null;
        centipede = species == Species.CENTIPEDE_HEAD ? new Centipede(this) : null;
        mosquito = species == Species.CRIMSON_MOSQUITO ? new Mosquito(this) : null;
        mosco = species == Species.WARPED_MOSCO ? new WarpedMosco(this) : null;
        triops = species == Species.TRIOPS ? new Triops(this) : null;
        skunk = species == Species.SKUNK ? new Skunk(this) : null;
        grizzly = species == Species.GRIZZLY_BEAR ? new Grizzly(this) : null;
        mungus = species == Species.MUNGUS ? new Mungus(this) : null;
        cube = species == Species.MIMICUBE ? new Mimicube(this) : null;
        bun = species == Species.BUNFUNGUS ? new Bunfungus(this) : null;
        straddler = species == Species.STRADDLER ? new Straddler(this) : null;
        stradpole = species == Species.STRADPOLE ? new Stradpole(this) : null;
        serpent = species == Species.BONE_SERPENT ? new BoneSerpent(this) : null;
        laviathan = species == Species.LAVIATHAN ? new Laviathan(this) : null;
        fish = species.basicWater() ? new ShoalFish(this) : null;
        cod = species == Species.COSMIC_COD ? new CosmicCod(this) : null;
        cosmaw = species == Species.COSMAW ? new Cosmaw(this) : null;
        phage = species == Species.ENDERIOPHAGE ? new Enderiophage(this) : null;
        voyager = species.voidVoyager() ? new VoidFauna(this) : null;
        toad = species == Species.WARPED_TOAD ? new WarpedToad(this) : null;
        vulture = species == Species.SOUL_VULTURE ? new SoulVulture(this) : null;
        emu = species == Species.EMU ? new EmuEggs(this) : null;
        shoebill = species == Species.SHOEBILL ? new Shoebill(this) : null;
        platypus = species == Species.PLATYPUS ? new Platypus(this) : null;
        shell = species == Species.ALLIGATOR_SNAPPING_TURTLE || species == Species.TERRAPIN ? new ShellFauna(this) : null;
        bird = species.canopyBird() ? new CanopyBird(this) : null;
        grove = species.groveFauna() ? new GroveFauna(this) : null;
        shore = species.shoreLife() ? new ShoreLife(this) : null;
        reptile = species.crocodilian() ? new Crocodilians(this) : null;
        land = species.landFauna() ? new LandFauna(this) : null;
        ridge = species.ridgeFauna() ? new RidgeFauna(this) : null;
        deep = species.deepFauna() ? new DeepFauna(this) : null;
        seaBear = species == Species.SEA_BEAR ? new SeaBear(this) : null;
        anteater = species == Species.ANTEATER ? new Anteater(this) : null;
        anaconda = species == Species.ANACONDA ? new Anaconda(this) : null;
        tarantulaHawk = species == Species.TARANTULA_HAWK ? new TarantulaHawk(this) : null;
        sunbird = species == Species.SUNBIRD ? new Sunbird(this) : null;
        flutter = species == Species.FLUTTER ? new Flutter(this) : null;
        guster = species == Species.GUSTER ? new Guster(this) : null;
        leafcutter = species == Species.LEAFCUTTER_ANT ? new LeafcutterAnt(this) : null;
        farseer = species == Species.FARSEER ? new Farseer(this) : null;
        voidWorm = species == Species.VOID_WORM ? new VoidWorm(this) : null;
        ocean = species.ocean() ? new OceanFauna(this) : null;
        MobGoals goals = Bukkit.getMobGoals();
        // Water, lava, flying and the other listed species lose every vanilla goal; all other
        // species keep only FLOAT, so land animals still bob up in water.
        for (Goal<Animals> goal : goals.getAllGoals(mob)) {
            if (species.aquatic() || species.lavaAnimal() || species.endFlyer() || species.netherAir()
                    || species.canopyBird() || species.shoreLife() || species.crocodilian() || species.flyingFauna()
                    || !goal.getKey().equals(VanillaGoal.FLOAT)) {
                goals.removeGoal(mob, goal);
            }
        }
        // Always active and claims MOVE and LOOK so no vanilla goal competes; its own tick only
        // decides when to call drive().
        goals.addGoal(mob, 5, new Goal<Mob>() {
            public boolean shouldActivate() { return true; }
            public boolean shouldStayActive() { return true; }
            public void tick() {
                // Because nextDrive is measured in brain ticks, drive() runs at most once until
                // tick() has advanced ticks by 5 more.
                if (!exhibition && ticks >= nextDrive) {
                    nextDrive = ticks + 5;
                    drive();
                }
            }
            @Override
            public GoalKey<Mob> getKey() { return MOVEMENT; }
            public EnumSet<GoalType> getTypes() { return EnumSet.of(GoalType.MOVE, GoalType.LOOK); }
        });
    }

    /**
     * Feather countdown of 24000 to 47999 ticks, one to two in-game days.
     */
    private static int newFeatherTimer() {
        return ThreadLocalRandom.current().nextInt(24_000, 48_000);
    }

    int panicTicks() {
        return panicLeft;
    }

    Location panicOrigin() {
        return threatPos;
    }

    /**
     * Set by scare() and counted down by one in each tick().
     */
    boolean panicking() {
        return panicLeft > 0;
    }

    /**
     * Only gazelles switch to running speed while panicking.
     */
    boolean running() {
        return species == Species.GAZELLE && panicking();
    }

    /**
     * Only roadrunners and rattlesnakes have a Predation helper, so for other species this does
     * nothing.
     */
    void revenge(LivingEntity entity) {
        if (hunt != null) hunt.revenge(entity);
    }

    /**
     * Returns a Russian status line: exhibition and panic first, then the first non-null helper in
     * this order, so a helper listed earlier wins over later ones; for example a gazelle with no
     * helper that is grazing returns "пасётся".
     */
    String behavior() {
        if (exhibition) return "показ";
        if (panicking()) return "убегает (" + panicLeft + " тиков)";
        if (mosquito != null) return mosquito.status();
        if (mosco != null) return mosco.status();
        if (triops != null) return triops.status();
        if (skunk != null) return skunk.status();
        if (grizzly != null) return grizzly.status();
        if (mungus != null) return mungus.status();
        if (cube != null) return cube.status();
        if (bun != null) return bun.status();
        if (straddler != null) return straddler.status();
        if (stradpole != null) return stradpole.status();
        if (serpent != null) return serpent.status();
        if (laviathan != null) return laviathan.status();
        if (cod != null) return cod.status();
        if (cosmaw != null) return cosmaw.status();
        if (phage != null) return phage.status();
        if (voyager != null) return voyager.status();
        if (toad != null) return toad.status();
        if (vulture != null) return vulture.status();
        if (shoebill != null) return shoebill.status();
        if (platypus != null) return platypus.status();
        if (shell != null) return shell.status();
        if (bird != null) return bird.status();
        if (shore != null) return shore.status();
        if (reptile != null) return reptile.status();
        if (land != null) return land.status();
        if (ocean != null) return ocean.status();
        if (grove != null) return grove.status();
        if (ridge != null) return ridge.status();
        if (deep != null) return deep.status();
        // Shoal fish report differently in and out of water, so the flag is passed in.
        if (fish != null) return fish.status(mob.isInWater());
        if (seaBear != null) return seaBear.status();
        if (anteater != null) return anteater.status();
        if (anaconda != null) return anaconda.status();
        if (tarantulaHawk != null) return tarantulaHawk.status();
        if (sunbird != null) return sunbird.status();
        if (flutter != null) return flutter.status();
        if (guster != null) return guster.status();
        if (leafcutter != null) return leafcutter.status();
        if (farseer != null) return farseer.status();
        if (voidWorm != null) return voidWorm.status();
        if (centipede != null) return centipede.status();
        if (hunt != null) return hunt.state();
        if (wildlife != null) return wildlife.status();
        if (animation == null) return "спокойна";
        return switch (animation) {
            case "eat_grass" -> "пасётся";
            case "flick_tail" -> "машет хвостом";
            // Covers flick_ears and any other animation name.
            default -> "шевелит ушами";
        };
    }

    /**
     * True only for roadrunners, either through meepMode or a custom name containing "meep" or
     * "мип" in any case; a roadrunner named "Meep Meep" qualifies.
     */
    boolean isMeep() {
        if (species != Species.ROADRUNNER) return false;
        if (meepMode) return true;
        if (mob.customName() == null) return false;
        var name = PlainTextComponentSerializer.plainText().serialize(mob.customName()).toLowerCase(Locale.ROOT);
        return name.contains("meep") || name.contains("мип");
    }

    boolean exhibit() {
        return exhibition;
    }

    /**
     * Saves each helper's persistent state; tick() calls this every 20 ticks and right after each
     * roadrunner feather drop.
     */
    void store() {
        if (wildlife != null) wildlife.store();
        if (mosquito != null) mosquito.store();
        if (triops != null) triops.store();
        if (skunk != null) skunk.store();
        if (grizzly != null) grizzly.store();
        if (mungus != null) mungus.store();
        if (bun != null) bun.store();
        if (stradpole != null) stradpole.store();
        if (fish != null) fish.store();
        if (emu != null) emu.store();
        if (vulture != null) vulture.store();
        if (shoebill != null) shoebill.store();
        if (platypus != null) platypus.store();
        if (shell != null) shell.store();
        if (bird != null) bird.store();
        if (grove != null) grove.store();
        if (ridge != null) ridge.store();
        if (deep != null) deep.store();
        if (shore != null) shore.store();
        if (anaconda != null) anaconda.store();
        if (leafcutter != null) leafcutter.store();
        if (farseer != null) farseer.store();
        if (sunbird != null) sunbird.store();
        if (flutter != null) flutter.store();
        // The feather countdown is written only for roadrunners that are not dead.
        if (species != Species.ROADRUNNER || mob.isDead()) return;
        mob.getPersistentDataContainer().set(Herd.FEATHER, PersistentDataType.INTEGER, untilFeather);
    }

    /**
     * Starts a panic of the given length; threat may be null, in which case drive() flees from
     * location, which is cloned so the caller can reuse its object.
     */
    void scare(LivingEntity threat, Location location, int ticks) {
        this.threat = threat == null ? null : threat.getUniqueId();
        threatPos = location.clone();
        panicLeft = ticks;
        panicStart = this.ticks;
        animation = null;
        animationTick = 0;
        // Any courtship in progress is dropped, so a scared pair must restart the 60-tick wait.
        courtshipStart = -1;
        if (hunt != null) hunt.interrupt();
        // Stops the current path at once so the flee path from drive() replaces it.
        halt();
    }

    void tick() {
        ticks++;
        if (panicLeft > 0) panicLeft--;
        var random = ThreadLocalRandom.current();
        var location = mob.getLocation();
        // Horizontal distance since last tick; zero after a world change.
        double moved = location.getWorld() == last.getWorld() ? Math.hypot(location.getX() - last.getX(), location.getZ() - last.getZ()) : 0;
        // Jumps over 3 blocks are treated as teleports and ignored for leg animation.
        if (moved > 3) moved = 0;
        // Eases 40% of the way toward min(1, moved * 4): moving .1 blocks targets .4, so from 0
        // the amplitude becomes .16.
        limbAmplitude += ((float) Math.min(1, moved * 4) - limbAmplitude) * .4F;
        limbPhase = (limbPhase + limbAmplitude) % 700000;
        // Head yaw relative to the body, normalised to -180..180 and clamped to ±60 degrees; yaw
        // 350 with body 10 gives 340, then -20, about -0.349 radians.
        headYaw = (float) Math.toRadians(Math.max(-60, Math.min(60, Math.IEEEremainder(location.getYaw() - mob.getBodyYaw(), 360))));
        headPitch = (float) Math.toRadians(location.getPitch());
        var attribute = mob.getAttribute(Attribute.MOVEMENT_SPEED);
        if (species == Species.ROADRUNNER) {
            // Meep roadrunners run at 1.0; the base value is written only when it differs, so the
            // attribute is not reset every tick.
            var speed = isMeep() ? 1.0 : species.speed;
            if (attribute.getBaseValue() != speed) attribute.setBaseValue(speed);
            // Pushes the chicken egg timer back whenever it nears zero, so the underlying chicken
            // never lays vanilla eggs.
            if (mob instanceof Chicken chicken && chicken.getEggLayTime() < 160) chicken.setEggLayTime(24_000);
            // Only adult, non-exhibit roadrunners count down; at zero a feather drops, the timer
            // restarts and the new value is saved at once.
            if (!exhibition && mob.isAdult() && --untilFeather <= 0) {
                location.getWorld().dropItemNaturally(location, owner.items.make("roadrunner_feather"));
                untilFeather = newFeatherTimer();
                store();
            }
            if (ticks % 20 == 0) store();
            boolean ground = mob.isOnGround();
            // Wings open fully within one airborne tick and close by .3 per grounded tick, clamped
            // to 0..1.
            wingOpen = Math.clamp(wingOpen + (ground ? -.3F : 1.2F), 0, 1);
            // In the air wingDelta becomes .9; on the ground it keeps shrinking (.81, .729, ...),
            // so the flapping in wingRotation slows to a stop after landing.
            wingDelta = (ground ? wingDelta : 1) * .9F;
            wingRotation += wingDelta * 2;
            if (!ground && !exhibition) {
                var fall = mob.getVelocity();
                // Falling speed is cut to 80% each airborne tick, giving a glide.
                if (fall.getY() < 0) mob.setVelocity(fall.multiply(new Vector(1, .8, 1)));
            }
            // About 1 in 1100 ticks; meep roadrunners always use the meep sound, others only with
            // a 1 in 2000 chance.
            if (!exhibition && random.nextInt(1100) == 0) {
                play(location, "alexsmobs:" + (isMeep() || random.nextInt(2000) == 0 ? "roadrunner_meep" : "roadrunner_idle"), .85F);
            }
            if (ground && moved > .02 && !exhibition) {
                stepPhase += (float) moved;
                // After .55 blocks of grounded walking, meep roadrunners puff smoke .7 blocks
                // behind their heading and others play a quiet step sound.
                if (stepPhase > .55) {
                    if (isMeep()) {
                        var behind = location.getDirection().setY(0).multiply(-.7);
                        location.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, location.clone().add(behind).add(0, .12, 0), 2, .12, .025, .12, 0);
                    } else location.getWorld().playSound(location, "alexsmobs:roadrunner_step", SoundCategory.NEUTRAL, .15F, 1);
                    stepPhase = 0;
                }
            }
        } else if (species == Species.GAZELLE) {
            var speed = running() ? .475 : species.speed;
            if (attribute.getBaseValue() != speed) attribute.setBaseValue(speed);
            // Checked by key in both directions so the modifier is never stacked and is removed as
            // soon as running ends.
            if (running() && attribute.getModifier(SPRINT.getKey()) == null) attribute.addTransientModifier(SPRINT);
            if (!running() && attribute.getModifier(SPRINT.getKey()) != null) attribute.removeModifier(SPRINT.getKey());
            // Animations end after their length from duration(): 14 ticks for flick_tail, 30 for
            // eat_grass, 20 otherwise.
            if (animation != null && ++animationTick >= duration(animation)) {
                animation = null;
                animationTick = 0;
            }
            // About 1 in 70 idle ticks; on a grass block eat_grass has a 1 in 3 chance and ears
            // and tail share the rest, elsewhere ears and tail are 50/50.
            if (animation == null && !exhibition && !running() && random.nextInt(70) == 0) {
                animation = location.getBlock().getRelative(0, -1, 0).getType() == Material.GRASS_BLOCK && random.nextInt(3) == 0
                        ? "eat_grass" : random.nextBoolean() ? "flick_ears" : "flick_tail";
                animationTick = 0;
            }
        } else if (attribute.getBaseValue() != species.speed) attribute.setBaseValue(species.speed);
        // Helper order is fixed; after helpers that can move the mob, location is re-read so later
        // helpers and rendering see the new position.
        if (hunt != null) hunt.tick(location);
        if (wildlife != null) wildlife.tick(location);
        if (mosquito != null) mosquito.tick(location);
        if (mosco != null) mosco.tick(location);
        if (triops != null) triops.tick(location);
        if (skunk != null) skunk.tick(location);
        if (grizzly != null) grizzly.tick(location);
        if (mungus != null) mungus.tick(location);
        if (cube != null) cube.tick(location);
        if (bun != null) bun.tick(location);
        if (straddler != null) straddler.tick(location);
        if (stradpole != null) stradpole.tick(location);
        if (serpent != null) serpent.tick(location);
        if (fish != null) fish.tick(location);
        if (laviathan != null) { laviathan.tick(location); location = mob.getLocation(); }
        if (cod != null) { cod.tick(location); location = mob.getLocation(); }
        if (cosmaw != null) { cosmaw.tick(location); location = mob.getLocation(); }
        if (phage != null) { phage.tick(location); location = mob.getLocation(); }
        if (voyager != null) { voyager.tick(location); location = mob.getLocation(); }
        if (toad != null) { toad.tick(location); location = mob.getLocation(); }
        if (vulture != null) { vulture.tick(location); location = mob.getLocation(); }
        if (emu != null) emu.tick(location);
        if (shoebill != null) shoebill.tick(location);
        if (platypus != null) platypus.tick(location);
        if (shell != null) shell.tick(location);
        if (bird != null) bird.tick(location);
        if (shore != null) shore.tick(location);
        if (reptile != null) reptile.tick(location);
        if (land != null) land.tick(location);
        if (ridge != null) ridge.tick(location);
        if (deep != null) { deep.tick(location); location = mob.getLocation(); }
        if (ocean != null) ocean.tick(location);
        if (grove != null) { grove.tick(location); location = mob.getLocation(); }
        if (seaBear != null) seaBear.tick(location);
        // The anteater's lick runs right after its movement tick.
        if (anteater != null) { anteater.tick(location); anteater.lick(); }
        if (anaconda != null) anaconda.hunt();
        if (tarantulaHawk != null) { tarantulaHawk.tick(location); location = mob.getLocation(); }
        if (sunbird != null) { sunbird.tick(location); location = mob.getLocation(); }
        if (flutter != null) flutter.tick(location);
        if (guster != null) guster.tick(location);
        if (leafcutter != null) leafcutter.tick(location);
        if (farseer != null) { farseer.tick(location); location = mob.getLocation(); }
        if (voidWorm != null) { voidWorm.tick(location); location = mob.getLocation(); }
        // Generic idle sound for species that define one, about 1 in 800 ticks.
        if (!exhibition && species.basicIdle() != null && random.nextInt(800) == 0) play(location, species.basicIdle(), .75F);
        // A helper may have killed or removed the mob; following, rendering and the last-position
        // update are then skipped.
        if (!mob.isValid() || mob.isDead()) return;
        // View checks run only on even ticks, so on odd ticks the follower parts below always get
        // false.
        boolean watched = ticks % 2 == 0 && owner.isInView(mob, location);
        if (centipede != null) centipede.tick(location, moved, watched);
        if (serpent != null) serpent.follow(location, watched);
        if (anaconda != null) anaconda.tick(location);
        if (voidWorm != null) voidWorm.follow(location, watched);
        // Storing the position after helper moves keeps the next tick's movement measure from
        // counting those moves twice.
        last = location;
        if (ticks % 2 != 0) return;
        // A hidden deep creature is not drawn even when watched; bodyHull species are drawn with
        // shown false when unseen, others close an already drawn rig.
        boolean shown = watched && (deep == null || !deep.hidden());
        if (shown || species.bodyHull()) rig.draw(this, shown);
        else if (rig.drawn()) rig.close();
        if (laviathan != null) laviathan.parts(watched);
        if (deep != null) deep.draw(location, watched);
        if (reptile != null) reptile.parts(watched);
    }

    /**
     * Removes every visual this brain created; ocean and grove helpers save their state before
     * closing.
     */
    void closeVisuals() {
        rig.close();
        if (centipede != null) centipede.close();
        if (serpent != null) serpent.close();
        if (laviathan != null) laviathan.close();
        if (reptile != null) reptile.close();
        if (fish != null) fish.close();
        if (ocean != null) { ocean.store(); ocean.close(); }
        if (grove != null) { grove.store(); grove.close(); }
        if (ridge != null) ridge.close();
        if (deep != null) deep.close();
        if (voyager != null) voyager.close();
        if (cosmaw != null) cosmaw.close();
        if (grizzly != null) grizzly.close();
        if (mosco != null) mosco.close();
        if (anaconda != null) anaconda.close();
        if (voidWorm != null) voidWorm.close();
    }

    private static int duration(String animation) {
        return switch (animation) {
            case "flick_tail" -> 14;
            case "eat_grass" -> 30;
            default -> 20;
        };
    }

    /**
     * Neutral category at pitch 1, shared by all species sounds.
     */
    static void play(Location location, String sound, float volume) {
        location.getWorld().playSound(location, sound, SoundCategory.NEUTRAL, volume, 1);
    }

    /**
     * Returns true when the interaction was handled; spectators and exhibit mobs are refused, and
     * triops and shoebills decide feeding entirely through their own helpers.
     */
    boolean feed(Player player, ItemStack item) {
        if (exhibition || player.getGameMode() == GameMode.SPECTATOR) return false;
        if (wildlife != null && wildlife.interact(player, item)) return true;
        if (triops != null) return triops.feed(player, item);
        if (shoebill != null) {
            if (!shoebill.feed(item)) return false;
            if (player.getGameMode() != GameMode.CREATIVE) item.subtract(1);
            return true;
        }
        // Grizzlies use their own food check instead of the species food list.
        if (grizzly != null ? !grizzly.foodForPair(item) : !species.accepts(owner.items, item)) return false;
        if (!mob.isAdult()) {
            // Babies grow by a tenth of their remaining age, at least 1, capped at 0: age -24000
            // becomes -21600, age -5 becomes -4.
            mob.setAge(Math.min(0, mob.getAge() + Math.max(1, -mob.getAge() / 10)));
            mob.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, mob.getLocation().add(0, .5, 0), 3, .12, .1, .12, 0);
        } else {
            // Adults enter love only with no breeding cooldown and not already in love; then love
            // lasts 600 ticks.
            if (mob.getAge() != 0 || mob.isLoveMode()) return false;
            mob.setLoveModeTicks(600);
            mob.setBreedCause(player.getUniqueId());
            mob.getWorld().spawnParticle(Particle.HEART, mob.getLocation().add(0, .65, 0), 5, .15, .16, .15, 0);
        }
        if (player.getGameMode() != GameMode.CREATIVE) item.subtract(1);
        return true;
    }

    /**
     * Returns after the first step that takes charge of movement, so the order of checks is the
     * priority order.
     */
    private void drive() {
        // Deep helpers steer their mobs themselves, except for the murmur.
        if (deep != null && species != Species.MURMUR) return;
        // Species whose helpers steer the mob, either always or when they report it, skip the
        // rest.
        if (reptile != null || bird != null || shell != null && shell.drives() || shore != null && shore.drives()
                || shoebill != null && shoebill.drive() || platypus != null && platypus.drives()
                || vulture != null || toad != null && toad.needsDrive()
                || species.endFlyer() || mosquito != null || mosco != null || triops != null
                || cube != null && cube.drives() || bun != null && bun.overridesDrive()) {
            return;
        }
        // Water and lava swimmers are moved by their helpers, the straddler only while fighting or
        // in lava.
        if (ocean != null || fish != null || laviathan != null && laviathan.drives() || serpent != null
                || stradpole != null || straddler != null && (straddler.fighting() || mob.isInLava())) {
            return;
        }
        var pathfinder = mob.getPathfinder();
        var location = mob.getLocation();
        // Skunk and grizzly helpers can take over movement, which also cancels courtship timing.
        if (skunk != null && skunk.overridesDrive(location) || grizzly != null && grizzly.overridesDrive(location)) {
            courtshipStart = -1;
            return;
        }
        if (panicLeft > 0) {
            // A flee path is issued on every drive during the first 12 panic ticks, when the path
            // is lost, or once in every 30 ticks of elapsed panic time.
            if (ticks - panicStart < 12 || !pathfinder.hasPath() || (ticks - panicStart) % 30 < 5) {
                // Flees from the threat's current position when it is in the same world, else from
                // threatPos; with neither, seekLand picks a random direction 7 to 16 blocks out at
                // speed 1.1.
                var escapeEntity = threat == null ? null : Bukkit.getEntity(threat);
                var danger = escapeEntity != null && escapeEntity.getWorld() == location.getWorld() ? escapeEntity.getLocation() : threatPos;
                seekLand(location, danger == null ? null : location.toVector().subtract(danger.toVector()).setY(0), 7, 16, 1.1);
            }
            return;
        }
        // Below this point the mob is calm, and helpers get priority before courtship and food.
        if (centipede != null && centipede.drive(location)) return;
        if (deep != null && deep.extending()) return;
        // A mungus in love skips foraging so it can court.
        if (mungus != null && !mob.isLoveMode() && mungus.driveForage(location)) return;
        if (land != null && land.drive(location) || ridge != null && ridge.drive(location)) {
            courtshipStart = -1;
            return;
        }
        if (hunt != null && hunt.drive(location)) {
            courtshipStart = -1;
            return;
        }
        // Found before the wildlife hook, which receives it, and reused for the tempting step
        // below.
        var food = tempting(location);
        if (wildlife != null && wildlife.beforeDrive(location, food)) {
            courtshipStart = -1;
            return;
        }
        if (mob.isLoveMode()) {
            // Mate search is limited to adults in love within 8 blocks.
            var partner = owner.nearest(this, 8, brain -> brain.mob.isLoveMode() && brain.mob.isAdult());
            if (partner != null) {
                mob.lookAt(partner.mob, 30, 30);
                // Default contact is distance squared under 2.7, about 1.64 blocks; ridge species
                // scale it by width, so two mobs 1.4 wide use (0.798 + 0.798 + .55)² ≈ 4.6.
                double contactDistance = ridge == null ? 2.7 : Math.pow(mob.getWidth() * .57 + partner.mob.getWidth() * .57 + .55, 2);
                if (location.distanceSquared(partner.mob.getLocation()) < contactDistance) {
                    halt();
                    // Только партнёр с меньшим UUID считает тики ухаживания и рожает.
                    if (mob.getUniqueId().compareTo(partner.mob.getUniqueId()) < 0) {
                        if (courtshipStart < 0) courtshipStart = ticks;
                        // 60 ticks of uninterrupted contact, about 12 drive calls, before
                        // breeding; moving apart resets the wait.
                        if (ticks - courtshipStart >= 60) breed(partner);
                    }
                }
                else {
                    move(partner.mob.getLocation(), 1);
                    courtshipStart = -1;
                }
                return;
            }
        }
        // Reached only without an active courtship, so any partial timing is dropped.
        courtshipStart = -1;
        if (!mob.isAdult()) {
            var parent = owner.nearest(this, 8, brain -> brain.mob.isAdult());
            // Babies walk to the nearest adult within 8 blocks when more than 2.5 blocks away
            // (6.25 is 2.5 squared).
            if (parent != null && location.distanceSquared(parent.mob.getLocation()) > 6.25) {
                move(parent.mob.getLocation(), 1.1);
                return;
            }
        }
        if (food != null) {
            mob.lookAt(food, 30, 30);
            // Approaches a tempting player until within 2.4 blocks (5.76 is 2.4 squared), then
            // stands still.
            if (food.getLocation().distanceSquared(location) > 5.76) move(food.getLocation(), 1.1);
            else halt();
            return;
        }
        if (mungus != null && mungus.driveBeam(location)) return;
        if (wildlife != null && wildlife.afterFood(location)) return;
        untilWander -= 5;
        // Wandering waits for an empty path and no grazing; roadrunners wait 30 to 134 ticks
        // between wanders, others 60 to 134, and each wander goes 3 to 12 blocks.
        if (untilWander <= 0 && !pathfinder.hasPath() && !"eat_grass".equals(animation)) {
            untilWander = ThreadLocalRandom.current().nextInt(species == Species.ROADRUNNER ? 30 : 60, 135);
            seekLand(location, null, 3, 12, 1);
            return;
        }
        if (pathfinder.hasPath() || "eat_grass".equals(animation)) return;
        // With nothing else to do, the mob looks at the nearest visible non-spectator player
        // within its look distance.
        var nearest = mob.getWorld().getNearbyPlayers(location, species.lookDistance).stream()
                .filter(p -> p.getGameMode() != GameMode.SPECTATOR && mob.hasLineOfSight(p))
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(location)))
                .orElse(null);
        if (nearest != null) mob.lookAt(nearest, 15, 12);
    }

    /**
     * Picks the nearest living, visible, non-spectator player within 10 blocks who holds a
     * tempting item in either hand, or mungus food for a mungus.
     */
    private Player tempting(Location location) {
        return mob.getWorld().getNearbyPlayers(location, 10).stream()
                .filter(p -> p.getGameMode() != GameMode.SPECTATOR && !p.isDead() && mob.hasLineOfSight(p))
                .filter(p -> species.tempts(owner.items, p.getInventory().getItemInMainHand())
                        || species.tempts(owner.items, p.getInventory().getItemInOffHand())
                        || mungus != null && (mungus.food(p.getInventory().getItemInMainHand()) || mungus.food(p.getInventory().getItemInOffHand())))
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(location)))
                .orElse(null);
    }

    /**
     * Flies use the wildlife helper's flight and others the pathfinder; the result tells whether a
     * path was accepted.
     */
    boolean move(Location target, double speed) {
        return species == Species.FLY ? wildlife.flyTo(target) : mob.getPathfinder().moveTo(target, speed);
    }

    void halt() {
        if (species == Species.FLY) wildlife.haltFlight();
        mob.getPathfinder().stopPathfinding();
    }

    /**
     * Tries up to 5 random targets within ±1.36 radians (about 78 degrees) of the away direction;
     * with avoid (1,0,0) every target lies on the +x side, and if all 5 fail the mob stays put.
     */
    void seekLand(Location origin, Vector avoid, int minRadius, int maxRadius, double speed) {
        var random = ThreadLocalRandom.current();
        double away = avoid == null || avoid.lengthSquared() <= .0001 ? random.nextDouble(Math.PI * 2) : Math.atan2(avoid.getZ(), avoid.getX());
        for (int attempt = 0; attempt < 5; attempt++) {
            double angle = away + random.nextDouble(-1.36, 1.36);
            int radius = random.nextInt(minRadius, maxRadius + 1);
            // Flies aim 1.6 blocks above the standing spot found.
            var target = Herd.standPosition(origin.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), 5);
            if (target != null && move(target.add(0, species == Species.FLY ? 1.6 : 0, 0), speed)) return;
        }
    }

    void breed(AnimalBrain partner) {
        // The child is created and traits are copied before the event, so listeners see the
        // finished child.
        var child = owner.create(species, mob.getLocation(), true, false, false);
        if (cosmaw != null) Cosmaw.inherit(this, child);
        if (ridge != null) RidgeFauna.inherit(this, child);
        if (toad != null) WarpedToad.inherit(this, child);
        var cause = mob.getBreedCause();
        var lastPlayer = cause == null ? null : Bukkit.getPlayer(cause);
        // The event offers 1 to 7 experience, which listeners may change.
        var event = new EntityBreedEvent(child, mob, partner.mob, lastPlayer, null, ThreadLocalRandom.current().nextInt(1, 8));
        Bukkit.getPluginManager().callEvent(event);
        // On cancellation or a failed add, both parents stay in love and may try again.
        if (event.isCancelled() || !owner.add(child, CreatureSpawnEvent.SpawnReason.BREEDING)) {
            courtshipStart = -1;
            return;
        }
        for (var parent : new Animals[] { mob, partner.mob }) {
            // Both parents get a 6000-tick breeding cooldown and leave love mode.
            parent.setAge(6000);
            parent.setLoveModeTicks(0);
            parent.setBreedCause(null);
        }
        courtshipStart = -1;
        // The experience orb spawns only when the mob-drops game rule is on and the event still
        // offers experience.
        if (event.getExperience() > 0 && Boolean.TRUE.equals(mob.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
            mob.getWorld().spawn(mob.getLocation(), ExperienceOrb.class, orb -> orb.setExperience(event.getExperience()));
        }
    }
}
