/*
 * Computes per-tick pose offsets for many mob models. animate picks a routine from the brain's
 * species, and each routine reads timers, blend weights and head angles from the AnimalBrain, then
 * changes the rotation, position, scale and visibility of named poses on a Rig.Instance. Most
 * motion comes from two helpers: wave, a cosine on one rotation axis, and bob, a vertical sine.
 * Either can be driven by the tick count for idle motion or by limb phase and amplitude for gait.
 * Several species first play keyframe clips loaded from JSON resources when the class initialises,
 * and applyClip blends these in before the procedural layers are added. Most changes use += or
 * add, so the result builds on whatever each pose holds on entry; the few plain assignments
 * replace that value outright.
 */
package io.github.caldano.alexsmobs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.util.Vector;

/**
 * Holds only static state: the clip tables read once at class initialisation and used unchanged
 * afterwards. The private constructor blocks instantiation.
 */
final class Motion {
    /**
     * Offsets for one bone as read from JSON: pos and rot are each indexed 0..2 as x, y, z by mix,
     * so each array needs at least three entries.
     */
    private record Delta(float[] pos, float[] rot) {}
    /**
     * One clip step. ticks is this step's own length, not an absolute time; applyClip subtracts
     * each step's ticks in turn to find the active one. bones maps pose names to the offsets
     * reached at the end of the step.
     */
    private record Keyframe(int ticks, Map<String, Delta> bones) {}

