package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.hero.Effect;
import game.hero.Hero;
import game.hero.Item;
import game.hero.Unit;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10, 12, 11 and 14 played with the keys on map 0 after New Game (24 px tiles; the hero at
 * tile 4, a potion at 7, a coin at 9, the slime at 13), in that order: each test goes on from where
 * the one before left the game. The slime is held still until its own test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Item ids used with Hero.addItem and matched against Item.id on the map.
     */
    static final int SWORD = 1, POTION = 5, ELIXIR = 7, COIN = 8;
    static GameCore core;
    static Hero hero;
    static Unit slime;

    @BeforeClass
    public static void newGame() throws Exception {
        Harness.toMainMenu();
        Harness.press(Harness.FIRE);
        assertTrue("play", Harness.waitState(101, 10000));
        core = Main.screen.core;
        hero = core.hero;
        slime = (Unit) core.units.elementAt(1);
        // The slime does not act until c_ clears this flag.
        slime.disabled = true;
        Harness.frames(10);
        assertTrue("intro box", GameCore.dialogActive);
        Harness.press(Harness.FIRE);
    }

    static int itemsWithId(int id) {
        int n = 0;
        for (int i = 0; i < core.items.size(); i++) {
            n += ((Item) core.items.elementAt(i)).id == id ? 1 : 0;
        }
        return n;
    }

    static boolean effectLive() {
        for (int i = 0; i < core.activeUnits.size(); i++) {
            if (core.activeUnits.elementAt(i) instanceof Effect) {
                return true;
            }
        }
        return false;
    }

    /** Walks with the arrow key until the hero's x passes x (or 100 steps). */
    static void walkTo(int x) throws Exception {
        // The direction is fixed at the start. Each step holds the key for one frame, about 180 ms
        // with the release frames. After 100 steps it stops without failing.
        int key = x > hero.state[0] ? Harness.RIGHT : Harness.LEFT;
        for (int i = 0; i < 100 && (key == Harness.RIGHT ? hero.state[0] < x : hero.state[0] > x); i++) {
            Harness.hold(key, 1);
        }
    }

    /** Job 10: the hero stands on map 0; * and 7 cast; arrows walk with the camera and jump. */
    @Test
    public void a_castsWalksAndJumps() throws Exception {
        assertEquals(6, core.gameState(0, 0, false));
        assertEquals(0, core.gameState(2, 0, false));
        assertEquals(-1, Main.screen.progress); // the loading bar is gone
        assertNull("the intro box is gone", Main.screen.textLines);
        // 4 * 24 + 12 = 108, the centre of tile 4.
        assertEquals(4 * 24 + 12, hero.state[0]);
        int y = hero.state[1];
        // Blocked by the ground, the hero itself is returned, as moveUnit does below.
        assertSame("stands on the ground", hero, core.findObstacle(hero, 1, 3));
        int mana = hero.getStat(1);
        Harness.press('*');
        Harness.press('7');
        assertTrue("cast an effect", effectLive());
        assertTrue("mana spent", hero.getStat(1) < mana);
        for (int i = 0; i < 100 && effectLive(); i++) {
            Harness.frames(1);
        }
        assertTrue("the effect ends", !effectLive());
        walkTo(130);
        assertEquals(y, hero.state[1]);
        // mapSize[6] is the camera offset. 120 is half the 240 px screen width, so the hero sits
        // mid-screen.
        assertEquals("camera on the hero", 120 - hero.state[0], core.mapSize[6]);
        Harness.press(Harness.UP);
        assertTrue("jumped", hero.state[1] < y);
        // 30 frames, about 1.8 s, to land.
        Harness.frames(30);
        assertEquals("fell back", y, hero.state[1]);
    }

    /** Job 12: a full bag leaves the potion, the coin goes to the purse; with room it is taken. */
    @Test
    public void b_picksUpItemsAndCoins() throws Exception {
        int purse = hero.getStat(15);
        // Fills every free slot; addItem returns -1 once the bag is full.
        while (hero.addItem(SWORD, 0) != -1) {
        }
        // 9 * 24 + 24 = 240 passes the coin's tile, and the potion's tile 7 (168-191) on the way
        // while the bag is full.
        walkTo(9 * 24 + 24);
        assertEquals("coin taken", purse + 1, hero.getStat(15));
        assertEquals(0, itemsWithId(COIN));
        assertEquals("full bag: the potion stays", 1, itemsWithId(POTION));
        // Frees one slot, then walks back left to x 168 to take the potion.
        Hero.consumeSlot(Hero.indexOfId(SWORD));
        walkTo(7 * 24);
        assertEquals(0, itemsWithId(POTION));
        assertTrue("potion in the bag", Hero.indexOfId(POTION) >= 0);
        // Removes all swords so later tests start without a full bag.
        while (Hero.indexOfId(SWORD) >= 0) {
            Hero.consumeSlot(Hero.indexOfId(SWORD));
        }
    }

    /** Job 11: next to the hero the slime attacks; the attack key kills it; gold, level, drops. */
    @Test
    public void c_slimeHitsDiesAndDrops() throws Exception {
        // Two slimes, made as the map loader makes a unit but left out of play, stand before the
        // hero, who faces left: the swing that reaches both hurts both with the same attack power
        // (no critical hits; the sword's spread of 0-3 is drawn for each, then halved).
        Unit[] pair = new Unit[2];
        for (int k = 0; k < 2; k++) {
            pair[k] = new Unit(core, 0, 0);
            pair[k].initialize(slime.attrs[0], slime.attrs[1], slime.state[6], 0, 0);
            pair[k].loadStats(slime.state[6] - 1);
            pair[k].setAction(2, 0);
            // 16 px left of the hero, within the swing.
            pair[k].state[0] = (short) (hero.state[0] - 16);
            pair[k].state[1] = hero.state[1];
            core.units.addElement(pair[k]);
        }
        // Critical chance (stats[13]) at 0 so both hits come from the same attack; it is restored
        // after the swings.
        int crit = hero.stats[13];
        hero.stats[13] = 0;
        // stats[16] is the slime's full HP. Swings continue until the first one has lost some, at
        // most 20 times.
        for (int i = 0; i < 20 && pair[0].stats[0] == pair[0].stats[16]; i++) {
            Harness.press(Harness.FIRE);
            Harness.frames(10);
        }
        hero.stats[13] = crit;
        // The pair leaves play before the assertions, so a failure does not leave them on the map.
        core.units.removeElement(pair[0]);
        core.units.removeElement(pair[1]);
        assertTrue("hit", pair[0].stats[0] < pair[0].stats[16]);
        assertTrue("alike", Math.abs(pair[0].stats[0] - pair[1].stats[0]) <= 2);

        // Stops 40 px short so the slime comes to the hero and attacks.
        walkTo(slime.state[0] - 40);
        slime.disabled = false;
        int hp = hero.getStat(0);
        for (int i = 0; i < 200 && hero.getStat(0) == hp; i++) {
            Harness.frames(1);
        }
        assertTrue("hit by the slime", hero.getStat(0) < hp);
        int gold = hero.getStat(10);
        // Below half its HP the slime's rage event holds it at half HP, once.
        slime.attrs[Unit.rageSlot] = 50;
        for (int i = 0; i < 40 && slime.attrs[Unit.rageSlot] != 0; i++) {
            Harness.press(Harness.FIRE);
        }
        // state[5] below 0 marks a dead unit.
        assertTrue("alive at half HP", slime.state[5] >= 0 && slime.stats[0] > 0);
        for (int i = 0; i < 40 && slime.state[5] >= 0; i++) {
            Harness.press(Harness.FIRE);
        }
        assertTrue("dead", slime.state[5] < 0);
        assertTrue("gold", hero.getStat(10) >= gold + 10);
        // 120 exp: 100 reaches level 2 and 20 are left over.
        assertEquals("120 exp: level 2", 2, hero.getStat(11));
        assertEquals("20 exp left", 20, hero.getStat(4));
        assertEquals("dropped a copper coin", 1, itemsWithId(COIN));
        assertEquals("dropped a power potion", 1, itemsWithId(POTION));
    }

    /** The rules under the jobs, with play frozen: moveUnit, PathFinder, damage, levels. */
    @Test
    public void d_movesFindsPathsDamagesAndLevels() throws Exception {
        // A large timers[4] freezes play; two frames let the loop see it.
        GameCore.timers[4] = 100000;
        Harness.frames(2);
        try {
            hero.setTilePos(1, 6, true);
            int y = hero.state[1];
            // moveUnit returns what stopped the move: the unit itself for terrain, another unit,
            // or null when nothing did. Direction 1 moves left, and a wall ending at x 24 stops
            // the 11 px half width at 35.
            assertSame("the wall", hero, core.moveUnit(hero, 30, 1));
            assertEquals(24 + 11, hero.state[0]);
            assertSame("the ground", hero, core.moveUnit(hero, 30, 3));
            assertEquals(y, hero.state[1]);
            assertSame("the elder", core.units.elementAt(0), core.moveUnit(hero, 30, 0));
            assertTrue("short of his tile", hero.state[0] + 11 <= 2 * 24);
            assertNull("the air", core.moveUnit(hero, 5, 2));
            assertEquals(y - 5, hero.state[1]);

            // 1 is a wall, and steps are [x, y]. From (0,2) to (2,2) the wall in column 1 forces
            // up 2, across 2 and down 2, which is 6 steps.
            int[][] map = {{0, 0, 0}, {0, 1, 0}, {0, 1, 0}};
            byte[][] grid = new byte[3][3];
            for (int run = 0; run < 2; run++) { // the second search reuses the grid
                Vector route = new PathFinder(hero, new Vector(), 0, 2, 2, 2, grid, map).route;
                assertEquals("up, over the wall and down", 6, route.size());
                int x = 0, ty = 2;
                for (int i = 0; i < route.size(); i++) {
                    byte[] step = (byte[]) route.elementAt(i);
                    // Each step is one tile from the last and on an open tile.
                    assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - ty));
                    assertEquals(0, map[step[1]][step[0]]);
                    x = step[0];
                    ty = step[1];
                }
                assertEquals(2, x);
                assertEquals(2, ty);
            }
            // Closing the top of column 1 leaves no route, so the route is empty.
            map[0][1] = 1;
            assertEquals("no way", 0, new PathFinder(hero, new Vector(), 0, 2, 2, 2, grid, map).route.size());

            // With HP set to 10, a hit takes at least 1 and never more than is left (9).
            hero.changeStat(10, 0, true);
            assertEquals("at least 1", 1, hero.takeHit(0, 0));
            assertEquals("no more than is left", 9, hero.takeHit(500, 0));
            assertEquals(0, hero.getStat(0));
            // Level 1 (stat 11) and 0 exp (stat 4). Then 450 = 100 + 300 + 50 gives level 3 with
            // 50 left.
            hero.changeStat(1, 11, true);
            hero.changeStat(0, 4, true);
            hero.addValue(450, 4); // 100 to level 2, 300 to level 3
            assertEquals(3, hero.getStat(11));
            assertEquals(50, hero.getStat(4));
            // Below 30% of max HP the rage event sets HP back to 30% (rounded up), and once there
            // it does not fire again.
            int max = hero.getStat(19);
            // Max HP 77: 30% is 23.1, rounded up to 24.
            hero.changeStat(77, 19, true);
            hero.attrs[Unit.rageSlot] = 30;
            hero.changeStat(1, 0, true);
            hero.updateTick(0, true);
            assertEquals("30% of 77", 24, hero.getStat(0));
            int notices = core.notices.size();
            hero.updateTick(0, true);
            assertEquals("no second event", notices, core.notices.size());
            hero.changeStat(max, 19, true);
        } finally {
            hero.attrs[Unit.rageSlot] = 0;
            hero.changeStat(hero.getStat(19), 0, true);
            hero.setAction(1, 0);
            hero.setTilePos(10, 6, true); // out of the way of the elder, who walks up to tile 8
            GameCore.timers[4] = 0;
        }
    }

    /** Job 14: at 0 HP an elixir revives (PayTest plays the pay prompt that comes without one). */
    @Test
    public void e_revivesWithAnElixir() throws Exception {
        // The slime's death script (the elder walking up) ends before play goes on.
        for (int i = 0; i < 40 && (GameCore.dialogActive || core.gameState(0, 0, false) != 6); i++) {
            Harness.press(Harness.FIRE);
        }
        // No revive item, so an elixir is added for the hero to use.
        if (hero.findItem(13) == 0) {
            hero.addItem(ELIXIR, 0);
        }
        int elixirs = Hero.slots[Hero.indexOfId(ELIXIR)][1];
        hero.changeStat(0, 0, true);
        // Three frames for Hero.tick to use the elixir.
        Harness.frames(3);
        assertEquals("revived", hero.getStat(19), hero.getStat(0));
        assertEquals("elixir used", elixirs - 1, Hero.indexOfId(ELIXIR) < 0 ? 0 : Hero.slots[Hero.indexOfId(ELIXIR)][1]);
    }
}
