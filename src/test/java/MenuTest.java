/*
 * Drives the pause menu reached from the fighter select. It checks that sound switched off
 * survives an exit and a restart with the save kept, that the About screen draws white in its
 * bottom-right corner, and that pausing and resuming the MIDlet reopens the menu. Each test starts
 * a fresh game through openMenu, and the After method quits any game loop still running before the
 * next start.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class MenuTest {
    private BoxingGame game;

    @Test
    public void soundSwitchedOffStaysOffAfterExitAndRestart() throws Exception {
        openMenu();
        tapTimes(Emulator.DOWN, 3); // Resume, Quick Fight, Career, Options
        Emulator.tap(Emulator.FIRE);
        // The first FIRE opens Options; the second switches sound off, as the next assertion
        // expects.
        Emulator.tap(Emulator.FIRE);
        assertFalse(game.settings.soundEnabled);
        Emulator.tap(Emulator.RIGHT_SOFT); // back to the menu
        Emulator.tap(Emulator.UP); // Exit, the last item
        Emulator.tap(Emulator.FIRE);
        Emulator.tap(Emulator.LEFT_SOFT); // yes
        // Waits up to five seconds for the game's loop thread, read by reflection, to finish after
        // the confirmed exit.
        gameThread().join(5000);
        assertFalse("the game loop ended", gameThread().isAlive());

        // Only output printed after this mark is searched, so the first run's jingle log does not
        // count.
        int before = Emulator.printed().length();
        game = Emulator.startAtTitle(true);
        assertFalse(game.settings.soundEnabled);
        Emulator.pause(500);
        assertFalse("no jingle goes to a player", Emulator.printed().substring(before).contains("easports.amr"));
    }

    @Test
    public void aboutShowsTheVersionAtTheBottomRight() throws Exception {
        openMenu();
        tapTimes(Emulator.DOWN, 5); // ..., Options, Help, About
        Emulator.tap(Emulator.FIRE);
        BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = screen.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 240, 320);
        g.dispose();
        int white = 0;
        // The box x 150 to 234, y 298 to 319 is the bottom-right strip of the 240x320 screen; one
        // pure white pixel there is enough.
        for (int x = 150; x < 235; x++) {
            for (int y = 298; y < 320; y++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    white++;
                }
            }
        }
        assertTrue("the version is drawn beside the empty right soft key", white > 0);
    }

    @Test
    public void thePhonesPauseReopensTheMenuAndTheGameGoesOn() throws Exception {
        openMenu();
        Emulator.tap(Emulator.RIGHT_SOFT); // resume
        Emulator.waitFor("the menu to close", 2000, () -> !game.infoPanel.isActive());
        // Calling pauseApp then startApp imitates the phone suspending and resuming the MIDlet.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.pause(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor("the menu to reopen", 2000, () -> game.infoPanel.isActive());
        Emulator.pause(300);
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu to take keys again", 2000, () -> !game.infoPanel.isActive());
    }

    /** Leaves a running game through its own exit, so the next test starts alone. */
    @After
    public void exit() throws Exception {
        // Skips when the test started no game or its loop has already ended, as after the exit
        // test.
        if (game != null && gameThread().isAlive()) {
            game.quit();
            gameThread().join(5000);
        }
    }

    /** From a fresh save: the title, the fighter select, then the right soft key. */
    private void openMenu() throws Exception {
        game = Emulator.startAtTitle(false);
        Emulator.fighterSelect(game);
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", 2000, () -> game.infoPanel.isActive());
    }

    private static void tapTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.tap(key);
        }
    }

    private Thread gameThread() {
        return (Thread) Emulator.field(game, BoxingGame.class, "gameThread");
    }
}
