/*
 * Lets players wearing centipede leggings cling to walls and climb them. tick advances a counter
 * and checks each player given. Pushing toward a solid side face turns gravity off, using both the
 * entity flag and a zeroing attribute modifier, and sends an upward velocity. Crouching holds the
 * player in place, and anything else releases them. Grips live in a map keyed by UUID. A marker in
 * the player's persistent data lets recover and release restore gravity even when the map has no
 * entry.
 */
package io.github.caldano.alexsmobs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

final class Climbing {
	// Маркер в данных игрока позволяет вернуть гравитацию, если захват не был снят штатно.
	private static final NamespacedKey LEASE = Items.key("climb_gravity_lease");
	/**
	 * MULTIPLY_SCALAR_1 with −1 multiplies the gravity value by 0.
	 */
	private static final AttributeModifier HOLD = new AttributeModifier(Items.key("centipede_grip"), -1D, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
	private static final double RISE = 0.117D;
	/**
	 * RESYNC is the number of ticks between re-sent climbing velocities.
	 */
	private static final int RESYNC = 10;

	private record Face(int x, int z) {
		/**
		 * The dot product of the movement direction with the face's outward direction; 1 means
		 * pushing straight into that side.
		 */
		double pressure(double forwardX, double forwardZ) { return forwardX * x + forwardZ * z; }
		BoundingBox probe(BoundingBox box, double depth) { return box.clone().shift(x * depth, 0D, z * depth); }
	}

	private static final Face[] FACES = {new Face(-1, 0), new Face(1, 0), new Face(0, -1), new Face(0, 1)};

	/**
	 * face is the wall being held, crouch is the crouch state last applied, and sent is the tick
	 * of the last velocity sent.
	 */
	private static final class Grip { Face face; boolean crouch; int sent; }

	private final Map<UUID, Grip> grips = new HashMap<>();
	private final Items items;
	private int tick;

	Climbing(Items items) { this.items = items; }

	void tick(Iterable<? extends Player> players) {
		tick++;
		for (Player player : players) climb(player);
	}

	private void climb(Player player) {
		UUID id = player.getUniqueId();
		Grip grip = grips.get(id);
		if (player.isDead() || player.isFlying() || player.isGliding() || player.isSwimming() || player.isInWater() || player.isInLava() || player.isInsideVehicle() || player.getGameMode() == GameMode.SPECTATOR || !"centipede_leggings".equals(items.id(player.getInventory().getLeggings()))) {
			// Falling is handed back only when the player is not dead, flying, gliding or riding.
			if (grip != null) release(player, !player.isDead() && !player.isFlying() && !player.isGliding() && !player.isInsideVehicle());
			return;
		}
		Input input = player.getCurrentInput();
		double forward = (input.isForward() ? 1D : 0D) - (input.isBackward() ? 1D : 0D);
		double strafe = (input.isLeft() ? 1D : 0D) - (input.isRight() ? 1D : 0D);
		boolean crouch = input.isSneak();
		boolean moving = forward != 0D || strafe != 0D;
		// Standing still without crouching lets go. Crouching only keeps a grip the player already
		// has; it cannot start one.
		if (!moving && (!crouch || grip == null)) { if (grip != null) release(player, true); return; }
		AttributeInstance gravity = player.getAttribute(Attribute.GRAVITY);
		// A climb never starts while gravity is already off or the grip modifier is already
		// present.
		if (gravity == null || grip == null && (!player.hasGravity() || gravity.getModifier(HOLD.getKey()) != null)) return;
		// Гравитацию включили извне — захват снимается.
		if (grip != null && player.hasGravity()) { release(player, false); return; }
		Location at = player.getLocation(); BoundingBox local = player.getBoundingBox();
		double yaw = Math.toRadians(at.getYaw()), length = moving ? Math.hypot(forward, strafe) : 1D;
		// The input is rotated by yaw and then normalized. At yaw 0 with only forward pressed, the
		// result is (0, 1), and face (0,1) scores 1. Diagonal input is divided by √2.
		double worldX = (Math.cos(yaw) * strafe - Math.sin(yaw) * forward) / length;
		double worldZ = (Math.sin(yaw) * strafe + Math.cos(yaw) * forward) / length;
		// The player's box is inset 0.003 on each side and covers from 0.063 above the feet up to
		// 1.2 blocks, or the height minus 0.055 if that is lower.
		BoundingBox feet = new BoundingBox(local.getMinX() + 0.003D, at.getY() + 0.063D, local.getMinZ() + 0.003D, local.getMaxX() - 0.003D, at.getY() + Math.min(1.2D, local.getHeight() - 0.055D), local.getMaxZ() - 0.003D);
		World world = player.getWorld(); Face face = null;
		// Стену ищем, только если сам контур игрока свободен.
		if (!blocks(world, feet)) {
			// Уже держащийся игрок ищет стену чуть дальше.
			double minimum = 0.14D, start = grip == null ? 0.095D : 0.16D;
			// The face with the highest pressure above 0.14 that has a block within the probe
			// depth wins.
			for (Face wall : FACES) { double score = wall.pressure(worldX, worldZ); if (score > minimum && blocks(world, wall.probe(feet, start))) { minimum = score; face = wall; } }
			// The fallback keeps the held face when the input runs along the wall or is absent. A
			// crouching hold gives a zero vector, so its pressure is 0, which is at least −0.04.
			if (face == null && grip != null && grip.face.pressure(worldX, worldZ) >= -0.04D && blocks(world, grip.face.probe(feet, 0.13D))) face = grip.face;
		}
		// With no wall left, falling is handed back only to a crouching player.
		if (face == null) { if (grip != null) release(player, crouch); return; }
		boolean starting = grip == null;
		// The lease marker is written before gravity is turned off, so recover can undo the
		// change.
		if (starting) { grip = new Grip(); grips.put(id, grip); player.getPersistentDataContainer().set(LEASE, PersistentDataType.BYTE, (byte) 1); player.setGravity(false); gravity.addTransientModifier(HOLD); }
		grip.face = face; player.setFallDistance(0F);
		// Velocity is sent when a climb starts, when crouch changes, and every RESYNC ticks while
		// climbing.
		if (starting || grip.crouch != crouch || !crouch && tick - grip.sent >= RESYNC) {
			player.setVelocity(player.getVelocity().setY(crouch ? 0D : RISE));
			grip.crouch = crouch; grip.sent = tick;
		}
	}

	/**
	 * A lease with no grip in the map means gravity was left off, so release restores it.
	 */
	void recover(Player player) { if (!grips.containsKey(player.getUniqueId()) && player.getPersistentDataContainer().has(LEASE)) release(player, false); }

	void release(Player player, boolean adoptFall) {
		Grip grip = grips.remove(player.getUniqueId());
		PersistentDataContainer data = player.getPersistentDataContainer();
		if (grip == null && !data.has(LEASE)) return;
		player.setGravity(true); data.remove(LEASE);
		AttributeInstance gravity = player.getAttribute(Attribute.GRAVITY);
		if (gravity != null && gravity.getModifier(HOLD.getKey()) != null) gravity.removeModifier(HOLD.getKey());
		// Гасим оставшийся подъём, если игрок лез вверх.
		if (adoptFall && grip != null && !grip.crouch) player.setVelocity(player.getVelocity().setY(0));
	}

	private static boolean blocks(World world, BoundingBox box) {
		// Block columns whose chunk is not loaded count as empty.
		for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
			for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
				if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
				// y starts one block below the box so that collision shapes rising from the block
				// below, such as fences, are checked. The range is kept within world height.
				for (int y = Math.max(world.getMinHeight(), (int) Math.floor(box.getMinY()) - 1); y <= Math.min(world.getMaxHeight() - 1, (int) Math.floor(box.getMaxY())); y++) {
					Block block = world.getBlockAt(x, y, z);
					if (block.getType().isAir() || block.isLiquid()) continue;
					// Collision boxes are relative to the block, so they are shifted to world
					// coordinates before the overlap test.
					for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) if (shape.shift(x, y, z).overlaps(box)) return true;
				}
			}
		return false;
	}
}
