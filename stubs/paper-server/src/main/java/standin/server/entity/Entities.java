// Stand-in server: makes entities by type or API interface; vanilla sizes and base attributes per type.
package standin.server.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.bukkit.craftbukkit.entity.CraftInteraction;
import standin.server.world.StandInWorld;

/**
 * Builds new entities from an EntityType or from an entity interface. Per-type sizes and base
 * attributes are parsed once from a text table into an enum map, which stats() hands out as raw
 * arrays.
 */
public final class Entities {
    private Entities() {}

    /** type: width height [max health, movement speed, attack damage, follow range] ("-" = attribute absent). */
    private static final String TABLE = """
            ARMOR_STAND 0.5 1.975 20 0.7 - -
            AXOLOTL 0.75 0.42 14 1.0 2 16
            BEE 0.7 0.6 10 0.3 2 48
            BOGGED 0.6 1.99 16 0.25 2 16
            CAT 0.6 0.7 10 0.3 3 16
            CAVE_SPIDER 0.7 0.5 12 0.3 2 16
            CHICKEN 0.4 0.7 4 0.25 - 16
            COD 0.5 0.3 3 0.7 - 16
            COW 0.9 1.4 10 0.2 - 16
            DOLPHIN 0.9 0.6 10 1.2 3 16
            DONKEY 1.3964844 1.5 22 0.175 - 16
            DROWNED 0.6 1.95 20 0.23 3 35
            ELDER_GUARDIAN 1.9975 1.9975 80 0.3 8 16
            ENDERMITE 0.4 0.3 8 0.25 2 16
            FROG 0.5 0.5 10 1.0 10 16
            GLOW_SQUID 0.8 0.8 10 0.7 - 16
            GOAT 0.9 1.3 10 0.2 2 16
            GUARDIAN 0.85 0.85 30 0.5 6 16
            HORSE 1.3964844 1.6 22 0.225 - 16
            HUSK 0.6 1.95 20 0.23 3 35
            LLAMA 0.9 1.87 22 0.175 - 40
            MULE 1.3964844 1.6 22 0.175 - 16
            PARROT 0.5 0.9 6 0.2 - 16
            PHANTOM 0.9 0.5 20 0.7 6 16
            PIG 0.9 0.9 10 0.25 - 16
            PLAYER 0.6 1.8 20 0.1 1 -
            POLAR_BEAR 1.4 1.4 30 0.25 6 20
            PUFFERFISH 0.7 0.7 3 0.7 - 16
            RABBIT 0.4 0.5 3 0.3 3 16
            SALMON 0.7 0.4 3 0.7 - 16
            SHEEP 0.9 1.3 8 0.23 - 16
            SHULKER 1 1 30 0.7 - 16
            SILVERFISH 0.4 0.3 8 0.25 1 16
            SKELETON 0.6 1.99 20 0.25 2 16
            SPIDER 1.4 0.9 16 0.3 2 16
            SQUID 0.8 0.8 10 0.7 - 16
            STRAY 0.6 1.99 20 0.25 2 16
            TADPOLE 0.4 0.3 6 1.0 - 16
            TRADER_LLAMA 0.9 1.87 22 0.175 - 40
            TROPICAL_FISH 0.5 0.4 3 0.7 - 16
            TURTLE 1.2 0.4 30 0.25 - 16
            VILLAGER 0.6 1.95 20 0.5 - 48
            WANDERING_TRADER 0.6 1.95 20 0.7 - 48
            WITHER_SKELETON 0.7 2.4 20 0.25 4 16
            ZOMBIE 0.6 1.95 20 0.23 3 35
            ZOMBIE_HORSE 1.3964844 1.6 25 0.2 - 16
            ZOMBIE_VILLAGER 0.6 1.95 20 0.23 3 35
            ZOMBIFIED_PIGLIN 0.6 1.95 20 0.23 5 35
            CREEPER 0.6 1.7 20 0.25 2 16
            ENDERMAN 0.6 2.9 40 0.3 7 64
            FOX 0.6 0.7 10 0.3 2 32
            OCELOT 0.6 0.7 10 0.3 3 16
            WARDEN 0.9 2.9 500 0.3 30 24
            WOLF 0.6 0.85 8 0.3 4 16
            AREA_EFFECT_CLOUD 6 0.5
            ARROW 0.5 0.5
            SPECTRAL_ARROW 0.5 0.5
            TRIDENT 0.5 0.5
            SNOWBALL 0.25 0.25
            EXPERIENCE_ORB 0.5 0.5
            ITEM 0.25 0.25
            INTERACTION 1 1
            ITEM_DISPLAY 0 0
            TEXT_DISPLAY 0 0
            MARKER 0 0
            """;
    private static final Map<EntityType, double[]> STATS = new EnumMap<>(EntityType.class);
    static {
        for (String line : TABLE.strip().split("\n")) {
            String[] f = line.trim().split(" ");
            double[] v = new double[f.length - 1];
            for (int i = 1; i < f.length; i++) v[i - 1] = f[i].equals("-") ? -1 : Double.parseDouble(f[i]);
            STATS.put(EntityType.valueOf(f[0]), v);
        }
    }

    static double[] stats(EntityType type) { return STATS.get(type); }

