/*
 * Drives one flutter mob owned by an AnimalBrain: taming, potting, sitting, hovering movement and
 * a wing animation value. The constructor restores owner, potted and sitting from the mob's
 * persistent data, and store writes them back after each state change, except for exhibit mobs,
 * which are not persisted and skip interaction and ticking. tick moves a free mob toward random
 * hover points without gravity, while interact switches states on player clicks and sets AI to
 * match.
 */
package io.github.caldano.alexsmobs;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Поведение флаттера: приручение, горшок, сидение и полёт. */
final class Flutter {
    private static final NamespacedKey OWNER = Items.key("flutter_owner");
    private static final NamespacedKey POTTED = Items.key("flutter_potted");
    private static final NamespacedKey SIT = Items.key("flutter_sit");
    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private UUID owner;
    private boolean potted;
    private boolean sitting;
    private boolean flying;
    private int nextHover;
    private int nextIdle;
    private float wings;
    private Location hover;

    Flutter(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        String uuid = data.get(OWNER, PersistentDataType.STRING);
        try {
            // A malformed stored UUID is treated as untamed instead of failing the load.
            this.owner = uuid == null ? null : UUID.fromString(uuid);
        } catch (IllegalArgumentException ignored) {
            this.owner = null;
        }
        potted = data.has(POTTED, PersistentDataType.BYTE);
        sitting = data.has(SIT, PersistentDataType.BYTE);
        // Potted and sitting both freeze the mob with AI and gravity off; a free mob has gravity
        // turned off only when its AI is on and it is not an exhibit.
        flying = !potted && !sitting;
        if (potted || sitting) {
            brain.mob.setAI(false);
            brain.mob.setGravity(false);
        } else if (brain.mob.hasAI() && !brain.exhibit()) {
            brain.mob.setGravity(false);
        }
        // Wings start fully open or fully closed, so the animation does not ramp on load.
        wings = flying ? 1F : 0F;
    }

    float wings() {
        return wings;
    }

    boolean potted() {
        return potted;
    }

    String status() {
        if (potted)
            return "сидит в горшке";
        if (sitting)
            return "сидит по приказу";
        return flying ? "порхает" : "отдыхает";
    }

    void store() {
        if (brain.exhibit())
            return;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        if (owner != null)
            data.set(OWNER, PersistentDataType.STRING, owner.toString());
        else data.remove(OWNER);
        if (potted) data.set(POTTED, PersistentDataType.BYTE, (byte) 1);
        else data.remove(POTTED);
        if (sitting) data.set(SIT, PersistentDataType.BYTE, (byte) 1);
        else data.remove(SIT);
    }