    /**
     * Runs from the static field initialisers, so any exception thrown here fails class
     * initialisation and surfaces as ExceptionInInitializerError the first time Motion is used.
     */
    private static Map<String, List<Keyframe>> readClips(String fileName) {
        // The resource path is absolute on the classpath, for example "/gazelle_clips.json". A
        // missing file gives a null stream, which requireNonNull turns into a
        // NullPointerException. The reader decodes UTF-8 and is closed by try-with-resources.
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(Motion.class.getResourceAsStream("/" + fileName + "_clips.json")), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map from
            // clip name to an ordered list of Keyframe records.
            return new Gson().fromJson(reader, new TypeToken<Map<String, List<Keyframe>>>() {
            }.getType());
        } catch (IOException e) {
            // Wraps read or close failures as an unchecked exception, because a static initialiser
            // cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each table maps clip names to keyframe lists. Callers look clips up by names that come from
     * the brain's state objects.
     */
    private static final Map<String, List<Keyframe>> GAZELLE = readClips("gazelle");
    private static final Map<String, List<Keyframe>> RATTLESNAKE = readClips("rattlesnake");
    private static final Map<String, List<Keyframe>> GRIZZLY = readClips("grizzlybear");

    /**
     * The warpedmosco, skelewag, shoebill and bunfungus files are each read once here and shared
     * by every call.
     */
    private static final Map<String, List<Keyframe>> MOSCO = readClips("warpedmosco");
    private static final Map<String, List<Keyframe>> SKELEWAG = readClips("skelewag");
    private static final Map<String, List<Keyframe>> SHOEBILL = readClips("shoebill");
    private static final Map<String, List<Keyframe>> BUN = readClips("bunfungus");
    /**
     * Only the "launch" entry of the straddler file is kept. If that key is absent, get returns
     * null and LAUNCH is null.
     */
    private static final List<Keyframe> LAUNCH = readClips("straddler").get("launch");

    private Motion() {}

    /**
     * Keeps degree literals readable at the call sites. For example, rad(90) is about 1.5708.
     */
    private static float rad(double degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * sin and cos work in float so the long pose expressions avoid casts. Values pass through Math
     * and are narrowed.
     */
    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    private static float cos(float value) {
        return (float) Math.cos(value);
    }

    // Adds a cosine oscillation to one rotation axis of the pose.
    private static void wave(Rig.Pose pose, char axis, float speed, float size, boolean mirrored, float offset, float center, float time, float amount) {
        // Computes (cos(time*speed + offset)*size + center)*amount and negates it when mirrored.
        // For example, time 0, offset 0, size .5, center 0, amount 1 gives .5, or -.5 when
        // mirrored. amount 0 adds nothing, which is how callers fade a layer out. center shifts
        // the resting angle before amount scales everything.
        float value = (cos(time * speed + offset) * size + center) * amount * (mirrored ? -1.0F : 1.0F);
        switch (axis) {
            case 'x' -> pose.rot.x += value;
            case 'y' -> pose.rot.y += value;
            case 'z' -> pose.rot.z += value;
            // Callers pass only 'x', 'y' or 'z' literals or choose between them with a ternary;
            // any other char fails fast instead of doing nothing.
            default -> throw new IllegalArgumentException("axis");
        }
    }

    // Moves the pose up and down; negativeOnly keeps the motion below the rest position.
    private static void bob(Rig.Pose pose, float speed, float size, boolean negativeOnly, float time, float amount) {
        // Both branches stay at or below the rest height. With size 2 and amount 1, negativeOnly
        // gives 0 to -2 (the absolute value folds the sine into a bounce). The other branch gives
        // sin*2 - 2, which runs from 0 to -4 as a smooth sine shifted down by one size.
        float vertical = sin(time * speed) * size * amount;
        pose.pos.y += negativeOnly ? -Math.abs(vertical) : vertical - size * amount;
    }

    /**
     * This is the single entry point for whole-mob animation. Species missing from the switch fall
     * to default and get no change. Segment routines such as boneSerpentPart, anacondaPart and
     * voidWormPart are called from elsewhere with their own index.
     */
    static void animate(AnimalBrain brain, Rig.Instance visual) {
        switch (brain.species) {
            case ROADRUNNER -> road(brain, visual);
            case GAZELLE -> gazelle(brain, visual);
            case RATTLESNAKE -> snake(brain, visual);
            case JERBOA -> jerboa(brain, visual);
            case FLY -> fly(brain, visual);
            case RAIN_FROG -> frog(brain, visual);
            case COCKROACH -> roach(brain, visual);
            // A segment of -1 selects the head branch of centipede; body and tail segments are
            // animated through direct calls with indexes of 0 and above.
            case CENTIPEDE_HEAD -> centipede(brain, visual, -1, false);
            case CRIMSON_MOSQUITO -> mosquito(brain, visual);
            case TRIOPS -> triops(brain, visual);
            case SKUNK -> skunk(brain, visual);
            case GRIZZLY_BEAR -> grizzly(brain, visual);
            case MUNGUS -> mungus(brain, visual);
            case MIMICUBE -> mimicube(brain, visual);
            case BUNFUNGUS -> bunfungus(brain, visual);
            case WARPED_MOSCO -> mosco(brain, visual);
            case STRADDLER -> straddler(brain, visual);
            case STRADPOLE -> stradpole(brain, visual);
            case BONE_SERPENT -> boneSerpent(brain, visual);
            case LAVIATHAN -> laviathan(brain, visual);
            case COSMIC_COD -> cod(brain, visual);
            case COSMAW -> cosmaw(brain, visual);
            case ENDERIOPHAGE -> phage(brain, visual);
            // ENDERGRADE and SPECTRE share voyager, which branches on species inside.
            case ENDERGRADE, SPECTRE -> voyager(brain, visual);
            case WARPED_TOAD -> toad(brain, visual);
            case SOUL_VULTURE -> vulture(brain, visual);
            case SHOEBILL -> shoebill(brain, visual);
            case PLATYPUS -> platypus(brain, visual);
            // Several routines serve more than one species and switch again on brain.species to
            // pick part names and amounts.
            case ALLIGATOR_SNAPPING_TURTLE, TERRAPIN -> turtle(brain, visual);
            case HUMMINGBIRD, TOUCAN, BLUE_JAY -> canopy(brain, visual);
            case SEAL, SEAGULL, SKELEWAG -> shore(brain, visual);
            // terrestrial throws for species outside its own switch, so this case list and the
            // cases in terrestrial must match.
            case TIGER, SNOW_LEOPARD, TASMANIAN_DEVIL, MANED_WOLF, GORILLA, RHINOCEROS, KANGAROO, GELADA_MONKEY -> terrestrial(brain, visual);
            case FRILLED_SHARK, HAMMERHEAD_SHARK, ORCA, CACHALOT_WHALE, GIANT_SQUID, MANTIS_SHRIMP, MIMIC_OCTOPUS, MUDSKIPPER, DEVILS_HOLE_PUPFISH -> ocean(brain, visual);
            case CROCODILE, CAIMAN -> crocodilian(brain, visual);
            case BALD_EAGLE, POTOO, CROW, CAPUCHIN_MONKEY, SUGAR_GLIDER -> grove(brain, visual);
            case ELEPHANT, TUSKLIN, KOMODO_DRAGON, FROSTSTALKER, ROCKY_ROLLER -> ridge(brain, visual);
            case DROPBEAR, MURMUR, SKREECHER, UNDERMINER -> deep(brain, visual);
            case BANANA_SLUG, BISON, MOOSE, RACCOON, EMU, LOBSTER, BLOBFISH, FLYING_FISH, COMB_JELLY, CATFISH -> basicFauna(brain, visual);
            case SEA_BEAR -> seaBear(brain, visual);
            case ANTEATER -> anteater(brain, visual);
            case ANACONDA -> anaconda(brain, visual);
            case TARANTULA_HAWK -> tarantulaHawk(brain, visual);
            case SUNBIRD -> sunbird(brain, visual);
            case FLUTTER -> flutter(brain, visual);
            case GUSTER -> guster(brain, visual);
            case LEAFCUTTER_ANT -> leafcutterAnt(brain, visual, false);
            case FARSEER -> farseer(brain, visual);
            case VOID_WORM -> voidWorm(brain, visual);
            default -> { }
        }
    }

    /**
     * Both species add the pitch from brain.voyager to their root body part. SPECTRE returns after
     * its idle waves, so the leg, body and mouth code below applies only to ENDERGRADE.
     */
    private static void voyager(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks;
        float walk = brain.limbPhase;
        float swing = brain.limbAmplitude;
        if (brain.species == Species.SPECTRE) {
            // SPECTRE motion runs on ticks alone at speed .18, so it idles at the same rate
            // whether moving or not. The mirrored flags and offsets make the wings flap in
            // opposite directions, and the tail lags the body.
            wave(visual.get("spine"), 'y', .18f, .035f, false, 0, 0, t, 1);
            wave(visual.get("tail"), 'y', .18f, .48f, true, 3, 0, t, 1);
            wave(visual.get("wing_left"), 'z', .18f, .56f, true, 7, 0, t, 1);
            wave(visual.get("wing_right"), 'z', .18f, .56f, false, 7, 0, t, 1);
            wave(visual.get("root"), 'x', .18f, .11f, true, 7.3f, 0, t, 1);
            visual.get("root").rot.x += brain.voyager.pitch();
            return;
        }
        visual.get("bodymain").rot.x += brain.voyager.pitch();
        // Each leg pair gets a phase offset of -segment, so front, mid and back legs step in
        // sequence. On z, the left side is mirrored and offset by segment*3.
        for (int segment = 0; segment < 3; segment++) {
            String part = new String[]{"front", "mid", "back"}[segment];
            for (String side : new String[]{"L", "R"}) {
                Rig.Pose leg = visual.get("leg" + part + side);
                wave(leg, 'x', 1.7f, .68f, false, -segment, 0, walk, swing);
                wave(leg, 'z', 1.7f, .62f, side.equals("L"), segment * 3f, 0, walk, swing);
                // This idle sway is weighted by 1 - swing and the two gait waves above by swing,
                // so the legs blend smoothly from idle motion into walking as limb amplitude
                // rises.
                wave(leg, 'x', .21f, .12f, false, -segment, 0, t, 1 - swing);
            }
        }
        String[] bodies = {"bodyfront", "bodymain", "tail"};
        // Offsets 0, -1 and -2 make the body ripple from front to tail.
        for (int i = 0; i < bodies.length; i++) wave(visual.get(bodies[i]), 'x', 1.7f, .2f, false, -i, 0, walk, swing);
        wave(visual.get("tail"), 'y', 1.7f, .34f, false, 0, 0, walk, swing);
        float bite = brain.voyager.bite();
        Rig.Pose mouth = visual.get("mouth");
        // The bite value stretches the mouth forward. For example, a bite of 1 scales z to 2.8 and
        // moves the mouth .92 along negative z; a bite of 0 leaves it unchanged.
        mouth.scale.z = 1 + bite * 1.8f;
        mouth.pos.z -= bite * .92f;
    }

    private static void deep(AnimalBrain brain, Rig.Instance visual) {
        // Each species in the switch uses its own part names. Default leaves the pose untouched.
        float t = brain.ticks, walk = brain.limbPhase, swing = brain.limbAmplitude;
        switch (brain.species) {
            case DROPBEAR -> {
                visual.get("head").rot.y += brain.headYaw * .55f;
                visual.get("head").rot.x += brain.headPitch * .38f;
                // Mirroring leg_left and arm_right puts diagonal limbs in phase, a trot pattern.
                for (String limb : List.of("leg_left", "leg_right", "arm_left", "arm_right"))
                    wave(visual.get(limb), 'x', .71f, .52f, limb.equals("leg_left") || limb.equals("arm_right"), 0, 0, walk, swing);
                // The jaw rests .12 open and idles between .01 and .23 radians.
                visual.get("jaw").rot.x += .12f + .11f * (float) Math.sin(t * .124);
                // The two arm offsets apply only while the roll counter from brain.deep is above
                // 2.
                if (brain.deep.roll() > 2) {
                    visual.get("arm_left").rot.x -= .53f;
                    visual.get("arm_right").rot.x -= .53f;
                }
            }
            case MURMUR -> {
                visual.get("body").rot.z += (float) Math.sin(t * .08) * .025f;
                visual.get("arms").rot.x += (float) Math.cos(t * .11) * .07f;
            }
            case SKREECHER -> {
                visual.get("head").rot.x += brain.headPitch * .22f;
                visual.get("head").rot.y += brain.headYaw * .45f;
                if (brain.deep.clapping()) {
                    // The clap runs on a period of 8 ticks (cos of t*pi/4) and swings between .02
                    // and .46. The legs receive it with opposite signs so they close together.
                    float clap = .24f + .22f * (float) Math.cos(t * Math.PI / 4);
                    visual.get("leftLeg").rot.z += clap;
                    visual.get("rightLeg").rot.z -= clap;
                    visual.get("upperJaw").rot.x -= .28f + .12f * (float) Math.sin(t * .49);
                } else {
                    wave(visual.get("leftArm"), 'x', .62f, .38f, false, 0, 0, walk, swing);
                    wave(visual.get("rightArm"), 'x', .62f, .38f, true, 0, 0, walk, swing);
                }
            }
            case UNDERMINER -> {
                visual.get("head").rot.x += brain.headPitch * .49f;
                visual.get("head").rot.y += brain.headYaw * .54f;
                wave(visual.get("leftLeg"), 'x', .6f, .61f, false, 0, 0, walk, swing);
                wave(visual.get("rightLeg"), 'x', .6f, .61f, true, 0, 0, walk, swing);
                // While mining, the arm swings from -.06 to -1.22 radians on a 10-tick period;
                // otherwise it holds at -.31.
                visual.get("rightArm").rot.x -= brain.deep.mining() ? .58f + .64f * (float) Math.cos(t * Math.PI / 5) : .31f;
            }
            default -> {}
        }
    }

    private static void ridge(AnimalBrain brain, Rig.Instance visual) {
        RidgeFauna ridge = brain.ridge;
        // amount is the gesture weight from RidgeFauna. Each species scales it into its own action
        // pose, such as trunk raise, stomp, gore or jaw open.
        float walk = brain.limbPhase, swing = brain.limbAmplitude, t = brain.ticks, amount = ridge.gesture();
        // Head follow is applied before the switch, so the later species offsets stack on top of
        // the look direction.
        Rig.Pose head = visual.get("head");
        head.rot.x += brain.headPitch * .48f;
        head.rot.y += brain.headYaw * .55f;
        switch (brain.species) {
            case ELEPHANT -> {
                // Normal tusks show only on adults without the big flag, and the mega tusks show
                // only with it, so the two never display together.
                visual.get("left_tusk").visible = !ridge.big() && brain.mob.isAdult();
                visual.get("right_tusk").visible = !ridge.big() && brain.mob.isAdult();
                visual.get("left_megatusk").visible = ridge.big();
                visual.get("right_megatusk").visible = ridge.big();
                visual.get("left_chest").visible = ridge.chested();
                visual.get("right_chest").visible = ridge.chested();
                wave(visual.get("left_arm"), 'x', .62f, .36f, false, 0, 0, walk, swing);
                wave(visual.get("right_arm"), 'x', .62f, .36f, true, 0, 0, walk, swing);
                wave(visual.get("left_leg"), 'x', .62f, .36f, true, .3f, 0, walk, swing);
                wave(visual.get("right_leg"), 'x', .62f, .36f, false, .3f, 0, walk, swing);
                wave(visual.get("trunk1"), 'x', .114f, .14f, false, 0, 0, t, 1);
                wave(visual.get("trunk2"), 'y', .088f, .21f, true, 0, 0, t, 1);
                wave(visual.get("tail"), 'y', .16f, .18f, false, .7f, 0, t, 1);
                wave(visual.get("left_ear"), 'y', .182f, .2f, false, 0, 0, t, 1);
                wave(visual.get("right_ear"), 'y', .182f, .2f, true, 0, 0, t, 1);
                // action() is compared with equals, so each branch needs action() to return a
                // non-null string.
                if (ridge.action().equals("trunk")) {
                    visual.get("trunk1").rot.x -= amount * .97f;
                    visual.get("trunk2").rot.x -= amount * .45f;
                }
                if (ridge.action().equals("stomp")) visual.get("body").rot.x -= amount * .39f;
                if (ridge.action().equals("charge")) {
                    head.rot.x += .32f;
                    visual.get("trunk1").rot.x -= .7f;
                }
                // Sitting lifts the body 8 units and folds all four legs by about 1.61 radians, on
                // top of their gait waves.
                if (ridge.sitting()) {
                    visual.get("body").pos.y += 8;
                    for (String leg : List.of("left_arm", "right_arm", "left_leg", "right_leg")) visual.get(leg).rot.x -= rad(92);
                }
            }
            case TUSKLIN -> {
                for (String limb : List.of("leg_left", "leg_right", "arm_left", "arm_right"))
                    wave(visual.get(limb), 'x', .77f, .59f, limb.equals("arm_left") || limb.equals("leg_right"), 0, 0, walk, swing);
                head.rot.x -= amount * .65f;
                head.rot.y += ridge.action().equals("gore") ? amount * .55f : 0;
                if (ridge.action().equals("buck")) {
                    // absWave gives a bounce between 0 and 1, so bucking pitches the body by up to
                    // .46.
                    visual.get("body").rot.x += .46f * absWave(t);
                    head.rot.x += .42f;
                }
            }
            case KOMODO_DRAGON -> {
                wave(visual.get("body"), 'y', .7f, .13f, false, 0, 0, walk, swing);
                // The tail waves receive swing + .13, so the tail still sways a little when limb
                // amplitude is zero.
                wave(visual.get("tail1"), 'y', .72f, .21f, false, -.7f, 0, walk, swing + .13f);
                wave(visual.get("tail2"), 'y', .72f, .23f, false, -1.6f, 0, walk, swing + .13f);
                for (String limb : List.of("left_shoulder", "right_shoulder", "left_hip", "right_hip"))
                    wave(visual.get(limb), 'x', .75f, .55f, limb.equals("right_shoulder") || limb.equals("left_hip"), 0, 0, walk, swing);
                head.rot.x += amount * .43f;
                visual.get("neck").pos.z -= amount * 3f;
                Vector velocity = brain.mob.getVelocity();
                // Counts as walking when horizontal speed squared is above .012 (speed above about
                // .11) and limb amplitude is above .15. Then the tongue flicks out during the
                // first 8 of every 87 ticks. A gesture above .5 shows it regardless.
                boolean walking = velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ() > .012 && brain.limbAmplitude > .15f;
                visual.get("tongue").visible = amount > .5f || walking && (brain.ticks % 87 < 8);
            }
            case FROSTSTALKER -> {
                // The crouch applies only while fighting and while limb amplitude is above .33, so
                // a fighting froststalker standing still keeps its normal posture.
                if (ridge.fighting() && swing > .33f) {
                    visual.get("body").rot.x -= .39f;
                    head.rot.x += .22f;
                }
                for (String limb : List.of("armleft", "armright", "legleft", "legright"))
                    wave(visual.get(limb), 'x', .86f, .62f, limb.equals("armleft") || limb.equals("legright"), 0, 0, walk, swing);
                wave(visual.get("tail1"), 'y', .72f, .22f, false, 0, 0, walk, swing + .15f);
                wave(visual.get("tail2"), 'y', .72f, .26f, false, -1.1f, 0, walk, swing + .15f);
                visual.get("jaw").rot.x += amount * .71f;
                head.rot.x -= amount * .38f;
                // The ice spikes show only for the skin id "froststalker".
                boolean ice = ridge.skin().equals("froststalker");
                visual.get("icespikesleft").visible = ice;
                visual.get("icespikesright").visible = ice;
            }
            case ROCKY_ROLLER -> {
                boolean rolled = ridge.rolling();
                if (rolled) {
                    // This is an assignment, not an addition, so any earlier x rotation on the
                    // body is replaced with rollAge*.65.
                    visual.get("body").rot.x = ridge.rollAge() * .65f;
                    for (String part : List.of("left_arm", "right_arm", "left_leg", "right_leg")) {
                        visual.get(part).rot.x -= 1.14f;
                        visual.get(part).scale.set(.77f);
                    }
                    // While rolled, the head, tail and all four limbs are hidden, which leaves the
                    // body alone on screen as the ball.
                    head.visible = false;
                    visual.get("tail").visible = false;
                    for (String limb : List.of("left_arm", "right_arm", "left_leg", "right_leg")) visual.get(limb).visible = false;
                } else {
                    for (String limb : List.of("left_arm", "right_arm", "left_leg", "right_leg"))
                        wave(visual.get(limb), 'x', .81f, .39f, limb.equals("left_arm") || limb.equals("right_leg"), 0, 0, walk, swing);
                    head.rot.x += amount * .55f;
                }
            }
            default -> {}
        }
    }

    /**
     * Returns |sin(.55t)|, a bounce between 0 and 1 that repeats about every 5.7 ticks.
     */
    private static float absWave(float t) {
        return Math.abs(sin(t * .55f));
    }

    private static void grove(AnimalBrain brain, Rig.Instance visual) {
        GroveFauna grove = brain.grove;
        float t = brain.ticks, walk = brain.limbPhase, swing = brain.limbAmplitude;
        // flightBlend weights the flying pose. Sitting is turned into a 0 or 1 weight so it can
        // multiply the same offsets.
        float flight = grove.flightBlend(), sitting = grove.sitting() ? 1 : 0;
        Rig.Pose body = visual.get("body");
        switch (brain.species) {
            case BALD_EAGLE -> {
                // Flight tilts the eagle forward by up to .7 radians, and sitting tilts it back by
                // .28.
                body.rot.x += .7f * flight - .28f * sitting;
                body.pos.y += 3.2f * flight;
                visual.get("head").rot.x -= .53f * flight;
                visual.get("tail").rot.x -= .35f * flight;
                for (String wing : new String[]{"R", "L"}) {
                    boolean left = wing.equals("L");
                    Rig.Pose rig = visual.get("wing" + wing);
                    rig.rot.x -= 2.09f * flight;
                    rig.rot.y += (left ? -1 : 1) * 1.57f * flight;
                    rig.pos.y += 4.7f * flight;
                    rig.pos.x += (left ? 1 : -1) * flight;
                    // The flap amplitude scales with flight, so the wings stop beating as the bird
                    // lands.
                    wave(rig, 'y', .48f, .7f, left, 0, 0, t, flight);
                    Rig.Pose leg = visual.get("leg" + wing);
                    leg.rot.x += .51f * flight + .26f * sitting;
                    // The leg gait is weighted by 1 - flight, so walking fades out as flight
                    // rises.
                    wave(leg, 'x', .66f, .62f, left, 0, 0, walk, swing * (1 - flight));
                    // This line runs once per wing, so a striking eagle gets .23 added twice, .46
                    // in total, on beak2.
                    visual.get("beak2").rot.x += grove.striking() ? .23f : 0;
                }
            }
            case POTOO, CROW -> {
                boolean potoo = brain.species == Species.POTOO;
                body.rot.x += (potoo ? .96f : .37f) * flight;
                visual.get("head").rot.x -= (potoo ? .46f : .26f) * flight;
                if (potoo) {
                    // In flight, a potoo that is not perched bends the tail by 1.15 - .96*flight:
                    // 1.15 at flight 0 and .19 at flight 1. A perched potoo gets none of it.
                    visual.get("tail").rot.x += grove.perched() ? 0 : 1.15f - .96f * flight;
                    visual.get("head").rot.x -= grove.perched() ? .16f : 0;
                } else {
                    visual.get("tail").rot.x -= .22f * flight;
                }
                for (boolean leftWing : new boolean[]{false, true}) {
                    String side = leftWing ? "left" : "right";
                    // Potoo and crow rigs name their wing and foot parts differently, for example
                    // "left_wing" versus "wing_left".
                    Rig.Pose rig = visual.get(potoo ? side + "_wing" : "wing_" + side);
                    rig.rot.x -= 1.57f * flight;
                    rig.rot.y += (leftWing ? -1 : 1) * 1.57f * flight;
                    rig.pos.y += 1.7f * flight;
                    wave(rig, 'y', .62f, .82f, leftWing, 0, 0, t, flight);
                    wave(visual.get(potoo ? side + "_foot" : "leg_" + side), 'x', .82f, .7f, leftWing, 0, 0, walk, swing * (1 - flight));
                }
            }
            case CAPUCHIN_MONKEY -> {
                for (boolean left : new boolean[]{false, true}) {
                    String side = left ? "left" : "right";
                    wave(visual.get("arm_" + side), 'x', .68f, .67f, left, 0, 0, walk, swing);
                    // The leg waves are mirrored opposite to the arm on the same side, so each arm
                    // moves with the opposite leg.
                    wave(visual.get("leg_" + side), 'x', .68f, .67f, !left, 0, 0, walk, swing);
                    visual.get("leg_" + side).rot.x -= 1.05f * sitting;
                }
                visual.get("arm_right").rot.x -= grove.striking() ? 1.55f : 0;
                visual.get("head").rot.y += brain.headYaw * .45f;
                // The tail wave runs at .45 strength at rest and rises to 1 when limb amplitude
                // reaches 1.
                wave(visual.get("tail1"), 'y', .18f, .36f, false, .45f, 0, t, .45f + swing * .55f);
                body.pos.y += sitting * 2.2f;
            }
            case SUGAR_GLIDER -> {
                body.rot.x -= .26f * flight;
                body.pos.y -= 1.6f * flight;
                for (boolean left : new boolean[]{false, true}) {
                    for (String limb : new String[]{"Arm", "Leg"}) {
                        Rig.Pose rig = visual.get((left ? "left" : "right") + limb);
                        // Limbs spread to 1.39 radians on the ground and fold to .35 in flight,
                        // with opposite signs for left and right.
                        rig.rot.z += (left ? -1 : 1) * (.35f * flight + 1.39f * (1 - flight));
                        rig.pos.x += (left ? 1 : -1) * 1.65f * flight;
                        // The mirror flag is true for the left arm and the right leg, so diagonal
                        // limbs swing together.
                        wave(rig, 'x', .87f, .73f, left == limb.equals("Arm"), 0, 0, walk, swing * (1 - flight));
                    }
                }
                visual.get("head").rot.x += .21f * flight;
                visual.get("tail").rot.x += .21f * flight;
                wave(visual.get("tail"), 'y', .17f, .42f, false, 0, 0, t, .55f);
            }
            default -> {}
        }
    }

    private static void ocean(AnimalBrain brain, Rig.Instance visual) {
        OceanFauna fish = brain.ocean;
        // wag runs from .18 when not swimming to 1.0 at full swim, so the fish keeps a slow idle
        // sway.
        float t = brain.ticks, swim = fish.swim(), wag = .18f + .82f * swim, attack = fish.strike();
        // Pitch is dropped while the fish is holding something or is caught.
        visual.get("root").rot.x += fish.pitch() * ((fish.holding() || fish.caught()) ? 0 : 1);
        float suspended = fish.pressure();
        switch (brain.species) {
            case FRILLED_SHARK -> {
                wave(visual.get("body"), 'y', .15f, .11f, false, 0, 0, t, wag);
                wave(visual.get("tail1"), 'y', .15f, .34f, false, -1, 0, t, wag);
                wave(visual.get("tail2"), 'y', .15f, .42f, false, -2, 0, t, wag);
                visual.get("head").rot.x += .13f * suspended - .11f * attack;
                visual.get("jaw").rot.x += .8f * attack + .18f * suspended;
                visual.get("pectoralfin_left").rot.z += .31f * suspended;
                visual.get("pectoralfin_right").rot.z -= .31f * suspended;
            }
            case HAMMERHEAD_SHARK -> {
                wave(visual.get("main_body"), 'y', .12f, .13f, false, 0, 0, t, wag);
                // Tail segments lag by .85 radians each (-.85, -1.7, -2.55), sending a wave down
                // the body.
                for (int i = 1; i <= 3; i++) wave(visual.get("tail" + i), 'y', .12f, .33f, false, -.85f * i, 0, t, wag);
                visual.get("head").rot.x += .24f * attack;
                visual.get("main_body").rot.z += .15f * brain.headYaw;
            }
            case ORCA, CACHALOT_WHALE -> {
                boolean cachalot = brain.species == Species.CACHALOT_WHALE;
                // Holding gives a small z rock of .064*sin(.3t). Beached gives a steady .18 tilt.
                // Otherwise the roll is 0.
                float controlled = fish.holding() ? .064f * sin(t * .3f) : (fish.beached() ? .18f : 0);
                visual.get("body").rot.z += controlled;
                for (String segment : new String[]{"tail1", "tail2", cachalot ? "tail3" : "tailend"}) {
                    // The cachalot's tail beats slower (.078) than the orca's (.13). Holding cuts
                    // the tail stroke to 18 percent.
                    wave(visual.get(segment), 'x', cachalot ? .078f : .13f, .25f, false, segment.equals("tail1") ? -.5f : -1.7f, 0, t, wag * (fish.holding() ? .18f : 1));
                }
                wave(visual.get(cachalot ? "arm_left" : "fin_left"), 'z', .09f, .12f, false, 0, 0, t, swim);
                wave(visual.get(cachalot ? "arm_right" : "fin_right"), 'z', .09f, .12f, true, 0, 0, t, swim);
                visual.get("jaw").rot.x += attack * .66f;
                visual.get("head").rot.x -= attack * .06f;
            }
            case GIANT_SQUID -> {
                wave(visual.get("mantle"), 'x', .12f, .19f, false, 0, 0, t, wag);
                wave(visual.get("left_membrane"), 'z', .15f, .17f, false, 1.0f, 0, t, wag);
                wave(visual.get("right_membrane"), 'z', .15f, .17f, true, 1.0f, 0, t, wag);
                for (String part : new String[]{"left_FrontTentacle", "right_FrontTentacle", "left_FrontMidTentacle",
                        "right_FrontMidTentacle", "left_BackMidTentacle", "right_BackMidTentacle",
                        "left_BackTentacle", "right_BackTentacle", "left_arm", "right_arm"}) {
                    // String.hashCode is specified by Java and is the same on every run, so each
                    // tentacle gets a fixed offset. The remainder can be negative, ranging from -5
                    // to 5.
                    wave(visual.get(part), 'x', .12f, .27f, !part.startsWith("left"), part.hashCode() % 6, 0, t, wag);
                    boolean left = part.startsWith("left");
                    boolean arm = part.endsWith("_arm");
                    // Arms hang at .62 and tentacles at .3, scaled by 1 plus pressure and strike,
                    // with .7 more while caught. For example, suspended .5 and no attack gives .93
                    // for an arm.
                    float hold = (arm ? .62f : .3f) * (1 + suspended + attack + (fish.caught() ? .7f : 0));
                    visual.get(part).rot.z += left ? hold : -hold;
                    if (arm) visual.get(part).rot.x += left ? .18f : -.18f;
                }
                for (String part : new String[]{"left_arm2", "right_arm2", "left_arm3", "right_arm3"})
                    wave(visual.get(part), 'x', .12f, .3f, false, -1.5f, 0, t, wag);
            }
            case MANTIS_SHRIMP -> {
                wave(visual.get("tail"), 'x', .15f, .25f, false, 0, 0, t, wag);
                wave(visual.get("legs_front"), 'x', .58f, .5f, false, 0, 0, brain.limbPhase, brain.limbAmplitude);
                wave(visual.get("legs_back"), 'x', .58f, .5f, true, 0, 0, brain.limbPhase, brain.limbAmplitude);
                visual.get("arm_left").rot.x -= attack * 1.15f;
                visual.get("arm_right").rot.x -= attack * 1.15f;
                visual.get("fist_left").rot.x += attack * .48f;
                visual.get("fist_right").rot.x += attack * .48f;
            }
            case MIMIC_OCTOPUS -> {
                int form = fish.form();
                Rig.Pose mantle = visual.get("mantle");
                // Form 3 tips the mantle back by .74, and form 1 lowers it by 1.35. Other forms
                // add only the swim tilt.
                mantle.rot.x += swim * .5f + (form == 3 ? -.74f : 0);
                mantle.pos.y -= form == 1 ? 1.35f : 0;
                for (String side : new String[]{"left", "right"}) {
                    for (String row : new String[]{"Front", "Back"}) {
                        Rig.Pose arm = visual.get(side + row + "Arm1");
                        wave(arm, 'x', .16f, .47f, side.equals("left"), row.equals("Front") ? 0 : -1.3f, 0, t, wag);
                        // The first arm segments yaw out by .45 for form 1 and .31 for form 2, and
                        // inward by .45 for form 3; the sign flips for the right side.
                        arm.rot.y += (side.equals("left") ? 1 : -1) * (form == 1 ? .45f : form == 2 ? .31f : form == 3 ? -.45f : 0);
                        visual.get(side + row + "Arm2").rot.x -= .35f * attack + (form == 1 ? .39f : 0);
                    }
                }
            }
            case MUDSKIPPER -> {
                wave(visual.get("tail"), 'y', .22f, .51f, false, 0, 0, t, wag);
                wave(visual.get("tailFin"), 'y', .22f, .29f, false, -1, 0, t, wag);
                wave(visual.get("leftFin"), 'x', .52f, .52f, false, 0, 0, brain.limbPhase, brain.limbAmplitude);
                wave(visual.get("rightFin"), 'x', .52f, .52f, true, 0, 0, brain.limbPhase, brain.limbAmplitude);
                visual.get("head").rot.x -= attack * .34f;
            }
            case DEVILS_HOLE_PUPFISH -> {
                wave(visual.get("tail"), 'y', .34f, .49f, false, 0, 0, t, wag);
                wave(visual.get("left_fin"), 'y', .29f, .42f, false, 0, 0, t, wag);
                wave(visual.get("right_fin"), 'y', .29f, .42f, true, 0, 0, t, wag);
            }
            default -> {}
        }
    }

    private static void terrestrial(AnimalBrain brain, Rig.Instance visual) {
        LandFauna animal = brain.land;
        Rig.Pose body = visual.get("body"), head = visual.get("head");
        // These LandFauna weights blend between poses; each multiplies a fixed offset in the cases
        // below.
        float sit = animal.sit(), jump = animal.hop(), pounce = animal.charge(), strike = animal.strike(), focus = animal.action();
        // Limb amplitude is multiplied by 1 - sit, so walking fades out fully when seated.
        float walk = brain.limbPhase, swing = brain.limbAmplitude * (1 - sit), t = brain.ticks;
        // Head follow fades as strike rises, so the attack pose is not pulled toward the look
        // direction.
        head.rot.y += brain.headYaw * .65f * (1 - strike);
        head.rot.x += brain.headPitch * .7f * (1 - strike);
        switch (brain.species) {
            case TIGER -> {
                // Each rig names its limbs differently, so walkFour receives the four names in the
                // order front-left, front-right, back-left, back-right.
                walkFour(visual, walk, swing, "armleft", "armright", "legleft", "legright");
                body.pos.y += 1.25f * pounce;
                head.pos.y += 1.75f * pounce;
                head.rot.x += .42f * strike;
                visual.get("armleft").rot.x -= 1.15f * strike;
                visual.get("snout").rot.x += .18f * strike;
                wave(visual.get("tail"), 'y', .09f, .16f, false, 0, 0, t, 1);
                wave(visual.get("tail2"), 'y', .09f, .19f, false, -.8f, 0, t, 1);
            }
            case SNOW_LEOPARD -> {
                visual.get("bubble").visible = false;
                walkFour(visual, walk, swing, "armLeft", "armRight", "legLeft", "legRight");
                head.rot.x += .36f * strike;
                body.pos.y += pounce;
                visual.get("armRight").rot.x -= 1.12f * strike;
                // Tail segments 1 to 3 grow in amplitude (.16, .20, .24) and lag by .7 radians
                // each.
                for (int i = 1; i <= 3; i++) wave(visual.get("tail" + i), 'y', .075f, .12f + .04f * i, false, -.7f * i, 0, t, 1);
            }
            case TASMANIAN_DEVIL -> {
                walkFour(visual, walk, swing, "armLeft", "armRight", "legLeft", "legRight");
                // The head nods by .42 plus .1*sin(.8t) as focus rises, and strike adds a separate
                // downward pitch.
                head.rot.x += .45f * strike - (.42f + .1f * sin(t * .8f)) * focus;
                wave(visual.get("tail"), 'y', .11f, .18f, false, 0, 0, t, 1);
                visual.get("earLeft").rot.z += .19f * focus;
                visual.get("earRight").rot.z -= .19f * focus;
            }
            case MANED_WOLF -> {
                walkFour(visual, walk, swing, "left_arm", "right_arm", "left_leg", "right_leg");
                visual.get("neck").rot.z += .13f * sin(t * 1.3f) * focus;
                head.rot.z += .25f * sin(t * 1.15f) * focus;
                wave(visual.get("tail"), 'z', .115f, .16f, false, 0, 0, t, 1);
                visual.get("left_ear_pivot").rot.x += .095f * sin(t * .105f);
                visual.get("right_ear_pivot").rot.x += .095f * sin(t * .105f + 1.8f);
            }
            case GORILLA -> {
                walkFour(visual, walk, swing, "leftArm", "rightArm", "leftLeg", "rightLeg");
                body.pos.y += 3 * sit;
                body.rot.x -= .17f * sit;
                visual.get("chest").rot.x -= .2f * sit;
                for (String side : List.of("left", "right")) {
                    visual.get(side + "Leg").rot.x -= .85f * sit;
                    // During a strike the left arm rises further (1.05) than the right (.8), so
                    // the swing is uneven.
                    visual.get(side + "Arm").rot.x += .15f * sit - (side.equals("left") ? 1.05f : .8f) * strike;
                }
                visual.get("mouth").rot.x += .26f * focus + .12f * strike;
            }
            case RHINOCEROS -> {
                walkFour(visual, walk, swing, "leftArm", "rightArm", "leftLeg", "rightLeg");
                visual.get("chest").rot.x += .11f * pounce;
                head.rot.x += .28f * pounce - .61f * strike;
                wave(visual.get("rightEar"), 'z', .09f, .1f, false, 0, 0, t, 1);
                wave(visual.get("leftEar"), 'z', .09f, .1f, true, .35f, 0, t, 1);
            }
            case KANGAROO -> {
                body.rot.x += .34f * jump - .16f * sit;
                body.pos.y += 2.25f * sit;
                // The hop-walk uses one shared gait value, added to the left leg and subtracted
                // from the right. It is zeroed by full jump.
                float gait = .3f * cos(walk * 1.25f) * swing * (1 - jump);
                for (String side : List.of("left", "right")) {
                    float direction = side.equals("left") ? 1 : -1;
                    visual.get("leg_" + side).rot.x += direction * gait - .68f * jump - .24f * sit;
                    visual.get("knee_" + side).rot.x += .8f * jump + .58f * sit;
                    visual.get("foot_" + side).rot.x -= .38f * jump + .31f * sit;
                    visual.get("arm_" + side).rot.x += .54f * jump - .8f * strike;
                }
                visual.get("tail1").rot.x -= .48f * jump + .27f * sit;
                visual.get("tail2").rot.x += .31f * jump;
                head.rot.x -= .34f * jump;
            }
            case GELADA_MONKEY -> {
                walkFour(visual, walk, swing, "left_arm", "right_arm", "left_leg", "right_leg");
                visual.get("neck").rot.x += .38f * focus;
                head.rot.x += .44f * focus - .24f * strike;
                visual.get("left_arm").rot.x -= .89f * strike + .56f * focus;
                visual.get("right_arm").rot.x -= .65f * strike;
                wave(visual.get("tail"), 'y', .1f, .15f, false, 0, 0, t, 1);
            }
            // animate sends only the eight listed species here, so this throw marks a case list
            // that is out of step with animate.
            default -> throw new IllegalArgumentException(brain.species.id);
        }
    }

    private static void crocodilian(AnimalBrain brain, Rig.Instance visual) {
        boolean crocodile = brain.species == Species.CROCODILE;
        Crocodilians animal = brain.reptile;
        // swim and rest are weights that take crawling out of the gait: crawl =
        // amplitude*(1-swim)*(1-rest).
        float swim = animal.swimming(), rest = animal.rest(), t = brain.ticks;
        float crawl = brain.limbAmplitude * (1 - swim) * (1 - rest), phase = brain.limbPhase * .9f;
        Rig.Pose body = visual.get("body"), head = visual.get("head");
        body.rot.x += animal.pitch() * .65f * swim;
        body.pos.y += rest * (crocodile ? 1.25f : .55f);
        // Head follow drops to 0 at full swim and halves at full rest.
        head.rot.y += brain.headYaw * .3f * (1 - swim - rest * .5f);
        head.rot.x -= animal.pitch() * .35f * swim;
        // Each tail segment sums three layers: a swim sine on ticks, a crawl sine on limb phase,
        // and a fixed .42 curl while resting. Segment i lags by .78 (swimming) or .65 (crawling)
        // radians per step.
        for (int i = 1; i <= 3; i++) visual.get("tail" + i).rot.y += (float) Math.sin(t * .25f - i * .78f) * swim * (.21f + .08f * i) + (float) Math.sin(phase - i * .65f) * crawl * .22f + rest * .42f;
        String[] names = crocodile ? new String[]{"left_leg", "right_leg", "left_arm", "right_arm"} : new String[]{"leftLeg", "rightLeg", "leftArm", "rightArm"};
        for (int i = 0; i < 4; i++) {
            Rig.Pose leg = visual.get(names[i]);
            // Indexes 1 and 2 get a phase shift of pi, so names[0] and names[3] move together
            // against names[1] and names[2]: each leg is paired with the opposite arm.
            leg.rot.x += (float) Math.cos(phase + (i != 0 && i != 3 ? Math.PI : 0)) * .75f * crawl + swim * .9f;
            leg.rot.z += (i % 2 == 0 ? -1 : 1) * swim * .55f;
            leg.pos.y -= rest;
        }
        int bite = animal.bite();
        // The jaw opens linearly over 6 ticks and closes over the next 9. For example, bite 3
        // gives .5, bite 6 gives 1, bite 12 gives .33, and 15 or more gives 0.
        float jaw = bite < 6 ? bite / 6f : (bite < 15 ? (15 - bite) / 9f : 0);
        if (crocodile) {
            // The crocodile rig's crown part is hidden on every call.
            visual.get("crown").visible = false;
            head.rot.x -= .48f * jaw + .44f * rest;
            visual.get("jaw").rot.x += .73f * jaw + .44f * rest;
            visual.get("neck").pos.z -= 3 * jaw;
        } else {
            head.rot.x -= .32f * jaw;
            visual.get("topJaw").rot.x -= .27f * jaw;
            visual.get("bottomJaw").rot.x += .56f * jaw;
        }
    }

    private static void shore(AnimalBrain brain, Rig.Instance visual) {
        ShoreLife animal = brain.shore;
        Rig.Pose body = visual.get("body"), head = visual.get("head"), tail = visual.get("tail");
        float t = brain.ticks, walk = brain.limbPhase, legs = brain.limbAmplitude * (1 - animal.swim());
        switch (brain.species) {
            case SEAL -> {
                // Digging overrides swimming: water = swim*(1-digging), and land gait is removed
                // by either basking or digging.
                float basking = animal.bask(), digging = animal.dig(), water = animal.swim() * (1 - digging);
                float land = legs * (1 - basking) * (1 - digging);
                Rig.Pose left = visual.get("leftArm"), right = visual.get("rightArm");
                // Basking rolls the seal about 70 degrees onto its side, with head, tail and
                // flippers offset to match.
                body.rot.z += rad(70) * basking;
                body.pos.y -= 4 * basking + 11 * digging;
                body.rot.x += rad(68) * digging + animal.pitch() * .58f * water;
                body.pos.z += 2 * digging;
                head.rot.z += rad(20) * basking;
                head.rot.x += rad(12) * digging + animal.peck() * .31f;
                // Head yaw follow is fully off while basking or digging; the fixed -20 degree yaw
                // carries the basking pose.
                head.rot.y += rad(-20) * basking + (1 - basking) * (1 - digging) * brain.headYaw * .55f;
                head.rot.x += brain.headPitch * .45f * (1 - digging) * (1 - basking);
                tail.rot.z -= rad(20) * basking;
                tail.rot.x -= rad(10) * digging;
                left.rot.z += rad(110) * basking;
                right.rot.z += rad(-120) * basking;
                left.pos.x -= 2 * basking + digging;
                right.pos.x += basking + digging;
                left.pos.z -= 2 * digging;
                right.pos.z -= 2 * digging;
                // These flipper waves are weighted by digging, so they act only during the dig
                // pose.
                wave(left, 'y', .6f, .82f, false, 1, .15f, t, digging);
                wave(right, 'y', .6f, .82f, true, 1, .15f, t, digging);
                bob(body, .3f, 2.2f, true, t, digging);
                wave(left, 'z', .5f, .93f, false, 3, 0, walk, land);
                wave(right, 'z', .5f, .93f, true, 3, 0, walk, land);
                wave(left, 'x', .5f, .55f, false, 1, 0, t, water);
                wave(right, 'x', .5f, .55f, false, 1, 0, t, water);
                wave(body, 'x', .5f, .18f, false, 0, 0, t, water);
                wave(tail, 'x', .5f, .52f, false, 2, 0, t, water);
                wave(tail, 'x', .5f, .2f, true, 1, 0, walk, land);
                for (String leg : new String[]{"leftLeg", "rightLeg"}) wave(visual.get(leg), 'x', .5f, .45f, true, 3, 0, t, water);
                // The center of -.1 makes the head droop slightly on top of the slow basking nod.
                wave(head, 'x', .05f, .16f, true, 1, -.1f, t, basking);
                // The juvenile head is enlarged with set, which replaces the existing scale.
                if (!brain.mob.isAdult()) head.scale.set(1.65f);
            }
            case SEAGULL -> {
                // fly is the wing spread weight, and ground walking is limited to 1 - fly.
                float fly = animal.spread(), walking = legs * (1 - fly);
                body.pos.y += 3.5f * animal.sit();
                head.pos.y += fly;
                head.pos.z -= fly;
                head.rot.x += rad(58) * animal.peck() + brain.headPitch * (1 - fly) * .7f;
                head.rot.y += brain.headYaw * (1 - fly) * .75f;
                tail.rot.x += rad(20) * fly;
                wave(head, 'x', .6f, .075f, true, 2, -.11f, t, fly);
                bob(body, .3f, .85f, true, t, fly);
                wave(tail, 'y', .1f, .1f, false, 1, 0, t, 1);
                for (String side : new String[]{"left", "right"}) {
                    boolean left = side.equals("left");
                    float sign = left ? -1 : 1;
                    Rig.Pose wing = visual.get(side + "_wing");
                    Rig.Pose tip = visual.get(side + "_wingtip");
                    Rig.Pose leg = visual.get(side + "_leg");
                    wing.rot.x -= rad(90) * fly;
                    wing.rot.z += sign * rad(90) * fly;
                    wing.pos.x -= sign * fly;
                    wing.pos.z += 2 * fly;
                    tip.pos.z += 2 * fly;
                    tip.rot.x -= rad(10) * fly;
                    wave(wing, 'z', .6f, .85f, left, 0, 0, t, fly);
                    wave(tip, 'z', .6f, .31f, left, 1.7f, 0, t, fly);
                    leg.pos.y -= 3.5f * animal.sit();
                    leg.rot.x += rad(85) * fly;
                    // Leg swing is weighted by walking, which is already zero at full spread.
                    wave(leg, 'x', .8f, 1.1f, left, 0, 0, walk, walking);
                }
            }
            case SKELEWAG -> {
                float undulate = animal.swim(), roll = animal.roll();
                body.rot.z -= rad(90) * roll;
                body.pos.y += 3 * roll;
                body.pos.z += 6 * roll;
                body.rot.x += animal.pitch() * .78f * undulate;
                head.rot.x -= animal.pitch() * .35f * undulate;
                // attackKind 0 plays the "stab" clip and any other value plays "slash", with
                // strike() as the frame.
                if (animal.strike() > 0) applyClip(SKELEWAG.get(animal.attackKind() == 0 ? "stab" : "slash"), animal.strike(), visual);
                wave(body, 'y', .55f, .18f, false, 0, 0, t, undulate);
                wave(tail, 'y', .55f, .51f, false, -2, 0, t, undulate);
                wave(visual.get("tail_fin"), 'y', .55f, .5f, false, -4, 0, t, undulate);
                // The flag shows only for variant "skelewag_1", but its wave still runs either
                // way.
                visual.get("flag").visible = animal.variant().equals("skelewag_1");
                wave(visual.get("flag"), 'y', .55f, .32f, false, 2, .11f, t, undulate);
                wave(visual.get("left_fin"), 'z', .55f, .46f, true, -1, 0, t, undulate);
                wave(visual.get("right_fin"), 'z', .55f, .46f, false, -1, 0, t, undulate);
                bob(body, .2f, .3f, false, t, undulate);
            }
            default -> {}
        }
    }

    private static void canopy(AnimalBrain brain, Rig.Instance visual) {
        CanopyBird bird = brain.bird;
        // wings() is the flight weight, and walking is limited to 1 - wing.
        float wing = bird.wings(), walk = brain.limbAmplitude * (1 - wing);
        Rig.Pose body = visual.get("body"), head = visual.get("head"), tail = visual.get("tail");
        head.rot.y += brain.headYaw * .55f;
        head.rot.x += brain.headPitch * .55f;
        // Mul multiplies the current scale instead of replacing it: juveniles get 1.58 for the
        // hummingbird and 1.38 for the others. An adult toucan later gets an extra .9.
        if (!brain.mob.isAdult()) head.scale.mul(brain.species == Species.HUMMINGBIRD ? 1.58f : 1.38f);
        if (brain.species == Species.HUMMINGBIRD) {
            // The hummingbird branch returns at its end, so the peck, crest and wingtip code below
            // serves only toucans and blue jays.
            float sip = bird.sip();
            body.rot.x += rad(30) * wing;
            body.pos.z += 2.5f * sip;
            body.pos.y -= sip;
            head.rot.x += rad(60) * sip - rad(30) * wing;
            head.pos.z -= wing;
            head.pos.y -= .5f * wing;
            tail.rot.x -= rad(45) * wing;
            for (boolean left : new boolean[]{true, false}) {
                float sign = left ? 1 : -1;
                Rig.Pose rig = visual.get(left ? "wingL" : "wingR");
                Rig.Pose leg = visual.get(left ? "legL" : "legR");
                rig.rot.x += rad(15) * wing;
                rig.rot.y += sign * rad(55) * wing;
                rig.rot.z -= sign * rad(100) * wing;
                rig.pos.y += wing;
                leg.rot.x -= rad(45) * wing;
                leg.pos.y -= .4f * wing;
                // Fast flapping at speed 1.15 on ticks, with amplitude 1.02 weighted by wing; the
                // right wing is mirrored.
                wave(rig, 'z', 1.15f, 1.02f, !left, 0, 0, brain.ticks, wing);
                wave(rig, 'x', 1.15f, .4f, false, 0, -.24f, brain.ticks, wing);
            }
            wave(tail, 'x', .3f, .08f, false, 1, 0, brain.ticks, wing);
            return;
        }
        boolean toucan = brain.species == Species.TOUCAN;
        float beak = bird.peck();
        // Pecking pitches the toucan's head 78 degrees and the other bird's 44 degrees, reduced by
        // 15 degrees per unit of wing.
        head.rot.x += rad(toucan ? 78 : 44) * beak - rad(15) * wing;
        body.rot.x += rad(20) * wing - rad(15) * beak;
        tail.rot.x -= rad(16) * wing;
        head.pos.z -= 1.55f * beak;
        head.pos.y += .7f * beak;
        if (toucan && brain.mob.isAdult()) head.scale.mul(.9f);
        if (!toucan) {
            // The crest and its head tilt apply only to the non-toucan rig, which has a crest
            // part.
            visual.get("crest").rot.x -= rad(35) * bird.crest();
            head.rot.x -= rad(17) * bird.crest();
        }
        for (boolean left : new boolean[]{true, false}) {
            float sign = left ? 1 : -1;
            String side = left ? "left" : "right";
            Rig.Pose rig = visual.get(side + (toucan ? "_wing" : "Wing"));
            Rig.Pose leg = visual.get(side + (toucan ? "_leg" : "Leg"));
            rig.rot.x -= rad(90) * wing;
            rig.rot.z -= sign * rad(90) * wing;
            rig.pos.z += 1.65f * wing;
            leg.rot.x += rad(52) * wing;
            wave(leg, 'x', 1.16f, .87f, !left, 0, .13f, brain.limbPhase, walk);
            wave(rig, 'z', .82f, .89f, !left, 0, 0, brain.ticks, wing);
            if (toucan) {
                Rig.Pose tip = visual.get(side + "_wingtip");
                tip.rot.x += rad(10) * wing;
                tip.pos.z += 1.5f * wing;
                wave(tip, 'y', .82f, .21f, left, 0, 0, brain.ticks, wing);
            }
        }
        wave(tail, 'x', .13f, .07f, false, 1, 0, brain.ticks, 1);
    }

    private static void shoebill(AnimalBrain brain, Rig.Instance visual) {
        Shoebill bird = brain.shoebill;
        // The walking weight is cut by the spread weight, so gait stops when the wings open.
        float spread = bird.wings(), walk = brain.limbAmplitude * (1 - spread);
        Rig.Pose head = visual.get("head");
        head.rot.z += brain.headYaw * .65f;
        head.rot.x += brain.headPitch * .7f;
        visual.get("body").rot.x += rad(35) * spread;
        visual.get("tail").rot.x += rad(10) * spread;
        head.rot.x -= rad(20) * spread;
        for (boolean left : new boolean[]{true, false}) {
            String side = left ? "left" : "right";
            float sign = left ? 1 : -1;
            Rig.Pose wing = visual.get(side + "Wing");
            wing.rot.x += rad(90) * spread;
            wing.rot.z += sign * rad(80) * spread;
            wave(wing, 'z', .58f, .86f, left, 0, 0, brain.ticks, spread);
            for (String part : new String[]{"Leg", "Foot"}) {
                Rig.Pose rig = visual.get(side + part);
                rig.rot.x += rad(25) * spread;
                // The mirror is true for the left leg and the right foot, so leg and foot on one
                // side swing against each other.
                wave(rig, 'x', .75f, .55f, left == part.equals("Leg"), 0, 0, brain.limbPhase, walk);
            }
        }
        wave(head, 'x', .2f, .027f, false, 2, 0, brain.ticks, 1);
        // A clip name with no entry returns null and skips the clip, so the procedural pose stays
        // as it is.
        var clip = SHOEBILL.get(bird.clip());
        if (clip != null) applyClip(clip, bird.phase(), visual);
    }

    private static void platypus(AnimalBrain brain, Rig.Instance visual) {
        Platypus animal = brain.platypus;
        // Ground gait is removed while swimming, while the dig weight bends the head and churns
        // the arms.
        float swim = animal.swim(), dig = animal.dig(), legs = brain.limbAmplitude * (1 - swim);
        visual.get("fedora").visible = animal.hat();
        visual.get("body").pos.y -= 3.5f * swim + 1.5f * dig;
        Rig.Pose tail = visual.get("tail");
        tail.rot.x -= .175f * swim;
        wave(tail, 'y', .45f, .55f, false, 0, 0, brain.ticks, swim);
        visual.get("head").rot.y += brain.headYaw * .7f;
        visual.get("head").rot.x += brain.headPitch * .6f + rad(22) * dig;
        for (boolean left : new boolean[]{true, false}) for (String limb : new String[]{"arm_", "leg_"}) {
            Rig.Pose rig = visual.get(limb + (left ? "left" : "right"));
            rig.rot.z += (left ? 1 : -1) * rad(75) * swim;
            // The mirror is true for the left arm and the right leg, a diagonal pairing for the
            // walk.
            wave(rig, 'y', 1, .7f, left == limb.equals("arm_"), 0, 0, brain.limbPhase, legs);
            wave(rig, 'z', .6f, .35f, left, 0, 0, brain.ticks, swim);
            // Only the arms get the dig stroke, at speed 1.15 on ticks.
            if (limb.equals("arm_")) wave(rig, 'x', 1.15f, .54f, left, 0, 0, brain.ticks, dig);
        }
    }

    private static void turtle(AnimalBrain brain, Rig.Instance visual) {
        ShellFauna animal = brain.shell;
        float swim = animal.swim(), walk = brain.limbAmplitude, hide = animal.retract();
        if (brain.species == Species.ALLIGATOR_SNAPPING_TURTLE) {
            // The snapping turtle handles its own branch and returns. lid opens the jaw, and bite
            // drives the lunge.
            float lid = animal.open(), bite = animal.lunge();
            Rig.Pose head = visual.get("head"), neck = visual.get("neck");
            head.rot.x += rad(-35) * lid + rad(10) * bite;
            head.pos.z -= 6.5f * bite;
            neck.rot.x -= rad(10) * lid;
            // The neck narrows and lengthens during the lunge. At bite 1 the scale is (.78, .78,
            // 2.1).
            neck.scale.set(1 - .22f * bite, 1 - .22f * bite, 1 + 1.1f * bite);
            visual.get("jaw").rot.x += rad(65) * lid - rad(10) * bite;
            visual.get("jaw").pos.y -= lid;
            wave(visual.get("tail"), 'y', .052f, .24f, false, 3, 0, brain.ticks, 1);
            for (boolean left : new boolean[]{true, false}) for (String limb : new String[]{"arm_", "leg_"}) {
                // Swimming halves the gait speed, from 1 to .5 at full swim.
                wave(visual.get(limb + (left ? "left" : "right")), 'y', 1 - .5f * swim, .68f, left == limb.equals("arm_"), 0, 0, brain.limbPhase, walk);
            }
            return;
        }
        // Retracting into the shell fades out both the paddle and the walk.
        float paddle = swim * (1 - hide), walking = walk * (1 - hide);
        Rig.Pose head = visual.get("head");
        head.pos.z += 3 * hide;
        head.pos.y += hide;
        head.rot.x += brain.headPitch * .65f * (1 - hide);
        head.rot.y += brain.headYaw * .72f * (1 - hide);
        Rig.Pose tail = visual.get("tail");
        tail.pos.z += paddle - 4 * hide;
        tail.pos.y -= .5f * paddle;
        wave(tail, 'y', .15f, .23f, false, 2, 0, brain.ticks, 1 - hide);
        visual.get("body").pos.y += hide;
        for (boolean left : new boolean[]{true, false}) for (boolean arm : new boolean[]{true, false}) {
            String prefix = left ? "left_" : "right_";
            float sign = left ? -1 : 1;
            Rig.Pose rig = visual.get(prefix + (arm ? "arm" : "leg"));
            Rig.Pose hand = visual.get(prefix + (arm ? "hand" : "foot"));
            rig.rot.x += rad(arm ? -20 : 30) * paddle;
            // Hiding turns each limb 90 degrees inward on z, on top of the paddle spread, with the
            // sign flipped per side.
            rig.rot.z += sign * (rad(70) * paddle + rad(90) * hide);
            rig.pos.x += sign * 3 * hide;
            rig.pos.z += (arm ? 3 : -2) * hide;
            hand.rot.z -= sign * rad(70) * paddle;
            // Walking waves on limb phase fade while paddling, and the paddle waves below run on
            // ticks instead.
            wave(rig, 'x', .58f, .7f, left == arm, 0, 0, brain.limbPhase, walking * (1 - paddle));
            wave(rig, 'y', .58f, .58f, left == arm, 0, 0, brain.ticks, paddle);
        }
    }

    private static void toad(AnimalBrain brain, Rig.Instance visual) {
        WarpedToad animal = brain.toad;
        float tongue = animal.tongueScale();
        // The tongue shows only above a scale of .05, and its z scale is floored at .05.
        visual.get("tongue").visible = tongue > .05;
        visual.get("tongue").scale.set(.75f, 1, Math.max(.05f, tongue));
        visual.get("tongue").rot.x += animal.tonguePitch() - .09f;
        if (tongue > .05) {
            visual.get("head").rot.x -= .6f;
            visual.get("head").pos.z -= 1;
        }
        // The glands pulse between .8 and 1.0, plus up to .25 from the tongue scale (reached at
        // about 4.17).
        float puff = .9f + .1f * sin(brain.ticks * .2f) + Math.min(.25f, tongue * .06f);
        visual.get("left_gland").scale.set(puff);
        visual.get("right_gland").scale.set(puff);
        // Sitting, swimming and walking are exclusive, and sitting wins if both flags are set.
        if (animal.sitting()) {
            visual.get("body").rot.x -= .24f;
            for (String limb : new String[]{"left_arm", "right_arm", "left_leg", "right_leg"}) visual.get(limb).rot.x += .24f;
        } else if (animal.swimming()) {
            // Legs sit back 1.35 and arms forward 1.25, with paddle strokes of ±.45 opposite on
            // each side.
            float paddle = sin(brain.ticks * .39f) * .45f;
            visual.get("left_leg").rot.x += 1.35f + paddle;
            visual.get("right_leg").rot.x += 1.35f - paddle;
            visual.get("left_arm").rot.x -= 1.25f + paddle;
            visual.get("right_arm").rot.x -= 1.25f - paddle;
        } else {
            float walk = brain.limbAmplitude * sin(brain.limbPhase * 1.2f) * .52f;
            visual.get("left_arm").rot.x += walk;
            visual.get("right_leg").rot.x += walk;
            visual.get("right_arm").rot.x -= walk;
            visual.get("left_leg").rot.x -= walk;
        }
    }

    private static void vulture(AnimalBrain brain, Rig.Instance visual) {
        SoulVulture animal = brain.vulture;
        // Diving speeds up the wingbeat from .54 to .72 per tick. The beat swings ±.43.
        float beat = sin(brain.ticks * (animal.diving() ? .72f : .54f)) * .43f;
        // The heart grows with souls, capped at double size: 2 or more souls give a scale of 2.
        visual.get("heart").scale.set(1 + Math.min(1, animal.souls() * .5f));
        if (animal.flying()) {
            // The wing rotations are set rather than added, so any rotation they had on entry is
            // discarded in flight.
            visual.get("leftWing").rot.set(0, -.1f, -.19f - beat);
            visual.get("rightWing").rot.set(0, .1f, .19f + beat);
            visual.get("neck").rot.x -= animal.diving() ? .8f : .51f;
            visual.get("head").rot.x -= .18f;
            visual.get("leftLeg").rot.x += .88f;
            visual.get("rightLeg").rot.x += .88f;
        } else {
            float roost = .09f * sin(brain.ticks * .11f);
            visual.get("neck").rot.x += roost;
            visual.get("head").rot.x -= roost;
        }
    }

    private static void cod(AnimalBrain brain, Rig.Instance visual) {
        // wag runs from .6 at rest to 1.0 at full limb amplitude.
        float t = brain.ticks, wag = .6f + brain.limbAmplitude * .4f;
        wave(visual.get("body"), 'y', .28f, .11f, false, 0, 0, t, wag);
        wave(visual.get("tail"), 'y', .32f, .34f, true, 1.25f, 0, t, wag);
        wave(visual.get("tail_tip"), 'y', .32f, .22f, true, 1.9f, 0, t, wag);
        wave(visual.get("left_fin"), 'z', .28f, .28f, false, 0, .1f, t, wag);
        wave(visual.get("right_fin"), 'z', .28f, .28f, true, 0, .1f, t, wag);
        // The bob uses a strength of 1, so the body drifts vertically even when still.
        bob(visual.get("body"), .28f, .57f, false, t, 1);
    }

    private static void cosmaw(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, wag = .6f + brain.limbAmplitude * .4f;
        int command = brain.cosmaw.command();
        // A command value of 2 counts as docked.
        boolean docked = command == 2;
        boolean clutching = brain.cosmaw.clutching();
        float bite = brain.cosmaw.biting();
        // With something held the jaws stay at a fixed .65 gape; otherwise they follow the bite
        // weight.
        float gape = brain.cosmaw.held() == null ? bite : .65f;
        Rig.Pose body = visual.get("body");
        // The hovering bob is skipped when docked or clutching, so those poses hold still.
        if (!docked && !clutching) bob(body, .19f, 1.25f, false, t, 1);
        wave(visual.get("tail"), 'y', .2f, .36f, false, -1, 0, t, wag);
        wave(visual.get("tailFin"), 'y', .2f, .21f, false, -2, 0, t, wag);
        wave(visual.get("leftFin"), 'z', .3f, .36f, false, 0, 0, t, wag);
        wave(visual.get("rightFin"), 'z', .3f, .36f, true, 0, 0, t, wag);
        visual.get("topJaw").rot.x -= rad(31) * gape;
        visual.get("lowerJaw").rot.x += rad(34) * gape;
        visual.get("mouthArm1").rot.x -= rad(35) * bite;
        visual.get("mouthArm2").rot.x += rad(50) * bite;
        // The bite lunges the body forward by up to 20 units.
        body.pos.z += 20 * bite;
        if (clutching) {
            body.rot.x -= rad(30);
            // Clutching moves the body down 10 and forward 32, on top of the bite lunge.
            body.pos.add(0, -10, 32);
            visual.get("eyesBase").rot.x += rad(30);
            visual.get("mouthArm1").rot.x -= rad(5);
            visual.get("mouthArm2").rot.x += rad(120);
            visual.get("mouthArm2").pos.add(0, -2, 3);
        } else if (docked) {
            body.pos.y += 4;
            body.rot.x += .11f;
        }
    }

    private static void phage(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, limbs = brain.limbAmplitude;
        // Jetting switches the tail waves and body bob to faster, stronger settings that do not
        // depend on limb amplitude.
        boolean jetting = brain.phage.flies();
        visual.get("eye").visible = !brain.phage.missingEye();
        bob(visual.get("eye"), .22f, .54f, false, t, 1);
        bob(visual.get("body"), jetting ? .29f : .45f, jetting ? 2f : 1.3f, false, t, jetting ? 1 : limbs);
        visual.get("sheath").rot.z += .09f * cos(t * .18f);
        visual.get("capsid").rot.y += .15f * cos(t * .13f);
        // i advances by 2 per row, so the front, mid and back tails get offsets 0, 2 and 4. Right
        // tails add 1.4 more and are mirrored.
        for (int i = 0, row = 0; row < 3; row++, i += 2) {
            String part = new String[]{"tailfront", "tailmid", "tailback"}[row];
            for (String side : new String[]{"left", "right"}) {
                boolean right = side.equals("right");
                Rig.Pose tail = visual.get(part + "_" + side);
                // While not jetting, the tail strength is .3 + .7*limbs, so the tails keep a slow
                // idle wave.
                wave(tail, 'z', jetting ? .45f : .74f, jetting ? .38f : .27f, right, i + (right ? 1.4f : 0), jetting ? -.48f : .16f, t, jetting ? 1 : .3f + limbs * .7f);
                wave(tail, 'x', .35f, .18f, false, i, 0, t, .8f);
            }
        }
        // While attached, the root tilts -.26 on z and the mouth rises 4.
        if (brain.phage.attached()) {
            visual.get("root").rot.z -= .26f;
            visual.get("mouth").pos.y += 4;
        }
    }

    private static void laviathan(AnimalBrain brain, Rig.Instance visual) {
        boolean swimming = brain.laviathan.swimming();
        float walk = brain.limbPhase, amount = brain.limbAmplitude;
        // Passes the obsidian state and the SADDLE and TACK checks of the mob to the rig's layer
        // method on every call.
        visual.laviathanLayers(Laviathan.obsidian(brain.mob), Laviathan.has(brain.mob, Laviathan.SADDLE), Laviathan.has(brain.mob, Laviathan.TACK));
        for (String limb : new String[]{"leftArm", "rightArm", "leftLeg", "rightLeg"}) {
            boolean left = limb.startsWith("left");
            boolean arms = limb.endsWith("Arm");
            // Swimming switches the limbs from a y-axis walk to a z-axis paddle with larger
            // amplitude and lower speed. Legs lag the arms by 1.1 radians.
            wave(visual.get(limb), swimming ? 'z' : 'y', swimming ? .72f : 1.15f, swimming ? .48f : .37f, left, arms ? 0 : 1.1f, 0, walk, amount);
            if (swimming) visual.get(limb).rot.z += (left ? -1 : 1) * .12f;
        }
        wave(visual.get("tail"), 'y', .62f, .38f, false, 1, 0, walk, amount);
        wave(visual.get("neck"), 'x', .077f, .046f, false, 1, 0, brain.ticks, 1f);
        wave(visual.get("neck2"), 'x', .077f, .055f, true, 1, 0, brain.ticks, 1f);
        wave(visual.get("bottom_jaw"), 'x', .036f, .04f, false, 0, .07f, brain.ticks, 1);
    }

    private static void basicFauna(AnimalBrain brain, Rig.Instance visual) {
        float walk = brain.limbPhase, amount = brain.limbAmplitude;
        switch (brain.species) {
            case BANANA_SLUG -> {
                // The slug's body stretches along z by up to ±10 percent of limb amplitude, with
                // no leg parts.
                visual.get("body").scale.z += .1f * sin(walk) * amount;
                wave(visual.get("leftAntenna"), 'z', .13f, .12f, false, 0, 0, brain.ticks, 1);
                wave(visual.get("rightAntenna"), 'z', .13f, .12f, true, 0, 0, brain.ticks, 1);
            }
            case BISON, MOOSE -> walkFour(visual, walk, amount, "left_arm", "right_arm", "left_leg", "right_leg");
            case RACCOON -> walkFour(visual, walk, amount, "arm_left", "arm_right", "leg_left", "leg_right");
            case EMU -> {
                wave(visual.get("leg_left"), 'x', 1.27f, .75f, false, 0, 0, walk, amount);
                wave(visual.get("leg_right"), 'x', 1.27f, .75f, true, 0, 0, walk, amount);
                wave(visual.get("neck1"), 'x', 2.54f, .07f, false, .7f, 0, walk, amount);
            }
            case LOBSTER -> {
                wave(visual.get("legs_left"), 'y', 1.45f, .3f, false, 0, 0, walk, amount);
                wave(visual.get("legs_right"), 'y', 1.45f, .3f, true, 0, 0, walk, amount);
                wave(visual.get("antenna_left"), 'z', .17f, .18f, false, 0, 0, brain.ticks, 1);
                wave(visual.get("antenna_right"), 'z', .17f, .18f, true, 0, 0, brain.ticks, 1);
            }
            case BLOBFISH, FLYING_FISH, CATFISH -> {
                // The tail sway grows from .19 to .38 as limb amplitude rises, though its timing
                // comes from ticks.
                float wag = .19f + amount * .19f;
                wave(visual.get("tail"), 'y', .25f, wag, false, .6f, 0, brain.ticks, 1);
                wave(visual.get("tail_fin"), 'y', .25f, wag, false, 1.6f, 0, brain.ticks, 1);
            }
            case COMB_JELLY -> {
                float pulse = sin(brain.ticks * .17f) * .06f;
                // The comb jelly squashes and stretches by ±6 percent, shrinking y as x and z
                // grow.
                visual.get("body").scale.set(1 + pulse, 1 - pulse, 1 + pulse);
            }
            default -> {}
        }
    }

    /**
     * The first and fourth limbs are not mirrored, while the second and third are, so diagonal
     * pairs swing together. The back pair uses a slightly smaller .59 stroke and a .2 phase lag.
     */
    private static void walkFour(Rig.Instance visual, float walk, float amount, String first, String second, String third, String fourth) {
        wave(visual.get(first), 'x', 1.1f, .62f, false, 0, 0, walk, amount);
        wave(visual.get(second), 'x', 1.1f, .62f, true, 0, 0, walk, amount);
        wave(visual.get(third), 'x', 1.1f, .59f, true, .2f, 0, walk, amount);
        wave(visual.get(fourth), 'x', 1.1f, .59f, false, .2f, 0, walk, amount);
    }

    private static void boneSerpent(AnimalBrain brain, Rig.Instance visual) {
        Rig.Pose head = visual.get("head");
        head.rot.x += brain.serpent.pitch();
        // The vertical offset sums a gait term from 0 down to -6*amplitude and an idle term from 0
        // down to -.4.
        head.pos.y += (sin(brain.limbPhase * .35f) - 1) * brain.limbAmplitude * 3 + (sin(brain.ticks * .1f) - 1) * .2f;
        wave(visual.get("jaw"), 'x', .05f, .06f, false, -1.2f, 0, brain.ticks, 1);
        // Two jaw waves stack: a slow idle on ticks and a faster chomp on limb phase.
        wave(visual.get("jaw"), 'x', .35f, .09f, false, -1.2f, 0, brain.limbPhase, brain.limbAmplitude);
        visual.get("jaw").rot.x += brain.serpent.jaw() * .55f;
    }

    /**
     * Called once per body or tail segment with its index and an externally computed angle added
     * to x rotation. The phase lag per segment is index+1 for the tail and (index+1)*pi/2 for
     * middle sections.
     */
    static void boneSerpentPart(AnimalBrain brain, Rig.Instance visual, int index, boolean tail, float angle) {
        Rig.Pose rig = visual.get(tail ? "tail" : "middle_section");
        float phase = tail ? index + 1 : (index + 1) * (float) Math.PI * .5f;
        rig.rot.x += angle;
        // The same two-term shape as the head, but the idle term uses twice the frequency and a
        // larger .7 scale. At full limb amplitude a segment dips up to 6 units below rest.
        rig.pos.y += (sin(brain.limbPhase * .35f - phase) - 1) * brain.limbAmplitude * 3 + (sin(brain.ticks * .2f - phase) - 1) * .7f;
    }

    private static void straddler(AnimalBrain brain, Rig.Instance visual) {
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        int launch = brain.straddler.frame();
        // The launch clip plays from frame 1 onward; a frame of 0 skips it.
        if (launch > 0) applyClip(LAUNCH, launch, visual);
        Rig.Pose body = visual.get("body");
        Rig.Pose leftLeg = visual.get("leg_left");
        Rig.Pose rightLeg = visual.get("leg_right");
        wave(leftLeg, 'x', .5f, .9f, true, 0, 0, walk, amount);
        wave(rightLeg, 'x', .5f, .9f, false, 0, 0, walk, amount);
        wave(body, 'y', .5f, .18f, false, 0, 0, walk, amount);
        wave(body, 'z', .5f, .18f, false, -2, 0, walk, amount);
        wave(body, 'x', .5f, .18f, false, -1, 0, walk, amount);
        // The body pitches with the head and both legs counter-pitch by the same amount, so the
        // feet stay on the ground.
        body.rot.x += brain.headPitch * .5f;
        leftLeg.rot.x -= brain.headPitch * .5f;
        rightLeg.rot.x -= brain.headPitch * .5f;
        for (String side : List.of("left", "right")) {
            Rig.Pose rig = visual.get("hair_" + side);
            wave(rig, 'x', .1f, .1f, false, 0, -.1f, t, 1);
            wave(rig, 'y', .1f, .1f, side.equals("right"), 1, 0, t, 1);
            wave(rig, 'y', .5f, .48f, false, -1, 0, walk, amount);
        }
        wave(visual.get("hair"), 'x', .1f, .1f, false, 3, 0, t, 1);
        Rig.Pose pole = visual.get("loaded_pole");
        // The loaded pole shows only for frames 7 through 19.
        pole.visible = launch > 6 && launch < 20;
        if (pole.visible) {
            // Frames up to 15 use (launch-6)*.05 and later frames use .25. For example, frame 10
            // gives .2, moving the pole up 1.6 and forward 3.2.
            float value = launch <= 15 ? (launch - 6) * .05f : .25f;
            pole.pos.y += 8 * value;
            pole.pos.z += 16 * value;
        }
    }

    private static void stradpole(AnimalBrain brain, Rig.Instance visual) {
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        wave(visual.get("hair_right"), 'z', .1f, .25f, true, 1, 0, t, 1);
        wave(visual.get("hair_left"), 'z', .1f, .25f, false, 1, 0, t, 1);
        Rig.Pose body = visual.get("body");
        // The body roll and yaw use speed 1 and are both mirrored, so the stradpole rolls and
        // turns in step.
        wave(body, 'z', 1, .08f, true, 0, 0, walk, amount);
        wave(body, 'y', 1, .16f, true, 2, 0, walk, amount);
        wave(visual.get("tail"), 'y', 1.4f, .8f, false, 2, 0, walk, amount);
        // The head pitch and yaw are divided by 1.2 and added to the body, since the body has no
        // separate head part.
        body.rot.x += brain.stradpole.tilt() + brain.headPitch / 1.2f;
        body.rot.y += brain.headYaw / 1.2f;
    }

    private static void mimicube(AnimalBrain brain, Rig.Instance visual) {
        Mimicube cube = brain.cube;
        Rig.Pose inner = visual.get("innerbody");
        bob(inner, 1, .1f, false, brain.limbPhase, brain.limbAmplitude);
        wave(inner, 'z', .13f, .05f, false, 2, 0, brain.ticks, 1);
        // The inner body drops 5 units per unit of stretch, and the outer body's y scale is 1 +
        // stretch, floored at .65.
        inner.pos.y -= 5 * cube.stretch();
        visual.get("body").scale.y = Math.max(.65f, 1 + cube.stretch());
        for (int i = 0; i < 3; i++) {
            Rig.Pose rig = visual.get("gear_" + List.of("head", "main", "off").get(i));
            // Gear scale shrinks with change(i), down to .86*.18 ≈ .155. The main gear turns -90
            // degrees as it changes and the others +90.
            rig.scale.set(.86f * Math.max(.18f, 1 - cube.change(i)));
            rig.rot.z += cube.change(i) * rad((i == 1 ? -1 : 1) * 90);
            if (i != 0) {
                // The head gear (index 0) is left out of the draw and strike tilt. Drawing forces
                // the full -33 degrees; otherwise the striking weight sets it.
                rig.rot.x += rad(-33) * (cube.drawing() ? 1 : cube.striking());
                rig.pos.z -= 3 * cube.striking();
            }
        }
    }

    private static void bunfungus(AnimalBrain brain, Rig.Instance visual) {
        Bunfungus bun = brain.bun;
        // isEmpty is called on clip(), so an empty string means no clip and a null clip() would
        // throw here.
        if (!bun.clip().isEmpty()) applyClip(BUN.get(bun.clip()), bun.frame(), visual);
        float sleep = bun.sleeping(), jump = bun.jumping(), fall = bun.falling(), look = bun.interested();
        // Walk strength is capped at .38, so walk/.38 below runs from 0 to 1. Jumping or falling
        // cancels it, whichever is larger.
        float walk = Math.min(.38f, brain.limbAmplitude) * (1 - Math.max(jump, fall));
        float phase = brain.limbPhase, t = brain.ticks;
        Rig.Pose body = visual.get("body"), head = visual.get("head"), tail = visual.get("tail");
        body.rot.x += rad(90 * sleep + 20 * (jump + fall));
        body.pos.y += 3 * sleep - 3 * jump - fall;
        head.rot.x += rad(-95 * sleep - 20 * fall);
        head.rot.y += rad(-20) * look;
        head.rot.z += rad(-5 * sleep - 10 * look);
        head.pos.add(0, -3 * sleep - jump, -sleep + 3 * jump);
        // Head follow is added only when the sleep weight is exactly 0.
        if (sleep == 0) {
            head.rot.y += brain.headYaw / 1.3f;
            head.rot.x += brain.headPitch / 1.3f;
        }
        tail.rot.x += rad(-70 * sleep + 20 * fall);
        wave(visual.get("snout_r1"), 'z', .8f, .1f, false, -2, 0, t, 1);
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            int direction = left ? 1 : -1;
            Rig.Pose ear = visual.get(side + "_ear");
            Rig.Pose foot = visual.get(side + "_foot");
            Rig.Pose arm = visual.get(side + "_arm");
            Rig.Pose leg = visual.get(side + "_leg");
            // ear.rot.x gets 50 degrees per unit of sleep and -30 degrees per unit of normalised
            // walk. For example, amplitude .5 with no jump gives walk .38 and -30 degrees.
            ear.rot.x += rad(50 * sleep - 30 * walk / .38f);
            ear.rot.y += rad((-80 * sleep + 30 * walk / .38f) * direction);
            arm.rot.x += rad(-170 * sleep - 70 * jump - 130 * fall);
            arm.rot.y += rad((-10 * sleep - 40 * jump - 20 * fall) * direction);
            arm.rot.z += rad(35 * sleep * direction);
            arm.pos.add(0, -3 * sleep, 2 * sleep);
            // The foot subtracts the leg and body x rotation as they stand at this point, which
            // keeps its world pitch near the intended angle. Changes made to body later in the
            // method are not cancelled.
            foot.rot.x += rad(70 * sleep + 70 * jump - 20 * fall) - leg.rot.x - body.rot.x;
            foot.rot.y += rad((-30 * sleep + 40 * jump + 40 * walk / .38f) * direction);
            // This cancels the body roll accumulated so far. The roll sway added at the end of the
            // method comes later, so the feet follow it.
            foot.rot.z -= body.rot.z;
            foot.pos.add(0, fall, -fall);
            leg.pos.z -= 8 * sleep;
            // Legs lift between 0 and -8*walk on a sine shifted by 2.5. The direction factor
            // mirrors the phase between the two sides.
            leg.pos.y += 4 * (sin(direction * phase * .7f + 2.5f) - 1) * walk;
            wave(ear, 'z', .1f, .1f, !left, 1, .2f, t, 1);
            wave(ear, 'y', .1f, .1f, !left, 2, .2f, t, 1);
            wave(arm, 'x', .1f, .1f, false, -2, -.1f, t, 1);
            wave(foot, 'y', .7f, 1, false, -2.5f, 0, phase, walk);
        }
        wave(body, 'z', .7f, 1, false, 0, 0, phase, walk);
        wave(body, 'y', .7f, 1, false, 1, 0, phase, walk);
        wave(tail, 'x', .1f, .1f, false, 2, .2f, t, 1);
        wave(tail, 'z', .7f, 1, true, 0, 0, phase, walk);
        wave(head, 'z', .7f, 1, true, 0, 0, phase, walk);
        wave(head, 'y', .7f, 1, true, 1, 0, phase, walk);
        // The meal scale is set to a fixed 1.15 on every call.
        visual.get("meal").scale.set(1.15f);
    }

    private static void mungus(AnimalBrain brain, Rig.Instance visual) {
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        float swell = brain.mungus.swell();
        Rig.Pose body = visual.get("body");
        Rig.Pose sack = visual.get("sack");
        Rig.Pose eye = visual.get("eye");
        // The eye slides with yaw at 2.5 units per radian, clamped to ±2. Any upward head pitch
        // above 0 lifts it one unit.
        eye.pos.x += Math.clamp(brain.headYaw * 2.5f, -2f, 2f);
        eye.pos.y += brain.headPitch > 0 ? 1 : 0;
        if (!brain.mob.isAdult()) {
            eye.scale.set(1.5f);
            visual.get("nose").scale.set(1.5f);
        }
        wave(visual.get("hair"), 'x', .1f, .1f, false, 1, -.1f, t, 1);
        visual.get("hair").rot.x += rad(-23) * amount;
        wave(visual.get("nose"), 'z', .1f, .1f, false, 0, 0, t, 1);
        wave(visual.get("nose"), 'z', .7f, .12f, false, 1, 0, walk, amount);
        // The sack breathes faster and wider as swell rises. At swell 0 it scales between .95 and
        // 1.05; at swell 1, between 1.17 and 1.31, with z 20 percent larger.
        float grow = swell * .22f + .95f + (cos(t * (.1f + swell * .2f)) + 1) * (.05f + swell * .02f);
        sack.scale.set(grow, grow, grow + swell * .2f);
        sack.pos.z += swell * .02f;
        for (String side : List.of("left", "right")) {
            Rig.Pose leg = visual.get("leg_" + side);
            wave(leg, 'x', .7f, .66f, side.equals("right"), 1, 0, walk, amount);
            bob(leg, .7f, .6f, false, walk, amount);
            // During drip, each leg scale is set to 1.3.
            if (brain.mungus.drip()) leg.scale.set(1.3f);
        }
        wave(body, 'z', .7f, .24f, false, .5f, 0, walk, amount);
        // With negativeOnly, the body hops down from rest twice per gait cycle.
        bob(body, .7f, 1.8f, true, walk, amount);
        for (int i = 1; i <= 5; i++) visual.get("fungus_" + i).visible = brain.mungus.visibleFungus(i);
        visual.setMungusRay(brain.mungus.beaming());
    }

    private static void road(AnimalBrain brain, Rig.Instance visual) {
        Rig.Pose body = visual.get("body"), neck = visual.get("neck"), tail = visual.get("tail");
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        float speed = .9f, stride = .4f;
        // The spin pose turns on only above .5 limb amplitude and when isMeep is true.
        boolean spin = amount > .5f && brain.isMeep();
        body.rot.x += rad(-5) * amount;
        neck.rot.x += rad(25) * amount + rad(55) * brain.hunt.peck;
        tail.rot.x += rad(-10) * amount;
        wave(tail, 'y', .1f, .4f, false, 0, 0, t, 1);
        wave(neck, 'x', .1f, .08f, false, 0, -.1f, t, 1);
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            Rig.Pose leg = visual.get(side + "_leg"), knee = visual.get(side + "_knee"), foot = visual.get(side + "_foot"), wing = visual.get(side + "_wing");
            leg.rot.x += rad(-15) * amount;
            wing.rot.add(rad(-10) * amount, rad(left ? 30 : -30) * amount, rad(left ? -40 : 40) * amount);
            wave(leg, 'x', speed, stride * 1.2f, left, 0, 0, walk, amount);
            wave(knee, 'x', speed, stride * .5f, left, 0, 0, walk, amount);
            wave(wing, 'z', speed, stride, left, 2, .1f, walk, amount);
            // The foot is set absolutely to cancel the leg, knee and body pitch accumulated so
            // far, minus 90 degrees. It must follow the leg and knee waves, and any later change
            // to them would not be cancelled.
            foot.rot.x = -(leg.rot.x + knee.rot.x + body.rot.x) - (float) Math.PI / 2;
            // The leg lifts up to 3*amount*stride (1.2 units at amount 1), with the phase mirrored
            // per side.
            leg.pos.y += 1.5f * (sin((walk * speed + 2) * (left ? 1 : -1)) - 1) * amount * stride;
            float wingLift = (sin(brain.wingRotation) + 1) * brain.wingOpen;
            // The extra wing flap uses wingLift as its time input with strength 1. wingLift is 0
            // when wingOpen is 0, and the flap is skipped then.
            if (wingLift > 0) wave(wing, 'z', .95f, .9f, left, 0, .2f, wingLift, 1);
            Rig.Pose blur = visual.get(side + "_spin");
            // Spinning swaps each leg for its blur part. The blur stretches up to 2.2x on y and z
            // and turns by amount*t*2.
            blur.visible = spin;
            leg.visible = !spin;
            if (spin) {
                blur.scale.set(1, 1 + (1 + sin(t * .6f - 2)) * .6f, 1 + (1 + sin(t * .6f - 3)) * .6f);
                blur.rot.x += amount * t * 2;
            }
        }
        neck.rot.y += brain.headYaw;
        neck.rot.x += brain.headPitch;
        if (!brain.mob.isAdult()) neck.scale.set(1.75f);
        // Spinning replaces the walking tail and neck sway with a bigger downward-only body bounce
        // of stride*5, that is 2.
        if (spin) {
            bob(body, speed, stride * 5, true, walk, amount);
        } else {
            wave(tail, 'x', speed, stride, false, 2, 0, walk, amount);
            wave(neck, 'x', speed, stride * .7f, false, 1, -.2f, walk, amount);
            bob(body, speed * 2, stride * 2, false, walk, amount);
        }
    }

