// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final DamageSource source;
    private final List<ItemStack> drops;
    private int droppedExp;

    /** drops is the list the server drops after the event; listeners change it in place. */
    public EntityDeathEvent(LivingEntity entity, DamageSource source, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int exp) {
        droppedExp = exp;
    }
}
