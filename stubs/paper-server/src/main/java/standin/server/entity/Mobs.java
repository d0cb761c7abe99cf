// Stand-in server: the mob kinds behind each entity interface the plug-in uses.
package standin.server.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import standin.server.world.StandInWorld;

/**
 * Nested classes give each mob kind a concrete entity on BaseAnimal, BaseMob or BaseLiving. Most
 * add only a constructor, while a few keep small state that update() advances (chicken eggs, bee
 * anger, warden anger) or add drops through the shared loot helper.
 */
public final class Mobs {
    private Mobs() {}

    /** Animals with an owner (cats, wolves). */
    public static class TameAnimal extends BaseAnimal implements Tameable {
        private boolean tamed;
        private UUID owner;
        public TameAnimal(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override public boolean isTamed() { return tamed; }
        @Override public void setTamed(boolean tamed) { this.tamed = tamed; if (!tamed) owner = null; }
        @Override public UUID getOwnerUniqueId() { return owner; }
        /** Tames the animal for the owner (how a feeding player tames it; tests call it directly). */
        public void setOwnerUniqueId(UUID owner) { this.owner = owner; tamed = owner != null; }
    }

    /** Vanilla loot of an adult: min..max of the item, the cooked one while burning. */
    static void loot(List<ItemStack> drops, BaseAnimal animal, Material raw, Material cooked, int min, int max) {
        // The count ignores Looting on the killer's weapon, unlike vanilla loot tables, which add
        // to it.
        int count = ThreadLocalRandom.current().nextInt(min, max + 1);
        if (animal.isAdult() && count > 0) drops.add(ItemStack.of(animal.getFireTicks() > 0 ? cooked : raw, count));
    }

    /** Lays an egg when its timer runs out (adults only), then waits 6000-11999 ticks. */
    public static class ChickenImpl extends BaseAnimal implements Chicken {
        private int eggTime = 6000 + ThreadLocalRandom.current().nextInt(6000);
        private Variant variant;
        public ChickenImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override public int getEggLayTime() { return eggTime; }
        @Override public void setEggLayTime(int ticks) { eggTime = ticks; }
        @Override public void setVariant(Variant variant) { this.variant = variant; }
        public Variant variant() { return variant; }
        @Override protected void collectDrops(List<ItemStack> drops) {
            super.collectDrops(drops);
            loot(drops, this, Material.FEATHER, Material.FEATHER, 0, 2);
            loot(drops, this, Material.CHICKEN, Material.COOKED_CHICKEN, 1, 1);
        }
        @Override protected void update() {
            super.update();
            if (!isDead() && isAdult() && --eggTime <= 0) {
                world.dropItemNaturally(getLocation(), ItemStack.of(Material.EGG));
                eggTime = 6000 + ThreadLocalRandom.current().nextInt(6000);
            }
        }
    }

    public static class CowImpl extends BaseAnimal implements Cow {
        private Variant variant;
        public CowImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override public void setVariant(Variant variant) { this.variant = variant; }
        public Variant variant() { return variant; }
        @Override protected void collectDrops(List<ItemStack> drops) {
            super.collectDrops(drops);
            loot(drops, this, Material.LEATHER, Material.LEATHER, 0, 2);
            loot(drops, this, Material.BEEF, Material.COOKED_BEEF, 1, 3);
        }
    }

    /** A sitting cat does not walk. */
    public static class CatImpl extends TameAnimal implements Cat {
        private Type catType;
        private boolean sitting, lying, headUp;
        public CatImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override public void setCatType(Type type) { catType = type; }
        public Type catType() { return catType; }
        @Override protected void collectDrops(List<ItemStack> drops) {
            super.collectDrops(drops);
            loot(drops, this, Material.STRING, Material.STRING, 0, 2);
        }
        @Override public void setSitting(boolean sitting) { this.sitting = sitting; if (sitting) getPathfinder().stopPathfinding(); }
        @Override public void setLyingDown(boolean lyingDown) { lying = lyingDown; }
        @Override public void setHeadUp(boolean headUp) { this.headUp = headUp; }
        @Override protected void update() { super.update(); if (sitting) forward = 0; }
    }

