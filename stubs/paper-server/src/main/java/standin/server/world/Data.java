// Stand-in server: block data (a material and its properties) implementing the API's block.data interfaces.
package standin.server.world;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;

/** One class holds every property; the subclasses only say which interfaces (and so properties) a material has. */
public class Data implements BlockData {
    /** The block properties the stand-in knows, named as in block data strings. */
    enum P { AGE, LEVEL, WATERLOGGED, FACING, HONEY_LEVEL, LIT, HANGING, EGGS, HATCH, TYPE }

    /** The property sets of the data kinds, each made by its own class. */
    enum Kind {
        /**
         * Leaves, fences, panes and stairs get only waterlogged here. Vanilla also gives them
         * properties such as leaf distance, fence sides and stair shape.
         */
        PLAIN, AGEABLE(P.AGE), LEVELLED(P.LEVEL), WATERLOGGED(P.WATERLOGGED), DIRECTIONAL(P.FACING),
        BEEHIVE(P.FACING, P.HONEY_LEVEL), CAMPFIRE(P.FACING, P.LIT, P.WATERLOGGED), CHEST(P.FACING, P.TYPE, P.WATERLOGGED),
        DISPENSER(P.FACING), LANTERN(P.HANGING, P.WATERLOGGED), TURTLE_EGG(P.EGGS, P.HATCH);

        final Set<P> props;

        Kind(P... props) { this.props = props.length == 0 ? EnumSet.noneOf(P.class) : EnumSet.copyOf(Arrays.asList(props)); }

        Data make(Material m) {
            return switch (this) {
                case PLAIN -> new Data(m, this);
                case AGEABLE -> new Age(m, this);
                case LEVELLED -> new Level(m, this);
                case WATERLOGGED -> new Wet(m, this);
                case DIRECTIONAL -> new Facing(m, this);
                case BEEHIVE -> new Hive(m, this);
                case CAMPFIRE -> new Fire(m, this);
                case CHEST -> new ChestData(m, this);
                case DISPENSER -> new DispenserData(m, this);
                case LANTERN -> new Lamp(m, this);
                case TURTLE_EGG -> new Egg(m, this);
            };
        }
    }

    final Material material;
    final Kind kind;
    int[] v = new int[P.values().length];
    /** Bits of the properties given explicitly; a parsed string gives only those it names. */
    int given = -1;

    Data(Material material, Kind kind) {
        this.material = material;
        this.kind = kind;
    }

    boolean has(P p) { return kind.props.contains(p); }

    int get(P p) {
        if (!has(p)) throw new IllegalArgumentException(material + " has no property " + p.name().toLowerCase(Locale.ROOT));
        return v[p.ordinal()];
    }

    /** Sets a property, checking that the material has it and that the value is in range. */
    Data set(P p, int value) {
        get(p);
        int min = p == P.EGGS ? 1 : 0;
        int max = switch (p) {
            case AGE -> Blocks.maxAge(material);
            case LEVEL -> 15;
            case HONEY_LEVEL -> 5;
            case EGGS -> 4;
            case HATCH -> 2;
            // Any face before SELF passes, including diagonals, and up or down on a chest. Vanilla
            // rejects faces that a block's facing cannot take.
            case FACING -> BlockFace.SELF.ordinal() - 1;
            case TYPE -> org.bukkit.block.data.type.Chest.Type.values().length - 1;
            default -> 1;
        };
        if (value < min || value > max)
            throw new IllegalArgumentException("Invalid " + p.name().toLowerCase(Locale.ROOT) + " for " + material + ": " + value + " (" + min + "-" + max + ")");
        v[p.ordinal()] = value;
        return this;
    }

    @Override public Material getMaterial() { return material; }

    @Override public boolean matches(BlockData data) {
        if (!(data instanceof Data other) || other.material != material) return false;
        for (P p : kind.props)
            if ((other.given & 1 << p.ordinal()) != 0 && v[p.ordinal()] != other.v[p.ordinal()]) return false;
        return true;
    }

    /**
     * The BlockSupport argument is ignored and every kind is judged as a full face. Vanilla checks
     * a smaller centre area for CENTER.
     */
    @Override public boolean isFaceSturdy(BlockFace face, BlockSupport support) { return Blocks.sturdy(this, face); }
    @Override public boolean isSupported(Block block) { return Blocks.supported(this, block); }
    @Override public BlockState createBlockState() { return States.unplaced(this); }

