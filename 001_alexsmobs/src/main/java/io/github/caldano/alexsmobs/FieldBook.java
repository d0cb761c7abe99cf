/*
 * Builds the pages of an in-game animal dictionary as Adventure text components, from two sources:
 * built-in short cards keyed by Species, and longer articles read from dictionary-notes.json. At
 * class initialisation the articles are loaded, checked and sorted by Russian title. They are then
 * split into the subset that maps to a Species, indexed under several alias keys, and rendered
 * into two fixed index books, so later lookups only pick prebuilt or freshly assembled page lists.
 * Callers use suggestions for completion and pages or view to get a page list. Every link in the
 * pages either changes the book page or runs the dictionary command with a target string, which
 * leads back into view.
 */
package io.github.caldano.alexsmobs;

import com.google.gson.JsonObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Static holder only: all state is immutable and computed once in the static initialisers below,
 * whose textual order matters because each one reads fields declared above it.
 */
final class FieldBook {
    static final String TITLE = "Словарь животных";
    /**
     * The trailing space lets command append a target directly, so a target of "все" becomes the
     * command line "/справочник все".
     */
    private static final String COMMAND = "/справочник ";

    /**
     * Short card text per Species, shown on the first page of a species card. Map.ofEntries
     * rejects duplicate keys, and load checks that the map size equals the number of Species
     * constants, so every constant is guaranteed a card and CARDS.get in card never returns null.
     */
    private static final Map<Species, String> CARDS = Map.ofEntries(
            Map.entry(Species.SEA_BEAR, "Морской медведь не появляется сам: его вызывает морская песчаная фигура. Бьёт только тех, кто в воде. Сомбреро в эталоне отпугивает его на земле."),
            Map.entry(Species.ANACONDA, "Болота и мангры. Ползёт в воде и по суше, обвивает добычу уже с двух блоков ширины. Кормят курицей. Окрас жёлтый или обычный, кожа иногда сбрасывается."),
            Map.entry(Species.ANTEATER, "Джунгли. Слизывает муравьёв из-под земли длинным языком, при опасности бьёт передними лапами. Лечится и приручается инсектицидной едой."),
            Map.entry(Species.TARANTULA_HAWK, "Пустыня и пустоши. Кружит над добычей, жалит и утаскивает парализованных членистоногих в песок. Приручается цветами, пустая рука — приказ."),
            Map.entry(Species.SUNBIRD, "Заснеженные вершины. Парит высоко в небе и дарует благословение: падение смягчается. Ранивший птицу получает проклятие — падение ускоряется."),
            Map.entry(Species.FLUTTER, "Пещеры с мхом. Маленький цветочный дух порхает лепестками. Костная мука приручает, цветочный горшок — сажает, ножницы освобождают."),
            Map.entry(Species.GUSTER, "Песчаные бури и пустыни, а также Нижний мир. Воронка затягивает предметы и существ по спирали и подбрасывает их. Вода обжигает вихрь."),
            Map.entry(Species.LEAFCUTTER_ANT, "Джунгли. Срезает листья и несёт домой, ходит цепочкой. Королева откладывает куколок. Гонгилидия мирит и лечит всю колонию."),
            Map.entry(Species.FARSEER, "Грибные поля. До поры невидим, затем воплощается и бьёт клешнями, а с расстояния — лучом из единственного глаза. Половина здоровья делает его злее."),
            Map.entry(Species.VOID_WORM, "Энд. Огромный червь с жвалами летает в пустоте и кусает всё живое. В эталоне также открывает порталы и стреляет снарядами — здесь только полёт и укус."),
            Map.entry(Species.TIGER, "Бамбуковые джунгли и вишнёвые рощи. Подкрадывается и прыгает на добычу; ест брошенное мясо. Цветок акации для пары. Без захвата и полного эффекта благословения."),
            Map.entry(Species.SNOW_LEOPARD, "Снежные горы. Охотится на домашних животных и коз, не получает урон от падения и замерзания. Лосиные рёбра для пары."),
            Map.entry(Species.TASMANIAN_DEVIL, "Леса. Гнилая плоть вызывает рёв, монстры отступают. Брошенная кость даёт три порции костной муки. Мясо для пары."),
            Map.entry(Species.MANED_WOLF, "Саванна. Яблоко вызывает запах, к которому идут обычные животные. Кролик или курица для пары. Муравейников пока нет."),
            Map.entry(Species.GORILLA, "Джунгли. Может приручиться от брошенного банана; банан лечит и размножает. Пустая основная рука меняет команду. Есть серебристая спина и защита хозяина."),
            Map.entry(Species.RHINOCEROS, "Саванна. Пшеница даёт доверие; защищает знакомого игрока и отбрасывает цель. Трава или мёртвый куст для пары. Без зелий на роге."),
            Map.entry(Species.KANGAROO, "Саванна и пустошь. Прыгает, приручается морковью, защищает хозяина; пустая рука меняет команду. Шкура и мясо, готовка и бургер. Без инвентаря сумки."),
            Map.entry(Species.GELADA_MONKEY, "Горные луга от Y=100. Пшеница побуждает группу вычищать высокую траву и папоротники при mob_griefing. Мёртвый куст для пары. В ответ на удар помогает стая. Предводитель отличается окраской."),
            Map.entry(Species.FRILLED_SHARK, "Глубокие океаны. При малой толще воды меняет форму; кусает кальмаров и рыбу, вызывает кровотечение. Ведро."),
            Map.entry(Species.HAMMERHEAD_SHARK, "Тёплые океаны, между Y=45 и уровнем моря. Кружит вокруг рыбы и кальмаров перед укусом; иногда роняет зуб."),
            Map.entry(Species.ORCA, "Холодные океаны. Охотится на тюленей и других водных животных; поднимается за воздухом. Помогает пловцам эффектом скорости атаки; лосось для пары."),
            Map.entry(Species.CACHALOT_WHALE, "Океан с открытой поверхностью. Взрослый кашалот преследует и удерживает гигантского кальмара; может уронить зуб. Спасение выброшенного кашалота даёт амбру."),
            Map.entry(Species.GIANT_SQUID, "Глубокие океаны. Охотится на рыбу и стражей, уходит от кашалота, защищается чернилами. Меняет форму при малой толще воды."),
            Map.entry(Species.MANTIS_SHRIMP, "Кораллы и грязь под водой. Приручается тропической рыбой. Удар с отбрасыванием; хвост омара для пары, пустая рука меняет приказ."),
            Map.entry(Species.MIMIC_OCTOPUS, "Тёплые мелководья. Хвост омара для приручения; предметы задают облик, чернила закрепляют, мимикрем улучшает. Переносится в ведре после приручения."),
            Map.entry(Species.MUDSKIPPER, "Грязные берега мангров. Хвост омара приручает, при защите хозяина плюётся грязью. Ходит по суше, плавает, переносится в ведре."),
            Map.entry(Species.DEVILS_HOLE_PUPFISH, "Один сохраняемый чанк подземного водоёма на мир. Щиплет заросшие мхом блоки, иногда оставляет слизь; гонится за сородичами. Ведро и искатель."),
            Map.entry(Species.CROCODILE, "Тёплые реки и болота. Плавает, греется и кусается. Двум взрослым дайте гнилую плоть возле подходящей суши. У кладки детёныша приручает ближайший игрок. Из щитков — нагрудник для плавания."),
            Map.entry(Species.CAIMAN, "Мангровое болото. Охотится на рыбу и мелкую добычу. Сырой или жареный сом для кладки. Пустой рукой хозяин меняет команды. Не хватает и не тащит добычу."),
            Map.entry(Species.SEAL, "На пляжах и льду. Боковой отдых, плавание и окрасы холода. Бросьте три рыбки сами, чтобы тюлень нырнул за подарком; для разведения нужны хвосты омаров."),
            Map.entry(Species.SEAGULL, "Пляжи и каменные берега. Если разрешены кражи и mob_griefing, может схватить еду с панели. Пустая рука заставляет выронить находку. Для разведения дайте сырую треску."),
            Map.entry(Species.SKELEWAG, "Плавает в тёмной воде вокруг затонувших кораблей; есть укол и серии взмахов. Череп защищает спереди при ПКМ и чинится костью."),
            Map.entry(Species.HUMMINGBIRD, "В цветочных лесах, на лугах, солнечных равнинах и в джунглях. Посещает цветы и грядки. Кормушка: медь, бутылочка и два подсолнуха; добавьте воду из бутылочки и сахар. Для разведения дайте цветы."),
            Map.entry(Species.TOUCAN, "Живёт в кронах джунглей. Яблоко даёт дубовый саженец, банан — саженец тропического дерева. Золотые яблоки меняют окрас; зачарованное позволяет сажать снова. Размножается куриными яйцами."),
            Map.entry(Species.BLUE_JAY, "Леса и тайга. Семечко запускает песню: монстры в радиусе 64 блоков светятся около минуты. Светящаяся ягода заставляет следовать за вами; дайте такую же еноту, чтобы познакомить их. Для разведения — насекомые."),
            Map.entry(Species.ROADRUNNER, "Кормите личинками. Охотится на гремучих змей, иногда сбрасывает перья. Бирка «Мип» даёт особый вариант."),
            Map.entry(Species.GAZELLE, "Испуганная газель увлекает стадо. Корм — пшеница или цветок акации. Рог усиливает Стремительность II."),
            Map.entry(Species.RATTLESNAKE, "Гремит при угрозе. Яд не действует на кукушку. Охотится на кроликов и тушканчиков. Корм — мясо."),
            Map.entry(Species.JERBOA, "Ночью бодрствует. Семена дают доверие и иногда «Быстроногость». Корм для пары — личинки."),
            Map.entry(Species.FLY, "Кусает зомби, но не добивает их. Сахар лечит, гнилая плоть нужна для пары. Из мухи выпадают личинки."),
            Map.entry(Species.RAIN_FROG, "Появляется в пустыне в дождь. Прячется в песке, ест личинок. Танец у проигрывателя может вызвать дождь."),
            Map.entry(Species.COCKROACH, "Ест сахар, любит хлеб. Дайте маракас, чтобы собрались танцующие тараканы. Бросьте оотеку для вывода детёнышей."),
            Map.entry(Species.CENTIPEDE_HEAD, "Хищник тёмных пещер. Ядовитый укус. Охотится на тараканов. Удары по телу ранят всю многоножку."),
            Map.entry(Species.CRIMSON_MOSQUITO, "В багровом лесу. Может появиться из мухи. Кусает и стреляет кровью. Укус мунгуса с пятью искажёнными грибками запускает превращение."),
            Map.entry(Species.TRIOPS, "Живёт в воде пустынь. Морковь нужна для пары, личинка комара лечит. Кладка появляется на поверхности. Берите щитня ведром воды."),
            Map.entry(Species.SKUNK, "Лесной зверь. Привлекают сладкие ягоды. При долгой угрозе поворачивается задом и распыляет вонь. Снимайте каплю с грани пустой бутылкой."),
            Map.entry(Species.GRIZZLY_BEAR, "Леса и тайга. Держись подальше от медвежат. Брось мёд, дождись, пока медведь поест, и брось сырого лосося. Шанс приручить — 30%. Красться + ПКМ: следовать, сидеть, гулять."),
            Map.entry(Species.MIMICUBE, "В городах Края. Копирует шлем и предметы обеих рук того, кто его ранил. Из копий оружия стреляет и атакует. Копии не выпадают; добыча — мимикрем."),
            Map.entry(Species.BUNFUNGUS, "Грибные поля. Споры грибов иногда превращают кролика. Спит днём, прыгает на монстров и защищает мунгусов. Морковь лечит и усиливает."),
            Map.entry(Species.MUNGUS, "Грибные поля. Выращивает на себе до пяти одинаковых грибов; луч расходует один. Спорами можно разводить мунгусов. Пять искажённых грибков нужны для превращения багрового комара."),
            Map.entry(Species.STRADDLER, "Базальтовые дельты. Не горит и держится на лаве. Стреляет живыми страдполами по игрокам и жителям. Изредка роняет страддлит."),
            Map.entry(Species.STRADPOLE, "Плавает в мелкой лаве. Лавовое ведро позволяет его перенести. Личинка багрового комара даёт 45% шанса вырасти в страддлера."),
            Map.entry(Species.LAVIATHAN, "Спавнится в открытой лаве Нижнего мира. Седло — четыре места. Для управления нужна сбруя: взгляд и W/S. Вода закаляет в обсидиан за 15 секунд; лавовый крем лечит. Добыча: порода и надетое снаряжение."),
            Map.entry(Species.BANANA_SLUG, "Старая тайга. При гибели может оставить склизь. Лазание и след из слизи пока не перенесены."),
            Map.entry(Species.BISON, "Равнины и луга. Из бизона добывают говядину и мех. Стрижки и стадных атак пока нет."),
            Map.entry(Species.MOOSE, "Холодные биомы. Добыча — лосиные рёбра. Сброс и бои рогами пока не перенесены."),
            Map.entry(Species.RACCOON, "Леса, тайга и некоторые равнины. Хвост выпадает не всегда. Приручения и стирки еды пока нет."),
            Map.entry(Species.EMU, "Саванны и пустоши. Взрослая птица откладывает яйцо через 5–10 минут активных тиков. Яйца можно собирать воронкой и выстреливать раздатчиком. Варианты окраски и уклонение пока не перенесены."),
            Map.entry(Species.LOBSTER, "Вода у пляжей и каменистого берега. Добыча — хвост омара. Ведро и особые атаки пока не перенесены."),
            Map.entry(Species.BLOBFISH, "Глубокий океан, вода на Y≤25. Оставляет рыбу-каплю; её мясо ядовито. Слизь с руки защищает от высыхания. Механика давления пока не перенесена."),
            Map.entry(Species.FLYING_FISH, "Верхний слой умеренного и тепловатого океана. Оставляет летучую рыбу. Пока только плавает, без планирования."),
            Map.entry(Species.COMB_JELLY, "Темнота в замёрзшем океане. Может оставить радужное желе. Желе съедобно, но пока не красит существ."),
            Map.entry(Species.CATFISH, "Реки и болото. Добыча — сырой сом. Здесь только малая форма; не заглатывает предметы и мобов."),
            Map.entry(Species.COSMIC_COD, "Летает стаями в Краю. После ранения рыбы рядом могут исчезнуть и появиться в стороне. Пустым ведром можно поймать треску; выпустите её на грань блока, без воды. Сырое мясо иногда вызывает эндер-грипп."),
            Map.entry(Species.COSMAW, "Внешние острова Края. Охотится на космическую треску. Дайте её с руки или бросьте: шанс приручить — 30%. Пустая рука + ПКМ меняет режим. Рядом с безопасной площадкой подхватывает падающего владельца."),
            Map.entry(Species.ENDERIOPHAGE, "Равнины Края. С глазом нападает на заражённых, потеряв глаз — на эндерменов. Эндер-грипп: молоко снимает эффект, плод хоруса помогает не всегда. По истечении времени наносит магический урон. Капсид можно поставить: одна ячейка и передача вверх. Вертикальный стержень Края снизу и око внутри дают эндериофага."),
            Map.entry(Species.BONE_SERPENT, "Лава Нижнего мира. Прыгает и кусает. Удар по телу ранит голову. «Заклинатель змей» на занятой доске защищает всадника."),
            Map.entry(Species.ENDERGRADE, "Внешние острова Края. Плод хоруса манит, разводит и лечит от эндер-гриппа. Оседлайте взрослого ванильным седлом; для полёта держите удочку с хорусом и смотрите в сторону движения."),
            Map.entry(Species.SPECTRE, "Внешние острова Края. Душа привлекает спектра. Привяжитесь ванильным поводком, чтобы лететь следом. Присядьте, чтобы отпустить. Обычный урон не действует; магия и пустота опасны."),
            Map.entry(Species.WARPED_TOAD, "Искажённый лес. Жаба ловит насекомых языком. Личинка комара приручает с шансом 1/3; насекомые лечат, личинки подходят для разведения. Пустой рукой меняйте режим: гуляет, следует, сидит."),
            Map.entry(Species.SOUL_VULTURE, "У костяных остатков Нижнего мира. Пикирует на игроков, жителей и пиглинов. Набирает души, когда лечится от попадания; от трёх душ может оставить сердце. Сердце пока только трофей."),
            Map.entry(Species.SHOEBILL, "Обычные болота. Охотится на рыбу и ловит добычу у воды. От ранения улетает; при гибели оставляет перья. Яйца для улучшения рыбалки относятся к ещё не перенесённым видам."),
            Map.entry(Species.ALLIGATOR_SNAPPING_TURTLE, "Низины обычных болот. Засада на дне и резкий укус рядом. Мох отрастает под водой; ножницы дают морскую траву или колючую кожу. На суше размножается сырой треской."),
            Map.entry(Species.TERRAPIN, "Вода незамёрзших рек. Ныряет, всплывает за воздухом; для переноса используйте ведро воды. Прыжок сверху прячет черепаху в панцирь и запускает вращение. Морская трава приманивает; кладка пока не перенесена."),
            Map.entry(Species.PLATYPUS, "Низкие берега рек. Покормите редстоуном или его блоком рядом с глиной под водой. Надевает федору; в воде ловится ведром воды. Вода, ведро, шкуры и рытьё работают; кладки яиц пока нет."),
            Map.entry(Species.BALD_EAGLE, "Тайга и ветреные холмы. Охотится на кроликов и рыбу. Рыбий жир для приручения, рыба для лечения. ПКМ перчаткой по взрослому приручённому орлу — посадить на руку, ПКМ в свободную сторону — выпустить."),
            Map.entry(Species.POTOO, "Тёмный лес. Днём замирает на бревне или листве; ночью охотится на насекомых. Взрослого можно посадить на сокольничью перчатку. Насекомые для разведения."),
            Map.entry(Species.CROW, "Равнины, леса и тайга. Для приручения бросьте тыквенные семечки клавишей Q. Приручённая ворона следует за хозяином, садится или гуляет. Семечки также подходят для пары."),
            Map.entry(Species.CAPUCHIN_MONKEY, "Джунгли и мангры. Подбирает брошенные бананы для приручения. Кидает камешки в цель хозяина. Насекомые подходят для разведения."),
            Map.entry(Species.ELEPHANT, "Саванна. Цветок акации приручает телят и взрослых без бивней. Сундук — 54 слота, Shift+ПКМ пустой рукой. Ковёр украшает. Пустая рука седлает; охотится только при угрозе."),
            Map.entry(Species.TUSKLIN, "Ледяные шипы и снежные равнины. Коричневый гриб успокаивает, красный подходит для пары. Оседланный зверь сбрасывает всадника; подковы продлевают поездку."),
            Map.entry(Species.KOMODO_DRAGON, "Джунгли без бамбукового биома. Ядовитый укус, слюна со временем, три порции дают слизь. Гнилая плоть для разведения, не для приручения."),
            Map.entry(Species.FROSTSTALKER, "Ледяные шипы и замёрзшие пики. Стая избегает огня; вода восстанавливает ледяную броню. Шлем из рога привлекает стаю и позволяет кормить сырой свининой."),
            Map.entry(Species.DROPBEAR, "Пустоши Нижнего мира. Поднимается к потолку и падает на добычу, затем кусает. Коготь заменяет железо в рецепте огнива."),
            Map.entry(Species.MURMUR, "Под землёй от Y=−30 и под укрытием в вишнёвой роще. Голова тянется за добычей и кусает; по голове проходит половина урона. Жила и кимоно."),
            Map.entry(Species.SKREECHER, "Скалк в тёмных глубинах. Цепляется за потолок и зовёт смотрителя. Попадание прерывает крик; возможный призыв ограничен правилами мира."),
            Map.entry(Species.UNDERMINER, "Заброшенные шахты. Скрывается при приближении. Бросьте блок руды, чтобы он указал на породу над жилой, не ломая её. Магический урон; кирка с буфером."),
            Map.entry(Species.ROCKY_ROLLER, "Тёмные капельниковые пещеры. Высокая броня, перекат и дрожь земли. Панцирь даёт нагрудник для рывка спринтом, уменьшает урон от падения и тянет на дно."),
            Map.entry(Species.SUGAR_GLIDER, "Берёзовые кроны. Планирует с высокого бревна или листвы на более низкую площадку. Сладкие ягоды приручают, соты подходят для пары. Пустая рука меняет приказ."),
            Map.entry(Species.WARPED_MOSCO, "Не появляется сам. Получается из синего багрового комара. Взлетает, хватает добычу и стреляет при здоровье ниже 25%."));

