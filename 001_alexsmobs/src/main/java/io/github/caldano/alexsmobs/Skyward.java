/*
 * Custom status effects, stored as remaining-tick counts in each living entity's persistent data
 * under one key per Kind. store, remaining and has read and write that count, and store removes
 * the key whenever the count is not positive. tick applies one tick of a kind's movement or damage
 * behaviour from the level and remaining ticks it is given; it never changes the stored count.
 * slow adds or removes a movement-speed modifier only for kinds flagged as slowing, and clear
 * resets both the count and the modifier.
 */
package io.github.caldano.alexsmobs;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Собственные эффекты, которых нет в Bukkit; их оставшееся время хранится в данных сущности. */
public final class Skyward {

    private Skyward() {
    }

    /**
     * Both keys are derived from the constant name, so renaming a constant changes its keys and
     * strands data stored under the old name.
     */
    public enum Kind {
        CLINGING("Цепляние", false),
        DEBILITATING_STING("Ужаленный", true),
        EARTHQUAKE("Землетрясение", false),
        FEAR("Оцепенение", true),
        LAVA_VISION("Лавовое видение", false),
        OILED("Масленый", false),
        POWER_DOWN("Окончание энергии", true),
        SOULSTEAL("Кража души", false),
        SUNBIRD_BLESSING("Озарение жар-птицы", false),
        SUNBIRD_CURSE("Проклятие жар-птицы", false),
        TIGERS_BLESSING("Благословение тигра", false);

        public final String title;
        /** Замедляет ли эффект. */
        public final boolean slows;

        Kind(String title, boolean slows) {
            this.title = title;
            this.slows = slows;
        }

        /**
         * For example, TIGERS_BLESSING maps to "skyward_tigers_blessing".
         */
        public NamespacedKey remainingKey() {
            return Items.key("skyward_" + name().toLowerCase(Locale.ROOT));
        }

        /**
         * A separate key, used as the identity of the attribute modifier in slow.
         */
        NamespacedKey slowKey() {
            return Items.key("skyward_slow_" + name().toLowerCase(Locale.ROOT));
        }
    }

    public static int remaining(LivingEntity entity, Kind kind) {
        // A missing key reads as 0, meaning the effect is inactive.
        return entity.getPersistentDataContainer().getOrDefault(kind.remainingKey(), PersistentDataType.INTEGER, 0);
    }

    public static boolean has(LivingEntity entity, Kind kind) {
        return remaining(entity, kind) > 0;
    }

    public static void store(LivingEntity entity, Kind kind, int turns) {
        if (turns > 0) {
            entity.getPersistentDataContainer().set(kind.remainingKey(), PersistentDataType.INTEGER, turns);
        } else {
            entity.getPersistentDataContainer().remove(kind.remainingKey());
        }
    }

    public static void clear(LivingEntity entity, Kind kind) {
        store(entity, kind, 0);
        // Clearing also removes any speed modifier the kind added.
        slow(entity, kind, false);
    }

    public static void clearAll(LivingEntity entity) {
        for (Kind kind : Kind.values()) {
            clear(entity, kind);
        }
    }

