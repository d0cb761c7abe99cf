// Stand-in server: a connected player — an op in survival with an inventory, cooldowns, input and what it was shown.
package standin.server.entity;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.UseCooldown;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import standin.server.StandInServer;
import standin.server.inventory.Books;
import standin.server.inventory.StandInPlayerInventory;
import standin.server.inventory.StandInView;
import standin.server.world.StandInWorld;

/**
 * A player kept in memory that tests drive through its public setters. It logs the sounds and
 * particles sent to it, keeps item cooldowns as server-tick deadlines, and tracks which plugins
 * hide each entity.
 */
public class StandInPlayer extends BaseLiving implements Player {
    /** The movement keys a client would be holding. */
    public record Keys(boolean isForward, boolean isBackward, boolean isLeft, boolean isRight, boolean isJump, boolean isSneak) implements Input {}

    private static final int KEEP = 100;
    private final String name;
    private final StandInPlayerInventory inventory;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op = true, sneaking, sprinting, flying;
    private Input input = new Keys(false, false, false, false, false, false);
    private StandInView view;
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    /** The last sounds played and particles shown to this player alone, newest last. */
    public final List<String> sounds = new ArrayList<>(), particles = new ArrayList<>();

    public StandInPlayer(StandInWorld world, String name, Location at) {
        super(world, EntityType.PLAYER, at);
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        inventory = new StandInPlayerInventory(this);
        registerAttribute(Attribute.ATTACK_SPEED);
        registerAttribute(Attribute.BLOCK_INTERACTION_RANGE);
        registerAttribute(Attribute.ENTITY_INTERACTION_RANGE);
    }

    // ---- test controls ---------------------------------------------------------------------------------

    public void setGameMode(GameMode mode) {
        if (mode == gameMode || !new PlayerGameModeChangeEvent(this, mode).callEvent()) return;
        gameMode = mode;
        if (mode != GameMode.CREATIVE && mode != GameMode.SPECTATOR) flying = false;
    }

    public void setOp(boolean op) { this.op = op; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public void setCurrentInput(Input input) { this.input = input; }

    boolean hides(BaseEntity e) { return hidden.containsKey(e.getUniqueId()); }

    private void record(List<String> list, String what) {
        list.add(what);
        if (list.size() > KEEP) list.remove(0);
    }

    // ---- Player ----------------------------------------------------------------------------------------

    @Override public String getName() { return name; }
    /**
     * Every node follows the op flag alone, unlike Bukkit, where a non-op still gets permissions
     * that default to true and an op is refused those that default to false.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove player " + name); }
    @Override public boolean isOnline() { return !removed && inWorld(); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public boolean isFlying() { return flying; }
    /** Sprinting with the feet in water (read from the block, since the swimming height depends on it). */
    @Override public boolean isSwimming() { return sprinting && water(getLocation().getBlock()); }
    @Override public Input getCurrentInput() { return input; }

    /** Re-sends the inventory to the client; the stand-in has no client, so there is nothing to resend. */
    @Override public void updateInventory() {}

    @Override public void openBook(ItemStack book) { Books.print(this, book); }

    @Override public void hideEntity(Plugin plugin, Entity entity) {
        if (entity != this) hidden.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>()).add(plugin);
    }

    @Override public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hidden.get(entity.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) hidden.remove(entity.getUniqueId());
    }

    @Override public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {
        record(particles, particle + " x" + count + " at " + at.getX() + "," + at.getY() + "," + at.getZ());
    }

    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {
        record(sounds, sound + " at " + at.getX() + "," + at.getY() + "," + at.getZ() + " volume " + volume + " pitch " + pitch);
    }

    // ---- HumanEntity -----------------------------------------------------------------------------------

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }

    @Override public void openInventory(Inventory top) {
        closeInventory();
        view = new StandInView(top, this);
    }

    @Override public void closeInventory() {
        if (view != null) view.close();
        view = null;
    }

    /** The open window, or null when only the own inventory is shown. */
    public StandInView openView() { return view; }

    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Always RIGHT here, while a real player reports the hand chosen in its client settings.
     */
    @Override public MainHand getMainHand() { return MainHand.RIGHT; }

    /** The cooldown group: the item's use_cooldown group, else its type. */
    private static String group(ItemStack item) {
        UseCooldown c = item.getData(DataComponentTypes.USE_COOLDOWN);
        return c != null && c.cooldownGroup() != null ? c.cooldownGroup().asString() : item.getType().getKey().asString();
    }

    private boolean cooling(String group) {
        Long until = cooldowns.get(group);
        return until != null && until > StandInServer.get().currentTick();
    }

    private void cool(String group, int ticks) {
        if (ticks <= 0) cooldowns.remove(group); else cooldowns.put(group, StandInServer.get().currentTick() + ticks);
    }

    @Override public boolean hasCooldown(ItemStack item) { return cooling(group(item)); }
    @Override public boolean hasCooldown(Material material) { return cooling(material.getKey().asString()); }
    @Override public void setCooldown(ItemStack item, int ticks) { cool(group(item), ticks); }
    @Override public void setCooldown(Material material, int ticks) { cool(material.getKey().asString(), ticks); }

    // ---- body ------------------------------------------------------------------------------------------

    @Override public double getHeight() { return (sneaking ? 1.5 : isSwimming() || gliding ? 0.6 : 1.8) * attr(Attribute.SCALE); }
    @Override public double getEyeHeight() { return (sneaking ? 1.27 : isSwimming() || gliding ? 0.4 : 1.62) * attr(Attribute.SCALE); }
    @Override protected boolean movesNow() { return !flying && gameMode != GameMode.SPECTATOR; }

    @Override protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops, int xp) { return new PlayerDeathEvent(this, source, drops, xp); }

    /** The whole inventory drops and is cleared. */
    @Override protected void collectDrops(List<ItemStack> drops) {
        // The keepInventory game rule and Curse of Vanishing are not applied here, unlike vanilla.
        for (ItemStack item : inventory.getContents()) if (item != null && !item.isEmpty()) drops.add(item.clone());
        inventory.clear();
    }

    /**
     * Vanilla players drop experience from their level (7 per level, at most 100), not 0.
     */
    @Override protected int experience() { return 0; }

    /** Respawns at the main world's spawn with full health, no fire and no effects. */
    @Override protected void afterDeath() {
        // Respawn happens at once and fires no PlayerRespawnEvent, unlike Paper, where the player
        // stays dead until the client asks to respawn.
        closeInventory();
        for (PotionEffect e : getActivePotionEffects()) removePotionEffect(e.getType());
        place(StandInServer.get().worldList().get(0).spawn());
        velocity.zero();
        fallDistance = 0;
        fireTicks = 0;
        freezeTicks = 0;
        air = maxAir;
        health = getMaxHealth();
        dead = false;
    }
}