    /**
     * One dictionary article: id is the JSON key, title the display title, entity the species
     * reference (may be empty), and pages the text of each book page in order.
     */
    private record Article(String id, String title, String entity, List<String> pages) {
        /**
         * Resolves entity on every call. A null result is treated throughout as "no playable
         * species", which routes the article to the original-text view.
         */
        Species playable() {
            return Species.parse(entity);
        }
    }

    /**
     * Russian collator used to sort articles by title. It must be initialised before ARTICLES,
     * because load runs during the next initialiser and sorts with it.
     */
    private static final Collator RU = Collator.getInstance(Locale.forLanguageTag("ru"));
    /**
     * Declared after CARDS and RU because load reads both. A failed check there throws during
     * class initialisation, so the class cannot be used at all with a bad data file.
     */
    private static final List<Article> ARTICLES = load();
    /**
     * Articles whose entity resolves to a Species, kept in ARTICLES' title order. This is the list
     * the short index shows.
     */
    private static final List<Article> ACTIVE = ARTICLES.stream()
            .filter(article -> article.playable() != null)
            .toList();
    /**
     * Lookup from every accepted key to its article, filled from ARTICLES, so it must follow it.
     */
    private static final Map<String, Article> ALIASES = aliases();
    /**
     * The short index over ACTIVE and the full catalogue over all articles. Both are built once
     * here, since index reads ACTIVE and ARTICLES, which are already set.
     */
    private static final List<Component> INDEX = index(false);
    private static final List<Component> CATALOG = index(true);

