package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.hero.Hero;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15, 16, 17: the hero's menu (left soft key), the shop and the prize draw (right soft key's list). */
public class MenuTest {

    /**
     * Shared by all tests. Each test ends in toPlay, so the next one starts from play (phase 6).
     */
    static GameCore core;
    static Hero hero;

    @BeforeClass
    public static void newGame() throws Exception {
        GameCanvas canvas = Harness.toMainMenu();
        Harness.press(Harness.FIRE);
        assertTrue("play", Harness.waitState(101, 10000));
        core = canvas.core;
        hero = core.hero;
        // Up to 100 frames for the intro box; toPlay then closes it.
        for (int i = 0; i < 100 && !GameCore.dialogActive; i++) {
            Harness.frames(1); // the intro text comes up once play has begun
        }
        toPlay();
    }

    /**
     * A key press, then three frames so that the game has handled it even on a slow machine. The press
     * lands halfway into a frame: at a frame's start it could fall before the menus' clearKeys.
     */
    static void key(int code) throws Exception {
        int t = Main.screen.tickCounter;
        // Waiting for a new tick first lets the 25 ms sleep place the press mid-frame.
        while (Main.screen.tickCounter == t) {
            Thread.sleep(2);
        }
        Thread.sleep(25);
        t = Main.screen.tickCounter;
        Main.screen.keyPressed(code);
        Main.screen.keyReleased(code);
        // Counts three whole frames from the press.
        while (Main.screen.tickCounter < t + 3) {
            Thread.sleep(5);
        }
    }

    static int phase() {
        // Phases as the tests read them: 6 play, 7 hero's menu, 8 shop, 9 prize draw, 10 the right
        // soft key's list.
        return core.gameState(0, 0, false);
    }

    // Closes any box, backs out of the menus (the prize draw ends by itself) and checks that play runs.
    static void toPlay() throws Exception {
        // At most 50 rounds. The prize draw (phase 9) is left to end on its own, so it only gets
        // frames.
        for (int i = 0; i < 50 && (GameCore.dialogActive || phase() != 6); i++) {
            if (GameCore.dialogActive) {
                key(Harness.FIRE);
            } else if (phase() == 7 || phase() == 8 || phase() == 10) {
                key(Harness.RIGHT_SOFT);
            } else {
                Harness.frames(2);
            }
        }
        assertEquals(6, phase());
    }

    // The newest line of the message overlay.
    static String message() throws Exception {
        java.util.Vector lines = (java.util.Vector) Harness.get(core.messageBox, "lines");
        // Each line is an Object[] whose first element is the text; an empty overlay gives "".
        return lines.isEmpty() ? "" : (String) ((Object[]) lines.lastElement())[0];
    }

    @Test
    public void menuPagesOpenAndStatusSpendsAPoint() throws Exception {
        key(Harness.LEFT_SOFT);
        assertEquals(7, phase());
        // Per tab, the page's mode is its navTable[2] entry plus one, and 0 means the tab strip.
        // RIGHT then moves on, and after the last tab it wraps back to the status page.
        int tabs = GameCanvas.navTable[2].length;
        for (int t = 0; t < tabs; t++) {
            key(Harness.FIRE);
            assertEquals("page of tab " + t, GameCanvas.navTable[2][t] + 1, Harness.get(core.layout, "mode"));
            key(Harness.RIGHT_SOFT);
            assertEquals(0, Harness.get(core.layout, "mode"));
            key(Harness.RIGHT);
        }
        // back on the status page: fire spends a point on the first attribute
        key(Harness.FIRE);
        // The assertions read stats[9] as the points left and stats[5] as the attribute the point
        // goes to.
        int points = hero.stats[9];
        int vitality = hero.stats[5];
        key(Harness.FIRE);
        assertEquals(points - 1, hero.stats[9]);
        assertEquals(vitality + 1, hero.stats[5]);
        toPlay();
    }

    // Opens the hero's menu on tab t.
    static void openTab(int t) throws Exception {
        key(Harness.LEFT_SOFT);
        for (int i = 0; i < t; i++) {
            key(Harness.RIGHT);
        }
        key(Harness.FIRE);
        assertEquals(GameCanvas.navTable[2][t] + 1, Harness.get(core.layout, "mode"));
    }

