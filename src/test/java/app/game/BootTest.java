/*
 * Boots the game through the harness and walks it from the notice screen to the main menu by key
 * presses, checking each state reached on the way.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logos, notice screen, key 0, sound prompt, loading, main menu. */
public class BootTest {

    @Test
    public void bootsToTheMainMenu() throws Exception {
        GameCanvas canvas = Harness.start();
        assertNotNull(canvas);
        assertTrue("notice screen", Harness.waitState(110, 5000));
        // Some frames pass before the check, so the notice screen must hold on its own until key 0
        // instead of moving on by time.
        Harness.frames(3);
        assertEquals("notice waits for key 0", 110, Harness.state());
        Harness.press('0');
        assertTrue("sound prompt", Harness.waitState(1, 3000));
        Harness.press(Harness.LEFT_SOFT);
        assertTrue("main menu", Harness.waitState(100, 10000));
        assertTrue("music on", (Boolean) Harness.get(canvas, "musicOn"));
        assertNotNull("core built by loading", canvas.core);
    }
}
