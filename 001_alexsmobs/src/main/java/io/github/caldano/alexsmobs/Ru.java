package io.github.caldano.alexsmobs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.kyori.adventure.text.Component;

/**
 * Russian text store: words load from ru-names.json, keyed by translation key. A key missing
 * from that table falls back to a capitalised form of its last segment and is collected in
 * {@link #MISSING}.
 */
final class Ru {

    /**
     * Loaded once at class initialisation. A missing resource fails there with the resource name
     * as the message.
     */
    private static final JsonObject WORDS = Ru.read("ru-names.json");

    private Ru() {
    }

    static JsonObject read(String resource) {
        try (java.io.InputStreamReader reader = new java.io.InputStreamReader(
                java.util.Objects.requireNonNull(
                        Ru.class.getResourceAsStream("/" + resource), resource),
                java.nio.charset.StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    static java.util.Set<String> readStrings(String resource) {
        java.util.HashSet<String> values = new java.util.HashSet<>();
        Ru.read(resource).getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
        // Returns an unmodifiable copy; duplicate values collapse into one.
        return java.util.Set.copyOf(values);
    }

    /**
     * The Russian word for a translation key, or a fallback derived from the key that gets
     * recorded as missing.
     */
    static String word(String key) {
        JsonElement value = WORDS.get(key);
        if (value != null) {
            return value.getAsString();
        }
        // The fallback uses the text after the last '.', with underscores as spaces:
        // "entity.x.sea_bear" gives "Sea bear". The key must not end in '.'.
        String raw = key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
        MISSING.add(key);
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * A concurrent set, so lookups from any thread can record keys; each key is kept once.
     */
    static final java.util.Set<String> MISSING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Number of keys that had no Russian word so far in this run.
     */
    static int missingCount() {
        return MISSING.size();
    }

    static Component text(String key) {
        // Clients that have the key use their own translation, others show the Russian word.
        return Component.translatable(key, word(key));
    }

    static String yes(boolean value) {
        return value ? "да" : "нет";
    }
}
