// Stand-in server: the key of one value given to a loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;
    private final Class<T> type;

    LootContextParam(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> type() { return type; }

    @Override public String toString() { return "<" + name + ">"; }
}
