// Stand-in server: block data factory, the palette of block states and the block properties the world needs.
package standin.server.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;

/** Block properties come from the Material constant: its flags, name patterns and a few short lists. */
public final class Blocks {
    private Blocks() { }

    private static final Map<Material, Integer> AGES = table("WHEAT 7 CARROTS 7 POTATOES 7 BEETROOTS 3 KELP 25 SUGAR_CANE 15 "
            + "BAMBOO 1 CHORUS_FLOWER 5 FROSTED_ICE 3 FIRE 15");
    /**
     * Any block not listed here emits no light in this stub. Glowstone, torches and the plain
     * lantern are examples; they give 15, 14 and 15 in vanilla.
     */
    private static final Map<Material, Integer> LIGHT = table("LAVA 15 FIRE 15 SOUL_FIRE 10 CAMPFIRE 15 SOUL_CAMPFIRE 10 "
            + "SEA_LANTERN 15 SOUL_LANTERN 10 END_ROD 14 MAGMA_BLOCK 3 GLOW_LICHEN 7 BROWN_MUSHROOM 1");

    private static Map<Material, Integer> table(String pairs) {
        Map<Material, Integer> map = new HashMap<>();
        String[] p = pairs.split(" ");
        for (int i = 0; i < p.length; i += 2) {
            Material m = Material.matchMaterial(p[i]);
            if (m != null) map.put(m, Integer.parseInt(p[i + 1]));
        }
        return map;
    }

    // ---- palette: every distinct block state gets a short id; chunks store ids ----
    private static final List<Data> BY_ID = new ArrayList<>();
    private static final List<int[]> INFO = new ArrayList<>(); // {light, occluding, filters sky light}
    private static final Map<Data, Integer> IDS = new HashMap<>();
    static final short AIR = id(data(Material.AIR));

    static synchronized short id(Data data) {
        Integer id = IDS.get(data);
        if (id == null) {
            Data copy = data.clone();
            copy.given = -1;
            id = BY_ID.size();
            if (id > Short.MAX_VALUE) throw new IllegalStateException("Too many block states");
            BY_ID.add(copy);
            IDS.put(copy, id);
            Material m = copy.material;
            boolean filter = liquid(m) || m == Material.ICE || m == Material.FROSTED_ICE || Tag.LEAVES.isTagged(m)
                    || copy.has(Data.P.WATERLOGGED) && copy.isWaterlogged() || water(m);
            INFO.add(new int[] {emission(copy), m.isOccluding() ? 1 : 0, filter ? 1 : 0});
        }
        return id.shortValue();
    }

    /** The shared (never changed) data of a palette id; hand out clones only. */
    static synchronized Data byId(int id) { return BY_ID.get(id); }
    static synchronized int light(int id) { return INFO.get(id)[0]; }
    static synchronized boolean occluding(int id) { return INFO.get(id)[1] != 0; }
    static synchronized boolean filters(int id) { return INFO.get(id)[2] != 0; }

    // ---- block data ----
    static Data.Kind kind(Material m) {
        String n = m.name();
        if (AGES.containsKey(m)) return Data.Kind.AGEABLE;
        if (liquid(m)) return Data.Kind.LEVELLED;
        if (n.endsWith("LANTERN") && m != Material.SEA_LANTERN) return Data.Kind.LANTERN;
        // Materials that match nothing here get PLAIN, which has no properties. In vanilla many of
        // them have some, such as a furnace's facing and lit or a door's half and hinge.
        return switch (m) {
            case BEEHIVE, BEE_NEST -> Data.Kind.BEEHIVE;
            case CAMPFIRE, SOUL_CAMPFIRE -> Data.Kind.CAMPFIRE;
            case CHEST, TRAPPED_CHEST -> Data.Kind.CHEST;
            case DISPENSER, DROPPER -> Data.Kind.DISPENSER;
            case TURTLE_EGG -> Data.Kind.TURTLE_EGG;
            case END_ROD, BARREL, HOPPER -> Data.Kind.DIRECTIONAL;
            case GLOW_LICHEN -> Data.Kind.WATERLOGGED;
            default -> n.endsWith("SHULKER_BOX") || n.endsWith("_FENCE_GATE") ? Data.Kind.DIRECTIONAL
                    : n.endsWith("_LEAVES") || n.endsWith("_SLAB") || n.endsWith("_STAIRS") || n.endsWith("_FENCE")
                    || n.endsWith("_PANE") ? Data.Kind.WATERLOGGED : Data.Kind.PLAIN;
        };
    }

