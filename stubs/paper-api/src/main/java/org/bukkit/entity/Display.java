// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setShadowRadius(float radius);
    void setShadowStrength(float strength);
    void setViewRange(float range);
    void setDisplayWidth(float width);
    void setDisplayHeight(float height);
    void setTransformation(Transformation transformation);
    void setTransformationMatrix(Matrix4f matrix);
    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
    void setTeleportDuration(int ticks);

    enum Billboard { FIXED, CENTER }

    /** Block and sky light (0..15) that a display is drawn with. */
    final class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15)
                throw new IllegalArgumentException("light must be 0..15");
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }

        public int getSkyLight() { return skyLight; }
    }
}