    private FieldBook() {
    }

    /**
     * Reads every note object, converts it to an Article and validates the whole set before
     * returning it sorted. Any violation throws IllegalStateException, which aborts class
     * initialisation.
     */
    private static List<Article> load() {
        JsonObject notes = Ru.read("dictionary-notes.json");
        ArrayList<Article> articles = new ArrayList<>();
        for (var entry : notes.entrySet()) {
            JsonObject note = entry.getValue().getAsJsonObject();
            ArrayList<String> pages = new ArrayList<>();
            // Each element of the "pages" array is taken as a string, in array order, as one book
            // page.
            note.getAsJsonArray("pages").forEach(item -> pages.add(item.getAsString()));
            // Rejects an article with no pages or more than 95, and any key containing characters
            // other than lowercase Latin letters, digits and underscore. Those keys are used as
            // command targets and alias keys.
            if (pages.size() > 95 || pages.isEmpty() || !entry.getKey().matches("[a-z0-9_]+")) {
                throw new IllegalStateException("Недопустимая статья " + entry.getKey());
            }
            // Missing "title" or "entity" fields would fail here on the get call. The pages list
            // is copied so the record holds an unmodifiable list.
            articles.add(new Article(entry.getKey(), note.get("title").getAsString(), note.get("entity").getAsString(), List.copyOf(pages)));
        }
        // Three whole-catalogue checks: exactly 91 articles, an article with id sea_bear present,
        // and one CARDS entry per Species constant.
        if (articles.size() != 91 || articles.stream().noneMatch(article -> article.id.equals("sea_bear")) || CARDS.size() != Species.values().length) {
            throw new IllegalStateException("Неполный каталог словаря");
        }
        // Sorting by title with the Russian collator fixes the order used by suggestions, both
        // indexes and alias precedence.
        articles.sort(Comparator.comparing(Article::title, RU));
        return List.copyOf(articles);
    }