    @Test
    public void bagEquipsAndUsesItems() throws Exception {
        // addItem returns the bag slot. The walk below assumes the vest's slot comes before the
        // potion's.
        int slot = hero.addItem(2, 0); // the vest: defence 3
        int potion = hero.addItem(5, 0); // the power potion: doubles attack
        openTab(1);
        key(Harness.RIGHT); // equipment panel, right column
        key(Harness.RIGHT); // into the bag, slot 0
        for (int i = 0; i < slot; i++) {
            key(Harness.RIGHT);
        }
        int defence = hero.getStat(3);
        key(Harness.FIRE); // the vest's options
        key(Harness.FIRE); // equip
        assertEquals(defence + 3, hero.getStat(3));
        assertEquals(2, Hero.equipped[1][0]);
        for (int i = slot; i < potion; i++) {
            key(Harness.RIGHT);
        }
        int attack = hero.getStat(2);
        key(Harness.FIRE);
        key(Harness.FIRE); // use
        assertEquals(attack * 2, hero.getStat(2));
        toPlay();
    }

    @Test
    public void skillUpgradeSpendsPoints() throws Exception {
        // Skill 0 at level 1 with 150 in stats[15]: the first upgrade costs 100 and leaves 50,
        // short of the next one's 200.
        Hero.formations[0][2] = 1;
        hero.stats[15] = 150;
        openTab(2);
        key(Harness.FIRE); // raise skill 0 for upgradeCosts[1] = 100
        assertEquals(2, Hero.formations[0][2]);
        assertEquals(50, hero.getStat(15));
        key(Harness.FIRE); // 200 needed: refused
        assertEquals(2, Hero.formations[0][2]);
        assertEquals(GameCanvas.textAt(GameCanvas.texts[16], 3), message());
        toPlay();
    }

    @Test
    public void shopSellsAndRefusesWhenMoneyIsShort() throws Exception {
        // With 60 to spend, one vest at 40 leaves 20, too little for a second.
        hero.stats[10] = 60;
        int vests = count(2);
        key(Harness.RIGHT_SOFT);
        assertEquals(10, phase());
        assertEquals("the list offers the shop and the prize draw alone", 2, Main.screen.menuTexts.length);
        key(Harness.FIRE); // "Shop"
        assertEquals(8, phase());
        key(Harness.FIRE); // buy tab
        key(Harness.FIRE); // the vest, 40
        key(Harness.FIRE); // buy
        assertEquals(20, hero.stats[10]);
        assertEquals(vests + 1, count(2));
        key(Harness.FIRE);
        key(Harness.FIRE); // again: refused
        assertEquals(20, hero.stats[10]);
        assertEquals(vests + 1, count(2));
        assertEquals(GameCanvas.textAt(GameCanvas.texts[16], 13), message());
        toPlay();
    }

    static int count(int id) {
        int n = 0;
        // Counts slots holding the id, not the stack sizes in slots[i][1].
        for (int i = 0; i < Hero.slotCount; i++) {
            n += Hero.slots[i][0] == id ? 1 : 0;
        }
        return n;
    }

    @Test
    public void prizeDrawGivesItsTier() throws Exception {
        key(Harness.RIGHT_SOFT);
        // The prize draw is the list's second entry.
        key(Harness.DOWN);
        key(Harness.FIRE); // "Prize draw"
        assertEquals(9, phase());
        InventoryMenu menu = core.layout;
        int tier = menu.listView[menu.listViewIndex]; // 1-4 on a fresh menu's first draw: equipment
        // The slot is looked up before the draw; the prize is expected there.
        int slot = Hero.indexOfId(0);
        key(Harness.FIRE); // open the box
        for (int i = 0; i < 50 && !GameCore.dialogActive; i++) {
            Harness.frames(1);
        }
        assertTrue("prize message", GameCore.dialogActive);
        // itemInfo with 10 is read as the item's tier.
        assertEquals("an item of the tier", tier, hero.itemInfo(Hero.slots[slot][0], 10, null));
        toPlay();
    }
}
