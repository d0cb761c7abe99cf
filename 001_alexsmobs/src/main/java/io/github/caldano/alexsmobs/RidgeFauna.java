/*
 * Keeps the per-animal state and behavior for five species driven by an AnimalBrain: the
 * constructor restores flags, timers, carpet, hooves and chest contents from the mob's persistent
 * data, store and saveCargo write them back, and tick runs every game tick. tick counts down the
 * shared timers, saves periodically, polices open chest views, then either steers for a riding
 * player through ride or runs the targeting, windup, rolling and froststalker routing logic.
 * interact, hurt, defend and startCharge are entry points that change the same fields (target,
 * owner, calm, charge, sitting) that tick later reads. close and drops handle unloading and death
 * so chest contents are either saved or dropped, not both.
 */
package io.github.caldano.alexsmobs;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Animals;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Behavior of the elephant, tusklin, komodo dragon, froststalker and rocky roller. */
final class RidgeFauna {
    /**
     * Every persistent key of this class goes through this helper, so each stored name gets the
     * ridge_ prefix before Items.key builds the NamespacedKey.
     */
    private static NamespacedKey key(String name) { return Items.key("ridge_" + name); }
    /**
     * OWNER holds a UUID as text; the flag keys hold integers 0 or 1; CARGO and HOOVES hold
     * serialized item bytes.
     */
    private static final NamespacedKey OWNER = key("owner"), TUSK = key("tusked"),
            CHEST = key("chested"), CARGO = key("cargo"), CARPET = key("carpet"), SADDLE = key("saddle");
    private static final NamespacedKey HOOVES = key("hooves"), CALM = key("calm_ticks");
    private static final NamespacedKey SPIT_TIME = key("spit_ticks"), SPIKES = key("spikes");
    private static final NamespacedKey TRUST = key("trust"), SIT = key("sitting");
    private static final NamespacedKey REST = key("charge_rest");

    /**
     * Item ids compared against what self.owner.items.id returns: SHOES is fitted to tusklins, a
     * HELMET in the helmet slot marks a froststalker leader, and SPIT is what adult komodo dragons
     * drop.
     */
    static final String SHOES = "pigshoes", HELMET = "froststalker_helmet", PLATE = "rocky_chestplate", SPIT = "komodo_spit";
    /**
     * The brain supplies the mob, the tick counter and the movement and feeding helpers used
     * throughout.
     */
    private final AnimalBrain self;
    /**
     * Null means untamed; in the code shown, only elephant taming in interact assigns it.
     */
    private UUID owner;
    private LivingEntity target;
    /**
     * Recorded when a target is first acquired from idle; tusklins give up a chase once they are
     * more than 18 blocks (324 squared) from this spot.
     */
    private Location aggroOrigin;
    private ItemStack shoes;
    /**
     * Exists only while chested; a 54-slot inventory whose contents are stored under CARGO.
     */
    private Inventory cargo;
    /**
     * damagedCargo is set when stored chest bytes fail to read; it blocks saving, opening and
     * dropping the chest contents, so the unreadable bytes stay in the container unchanged.
     * cargoOpen remembers whether anyone viewed the chests last tick.
     */
    private boolean damagedCargo, cargoOpen, tusked, chested, saddled, spikes, sitting;
    private String carpet;
    /**
     * Tick counters: calm up to 2400, chargeRest up to 400, spit until the next komodo drop,
     * attackLeft over a 12-tick windup, attackDelay as a 26-tick cooldown, rollLeft from 30,
     * rollRest from 64, sinceRide counting ticks under a rider.
     */
    private int calm, spit, trust, chargeRest, nextScan, attackLeft, attackDelay, rollLeft, rollRest, sinceRide;
    /**
     * buck counts down 15 ticks of a tusklin throwing its rider; waterTicks and heatTicks drive
     * froststalker spikes; charge counts down 50 ticks of an elephant charge.
     */
    private int buck, waterTicks, heatTicks, charge;
    private Vector rollDirection;
    /**
     * Name of the last chosen attack animation; empty until the first attack.
     */
    private String action = "";
    /**
     * Starting at -10 keeps the first interaction clear of the two-tick repeat guard in interact.
     */
    private long lastUse = -10;
    private UUID lastUser;

