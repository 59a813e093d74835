import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyAfterThreeSecondsSkipsTheSplashToTheTitle() throws Exception {
        long started = System.currentTimeMillis();
        BoxingGame game = Emulator.startAtTitle(false);
        assertTrue("the title came before the splash's nine seconds",
                System.currentTimeMillis() - started < 8500);
        GameThread title = Emulator.scene(game);
        Emulator.pause(1000);
        assertSame("the title stays, not built again", title, Emulator.scene(game));
        assertTrue(game.getString(150).length() > 0);
    }
}