    /**
     * Registers up to three keys per article: its id, its entity when non-empty, and its title
     * lowercased with spaces replaced by underscores.
     */
    private static Map<String, Article> aliases() {
        HashMap<String, Article> map = new HashMap<>();
        for (Article article : ARTICLES) {
            // Ids are written with put, so an id always wins over an entity or title key of
            // another article that happened to claim the same string earlier.
            map.put(article.id, article);
            // An empty entity would otherwise register the empty string as a key shared by all
            // such articles.
            if (!article.entity.isEmpty()) {
                // putIfAbsent means that for duplicate entity or title keys the first article in
                // title order keeps the key.
                map.putIfAbsent(article.entity, article);
            }
            // Same normalisation as view applies to queries, so a title such as "Морской медведь"
            // is found by the query "морской медведь" through the key "морской_медведь".
            map.putIfAbsent(article.title.toLowerCase(Locale.ROOT).replace(' ', '_'), article);
        }
        return Map.copyOf(map);
    }

    /**
     * Article ids in title order, including root, for command completion.
     */
    static List<String> suggestions() {
        return ARTICLES.stream().map(Article::id).toList();
    }

    /**
     * A null species yields the short index; otherwise the species card, with the article found
     * through the alias registered for the species id.
     */
    static List<Component> pages(Species species) {
        return species == null ? INDEX : card(species, ALIASES.get(species.id));
    }

