// Stand-in server: the server's registries (vanilla entries plus those of enabled datapacks) with their tags.
package standin.server.registry;

import com.google.gson.JsonParser;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.tag.Tag;
import io.papermc.paper.registry.tag.TagKey;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;
import net.kyori.adventure.key.Key;
import org.bukkit.JukeboxSong;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.inventory.ItemType;

public final class Registries {
    /** The enchantment registry has no RegistryKey constant in the API; the server names it itself. */
    public static final RegistryKey<Enchantment> ENCHANTMENT = new OwnKey<>(Key.key("enchantment"));
    private static Registries instance;

    private final Map<String, Reg<?>> registries = new LinkedHashMap<>();
    private final Map<Class<?>, Reg<?>> byClass = new LinkedHashMap<>();

    record OwnKey<T>(Key key) implements RegistryKey<T> {
        @Override public String toString() { return key.asString(); }
    }

    record CatType(NamespacedKey getKey) implements Cat.Type {}
    record ChickenVariant(NamespacedKey getKey) implements Chicken.Variant {}
    record CowVariant(NamespacedKey getKey) implements Cow.Variant {}
    record Song(NamespacedKey getKey) implements JukeboxSong {}

    /** One registry: entries and tags by key. */
    public static final class Reg<T extends Keyed> implements Registry<T> {
        private final RegistryKey<T> key;
        private final Map<String, T> entries = new LinkedHashMap<>();
        private final Map<String, Tag<T>> tags = new LinkedHashMap<>();

        Reg(RegistryKey<T> key) { this.key = key; }

        void put(T value) { entries.put(value.getKey().asString(), value); }

        void tag(String name, Collection<? extends T> values) {
            TagKey<T> tagKey = TagKey.create(key, Key.key(name));
            List<TypedKey<T>> keys = values.stream().map(v -> TypedKey.create(key, v.getKey())).toList();
            tags.put(tagKey.key().asString(), new RegTag<>(tagKey, keys));
        }

        /** Every entry, in registration order. */
        public Collection<T> values() { return List.copyOf(entries.values()); }

        @Override public T get(Key k) { return entries.get(k.asString()); }

        @Override public T getOrThrow(Key k) {
            T value = get(k);
            if (value == null) throw new NoSuchElementException("No entry " + k.asString() + " in registry " + key);
            return value;
        }

        @Override public boolean hasTag(TagKey<T> tag) { return tags.containsKey(tag.key().asString()); }

        @Override public Tag<T> getTag(TagKey<T> tag) {
            Tag<T> found = tags.get(tag.key().asString());
            if (found == null) throw new NoSuchElementException("No tag " + tag.key().asString() + " in registry " + key);
            return found;
        }

        @Override public String toString() { return "Registry[" + key + ", " + entries.size() + " entries]"; }
    }

    record RegTag<T>(TagKey<T> tagKey, Collection<TypedKey<T>> values) implements Tag<T> {
        @Override public RegistryKey<T> registryKey() { return tagKey.registryKey(); }
    }

    public static synchronized Registries instance() {
        if (instance == null) instance = new Registries();
        return instance;
    }

