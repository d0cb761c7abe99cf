/*
 * Loads model rigs from rigs.json and skins.json into node trees, pre-builds paper items for each
 * non-dynamic geometry node and allowed skin, and renders a live creature as ItemDisplay entities,
 * one slot per geometry node. read builds each Rig; the constructor indexes nodes and creates
 * plain and hurt-tinted items; an Instance owns one creature's poses, world matrices and displays.
 * Each frame a draw method picks skin, origin, yaw and scale. drawAt then resets poses, runs the
 * animation callback and composes world matrices from parent to child. It may submit a body hull,
 * hides the model from viewers inside its camera volumes, and updates or spawns displays, sending
 * only what changed.
 */
package io.github.caldano.alexsmobs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Риг модели из rigs.json: дерево узлов и ItemDisplay-меши. */
final class Rig {
    /**
     * p is the rest position in model pixels and r the rest rotation in radians. parent indexes
     * the node list, is -1 for roots, and is always smaller than the node's own index because read
     * resolves it only against ids seen earlier. Each cameraVolumes box holds six numbers, min x,
     * y, z then max x, y, z, in the node's local pixel space.
     */
    record Node(String name, int parent, float[] p, float[] r, boolean geometry, String attachment, boolean glow,
                float[] meshOffset, float meshScale, String skinOnly, float[][] cameraVolumes) {}
    // Узел с геометрией; тень отбрасывает только первый из них.
    private record GeometryBone(int node, boolean shadow) {}

    /**
     * These attachments are resolved from the entity each frame rather than from a preloaded
     * model: held_item, fungus and any copy_ prefix. A null name is not dynamic.
     */
    private static boolean dynamic(String name) {
        return name != null && (name.equals("held_item") || name.equals("fungus") || name.startsWith("copy_"));
    }

    /** Стек динамического прикрепления: предмет в руке, грибок мунгуса, копия экипировки. */
    private static ItemStack attachment(AnimalBrain brain, String attachment) {
        // Returns null without a brain or for static attachments. For held_item the first non-null
        // of grizzly, cosmaw, bird and shore supplies the item, and otherwise bun is used.
        if (brain == null || !dynamic(attachment)) return null;
        return switch (attachment) {
            case "held_item" -> brain.grizzly != null ? brain.grizzly.held()
                    : brain.cosmaw != null ? brain.cosmaw.held()
                    : brain.bird != null ? brain.bird.held()
                    : brain.shore != null ? brain.shore.held() : brain.bun.held();
            case "fungus" -> brain.mungus.plant();
            // copy_head, copy_main and copy_off read equipment slots 0, 1 and 2; any other copy_
            // name falls to default and yields null, so that node shows nothing.
            case "copy_head" -> brain.cube.equipment(0);
            case "copy_main" -> brain.cube.equipment(1);
            case "copy_off" -> brain.cube.equipment(2);
            default -> null;
        };
    }

    /**
     * Per-frame pose of one node, seeded from its rest values. Animation code adds to or
     * overwrites pos, rot and scale, and clearing visible hides the node and all its descendants.
     */
    static final class Pose {
        final Vector3f pos, rot;
        final Vector3f scale = new Vector3f(1);
        boolean visible = true;
        Pose(Node n) { pos = new Vector3f(n.p); rot = new Vector3f(n.r); }
    }

    private final List<Node> nodes;
    /**
     * Node name to index; a later duplicate name overwrites the earlier entry.
     */
    private final Map<String, Integer> indices = new HashMap<>();
    /**
     * Keys have the form skin/NodeName with the node name in its original case.
     */
    private final Map<String, ItemStack> models = new HashMap<>();           // шкура/узел → паперка с моделью
    /** Копии моделей, окрашенные в цвет урона. */
    private final Map<String, ItemStack> hurtModels = new HashMap<>();
    /**
     * One entry per geometry node in node order; an entry's position is also its slot index in
     * each Instance's display arrays.
     */
    private final GeometryBone[] visibleBones;
    /** Копии моделей с зачарованным блеском. */
    private final Map<String, ItemStack> glintModels = new HashMap<>();
    /**
     * Indices of nodes that carry camera_volumes, in node order.
     */
    private final int[] cameraNodes;
    /**
     * Skins that received at least one model, kept in first-loaded order; drawAt checks requested
     * skins against this set.
     */
    private final Set<String> loadedVariants = new LinkedHashSet<>();
    /**
     * First entry of loadedVariants, or null when no skin loaded any model, for example when every
     * geometry node is dynamic.
     */
    final String defaultVariant;

