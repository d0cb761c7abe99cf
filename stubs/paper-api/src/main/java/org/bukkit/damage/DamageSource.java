// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.damage;

import java.util.Objects;
import org.bukkit.entity.Entity;

/**
 * Where damage comes from: its type, the entity that dealt it directly (e.g. an arrow) and the entity
 * responsible for it (e.g. the archer). Without a direct entity the causing entity deals it directly.
 */
public final class DamageSource {
    private final DamageType type;
    private final Entity causing, direct;

    private DamageSource(DamageType type, Entity causing, Entity direct) {
        this.type = type;
        this.causing = causing;
        this.direct = direct;
    }

    public static Builder builder(DamageType type) {
        return new Builder(type);
    }

    public DamageType getDamageType() { return type; }
    public Entity getCausingEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }

    @Override public boolean equals(Object o) {
        return o instanceof DamageSource s && s.type.equals(type) && s.causing == causing && s.direct == direct;
    }
    @Override public int hashCode() { return Objects.hash(type, causing, direct); }
    @Override public String toString() { return "DamageSource[" + type.getKey() + ", causing=" + causing + ", direct=" + direct + "]"; }

    public static final class Builder {
        private final DamageType type;
        private Entity causing, direct;

        private Builder(DamageType type) {
            this.type = Objects.requireNonNull(type);
        }

        public Builder withCausingEntity(Entity entity) { causing = entity; return this; }
        public Builder withDirectEntity(Entity entity) { direct = entity; return this; }
        public DamageSource build() { return new DamageSource(type, causing, direct != null ? direct : causing); }
    }
}
