// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

public interface Cat extends Tameable {
    void setCatType(Type type);
    void setSitting(boolean sitting);
    void setLyingDown(boolean lyingDown);
    void setHeadUp(boolean headUp);

    /** A cat variant; the server fills the registry from data packs. */
    interface Type extends org.bukkit.Keyed {
    }
}
