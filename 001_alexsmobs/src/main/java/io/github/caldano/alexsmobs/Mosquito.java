/*
 * Runs the per-tick behaviour of one crimson mosquito mob. Each Mosquito wraps an AnimalBrain and
 * mirrors its state in the mob's persistent data container: the constructor reads it and store
 * writes it back. tick handles, in order of priority, a leash, riding a host, the blue sick phase,
 * fleeing a repellent player, chasing a target and idle wandering. With no blood a chase ends in
 * riding the target and drinking through attached; with blood the mosquito hovers and spits
 * snowballs that cost one blood each. spitHit lets a hit on another healthy mosquito pass it one
 * blood.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Crimson Mosquito behaviors. */
final class Mosquito {

	/**
	 * Persistent data keys for the saved state. fromFly is read by its presence alone, not by its
	 * value.
	 */
	private static final class StateKeys {
		final NamespacedKey fromFly = Items.key("mosquito_from_fly");
		final NamespacedKey growth = Items.key("mosquito_growth");
		final NamespacedKey blood = Items.key("mosquito_blood");
		final NamespacedKey drink = Items.key("mosquito_drink_ticks");
	}

	private static final StateKeys DATA = new StateKeys();
	/**
	 * Written only while sick. When the key is absent the constructor reads -1, which means
	 * healthy.
	 */
	private static final NamespacedKey SICK = Items.key("mosquito_sick_ticks");
	/**
	 * Scoreboard tag put on every snowball launched by spit.
	 */
	static final String SPIT_TAG = "alexsmobs.mosquito_spit";
	/**
	 * Entity keys that count as non-player prey, compared against owner.entityKey in taggedPrey.
	 */
	private static final Set<String> PREY = Ru.readStrings("mosquito-targets.json");

	private final AnimalBrain animal;
	private final ThreadLocalRandom random = ThreadLocalRandom.current();
	final boolean fromFly;
	/**
	 * Blood held, kept in 0..4.
	 */
	int blood;
	/**
	 * Multiplier on the species hitbox scale. It is 0.2 to 1 when healthy and up to 1.915 when
	 * sick.
	 */
	float size;
	/**
	 * Ramps 0..1 in steps of 0.2 per tick, so a full transition takes five ticks.
	 */
	float flightPose;
	float spitPose;
	private LivingEntity target;
	private LivingEntity flee;
	private Location destination;
	/**
	 * animal.ticks value at which the next target search runs.
	 */
	private int probe;
	private int wander;
	/**
	 * Counts fly calls. Once it passes 200, idle flight heads for the ground to rest.
	 */
	private int flightTime;
	private int groundUntil;
	private int nextSpit;
	/**
	 * Countdown in ticks before a spit fires.
	 */
	private int windup;
	private int drinkTicks;
	private int attachAfter;
	private int nextBuzz;
	private boolean flying;
	/**
	 * -1 means healthy. From 0 up to 161 it counts the sick phase.
	 */
	private int sickTicks;
	private int retryConversion;

	/**
	 * Reads saved state and clamps each value into range. sickTicks is read first because the size
	 * cap depends on sick(). For example, a saved growth of 1.5 becomes 1 on a healthy mosquito
	 * but stays 1.5 on a sick one.
	 */
	Mosquito(AnimalBrain animal) {
		this.animal = animal;
		PersistentDataContainer data = animal.mob.getPersistentDataContainer();
		fromFly = data.has(DATA.fromFly, PersistentDataType.BYTE);
		sickTicks = Math.clamp(
				data.getOrDefault(SICK, PersistentDataType.INTEGER, -1),
				-1,
				161);
		size = Math.clamp(
				data.getOrDefault(DATA.growth, PersistentDataType.FLOAT, fromFly ? 0.2F : 1F),
				0.2F,
				sick() ? 1.915F : 1F);
		blood = Math.clamp(data.getOrDefault(DATA.blood, PersistentDataType.INTEGER, 0), 0, 4);
		drinkTicks = Math.clamp(data.getOrDefault(DATA.drink, PersistentDataType.INTEGER, 0), 0, 81);
		// A fly-born mosquito starts airborne even while standing on ground.
		flying = !animal.exhibit()
				&& (fromFly || !animal.mob.isOnGround());
		flightPose = flying ? 1F : 0F;
	}