    static int maxAge(Material m) { return AGES.getOrDefault(m, 0); }

    /** New data of the material with its default properties (Server.createBlockData(Material)). */
    public static Data data(Material m) {
        if (m == null || !m.isBlock()) throw new IllegalArgumentException(m + " is not a block");
        Data d = kind(m).make(m);
        if (d.has(Data.P.FACING)) {
            BlockFace f = m == Material.END_ROD || m.name().endsWith("SHULKER_BOX") ? BlockFace.UP
                    : m == Material.HOPPER ? BlockFace.DOWN : BlockFace.NORTH;
            d.set(Data.P.FACING, f.ordinal());
        }
        if (d.has(Data.P.LIT)) d.set(Data.P.LIT, 1);
        if (d.has(Data.P.EGGS)) d.set(Data.P.EGGS, 1);
        return d;
    }

    /** Parses a block data string such as "minecraft:turtle_egg[eggs=1,hatch=2]" (Server.createBlockData(String)). */
    public static Data data(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block: " + text);
        Data d = data(m);
        d.given = 0;
        if (open < 0) return d;
        if (!s.endsWith("]")) throw new IllegalArgumentException("Malformed block data: " + text);
        String body = s.substring(open + 1, s.length() - 1).trim();
        if (body.isEmpty()) return d;
        for (String pair : body.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) throw new IllegalArgumentException("Malformed property in " + text);
            Data.P p;
            try {
                p = Data.P.valueOf(kv[0].trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(m + " has no property " + kv[0].trim());
            }
            d.parse(p, kv[1].trim());
            d.given |= 1 << p.ordinal();
        }
        return d;
    }

    // ---- properties ----
    static boolean liquid(Material m) { return m == Material.WATER || m == Material.LAVA; }

    private static boolean water(Material m) {
        return switch (m) {
            case BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS -> true;
            default -> false;
        };
    }

    static int emission(Data d) {
        if (d.has(Data.P.LIT) && !d.isLit()) return 0;
        return LIGHT.getOrDefault(d.material, 0);
    }

