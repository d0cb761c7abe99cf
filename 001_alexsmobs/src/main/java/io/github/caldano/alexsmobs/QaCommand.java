/*
 * Runs a player-only testing command that hands out item kits packed in shulker boxes, summons
 * single species and drives a test zoo. execute checks the executor and permission, then
 * dispatches on the first argument; any unmatched form falls through to one help line. The kit
 * path sorts every item id from Items into a section, using EntityLoot drop names and the item's
 * food component, then splits each section into 27-slot boxes. Boxes are given only when enough
 * empty storage slots exist for all of them. Summoning, zoo visits, returns and counts are
 * delegated to QaZoo, and species come from Species.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * The tester's toolkit.
 * <ul>
 *   <li>{@code /alexqa kit} - every item in the build, sorted into loot / food /
 *       crafted / brewed / field pieces / eggs, one shulker box per page.</li>
 *   <li>{@code /alexqa kit <category>} - just one category.</li>
 *   <li>{@code /alexqa kit sample} - a single shulker box with a row of loot and a
 *       row of crafted items.</li>
 *   <li>{@code /alexqa summon <species>} and the {@code /alexqa zoo} commands.</li>
 * </ul>
 * Players only. Permission {@value #PERMISSION}.
 */
final class QaCommand implements BasicCommand {

    /**
     * Both permission() and execute check this node; execute re-checks it because a console or
     * command block may run the command for a player.
     */
    static final String PERMISSION = "alexsmobs.qa";

    private final Items items;
    private final EntityLoot loot;
    private final QaZoo zoo;

    QaCommand(Items items, EntityLoot loot, QaZoo zoo) {
        this.items = items;
        this.loot = loot;
        this.zoo = zoo;
    }

