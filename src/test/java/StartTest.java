import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyAfterThreeSecondsSkipsTheSplashToTheTitle() throws Exception {
        BoxingGame game = Emulator.start(false);
        Emulator.pause(3500);
        long tapped = System.currentTimeMillis();
        Emulator.tap(Emulator.FIRE);
        GameThread title = Emulator.waitForState(game, CardBattleScene.class, 0, 10000);
        assertTrue("the key ended the splash before its nine seconds",
                System.currentTimeMillis() - tapped < 4000);
        Emulator.pause(1000);
        assertSame("the title stays, not built again", title, Emulator.scene(game));
        assertEquals("without Force-Locale the texts are English", "Press 5 to start", game.getString(150));
    }
}
