import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BoxingMIDlet under MicroEmulator on a 240x320 screen with the suite's own properties,
 * as the README's start command does, and drives it with key codes.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static File home;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    private Emulator() {
    }

    /** Starts the MIDlet; the record store lives in a fresh home unless keepSave is set. */
    static BoxingGame start(boolean keepSave, String... extraProperties) throws Exception {
        if (home == null || !keepSave) {
            home = Files.createTempDirectory("boxing").toFile();
        }
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "boxing.jad");
        // The suite's manifest beside the MIDlet's classes (the first on the classpath is the test runner's).
        try (InputStream in = BoxingMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                .resolve("META-INF/MANIFEST.MF").toURL().openStream()) {
            Files.copy(in, jad.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String line : extraProperties) {
            Files.write(jad.toPath(), (line + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file",
                "--appclassloader", "system", "BoxingMIDlet", "--propertiesjad", jad.getPath()});
        return BoxingGame.getInstance();
    }

    /** Starts the MIDlet and skips the splash with a key once its first three seconds are over. */
    static BoxingGame startAtTitle(boolean keepSave, String... extraProperties) throws Exception {
        BoxingGame game = start(keepSave, extraProperties);
        pause(3500);
        tap(FIRE);
        waitForState(game, CardBattleScene.class, 0, 10000);
        return game;
    }

    /** Everything printed to the console since the JVM started, the game's log included. */
    static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        pause(120);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(120);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(40);
        }
    }

    /** A private field of the game's own classes. */
    static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The scene BoxingGame runs (its private currentScene). */
    static GameThread scene(BoxingGame game) {
        return (GameThread) field(game, BoxingGame.class, "currentScene");
    }

    /** From the title of a fresh save, FIRE leads to the fighter select; waits for its fade. */
    static void fighterSelect(BoxingGame game) {
        tap(FIRE);
        waitForState(game, CardBattleScene.class, 7, 10000);
        waitFor("the fade", 5000, () -> !game.isFading());
    }

    /** Waits for the scene of the given class to run in the given state. */
    static GameThread waitForState(BoxingGame game, Class<?> kind, int state, long ms) {
        waitFor(kind.getName() + " state " + state, ms, () -> {
            GameThread s = scene(game);
            return kind.isInstance(s) && s.isRunning() && s.getCurrentState() == state;
        });
        return scene(game);
    }
}
