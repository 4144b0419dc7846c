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
import game.hero.Hero;
import app.pay.PayManager;
import sms.pay.api.SmsSender;

/** Jobs 14 and 19: the pay prompt as Hero (revive, item 1) and main-menu action 4 (activation, item 0) open it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Harness.toMainMenu();
    }

    private static boolean promptUp() {
        return Display.getDisplay(Main.midlet).getCurrent() == PayCanvas.getInstance();
    }

    private static void waitPrompt(boolean up) throws Exception {
        for (int i = 0; i < 100 && promptUp() != up; i++) {
            Harness.frames(1);
        }
        if (promptUp() != up) System.out.println("DIAG pending " + Harness.get(PayCanvas.getInstance(), "pendingKey") + " running " + Harness.get(PayCanvas.getInstance(), "running") + " st " + PayManager.getState() + " loading " + PayCanvas.loading + " cur " + Display.getDisplay(Main.midlet).getCurrent());
        assertEquals("prompt shown", up, promptUp());
        if (!up) {
            Harness.press('0'); // the prompt hid the game: its pause screen waits for key 0
        }
    }

    /** While the prompt is up the phone hands its keys to the PayCanvas. */
    private static void payKey(int code) throws Exception {
        PayCanvas.getInstance().keyPressed(code);
        Harness.frames(2);
        PayCanvas.getInstance().keyReleased(code);
        Harness.frames(2);
    }

    /** Scrolls to the last page, where confirm is taken, and confirms. */
    private static void confirm() throws Exception {
        String[] lines = (String[]) Harness.get(PayCanvas.getInstance(), "lines");
        int last = lines.length - ((Integer) Harness.get(PayCanvas.getInstance(), "visibleLines")).intValue();
        for (int i = 0; i < last; i++) {
            payKey(Harness.DOWN);
        }
        payKey(Harness.LEFT_SOFT);
    }

    private static void waitPayState(int state) throws Exception {
        for (int i = 0; i < 100 && PayManager.getState() != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, PayManager.getState());
    }

    private static void chooseAction(int action) throws Exception {
        for (int i = 0; i < 10 && GameCanvas.navTable[0][canvas.menuScroll] != action; i++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(action, GameCanvas.navTable[0][canvas.menuScroll]);
        Harness.press(Harness.FIRE);
    }

    private static Hero killHeroInPlay() throws Exception {
        chooseAction(0);
        assertTrue("play", Harness.waitState(101, 10000));
        while (GameCore.dialogActive || canvas.core.gameState(0, 0, false) != 6) {
            Harness.press(Harness.FIRE);
        }
        Hero hero = canvas.core.hero;
        hero.changeStat(0, 0, true);
        waitPrompt(true);
        return hero;
    }

    @Test
    public void a_activationRefusedLeavesTheGameLocked() throws Exception {
        chooseAction(4);
        waitPrompt(true);
        int sent = SmsSender.sent;
        payKey(Harness.LEFT_SOFT);
        assertEquals("confirm counts only on the last page", sent, SmsSender.sent);
        confirm();
        waitPayState(3);
        assertEquals("支付失败", Harness.get(PayCanvas.getInstance(), "message"));
        waitPayState(0);
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertFalse(GameCore.activated);
    }

    @Test
    public void b_activationNeedsBothPaidRounds() throws Exception {
        SmsSender.setPaid(true);
        try {
            chooseAction(4);
            waitPrompt(true);
            confirm();
            waitPayState(4);
            payKey(Harness.RIGHT_SOFT);
            waitPrompt(false);
            Harness.frames(2);
            assertFalse("one round of two", GameCore.activated);
            chooseAction(4);
            waitPrompt(true);
            System.out.println("sent " + SmsSender.sent + " counts " + PayCanvas.counts[0] + " off " + Harness.get(PayCanvas.getInstance(), "scrollOffset"));
            confirm();
            System.out.println("sent " + SmsSender.sent + " counts " + PayCanvas.counts[0] + " off " + Harness.get(PayCanvas.getInstance(), "scrollOffset") + " st " + PayManager.getState()+ " act " + GameCore.activated + " up " + promptUp());
            waitPayState(4);
            payKey(Harness.FIRE);
            waitPrompt(false);
            Harness.frames(2);
            assertTrue(GameCore.activated);
        } finally {
            SmsSender.setPaid(false);
        }
    }

    @Test
    public void c_unpaidReviveGrantsNothing() throws Exception {
        Hero hero = killHeroInPlay();
        String[] lines = (String[]) Harness.get(PayCanvas.getInstance(), "lines");
        assertTrue(lines[0], GameCanvas.langResolved[1].startsWith(lines[0]));
        int sent = SmsSender.sent;
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertEquals(sent, SmsSender.sent);
        assertEquals(0, hero.getStat(0));
        System.out.println("dialog " + GameCore.dialogActive + " state " + Harness.state());
        for (int i = 0; i < 5 && !promptUp(); i++) {
            Harness.press(Harness.FIRE);
        System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
        }
        waitPrompt(true);
        System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
        confirm();
        waitPayState(3);
        waitPayState(0);
        payKey(Harness.RIGHT_SOFT);
        waitPrompt(false);
        assertEquals(0, hero.getStat(0));
        System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
        Harness.frames(10);
        System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
        Harness.press('0');
        Harness.frames(20);
        System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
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
            Harness.frames(2);
            assertEquals(hero.getStat(19), hero.getStat(0));
            System.out.println("prompt " + promptUp() + " dialog " + GameCore.dialogActive + " state " + Harness.state());
        } finally {
            SmsSender.setPaid(false);
        }
    }
}