    private Registries() {
        Reg<Biome> biomes = add(RegistryKey.BIOME, Biome.class);
        for (Biome b : Biome.values()) if (b != Biome.CUSTOM) biomes.put(b);
        List<Biome> nether = List.of(Biome.NETHER_WASTES, Biome.CRIMSON_FOREST, Biome.WARPED_FOREST, Biome.BASALT_DELTAS,
                Biome.SOUL_SAND_VALLEY);
        List<Biome> end = List.of(Biome.THE_END, Biome.END_BARRENS, Biome.END_HIGHLANDS, Biome.END_MIDLANDS, Biome.SMALL_END_ISLANDS);
        biomes.tag("is_overworld", java.util.Arrays.stream(Biome.values())
                .filter(b -> b != Biome.CUSTOM && !nether.contains(b) && !end.contains(b)).toList());
        biomes.tag("is_nether", nether);
        biomes.tag("is_end", end);

        Reg<DamageType> damage = add(RegistryKey.DAMAGE_TYPE, DamageType.class);
        constants(DamageType.class).forEach(damage::put);
        for (String name : ("arrow bad_respawn_point cactus campfire cramming dragon_breath drown dry_out ender_pearl explosion fall "
                + "falling_anvil falling_block falling_stalactite fireball fireworks fly_into_wall freeze generic generic_kill hot_floor "
                + "in_fire in_wall indirect_magic lava lightning_bolt mace_smash magic mob_attack mob_attack_no_aggro mob_projectile "
                + "on_fire out_of_world outside_border player_attack player_explosion sonic_boom spit stalagmite starve sting "
                + "sweet_berry_bush thorns thrown trident unattributed_fireball wind_charge wither wither_skull").split(" "))
            if (damage.get(NamespacedKey.minecraft(name)) == null) damage.put(new DamageType(NamespacedKey.minecraft(name)));
        damage.tag("is_fire", of(damage, "in_fire campfire on_fire lava hot_floor unattributed_fireball fireball"));
        damage.tag("bypasses_invulnerability", of(damage, "out_of_world generic_kill"));

        Reg<Enchantment> enchantments = add(ENCHANTMENT, Enchantment.class);
        constants(Enchantment.class).forEach(enchantments::put);

        Reg<Cat.Type> cats = add(RegistryKey.CAT_VARIANT, Cat.Type.class);
        for (String n : "tabby black red siamese british_shorthair calico persian ragdoll white jellie all_black".split(" "))
            cats.put(new CatType(NamespacedKey.minecraft(n)));
        Reg<Chicken.Variant> chickens = add(RegistryKey.CHICKEN_VARIANT, Chicken.Variant.class);
        Reg<Cow.Variant> cows = add(RegistryKey.COW_VARIANT, Cow.Variant.class);
        for (String n : "temperate warm cold".split(" ")) {
            chickens.put(new ChickenVariant(NamespacedKey.minecraft(n)));
            cows.put(new CowVariant(NamespacedKey.minecraft(n)));
        }

        Reg<JukeboxSong> songs = add(RegistryKey.JUKEBOX_SONG, JukeboxSong.class);
        for (Material m : Material.values())
            if (m.name().startsWith("MUSIC_DISC_")) songs.put(new Song(NamespacedKey.minecraft(m.name().substring(11).toLowerCase(Locale.ROOT))));

        Reg<Material> blocks = add(RegistryKey.BLOCK, null);
        for (Material m : Material.values()) if (m.isBlock()) blocks.put(m);
        blocks.tag("mineable/pickaxe", org.bukkit.Tag.MINEABLE_PICKAXE.getValues());
        // The shovel tag holds only these natural blocks, while vanilla's mineable/shovel also
        // lists concrete powders and more.
        blocks.tag("mineable/shovel", materials("CLAY DIRT COARSE_DIRT PODZOL FARMLAND GRASS_BLOCK GRAVEL MYCELIUM SAND RED_SAND SNOW "
                + "SNOW_BLOCK SOUL_SAND SOUL_SOIL ROOTED_DIRT MUD MUDDY_MANGROVE_ROOTS POWDER_SNOW"));
        List<Material> needsDiamond = materials("OBSIDIAN CRYING_OBSIDIAN ANCIENT_DEBRIS NETHERITE_BLOCK RESPAWN_ANCHOR");
        // The wooden, gold, stone and copper tiers are refused only the diamond-level blocks here,
        // so a wooden pickaxe counts as correct for diamond ore. In vanilla the lower tiers are
        // also refused the blocks that need stone or iron tools.
        for (String tier : "wooden gold stone copper iron".split(" ")) blocks.tag("incorrect_for_" + tier + "_tool", needsDiamond);
        for (String tier : "diamond netherite".split(" ")) blocks.tag("incorrect_for_" + tier + "_tool", List.of());

        Reg<ItemType> items = add(RegistryKey.ITEM, ItemType.class);
        for (Material m : Material.values()) if (m.isItem() && !m.isAir()) items.put(new ItemDefaults(m));
    }

