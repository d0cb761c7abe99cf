/*
 * Tests the animal parts joined into the plug-in, using the shared world, players and helpers
 * (spawn, click, item, stack, status, until, dropped) brought in by the static import from
 * FaunaFamiliesTest. Each test spawns its animals at its own coordinates, acts on them with
 * clicks, damage and server ticks, then checks held counts, status lines, health and drops. Two
 * local helpers serve the checks: drawn matches the item displays that draw a rig bone, and tame
 * clicks until the action bar reports a taming.
 */
package io.github.caldano.alexsmobs;

import static io.github.caldano.alexsmobs.FaunaFamiliesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The animal parts joined into the plug-in (clicks, the sunbird's curse, head skins). */
class JoinedPartsTest {
    @BeforeAll
    static void start() {
        // Runs once for the whole class, so every test shares one world and Alex; the distinct
        // spawn coordinates keep each test's animals apart.
        begin(JoinedPartsTest.class);
    }

    /** Whether an item display shows the given rig bone in the given skin. */
    static boolean drawn(String skin, String bone) {
        // Builds the stack a display of that bone should hold, a paper item whose model key is
        // rig/skin/bone, e.g. rig/guster_soul/tornado; the match is by ItemStack.equals, so any
        // other meta on the display's stack makes it fail.
        var model = ItemStack.of(Material.PAPER);
        model.editMeta(m -> m.setItemModel(Items.key("rig/" + skin + "/" + bone)));
        return world.getEntities().stream().anyMatch(e -> e instanceof ItemDisplay d && model.equals(d.getItemStack()));
    }

    /** How many items Alex holds in the main hand. */
    static int held() {
        return alex.getInventory().getItemInMainHand().getAmount();
    }

    /** Clicks until the action bar reports the taming, at most the given clicks. */
    static boolean tame(org.bukkit.entity.Entity animal, ItemStack food, int clicks) {
        // Only output after this mark is searched, so a taming reported in an earlier test cannot
        // end the loop.
        int mark = server.output().size();
        // Stops at the first taming message or after the given clicks, and each click must be
        // taken by the plug-in.
        for (int i = 0; i < clicks && !StandIn.since(mark).contains(": приручён"); i++) assertTrue(click(animal, food));
        // (?s) lets .* cross lines while [^\n]* keeps the taming text on Alex's own action bar
        // line.
        return StandIn.since(mark).matches("(?s).*\\[Alex] \\[action bar] [^\\n]*: приручён.*");
    }

    @Test
    void anteaterFeedsOnInsects() {
        var anteater = spawn("anteater", 100, 100);
        anteater.damage(6);
        assertTrue(click(anteater, item("maggot", 4)));
        // Four maggots down to three: one is spent per click.
        assertEquals(3, held());
        assertTrue(status(anteater).contains("состояние=сытый, бродит"));
        // Each insect is two feeds; a feed heals 2 every 18 ticks.
        assertTrue(until(40, () -> anteater.getHealth() >= 16));
    }

    @Test
    void anacondaEatsChickenAndShowsItsSkin() {
        var anaconda = spawn("anaconda", 200, 200);
        anaconda.damage(8);
        assertTrue(click(anaconda, ItemStack.of(Material.CHICKEN, 3)));
        assertEquals(36, anaconda.getHealth());
        assertEquals(2, held());
        // In creative the food is not spent.
        alex.setGameMode(org.bukkit.GameMode.CREATIVE);
        assertTrue(click(anaconda, ItemStack.of(Material.CHICKEN, 3)));
        // Creative leaves the three chicken untouched.
        assertEquals(3, held());
        assertTrue(status(anaconda).contains("состояние=сытая, ползёт"));
        // A yellow or shedding one (3 in 4 are) wears that skin on its head.
        int skin = 0;
        // Respawns up to twelve times until the skin value is not zero; bit 1 means yellow and bit
        // 2 shedding.
        for (int i = 0; i < 12 && skin == 0; i++) {
            anaconda.remove();
            anaconda = spawn("anaconda", 200, 210);
            skin = anaconda.getPersistentDataContainer().get(Items.key("anaconda_skin"), PersistentDataType.INTEGER);
        }
        server.tick(4);
        // A skin of 3, for example, must be drawn as anaconda_yellow_shedding, and the plain skin
        // must not be drawn at all.
        assertTrue(drawn("anaconda" + ((skin & 1) != 0 ? "_yellow" : "") + ((skin & 2) != 0 ? "_shedding" : ""), "head"));
        assertFalse(drawn("anaconda", "head"));
        // At night one that is not shedding starts to, and leaves its shed skin behind.
        do {
            anaconda.remove();
            anaconda = spawn("anaconda", 200, 230);
            skin = anaconda.getPersistentDataContainer().get(Items.key("anaconda_skin"), PersistentDataType.INTEGER);
        } while ((skin & 2) != 0);
        alex.teleport(alex.getLocation().add(60, 0, 0));
        world.setTime(18000);
        // Stopping the clock holds the time at 18000 for the whole wait of up to 40000 ticks; it
        // is turned back on before the drop checks.
        world.setGameRule(org.bukkit.GameRules.ADVANCE_TIME, false);
        var shedder = anaconda;
        assertTrue(until(40_000, () -> (shedder.getPersistentDataContainer()
                .get(Items.key("anaconda_skin"), PersistentDataType.INTEGER) & 2) != 0));
        world.setGameRule(org.bukkit.GameRules.ADVANCE_TIME, true);
        // Exactly one shed skin and no rattle lie within 3 blocks of the snake.
        assertEquals(1, dropped(shedder.getLocation(), 3, "shed_snake_skin"));
        assertEquals(0, dropped(shedder.getLocation(), 3, "rattlesnake_rattle"));
    }

    @Test
    void tarantulaHawkIsTamedWithFlowersAndSits() {
        var hawk = spawn("tarantula_hawk", 300, 300);
        assertTrue(tame(hawk, stack(Material.SUNFLOWER), 40));
        assertEquals(0, held());
        int mark = server.output().size();
        // An empty-hand click by the owner seats the hawk, which must also lose its AI.
        assertTrue(click(hawk, ItemStack.empty()));
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Тарантуловый ястреб: сидеть"));
        assertTrue(status(hawk).contains("сидит по приказу"));
        assertFalse(hawk.hasAI());
        hawk.damage(6);
        assertTrue(click(hawk, stack(Material.SUNFLOWER)));
        assertEquals(16, hawk.getHealth());
        assertEquals(0, held());
    }

    @Test
    void sunbirdCursesWhoeverHurtsIt() {
        var sunbird = spawn("sunbird", 400, 400);
        alex.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 600, 0));
        sunbird.damage(1, alex);
        assertTrue(alex.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertFalse(alex.hasPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void flutterIsTamedWithBoneMealPottedAndSeated() {
        var flutter = spawn("flutter", 500, 500);
        assertTrue(tame(flutter, stack(Material.BONE_MEAL), 80));
        assertEquals(0, held());
        int mark = server.output().size();
        // The pot click leaves held at 1, unlike the spent bone meal before it.
        assertTrue(click(flutter, stack(Material.FLOWER_POT)));
        assertEquals(1, held());
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Порхун: в горшке"));
        assertTrue(status(flutter).contains("сидит в горшке"));
        // Shears take it out of the pot, and it flutters again.
        assertTrue(click(flutter, stack(Material.SHEARS)));
        assertEquals(1, held());
        assertTrue(status(flutter).contains("порхает"));
        assertTrue(click(flutter, ItemStack.empty()));
        assertTrue(status(flutter).contains("сидит по приказу"));
        // Bone meal heals the tame flutter and is spent.
        flutter.damage(2);
        // Two bone meal down to one: only one is spent on the heal.
        assertTrue(click(flutter, ItemStack.of(Material.BONE_MEAL, 2)));
        assertEquals(1, held());
    }

    @Test
    void gusterIsDrawnInItsSkin() {
        var guster = spawn("guster", 600, 600);
        server.tick(4);
        assertTrue(drawn("guster", "tornado"));
        // A soul guster, as stored in the chunk, is drawn in the soul skin after the chunk loads again.
        guster.getPersistentDataContainer().set(Items.key("guster_variant"), PersistentDataType.INTEGER, 2);
        // Block coordinates shifted right by 4 give chunk coordinates, 16 blocks to a chunk: 600
        // becomes 37.
        int cx = guster.getLocation().getBlockX() >> 4, cz = guster.getLocation().getBlockZ() >> 4;
        // Alex leaves first so that the guster's chunk can unload; the assertion requires the
        // unload to succeed.
        alex.teleport(new Location(world, 0.5, 63, 0.5));
        assertTrue(world.unloadChunk(cx, cz));
        world.getChunkAt(cx, cz);
        // Back beside the guster so that its display is drawn again after four ticks.
        alex.teleport(new Location(world, 600.5, 63, 606.5));
        server.tick(4);
        assertTrue(drawn("guster_soul", "tornado"));
    }

    @Test
    void leafcutterColonyIsHealedWithPupae() {
        var ant = spawn("leafcutter_ant", 700, 700);
        var other = spawn("leafcutter_ant", 703, 700);
        ant.damage(3);
        other.damage(3);
        // One pupa spent on the clicked ant also heals the ant 3 blocks away, both to 7.
        assertTrue(click(ant, item("leafcutter_ant_pupa", 3)));
        assertEquals(2, held());
        assertEquals(7, ant.getHealth());
        assertEquals(7, other.getHealth());
    }

    @Test
    void onlyTheRightItemOrOwnerCounts() {
        // Other items leave the anteater hungry and the ants unhealed.
        var anteater = spawn("anteater", 800, 800);
        // The click's result is not asserted; only the anteater's unchanged state counts.
        click(anteater, stack(Material.CHICKEN));
        assertTrue(status(anteater).contains("состояние=вынюхивает"));
        var ant = spawn("leafcutter_ant", 820, 800);
        ant.damage(3);
        click(ant, item("maggot", 1));
        // The maggot does not heal the ant, which keeps the health left after 3 damage.
        assertEquals(5, ant.getHealth());
        // A stranger cannot seat Alex's hawk nor pot his flutter; a potted flutter cannot sit.
        var bob = server.join("Bob");
        var hawk = spawn("tarantula_hawk", 840, 800);
        assertTrue(tame(hawk, stack(Material.SUNFLOWER), 40));
        bob.teleport(hawk.getLocation());
        // Bob's empty-hand click must leave the hawk standing with its AI.
        click(bob, hawk, ItemStack.empty());
        assertTrue(hawk.hasAI());
        var flutter = spawn("flutter", 860, 800);
        assertTrue(tame(flutter, stack(Material.BONE_MEAL), 80));
        click(bob, flutter, stack(Material.FLOWER_POT));
        assertFalse(status(flutter).contains("горшке"));
        // Alex pots his own flutter; his empty-hand click afterwards must not seat it.
        click(flutter, stack(Material.FLOWER_POT));
        click(flutter, ItemStack.empty());
        assertTrue(status(flutter).contains("сидит в горшке"));
        // Bob leaves so that later tests see only Alex.
        server.quit(bob);
        // A creative attacker is not cursed.
        var sunbird = spawn("sunbird", 880, 800);
        // Creative mode is what stops the curse here; the attack is the same as in
        // sunbirdCursesWhoeverHurtsIt.
        alex.setGameMode(org.bukkit.GameMode.CREATIVE);
        sunbird.damage(1, alex);
        assertFalse(alex.hasPotionEffect(PotionEffectType.SLOWNESS));
    }
}