    /**
     * A negative segment animates the head (antennae and fangs) and returns. Segments 0 and above
     * animate one body or tail section, and tail selects the tail rig's part names.
     */
    static void centipede(AnimalBrain brain, Rig.Instance visual, int segment, boolean tail) {
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        if (segment < 0) {
            wave(visual.get("antenna_left"), 'y', .25f, .35f, true, 1, -.1f, t, 1);
            wave(visual.get("antenna_right"), 'y', .25f, .35f, false, 1, -.1f, t, 1);
            Rig.Pose fangs = visual.get("fangs");
            wave(fangs, 'y', .25f, .035f, false, 0, 0, t, 1);
            // The fangs z position is set, not added: -6.2, or -7.0 while biting.
            fangs.pos.z = -6.2f - (brain.centipede.biting() ? .8f : 0);
            return;
        }
        // The phase advances pi/2 per segment (segment 0 gives 1.571), so consecutive sections
        // step a quarter cycle apart.
        float stage = (float) ((segment + 1) * Math.PI / 2), speed = 1.5f, stride = .85f;
        String part = tail ? "Tail" : "Body";
        String[] mainLegs = {"leftLeg" + part + "F", "leftLeg" + part + "B", "rightLeg" + part + "F", "rightLeg" + part + "B"};
        // The sub-leg names differ between the tail and body rigs, so each rig gets its own list.
        String[] subLegs = tail ? new String[]{"leftLeg2TailF", "leftLegTailB2", "rightLeg2TailF", "rightLegTailB2"}
                : new String[]{"leftLeg2BodyF", "leftLeg2BodyB", "rightLegBodyF2", "rightLegBodyB2"};
        for (int i = 0; i < 4; i++) {
            // Back legs (odd i) lag front legs by .5 radians. Left legs (i < 2) are mirrored
            // against right.
            float offset = stage + (((i & 1) == 0) ? 0 : .5f);
            wave(visual.get(mainLegs[i]), 'y', speed, stride, i < 2, offset, 0, walk, amount);
            wave(visual.get(subLegs[i]), 'z', speed, stride * .5f, i < 2, offset, .1f, walk, amount);
        }
        // sway is stage*pi/2, so segment 0 gets about 2.467 for the body bob and idle drift.
        float sway = (float) (stage * Math.PI * .5f);
        Rig.Pose body = visual.get(tail ? "tail" : "body");
        // The section dips from 0 down to -2*amount*stride, at most 1.7 units, plus a .01 idle
        // ripple.
        body.pos.y += sin(walk * speed - sway) * amount * stride - amount * stride + sin(t * .1f - sway) * .01f;
        if (tail) for (boolean left : new boolean[]{true, false}) {
            Rig.Pose limb = visual.get(left ? "leftTail" : "rightTail");
            wave(limb, 'y', speed, stride * .2f, left, stage + 1, 0, walk, amount);
            wave(limb, 'x', .25f, .35f, left, stage + 1.5f, left ? -.5f : .5f, t, 1);
        }
    }

