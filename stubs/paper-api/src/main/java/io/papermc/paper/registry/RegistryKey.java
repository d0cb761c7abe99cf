// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.inventory.ItemType;

/** Names one of the server's registries; the server hands out the registry itself through RegistryAccess. */
public interface RegistryKey<T> extends net.kyori.adventure.key.Keyed {
    RegistryKey<Biome> BIOME = new RegistryKeyImpl<>("worldgen/biome");
    RegistryKey<Cat.Type> CAT_VARIANT = new RegistryKeyImpl<>("cat_variant");
    RegistryKey<Chicken.Variant> CHICKEN_VARIANT = new RegistryKeyImpl<>("chicken_variant");
    RegistryKey<Cow.Variant> COW_VARIANT = new RegistryKeyImpl<>("cow_variant");
    RegistryKey<DamageType> DAMAGE_TYPE = new RegistryKeyImpl<>("damage_type");
    RegistryKey<ItemType> ITEM = new RegistryKeyImpl<>("item");
    RegistryKey<org.bukkit.JukeboxSong> JUKEBOX_SONG = new RegistryKeyImpl<>("jukebox_song");
    /** Blocks, named by their Material in this stand-in (used by the TOOL rules the server fills in). */
    RegistryKey<Material> BLOCK = new RegistryKeyImpl<>("block");
}

record RegistryKeyImpl<T>(Key key) implements RegistryKey<T> {
    RegistryKeyImpl(String path) { this(Key.key(Key.MINECRAFT_NAMESPACE, path)); }
    @Override public String toString() { return key.asString(); }
}
