/*
 * Checks saving and continuing through the keys, as a player would. The tests run in name order in
 * one JVM and share the game's static state and its in-memory record store. The first finds no
 * save. The second plays, saves from the hero's menu, puts a new canvas in place of the old one,
 * and checks that Continue brings back the map, place, stats, bag, equipment, a skill level and a
 * script value.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.hero.Hero;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 and 18: save from the hero's menu, Continue after a restart; Continue with no save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @Test
    public void a_continueWithoutSaveShowsTheMessage() throws Exception {
        GameCanvas canvas = Harness.toMainMenu();
        // With no save in the store the cursor starts on New game, so LEFT moves it to Continue.
        assertEquals("menu opens on New game", 0, canvas.menuScroll);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        assertTrue(GameCore.dialogActive);
        // Both sides lose their spaces, so only the characters count, not how the box split the
        // text into lines.
        assertEquals(GameCanvas.textAt(GameCanvas.texts[4], 2).replace(" ", ""), box(canvas));
        Harness.press(Harness.FIRE);
        assertEquals(100, Harness.state());
    }

    @Test
    public void b_savedGameContinuesAfterRestart() throws Exception {
        GameCanvas canvas = Harness.toMainMenu();
        // Test a left the cursor on Continue, so it is moved back to New game here.
        canvas.menuScroll = 0;
        Harness.press(Harness.FIRE);
        assertTrue("play", Harness.waitState(101, 10000));
        for (int i = 0; i < 20 && (GameCore.dialogActive || canvas.core.gameState(0, 0, false) != 6); i++) {
            Harness.press(Harness.FIRE);
        }
        GameCore core = canvas.core;
        Hero hero = core.hero;
        Harness.hold(Harness.RIGHT, 40); // walks over the potion and the coin
        // Odd values set after the walk, so the check after the restart shows they came from the
        // save and not from a fresh start.
        hero.stats[0] = 42;
        Hero.equipped[1][0] = 2;
        Hero.formations[0][2] = 3;
        core.scriptParam(-1, 1, 1, true); // the elder's state, as the slime's death sets it
        Harness.press(Harness.LEFT_SOFT); // hero's menu, tab 0
        Harness.press(Harness.LEFT); // system tab
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN); // save
        Harness.press(Harness.FIRE);
        assertEquals(GameCanvas.textAt(GameCanvas.texts[4], 4).replace(" ", ""), box(canvas));
        Harness.press(Harness.FIRE);
        int map = core.gameState(2, 0, false);
        short[] place = {hero.state[0], hero.state[1], hero.attrs[0], hero.attrs[1]};
        // The arrays are copied because the snapshot must not follow later writes to the same
        // arrays.
        int[] stats = (int[]) hero.stats.clone();
        short[][] bag = copy(Hero.slots);
        short[][] equipped = copy(Hero.equipped);
        assertTrue("picked up", bag[0][0] != 0);

        // Restart: a new canvas (and core) in the same JVM, whose memory record store keeps the save.
        Main.screen = new GameCanvas();
        // The display is switched to the new canvas, so the boot screens run again on it.
        Display.getDisplay(Main.midlet).setCurrent(Main.screen);
        canvas = Harness.toMainMenu();
        // A save now exists, so the menu opens on Continue.
        assertEquals("menu opens on Continue", 1, canvas.menuScroll);
        Harness.press(Harness.RIGHT); // New game asks first; cancel keeps the menu
        Harness.press(Harness.FIRE);
        assertEquals(GameCanvas.textAt(GameCanvas.texts[4], 7).replace(" ", ""), box(canvas));
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(GameCore.dialogActive);
        assertEquals(100, Harness.state());
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        assertTrue("continued", Harness.waitState(101, 10000));
        Harness.frames(5);
        core = canvas.core;
        hero = core.hero;
        assertEquals(6, core.gameState(0, 0, false));
        assertEquals(map, core.gameState(2, 0, false));
        assertArrayEquals(place, new short[] {hero.state[0], hero.state[1], hero.attrs[0], hero.attrs[1]});
        // The stats include the HP of 42 set before saving.
        assertArrayEquals(stats, hero.stats);
        assertArrayEquals(bag, Hero.slots);
        assertArrayEquals(equipped, Hero.equipped);
        assertEquals(3, Hero.formations[0][2]);
        // Reads back the value that scriptParam wrote before saving.
        assertEquals(1, core.scriptParam(-1, 1, 0, false));
    }

    private static String box(GameCanvas canvas) {
        StringBuffer sb = new StringBuffer();
        String[] lines = canvas.textLines;
        for (int i = 0; lines != null && i < lines.length; i++) {
            sb.append(lines[i]);
        }
        return sb.toString().replace(" ", "");
    }

    private static short[][] copy(short[][] a) {
        short[][] b = new short[a.length][];
        for (int i = 0; i < a.length; i++) {
            // A row-by-row clone, since cloning the outer array alone would share the rows. Null
            // rows stay null.
            b[i] = a[i] == null ? null : (short[]) a[i].clone();
        }
        return b;
    }
}