	/**
	 * Marks a mob as fly-born at size 0.2. tick then adds 1/20 per tick, which reaches 1 after
	 * about 16 ticks.
	 */
	static void fromFly(LivingEntity mob) {
		PersistentDataContainer data = mob.getPersistentDataContainer();
		data.set(DATA.fromFly, PersistentDataType.BYTE, (byte) 1);
		data.set(DATA.growth, PersistentDataType.FLOAT, 0.2F);
	}

	/**
	 * Skipped for dead and exhibit mobs.
	 */
	void store() {
		if (animal.mob.isDead() || animal.exhibit()) return;
		PersistentDataContainer data = animal.mob.getPersistentDataContainer();
		data.set(DATA.growth, PersistentDataType.FLOAT, size);
		data.set(DATA.blood, PersistentDataType.INTEGER, blood);
		data.set(DATA.drink, PersistentDataType.INTEGER, drinkTicks);
		if (sick()) {
			data.set(SICK, PersistentDataType.INTEGER, sickTicks);
		}
	}

	/**
	 * Checks run in priority order: sick, then latched, fleeing, winding up, retreating with
	 * blood, chasing, and finally the flight state.
	 */
	String status() {
		if (sick()) {
			return "синяя фаза · " + sickTicks + "/161"
					+ (sickTicks == 161 ? " · ждёт превращения" : "");
		}
		if (latched()) return "пьёт кровь (" + blood + "/4)";
		if (flee != null) return "избегает репеллента";
		if (windup > 0) return "готовит выстрел";
		if (blood > 0 && target != null) return "отлетает с кровью (" + blood + "/4)";
		if (target != null) return "преследует добычу";
		return flying ? "летает" : "отдыхает";
	}

	boolean sick() {
		return sickTicks >= 0;
	}

	String variant() {
		return (fromFly ? "crimson_mosquito_fly" : "crimson_mosquito") + (sick() ? "_blue" : "");
	}

	/**
	 * Returns false if the mosquito is already sick, dead or an exhibit. Otherwise it drops every
	 * goal, grounds the mob and saves at once so the sick phase persists.
	 */
	boolean sicken() {
		if (animal.exhibit() || sick() || animal.mob.isDead()) return false;
		sickTicks = 0;
		target = null;
		flee = null;
		windup = 0;
		destination = null;
		stopFlying();
		store();
		return true;
	}

	boolean lit() {
		return blood > 0;
	}

	boolean latched() {
		return animal.mob.getVehicle() instanceof LivingEntity;
	}

	float yaw() {
		return animal.mob.getVehicle() instanceof LivingEntity vehicle
				? vehicle.getBodyYaw()
				: animal.mob.getBodyYaw();
	}

	/**
	 * Example: at body yaw 0 with eye height 1.62 the offset is (0, 0.405 - 0.75 = -0.345, -1).
	 */
	Location renderOrigin() {
		if (animal.mob.getVehicle() instanceof LivingEntity vehicle) {
			Location origin = vehicle.getLocation();
			double radians = Math.toRadians(vehicle.getBodyYaw());
			double eye = vehicle.getEyeHeight();
			// Sits one block behind the host's body, low on its back.
			return origin.add(
					Math.sin(radians),
					Math.max(0.08, eye * 0.25) - 0.75,
					-Math.cos(radians));
		}
		return animal.mob.getLocation();
	}

	/**
	 * The probe time is pushed 20 ticks ahead so the periodic search does not replace the attacker
	 * at once. A repellent-wearing attacker is also set as flee, and tick then clears target. Any
	 * ground rest is cancelled.
	 */
	void revenge(LivingEntity attacker) {
		if (sick() || !eligible(attacker) || animal.owner.species(attacker) == Species.CRIMSON_MOSQUITO) return;
		target = attacker;
		probe = animal.ticks + 20;
		if (repelled(attacker)) flee = attacker;
		groundUntil = 0;
	}

	/**
	 * Rejects null, self, invalid or dead entities, other worlds, entities owner.part reports,
	 * exhibit brains and creative or spectator players.
	 */
	private boolean eligible(LivingEntity entity) {
		if (entity == null || entity == animal.mob || !entity.isValid() || entity.isDead()
				|| entity.getWorld() != animal.mob.getWorld() || animal.owner.part(entity)) return false;
		AnimalBrain other = animal.owner.brain(entity);
		if ((other != null && other.exhibit()) || (entity instanceof Player player
				&& (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR))) return false;
		return true;
	}