    /**
     * Restores all saved state; a malformed owner string is ignored, leaving the animal untamed
     * rather than failing construction.
     */
    RidgeFauna(AnimalBrain brain) {
        this.self = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        String stored = data.get(OWNER, PersistentDataType.STRING);
        if (stored != null) {
            try { owner = UUID.fromString(stored); }
            catch (IllegalArgumentException ignored) {}
        }
        // Flags are stored as integers; spikes default to 1, so a froststalker with no saved value
        // starts spiked.
        tusked = number(TUSK, 0) != 0;
        chested = number(CHEST, 0) != 0;
        saddled = number(SADDLE, 0) != 0;
        spikes = number(SPIKES, 1) != 0;
        sitting = number(SIT, 0) != 0;
        // Clamps keep edited or stale values in range, e.g. a stored calm of 5000 becomes 2400 and
        // a negative trust becomes 0.
        calm = Math.clamp(number(CALM, 0), 0, 2400);
        trust = Math.clamp(number(TRUST, 0), 0, 6);
        chargeRest = Math.clamp(number(REST, 0), 0, 400);
        // A missing value starts a fresh random timer of 24000 to 35999 ticks, which is also the
        // clamp's upper bound.
        spit = Math.clamp(number(SPIT_TIME, spitTimer()), 0, 35999);
        carpet = data.get(CARPET, PersistentDataType.STRING);
        // The carpet name is accepted only if it names a wool carpet; anything else becomes null,
        // so the later Material.valueOf calls on carpet only see valid names.
        Material carpetMaterial = carpet == null ? null : Material.matchMaterial(carpet.toUpperCase(Locale.ROOT));
        if (carpetMaterial == null || !Tag.WOOL_CARPETS.isTagged(carpetMaterial)) carpet = null;
        // Saved hooves are kept only if the item reads back and its id is SHOES; only a single
        // item is kept.
        byte[] shoeBytes = data.get(HOOVES, PersistentDataType.BYTE_ARRAY);
        if (shoeBytes != null) {
            try {
                ItemStack read = ItemStack.deserializeBytes(shoeBytes);
                if (SHOES.equals(brain.owner.items.id(read))) shoes = read.asOne();
            } catch (RuntimeException ignored) {
                brain.mob.getServer().getLogger().warning("Не прочитаны подковы " + brain.mob.getUniqueId());
            }
        }
        // If the chest bytes cannot be read, cargo stays empty and damagedCargo is set; saveCargo
        // then returns early, so the original bytes are never overwritten by the empty inventory.
        if (chested) {
            cargo = Bukkit.createInventory(null, 54, Component.text("Сундуки слона"));
            byte[] saved = data.get(CARGO, PersistentDataType.BYTE_ARRAY);
            if (saved != null) {
                try { cargo.setContents(ItemStack.deserializeItemsFromBytes(saved)); }
                catch (RuntimeException ignored) {
                    damagedCargo = true;
                    brain.mob.getServer().getLogger().warning("Содержимое сундуков сохранено без изменений: " + brain.mob.getUniqueId());
                }
            }
        }
        // Runs after the flags are loaded because armor and health depend on spikes and tusks.
        attributes();
    }
    private int number(NamespacedKey key, int fallback) {
        return self.mob.getPersistentDataContainer().getOrDefault(key, PersistentDataType.INTEGER, fallback);
    }
    /**
     * One-time setup for a newly spawned mob: species attack damage (0 for any other species),
     * heavy knockback resistance for elephants and tusklins, armor and forced adulthood for rocky
     * rollers, a higher step height for tusklins.
     */
    static void initialize(Animals mob, Species species) {
        mob.setCanPickupItems(false);
        Herd.setAttribute(mob, Attribute.ATTACK_DAMAGE, switch (species) {
            case ELEPHANT -> 10;
            case TUSKLIN -> 9;
            case KOMODO_DRAGON -> 4;
            case FROSTSTALKER -> 4.5;
            case ROCKY_ROLLER -> 2;
            default -> 0;
        });
        if (species == Species.ELEPHANT || species == Species.TUSKLIN) Herd.setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, 0.9);
        if (species == Species.ROCKY_ROLLER) { Herd.setAttribute(mob, Attribute.ARMOR, 20); mob.setAdult(); }
        if (species == Species.TUSKLIN) Herd.setAttribute(mob, Attribute.STEP_HEIGHT, 1.1);
        if (species == Species.FROSTSTALKER || species == Species.TUSKLIN) mob.setFreezeTicks(0);
    }
    /**
     * Only writes the TUSK flag to persistent data, which a RidgeFauna built later reads; wild
     * adults also get 110 maximum and current health. Passing false changes nothing.
     */
    static void spawnTusks(Animals mob, boolean wild) {
        if (wild) mob.getPersistentDataContainer().set(TUSK, PersistentDataType.INTEGER, 1);
        if (wild && mob.isAdult()) { Herd.setAttribute(mob, Attribute.MAX_HEALTH, 110.0); mob.setHealth(110.0); }
    }
    /**
     * An elephant calf gets tusks with a one-in-two chance.
     */
    static void inherit(AnimalBrain parent, Animals child) {
        if (parent.species == Species.ELEPHANT) spawnTusks(child, ThreadLocalRandom.current().nextBoolean());
    }
    /**
     * Froststalker armor is 12 with spikes and 0 without. Elephant maximum health is 110 when big
     * and 85 otherwise; on a change, current health rises by the amount above 85 and is capped at
     * the new maximum. Example: growing big at 80 health gives min(80 + 25, 110) = 105; losing
     * size at 100 health gives min(100 + 0, 85) = 85.
     */
    private void attributes() {
        if (self.species == Species.FROSTSTALKER) Herd.setAttribute(self.mob, Attribute.ARMOR, spikes ? 12 : 0);
        if (self.species != Species.ELEPHANT) return;
        boolean big = big();
        AttributeInstance health = self.mob.getAttribute(Attribute.MAX_HEALTH);
        double max = big ? 110.0 : 85.0, current = self.mob.getHealth();
        if (health.getBaseValue() != max) {
            health.setBaseValue(max);
            self.mob.setHealth(Math.min(current + Math.max(0, max - 85.0), health.getValue()));
        }
        Herd.setAttribute(self.mob, Attribute.ATTACK_DAMAGE, big ? 15 : 10);
        Herd.setAttribute(self.mob, Attribute.SCALE, self.species.hitboxScale * (big ? 1.14 : 1));
    }
    /**
     * A tusked calf becomes big once adult; tick reruns attributes every 20 ticks, which picks up
     * that change.
     */
    boolean big() { return tusked && self.mob.isAdult(); }
    boolean chested() { return chested; }
    boolean sitting() { return sitting; }
    boolean rolling() { return rollLeft > 0; }
    boolean fighting() { return target != null && !target.isDead(); }
    /**
     * Counts 0 to 29 from the start of a roll, matching the 30 that roll starts from.
     */
    int rollAge() { return rollLeft > 0 ? 30 - rollLeft : 0; }
    /**
     * A sine arc over the 12-tick windup: attackLeft 12 gives 0, 6 gives the peak of 1 on the same
     * tick the hit lands, and 1 gives about 0.26.
     */
    float gesture() { return attackLeft == 0 ? 0 : (float) Math.sin(Math.PI * (12 - attackLeft) / 12); }
    /**
     * An active buck or charge overrides the stored attack animation.
     */
    String action() { return buck > 0 ? "buck" : charge > 0 ? "charge" : action; }
    /**
     * Builds the model name from state, e.g. a big elephant wearing red_carpet gives
     * elephant_tusks_decor_red.
     */
    String skin() {
        return switch (self.species) {
            case ELEPHANT -> (big() ? "elephant_tusks" : "elephant") + (carpet == null ? "" : "_decor_" + carpet.replace("_carpet", ""));
            case TUSKLIN -> "tusklin" + (saddled ? "_saddle" : "") + (shoes == null ? "" : "_hooves");
            case FROSTSTALKER -> spikes ? "froststalker" : "froststalker_nospikes";
            case ROCKY_ROLLER -> rolling() ? "rocky_roller_rolling" : fighting() ? "rocky_roller_angry" : "rocky_roller";
            default -> self.species.id;
        };
    }
    /**
     * Status text for display; the first matching condition wins, in the order rolling, carrying a
     * rider, calm, sitting, fighting, tamed, wandering.
     */
    String status() {
        if (rolling()) return "катится (" + rollLeft + " тиков)";
        if (self.mob.isInsideVehicle() || !self.mob.getPassengers().isEmpty()) return "везёт всадника";
        if (calm > 0) return "спокоен (" + calm + " тиков)";
        if (sitting) return "сидит";
        if (fighting()) return "атакует";
        if (owner != null) return chested ? "приручён · сундуки" : "приручён";
        return "бродит";
    }
    /**
     * Uniform between 24000 and 35999 ticks inclusive.
     */
    private static int spitTimer() { return ThreadLocalRandom.current().nextInt(24000, 36000); }
    /**
     * Writes only the fields that matter for the species, plus the owner for all; exhibits and
     * dead mobs are skipped. Chest contents are saved separately by saveCargo.
     */
    void store() {
        if (self.exhibit() || self.mob.isDead()) return;
        PersistentDataContainer data = self.mob.getPersistentDataContainer();
        if (owner != null) data.set(OWNER, PersistentDataType.STRING, owner.toString());
        if (self.species == Species.ELEPHANT) {
            data.set(TUSK, PersistentDataType.INTEGER, tusked ? 1 : 0);
            data.set(SIT, PersistentDataType.INTEGER, sitting ? 1 : 0);
            data.set(CHEST, PersistentDataType.INTEGER, chested ? 1 : 0);
            data.set(REST, PersistentDataType.INTEGER, chargeRest);
            data.set(TRUST, PersistentDataType.INTEGER, trust);
            if (carpet == null) data.remove(CARPET); else data.set(CARPET, PersistentDataType.STRING, carpet);
        } else if (self.species == Species.TUSKLIN) {
            data.set(SADDLE, PersistentDataType.INTEGER, saddled ? 1 : 0);
            data.set(CALM, PersistentDataType.INTEGER, calm);
            // Hooves are written only when the key is absent; shoes is never cleared in this
            // class, so the first write stays correct.
            if (shoes != null && !data.has(HOOVES)) data.set(HOOVES, PersistentDataType.BYTE_ARRAY, shoes.serializeAsBytes());
        } else if (self.species == Species.KOMODO_DRAGON) {
            data.set(SPIT_TIME, PersistentDataType.INTEGER, spit);
        } else if (self.species == Species.FROSTSTALKER) {
            data.set(SPIKES, PersistentDataType.INTEGER, spikes ? 1 : 0);
        }
    }
    /**
     * An empty or absent inventory removes the key, so a later load finds no CARGO bytes.
     */
    private void saveCargo() {
        if (damagedCargo) return;
        PersistentDataContainer data = self.mob.getPersistentDataContainer();
        if (cargo == null || cargo.isEmpty()) data.remove(CARGO);
        else data.set(CARGO, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(cargo.getContents()));
    }
    /**
     * Viewers are copied first because closing an inventory changes its viewer list during the
     * loop.
     */
    private void closeCargo() {
        if (cargo == null) return;
        for (HumanEntity viewer : List.copyOf(cargo.getViewers())) viewer.closeInventory();
    }
    /**
     * Used when the mob goes away alive; a dead mob's contents go through drops instead, so they
     * are not also saved.
     */
    void close() { closeCargo(); if (!self.mob.isDead()) saveCargo(); }
    /**
     * Chest contents are cloned into the drops and the inventory is cleared, so the same items
     * cannot be dropped and then saved again. With damaged cargo, only the chest item itself
     * drops.
     */
    void drops(List<ItemStack> out) {
        closeCargo();
        if (cargo != null && !damagedCargo) {
            for (ItemStack content : cargo.getContents()) if (content != null && !content.isEmpty()) out.add(content.clone());
            cargo.clear();
        }
        if (chested) out.add(ItemStack.of(Material.CHEST));
        if (carpet != null) out.add(ItemStack.of(Material.valueOf(carpet.toUpperCase(Locale.ROOT))));
        if (saddled) out.add(ItemStack.of(Material.SADDLE));
        if (shoes != null) out.add(shoes.clone());
    }

    /**
     * Always false for an untamed animal, since equals(null) is false.
     */
    private boolean owner(Player player) { return player.getUniqueId().equals(owner); }
    private boolean leader(Player player) { return HELMET.equals(self.owner.items.id(player.getInventory().getHelmet())); }
    /**
     * Allies are the mob itself, its rider, its owner, exhibits, and other ridge animals that
     * share this owner or the same species. Komodo dragons count no other komodo as kin, so they
     * can target each other.
     */
    private boolean allied(LivingEntity other) {
        if (other == self.mob || other.getVehicle() == self.mob || other.getUniqueId().equals(owner)) return true;
        AnimalBrain brain = self.owner.brain(other);
        return brain != null && (brain.exhibit()
                || (brain.ridge != null && (owner != null && owner.equals(brain.ridge.owner)
                || brain.species == self.species && self.species != Species.KOMODO_DRAGON)));
    }
    /**
     * Players count only in survival or adventure mode, so creative and spectator players are
     * never targeted or hit.
     */
    private boolean valid(LivingEntity other) {
        return other != null && other.isValid() && !other.isDead() && other.getWorld() == self.mob.getWorld()
                && !allied(other) && (!(other instanceof Player player)
                || player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE);
    }
    /**
     * aggroOrigin is recorded only when going from no target to one, so switching targets keeps
     * the original leash point. Acquiring a target also ends sitting.
     */
    private void setTarget(LivingEntity next) {
        if (target == null) aggroOrigin = self.mob.getLocation();
        target = next;
        sitting = false;
    }
    /**
     * A tamed, adult, standing animal takes up a target on its owner's behalf.
     */
    void defend(Player player, LivingEntity other) {
        if (!self.exhibit() && owner(player) && valid(other) && !sitting && self.mob.isAdult()) setTarget(other);
    }
    /**
     * Calm tusklins ignore hits. Calves run from the attacker, adults target it. Elephants and
     * froststalkers also rally untamed adults of their own species within 13 blocks horizontally
     * and 5 vertically, each checking validity from its own point of view.
     */
    void hurt(LivingEntity attacker) {
        if (self.exhibit() || !valid(attacker) || self.species == Species.TUSKLIN && calm > 0) return;
        if (!self.mob.isAdult()) {
            self.scare(attacker, attacker.getLocation(), 90);
        } else {
            setTarget(attacker);
        }
        if (self.species != Species.ELEPHANT && self.species != Species.FROSTSTALKER) return;
        double radius = 13.0;
        for (LivingEntity ally : self.mob.getWorld().getNearbyLivingEntities(self.mob.getLocation(), radius, 5, radius)) {
            AnimalBrain brain = self.owner.brain(ally);
            if (ally != self.mob && brain != null && !brain.exhibit() && brain.species == self.species
                    && ally instanceof Animals mob && mob.isAdult() && brain.ridge.owner == null && brain.ridge.valid(attacker)) {
                brain.ridge.setTarget(attacker);
            }
        }
    }

    /**
     * Takes one item from the stack outside creative, swings the hand and plays the eating sound.
     */
    private void use(Player player, EquipmentSlot slot, ItemStack held) {
        if (player.getGameMode() != GameMode.CREATIVE) player.getInventory().setItem(slot, held.clone().subtract(1));
        player.swingHand(slot);
        self.mob.getWorld().playSound(self.mob.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.65f, 1);
    }
    /**
     * Repeated events from the same player within two ticks are ignored, and an empty off hand
     * does nothing; an empty main hand still reaches mounting and sitting.
     */
    void interact(Player player, EquipmentSlot slot, ItemStack held) {
        if (self.exhibit() || player.getGameMode() == GameMode.SPECTATOR || self.mob.isDead()) return;
        if (player.getUniqueId().equals(lastUser) && self.ticks - lastUse <= 2) return;
        if (slot != EquipmentSlot.HAND && held.isEmpty()) return;
        lastUse = self.ticks;
        lastUser = player.getUniqueId();
        String id = self.owner.items.id(held);
        Material material = held.getType();
        switch (self.species) {
            case ELEPHANT -> {
                // Each blossom on an untamed, non-big elephant heals 3 and adds trust; taming
                // happens with a one-in-three chance per blossom or surely at trust 6, so at most
                // six blossoms are needed from zero. Owners feed instead, and the stack is written
                // back when feed succeeds.
                if ("acacia_blossom".equals(id)) {
                    if (owner == null && !big()) {
                        use(player, slot, held);
                        self.mob.heal(3);
                        trust++;
                        if (trust >= 6 || ThreadLocalRandom.current().nextInt(3) == 0) {
                            owner = player.getUniqueId();
                            target = null;
                            sitting = false;
                            self.mob.getWorld().spawnParticle(Particle.HEART, self.mob.getLocation()
                                    .add(0, self.mob.getHeight(), 0), 8, 0.32, 0.25, 0.32, 0);
                        }
                        store();
                    } else if (owner(player) && self.feed(player, held)) player.getInventory().setItem(slot, held);
                } else if (!owner(player)) {
                    return;
                } else if (material == Material.CHEST && !chested && self.mob.isAdult()) {
                    chested = true;
                    cargo = Bukkit.createInventory(null, 54, Component.text("Сундуки слона"));
                    use(player, slot, held);
                    store();
                } else if (Tag.WOOL_CARPETS.isTagged(material)) {
                    String candidate = material.name().toLowerCase(Locale.ROOT);
                    if (candidate.equals(carpet)) return;
                    if (carpet != null) drop(ItemStack.of(Material.valueOf(carpet.toUpperCase(Locale.ROOT))));
                    carpet = candidate;
                    use(player, slot, held);
                    store();
                } else if (material == Material.SHEARS) {
                    boolean changed = false;
                    if (carpet != null) {
                        drop(ItemStack.of(Material.valueOf(carpet.toUpperCase(Locale.ROOT))));
                        carpet = null;
                        changed = true;
                    }
                    if (chested && !damagedCargo && cargo.isEmpty() && cargo.getViewers().isEmpty()) {
                        drop(ItemStack.of(Material.CHEST));
                        chested = false;
                        cargo = null;
                        saveCargo();
                        changed = true;
                    }
                    if (changed) {
                        player.swingHand(slot);
                        self.mob.getWorld().playSound(self.mob.getLocation(), Sound.ENTITY_SHEEP_SHEAR, 1, 1);
                        store();
                    } else if (chested) {
                        player.sendActionBar(Component.text("Сначала освободите сундуки"));
                    }
                } else if (held.isEmpty() && player.isSneaking()) {
                    if (chested) { if (!damagedCargo) player.openInventory(cargo); }
                    else { sitting = !sitting; target = null; store(); }
                } else if (held.isEmpty() && self.mob.isAdult()) {
                    mount(player);
                }
            }
            case TUSKLIN -> {
                // A brown mushroom works when the tusklin is not calm or is hurt; it adds 1200
                // calm ticks capped at 2400, so 1500 becomes 2400, ends any attack and heals 6.
                if (material == Material.BROWN_MUSHROOM && (calm == 0 || self.mob.getHealth()
                        < self.mob.getAttribute(Attribute.MAX_HEALTH).getValue())) {
                    calm = Math.min(2400, calm + 1200);
                    target = null;
                    attackLeft = 0;
                    self.halt();
                    self.mob.heal(6);
                    use(player, slot, held);
                    store();
                } else if (material == Material.RED_MUSHROOM) {
                    if (self.feed(player, held)) player.getInventory().setItem(slot, held);
                } else if (material == Material.SADDLE && !saddled && self.mob.isAdult()) {
                    saddled = true;
                    use(player, slot, held);
                    store();
                } else if (SHOES.equals(id) && shoes == null && self.mob.isAdult()) {
                    shoes = held.asOne();
                    use(player, slot, held);
                    store();
                } else if (held.isEmpty() && saddled && self.mob.isAdult() && !player.isSneaking() && buck == 0) {
                    mount(player);
                }
            }
            case KOMODO_DRAGON -> {
                // Only plain rotten flesh counts, since a null id means no custom item.
                if (material == Material.ROTTEN_FLESH && id == null && self.feed(player, held)) player.getInventory().setItem(slot, held);
            }
            case FROSTSTALKER -> {
                // Froststalkers accept pork only from a helmet-wearing leader and only while not
                // fighting.
                if (material == Material.PORKCHOP && leader(player) && target == null && self.feed(player, held))
                    player.getInventory().setItem(slot, held);
            }
            default -> {}
        }
    }
    private void drop(ItemStack item) { self.mob.getWorld().dropItemNaturally(self.mob.getLocation().add(0, 0.3, 0), item); }
    /**
     * The seat is at 80 percent of the mob's height; mounting is refused if the player already
     * rides something, the mob already carries someone, or the player's box moved to the seat
     * would collide. On success the AI counters are reset so the ride starts clean.
     */
    private void mount(Player player) {
        Location seat = self.mob.getLocation().add(0, self.mob.getHeight() * 0.8, 0);
        if (player.isInsideVehicle() || !self.mob.getPassengers().isEmpty()
                || player.wouldCollideUsing(player.getBoundingBox().shift(seat.toVector().subtract(player.getLocation().toVector())))) return;
        if (self.mob.addPassenger(player)) {
            self.halt();
            sitting = false;
            target = null;
            attackLeft = 0;
            sinceRide = 0;
            store();
        }
    }
    /**
     * Starts a charge for the owner riding a big elephant, holding wheat in that slot, out of
     * water and not resting or charging. Sets 50 ticks of charge and a 400-tick cooldown, both
     * counted down in tick, and returns whether the charge began.
     */
    boolean startCharge(Player player, EquipmentSlot slot) {
        if (!big() || !owner(player) || player.getVehicle() != self.mob
                || chargeRest > 0 || charge > 0 || self.mob.isInWater()) return false;
        ItemStack held = player.getInventory().getItem(slot);
        if (held.getType() != Material.WHEAT) return false;
        use(player, slot, held);
        charge = 50;
        chargeRest = 400;
        store();
        AnimalBrain.play(self.mob.getLocation(), "alexsmobs:elephant_trumpet", 1.1f);
        return true;
    }
    /**
     * Tusklins buck after 60 ticks of riding without hooves or 160 with them. buck starts at 15
     * and tick lowers it before calling ride, so the rider is thrown five ticks later at 10 and
     * launched only if the removal actually took; no steering happens while bucking.
     */
    private void ride(Player player, Location seat) {
        self.halt();
        sinceRide++;
        if (self.species == Species.TUSKLIN && sinceRide >= (shoes == null
                ? 60 : 160) && buck == 0) {
            buck = 15;
        }
        if (buck > 0) {
            if (buck == 10) {
                self.mob.removePassenger(player);
                if (player.getVehicle() != self.mob) {
                    player.setVelocity(seat.getDirection().setY(0.48).multiply(0.68));
                }
            }
            return;
        }
        Input input = player.getCurrentInput();
        // Forward input gives 1, backward -0.58, and a charge forces full forward; left is +1,
        // right -1.
        double forward = charge > 0 ? 1 : (input.isForward() ? 1 : 0) - (input.isBackward() ? 0.58 : 0);
        double side = (input.isLeft() ? 1 : 0) - (input.isRight() ? 1 : 0);
        float yaw = player.getYaw();
        self.mob.setRotation(yaw, 0);
        self.mob.setBodyYaw(yaw);
        double speed = charge > 0 ? 0.54 : self.species == Species.TUSKLIN
                ? 0.42 : 0.31;
        Vector direction = player.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves almost no horizontal component, so the direction is
        // rebuilt from yaw with -sin for x and cos for z.
        if (direction.lengthSquared() < 0.0001) {
            direction = new Vector(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
        }
        direction.normalize();
        // (z, 0, -x) is perpendicular to the heading and scaled to 0.64. Example: heading (0,0,1)
        // with forward and left gives (0.64,0,1), length squared 1.41, so it is normalized before
        // the speed is applied.
        Vector move = direction.clone().multiply(forward)
                .add(new Vector(direction.getZ(), 0, -direction.getX()).multiply(0.64 * side));
        if (move.lengthSquared() > 1) move.normalize();
        move.multiply(speed);
        Vector velocity = self.mob.getVelocity();
        // Jumping works only on the ground; otherwise the current vertical speed is kept so
        // gravity still applies.
        move.setY(input.isJump() && self.mob.isOnGround() ? 0.4 : velocity.getY());
        // Horizontal motion is cancelled when EndFlight.loaded rejects the spot ahead or the
        // rider's box would collide after the move.
        if (!EndFlight.loaded(seat.clone().add(move), self.mob.getWidth() * 0.5)
                || player.wouldCollideUsing(player.getBoundingBox().shift(move))) move.setX(0).setZ(0);
        self.mob.setVelocity(move);
        // Every sixth tick, a charge (24 damage for elephants) or a tusklin moving faster than
        // about 0.33 blocks per tick (5 damage) tramples around the seat.
        if ((charge > 0 || self.species == Species.TUSKLIN && move.getX() * move.getX() + move.getZ() * move.getZ() > 0.11)
                && self.ticks % 6 == 0) {
            trample(seat, self.species == Species.ELEPHANT ? 24 : 5, 1.7, 0.48);
        }
    }
    /**
     * True when this class is steering the mob this tick. forcedRoute comes last and has side
     * effects, so short-circuiting means it only runs when nothing else claims control.
     */
    boolean drive(Location location) {
        return sitting || !self.mob.getPassengers().isEmpty() || attackLeft > 0 || rolling()
                || target != null || buck > 0 || forcedRoute(location);
    }
    /**
     * Froststalkers not in love mode check for heat on 5 of every 15 ticks. Without a target, they
     * follow a visible, physical helmet wearer within 12 blocks, stopping within 2.5 blocks (6.25
     * squared). Otherwise they follow an adult kin with a smaller UUID when it is more than about
     * 4.5 blocks away, which keeps two animals from chasing each other.
     */
    private boolean forcedRoute(Location location) {
        if (self.species != Species.FROSTSTALKER || self.mob.isLoveMode()) return false;
        if (self.ticks % 15 < 5 && avoidHeat(location)) return true;
        if (target != null) return false;
        Player leader = self.mob.getWorld().getNearbyPlayers(location, 12).stream()
                .filter(this::leader).filter(BodyHull::physical).filter(self.mob::hasLineOfSight)
                .findFirst().orElse(null);
        if (leader != null) {
            self.mob.lookAt(leader, 24, 18);
            if (leader.getLocation().distanceSquared(location) > 6.25) self.move(leader.getLocation(), 1.1);
            else self.halt();
            return true;
        }
        AnimalBrain kin = self.owner.nearest(self, 14, brain ->
                brain.mob.isAdult() && brain.mob.getUniqueId().compareTo(self.mob.getUniqueId()) < 0);
        if (kin != null && location.distanceSquared(kin.mob.getLocation()) > 20) {
            self.move(kin.mob.getLocation(), 1.1);
            return true;
        }
        return false;
    }
    /**
     * Scans a 9 by 9 by 3 box, skipping the mob's own column. Each hot block adds a vector
     * pointing away from it with length 1/distance, so even one block at the corner (4,4) gives a
     * length squared of 0.03125, above the 0.006 threshold; only sources that cancel out fall
     * below it.
     */
    private boolean avoidHeat(Location location) {
        Vector danger = new Vector();
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 1; y++) {
            if (x == 0 && z == 0) continue;
            Location place = location.clone().add(x, y, z);
            if (!EndFlight.loaded(place, 0)) continue;
            Material kind = place.getBlock().getType();
            boolean hot = kind == Material.MAGMA_BLOCK || kind == Material.LAVA || Tag.FIRE.isTagged(kind)
                    || (kind == Material.CAMPFIRE || kind == Material.SOUL_CAMPFIRE)
                    && place.getBlock().getBlockData() instanceof Campfire campfire && campfire.isLit();
            // Nearer heat sources push harder.
            if (hot) danger.add(new Vector(-x, 0, -z).multiply(1.0 / (x * x + z * z)));
        }
        if (danger.lengthSquared() < 0.006) return false;
        // Fleeing heat drops the target and any windup before seeking land away from the danger.
        target = null;
        attackLeft = 0;
        self.seekLand(location, danger, 5, 9, 1.4);
        return true;
    }
    /**
     * Order matters: timers count down first, state is saved every 20 ticks, chest viewers are
     * checked, komodo spit and froststalker cold run, then a riding player takes over through ride
     * before any AI logic runs.
     */
    void tick(Location location) {
        if (self.exhibit()) return;
        if (self.species == Species.ELEPHANT && self.ticks % 20 == 0) attributes();
        if (calm > 0) calm--;
        if (chargeRest > 0) chargeRest--;
        if (charge > 0) charge--;
        if (rollRest > 0) rollRest--;
        if (buck > 0) buck--;
        if (attackDelay > 0) attackDelay--;
        if (self.ticks % 20 == 0) store();
        // Viewers in another world, farther than 8 blocks (64 squared), or of a dead mob are
        // closed out. Contents are saved when the view closes, right after it opens, and every 5
        // ticks while it stays open.
        if (cargo != null && (cargoOpen || !cargo.getViewers().isEmpty())) {
            for (HumanEntity viewer : List.copyOf(cargo.getViewers()))
                if (viewer.getWorld() != location.getWorld()
                        || viewer.getLocation().distanceSquared(location) > 64 || self.mob.isDead())
                    viewer.closeInventory();
            boolean open = !cargo.getViewers().isEmpty();
            if (!open || !cargoOpen || self.ticks % 5 == 0) saveCargo();
            cargoOpen = open;
        }
        // Only adult komodos count down spit; the item drops only under the mobDrops game rule,
        // but the timer restarts either way.
        if (self.species == Species.KOMODO_DRAGON && self.mob.isAdult() && --spit <= 0) {
            if (Boolean.TRUE.equals(location.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) drop(self.owner.items.make(SPIT));
            spit = spitTimer();
            store();
        }
        if (self.species == Species.FROSTSTALKER) cold(location);
        if (!self.mob.getPassengers().isEmpty() && self.mob.getPassengers().getFirst() instanceof Player player) {
            ride(player, location);
            return;
        }
        // Without a rider, ride progress and any charge end at once.
        sinceRide = 0;
        charge = 0;
        if (sitting) { self.halt(); return; }
        if (self.mob.isLoveMode() || !self.mob.isAdult()) { target = null; attackLeft = 0; return; }
        if (self.species == Species.FROSTSTALKER && self.ticks % 15 == 0 && avoidHeat(location)) return;
        if (rollLeft > 0) { roll(location); return; }
        boolean peaceful = location.getWorld().getDifficulty() == Difficulty.PEACEFUL;
        // The target is dropped if it is invalid, farther than 24 blocks (576 squared), a player
        // on peaceful, or for a tusklin when it is calm or has strayed past its leash.
        if (!valid(target) || target.getLocation().distanceSquared(location) > 576
                || self.species == Species.TUSKLIN
                && (calm > 0 || aggroOrigin.distanceSquared(location) > 324) || peaceful && target instanceof Player) {
            if (target != null) self.halt();
            target = null;
            attackLeft = 0;
        }
        // Idle animals look for new prey at most every 10 ticks.
        if (target == null && self.ticks >= nextScan) {
            nextScan = self.ticks + 10;
            LivingEntity found = prey(location, peaceful);
            if (found != null) setTarget(found);
        }
        if (target == null) return;
        Location targetAt = target.getLocation();
        double distance = targetAt.distanceSquared(location);
        // Reach grows with both widths; e.g. widths of 2.0 and 0.6 give 1.24 + 0.27 + 1.1 = 2.61
        // blocks for an elephant.
        double reach = self.mob.getWidth() * 0.62 + target.getWidth() * 0.45
                + (self.species == Species.ELEPHANT ? 1.1 : 0.8);
        if (attackLeft > 0) {
            // The hit lands mid-windup, when attackLeft reaches 6, and only if the target is still
            // in reach and in sight.
            if (--attackLeft == 6 && distance <= reach * reach && self.mob.hasLineOfSight(target)) attack(target, location);
            return;
        }
        // New decisions are made only every fifth tick.
        if (self.ticks % 5 != 0) return;
        self.mob.lookAt(target, 34, 20);
        // A rested rocky roller starts a 30-tick roll at a visible target within 12 blocks and
        // less than 2 blocks up or down, falling back to its own facing if the target is right on
        // top of it.
        if (self.species == Species.ROCKY_ROLLER && rollRest == 0 && distance <= 144
                && Math.abs(targetAt.getY() - location.getY()) < 2 && self.mob.hasLineOfSight(target)) {
            rollDirection = targetAt.toVector().subtract(location.toVector()).setY(0);
            if (rollDirection.lengthSquared() < 0.001) rollDirection = location.getDirection().setY(0);
            rollDirection.normalize();
            rollLeft = 30;
            self.halt();
        } else if (distance <= reach * reach && self.mob.hasLineOfSight(target)) {
            self.halt();
            if (attackDelay > 0) return;
            // A 12-tick windup starts with a 26-tick cooldown before the next one, and a random
            // animation is picked per species.
            attackLeft = 12;
            attackDelay = 26;
            action = switch (self.species) {
                case ELEPHANT -> ThreadLocalRandom.current().nextBoolean() ? "stomp" : "trunk";
                case TUSKLIN -> ThreadLocalRandom.current().nextBoolean() ? "fling" : "gore";
                case FROSTSTALKER -> ThreadLocalRandom.current().nextBoolean() ? "lunge" : "bite";
                default -> "bite";
            };
        } else self.move(targetAt, self.species == Species.FROSTSTALKER ? 1.48 : 1.3);
    }
    /**
     * Picks the nearest eligible visible target. Elephants never seek prey, calm tusklins and
     * rocky rollers on peaceful find none, tusklins look within 10 blocks and others within 14.
     * Players qualify unless on peaceful or a froststalker's leader. Among other animals, komodos
     * take any except healthy adult komodos (below 15 health qualifies), and froststalkers take
     * tusklins, pigs and rabbits.
     */
    private LivingEntity prey(Location location, boolean peaceful) {
        if (self.species == Species.ELEPHANT || self.species == Species.TUSKLIN && calm > 0
                || self.species == Species.ROCKY_ROLLER && peaceful) return null;
        LivingEntity best = null;
        double bestDistance = self.species == Species.TUSKLIN ? 100 : 196;
        for (LivingEntity other : location.getWorld().getNearbyLivingEntities(location, 14, 5, 14)) {
            if (!valid(other) || !self.mob.hasLineOfSight(other)) continue;
            AnimalBrain brain = self.owner.brain(other);
            boolean eligible = other instanceof Player player
                    ? !peaceful && (self.species != Species.FROSTSTALKER || !leader(player))
                    : switch (self.species) {
                        case ELEPHANT, TUSKLIN, ROCKY_ROLLER -> false;
                        case KOMODO_DRAGON -> other instanceof Animals && (brain == null
                                || brain.species != Species.KOMODO_DRAGON || !((Animals) other).isAdult()
                                || other.getHealth() < 15);
                        case FROSTSTALKER -> (brain != null && brain.species == Species.TUSKLIN)
                                || other instanceof Pig || other instanceof Rabbit;
                        default -> false;
                    };
            double distance = other.getLocation().distanceSquared(location);
            if (eligible && distance < bestDistance) { best = other; bestDistance = distance; }
        }
        return best;
    }
    /**
     * Effects follow only if health actually dropped and the target survived, so cancelled or
     * absorbed hits add nothing. Komodo poison lasts 100, 200 or 400 ticks by difficulty;
     * elephants and tusklins knock the target back, with a higher lift for a fling.
     */
    private void attack(LivingEntity other, Location location) {
        double before = other.getHealth();
        other.damage(self.mob.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), self.mob);
        if (other.isDead() || other.getHealth() >= before) return;
        if (self.species == Species.KOMODO_DRAGON) {
            int ticks = switch (location.getWorld().getDifficulty()) {
                case HARD -> 400;
                case NORMAL -> 200;
                default -> 100;
            };
            other.addPotionEffect(new PotionEffect(PotionEffectType.POISON, ticks, 0));
        }
        if (self.species == Species.ELEPHANT || self.species == Species.TUSKLIN) {
            push(other, location, 0.68, action.equals("fling") ? 0.63 : 0.31);
        }
    }
    /**
     * 60 straight ticks in water, rain or bubble columns regrow spikes. Outside, heat is checked
     * every 20 ticks; at temperature 1 or more it builds by 20 per check, and from 200 (ten
     * checks) each check applies 240 ticks of weakness and removes spikes. A cooler spot resets
     * the heat count.
     */
    private void cold(Location location) {
        if (self.mob.isInWaterOrRainOrBubbleColumn()) {
            heatTicks = 0;
            if (++waterTicks >= 60 && !spikes) { spikes = true; attributes(); store(); }
        } else {
            waterTicks = 0;
            if (self.ticks % 20 != 0) return;
            if (location.getBlock().getTemperature() >= 1) {
                if ((heatTicks += 20) >= 200) {
                    self.mob.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 240, 0));
                    if (spikes) { spikes = false; attributes(); store(); }
                }
            } else heatTicks = 0;
        }
    }
    /**
     * Moves 0.58 blocks per tick. The roll ends in a quake on water, when the spot ahead is
     * rejected or blocked, or when the count hits zero, so a full roll is 29 moves and a quake.
     * Striking something cuts what remains to 7 ticks.
     */
    private void roll(Location location) {
        rollLeft--;
        Vector step = rollDirection.clone().multiply(0.58);
        Location ahead = location.clone().add(step);
        if (self.mob.isInWater() || !EndFlight.loaded(ahead, .8) || self.mob.collidesAt(ahead) || rollLeft == 0) {
            quake(location);
            return;
        }
        step.setY(self.mob.getVelocity().getY());
        self.mob.setVelocity(step);
        if (trample(location, 6.0, 1.18, 0.44) && rollLeft > 7) rollLeft = 7;
        if (self.ticks % 3 == 0) location.getWorld().spawnParticle(Particle.CLOUD,
                location.clone().add(0, 0.2, 0), 3, 0.29, 0.12, 0.29, 0.02);
    }
    /**
     * Stops horizontal motion, rests 64 ticks, and gives 22 ticks of slowness to valid, visible
     * entities within 5 blocks horizontally and 2 vertically.
     */
    private void quake(Location location) {
        rollLeft = 0;
        rollRest = 64;
        self.mob.setVelocity(new Vector(0, self.mob.getVelocity().getY(), 0));
        AnimalBrain.play(location, "alexsmobs:rocky_roller_earthquake", 1);
        for (LivingEntity other : location.getWorld().getNearbyLivingEntities(location, 5, 2, 5)) {
            if (valid(other) && self.mob.hasLineOfSight(other)) other.addPotionEffect(new PotionEffect(
                    PotionEffectType.SLOWNESS, 22, 0, false, true));
        }
    }
    /**
     * Entities still fresh from a hit (noDamageTicks above 10) are skipped. It returns true only
     * if at least one health drop was seen, which roll uses to cut a roll short.
     */
    private boolean trample(Location center, double damage, double xz, double lift) {
        boolean struck = false;
        for (LivingEntity other : center.getWorld().getNearbyLivingEntities(center, xz, 1.3, xz)) {
            if (!valid(other) || !self.mob.hasLineOfSight(other) || other.getNoDamageTicks() > 10) continue;
            double before = other.getHealth();
            other.damage(damage, self.mob);
            if (other.getHealth() < before) {
                if (!other.isDead()) push(other, center, 0.68, lift);
                struck = true;
            }
        }
        return struck;
    }
    /**
     * Velocity is replaced, not added. An entity standing exactly at the center gets no horizontal
     * push, only the lift.
     */
    private static void push(LivingEntity other, Location center, double horizontal, double vertical) {
        Vector direction = other.getLocation().toVector().subtract(center.toVector()).setY(0);
        if (direction.lengthSquared() > 0.001) direction.normalize().multiply(horizontal);
        other.setVelocity(direction.setY(vertical));
    }
}
