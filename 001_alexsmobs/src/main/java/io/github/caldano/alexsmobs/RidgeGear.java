/*
 * Gives players wearing the rocky chestplate a speed boost while they sprint-roll, and lets them
 * hit and knock back living things just ahead of them. Outside code must call tick with the online
 * players each tick. tick adds a transient speed modifier, and reset removes it once rolling stops
 * or the player quits. The event handlers cut fall damage for plate wearers, cancel freeze damage
 * for two species, sometimes add pigshoes to piglin barters and start the charge of a ridden
 * animal.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PiglinBarterEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * Passive gear: rocky-plate rolling charge, plate guard against falls, freeze immunity for cold
 * species and pigshoes from piglin barters.
 */
final class RidgeGear implements Listener {

    /**
     * MULTIPLY_SCALAR_1 at 0.34 scales speed by 1.34: a base of 0.1 becomes 0.134 when this is the
     * only modifier. The fixed key lets code test for it and remove it by key.
     */
    private static final org.bukkit.attribute.AttributeModifier ROLL = new org.bukkit.attribute.AttributeModifier(
            Items.key("rocky_sprint"), 0.34D, org.bukkit.attribute.AttributeModifier.Operation.MULTIPLY_SCALAR_1);

    private final Herd herd;

    RidgeGear(Herd herd) {
        this.herd = herd;
    }

    private boolean plate(Player player) {
        return "rocky_chestplate".equals(this.herd.items.id(player.getInventory().getChestplate()));
    }

    /**
     * Every condition must hold, and only survival mode counts, so creative and adventure players
     * never roll.
     */
    private static boolean rolling(Player player) {
        return player.isSprinting()
                && !player.isSneaking()
                && !player.isFlying()
                && !player.isGliding()
                && !player.isSwimming()
                && player.getGameMode() == GameMode.SURVIVAL
                && !player.isInWater()
                && !player.isInsideVehicle()
                && !player.isDead();
    }

    void tick(Iterable<? extends Player> players) {
        for (Player player : players) {
            boolean plate = plate(player);
            if (plate && rolling(player)) {
                AttributeInstance attribute = player.getAttribute(Attribute.MOVEMENT_SPEED);
                // Checking the key first means the modifier is added once, not again on every tick
                // of a roll.
                if (attribute != null && attribute.getModifier(ROLL.key()) == null) {
                    attribute.addTransientModifier(ROLL);
                }
                // Speed applies every tick, but particles and contact hits run only on every fifth
                // tick the player has lived.
                if (player.getTicksLived() % 5 != 0) {
                    continue;
                }
                Location location = player.getLocation();
                // Y is cleared so only the horizontal facing is tested. Looking straight up or
                // down gives a zero vector, and then no target passes the front test.
                Vector forward = location.getDirection().setY(0);
                location.getWorld().spawnParticle(
                        Particle.CLOUD, location.clone().add(0D, 0.14D, 0D), 3, 0.27D, 0.08D, 0.27D, 0.02D);
                for (LivingEntity target : location.getWorld().getNearbyLivingEntities(location, 1.1D, 1D, 1.1D)) {
                    AnimalBrain brain = this.herd.brain(target);
                    // Skips the rider, players when PvP is off, dead or exhibit animals, targets
                    // with more than 10 no-damage ticks left and anything out of sight.
                    if (target == player
                            || target instanceof Player && !location.getWorld().getPVP()
                            || target.isDead()
                            || brain != null && brain.exhibit()
                            || target.getNoDamageTicks() > 10
                            || !player.hasLineOfSight(target)) {
                        continue;
                    }
                    Vector offset = target.getLocation().toVector().subtract(location.toVector()).setY(0);
                    // The sign of the dot product picks the side. If the player faces +X, a target
                    // at -X gives a negative value and is not hit.
                    if (offset.dot(forward) <= 0D) {
                        continue;
                    }
                    double before = target.getHealth();
                    target.damage(2.5D, player);
                    // Knockback follows only when health really dropped and the target lived, so a
                    // blocked hit pushes nothing. The dot test above keeps the offset non-zero for
                    // normalize.
                    if (target.getHealth() < before && !target.isDead()) {
                        target.setVelocity(offset.normalize().multiply(0.36D).add(new Vector(0D, 0.2D, 0D)));
                    }
                }
            } else {
                reset(player);
                // In water the plate drags its wearer down. Every fourth tick, Y velocity falls by
                // 0.05 but never below -0.2, so 0 becomes -0.05 and -0.18 becomes -0.2.
                if (plate && player.isInWater() && BodyHull.physical(player) && !player.isFlying()
                        && player.getTicksLived() % 4 == 0) {
                    Vector velocity = player.getVelocity();
                    player.setVelocity(velocity.setY(Math.max(-0.2D, velocity.getY() - 0.05D)));
                }
            }
        }
    }

    static void reset(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (attribute != null && attribute.getModifier(ROLL.key()) != null) {
            attribute.removeModifier(ROLL.key());
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        reset(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void damage(EntityDamageEvent event) {
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
                && event.getEntity() instanceof Player player && plate(player)) {
            // Fall damage drops by 35%, so 10 becomes 6.5.
            event.setDamage(event.getDamage() * 0.65D);
        }
        if (event.getCause() == EntityDamageEvent.DamageCause.FREEZE) {
            Species species = this.herd.species(event.getEntity());
            if (species == Species.TUSKLIN || species == Species.FROSTSTALKER) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void trade(PiglinBarterEvent event) {
        // Pigshoes need mobDrops on and then come with a 2.5% chance per barter.
        if (Boolean.TRUE.equals(event.getEntity().getWorld().getGameRuleValue(GameRules.MOB_DROPS))
                && ThreadLocalRandom.current().nextDouble() < 0.025D) {
            event.getOutcome().add(this.herd.items.make("pigshoes"));
        }
    }

    /**
     * Right-clicking while riding starts the ridden animal's charge.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void use(PlayerInteractEvent event) {
        // Physical actions have no hand, and only a mounted player can start a charge.
        if (event.getHand() == null || !event.getAction().isRightClick() || event.getPlayer().getVehicle() == null) {
            return;
        }
        if (event.getClickedBlock() != null && event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        AnimalBrain brain = this.herd.brain(event.getPlayer().getVehicle());
        if (brain != null && brain.ridge != null
                && brain.ridge.startCharge(event.getPlayer(), event.getHand())) {
            // The click is cancelled only when the animal actually starts charging.
            event.setCancelled(true);
        }
    }
}
