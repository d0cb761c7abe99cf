/*
 * Handles two kinds of gear: arrows whose item id is the shark-tooth arrow, and the two locator
 * items. When a bow consumes such an arrow, the arrow is given the item stack and added to a set
 * that holds at most 256 arrows. Each call to tick drops arrows that are no longer in flight and
 * rescales the speed of those in water. A shark-tooth arrow deals 7 extra damage to aquatic
 * targets. ping finds a target, draws a particle line toward it, reports the compass sector and
 * distance, and wears the held locator by one point.
 */
package io.github.caldano.alexsmobs;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;

final class OceanGear {

    private static final String TOOTH_ARROW = "shark_tooth_arrow";

    /**
     * Vanilla types that always get the damage bonus in hit, whatever the species lookup returns.
     */
    private static final Set<EntityType> AQUATIC = Set.of(EntityType.DROWNED, EntityType.GUARDIAN,
            EntityType.ELDER_GUARDIAN, EntityType.SQUID, EntityType.GLOW_SQUID, EntityType.DOLPHIN, EntityType.COD,
            EntityType.SALMON, EntityType.TROPICAL_FISH, EntityType.PUFFERFISH, EntityType.TADPOLE, EntityType.AXOLOTL);

    private final Herd herd;
    /** Летящие стрелы с зубом акулы. */
    private final Set<AbstractArrow> flying = new HashSet<>();

    OceanGear(Herd herd) {
        this.herd = herd;
    }

    void shot(EntityShootBowEvent event) {
        // Only a bow that consumed a shark-tooth arrow counts. setItemStack gives the projectile
        // that stack, so watch and hit can read the id from the arrow itself.
        if (TOOTH_ARROW.equals(herd.items.id(event.getConsumable()))
                && event.getProjectile() instanceof AbstractArrow arrow) {
            arrow.setItemStack(herd.items.make(TOOTH_ARROW));
            watch(arrow);
        }
    }

    /** Берёт стрелу с зубом акулы под наблюдение, пока их не больше 256. */
    void watch(AbstractArrow arrow) {
        // Arrows already stuck in a block are not tracked. Once 256 arrows are tracked, new ones
        // get no water boost, but hit still applies because it reads the arrow's stack.
        if (flying.size() >= 256 || arrow.isInBlock()) {
            return;
        }
        // watch is package-visible, so it checks the id itself instead of relying on shot.
        if (TOOTH_ARROW.equals(herd.items.id(arrow.getItemStack()))) {
            flying.add(arrow);
        }
    }

    void forget(AbstractArrow arrow) {
        flying.remove(arrow);
    }

    /** Пока стрела в воде, её скорость поднимается, чтобы она не вязла. */
    void tick() {
        // An explicit iterator lets the loop remove entries safely while it walks the set.
        var it = flying.iterator();
        while (it.hasNext()) {
            var arrow = it.next();
            // Arrows that are gone, landed or older than 250 ticks are dropped, so the set cannot
            // grow without end.
            if (!arrow.isValid() || arrow.isDead() || arrow.isInBlock() || arrow.getTicksLived() > 250) {
                it.remove();
                continue;
            }
            if (!arrow.isInWaterOrBubbleColumn()) {
                continue;
            }
            var velocity = arrow.getVelocity();
            double speed = velocity.length();
            // The factor is 3.2 divided by speed, capped at 1.65. At speed 1.0 the arrow goes to
            // 1.65, at 2.5 the factor is 1.28 and gives 3.2, and at 4.0 the factor is 0.8, which
            // pulls it back to 3.2. Repeated ticks move the speed toward 3.2.
            if (speed > 0.065) {
                arrow.setVelocity(velocity.multiply(Math.min(1.65, 3.2 / speed)));
            }
        }
    }