    /**
     * Resolves a free-text query to a page list. It normalises the query, checks the reserved
     * index and catalogue words, then tries the alias map. An empty list means nothing matched.
     */
    static List<Component> view(String query, boolean catalog) {
        // Locale.ROOT lowercasing also folds Cyrillic, so "ВСЕ" and "все" both reach the catalogue
        // branch.
        String key = query.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (key.equals("index") || key.equals("оглавление")) {
            return INDEX;
        }
        if (key.equals("all") || key.equals("все")) {
            return CATALOG;
        }
        Article article = ALIASES.get(key);
        // Fallback when the query is not a registered key but Species.parse still recognises it:
        // the species' own id is used as the alias key.
        if (article == null && Species.parse(key) != null) {
            article = ALIASES.get(Species.parse(key).id);
        }
        if (article == null) {
            return List.of();
        }
        // With catalog false, a playable article shows the species card. With catalog true, or
        // when no species resolves, the article's original text pages are shown instead.
        return !catalog && article.playable() != null
                ? card(article.playable(), article)
                : original(article);
    }

    /**
     * Paginates either ACTIVE (catalog false) or all articles except root (catalog true) into book
     * pages of title links. The catalogue also gets a closing page about the texts.
     */
    private static List<Component> index(boolean catalog) {
        ArrayList<Component> result = new ArrayList<>();
        List<Article> items = catalog
                ? ARTICLES.stream().filter(article -> !article.id.equals("root")).toList()
                : ACTIVE;
        // The first page also carries a subtitle and a cross link, and the page size leaves room
        // for them. For the catalogue, 90 articles at 5 per page give 18 pages, plus the closing
        // page, for 19.
        int pageSize = catalog ? 5 : 6;
        // Each iteration builds one book page starting at index start. The last page holds the
        // remainder, because subList is clipped with Math.min.
        for (int start = 0; start < items.size(); start += pageSize) {
            Component head = heading('\uE110', catalog ? "Мир оригинала" : "Оглавление");
            // Only the first page gets the subtitle line, so later pages start their list right
            // after the heading.
            if (start == 0) {
                head = head.append(Component.text(
                        catalog ? "\n91 статья эталона\n" : "\nВиды на сервере\n",
                        NamedTextColor.DARK_GRAY));
            }
            Component body = head.append(Component.newline());
            for (Article article : items.subList(start, Math.min(start + pageSize, items.size()))) {
                // Links open the original-text view in the catalogue, and also in the short index
                // for any entry that has no species. Otherwise they open the species card by bare
                // id.
                boolean orig = catalog || article.playable() == null;
                body = body.append(command(article.title,
                                article.id + (orig ? " оригинал" : "")))
                        .append(Component.newline());
            }
            // The first page ends with a link that switches between the two indexes: the short one
            // points to "все" and the catalogue points back to "оглавление".
            if (start == 0) {
                body = body.append(Component.newline())
                        .append(command(catalog ? "Виды на сервере" : "Все 91 статью →",
                                catalog ? "оглавление" : "все"));
            }
            result.add(body);
        }
        // This closing page is appended after the paginated list, so it is always the last page of
        // the catalogue. It links to the root article's original text and back to the short index.
        if (catalog) {
            result.add(heading('\uE110', "Об этом томе")
                    .append(Component.text("""

                            
                            Тексты из Alex’s Mobs 1.22.9. Наличие статьи не означает, что вид доступен на сервере.
                            
                            """))
                    .append(command("Введение оригинала", "root оригинал")).append(Component.newline())
                    .append(command("Виды на сервере", "оглавление")));
        }
        // Copied to an unmodifiable list, so the shared INDEX and CATALOG returned by view and
        // pages cannot be altered by callers.
        return List.copyOf(result);
    }

