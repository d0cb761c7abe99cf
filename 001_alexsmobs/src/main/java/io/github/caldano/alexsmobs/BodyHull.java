/*
 * Makes animal bodies solid for players. Each body hull is a set of oriented boxes measured in
 * model pixels. Moves are clipped at first contact, teleports into a hull are cancelled, and
 * leaving spectator mode inside one is refused. Hulls come from herd.solidBodies through around,
 * filtered by world and distance. accept runs when an animal's hull changes and pushes overlapping
 * players out through exit, or reverts the animal through reject; tick pushes out any player found
 * inside a body.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class BodyHull implements Listener {
    /** Радиус поиска тел вокруг игрока. */
    private static final double RANGE = 18;
    /**
     * Gap in blocks left between a stopped player and the body.
     */
    private static final double EPS = 0.022;
    /**
     * Escape distances, nearest first, so exit returns the closest free spot it finds.
     */
    private static final double[] STEPS = {
        0.29, 0.48, 0.7, 0.95, 1.22, 1.52, 1.87, 2.25, 2.8, 3.4, 4.1, 5};

    private final Herd herd;

    BodyHull(Herd herd) {
        this.herd = herd;
    }

    record Size(double x, double y, double z) {
        static Size from(Player player) {
            BoundingBox box = player.getBoundingBox();
            // Half extents of the player box; the half height y is added to the feet position to
            // get the box centre.
            return new Size(box.getWidthX() * .5, box.getHeight() * .5, box.getWidthZ() * .5);
        }
    }

    /// Ячейка корпуса в пикселях модели: обратная матрица и границы min (0..2) и max (3..5).
    record Cell(Matrix4f inverse, float[] extents) {
        /**
         * Gives an approximate signed penetration in blocks. For each local axis, the player's
         * half extents are projected onto that axis (a row of the inverse) to widen the slab, and
         * the smallest slack is scaled from pixels back to blocks by the row length. Positive
         * means overlap and negative a gap; the 0.014 pixel shrink lets boxes that only touch
         * count as outside.
         */
        double depth(Size size, double x, double y, double z) {
            Vector3f local = inverse.transformPosition((float) x, (float) (y + size.y), (float) z, new Vector3f()).mul(16f);
            double best = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                double rx = inverse.get(0, axis), ry = inverse.get(1, axis), rz = inverse.get(2, axis);
                double reach = (Math.abs(rx) * size.x + Math.abs(ry) * size.y + Math.abs(rz) * size.z) * 16
                        - .014;
                best = Math.min(best, Math.min(local.get(axis) - extents[axis] + reach,
                        extents[axis + 3] + reach - local.get(axis)) / (16 * Math.sqrt(rx * rx + ry * ry + rz * rz)));
            }
            return best;
        }

        /**
         * Runs a swept slab test in pixels against the cell grown by the projected half extents.
         * It returns the fraction of the move at first entry, 0 when the start is already inside,
         * or infinity when there is no hit. Example: a slab from 4 to 12 with start 0 and delta 16
         * gives t0 0.25 and t1 0.75, so entry is 0.25 if the other axes agree.
         */
        double entry(Size size, double x0, double y0, double z0, double x1, double y1, double z1) {
            Vector3f a = inverse.transformPosition((float) x0, (float) (y0 + size.y), (float) z0, new Vector3f()).mul(16f);
            Vector3f b = inverse.transformPosition((float) x1, (float) (y1 + size.y), (float) z1,
                    new Vector3f()).mul(16f);
            double hx = (Math.abs(inverse.m00()) * size.x + Math.abs(inverse.m10()) * size.y
                    + Math.abs(inverse.m20()) * size.z) * 16;
            double hy = (Math.abs(inverse.m01()) * size.x + Math.abs(inverse.m11()) * size.y
                    + Math.abs(inverse.m21()) * size.z) * 16;
            double hz = (Math.abs(inverse.m02()) * size.x + Math.abs(inverse.m12()) * size.y
                    + Math.abs(inverse.m22()) * size.z) * 16;
            double enter = 0, exit = 1;
            for (int axis = 0; axis < 3; axis++) {
                double p0 = a.get(axis);
                double delta = b.get(axis) - p0;
                double half = axis == 0 ? hx : axis == 1 ? hy : hz;
                double low = extents[axis] - half + .014;
                double high = extents[axis + 3] + half - .014;
                // A slab with no interior after the shrink can never be entered.
                if (low >= high) return Double.POSITIVE_INFINITY;
                // A move parallel to this axis can only hit if the start already lies strictly
                // inside the slab.
                if (Math.abs(delta) < 1.0E-6) {
                    if (p0 <= low || p0 >= high) return Double.POSITIVE_INFINITY;
                    continue;
                }
                double t0 = (low - p0) / delta, t1 = (high - p0) / delta;
                enter = Math.max(enter, Math.min(t0, t1));
                exit = Math.min(exit, Math.max(t0, t1));
                if (exit <= enter) return Double.POSITIVE_INFINITY;
            }
            return enter;
        }
    }

    record Shape(Location at, List<Cell> cells) {
        double entry(Size size, Location from, Location to, boolean moving) {
            // Coordinates are made relative to the hull anchor, which the cell matrices are built
            // against.
            double fx = from.getX() - at.getX(), fy = from.getY() - at.getY(), fz = from.getZ() - at.getZ();
            double best = Double.POSITIVE_INFINITY;
            double tx = to.getX() - at.getX(), ty = to.getY() - at.getY(), tz = to.getZ() - at.getZ();
            for (Cell cell : cells) {
                if (moving) {
                    double before = cell.depth(size, fx, fy, fz);
                    // A player already inside a cell may move out of it: if the penetration
                    // shrinks along the move, that cell is ignored, so the player is not frozen
                    // inside.
                    if (before > 0 && cell.depth(size, tx, ty, tz) < before - 1.0E-5) continue;
                }
                best = Math.min(best, cell.entry(size, fx, fy, fz, tx, ty, tz));
            }
            return best;
        }

        boolean contains(Size size, Location location) {
            // With zero movement, the swept test returns 0 exactly when the point lies strictly
            // inside some cell.
            return location.getWorld() == at.getWorld() && entry(size, location, location, false) == 0;
        }
    }

    private record Correction(Player player, Location destination) {}

    private List<Shape> around(Player player, Location center, double margin) {
        List<Shape> result = new ArrayList<>();
        // The margin (move length, or 5 for escapes) widens the 18-block reach so anchors just
        // beyond it are still tested. The player's own vehicle is left out so a body can be
        // ridden.
        double reach = RANGE + margin;
        for (AnimalBrain brain : herd.solidBodies()) {
            Shape shape = brain.rig.hull();
            if (shape != null && brain.mob.isValid() && !brain.mob.isDead() && player.getVehicle() != brain.mob
                    && shape.at.getWorld() == center.getWorld() && shape.at.distanceSquared(center) <= reach * reach)
                result.add(shape);
        }
        return result;
    }

    private static boolean intersects(Size size, Location center, List<Shape> shapes) {
        for (Shape shape : shapes) if (shape.contains(size, center)) return true;
        return false;
    }

    static boolean physical(Player player) {
        return !player.isDead() && player.getGameMode() != GameMode.SPECTATOR;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom(), to = event.getTo();
        // PlayerTeleportEvent extends PlayerMoveEvent, so teleports are left to the teleport
        // handler; spectators, dead players and cross-world moves are not clipped.
        if (event instanceof PlayerTeleportEvent || !physical(player) || to == null || from.getWorld() != to.getWorld())
            return;
        double distance = from.distance(to);
        if (distance < 1.0E-4) return;
        List<Shape> shapes = around(player, from, distance);
        if (shapes.isEmpty()) return;
        Size size = Size.from(player);
        double fraction = Double.POSITIVE_INFINITY;
        for (Shape shape : shapes) {
            fraction = Math.min(fraction, shape.entry(size, from, to, true));
        }
        // A fraction above 1, infinity included, means no body is reached on this move.
        if (fraction > 1) return;
        // Stops EPS short of contact: a 0.5 block move hitting at 0.6 gives a factor of 0.6 −
        // 0.044 = 0.556, so the player moves 0.278 blocks, and the factor never drops below 0. Yaw
        // and pitch come from the target, so looking around still works.
        Location corrected = from.clone().add(to.toVector().subtract(from.toVector())
                .multiply(Math.max(0, fraction - EPS / distance)));
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        if (!physical(player) || to == null) return;
        // This handler also sees this class's own push-out teleports, whose destinations exit
        // picks outside every hull.
        if (intersects(Size.from(player), to, around(player, to, 0))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void leaveNoClip(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        Location center = player.getLocation();
        // Only a switch out of spectator is checked, using a fixed 0.6 by 1.8 standing box,
        // because spectators are never clipped and may be inside a body.
        if (player.getGameMode() != GameMode.SPECTATOR || event.getNewGameMode() == GameMode.SPECTATOR) return;
        if (intersects(new Size(.3, .9, .3), center, around(player, center, 0))) {
            event.setCancelled(true);
            player.sendActionBar(Component.text(
                    "Выйдите из корпуса животного перед сменой режима"));
        }
    }

    /// Выталкивает игроков из нового корпуса; если это невозможно, откатывает зверя к прежнему корпусу.
    boolean accept(AnimalBrain candidate, Shape newHull, Shape oldHull) {
        // An empty new hull cannot contain anyone.
        if (newHull.cells.isEmpty()) return true;
        // All escapes are found before anyone moves, so a player with no way out rejects the
        // change first. A refused teleport in the second loop still rejects, though earlier
        // players have already moved.
        List<Correction> corrections = null;
        for (Player player : newHull.at.getWorld().getPlayers()) {
            if (!physical(player) || player.getVehicle() == candidate.mob) continue;
            Location pose = player.getLocation();
            if (pose.distanceSquared(newHull.at) > RANGE * RANGE) continue; // дальше 18 блоков.
            Size size = Size.from(player);
            if (!newHull.contains(size, pose)) continue;
            // A player inside the new hull who rides another vehicle is not moved, so the change
            // is rejected.
            if (player.isInsideVehicle()) return reject(candidate, oldHull);
            List<Shape> obstacles = around(player, pose, 5);
            // The new hull is added so both the escape path and the destination avoid it.
            obstacles.add(newHull);
            Location escape = exit(player, pose, size, obstacles);
            if (escape == null) return reject(candidate, oldHull);
            if (corrections == null) corrections = new ArrayList<>();
            corrections.add(new Correction(player, escape));
        }
        if (corrections != null) for (Correction correction : corrections) {
            if (!correction.player.teleport(correction.destination, PlayerTeleportEvent.TeleportCause.PLUGIN))
                return reject(candidate, oldHull);
            // Velocity is cleared so the player keeps no momentum back into the body.
            correction.player.setVelocity(new Vector());
        }
        return true;
    }

    /**
     * Stops the animal and sends it back to its old hull anchor, keeping passengers, only if that
     * spot is in the same world, loaded across half the mob's width plus 0.02, and free of block
     * collisions. It always returns false, so callers can return its result directly.
     */
    private static boolean reject(AnimalBrain candidate, Shape oldHull) {
        candidate.halt();
        candidate.mob.setVelocity(new Vector());
        if (oldHull != null && oldHull.at.getWorld() == candidate.mob.getWorld()
                && EndFlight.loaded(oldHull.at, candidate.mob.getWidth() * .5 + .02)
                && !candidate.mob.collidesAt(oldHull.at)) {
            candidate.mob.teleport(oldHull.at, PlayerTeleportEvent.TeleportCause.PLUGIN,
                    TeleportFlag.EntityState.RETAIN_PASSENGERS);
            candidate.mob.setBodyYaw(oldHull.at.getYaw());
        }
        return false;
    }

    /// Выталкивает игроков, оказавшихся внутри тел, в ближайшую свободную точку.
    void tick(Iterable<? extends Player> players) {
        // Skips all work when no body is solid; players in vehicles are left alone.
        if (herd.solidBodies().isEmpty()) return;
        for (Player player : players) {
            if (!physical(player) || player.isInsideVehicle()) continue;
            Location center = player.getLocation();
            Size size = Size.from(player);
            List<Shape> shapes = around(player, center, 5);
            if (!intersects(size, center, shapes)) continue;
            Location escape = exit(player, center, size, shapes);
            if (escape != null && player.teleport(escape, PlayerTeleportEvent.TeleportCause.PLUGIN))
                player.setVelocity(new Vector());
        }
    }

    private static boolean hazardous(Material material) {
        return material == Material.LAVA || material == Material.FIRE
                || material == Material.SOUL_FIRE || material == Material.POWDER_SNOW
                || material == Material.MAGMA_BLOCK;
    }

    /**
     * Searches outward for a free spot. Each STEPS distance is tried in 8 horizontal directions 45
     * degrees apart, starting along +x, and in water also straight up and down. A spot must be
     * within world height, loaded, outside every hull, in the same water state as the start, and
     * clear of hazards at feet and head. On land, a grounded player also needs a solid block 0.11
     * below. If no step up to 5 blocks works, the result is null.
     */
    private static Location exit(Player player, Location center, Size size, List<Shape> shapes) {
        World world = center.getWorld();
        boolean water = WaterHabitat.water(center.getBlock());
        // The loaded check covers the larger horizontal half width plus 0.02.
        double margin = Math.max(size.x, size.z) + .02;
        BoundingBox playerBox = player.getBoundingBox();
        for (double step : STEPS) {
            for (int direction = 0; direction < (water ? 10 : 8); direction++) {
                double angle = direction * Math.PI / 4;
                Vector move = direction < 8 ? new Vector(Math.cos(angle) * step, 0.0, Math.sin(angle) * step)
                        : new Vector(0.0, direction == 8 ? step : -step, 0.0);
                Location destination = center.clone().add(move);
                if (destination.getY() < world.getMinHeight() + .1
                        || destination.getY() + size.y * 2 >= world.getMaxHeight()
                        || !EndFlight.loaded(destination, margin)
                        || intersects(size, destination, shapes)) continue;
                Block feet = destination.getBlock();
                if (water != WaterHabitat.water(feet) || hazardous(feet.getType())
                        || hazardous(destination.clone().add(0.0, size.y * 2 - .03, 0.0).getBlock().getType()))
                    continue;
                if (!water && player.isOnGround()) {
                    Block support = destination.clone().subtract(.0, .11, .0).getBlock();
                    if (!support.getType().isSolid()) continue;
                }
                // The path is sampled at most 0.18 blocks apart, so a step of 0.95 gives 6
                // samples. Each sample must avoid block collisions, hazards and any hull the
                // player was not already inside, so the push cannot pass through walls or another
                // body.
                boolean clear = true;
                int samples = (int) Math.ceil(step / .18);
                for (int sample = 1; sample <= samples; sample++) {
                    Vector partial = move.clone().multiply(sample / (double) samples);
                    Location travel = center.clone().add(partial);
                    if (!EndFlight.loaded(travel, margin) || player.wouldCollideUsing(playerBox.clone().shift(partial))
                            || hazardous(travel.getBlock().getType())) {
                        clear = false;
                        break;
                    }
                    for (Shape shape : shapes) {
                        if (!shape.contains(size, center) && shape.contains(size, travel)) {
                            clear = false;
                            break;
                        }
                    }
                    if (!clear) break;
                }
                if (clear) return destination;
            }
        }
        return null;
    }
}
