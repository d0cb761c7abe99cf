// Stand-in host (the Jade side of the game client): loads the add-on's `jade` entrypoint from its
// fabric.mod.json, lets it register its callbacks and applies them to the entity or item described by the arguments:
//   entity <chicken|cow|cat|other type> [variant id]      prints the tooltip lines and the box size
//   item [model <id>] [name-key <key>] [name-literal <text>]  prints the item's mod name or "no name"
package standin.jade;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.*;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.callback.JadeItemModNameCallback;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.BoxElement;
import snownee.jade.api.ui.Element;
import snownee.jade.impl.Tooltip;

public final class Host implements IWailaClientRegistration {
    private record NameCallback(int priority, JadeItemModNameCallback callback) { }

    private final List<JadeTooltipCollectedCallback> collected = new ArrayList<>();
    private final List<NameCallback> names = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        run(args).forEach(System.out::println);
    }

    /** Loads the plug-ins and returns the lines main prints. */
    public static List<String> run(String... args) throws Exception {
        Host host = new Host();
        for (IWailaPlugin plugin : plugins()) {
            plugin.registerClient(host);
        }
        return switch (args.length == 0 ? "" : args[0]) {
            case "entity" -> host.entity(args);
            case "item" -> host.item(args);
            default -> throw new IllegalArgumentException("usage: entity <type> [variant id] | item [model <id>] [name-key <key>] [name-literal <text>]");
        };
    }

    /** The `jade` entrypoints named in every fabric.mod.json on the class path. */
    private static List<IWailaPlugin> plugins() throws IOException, ReflectiveOperationException {
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(in).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("jade")) {
                // Each entry is read as a plain class name and built with its no-argument
                // constructor. Fabric Loader also accepts object entries with an adapter and
                // Class::member references, which are not handled here.
                for (JsonElement name : entrypoints.getAsJsonArray("jade")) {
                    plugins.add((IWailaPlugin) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
                }
            }
        }
        return plugins;
    }

    @Override
    public void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback) {
        collected.add(callback);
    }

    @Override
    public void addItemModNameCallback(int priority, JadeItemModNameCallback callback) {
        names.add(new NameCallback(priority, callback));
    }

    private List<String> entity(String[] args) {
        class_6880<Object> variant = () -> args.length > 2 ? Optional.of(new class_5321<>(id(args[2]))) : Optional.empty();
        class_1297 entity = switch (args[1]) {
            case "chicken" -> new class_1428(variant);
            case "cow" -> new class_10730(variant);
            case "cat" -> new class_1451(variant);
            default -> new class_1297();
        };
        Tooltip tooltip = new Tooltip();
        tooltip.add(null, List.of(new Element(args[1])));
        tooltip.add(JadeIds.CORE_MOD_NAME, List.of(IThemeHelper.get().modName("Minecraft")));
        BoxElement box = new BoxElement(tooltip);
        EntityAccessor accessor = () -> entity;
        collected.forEach(callback -> callback.onTooltipCollected(box, accessor));
        List<String> out = new ArrayList<>();
        for (List<Element> line : tooltip.lines()) {
            out.add(String.join("", line.stream().map(Element::text).toList()));
        }
        out.add("box " + box.size());
        return out;
    }

    private List<String> item(String[] args) {
        Map<class_9331<?>, Object> components = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "model" -> components.put(class_9334.field_54199, id(value));
                case "name-key" -> components.put(class_9334.field_50239, (class_2561) () -> new class_2588(value));
                case "name-literal" -> components.put(class_9334.field_50239, (class_2561) () -> new class_8828(value));
                default -> throw new IllegalArgumentException("unknown item part " + args[i]);
            }
        }
        class_1799 stack = new class_1799(components);
        return List.of(names.stream().sorted(Comparator.comparingInt(NameCallback::priority))
                .map(n -> n.callback().gatherItemModName(stack)).filter(name -> name != null)
                .findFirst().map(name -> "mod name: " + name).orElse("no name"));
    }

    /**
     * Splits at the first colon and defaults the namespace to minecraft, as the game's parsing
     * does, but checks no characters.
     */
    private static class_2960 id(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", text) : class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }
}
