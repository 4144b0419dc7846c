package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.pay.PayCanvas;
import app.pay.PayManager;
import game.hero.Hero;
import sms.pay.api.SmsSender;

/** Jobs 14 and 19: the pay prompt as Hero (revive, item 1) and main-menu action 4 (activation, item 0) open it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Harness.toMainMenu();
    }

    private static boolean promptUp() throws Exception {
        // Both are checked: the PayCanvas must be the current displayable and its loop must be
        // running.
        return Display.getDisplay(Main.midlet).getCurrent() == PayCanvas.getInstance()
                && ((Boolean) Harness.get(PayCanvas.getInstance(), "running")).booleanValue();
    }

    private static void waitPrompt(boolean up) throws Exception {
        // Up to 100 frames, about 6 s.
        for (int i = 0; i < 100 && promptUp() != up; i++) {
            Harness.frames(1);
        }
        assertEquals("prompt shown", up, promptUp());
        if (!up) {
            // The prompt hid the game, whose pause screen waits for key 0 (after Hero's 200 ms pause).
            Harness.frames(6);
            Harness.press('0');
        }
    }

    /** While the prompt is up the phone hands its keys to the PayCanvas; the key is held until taken. */
    private static void payKey(int code) throws Exception {
        PayCanvas.getInstance().keyPressed(code);
        // Waits up to 100 × 20 ms = 2 s for pendingKey to return to 0 before releasing.
        for (int i = 0; i < 100 && ((Integer) Harness.get(PayCanvas.getInstance(), "pendingKey")).intValue() != 0; i++) {
            Thread.sleep(20);
        }
        PayCanvas.getInstance().keyReleased(code);
    }

    /** Scrolls to the last page, where confirm is taken, and confirms. */
    private static void confirm() throws Exception {
        String[] lines = (String[]) Harness.get(PayCanvas.getInstance(), "lines");
        // One DOWN per line beyond the first page. For example, 12 lines with 5 visible take 7
        // presses.
        int last = lines.length - ((Integer) Harness.get(PayCanvas.getInstance(), "visibleLines")).intValue();
        for (int i = 0; i < last; i++) {
            payKey(Harness.DOWN);
        }
        payKey(Harness.LEFT_SOFT);
    }

    private static void waitPayState(int state) throws Exception {
        // Up to 250 × 20 ms = 5 s. The states used here are 0 after a failed round and 4 after a
        // paid one.
        for (int i = 0; i < 250 && PayManager.getState() != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, PayManager.getState());
    }

    /** Confirms; the stand-in refuses, the failure is shown, and the prompt comes back. */
    private static void confirmRefused() throws Exception {
        // Waiting for the send count to change shows that the confirm reached SmsSender before the
        // state is checked.
        int sent = SmsSender.sent;
        confirm();
        for (int i = 0; i < 250 && SmsSender.sent == sent; i++) {
            Thread.sleep(20);
        }
        waitPayState(0);
        assertEquals("the failure", "\u652f\u4ed8\u5931\u8d25", Harness.get(PayCanvas.getInstance(), "message"));
        assertTrue("offered again", promptUp());
    }

    private static void chooseAction(int action) throws Exception {
        // navTable[0] maps the menu position to its action; at most 10 LEFT presses.
        for (int i = 0; i < 10 && GameCanvas.navTable[0][canvas.menuScroll] != action; i++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(action, GameCanvas.navTable[0][canvas.menuScroll]);
        Harness.press(Harness.FIRE);
    }

    /** New game, then the hero at 0 HP with no revive item: Hero.tick opens the prompt on the game loop. */
    private static Hero killHeroInPlay() throws Exception {
        chooseAction(0);
        assertTrue("play", Harness.waitState(101, 10000));
        while (GameCore.dialogActive || canvas.core.gameState(0, 0, false) != 6) {
            Harness.press(Harness.FIRE);
        }
        Hero hero = canvas.core.hero;
        // No revive item, so the hero's death opens the pay prompt instead of reviving.
        assertEquals(0, hero.findItem(13));
        // Set again until the prompt is up: a hit landing in the same frame may write HP back.
        for (int i = 0; i < 100 && !promptUp(); i++) {
            // Sets stat 0 (HP) to 0.
            hero.changeStat(0, 0, true);
            Harness.frames(1);
        }
        waitPrompt(true);
        return hero;
    }

    /**
     * Tests run in name order, a_ to e_. This one leaves activation unpaid, and b_ then buys it.
     */
    @Test
    public void a_activationRefusedLeavesTheGameLocked() throws Exception {
        chooseAction(4);
        waitPrompt(true);
        int sent = SmsSender.sent;
        // Confirm on the first page must send nothing.
        payKey(Harness.LEFT_SOFT);
        assertEquals("confirm counts only on the last page", sent, SmsSender.sent);
        confirmRefused();
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertFalse(GameCore.activated);
    }

    @Test
    public void b_activationNeedsBothPaidRounds() throws Exception {
        // SmsSender reports success until reset in finally, so the tests after this one see
        // refusals again.
        SmsSender.setPaid(true);
        try {
            chooseAction(4);
            waitPrompt(true);
            confirm();
            waitPayState(4);
            assertTrue("second round offered", promptUp());
            payKey(Harness.RIGHT_SOFT);
            waitPrompt(false);
            assertFalse("one round of two", GameCore.activated);
            // The paid round counts: one more completes the purchase.
            chooseAction(4);
            waitPrompt(true);
            confirm();
            waitPayState(4);
            payKey(Harness.FIRE);
            waitPrompt(false);
            assertTrue(GameCore.activated);
        } finally {
            SmsSender.setPaid(false);
        }
    }

    @Test
    public void c_unpaidReviveGrantsNothing() throws Exception {
        Hero hero = killHeroInPlay();
        String[] lines = (String[]) Harness.get(PayCanvas.getInstance(), "lines");
        // The revive prompt's first line begins langResolved[1].
        assertTrue(lines[0], GameCanvas.langResolved[1].startsWith(lines[0]));
        int sent = SmsSender.sent;
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertEquals("cancel sends nothing", sent, SmsSender.sent);
        assertEquals(0, hero.getStat(0));
        assertTrue("the continue dialog", GameCore.dialogActive);
        // Closing it offers the revive once more; refused, the game is over.
        for (int i = 0; i < 5 && !promptUp(); i++) {
            Harness.press(Harness.FIRE);
        }
        waitPrompt(true);
        confirmRefused();
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertEquals(0, hero.getStat(0));
        assertTrue("game over: back to the main menu", Harness.waitState(100, 10000));
    }

    @Test
    public void d_paidReviveRestoresTheHero() throws Exception {
        SmsSender.setPaid(true);
        try {
            Hero hero = killHeroInPlay();
            confirm();
            waitPayState(4);
            payKey(Harness.FIRE);
            waitPrompt(false);
            // HP back at its maximum (stat 19).
            assertEquals(hero.getStat(19), hero.getStat(0));
            assertFalse(GameCore.dialogActive);
            assertEquals(101, Harness.state());
        } finally {
            SmsSender.setPaid(false);
        }
    }

    /**
     * Depends on b_ having paid, which the name order guarantees.
     */
    @Test
    public void e_paidActivationOutlivesARestart() throws Exception {
        assertTrue("paid in b", GameCore.activated);
        GameCore.activated = false;
        // The new GameCore must set activated from what b_ stored. With "--rms memory" that store
        // lasts only as long as this JVM.
        new GameCore(Main.screen, 0); // as the program builds it after a restart
        assertTrue(GameCore.activated);
    }
}