    /** Применяет эффект на один тик. */
    public static void tick(LivingEntity entity, Kind kind, int level, int ticks) {
        // Velocity is read once; several cases mutate this object and write it back.
        Vector velocity = entity.getVelocity();
        switch (kind) {
            case CLINGING -> {
                boolean sneaking = entity instanceof Player player && player.isSneaking();
                // Only while a solid block is 2.2 above the feet, the entity is airborne and it is
                // not a sneaking player: adds 0.3 upward per tick, damps horizontal speed by 0.998
                // and resets fall distance.
                if (ceiling(entity) && !entity.isOnGround() && !sneaking) {
                    entity.setFallDistance(0f);
                    entity.setVelocity(velocity.add(new Vector(0, 0.3, 0)).multiply(new Vector(0.998, 1, 0.998)));
                }
            }
            case DEBILITATING_STING -> {
                /* Членистоногих прижимает к земле и в последний тик сильно ранит, остальных слегка ранит. */
                if (arthropod(entity)) {
                    // Velocity is replaced each tick, cancelling horizontal motion. On the tick
                    // where ticks is 1, the entity takes (level + 1) * 30 magic damage, so level 0
                    // deals 30, and gravity is re-enabled.
                    entity.setVelocity(new Vector(0, -1, 0));
                    if (ticks == 1) {
                        magic(entity, (level + 1) * 30);
                        entity.setGravity(true);
                    }
                } else if (entity.getHealth() > entity.getMaxHealth() * 0.5) {
                    magic(entity, 1);
                }
            }
            case FEAR, POWER_DOWN -> {
                /* Не даёт подниматься вверх, кроме как в воде. */
                if (velocity.getY() > 0.0 && !entity.isInWater()) {
                    entity.setVelocity(new Vector(velocity.getX(), 0.0, velocity.getZ()));
                }
            }
            case OILED -> {
                /* В воде и под дождём выталкивает вверх; присевший игрок не получает урона от падения. */
                if (!entity.isInWater() && !entity.isInRain()) {
                    // Outside water and rain the effect does nothing this tick.
                    break;
                }
                boolean sneaking = entity instanceof Player player && player.isSneaking();
                if (sneaking) {
                    entity.setFallDistance(0f);
                } else {
                    entity.setVelocity(velocity.add(new Vector(0, 0.1, 0)));
                }
                if (!entity.isOnGround()) {
                    // While airborne, vertical speed is scaled by 0.9 after any lift is added,
                    // using the velocity just set.
                    entity.setVelocity(entity.getVelocity().multiply(new Vector(1, 0.9, 1)));
                }
            }
            case SUNBIRD_BLESSING -> {
                entity.setFallDistance(0f);
                if (entity.isGliding()) {
                    /* При планировании носом вверх добавляет подъём, тем больше, чем круче взгляд. */
                    if (entity.getLocation().getPitch() < -10.0f) {
                        // Pitch below -10 means looking upward. At pitch -45, steepness is 0.5 and
                        // lift is 0.03 per tick; at -90 it is 0.04.
                        double steepness = Math.abs(entity.getLocation().getPitch()) / 90.0;
                        entity.setVelocity(velocity.add(new Vector(0, 0.02 + steepness * 0.02, 0)));
                    }
                } else if (!entity.isOnGround()
                        && !(entity instanceof Player player && player.isSneaking())
                        && velocity.getY() < 0.0) {
                    /* Замедляет падение, если игрок не присел. */
                    entity.setVelocity(new Vector(velocity.getX(), velocity.getY() * 0.6, velocity.getZ()));
                }
            }
            case SUNBIRD_CURSE -> {
                // Gliding is cancelled every tick for players.
                if (entity instanceof Player player && player.isGliding()) {
                    player.setGliding(false);
                }
                /* Тянет вниз всех, кроме игроков в творческом режиме. */
                if (!(entity instanceof Player player && player.getGameMode() == GameMode.CREATIVE)
                        && !entity.isOnGround()) {
                    // Adds 0.2 downward per tick while airborne.
                    entity.setVelocity(velocity.add(new Vector(0, -0.2, 0)));
                }
            }
            default -> {
            }
        }
    }

    /** Включает или снимает замедление через атрибут скорости. */
    public static void slow(LivingEntity entity, Kind kind, boolean apply) {
        if (!kind.slows) {
            return;
        }
        // Entities without a movement-speed attribute are left unchanged.
        AttributeInstance speed = entity.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        NamespacedKey key = kind.slowKey();
        // Checking for the modifier first keeps repeated calls from stacking it or removing a
        // missing one.
        boolean present = speed.getModifier(key) != null;
        if (apply && !present) {
            // ADD_SCALAR with -1.0 subtracts the full base speed; as a transient modifier it is
            // not saved with the entity.
            speed.addTransientModifier(
                    new AttributeModifier(key, -1.0, AttributeModifier.Operation.ADD_SCALAR));
        }
        if (!apply && present) {
            speed.removeModifier(key);
        }
    }

    /** Является ли сущность членистоногим. */
    private static boolean arthropod(LivingEntity entity) {
        return switch (entity.getType()) {
            case SPIDER, CAVE_SPIDER, SILVERFISH, ENDERMITE, BEE -> true;
            default -> false;
        };
    }

    /** Есть ли над головой твёрдый блок. */
    private static boolean ceiling(LivingEntity entity) {
        Block above = entity.getLocation().add(0, 2.2, 0).getBlock();
        // Any non-air block that is not passable counts as a ceiling.
        return above.getType() != Material.AIR && !above.isPassable();
    }

    /** Наносит магический урон. */
    private static void magic(LivingEntity entity, double amount) {
        entity.damage(amount, DamageSource.builder(DamageType.MAGIC).build());
    }
}
