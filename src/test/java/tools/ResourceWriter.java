package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes every file of src/main/resources from the values in this class. The files are committed;
 * after changing a value here, run from the project root:
 *
 * <pre>
 *   javac -d /tmp/rw src/test/java/tools/ResourceWriter.java
 *   java -cp /tmp/rw tools.ResourceWriter src/main/resources
 * </pre>
 *
 * The formats are the ones GameCanvas reads: the constructor (res.png), loadLanguage (ZH.SMS.lng),
 * loadCharTable (CH.txt), loadDataSet (resDataSets.bin), loadResource (resUI.bin) and loadMap
 * (resmap&lt;N&gt;.bin). Arrays are written as GameCanvas.writeArray writes them: a short length, then
 * the elements; a length of 0 reads back as null.
 *
 * <p>Maps, the one description of their encoding (read by GameCore):
 * <ul>
 * <li>The name starts with a digit d: GameCanvas loads sprite set 12 + d as the map's sprite set
 * (here d = 0, set 12, whose shape 0 is the ground tile) and drops the digit. It ends in no digit,
 * which leaves Hero.autoMode (GameCanvas's mapOption) on: a trailing '0' would turn off the hero's
 * attack and cast keys.</li>
 * <li>tiles[row][col]: 0 = empty; v &gt; 0 = solid ground drawn with shape v - 1 of the map's sprite
 * set (here 1 = ground). A tile is 24 x 24 px: mapHeader[6] = column width, mapHeader[8] = row
 * height.</li>
 * <li>scriptData[0] (the map's base data): placement records of 5 ints {kind, id, tileX, tileY,
 * scriptId}. kind 0 = a unit, id = its unit type; kind 1 = an item lying on the map, id = its item
 * id. tileX, tileY = the empty tile it stands in; a unit's position is the tile's centre and its
 * feet are on the tile's bottom, on the ground tile below. scriptId = the script row k of
 * scriptTexts/scriptData that the unit's events run, 0 = none. The first record {0, HERO, x, y, 0}
 * is the hero's start.</li>
 * <li>scriptTexts[0] (the map's base texts): [0] = the map's intro text.</li>
 * <li>mapInfo[0] = the map's music track: GameCanvas.musicIndex, played as /&lt;track&gt;.mid.</li>
 * <li>layers[1] = the unit types the map uses (GameCanvas and Unit look up kinds in it);
 * layers[0] is empty.</li>
 * <li>scriptTexts[k] / scriptData[k], k &gt;= 1 = script k: its texts and its steps, one int a
 * step, in the encoding described at GameCore.runNotice.</li>
 * </ul>
 * A unit in the bottom row of a map dies (Unit.updateTick), so ground is two rows deep. A unit's
 * body when moving is 22 x 44 px (Unit.hitArea), two tiles high, so the unit pictures have that size.
 */
public final class ResourceWriter {

    // Images, /<index>.png. IMG_ANCHOR and IMG_TYPE have no file: no drawn frame uses them.
    static final int IMG_UI = 0;
    /**
     * The frame is still set (size 0 x 0) so that the shapes referring to it are valid.
     */
    static final int IMG_ANCHOR = 1; // typeIds[6][0]: layout anchors, never drawn or loaded
    static final int IMG_TYPE = 2; // the other typeIds: equipment frame shifts never reach a drawn frame
    static final int IMG_HIGHLIGHT = 3;
    static final int IMG_HERO = 4;
    static final int IMG_MONSTER = 5;
    static final int IMG_NPC = 6;
    static final int IMG_ITEM = 7;
    static final int IMG_COIN = 8;
    static final int IMG_TILE = 9;
    static final int IMG_DOOR = 10;
    static final int IMG_SPARK = 11;
    static final int IMAGE_COUNT = 12;

    // Frames: each one shows a whole image. Unit frames have ids of 500 or more because Hero draws
    // follower animations with GameCanvas.drawSpriteFull(offsetSelection), which adds 2048 to ids
    // below 500. Frames 7..499 are unused (written as 0).
    static final int F_UI = 0;
    static final int F_ANCHOR = 1;
    static final int F_TYPE = 2;
    static final int F_HIGHLIGHT = 3;
    static final int F_TILE = 4;
    static final int F_ITEM = 5;
    static final int F_COIN = 6;
    static final int F_HERO = 500;
    static final int F_MONSTER = 501;
    static final int F_NPC = 502;
    static final int F_DOOR = 503;
    static final int F_SPARK = 504;
    static final int FRAME_COUNT = 505;

    // {image, its frame, width, height, RGB}: one flat colour per file.
    static final int[][] IMAGES = {
        {IMG_UI, F_UI, 16, 16, 0x808080},
        {IMG_HIGHLIGHT, F_HIGHLIGHT, 16, 16, 0x00c0c0},
        {IMG_HERO, F_HERO, 22, 44, 0x2040e0},
        {IMG_MONSTER, F_MONSTER, 22, 44, 0xe02020},
        {IMG_NPC, F_NPC, 22, 44, 0x20a020},
        {IMG_ITEM, F_ITEM, 12, 12, 0xe0d000},
        {IMG_COIN, F_COIN, 8, 8, 0xf08000},
        {IMG_TILE, F_TILE, 24, 24, 0x805020},
        {IMG_DOOR, F_DOOR, 24, 48, 0x8030c0},
        {IMG_SPARK, F_SPARK, 24, 24, 0xff60d0},
    };

    // Boxes (statCounts) in px around a unit's position (its tile's centre; the feet are at +12);
    // index 0 = no box. The attack box reaches 24 px beyond the body on both sides.
    static final int BOX_BODY = 1;
    static final int BOX_ATTACK = 2;
    static final int BOX_DOOR = 3;
    /**
     * Each box is four edges packed one per byte; see box(). The door box is 48 px high (-36 to
     * 12), the height of the door picture.
     */
    static final int[] BOXES = {0, box(-11, -32, 11, 12), box(-35, -32, 35, 12), box(-12, -36, 12, 12)};

    // Shapes (shapeTable).
    static final int SH_TILE = 0;
    static final int SH_UI = 1; // the universal UI shape, see uiParts()
    static final int SH_BOX = 2; // the same, with parts 0-8 placed as a frame box (uiVec shape 2)
    static final int SH_ICONS = 3; // the same, with part icon-1 in the item's colour (menu shape 9)
    static final int SH_TYPE = 4;
    static final int SH_ANCHOR = 5;
    static final int SH_BUTTONS = 6; // main-menu button id = part id, selected = part id + 8
    static final int SH_HERO = 7;
    static final int SH_HERO_ATTACK = 8;
    static final int SH_MONSTER = 9;
    static final int SH_MONSTER_ATTACK = 10;
    static final int SH_NPC = 11;
    static final int SH_DOOR = 12;
    static final int SH_SPARK = 13;
    static final int SH_LAYOUTS = 14; // one shape for each row of LAYOUTS, in its order

    // Layouts (InventoryMenu.loadResources through GameCanvas.readLayout): {sprite set, shape, then
    // the anchor points x, y in layout order}. readLayout gives a point as screen centre + (x, y);
    // the HUD takes it back as (x, y) from a screen corner. The menus fit MicroEmulator's 176 x 220
    // screen with the bottom 16 px left to the soft keys, and stay centred on larger screens.
    // A text box is a point pair: its top-left and its bottom-right corner.
    static final int[][] LAYOUTS = {
        // status: 0 portrait, 1 level, 2-17 stats in InventoryMenu.statIds order (points, gold,
        // the four attributes, attack, 23, defence, 13, next level's exp, exp, max HP, HP, max MP,
        // MP), 18-19 the attribute's description line, 20-21 the bag's item description box
        {2, 0, -64, -62, -48, -36, -12, 36, 56, 36, -12, -36, -12, -18, -12, 0, -12, 18, 56, -36, 56, 0,
            56, -18, 56, 18, 56, -54, -12, -54, 56, -90, -12, -90, 56, -72, -12, -72, -84, 50, 84, 68,
            -86, 44, 86, 94},
        // bag: 0 portrait, 1-4 the 2 x 2 equipment, 5-13 the 3 x 3 slots, 14-15 scroll bar, 16-21 six
        // stats, 22-27 the same stats changed (left-aligned), 28-33 the differences (right-aligned),
        // 34 page count, 35 page
        {2, 1, -64, -22, -76, -88, -52, -88, -76, -64, -52, -64, 0, -88, 24, -88, 48, -88, 0, -64, 24, -64,
            48, -64, 0, -40, 24, -40, 48, -40, 72, -98, 72, -30, -44, 2, 44, 2, -44, 18, 44, 18, -44, 34,
            44, 34, -80, 2, 8, 2, -80, 18, 8, 18, -80, 34, 8, 34, -6, 2, 84, 2, -6, 18, 84, 18, -6, 34,
            84, 34, 48, -16, 12, -16},
        // skills: 0-7 icons, 8 skill points, 9 cost, 10-11 description box, 12-19 levels
        {2, 2, -63, -86, -21, -86, 21, -86, 63, -86, -63, -42, -21, -42, 21, -42, 63, -42, -40, 0, 40, 0,
            -84, 12, 84, 92, -63, -64, -21, -64, 21, -64, 63, -64, -63, -20, -21, -20, 21, -20, 63, -20},
        // formation: 0 portrait, 1-2 description box, 3-7 unused, 8-10 the three slots
        {2, 3, 0, -58, -84, 8, 84, 92, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -20, 0, -20, 40, -20},
        // tasks: rows 0-1, 2-3, 4-5 (start, end), 6-7 scroll bar, 8-10 icons, 11-12 text box,
        // 13-15 marks
        {2, 4, -56, -84, 52, -84, -56, -60, 52, -60, -56, -36, 52, -36, 80, -94, 80, -28, -74, -84, -74, -60,
            -74, -36, -84, -16, 84, 92, 66, -84, 66, -60, 66, -36},
        // awards: 0-11 icons, 12-13 text box, 14 title (centred)
        {2, 5, -63, -86, -21, -86, 21, -86, 63, -86, -63, -60, -21, -60, 21, -60, 63, -60, -63, -34, -21, -34,
            21, -34, 63, -34, -84, 6, 84, 92, 0, -8},
        // system page: five slider rows 0-1 ... 8-9 (start, end), 10-14 their icons
        {2, 6, -52, -80, 76, -80, -52, -50, 76, -50, -52, -20, 76, -20, -52, 10, 76, 10, -52, 40, 76, 40,
            -74, -80, -74, -50, -74, -20, -74, 10, -74, 40},
        // shop: 0-17 the 6 x 3 slots, 18-19 scroll bar, 20-21 item description box, 22 price, 23 gold
        {2, 7, -75, -82, -49, -82, -23, -82, 3, -82, 29, -82, 55, -82, -75, -58, -49, -58, -23, -58, 3, -58,
            29, -58, 55, -58, -75, -34, -49, -34, -23, -34, 3, -34, 29, -34, 55, -34, 76, -94, 76, -22,
            -84, 10, 84, 92, -40, -8, 48, -8},
        // HUD (from the top-left corner): 0 time left, 1 level, 2-4 timed item icons, 5 marker
        {2, 10, 36, 10, 10, 28, 30, 28, 48, 28, 66, 28, 80, 10},
        // prize draw: 0-3 boxes, 4-7 their labels
        {2, 33, -60, 0, -20, 0, 20, 0, 60, 0, -60, 26, -20, 26, 20, 26, 60, 26},
        // tip box text (x from the centre, y from the bottom)
        {1, 1, 0, -4},
        // HUD skill slots: the current skill and the next two (from the bottom-left corner), skills
        // 6 and 7 (from the bottom-right corner)
        {6, 0, 14, -14, 36, -14, 58, -14},
        {6, 1, -36, -14, -14, -14},
    };

    // Unit types (GameCanvas animTimes / followerSprites).
    static final int U_HERO = 0;
    static final int U_SLIME = 1;
    static final int U_ELDER = 2;
    static final int U_DOOR = 3;
    static final int U_SPARK = 4;

    // Item ids (rows of the item table).
    static final int ITEM_SWORD = 1;
    static final int ITEM_VEST = 2;
    static final int ITEM_HELMET = 3;
    static final int ITEM_POWER_POTION = 5;
    static final int ITEM_ELIXIR = 7;
    static final int ITEM_COPPER_COIN = 8;

    // Texts of res.png (texts[i]). texts[0..2] are replaced by CH.txt lines 1-3; CH.txt lines 4
    // and 5 are appended to texts[4] and texts[3], so those stay empty here.
    static final String[] TEXTS = {
        "",
        "",
        "",
        "",
        "",
        // 5: dialog key hints (0 confirm, 1 back, 3 close), 4/5 sound prompt soft keys
        "OK\nBack\nNext\nClose\nYes\nNo",
        // 6: duration of timed items: line 0 + ":" + minutes + line 1
        "Lasts\n min",
        // 7, 8: shop buy and sell options
        "Buy\nCancel",
        "Sell\nCancel",
        // 9: names of item columns 3-8 (lines 3-8) in item descriptions, for item type 8
        "\n\n\nVitality\nIntellect\nStrength\nAgility\nPower\nGuard",
        // 10: options for an equipped item
        "Upgrade\nUnequip\nInfo\nBack",
        // 11: weapons
        "\n\n\nVitality\nIntellect\nStrength\nAgility\nMin damage\nMax damage",
        // 12: other types
        "\n\n\nVitality\nIntellect\nStrength\nAgility\nAmount\nDefence",
        // 13, 14, 15: bag options for equipment, for types 13/14, for the rest
        "Equip\nUpgrade\nDrop\nInfo\nBack",
        "Drop\nInfo\nBack",
        "Use\nDrop\nInfo\nBack",
        // 16: messages by line
        "Chapter 1\n"                                 // 0 intro caption
            + "Not enough mana.\n"                    // 1
            + "Still cooling down.\n"                 // 2
            + "Not enough points.\n"                  // 3
            + "Already at the top level.\n"           // 4
            + "\n\n\n"                                // 5-7
            + "The bag is full.\n"                    // 8
            + "\n"                                    // 9
            + "The box was empty.\n"                  // 10
            + "\n"                                    // 11
            + "You got $2\n"                          // 12 prize prefix, closed by the caller's '$'
            + "Not enough gold.\n"                    // 13
            + "Not learned yet.\n"                    // 14
            + "Skill upgraded.\n"                     // 15
            + "\n"                                    // 16
            + "Upgrade done.\n"                       // 17
            + "No upgrade item: \n"                   // 18
            + "Already at the top level.\n"           // 19
            + "\n\n\n"                                // 20-22
            + "Crit\n"                                // 23
            + "The weapon cannot be taken off.\n"     // 24
            + "Still active, minutes left: \n"        // 25
            + ".",                                    // 26
        // 17: attribute descriptions on the status page
        "Vitality: +8 HP a point.\nStrength: +2 attack a point.\nAgility: +1 defence a point.\nIntellect: +5 mana a point.",
        // 18: loading tips: line 0 heading, then one tip a line
        "Tip\nBump into people to talk to them.\nPress 5 to attack, 7 to cast a skill.",
        // 19: 0 gold gain, 1-2 pause screen, 4/5 music on/off, 7 no task, 9/10 sound on/off
        "Gold +\nPress 0 to go on.\nPaused\n\nMusic: on\nMusic: off\n\nNo task.\n\nSound: on\nSound: off",
        // 20: formation page, one line per attack step
        "Slash|A quick cut.\nThrust|A long reach.\nSweep|A wide swing.\nRise|An upward cut.\nSpin|A full turn.",
        // 21, 22: achievement texts and titles
        "Ten empty prize boxes in a row.\nTwenty prize draws.\nSurvive with 1 HP.\nA combo of 200 hits.\n"
            + "Defeat 1000 monsters.\nLearn all eight skills.\nNot in this game.\nNot in this game.\n"
            + "Not in this game.\nNot in this game.\nNot in this game.\nNot in this game.",
        "Unlucky\nGambler\nClose call\nCombo\nSlayer\nMaster\nAward 7\nAward 8\nAward 9\nAward 10\nAward 11\nAward 12",
        // 23: the right soft key's list (GameCore phase 10), "id:name" by '|': 7 shop 0, 8 prize draw
        "7:Shop|8:Prize draw",
    };

    // CH.txt: five lines, each ending in '\n'; '|' is a line break inside a line.
    static final String[] CH_LINES = {
        // main menu "id:name"; ids are GameCanvas's actions (4: MenuActionTask, the activation purchase)
        "0:New Game|1:Continue|3:Options|4:Activate|6:Help|7:Exit",
        // system page of the in-game menu
        "0:Resume|1:Save|2:Options|3:Help|4:Main menu",
        // tabs of the in-game menu
        "0:Status|1:Bag|2:Skills|3:Formation|4:Tasks|5:Awards|6:System",
        // texts[4], by line: 2 no save, 4 saved, 5 save failed, 6 sound prompt, 7 new game
        // over a save, 12 quit, 15 defeat
        "||No saved game.||Game saved.|Save failed.|Turn the sound on?|Start a new game? The saved game will be lost."
            + "|||||Really quit?|||You fell. Try again?",
        // texts[3]: help
        "Walk: 4/6 or left/right.|Jump: 2 or up, 1/3 to the left/right.|Guard: 8 or down.|Attack: 5 or fire."
            + "|Skills: 7 and 9 cast, * and # choose.|Menu: left soft key.",
    };

    // ZH.SMS.lng: langLines (2 pay URL prefix, 3 timeout, 10 press a key, 11/12 soft keys).
    static final String[] LANG_LINES = {
        "", "", "http://localhost/pay/", "The request timed out.", "", "", "", "", "", "",
        "Press any key.", "OK", "Back",
    };

    // Pay items 0-6 (PayCanvas type): {confirm rounds, price per round, text}. In the text, '$3' is
    // the total price and '|' a line break.
    static final Object[][] PAY_ITEMS = {
        {1, 4, "Unlock the full game for $3 yuan?|OK to buy, Back to cancel."},
        {1, 2, "Revive with full HP for $3 yuan?|OK to buy, Back to cancel."},
        {1, 2, "Pay item 2 costs $3 yuan.|OK to buy, Back to cancel."},
        {1, 2, "Pay item 3 costs $3 yuan.|OK to buy, Back to cancel."},
        {1, 2, "Pay item 4 costs $3 yuan.|OK to buy, Back to cancel."},
        {1, 2, "Pay item 5 costs $3 yuan.|OK to buy, Back to cancel."},
        {1, 2, "Pay item 6 costs $3 yuan.|OK to buy, Back to cancel."},
    };
    // Appended to every pay text: long enough to scroll, since confirm is taken on the last page.
    static final String PAY_NOTICE = "|How it works:"
        + "|The item is paid for by text message, charged to your phone bill by your operator."
        + "|Some items take two messages: the item is yours only when both are paid."
        + "|A message that is refused or fails is not charged, and nothing is given."
        + "|Read this notice to its end: OK works on its last page."
        + "|After a purchase, save the game so that the item is kept."
        + "|Up and down scroll this text. OK sends the message, Back cancels.";

    // Data set 0: the hero (Hero.initialize). Columns 0-15 are stats, 16-19 the equipped items,
    // 20 the formation levels as "id^level^...", 21 the name (not read).
    static final String[] HERO_COLUMNS = {
        "HP", "MP", "Attack", "Defence", "Exp", "Vitality", "Strength", "Agility", "Intellect", "Points",
        "Gold", "Level", "Stat12", "Stat13", "Stat14", "SkillPoints", "Weapon", "Armour1", "Armour2",
        "Armour3", "Formations", "Name",
    };
    /**
     * Rows must have every column: appendDataSet reads each column's kind from row 0 and casts
     * every later row's value to that kind.
     */
    static final Object[][] HERO_ROWS = {
        {100, 30, 10, 2, 0, 0, 0, 0, 0, 2, 100, 1, 0, 0, 0, 100, ITEM_SWORD, 0, 0, 0, "", "Hero"},
    };

    // Data set 3: monster stats (GameCanvas.dataTable, Unit.loadStats), row r = unit type r + 1;
    // unit types without a row (people, objects) have no stats. Column 1 holds three digits;
    // CoinTier below 5 drops coin item firstCoin + tier; "Casts" is the "formation|chance|..."
    // list of attack effects ("" = plain attack). Sets 1 and 5 (itemDataVec, effectDataVec) are
    // loaded but read by nothing; they point at the same bytes.
    static final String[] MONSTER_COLUMNS = {
        "Name", "Skill", "HP", "Attack", "Crit", "Defence", "Sight", "Wait", "Step", "CoinTier",
        "DropPercent", "DropKind", "MinRarity", "Exp", "Gold", "Casts",
    };
    /**
     * Row 0 is unit type 1, the slime (U_SLIME); the other unit types have no row.
     */
    static final Object[][] MONSTER_ROWS = {
        {"Slime", "000", 30, 8, 5, 1, 6, 10, 2, 0, 100, 5, 0, 120, 10, ""}, // always drops a power potion
    };

    // Data set 2: items, row = item id (Hero/InventoryMenu/Unit itemTable). Type 1 weapon, 2-4
    // armour, 10/11 timed potions, 13 revive, 9 coin. Value7: weapon min damage, potion minutes,
    // coin amount. Value8: weapon max damage (and attack bonus), armour defence. GameCanvas takes
    // the first type-9 row as the first coin (coin tier t drops item firstCoin + t), so the five
    // coins stay together. Prize tier k (1-12) draws among items of drop kind k.
    static final String[] ITEM_COLUMNS = {
        "Name", "Type", "Icon", "Vitality", "Intellect", "Strength", "Agility", "Value7", "Value8",
        "Price", "DropKind", "Description",
    };
    /**
     * Row index = item id, so row 0 is a placeholder. The five coin rows (type 9) must stay
     * together, in tier order.
     */
    static final Object[][] ITEM_ROWS = {
        {"", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ""},
        {"Sword", 1, 1, 0, 0, 0, 0, 2, 6, 50, 1, "a plain blade"},
        {"Vest", 2, 2, 0, 0, 0, 0, 0, 3, 40, 2, "padded cloth"},
        {"Helmet", 3, 3, 0, 0, 0, 0, 0, 2, 30, 3, "an iron cap"},
        {"Boots", 4, 4, 0, 0, 0, 1, 0, 1, 30, 4, "light boots"},
        {"Power potion", 11, 5, 0, 0, 0, 0, 3, 0, 20, 5, "doubles attack"},
        {"Wisdom potion", 10, 6, 0, 0, 0, 0, 3, 0, 20, 6, "doubles experience"},
        {"Elixir", 13, 7, 0, 0, 0, 0, 0, 0, 60, 7, "revives at 0 HP"},
        {"Copper coin", 9, 8, 0, 0, 0, 0, 1, 0, 0, 8, ""},
        {"Silver coin", 9, 9, 0, 0, 0, 0, 5, 0, 0, 9, ""},
        {"Gold coin", 9, 10, 0, 0, 0, 0, 20, 0, 0, 10, ""},
        {"Gold bar", 9, 11, 0, 0, 0, 0, 50, 0, 0, 11, ""},
        {"Gem", 9, 12, 0, 0, 0, 0, 100, 0, 0, 12, ""},
    };

    // Data set 4: the eight formations (skills). Effect = unit type spawned on a cast; Growth 0 =
    // percent (cast with key 7), 2 = plus (cast with key 9); Enhance = "base\nstep\ncost\ncost
    // growth %", a damage skill's base "min-max" (Unit.calcDamage); in the description '*' is the
    // effect, '~' the cost, '^' starts the next level.
    static final String[] FORMATION_COLUMNS = {
        "Name", "HitKind", "Level", "Effect", "Cooldown", "Duration", "Unused", "Growth", "Enhance",
        "Description",
    };
    static final String SKILL_TEXT = "Hits for *-* damage, costs ~ mana.^Next level: *-* damage, ~ mana.";
    /**
     * Row i is formation i; only the first starts at level 1, the others at 0.
     */
    static final Object[][] FORMATION_ROWS = {
        {"Fire spark", 0, 1, U_SPARK, 3, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Skill 2", 0, 0, U_SPARK, 5, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Skill 3", 0, 0, U_SPARK, 5, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Skill 4", 0, 0, U_SPARK, 5, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Skill 5", 0, 0, U_SPARK, 5, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Skill 6", 0, 0, U_SPARK, 5, 2, 0, 0, "20-30\n120\n10\n110", SKILL_TEXT},
        {"Mana shield", 0, 0, U_SPARK, 10, 5, 0, 2, "2\n1\n15\n120", "A point of damage costs * mana.^Next level: * mana."},
        {"Iron skin", 0, 0, U_SPARK, 10, 5, 0, 2, "10\n5\n15\n120", "Takes * % less damage.^Next level: * %."},
    };

    // Data set 6: shops, row = shop number; item ids one a line.
    static final Object[][] SHOP_ROWS = {
        {ITEM_VEST + "\n" + ITEM_HELMET + "\n" + ITEM_POWER_POTION + "\n" + ITEM_ELIXIR},
    };

    // Data set 7: the colour table of the '$' markup codes (RGB hex).
    static final String[] COLOURS = {
        "ffffff", "ff0000", "35fb00", "6dbcff", "edce00", "e25ae0", "f1fff0", "fff090", "00e3d6", "f60f00",
        "0ff300", "f00f00", "ff0000", "0ff000", "0f0f00", "0ffff0", "f0ff0f", "ff0ff0", "0ffff0", "0ff0f0",
        "000f00", "f00000", "ff00f0", "00ffff",
    };

    // Data sets 9-11: the three side tasks (ItemEntry, GameCanvas.dataVecs[0..2]), one row a step:
    // text ('|' a line break), the event that completes it (0 a level change, 1 a skill raised to
    // level Value, 10 an item bought, 11 used, 12 paid for; Value = item id, 0 any) and Value.
    static final Object[][][] SIDE_TASKS = {
        {{"Gain a level.", 0, 0}},
        {{"Raise a skill to level 2.", 1, 2}},
        {{"Buy something in the shop.", 10, 0}},
    };
    // Data set 12: the main task texts, one row a step.
    static final String[] MAIN_TASK = {"Talk to the elder, beat the slime|and take the way east."};

    // Map 0: 24 x 9 tiles, '#' = ground (tile 1), '.' = empty.
    static final String[] MAP0_TILES = {
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "########################",
        "########################",
    };
    // {kind 0 unit / 1 item, unit type or item id, tileX, tileY, scriptId}
    static final int[][] MAP0_PLACES = {
        {0, U_HERO, 4, 6, 0},
        {0, U_ELDER, 2, 6, 1},
        {1, ITEM_POWER_POTION, 7, 6, 0},
        {1, ITEM_COPPER_COIN, 9, 6, 0},
        {0, U_SLIME, 13, 6, 3},
        {0, U_DOOR, 21, 6, 2},
    };
    // Script steps (GameCore.runNotice): op << 24 | a << 16 | b << 8 | c. ON a n starts the handler
    // of event n (2 death, 4 bump or talk, 8 timer) in script state a, TEXT n shows text n, WALK a b c
    // walks the unit of script a to tile (b, c), ITEM n / MONEY n give, MAP a b c loads map a with
    // the hero on tile (b, c), STATE a n sets script a's state to n, TIMER a n starts script a's
    // timer of n frames; a handler ends at the next one or the row's end.
    static final int ON = 1, TEXT = 2, WALK = 3, ITEM = 5, MONEY = 6, MAP = 7, STATE = 8, TIMER = 9;

    /**
     * Each of a, b and c must be 0..255: a larger or negative value runs into the fields above it.
     * For example, step(TIMER, 3, 0, 40) = 9 << 24 | 3 << 16 | 40 = 0x09030028, and step(ON, 0, 0,
     * 4) = 0x01000004.
     */
    static int step(int op, int a, int b, int c) {
        return op << 24 | a << 16 | b << 8 | c;
    }

    // Script k of map 0 = row k-1: {texts, steps}.
    static final Object[][] MAP0_SCRIPTS = {
        // script 1, the elder: talking to him shows his text and starts the slime's (script 3) timer
        // of 40 frames (2 s); once the slime is beaten (his state 1) he says another
        {new String[] {"Elder: A slime has crept into the village. Beat it, then take the way east.",
                "Elder: The village is safe again. The way east is open."},
            new int[] {step(ON, 0, 0, 4), step(TEXT, 0, 0, 0), step(TIMER, 3, 0, 40), step(ON, 1, 0, 4),
                step(TEXT, 0, 0, 1)}},
        // script 2, the way east: loads map 1 with the hero at tile (2, 6)
        {null, new int[] {step(ON, 0, 0, 4), step(MAP, 1, 2, 6)}},
        // script 3, the slime: when it dies, a text and a reward, the elder (script 1) takes state 1
        // and walks up to tile (8, 6); its timer shows a text
        {new String[] {"The slime melts away. It leaves an elixir and 50 coins.",
                "The slime has heard the elder. It creeps toward you!"},
            new int[] {step(ON, 0, 0, 2), step(TEXT, 0, 0, 0), step(ITEM, 0, 0, ITEM_ELIXIR), step(MONEY, 0, 0, 50),
                step(STATE, 1, 0, 1), step(WALK, 1, 8, 6), step(ON, 0, 0, 8), step(TEXT, 0, 0, 1)}},
    };

    // Map 1: 12 x 9 tiles.
    static final String[] MAP1_TILES = {
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "############",
        "############",
    };
    /**
     * The hero's start here matches the tile that map 0's script 2 loads map 1 with, (2, 6).
     */
    static final int[][] MAP1_PLACES = {
        {0, U_HERO, 2, 6, 0},
    };

    // Music: one short tune per track (MIDI note numbers). 3 = main menu; 1, 2 = maps 0, 1.
    static final int[][] TRACKS = {
        {1, 60, 64, 67, 72},
        {2, 57, 60, 64, 69},
        {3, 67, 71, 74, 79},
    };

    private ResourceWriter() {
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the output directory, "src/main/resources" without one; it is
        // created if missing.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        Map<String, byte[]> files = build();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Existing files of the same name are overwritten; files no longer built are left in
            // place.
            FileOutputStream out = new FileOutputStream(new File(dir, file.getKey()));
            try {
                out.write(file.getValue());
            } finally {
                out.close();
            }
        }
        System.out.println(files.size() + " files written to " + dir);
    }

    /** Every resource file, by name. */
    public static Map<String, byte[]> build() throws IOException {
        // A TreeMap, so the files are written in name order and the run's output is the same each
        // time.
        Map<String, byte[]> files = new TreeMap<String, byte[]>();

        // Data sets: the file and the offset of each set 0-12.
        ByteArrayOutputStream dataSets = new ByteArrayOutputStream();
        // One offset per data set 0-12. The sets are appended in the order of the lines below, and
        // each offset is the file size before its set.
        int[] dataSetOffsets = new int[13];
        dataSetOffsets[0] = appendDataSet(dataSets, HERO_COLUMNS, HERO_ROWS);
        dataSetOffsets[3] = appendDataSet(dataSets, MONSTER_COLUMNS, MONSTER_ROWS);
        // Sets 1 and 5 point at set 3's bytes rather than holding bytes of their own.
        dataSetOffsets[1] = dataSetOffsets[3];
        dataSetOffsets[5] = dataSetOffsets[3];
        dataSetOffsets[2] = appendDataSet(dataSets, ITEM_COLUMNS, ITEM_ROWS);
        dataSetOffsets[4] = appendDataSet(dataSets, FORMATION_COLUMNS, FORMATION_ROWS);
        dataSetOffsets[6] = appendDataSet(dataSets, new String[] {"Items"}, SHOP_ROWS);
        dataSetOffsets[7] = appendDataSet(dataSets, new String[] {"RGB"}, column(COLOURS));
        dataSetOffsets[8] = appendDataSet(dataSets, new String[] {"Items"}, column(prizeTiers()));
        for (int i = 0; i < SIDE_TASKS.length; i++) {
            dataSetOffsets[9 + i] = appendDataSet(dataSets, new String[] {"Text", "Event", "Value"}, SIDE_TASKS[i]);
        }
        dataSetOffsets[12] = appendDataSet(dataSets, new String[] {"Text"}, column(MAIN_TASK));
        files.put("resDataSets.bin", dataSets.toByteArray());

        // Sprite sets: five entries and one for each set with layouts; each of the 48 sets points at
        // one of them.
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        // Every shape of the menu atlas defaults to SH_UI; only shapes 2 and 9 differ.
        short[] menuShapes = new short[35]; // menu atlas: InventoryMenu reads shapes up to 34
        for (int i = 0; i < menuShapes.length; i++) {
            menuShapes[i] = SH_UI;
        }
        menuShapes[2] = SH_BOX;
        menuShapes[9] = SH_ICONS;
        short[] menuImages = {IMG_UI, IMG_ITEM, IMG_COIN};
        int menuEntry = appendSpriteSet(ui, menuImages, menuShapes);
        // two shapes: keeps the animations that cycle through every shape short
        int shortEntry = appendSpriteSet(ui, new short[] {IMG_UI}, new short[] {SH_UI, SH_UI});
        // set 11, typeIds[i][j] = image of part j of shape i: [6][0] is the anchor image
        int typeEntry = appendSpriteSet(ui, null,
                new short[] {SH_TYPE, SH_TYPE, SH_TYPE, SH_TYPE, SH_TYPE, SH_TYPE, SH_ANCHOR, SH_TYPE});
        int buttonEntry = appendSpriteSet(ui, new short[] {IMG_UI, IMG_HIGHLIGHT}, new short[] {SH_BUTTONS});
        int mapEntry = appendSpriteSet(ui, new short[] {IMG_TILE}, new short[] {SH_TILE});
        // One offset per sprite set 0-47 into resUI.bin, several sets sharing one entry.
        int[] spriteSetOffsets = new int[48];
        for (int set = 0; set < spriteSetOffsets.length; set++) {
            if (set == 7) {
                spriteSetOffsets[set] = buttonEntry; // main-menu buttons
            } else if (set == 11) {
                spriteSetOffsets[set] = typeEntry;
            } else if (set == 12) {
                spriteSetOffsets[set] = mapEntry; // the maps' sprite set (names "0...")
            } else if (set == 0 || set == 28 || set == 29 || set >= 31) {
                // menu background, prize box animations, loading bar, menu slide animations
                spriteSetOffsets[set] = shortEntry;
            } else {
                spriteSetOffsets[set] = menuEntry;
            }
        }
        // sets 1 (uiVec), 2 (menuSprites) and 6 (skillSprite): the menu atlas with their layouts
        for (int set = 0; set < spriteSetOffsets.length; set++) {
            short[] shapes = (short[]) menuShapes.clone();
            boolean placed = false;
            for (int i = 0; i < LAYOUTS.length; i++) {
                if (LAYOUTS[i][0] == set) {
                    shapes[LAYOUTS[i][1]] = (short) (SH_LAYOUTS + i);
                    placed = true;
                }
            }
            if (placed) {
                spriteSetOffsets[set] = appendSpriteSet(ui, menuImages, shapes);
            }
        }
        files.put("resUI.bin", ui.toByteArray());

        // The master table comes after both binary files because it stores their offsets.
        files.put("res.png", masterTable(dataSetOffsets, spriteSetOffsets));
        files.put("ZH.SMS.lng", language());
        files.put("CH.txt", charTable());
        files.put("resmap0.bin", map("0Village", new short[] {IMG_HERO, IMG_MONSTER, IMG_NPC, IMG_ITEM, IMG_COIN,
                IMG_TILE, IMG_DOOR, IMG_SPARK}, new String[] {"You wake in a quiet village. The elder is waiting."},
                MAP0_PLACES, 1, new int[] {U_HERO, U_SLIME, U_ELDER, U_DOOR, U_SPARK}, MAP0_SCRIPTS, MAP0_TILES));
        files.put("resmap1.bin", map("0Forest", new short[] {IMG_HERO, IMG_TILE, IMG_SPARK}, null,
                MAP1_PLACES, 2, new int[] {U_HERO, U_SPARK}, new Object[0][], MAP1_TILES));

        // Named by image index, "<index>.png". Images 1 and 2 get no file.
        for (int i = 0; i < IMAGES.length; i++) {
            files.put(IMAGES[i][0] + ".png", png(IMAGES[i][2], IMAGES[i][3], IMAGES[i][4]));
        }
        files.put("logo1_.png", png(96, 48, 0x203060));
        files.put("logo2_.png", png(96, 48, 0x206030));
        for (int i = 0; i < TRACKS.length; i++) {
            files.put(TRACKS[i][0] + ".mid", midi(TRACKS[i]));
        }
        return files;
    }

    /** /res.png, read by the GameCanvas constructor: tables, texts, boxes, frames, shapes, unit types. */
    private static byte[] masterTable(int[] dataSetOffsets, int[] spriteSetOffsets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table count sits in the top byte of this int.
        out.writeInt(6 << 24); // six resourceCounts tables, no extra block
        writeInts(out, null); // [0] unused
        writeInts(out, dataSetOffsets); // [1] offsets into resDataSets.bin
        writeInts(out, null); // [2] unused
        // Must stay equal to the number of image indexes, IMAGE_COUNT, for the image ids used in
        // the sprite sets.
        writeInts(out, new int[IMAGE_COUNT]); // [3] only its length is read: the image count
        writeInts(out, spriteSetOffsets); // [4] offsets into resUI.bin
        writeInts(out, new int[2]); // [5] only its length is read: the map count
        out.writeUTF(""); // unused
        out.writeShort(TEXTS.length);
        for (int i = 0; i < TEXTS.length; i++) {
            out.writeUTF(TEXTS[i]);
        }
        writeInts(out, null); // textIndexes, unused
        writeInts(out, BOXES);
        out.writeShort(0); // unused short array

        // Two ints per frame; frames that are never set stay 0.
        int[] frames = new int[FRAME_COUNT * 2];
        setFrame(frames, F_ANCHOR, IMG_ANCHOR, 0, 0);
        setFrame(frames, F_TYPE, IMG_TYPE, 0, 0);
        for (int i = 0; i < IMAGES.length; i++) {
            setFrame(frames, IMAGES[i][1], IMAGES[i][0], IMAGES[i][2], IMAGES[i][3]);
        }
        out.writeShort(FRAME_COUNT);
        for (int i = 0; i < frames.length; i++) {
            out.writeInt(frames[i]);
        }

        // Shapes are added in the order of the SH_ constants, and each one's list index is its
        // shape id. A shape added out of turn shifts every id after it, including the SH_LAYOUTS +
        // i ids that build() put into the sprite sets.
        List<int[]> shapes = new ArrayList<int[]>();
        shapes.add(new int[] {part(F_TILE, 0, 0)}); // SH_TILE
        shapes.add(withAnchors(uiParts())); // SH_UI
        int[] box = uiParts();
        // frame box (GameCanvas.drawFrameBox): corners 0 top-left, 1 bottom-left, 2 top-right,
        // 3 bottom-right are drawn at the box corners; 4-7 edges and 8 fill at their top-left
        box[0] = part(F_UI, 8, 8);
        box[1] = part(F_UI, 8, -8);
        box[2] = part(F_UI, -8, 8);
        box[3] = part(F_UI, -8, -8);
        for (int p = 4; p <= 8; p++) {
            box[p] = part(F_UI, 8, 8);
        }
        shapes.add(withAnchors(box)); // SH_BOX
        int[] icons = uiParts();
        // Part icon - 1 of the icon shape, so an item's icon must be 1..82. Coins (type 9) use the
        // coin frame, other items the item frame.
        for (int id = 1; id < ITEM_ROWS.length; id++) {
            int icon = (Integer) ITEM_ROWS[id][2];
            icons[icon - 1] = part((Integer) ITEM_ROWS[id][1] == 9 ? F_COIN : F_ITEM, 0, 0);
        }
        shapes.add(withAnchors(icons)); // SH_ICONS
        shapes.add(new int[] {part(F_TYPE, 0, 0), part(F_TYPE, 0, 0), part(F_TYPE, 0, 0)}); // SH_TYPE
        shapes.add(new int[] {part(F_ANCHOR, 0, 0)}); // SH_ANCHOR
        int[] buttons = new int[16];
        for (int p = 0; p < buttons.length; p++) {
            // Parts 0-7 are the buttons; 8-15, the same ids + 8, are their selected look.
            buttons[p] = part(p < 8 ? F_UI : F_HIGHLIGHT, 0, 0);
        }
        shapes.add(buttons); // SH_BUTTONS
        // unit shapes: the frame stands on the unit's feet (12 px below its position), then the
        // flag part with the boxes
        shapes.add(new int[] {part(F_HERO, 0, -10), flag(1, 0, BOX_BODY)}); // SH_HERO
        shapes.add(new int[] {part(F_HERO, 0, -10), flag(1, BOX_ATTACK, BOX_BODY)}); // SH_HERO_ATTACK
        shapes.add(new int[] {part(F_MONSTER, 0, -10), flag(1, 0, BOX_BODY)}); // SH_MONSTER
        shapes.add(new int[] {part(F_MONSTER, 0, -10), flag(1, BOX_ATTACK, BOX_BODY)}); // SH_MONSTER_ATTACK
        shapes.add(new int[] {part(F_NPC, 0, -10), flag(1, 0, BOX_BODY)}); // SH_NPC
        shapes.add(new int[] {part(F_DOOR, 0, -12), flag(1, 0, BOX_DOOR)}); // SH_DOOR
        // The spark is centred on its position, spanning -12..12, and always carries the attack
        // box.
        shapes.add(new int[] {part(F_SPARK, 0, 0), flag(1, BOX_ATTACK, BOX_BODY)}); // SH_SPARK
        for (int i = 0; i < LAYOUTS.length; i++) {
            int[] points = new int[LAYOUTS[i].length - 2];
            System.arraycopy(LAYOUTS[i], 2, points, 0, points.length);
            shapes.add(withAnchors(uiParts(), points)); // SH_LAYOUTS + i
        }
        out.writeShort(shapes.size());
        for (int i = 0; i < shapes.size(); i++) {
            writeInts(out, shapes.get(i));
        }

        // Unit types: info = kind << 4 | frame delay; then the animations, two frames each.
        // Hero (kind 0): 24 animations, the attack steps are 6-15. Ordinary monster (kind 20): 14,
        // attack 8/9. Kind 49: cannot hit or be hit (the elder, the way east).
        out.writeByte(5);
        // The frame delay must be 0..15 to stay under the kind. For example, 20 << 4 | 2 = 322 and
        // 49 << 4 | 2 = 786.
        writeUnitType(out, 0 << 4 | 2, animations(24, SH_HERO, SH_HERO_ATTACK, 6, 15)); // U_HERO
        writeUnitType(out, 20 << 4 | 2, animations(14, SH_MONSTER, SH_MONSTER_ATTACK, 8, 9)); // U_SLIME
        writeUnitType(out, 49 << 4 | 2, animations(14, SH_NPC, SH_NPC, 0, -1)); // U_ELDER
        writeUnitType(out, 49 << 4 | 2, animations(14, SH_DOOR, SH_DOOR, 0, -1)); // U_DOOR
        writeUnitType(out, 21 << 4 | 2, animations(14, SH_SPARK, SH_SPARK, 0, -1)); // U_SPARK, a skill effect
        return bytes.toByteArray();
    }

    /**
     * The universal UI parts 0-81: every soft key, arrow, panel, button and digit (base + digit, up
     * to 81) that any sprite set is asked for exists and draws the UI frame.
     */
    private static int[] uiParts() {
        // 82 parts, ids 0-81, all drawing the UI frame at its centre.
        int[] parts = new int[82];
        for (int p = 0; p < parts.length; p++) {
            parts[p] = part(F_UI, 0, 0);
        }
        return parts;
    }

    /**
     * Adds 40 layout anchors after the drawn parts, on a grid around the screen centre: a shape
     * read as a layout that LAYOUTS does not place still gives 40 points (the most any layout
     * needs is 36).
     */
    private static int[] withAnchors(int[] drawn) {
        // The grid is 8 columns by 5 rows, 22 px by 40 px apart: x from -77 to 77, y from -88 to
        // 72. Anchor 9, for example, is at (-55, -48).
        int[] parts = new int[drawn.length + 40];
        System.arraycopy(drawn, 0, parts, 0, drawn.length);
        for (int a = 0; a < 40; a++) {
            parts[drawn.length + a] = part(F_ANCHOR, -77 + a % 8 * 22, -88 + a / 8 * 40);
        }
        return parts;
    }

    /** Adds a layout anchor after the drawn parts at each point {x, y} of points. */
    private static int[] withAnchors(int[] drawn, int[] points) {
        // points must have an even length. For example, the status layout's 44 numbers give 22
        // anchors.
        int[] parts = new int[drawn.length + points.length / 2];
        System.arraycopy(drawn, 0, parts, 0, drawn.length);
        for (int a = 0; a < points.length / 2; a++) {
            parts[drawn.length + a] = part(F_ANCHOR, points[2 * a], points[2 * a + 1]);
        }
        return parts;
    }

    /** count animations of two frames each; those from firstAttack to lastAttack carry the attack box. */
    private static short[][] animations(int count, int shape, int attackShape, int firstAttack, int lastAttack) {
        short[][] animations = new short[count][];
        for (int a = 0; a < count; a++) {
            // Animations firstAttack..lastAttack use attackShape; with lastAttack below
            // firstAttack (0, -1) none do.
            short s = (short) (a >= firstAttack && a <= lastAttack ? attackShape : shape);
            animations[a] = new short[] {s, s};
        }
        return animations;
    }

    private static void writeUnitType(DataOutputStream out, int info, short[][] animations) throws IOException {
        out.writeInt(info);
        out.writeByte(animations.length);
        for (int a = 0; a < animations.length; a++) {
            writeShorts(out, animations[a]);
        }
    }

    /**
     * Frame f shows all of image img: word 0 = image, source x + 2048, source y + 2048; word 1 =
     * transform 0, width, height.
     */
    private static void setFrame(int[] frames, int f, int img, int width, int height) {
        // Source x and y are 0, stored + 2048, so each field is 12 bits. For example, the hero
        // frame gives word 0 = 4 << 24 | 0x800800 = 0x04800800 and word 1 = 22 << 12 | 44 =
        // 0x1602C. The width and height must stay below 4096 and the image below 128.
        frames[2 * f] = img << 24 | 2048 << 12 | 2048;
        frames[2 * f + 1] = width << 12 | height;
    }

    /** A shape part: frame f drawn centred at (dx, dy). */
    private static int part(int f, int dx, int dy) {
        // dx and dy must be within -512..511 to fit their 10 bits, and f below 2048 to stay under
        // bit 31. For example, part(F_HERO, 0, -10) = 500 << 20 | 512 << 10 | 502 = 524812790.
        return f << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** The flag part that ends a unit shape: frame-delay multiplier, attack box, body box. */
    private static int flag(int rate, int attackBox, int bodyBox) {
        // Bit 31 marks the flag part; rate fills bits 26-30 (0..31) and the attack box starts at
        // bit 13. For example, flag(1, BOX_ATTACK, BOX_BODY) = 0x84004001.
        return 0x80000000 | rate << 26 | attackBox << 13 | bodyBox;
    }

    /** A box in px around the unit's feet, each edge stored + 128 in one byte. */
    private static int box(int left, int top, int right, int bottom) {
        // Each edge must be -128..127. For example, box(-11, -32, 11, 12) = 117, 96, 139, 140 =
        // 0x75608B8C.
        return (left + 128) << 24 | (top + 128) << 16 | (right + 128) << 8 | (bottom + 128);
    }

    /** Appends one sprite set (image ids, shape ids) and returns its offset. */
    private static int appendSpriteSet(ByteArrayOutputStream file, short[] images, short[] shapes) throws IOException {
        int offset = file.size();
        // The stream is flushed before returning, so the next offset, taken from file.size(),
        // includes these bytes.
        DataOutputStream out = new DataOutputStream(file);
        writeShorts(out, images);
        writeShorts(out, shapes);
        out.flush();
        return offset;
    }

    /**
     * Appends one data set and returns its offset. A column holds strings if its row-0 value is a
     * String, ints otherwise; descriptor = index among the row's strings or ints << 8, | 1 for an
     * int column.
     */
    private static int appendDataSet(ByteArrayOutputStream file, String[] columns, Object[][] rows) throws IOException {
        int offset = file.size();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(columns.length);
        out.writeShort(rows.length);
        for (int c = 0; c < columns.length; c++) {
            out.writeUTF(columns[c]);
        }
        int strings = 0;
        int ints = 0;
        for (int c = 0; c < columns.length; c++) {
            // Only row 0 decides a column's kind, so rows must not be empty and later rows must
            // hold the same kind. For the hero set, column 0 gets descriptor 0 << 8 | 1 = 1,
            // column 19 gets 19 << 8 | 1 = 4865, and the string columns 20 and 21 get 0 and 256.
            if (rows[0][c] instanceof String) {
                out.writeInt(strings++ << 8);
            } else {
                out.writeInt(ints++ << 8 | 1);
            }
        }
        out.writeShort(strings);
        out.writeShort(ints);
        // Within a row, all its strings come first, then all its ints, each in column order.
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < columns.length; c++) {
                if (rows[0][c] instanceof String) {
                    out.writeUTF((String) rows[r][c]);
                }
            }
            for (int c = 0; c < columns.length; c++) {
                if (!(rows[0][c] instanceof String)) {
                    out.writeInt((Integer) rows[r][c]);
                }
            }
        }
        out.flush();
        return offset;
    }

    /** One-column rows. */
    private static Object[][] column(String[] values) {
        Object[][] rows = new Object[values.length][];
        for (int r = 0; r < values.length; r++) {
            rows[r] = new Object[] {values[r]};
        }
        return rows;
    }

    /** Data set 8, rows 0-12: "id^id^..." of the items of drop kind = row (row 0: item 0). */
    private static String[] prizeTiers() {
        String[] tiers = new String[13];
        for (int tier = 0; tier < tiers.length; tier++) {
            StringBuffer ids = new StringBuffer();
            for (int id = 0; id < ITEM_ROWS.length; id++) {
                // An item whose drop kind is above 12 lands in no row. For example, row 5 is "5",
                // the power potion, and row 0 is "0".
                if ((Integer) ITEM_ROWS[id][10] == tier) {
                    ids.append(ids.length() > 0 ? "^" : "").append(id);
                }
            }
            tiers[tier] = ids.toString();
        }
        return tiers;
    }

    /** /ZH.SMS.lng: numbers are decimal strings; every field is a UTF string after the 9-byte header. */
    private static byte[] language() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The reader skips these 9 bytes, so their value does not matter.
        out.write(new byte[9]); // header, skipped
        out.writeUTF(String.valueOf(LANG_LINES.length));
        for (int i = 0; i < LANG_LINES.length; i++) {
            out.writeUTF(LANG_LINES[i]);
        }
        out.writeUTF(String.valueOf(PAY_ITEMS.length));
        for (int i = 0; i < PAY_ITEMS.length; i++) {
            out.writeUTF(String.valueOf(PAY_ITEMS[i][0]));
            out.writeUTF(String.valueOf(PAY_ITEMS[i][1]));
            // The notice is appended to every pay text, so each one has the same last page.
            out.writeUTF((String) PAY_ITEMS[i][2] + PAY_NOTICE);
        }
        out.writeUTF("0"); // selection: 0 = plain prompt (langFlag false)
        out.writeUTF("0"); // langCount
        out.writeUTF("1.0"); // langVersion
        out.writeUTF("0"); // read and dropped
        return bytes.toByteArray();
    }

    /** /CH.txt: UTF-8 without BOM, every line ending in '\n'. */
    private static byte[] charTable() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < CH_LINES.length; i++) {
            text.append(CH_LINES[i]).append('\n');
        }
        // getBytes writes no byte order mark.
        return text.toString().getBytes("UTF-8");
    }

    /** One /resmap<N>.bin; see the class comment for the encoding. */
    private static byte[] map(String name, short[] images, String[] baseTexts, int[][] places, int music,
            int[] unitTypes, Object[][] scripts, String[] tiles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name); // leading digit: the map's sprite set; no trailing digit: mapOption on
        writeShorts(out, images); // images the map loads
        writeStrings(out, baseTexts);
        // Each place must have 5 ints; a shorter row makes the arraycopy throw.
        int[] baseData = new int[places.length * 5];
        for (int i = 0; i < places.length; i++) {
            System.arraycopy(places[i], 0, baseData, i * 5, 5);
        }
        writeInts(out, baseData);
        // Only bytes 6 and 8 are set, the tile size in px.
        byte[] header = new byte[12];
        header[6] = 24; // column width
        header[8] = 24; // row height
        out.write(header);
        out.writeInt(music); // mapInfo, 5 ints
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0); // terrain: none
        out.writeShort(0); // layer 0: empty
        out.writeShort(unitTypes.length); // layer 1: the unit types of the map, one byte each
        for (int i = 0; i < unitTypes.length; i++) {
            out.writeByte(unitTypes[i]);
        }
        out.writeShort(scripts.length);
        for (int k = 0; k < scripts.length; k++) {
            writeStrings(out, (String[]) scripts[k][0]);
            writeInts(out, (int[]) scripts[k][1]);
        }
        // The width and height are single bytes, so a map is at most 255 x 255 tiles. The width
        // comes from row 0, so every row must have row 0's length or the rows after it are read
        // shifted.
        out.writeByte(tiles[0].length());
        out.writeByte(tiles.length);
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length(); col++) {
                // One int per tile, row by row: 1 for ground (shape 0 of the map's sprite set), 0
                // for empty.
                out.writeInt(tiles[row].charAt(col) == '#' ? 1 : 0);
            }
        }
        return bytes.toByteArray();
    }

    private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        // Null and an empty array are written the same way, as length 0, which reads back as null.
        if (values == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            // writeUTF throws on a string over 65535 encoded bytes.
            out.writeUTF(values[i]);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        if (values == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        if (values == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * A PNG of one flat colour: 1-bit palette image with one palette entry. The pixel data is
     * stored uncompressed inside the zlib stream, so the bytes depend on no zlib version.
     */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        // For example, width 22 gives 1 + 29 / 8 = 4 bytes a row. All bytes are 0: filter none,
        // and every pixel palette entry 0.
        int rowBytes = 1 + (width + 7) / 8; // filter byte 0, then all pixels 0 = palette entry 0
        byte[] pixels = new byte[rowBytes * height];
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(zlib);
        z.writeByte(0x78); // deflate, 32K window
        z.writeByte(0x01); // no dictionary; (0x78 << 8 | 0x01) % 31 == 0
        // A stored block holds at most 65535 bytes, so the pixel data must stay within that. The
        // 96 x 48 logo needs 14 x 48 = 672.
        z.writeByte(1); // one stored block, the last
        z.writeByte(pixels.length & 0xff); // LEN and NLEN, little-endian
        z.writeByte(pixels.length >> 8);
        z.writeByte(~pixels.length & 0xff);
        z.writeByte(~pixels.length >> 8 & 0xff);
        z.write(pixels);
        Adler32 adler = new Adler32();
        adler.update(pixels);
        // The Adler-32 of the uncompressed data, big-endian, as zlib ends its stream.
        z.writeInt((int) adler.getValue());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(1); // bit depth
        h.writeByte(3); // palette colour
        h.writeByte(0); // deflate
        h.writeByte(0); // standard filters
        h.writeByte(0); // no interlace
        writeChunk(out, "IHDR", ihdr.toByteArray());
        // Casting to byte keeps the low 8 bits, so each byte is one colour channel.
        writeChunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        writeChunk(out, "IDAT", zlib.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length.
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A standard MIDI file, format 0: the notes of track[1..] one after another, a quarter note each. */
    private static byte[] midi(int[] track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // track[0] is the file number; only the entries after it are notes, which must be below
        // 128.
        for (int i = 1; i < track.length; i++) {
            events.write(new byte[] {0, (byte) 0x90, (byte) track[i], 80}); // at once: note on
            // A delta of 96 fits in one variable-length byte because it is under 128. Each note
            // lasts one quarter, and the next one starts at once.
            events.write(new byte[] {96, (byte) 0x80, (byte) track[i], 0}); // a quarter later: note off
        }
        events.write(new byte[] {0, (byte) 0xff, 0x2f, 0}); // end of track
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0); // format 0
        out.writeShort(1); // one track
        // With the default MIDI tempo of 120 beats a minute, this makes each note half a second.
        out.writeShort(96); // ticks per quarter note
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return bytes.toByteArray();
    }
}