    void tick(Location location) {
        // Skips exhibits and free mobs whose AI is off; potted or sitting mobs still pass so their
        // wings can fold.
        if (brain.exhibit() || !brain.mob.hasAI() && !potted && !sitting)
            return;
        if (potted || sitting) {
            // Wings move 0.2 per tick, so a full open or close takes 5 ticks.
            wings = Math.max(0F, wings - 0.2F);
            return;
        }
        wings = Math.min(1F, wings + 0.2F);
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0F);
        // A new hover point is picked every 30 to 79 ticks.
        if (brain.ticks >= nextHover) {
            hover = hoverPoint(location);
            nextHover = brain.ticks + random.nextInt(30, 80);
        }
        // у приручённого, за которым следит мозг, своей точки зависания нет
        Location target = owner != null && brain.owner.brain(brain.mob) != null ? null : hover;
        Vector step = target == null ? null : target.toVector().subtract(location.toVector());
        // Beyond about 1.1 blocks (squared distance 1.2) the mob moves toward the target at 0.11
        // per tick; otherwise its velocity decays by 10% each tick.
        if (step != null && step.lengthSquared() > 1.2) {
            brain.mob.setVelocity(step.normalize().multiply(0.11));
        } else brain.mob.setVelocity(brain.mob.getVelocity().multiply(0.9));
        // flying follows actual motion, a squared speed above 0.002, and feeds status.
        flying = brain.mob.getVelocity().lengthSquared() > 0.002;
        // случайный звук в полёте
        if (brain.ticks >= nextIdle && random.nextInt(200) == 0) {
            AnimalBrain.play(location, "alexsmobs:flutter_idle", 0.5F);
            // After a sound the next one waits at least 200 ticks, and only then does the 1-in-200
            // chance per tick apply again.
            nextIdle = brain.ticks + 200;
        }
    }

    private Location hoverPoint(Location location) {
        // Points lie 1.2 to 4.5 blocks away horizontally in a random direction, and from 0.6 below
        // to 1.4 above.
        double angle = random.nextDouble(0, Math.PI * 2);
        double distance = random.nextDouble(1.2, 4.5);
        Location point = location.clone().add(
                Math.cos(angle) * distance,
                random.nextDouble(-0.6, 1.4),
                Math.sin(angle) * distance);
        // не зависать в блоке жидкости
        if (point.getBlock().isLiquid())
            return location.clone().add(0, 0.6, 0);
        return point;
    }

    /** @return обработано ли взаимодействие. */
    boolean interact(Player player, ItemStack item) {
        if (brain.exhibit())
            return false;
        brain.owner.items.id(item);
        Material tool = item.getType();
        // An untamed flutter reacts only to bone meal: each use has a 1 in 5 chance to tame it,
        // and outside creative the item is used up either way.
        if (owner == null) {
            if (tool == Material.BONE_MEAL) {
                if (random.nextInt(5) == 0) {
                    owner = player.getUniqueId();
                    store();
                    brain.mob.getWorld().spawnParticle(Particle.HEART,
                            brain.mob.getLocation().add(0, 0.4, 0), 4, 0.14, 0.12, 0.14, 0);
                    brain.mob.getWorld().playSound(brain.mob.getLocation(),
                            "alexsmobs:flutter_yes", 1F, 1F);
                    player.sendActionBar(Component.text(brain.species.nameRu() + ": приручён"));
                } else brain.mob.getWorld().playSound(brain.mob.getLocation(),
                        "alexsmobs:flutter_no", 1F, 1F);
                if (player.getGameMode() != GameMode.CREATIVE)
                    item.subtract(1);
                return true;
            }
            return false;
        }
        // Only the owner can pot, release, toggle sitting or heal.
        if (!owner.equals(player.getUniqueId()))
            return false;
        // посадка в горшок горшком и выпуск ножницами
        if (tool == Material.FLOWER_POT && !potted) {
            potted = true;
            sitting = false;
            // Potting clears sitting, so the two states never hold together.
            brain.mob.setAI(false);
            store();
            brain.mob.getWorld().playSound(brain.mob.getLocation(),
                    "alexsmobs:flutter_yes", 1F, 1F);
            player.sendActionBar(Component.text(brain.species.nameRu() + ": в горшке"));
            return true;
        }
        if (tool == Material.SHEARS && potted) {
            potted = false;
            brain.mob.setAI(!brain.exhibit());
            store();
            brain.mob.getWorld().playSound(brain.mob.getLocation(),
                    "alexsmobs:flutter_no", 1F, 1F);
            return true;
        }
        // пустая рука у владельца — сесть/встать
        if (item.isEmpty() || item.getType() == Material.AIR) {
            // A potted flutter ignores the empty-hand toggle and has to be released with shears
            // first.
            if (potted) return false;
            sitting = !sitting;
            brain.mob.setAI(!sitting && !brain.exhibit());
            store();
            player.sendActionBar(Component.text(brain.species.nameRu()
                    + ": " + (sitting ? "сидеть" : "свободен")));
            return true;
        }
        // The owner heals with bone meal at 2 health per use, capped at species health, and only
        // while the mob is hurt; at full health the click is left unhandled.
        if (tool == Material.BONE_MEAL && brain.mob.getHealth() < brain.species.health) {
            brain.mob.setHealth(Math.min(brain.species.health, brain.mob.getHealth() + 2));
            brain.mob.getWorld().spawnParticle(Particle.HEART,
                    brain.mob.getLocation().add(0, 0.4, 0), 3, 0.12, 0.1, 0.12, 0);
            if (player.getGameMode() != GameMode.CREATIVE)
                item.subtract(1);
            return true;
        }
        return false;
    }
}