    private static void gazelle(AnimalBrain brain, Rig.Instance visual) {
        Rig.Pose body = visual.get("body"), neck = visual.get("neck"), head = visual.get("head"), tail = visual.get("tail");
        float walk = brain.limbPhase, amount = brain.limbAmplitude, t = brain.ticks;
        // A null animation name or a name missing from the table skips the clip.
        List<Keyframe> clip = brain.animation == null ? null : GAZELLE.get(brain.animation);
        if (clip != null) applyClip(clip, brain.animationTick, visual);
        neck.rot.add(brain.headPitch * .5f, brain.headYaw * .5f, 0);
        head.rot.add(brain.headPitch * .5f, brain.headYaw * .5f, 0);
        wave(neck, 'x', .05f, .1f, false, 0, 0, t, 1);
        wave(tail, 'z', .15f, .1f, false, 1, 0, t, 1);
        wave(head, 'x', .05f, -.1f, false, .5f, 0, t, 1);
        // Running swaps to larger leg strokes (.84), front-leg hops and a strong body bob of 5.6;
        // walking uses smaller .48 strokes with no bob.
        if (brain.running()) {
            wave(body, 'x', .7f, .14f, true, 0, 0, walk, amount);
            wave(neck, 'x', .7f, .14f, true, 1, 0, walk, amount);
            for (String side : List.of("L", "R")) {
                Rig.Pose front = visual.get("frontleg" + side), back = visual.get("backleg" + side);
                wave(front, 'x', .7f, .84f, true, 0, 0, walk, amount);
                bob(front, .7f, 1.4f, true, walk, amount);
                wave(back, 'x', .7f, .84f, false, 0, 0, walk, amount);
                wave(back, 'z', .7f, .14f, side.equals("R"), 0, -.2f, walk, amount);
            }
            bob(body, .7f, 5.6f, false, walk, amount);
        } else {
            wave(body, 'x', .7f, .02f, true, 0, 0, walk, amount);
            wave(neck, 'x', .7f, .2f, true, 1, 0, walk, amount);
            wave(head, 'x', .7f, -.2f, true, 1, 0, walk, amount);
            wave(visual.get("frontlegR"), 'x', .7f, .48f, true, 0, 0, walk, amount);
            wave(visual.get("frontlegL"), 'x', .7f, .48f, false, 0, 0, walk, amount);
            wave(visual.get("backlegR"), 'x', .7f, .48f, false, 0, 0, walk, amount);
            wave(visual.get("backlegL"), 'x', .7f, .48f, true, 0, 0, walk, amount);
        }
        // Juveniles get a large head and horns shrunk to .4.
        if (!brain.mob.isAdult()) {
            head.scale.set(1.75f);
            visual.get("hornL").scale.set(.4f);
            visual.get("hornR").scale.set(.4f);
        }
    }

