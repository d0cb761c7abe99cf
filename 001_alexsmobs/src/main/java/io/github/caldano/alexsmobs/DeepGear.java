/*
 * Implements three custom items, each recognised by the id that herd.items.id reads from a stack.
 * A kimono worn as a chestplate stops the listed undead mobs from choosing the wearer as their
 * closest target. A tendon whip, on right-click, chains damage through up to three nearby mobs
 * that foe accepts. A ghostly pickaxe keeps overflow block drops in a nine-slot stash serialized
 * into its persistent data; returnDrops moves them back into the inventory, and breaking the pick
 * drops them on the ground. The anvil, grindstone and smithing handlers limit how these items can
 * be repaired, merged or upgraded.
 */
package io.github.caldano.alexsmobs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class DeepGear implements Listener {
    static final String
        CLAW = "dropbear_claw",
        TENDON = "elastic_tendon",
        WHIP = "tendon_whip",
        KIMONO = "unsettling_kimono",
        SOUL = "skreecher_soul",
        PICK = "ghostly_pickaxe";

    /**
     * Item ids that the anvil handler repairs with their own material; any other id in the first
     * anvil slot leaves the vanilla result alone.
     */
    static final Set<String> GEAR = Set.of(WHIP, KIMONO, PICK);

    /**
     * Key for the pickaxe stash, stored as the byte array from ItemStack.serializeItemsAsBytes.
     */
    private static final NamespacedKey STORE = Items.key("ghostly_inventory");
    private static final Particle.DustOptions TRACE = new Particle.DustOptions(Color.fromRGB(121, 35, 47),
        0.85f);

    /**
     * Only these types have their proximity targeting of a kimono wearer cancelled by mask.
     */
    private static final Set<EntityType> MASKED = Set.of(EntityType.ZOMBIE, EntityType.HUSK,
        EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN,
        EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED,
        EntityType.WITHER_SKELETON, EntityType.PHANTOM, EntityType.ZOMBIE_HORSE);

    private final Herd herd;

    DeepGear(Herd herd) {
        this.herd = herd;
    }

    private boolean worn(Player player) {
        return KIMONO.equals(herd.items.id(player.getInventory().getChestplate()));
    }

    /**
     * Creative and spectator players never trigger the whip or the pickaxe stash.
     */
    private static boolean active(Player player) {
        return player.getGameMode() == GameMode.SURVIVAL
            || player.getGameMode() == GameMode.ADVENTURE;
    }

    /**
     * Only the CLOSEST_PLAYER and CLOSEST_ENTITY reasons are cancelled, so a masked mob that
     * targets the wearer for any other reason, such as being attacked, still does.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void mask(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player player) || !worn(player)
                || !MASKED.contains(event.getEntityType())) {
            return;
        }
        if (event.getReason() == EntityTargetEvent.TargetReason.CLOSEST_PLAYER
                || event.getReason() == EntityTargetEvent.TargetReason.CLOSEST_ENTITY) {
            event.setCancelled(true);
        }
    }

    /**
     * This handler does not set ignoreCancelled, so its decision rests on the useItemInHand and
     * useInteractedBlock results instead of the event's cancelled flag.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void swing(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !event.getAction().isRightClick()
                || !WHIP.equals(herd.items.id(event.getItem()))
                || !active(event.getPlayer())) {
            return;
        }
        Block block = event.getClickedBlock();
        // A denied item use, a denied block use, or a click on an interactable block keeps vanilla
        // behaviour. The whip therefore fires only on air or on plain blocks.
        if (event.useItemInHand() == Event.Result.DENY || block != null
                && (event.useInteractedBlock() == Event.Result.DENY || block.getType().isInteractable())) {
            return;
        }
        // Cancelling blocks the vanilla item use; a null base makes strike choose its target from
        // where the player is looking.
        event.setCancelled(true);
        strike(event.getPlayer(), null);
    }

    /**
     * A clicked Mob becomes the preferred first target, and any other entity falls back to the aim
     * search. The normal interaction with the clicked entity is cancelled even if strike then
     * finds nothing to hit.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void swingAt(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !active(event.getPlayer())
                || !WHIP.equals(herd.items.id(event.getPlayer().getInventory().getItemInMainHand()))) {
            return;
        }
        event.setCancelled(true);
        strike(event.getPlayer(), event.getRightClicked() instanceof Mob mob ? mob : null);
    }

    /**
     * A mob is a valid target unless it is gone, dead, invulnerable, in another world, accepted by
     * herd.part, controlled by an exhibit brain, or tamed by this same player. Tamed mobs with
     * another owner or no owner are still valid.
     */
    private boolean foe(Player player, Mob mob) {
        if (mob == null || !mob.isValid() || mob.isDead() || mob.isInvulnerable()
                || mob.getWorld() != player.getWorld() || herd.part(mob)) {
            return false;
        }
        AnimalBrain brain = herd.brain(mob);
        if (brain != null && brain.exhibit()) {
            return false;
        }
        return !(mob instanceof Tameable tamed)
            || !player.getUniqueId().equals(tamed.getOwnerUniqueId());
    }

    /**
     * Chooses the first target in order: the clicked mob if it is within 12 blocks (144 is 12
     * squared) with a clear line; then a 12-block ray trace of width 0.2 that ignores fluids; then
     * nearest within 12 blocks and in front of the player. If all three fail, no cooldown, sound
     * or durability is spent.
     */
    private void strike(Player player, Mob base) {
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        // The 26-tick cooldown set below is what blocks repeat swings.
        if (!WHIP.equals(herd.items.id(hand)) || player.hasCooldown(hand)) {
            return;
        }
        Location eye = player.getEyeLocation();
        World world = player.getWorld();
        Mob first = foe(player, base) && base.getEyeLocation().distanceSquared(eye) <= 144
            && DeepFauna.clear(eye, base.getEyeLocation()) ? base : null;
        // The ray trace runs only when EndFlight.loaded accepts the point 12 blocks along the look
        // direction.
        if (first == null && EndFlight.loaded(
                eye.clone().add(eye.getDirection().multiply(12)), 0.15)) {
            RayTraceResult hit = world.rayTrace(eye, eye.getDirection(), 12, FluidCollisionMode.NEVER,
                true, 0.2, target -> target instanceof Mob mob && foe(player, mob));
            if (hit != null && hit.getHitEntity() instanceof Mob mob
                    && DeepFauna.clear(eye, mob.getEyeLocation())) {
                first = mob;
            }
        }
        if (first == null) {
            first = nearest(player, eye, 12, Set.of(), true);
        }
        if (first == null) {
            return;
        }
        player.setCooldown(hand, 26);
        player.swingMainHand();
        AnimalBrain.play(eye, "alexsmobs:tendon_whip", 1);
        Location from = eye;
        Mob target = first;
        Set<Mob> hit = new HashSet<>();
        // Chains through up to three targets, each hit dealing one less damage.
        for (int bounce = 0; bounce < 3 && target != null && foe(player, target)
                && DeepFauna.clear(from, target.getEyeLocation()); bounce++) {
            // Each hit mob goes into the set that nearest skips, so the chain never returns to an
            // earlier target.
            hit.add(target);
            // The segment ends 0.19 below the target's eye, and that point becomes the origin of
            // the next bounce.
            Location center = target.getEyeLocation().subtract(0, 0.19, 0);
            Vector step = center.toVector().subtract(from.toVector());
            // Fourteen particles are drawn at i/14 of the way along the segment. The last one sits
            // on the target point and the origin itself gets none.
            for (int i = 1; i <= 14; i++) {
                world.spawnParticle(Particle.DUST, from.clone().add(step.clone().multiply(i / 14.0)), 1,
                    0, 0, 0, 0, TRACE);
            }
            // Damage runs 5, 4, 3 for bounces 0, 1 and 2. Each later target must be within 5
            // blocks of the previous hit point.
            target.damage(5 - bounce, player);
            from = center;
            target = nearest(player, from, 5, hit, false);
        }
        // Durability drops by one per swing, however many bounces hit, and only while a whip is
        // still in the main hand; the stack that damage returns replaces the hand.
        if (WHIP.equals(herd.items.id(inv.getItemInMainHand()))) {
            inv.setItemInMainHand(inv.getItemInMainHand().damage(1, player));
        }
    }

    /**
     * getNearbyEntitiesByType gathers candidates, and the predicate keeps those whose eye is
     * within radius of from, e.g. 5 gives 25 squared, and whose feet are within 16 blocks (256) of
     * the player. Candidates are sorted by feet distance, and only the closest 18 reach the facing
     * and line-of-sight filters, so a visible mob beyond the 18th is never picked. With ahead set,
     * a mob counts only if the dot product with from's direction is positive, meaning it is in
     * front.
     */
    private Mob nearest(Player player, Location from, double radius, Set<Mob> skip, boolean ahead) {
        return from.getWorld().getNearbyEntitiesByType(Mob.class, from, radius,
                mob -> foe(player, mob) && !skip.contains(mob)
                    && from.distanceSquared(mob.getEyeLocation()) <= radius * radius
                    && player.getLocation().distanceSquared(mob.getLocation()) <= 256).stream()
            .sorted(Comparator.comparingDouble(mob -> mob.getLocation().distanceSquared(from)))
            .limit(18)
            .filter(mob -> !ahead || mob.getEyeLocation().toVector().subtract(from.toVector())
                .dot(from.getDirection()) > 0)
            .filter(mob -> DeepFauna.clear(from, mob.getEyeLocation()))
            .findFirst().orElse(null);
    }

    /**
     * With nothing stored, this returns nine empty slots. It returns null for data over 65,536
     * bytes, data that fails to deserialize, or any length other than 9, and every caller treats
     * null as a reason to leave the pick alone.
     */
    private static ItemStack[] stash(ItemStack pick) {
        byte[] data = pick.getPersistentDataContainer().get(STORE, PersistentDataType.BYTE_ARRAY);
        if (data == null) {
            return new ItemStack[9];
        }
        if (data.length > 65_536) {
            return null;
        }
        try {
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(data);
            return items.length == 9 ? items : null;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    static void clearStore(ItemStack pick) {
        pick.editPersistentDataContainer(container -> container.remove(STORE));
    }

    /**
     * An all-empty stash removes the key instead of writing bytes, so returnDrops skips such picks
     * through its has check. An encoding over 65,536 bytes, the same limit stash reads, returns
     * false and leaves the old data in place.
     */
    private static boolean save(ItemStack pick, ItemStack[] items) {
        if (Arrays.stream(items).allMatch(stack -> stack == null || stack.isEmpty())) {
            clearStore(pick);
            return true;
        }
        byte[] data = ItemStack.serializeItemsAsBytes(items);
        if (data.length > 65_536) {
            return false;
        }
        pick.editPersistentDataContainer(container -> container.set(STORE,
            PersistentDataType.BYTE_ARRAY, data));
        return true;
    }

    /**
     * Fills the array in place and returns how many items found no room. It first tops up stacks
     * similar to the incoming one, then fills empty slots with at most one full stack each.
     * Example with a stack size of 64: a slot holding 60 and 10 incoming moves 4 there, puts 6
     * into the first empty slot, and returns 0.
     */
    private static int offer(ItemStack[] storage, ItemStack incoming) {
        int left = incoming.getAmount();
        int max = incoming.getMaxStackSize();
        for (int i = 0; i < storage.length && left > 0; i++) {
            ItemStack stack = storage[i];
            if (stack != null && stack.isSimilar(incoming)) {
                // Slots are replaced with new asQuantity stacks rather than changed, so a shallow
                // clone of the array passed in keeps the original contents.
                int moved = Math.min(left, Math.max(0, max - stack.getAmount()));
                if (moved > 0) {
                    storage[i] = stack.asQuantity(stack.getAmount() + moved);
                    left -= moved;
                }
            }
        }
        for (int i = 0; i < storage.length && left > 0; i++) {
            if (storage[i] == null || storage[i].isEmpty()) {
                int moved = Math.min(left, max);
                storage[i] = incoming.asQuantity(moved);
                left -= moved;
            }
        }
        return left;
    }

    /**
     * Any empty slot, or any similar stack that is not full, counts as room, even if the whole
     * item would not fit.
     */
    private static boolean fits(PlayerInventory inventory, ItemStack item) {
        for (ItemStack slot : inventory.getStorageContents()) {
            if (slot == null || slot.isEmpty()
                    || slot.isSimilar(item) && slot.getAmount() < slot.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only drops from pickaxe-mineable blocks are considered. A drop the inventory has any room
     * for is left as a world item, and a ghostly pickaxe drop is never stashed inside the pick.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void stow(BlockDropItemEvent event) {
        Player player = event.getPlayer();
        PlayerInventory inv = player.getInventory();
        ItemStack pick = inv.getItemInMainHand();
        if (!active(player) || !PICK.equals(herd.items.id(pick))
                || !Tag.MINEABLE_PICKAXE.isTagged(event.getBlockState().getType())) {
            return;
        }
        ItemStack[] storage = stash(pick);
        if (storage == null) {
            return;
        }
        var drops = event.getItems().iterator();
        while (drops.hasNext()) {
            Item item = drops.next();
            ItemStack drop = item.getItemStack();
            if (drop.isEmpty() || fits(inv, drop) || PICK.equals(herd.items.id(drop))) {
                continue;
            }
            // Each drop works on a copy, so a stash that gains nothing or fails to save leaves the
            // previous storage as it was.
            ItemStack[] draft = storage.clone();
            int left = offer(draft, drop);
            if (left == drop.getAmount() || !save(pick, draft)) {
                continue;
            }
            storage = draft;
            // A fully stashed drop is removed from the event. A partly stashed one stays in the
            // world with only the leftover count.
            if (left == 0) {
                drops.remove();
            } else {
                item.setItemStack(drop.asQuantity(left));
            }
        }
        inv.setItemInMainHand(pick);
    }

    /**
     * Scans the 36 storage slots for picks holding a stash. At most one stash slot is moved back
     * per pick per call, and only when fits finds room.
     */
    void returnDrops(Player player) {
        if (!active(player) || !player.isValid()) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack pick = inv.getItem(slot);
            if (!PICK.equals(herd.items.id(pick))
                    || !pick.getPersistentDataContainer().has(STORE, PersistentDataType.BYTE_ARRAY)) {
                continue;
            }
            ItemStack[] draft = stash(pick);
            if (draft == null) {
                continue;
            }
            for (int i = 0; i < draft.length; i++) {
                if (draft[i] == null || draft[i].isEmpty() || !fits(inv, draft[i])) {
                    continue;
                }
                // The stash items go into a snapshot of the storage contents. Nothing is written
                // if offer places none of them.
                ItemStack[] storage = inv.getStorageContents();
                int left = offer(storage, draft[i]);
                if (left == draft[i].getAmount()) {
                    continue;
                }
                draft[i] = left == 0 ? null : draft[i].asQuantity(left);
                // If the trimmed stash cannot be saved, the snapshot is thrown away, so the items
                // stay in the stash and the inventory does not change.
                if (!save(pick, draft)) {
                    break;
                }
                // The edited pick is put back into its own slot of the snapshot before the whole
                // array is written, so the inventory keeps the trimmed stash.
                storage[slot] = pick;
                inv.setStorageContents(storage);
                break;
            }
        }
    }

    /**
     * Runs for any game mode and drops each stored stack at the player's position before clearing
     * the key on the broken stack.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void spill(PlayerItemBreakEvent event) {
        ItemStack broken = event.getBrokenItem();
        if (!PICK.equals(herd.items.id(broken))) {
            return;
        }
        ItemStack[] storage = stash(broken);
        if (storage == null) {
            return;
        }
        Player player = event.getPlayer();
        for (ItemStack stack : storage) {
            if (stack != null && !stack.isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), stack);
            }
        }
        clearStore(broken);
    }

    /**
     * A pick in the second slot always blocks the result, so it can never be used up as a
     * material. For gear in the first slot, enchanted books keep the vanilla result, and any
     * material other than the matching one clears the result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void anvil(PrepareAnvilEvent event) {
        AnvilInventory inv = event.getInventory();
        ItemStack first = inv.getFirstItem();
        ItemStack second = inv.getSecondItem();
        String firstId = herd.items.id(first);
        String secondId = herd.items.id(second);
        if (first == null || second == null || second.isEmpty()) {
            return;
        }
        if (PICK.equals(secondId)) {
            event.setResult(null);
            return;
        }
        if (firstId == null || !GEAR.contains(firstId)
                || second.getType() == Material.ENCHANTED_BOOK) {
            return;
        }
        boolean matched = switch (firstId) {
            case WHIP -> TENDON.equals(secondId);
            // The whip takes the elastic tendon item, while the kimono takes plain wool and the
            // pick plain phantom membrane, both without a custom id.
            case KIMONO -> secondId == null && Tag.WOOL.isTagged(second.getType());
            case PICK -> secondId == null && second.getType() == Material.PHANTOM_MEMBRANE;
            default -> false;
        };
        if (matched && first.getItemMeta() instanceof Damageable meta
                && meta.getDamage() != 0) {
            // Each material unit repairs a quarter of max durability. Example: max 250 and damage
            // 200 give step 62 and need (200+61)/62 = 4 units. With 2 units, damage falls to 76
            // and both the item cost and the level cost are 2.
            int step = Math.max(1, meta.getMaxDamage() / 4);
            int used = Math.min(second.getAmount(), (meta.getDamage() + step - 1) / step);
            meta.setDamage(Math.max(0, meta.getDamage() - step * used));
            ItemStack result = first.clone();
            result.setItemMeta(meta);
            event.setResult(result);
            event.getView().setRepairItemCountCost(used);
            event.getView().setRepairCost(used);
            return;
        }
        event.setResult(null);
    }

    /**
     * Blocks only two-item grindstone use involving the pick; a lone pick in either slot is left
     * to the vanilla result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void noMerge(PrepareGrindstoneEvent event) {
        GrindstoneInventory inv = event.getInventory();
        if (inv.getUpperItem() == null || inv.getUpperItem().isEmpty()
                || inv.getLowerItem() == null || inv.getLowerItem().isEmpty()) {
            return;
        }
        if (PICK.equals(herd.items.id(inv.getUpperItem()))
                || PICK.equals(herd.items.id(inv.getLowerItem()))) {
            event.setResult(null);
        }
    }

    /**
     * The pick as the base equipment in a smithing table never produces a result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void noUpgrade(PrepareSmithingEvent event) {
        if (PICK.equals(herd.items.id(event.getInventory().getInputEquipment()))) {
            event.setResult(null);
        }
    }
}