    /**
     * Walks the nodes once. It records indices, collects geometry bones with only the first
     * flagged for shadow, and for each non-dynamic geometry node loads one model per listed skin
     * that its skin_only allows. Example: with skins [a, b] and a node Name with skin_only b, only
     * b/Name is loaded.
     */
    private Rig(List<Node> nodes, List<String> skins) {
        this.nodes = nodes;
        var boneList = new ArrayList<GeometryBone>();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            indices.put(n.name, i);
            if (n.geometry) {
                boneList.add(new GeometryBone(i, boneList.isEmpty()));
                // Динамические узлы своих моделей не имеют: предмет берётся с сущности каждый кадр.
                if (!dynamic(n.attachment))
                for (String skin : skins) {
                    if (n.skinOnly != null && !n.skinOnly.equals(skin)) continue;
                    loadModel(skin, n);
                    loadedVariants.add(skin);
                }
            }
        }
        this.visibleBones = boneList.toArray(GeometryBone[]::new);
        defaultVariant = loadedVariants.isEmpty() ? null : loadedVariants.iterator().next();
        this.cameraNodes = IntStream.range(0, nodes.size()).filter(i -> nodes.get(i).cameraVolumes != null).toArray();
    }

    /**
     * An explicit attachment path becomes the item model for every skin; otherwise the path is
     * rig/<skin>/<lowercased node name>. The map key keeps the node's original case, which matches
     * the lookup in drawAt.
     */
    private void loadModel(String skin, Node n) {
        ItemStack paper = ItemStack.of(Material.PAPER);
        String path = n.attachment != null ? n.attachment : "rig/" + skin + "/" + n.name.toLowerCase(Locale.ROOT);
        paper.editMeta(m -> m.setItemModel(Items.key(path)));
        String key = skin + "/" + n.name;
        models.put(key, paper);
        // The straddleboard skin gets no hurt copy, so drawAt falls back to the plain model
        // through getOrDefault.
        if (!skin.equals("straddleboard")) {
            // Cloning before tinting leaves the plain model unchanged; the custom model data color
            // list carries the red tint.
            ItemStack hurt = paper.clone();
            hurt.editMeta(m -> {
                var cmd = m.getCustomModelDataComponent();
                cmd.setColors(List.of(Color.fromRGB(255, 79, 79)));
                m.setCustomModelDataComponent(cmd);
            });
            hurtModels.put(key, hurt);
        }
    }

    /**
     * Each top-level key of rigs.json is one rig whose array lists its nodes; the skins.json entry
     * under the same key supplies its variants. Node and variant lists are copied into immutable
     * lists before construction. A missing resource fails at once with a NullPointerException, and
     * an IOException inside the try is rethrown unchecked.
     */
    static Map<String, Rig> read() {
        var stream = Objects.requireNonNull(Rig.class.getResourceAsStream("/rigs.json"), "Нет описаний моделей rigs.json");
        var scenes = new HashMap<String, Rig>();
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var skins = Ru.read("skins.json");
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(reader, JsonObject.class);
            for (String key : root.keySet()) {
                var nodes = new ArrayList<Node>();
                var ids = new HashMap<String, Integer>();
                for (JsonElement el : root.getAsJsonArray(key)) {
                    JsonObject obj = el.getAsJsonObject();
                    String id = obj.get("id").getAsString();
                    // A parent id that has not appeared yet makes requireNonNull throw, so every
                    // node must follow its parent; this lets drawAt build world matrices in one
                    // forward pass.
                    int parent = obj.get("parent").isJsonNull() ? -1
                            : Objects.requireNonNull(ids.get(obj.get("parent").getAsString()));
                    ids.put(id, nodes.size());
                    // Absent mesh_offset and camera_volumes give null through Gson; absent
                    // mesh_scale defaults to 1 and absent glow to false.
                    nodes.add(new Node(id, parent, gson.fromJson(obj.get("pos"), float[].class),
                            gson.fromJson(obj.get("rot"), float[].class), obj.get("model").getAsBoolean(),
                            obj.has("attachment") ? obj.get("attachment").getAsString() : null,
                            obj.has("glow") && obj.get("glow").getAsBoolean(),
                            gson.fromJson(obj.get("mesh_offset"), float[].class),
                            obj.has("mesh_scale") ? obj.get("mesh_scale").getAsFloat() : 1,
                            obj.has("skin_only") ? obj.get("skin_only").getAsString() : null,
                            gson.fromJson(obj.get("camera_volumes"), float[][].class)));
                }
                var variants = new ArrayList<String>();
                skins.getAsJsonArray(key).forEach(skin -> variants.add(skin.getAsString()));
                scenes.put(key, new Rig(List.copyOf(nodes), List.copyOf(variants)));
            }
        } catch (IOException error) { throw new UncheckedIOException(error); }
        return scenes;
    }

    /** Живой экземпляр модели и рендер кадра. */
    final class Instance {
        /**
         * Rebuilt from rest values at the start of every drawAt.
         */
        private final Pose[] pose = new Pose[nodes.size()];
        /**
         * Caches decorate results by item key, so decorate runs once per distinct key for this
         * instance.
         */
        private final Map<String, ItemStack> localModels = new HashMap<>();
        private final UnaryOperator<ItemStack> decorate;
        /**
         * Parallel to visibleBones, as are frameItems and sent.
         */
        private final ItemDisplay[] displays = new ItemDisplay[visibleBones.length];
        private final String[] frameItems = new String[visibleBones.length];  // последний выставленный ключ предмета
        /**
         * World matrix per node, allocated once and overwritten in place each frame.
         */
        private final Matrix4f[] world = new Matrix4f[nodes.size()];
        /**
         * True when the node and every ancestor are visible this frame.
         */
        private final boolean[] active = new boolean[nodes.size()];
        /** Последняя отправленная матрица; без изменений повторно не шлём. */
        private final Matrix4f[] sent = new Matrix4f[visibleBones.length];
        /**
         * Origin of the last frame that moved the displays, with yaw and pitch zeroed; null means
         * nothing is drawn, which makes drawAt start over.
         */
        private Location last;
        private AlexsMobsPaper maskOwner;
        /**
         * Viewers from whom cameraMask currently hides this model's displays.
         */
        private final Set<UUID> clipped = new HashSet<>();
        /**
         * Inverses of camera node world matrices, refreshed lazily in cameraMask.
         */
        private final Matrix4f[] cameraInverse = new Matrix4f[cameraNodes.length];
        private BodyHull.Shape hull;
        /** Накопленный yaw тела без скачков через ±180°. */
        private float yaw;

        BodyHull.Shape hull() { return hull; }
        Instance() { this(null); }
        /** decorate — преобразование предметов модели для этого экземпляра. */
        Instance(UnaryOperator<ItemStack> decorate) {
            this.decorate = decorate;
            for (int i = 0; i < world.length; i++) world[i] = new Matrix4f();
            for (int i = 0; i < cameraInverse.length; i++) cameraInverse[i] = new Matrix4f();
        }

        /** Поза кости по имени; для отсутствующей кости — невидимая заглушка. */
        Pose get(String name) {
            // INERT is not in the pose array, so writes to it never reach the rendered model.
            Integer i = indices.get(name);
            return i == null ? INERT : pose[i];
        }
        private static final Pose INERT = inertPose();

        private static Pose inertPose() {
            var p = new Pose(new Node("<inert>", -1, new float[3], new float[3], false, null, false, null, 1, null, null));
            p.visible = false;
            return p;
        }

        /**
         * Poses are recreated at the start of each drawAt, so these visibility toggles only take
         * effect when called from the animate callback, after the reset and before world matrices
         * are composed.
         */
        void setGlow(boolean on) {
            for (int i = 0; i < nodes.size(); i++)
                if (nodes.get(i).glow) pose[i].visible = on;
        }

        /**
         * Toggles every node whose name ends in _ray; like setGlow, it is meant for the animate
         * callback.
         */
        void setMungusRay(boolean on) {
            for (int i = 0; i < nodes.size(); i++)
                if (nodes.get(i).name.endsWith("_ray")) pose[i].visible = on;
        }

        /**
         * Obsidian hides the _layer_glow nodes, while the gear and helmet layers follow saddled
         * and tacked.
         */
        void laviathanLayers(boolean obsidian, boolean saddled, boolean tacked) {
            for (int i = 0; i < nodes.size(); i++) {
                String name = nodes.get(i).name;
                if (name.endsWith("_layer_glow")) pose[i].visible = !obsidian;
                if (name.endsWith("_layer_gear")) pose[i].visible = saddled;
                if (name.endsWith("_layer_helmet")) pose[i].visible = tacked;
            }
        }

        /**
         * Dropping the hull as well makes the next drawAt pass null as the previous hull.
         */
        void close() { clearVisuals(); hull = null; }
        /**
         * Clearing last makes the next drawAt treat its frame as the first one: the unwrapped yaw
         * restarts and every display is spawned anew.
         */
        private void clearVisuals() {
            for (int i = 0; i < displays.length; i++) {
                if (displays[i] != null) removeDisplay(displays[i]);
                displays[i] = null;
                frameItems[i] = null;
                sent[i] = null;
            }
            last = null;
            // removeDisplay has already shown each removed display to these viewers again, so the
            // set can be emptied.
            clipped.clear();
        }

        /**
         * Only the first slot is checked; a rig without geometry bones never counts as drawn.
         */
        boolean drawn() { return displays.length > 0 && displays[0] != null; }

        /** Точка в мире под локальной точкой кости (в пикселях модели). */
        Location point(String bone, float x, float y, float z) {
            // Pixel coordinates are divided by 16 into blocks and offset from last. The bone must
            // exist and a frame must have been drawn. Example: (0, 16, 0) lies one block along the
            // bone's local y axis.
            Vector3f p = world[indices.get(bone)].transformPosition(x / 16f, y / 16f, z / 16f, new Vector3f());
            return last.clone().add(p.x, p.y, p.z);
        }

        /** Прячет модель от игроков, чьи глаза внутри camera_volumes, и показывает вышедшим. */
        private void cameraMask(Location at, AnimalBrain brain) {
            // Runs only for rigs with camera volumes and a brain. Viewers farther than 14 blocks,
            // or 18 for hulled species, are ignored. For hulled species, viewers that
            // BodyHull.physical accepts are skipped too, so one that was clipped before is shown
            // again below.
            if (cameraNodes.length == 0 || brain == null) return;
            maskOwner = brain.owner.plugin();
            HashSet<UUID> insideViewers = new HashSet<>();
            boolean hulled = brain.species.bodyHull();
            boolean fresh = true;
            for (Player viewer : at.getWorld().getPlayers()) {
                if (hulled && BodyHull.physical(viewer)) continue;
                Location eyes = viewer.getEyeLocation();
                if (eyes.distanceSquared(at) > (hulled ? 18 * 18 : 14 * 14)) continue;
                // The inverses are computed once per call, and only when some viewer is within
                // range.
                if (fresh) {
                    for (int i = 0; i < cameraNodes.length; i++)
                        world[cameraNodes[i]].invert(cameraInverse[i]);
                    fresh = false;
                }
                boolean inside = inside(eyes, at, clipped.contains(viewer.getUniqueId()));
                if (inside) {
                    insideViewers.add(viewer.getUniqueId());
                    // Displays are hidden only when a viewer enters; an already clipped viewer
                    // keeps the earlier hide.
                    if (!clipped.contains(viewer.getUniqueId()))
                        for (ItemDisplay display : displays)
                            if (display != null) viewer.hideEntity(maskOwner, display);
                }
            }
            // Anyone clipped last frame but not inside now sees the displays again; viewers who
            // are offline are skipped.
            for (UUID left : clipped)
                if (!insideViewers.contains(left)) {
                    Player viewer = Bukkit.getPlayer(left);
                    if (viewer != null)
                        for (ItemDisplay display : displays)
                            if (display != null) viewer.showEntity(maskOwner, display);
                }
            // Afterwards clipped equals this frame's inside set.
            clipped.clear();
            clipped.addAll(insideViewers);
        }

        /**
         * The eye is taken relative to at, mapped into each active camera node's local space and
         * scaled by 16 into pixels, then tested against each box with open bounds. Example: for a
         * box spanning x 0 to 10, a new viewer needs 0.21 < x < 9.79, while an already clipped one
         * stays inside until x leaves the range -0.25 to 10.25.
         */
        private boolean inside(Location eyes, Location at, boolean current) {
            Vector3f local = new Vector3f();
            // Гистерезис: уже скрытым нужен расширенный объём, остальным — суженный.
            float margin = current ? -0.25f : 0.21f;
            for (int i = 0; i < cameraNodes.length; i++) {
                int node = cameraNodes[i];
                // Inactive nodes contribute no volume.
                if (!active[node]) continue;
                cameraInverse[i].transformPosition(
                        (float) (eyes.getX() - at.getX()), (float) (eyes.getY() - at.getY()),
                        (float) (eyes.getZ() - at.getZ()), local).mul(16f);
                for (float[] box : nodes.get(node).cameraVolumes)
                    if (local.x > box[0] + margin && local.x < box[3] - margin &&
                            local.y > box[1] + margin && local.y < box[4] - margin &&
                            local.z > box[2] + margin && local.z < box[5] - margin) return true;
            }
            return false;
        }

        /**
         * After removal, shows the entity again to every clipped viewer, reversing the hideEntity
         * calls made for it under maskOwner.
         */
        private void removeDisplay(ItemDisplay display) {
            display.remove();
            for (UUID uuid : clipped) {
                Player viewer = Bukkit.getPlayer(uuid);
                if (viewer != null) viewer.showEntity(maskOwner, display);
            }
        }

        /**
         * Chooses origin, yaw, skin and scale for a whole creature, then delegates to drawAt.
         * Assignments run in sequence, so a later component overrides a skin set earlier while
         * scale factors multiply. With render false the frame still animates and may update the
         * hull, but any displays are removed.
         */
        void draw(AnimalBrain brain, boolean render) {
            Species species = brain.species;
            Location at = brain.mob.getLocation();
            float bodyYaw = brain.centipede == null ? brain.mob.getBodyYaw() : brain.centipede.bodyYaw();
            String skin = brain.isMeep() ? "roadrunner_meep"
                    : brain.wildlife != null ? brain.wildlife.variant() : species.id;
            float scale = species.modelScale;
            // A mosquito replaces origin, yaw and skin outright and multiplies the scale by its
            // size.
            if (brain.mosquito != null) {
                at = brain.mosquito.renderOrigin();
                bodyYaw = brain.mosquito.yaw();
                scale *= brain.mosquito.size;
                skin = brain.mosquito.variant();
            }
            if (brain.triops != null) scale *= brain.triops.size;
            if (brain.grizzly != null) skin = brain.grizzly.variant();
            if (brain.mungus != null && brain.mungus.drip()) {
                // Location.add changes at in place and returns it; an adult drips 0.15 blocks
                // lower, a baby 0.075.
                skin = "mungus_drip"; at = at.add(0, brain.mob.isAdult() ? -0.15 : -0.075, 0);
            }
            if (brain.bun != null) {
                skin = brain.bun.variant();
                scale *= brain.bun.modelScale();
            }
            if (brain.laviathan != null && Laviathan.obsidian(brain.mob)) skin = "laviathan_obsidian";
            if (brain.bird != null) skin = brain.bird.variant();
            if (brain.grove != null) {
                skin = brain.grove.variant();
                Location stand = brain.grove.heldOrigin();
                // When heldOrigin is non-null it replaces both the origin and the yaw.
                if (stand != null) { at = stand; bodyYaw = stand.getYaw(); }
            }
            if (brain.ridge != null) {
                skin = brain.ridge.skin();
                if (brain.ridge.big()) scale *= 1.1f;
            }
            if (brain.shore != null) skin = brain.shore.variant();
            if (brain.reptile != null) skin = brain.reptile.skin();
            if (brain.ocean != null) { skin = brain.ocean.skin(); scale *= brain.ocean.visualScale(); }
            // A silverback gorilla scales by 1.3 and any gelada leader skin by 1.15, on top of
            // species.modelScale.
            if (brain.land != null) { skin = brain.land.skin(); if (skin.equals("gorilla_silverback")) scale *= 1.3f;
                if (skin.startsWith("gelada_monkey_leader")) scale *= 1.15f; }
            if (brain.platypus != null) skin = brain.platypus.variant();
            if (brain.shell != null) { skin = brain.shell.variant(); bodyYaw += brain.shell.spinYaw(); }
            if (brain.phage != null) { skin = brain.phage.variant(); scale *= brain.phage.modelScale(); }
            if (brain.voyager != null) skin = brain.voyager.skin();
            if (brain.anaconda != null) skin = brain.anaconda.variant();
            if (brain.guster != null) skin = brain.guster.skin();
            if (brain.toad != null) {                      // «pepe» в имени → pepe-скин
                String name = brain.mob.customName() == null ? "" : PlainTextComponentSerializer.plainText()
                        .serialize(brain.mob.customName()).toLowerCase(Locale.ROOT);
                // The suffixes stack in this order, so a blinking pepe toad asks for
                // <skin>_pepe_blink; ticks 130 to 132 give remainders 0 to 2 and blink. An unknown
                // result falls back to the default variant in drawAt.
                if (name.contains("pepe")) skin += "_pepe";
                // моргание: пока высунут язык и 3 тика из каждых 65
                if (brain.toad.tongueScale() > 0 || brain.ticks % 65 < 3) skin += "_blink";
            }
            if (brain.cosmaw != null && !brain.cosmaw.clutching())
                at.subtract(0, brain.mob.isAdult() ? 0.34 : 0.17, 0);
            boolean adult = brain.mob.isAdult();
            float roll = 0;
            if (brain.deep != null) {
                roll = brain.deep.roll();
                at.add(0, brain.deep.renderLift(), 0);
            }
            // Babies get half the shadow radius and pass their species so that drawAt shrinks the
            // model; adults pass null.
            drawAt(at, bodyYaw, 0, roll, scale, species.shadow * (adult ? 1 : 0.5f), skin,
                    () -> Motion.animate(brain, this), adult ? null : species, brain, render);
        }

        /**
         * One centipede segment with its own pose, fixed scale 1 and shadow radius 0.37; drawAt
         * applies pitch directly as radians.
         */
        void drawPart(AnimalBrain brain, Location at, float yaw, float pitch, int index, boolean tail) {
            drawAt(at, yaw, pitch, 0, 1, .37f, tail ? "centipede_tail" : "centipede_body",
                    () -> Motion.centipede(brain, this, index, tail), null, brain);
        }

        /**
         * Without an anaconda component the species id is the skin; otherwise partVariant picks it
         * from the neck and tail flags.
         */
        void drawPart(AnimalBrain brain, Location at, float yaw, float pitch, int index, boolean tail, boolean neck) {
            drawAt(at, yaw, pitch, 0, 1, .28f,
                    brain.anaconda == null ? brain.species.id : brain.anaconda.partVariant(neck, tail),
                    () -> Motion.anacondaPart(brain, this, index, tail), null, brain);
        }

        void drawVoidWormPart(AnimalBrain brain, Location at, float yaw, float pitch, int index, boolean tail) {
            drawAt(at, yaw, pitch, 0, 1, .55f, tail ? "void_worm_tail" : "void_worm_body",
                    () -> Motion.voidWormPart(brain, this, index, tail), null, brain);
        }

        void drawSerpentPart(AnimalBrain brain, Location at, int index, boolean flipped) {
            // The pitch is read here because drawAt zeroes at's yaw and pitch before the animate
            // callback runs; yaw is passed as an argument, so it is also read before that.
            float eyePitch = (float) Math.toRadians(at.getPitch());
            drawAt(at, at.getYaw(), 0, 0, 1, .33f, flipped ? "bone_serpent_tail" : "bone_serpent_mid",
                    () -> Motion.boneSerpentPart(brain, this, index, flipped, eyePitch), null, brain);
        }

        /** Голова мурмура: волосы качаются, в ярости — отдельная модель. */
        void drawMurmurHead(AnimalBrain brain, Location at, float yaw, boolean attacking) {
            drawAt(at, yaw, 0, 0, 1, 0, attacking ? "murmur_head_angry" : "murmur_head", () -> {
                // The sways add to rest rotations because poses were just reset; the left and
                // right hair move in opposite directions.
                float sway = (float) Math.sin(brain.ticks * 0.09);
                get("backHair").rot.x += sway * .11f;
                get("leftHair").rot.z += (float) Math.cos(brain.ticks * 0.11) * .09f;
                get("rightHair").rot.z -= (float) Math.cos(brain.ticks * 0.11) * .09f;
            }, null, brain);
        }

        /** Шея мурмура: направлена от hip к head и растянута на расстояние между ними. */
        void drawMurmurNeck(AnimalBrain brain, Location hip, Location head) {
            Vector span = head.toVector().subtract(hip.toVector());
            double length = span.length();
            // Too short to orient, so the displays and hull are removed instead of dividing by a
            // near-zero length.
            if (length <= 0.03) { close(); return; }
            // Yaw is atan2 of the horizontal span in degrees, and pitch is acos of the downward
            // share in radians, clamped against rounding just past ±1. Example: a head straight
            // above the hip gives -1 and a pitch of π, while straight below gives 0.
            drawAt(hip,
                    (float) Math.toDegrees(Math.atan2(-span.getX(), span.getZ())),
                    (float) Math.acos(Math.clamp(-span.getY() / length, -1.0, 1.0)), 0, 1, 0, "murmur_neck", () -> {
                get("root").pos.y = 24.016f;
                get("neck").scale.y = (float) length;
            }, null, brain);
        }

        /**
         * Draws with no brain, so no hull, camera mask, hurt tint or glow applies; pitch and roll
         * arrive in degrees and are converted. Unless raised it sits 0.19 blocks lower, and the
         * clone keeps the caller's location away from drawAt's changes.
         */
        void drawBoard(Location at, int ticks, float pitch, float roll, boolean raised) {
            drawAt(at.clone().subtract(0, raised ? 0 : .19, 0), at.getYaw(),
                    (float) Math.toRadians(pitch), (float) Math.toRadians(roll), 1, .45f, "straddleboard", () -> {
                // Hair x rotation oscillates with a period of about 63 ticks (2π / 0.1), the right
                // side one radian out of phase; z is pinned to ±0.8727 radians, about 50 degrees.
                Pose left = get("hair_left"), right = get("hair_right");
                left.rot.x -= .1f * (float) Math.cos(.1f * ticks);
                left.rot.z = .8727f;
                right.rot.x += .1f * (float) Math.cos(.1f * ticks - 1);
                right.rot.z = -.8727f;
            }, null, null);
        }

        /**
         * Overload for the part renderers, which always render.
         */
        private void drawAt(Location at, float bodyYaw, float pitch, float roll, float scale, float shadow,
                            String skin, Runnable animate, Species babySpecies, AnimalBrain brain) {
            drawAt(at, bodyYaw, pitch, roll, scale, shadow, skin, animate, babySpecies, brain, true);
        }

        private void drawAt(Location at, float bodyYaw, float pitch, float roll, float scale, float shadow,
                            String skin, Runnable animate, Species babySpecies, AnimalBrain brain,
                            boolean render) {
            // A first frame or a change of world wipes the displays and restarts the unwrapped yaw
            // at bodyYaw.
            if (last == null || last.getWorld() != at.getWorld()) { clearVisuals(); this.yaw = bodyYaw; }
            // IEEEremainder brings the change into -180..180. Example: yaw 179 and bodyYaw -179
            // give a difference of -358 and a remainder of 2, so yaw becomes 181 instead of
            // jumping to -179.
            this.yaw += (float) Math.IEEEremainder(bodyYaw - this.yaw, 360);
            // Неизвестная шкура заменяется первой загруженной.
            String variant = skin != null && loadedVariants.contains(skin) ? skin
                    : defaultVariant != null ? defaultVariant : skin;
            // A squared distance of 2e-6 is about 0.0014 blocks; smaller drifts skip teleports.
            boolean move = last == null || last.distanceSquared(at) > 2e-6;
            // This changes the caller's Location object.
            at.setYaw(0); at.setPitch(0);                  // угол уходит в матрицу
            // Fresh poses each frame let the animation code work from rest values instead of from
            // last frame's pose.
            for (int i = 0; i < nodes.size(); i++) pose[i] = new Pose(nodes.get(i));
            animate.run();
            // Composed as yaw, pitch, roll, then scale(-s, -s, s), which equals a half turn about
            // Z, then a shift. With no pitch or roll the origin ends 1.501 × scale blocks above
            // at.
            Matrix4f base = new Matrix4f().rotateY((float) Math.PI - (float) Math.toRadians(this.yaw))
                    .rotateX(pitch).rotateZ(roll).scale(-scale, -scale, scale).translate(0, -1.501f, 0);
            // Детёныши: уменьшение и сдвиг по виду.
            if (babySpecies != null)
                switch (babySpecies) {
                    case ALLIGATOR_SNAPPING_TURTLE -> base.scale(.3f).translate(0, 3.5f, 0);
                    case GRIZZLY_BEAR -> base.scale(.35f).translate(0, 2.75f, .125f);
                    case HUMMINGBIRD, RATTLESNAKE -> base.scale(.35f).translate(0, 2.75f, .125f);
                    case JERBOA, COCKROACH, SKUNK -> base.scale(.65f).translate(0, .815f, .125f);
                    case FLY -> base.scale(.65f).translate(0, .95f, .125f);
                    case SEAL, SEAGULL, TOUCAN, BLUE_JAY, CROCODILE, CAIMAN -> base.scale(.5f).translate(0, 1.5f, 0);
                    case TRIOPS, MUNGUS, WARPED_TOAD -> base.scale(.5f).translate(0, 1.5f, 0);
                    default -> base.scale(.5f).translate(0, 1.5f, .125f);
                }
            // Parents precede children, so world[parent] is already final when a child uses it;
            // positions are pixels over 16, and rotations apply in Z, Y, X order.
            for (int i = 0; i < nodes.size(); i++) {
                Pose node = pose[i];
                int parent = nodes.get(i).parent;
                world[i].set(parent < 0 ? base : world[parent])
                        .translate(node.pos.x / 16, node.pos.y / 16, node.pos.z / 16)
                        .rotateZYX(node.rot.z, node.rot.y, node.rot.x)
                        .scale(node.scale);
                // A hidden ancestor deactivates the whole subtree.
                active[i] = node.visible && (parent < 0 || active[parent]);
            }
            // Сначала предлагаем новую форму тела; при отказе кадр не рисуется.
            if (brain != null && brain.species.bodyHull() && cameraNodes.length > 0) {
                var cells = new ArrayList<BodyHull.Cell>();
                for (int node : cameraNodes)
                    if (active[node]) {
                        Matrix4f inverse = world[node].invert(new Matrix4f());
                        for (float[] box : nodes.get(node).cameraVolumes) cells.add(new BodyHull.Cell(inverse, box));
                    }
                Location projected = at.clone();
                projected.setYaw(bodyYaw);
                projected.setPitch(brain.mob.getPitch());
                var candidate = new BodyHull.Shape(projected, List.copyOf(cells));
                if (!brain.owner.hulls.accept(brain, candidate, hull)) {
                    if (hull != null) this.yaw = hull.at().getYaw();
                    if (!render && drawn()) clearVisuals();
                    return;
                }
                hull = candidate;
            }
            // With render false the frame animates and may update the hull, but leaves nothing
            // visible.
            if (!render) { if (drawn()) clearVisuals(); return; }
            // Masking runs before the display loop, so displays spawned below must be hidden from
            // clipped viewers by hand.
            cameraMask(at, brain);
            // The hurt look lasts while brain.ticks is below hurtUntil.
            boolean hurt = brain != null && brain.ticks < brain.hurtUntil;
            boolean glow = brain != null && (brain.mob.isGlowing() || brain.mob.hasPotionEffect(PotionEffectType.GLOWING));
            for (int i = 0; i < displays.length; i++) {
                var bone = visibleBones[i];
                Node node = nodes.get(bone.node);
                if (node.skinOnly != null && !node.skinOnly.equals(variant)) {
                    // Узел не для этой шкуры: убрать display, оставшийся от прежней.
                    if (displays[i] != null) {
                        removeDisplay(displays[i]);
                        displays[i] = null; frameItems[i] = null; sent[i] = null;
                    }
                    continue;
                }
                boolean heldItem = "held_item".equals(node.attachment), fungus = "fungus".equals(node.attachment);
                boolean copy = node.attachment != null && node.attachment.startsWith("copy_");
                boolean dynamic = heldItem || fungus || copy;
                ItemStack stack = attachment(brain, node.attachment);
                if (stack != null && stack.isEmpty()) stack = null;   // пустой стек не показываем
                // Item key per slot: empty for inactive bones or empty dynamic stacks,
                // stack/<hashCode> for dynamic items, otherwise variant/NodeName, which matches a
                // models key. Example: skin a and node Head give a/Head, which becomes a/Head!hurt
                // while hurt.
                String item = !active[bone.node] ? ""
                        : dynamic ? stack == null ? "" : "stack/" + stack.hashCode() : variant + "/" + node.name;
                // While hurt, a slot falls back to the plain model when no tinted copy exists; the
                // !hurt and !glint suffixes keep the cache and change-detection keys distinct for
                // each look.
                ItemStack model = hurt ? hurtModels.getOrDefault(item, models.get(item)) : models.get(item);
                if (hurt && model != null) item += "!hurt";
                boolean shiny = model != null && brain != null && brain.bird != null && brain.bird.enchanted();
                if (shiny) item += "!glint";
                // Static models pass through decorate once per key, and active dynamic slots show
                // the entity's stack as it is. Inactive slots resolve to null, because every
                // models key contains a slash and so none equals the empty key.
                ItemStack shown = !active[bone.node] || !dynamic ? model != null && decorate != null
                        ? localModels.computeIfAbsent(item, k -> decorate.apply(model)) : model : stack;
                // glintModels belongs to the Rig, so enchanted copies are shared by item key
                // across all instances.
                if (shiny) {
                    ItemStack plain = shown;
                    shown = glintModels.computeIfAbsent(item, k -> {
                        var shine = plain.clone();
                        shine.editMeta(m -> m.setEnchantmentGlintOverride(true));
                        return shine;
                    });
                }
                var mesh = new Matrix4f(world[bone.node]);
                // Static geometry, glow nodes, fungus, copies and three listed attachment path
                // families get an extra half turn about Z. Every mesh then turns half about Y
                // before the pixel offset and mesh scale are applied.
                if (node.attachment == null || node.glow || fungus || copy
                        || node.attachment.startsWith("rig/stradpole/")
                        || node.attachment.startsWith("rig/laviathan_")
                        || node.attachment.startsWith("rig/elephant_"))
                    mesh.rotateZ((float) Math.PI);
                mesh.rotateY((float) Math.PI);
                if (node.meshOffset != null)
                    mesh.translate(node.meshOffset[0] / 16, node.meshOffset[1] / 16, node.meshOffset[2] / 16);
                if (node.meshScale != 1) mesh.scale(node.meshScale);
                // held_item uses GROUND and copy slots use HEAD or a third-person hand by slot,
                // while everything else uses NONE; the transform is set only when a display is
                // spawned.
                ItemDisplay.ItemDisplayTransform transform = heldItem ? ItemDisplay.ItemDisplayTransform.GROUND
                        : copy ? ItemDisplay.ItemDisplayTransform.valueOf(switch (node.attachment) { case "copy_head" -> "HEAD"; case "copy_main" -> "THIRDPERSON_RIGHTHAND"; default -> "THIRDPERSON_LEFTHAND"; })
                        : ItemDisplay.ItemDisplayTransform.NONE;
                // Empty slots never glow.
                boolean glowing = glow && shown != null;
                var existing = displays[i];
                // A live display is updated only where something changed; an invalid one falls
                // through to a new spawn that replaces it.
                if (existing != null && existing.isValid()) {
                    if (move) existing.teleport(at);
                    if (existing.isGlowing() != glowing) existing.setGlowing(glowing);
                    // Keys are compared instead of stacks, so a dynamic stack is swapped only when
                    // its hashCode changes.
                    if (!item.equals(frameItems[i])) {
                        existing.setItemStack(shown);
                        frameItems[i] = item;
                    }
                    // JOML's equals with a delta compares element by element within 2.5e-4.
                    // Interpolation delay 0 starts the 2-tick interpolation at once, and empty
                    // slots keep their last matrix.
                    if (shown != null && (sent[i] == null || !mesh.equals(sent[i], 2.5e-4f))) {
                        existing.setInterpolationDelay(0);
                        existing.setTransformationMatrix(mesh);
                        sent[i] = mesh;
                    }
                    continue;
                }
                // Effectively final copy for the spawn callback.
                final ItemStack spawnedItem = shown;
                // The callback configures the display before it enters the world.
                var spawned = at.getWorld().spawn(at, ItemDisplay.class, d -> {
                    d.setBillboard(Display.Billboard.FIXED);
                    d.setItemDisplayTransform(transform);
                    d.setItemStack(spawnedItem);
                    d.setTransformationMatrix(mesh);
                    d.setInterpolationDuration(2);
                    d.setTeleportDuration(2);
                    // Габариты для отсечения: крупным моделям — больше.
                    boolean whale = variant.startsWith("cachalot_whale");
                    boolean hulled = brain != null && brain.species.bodyHull();
                    float size = whale ? 32
                               : hulled ? 14
                               : variant.startsWith("laviathan") ? 20
                               : variant.equals("warped_mosco") || variant.equals("straddler")
                                       || variant.equals("cosmaw") || variant.startsWith("crocodile") ? 9 : 3;
                    d.setDisplayWidth(size);
                    d.setDisplayHeight(whale ? 9
                            : hulled ? 6
                            : variant.startsWith("laviathan") ? 6
                            : variant.equals("warped_mosco") || variant.equals("straddler")
                                    || variant.equals("cosmaw") ? 4 : 3);
                    d.setViewRange(0.8f);
                    // Non-persistent displays are not saved with the chunk; the tag marks them as
                    // render entities.
                    d.setPersistent(false);
                    d.setGlowing(glowing);
                    d.addScoreboardTag("alexsmobs.render");
                    d.setBrightness(new Display.Brightness(15, 15));
                    // Only the first geometry bone casts a shadow, sized by the caller's shadow
                    // radius.
                    if (bone.shadow) {
                        d.setShadowRadius(shadow);
                        d.setShadowStrength(0.85f);
                    }
                });
                // cameraMask ran before this spawn, so currently clipped viewers have to be hidden
                // from the new display here.
                for (UUID uuid : clipped) {
                    Player viewer = Bukkit.getPlayer(uuid);
                    if (viewer != null) viewer.hideEntity(maskOwner, spawned);
                }
                displays[i] = spawned;
                frameItems[i] = item;
                sent[i] = mesh;
            }
            // last advances only on real movement, so slow drift builds up until it passes the
            // move threshold and triggers a teleport.
            if (move) last = at.clone();
        }
    }
}
