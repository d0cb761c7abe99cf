/*
 * Runs a centipede mob with a body of 5 to 8 trailing segments, each with a drawn model and a
 * hitbox entity, and chooses between hunting prey and creeping toward darker ground. tick turns
 * the body toward the mob's yaw, records that heading into a 64-slot ring and lays each segment
 * along the trail the head left. drive picks, chases and bites a target, or starts a walk away
 * from light. close tears down every segment. The segment count is stored on the mob, so the body
 * keeps its length when the mob is loaded again.
 */
package io.github.caldano.alexsmobs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Cat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Centipede {
	private static final NamespacedKey LENGTH = Items.key("centipede_segments");
	/**
	 * MIN and MAX are inclusive bounds on the segment count. A segment's box is its hitbox entity,
	 * and its pitch is in radians.
	 */
	private static final int MIN = 5, MAX = 8; private static final class Segment { final Rig.Instance view; final boolean tail; Cat box; float pitch; Segment(Rig.Instance view, boolean tail) { this.view = view; this.tail = tail; } }

	/**
	 * headings is a ring of past yaws, and headAt is its newest slot. The last possible segment
	 * reads 4 + 4·7 = 32 slots back, which fits inside 64.
	 */
	private final AnimalBrain brain; private final Segment[] segments; private final float[] headings = new float[64];
	private int headAt, nextScan, nextBite, biteUntil, revengeUntil, nextShade;
	private float yaw; private double steps; private Location last; private LivingEntity target; private boolean fleeingLight;

	Centipede(AnimalBrain brain) {
		this.brain = brain;
		PersistentDataContainer data = brain.mob.getPersistentDataContainer();
		// A stored count takes priority over a fresh random pick. Clamping repairs a stored value
		// outside 5..8, and writing the value back keeps the count fixed for later loads.
		int length = Math.clamp(data.getOrDefault(LENGTH, PersistentDataType.INTEGER, ThreadLocalRandom.current().nextInt(MIN, MAX + 1)), MIN, MAX);
		data.set(LENGTH, PersistentDataType.INTEGER, length); segments = new Segment[length];
		for (int i = 0; i < length; i++) segments[i] = new Segment(brain.owner.partRig(i == length - 1 ? "centipede_tail" : "centipede_body").new Instance(), i == length - 1);
		reset(brain.mob.getLocation());
	}

	private void reset(Location at) {
		// Filling every slot with the current yaw starts the body straight behind the head rather
		// than bent along stale headings.
		yaw = brain.mob.getBodyYaw(); Arrays.fill(headings, yaw); headAt = 0;
		for (Segment segment : segments) segment.pitch = 0F;
		last = at.clone();
	}

	float bodyYaw() { return yaw; }
	boolean biting() { return brain.ticks < biteUntil; }
	String status() { return (biting() ? "кусает" : target != null ? "преследует" : fleeingLight ? "ищет темноту" : "спокойна") + "; сегментов=" + segments.length; }

	void tick(Location at, double moved, boolean ground) {
		// A world change or a jump of more than 3 blocks (squared distance above 9) counts as a
		// teleport and restarts the trail.
		if (at.getWorld() != last.getWorld() || at.distanceSquared(last) > 9) reset(at);
		// Поворот тела ограничен 8 градусами за тик.
		yaw += (float) Math.clamp(Math.IEEEremainder(brain.mob.getBodyYaw() - yaw, 360D), -8D, 8D);
		// The ring advances only when the head moved more than 0.035 this tick, so a standing mob
		// does not pull its segments onto itself.
		if (moved > 0.035D) headAt = headAt + 1 & 63;
		headings[headAt] = yaw; last = at.clone();
		// One walk sound plays for each 0.72 blocks walked on the ground.
		if (!brain.exhibit() && brain.mob.isOnGround() && (steps += moved) > 0.72D) { AnimalBrain.play(at, "alexsmobs:centipede_walk", 0.8F); steps = 0D; }
		// Сегменты обновляются через тик.
		if ((brain.ticks & 1) != 0) return;
		Location previous = at.clone();
		for (int i = 0; i < segments.length; i++) {
			// Segment i reads the heading 4 + 4i slots back, so it turns where the segment ahead
			// turned, and the mask 63 wraps negative indexes. The offset (sin, −cos) places the
			// segment behind the previous point, against that heading.
			Segment segment = segments[i]; float heading = headings[headAt - 4 - (i << 2) & 63]; double angle = Math.toRadians(heading), distance = i == 0 ? 0.925D : 0.975D;
			Location position = previous.clone().add(Math.sin(angle) * distance, 0D, -Math.cos(angle) * distance);
			// In an unloaded chunk this segment and all later ones are torn down, and syncBox
			// builds new boxes once it reaches them again.
			if (!position.getWorld().isChunkLoaded(position.getBlockX() >> 4, position.getBlockZ() >> 4)) { discardFrom(i); return; }
			Location stand = Herd.standPosition(position, 1);
			// The height follows the ground under the point but moves at most 0.42 from the
			// segment ahead. When no stand position is found, the segment keeps the previous
			// height.
			if (stand != null) position.setY(previous.getY() + Math.clamp(stand.getY() - previous.getY(), -0.42D, 0.42D));
			// Pitch eases toward the slope to the segment ahead by at most 0.18 radians per
			// update.
			float wanted = (float) Math.atan2(previous.getY() - position.getY(), distance); segment.pitch += Math.clamp(wanted - segment.pitch, -0.18F, 0.18F);
			syncBox(segment, position, heading);
			if (ground) segment.view.drawPart(brain, position.clone(), heading, segment.pitch, i, segment.tail);
			else if (segment.view.drawn()) segment.view.close();
			previous = position;
		}
	}

	private void syncBox(Segment segment, Location at, float heading) {
		// A box that ended up in another world, or that is no longer valid, is removed, and the
		// next line makes a replacement.
		if (segment.box != null && (segment.box.getWorld() != at.getWorld() || !segment.box.isValid())) { brain.owner.removePart(segment.box); segment.box = null; }
		at.setYaw(heading); at.setPitch(0F);
		if (segment.box == null) segment.box = brain.owner.partAt(brain, at);
		else {
			// The box is teleported only if it is off by more than 0.01 block.
			if (segment.box.getLocation().distanceSquared(at) > 0.0001D) segment.box.teleport(at);
			// The box mirrors the mob's health, but only while that health is above 0.
			if (segment.box.getHealth() != brain.mob.getHealth() && brain.mob.getHealth() > 0D) segment.box.setHealth(brain.mob.getHealth());
		}
	}

	private void discardFrom(int first) {
		for (int i = first; i < segments.length; i++) { Segment segment = segments[i]; segment.view.close(); if (segment.box != null) { brain.owner.removePart(segment.box); segment.box = null; } }
	}

	void close() { discardFrom(0); }
	/**
	 * An attacker other than the mob or one of its own parts becomes the target for 300 ticks.
	 */
	void revenge(LivingEntity attacker) { if (attacker != brain.mob && !brain.owner.part(attacker)) { target = attacker; revengeUntil = brain.ticks + 300; } }

	private boolean valid(LivingEntity candidate, Location base) {
		// 1024 is 32 blocks squared. Parts of any animal and animals on exhibit are never prey.
		if (candidate == null || candidate == brain.mob || !candidate.isValid() || candidate.isDead() || candidate.getWorld() != base.getWorld() || candidate.getLocation().distanceSquared(base) > 1024D || brain.owner.part(candidate) || brain.owner.brain(candidate) != null && brain.owner.brain(candidate).exhibit()) return false;
		// Only survival and adventure players are prey. The pheromones effect protects a player
		// except during the revenge window.
		if (candidate instanceof Player player) return (player.getGameMode() == GameMode.ADVENTURE || player.getGameMode() == GameMode.SURVIVAL) && (brain.ticks < revengeUntil || !brain.owner.effects().has(player, FieldEffects.Effect.PHEROMONES));
		return true;
	}

	boolean drive(Location at) {
		if (at.getWorld().getDifficulty() == Difficulty.PEACEFUL) { target = null; return false; }
		if (!valid(target, at)) { target = null; revengeUntil = 0; }
		// A scan runs every 15 ticks and takes the nearest player, villager or cockroach inside a
		// 20×9×20 half-extent box that passes valid and is in sight.
		if (target == null && brain.ticks >= nextScan) { nextScan = brain.ticks + 15;
			target = at.getWorld().getNearbyLivingEntities(at, 20D, 9D, 20D, entity -> (entity instanceof Player || entity instanceof AbstractVillager || brain.owner.species(entity) == Species.COCKROACH) && valid(entity, at) && brain.mob.hasLineOfSight(entity)).stream().min(Comparator.comparingDouble(entity -> at.distanceSquared(entity.getLocation()))).orElse(null);
		}
		if (target != null) {
			fleeingLight = false; brain.mob.lookAt(target, 30F, 15F);
			// 3.15 squared is about 1.77 blocks of reach.
			if (at.distanceSquared(target.getLocation()) < 3.15D && brain.mob.hasLineOfSight(target)) {
				brain.halt();
				// before counts absorption too, so a hit soaked only by absorption still counts as
				// landed.
				if (brain.ticks >= nextBite) { nextBite = brain.ticks + 20; double before = target.getHealth() + target.getAbsorptionAmount(); target.damage(8D, brain.mob);
					// Poison follows only a hit that landed. EASY falls to the default of 60
					// ticks, and PEACEFUL has already returned earlier.
					if (target.isDead() || target.getHealth() + target.getAbsorptionAmount() < before) { int duration; switch (at.getWorld().getDifficulty()) {
						case NORMAL: duration = 200; break;
						case HARD: duration = 400; break;
						default: duration = 60;
					} if (!target.isDead()) target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, duration, 1)); biteUntil = brain.ticks + 6; AnimalBrain.play(at, "alexsmobs:centipede_attack", 1F); } }
			} else if (!brain.move(target.getLocation(), 1.4D) && brain.ticks >= revengeUntil) target = null;
			return true;
		}
		if (fleeingLight && brain.mob.getPathfinder().hasPath()) return true; fleeingLight = false;
		// Every 20 ticks at light level 6 or more, up to 10 random spots within 8 blocks are
		// tried. A spot must be at least 3 light levels darker and reachable by a path.
		if (brain.ticks >= nextShade && at.getBlock().getLightLevel() >= 6) { nextShade = brain.ticks + 20; ThreadLocalRandom random = ThreadLocalRandom.current();
			for (int attempt = 0; attempt < 10; attempt++) { Location spot = Herd.standPosition(at.clone().add(random.nextInt(-8, 9), 0D, random.nextInt(-8, 9)), 4); if (spot != null && spot.getBlock().getLightLevel() < at.getBlock().getLightLevel() - 2 && brain.move(spot, 1D)) { fleeingLight = true; break; } }
			// Returns true only when a darker spot was found and the walk toward it started.
			return fleeingLight;
		}
		return false;
	}
}
