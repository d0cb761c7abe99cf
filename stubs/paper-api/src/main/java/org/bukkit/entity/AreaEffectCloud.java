// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    void setSource(ProjectileSource source);
    void setRadius(float radius);
    void setRadiusOnUse(float radius);
    void setRadiusPerTick(float radius);
    void setWaitTime(int ticks);
    void setDuration(int ticks);
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
}