    /**
     * Builds a species card: the first page holds the heading, the card text and navigation links.
     * A second recipe page is added only for the species listed below.
     */
    private static List<Component> card(Species species, Article article) {
        // Species glyphs in the dictionary font follow the book icon, in enum order.
        char icon = (char) ('\uE111' + species.ordinal());
        Component top = heading(icon, species.nameRu()).append(Component.text("\n\n" + CARDS.get(species) + "\n\n"));
        Component recipeComp = null;
        // Some recipes are shared by two species, such as the rattlesnake and cockroach pair, and
        // each of those cards gets the same recipe page.
        if (species == Species.ROADRUNNER) {
            recipeComp = recipe(icon, "Ботинки", """
                    П · П
                    П · П
                    К Б К
                    
                    П — перо кукушки
                    К — резной песчаник
                    Б — кожаные ботинки""");
        } else if (species == Species.RATTLESNAKE || species == Species.COCKROACH) {
            recipeComp = recipe(icon, "Маракас", """
                    · Д ·
                    Д П Д
                    · С ·
                    
                    Д — доски
                    П — погремушка
                    С — палка""");
        } else if (species == Species.CRIMSON_MOSQUITO) {
            recipeComp = recipe(icon, "Личинка комара", """
                    Соедините хоботок комара с личинкой мухи.
                    
                    Подходит для кормления кукушек, тушканчиков и узкоротов.""");
        } else if (species == Species.TRIOPS || species == Species.SKUNK) {
            recipeComp = recipe(icon, "Рагу от комаров", """
                    Миска, два яйца щитня и бутылочка вони. Порядок не важен.
                    
                    Отпугивает комаров 20 минут; молоко снимает эффект.""");
        } else if (species == Species.CENTIPEDE_HEAD) {
            recipeComp = recipe(icon, "Поножи", """
                    Н Н Н
                    Н · Н
                    Н · Н
                    
                    Н — нога многоножки
                    
                    Позволяют карабкаться по стенам.""");
        } else if (species == Species.GRIZZLY_BEAR) {
            recipeComp = recipe(icon, "Медвежий мех", """
                    Мех линяет у взрослого питомца. Вари его с обычным зельем силы.
                    
                    Редстоун продлит эффект; светопыль усилит его.""");
        } else if (species == Species.MIMICUBE) {
            recipeComp = recipe(icon, "Копия инструмента", """
                    Восемь мимикремов и один инструмент на верстаке. Оригинал останется. Копия полностью изношена и не имеет починки. Распылитель и бластер не копируются.""");
        } else if (species == Species.BUNFUNGUS) {
            recipeComp = recipe(icon, "Грибные споры", """
                    Они выпадают из взрослого мунгуса. Дайте кролику: шанс превращения 15%. Золотая и обычная морковь усиливают Бунфунгуса.""");
        } else if (species == Species.MUNGUS) {
            recipeComp = recipe(icon, "Пять грибов", """
                    Кормите мунгуса грибками одного вида. Если на нём растёт обычный гриб, сначала снимите его ножницами.
                    
                    Два взрослых размножаются после кормления мунгальными спорами.""");
        } else if (species == Species.WARPED_MOSCO) {
            recipeComp = recipe(icon, "Искажённый комар", """
                    Дайте багровому комару укусить мунгуса с пятью искажёнными грибками. Поблизости не должно быть преград для взрослого Моско.""");
        }
        // changePage uses 1-based page numbers, so 2 is the recipe page added as the second list
        // element below. Without a recipe the link is omitted, because page 2 would not exist.
        if (recipeComp != null) {
            top = top.append(pageLink("Рецепт →", 2)).append(Component.newline());
        }
        // The original-text link uses the article passed in. When that article comes from an alias
        // lookup that found nothing, it is null here.
        Component nav = top.append(command("Из оригинала →", article.id + " оригинал"))
                .append(Component.newline()).append(command("К оглавлению", "оглавление"));
        // The recipe page's own back link targets page 1, which is this nav page.
        return recipeComp == null ? List.of(nav) : List.of(nav, recipeComp);
    }