    private static void snake(AnimalBrain brain, Rig.Instance visual) {
        Predation hunt = brain.hunt;
        // Any biteTick of 0 or more drives the bite clip frame; negative values mean no bite.
        if (hunt.biteTick() >= 0) applyClip(RATTLESNAKE.get("bite"), hunt.biteTick(), visual);
        float coil = hunt.curl, t = brain.ticks;
        Rig.Pose body = visual.get("body"), tail1 = visual.get("tail1"), tail2 = visual.get("tail2"),
                neck = visual.get("neck1"), neck2 = visual.get("neck2"), head = visual.get("head");
        body.pos.z += 3 * coil;
        body.rot.y += rad(-90) * coil;
        tail1.rot.add(rad(-10) * coil, rad(-70) * coil, 0);
        neck.rot.add(rad(-20) * coil, rad(60) * coil, 0);
        // Coiling and head follow share the neck and head, each taking half of the pitch and yaw.
        neck2.rot.add(rad(-20) * coil + brain.headPitch * .5f, rad(60) * coil + brain.headYaw * .5f, 0);
        head.rot.add(rad(20) * coil + brain.headPitch * .5f, rad(-30) * coil + brain.headYaw * .5f, rad(10) * coil);
        Rig.Pose tongue = visual.get("tongue");
        tongue.visible = hunt.tongue();
        wave(tongue, 'x', 1f, .5f, false, 1, 0, t, 1);
        // Rattling replaces the coiled tail tip pose with a fast buzz at speed 18 ticks and .1
        // amplitude.
        if (hunt.rattling) {
            tail2.rot.add(rad(70) * coil, rad(-60) * coil, 0);
            wave(tail2, 'x', 18f, .1f, false, 1, .2f, t, 1);
            wave(tail2, 'y', 18f, .1f, false, 0, 0, t, 1);
        } else {
            tail2.rot.add(rad(10) * coil, rad(-90) * coil, 0);
        }
        int part = 0;
        for (Rig.Pose rig : List.of(neck, neck2, body, tail1, tail2)) {
            // part++ gives offsets of 0, -pi/2, -pi, -3pi/2 and -2pi, so the slither wave runs
            // from neck to tail tip and the last segment is back in phase with the first.
            wave(rig, 'y', 1f, .4f, false, (float) (-Math.PI / 2 * part++), 0, brain.limbPhase, brain.limbAmplitude);
        }
        if (!brain.mob.isAdult()) head.scale.set(1.75f);
    }