    /** The interface that names each type when an entity is made by class (Paper's mapping). */
    private static final Map<Class<?>, EntityType> BY_CLASS = Map.ofEntries(
            Map.entry(Chicken.class, EntityType.CHICKEN), Map.entry(Cow.class, EntityType.COW), Map.entry(Cat.class, EntityType.CAT),
            Map.entry(Pig.class, EntityType.PIG), Map.entry(Rabbit.class, EntityType.RABBIT), Map.entry(Wolf.class, EntityType.WOLF),
            Map.entry(Fox.class, EntityType.FOX), Map.entry(PolarBear.class, EntityType.POLAR_BEAR), Map.entry(Ocelot.class, EntityType.OCELOT),
            Map.entry(Bee.class, EntityType.BEE), Map.entry(Dolphin.class, EntityType.DOLPHIN), Map.entry(Creeper.class, EntityType.CREEPER),
            Map.entry(Spider.class, EntityType.SPIDER), Map.entry(Zombie.class, EntityType.ZOMBIE), Map.entry(Enderman.class, EntityType.ENDERMAN),
            Map.entry(WitherSkeleton.class, EntityType.WITHER_SKELETON), Map.entry(Warden.class, EntityType.WARDEN),
            Map.entry(Villager.class, EntityType.VILLAGER), Map.entry(ArmorStand.class, EntityType.ARMOR_STAND),
            Map.entry(Item.class, EntityType.ITEM), Map.entry(ExperienceOrb.class, EntityType.EXPERIENCE_ORB),
            Map.entry(AreaEffectCloud.class, EntityType.AREA_EFFECT_CLOUD), Map.entry(ItemDisplay.class, EntityType.ITEM_DISPLAY),
            Map.entry(TextDisplay.class, EntityType.TEXT_DISPLAY), Map.entry(Interaction.class, EntityType.INTERACTION),
            Map.entry(Marker.class, EntityType.MARKER), Map.entry(Arrow.class, EntityType.ARROW), Map.entry(AbstractArrow.class, EntityType.ARROW),
            Map.entry(SpectralArrow.class, EntityType.SPECTRAL_ARROW), Map.entry(Trident.class, EntityType.TRIDENT),
            Map.entry(Snowball.class, EntityType.SNOWBALL));

    /** A new entity of the type at the location, not yet added to the world. */
    public static BaseEntity create(StandInWorld world, EntityType type, Location at) {
        return switch (type) {
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not created");
            case CHICKEN -> new Mobs.ChickenImpl(world, type, at);
            case COW -> new Mobs.CowImpl(world, type, at);
            case CAT -> new Mobs.CatImpl(world, type, at);
            case WOLF -> new Mobs.WolfImpl(world, type, at);
            case PIG -> new Mobs.PigImpl(world, type, at);
            case RABBIT -> new Mobs.RabbitImpl(world, type, at);
            case FOX -> new Mobs.FoxImpl(world, type, at);
            case POLAR_BEAR -> new Mobs.PolarBearImpl(world, type, at);
            case OCELOT -> new Mobs.OcelotImpl(world, type, at);
            case BEE -> new Mobs.BeeImpl(world, type, at);
            case HORSE, DONKEY, MULE, LLAMA, TRADER_LLAMA, ZOMBIE_HORSE -> new Mobs.SteedImpl(world, type, at);
            case AXOLOTL, FROG, GOAT, SHEEP, TURTLE, PARROT -> new Mobs.AnimalImpl(world, type, at);
            case DOLPHIN -> new Mobs.DolphinImpl(world, type, at);
            case COD, SALMON, PUFFERFISH, TROPICAL_FISH, TADPOLE -> new Mobs.FishImpl(world, type, at);
            case SQUID, GLOW_SQUID -> new Mobs.WaterMobImpl(world, type, at);
            case CREEPER -> new Mobs.CreeperImpl(world, type, at);
            case SPIDER, CAVE_SPIDER -> new Mobs.SpiderImpl(world, type, at);
            case ZOMBIE, DROWNED, HUSK, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN -> new Mobs.ZombieImpl(world, type, at);
            case ENDERMAN -> new Mobs.EndermanImpl(world, type, at);
            case WITHER_SKELETON -> new Mobs.WitherSkeletonImpl(world, type, at);
            case WARDEN -> new Mobs.WardenImpl(world, type, at);
            case SKELETON, STRAY, BOGGED, GUARDIAN, ELDER_GUARDIAN, ENDERMITE, SILVERFISH -> new Mobs.MonsterImpl(world, type, at);
            case PHANTOM, SHULKER -> new Mobs.EnemyImpl(world, type, at);
            case VILLAGER -> new Mobs.VillagerImpl(world, type, at);
            case WANDERING_TRADER -> new Mobs.TraderImpl(world, type, at);
            case ARMOR_STAND -> new Mobs.ArmorStandImpl(world, type, at);
            case ITEM -> new Things.ItemImpl(world, at);
            case EXPERIENCE_ORB -> new Things.OrbImpl(world, at);
            case AREA_EFFECT_CLOUD -> new Things.CloudImpl(world, at);
            case ITEM_DISPLAY -> new Things.ItemDisplayImpl(world, at);
            case TEXT_DISPLAY -> new Things.TextDisplayImpl(world, at);
            case MARKER -> new Things.MarkerImpl(world, at);
            case INTERACTION -> new CraftInteraction(world, at);
            case ARROW -> new Projectiles.ArrowImpl(world, type, at);
            case SPECTRAL_ARROW -> new Projectiles.SpectralArrowImpl(world, type, at);
            case TRIDENT -> new Projectiles.TridentImpl(world, type, at);
            case SNOWBALL -> new Projectiles.SnowballImpl(world, type, at);
        };
    }

    /** A new entity for an entity interface (Cat.class, Snowball.class...), not yet added to the world. */
    public static <T extends Entity> T create(StandInWorld world, Class<T> type, Location at) {
        // Only the interfaces listed in BY_CLASS resolve, so Sheep, Skeleton and other unlisted
        // interfaces throw here even where create(EntityType) has a case for them, whereas Paper's
        // World.spawn accepts them.
        EntityType t = BY_CLASS.get(type);
        if (t == null) throw new IllegalArgumentException("No entity type for " + type.getName());
        return type.cast(create(world, t, at));
    }
}