    /**
     * Recipe page layout: heading with the species icon, the recipe text, then a link back to page
     * 1, the card.
     */
    private static Component recipe(char icon, String title, String body) {
        return heading(icon, title).append(Component.text("\n\n" + body + "\n\n"))
                .append(pageLink("К карточке вида", 1));
    }

    /**
     * Builds the original-text view: an intro page followed by one page per article page. An
     * article with n pages yields n + 1 book pages.
     */
    private static List<Component> original(Article article) {
        ArrayList<Component> result = new ArrayList<>();
        Component top = heading('\uE110', article.title)
                .append(Component.text("\n\nИз оригинала\nAlex’s Mobs 1.22.9\n\n"));
        // Playable articles note that the text may differ and link to the species card by bare id.
        // Articles without a species say the species is not available, except root, which gets
        // neither note.
        if (article.playable() != null) {
            top = top.append(Component.text("Описание оригинала может отличаться.\n\n"))
                    .append(command("Карточка порта", article.id)).append(Component.newline());
        } else if (!article.id.equals("root")) {
            top = top.append(Component.text("В этой сборке вид пока недоступен.\n\n",
                    NamedTextColor.DARK_GRAY));
        }
        // "Читать →" jumps to page 2, which is always the first text page because the intro is
        // always page 1 and load forbids empty page lists.
        result.add(top.append(pageLink("Читать →", 2)).append(Component.newline())
                .append(command("Все статьи", "все")));
        for (int i = 0; i < article.pages.size(); i++) {
            Component page = heading('\uE110', "Из оригинала").append(Component.text("\n\n" + article.pages.get(i) + "\n\n"));
            // Only the final text page gets a way out, which leads to the full catalogue rather
            // than the short index.
            if (i == article.pages.size() - 1) {
                page = page.append(command("К оглавлению", "все"));
            }
            result.add(page);
        }
        return List.copyOf(result);
    }