	private boolean repelled(LivingEntity entity) {
		return entity instanceof Player player
				&& animal.owner.effects().has(player, FieldEffects.Effect.MOSQUITO_REPELLENT);
	}

	/**
	 * A player is prey unless carrying the repellent or pheromones effect. A non-player is prey
	 * only if its key is in PREY.
	 */
	private boolean prey(LivingEntity entity) {
		if (!eligible(entity) || repelled(entity)) return false;
		if (entity instanceof Player player) return !animal.owner.effects().has(player,
				FieldEffects.Effect.PHEROMONES);
		return taggedPrey(animal.owner, entity);
	}

	static boolean taggedPrey(Herd owner, LivingEntity entity) {
		return PREY.contains(owner.entityKey(entity));
	}

	private double distance(Location origin, LivingEntity entity) {
		return origin.distanceSquared(entity.getLocation());
	}

	/**
	 * The nearby query covers a cube of half-size range. The filter narrows it to a sphere with
	 * line of sight, and the nearest match wins. Example: at range 32 a cube corner about 55
	 * blocks away fails the 1024 squared check. Returns null when nothing matches.
	 */
	private LivingEntity nearest(Location origin, double range, Predicate<LivingEntity> predicate) {
		return origin.getWorld().getNearbyEntitiesByType(LivingEntity.class, origin, range, range, range, predicate)
				.stream()
				.filter(entity -> distance(origin, entity) < range * range
						&& animal.mob.hasLineOfSight(entity))
				.min(Comparator.comparingDouble(entity -> distance(origin, entity)))
				.orElse(null);
	}

