/*
 * Tracks skunk spray decals per air block. Each sprayed cell owns one persistent Marker whose data
 * holds a six-bit mask of sprayed faces and an expiry game time, plus one non-persistent
 * ItemDisplay per drawn face. addFace and takeFace set and clear bits, and load and unload keep
 * the in-memory map in step with markers as they enter and leave the world. Every fifth tick call
 * re-checks all sites, removing expired ones and faces whose support is gone. Markers are saved
 * with the world, and views are redrawn from the mask when a marker loads.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Marker;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

final class SpraySites {
    /**
     * The array order fixes the bit positions: DOWN=1, UP=2, NORTH=4, SOUTH=8, WEST=16, EAST=32.
     * Reordering it would misread masks already stored on markers.
     */
    private static final BlockFace[] FACES = {BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH,
        BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST};
    private static final String TAG = "alexsmobs.skunk_spray";
    private static final NamespacedKey MASK = Items.key("skunk_faces");
    private static final NamespacedKey EXPIRES = Items.key("skunk_expires_at");
    /**
     * A value key of world UUID and block coordinates, so lookups do not depend on Block
     * instances.
     */
    private record Cell(UUID world, int x, int y, int z) {
        static Cell of(Block block) {
            return new Cell(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }
    private record Site(Marker body, Map<BlockFace, ItemDisplay> views) {}
    private final Map<Cell, Site> sites = new HashMap<>();
    private int ticks;

    /**
     * A decal on surface fits when the cell is air, the support's chunk is loaded, and the
     * support's face toward the cell is fully sturdy; e.g. DOWN checks the block below for a
     * sturdy UP face.
     */
    private static boolean fits(Block air, BlockFace surface) {
        var support = air.getRelative(surface);
        return bit(surface) != 0 && air.getType().isAir() && support.getWorld().isChunkLoaded(support.getX() >> 4, support.getZ() >> 4)
            && support.getBlockData().isFaceSturdy(surface.getOppositeFace(), BlockSupport.FULL);
    }

    private static int bit(BlockFace face) {
        // Returns 0 for any face outside the six, which callers treat as a rejection.
        for (int i = 0; i < FACES.length; i++) if (FACES[i] == face) return 1 << i;
        return 0;
    }

    private static int mask(Marker marker) {
        return marker.getPersistentDataContainer().getOrDefault(MASK, PersistentDataType.INTEGER, 0);
    }

    private static long expiry(Marker marker) {
        return marker.getPersistentDataContainer().getOrDefault(EXPIRES, PersistentDataType.LONG, 0L);
    }

    private static boolean expired(Marker marker) {
        // A marker without an expiry reads 0 and so counts as expired.
        return expiry(marker) <= marker.getWorld().getGameTime();
    }

    private static void setMask(Marker marker, int value) {
        marker.getPersistentDataContainer().set(MASK, PersistentDataType.INTEGER, value);
    }

    private static boolean ours(Entity entity) {
        return entity instanceof Marker && entity.getScoreboardTags().contains(TAG)
            && entity.getPersistentDataContainer().has(MASK, PersistentDataType.INTEGER);
    }

    /**
     * outward points from the sprayed block into the air cell, so the decal goes on the cell's
     * opposite face; e.g. spraying the top of a block (UP) sets the DOWN bit of the air above.
     */
    boolean addFace(Block sprayed, BlockFace outward) {
        if (bit(outward) == 0) return false;
        Block air = sprayed.getRelative(outward);
        BlockFace surface = outward.getOppositeFace();
        if (!air.getWorld().isChunkLoaded(air.getX() >> 4, air.getZ() >> 4) || !fits(air, surface)) return false;
        var cell = Cell.of(air);
        var site = sites.get(cell);
        int bit = bit(surface);
        // A tracked site whose marker vanished or expired is discarded, and a fresh one is built
        // below.
        if (site != null && (!site.body().isValid() || expired(site.body()))) {
            remove(site);
            site = null;
        }
        if (site != null) {
            int faces = mask(site.body());
            // Face already sprayed.
            if ((faces & bit) != 0) return false;
            setMask(site.body(), faces | bit);
            draw(site, surface);
            return true;
        }
        // New cells stop at 512 tracked sites, but adding faces to an existing site is still
        // allowed.
        if (sites.size() >= 512) return false;
        // The mask and expiry are written inside the spawn callback, so the marker never exists
        // without them.
        Marker created = air.getWorld().spawn(air.getLocation().add(0.5, 0.5, 0.5), Marker.class, marker -> {
            marker.addScoreboardTag(TAG);
            marker.setPersistent(true);
            setMask(marker, bit);
            // Random lifetime in ticks until the spray fades.
            marker.getPersistentDataContainer().set(EXPIRES, PersistentDataType.LONG,
                air.getWorld().getGameTime() + ThreadLocalRandom.current().nextInt(1900, 3301));
        });
        // load registers the site and draws its face. The result checks the map because load may
        // delete the marker, for example when the cell is no longer air.
        if (!created.isValid()) return false;
        load(created);
        return sites.containsKey(cell);
    }

    boolean takeFace(Block sprayed, BlockFace outward) {
        if (bit(outward) == 0) return false;
        Block air = sprayed.getRelative(outward);
        BlockFace surface = outward.getOppositeFace();
        var site = sites.get(Cell.of(air));
        if (site == null) return false;
        // A vanished or expired tracked marker is stale: forget it.
        if (!site.body().isValid() || expired(site.body())) {
            remove(site);
            return false;
        }
        int faces = mask(site.body());
        int bit = bit(surface);
        if ((faces & bit) == 0 || !fits(air, surface)) return false;
        // Clearing the last face deletes the whole site, marker included.
        if ((faces & ~bit) == 0) remove(site);
        else {
            setMask(site.body(), faces & ~bit);
            erase(site, surface);
        }
        return true;
    }

    private static void draw(Site site, BlockFace surface) {
        if (site.views().containsKey(surface)) return;
        var item = ItemStack.of(Material.PAPER);
        item.editMeta(meta -> meta.setItemModel(Items.key("world/skunk_spray_" + surface.name().toLowerCase(Locale.ROOT))));
        Location location = site.body().getLocation();
        ItemDisplay display = location.getWorld().spawn(location, ItemDisplay.class, view -> {
            view.setItemStack(item);
            view.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Turn the decal 180 degrees about Y.
            view.setTransformation(new Transformation(new Vector3f(),
                new AxisAngle4f((float) Math.PI, 0, 1, 0), new Vector3f(1, 1, 1), new AxisAngle4f()));
            view.setDisplayWidth(1.5f);
            view.setDisplayHeight(1.5f);
            view.setViewRange(0.7f);
            // Views are not saved, because update redraws them from the mask.
            view.setPersistent(false);
            view.addScoreboardTag("alexsmobs.render");
            view.addScoreboardTag("alexsmobs.spray_view");
        });
        site.views().put(surface, display);
    }

    private static void erase(Site site, BlockFace surface) {
        var display = site.views().remove(surface);
        if (display != null) display.remove();
    }

    void load(Entity entity) {
        if (!ours(entity) || !(entity instanceof Marker marker)) return;
        Block block = marker.getLocation().getBlock();
        var cell = Cell.of(block);
        var existing = sites.get(cell);
        // An expired marker, one whose cell stopped being air, or a second marker in an already
        // claimed cell is deleted, so each cell keeps only the first marker loaded.
        if (expired(marker) || !block.getType().isAir() || (existing != null && existing.body() != marker)) {
            marker.remove();
            return;
        }
        if (existing != null) return;
        var site = new Site(marker, new EnumMap<>(BlockFace.class));
        sites.put(cell, site);
        update(site, block);
    }

    void unload(Entity entity) {
        if (!ours(entity)) return;
        var cell = Cell.of(entity.getLocation().getBlock());
        var site = sites.get(cell);
        // Only the marker that owns the cell is forgotten. Its views are removed, but the marker
        // and its data stay in the world.
        if (site == null || site.body() != entity) return;
        sites.remove(cell);
        site.views().values().forEach(Entity::remove);
    }

    private void remove(Site site) {
        // Unloading first drops the map entry and views; the marker itself is then deleted.
        unload(site.body());
        site.body().remove();
    }

    private void update(Site site, Block air) {
        int faces = mask(site.body());
        for (var face : FACES) {
            int bit = bit(face);
            if ((faces & bit) == 0) continue;
            // An unloaded support chunk only hides the decal; the face stays in the mask.
            var support = air.getRelative(face);
            // An unloaded support chunk only hides the decal.
            if (!support.getWorld().isChunkLoaded(support.getX() >> 4, support.getZ() >> 4)) { erase(site, face); continue; }
            if (fits(air, face)) draw(site, face);
            else {
                // A loaded support that is no longer sturdy loses its face for good. The mask is
                // written back only when it changed, and an empty mask removes the site.
                faces &= ~bit;
                erase(site, face);
            }
        }
        if (faces == 0) remove(site);
        else if (faces != mask(site.body())) setMask(site.body(), faces);
    }

    void tick() {
        if (++ticks % 5 != 0) return;
        // Iterates over a copy because unload and remove change the map during the loop.
        for (var site : new ArrayList<>(sites.values())) {
            // An invalid marker is only forgotten here, not deleted.
            if (!site.body().isValid()) { unload(site.body()); continue; }
            if (expired(site.body())) { remove(site); continue; }
            update(site, site.body().getLocation().getBlock());
        }
    }

    void stop() {
        // Views are removed, while markers stay in the world with their masks for a later load.
        for (var site : sites.values()) site.views().values().forEach(Entity::remove);
        sites.clear();
    }
}