    @Override public Data clone() {
        try {
            Data copy = (Data) super.clone();
            copy.v = v.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof Data d && d.material == material && Arrays.equals(d.v, v); }
    @Override public int hashCode() { return material.hashCode() * 31 + Arrays.hashCode(v); }

    /** The block data string, e.g. minecraft:chest[facing=north,type=single,waterlogged=false]. */
    @Override public String toString() {
        StringJoiner props = new StringJoiner(",", "[", "]").setEmptyValue("");
        for (P p : kind.props) props.add(p.name().toLowerCase(Locale.ROOT) + "=" + value(p));
        return material.getKey() + props.toString();
    }

    private String value(P p) {
        int x = v[p.ordinal()];
        return switch (p) {
            case WATERLOGGED, LIT, HANGING -> String.valueOf(x != 0);
            case FACING -> BlockFace.values()[x].name().toLowerCase(Locale.ROOT);
            case TYPE -> org.bukkit.block.data.type.Chest.Type.values()[x].name().toLowerCase(Locale.ROOT);
            default -> String.valueOf(x);
        };
    }

    /** Reads a property value written as in a block data string. */
    void parse(P p, String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        int x = switch (p) {
            case WATERLOGGED, LIT, HANGING -> {
                if (!upper.equals("TRUE") && !upper.equals("FALSE")) throw new IllegalArgumentException("Not a boolean: " + text);
                yield upper.equals("TRUE") ? 1 : 0;
            }
            case FACING -> BlockFace.valueOf(upper).ordinal();
            case TYPE -> org.bukkit.block.data.type.Chest.Type.valueOf(upper).ordinal();
            default -> Integer.parseInt(text);
        };
        set(p, x);
    }

    // Property accessors; the interfaces below expose those their materials have.
    public int getAge() { return get(P.AGE); }
    public void setAge(int age) { set(P.AGE, age); }
    public int getMaximumAge() { get(P.AGE); return Blocks.maxAge(material); }
    public int getLevel() { return get(P.LEVEL); }
    public boolean isWaterlogged() { return get(P.WATERLOGGED) != 0; }
    public BlockFace getFacing() { return BlockFace.values()[get(P.FACING)]; }
    public int getHoneyLevel() { return get(P.HONEY_LEVEL); }
    public void setHoneyLevel(int level) { set(P.HONEY_LEVEL, level); }
    public boolean isLit() { return get(P.LIT) != 0; }
    public boolean isHanging() { return get(P.HANGING) != 0; }
    public int getEggs() { return get(P.EGGS); }
    public int getHatch() { return get(P.HATCH); }
    public org.bukkit.block.data.type.Chest.Type getType() { return org.bukkit.block.data.type.Chest.Type.values()[get(P.TYPE)]; }

    static final class Age extends Data implements org.bukkit.block.data.Ageable { Age(Material m, Kind k) { super(m, k); } }
    static final class Level extends Data implements org.bukkit.block.data.Levelled { Level(Material m, Kind k) { super(m, k); } }
    static final class Wet extends Data implements org.bukkit.block.data.Waterlogged { Wet(Material m, Kind k) { super(m, k); } }
    static final class Facing extends Data implements org.bukkit.block.data.Directional { Facing(Material m, Kind k) { super(m, k); } }
    static final class Hive extends Data implements org.bukkit.block.data.type.Beehive { Hive(Material m, Kind k) { super(m, k); } }
    static final class Fire extends Data implements org.bukkit.block.data.type.Campfire { Fire(Material m, Kind k) { super(m, k); } }
    static final class ChestData extends Data implements org.bukkit.block.data.type.Chest { ChestData(Material m, Kind k) { super(m, k); } }
    static final class DispenserData extends Data implements org.bukkit.block.data.type.Dispenser { DispenserData(Material m, Kind k) { super(m, k); } }
    static final class Lamp extends Data implements org.bukkit.block.data.type.Lantern { Lamp(Material m, Kind k) { super(m, k); } }
    static final class Egg extends Data implements org.bukkit.block.data.type.TurtleEgg { Egg(Material m, Kind k) { super(m, k); } }
}
