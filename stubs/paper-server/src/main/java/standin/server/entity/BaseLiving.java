// Stand-in server: a living entity — attributes, health and damage, death and drops, effects, equipment, air.
package standin.server.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import net.kyori.adventure.key.Key;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.*;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import standin.server.StandInServer;
import standin.server.inventory.StandInEquipment;
import standin.server.world.StandInWorld;

public class BaseLiving extends BaseEntity implements LivingEntity {
    private static final Set<EntityType> UNDEAD = Set.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN, EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED,
            EntityType.WITHER_SKELETON, EntityType.PHANTOM, EntityType.ZOMBIE_HORSE);
    private static final Set<EntityType> WATER_BREATHERS = Set.of(EntityType.COD, EntityType.SALMON, EntityType.PUFFERFISH,
            EntityType.TROPICAL_FISH, EntityType.TADPOLE, EntityType.SQUID, EntityType.GLOW_SQUID, EntityType.GUARDIAN,
            EntityType.ELDER_GUARDIAN, EntityType.AXOLOTL, EntityType.FROG, EntityType.TURTLE, EntityType.ARMOR_STAND);
    private static final Set<String> NO_ARMOR = Set.of("on_fire", "in_wall", "drown", "fall", "freeze", "magic", "indirect_magic",
            "wither", "generic", "generic_kill", "out_of_world", "starve", "dry_out");
    private static final Set<String> FIRE = Set.of("in_fire", "on_fire", "lava", "hot_floor", "campfire");

    private final EnumMap<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private EntityEquipment equipment;
    protected double health, absorption, lastDamage;
    protected int noDamageTicks, air = 300, maxAir = 300;
    protected boolean dead, ai = true, collidable = true, canPickup, removeWhenFarAway = true, gliding;
    protected float bodyYaw;
    /** Forward movement input this tick (the mob's current speed), consumed by physics. */
    protected double forward;
    private BaseEntity leashHolder;
    private EquipmentSlot activeHand;
    private ItemStack activeItem;
    private int activeTicks;
    private Player lastPlayer;
    private long lastPlayerTick;

    public BaseLiving(StandInWorld world, EntityType type, Location at) {
        super(world, type, at);
        double[] s = Entities.stats(type);
        base(Attribute.MAX_HEALTH, s[2]);
        base(Attribute.MOVEMENT_SPEED, s[3]);
        if (s[4] >= 0) base(Attribute.ATTACK_DAMAGE, s[4]);
        if (s[5] >= 0) base(Attribute.FOLLOW_RANGE, s[5]);
        for (Attribute a : new Attribute[] {Attribute.ARMOR, Attribute.ARMOR_TOUGHNESS, Attribute.ATTACK_KNOCKBACK, Attribute.GRAVITY,
                Attribute.KNOCKBACK_RESISTANCE, Attribute.SCALE, Attribute.STEP_HEIGHT, Attribute.WATER_MOVEMENT_EFFICIENCY}) registerAttribute(a);
        if (type == EntityType.WARDEN) base(Attribute.KNOCKBACK_RESISTANCE, 1);
        health = getMaxHealth();
        bodyYaw = yaw;
    }

    protected void base(Attribute a, double value) { registerAttribute(a); attributes.get(a).setBaseValue(value); }

    double attr(Attribute a) {
        Attr i = attributes.get(a);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a.getKey());
        return i.getValue();
    }

    // ---- attributes ------------------------------------------------------------------------------------

    /** {default, min, max} of each attribute. */
    static double[] range(Attribute a) {
        return switch (a) {
            case ARMOR -> new double[] {0, 0, 30};
            case ARMOR_TOUGHNESS -> new double[] {0, 0, 20};
            case ATTACK_DAMAGE -> new double[] {2, 0, 2048};
            case ATTACK_KNOCKBACK -> new double[] {0, 0, 5};
            case ATTACK_SPEED -> new double[] {4, 0, 1024};
            case BLOCK_INTERACTION_RANGE -> new double[] {4.5, 0, 64};
            case ENTITY_INTERACTION_RANGE -> new double[] {3, 0, 64};
            case FOLLOW_RANGE -> new double[] {32, 0, 2048};
            case GRAVITY -> new double[] {0.08, -1, 1};
            case KNOCKBACK_RESISTANCE -> new double[] {0, 0, 1};
            case MAX_HEALTH -> new double[] {20, 1, 1024};
            case MOVEMENT_SPEED -> new double[] {0.7, 0, 1024};
            case SCALE -> new double[] {1, 0.0625, 16};
            case STEP_HEIGHT -> new double[] {0.6, 0, 10};
            case WATER_MOVEMENT_EFFICIENCY -> new double[] {0, 0, 1};
        };
    }

    /** Base value plus modifiers: sums first, then scalars of the sum, then each multiplier; clamped to the range. */
    static final class Attr implements AttributeInstance {
        private final double[] range;
        private double base;
        private final Map<String, AttributeModifier> modifiers = new LinkedHashMap<>();

        Attr(Attribute a) { range = range(a); base = range[0]; }

        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double value) { base = value; }

        @Override public double getValue() {
            double v = base;
            for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
            double r = v;
            for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) r += v * m.getAmount();
            for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) r *= 1 + m.getAmount();
            return Math.max(range[1], Math.min(range[2], r));
        }

        @Override public AttributeModifier getModifier(Key key) { return modifiers.get(key.asString()); }
        @Override public void removeModifier(Key key) { modifiers.remove(key.asString()); }

        @Override public void addTransientModifier(AttributeModifier modifier) {
            if (modifiers.putIfAbsent(modifier.getKey().asString(), modifier) != null)
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }

        void set(AttributeModifier m) { modifiers.put(m.getKey().asString(), m); }
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    @Override public void registerAttribute(Attribute attribute) { attributes.computeIfAbsent(attribute, Attr::new); }

    // ---- size and eyes ---------------------------------------------------------------------------------

    /** 0.5 for babies. */
    protected double ageScale() { return 1; }

    @Override public double getWidth() { return Entities.stats(type)[0] * attr(Attribute.SCALE) * ageScale(); }
    @Override public double getHeight() { return Entities.stats(type)[1] * attr(Attribute.SCALE) * ageScale(); }
    @Override public double getEyeHeight() { return getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    @Override protected double stepHeight() { return attr(Attribute.STEP_HEIGHT); }

    @Override public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != world) return false;
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation().add(0, other.getHeight() * 0.85, 0);
        return hasLineOfSight(to);
    }

    @Override public boolean hasLineOfSight(Location to) {
        if (to.getWorld() != world) return false;
        Location eye = getEyeLocation();
        Vector d = to.toVector().subtract(eye.toVector());
        double len = d.length();
        if (len > 128) return false;
        return len < 1.0E-6 || world.rayTraceBlocks(eye, d.multiply(1 / len), len, FluidCollisionMode.NEVER, true) == null;
    }

    @Override public float getBodyYaw() { return bodyYaw; }
    @Override public void setBodyYaw(float yaw) { bodyYaw = yaw; }

    // ---- health and damage -----------------------------------------------------------------------------

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + getMaxHealth());
        health = value;
        if (value == 0) die(source("generic", null, null));
    }

    @Override public double getMaxHealth() { return attr(Attribute.MAX_HEALTH); }
    @Override public double getAbsorptionAmount() { return absorption; }
    @Override public boolean isDead() { return removed || dead || health <= 0; }

    static DamageSource source(String key, Entity causing, Entity direct) {
        return DamageSource.builder(new DamageType(NamespacedKey.minecraft(key))).withCausingEntity(causing).withDirectEntity(direct).build();
    }

    @Override public void damage(double amount) { hurt(source("generic", null, null), amount); }

    @Override public void damage(double amount, Entity by) {
        hurt(source(by instanceof Player ? "player_attack" : by instanceof LivingEntity ? "mob_attack" : "generic", by, by), amount);
    }

    @Override public void damage(double amount, DamageSource source) { hurt(source, amount); }

    static DamageCause cause(String key, DamageSource s) {
        return switch (key) {
            case "mob_attack", "mob_attack_no_aggro", "player_attack", "sting" -> DamageCause.ENTITY_ATTACK;
            case "arrow", "trident", "thrown", "mob_projectile", "spit", "fireball" -> DamageCause.PROJECTILE;
            case "fall" -> DamageCause.FALL;
            case "in_fire", "campfire" -> DamageCause.FIRE;
            case "on_fire" -> DamageCause.FIRE_TICK;
            case "lava" -> DamageCause.LAVA;
            case "hot_floor" -> DamageCause.HOT_FLOOR;
            case "drown" -> DamageCause.DROWNING;
            case "dry_out" -> DamageCause.DRYOUT;
            case "in_wall" -> DamageCause.SUFFOCATION;
            case "freeze" -> DamageCause.FREEZE;
            case "wither" -> DamageCause.WITHER;
            case "explosion" -> DamageCause.BLOCK_EXPLOSION;
            case "player_explosion" -> DamageCause.ENTITY_EXPLOSION;
            default -> s.getDirectEntity() instanceof Projectile ? DamageCause.PROJECTILE
                    : s.getCausingEntity() != null ? DamageCause.ENTITY_ATTACK : DamageCause.CUSTOM;
        };
    }

    protected boolean fireImmune() { return type == EntityType.WITHER_SKELETON || type == EntityType.ZOMBIFIED_PIGLIN; }

    double afterArmor(String key, double damage) {
        if (NO_ARMOR.contains(key)) return damage;
        double armor = attr(Attribute.ARMOR), f = 2 + attr(Attribute.ARMOR_TOUGHNESS) / 4;
        return damage * (1 - Math.max(armor * 0.2, Math.min(20, armor - damage / f)) / 25);
    }

    /**
     * Damage as the server deals it: immunity checks, the 10-tick half of the invulnerability window (only a stronger hit
     * gets through, for the difference), the cancellable damage event, armour, absorption, knockback, death.
     */
    boolean hurt(DamageSource source, double amount) {
        if (isDead()) return false;
        String key = source.getDamageType().getKey().getKey();
        boolean bypass = key.equals("out_of_world") || key.equals("generic_kill");
        boolean creativeHit = source.getCausingEntity() instanceof Player c && c.getGameMode() == GameMode.CREATIVE;
        if (!bypass && (isInvulnerable() && !creativeHit
                || this instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR))) return false;
        if (FIRE.contains(key) && (fireImmune() || hasPotionEffect(PotionEffectType.FIRE_RESISTANCE))) return false;
        boolean cooling = noDamageTicks > 10 && !bypass;
        if (cooling && amount <= lastDamage) return false;
        double dealt = cooling ? amount - lastDamage : amount;
        DoubleUnaryOperator modifiers = d -> { double a = afterArmor(key, d); return a - Math.min(absorption, a); };
        Entity damager = source.getDirectEntity();
        EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, this, cause(key, source), source, dealt, modifiers)
                : new EntityDamageEvent(this, cause(key, source), source, dealt, modifiers);
        if (!event.callEvent()) return false;
        lastDamage = amount;
        if (!cooling) noDamageTicks = 20;
        // Only armour and absorption reduce the damage in this stub. The server also lowers it for
        // the Resistance effect and for protection enchantments.
        double armoured = afterArmor(key, event.getDamage()), absorbed = Math.min(absorption, armoured);
        absorption -= absorbed;
        if (source.getCausingEntity() instanceof Player p) { lastPlayer = p; lastPlayerTick = StandInServer.get().currentTick(); }
        health = Math.max(0, health - (armoured - absorbed));
        if (damager != null && !cooling) knockback(0.4, damager.getX() - x, damager.getZ() - z);
        if (health <= 0) die(source);
        return true;
    }

    @Override public void heal(double amount) { heal(amount, EntityRegainHealthEvent.RegainReason.CUSTOM); }

    @Override public void heal(double amount, EntityRegainHealthEvent.RegainReason reason) {
        if (amount <= 0) throw new IllegalArgumentException("Amount must be positive");
        if (isDead() || !new EntityRegainHealthEvent(this, reason).callEvent()) return;
        // Healing always adds the amount passed in. The event built here carries no amount. On the
        // server, the amount a listener leaves in the event is what gets healed.
        health = Math.min(getMaxHealth(), health + amount);
    }

    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public Player getKiller() { return lastPlayer; }

    /** Death: the death event with the drops and experience, the drops spawned as items, then the entity goes. */
    protected void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        eject();
        leaveVehicle();
        List<ItemStack> drops = new ArrayList<>();
        // The mobDrops game rule decides what a mob's own loot and experience are; what the listeners leave drops.
        boolean loot = this instanceof Player || Boolean.TRUE.equals(world.getGameRuleValue(GameRules.MOB_DROPS));
        if (loot) collectDrops(drops);
        EntityDeathEvent event = deathEvent(source, drops, loot ? experience() : 0);
        event.callEvent();
        Location at = getLocation();
        for (ItemStack drop : drops) if (drop != null && !drop.isEmpty()) world.dropItemNaturally(at, drop);
        if (event.getDroppedExp() > 0) {
            Things.OrbImpl orb = new Things.OrbImpl(world, at);
            orb.setExperience(event.getDroppedExp());
            orb.spawnAt(at);
        }
        afterDeath();
    }

    protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops, int xp) { return new EntityDeathEvent(this, source, drops, xp); }

    /** Equipment that passes its drop chance. */
    protected void collectDrops(List<ItemStack> drops) {
        if (!(getEquipment() instanceof StandInEquipment e)) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = e.getItem(slot);
            if (!item.isEmpty() && ThreadLocalRandom.current().nextFloat() < e.getDropChance(slot)) drops.add(item);
        }
    }

    /** Experience for a kill by a player: 1-3 for animals and water mobs, 5 for monsters. */
    protected int experience() {
        if (lastPlayer == null || ageScale() < 1) return 0;
        if (this instanceof Enemy) return 5;
        return this instanceof Animals || this instanceof WaterMob ? 1 + ThreadLocalRandom.current().nextInt(3) : 0;
    }

    protected void afterDeath() { discard(EntityRemoveEvent.Cause.DEATH); }

    @Override public void knockback(double strength, double dx, double dz) {
        strength *= 1 - attr(Attribute.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        while (dx * dx + dz * dz < 1.0E-5) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
        Vector push = new Vector(dx, 0, dz).normalize().multiply(strength);
        velocity = new Vector(velocity.getX() / 2 - push.getX(), onGround ? Math.min(0.4, velocity.getY() / 2 + strength) : velocity.getY(),
                velocity.getZ() / 2 - push.getZ());
    }

    /** A melee hit with the ATTACK_DAMAGE attribute; ATTACK_KNOCKBACK pushes the target along this entity's facing. */
    @Override public void attack(Entity target) {
        double damage = attr(Attribute.ATTACK_DAMAGE);
        String key = this instanceof Player ? "player_attack" : type == EntityType.BEE ? "sting" : "mob_attack";
        if (target instanceof BaseLiving living && living.hurt(source(key, this, this), damage)) {
            double kb = attr(Attribute.ATTACK_KNOCKBACK);
            double r = Math.toRadians(yaw);
            if (kb > 0) living.knockback(kb * 0.5, Math.sin(r), -Math.cos(r));
        }
    }

    /** The arm swing is only an animation for watching clients; nothing changes on the server. */
    @Override public void swingMainHand() {}
    @Override public void swingHand(EquipmentSlot hand) {}

    @Override public int getRemainingAir() { return air; }
    /**
     * Ticks above the maximum are cut down to it here. Bukkit's server stores the value as given.
     */
    @Override public void setRemainingAir(int ticks) { air = Math.min(ticks, maxAir); }
    @Override public int getMaximumAir() { return maxAir; }
    @Override public void setMaximumAir(int ticks) { maxAir = ticks; }

    // ---- potion effects --------------------------------------------------------------------------------

    private boolean affectedBy(PotionEffectType t) {
        if (t == PotionEffectType.POISON) return !UNDEAD.contains(type) && type != EntityType.SPIDER && type != EntityType.CAVE_SPIDER;
        if (t == PotionEffectType.REGENERATION) return !UNDEAD.contains(type);
        return t != PotionEffectType.WITHER || type != EntityType.WITHER_SKELETON;
    }

    /** A stronger or (at the same level) longer effect replaces the current one. */
    @Override public boolean addPotionEffect(PotionEffect effect) {
        if (isDead() || !affectedBy(effect.getType())) return true;
        PotionEffect old = effects.get(effect.getType());
        if (old != null && !(effect.getAmplifier() > old.getAmplifier() || effect.getAmplifier() == old.getAmplifier()
                && old.getDuration() != -1 && (effect.getDuration() == -1 || effect.getDuration() > old.getDuration()))) return true;
        if (!new EntityPotionEffectEvent(this, old, effect).callEvent()) return true;
        effects.put(effect.getType(), effect);
        // Apart from the attribute modifiers for speed, slowness, strength and weakness, adding an
        // effect changes nothing at once. Absorption, for example, gives no absorption health
        // here, unlike the server.
        effectModifiers(effect.getType(), effect);
        return true;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old == null || !new EntityPotionEffectEvent(this, old, null).callEvent()) return;
        effects.remove(type);
        effectModifiers(type, null);
    }

    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    /** Speed, slowness, strength and weakness act through attribute modifiers. */
    private void effectModifiers(PotionEffectType t, PotionEffect e) {
        Attribute a = t == PotionEffectType.SPEED || t == PotionEffectType.SLOWNESS ? Attribute.MOVEMENT_SPEED
                : t == PotionEffectType.STRENGTH || t == PotionEffectType.WEAKNESS ? Attribute.ATTACK_DAMAGE : null;
        Attr i = a == null ? null : attributes.get(a);
        if (i == null) return;
        NamespacedKey key = NamespacedKey.minecraft("effect." + t.getKey().getKey());
        i.removeModifier(key);
        if (e == null) return;
        int level = e.getAmplifier() + 1;
        if (t == PotionEffectType.SPEED) i.set(new AttributeModifier(key, 0.2 * level, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        else if (t == PotionEffectType.SLOWNESS) i.set(new AttributeModifier(key, -0.15 * level, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        else if (t == PotionEffectType.STRENGTH) i.set(new AttributeModifier(key, 3.0 * level, AttributeModifier.Operation.ADD_NUMBER));
        else i.set(new AttributeModifier(key, -4.0 * level, AttributeModifier.Operation.ADD_NUMBER));
    }

    private void tickEffects() {
        for (PotionEffect e : List.copyOf(effects.values())) {
            if (effects.get(e.getType()) != e || isDead()) continue;
            int d = e.getDuration(), amp = e.getAmplifier();
            if (e.getType() == PotionEffectType.POISON && every(d, 25 >> amp) && health > 1) hurt(source("magic", null, null), 1);
            if (e.getType() == PotionEffectType.WITHER && every(d, 40 >> amp)) hurt(source("wither", null, null), 1);
            if (e.getType() == PotionEffectType.REGENERATION && every(d, 50 >> amp) && health < getMaxHealth())
                heal(1, EntityRegainHealthEvent.RegainReason.REGEN);
            if (d == -1 || effects.get(e.getType()) != e) continue;
            if (d > 1) effects.put(e.getType(), new PotionEffect(e.getType(), d - 1, amp, e.isAmbient(), e.hasParticles(), e.hasIcon()));
            else {
                new EntityPotionEffectEvent(this, e, null).callEvent();
                effects.remove(e.getType());
                effectModifiers(e.getType(), null);
            }
        }
    }

    private static boolean every(int duration, int interval) { return interval <= 0 || duration % interval == 0; }

    // ---- equipment, AI and state -----------------------------------------------------------------------

    @Override public EntityEquipment getEquipment() {
        if (equipment == null) equipment = new StandInEquipment(this);
        return equipment;
    }

    @Override public boolean hasAI() { return ai; }
    @Override public void setAI(boolean ai) { this.ai = ai; }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    @Override public void setCanPickupItems(boolean pickup) { canPickup = pickup; }
    @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    @Override public boolean isLeashed() { return leashHolder != null; }

    @Override public Entity getLeashHolder() {
        if (leashHolder == null) throw new IllegalStateException("Entity not leashed");
        return leashHolder;
    }

    @Override public boolean setLeashHolder(Entity holder) {
        if (this instanceof Player) return false;
        if (holder == null) { leashHolder = null; return true; }
        if (holder.isDead() || !(holder instanceof BaseEntity h)) return false;
        leashHolder = h;
        return true;
    }

    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }
    /** Swimming is sprinting in water; mobs in the stand-in never take the swimming pose. */
    @Override public boolean isSwimming() { return this instanceof org.bukkit.entity.Player p && p.isSprinting() && isInWater(); }
    @Override public ItemStack getActiveItem() { return activeItem == null ? ItemStack.empty() : activeItem.clone(); }
    @Override public boolean hasActiveItem() { return activeItem != null; }
    @Override public EquipmentSlot getActiveItemHand() { return activeHand == null ? EquipmentSlot.HAND : activeHand; }
    @Override public int getActiveItemUsedTime() { return activeItem == null ? 0 : activeTicks; }

    @Override public void startUsingItem(EquipmentSlot hand) {
        if (hand != EquipmentSlot.HAND && hand != EquipmentSlot.OFF_HAND) throw new IllegalArgumentException("Not a hand: " + hand);
        ItemStack held = getEquipment().getItem(hand);
        if (held.isEmpty() || activeItem != null) return;
        activeHand = hand;
        activeItem = held.clone();
        activeTicks = 0;
    }

    @Override public void clearActiveItem() { activeItem = null; activeHand = null; activeTicks = 0; }

    /** Wears the item in the slot; a player sees PlayerItemBreakEvent when it breaks. Creative players' items do not wear. */
    @Override public void damageItemStack(EquipmentSlot slot, int amount) {
        if (this instanceof Player p && p.getGameMode() == GameMode.CREATIVE) return;
        ItemStack item = getEquipment().getItem(slot);
        if (item.isEmpty()) return;
        ItemStack before = item.clone();
        item.damage(amount, this);
        if (item.getAmount() < before.getAmount() && this instanceof Player p) new PlayerItemBreakEvent(p, before).callEvent();
        getEquipment().setItem(slot, item);
    }

    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) { return launchProjectile(type, velocity, null); }

    /** The projectile starts just below the eyes, with this entity as shooter, flying along the given or the look direction. */
    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity, Consumer<? super T> before) {
        Location at = getEyeLocation().subtract(0, 0.1, 0);
        T projectile = Entities.create(world, type, at);
        Projectiles.Base p = (Projectiles.Base) projectile;
        p.setShooter(this);
        Vector v = velocity != null ? velocity.clone() : at.getDirection().multiply(p.launchSpeed());
        p.setVelocity(v);
        p.aim();
        if (this instanceof Player && p instanceof Projectiles.ArrowBase a) a.setPickupStatus(AbstractArrow.PickupStatus.ALLOWED);
        if (before != null) before.accept(projectile);
        p.spawnAt(p.getLocation(), CreatureSpawnEvent.SpawnReason.CUSTOM);
        return projectile;
    }

    // ---- ticking ---------------------------------------------------------------------------------------

    @Override protected void update() {
        if (noDamageTicks > 0) noDamageTicks--;
        if (health > getMaxHealth()) health = getMaxHealth();
        tickEffects();
        if (activeItem != null) {
            activeTicks++;
            if (!getEquipment().getItem(activeHand).isSimilar(activeItem)) clearActiveItem();
        }
        if (lastPlayer != null && StandInServer.get().currentTick() - lastPlayerTick > 100) lastPlayer = null;
        if (gliding && onGround) gliding = false;
        if (leashHolder != null) leash();
    }

    /** A leash breaks beyond 10 blocks (dropping the lead) and pulls beyond 6. */
    private void leash() {
        BaseEntity h = leashHolder;
        double d = h.world == world ? Math.sqrt(h.getLocation().distanceSquared(getLocation())) : Double.MAX_VALUE;
        if (h.removed || h.isDead() || d > 10) {
            leashHolder = null;
            world.dropItemNaturally(getLocation(), ItemStack.of(Material.LEAD));
        } else if (d > 6) {
            velocity.add(new Vector(h.x - x, h.y - y, h.z - z).multiply(0.4 / d));
        }
    }

    /** Whether this entity moves itself this tick (mobs without AI stand still). */
    protected boolean movesNow() { return true; }

    @Override protected void physics() {
        if (!movesNow()) { forward = 0; return; }
        double g = hasGravity() ? attr(Attribute.GRAVITY) : 0;
        if (g > 0.01 && velocity.getY() <= 0 && hasPotionEffect(PotionEffectType.SLOW_FALLING)) { g = 0.01; fallDistance = 0; }
        double r = Math.toRadians(yaw);
        if (isInWater()) {
            swim(0.02 * forward * (1 + attr(Attribute.WATER_MOVEMENT_EFFICIENCY) * 2));
            move(velocity.getX(), velocity.getY(), velocity.getZ());
            velocity.multiply(0.8).setY(velocity.getY() - g / 16);
        } else if (isInLava()) {
            velocity.add(new Vector(-Math.sin(r), 0, Math.cos(r)).multiply(0.02 * forward));
            move(velocity.getX(), velocity.getY(), velocity.getZ());
            velocity.multiply(0.5).setY(velocity.getY() - g / 4);
        } else {
            double f = onGround ? friction() * 0.91 : 0.91;
            double a = onGround ? forward * forward * 0.21600002 / (f * f * f) : forward * 0.02;
            velocity.add(new Vector(-Math.sin(r) * a, 0, Math.cos(r) * a));
            move(velocity.getX(), velocity.getY(), velocity.getZ());
            velocity.setY((velocity.getY() - g) * 0.98).setX(velocity.getX() * f).setZ(velocity.getZ() * f);
        }
        forward = 0;
    }

    /** Acceleration while in water (mobs that swim toward a point override this). */
    protected void swim(double accel) {
        double r = Math.toRadians(yaw);
        velocity.add(new Vector(-Math.sin(r), 0, Math.cos(r)).multiply(accel));
    }

    /** Fall damage beyond the 3 safe blocks. */
    @Override protected void land(float distance) {
        int damage = (int) Math.ceil(distance - 3);
        if (damage > 0 && !(this instanceof Player p && p.isFlying())) hurt(source("fall", null, null), damage);
    }

    @Override protected void outOfWorld() { hurt(source("out_of_world", null, null), 4); }

    /** Burning, lava, magma, powder snow, suffocation and breath. */
    @Override protected void environment() {
        super.environment();
        if (isDead()) return;
        if (fireTicks > 0 && fireTicks % 20 == 0 && !isInLava()) hurt(source("on_fire", null, null), 1);
        if (isInLava()) {
            if (!fireImmune()) { fireTicks = Math.max(fireTicks, 300); hurt(source("lava", null, null), 4); }
            fallDistance *= 0.5f;
        }
        if (touching(b -> b.getType() == Material.FIRE)) { fireTicks = Math.max(fireTicks, 160); hurt(source("in_fire", null, null), 1); }
        if (onGround && world.blockAt(floor(x), floor(y - 0.2), floor(z)).getType() == Material.MAGMA_BLOCK
                && !(this instanceof Player p && p.isSneaking())) hurt(source("hot_floor", null, null), 1);
        boolean snow = touching(b -> b.getType() == Material.POWDER_SNOW);
        freezeTicks = snow ? Math.min(140, freezeTicks + 1) : Math.max(0, freezeTicks - 2);
        if (freezeTicks >= 140 && ticksLived % 40 == 0) hurt(source("freeze", null, null), 1);
        Location eye = getEyeLocation();
        int ex = floor(eye.getX()), ey = floor(eye.getY()), ez = floor(eye.getZ());
        boolean inside = ey >= world.getMinHeight() && ey < world.getMaxHeight();
        if (inside && !(this instanceof Player p && p.getGameMode() == GameMode.SPECTATOR)
                && world.blockAt(ex, ey, ez).getType().isOccluding()) hurt(source("in_wall", null, null), 1);
        boolean eyeWet = inside && water(world.blockAt(ex, ey, ez));
        boolean waterOnly = this instanceof WaterMob && type != EntityType.DOLPHIN;
        boolean choking = waterOnly ? !isInWater() : eyeWet && !WATER_BREATHERS.contains(type) && !UNDEAD.contains(type);
        if (choking) {
            if (--air <= -20) { air = 0; hurt(source("drown", null, null), 2); }
        } else air = Math.min(maxAir, air + 4);
    }
}
