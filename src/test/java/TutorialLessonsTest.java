/*
 * Checks that the combo lesson counts the punches landed in it, then skips five levels through the
 * private nextLevel and checks that the level type becomes 7, the head hook lesson.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialLessonsTest {
    @Test
    public void aLessonCountsOnlyThePunchesLandedInIt() throws Exception {
        BoxingGame game = TutorialTest.openLessons();
        GameThread tutorial = Emulator.scene(game);
        TutorialTest.stepInAndJabUntil(tutorial, 1, 8);
        // The four-punch combo lesson; its third and fourth punches count as head hooks.
        TutorialTest.jabUntil(tutorial, 2, 12);
        assertTrue("the combo landed its third or fourth punch",
                BoxingGame.getPlayerA().getRoundStat(1, 0) > 0);
        for (int lesson = 2; lesson < 7; lesson++) {
            TutorialTest.nextLevel(game, tutorial);
        }
        // The pause gives the game thread time to take up the new level before its type is read.
        Emulator.pause(1500);
        assertEquals("the head hook lesson waits for a head hook", 7,
                TutorialTest.get(tutorial, "levelType"));
    }
}
