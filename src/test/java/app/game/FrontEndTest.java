/*
 * Drives the front end with key presses on one canvas booted once for the whole class. The tests
 * run in name order because each starts where the one before left it, back at main menu state 100,
 * and the last one ends the MIDlet. Checks read the canvas's public fields, its private ones
 * through the harness, and the static flags of GameCanvas and GameCore.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 5, 7, 8 and 9: the main menu, options, help, exit and pause, played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Shared by every test, so a test that leaves a dialog or screen open changes where the next
     * one starts.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Harness.start();
        Harness.waitState(110, 5000);
        Harness.press('0');
        Harness.waitState(1, 3000);
        // Left soft: music on, so that the options can stop it.
        Harness.press(Harness.LEFT_SOFT);
        assertTrue(Harness.waitState(100, 10000));
        Harness.settle();
    }

    /** Moves the highlight to the button with this action id and confirms it with fire. */
    private static void choose(int action) throws Exception {
        // Left steps through the buttons, wrapping as test a shows; the cap of ten presses stops a
        // missing action id from looping forever, and the assertion after the loop reports it.
        for (int i = 0; i < 10 && GameCanvas.navTable[0][canvas.menuScroll] != action; i++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(action, GameCanvas.navTable[0][canvas.menuScroll]);
        Harness.press(Harness.FIRE);
    }

    @Test
    public void a_menuMovesWithWrapAndRunsTheHighlightedAction() throws Exception {
        // navTable[0] holds the action id of each main-menu button, so its length is the button
        // count: from highlight 0, right wraps to count - 1 and left comes back to 0.
        int count = GameCanvas.navTable[0].length;
        assertEquals(0, canvas.menuScroll);
        Harness.press(Harness.RIGHT);
        assertEquals("right wraps to the last button", count - 1, canvas.menuScroll);
        Harness.press(Harness.LEFT);
        assertEquals(0, canvas.menuScroll);
        // Continue with no save shows texts[4] line 2 and stays on the menu.
        choose(1);
        assertTrue(GameCore.dialogActive);
        Harness.press(Harness.FIRE);
        assertFalse(GameCore.dialogActive);
        assertEquals(100, Harness.state());
    }

    @Test
    public void b_optionsSoundOffAndVolumeZeroStopTheMusic() throws Exception {
        assertNotNull("the menu plays /3.mid", Harness.get(canvas, "midiPlayer"));
        choose(3);
        assertTrue(canvas.optionsOpen);
        // In the options, left and right change the highlighted row, sound first and, after down,
        // the volume; the MIDI player follows each change.
        Harness.press(Harness.LEFT);
        assertFalse(GameCanvas.soundOn);
        assertNull("sound off stops the player", Harness.get(canvas, "midiPlayer"));
        Harness.press(Harness.RIGHT);
        assertTrue(GameCanvas.soundOn);
        assertNotNull("sound on plays again", Harness.get(canvas, "midiPlayer"));
        Harness.press(Harness.DOWN);
        // Six left presses are expected to bring the volume to 0 from the level the boot left, as
        // the assertion after the loop checks.
        for (int i = 0; i < 6; i++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(0, ((Integer) Harness.get(canvas, "volumeLevel")).intValue());
        assertNull("volume 0 stops the player", Harness.get(canvas, "midiPlayer"));
        Harness.press(Harness.RIGHT);
        assertNotNull("volume up plays again", Harness.get(canvas, "midiPlayer"));
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(canvas.optionsOpen);
    }

    @Test
    public void c_helpShowsTheWrappedTextAndScrolls() throws Exception {
        choose(6);
        assertTrue(canvas.textOpen);
        assertTrue(canvas.helpLines.length > 1);
        Harness.press(Harness.DOWN);
        assertEquals(1, canvas.core.layout.hintScroll[0]);
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(canvas.textOpen);
        assertEquals(100, Harness.state());
    }

    @Test
    public void d_hidingPausesUntilKeyZero() throws Exception {
        // hideNotify is the call Main.pauseApp makes; it opens the pause menu, and after
        // showNotify only key 0 closes it and starts the music again.
        canvas.hideNotify();
        assertNull("the music stops", Harness.get(canvas, "midiPlayer"));
        assertTrue((Boolean) Harness.get(canvas, "menuOpen"));
        canvas.showNotify();
        Harness.press('5');
        assertTrue("only key 0 resumes", (Boolean) Harness.get(canvas, "menuOpen"));
        Harness.press('0');
        assertFalse((Boolean) Harness.get(canvas, "menuOpen"));
        assertNotNull("the music plays again", Harness.get(canvas, "midiPlayer"));
    }

    @Test
    public void e_exitAsksThenEndsTheMidlet() throws Exception {
        choose(7);
        assertTrue("a confirm box", GameCore.dialogActive);
        // Left soft confirms the exit box; ten frames give the loop time to end, after which the
        // current MIDlet must no longer be Main.
        Harness.press(Harness.LEFT_SOFT);
        Harness.frames(10);
        assertTrue("the loop has ended", (Boolean) Harness.get(canvas, "running"));
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() instanceof Main);
    }
}