    /**
     * Common heading: the icon character is drawn in white using the alexsmobs:dictionary font and
     * the title in dark green. The builder's black colour is the default for any appended text
     * that sets no colour of its own.
     */
    private static Component heading(char icon, String title) {
        return Component.text()
                .color(NamedTextColor.BLACK)
                .append(Component.text(String.valueOf(icon), NamedTextColor.WHITE)
                        .font(Key.key("alexsmobs", "dictionary")))
                .append(Component.text(" " + title, NamedTextColor.DARK_GREEN))
                .build();
    }

    /**
     * Shared look for every clickable element, so command links and page links are styled the
     * same.
     */
    private static Component link(String text) {
        return Component.text(text, NamedTextColor.DARK_GREEN, TextDecoration.UNDERLINED);
    }

    /**
     * The click runs the dictionary command with the target as its argument, so every navigation
     * link re-enters the command handler rather than changing book state directly.
     */
    private static Component command(String text, String target) {
        return link(text).clickEvent(ClickEvent.runCommand(COMMAND + target));
    }

    /**
     * Page numbers are 1-based positions in the page list the caller returns, so they must match
     * how card and original order their pages.
     */
    private static Component pageLink(String text, int page) {
        return link(text).clickEvent(ClickEvent.changePage(page));
    }
}