    private static void jerboa(AnimalBrain brain, Rig.Instance visual) {
        Wildlife animal = brain.wildlife;
        Rig.Pose body = visual.get("body"), tail = visual.get("tail"), legs = visual.get("legs");
        // The leap weight is reduced by rebound and floored at 0, so landing cancels the airborne
        // pose.
        float leap = Math.max(0, animal.leap - animal.rebound), nap = animal.sleep, plead = animal.beg, t = brain.ticks;
        legs.rot.x += rad(65) * leap - rad(30) * (animal.rebound + nap);
        legs.pos.y -= 2.2f * nap;
        body.rot.x += rad(-5) * leap + rad(20) * animal.rebound;
        body.pos.y += 5 * nap - 2 * leap - animal.rebound;
        // Both tail rotations are assigned rather than added, so earlier rotation on the tail is
        // discarded.
        tail.rot.z = rad(90) * nap;
        tail.rot.x = rad(20) + rad(-20) * leap + rad(35) * animal.rebound + rad(50) * nap;
        wave(tail, 'x', .1f, .1f, true, 1, 0, t, Math.max(leap, animal.rebound));
        for (String side : List.of("left", "right")) {
            Rig.Pose ear = visual.get(side + "Ear"), arm = visual.get(side + "Arm");
            wave(ear, 'x', .1f, .1f, false, 0, 0, t, 1);
            ear.rot.y += rad(side.equals("left") ? 35 : -35) * (nap + animal.rebound);
            wave(arm, 'x', .1f, .2f, true, 2, .3f, t, 1);
            arm.rot.x -= rad(15) * plead;
            wave(arm, 'x', .7f, 1.2f, false, 0, -1, t, plead);
            wave(arm, 'z', .7f, .25f, side.equals("left"), -1, .2f, t, plead);
        }
        // Records the body pitch before the begging sway so the change can be cancelled on the
        // legs and tail below.
        float before = body.rot.x;
        wave(body, 'x', .7f, .1f, false, 2, -.7f, t, plead);
        // The legs and tail take back the sway and the legs drop 3 units per radian, so only the
        // upper body rocks while begging.
        legs.rot.x -= body.rot.x - before;
        tail.rot.x -= body.rot.x - before;
        legs.pos.y += (body.rot.x - before) * 3;
        // Head follow is given to the body and legs only when both sleep and begging are under .1.
        if (Math.max(nap, plead) < .1f) {
            body.rot.add(brain.headPitch * .65f, brain.headYaw * .35f, 0);
            legs.rot.add(-brain.headPitch * .65f, -brain.headYaw * .21f, 0);
            tail.rot.x += brain.headPitch * .06f;
        }
    }

    private static void fly(AnimalBrain brain, Rig.Instance visual) {
        Rig.Pose left = visual.get("left_wing"), right = visual.get("right_wing"), mouth = visual.get("mouth");
        wave(mouth, 'x', .28f, .08f, false, -1, .2f, brain.ticks, 1);
        wave(mouth, 'z', .28f, .04f, false, -2, 0, brain.ticks, 1);
        // A mob on the ground with speed squared under .001 (about .032 per tick) folds its wings
        // at ±35 degrees. These are assignments, so the pose is fixed rather than added.
        if (brain.mob.isOnGround() && brain.mob.getVelocity().lengthSquared() < .001) {
            left.rot.z = rad(-35);
            right.rot.z = rad(35);
            wave(visual.get("legs"), 'y', .84f, .16f, false, 1, 0, brain.limbPhase, brain.limbAmplitude);
        } else {
            wave(left, 'z', 1.82f, .8f, true, 0, .2f, brain.ticks, 1);
            wave(right, 'z', 1.82f, .8f, false, 0, .2f, brain.ticks, 1);
            wave(visual.get("legs"), 'x', .28f, .16f, false, 1, .2f, brain.ticks, 1);
        }
    }

