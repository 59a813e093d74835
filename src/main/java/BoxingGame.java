/*
 * Runs the game on a GameCanvas: load reads sprite tables, fonts, the locale text bundle and
 * splash assets, then startThread launches run, a loop that about every 40 ms folds key events
 * queued by keyPressed and keyReleased into keyState bits, advances the splash or the current
 * scene and requests a repaint. paint draws the error text, splash, loading view or scene, then a
 * full-screen M3G fade overlay and the info panel, and wakes the loop with notifyAll. changeScene
 * swaps the scene object that the loop and paint both drive. run, paint and the key callbacks
 * synchronize on the single instance built by create, which static accessors share.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * Singleton canvas: the constructor is private, so create must run before getInstance or any
 * static accessor that reads instance, such as getPlayerA or getWorld, or those dereference null.
 */
public final class BoxingGame extends GameCanvas implements Runnable {
    public BoxingMIDlet midlet;

    public static Font defaultFont;

    /**
     * Text-bundle resource ids, indexed by the LOCALE_ constants declared above detectLocale; load
     * falls back to index 1 (LOCALE_ENGLISH) when no locale is forced or none matches.
     */
    private static final int[] localeKeys = {1097, 1094, 1098, 1095, 1096};
    public static final int localeCount;

    /**
     * Bit set of keys held during the current tick, one bit per key as assigned in keyPressed (for
     * example 32 for KEY_NUM5, 4096 for FIRE); run sets and clears the bits from keyQueue, and
     * updateGame hands it to the scene or the info panel.
     */
    public static int keyState;
    /**
     * Holds the binding of the last soft-key press (leftSoftKey, rightSoftKey, or 8 for the
     * 0x80000 bit) and drops to 0 when any of the three soft-key bits is released; on the error
     * screen a nonzero value leads to quit.
     */
    public static int keyActionState;
    /**
     * Key events recorded between ticks: a positive entry is a pressed bit, a negated entry a
     * released bit. The 16 slots fill from index 0; once full, keyPressed and keyReleased drop
     * further events until run empties the queue at the end of its tick.
     */
    private int[] keyQueue;
    private int keyQueueSize;
    /**
     * Key bit that a press of the 0x20000 soft-key bit copies into keyActionState and whose label
     * drawSoftKeys shows on the left; rightSoftKey plays the same part for 0x40000 on the right.
     */
    public int leftSoftKey;
    public int rightSoftKey;

    private Thread gameThread;
    private boolean running;
    /**
     * Scene driven by updateGame and paint; null before the first changeScene, and also after one
     * with an id that has no case.
     */
    private GameThread currentScene;
    /**
     * Id passed to the last changeScene, -1 before any; resume, drawBattleView, drawSoftKeys and
     * openInfoPanel read it.
     */
    private int sceneId;
    private boolean paused;
    private int mode;
    public static Random random;
    public static boolean firstFrame;
    private Combatant playerA;
    private Combatant playerB;
    private World world;
    private long elapsedTime;
    /**
     * frameCount counts paints; whenever more than 1000 ms of clamped tick time has built up in
     * elapsedTime, updateGame moves the count into lastFrameCount and restarts both, so
     * lastFrameCount approximates paints per second.
     */
    private int frameCount;
    private int lastFrameCount;
    private byte[] textData;
    /**
     * Two ints per text id, filled by loadBundle: textOffsets[2 * id] is the byte offset into
     * textData and textOffsets[2 * id + 1] the byte length of that text's UTF-8 bytes.
     */
    private int[] textOffsets;
    /**
     * Number of '|' separators in the last text passed to splitText, one less than the lines in
     * textLines; setGrid also writes it.
     */
    public int lineBreakCount;
    /**
     * Id whose lines textLines currently holds, letting drawMessage skip a re-split; -1 means
     * none, and setGrid resets it.
     */
    public int lastTextId;
    /**
     * 248 by 85 character grid that copyGrid copies out and setGrid overwrites; both loops assume
     * the other array is at least this size.
     */
    public char[][] gridCells;
    public BitmapFont bitmapFont;
    public static ResourceLoader resources;
    public static SpriteSheet spriteCache;
    public static SpriteTable boxerTable;
    public static AnimationLoader animationLoader;
    public static SoundPlayer audioManager;
    public GameProgress settings;
    public MenuScreen infoPanel;
    /**
     * True when no non-empty Force-Locale was given or when the English fallback bundle is in use;
     * detectLocale clears it for a non-empty Force-Locale and load sets it again if that value
     * matched no locale, before passing it to infoPanel.configure.
     */
    private boolean defaultLocale;
    private World overlayWorld;
    /**
     * One-pixel texture of the fade sprite built by initOverlay; paint and drawSplash overwrite
     * its pixel before each overlay draw, and compositingMode is that sprite's blending, set just
     * as often.
     */
    private Image2D overlayImage;
    private CompositingMode compositingMode;
    public RenderPass session;
    /**
     * True while paint is drawing; if run finds it set, its loop waits 5 ms and exits.
     */
    private boolean rendering;
    private static boolean gcRequested;
    private CameraRig cameraRig;
    /**
     * Whether drawBattleView has rendered the two fighter models since changeScene last entered
     * scene 1.
     */
    private boolean battleViewReady;
    private boolean errorShown;
    private static BoxingGame instance;

    public static boolean hasUrl;
    public static String url;
    public static boolean urlStatic;
    public Vector textLines;
    private Image logoImage;
    private Image secondLogoImage;
    private Image ringImage;

    /**
     * Scratch arrays for updateCamera, refilled by the Combatant getters on every call; entries 0
     * and 1 are the horizontal pair that lookX and lookZ are built from.
     */
    private static int[] fighterPosition;
    private static int[] fighterOffset;
    private static int[] fighterVelocity;
    private boolean showRing;
    private boolean showLogo;
    private boolean showSecondLogo;
    /**
     * Milliseconds the splash has run, advanced by updateSplash: first logo until 3000, second
     * logo until 6000, ring until 9000, when the splash ends.
     */
    private long splashTime;
    private boolean splashSoundPlayed;
    /**
     * Fade state for the overlay: fadeCurrent is the RGB colour drawn this paint, fadeTarget where
     * it heads, fadeStep the signed per-paint change of each channel, and fadeBlend the M3G
     * blending mode; under 65 (CompositingMode.ALPHA_ADD) the fades use black as their far end,
     * otherwise white.
     */
    private byte[] fadeCurrent;
    private byte[] fadeTarget;
    private short[] fadeStep;
    private int fadeBlend;
    /**
     * fading keeps the overlay drawn; fadeDone marks a forward fade that reached its target and
     * stays drawn there; fadeReverse makes paint run the steps backwards and end the fade on
     * arrival.
     */
    private boolean fading;
    private boolean fadeDone;
    private boolean fadeReverse;
    /**
     * Set through setBusy; isBusy reports it together with session.isSupported().
     */
    private boolean busy;
    private boolean soundsLoaded;
    private boolean effectsQueued;

    /**
     * Must run before getInstance and the static accessors; a second call replaces the instance
     * along with the static loaders its constructor builds.
     */
    public static void create(BoxingMIDlet midlet) {
        instance = new BoxingGame(midlet);
    }

    public static BoxingGame getInstance() {
        return instance;
    }

    /**
     * super(false) keeps key events on, so keyPressed and keyReleased are delivered to this
     * canvas; the constructor only builds empty helpers, and load reads the data later.
     */
    private BoxingGame(BoxingMIDlet midlet) {
        super(false);
        errorShown = false;
        world = null;
        sceneId = -1;
        session = new RenderPass();
        playerA = null;
        playerB = null;
        overlayWorld = null;
        overlayImage = null;
        compositingMode = null;
        showRing = false;
        showLogo = false;
        showSecondLogo = false;
        splashTime = 0L;
        splashSoundPlayed = false;
        fadeCurrent = new byte[3];
        fadeTarget = new byte[3];
        fadeStep = new short[3];
        soundsLoaded = false;
        effectsQueued = false;
        this.midlet = midlet;
        running = false;
        elapsedTime = 0L;
        frameCount = 0;
        lastFrameCount = 0;
        keyQueue = new int[16];
        keyQueueSize = 0;
        lastTextId = -1;
        gcRequested = false;
        resources = new ResourceLoader("/");
        spriteCache = new SpriteSheet();
        boxerTable = new SpriteTable();
        animationLoader = new AnimationLoader();
        audioManager = new SoundPlayer();
        settings = new GameProgress();
        infoPanel = new MenuScreen();
        random = new Random();
        firstFrame = true;
        defaultLocale = true;
        gridCells = new char[248][85];
    }