    public static class WolfImpl extends TameAnimal implements Wolf {
        public WolfImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class PigImpl extends BaseAnimal implements Pig, Vehicle {
        public PigImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class RabbitImpl extends BaseAnimal implements Rabbit {
        public RabbitImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class FoxImpl extends BaseAnimal implements Fox {
        public FoxImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class PolarBearImpl extends BaseAnimal implements PolarBear {
        public PolarBearImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class OcelotImpl extends BaseAnimal implements Ocelot {
        public OcelotImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** Anger and the hive ban count down each tick. */
    public static class BeeImpl extends BaseAnimal implements Bee {
        private int anger, hiveBan;
        public BeeImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override public int getAnger() { return anger; }
        @Override public void setAnger(int anger) { this.anger = anger; }
        @Override public void setCannotEnterHiveTicks(int ticks) { hiveBan = ticks; }
        @Override protected void update() {
            super.update();
            if (anger > 0) anger--;
            if (hiveBan > 0) hiveBan--;
        }
    }

    /** Horses, donkeys, mules and llamas: rideable animals. */
    public static class SteedImpl extends BaseAnimal implements Vehicle {
        public SteedImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** Animals without an interface of their own (sheep, goats, frogs, turtles, axolotls, parrots). */
    public static class AnimalImpl extends BaseAnimal {
        public AnimalImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class WaterMobImpl extends BaseMob implements WaterMob {
        public WaterMobImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class FishImpl extends WaterMobImpl implements Fish {
        public FishImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class DolphinImpl extends WaterMobImpl implements Dolphin {
        public DolphinImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); setMaximumAir(4800); setRemainingAir(4800); }
    }

    public static class MonsterImpl extends BaseMob implements Monster {
        public MonsterImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** Hostile mobs that are not monsters (phantoms, shulkers). */
    public static class EnemyImpl extends BaseMob implements Enemy {
        public EnemyImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class CreeperImpl extends MonsterImpl implements Creeper {
        public CreeperImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class SpiderImpl extends MonsterImpl implements Spider {
        public SpiderImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class ZombieImpl extends MonsterImpl implements Zombie {
        public ZombieImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class EndermanImpl extends MonsterImpl implements Enderman {
        public EndermanImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    public static class WitherSkeletonImpl extends MonsterImpl implements WitherSkeleton {
        public WitherSkeletonImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** Anger per entity (at most 150) fades by 1 each second; from 80 the angriest one becomes the target. */
    public static class WardenImpl extends MonsterImpl implements Warden {
        private final Map<UUID, Integer> anger = new HashMap<>();
        public WardenImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }

        @Override public void increaseAnger(Entity entity, int increase) {
            // A null entity is ignored silently here, unlike Paper, which throws
            // IllegalArgumentException for it.
            if (entity == null || entity == this || entity.isDead()) return;
            anger.merge(entity.getUniqueId(), increase, (a, b) -> Math.min(150, a + b));
            pickTarget();
        }

        private void pickTarget() {
            UUID best = null;
            for (Map.Entry<UUID, Integer> e : anger.entrySet())
                if (e.getValue() >= 80 && (best == null || e.getValue() > anger.get(best))) best = e.getKey();
            Entity angriest = best == null ? null : standin.server.StandInServer.get().getEntity(best);
            if (angriest instanceof LivingEntity l && angriest != getTarget()) setTarget(l);
        }

        @Override protected void update() {
            super.update();
            if (ticksLived % 20 == 0 && !anger.isEmpty()) {
                anger.replaceAll((k, v) -> v - 1);
                anger.values().removeIf(v -> v <= 0);
            }
        }
    }

    public static class VillagerImpl extends BaseMob implements Villager {
        public VillagerImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** The wandering trader. */
    public static class TraderImpl extends BaseMob implements AbstractVillager {
        public TraderImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }

    /** An armour stand: living, but it never walks. */
    public static class ArmorStandImpl extends BaseLiving implements ArmorStand {
        public ArmorStandImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
    }
}