    private static BoundingBox px(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new BoundingBox(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** The collision boxes relative to the block's corner (empty for passable blocks). */
    static List<BoundingBox> shape(Data d) {
        Material m = d.material;
        String n = m.name();
        // Snow has no collision here at any depth. In vanilla only a single layer is passable and
        // deeper snow collides.
        if (!m.isSolid() || m == Material.SNOW) return List.of();
        if (n.endsWith("_CARPET")) return List.of(px(0, 0, 0, 16, 1, 16));
        if (n.endsWith("LANTERN") && d.has(Data.P.HANGING))
            return List.of(d.isHanging() ? px(5, 1, 5, 11, 10, 11) : px(5, 0, 5, 11, 9, 11));
        if (n.endsWith("_FENCE_GATE")) {
            BlockFace f = d.getFacing();
            return List.of(f == BlockFace.NORTH || f == BlockFace.SOUTH ? px(0, 0, 6, 16, 24, 10) : px(6, 0, 0, 10, 24, 16));
        }
        return switch (m) {
            case FARMLAND -> List.of(px(0, 0, 0, 16, 15, 16));
            case SOUL_SAND, MUD -> List.of(px(0, 0, 0, 16, 14, 16));
            case HONEY_BLOCK -> List.of(px(1, 0, 1, 15, 15, 15));
            case CHEST, TRAPPED_CHEST -> List.of(px(1, 0, 1, 15, 14, 15));
            case CAMPFIRE, SOUL_CAMPFIRE -> List.of(px(0, 0, 0, 16, 7, 16));
            case TURTLE_EGG -> List.of(d.getEggs() == 1 ? px(3, 0, 3, 12, 7, 12) : px(1, 0, 1, 15, 7, 15));
            case CREEPER_HEAD -> List.of(px(4, 0, 4, 12, 8, 12));
            case FLOWER_POT -> List.of(px(5, 0, 5, 11, 6, 11));
            case BAMBOO -> List.of(px(6.5, 0, 6.5, 9.5, 16, 9.5));
            case HOPPER -> List.of(px(0, 10, 0, 16, 16, 16), px(4, 4, 4, 12, 10, 12));
            case END_ROD -> switch (d.getFacing()) {
                case UP, DOWN -> List.of(px(6, 0, 6, 10, 16, 10));
                case NORTH, SOUTH -> List.of(px(6, 6, 0, 10, 10, 16));
                default -> List.of(px(0, 6, 6, 16, 10, 10));
            };
            // Every solid block not named gets a full cube, including slabs, stairs and fences.
            // Vanilla gives slabs half height, stairs a stepped shape and fence posts a height of
            // 24 pixels.
            default -> List.of(px(0, 0, 0, 16, 16, 16));
        };
    }

    /** True if a box of the shape covers the whole face. */
    static boolean sturdy(Data d, BlockFace face) {
        for (BoundingBox b : shape(d)) {
            boolean xs = b.getMinX() <= 0 && b.getMaxX() >= 1, ys = b.getMinY() <= 0 && b.getMaxY() >= 1, zs = b.getMinZ() <= 0 && b.getMaxZ() >= 1;
            boolean ok = switch (face) {
                case UP -> b.getMaxY() >= 1 && xs && zs;
                case DOWN -> b.getMinY() <= 0 && xs && zs;
                case NORTH -> b.getMinZ() <= 0 && xs && ys;
                case SOUTH -> b.getMaxZ() >= 1 && xs && ys;
                case WEST -> b.getMinX() <= 0 && ys && zs;
                case EAST -> b.getMaxX() >= 1 && ys && zs;
                case SELF -> xs && ys && zs;
            };
            if (ok) return true;
        }
        return false;
    }

    /** True if the block could stay at the position: plants need their soil, hanging things need a ceiling. */
    static boolean supported(Data d, Block at) {
        Material m = d.material, below = at.getRelative(0, -1, 0).getType();
        String n = m.name();
        Data under = (Data) at.getRelative(0, -1, 0).getBlockData();
        if (n.endsWith("LANTERN") && d.has(Data.P.HANGING)) {
            Block support = at.getRelative(0, d.isHanging() ? 1 : -1, 0);
            return !support.getCollisionShape().getBoundingBoxes().isEmpty();
        }
        if (n.endsWith("_SAPLING") || n.endsWith("_GRASS") && !water(m) || n.endsWith("FERN") || Tag.FLOWERS.isTagged(m)
                || m == Material.SUNFLOWER || m == Material.PINK_PETALS)
            return Tag.DIRT.isTagged(below) || below == Material.FARMLAND;
        return switch (m) {
            case WHEAT, CARROTS, POTATOES, BEETROOTS -> below == Material.FARMLAND;
            case DEAD_BUSH -> Tag.DIRT.isTagged(below) || Tag.SAND.isTagged(below) || Tag.TERRACOTTA.isTagged(below);
            // Light is not checked here, but vanilla also needs a low light level for a mushroom
            // that is not on a mushroom-growing block such as mycelium or podzol.
            case BROWN_MUSHROOM, RED_MUSHROOM -> below == Material.MYCELIUM || below == Material.PODZOL || under.material.isOccluding();
            case CRIMSON_FUNGUS, WARPED_FUNGUS -> below == Material.CRIMSON_NYLIUM || below == Material.WARPED_NYLIUM
                    || below == Material.SOUL_SOIL || below == Material.MYCELIUM || below == Material.FARMLAND || Tag.DIRT.isTagged(below);
            case SUGAR_CANE -> below == Material.SUGAR_CANE || (Tag.DIRT.isTagged(below) || Tag.SAND.isTagged(below))
                    && (wet(at.getRelative(1, -1, 0)) || wet(at.getRelative(-1, -1, 0)) || wet(at.getRelative(0, -1, 1)) || wet(at.getRelative(0, -1, -1)));
            case KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS -> (at.getType() == Material.WATER || water(at.getType()))
                    && (below == Material.KELP_PLANT || below == m || sturdy(under, BlockFace.UP));
            case SNOW -> sturdy(under, BlockFace.UP) && below != Material.ICE && below != Material.PACKED_ICE;
            default -> !n.endsWith("_CARPET") || !below.isAir();
        };
    }

    private static boolean wet(Block b) { return b.getType() == Material.WATER || b.getType() == Material.FROSTED_ICE; }

    /** The hit sound of the material's sound group (looked up by name among the API's sounds). */
    static Sound hitSound(Material m) {
        String n = m.name();
        String group = n.endsWith("_LOG") || n.endsWith("_PLANKS") || n.endsWith("_STEM") || n.endsWith("_FENCE_GATE")
                || n.contains("CHEST") || n.contains("CAMPFIRE") || m == Material.BARREL || m == Material.BEEHIVE || m == Material.BEE_NEST ? "WOOD"
                : m == Material.GRASS_BLOCK || n.endsWith("_LEAVES") || n.endsWith("GRASS") || n.endsWith("FERN") || n.endsWith("_SAPLING") ? "GRASS"
                : Tag.SAND.isTagged(m) || m == Material.SOUL_SAND ? "SAND"
                : n.contains("GLASS") || n.contains("ICE") || m == Material.SEA_LANTERN ? "GLASS"
                : n.endsWith("_WOOL") || n.endsWith("_CARPET") ? "WOOL"
                : Tag.DIRT.isTagged(m) || m == Material.GRAVEL || m == Material.FARMLAND || m == Material.CLAY ? "GRAVEL"
                : n.startsWith("AMETHYST") ? "AMETHYST_BLOCK" : "STONE";
        for (Sound s : Sound.values()) if (s.name().equals("BLOCK_" + group + "_HIT")) return s;
        return Sound.BLOCK_GRAVEL_HIT; // the API lists only a few hit sounds
    }

    /** What the block drops when broken without a tool. */
    static List<org.bukkit.inventory.ItemStack> drops(Data d) {
        Material m = d.material;
        String n = m.name();
        boolean ripe = d.has(Data.P.AGE) && d.getAge() == maxAge(m);
        List<org.bukkit.inventory.ItemStack> out = new ArrayList<>();
        // Counts are fixed where vanilla rolls them: ripe carrots give 3 here but 2 to 5 in
        // vanilla. Blocks that vanilla drops only with the right tool still drop themselves here;
        // stone, for example, drops nothing by hand in vanilla.
        switch (m) {
            case GRASS_BLOCK, MYCELIUM, PODZOL, FARMLAND -> out.add(org.bukkit.inventory.ItemStack.of(Material.DIRT));
            case WHEAT -> { out.add(org.bukkit.inventory.ItemStack.of(Material.WHEAT_SEEDS)); if (ripe) out.add(org.bukkit.inventory.ItemStack.of(Material.WHEAT)); }
            case BEETROOTS -> { out.add(org.bukkit.inventory.ItemStack.of(Material.BEETROOT_SEEDS)); if (ripe) out.add(org.bukkit.inventory.ItemStack.of(Material.BEETROOT)); }
            case CARROTS -> out.add(org.bukkit.inventory.ItemStack.of(Material.CARROT, ripe ? 3 : 1));
            case DEAD_BUSH -> out.add(org.bukkit.inventory.ItemStack.of(Material.STICK));
            case TURTLE_EGG, SPAWNER, TRIAL_SPAWNER, SNOW, BEE_NEST -> { }
            default -> {
                if (m.isItem() && !m.isAir() && !n.contains("GLASS") && !n.contains("ICE") && !n.endsWith("_LEAVES")
                        && !n.endsWith("GRASS") && !n.endsWith("FERN")) out.add(org.bukkit.inventory.ItemStack.of(m));
            }
        }
        return out;
    }
}