	void tick(Location start) {
		if (animal.exhibit()) return;
		if (start.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
			animal.mob.remove();
			return;
		}
		// Healthy growth adds 0.05 per tick up to 1.
		if (!sick() && size < 1F) size = Math.min(1F, size + 1F / 20F);
		if (sick() && sickTicks < 161) {
			sickTicks++;
			// After tick 100 size grows 0.015 per tick. Over the remaining 61 ticks that adds
			// 0.915, taking 1 to exactly the 1.915 cap.
			if (sickTicks > 100) size = Math.min(1.915F, size + 0.03F / 2F);
			store();
		}
		AttributeInstance scale = animal.mob.getAttribute(Attribute.SCALE);
		double scaled = animal.species.hitboxScale * size;
		// The attribute is written only when it differs by more than 0.001.
		if (Math.abs(scale.getBaseValue() - scaled) > 0.001) scale.setBaseValue(scaled);
		flightPose = Math.clamp(flightPose + (flying ? 0.2F : -0.2F), 0F, 1F);
		spitPose = Math.clamp(spitPose + (windup > 0 ? 0.2F : -0.2F), 0F, 1F);

		if (animal.mob.isLeashed()) {
			if (latched()) detach(animal.mob.getVehicle());
			stopFlying();
			return;
		}
		// Riding a living, non-armor-stand host keeps the mosquito drinking. If the host is
		// eligible but now repelled it becomes the flee target, and any other case just detaches.
		// Other vehicles keep it grounded.
		if (animal.mob.getVehicle() instanceof LivingEntity mount
				&& mount.getType() != EntityType.ARMOR_STAND) {
			if (eligible(mount) && !repelled(mount)) {
				attached(mount, start);
				return;
			}
			if (eligible(mount)) flee = mount;
			detach(mount);
		} else if (animal.mob.isInsideVehicle()) {
			stopFlying();
			return;
		}
		drinkTicks = 0;

		if (sick()) {
			stopFlying();
			// Conversion is retried every 40 ticks for as long as the counter sits at 161.
			if (sickTicks == 161 && animal.ticks >= retryConversion) {
				retryConversion = animal.ticks + 40;
				animal.owner.convertMosquito(animal, start);
			}
			return;
		}

		// Distances are squared: 1024 is 32 blocks and 400 is 20 blocks, matching the search
		// ranges.
		if (target != null && (!eligible(target) || distance(start, target) > 1024)) target = null;
		if (target != null && repelled(target)) {
			flee = target;
			target = null;
		}
		if (flee != null && (!eligible(flee) || !repelled(flee) || distance(start, flee) > 400)) flee = null;

		// Every 13 ticks it searches: repellent players to flee from first, then player prey, then
		// any prey.
		if (animal.ticks >= probe) {
			probe = animal.ticks + 13;
			if (flee == null && target == null) {
				flee = nearest(start, 20, entity -> eligible(entity) && repelled(entity));
			}
			if (flee == null && target == null) target = nearest(start, 32,
					entity -> entity instanceof Player && prey(entity));
			if (flee == null && target == null) target = nearest(start, 32, this::prey);
		}
		if (animal.ticks % 10 == 0) store();

		// Flies toward a point 6 blocks horizontally away from the repellent and 1.2 higher.
		if (flee != null) {
			target = null;
			windup = 0;
			groundUntil = 0;
			fly(start, away(start, flee, 6, 1.2), null);
			return;
		}
		if (target != null) {
			groundUntil = 0;
			Location center = target.getLocation();
			// With no blood and the reattach cooldown over, it mounts when the boxes nearly touch,
			// no other mosquito rides the target, it has sight and addPassenger succeeds.
			// Otherwise it flies toward 55% of the target's height, capped at 0.9.
			if (blood == 0 && animal.ticks >= attachAfter) {
				if (animal.mob.getBoundingBox().expand(0.3).overlaps(target.getBoundingBox())
						&& target.getPassengers().stream().noneMatch(rider ->
								animal.owner.species(rider) == Species.CRIMSON_MOSQUITO)
						&& animal.mob.hasLineOfSight(target)
						&& target.addPassenger(animal.mob)) {
					drinkTicks = 0;
					attached(target, start);
					return;
				}
				fly(start, center.add(0, Math.min(0.9, target.getHeight() * 0.55), 0), target);
				return;
			}
			double distance = distance(start, target);
			// The spit fires on the tick windup reaches zero, if blood remains and the target is
			// within 11 blocks (121 squared).
			if (windup > 0 && --windup == 0 && blood > 0 && distance <= 121
					&& animal.mob.hasLineOfSight(target)) spit(start);
			// A new windup needs 3 to 10 blocks (9 to 100 squared). nextSpit is counted from the
			// start of the windup.
			if (windup == 0 && animal.ticks >= nextSpit && blood > 0 && distance >= 9
					&& distance <= 100 && animal.mob.hasLineOfSight(target)) {
				windup = 5;
				nextSpit = animal.ticks + 25;
			}
			// Within 5 blocks it backs off 5.5 blocks and up 0.7. From 5 to 8 blocks it holds with
			// a 0.04 lift. Farther out it approaches 1.4 above the target's feet.
			Location hover = distance < 25 ? away(start, target, 5.5, 0.7)
					: center.add(0, 1.4, 0);
			if (distance >= 25 && distance <= 64) hover = start.clone().add(0, 0.04, 0);
			fly(start, hover, target);
			return;
		}

		windup = 0;
		if (animal.ticks < groundUntil) {
			stopFlying();
			return;
		}
		// After more than 200 flying ticks, touching ground starts a rest of 150 to 349 ticks.
		if (animal.mob.isOnGround() && flightTime > 200) {
			groundUntil = animal.ticks + random.nextInt(150, 350);
			flightTime = 0;
			stopFlying();
			return;
		}
		// A new destination is picked when the timer expires, the old one is gone or unloaded, is
		// in another world, or is within 0.4 blocks (0.16 squared).
		if (animal.ticks >= wander || destination == null || !loaded(destination)
				|| destination.getWorld() != start.getWorld()
				|| start.distanceSquared(destination) < 0.16) {
			destination = null;
			wander = animal.ticks + random.nextInt(30, 65);
			// Up to 8 attempts at a random point within 6 blocks horizontally. Each is snapped by
			// Herd.standPosition and then raised 1.1 to 2.7, or only 0.03 when tired so it sinks
			// to land.
			for (int i = 0; i < 8; i++) {
				Location raw = start.clone().add(random.nextDouble(-6, 6), 0,
						random.nextDouble(-6, 6));
				Location ground = Herd.standPosition(raw, 7);
				if (ground == null) continue;
				Location air = ground.add(0, flightTime > 200 ? 0.03 : random.nextDouble(1.1, 2.7), 0);
				if (free(air) && direct(start, air)) {
					destination = air;
					break;
				}
			}
		}
		if (destination == null) stopFlying();
		else fly(start, destination, null);
	}

