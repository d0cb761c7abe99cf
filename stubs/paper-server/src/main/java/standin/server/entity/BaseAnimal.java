// Stand-in server: an animal — love mode and its cause, cleared while on breeding cooldown.
package standin.server.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import standin.server.world.StandInWorld;

public class BaseAnimal extends BaseMob implements Animals {
    private int loveTicks;
    private UUID breedCause;

    public BaseAnimal(StandInWorld world, EntityType type, Location at) { super(world, type, at); }

    @Override public UUID getBreedCause() { return breedCause; }
    @Override public void setBreedCause(UUID cause) { breedCause = cause; }
    @Override public boolean isLoveMode() { return loveTicks > 0; }
    /**
     * A negative value is clamped to 0 here. Bukkit rejects a negative value with an
     * IllegalArgumentException instead.
     */
    @Override public void setLoveModeTicks(int ticks) { loveTicks = Math.max(0, ticks); }

    @Override protected void update() {
        super.update();
        if (age != 0) loveTicks = 0;
        else if (loveTicks > 0) loveTicks--;
    }
}