    private static void frog(AnimalBrain brain, Rig.Instance visual) {
        Wildlife animal = brain.wildlife;
        Rig.Pose body = visual.get("body"), tongue = visual.get("tongue");
        float t = brain.ticks, walk = brain.limbPhase, swing = brain.limbAmplitude, stance = animal.stance, tong = animal.lick;
        // Adults walk at gait speed 2.3 and babies at 1; the same value is used as the wave speed
        // below.
        float scale = brain.mob.isAdult() ? 2.3f : 1;
        // The blink is nonzero only while sin(.1t) is above .5, peaking at 1. Stance cancels it.
        float blink = Math.max(0, (sin(t * .1f) - .5f) * 2) * (1 - stance);
        for (String side : List.of("left", "right")) {
            Rig.Pose eye = visual.get(side + "_eye");
            eye.pos.add(0, blink * .9f - stance, blink * .1f);
            if (!brain.mob.isAdult()) eye.scale.set(1.25f);
        }
        body.pos.add(0, 5 * animal.burrow - 2 * (animal.dance + stance), -2 * tong);
        body.rot.x -= rad(10) * tong;
        body.scale.set(1 + stance * .125f, 1 + stance * .375f, 1 + stance * .125f);
        tongue.pos.z += 3 * (1 - tong);
        tongue.visible = tong > .01f;
        // leap is 0 at burrow 0 and 1 and peaks at burrow .5, so the hop motion rises and falls
        // during a burrow.
        float leap = sin((float) Math.PI * animal.burrow);
        wave(body, 'y', .8f, .25f, false, 3, 0, t, leap);
        wave(body, 'z', scale, .35f, false, 0, 0, walk, swing);
        wave(body, 'y', scale, .35f, false, 1, 0, walk, swing);
        wave(body, 'y', .8f, .25f, false, 1, 0, t, animal.dance);
        wave(body, 'x', .8f, .25f, false, 3, -.4f, t, animal.dance);
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            Rig.Pose arm = visual.get(side + "_arm"), leg = visual.get(side + "_leg");
            arm.pos.y += 2 * stance;
            leg.pos.y += 2 * stance + .7f * animal.dance - tong;
            arm.rot.x += rad(10) * tong;
            leg.rot.x += rad(10) * tong;
            wave(arm, 'x', .8f, .5f, false, -1.5f, -.2f, t, leap);
            wave(leg, 'x', .8f, .5f, false, -1.5f, .2f, t, leap);
            wave(arm, 'x', scale, 1.2f, !left, -2.5f, left ? -.2f : .2f, walk, swing);
            wave(leg, 'x', scale, 1f, left, -2.5f, left ? -.3f : .3f, walk, swing);
            wave(arm, 'z', .8f, .5f, left, 0, .3f, t, animal.dance);
            // Each leg's step lift is reused for the opposite arm, so diagonal limbs rise
            // together.
            float step = (sin((walk * scale - 2.5f) * (left ? 1 : -1)) - 1) * swing;
            leg.pos.add(0, 1.5f * step, -2 * step);
            visual.get((left ? "right" : "left") + "_arm").pos.add(0, 1.5f * step, step);
            // This subtracts the body's full rotation, already final because all body waves run
            // above, so the legs stay level while the body twists.
            leg.rot.sub(body.rot);
        }
    }

    private static void mosquito(AnimalBrain brain, Rig.Instance visual) {
        Mosquito animal = brain.mosquito;
        float flight = animal.flightPose, spit = animal.spitPose, t = brain.ticks;
        Rig.Pose body = visual.get("body"), head = visual.get("head"), mouth = visual.get("mouth"), tail = visual.get("tail");
        // setGlow receives the lit state from the mosquito on every call.
        visual.setGlow(animal.lit());
        head.rot.x += rad(-10) * spit;
        mouth.rot.x += rad(-20) * spit;
        body.pos.y -= 10 * flight;
        bob(body, .25f, 2.5f, false, t, flight);
        // Latched turns the body -90 degrees in pitch and 180 in yaw, and the mouth pumps in y
        // between .7 and 1.0.
        if (animal.latched()) {
            body.rot.x += rad(-90);
            body.rot.y += rad(180);
            head.rot.x += rad(40);
            mouth.rot.x += rad(10);
            mouth.scale.y = .85f + sin(t) * .15f;
        }
        // When spitting, the mouth scale is set, replacing the latched pump value from above.
        if (spit > 0) mouth.scale.set(1 + .5f * spit, 1 - .5f * spit, 1 + .5f * spit);
        for (String side : List.of("L", "R")) {
            boolean left = side.equals("L");
            float sign = left ? 1 : -1;
            wave(visual.get("antenna" + side), 'x', .5f, .075f, false, 0, .1f, t, 1);
            Rig.Pose wing = visual.get("wing" + side);
            // Above .01 flight the wings beat fast; otherwise they are set to a fixed folded
            // angle.
            if (flight > .01) wave(wing, 'z', 1.65f, .5f, left, 0, .2f, t, 1);
            else {
                wing.rot.x = rad(30);
                wing.rot.y = rad(-70 * sign);
            }
            for (int i = 1; i <= 3; i++) {
                Rig.Pose leg = visual.get("leg" + side + i);
                // Front legs bend 30 degrees, middle 20 and back 5, all weighted by flight.
                float bend = rad(i == 1 ? 30 : i == 2 ? 20 : 5);
                leg.rot.y -= bend * sign * flight;
                leg.rot.z += rad(sign * (60 * flight + (animal.latched() ? 50 : 0)));
                wave(leg, 'z', .5f, .25f, left, i, .1f, t, flight);
            }
        }
        wave(tail, 'x', .5f, .075f, false, 0, -.1f, t, flight);
        tail.rot.x -= .05f * animal.blood;
        tail.scale.set(1 + .1f * animal.blood);
    }

    private static void mosco(AnimalBrain brain, Rig.Instance visual) {
        WarpedMosco mosco = brain.mosco;
        // The mosco's clip frame is applied before anything else.
        if (mosco.clip() != null) applyClip(MOSCO.get(mosco.clip()), mosco.phase(), visual);
        Rig.Pose body = visual.get("body"), chest = visual.get("chest"), head = visual.get("head");
        // The stronger of the two wing weights counts as flight, and walking fades as it rises.
        float fly = Math.max(mosco.rightFlight, mosco.leftFlight), walk = brain.limbAmplitude * (1 - fly);
        float t = brain.ticks, phase = brain.limbPhase;
        // Uneven wing weights yaw the chest one way and the head the other.
        chest.rot.add(rad(20) * walk, rad(30) * (mosco.leftFlight - mosco.rightFlight), 0);
        head.rot.add(rad(-20) * (walk + fly), rad(30) * (mosco.rightFlight - mosco.leftFlight), 0);
        visual.get("back").rot.x += rad(10) * walk;
        body.rot.x += rad(20) * fly;
        bob(body, .1f, .5f, false, t, 1);
        // The second bob uses ticks while flying and limb phase otherwise, with strength set by
        // fly or walk.
        bob(body, .5f, 2.5f, false, fly > .01 ? t : phase, fly > .01 ? fly : walk);
        wave(chest, 'y', .5f, .18f, false, 1, 0, phase, walk);
        // Head follow is off while the "suck" clip plays. Putting the literal first means a null
        // clip still passes.
        if (!"suck".equals(mosco.clip())) {
            head.rot.y += .6f * brain.headYaw;
            head.rot.x += .9f * brain.headPitch;
        }
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            float sign = left ? 1 : -1;
            float onWing = left ? mosco.leftFlight : mosco.rightFlight;
            Rig.Pose shoulder = visual.get("shoulder_" + side), arm = visual.get("arm_" + side), hand = visual.get("hand_" + side);
            shoulder.rot.add(-rad(30) * onWing, -rad(30) * onWing * sign, 0);
            arm.rot.add(-rad(40) * onWing, rad(10) * onWing * sign, 0);
            hand.rot.add(-rad(30) * onWing, rad(60) * onWing * sign, rad(20) * onWing * sign);
            wave(visual.get("antenna_" + side), 'x', .1f, .1f, false, 0, -.1f, t, 1);
            wave(shoulder, 'x', .1f, .1f, false, 0, -.1f, t, 1);
            wave(shoulder, 'z', .1f, .05f, !left, 0, -.1f, t, 1);
            wave(shoulder, 'x', .5f, .36f, left, 0, 0, phase, walk);
            wave(arm, 'x', .5f, .36f, left, .6f, .9f * sign, phase, walk);
            wave(hand, 'x', .1f, .1f, false, 1, -.1f, t, 1);
            wave(hand, 'x', .5f, .36f, left, .6f, .3f * sign, phase, walk);
            for (String row : List.of("front", "back")) {
                // far is true for the left back leg and the right front leg, pairing diagonals in
                // the walk.
                boolean far = left ^ row.equals("front");
                Rig.Pose leg = visual.get("leg" + row + "_" + side), knee = visual.get("knee" + row + "_" + side);
                leg.rot.x += rad(20) * fly;
                wave(leg, 'x', .5f, .48f, far, 2, -.3f * (far ? -1 : 1), phase, walk);
                wave(leg, 'y', .5f, .24f, far, 1, 0, phase, walk);
                wave(knee, 'x', .5f, .24f, !far, 0, -.1f * sign, phase, walk);
            }
            for (String row : List.of("top", "bottom")) {
                Rig.Pose wing = visual.get("wing" + row + "_" + side);
                boolean upper = row.equals("top");
                wing.rot.y -= rad(50) * sign * walk;
                // The wings flap on ticks weighted by fly. The upper wings lead by 1 radian with a
                // larger amplitude.
                wave(wing, 'y', 1.65f, upper ? .65f : .5f, left, upper ? 1 : 0, upper ? .5f : .2f, t, fly);
            }
        }
    }

    private static void grizzly(AnimalBrain brain, Rig.Instance visual) {
        Grizzly bear = brain.grizzly;
        // A null clip name skips the clip.
        if (bear.clip() != null) applyClip(GRIZZLY.get(bear.clip()), bear.phase(), visual);
        // gesture combines sit and stand, capped at 1, and drives the upright pose.
        float sit = bear.sit, stand = bear.stand, gesture = Math.min(1, sit + stand);
        float walk = brain.limbPhase, amount = brain.limbAmplitude;
        Rig.Pose body = visual.get("body"), head = visual.get("head"), middle = visual.get("midbody");
        body.rot.x -= rad(80) * gesture;
        body.pos.add(0, 10 * sit - stand, -5 * stand);
        head.rot.x += rad(80) * gesture + brain.headPitch;
        head.pos.add(0, 4 * sit + stand, -gesture);
        // Upright (gesture above .5), head yaw goes into z rotation, since the head has pitched
        // about 80 degrees; otherwise it goes into y.
        if (gesture > .5f) head.rot.z += brain.headYaw;
        else head.rot.y += brain.headYaw;
        if (!brain.mob.isAdult()) head.scale.set(1.75f);
        Rig.Pose meal = visual.get("meal");
        // The meal shows only while held() is non-null.
        meal.visible = bear.held() != null;
        if (meal.visible && !brain.mob.isAdult()) meal.scale.set(2.2f);
        for (String side : new String[]{"left", "right"}) {
            boolean left = side.equals("left");
            int direction = left ? 1 : -1;
            Rig.Pose leg = visual.get(side + "_leg"), arm = visual.get(side + "_arm");
            leg.pos.add(0, -4 * stand, 4 * stand);
            leg.rot.add(rad(80) * stand, rad(10 * direction) * sit, rad(-30 * direction) * sit);
            arm.rot.add(rad(25) * sit + rad(35) * stand, rad(10 * direction) * (sit - stand), 0);
            wave(leg, 'x', .7f, .7f, !left, 0, 0, walk, amount);
            // Arm swing shrinks from .7 to .07 as gesture rises, so an upright bear barely moves
            // its arms.
            wave(arm, 'x', .7f, .7f - .63f * gesture, left, 0, 0, walk, amount);
            // With a meal shown, the arms and later the body and head get slow eating motions
            // weighted by sit.
            if (meal.visible) wave(arm, 'x', .8f, .3f, true, 1, .6f, brain.ticks, sit);
        }
        if (meal.visible) {
            wave(body, 'x', .8f, .03f, true, 2, .1f, brain.ticks, sit);
            wave(head, 'x', .8f, .09f, false, 1, .3f, brain.ticks, sit);
        }
        bob(visual.get("left_leg"), .7f, 1.4f, false, walk, amount);
        wave(middle, 'z', .7f, .14f, false, 1, 0, walk, amount * (1 - gesture));
        wave(body, 'z', .7f, .14f, false, 2, 0, walk, amount * (1 - gesture));
        wave(head, 'z', .7f, -.07f, false, 2, 0, walk, amount);
        bob(body, .7f, .7f, true, walk, amount);
    }

    private static void skunk(AnimalBrain brain, Rig.Instance visual) {
        // limbPhase is sped up by 1.25 for the skunk's steps. The skunk pose weight drives the
        // play stance.
        float play = brain.skunk.pose, spin = brain.limbPhase * 1.25f, t = brain.ticks, stride = brain.limbAmplitude;
        Rig.Pose body = visual.get("body"), tail = visual.get("tail"), head = visual.get("head");
        if (!brain.mob.isAdult()) head.scale.set(1.5f);
        body.pos.y -= 2.4f * play;
        tail.pos.y -= 2 * play;
        tail.pos.z -= play;
        float dance = (float) Math.sin(spin - 2.5) * stride;
        float shuffle = (float) Math.sin(spin + 3) * stride;
        body.rot.y += .25f * shuffle + (float) Math.sin(t * .5 + 1.5) * .2f * play;
        body.rot.x += (float) Math.sin(t * .5 + 4) * .2f * play;
        body.rot.z += .21f * (float) Math.sin(spin - 1) * stride;
        tail.rot.x += rad(30 * play) + .15f * (float) Math.sin(t * .1 + 1) + .1f * (float) Math.sin(spin + 2) * stride;
        tail.rot.y += .25f * (float) Math.sin(spin + 4) * stride;
        tail.rot.z += .5f * (float) Math.sin(t * .5 + 2.5) * play;
        // upright reaches 1 once play or stride reaches .5. For example, stride .3 gives .6.
        float upright = Math.min(1, Math.max(play, stride) * 2);
        head.pos.y -= upright;
        head.rot.y += brain.headYaw * .8f * (1 - play) - .25f * shuffle;
        head.rot.x += brain.headPitch * .8f * (1 - play) - (float) Math.sin(t * .5 + 4) * .2f * play;
        for (String side : new String[]{"left", "right"}) {
            float direction = side.equals("left") ? 1 : -1;
            Rig.Pose arm = visual.get(side + "Arm"), leg = visual.get(side + "Leg");
            // Arms and legs get opposite steps from the dance value, while play pitches them
            // forward 80 and 100 degrees.
            arm.rot.x += rad(80 * play) + .6f * direction * dance;
            leg.rot.x += rad(100 * play) - .6f * direction * dance;
            arm.rot.y += rad(30) * direction * upright;
            leg.rot.y += rad(40) * direction * upright;
            arm.pos.y += 1.1f * (direction * dance - stride);
            leg.pos.y += 1.1f * (-direction * dance - stride);
        }
    }

    private static void triops(AnimalBrain brain, Rig.Instance visual) {
        Triops animal = brain.triops;
        Rig.Pose body = visual.get("body"), tail1 = visual.get("tail1"), tail2 = visual.get("tail2");
        float walk = brain.limbPhase, stride = brain.limbAmplitude, t = brain.ticks, land = animal.land;
        // Roll is in degrees and is added before conversion; being on land subtracts 180, which
        // turns the body over.
        body.rot.z += rad(animal.roll - 180 * land);
        body.rot.x += brain.headPitch * (1 - land);
        body.pos.y -= 3 * stride + 3 * land;
        wave(body, 'x', .65f, .25f, false, 2.5f, 0, walk, stride);
        wave(tail1, 'x', .65f, .25f, false, 1.5f, 0, walk, stride);
        wave(tail2, 'x', .975f, .25f, false, .5f, 0, walk, stride);
        wave(tail1, 'x', .5f, .2f, false, 0, -.1f, t, land);
        wave(tail2, 'x', .75f, .2f, false, 0, -.3f, t, land);
        tail1.rot.y += rad(animal.tail1);
        tail2.rot.y += rad(animal.tail2);
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            Rig.Pose antenna = visual.get(side + "Antenna"), legs = visual.get(side + "Legs"), flipper = visual.get(side + "TailFlipper");
            // When still, the antennae spread 20 degrees outward; this fades to 0 at full stride.
            antenna.rot.y += rad(left ? 20 : -20) * (1 - stride);
            wave(antenna, 'y', .5f, .2f, left, 1, -.2f, t, 1);
            wave(legs, 'z', 1.5f, .2f, left, 1, -.2f, t, 1);
            wave(flipper, 'x', .5f, .2f, false, 3, .1f, t, 1);
            wave(flipper, 'x', .65f, .25f, false, 0, -.1f, walk, stride);
        }
    }

    private static void roach(AnimalBrain brain, Rig.Instance visual) {
        Wildlife animal = brain.wildlife;
        Rig.Pose abdomen = visual.get("abdomen"), head = visual.get("head");
        float dance = animal.dance, t = brain.ticks, walk = brain.limbPhase, legs = brain.limbAmplitude;
        abdomen.pos.add(0, -15 * dance, 2 * dance);
        abdomen.rot.x -= rad(70) * dance;
        if (animal.maraca()) {
            wave(abdomen, 'y', .5f, .15f, false, 0, 0, t, dance);
            wave(abdomen, 'z', .5f, .15f, false, 1, 0, t, dance);
        } else {
            // IEEEremainder wraps t*15 into ±180 degrees, giving a 15 degree per tick spin
            // weighted by dance. For example, t 20 gives 300, which wraps to -60.
            abdomen.rot.y += rad(Math.IEEEremainder(t * 15, 360)) * dance;
        }
        // The abdomen bob is weighted by dance, up to 20 units below rest.
        bob(abdomen, .25f, 10, true, t, dance);
        bob(abdomen, 1.25f, 1.25f, true, walk, legs);
        for (String side : List.of("left", "right")) {
            boolean left = side.equals("left");
            Rig.Pose antenna = visual.get(side + "_antenna"), wing = visual.get(side + "_wing");
            wave(antenna, 'y', .25f, .25f, left, 1, -.1f, t, 1);
            wave(antenna, 'x', .25f, .0625f, false, -1, -.05f, t, 1);
            wave(antenna, 'x', .5f, .5f, false, -1, -.05f, t, dance);
            if (animal.flapping()) wave(wing, 'y', 1.65f, .3f, left, 0, -.2f, t, 1);
            // Wings show only on adults.
            wing.visible = brain.mob.isAdult();
            for (String part : List.of("front", "mid")) {
                Rig.Pose maraca = visual.get(side + "_maraca_" + part);
                maraca.visible = animal.maraca();
                maraca.scale.set(.62f);
            }
            Rig.Pose front = visual.get(side + "_leg_front"), mid = visual.get(side + "_leg_mid"), back = visual.get(side + "_leg_back");
            front.rot.y += rad(left ? -10 : 10) * dance;
            mid.rot.y += rad(left ? -10 : 10) * dance;
            if (animal.maraca()) {
                wave(front, 'y', .5f, .5f, false, 0, -.05f, t, dance);
                wave(mid, 'y', .5f, .5f, false, 2, -.05f, t, dance);
            }
            // The front and back legs on one side get opposite offsets, and the middle leg uses
            // the opposite mirror, forming the insect tripod pattern.
            wave(front, 'y', 1.25f, .5f, left, left ? 1 : -1, 0, walk, legs);
            wave(back, 'y', 1.25f, .5f, left, left ? -1 : 1, 0, walk, legs);
            wave(mid, 'y', 1.25f, .5f, !left, 0, 0, walk, legs);
        }
        head.rot.add(brain.headPitch, brain.headYaw, 0);
        wave(head, 'x', .125f, .125f, false, 0, .1f, t, 1);
        head.visible = !animal.headless();
        Rig.Pose sombrero = visual.get("sombrero");
        sombrero.visible = animal.maraca() && !animal.headless();
        sombrero.scale.set(.8f);
        float angle = rad(60) * dance;
        // The sombrero sits on a circle of radius 3.6 around (0, -1, -1) at angle 60 degrees times
        // dance. At dance 1 that gives about (0, .8, 2.12), set absolutely along with its x
        // rotation.
        sombrero.pos.set(0, -1 + 3.6f * cos(angle), -1 + 3.6f * sin(angle));
        sombrero.rot.x = angle;
        if (!brain.mob.isAdult()) head.scale.set(1.5f);
    }

    private static void seaBear(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        boolean water = brain.mob.isInWater();
        Rig.Pose body = visual.get("body"), head = visual.get("head");
        head.rot.y += brain.headYaw * .45f;
        head.rot.x += brain.headPitch * .35f;
        // Out of water the body wobbles and bounces; in water both terms are zero.
        float exposed = water ? 0 : 1;
        body.rot.z += (float) Math.sin(t * .9) * .16f * exposed;
        body.pos.y += (float) Math.abs(Math.sin(t * .45)) * .22f * exposed;
        if (water) {
            wave(visual.get("left_arm"), 'x', .24f, .55f, false, 0, 0, t, 1);
            wave(visual.get("right_arm"), 'x', .24f, .55f, true, 0, 0, t, 1);
            wave(visual.get("left_leg"), 'x', .24f, .35f, true, 1, 0, t, 1);
            wave(visual.get("right_leg"), 'x', .24f, .35f, false, 1, 0, t, 1);
            wave(visual.get("tail"), 'y', .18f, .3f, false, 0, 0, t, 1);
        } else {
            walkFour(visual, walk, stride, "left_arm", "right_arm", "left_leg", "right_leg");
        }
        wave(visual.get("snout"), 'x', .13f, .05f, false, 1, 0, t, 1);
        for (String side : new String[]{"left_ear", "right_ear"}) wave(visual.get(side), 'z', .17f, .09f, true, 0, 0, t, 1);
        if (!brain.mob.isAdult()) head.scale.set(1.4f);
    }

    private static void anteater(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        Rig.Pose head = visual.get("head");
        head.rot.y += brain.headYaw * .55f;
        head.rot.x += brain.headPitch * .45f;
        // A null anteater state gives tongue 0, which hides both tongue parts and removes their
        // motion.
        float tongue = brain.anteater == null ? 0 : brain.anteater.tongue();
        Rig.Pose tongue1 = visual.get("tongue1"), tongue2 = visual.get("tongue2");
        tongue1.visible = tongue > .01f;
        tongue2.visible = tongue > .01f;
        tongue1.pos.z -= 6 * tongue;
        tongue2.pos.z -= 6.5f * tongue;
        wave(tongue1, 'y', .6f, .1f, false, 0, 0, t, tongue);
        wave(tongue2, 'y', .6f, .14f, false, 1, 0, t, tongue);
        wave(visual.get("snout"), 'x', .11f, .06f, false, 1, 0, t, 1);
        for (String side : new String[]{"left", "right"}) {
            boolean left = side.equals("left");
            wave(visual.get(side + "_leg"), 'x', .95f, .58f, !left, 0, 0, walk, stride);
            wave(visual.get(side + "_arm"), 'x', .95f, .52f, left, 0, 0, walk, stride);
            wave(visual.get(side + "_ear"), 'z', .21f, .1f, left, 0, 0, t, 1);
        }
        wave(visual.get("tail"), 'y', .19f, .13f, false, 0, 0, t, 1);
        if (!brain.mob.isAdult()) head.scale.set(1.45f);
    }

    private static void anaconda(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        // A null anaconda state gives squeeze 0, so the body keeps its scale and only the idle jaw
        // moves.
        float squeeze = brain.anaconda == null ? 0 : brain.anaconda.strangle();
        Rig.Pose body = visual.get("part"), jaw = visual.get("jaw");
        wave(body, 'y', .16f, .42f, false, 0, 0, walk, stride);
        // The idle wave is weighted by 1 - stride, so it fades into the slither as the snake
        // moves.
        wave(body, 'y', .09f, .18f, false, 1, 0, t, 1 - stride);
        jaw.rot.x += .55f * squeeze + .06f * (float) Math.sin(t * .3);
        if (squeeze > 0) body.scale.set(1 + .12f * squeeze, 1 - .05f * squeeze, 1 + .12f * squeeze);
    }

    static void anacondaPart(AnimalBrain brain, Rig.Instance visual, int index, boolean tail) {
        Rig.Pose body = visual.get("part");
        // Each segment lags by .42*pi (about 1.32) radians per index, sending the slither down the
        // body.
        float offset = index * (float) Math.PI * .42f;
        wave(body, 'y', .16f, .42f, false, offset, 0, brain.limbPhase, brain.limbAmplitude);
        wave(body, 'y', .09f, .18f, false, 1 + offset, 0, brain.ticks, 1 - brain.limbAmplitude);
    }

    private static void tarantulaHawk(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        // A null state gives fly 0, so the wings stay still and the legs walk at full stride.
        float fly = brain.tarantulaHawk == null ? 0 : brain.tarantulaHawk.wings();
        Rig.Pose head = visual.get("head");
        head.rot.y += brain.headYaw * .5f;
        head.rot.x += brain.headPitch * .4f;
        for (int i = 0; i < 2; i++) {
            Rig.Pose wing = visual.get(i == 0 ? "wing_left" : "wing_right");
            boolean left = i == 0;
            wing.rot.z += (left ? 1 : -1) * rad(35) * fly;
            wave(wing, 'z', 1.35f, .95f, left, 0, 0, t, fly);
            wave(wing, 'x', 1.35f, .22f, false, 0, -.2f, t, fly);
        }
        for (String part : new String[]{"front", "mid", "back"}) {
            // Middle legs use the opposite mirror to the front and back legs, forming a tripod
            // gait.
            boolean alt = part.equals("mid");
            wave(visual.get("leg" + part + "_left"), 'x', 1.1f, .52f, alt, 0, 0, walk, stride * (1 - fly));
            wave(visual.get("leg" + part + "_right"), 'x', 1.1f, .52f, !alt, 0, 0, walk, stride * (1 - fly));
        }
        wave(visual.get("abdomen"), 'x', .21f, .09f, false, 1, 0, t, 1);
        wave(visual.get("stinger"), 'x', .31f, .14f, false, 0, 0, t, 1);
        wave(visual.get("antenna_left"), 'z', .23f, .13f, false, 0, 0, t, 1);
        wave(visual.get("antenna_right"), 'z', .23f, .13f, true, 0, 0, t, 1);
        for (String side : new String[]{"fang_left", "fang_right"}) wave(visual.get(side), 'x', .27f, .11f, false, 0, 0, t, 1);
        if (!brain.mob.isAdult()) head.scale.set(1.4f);
    }

    private static void sunbird(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks;
        Rig.Pose body = visual.get("body"), head = visual.get("head");
        visual.get("neck");
        head.rot.y += brain.headYaw * .6f;
        head.rot.x += brain.headPitch * .5f;
        // Falling speed pitches the body: -2 times the vertical velocity, clamped to ±1. For
        // example, a downward speed of .25 gives .5, or 9 degrees.
        float speed = Math.clamp((float) brain.mob.getVelocity().getY() * -2, -1f, 1f);
        body.rot.x += rad(18) * speed;
        wave(body, 'y', .06f, .05f, false, 0, 0, t, 1);
        for (String side : new String[]{"left", "right"}) {
            boolean left = side.equals("left");
            float sign = left ? 1 : -1;
            for (int i = 0; i < 3; i++) {
                // The first wing has no suffix, and indexes 1 and 2 use the text from TextNum.of.
                // A missing part returns null and is skipped.
                Rig.Pose wing = visual.get(side + "_wing" + (i == 0 ? "" : TextNum.of(i)));
                if (wing == null) continue;
                wave(wing, 'z', .19f, .34f, left, i * .55f, 0, t, 1);
                wing.rot.x += rad(8) * sin(t * .11f - i);
            }
            Rig.Pose leg = visual.get(side + "_leg"), foot = visual.get(side + "_foot");
            // Legs are tucked at a fixed 70 degrees with 30 degree feet, and no walk gait.
            leg.rot.x += rad(70);
            foot.rot.x += rad(30);
            wave(foot, 'x', .23f, .11f, false, 0, 0, t, 1);
        }
        wave(visual.get("tail1"), 'x', .11f, .1f, false, 1, 0, t, 1);
        wave(visual.get("tail2"), 'x', .11f, .16f, false, 2, 0, t, 1);
        wave(visual.get("tail2"), 'y', .07f, .1f, false, 0, 0, t, 1);
        wave(visual.get("hair"), 'x', .09f, .08f, false, 0, 0, t, 1);
        head.rot.x += rad(-10) + rad(6) * sin(t * .13f);
    }

    private static void flutter(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        // A null flutter state gives fly 0. Each part below is null-checked, so rigs without a
        // given part still animate the rest.
        float fly = brain.flutter == null ? 0 : brain.flutter.wings();
        Rig.Pose body = visual.get("body"), eyes = visual.get("eyes");
        if (body != null) body.rot.x += rad(20) * fly;
        if (eyes != null) {
            eyes.rot.y += brain.headYaw * .5f;
            eyes.rot.x += brain.headPitch * .4f;
        }
        for (String name : new String[]{"petals", "front_petal", "left_petal", "right_petal", "back_petal"}) {
            Rig.Pose petal = visual.get(name);
            // The petal offset is the name length modulo 3, and the petals flutter harder in
            // flight (.4 to 1.0).
            if (petal != null) wave(petal, 'x', .28f, .14f, name.startsWith("back"), name.length() % 3, 0, t, .4f + .6f * fly);
        }
        for (String side : new String[]{"left", "right"}) {
            Rig.Pose arm = visual.get(side + "_arm"), leg = visual.get(side + "_leg");
            if (arm != null) {
                arm.rot.z += (side.equals("left") ? 1 : -1) * rad(25) * fly;
                wave(arm, 'x', 1.4f, .5f, side.equals("left"), 0, 0, t, fly);
            }
            if (leg != null) wave(leg, 'x', 1.05f, .45f, !side.equals("left"), 0, 0, walk, stride * (1 - fly));
        }
    }

    private static void guster(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks;
        String[] layers = {"tornado", "tornado2", "tornadomid", "tornado3", "tornado4"};
        for (int i = 0; i < layers.length; i++) {
            Rig.Pose tornado = visual.get(layers[i]);
            if (tornado == null) continue;
            // The spin angle grows with ticks without wrapping, faster for higher layers: layer 0
            // turns .0455 per tick and layer 4 five times that.
            tornado.rot.y += t * .13f * (i + 1) * .35f;
            wave(tornado, 'z', .19f, .05f + i * .012f, false, i * .7f, 0, t, 1);
            float lift = brain.guster == null ? 0 : brain.guster.lift();
            // Lift widens upper layers more. Layer 0 gets no x or z growth since i*.25 is 0, while
            // every layer grows 6 percent in y per unit of lift.
            tornado.scale.set(1 + lift * .1f * (i * .25f), 1 + lift * .06f, 1 + lift * .1f * (i * .25f));
        }
        for (String side : new String[]{"eye_left", "eye_right"}) {
            Rig.Pose eye = visual.get(side);
            if (eye == null) continue;
            eye.rot.y += brain.headYaw * .4f;
            eye.rot.x += brain.headPitch * .3f;
            wave(eye, 'z', .31f, .11f, false, 0, 0, t, 1);
        }
    }

    private static void leafcutterAnt(AnimalBrain brain, Rig.Instance visual, boolean royal) {
        float t = brain.ticks, walk = brain.limbPhase, stride = brain.limbAmplitude;
        String front = royal ? "legront_left" : "legfront_left";
        String frontR = royal ? "legront_right" : "legfront_right";
        // Each array mixes a front and middle leg from one side with the back leg from the other,
        // so the three move together as a tripod.
        String[] leftLegs = {front, "legmid_left", "legback_right"};
        String[] rightLegs = {frontR, "legmid_right", "legback_left"};
        for (int i = 0; i < 3; i++) {
            wave(visual.get(leftLegs[i]), 'y', 1.9f, .42f, false, i * .9f, 0, walk, stride);
            wave(visual.get(rightLegs[i]), 'y', 1.9f, .42f, true, i * .9f, 0, walk, stride);
        }
        Rig.Pose head = visual.get("head");
        head.rot.y += brain.headYaw * .45f;
        head.rot.x += brain.headPitch * .3f;
        wave(visual.get("antenna_left"), 'z', .35f, .16f, false, 0, 0, t, 1);
        wave(visual.get("antenna_right"), 'z', .35f, .16f, true, 0, 0, t, 1);
        wave(visual.get("abdomen"), 'x', .17f, .06f, false, 1, 0, t, 1);
        float leaf = brain.leafcutter == null ? 0 : brain.leafcutter.leaf();
        Rig.Pose leafPose = visual.get("leaf");
        if (leafPose != null) {
            // The leaf shows above .01, and its sway runs only while it is shown.
            leafPose.visible = leaf > .01f;
            if (leafPose.visible) {
                wave(leafPose, 'z', .15f, .12f, false, 0, 0, t, 1);
                wave(leafPose, 'x', .11f, .07f, false, 1, 0, t, 1);
            }
        }
        for (String name : new String[]{"leaf_r1"}) {
            Rig.Pose bone = visual.get(name);
            // The leaf bone's sway is weighted by the leaf value from the brain, so it stops when
            // there is no leaf.
            if (bone != null) wave(bone, 'z', .15f, .1f, false, 1, 0, t, leaf);
        }
        wave(visual.get("fangs"), 'x', .21f, .09f, false, 0, 0, t, 1);
        if (!brain.mob.isAdult()) head.scale.set(1.5f);
    }

    private static void farseer(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks;
        // A null farseer state means fully revealed (1) with no laser (0).
        float reveal = brain.farseer == null ? 1 : brain.farseer.emerge();
        float eye = brain.farseer == null ? 0 : brain.farseer.laser();
        Rig.Pose head = visual.get("head");
        head.rot.y += brain.headYaw * .7f;
        head.rot.x += brain.headPitch * .6f;
        for (String mask : new String[]{"leftUpperMask", "rightUpperMask", "leftLowerMask", "rightLowerMask"}) {
            Rig.Pose rig = visual.get(mask);
            if (rig != null) {
                float sign = mask.startsWith("left") ? 1 : -1;
                rig.rot.z += sign * rad(12) * reveal;
                // mask.hashCode() % 4 gives a fixed offset per mask between -3 and 3.
                wave(rig, 'x', .17f, .06f, false, mask.hashCode() % 4, 0, t, 1);
            }
        }
        Rig.Pose mainEye = visual.get("eye");
        if (mainEye != null) {
            mainEye.rot.x -= rad(14) * eye;
            wave(mainEye, 'y', .13f, .08f, false, 0, 0, t, 1);
        }
        for (String side : new String[]{"left", "right"}) {
            boolean left = side.equals("left");
            float sign = left ? 1 : -1;
            Rig.Pose arm = visual.get(side + "Arm"), elbow = visual.get(side + "Elbow"), hand = visual.get(side + "Hand");
            Rig.Pose arm2 = visual.get(side + "Arm2"), elbow2 = visual.get(side + "Elbow2"), hand2 = visual.get(side + "Hand2");
            // Every arm, elbow and hand part is null-checked, and second-pair motions use the
            // opposite mirror and larger offsets.
            if (arm != null) {
                arm.rot.z += sign * rad(15) * reveal;
                wave(arm, 'x', .21f, .12f, left, 0, 0, t, 1);
            }
            if (elbow != null) wave(elbow, 'x', .27f, .17f, !left, .8f, 0, t, 1);
            if (hand != null) wave(hand, 'y', .31f, .14f, left, 1.4f, 0, t, 1);
            if (arm2 != null) {
                arm2.rot.z -= sign * rad(20) * reveal;
                wave(arm2, 'x', .19f, .14f, !left, 2.1f, 0, t, 1);
            }
            if (elbow2 != null) wave(elbow2, 'x', .25f, .19f, left, 2.9f, 0, t, 1);
            if (hand2 != null) wave(hand2, 'y', .29f, .16f, !left, 3.4f, 0, t, 1);
        }
        wave(visual.get("bodyCube1"), 'z', .09f, .05f, false, 0, 0, t, 1);
        wave(visual.get("bodyCube2"), 'z', .09f, .05f, true, 0, 0, t, 1);
    }

    private static void voidWorm(AnimalBrain brain, Rig.Instance visual) {
        float t = brain.ticks;
        Rig.Pose neck = visual.get("neck"), head = visual.get("head");
        if (neck != null) {
            wave(neck, 'x', .11f, .09f, false, 0, 0, t, 1);
            neck.rot.y += brain.headYaw * .2f;
        }
        if (head != null) {
            head.rot.y += brain.headYaw * .5f;
            head.rot.x += brain.headPitch * .4f;
            wave(head, 'x', .09f, .06f, false, 1, 0, t, 1);
        }
        // The jaw opens between 0 and .4 on ticks, plus the jaw value of the void worm when
        // present. The top jaw gets the negative.
        float jaw = .2f + .2f * sin(t * .12f) + (brain.voidWorm == null ? 0 : brain.voidWorm.jaw());
        for (String name : new String[]{"topjaw", "bottomjaw"}) {
            Rig.Pose jawRig = visual.get(name);
            if (jawRig != null) jawRig.rot.x += name.equals("topjaw") ? -jaw : jaw;
        }
        for (String name : new String[]{"topfrills_left", "topfrills_right", "bottomfrills_left", "bottomfrills_right"}) {
            Rig.Pose rig = visual.get(name);
            if (rig != null) {
                boolean left = name.contains("left");
                // The frill offset is the name length modulo 3, with a slow ±6 degree z sway whose
                // sign flips by side.
                wave(rig, 'x', .13f, .1f, false, name.length() % 3, 0, t, 1);
                rig.rot.z += (left ? 1 : -1) * rad(6) * sin(t * .1f);
            }
        }
        for (String name : new String[]{"eye_top_r1", "eye_bottom_r1"}) {
            Rig.Pose rig = visual.get(name);
            if (rig != null) wave(rig, 'z', .15f, .07f, false, 0, 0, t, 1);
        }
    }

    /**
     * Called per body segment with its index; each segment lags by .55 radians. The front flag
     * mirrors the z sway and shrinks the segment.
     */
    static void voidWormPart(AnimalBrain brain, Rig.Instance visual, int index, boolean front) {
        Rig.Pose body = visual.get("body");
        float offset = index * .55f;
        // The body wave keeps 35 percent strength when still and rises to 100 percent at full limb
        // amplitude.
        wave(body, 'x', .13f, .1f, false, offset, 0, brain.limbPhase, .35f + .65f * brain.limbAmplitude);
        wave(body, 'z', .09f, .07f, front, offset + 1, 0, brain.ticks, 1);
        for (String name : new String[]{"frillstop_left", "frillstop_right", "frillsbottom_left", "frillsbottom_right"}) {
            Rig.Pose rig = visual.get(name);
            if (rig != null) wave(rig, 'x', .15f, .11f, false, offset + name.length() % 2, 0, brain.ticks, 1);
        }
        for (String name : new String[]{"frillstop_left_r1", "frillstop_right_r1", "frillsbottom_left_r1", "frillsbottom_right_r1"}) {
            Rig.Pose rig = visual.get(name);
            if (rig != null) wave(rig, 'x', .15f, .08f, false, offset, 0, brain.ticks, 1);
        }
        // Front segments are scaled down to (.85, .90, .85) with set, replacing any earlier scale.
        if (front) body.scale.set(.85f, .90f, .85f);
    }

    // Finds the keyframe containing the given tick and blends from the previous keyframe into it.
    private static void applyClip(List<Keyframe> frames, int frame, Rig.Instance visual) {
        // Starts from an empty map, so during the first keyframe the blend runs from the rest pose
        // toward that keyframe.
        Map<String, Delta> previous = Map.of();
        for (Keyframe keyframe : frames) {
            // Frame counts down through each keyframe's ticks until it lands inside one. For
            // example, ticks [5, 10] and frame 8: 8 is not below 5, so frame becomes 3; 3 is below
            // 10.
            if (frame < keyframe.ticks) {
                // An ease-out curve: sin(pi/2 * 3/10) ≈ .454 gives the new keyframe .454 weight
                // and the previous .546.
                float value = sin((float) (Math.PI / 2) * frame / keyframe.ticks);
                mix(previous, 1 - value, visual);
                mix(keyframe.bones, value, visual);
                // Only one pair of keyframes is blended per call. If frame runs past the total
                // ticks, the loop ends and nothing is applied.
                return;
            }
            frame -= keyframe.ticks;
            previous = keyframe.bones;
        }
    }

    private static void mix(Map<String, Delta> source, float amount, Rig.Instance visual) {
        // Each named bone's offsets are scaled by amount and added to its pose, so the two mix
        // calls sum to a weighted blend of the neighbouring keyframes.
        source.forEach((name, delta) -> {
            Rig.Pose pose = visual.get(name);
            pose.pos.add(amount * delta.pos()[0], amount * delta.pos()[1], amount * delta.pos()[2]);
            pose.rot.add(amount * delta.rot()[0], amount * delta.rot()[1], amount * delta.rot()[2]);
        });
    }
}