	/**
	 * Bites when drinkTicks is a multiple of 20, including the first tick. Blood counts only if
	 * health plus absorption actually dropped, so blocked damage gives nothing. The finally block
	 * pairs endWarpedBite with startWarpedBite even if damage throws.
	 */
	private void attached(LivingEntity mount, Location start) {
		flying = false;
		windup = 0;
		target = mount;
		animal.mob.setGravity(true);
		animal.mob.setVelocity(new Vector());
		if (drinkTicks % 20 == 0) {
			double before = mount.getHealth() + mount.getAbsorptionAmount();
			AnimalBrain other = animal.owner.brain(mount);
			Mungus mungus = other == null ? null : other.mungus;
			boolean warped = mungus != null && mungus.warped() && animal.owner.mungusBite();
			if (warped) mungus.startWarpedBite();
			boolean drewBlood = false;
			try {
				mount.damage(warped ? 7D : 2D, DamageSource.builder(DamageType.MOB_ATTACK)
						.withCausingEntity(animal.mob).withDirectEntity(animal.mob).build());
				drewBlood = mount.getHealth() + mount.getAbsorptionAmount() < before;
			} finally {
				if (warped) mungus.endWarpedBite(drewBlood);
			}
			if (drewBlood) {
				blood = Math.min(4, blood + 1);
				if (warped || animal.owner.moscoBite(mount)) sicken();
				AnimalBrain.play(start, "alexsmobs:mosquito_drink", 0.65F);
			}
		}
		// Detaches once the increment passes 81. Bites land at 0, 20, 40, 60 and 80, at most five,
		// though full blood at 4 ends it sooner.
		if (++drinkTicks > 81 || blood >= 4 || mount.isDead()) detach(mount);
		if (animal.ticks % 10 == 0) store();
	}

	/**
	 * If leaveVehicle fails nothing changes. Otherwise it sets a 20 to 40 tick reattach cooldown,
	 * allows a spit after 14 ticks, and pushes the mosquito outward at 0.22 with a 0.12 lift.
	 */
	private void detach(Entity mount) {
		if (!animal.mob.leaveVehicle()) return;
		drinkTicks = 0;
		attachAfter = animal.ticks + random.nextInt(20, 41);
		nextSpit = animal.ticks + 14;
		animal.mob.setGravity(false);
		Vector push = animal.mob.getLocation().toVector()
				.subtract(mount.getLocation().toVector()).setY(0);
		if (push.lengthSquared() < 0.01) push = new Vector(0.1, 0, 0.1);
		animal.mob.setVelocity(push.normalize().multiply(0.22).setY(0.12));
		flying = true;
	}

	/**
	 * The result is measured from start, not from the target. A random direction is used when the
	 * two are almost overlapping horizontally.
	 */
	private Location away(Location start, LivingEntity target, double distance, double height) {
		Vector away = start.toVector().subtract(target.getLocation().toVector()).setY(0);
		if (away.lengthSquared() < 0.03) away = new Vector(random.nextDouble(0.1, 1), 0,
				random.nextDouble(0.1, 1));
		return start.clone().add(away.normalize().multiply(distance)).add(0, height, 0);
	}

	private void stopFlying() {
		flying = false;
		animal.mob.setGravity(true);
		// Horizontal speed is cut by 30% while vertical speed is kept.
		animal.mob.setVelocity(animal.mob.getVelocity().multiply(new Vector(0.7, 1, 0.7)));
	}

	/**
	 * The top block row is excluded. Shifting by 4 converts block coordinates to chunk
	 * coordinates.
	 */
	private boolean loaded(Location location) {
		return location.getBlockY() >= location.getWorld().getMinHeight()
				&& location.getBlockY() < location.getWorld().getMaxHeight() - 1
				&& location.getWorld().isChunkLoaded(
						location.getBlockX() >> 4, location.getBlockZ() >> 4);
	}

	private boolean free(Location location) {
		return loaded(location) && !location.getBlock().isLiquid()
				&& !animal.mob.collidesAt(location);
	}

	private boolean direct(Location start, Location end) {
		Vector vector = end.toVector().subtract(start.toVector());
		double length = vector.length();
		// The ray starts 0.32 above start, counts fluids as hits and ignores passable blocks.
		// Moves shorter than 0.1 count as clear.
		return length < 0.1 || start.getWorld().rayTraceBlocks(start.clone().add(0, 0.32, 0),
				vector, length, FluidCollisionMode.ALWAYS, true) == null;
	}