    void hit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof AbstractArrow arrow)
                || !(event.getEntity() instanceof LivingEntity living)
                || !TOOTH_ARROW.equals(herd.items.id(arrow.getItemStack()))) {
            return;
        }
        var species = herd.species(living);
        // The && binds before ||. An entity gets the bonus if its type is listed, or if it maps to
        // a species that is aquatic, MUDSKIPPER or TERRAPIN. The null check covers entities with
        // no species.
        if (AQUATIC.contains(living.getType())
                || species != null && (species.aquatic() || species == Species.MUDSKIPPER || species == Species.TERRAPIN)) {
            event.setDamage(event.getDamage() + 7.0);
        }
    }

    /** Эхолокатор ищет пещеры, локатор пупфиша — подземный водоём. */
    static boolean isLocator(String id) {
        return "echolocator".equals(id) || "pupfish_locator".equals(id);
    }

    void ping(PlayerInteractEvent event, String id) {
        var player = event.getPlayer();
        var hand = event.getHand();
        // Both locators share the PAPER cooldown, so one ping blocks the other for 30 ticks.
        if (hand == null || player.hasCooldown(Material.PAPER) || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        var from = player.getLocation();
        boolean pupfish = id.equals("pupfish_locator");
        // The pupfish hint sits at the player's own Y, so only its horizontal offset carries
        // information.
        var to = pupfish ? OceanWater.pupfishHint(from.getWorld(), from.getBlockY()) : cave(from);
        // The cooldown is set before the result is checked, so failed pings are rate-limited too.
        player.setCooldown(Material.PAPER, 30);

        if (to == null) {
            player.sendActionBar(Component.text(pupfish
                    ? "Подземный водоём ещё не найден в этом мире."
                    : "Нет отклика из загруженных пещер.", NamedTextColor.GRAY));
            return;
        }
        var direction = to.toVector().subtract(from.toVector());
        // >>4 gives chunk coordinates, for example block X 37 and 44 are both chunk 2.
        if (pupfish && to.getBlockX() >> 4 == from.getBlockX() >> 4 && to.getBlockZ() >> 4 == from.getBlockZ() >> 4) {
            // Игрок уже в чанке водоёма.
            player.sendActionBar(Component.text("Вы в чанке водоёма. Ищите воду под землёй.", NamedTextColor.AQUA));
            return;
        }
        // This guards normalize against a near-zero vector, whose components would become NaN.
        if (direction.lengthSquared() < 0.01) {
            return;
        }
        var eye = player.getEyeLocation();
        direction.normalize();

        // Ten particle points are placed 0.38 blocks apart from the eye, a guide line about 3.8
        // blocks long.
        for (int i = 1; i <= 10; i++) {
            var pulse = eye.clone().add(direction.clone().multiply(i * 0.38));
            player.spawnParticle(pupfish ? Particle.HAPPY_VILLAGER : Particle.END_ROD, pulse, 2, .03, .04, .03, .008);
        }

        String[] names = {"юг", "юго-запад", "запад", "северо-запад", "север", "северо-восток", "восток", "юго-восток"};
        // The yaw is divided by 45 and rounded, and floorMod wraps negative results. Yaw 0 gives 0
        // (south), yaw -90 gives -2, which maps to 6 (east), and yaw 180 gives 4 (north).
        int sector = Math.floorMod(Math.round(from.clone().setDirection(direction).getYaw() / 45f), 8);
        int distance = (int) Math.round(from.distance(to));
        player.sendActionBar(Component.text((pupfish ? "Водоём" : "Отклик") + " · " + names[sector]
                + " · " + distance + " м" + (pupfish ? "" : " · Y " + to.getBlockY()), NamedTextColor.AQUA));
        AnimalBrain.play(eye, "alexsmobs:cachalot_whale_click", .9f);
        player.swingHand(hand);

        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        var item = player.getInventory().getItem(hand);
        if (!id.equals(herd.items.id(item)) || !(item.getItemMeta() instanceof Damageable damage)) {
            return;
        }
        // One more point that would reach the maximum uses the item up instead. For example,
        // damage 63 with a maximum of 64 leads to spend.
        if (damage.getDamage() + 1 >= damage.getMaxDamage()) {
            AlexsMobsPaper.spend(player, hand);
            player.playSound(eye, Sound.ENTITY_ITEM_BREAK, 1f, 1f);
        } else {
            // The meta is a copy, so it is written back to the stack and the stack back to the
            // hand slot.
            damage.setDamage(damage.getDamage() + 1);
            item.setItemMeta(damage);
            player.getInventory().setItem(hand, item);
        }
    }

    /** Ближайший тёмный воздух среди случайных проб вокруг игрока. */
    private static Location cave(Location from) {
        // There are 256 random probes: the first 128 lie within 21 blocks horizontally, the rest
        // within 64. Y runs from 42 or 64 blocks below to 11 above the player.
        var random = ThreadLocalRandom.current();
        var world = from.getWorld();
        Location best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 256; i++) {
            int range = i < 128 ? 21 : 64;
            int x = from.getBlockX() + random.nextInt(-range, range + 1);
            int z = from.getBlockZ() + random.nextInt(-range, range + 1);
            int y = from.getBlockY() + random.nextInt(-Math.min(64, range * 2), 12);
            if (!WaterHabitat.loaded(world, x, y, z)) {
                continue;
            }
            var block = world.getBlockAt(x, y, z);
            // Only dark air qualifies: air with sky light 0 and block light below 4.
            if (!block.getType().isAir() || block.getLightFromSky() != 0 || block.getLightFromBlocks() >= 4) {
                continue;
            }
            var found = block.getLocation().add(.5, .5, .5);
            double value = found.distanceSquared(from);
            // Squared distance over 9 skips air within 3 blocks of the player. The nearest
            // remaining probe wins, and the method returns null if no probe qualifies.
            if (value > 9 && value < distance) {
                best = found;
                distance = value;
            }
        }
        return best;
    }

}