    /**
     * Reads the frame and sequence tables before any images, attaches the fallback font before
     * text is drawn, reads the bundle before infoPanel.configure, and runs initOverlay before the
     * splash. Being synchronized, it runs only while no other synchronized call of the instance
     * holds the monitor.
     */
    public synchronized void load() {
        errorShown = false;
        spriteCache.loadFrameRects(resources.openStream(1092));
        spriteCache.loadSequences(resources.openStream(1093));
        boxerTable.load(resources.openStream(1091));
        animationLoader.load(resources.openStream(1099));
        settings.load();
        // MoreGames_Impl is trimmed and lowercased; "static", "wap" and "wapstatic" each give mode
        // 2 and read MoreGames_WAP_URI, while a missing property, "off" or any other value gives
        // 0. E.g. " WAP " becomes "wap" and mode 2. hasUrl, url and urlStatic are reset only
        // inside the known-value branch.
        int moreGamesMode = 0;
        String moreGamesUrl = null;
        try {
            String implProperty = midlet.getAppProperty("MoreGames_Impl");
            if (implProperty != null)
                implProperty = implProperty.toLowerCase().trim();
            if (implProperty != null && !implProperty.equals("off")) {
                String impl = implProperty.toLowerCase();
                boolean knownImpl = impl.equals("static") || impl.equals("wap")
                        || impl.equals("wapstatic");
                if (!knownImpl)
                    moreGamesMode = 0;
                else {
                    try {
                        moreGamesUrl = midlet
                                .getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesUrl != null)
                            moreGamesUrl.trim();
                    } catch (Exception e) {
                        moreGamesUrl = null;
                    }
                    if (impl.equals("wap"))
                        moreGamesMode = 2;
                    else if (impl.equals("wapstatic"))
                        moreGamesMode = 2;
                    else if (impl.equals("static"))
                        moreGamesMode = 2;
                    hasUrl = false;
                    url = null;
                    urlStatic = false;
                    // hasUrl turns true only for a non-empty URI; an empty or missing
                    // MoreGames_WAP_URI leaves mode 2 with url null.
                    if (moreGamesMode == 2 && moreGamesUrl != null && moreGamesUrl.length() != 0) {
                        hasUrl = true;
                        url = moreGamesUrl;
                    }
                }
            } else
                moreGamesMode = 0;
        } catch (Exception e) {
            // Only 0 or 2 can be assigned above, so an exception anywhere in the block ends with
            // mode 0.
            moreGamesMode = moreGamesMode != 1 ? 0 : 2;
        }
        String version = null;
        try {
            // The version goes to the info panel; it stays null when the property is absent or
            // reading it throws.
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }
        // bitmapFont draws all later text; setFallback attaches the font from resource 1104 to it.
        bitmapFont = BitmapFont.load(resources, 1100, 1);
        BitmapFont fallbackFont = BitmapFont.load(resources, 1104, 1);
        bitmapFont.setFallback(fallbackFont);
        BitmapFont.load(resources, 1105, 1);
        // detectLocale returns -1 both when no Force-Locale is set and when its value matches no
        // prefix; either way the English bundle is read.
        int bundleId = detectLocale();
        if (bundleId == -1) {
            loadBundle(resources.openStream(localeKeys[1]));
            defaultLocale = true;
        } else {
            loadBundle(resources.openStream(bundleId));
        }
        infoPanel.configure(moreGamesMode, moreGamesUrl, version, defaultLocale);
        // Must run before the splash, because drawSplash draws with the Image2D and CompositingMode
        // made here.
        initOverlay();
        // The nine sheets loaded here are unloaded by unload in exactly the reverse order; sheet
        // 13 is loaded apart from them because the splash drops it early.
        spriteCache.loadImages(resources, 44, true);
        spriteCache.loadImages(resources, 37, true);
        spriteCache.loadImages(resources, 38, true);
        spriteCache.loadImages(resources, 1, true);
        spriteCache.loadImages(resources, 35, true);
        spriteCache.loadImages(resources, 34, true);
        spriteCache.loadImages(resources, 36, true);
        spriteCache.loadImages(resources, 25, true);
        spriteCache.loadImages(resources, 26, true);
        // Sound is switched on or off from the saved settings before sound 1050 is registered;
        // updateSplash plays 1050 once the splash reaches 6000 ms.
        audioManager.setEnabled(settings.soundEnabled);
        spriteCache.loadImages(resources, 13);
        audioManager.registerSound(1050, resources, 1, -1, 1);
        // The splash starts in its first-logo phase; while any of the three flags is set, run
        // calls updateSplash instead of updateGame and paint calls drawSplash.
        showLogo = true;
        showSecondLogo = false;
        showRing = false;
        // A failed read prints its trace and leaves that image, and any later one in this block,
        // null; load still carries on.
        try {
            logoImage = Image.createImage("/logo_0.png");
            secondLogoImage = Image.createImage("/logo_1.png");
            ringImage = Image.createImage("/ealogo_ring.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        splashSoundPlayed = false;
        splashTime = 0L;
        // Sheet 13 plays during the splash and is unloaded when it ends in updateSplash.
        spriteCache.play(13, true, false);
        // Camera rig that drawBattleView poses for the fighter preview.
        cameraRig = new CameraRig();
        cameraRig.setCamera(new Camera());
        paused = false;
        System.out.println("load complete");
    }

    /**
     * Clears the loop flag, then polls every 20 ms for as long as currentScene.isRunning() returns
     * false before resetting the scene. wait needs this object's monitor: run holds it when it
     * calls unload, and from a caller without it wait throws IllegalMonitorStateException, which
     * the catch turns into the end of the poll.
     */
    public void unload() {
        running = false;
        if (currentScene != null) {
            boolean waiting = !currentScene.isRunning();
            for (; waiting; waiting = !currentScene.isRunning()) {
                try {
                    wait(20L);
                } catch (Exception e) {
                    waiting = false;
                }
            }
            currentScene.reset();
        }
        // Sprites are released and the sheets from load unloaded before settings.save writes the
        // progress.
        spriteCache.releaseAll();
        spriteCache.unloadImages(26);
        spriteCache.unloadImages(25);
        spriteCache.unloadImages(36);
        spriteCache.unloadImages(34);
        spriteCache.unloadImages(35);
        spriteCache.unloadImages(1);
        spriteCache.unloadImages(38);
        spriteCache.unloadImages(37);
        spriteCache.unloadImages(44);
        settings.save();
    }

    @Override
    public void showNotify() {
        if (paused) {
            resume();
            startThread();
        }
    }

    @Override
    public void hideNotify() {
        try {
            pause();
            settings.save();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while the game thread is alive, so repeated calls do not start a second loop.
     */
    public void startThread() {
        try {
            if (gameThread == null || !gameThread.isAlive()) {
                gameThread = new Thread(this);
                gameThread.setPriority(Thread.NORM_PRIORITY);
                gameThread.start();
                gameThread.setPriority(Thread.NORM_PRIORITY);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void run() {
        // tickTime is 0 for the first tick, so the first update advances nothing; afterwards it is
        // the previous tick's measured length.
        long tickStart = System.currentTimeMillis();
        long tickTime = 0L;
        running = true;
        try {
            // running turns false only through quit or unload, and paused turns true through
            // pause; either ends the loop at this check.
            while (running && !paused) {
                // If rendering is still set, the loop waits 5 ms and ends; running stays true, so
                // run returns below without unloading and a later startThread is needed to resume
                // ticking.
                if (rendering) {
                    try {
                        wait(5L);
                        break;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Releases are applied before presses, so a key pressed and released within one
                // tick still has its bit set during this tick's update. E.g. KEY_NUM5 queued as 32
                // then -32: this pass clears 32, the press pass sets it, the update sees it, and
                // the release pass after the update clears it. Releasing any of the three soft-key
                // bits zeroes keyActionState.
                for (int i = keyQueueSize - 1; i >= 0; i--)
                    if (keyQueue[i] < 0) {
                        keyState &= -keyQueue[i] ^ 0xffffffff;
                        if (-keyQueue[i] == 0x20000 || -keyQueue[i] == 0x40000
                                || -keyQueue[i] == 0x80000)
                            keyActionState = 0;
                    }
                // Presses set their bit. The three soft-key bits also load keyActionState: the
                // first two copy leftSoftKey and rightSoftKey, the bits bound to those soft keys, and the
                // third gives 8.
                for (int j = keyQueueSize - 1; j >= 0; j--)
                    if (keyQueue[j] > 0) {
                        keyState |= keyQueue[j];
                        if (keyQueue[j] == 0x20000)
                            keyActionState = leftSoftKey;
                        else if (keyQueue[j] == 0x40000)
                            keyActionState = rightSoftKey;
                        else if (keyQueue[j] == 0x80000)
                            keyActionState = 8;
                    }
                // After showError the game no longer updates. Any key or soft-key action calls
                // quit, which clears running and ends the app through the branch below.
                if (errorShown) {
                    if (keyState != 0 || keyActionState != 0)
                        quit();
                } else if (showRing || showLogo || showSecondLogo)
                    updateSplash(tickTime);
                else {
                    updateGame(tickTime);
                    repaint();
                }
                // Bits of every release in this tick are collected into releasedBits and cleared
                // only after the update above has run, so a key tapped within one 40 ms tick is
                // still seen down for one update. Every queue slot is zeroed during the first pass
                // of the outer loop.
                int releasedBits = 0;
                for (int bit = 1; bit <= 18; bit++) {
                    for (int slot = 0; slot < keyQueueSize; slot++) {
                        if (keyQueue[slot] < 0)
                            releasedBits |= -keyQueue[slot];
                        else if (releasedBits == 1 << bit && keyQueue[slot] > 0)
                            releasedBits &= keyQueue[slot] ^ 0xffffffff;
                        keyQueue[slot] = 0;
                    }
                }
                clearKeys(releasedBits);
                keyQueueSize = 0;
                // collectGarbage(false) only sets gcRequested; the collection runs here, after the
                // tick's update and before the wait.
                if (gcRequested) {
                    System.gc();
                    gcRequested = false;
                }
                // run and paint are both synchronized on this object. wait releases the monitor,
                // and that is what lets paint and the other synchronized calls in between ticks.
                // The 40 ms wait keeps the loop near 25 ticks per second at most. paint's notifyAll
                // ends a wait early, so the rest of the 40 ms is waited out.
                try {
                    wait(40L);
                    for (long w; (w = tickStart + 40L - System.currentTimeMillis()) > 0L;)
                        wait(w);
                } catch (InterruptedException e) {
                }
                // tickTime is the real time of the whole tick, including the wait; updateGame
                // clamps it to 100.
                tickTime = System.currentTimeMillis() - tickStart;
                tickStart = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
        // running is cleared only by quit or unload, so reaching here with it false ends the
        // app. A loop left because of pause keeps running true and returns without unloading.
        if (!running) {
            try {
                unload();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                midlet.destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * quit runs first, so after this tick the loop ends and run unloads and destroys the MIDlet
     * whether or not the request works; the result is true when platformRequest returned without
     * throwing.
     */
    public boolean openPlatformUrl(String targetUrl) {
        boolean requested = false;
        try {
            quit();
            midlet.platformRequest(targetUrl);
            requested = true;
        } catch (Exception e) {
            requested = false;
        }
        return requested;
    }

    /**
     * Clears the sound manager and the running flag; run notices at its next loop check, then
     * calls unload and destroyApp.
     */
    public void quit() {
        audioManager.clear();
        running = false;
    }

    /**
     * The message is split on '|' into textLines; from then on run stops updating the game, paint
     * draws only "Error" and those lines, and the next key press calls quit.
     */
    public void showError(String message) {
        splitText(message);
        errorShown = true;
    }

    /**
     * Clears held keys and the soft-key action so nothing stays pressed across the pause, pauses
     * audio, calls the scene's onReady, and sets paused, which ends run's loop at its next check.
     * An exception leaves the later steps undone.
     */
    public void pause() {
        try {
            System.out.println("pausing ---");
            clearKeyAction();
            clearKeyState();
            audioManager.pause();
            if (currentScene != null)
                currentScene.onReady();
            paused = true;
        } catch (Exception e) {
        }
    }

    /**
     * On return the info panel is opened over a running scene unless a splash phase is showing,
     * the panel is already active, or scene 0 is in state 0 or 16. Keys and queued events are
     * dropped so a press made while hidden does not leak in, and paused is cleared; the thread
     * itself is started by showNotify afterwards.
     */
    public void resume() {
        if (currentScene != null
                && currentScene.isRunning()
                && !infoPanel.isActive()
                && !showRing
                && !showLogo
                && !showSecondLogo
                && (sceneId != 0 || currentScene.getCurrentState() != 0)
                && (sceneId != 0 || currentScene.getCurrentState() != 16))
            openInfoPanel();
        firstFrame = true;
        audioManager.resume();
        clearKeyAction();
        clearKeyState();
        keyQueueSize = 0;
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopping() {
        return !running;
    }

    /**
     * True when setBusy(true) was called, otherwise whatever session.isSupported() returns; false
     * when busy is unset and session is null or reports false.
     */
    public final boolean isBusy() {
        if (busy) {
            return true;
        }
        if (session != null) {
            return session.isSupported();
        } else {
            return false;
        }
    }

    public final void setBusy(boolean flag) {
        busy = flag;
    }

    /**
     * 500 ms vibration, only when vibration is enabled in the settings; a failing Display call is
     * ignored.
     */
    public void vibrate() {
        if (settings.vibrationEnabled)
            try {
                Display.getDisplay(midlet).vibrate(500);
            } catch (Exception e) {
            }
    }

    /**
     * Clamping to 100 ms means a long stall, such as a 2000 ms gap after resume, advances the
     * scene by only 100 ms. While the info panel is active it takes the keys and the update and
     * the scene is frozen; a scene whose isRunning is false gets no update and paint shows
     * drawBattleView instead. Any exception silently ends the tick's update.
     */
    private final void updateGame(long tickTime) {
        try {
            if (tickTime > 100L)
                tickTime = 100L;
            elapsedTime += tickTime;
            if (elapsedTime > 1000L) {
                lastFrameCount = frameCount;
                elapsedTime = 0L;
                frameCount = 0;
            }
            if (currentScene == null)
                return;
            if (currentScene.isRunning()) {
                if (infoPanel.isActive()) {
                    infoPanel.handleKey(keyState, keyActionState);
                    infoPanel.update(tickTime);
                    return;
                }
                currentScene.handleKeys(keyState, keyActionState);
                currentScene.update(tickTime);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds this monitor for the whole draw, so it runs only while run is inside a wait or has
     * ended. The error screen returns early with no overlay and no notifyAll, so the loop then
     * waits its full 40 ms. Otherwise the scene layer is drawn first, then the fade overlay, then
     * the info panel, and notifyAll ends run's wait early.
     */
    public final synchronized void paint(Graphics g) {
        try {
            rendering = true;
            if (errorShown) {
                g.setColor(0);
                bitmapFont.drawText(g, "Error", 1, 1, Graphics.TOP | Graphics.LEFT);
                drawList(g, bitmapFont, -1, 1, 10, Graphics.TOP | Graphics.LEFT);
                rendering = false;
                return;
            }
            if (showRing || showLogo || showSecondLogo) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                drawSplash(g);
            } else if (currentScene != null && running) {
                // A scene that is not yet running is shown through drawBattleView's loading view
                // and progress bar.
                if (!currentScene.isRunning())
                    drawBattleView(g);
                else
                    currentScene.render(g);
            }
            frameCount++;
            // Fade overlay: the 1x1 sprite from initOverlay is recoloured to fadeCurrent and drawn
            // over the whole frame with fadeBlend.
            if (fading) {
                overlayImage.set(0, 0, 1, 1, fadeCurrent);
                compositingMode.setBlending(fadeBlend);
                render3D(g);
                // On arrival a forward fade sets fadeDone and keeps being drawn at the target
                // colour until another fade call, while a reverse fade ends. This paint returns
                // before the info panel is drawn and before firstFrame is cleared.
                if (fadeCurrent[0] == fadeTarget[0]
                        && fadeCurrent[1] == fadeTarget[1]
                        && fadeCurrent[2] == fadeTarget[2]) {
                    if (fadeReverse) {
                        fading = false;
                        fadeReverse = false;
                    } else {
                        fadeDone = true;
                    }
                    rendering = false;
                    notifyAll();
                    return;
                }
                // fadeFromColor stores steps pointing from the target back to the start, so the -1
                // sign turns them around. E.g. fadeFromColor(0, 10, 64): the difference 0 - 255 =
                // -255 gives step -25, and here -1 times -25 gives +25 per paint from 0 up to 255.
                int sign = 1;
                if (fadeReverse)
                    sign = -1;
                for (int j = 0; j < 3; j++) {
                    int step = sign * fadeStep[j];
                    int target = fadeTarget[j] & 0xff;
                    int current = fadeCurrent[j] & 0xff;
                    // A channel snaps to the target when the next step would pass it, when it is
                    // already on the far side, or when its step truncated to 0. E.g. target 255,
                    // current 250, step 10 gives 255, not 260, which would wrap to 4 in a byte.
                    if (step >= 0 && target - current < step || step <= 0 && current - target < -step)
                        fadeCurrent[j] = fadeTarget[j];
                    else
                        fadeCurrent[j] = (byte) (current + step & 0xff);
                }
            }
            // The info panel is drawn over the fade overlay, and only while the current scene is
            // running.
            if (infoPanel.isActive() && currentScene.isRunning())
                infoPanel.paint(g);
            // firstFrame stays true until a paint gets this far; resume sets it again.
            firstFrame = false;
            rendering = false;
            notifyAll();
        } catch (Exception e) {
        }
    }

    /**
     * In scene 1 until battleViewReady is set, draws sprite 1, renders both fighters once their
     * models are enabled and placed, and writes the two names; the progress bar follows in every
     * case. In scene 1 only the bar area is cleared first, in other scenes the whole screen is
     * filled black.
     */
    public void drawBattleView(Graphics g) {
        if (sceneId == 1 && !battleViewReady && currentScene != null) {
            spriteCache.draw(g, 1, 0, 0, 0);
            Combatant fighterA = session.applyPlayer(currentScene);
            Combatant fighterB = session.applyOpponent(currentScene);
            javax.microedition.m3g.Group groupA = null;
            javax.microedition.m3g.Group groupB = null;
            if (fighterA != null)
                groupA = fighterA.getModelGroup();
            if (fighterB != null)
                groupB = fighterB.getModelGroup();
            if (fighterA != null && fighterB != null && groupA != null
                    && groupB != null && groupA.isRenderingEnabled()
                    && groupB.isRenderingEnabled() && fighterA.isPlaced()
                    && fighterB.isPlaced()) {
                Graphics3D graphics3d = Graphics3D.getInstance();
                graphics3d.bindTarget(g);
                graphics3d.setViewport(0, 0, getWidth(), getHeight());
                // 40 degree vertical field of view, the canvas aspect ratio, near plane 6 and far
                // plane 85.
                cameraRig.getCamera().setPerspective(40.0F,
                        (float) getWidth() / (float) getHeight(), 6F, 85F);
                // Arguments are 16.16 fixed point, camera position then look-at point as
                // updateCamera passes them: camera at (2, 5, 10) looking at (2, 6.5, 0). The
                // second fighter is shot from the mirrored x of -2.
                cameraRig.setPosition(131072, 327680, 655360, 131072, 425984, 0);
                fighterA.playAnim(0, true, false);
                fighterA.stopAnim();
                fighterB.playAnim(0, true, false);
                fighterB.stopAnim();
                // Fighter A is turned 90 degrees about the y axis and moved 0.5 towards negative
                // x; fighter B is turned -90 degrees and moved 0.5 towards positive x.
                groupA.setOrientation(90F, 0.0F, 1.0F, 0.0F);
                groupA.setTranslation(-0.5F, 0.0F, 0.0F);
                groupA.setRenderingEnable(true);
                playerA.render(graphics3d, cameraRig.getCamera());
                cameraRig.setPosition(-131072, 327680, 655360, -131072, 425984, 0);
                groupB.setOrientation(-90F, 0.0F, 1.0F, 0.0F);
                groupB.setTranslation(0.5F, 0.0F, 0.0F);
                groupB.setRenderingEnable(true);
                playerB.render(graphics3d, cameraRig.getCamera());
                // releaseTarget must pair with bindTarget before 2D drawing continues on g.
                // battleViewReady is set only when both fighters were rendered, so the check
                // repeats on every paint until they are ready.
                graphics3d.releaseTarget();
                battleViewReady = true;
            }
            // Fixed layout: text 136 at y 7 with the player's name and label at 23, text 137 at 38
            // with the opponent's at 47, all placed at the horizontal centre.
            int centerX = getWidth() >> 1;
            int labelAY = 7;
            int nameAY = 23;
            int labelBY = 38;
            int nameBY = 47;
            String nameA = session.getPlayerRecord().getName() + " "
                    + session.getPlayerRecord().getLabel();
            String nameB = session.getOpponentRecord().getName() + " "
                    + session.getOpponentRecord().getLabel();
            drawText(g, 136, bitmapFont, centerX, labelAY, Graphics.TOP | Graphics.HCENTER);
            bitmapFont.drawText(g, nameA, centerX, nameAY, Graphics.TOP | Graphics.HCENTER);
            drawText(g, 137, bitmapFont, centerX, labelBY, Graphics.TOP | Graphics.HCENTER);
            bitmapFont.drawText(g, nameB, centerX, nameBY, Graphics.TOP | Graphics.HCENTER);
        }
        // The 80 by 8 bar sits 15 px below three quarters of the canvas height, centred
        // horizontally. E.g. a 240 by 320 canvas gives barBaseY 240, barY 255 and barX 120 - 40 =
        // 80.
        int barBaseY = (getHeight() * 3) >> 2;
        int barWidth = 80;
        int barHeight = 8;
        int border = 2;
        int barX = (getWidth() >> 1) - (barWidth >> 1);
        int barY = barBaseY + 15;
        g.setColor(0);
        if (sceneId != 1)
           g.fillRect(0, 0, getWidth(), getHeight());
        else
           g.fillRect(barX, barY, barWidth, barHeight);
        // The filled width is the load progress as a percentage of 80; load progress 50 fills 40 px.
        int fillWidth = (barWidth * currentScene.getLoadProgress()) / 100;
        g.setColor(0xffffff);
        g.fillRect(barX, barY, fillWidth, barHeight);
        // The outline spans from 2 px before the bar to 2 px past it on each axis, leaving a 1 px
        // gap on every side.
        g.drawRect(barX - 2, barY - border, barWidth + border + 1, barHeight + border + 1);
    }

    /**
     * Labels come from softKeyLabelId of the bits bound to each soft key: leftSoftKey on the left,
     * rightSoftKey on the right. A bit with no label (-1) draws nothing.
     */
    public void drawSoftKeys(Graphics g) {
        int rightLabel = softKeyLabelId(rightSoftKey);
        int leftLabel = softKeyLabelId(leftSoftKey);
        int barHeight = spriteCache.getSequenceHeight(44, 0);
        // Labels sit on the vertical middle of the sprite 44 bar, raised by 10 px; e.g. a 20 px
        // bar on a 320 px canvas gives labelY 320 - 10 - 10 = 300.
        int labelY = getHeight() - (barHeight >> 1) - 10;
        if (sceneId == 0 || sceneId == 6) {
            spriteCache.draw(g, 44, 0, 0, getHeight());
            g.setColor(0xffffff);
            if (leftLabel >= 0)
                drawText(g, leftLabel, bitmapFont, 5, labelY, Graphics.VCENTER | Graphics.LEFT);
            if (rightLabel >= 0)
                drawText(g, rightLabel, bitmapFont, getWidth() - 5 - 35, labelY, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            spriteCache.draw(g, 44, 0, 0, getHeight());
            g.setColor(0xffffff);
            if (leftLabel >= 0)
                drawText(g, leftLabel, bitmapFont, 5, labelY, Graphics.VCENTER | Graphics.LEFT);
            if (rightLabel >= 0)
                drawText(g, rightLabel, bitmapFont, getWidth() - 5 - 35, labelY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Draws overlayWorld over the current frame; its background clears neither colour nor depth,
     * so the 2D picture below stays and only the sprite is blended over it.
     */
    public void render3D(Graphics g) {
        Graphics3D graphics3d = Graphics3D.getInstance();
        graphics3d.bindTarget(g);
        graphics3d.setViewport(0, 0, getWidth(), getHeight());
        graphics3d.render(overlayWorld);
        graphics3d.releaseTarget();
    }

    @Override
    public synchronized void keyPressed(int keyCode) {
        if (keyCode == -10)
            return;
        // -8 is accepted only while the scene is in state 15.
        if (keyCode == -8 && (currentScene == null || currentScene.getCurrentState() != 15))
            return;
        if (keyQueueSize >= keyQueue.length)
            return;
        switch (keyCode) {
            case KEY_NUM0:
                keyQueue[keyQueueSize++] = 1;
                break;
            case KEY_NUM1:
                keyQueue[keyQueueSize++] = 2;
                break;
            case KEY_NUM2:
                keyQueue[keyQueueSize++] = 4;
                break;
            case KEY_NUM3:
                keyQueue[keyQueueSize++] = 8;
                break;
            case KEY_NUM4:
                keyQueue[keyQueueSize++] = 16;
                break;
            case KEY_NUM5:
                keyQueue[keyQueueSize++] = 32;
                break;
            case KEY_NUM6:
                keyQueue[keyQueueSize++] = 64;
                break;
            case KEY_NUM7:
                keyQueue[keyQueueSize++] = 128;
                break;
            case KEY_NUM8:
                keyQueue[keyQueueSize++] = 256;
                break;
            case KEY_NUM9:
                keyQueue[keyQueueSize++] = 512;
                break;
            case KEY_STAR:
                keyQueue[keyQueueSize++] = 2048;
                break;
            case KEY_POUND:
                keyQueue[keyQueueSize++] = 1024;
                break;
            case -6:
                keyQueue[keyQueueSize++] = 0x20000;
                break;
            case -7:
                keyQueue[keyQueueSize++] = 0x40000;
                break;
            case -8:
                keyQueue[keyQueueSize++] = 0x80000;
                break;
            default:
                // Any other code goes through getGameAction; one that maps to none of the five
                // actions queues nothing.
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyQueue[keyQueueSize++] = 0x2000;
                        break;

                    case FIRE:
                        keyQueue[keyQueueSize++] = 4096;
                        break;

                    case LEFT:
                        keyQueue[keyQueueSize++] = 32768;
                        break;

                    case DOWN:
                        keyQueue[keyQueueSize++] = 16384;
                        break;

                    case RIGHT:
                        keyQueue[keyQueueSize++] = 65536;
                        break;
                }
                break;
        }
    }

    @Override
    public synchronized void keyReleased(int keyCode) {
        if (keyQueueSize >= keyQueue.length)
            return;
        switch (keyCode) {
            case KEY_NUM0:
                keyQueue[keyQueueSize++] = -1;
                break;
            case KEY_NUM1:
                keyQueue[keyQueueSize++] = -2;
                break;
            case KEY_NUM2:
                keyQueue[keyQueueSize++] = -4;
                break;
            case KEY_NUM3:
                keyQueue[keyQueueSize++] = -8;
                break;
            case KEY_NUM4:
                keyQueue[keyQueueSize++] = -16;
                break;
            case KEY_NUM5:
                keyQueue[keyQueueSize++] = -32;
                break;
            case KEY_NUM6:
                keyQueue[keyQueueSize++] = -64;
                break;
            case KEY_NUM7:
                keyQueue[keyQueueSize++] = -128;
                break;
            case KEY_NUM8:
                keyQueue[keyQueueSize++] = -256;
                break;
            case KEY_NUM9:
                keyQueue[keyQueueSize++] = -512;
                break;
            case KEY_STAR:
                keyQueue[keyQueueSize++] = -2048;
                break;
            case KEY_POUND:
                keyQueue[keyQueueSize++] = -1024;
                break;
            case -6:
                keyQueue[keyQueueSize++] = -0x00020000;
                break;
            case -7:
                keyQueue[keyQueueSize++] = -0x00040000;
                break;
            case -8:
                keyQueue[keyQueueSize++] = -0x00080000;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyQueue[keyQueueSize++] = -8192;
                        break;

                    case FIRE:
                        keyQueue[keyQueueSize++] = -4096;
                        break;

                    case LEFT:
                        keyQueue[keyQueueSize++] = -32768;
                        break;

                    case DOWN:
                        keyQueue[keyQueueSize++] = -16384;
                        break;

                    case RIGHT:
                        keyQueue[keyQueueSize++] = -65536;
                        break;
                }
                break;
        }
    }

    /**
     * bits ^ 0xffffffff is the bitwise complement, so only the given bits are cleared; e.g.
     * keyState 0x1020 with bits 0x20 leaves 0x1000.
     */
    public void clearKeys(int bits) {
        keyState &= bits ^ 0xffffffff;
    }

    public void clearKeyState() {
        keyState = 0;
    }

    public void clearKeyAction() {
        keyActionState = 0;
    }

    /**
     * Arguments are key bits from the keyPressed table; soft-key presses copy them into
     * keyActionState, and drawSoftKeys looks up their labels.
     */
    public void setSoftKeys(int leftKey, int rightKey) {
        if (leftKey != leftSoftKey)
            leftSoftKey = leftKey;
        if (rightKey != rightSoftKey)
            rightSoftKey = rightKey;
    }

    /**
     * Maps a key bit to the text id of its soft-key label: digit bits 1 to 512 give 70 to 79,
     * pound 1024 gives 80 and FIRE 4096 gives 81. Star, the direction bits, the soft-key bits and
     * 0 give -1.
     */
    private int softKeyLabelId(int keyBit) {
        switch (keyBit) {
            case 1:
                return 70;

            case 2:
                return 71;

            case 4:
                return 72;

            case 8:
                return 73;

            case 16:
                return 74;

            case 32:
                return 75;

            case 64:
                return 76;

            case 128:
                return 77;

            case 256:
                return 78;

            case 512:
                return 79;

            case 1024:
                return 80;

            case 4096:
                return 81;

            default:
                return -1;
        }
    }

    public int getLeftSoftKey() {
        return leftSoftKey;
    }

    public int getRightSoftKey() {
        return rightSoftKey;
    }

    // locale indices, in the order of localeKeys
    private static final int LOCALE_GERMAN = 0;
    /**
     * Indices into localeKeys, also stored in settings.localeIndex by detectLocale.
     */
    private static final int LOCALE_SPANISH = 2;
    private static final int LOCALE_FRENCH = 3;
    private static final int LOCALE_ITALIAN = 4;

    private static final int LOCALE_ENGLISH = 1;

    /**
     * Detect locale
     */
    private int detectLocale() {
        int bundleId = -1;

        // forced locale
        String locale = null;

        // getAppProperty returns null for an absent property. toLowerCase then throws
        // NullPointerException, which is caught, leaving locale null and defaultLocale unchanged.
        try {
            locale = midlet.getAppProperty("Force-Locale");
            locale = locale.toLowerCase();
            if (locale != null && locale.length() > 0)
                defaultLocale = false;
        } catch (Exception e) {
        }

        // Only the prefix is tested, so "de-AT" picks German. An unmatched value returns -1, and
        // load falls back to English. settings.localeIndex takes the locale index.
        if (locale != null && locale.length() != 0) { // forced locale
            if (locale.startsWith("de")) {
                settings.localeIndex = LOCALE_GERMAN;
                bundleId = localeKeys[LOCALE_GERMAN];
            } else if (locale.startsWith("en")) {
                settings.localeIndex = LOCALE_ENGLISH;
                bundleId = localeKeys[LOCALE_ENGLISH];
            } else if (locale.startsWith("es")) {
                settings.localeIndex = LOCALE_SPANISH;
                bundleId = localeKeys[LOCALE_SPANISH];
            } else if (locale.startsWith("fr")) {
                settings.localeIndex = LOCALE_FRENCH;
                bundleId = localeKeys[LOCALE_FRENCH];
            } else if (locale.startsWith("it")) {
                settings.localeIndex = LOCALE_ITALIAN;
                bundleId = localeKeys[LOCALE_ITALIAN];
            }
        }

        // The result is a bundle resource id from localeKeys, not the locale index.
        return bundleId;
    }

    /**
     * Bundle layout, with every 16-bit value little-endian: two skipped bytes, the text count, the
     * data size, then an offset and a length per text, then the text bytes. E.g. a count stored as
     * 0x34 0x01 reads 0x0134 = 308, giving 616 table entries. Offsets and lengths top out at
     * 65535. An IOException is swallowed and leaves the arrays filled as far as they got.
     */
    private void loadBundle(InputStream in) {
        try {
            in.read();
            in.read();
            int count = in.read() | in.read() << 8;
            int dataSize = in.read() | in.read() << 8;

            textOffsets = new int[count << 1];
            for (int k = 0; k < count << 1; k += 2) {
                int low = in.read();
                int high = in.read();

                textOffsets[k] = low | high << 8;
                low = in.read();
                high = in.read();
                textOffsets[k + 1] = low | high << 8;
            }

            System.out.println("bufferSize: " + dataSize);
            textData = new byte[dataSize];
            for (int i = 0; i < textData.length; i++)
                textData[i] = (byte) in.read();

            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Decodes the id's slice of textData as UTF-8; e.g. id 5 reads offset textOffsets[10] and
     * length textOffsets[11]. An id outside the table throws ArrayIndexOutOfBoundsException to the
     * caller; only an unsupported encoding yields "".
     */
    public String getString(int id) {
        try {
            return new String(textData, getTextOffset(id), getTextLength(id), "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
        }
        return "";
    }

    private int getTextOffset(int id) {
        return textOffsets[id << 1];
    }

    private int getTextLength(int id) {
        return textOffsets[(id << 1) + 1];
    }

    /**
     * Sets the system font on g, then draws the bundle text for textId with the bitmap font at x,
     * y; an exception from the lookup or the draw is printed and ignored.
     */
    public void drawText(Graphics g, int textId, BitmapFont font, int x, int y,
            int anchor) {
        g.setFont(defaultFont);
        try {
            font.drawString(g, this.getString(textId),x,y, 0);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * textLines is null until the first splitText, so a split by showText, showError or
     * drawMessage must come before this call.
     */
    public void drawList(Graphics g, BitmapFont font, int i, int x,
            int y, int anchor) {
        g.setFont(defaultFont);
        // Each line is drawn at x 50, 17 px below the previous one, starting at y.
        for (int line = 0; line < textLines.size(); line++) {
            g.setColor(255, 255, 255);
            font.drawString(g, (String) textLines.elementAt(line), 50, y + line * 17, 0);
        }
    }

    /**
     * Re-splits only when textId differs from lastTextId. Because showText records the id only for
     * text with at least one '|', a single-line text is split again on every call.
     */
    public void drawMessage(Graphics g, int textId, BitmapFont font, int width,
            int k, int x, int y, int anchor) {
        if (lastTextId != textId)
            showText(textId, font, width);
        drawList(g, font, k, x, y, anchor);
    }

    /**
     * Twice the separator count of the last split text.
     */
    public int getScrollHeight() {
        return 2 * lineBreakCount;
    }

    /**
     * Copies gridCells into ac cell by cell; ac must be at least 248 by 85.
     */
    public void copyGrid(char[][] ac) {
        for (int i = 0; i < 248; i++) {
            for (int j = 0; j < 85; j++)
                ac[i][j] = gridCells[i][j];

        }
    }

    /**
     * Overwrites gridCells from ac and sets lineBreakCount to i; clearing lastTextId makes the
     * next drawMessage re-split its text into textLines.
     */
    public void setGrid(char[][] ac, int i) {
        for (int j = 0; j < 248; j++) {
            for (int k = 0; k < 85; k++)
                gridCells[j][k] = ac[j][k];

        }
        lastTextId = -1;
        lineBreakCount = i;
    }

    /**
     * Text id 163 is built from the literal below instead of the bundle; its pieces carry seven
     * '|' separators, so splitText makes eight lines and returns 7. Any other id is read with
     * getString.
     */
    public int showText(int textId, BitmapFont font, int width) {
        int lineBreaks;
        if (textId == 163)
            lineBreaks = splitText((new StringBuffer()).append("\u5E26"
                    + "\u9886"
                    + "\u4F60"
                    + "\u7684"
                    + "\u62F3"
                    + "\u624B"
                    + "\u4ECE"
                    + "\u9ED8|")
                    .append("\u9ED8"
                            + "\u65E0"
                            + "\u95FB"
                            + "\u7684"
                            + "\u4E1A"
                            + "\u4F59"
                            + "\u62F3"
                            + "\u624B|")
                    .append("\u6210"
                            + "\u4E3A"
                            + "\u4E16"
                            + "\u754C"
                            + "\u51A0"
                            + "\u519B" + "\uFF0C" + "\u5E76|")
                    .append("\u6700"
                            + "\u7EC8"
                            + "\u6210"
                            + "\u4E3A"
                            + "\u65E0"
                            + "\u53EF"
                            + "\u4E89"
                            + "\u8BAE|")
                    .append("\u7684"
                            + "\u8D85"
                            + "\u7EA7"
                            + "\u51A0"
                            + "\u519B"
                            + "\u3002"
                            + "\u51FB"
                            + "\u8D25|")
                    .append("\u5BF9"
                            + "\u624B"
                            + "\u53EF"
                            + "\u4EE5"
                            + "\u4EE4"
                            + "\u4F60"
                            + "\u7684"
                            + "\u62F3|")
                    .append("\u624B"
                            + "\u83B7"
                            + "\u5F97"
                            + "10"
                            + "\u70B9"
                            + "\u53EF"
                            + "\u81EA"
                            + "\u7531|")
                    .append("\u5206"
                            + "\u914D"
                            + "\u7684"
                            + "\u5C5E"
                            + "\u6027"
                            + "\u70B9"
                            + ".").toString());
        else
            lineBreaks = splitText(getString(textId));
        if (lineBreaks > 0)
            lastTextId = textId;
        return lineBreaks;
    }

    /**
     * '|' separates lines. lineBreakCount is the number of separators, and textLines gets
     * lineBreakCount + 1 entries. E.g. "a|b|c" gives 2 and the lines "a", "b", "c". An empty
     * string gives one empty line and 0, and a trailing '|' adds an empty last line.
     */
    public int splitText(String text) {
        int i = 0;
        lineBreakCount = 0;
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|')
                lineBreakCount++;
        }

        // The first pass only counts separators, so the Vector is created with room for every
        // line.
        textLines = new Vector(lineBreakCount + 1);
        i = 0;
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '|') {
                String line = text.substring(i, j);
                i = j + 1;
                textLines.addElement(line);
            }
        }

        // The text after the last separator, possibly empty, becomes the final line.
        textLines.addElement(text.substring(i, text.length()));
        return lineBreakCount;
    }

    /**
     * Resolves each text id to its bundle string and passes the array on; a null textIds passes
     * null options, which drawChoiceBox accepts only with a negative selected.
     */
    public void drawChoices(Graphics g, char style, int width, int j, int textIds[],
            int selected, int bodyTextId) {
        String options[] = null;

        if (textIds != null) {
            options = new String[textIds.length];
            for (int i = 0; i < textIds.length; i++)
                options[i] = getString(textIds[i]);

        }
        drawChoiceBox(g, style, width, j, options, selected, bodyTextId);
    }

    /**
     * style picks the frame style 0 to 3. Styles 0 and 2 show the body text bodyTextId above the
     * options, skipped when bodyTextId is -1. Styles 0 and 1 use header sprite 35, 2 and 3 use
     * sprite 34. A negative selected draws the box without options; otherwise selected must index
     * options, and an empty options draws nothing.
     */
    public void drawChoiceBox(Graphics g, char style, int width, int j, String options[],
            int selected, int bodyTextId) {
        boolean hasOptions = true;
        if (selected < 0) {
            hasOptions = false;
        } else if (options.length <= 0 || selected < 0 || selected >= options.length) {
            return;
        }
        if (style != 0 && style != 1 && style != 2 && style != 3) {
            return;
        }
        // Pixel layout constants: heightA is the pitch of options, heightC + heightD + heightG the
        // gap from the box top to the first body line, and heightF or heightE the spacing before
        // the options without or with body text.
        int heightA = 17;
        int heightB = 17;
        int heightC = 12;
        int heightD = 3;
        int heightE = 10;
        int heightF = 7;
        int heightG = 5;
        int centerWidth = getWidth() >> 1;
        int centerHeight = getHeight() >> 1;
        if (style == 0 || style == 2) {
            if (bodyTextId != -1) {
                showText(bodyTextId, bitmapFont, width - 10);
            }
        }
        // Styles 1 and 3 count no body lines; styles 0 and 2 use lineBreakCount from the last
        // split, which is the body text unless bodyTextId was -1.
        int bodyLines = (style != 0) && (style != 2) ? 0 : lineBreakCount;
        // E.g. style 0, a body with two separators, a 12 px font and three options: 28 + 17 times
        // 3 + 12 = 91, plus 10 + 17 times 2 + 12 = 56, so boxHeight is 147 and the box starts 73
        // px above the screen centre.
        int boxHeight = 28 + heightA * (bodyLines + 1) + bitmapFont.getHeight();
        if (hasOptions) {
            boxHeight += (bodyLines == 0 ? heightF : heightE)
                    + heightA * (options.length - 1) + bitmapFont.getHeight();
        }
        int boxX = centerWidth - (width >> 1);
        int boxY = centerHeight - (boxHeight >> 1);
        drawFrame(g, style, boxX, boxY, width + 10, boxHeight, j);
        if (style == 0 || style == 2) {
            drawList(g, bitmapFont, 17, centerWidth, boxY + heightD + heightC + heightG, Graphics.TOP | Graphics.HCENTER);
        }
        if (hasOptions) {
            // The widest option is chosen by character count, not pixel width; the highlight is 10
            // px wider than its text and at most width - 16.
            int widest = 0;
            for (int i = 0; i < options.length; i++) {
                if (options[i].length() > options[widest].length()) {
                    widest = i;
                }
            }
            int highlightWidth = 10 + bitmapFont.getStringWidth(options[widest]);
            if (highlightWidth > width - 6 - 10) {
                highlightWidth = width - 6 - 10;
            }
            // Options are drawn bottom-anchored at optionsY + i times 17 - 15, so the first
            // option's bottom lies 15 px above optionsY; the highlight rectangle moves down 17 px
            // per selected index.
            int optionsY = boxY + heightD + heightC + heightG + heightA * (bodyLines - 1)
                    + bitmapFont.getHeight() + (bodyLines == 0 ? heightF : heightE) + bitmapFont.getHeight() + 10;
            g.setColor(16716800);
            g.drawRect(centerWidth - (highlightWidth >> 1), optionsY - bitmapFont.getHeight()
                    - 1 + selected * heightA - 7, highlightWidth + 45, 15);
            for (int i = 0; i < options.length; i++) {
                bitmapFont.drawText(
                        g,
                        options[i],
                        centerWidth - 10,
                        optionsY + i * heightA - 15,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws three nested 1 px outlines, the sprite 1 background clipped to the interior below the
     * 12 px header, then the header: sprite 35 or 34 at the left by style, sprite 36 at the right,
     * and between them four coloured lines over an 8 px fill in colorD.
     */
    public void drawFrame(Graphics g, char style, int x, int y, int width, int height, int i1) {
        int colorA = 15765006;
        int colorB = 16763674;
        int colorC = 15765006;
        int colorD = 16716800;
        int colorE = 10690316;
        int colorF = 11607565;
        int colorG = 13376009;
        int colorH = 14750981;

        int heightNumA = 12;
        int heightNumB = 3;

        int widthNumA = spriteCache.getSequenceWidth(35, 0);
        int widthNumB = spriteCache.getSequenceWidth(34, 0);
        int widthNumC = spriteCache.getSequenceWidth(36, 0);
        int centerWidth = x + (width >> 1);

        g.setColor(colorA);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(colorB);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(colorC);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The interior starts 15 px below the top (the 3 px border plus the 12 px header) and 3 px
        // in from each side; the saved clip is restored right after so later drawing is not cut to
        // the box.
        g.setClip(x + 3, y + heightNumB + heightNumA, width - 6, height - heightNumA
                - 6);
        spriteCache.draw(g, 1, 0, 0, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int headerWidth = 0;
        if (style == 0 || style == 1) {
            spriteCache.draw(g, 35, 0, x + heightNumB, y + heightNumB);
            headerWidth = widthNumA;
        } else {
            spriteCache.draw(g, 34, 0, x + heightNumB, y + heightNumB);
            headerWidth = widthNumB;
        }
        spriteCache.draw(g, 36, 0, x + width - heightNumB - widthNumC, y
                + heightNumB);
        g.setColor(colorE);
        g.drawLine(x + heightNumB + headerWidth, y + heightNumB, x + width - heightNumB
                - widthNumC, y + heightNumB);
        g.setColor(colorF);
        g.drawLine(x + heightNumB + headerWidth, y + heightNumB + 1, x + width - heightNumB
                - widthNumC, y + heightNumB + 1);
        g.setColor(colorG);
        g.drawLine(x + heightNumB + headerWidth, y + heightNumB + 2, x + width - heightNumB
                - widthNumC, y + heightNumB + 2);
        g.setColor(colorH);
        g.drawLine(x + heightNumB + headerWidth, y + heightNumB + 3, x + width - heightNumB
                - widthNumC, y + heightNumB + 3);
        g.setColor(colorD);
        g.fillRect(x + heightNumB + headerWidth, y + heightNumB + 4, width - 6 - headerWidth
                - widthNumC, 8);
    }

    /**
     * kind must be 0 or 1 and picks the height of sprite 25 or 26. The outline width is width minus
     * the width of sprite 25, never below 0.
     */
    public void drawBar(Graphics g, int x, int y, int width, int kind) {
        if (kind != 0 && kind != 1) {
            return;
        }
        int iwidth0 = spriteCache.getSequenceWidth(25, 0);
        int iheight = 0;
        if (kind == 0) {
            iheight = spriteCache.getSequenceHeight(25, 0);
        } else {
            iheight = spriteCache.getSequenceHeight(26, 0);
        }
        // E.g. width 100 with a 20 px wide sprite 25 gives an 80 px outline; width 15 gives 0.
        int iwidth1 = width - iwidth0;
        if (iwidth1 < 0) {
            iwidth1 = 0;
        }

        g.setColor(10690316);
        g.drawRect(x, y, iwidth1, iheight - 1);
        g.setColor(16716800);
        int j1 = 0;
        if (kind == 0) {
            j1 = 25;
        } else {
            j1 = 26;
        }
    }

    /**
     * Creates fighter A on first use and starts it with run; if fighter B exists, A is built with
     * B's model group. Exceptions are swallowed, so the result may be null. The lock is the class,
     * shared with getPlayerB and getWorld, so two first calls do not both create a fighter.
     */
    public static synchronized Combatant getPlayerA() {
        try {
            if (instance.playerA == null) {
               if (instance.playerB == null) {
                  instance.playerA = new Combatant(-1, null);
               } else {
                   instance.playerA = new Combatant(-1, instance.playerB.getModelGroup());
               }
               instance.playerA.run();
            }
        } catch (Exception ex) {
        }
        return instance.playerA;
    }

    /**
     * Mirror of getPlayerA: builds B on first use, given A's model group when A exists.
     */
    public static synchronized Combatant getPlayerB() {
        try {
            if (instance.playerB == null) {
               if (instance.playerA == null) {
                  instance.playerB = new Combatant(-1, null);
               } else {
                   instance.playerB = new Combatant(-1, instance.playerA.getModelGroup());
               }
               instance.playerB.run();
            }
        } catch (Exception ex) {    
        }
        return instance.playerB;
    }

    /**
     * Builds the world once: the first node of model 1062 is moved into world 1033, and a black
     * background with colour clearing off is set. If world 1033 comes back null, nothing is cached
     * and the next call tries again.
     */
    public static synchronized World getWorld() {
        if (instance.world == null) {
            World world0 = (World) resources.loadModels(1033)[0];
            if (world0 != null) {
               World world1 = (World) resources.loadModels(1062)[0];
               if (world1 != null) {
                   javax.microedition.m3g.Node node = world1.getChild(0);
                   if (node != null) {
                       // An M3G node can have only one parent, so it is detached from world1
                       // before addChild.
                       world1.removeChild(node);
                       world0.addChild(node);
                   }
               }
               Background background = new Background();
               background.setColor(0);
               background.setColorClearEnable(false);
               world0.setBackground(background);
               instance.world = world0;
            }
        }
        return instance.world;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int i) {
        mode = i;
    }

    /**
     * A call with the colour a running fade already targets is ignored, so it can be repeated
     * every tick without restarting. The fade starts from black under blending 65 and from white
     * otherwise and moves towards color over the given number of paints; fading stays on
     * afterwards with fadeDone set.
     */
    public void fadeToColor(int color, int paints, int blending) {
        if (isFading() && color == MathUtils.readMedium(fadeTarget)) {
            return;
        }
        fadeBlend = blending;
        if (fadeBlend == 65) {
            fadeCurrent[0] = 0;
            fadeCurrent[1] = 0;
            fadeCurrent[2] = 0;
        } else {
            fadeCurrent[0] = -1;
            fadeCurrent[1] = -1;
            fadeCurrent[2] = -1;
        }
        MathUtils.writeMedium(fadeTarget, color);
        // paints is the number of paints the fade takes. Each step is the channel difference
        // divided by paints, truncated and held within ±127. E.g. 0 to 255 in 10 paints gives 25
        // per paint, and the last step snaps to 255. A paints value of 0 or less jumps straight to
        // the target.
        if (paints > 0) {
            for (int channel = 0; channel < 3; channel++) {
                int diff = (fadeTarget[channel] & 0xff) - (fadeCurrent[channel] & 0xff);
                // The 127 clamp shows with paints of 1: from 0 to 255 the step is 127, so the
                // overlay is drawn as 0, 127, 254 and then 255 after the snap.
                int step = diff / paints;
                if (step > 127) {
                    step = 127;
                }
                if (step < -127) {
                    step = -127;
                }
                fadeStep[channel] = (short) step;
            }

        } else {
            fadeCurrent[0] = fadeTarget[0];
            fadeCurrent[1] = fadeTarget[1];
            fadeCurrent[2] = fadeTarget[2];
            fadeStep[0] = 0;
            fadeStep[1] = 0;
            fadeStep[2] = 0;
        }
        fadeDone = false;
        fadeReverse = false;
        fading = true;
    }

    /**
     * Starts at color and moves to black under blending 65 or to white otherwise, after which
     * paint ends the fade.
     */
    public void fadeFromColor(int color, int paints, int blending) {
        fadeBlend = blending;
        // Starts at colour color and heads for black under blending 65, otherwise for white.
        MathUtils.writeMedium(fadeCurrent, color);
        if (fadeBlend == 65) {
            fadeTarget[0] = 0;
            fadeTarget[1] = 0;
            fadeTarget[2] = 0;
        } else {
            fadeTarget[0] = -1;
            fadeTarget[1] = -1;
            fadeTarget[2] = -1;
        }
        if (paints > 0) {
            for (int channel = 0; channel < 3; channel++) {
                // Pointed back at the start colour: paint flips the steps of a reverse fade.
                int diff = (fadeCurrent[channel] & 0xff) - (fadeTarget[channel] & 0xff);
                int step = diff / paints;
                if (step > 127) {
                    step = 127;
                }
                if (step < -127) {
                    step = -127;
                }
                fadeStep[channel] = (short) step;
            }

        } else {
            fadeCurrent[0] = fadeTarget[0];
            fadeCurrent[1] = fadeTarget[1];
            fadeCurrent[2] = fadeTarget[2];
            fadeStep[0] = 0;
            fadeStep[1] = 0;
            fadeStep[2] = 0;
        }
        fadeDone = false;
        fadeReverse = true;
        fading = true;
    }

    /**
     * Turns a running fade around: the target becomes black under blending 65 or white otherwise,
     * and paint negates the stored steps. E.g. after fadeToColor from black towards a colour under
     * 65, the positive steps become negative and the overlay returns to black, then fading ends.
     * Nothing happens when no fade is running.
     */
    public void updateFade() {
        if (fading) {
            if (fadeBlend == 65) {
                fadeTarget[0] = 0;
                fadeTarget[1] = 0;
                fadeTarget[2] = 0;
            } else {
                fadeTarget[0] = -1;
                fadeTarget[1] = -1;
                fadeTarget[2] = -1;
            }
            fadeDone = false;
            fadeReverse = true;
        }
    }

    /**
     * Builds the overlay world: a one-pixel texture (format 99, Image2D.RGB) on a scaled Sprite3D
     * enlarged 100 times, seen by a parallel camera whose view volume is 90 units high, so the
     * sprite covers the viewport. Depth test and write are off so it lands over everything, and
     * the background clears nothing.
     */
    private void initOverlay() {
        Appearance objappearance = new Appearance();
        compositingMode = new CompositingMode();
        compositingMode.setDepthTestEnable(false);
        compositingMode.setDepthWriteEnable(false);
        objappearance.setCompositingMode(compositingMode);
        overlayImage = new Image2D(99, 1, 1);
        Sprite3D objsprite3d = new Sprite3D(true, overlayImage,
                objappearance);
        objsprite3d.setScale(100F, 100F, 1.0F);
        overlayWorld = new World();
        Camera objcamera = new Camera();
        overlayWorld.addChild(objcamera);
        overlayWorld.setActiveCamera(objcamera);
        Background objbackground = new Background();
        overlayWorld.setBackground(objbackground);
        overlayWorld.addChild(objsprite3d);
        objcamera.setParallel(90F, 1.0F, -1F, 1.0F);
        objbackground.setDepthClearEnable(false);
        objbackground.setColorClearEnable(false);
    }

    /**
     * The current phase's image is drawn on white, then the overlay adds a grey level that drops
     * from 255 at 0 ms to 0 at 700 ms, so the first logo fades in from white; e.g. at 350 ms the
     * grey is (350 times 255) / 700 = 127. Past 700 ms the clamp holds it at 0.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (showRing) {
            g.drawImage(ringImage, 40, 50, 0);
        } else {
            if (showLogo) {
                g.drawImage(logoImage, 50, 95, 0);
            } else {
                if (showSecondLogo) {
                    g.drawImage(secondLogoImage, 0, 0, 0);
                }
            }
        }
        long brightness = ((700L - splashTime) * 255L) / 700L;

        if (brightness > 255L) {
            brightness = 255L;
        } else if (brightness < 0L) {
            brightness = 0L;
        }
        byte rgb[] = {(byte) brightness, (byte) brightness, (byte) brightness};

        overlayImage.set(0, 0, 1, 1, rgb);
        compositingMode.setBlending(65);
        render3D(g);
    }

    /**
     * A key held from 3000 ms up to 9000 ms jumps to the end; during the first 3000 ms keys do
     * nothing. Each passed phase drops its image, and sound 1050 plays once when splashTime first
     * reaches 6000 ms, even after a skip: a key at 4000 ms sets 9000, this tick adds 40 to reach
     * 9040, the sound plays and the splash ends.
     */
    public void updateSplash(long tickTime) {
        if (keyState != 0) {
            if (splashTime < 9000L && splashTime >= 3000L) {
               splashTime = 9000L;
            }
        }
        spriteCache.update(tickTime);
        splashTime += tickTime;
        if(!splashSoundPlayed && splashTime >= 6000L) {
          audioManager.play(1050);
          splashSoundPlayed = true;
        }
        
        // At exactly 3000 or 6000 ms neither branch runs, so the phase switches on the next tick.
        if(splashTime > 3000L && splashTime < 6000L) {
                showLogo = false;
                showSecondLogo = true;
                logoImage = null;
        } else {
                if(splashTime > 6000L && splashTime < 9000L) {
                        showSecondLogo = false;
                        showRing = true;
                        secondLogoImage = null;
                }
        }
        if (splashTime >= 9000L) {
            clearKeyState();
            clearKeyAction();
            // Called from run, which already holds this monitor, so the block re-enters it; all
            // three flags are cleared together with the images they show.
            synchronized (this) {
                // A key can end the splash in any phase, so every phase is closed here.
                showLogo = false;
                showSecondLogo = false;
                showRing = false;
                spriteCache.unloadImages(13);
                ringImage = null;
                collectGarbage(false);
            }
            // settings.localeIndex is also set to the locale index by detectLocale. Scene 0 starts only
            // when it is not negative.
            if (settings.localeIndex >= 0)
               changeScene(0, 0);
            clearKeyState();
            clearKeyAction();
        } else {
            repaint();
        }
    }

    /**
     * Returns null and builds nothing when world0 is null; otherwise the new background replaces
     * the world's earlier one.
     */
    public static Background addBackground(World world0, boolean depthClear,
            boolean colorClear) {
        Background background = null;
        if (world0 != null) {
            background = new Background();
            background.setDepthClearEnable(depthClear);
            background.setColorClearEnable(colorClear);
            world0.setBackground(background);
        }
        return background;
    }

    /**
     * Each sprite gets its own CompositingMode and Appearance, so its blending and depth flags are
     * not shared with other sprites; a null world0 gives null.
     */
    public static Sprite3D addSprite(World world0, Image2D image2d,
            boolean depthWrite, boolean depthTest, int blending) {
        Sprite3D sprite3d = null;
        if (world0 != null) {
            CompositingMode compositingmode = new CompositingMode();
            Appearance appearance = new Appearance();
            compositingmode.setBlending(blending);
            compositingmode.setDepthWriteEnable(depthWrite);
            compositingmode.setDepthTestEnable(depthTest);
            appearance.setCompositingMode(compositingmode);
            sprite3d = new Sprite3D(true, image2d, appearance);
            world0.addChild(sprite3d);
        }
        return sprite3d;
    }

    /**
     * Values are 16.16 fixed point, as the << 16 division shows. The look-at point lies at
     * fraction lookFraction along the offset towards the other fighter: 0.5 normally, 0.25 when
     * fighterA is exhausted, 0.75 when only fighterB is.
     */
    public static void updateCamera(boolean snap, Combatant fighterA,
            Combatant fighterB, CameraRig rig) {
        // In 16.16, 0xE000 is 0.875 and lookHeight 425984 is 6.5; the camera height 471040 below
        // is 7.1875.
        int distanceScale = 0xE000;
        int lookHeight = 425984;
        fighterA.getPosition(fighterPosition);
        fighterA.getRelativePosition(fighterOffset);
        int lookFraction = 32768;
        if (fighterA.isExhausted()) {
            lookFraction = 0x4000;
        } else if (fighterB.isExhausted()) {
            lookFraction = 0xC000;
        }
        // E.g. fighter A at x 1.0, an offset of 4.0 towards B and lookFraction 0.5 give lookX =
        // 1.0 + 2.0 = 3.0.
        int lookX = fighterPosition[0] + MathUtils.mulFixed(lookFraction, fighterOffset[0]);
        int lookY = lookHeight;
        int lookZ = fighterPosition[1] + MathUtils.mulFixed(lookFraction, fighterOffset[1]);
        fighterA.getVelocity(fighterVelocity);
        int distance = MathUtils.sqrtFixed(MathUtils.mulFixed(fighterOffset[0],
                fighterOffset[0])
                + MathUtils.mulFixed(fighterOffset[1], fighterOffset[1]));
        int agilitySum = fighterA.getAgility() + fighterB.getAgility();
        // When the two stand closer than their combined agility, the offset is stretched to that
        // length, so the camera keeps at least that distance. E.g. distance 1.0 and an agility sum
        // of 2.0 give stretch = 2.0, doubling the offset.
        if (distance < agilitySum) {
            int stretch = (int) (((long) agilitySum << 16) / (long) distance);
            fighterOffset[0] = MathUtils.mulFixed(fighterOffset[0], stretch);
            fighterOffset[1] = MathUtils.mulFixed(fighterOffset[1], stretch);
        }
        // The camera is set off sideways from the line between the fighters: its x uses the
        // offset's second component and its z the first, each after adding both agilities times
        // fighter A's velocity, and scaled by 0.875.
        int cameraX = lookX
                - MathUtils.mulFixed(
                        distanceScale,
                        fighterOffset[1]
                                + MathUtils.mulFixed(fighterA.getAgility(), fighterVelocity[1])
                                + MathUtils.mulFixed(fighterB.getAgility(),
                                        fighterVelocity[1]));
        int cameraY = 471040;
        int cameraZ = lookZ
                + MathUtils.mulFixed(
                        distanceScale,
                        fighterOffset[0]
                                + MathUtils.mulFixed(fighterA.getAgility(), fighterVelocity[0])
                                + MathUtils.mulFixed(fighterB.getAgility(),
                                        fighterVelocity[0]));
        // snap places the rig at once; otherwise startTween moves it with a delay and a duration
        // of 150 each.
        if (snap) {
            rig.setPosition(cameraX, cameraY, cameraZ, lookX, lookY, lookZ);
        } else {
            long delay = 150;
            long duration = 150;
            rig.startTween(cameraX, cameraY, cameraZ, lookX, lookY, lookZ, delay, duration);
        }
    }

    /**
     * Ignored while a fade runs; the panel is given the scene id before it activates.
     */
    public void openInfoPanel() {
        if (!isFading()) {
            infoPanel.setMode(sceneId);
            infoPanel.activate();
        }
    }

    /**
     * Tears down the old scene first: reset, fighter HUDs detached, sprites released, audio
     * stopped and an immediate collection, so the old scene's memory is freed before the new one
     * starts. An id without a case leaves currentScene null, so updateGame and paint skip the
     * scene, though sceneId still takes the id.
     */
    public void changeScene(int scene, int initialState) {
        if (currentScene != null) {
            currentScene.reset();
            if (playerA != null) {
               playerA.setHud(null);
            }
            if (playerB != null) {
               playerB.setHud(null);
            }
            spriteCache.releaseAll();
        }
        currentScene = null;
        audioManager.stop();
        collectGarbage(true);
        switch (scene) {
                case 0:
                currentScene = new CardBattleScene();
                currentScene.start(initialState);
                break;

                case 1:
                currentScene = new KoMiniGame();
                currentScene.start(initialState);
                break;

                case 6:
                currentScene = new GameScreen2();
                currentScene.start(initialState);
                break;

                case 7:
                currentScene = new GameScreen(spriteCache);
                currentScene.start(initialState);
                break;
        }
        sceneId = scene;
        // Entering scene 1 re-arms the one-time fighter preview in drawBattleView.
        if (sceneId == 1) {
            battleViewReady = false;
        }
        repaint();
    }

    /**
     * Formats minutes:seconds with two-digit seconds and unpadded minutes: 125000 gives "2:05",
     * 59999 gives "0:59", 3600000 gives "60:00"; values under 1000, including 0 or less, give
     * "0:00".
     */
    public static String formatTime(long ms) {
        if (ms <= 0L) {
            return "0:00";
        }
        long seconds = 0L;
        seconds = ms / 1000L;
        long minutes = 0L;
        if (seconds >= 60L) {
            minutes = seconds / 60L;
            seconds %= 60L;
        }
        String minutesText = String.valueOf(minutes);
        String secondsText = String.valueOf(seconds);
        if (seconds < 10L) {
            return (new StringBuffer()).append(minutesText).append(":0").append(secondsText)
                    .toString();
        }
        return (new StringBuffer()).append(minutesText).append(":").append(secondsText).toString();
    }

    /**
     * true collects at once and cancels a pending request; false only marks the request, which run
     * carries out at the end of its tick.
     */
    public static void collectGarbage(boolean now) {
        if (now) {
            System.gc();
            gcRequested = false;
        } else {
            gcRequested = true;
        }
    }

    public boolean isFading() {
        return fading;
    }

    /**
     * True only for a forward fade that reached its target; a reverse fade ends by clearing
     * fading, so it does not show here.
     */
    public boolean isFadeDone() {
        return fading && fadeDone;
    }

    /**
     * Registers the four sounds on the first call; later calls return at once.
     */
    public void loadSounds() {
        if (soundsLoaded) {
            return;
        }
        soundsLoaded = true;
        audioManager.registerSound(1022, resources, 1, 1, 2);
        audioManager.registerSound(1017, resources, 1, 1, 1);
        audioManager.registerSound(1009, resources, 1, 1, 2);
        audioManager.registerSound(1031, resources, 1, 1, 2);
    }

    /**
     * The same once-only guard for the eleven effect sounds.
     */
    public void loadEffects() {
        if (effectsQueued) {
            return;
        }
        effectsQueued = true;
        audioManager.registerSound(1063, resources, 1, 1, 10);
        audioManager.registerSound(1032, resources, 1, 1, 9);
        audioManager.registerSound(1058, resources, 1, 1, 8);
        audioManager.registerSound(1024, resources, 1, 1, 7);
        audioManager.registerSound(1007, resources, 1, 1, 6);
        audioManager.registerSound(1061, resources, 1, 1, 5);
        audioManager.registerSound(1036, resources, 1, 1, 4);
        audioManager.registerSound(1060, resources, 1, 1, 3);
        audioManager.registerSound(1048, resources, 1, 1, 2);
        audioManager.registerSound(1064, resources, 1, 1, 1);
        audioManager.registerSound(1006, resources, 1, 1, 15);
    }

    static {
        // Runs when the class loads, before create; localeCount becomes the 5 entries of
        // localeKeys.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        localeCount = localeKeys.length;
        keyState = 0;
        keyActionState = 0;
        instance = null;

        hasUrl = false;
        url = null;
        urlStatic = false;
        fighterPosition = new int[2];
        fighterOffset = new int[2];
        fighterVelocity = new int[2];
    }
}