	/**
	 * Example: from rest the first step is 0.24 × 0.38 = 0.0912. Steady state solves v = 0.62v +
	 * 0.0912, giving v = 0.24. Within about 0.11 blocks it only brakes by 0.6.
	 */
	private void fly(Location start, Location desired, LivingEntity target) {
		flying = true;
		flightTime++;
		animal.mob.setGravity(false);
		if (animal.ticks >= nextBuzz) {
			nextBuzz = animal.ticks + 101;
			AnimalBrain.play(start, "alexsmobs:mosquito_loop", 0.7F);
		}
		Vector delta = desired.toVector().subtract(start.toVector());
		if (delta.lengthSquared() < 0.012) {
			animal.mob.setVelocity(animal.mob.getVelocity().multiply(0.6));
		} else {
			// Blend the current velocity toward the desired heading, then fall back to
			// horizontal, upward or downward moves when the blended step is blocked.
			Vector heading = delta.normalize().multiply(0.24);
			Vector velocity = animal.mob.getVelocity().multiply(0.62).add(heading.clone().multiply(0.38));
			if (!free(start.clone().add(velocity))) {
				Vector horizontal = heading.clone().setY(0);
				if (free(start.clone().add(horizontal))) velocity = horizontal.multiply(0.9);
				else if (free(start.clone().add(0, 0.19, 0))) velocity = velocity.setX(0).setZ(0).setY(0.19);
				else if (free(start.clone().add(0, -0.2, 0))) velocity = velocity.setX(0).setZ(0).setY(-0.2);
				else velocity.zero();
			}
			animal.mob.setVelocity(velocity);
		}
		Location look = target == null ? desired : target.getEyeLocation();
		// Skipped when the look point is nearly at start, where the direction is undefined.
		if (look.distanceSquared(start) > 0.05) {
			animal.mob.lookAt(look, 40, 26);
			animal.mob.setBodyYaw(start.clone().setDirection(look.toVector()
					.subtract(start.toVector())).getYaw());
		}
	}

	/**
	 * Aims at 35% of the target's height and lifts the aim by 8% of horizontal distance, capped at
	 * 1.2, to arc the shot. Example: 10 blocks out adds 0.8. Blood is spent only if the launched
	 * snowball is valid.
	 */
	private void spit(Location start) {
		Location origin = animal.mob.getEyeLocation();
		Vector aim = target.getLocation().add(0, target.getHeight() * 0.35, 0)
				.toVector().subtract(origin.toVector());
		double horizontal = Math.hypot(aim.getX(), aim.getZ());
		aim.setY(aim.getY() + Math.min(1.2, horizontal * 0.08));
		if (aim.lengthSquared() < 0.2) return;
		Snowball spit = animal.mob.launchProjectile(Snowball.class,
				aim.normalize().multiply(1.5), projectile -> {
					ItemStack item = ItemStack.of(Material.SNOWBALL);
					item.editMeta(meta -> meta.setItemModel(Items.key("mosquito_spit")));
					projectile.setItem(item);
					projectile.addScoreboardTag(SPIT_TAG);
					projectile.setPersistent(false);
				});
		if (spit.isValid()) {
			blood--;
			store();
			AnimalBrain.play(start, "alexsmobs:mosquito_spit", 0.85F);
		}
	}

	/**
	 * Ignores non-living shooters or victims, self-hits and entities owner.part reports. It deals
	 * 4 damage, then gives one blood, capped at 4, to a victim that is a healthy, non-exhibit
	 * mosquito.
	 */
	static void spitHit(Snowball spit, Entity hit, Herd owner) {
		if (!(spit.getShooter() instanceof LivingEntity actor)
				|| !(hit instanceof LivingEntity victim)
				|| victim == actor || owner.part(victim)) return;
		victim.damage(4D, DamageSource.builder(DamageType.MOB_PROJECTILE)
				.withCausingEntity(actor).withDirectEntity(spit).build());
		AnimalBrain other = owner.brain(victim);
		if (other == null || other.mosquito == null || other.exhibit()
				|| other.mosquito.sick()) return;
		other.mosquito.blood = Math.min(4, other.mosquito.blood + 1);
		other.mosquito.store();
	}
}
