import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theHelpMenuOpensTheTutorialAndALandedJabEndsTheFirstLesson() throws Exception {
        BoxingGame game = openLessons();
        GameThread tutorial = Emulator.scene(game);
        assertEquals(0, get(tutorial, "levelType"));
        assertTrue("the first lesson's text shows", shows(game, 88));
        stepInAndJabUntil(tutorial, 1, 8);
        assertTrue("the second lesson's text shows", shows(game, 89));
    }

    /** Title, fighter select, pause menu, help, tutorial, yes; then FIRE on the intro. */
    static BoxingGame openLessons() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false);
        Emulator.fighterSelect(game);
        Emulator.pause(1000);
        Emulator.tap(Emulator.RIGHT_SOFT);
        for (int item = 0; item < 2; item++) {
            for (int i = 0; i < 4; i++) {
                Emulator.tap(Emulator.DOWN);
            }
            Emulator.tap(Emulator.FIRE);
        }
        Emulator.tap(Emulator.LEFT_SOFT);
        Emulator.waitForState(game, GameScreen.class, 0, 10000);
        Emulator.waitFor("the fade", 5000, () -> !game.isFading());
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(game, GameScreen.class, 4, 2000);
        return game;
    }

    /** Holds RIGHT to step in, then jabs as jabUntil does. */
    static void stepInAndJabUntil(GameThread tutorial, int lesson, int taps) throws Exception {
        Emulator.press(Emulator.RIGHT);
        Emulator.pause(700);
        Emulator.release(Emulator.RIGHT);
        jabUntil(tutorial, lesson, taps);
    }

    /** Taps 5 until the lesson is the given one, at most the given number of times. */
    static void jabUntil(GameThread tutorial, int lesson, int taps) throws Exception {
        for (int i = 0; i < taps && get(tutorial, "levelType") != lesson; i++) {
            Emulator.tap(53);
        }
        Emulator.pause(800);
        assertEquals(lesson, get(tutorial, "levelType"));
    }

    /** The text the game last split into lines for drawing is text id. */
    static boolean shows(BoxingGame game, int id) {
        return game.getString(id).startsWith((String) game.textLines.elementAt(0));
    }

    static int get(GameThread tutorial, String name) {
        return (Integer) Emulator.field(tutorial, GameScreen.class, name);
    }

    static void nextLevel(BoxingGame game, GameThread tutorial) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("nextLevel");
        m.setAccessible(true);
        synchronized (game) {
            m.invoke(tutorial);
        }
    }
}
