/*
 * Holds shared target checks for animal brains. attackable rejects missing, dead, invalid or
 * own-part targets and any target in another world. It also rejects exhibit animals, animals of
 * the same species and players outside survival or adventure. hostile counts vanilla Enemy mobs
 * plus a fixed set of species as hostile.
 */
package io.github.caldano.alexsmobs;

import org.bukkit.GameMode;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

final class Targeting {
    static boolean attackable(AnimalBrain brain, LivingEntity target) {
        if (target == null || target == brain.mob || target.isDead() || !target.isValid() || brain.owner.part(target) || brain.mob.getWorld() != target.getWorld()) return false;
        AnimalBrain other = brain.owner.brain(target);
        if (other != null && (other.exhibit() || other.species == brain.species)) return false;
        return !(target instanceof Player player) || player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    static boolean hostile(AnimalBrain brain, LivingEntity target) {
        Species species = brain.owner.species(target);
        return target instanceof Enemy || species == Species.MIMICUBE || species == Species.WARPED_MOSCO
                || species == Species.SOUL_VULTURE || species == Species.CENTIPEDE_HEAD
                || species == Species.CRIMSON_MOSQUITO || species == Species.STRADDLER || species == Species.BONE_SERPENT;
    }

    private Targeting() {}
}
