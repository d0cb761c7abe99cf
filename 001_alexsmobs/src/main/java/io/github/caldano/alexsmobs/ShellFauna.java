/*
 * Drives the per-tick behaviour of two turtle kinds that share this class. A snapper grows moss,
 * lies in wait in water and lunges at nearby creatures; a terrapin has a stored skin, can be
 * caught in a bucket, and hides or spins in its shell when a player lands on it. The constructor
 * reads each value from the mob's persistent data or rolls a new one, then writes it back through
 * store(). tick branches by kind into hunt, roll, stomp, paddle or walkToWater. hurt and interact
 * handle damage and player use, and the getters expose animation values.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/// Water turtle family: skin variants and bucket capture, moss growth, snapper lunge, and terrapin shell defense.
final class ShellFauna {
	static final String BUCKET = "terrapin_bucket";
	static final String[] SKINS = {"terrapin", "terrapin_black", "terrapin_brown", "terrapin_koopa",
		"terrapin_painted", "terrapin_red_eared", "terrapin_mottled"};
	/**
	 * Weights line up with SKINS by index and add up to 59.05, which is the range weighted() draws
	 * from.
	 */
	private static final double[] WEIGHTS = {8, 11, 10, 0.05, 8, 13, 9};
	static final NamespacedKey SKIN = Items.key("terrapin_skin");
	static final NamespacedKey MOSS = Items.key("snapper_moss");
	static final NamespacedKey MOSS_TICKS = Items.key("snapper_moss_ticks");
	private final AnimalBrain brain;
	private final boolean snapper;
	private final int skin;
	/**
	 * wetTicks counts up while in water and down while dry, clamped to -1200..1200.
	 */
	private int moss, mossTicks, wetTicks, idleUntil, windup, cooldown, pursuit, retreat, spin, spinAge, rebound;
	private float swim, open, retract, visualSpin;
	private LivingEntity target;
	private UUID rider;
	private Location travel;
	private Vector roll;
	/**
	 * Holds the UUIDs hit during the current spin so that each entity takes damage only once per
	 * spin; it is cleared when a spin starts and when it ends.
	 */
	private final HashSet<UUID> struck = new HashSet<>();

	ShellFauna(AnimalBrain brain) {
		this.brain = brain;
		snapper = brain.species == Species.ALLIGATOR_SNAPPING_TURTLE;
		var container = brain.mob.getPersistentDataContainer();
		var random = ThreadLocalRandom.current();
		// A snapper defaults to skin 0. The clamp keeps a bad stored value from indexing past
		// SKINS.
		skin = Math.clamp(container.getOrDefault(SKIN, PersistentDataType.INTEGER, snapper ? 0 : weighted(random)), 0, SKINS.length - 1);
		// A snapper's default moss is 4 for exhibits and 0..5 otherwise; a terrapin's is 0.
		moss = Math.clamp(container.getOrDefault(MOSS, PersistentDataType.INTEGER, snapper ? brain.exhibit() ? 4 : random.nextInt(6) : 0), 0, 10);
		mossTicks = Math.clamp(container.getOrDefault(MOSS_TICKS, PersistentDataType.INTEGER, 0), 0, 12000);
		// Writing right away makes the rolled defaults persist.
		store();
	}

	private static int weighted(ThreadLocalRandom random) {
		// Subtracts each weight until the value drops below zero. For example, 20 gives 20-8=12,
		// then 12-11=1, then 1-10=-9, so it returns index 2.
		var value = random.nextDouble(59.05);
		for (var index = 0; index < WEIGHTS.length; index++)
			if ((value -= WEIGHTS[index]) < 0)
				return index;
		// Falls back to the first skin if the loop never goes below zero.
		return 0;
	}

	/**
	 * Writes only the fields that belong to this kind.
	 */
	void store() {
		var container = brain.mob.getPersistentDataContainer();
		if (snapper) {
			container.set(MOSS, PersistentDataType.INTEGER, moss);
			container.set(MOSS_TICKS, PersistentDataType.INTEGER, mossTicks);
		} else
			container.set(SKIN, PersistentDataType.INTEGER, skin);
	}

	String variant() {
		if (snapper)
			return moss == 0 ? "alligator_snapping_turtle" : "alligator_snapping_turtle_moss_" + Math.min(7, moss);
		var custom = brain.mob.customName();
		// Any custom name containing "koopa" shows the koopa skin without changing the stored
		// skin.
		return custom != null && PlainTextComponentSerializer.plainText().serialize(custom).toLowerCase(Locale.ROOT).contains("koopa")
			? SKINS[3] : SKINS[skin];
	}

	String status() {
		if (snapper)
			return (windup > 0 ? "бросок" : target != null ? "охотится" : waiting() ? "засада" : brain.mob.isInWater() ? "на дне" : "на берегу")
				+ "; мох=" + moss;
		return (spin > 0 ? "крутит панцирь" : retreat > 0 ? "прячется в панцирь" : brain.mob.isInWater() ? "плывёт" : "на берегу")
			+ "; окрас=" + variant();
	}

	float swim() {
		return swim;
	}

	float open() {
		return open;
	}

	float lunge() {
		// windup counts down from 7. So 7-windup, capped at 5, times 0.2 goes from 0 at windup 7
		// up to 1.0 at windup 2 and 1.
		return windup > 0 ? Math.min(5, 7 - windup) * 0.2F : 0;
	}

	float retract() {
		return retract;
	}

	float spinYaw() {
		return visualSpin;
	}

	private boolean waiting() {
		// The ambush state: in water, with no idle timer running and no target.
		return snapper && brain.mob.isInWater() && idleUntil <= 0 && target == null;
	}

	boolean drives() {
		// True whenever this class, not the shared walking logic, steers the mob.
		return brain.mob.isInWater() || retreat > 0 || spin > 0 || target != null || travel != null;
	}

	/**
	 * A snapper strikes back with a 65-tick pursuit. A terrapin on land hides for at least 48
	 * ticks unless it is already spinning.
	 */
	void hurt(LivingEntity attacker) {
		if (snapper) {
			if (canHunt(attacker)) {
				target = attacker;
				pursuit = 65;
			}
		} else if (!brain.mob.isInWater() && spin == 0)
			retreat = Math.max(retreat, 48);
	}

	private boolean canHunt(LivingEntity entity) {
		// A null or invalid entity fails here. Other snappers (or their parts), armor stands, and
		// players outside survival or adventure are never hunted.
		return entity != null && entity != brain.mob && entity.isValid() && !entity.isDead() && entity.getWorld() == brain.mob.getWorld()
			&& !(entity instanceof ArmorStand) && brain.owner.speciesOrPart(entity) != Species.ALLIGATOR_SNAPPING_TURTLE
			&& (!(entity instanceof Player player) || player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE);
	}

	boolean interact(Player player, EquipmentSlot hand, ItemStack held) {
		// Returning false leaves the click to other handling. Items with a custom id are ignored.
		if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR || brain.owner.items.id(held) != null)
			return false;
		if (!snapper) {
			if (held.getType() == Material.WATER_BUCKET && brain.mob.isInWater())
				return AmphibianBucket.capture(brain, player, hand, held, BUCKET,
					disguised -> disguised.set(SKIN, PersistentDataType.INTEGER, skin));
			return false;
		}
		if (held.getType() != Material.SHEARS || moss <= 0)
			return false;
		// The chance of a spiked scute is moss*0.05: 50% at moss 10 and 10% at moss 2.
		var drop = ThreadLocalRandom.current().nextFloat() < moss * 0.05F
			? brain.owner.items.make("spiked_scute") : ItemStack.of(Material.SEAGRASS);
		List<ItemStack> items = new ArrayList<>();
		items.add(drop);
		var event = new PlayerShearEntityEvent(player, brain.mob, held, hand, items);
		// After listeners run, this checks again that there is moss, the mob is valid and the
		// shears are still in hand. It returns true even when cancelled, so the click is used up.
		if (!event.callEvent() || moss <= 0 || !brain.mob.isValid() || !held.equals(player.getInventory().getItem(hand)))
			return true;
		moss = 0;
		store();
		var location = brain.mob.getLocation().add(0, 0.25, 0);
		for (var item : event.getDrops())
			if (!item.isEmpty())
				location.getWorld().dropItemNaturally(location, item);
		location.getWorld().playSound(location, Sound.ENTITY_SHEEP_SHEAR, 1, 1);
		if (player.getGameMode() != GameMode.CREATIVE)
			player.getInventory().setItem(hand, held.damage(1, player));
		player.swingHand(hand);
		return true;
	}

	void tick(Location live) {
		var wet = brain.mob.isInWater();
		// The swim blend updates before the early return, so exhibits and mobs without AI still
		// animate.
		swim = Math.clamp(swim + (wet ? 0.2F : -0.2F), 0, 1);
		if (brain.exhibit() || !brain.mob.hasAI() || brain.mob.isLeashed())
			return;
		if (wet)
			wetTicks = Math.min(1200, wetTicks + 1);
		else
			wetTicks = Math.max(-1200, wetTicks - 1);
		if (snapper) {
			if (wet) {
				// A snapper in water never runs out of air.
				brain.mob.setRemainingAir(brain.mob.getMaximumAir());
				// Every 12000 ticks in water adds one moss level, up to 10.
				if (++mossTicks >= 12000) {
					mossTicks = 0;
					moss = Math.min(10, moss + 1);
					store();
				}
			}
			// Saving every 40 ticks keeps mossTicks progress across unloads.
			if (brain.ticks % 40 == 0)
				store();
			if (brain.ticks % 700 == 0 && ThreadLocalRandom.current().nextBoolean())
				AnimalBrain.play(live, "alexsmobs:alligator_snapping_turtle_idle", 0.7F);
			hunt(live);
			// While a target exists, hunt() has already handled movement.
			if (target != null)
				return;
			if (waiting()) {
				brain.halt();
				// While waiting, it damps velocity to 36% and sinks slowly.
				brain.mob.setVelocity(brain.mob.getVelocity().multiply(0.36).add(new Vector(0, -0.025, 0)));
				// Every 1500 ticks, idleUntil=125 pauses the ambush so the snapper wanders until
				// hunt counts it back to zero.
				if (brain.ticks % 1500 == 0)
					idleUntil = 125;
				travel = null;
				return;
			}
		} else {
			// retract moves 0.22 per tick toward 1 while hiding or spinning, and toward 0
			// otherwise.
			retract = Math.clamp(retract + ((spin > 0 || retreat > 0) ? 0.22F : -0.22F), 0, 1);
			if (spin > 0) {
				roll(live);
				return;
			}
			if (retreat > 0) {
				retreat--;
				brain.halt();
			}
			if (!wet) {
				// On land, stomp is checked first, and the terrapin stays still while retreating.
				if (stomp(live))
					return;
				if (retreat > 0)
					return;
			} else if (!WaterHabitat.water(brain.mob.getEyeLocation().getBlock()))
				brain.mob.setRemainingAir(4800);
		}
		// A snapper on land always heads for water. A terrapin does so only after being dry for
		// over 1000 ticks.
		if (wet)
			paddle(live);
		else if (snapper || wetTicks < -1000)
			walkToWater(live);
		else
			travel = null;
	}

	private void hunt(Location live) {
		if (idleUntil > 0)
			idleUntil--;
		if (cooldown > 0)
			cooldown--;
		// Drops the target if it becomes invalid, the pursuit runs out, or it is more than 10
		// blocks away (100 squared).
		if (!canHunt(target) || --pursuit <= 0 || live.distanceSquared(target.getLocation()) > 100) {
			target = null;
			windup = 0;
		}
		// New targets must be inside a small 1.25 by 1.8 box and in line of sight.
		if (target == null && cooldown == 0)
			for (var candidate : live.getWorld().getNearbyLivingEntities(live, 1.25, 1.8, 1.25))
				if (canHunt(candidate) && brain.mob.hasLineOfSight(candidate)) {
					target = candidate;
					pursuit = 60;
					break;
				}
		// The jaw opens while waiting, or while tracking before a lunge.
		open = Math.clamp(open + ((waiting() || (target != null && windup == 0)) ? 0.2F : -0.22F), 0, 1);
		if (target == null)
			return;
		travel = null;
		var endpoint = target.getLocation();
		var away = endpoint.toVector().subtract(live.toVector());
		var squared = away.lengthSquared();
		if (windup > 0) {
			brain.halt();
			turn(away);
			// The bite lands on the fifth lunge tick (windup 2) if the target is within 2.3
			// blocks: 4 damage from an adult, 1 from a baby.
			if (--windup == 2 && squared < 2.3 * 2.3 && canHunt(target) && brain.mob.hasLineOfSight(target))
				target.damage(brain.mob.isAdult() ? 4 : 1, brain.mob);
			if (windup == 0)
				cooldown = 15;
		} else if (squared < 2.3 * 2.3 && brain.mob.hasLineOfSight(target)) {
			brain.halt();
			turn(away);
			// A lunge needs the jaw fully open. Opening at 0.2 per tick takes five ticks from
			// closed.
			if (open >= 0.98F && cooldown == 0)
				windup = 7;
		} else if (brain.mob.isInWater())
			propel(live, endpoint, 0.11);
		else if (brain.ticks % 6 == 0)
			brain.move(endpoint, 1.3);
	}

	private void turn(Vector vector) {
		// Skips nearly vertical vectors, whose yaw is undefined. A vector along +Z gives yaw 0,
		// and one along +X gives -90.
		if (vector.getX() * vector.getX() + vector.getZ() * vector.getZ() > 0.002) {
			var yaw = (float) Math.toDegrees(Math.atan2(-vector.getX(), vector.getZ()));
			brain.mob.setRotation(yaw, 0);
			brain.mob.setBodyYaw(yaw);
		}
	}

	private void paddle(Location live) {
		// A terrapin low on air swims toward a surface block found within 16.
		if (!snapper && brain.mob.getRemainingAir() < 800) {
			var air = WaterHabitat.surface(live, 16);
			if (air != null) {
				propel(live, air.getLocation().add(0.5, 0.01, 0.5), 0.14);
				return;
			}
		}
		// A new goal is picked every 55 ticks, on arrival, or when the goal stops being water.
		if (travel == null || brain.ticks % 55 == 0 || live.distanceSquared(travel) < 0.7 || !WaterHabitat.water(travel.getBlock())) {
			travel = null;
			var random = ThreadLocalRandom.current();
			for (var index = 0; index < 9; index++) {
				// Tries 9 spots within ±6 horizontally and ±1 vertically. Snapper goals drop to
				// the bottom within 8 blocks.
				var spot = live.clone().add(random.nextInt(-6, 7), random.nextInt(-1, 2), random.nextInt(-6, 7));
				if (!WaterHabitat.loaded(spot.getWorld(), spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()))
					continue;
				var goal = snapper ? WaterHabitat.bottom(spot, 8) : spot;
				if (goal != null && WaterHabitat.water(goal.getBlock()) && WaterHabitat.waterPath(live, goal)) {
					travel = goal;
					break;
				}
			}
		}
		if (travel != null)
			propel(live, travel, snapper ? 0.092 : 0.12);
	}

	private void propel(Location from, Location to, double speed) {
		brain.halt();
		var vector = to.toVector().subtract(from.toVector());
		var distance = vector.length();
		// Stops when nearly there or when a block lies within 0.65 ahead.
		if (distance < 0.07
			|| from.getWorld().rayTraceBlocks(from.clone().add(0, 0.15, 0), vector, Math.min(0.65, distance), FluidCollisionMode.NEVER, true) != null)
			return;
		turn(vector);
		// Keeps 44% of the old velocity, adds the unit direction scaled by speed*0.65 (0.078 at
		// speed 0.12), and lifts slightly.
		brain.mob.setVelocity(brain.mob.getVelocity().multiply(0.44).add(vector.multiply(speed * 0.65 / distance)).add(new Vector(0, 0.02, 0)));
	}

	private void walkToWater(Location live) {
		if (travel != null && !WaterHabitat.water(travel.getBlock()))
			travel = null;
		// Every 38 ticks, tries 32 spots within ±10 horizontally and ±2 vertically. A failed move
		// on the 13-tick step clears the goal.
		if (brain.ticks % 38 == 0 && travel == null) {
			var random = ThreadLocalRandom.current();
			for (var index = 0; index < 32; index++) {
				var spot = live.clone().add(random.nextInt(-10, 11), random.nextInt(-2, 3), random.nextInt(-10, 11));
				if (WaterHabitat.loaded(spot.getWorld(), spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()) && WaterHabitat.water(spot.getBlock())) {
					travel = spot;
					break;
				}
			}
		}
		if (travel != null && brain.ticks % 13 == 0 && !brain.move(travel, 1.15))
			travel = null;
	}

	private boolean stomp(Location live) {
		// Only counts airborne, non-flying players whose Y is above the turtle's eyes, inside a
		// box raised by 0.2.
		for (var touching : live.getWorld().getNearbyEntities(brain.mob.getBoundingBox().expand(0, 0.2, 0), entity -> entity instanceof Player)) {
			var player = (Player) touching;
			if (player.getGameMode() == GameMode.SPECTATOR || player.isOnGround() || player.isFlying() || player.getY() <= brain.mob.getEyeLocation().getY())
				continue;
			brain.halt();
			// The first landing starts a 40..79-tick hide. Landing again while hiding starts a
			// spin.
			if (retreat == 0) {
				retreat = ThreadLocalRandom.current().nextInt(40, 80);
				return true;
			}
			// Rolls the way the player faces, flattened to the ground, using +Z when looking
			// straight down, at 0.37 per tick.
			roll = player.getLocation().getDirection().setY(0);
			if (roll.lengthSquared() < 0.01)
				roll.setZ(1);
			roll.normalize().multiply(0.37);
			rider = player.getUniqueId();
			struck.clear();
			spin = ThreadLocalRandom.current().nextInt(100, 200);
			spinAge = 0;
			rebound = 0;
			return true;
		}
		return false;
	}

	private void roll(Location live) {
		brain.halt();
		spinAge++;
		// The shell visually turns 38 degrees per tick.
		visualSpin = (visualSpin + 38) % 360;
		if (rebound > 0)
			rebound--;
		// Hitting a wall first reverses the roll and opens a 10-tick rebound window. A hit inside
		// that window cuts 25 ticks off the spin.
		if (live.getWorld().rayTraceBlocks(live.clone().add(0, 0.22, 0), roll, 0.58, FluidCollisionMode.NEVER, true) != null) {
			if (rebound > 0)
				spin -= 25;
			else {
				roll.multiply(-1);
				rebound = 10;
			}
		}
		// Keeps vertical velocity so gravity still applies.
		brain.mob.setVelocity(roll.clone().setY(brain.mob.getVelocity().getY()));
		// Only adults deal damage, and only after 5 ticks. The rider, terrapins, armor stands and
		// creative or spectator players are skipped.
		if (spinAge > 5 && brain.mob.isAdult())
			for (var nearby : live.getWorld().getNearbyEntities(brain.mob.getBoundingBox().expand(0.28))) {
				if (!(nearby instanceof LivingEntity living) || nearby == brain.mob || nearby.getUniqueId().equals(rider)
					|| brain.owner.speciesOrPart(nearby) == Species.TERRAPIN || nearby instanceof ArmorStand)
					continue;
				if (nearby instanceof Player player && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR))
					continue;
				if (struck.add(nearby.getUniqueId()))
					living.damage(ThreadLocalRandom.current().nextDouble(4, 8), brain.mob);
			}
		// The spin ends when its timer runs out or on entering water, then 20 ticks of hiding
		// follow.
		if (--spin <= 0 || brain.mob.isInWater()) {
			spin = 0;
			visualSpin = 0;
			retreat = 20;
			struck.clear();
		}
	}
}