    @Override
    public String permission() {
        return PERMISSION;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        // The pattern binds player only when the executor is a Player, so non-player sources and
        // players without the node both get the red refusal.
        if (!(source.getExecutor() instanceof Player player) || !player.hasPermission(PERMISSION)) {
            source.getSender().sendMessage(
                    Component.text("Нужен игрок с разрешением alexsmobs.qa.", NamedTextColor.RED));
            return;
        }
        if (args.length > 0) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "kit" -> {
                    // Checked before the section lookup because "sample" is not a Section key, so
                    // byKey would return null for it.
                    if (args.length == 2 && args[1].equals("sample")) {
                        giveSample(player);
                        return;
                    }
                    Section only = args.length == 2 ? Section.byKey(args[1]) : null;
                    // Accepts exactly "kit" (only stays null, all sections) or "kit <known key>";
                    // an unknown key or extra arguments skip the return and end on the help line
                    // below the switch.
                    if (args.length <= 2 && (args.length == 1 || only != null)) {
                        giveKit(player, only);
                        return;
                    }
                }
                case "summon" -> {
                    // Extra arguments after the species name are ignored; a bare "summon" reaches
                    // the help line.
                    if (args.length >= 2) {
                        summon(player, args[1]);
                        return;
                    }
                }
                // Both spellings reach the same listing; args[0] was lowercased with the root
                // locale before matching.
                case "catalog", "каталог" -> {
                    listCatalog(player);
                    return;
                }
                case "zoo" -> {
                    if (args.length == 2 && (args[1].equals("list") || args[1].equals("список"))) {
                        listZoo(player);
                        return;
                    }
                    // "zoo" with any other second argument is not matched here and ends on the
                    // help line.
                    if (args.length == 1) {
                        zoo.visit(player);
                        return;
                    }
                }
                case "back" -> {
                    if (args.length == 1) {
                        zoo.back(player);
                        return;
                    }
                }
                default -> {}
            }
        }
        player.sendMessage(Component.text(
                "Тест-команды: /alexqa kit [sample|loot|food|craft|brew|field|eggs] · "
                        + "/alexqa zoo [list] · /alexqa summon <вид> · /alexqa catalog · /alexqa back",
                NamedTextColor.AQUA));
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Offers only these three first words; the other subcommands still work when typed in
        // full.
        if (args.length <= 1) {
            return List.of("kit", "zoo", "back");
        }
        if (args.length == 2 && args[0].equals("kit")) {
            return Stream.concat(Stream.of("sample"), Arrays.stream(Section.values()).map(s -> s.key)).toList();
        }
        if (args.length == 2 && args[0].equals("zoo")) {
            return List.of("list");
        }
        if (args.length == 2 && args[0].equals("summon")) {
            return Arrays.stream(Species.values()).map(s -> s.id).toList();
        }
        return List.of();
    }

    /**
     * The whole build is sorted before the optional section filter, so asking for one category
     * costs the same lookup work as the full kit.
     */
    private void giveKit(Player player, Section only) {
        // --- sort every item into a section ------------------------------------
        EnumMap<Section, List<Sample>> sections = new EnumMap<>(Section.class);
        for (Section section : Section.values()) {
            sections.put(section, new ArrayList<>());
        }
        Set<String> crafted = items.craftedIds();
        Set<String> looted = loot.itemNames();

        // Iterating a TreeSet visits ids in alphabetical order, though each section is re-sorted
        // by key before packing anyway.
        for (String id : new TreeSet<>(items.ids())) {
            ItemStack stack = items.make(id);
            Section where;
            // First match wins. Egg ids go first, then brews. A crafted item with a food component
            // falls through to FOOD, because the CRAFT test excludes it and the next test catches
            // it. Loot is tested only after that, against names carrying the "alexsmobs:" prefix.
            if (id.startsWith("spawn_egg_")) {
                where = Section.EGGS;
            } else if (items.brews().contains(id)) {
                where = Section.BREW;
            } else if (crafted.contains(id) && !stack.hasData(DataComponentTypes.FOOD)) {
                where = Section.CRAFT;
            } else if (stack.hasData(DataComponentTypes.FOOD)) {
                where = Section.FOOD;
            } else if (looted.contains("alexsmobs:" + id)) {
                where = Section.LOOT;
            } else {
                where = Section.FIELD;
            }
            // Applied after the chain, so a looted straddlite lands in LOOT even when the chain
            // chose CRAFT.
            if (id.equals("straddlite") && looted.contains("alexsmobs:" + id)) {
                where = Section.LOOT; // dropped straddlite goes with the loot even if it is also crafted
            }
            sections.get(where).add(new Sample(id, stack));
        }

        // --- vanilla items the drop tables produce ------------------------------
        for (String name : looted) {
            // Only vanilla drops are handled here; mod drops were already placed through the item
            // ids above.
            if (!name.startsWith("minecraft:")) {
                continue;
            }
            Material material = Material.matchMaterial(name);
            // Names that do not resolve, and materials that exist only as blocks, are skipped
            // because they cannot be put into a box.
            if (material == null || !material.isItem()) {
                continue;
            }
            // Vanilla drops keep the full "minecraft:" name as their key, so they sort by that
            // string among the mod ids.
            sections.get(material.isEdible() ? Section.FOOD : Section.LOOT)
                    .add(new Sample(name, ItemStack.of(material)));
        }

        // --- pack into shulker boxes: 27 per box -------------------------------
        List<ItemStack> boxes = new ArrayList<>();
        List<String> summary = new ArrayList<>();
        for (Section section : Section.values()) {
            if (only != null && only != section) {
                continue;
            }
            List<Sample> list = sections.get(section);
            list.sort(Comparator.comparing(Sample::key));
            // Ceiling division by the 27 slots of a shulker box: 30 samples give (30 + 26) / 27 =
            // 2 pages of 27 and 3, and an empty section gives 0 pages and no box.
            int pages = (list.size() + 26) / 27;
            for (int page = 0; page < pages; page++) {
                List<Sample> chunk = list.subList(page * 27, Math.min(list.size(), (page + 1) * 27));
                boxes.add(box(section, chunk, page, pages));
            }
            // Empty sections are left out of the summary as well as producing no box.
            if (pages > 0) {
                summary.add(section.title + " " + list.size());
            }
        }

        // --- hand them out only if every box fits ------------------------------
        PlayerInventory inventory = player.getInventory();
        // Counts only empty main storage slots, since each box needs a whole slot and cannot stack
        // onto anything.
        int free = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack == null || stack.isEmpty()) {
                free++;
            }
        }
        // All or nothing: with fewer free slots than boxes nothing is given and the player is told
        // how many are needed.
        if (free < boxes.size()) {
            player.sendMessage(Component.text("Нужно свободных слотов: " + boxes.size()
                    + ". Ничего не выдано. Можно взять одну категорию.", NamedTextColor.RED));
            return;
        }
        int given = 0;
        // The array is filled and then written back in one call. The loop stops once every box is
        // placed, and the free count above guarantees enough empty entries.
        ItemStack[] slots = inventory.getStorageContents();
        for (int i = 0; i < slots.length && given < boxes.size(); i++) {
            if (slots[i] == null || slots[i].isEmpty()) {
                slots[i] = boxes.get(given++);
            }
        }
        inventory.setStorageContents(slots);
        player.sendMessage(Component.text(
                "Тестовый кит: " + boxes.size() + " шалкеров · " + String.join("; ", summary),
                NamedTextColor.GREEN));
    }

    /** One item of the kit with the id it is sorted by. */
    private record Sample(String key, ItemStack stack) {
    }

    /** Kit categories, each packed into shulker boxes of its own colour. */
    private enum Section {
        LOOT("loot", "Добыча и сырьё", Material.ORANGE_SHULKER_BOX),
        FOOD("food", "Еда и готовка", Material.GREEN_SHULKER_BOX),
        CRAFT("craft", "Крафт и снаряжение", Material.CYAN_SHULKER_BOX),
        BREW("brew", "Варка", Material.PURPLE_SHULKER_BOX),
        FIELD("field", "Предметы взаимодействия", Material.LIGHT_BLUE_SHULKER_BOX),
        EGGS("eggs", "Яйца призыва", Material.YELLOW_SHULKER_BOX);

        final String key;
        final String title;
        final Material box;

        Section(String key, String title, Material box) {
            this.key = key;
            this.title = title;
            this.box = box;
        }

        /**
         * Exact, case-sensitive match on key; returns null for unknown keys, which execute treats
         * as invalid.
         */
        static Section byKey(String key) {
            for (Section section : values()) {
                if (section.key.equals(key)) {
                    return section;
                }
            }
            return null;
        }
    }

    /**
     * {@code /alexqa kit sample} - one shulker box with a row of nine loot items and
     * a row of nine crafted items.
     */
    private void giveSample(Player player) {
        PlayerInventory inventory = player.getInventory();
        // firstEmpty returns a negative value when nothing is free. Indices of 36 and above are
        // also refused, so the box only goes into the main storage area.
        int slot = inventory.firstEmpty();
        if (slot < 0 || slot >= 36) {
            player.sendMessage(Component.text("Нет свободного слота. Шалкер не выдан.", NamedTextColor.RED));
            return;
        }
        // 9 loot items in the top row, 9 crafted ones in the bottom row.
        String[][] pick = {
                {"centipede_leg", "hemolymph_sac", "mimicream", "rainbow_jelly", "roadrunner_feather",
                        "bear_fur", "emu_feather", "lobster_tail", "soul_heart"},
                {"centipede_leggings", "roadrunner_boots", "blood_sprayer", "hemolymph_blaster",
                        "straddle_saddle", "straddle_helmet", "straddleboard", "maraca", "animal_dictionary"},
        };
        // The item meta and the block state read from it are edited, then written back in order:
        // setBlockState before setItemMeta, or the box contents are lost.
        ItemStack stack = ItemStack.of(Material.WHITE_SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
        ShulkerBox box = (ShulkerBox) meta.getBlockState();
        Component title = Component.text("Alex’s Mobs · пробный шалкер", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false);
        box.customName(title);
        for (int row = 0; row < pick.length; row++) {
            for (int i = 0; i < pick[row].length; i++) {
                // row * 18 puts row 0 in slots 0–8 and row 1 in slots 18–26, the top and bottom
                // rows of the 27-slot box, leaving the middle row empty.
                box.getInventory().setItem(row * 18 + i, items.make(pick[row][i]));
            }
        }
        meta.setBlockState(box);
        meta.displayName(title);
        meta.lore(List.of(Component.text("Верхний ряд — добыча; нижний — крафт", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        stack.setItemMeta(meta);
        inventory.setItem(slot, stack);
        player.sendMessage(Component.text(
                "Пробный шалкер: 9 трофеев и 9 результатов крафта.", NamedTextColor.GREEN));
    }

    private void summon(Player player, String name) {
        // An unknown name is reported with a pointer to the catalog instead of calling into the
        // zoo.
        Species species = Species.parse(name);
        if (species == null) {
            player.sendMessage(Component.text("Нет такого вида: " + name
                    + ". Список: /alexqa catalog", NamedTextColor.RED));
            return;
        }
        // A false result is reported as the server cancelling the spawn.
        boolean ok = zoo.summonFor(player, species);
        player.sendMessage(ok
                ? Component.text("Призвано рядом: " + species.nameRu()
                        + " (alexsmobs:" + species.id + ")", NamedTextColor.GREEN)
                : Component.text("Сервер отменил призыв " + species.id + ".", NamedTextColor.RED));
    }

    /** Lists the species in the build and those not yet ported. */
    private void listCatalog(Player player) {
        StringBuilder shipped = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        for (Species species : Species.values()) {
            // Separators are added only after the first entry, so the list has no leading " · ".
            shipped.append(shipped.isEmpty() ? "" : " · ").append(species.id);
        }
        for (String id : Species.pending()) {
            pending.append(pending.isEmpty() ? "" : " · ").append(id);
        }
        // The total in this message is a fixed figure, not derived from Species.
        player.sendMessage(Component.text(
                "Видов в сборке: " + Species.values().length + " из 90.", NamedTextColor.AQUA));
        player.sendMessage(Component.text("Готовые: " + shipped, NamedTextColor.GRAY));
        // The "all present" line appears only when Species.pending() yields no ids.
        if (!pending.isEmpty()) {
            player.sendMessage(
                    Component.text("Ещё не перенесены: " + pending, NamedTextColor.DARK_GRAY));
        } else {
            player.sendMessage(Component.text("Все 90 видов эталона на месте.", NamedTextColor.GREEN));
        }
        player.sendMessage(Component.text(
                "/мобы призвать <id> · /alexqa summon <id> · /alexqa zoo",
                NamedTextColor.AQUA));
    }

    private void listZoo(Player player) {
        int count = zoo.count();
        player.sendMessage(Component.text(
                "В зоопарке экспонатов: " + count + ". Построить/открыть: /alexqa zoo",
                NamedTextColor.AQUA));
    }

    /**
     * Builds one box for a page of a section; items must hold at most 27 samples, which the page
     * split in giveKit guarantees. The title gets a page suffix only when the section spans
     * several boxes, e.g. " · 2/3".
     */
    private static ItemStack box(Section section, List<Sample> items, int page, int pages) {
        ItemStack stack = ItemStack.of(section.box);
        BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
        ShulkerBox box = (ShulkerBox) meta.getBlockState();
        Component title = Component.text(section.title
                + (pages > 1 ? " · " + (page + 1) + "/" + pages : ""), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false);
        box.customName(title);
        for (int i = 0; i < items.size(); i++) {
            // Samples fill slots from 0 in key order, so a short last page leaves the trailing
            // slots empty.
            box.getInventory().setItem(i, items.get(i).stack());
        }
        meta.setBlockState(box);
        meta.displayName(title);
        // The lore counts the samples in this box only, not in the whole section.
        meta.lore(List.of(Component.text("Alex’s Mobs · " + items.size() + " образцов", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        stack.setItemMeta(meta);
        return stack;
    }
}
