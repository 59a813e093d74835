/*
 * Checks the start of the game: a key tapped after the splash's first three seconds brings the
 * title within four seconds, and the title scene is not built again. It also checks that a fade
 * from white passes through several shades and that a key on the error screen stops the game's
 * loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class StartTest {
    @Test
    public void aKeyAfterThreeSecondsSkipsTheSplashToTheTitle() throws Exception {
        BoxingGame game = Emulator.start(false);
        Emulator.tap(Emulator.CLEAR); // before any scene exists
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

    @Test
    public void aFadeBackFromAColourGoesStepByStepAndAKeyEndsTheErrorScreen() throws Exception {
        BoxingGame game = Emulator.startAtTitle(false);
        Emulator.waitFor("the fade", 5000, () -> !game.isFading());
        byte[] shade = (byte[]) Emulator.field(game, BoxingGame.class, "fadeCurrent");
        Set<Integer> shades = new HashSet<>();
        // Called while holding the game's monitor, the same lock the tests take around other
        // direct calls into the running game.
        synchronized (game) {
            game.fadeFromColor(0xffffff, 10, 65);
        }
        // Samples the first byte of fadeCurrent every 2 ms for up to three seconds; a step-by-step
        // fade gives more than five distinct values.
        for (long end = System.currentTimeMillis() + 3000; game.isFading() && System.currentTimeMillis() < end;) {
            shades.add(shade[0] & 255);
            Thread.sleep(2);
        }
        assertTrue("shades seen: " + shades, shades.size() > 5);

        game.showError("Test|error");
        BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = screen.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 240, 320);
        g.dispose();
        Emulator.pause(300);
        Emulator.tap(Emulator.FIRE);
        // running is read by reflection and turns false once the key ends the game.
        Emulator.waitFor("the key to end the game", 3000,
                () -> !(Boolean) Emulator.field(game, BoxingGame.class, "running"));
    }
}
