package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.hero.Unit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: map 0's scripts (GameCore.runNotice) as the hero meets them: the elder, the slime, the way east. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Shared by all tests: one game is played through in NAME_ASCENDING order, each test starting
     * where the previous one stopped. A test run alone does not start from the state it expects.
     */
    private static GameCanvas canvas;
    private static GameCore core;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = Harness.toMainMenu();
        Harness.press(Harness.FIRE); // New game
        assertTrue(Harness.waitState(101, 10000));
        Harness.frames(5);
        core = canvas.core;
        Harness.press(Harness.FIRE); // closes the intro
    }

    /** Holds the key until a dialog opens or the map changes; false when neither happens. */
    private static boolean walkUntilScript(int key) throws Exception {
        // The key stays pressed for at most 150 frames. The loop also stops as soon as map index 2
        // is no longer 0, so this helper only works from map 0.
        canvas.keyPressed(key);
        for (int i = 0; i < 150 && !GameCore.dialogActive && core.gameState(2, 0, false) == 0; i++) {
            Harness.frames(1);
        }
        // Released before the 2 settling frames, so the hero does not walk on while the result is
        // read.
        canvas.keyReleased(key);
        Harness.frames(2);
        return GameCore.dialogActive || core.gameState(2, 0, false) != 0;
    }

    @Test
    public void a_walkingIntoTheElderShowsHisTextAKeyClosesItAndPlayResumes() throws Exception {
        // The elder stands left of the hero's start (tile 2 against tile 4).
        assertTrue(walkUntilScript(Harness.LEFT));
        assertTrue(canvas.textLines[0].startsWith("Elder: A slime"));
        Harness.press(Harness.FIRE);
        Harness.frames(10);
        assertFalse("closed, and not raised again", GameCore.dialogActive);
        assertEquals(6, core.gameState(0, 0, false));
        // No notice is still queued, so the elder's text is not raised again.
        assertEquals(0, core.notices.size());
    }

    @Test
    public void b_theTimerTheElderStartedRunsTheSlimesTimerHandler() throws Exception {
        // Up to 100 frames for the 40-frame timer that the elder's script starts on the slime.
        for (int i = 0; i < 100 && !GameCore.dialogActive; i++) {
            Harness.frames(1);
        }
        assertTrue(canvas.textLines[0].startsWith("The slime has heard"));
        Harness.press(Harness.FIRE);
        Harness.frames(5);
        assertEquals(6, core.gameState(0, 0, false));
    }

    @Test
    public void c_theSlimesDeathGivesTheRewardAndPlayGoesOnWithTheHeroInTheEldersWay() throws Exception {
        Unit slime = (Unit) core.units.elementAt(1);
        Unit elder = (Unit) core.units.elementAt(0);
        // The slime wanders (it may stand at the way east for good), so it starts by the village, in
        // sight of the hero, who waits at tile 7 at most and beats it there, between the elder and
        // tile 8: facing it (0 right, 1 left), then the attack key, held: a new press would close the text.
        slime.setTilePos(10, 6, true);
        // held is the key that is down now, 0 for none. A key is released and another pressed only
        // when the wanted key changes, so FIRE stays held across frames.
        int held = 0;
        for (int i = 0; i < 600 && !GameCore.dialogActive; i++) {
            // d is the slime's tile minus the hero's. For example, hero on 7 and slime on 10 gives
            // d = 3, and the hero waits without a key because it stops below tile 7. With d = 1
            // and facing 1, RIGHT turns the hero; facing 0, FIRE attacks.
            int d = slime.attrs[0] - core.hero.attrs[0];
            int face = core.hero.attrs[8];
            int key = d > 1 ? (core.hero.attrs[0] < 7 ? Harness.RIGHT : 0) : d == 1 && face != 0 ? Harness.RIGHT
                    : d < -1 || d == -1 && face != 1 ? Harness.LEFT : Harness.FIRE;
            if (key != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if ((held = key) != 0) {
                    canvas.keyPressed(held);
                }
            }
            Harness.frames(1);
        }
        if (held != 0) {
            canvas.keyReleased(held);
        }
        Harness.frames(2);
        // The hero stayed left of tile 8, the tile the slime's script walks the elder to.
        assertTrue(core.hero.attrs[0] < 8);
        assertTrue(canvas.textLines[0].startsWith("The slime melts away."));
        assertEquals("the rest waits in the script phase", 14, core.gameState(0, 0, false));
        // Read before the text closes: the reward only shows once FIRE has closed it.
        int money = core.hero.getStat(15);
        Harness.press(Harness.FIRE);
        Harness.frames(3);
        assertEquals(money + 50, core.hero.getStat(15));
        assertEquals("the elixir (type 13)", 7, core.hero.findItem(13));
        // Up to 200 frames for the elder's walk, which ends the script phase.
        for (int i = 0; i < 200 && core.gameState(0, 0, false) != 6; i++) {
            Harness.frames(1);
        }
        assertEquals("the elder's walk ended where the hero stopped him", 6, core.gameState(0, 0, false));
        // The elder stopped left of the hero, short of tile 8.
        assertTrue(elder.attrs[0] < core.hero.attrs[0]);
        int x = core.hero.state[0];
        Harness.hold(Harness.RIGHT, 6);
        assertTrue("the hero walks again", core.hero.state[0] > x);
    }

    @Test
    public void d_onceTheSlimeIsBeatenTheEldersWordsChange() throws Exception {
        // The elder is still on the hero's left after his walk.
        assertTrue(walkUntilScript(Harness.LEFT));
        assertTrue("his talk in state 1", canvas.textLines[0].startsWith("Elder: The village"));
        Harness.press(Harness.FIRE);
        Harness.frames(10);
    }

    @Test
    public void e_theWayEastLoadsMap1WithTheHeroOnItsTile() throws Exception {
        // Walking right from the elder's side reaches the way east at tile 21.
        assertTrue(walkUntilScript(Harness.RIGHT));
        assertEquals(1, core.gameState(2, 0, false));
        // Placed there (its home tile): the held key may have walked it on a step since.
        assertEquals(2, core.hero.attrs[2]);
        assertEquals(6, core.hero.attrs[3]);
        // map 0's units, the elder and the slime among them, are dropped on the map change.
        assertEquals("map 0's units are gone", 0, core.units.size());
        assertEquals(6, core.gameState(0, 0, false));
    }
}
