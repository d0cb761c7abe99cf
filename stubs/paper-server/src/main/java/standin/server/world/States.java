// Stand-in server: block states (plain snapshots, containers, beehives, jukeboxes) and the block entities behind them.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Bee;
import org.bukkit.inventory.Inventory;
import standin.server.inventory.SimpleInventory;

/**
 * A block with a block entity keeps one live state in its chunk (the tile); getState(false) returns it, getState()
 * a snapshot. Container snapshots share the live inventory, as the real server's placed states do.
 */
final class States {
    private States() { }

    /** A new state of the kind the material needs; block null for an unplaced state. */
    static Base create(StandInBlock block, Data data, boolean live) {
        Material m = data.material;
        String n = m.name();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new ChestState(block, data, live);
        if (n.endsWith("SHULKER_BOX")) return new Shulker(block, data, live);
        if (m == Material.DISPENSER) return new DispenserState(block, data, live);
        if (m == Material.DROPPER) return new Holder(block, data, live, 9);
        if (m == Material.BARREL) return new Holder(block, data, live, 27);
        if (m == Material.HOPPER) return new Holder(block, data, live, 5);
        if (m == Material.BEEHIVE || m == Material.BEE_NEST) return new Hive(block, data, live);
        if (n.equals("JUKEBOX")) return new Juke(block, data, live);
        return live ? null : new Base(block, data, false);
    }

    static BlockState of(StandInBlock block, boolean snapshot) {
        Base tile = block.chunk().tile(block.getX(), block.getY(), block.getZ());
        if (tile == null) return new Base(block, block.data().clone(), false);
        return snapshot ? tile.snapshot() : tile;
    }

    static BlockState unplaced(Data data) { return create(null, data.clone(), false); }

    static class Base implements BlockState {
        final StandInBlock block;
        final Data data;
        final boolean live;

        Base(StandInBlock block, Data data, boolean live) {
            this.block = block;
            this.data = data;
            this.live = live;
        }

        Data data() { return live ? block.data() : data; }

        StandInBlock placed() {
            if (block == null) throw new IllegalStateException("The block state is not placed");
            return block;
        }

        Base snapshot() {
            Base copy = create(block, block.data().clone(), false);
            copy.take(this);
            return copy;
        }

        /** Copies the block entity's content from another state of the same kind. */
        void take(Base from) { }

        @Override public Block getBlock() { return placed(); }
        @Override public Location getLocation() { return placed().getLocation(); }
        @Override public Material getType() { return data().getMaterial(); }
        @Override public BlockData getBlockData() { return data().clone(); }

        @Override public boolean update(boolean force, boolean applyPhysics) {
            StandInBlock at = placed();
            if (!force && at.getType() != getType()) return false;
            Data now = data();
            at.setBlockData(now, applyPhysics);
            Base tile = at.chunk().tile(at.getX(), at.getY(), at.getZ());
            if (tile != null && tile != this && tile.getClass() == getClass()) tile.take(this);
            return true;
        }

        @Override public String toString() { return getClass().getSimpleName() + "{" + data() + " at " + block + "}"; }
    }

    static class Holder extends Base implements org.bukkit.block.Container {
        Inventory inventory;
        Component name;

        Holder(StandInBlock block, Data data, boolean live, int size) {
            super(block, data, live);
            inventory = new SimpleInventory(size, this);
        }

        @Override void take(Base from) {
            Holder other = (Holder) from;
            name = other.name;
            if (live) {
                if (inventory != other.inventory) inventory.setContents(other.inventory.getContents());
            } else {
                inventory = other.inventory;
            }
        }

        @Override public Inventory getInventory() { return inventory; }
        @Override public Component customName() { return name; }
        @Override public void customName(Component name) { this.name = name; }
    }

    static final class ChestState extends Holder implements org.bukkit.block.Chest {
        /**
         * On Paper, getInventory on a chest that is half of a double chest gives the combined
         * double inventory. This stub gives each chest only its own 27 slots, even when paired.
         */
        ChestState(StandInBlock block, Data data, boolean live) { super(block, data, live, 27); }
    }

    static final class Shulker extends Holder implements org.bukkit.block.ShulkerBox {
        Shulker(StandInBlock block, Data data, boolean live) { super(block, data, live, 27); }
    }

    static final class DispenserState extends Holder implements org.bukkit.block.Dispenser {
        DispenserState(StandInBlock block, Data data, boolean live) { super(block, data, live, 9); }
    }

    /** No bees are kept in hives here, so releasing lets none out. */
    static final class Hive extends Base implements org.bukkit.block.Beehive {
        Hive(StandInBlock block, Data data, boolean live) { super(block, data, live); }

        /**
         * Paper's Beehive spawns the bees stored in the hive and returns them. This stub always
         * returns a new empty list and changes nothing.
         */
        @Override public List<Bee> releaseEntities() { return new ArrayList<>(); }
    }

    /** Playing from a JUKEBOX_PLAY game event at the block until a JUKEBOX_STOP_PLAY one. */
    static final class Juke extends Base implements org.bukkit.block.Jukebox {
        boolean playing;

        Juke(StandInBlock block, Data data, boolean live) { super(block, data, live); }

        @Override void take(Base from) { playing = ((Juke) from).playing; }
        @Override public boolean isPlaying() { return playing; }
    }
}