    private <T extends Keyed> Reg<T> add(RegistryKey<T> key, Class<?> type) {
        Reg<T> reg = new Reg<>(key);
        registries.put(key.key().asString(), reg);
        if (type != null) byClass.put(type, reg);
        return reg;
    }

    private static <T> List<T> constants(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != type) continue;
            try {
                found.add(type.cast(f.get(null)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    private static <T extends Keyed> List<T> of(Reg<T> reg, String names) {
        return Stream.of(names.split(" ")).map(n -> reg.getOrThrow(NamespacedKey.minecraft(n))).toList();
    }

    private static List<Material> materials(String names) {
        return Stream.of(names.split(" ")).map(Material::matchMaterial).filter(Objects::nonNull).toList();
    }

    /** The registry named by key (the same object every time). */
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> registry(RegistryKey<T> key) {
        Reg<?> reg = registries.get(key.key().asString());
        if (reg == null) throw new IllegalArgumentException("The stand-in server has no registry " + key);
        return (Registry<T>) reg;
    }

    /** The registry whose entries are of the given API type, or null (Server.getRegistry). */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> byClass(Class<T> type) {
        return (Registry<T>) byClass.get(type);
    }

    /** Reads a datapack (a directory, or a directory inside a jar) into the registries it adds entries to. */
    public synchronized void loadPack(URI uri) throws IOException {
        FileSystem opened = null;
        Path root;
        if ("jar".equals(uri.getScheme())) {
            String spec = uri.toString();
            int bang = spec.indexOf("!/");
            URI jar = URI.create(spec.substring(0, bang));
            FileSystem fs;
            try {
                fs = opened = FileSystems.newFileSystem(jar, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(jar);
            }
            root = fs.getPath(spec.substring(bang + 1));
        } else {
            root = Path.of(uri);
        }
        try {
            if (!Files.isRegularFile(root.resolve("pack.mcmeta"))) throw new IOException("No pack.mcmeta in datapack " + uri);
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    String namespace = ns.getFileName().toString().replace("/", "");
                    // Only these five registries take entries from a datapack. Tag files and every
                    // other registry folder in the pack are skipped, while the server loads them
                    // all.
                    read(ns, namespace, "chicken_variant", RegistryKey.CHICKEN_VARIANT, ChickenVariant::new);
                    read(ns, namespace, "cow_variant", RegistryKey.COW_VARIANT, CowVariant::new);
                    read(ns, namespace, "cat_variant", RegistryKey.CAT_VARIANT, CatType::new);
                    read(ns, namespace, "enchantment", ENCHANTMENT, Enchantment::new);
                    read(ns, namespace, "jukebox_song", RegistryKey.JUKEBOX_SONG, Song::new);
                }
            }
        } finally {
            if (opened != null) opened.close();
        }
    }

    private <T extends Keyed> void read(Path ns, String namespace, String kind, RegistryKey<T> key,
                                        Function<NamespacedKey, ? extends T> make) throws IOException {
        Path dir = ns.resolve(kind);
        if (!Files.isDirectory(dir)) return;
        Reg<T> reg = (Reg<T>) registry(key);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                String path = dir.relativize(file).toString().replace('\\', '/');
                try {
                    // The JSON is only checked to be an object and is then dropped. The entry
                    // holds just its key, whereas the server builds it from the file's fields.
                    JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new IOException("Bad " + kind + " " + namespace + ":" + path, e);
                }
                reg.put(make.apply(new NamespacedKey(namespace, path.substring(0, path.length() - 5))));
            }
        }
    }
}
