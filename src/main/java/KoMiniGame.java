/*
 * Runs one boxing match as a state machine keyed on currentState. init loads the ring world, both
 * fighters, the sprites and the HUD, then enterState(2) starts the name intro. Each frame, update
 * runs the handler for the current state and render draws the 3D ring with a letterbox or HUD over
 * it, while handleKeys turns key bits into playerA moves or menu choices. Most transitions go
 * through a black fade: a handler stores nextState and calls fadeToColor, and update calls
 * enterState(nextState) once BoxingGame reports the fade done. A knock-down leads through a slowed
 * replay of the punch to a count, where either playerA steers a cursor back to the centre or a ten
 * count runs over a downed playerB; the result state then writes the outcome into the saved
 * settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * Fight screen: rounds, K.O. replays and the knock-down mini-game.
 */
public final class KoMiniGame extends GameThread {

    /**
     * Ten sound ids for the count, indexed by countdownIndex. updateCursor plays entry
     * countdownIndex - 1 right after raising it, and updateFinishing plays entry countdownIndex
     * halfway through each digit.
     */
    private final int[] soundIds;

    /** Shared scratch array reused for 2-int vectors. */
    private static int[] hudVectors = new int[2];

    /**
     * Calls to drawTimer since it last redrew the clock; the text is redrawn once this passes 3,
     * so about every fourth HUD draw unless a full repaint is due.
     */
    private int frameCounter;
    private int menuChoice;
    /**
     * 0-based round number. It rises on the way from state 9 to state 21, and state 8 compares it
     * with session.getRounds() - 1 to find the last round.
     */
    private byte roundIndex;
    /**
     * Real milliseconds left in the round. Entering state 3 from state 21 sets 60000;
     * updateFighting and updateAttack count it down, and drawTimer shows it scaled by 180/60.
     */
    private long timeLeft;
    /**
     * Keeps the low-time sound to one play per entry into state 3, which clears it.
     */
    private boolean warnedLowTime;
    /**
     * Rounds credited to playerA: state 8 adds one on a time-out where playerA's score is lower,
     * and updateFinishing adds one when playerA wins the count. chooseWinner compares it with half
     * the round count.
     */
    private byte roundsWon;
    /**
     * Replay passes finished in state 5; updateHitSequence ends the replay when this reaches 3.
     */
    private byte attackPhase;
    /**
     * Pause in ms before state 15 after playerB is counted out; 0 means the pause has not started
     * yet.
     */
    private int resultDelay;
    private Sprite3D marker;
    /**
     * Milliseconds left in the hit-marker animation; -1 means hidden. showHitMarker restarts the
     * frames only while this is 0 or below.
     */
    private int markerTimer;
    private Image2D markerImages[];
    private World sideWorld;
    private Camera sideCamera;
    private Sprite3D topBar;
    private Sprite3D bottomBar;
    private Combatant playerA;
    private Combatant playerB;
    private Combatant activeFighter;
    private Background background;
    private Camera camera;
    private World world;
    private Sprite3D arrow;
    /**
     * Time in ms until placeArrow runs again; placeArrow sets a random 0..599 and updateArrow
     * counts it down.
     */
    private int arrowTimer;
    /**
     * Upper bound for the arrow's height roll. It stays -1 until init sets 100, and placeArrow
     * does nothing while it is 0 or less.
     */
    private int arrowRange;
    /**
     * World child 1 at load time: shown with the ring and hidden in the black intro step and the
     * playerA count.
     */
    private Node frontNode;
    /**
     * World child 0 at load time; every use checks it for null before touching it.
     */
    private Node backNode;
    /**
     * Single driver of the ring camera: position, tweens, angle tweens and shake offsets all go
     * through it.
     */
    private CameraRig cameraRig;
    // 0: player A intro, 1: black flash, 2: player B intro
    private int subState;
    /**
     * Milliseconds in the current intro step; drawLetterbox multiplies it by scale to slide the
     * fighter's name across the screen.
     */
    private long subStateTime;
    /**
     * 16.16 factor for the name slide. State 2 sets 13107, about 0.2 px per ms, so after 500 ms
     * the name sits 100 px in.
     */
    private int scale;
    /**
     * Remaining screen-shake time in ms, set to 500 by startShake and counted down by update.
     */
    private int shakeTime;
    /**
     * Height in pixels of HUD sequence 23, kept clear above the 3D viewport and used as the
     * letterbox bar height; clamped at 0.
     */
    private int topMargin;
    /**
     * Height in pixels of sequence 38, kept clear below the 3D viewport; clamped at 0.
     */
    private int bottomMargin;
    /**
     * Counts render calls that got as far as the soft keys.
     */
    private int frameDrawCount;
    /**
     * Fighter who won the match or the count. State 15 treats a non-null winner as a knock-out and
     * calls chooseWinner when it is null.
     */
    private Combatant winner;
    /**
     * True only when state 15 was entered with a winner already set; render then draws the
     * knock-out banner instead of the result list.
     */
    private boolean knockOut;
    /**
     * True from the key press that starts a punch until the key is released or updateFighting
     * fires the charged follow-up.
     */
    private boolean chargingMove;
    /**
     * How long the current punch has been held; past 600 ms updateFighting moves playerA into the
     * charged punch state.
     */
    private long chargeTime;
    /**
     * State that update enters when the running black fade is done.
     */
    private int nextState;
    /**
     * First argument for changeScene when state 23 is entered; chosen by state 20.
     */
    private int menuAction;
    /**
     * Second argument for changeScene; -1 passes -1 instead.
     */
    private int menuParam;
    /**
     * True while a white flash started by this screen runs. update clears it when the fade ends,
     * and handleKeys accepts keys during a fade only while it is set.
     */
    private boolean fading;
    /**
     * Frames spent sliding the bars after recovery; renderScene offsets the bars by idleTicks /
     * 65536 units.
     */
    private int idleTicks;
    /**
     * Step added to idleTicks per update; buildSideScene sets 1.
     */
    private int idleStep;
    /**
     * True while the bar slide after a recovery runs; it ends once idleTicks passes 5.
     */
    private boolean waitingIdle;
    /**
     * Knock-down cursor x in pixels times 256 (8 fraction bits); drawFinishScreen and updateCursor
     * shift it right by 8.
     */
    private int cursorX;
    /**
     * Knock-down cursor y in the same 8-bit fixed point as cursorX.
     */
    private int cursorY;
    /**
     * -1, 0 or 1 from the keys in state 6; a non-zero value replaces the drift on the x axis in
     * updateCursor.
     */
    private int moveX;
    /**
     * -1, 0 or 1 from the keys in state 6 for the y axis.
     */
    private int moveY;
    /**
     * Drift speed from playerA.computeDamage; the player's own push per axis is 50 - moveStep.
     */
    private int moveStep;
    /**
     * stateTime of the last count step in updateCursor; state 6 sets -1 and the first second
     * overwrites it.
     */
    private long lastStepTime;
    /**
     * Milliseconds into the current digit of playerB's count, 0..1000.
     */
    private int lapTime;
    /**
     * Count reached. In the playerA mini-game it picks the drawn digit frame; in playerB's count
     * it picks the digit image and sound. State 6 sets -1 or 0.
     */
    private int countdownIndex;
    /**
     * Six camera values stored by applyCameraPath for the tween back; each starts at -65536.
     */
    private int cameraParams[];
    /**
     * Duration of the queued tween back; -1 means none is queued.
     */
    private long pendingCameraTime;
    /**
     * While true, update only advances the camera path and skips every other step.
     */
    private boolean cameraBusy;
    /**
     * Set when the K.O. camera starts; blocks a second start until it is cleared in
     * updateFighting.
     */
    private boolean koCameraStarted;
    /**
     * Set when a K.O. camera starts; cleared the first time neither fighter is exhausted, which
     * may start the bar slide.
     */
    private boolean awaitingRecovery;
    private Image2D numberImages[];
    private Sprite3D countdownSprite;
    private World countdownWorld;
    private Camera countdownCamera;
    /**
     * Move of the fighter who took the hit, recorded by saveReplaySnapshot; isAlternate picks the
     * marker height and idle animation in the replay.
     */
    private EncoderSettings savedMove;
    /**
     * Position of the hit fighter at the snapshot, restored at the start of each replay pass.
     */
    private int savedFighterX;
    private int savedFighterY;
    /**
     * Animation id of the hit fighter at the snapshot.
     */
    private int savedFighterState;
    /**
     * Animation position of the hit fighter at the snapshot; the replay fires the impact when this
     * fighter reaches it again.
     */
    private long koTime;
    /**
     * Position of the hitter at the snapshot, restored on activeFighter at each replay pass.
     */
    private int savedPlayerX;
    private int savedPlayerY;
    /**
     * Hitter's animation id at the snapshot.
     */
    private int savedPlayerState;
    /**
     * Whether the hitter's animation was looping at the snapshot; a looping animation never gets a
     * delayed start.
     */
    private boolean savedLooping;
    /**
     * Hitter's animation position at the snapshot.
     */
    private long savedTime;
    /**
     * Animation the hitter plays at the moment of impact in the replay; its end finishes a pass.
     */
    private int savedImpactAnim;
    /**
     * 0 when the hitter's saved animation must start finishDelay ms into the replay, otherwise -1.
     */
    private int finishPhase;
    /**
     * Fighter positions from before the replay, stored by restoreFighters and put back by state 6.
     */
    private int savedAX;
    private int savedAY;
    private int savedBX;
    private int savedBY;
    /**
     * Opponent animation position at which the hitter's saved animation starts when finishPhase is
     * 0; -1 otherwise.
     */
    private long finishDelay;
    /**
     * Forces drawHud to redraw the static header, names and round number, and drawTimer to redraw
     * the clock, on the next frame.
     */
    private boolean repaintNeeded;

    public KoMiniGame() {
        this.frameCounter = 0;
        this.markerImages = new Image2D[4];
        this.numberImages = new Image2D[10];

        this.menuChoice = -1;
        this.arrowRange = -1;
        this.subState = 0;
        this.cameraRig = new CameraRig();
        // 0x10000 is 1.0 in 16.16 fixed point; state 2 lowers it for the name slide.
        this.scale = 0x10000;
        // -1 marks that the mini-game count has not stepped yet.
        this.lastStepTime = -1L;
        // No tween back is queued until applyCameraPath stores one.
        this.pendingCameraTime = -1L;
        this.repaintNeeded = true;
        this.knockOut = false;

        this.camera = new Camera();
        // The rig moves this camera, so every later rig call affects what the ring render sees.
        this.cameraRig.setCamera(this.camera);
        this.soundIds = new int[10];
        this.soundIds[0] = 1063;
        this.soundIds[1] = 1032;
        this.soundIds[2] = 1058;
        this.soundIds[3] = 1024;
        this.soundIds[4] = 1007;
        this.soundIds[5] = 1061;
        this.soundIds[6] = 1036;
        this.soundIds[7] = 1060;
        this.soundIds[8] = 1048;
        this.soundIds[9] = 1064;

        // All image slots start empty; init fills them and reset clears them.
        for (int i = 3; i >= 0; --i) {
            this.markerImages[i] = null;
        }

        for (int i = 9; i >= 0; --i) {
            this.numberImages[i] = null;
        }

        // -65536 marks every slot as not yet captured; applyCameraPath overwrites all six with
        // getValues.
        this.cameraParams = new int[6];
        for (int i = this.cameraParams.length - 1; i >= 0; --i) {
            this.cameraParams[i] = -65536;
        }
    }

    /**
     * Loads the screen in steps and raises super.loadProgress from 0 to 100 on the way, asking for a
     * repaint after most steps. At each checkpoint where game.isStopping() is true, running is set
     * and loading stops, so every field set after that point keeps its default.
     */
    public void init() {
        // Each isStopping check below ends loading early; running is still set so the game loop
        // can move on.
        final BoxingGame game = BoxingGame.getInstance();

        super.loadProgress = 0;

        this.background = new Background();

        super.loadProgress = 5;
        game.repaint();

        // applyPlayer and applyOpponent hand back the session's fighters, each linked to this
        // screen.
        this.playerA = game.session.applyPlayer(this);
        // Each fighter is reset and rescaled before control or opponents are set.
        this.playerA.resetState();
        this.playerA.scaleStats();

        super.loadProgress = 10;
        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // playerA takes keys from handleKeys; playerB is driven by updateAi in updateFighting.
        this.playerA.enableHumanControl();
        this.playerA.setTakesDamage(true);
        super.loadProgress = 15;

        this.playerB = game.session.applyOpponent(this);
        this.playerB.resetState();
        this.playerB.scaleStats();

        super.loadProgress = 16;
        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        this.playerB.disableHumanControl();

        this.playerB.setTakesDamage(true);
        super.loadProgress = 20;

        // The session owns the ring world; fighter groups, marker and arrow are added into it and
        // reset removes what it added.
        this.world = game.session.getWorld();

        // Orientation with a zero angle clears any rotation the nodes held from earlier use.
        this.backNode = this.world.getChild(0);
        this.backNode.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);

        this.frontNode = this.world.getChild(1);
        this.frontNode.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);

        super.loadProgress = 25;
        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Enables placeArrow; heights are rolled from 0..99, giving 1..10 after the division
        // there.
        this.arrowRange = 100;

        // Sprite sequences used by the HUD, the count screens, the intro and the stats screen;
        // they must be loaded before render first runs.
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 27);

        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 39);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 40);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 41);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 42);

        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 23);

        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 19);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 20);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 21);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 22);

        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 14);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 45);

        super.loadProgress = 28;
        if (game.isStopping()) {
            super.running = true;
            return;
        }

        // Four marker frames in play order; updateMarker walks from index 0 to 3 as markerTimer
        // falls.
        this.markerImages[0] = (Image2D) BoxingGame.resources.loadModels(1003)[0];
        this.markerImages[1] = (Image2D) BoxingGame.resources.loadModels(1065)[0];
        this.markerImages[2] = (Image2D) BoxingGame.resources.loadModels(1051)[0];
        this.markerImages[3] = (Image2D) BoxingGame.resources.loadModels(1034)[0];

        super.loadProgress = 40;
        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Each fighter must know its opponent before facing, replay and camera code ask for
        // getOpponent.
        this.playerA.setOpponent(this.playerB);
        this.playerB.setOpponent(this.playerA);
        super.loadProgress = 45;

        // Groups are taken from the fighters and moved to the origin so that setPosition alone
        // places them in the ring.
        final Group groupA = this.playerA.detachModelGroup();
        groupA.setTranslation(0, 0, 0);

        final Group groupB = this.playerB.detachModelGroup();
        groupB.setTranslation(0, 0, 0);
        super.loadProgress = 55;

        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Starting camera position before the intro tween takes over.
        this.camera.setTranslation(0, 10, 20);
        this.world.setBackground(this.background);
        super.loadProgress = 60;

        // Fighters face each other 5.0 units either side of the centre on x.
        this.playerA.setFacing(5898240);
        this.playerA.setPosition(-327680, 0);
        groupA.setRenderingEnable(true);
        this.world.addChild(groupA);

        this.playerB.setFacing(-5898240);
        this.playerB.setPosition(327680, 0);
        groupB.setRenderingEnable(true);
        this.world.addChild(groupB);
        super.loadProgress = 65;

        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Removing and re-adding the ring nodes moves them to the end of the world's child list,
        // front first, after the fighter groups.
        this.world.removeChild(this.frontNode);
        this.world.removeChild(this.backNode);
        this.world.addChild(this.frontNode);
        if (this.backNode != null) {
            this.world.addChild(this.backNode);
        }

        // Marker and arrow are added to the ring world but hidden; showHitMarker and placeArrow show
        // them.
        this.marker = BoxingGame.addSprite(this.world, this.markerImages[0], false, true, 65);

        final Image2D arrowImage = (Image2D) BoxingGame.resources.loadModels(1070)[0];
        this.arrow = BoxingGame.addSprite(this.world, arrowImage, true, true, 65);

        this.marker.setRenderingEnable(false);
        this.arrow.setRenderingEnable(false);
        super.loadProgress = 75;

        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Builds the separate world for the sliding bars drawn over the ring.
        this.buildSideScene();

        BoxingGame.getInstance().loadSounds();
        super.loadProgress = 90;

        BoxingGame.getInstance().loadEffects();

        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Digit images for playerB's count, one per countdownIndex value 0..9.
        final int[] sprites = { 1069, 1054, 1039, 1023, 1011, 1000, 1059, 1045, 1026, 1020 };
        for (int i = 9; i >= 0; --i) {
            this.numberImages[i] = (Image2D) BoxingGame.resources.loadModels(sprites[i])[0];
        }
        super.loadProgress = 95;

        // The count digit has its own world and camera so it can be rendered over the ring with a
        // separate projection.
        this.countdownWorld = new World();
        BoxingGame.addBackground(this.countdownWorld, false, false);

        this.countdownCamera = new Camera();

        final CompositingMode mode = new CompositingMode();
        final Appearance appearance = new Appearance();

        mode.setBlending(67);
        // With depth test and write off, the digit draws over whatever the ring render left
        // behind.
        mode.setDepthWriteEnable(false);
        mode.setDepthTestEnable(false);
        appearance.setCompositingMode(mode);

        this.countdownSprite = new Sprite3D(true, this.numberImages[0], appearance);
        this.countdownSprite.setRenderingEnable(true);

        this.countdownWorld.addChild(this.countdownCamera);
        this.countdownWorld.setActiveCamera(this.countdownCamera);
        this.countdownWorld.addChild(this.countdownSprite);
        // Hidden until playerB's count reaches its first second in updateFinishing.
        this.countdownWorld.setRenderingEnable(false);

        // The viewport in renderScene leaves this many pixels for the HUD header; a missing
        // sequence gives a negative height, clamped to 0.
        this.topMargin = BoxingGame.spriteCache.getSequenceHeight(23, 0);
        if (this.topMargin < 0) {
            this.topMargin = 0;
        }

        this.bottomMargin = BoxingGame.spriteCache.getSequenceHeight(38, 0);
        if (this.bottomMargin < 0) {
            this.bottomMargin = 0;
        }

        // No camera path is running at the start, so update does not skip to updateCamera.
        this.cameraBusy = false;
        super.loadProgress = 100;

        if (game.isStopping()) {
            super.running = true;
            return;
        }
        game.repaint();

        // Enters the intro, then sets loaded, which is the flag update() and render() require
        // before they do anything.
        this.enterState(2);
        super.running = true;
        super.loaded = true;
        super.dirty = false;

        BoxingGame.collectGarbage(false);
    }

    /**
     * Called when the screen becomes active: opens the info panel unless it is already showing,
     * and asks drawHud to redraw everything.
     */
    public void onReady() {
        if (!BoxingGame.getInstance().infoPanel.isActive()) {
            BoxingGame.getInstance().openInfoPanel();
        }

        this.repaintNeeded = true;
    }

    /**
     * Tears the screen down. loaded is cleared first so update and render stop. Fighter groups go
     * back to their owners before the world is dropped. Marker, arrow, bars and count sprite are
     * removed from their worlds before the references are nulled. numberImages itself is nulled,
     * unlike markerImages.
     */
    public void reset() {
        super.loaded = false;

        if (this.playerA != null) {
            this.playerA.attachModelGroup();
        }
        if (this.playerB != null) {
            this.playerB.attachModelGroup();
        }
        this.world.removeChild(this.marker);
        this.world.removeChild(this.arrow);

        this.world = null;
        this.playerA = null;
        this.playerB = null;
        this.activeFighter = null;
        this.winner = null;
        this.camera = null;
        this.background = null;

        this.markerImages[0] = null;
        this.markerImages[1] = null;
        this.markerImages[2] = null;
        this.markerImages[3] = null;

        this.frontNode = null;
        this.backNode = null;
        this.arrow = null;
        this.marker = null;

        this.sideWorld.removeChild(this.topBar);
        this.sideWorld.removeChild(this.bottomBar);

        this.sideWorld = null;
        this.sideCamera = null;
        this.topBar = null;
        this.bottomBar = null;

        this.countdownWorld.removeChild(this.countdownSprite);

        this.numberImages[0] = null;
        this.numberImages[1] = null;
        this.numberImages[2] = null;
        this.numberImages[3] = null;
        this.numberImages[4] = null;
        this.numberImages[5] = null;
        this.numberImages[6] = null;
        this.numberImages[7] = null;
        this.numberImages[8] = null;
        this.numberImages[9] = null;

        this.numberImages = null;
        this.countdownSprite = null;
        this.countdownWorld = null;
        this.countdownCamera = null;
        super.dirty = true;

        BoxingGame.collectGarbage(false);
    }

    /**
     * Builds a world with its own camera and two bar sprites scaled 2.0 by 0.7. renderScene sets
     * their y to +0.7 and -0.7 plus the idleTicks offset before drawing, so the translations set
     * here are replaced on first use.
     */
    private void buildSideScene() {
        this.sideWorld = new World();

        BoxingGame.addBackground(this.sideWorld, false, false);

        this.sideCamera = new Camera();
        this.sideWorld.addChild(this.sideCamera);
        this.sideWorld.setActiveCamera(this.sideCamera);

        final Image2D topBarImage = (Image2D) BoxingGame.resources.loadModels(1015)[0];
        this.topBar = BoxingGame.addSprite(this.sideWorld, topBarImage, false, false, 66);

        final Image2D bottomBarImage = (Image2D) BoxingGame.resources.loadModels(1055)[0];
        this.bottomBar = BoxingGame.addSprite(this.sideWorld, bottomBarImage, false, false, 66);

        this.topBar.setScale(2.0f, 0.7f, 1.0f);
        this.topBar.setTranslation(0.0f, 0.42f, 0.0f);

        this.bottomBar.setScale(2.0f, 0.7f, 1.0f);
        this.bottomBar.setTranslation(0.0f, -0.892f, 0.0f);

        // One tick per update frame, so the bar slide lasts six frames after recovery.
        this.idleStep = 1;
    }

    /** Begins the screen shake and vibration. */
    public void startShake() {
        this.shakeTime = 500;
        BoxingGame.getInstance().vibrate();
    }

    /**
     * Shows the marker at (x, y, z) in 16.16 units with a random jitter, at three times size.
     */
    public void showHitMarker(final int x, final int y, final int z) {
        // nextInt(20) gives 0..19, so the jitter is -16384..14738, about -0.25..+0.22 units.
        final int jitterX = BoxingGame.random.nextInt(20) * 1638 - 16384;
        final int jitterY = BoxingGame.random.nextInt(20) * 1638 - 16384;

        if (this.marker != null) {
            this.marker.setTranslation(
                (x + jitterX) / 65536.0f,
                (y + jitterY) / 65536.0f,
                z / 65536.0f);
            this.marker.setScale(3.0f, 3.0f, 1.0f);
            this.marker.setRenderingEnable(true);
        }

        // A hit while the animation runs moves the marker but does not restart its frames; only a
        // finished or hidden marker goes back to frame 0 with 160 ms.
        if (this.markerTimer <= 0) {
            final int frameDelay = 40;
            if (this.marker != null) {
                this.marker.setImage(this.markerImages[0]);
            }
            this.markerTimer = 160;
        }
    }

    /**
     * Puts the arrow on one of four walls 20 units from the centre, turned to face inward, at a
     * random height and size, and shows it.
     */
    public void placeArrow() {
        if (this.arrow == null || this.arrowRange <= 0) {
            return;
        }

        // nextInt(300) / 10 gives 0..29, so the offset along the wall is -15..14.
        final int arrowX = BoxingGame.random.nextInt(300) / 10 - 15;
        // With arrowRange 100 this gives heights 1..10; the division also keeps it at 1 or more
        // for the scale below.
        final int arrowZ = BoxingGame.random.nextInt(this.arrowRange) / 10 + 1;
        // Integer division: arrowZ 1 gives scale 5, 2 gives 3, 3 or 4 give 2, and 5 or more give
        // 1, so low arrows are drawn larger.
        final float arrowScale = 4 / arrowZ + 1;

        // Side 1 is +x, 2 is +z, 3 is -x and anything else -z, with a turn about y of 90, 180, 270
        // or 0 degrees to match.
        switch (BoxingGame.random.nextInt(4)) {
            case 1: {
                this.arrow.setTranslation(20.0f, 1 + arrowZ, arrowX);
                this.arrow.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);
                break;
            }
            case 2: {
                this.arrow.setTranslation(arrowX, 1 + arrowZ, 20.0f);
                this.arrow.setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
                break;
            }
            case 3: {
                this.arrow.setTranslation(-20.0f, 1 + arrowZ, arrowX);
                this.arrow.setOrientation(270.0f, 0.0f, 1.0f, 0.0f);
                break;
            }
            default: {
                this.arrow.setTranslation(arrowX, 1 + arrowZ, -20.0f);
                this.arrow.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                break;
            }
        }

        this.arrow.setScale(arrowScale, arrowScale, 1.0f);

        // Next placement comes 0..599 ms later.
        this.arrowTimer = BoxingGame.random.nextInt(600);
        this.arrow.setRenderingEnable(true);
    }

    /**
     * Counts arrowTimer down by delta and re-places the arrow when it runs out; on any other call
     * the arrow is hidden, so it appears only from a placement until the next call.
     */
    private void updateArrow(final long delta) {
        this.arrowTimer -= delta;

        // A delta larger than the timer still places the arrow only once.
        if (this.arrowTimer <= 0) {
            this.placeArrow();
        }
        else if (this.arrow != null) {
            this.arrow.setRenderingEnable(false);
        }
    }

    /**
     * The marker animation takes at most 40 ms from its timer per call, so a long frame still
     * shows every image. With the timer at 160 from showHitMarker: 120..159 keeps image 0, 80..119 shows
     * image 1, 40..79 image 2, 0..39 image 3, and below 0 the marker is hidden.
     */
    private void updateMarker(final long delta) {
        if (this.marker == null) {
            return;
        }

        // A negative timer means the animation is over, so the marker is just kept hidden.
        if (this.markerTimer >= 0) {
            final int frameDelay = 40;

            if (delta > 40L) {
                this.markerTimer -= 40;
            }
            else {
                this.markerTimer -= delta;
            }

            if (this.markerTimer < 0) {
                // Pinned at -1 so showHitMarker's <= 0 test restarts the frames on the next hit.
                this.markerTimer = -1;
                this.marker.setRenderingEnable(false);
            }
            else {
                // Example: timer 95 gives 95 / 40 + 1 = 3, so image 4 - 3 = 1.
                final int frameIdx = this.markerTimer / 40 + 1;
                if (frameIdx < 4) {
                    this.marker.setImage(this.markerImages[4 - frameIdx]);
                }
            }
        }
        else {
            this.marker.setRenderingEnable(false);
        }
    }

    /**
     * Records the hit for the replay. useA picks fighter1 as playerA, otherwise playerB; fighter2
     * is its opponent, whose move, pose and animation time are the impact reference.
     */
    public void saveReplaySnapshot(final boolean useA, final int impactAnim) {
        final Combatant fighter1 = useA ? this.playerA : this.playerB;
        final Combatant fighter2 = fighter1.getOpponent();

        this.savedMove = fighter2.getMove();
        this.savedFighterX = fighter2.getX();
        this.savedFighterY = fighter2.getY();
        this.savedFighterState = fighter2.getAnimId();
        this.koTime = fighter2.getAnimPosition();

        this.savedPlayerX = fighter1.getX();
        this.savedPlayerY = fighter1.getY();
        this.savedPlayerState = fighter1.getAnimId();
        this.savedLooping = fighter1.isAnimLooping();
        this.savedTime = fighter1.getAnimPosition();

        this.savedImpactAnim = impactAnim;

        // Example: koTime 700 and savedTime 300 give finishDelay 400 and finishPhase 0, so the
        // saved animation starts 400 ms into the replay. A looping animation, or savedTime of 700
        // or more, gives -1 for both.
        if (!this.savedLooping && this.savedTime < this.koTime) {
            this.finishDelay = this.koTime - this.savedTime;
            this.finishPhase = 0;
        }
        else {
            this.finishDelay = -1L;
            this.finishPhase = -1;
        }
    }

    /**
     * Rewinds both fighters to the snapshot from saveReplaySnapshot, treating activeFighter as
     * the snapshot's fighter1. Their current positions are first saved into savedAX..savedBY so
     * state 6 can put them back. With a replay offset, activeFighter starts animation 0 and
     * updateFinish switches it to the saved one later. Without one, the saved animation is moved
     * forward by savedTime - koTime so both reach the impact together.
     */
    private void restoreFighters() {
        if (this.activeFighter == null) {
            return;
        }

        final Combatant fighter2 = this.activeFighter.getOpponent();

        // Both fighters go to state 63 before positions are rewritten for the replay.
        this.playerA.setState(63);
        this.playerB.setState(63);

        // Current positions are kept before the snapshot overwrites them; state 6 puts them back.
        this.savedAX = this.playerA.getX();
        this.savedAY = this.playerA.getY();
        this.savedBX = this.playerB.getX();
        this.savedBY = this.playerB.getY();

        fighter2.setPosition(this.savedFighterX, this.savedFighterY);
        this.activeFighter.setPosition(this.savedPlayerX, this.savedPlayerY);

        // syncPosition is called after setPosition on both so the models match the restored
        // positions before the animations start.
        fighter2.syncPosition();
        this.activeFighter.syncPosition();

        // The hit fighter always restarts its saved animation from the beginning without looping.
        fighter2.playAnim(this.savedFighterState, true, false);

        if (this.finishPhase >= 0) {
            // finishPhase is 0 here, so animation 0 plays looping until updateFinish switches to
            // the saved one.
            this.activeFighter.playAnim(this.finishPhase, true, true);
        }
        else {
            this.activeFighter.playAnim(this.savedPlayerState, true, this.savedLooping);

            if (this.savedTime > this.koTime) {
                this.activeFighter.advanceAnim(this.savedTime - this.koTime);
            }
        }
    }

    /**
     * One replay step. It returns true once activeFighter's impact animation (savedImpactAnim) has
     * finished, or when there is no activeFighter. The activeFighter.getAnimId() != savedImpactAnim
     * check makes the impact fire once per replay.
     */
    private boolean updateFinish(final long delta) {
        if (this.activeFighter == null) {
            return true;
        }
        final Combatant fighter2 = this.activeFighter.getOpponent();
        // Both branches call update(delta), so the hit fighter advances the same way whatever its
        // state.
        if (fighter2.getState() == 23 || fighter2.getState() == 22) {
            fighter2.update(delta);
        }
        else {
            fighter2.update(delta);
        }

        // koTime is -1 or more from getAnimPosition; a negative value never triggers the impact.
        // isInAnimSegment(0) also counts as having reached it.
        if (this.koTime >= 0L && (fighter2.getAnimPosition() >= this.koTime || fighter2.isInAnimSegment(0)) && this.activeFighter
            .getAnimId() != this.savedImpactAnim) {
            // The impact starts a white flash; fading lets handleKeys accept input during it.
            this.fading = true;
            BoxingGame.getInstance().fadeFromColor(0xFFFFFF, 10, 65);
            // Pushes the hit fighter by -2.0 units, the same knock-back state 4 applies.
            fighter2.applyMovement(-131072L);

            // Alternate moves put the marker at 6.5 units up, others at 4.5.
            if (this.savedMove.isAlternate()) {
                this.showHitMarker(this.activeFighter.getX(), 425984, this.activeFighter.getY());
            }
            else {
                this.showHitMarker(this.activeFighter.getX(), 294912, this.activeFighter.getY());
            }
            // Switching to savedImpactAnim here is what makes the getAnimId() test above fail on
            // later calls.
            this.activeFighter.playAnim(this.savedImpactAnim, true, false);
        }
        else if (this.finishPhase >= 0 && fighter2.getAnimPosition() >= this.finishDelay && this.activeFighter
            .getAnimId() != this.savedPlayerState && this.activeFighter.getAnimId() != this.savedImpactAnim) {
            this.activeFighter.playAnim(this.savedPlayerState, true, this.savedLooping);
        }

        this.activeFighter.update(delta);

        // When the hit fighter's saved animation has ended it falls back to animation 0 for
        // alternate moves or 2 for others, both looping.
        if (fighter2.getAnimId() == this.savedFighterState) {
            if (!fighter2.isAnimPlaying()) {
                if (this.savedMove.isAlternate()) {
                    fighter2.playAnim(0, false, true);
                }
                else {
                    fighter2.playAnim(2, false, true);
                }
            }
        }
        else if (super.stateTime << 1 > this.activeFighter.getAnimLength()) {
            this.activeFighter.getOpponent().playAnim(48, false, false);
        }

        if (!this.activeFighter.isAnimPlaying() && this.activeFighter.getAnimId() == this.savedImpactAnim) {
            return true;
        }
        return false;
    }

    /**
     * Starts a short camera swing at the stunned fighter: an angle tween of ±10.0 over 500 ms, a
     * position tween to endValues over 500 ms, and a queued tween back over 1100 ms that
     * updateCamera starts later.
     */
    private void startKoCamera() {
        final int tallHeight = 498074;
        final int shortHeight = 393216;
        final long tweenTime = 500L;
        final long followTime = 1100L;
        final int swing = 655360;
        final long swingTime = 500L;

        // Set before anything else so updateFighting does not start this again next frame.
        this.koCameraStarted = true;

        // -65536 in from[0] makes applyCameraPath skip setPosition, so the tween starts from
        // wherever the camera is.
        final int[] startValues = new int[6];
        for (int i = startValues.length - 1; i >= 0; --i) {
            startValues[i] = -65536;
        }

        final int[] endValues = new int[6];
        final int tilt = 37683;

        final int[] posA = new int[2];
        this.playerA.getPosition(posA);

        final int[] relativePos = new int[2];
        this.playerA.getRelativePosition(relativePos);

        final int[] velocity = new int[2];
        this.playerA.getVelocity(velocity);

        // Base point is halfway between the fighters: playerA's position plus half the relative
        // vector, using >> 1.
        final int baseX = posA[0] + (relativePos[0] >> 1);
        final int baseY = posA[1] + (relativePos[1] >> 1);

        // The eye moves off the base at right angles to the relative vector, scaled by 37683
        // (about 0.575 in 16.16), with each fighter's agility times playerA's velocity added in.
        endValues[0] = baseX - MathUtils.mulFixed(tilt, relativePos[1]
            + MathUtils.mulFixed(this.playerA.getAgility(), velocity[1]) + MathUtils.mulFixed(this.playerB
            .getAgility(), velocity[1]));
        // Fixed eye height of 471859, about 7.2 units.
        endValues[1] = 471859;
        endValues[2] = baseY + MathUtils.mulFixed(tilt, relativePos[0]
            + MathUtils.mulFixed(this.playerA.getAgility(), velocity[0]) + MathUtils.mulFixed(this.playerB
            .getAgility(), velocity[0]));

        // The camera looks at the stunned fighter, at 498074 high for an alternate move by the
        // other fighter and 393216 otherwise, and swings the angle -10.0 for playerA or +10.0 for
        // playerB.
        if (this.playerA.isStunned()) {
            endValues[3] = this.playerA.getX();
            if (this.playerB.getMove().isAlternate()) {
                endValues[4] = 498074;
            }
            else {
                endValues[4] = 393216;
            }
            endValues[5] = this.playerA.getY();
            this.cameraRig.startAngleTween(-655360, 500L);
        }
        else {
            endValues[3] = this.playerB.getX();
            if (this.playerA.getMove().isAlternate()) {
                endValues[4] = 498074;
            }
            else {
                endValues[4] = 393216;
            }
            endValues[5] = this.playerB.getY();
            this.cameraRig.startAngleTween(655360, 500L);
        }

        // A positive path duration makes applyCameraPath store the camera values and queue the
        // 1100 ms tween back.
        this.applyCameraPath(startValues, endValues, 500L, 1100L);
    }

    /*
     * Knock-down mini-game: the cursor drifts away from the screen centre and
     * the player has to steer it back before the count reaches ten.
     */
    private void updateCursor(final long delta) {
        System.out.println("updateKOMiniGame");
        // During the first second the count waits: lastStepTime follows stateTime, so the first
        // step comes one second after that.
        if (super.stateTime < 1000L) {
            this.lastStepTime = super.stateTime;
            this.countdownIndex = 0;
        }
        else if (super.stateTime > this.lastStepTime + 1000L) {
            if (this.countdownIndex < 10) {
                ++this.countdownIndex;
                this.lastStepTime += 1000L;
                BoxingGame.audioManager.play(this.soundIds[this.countdownIndex - 1]);
            }
            else {
                // At ten, lastStepTime is pushed 80001 ms back so the gap test at the end exceeds
                // 10000 and playerA loses.
                this.lastStepTime = super.stateTime - 80001L;
            }
        }
        // Radius of the target sprite (half of sequence 42's width); inside it the cursor is
        // pulled to the centre.
        final int half = BoxingGame.spriteCache.getSequenceWidth(42, 0) >> 1;
        final int screenHalfW = BoxingGame.getInstance().getWidth() >> 1;
        final int screenHalfH = BoxingGame.getInstance().getHeight() >> 1;
        // dx and dy point from the cursor to the screen centre in whole pixels.
        final int dx = screenHalfW - (this.cursorX >> 8);
        final int dy = screenHalfH - (this.cursorY >> 8);
        final int dist2 = dx * dx + dy * dy;

        // Inside the radius each axis moves toward the centre by 50 * delta (50/256 px per ms) and
        // is clamped at the centre, so it lands on it exactly and the cd2 == 0 test below can
        // pass.
        if (dist2 < half * half) {
            if (this.cursorX >> 8 > screenHalfW) {
                this.cursorX -= 50L * delta;
                if (this.cursorX >> 8 < screenHalfW) {
                    this.cursorX = screenHalfW << 8;
                }
            }
            else if (this.cursorX >> 8 < screenHalfW) {
                this.cursorX += 50L * delta;
                if (this.cursorX >> 8 > screenHalfW) {
                    this.cursorX = screenHalfW << 8;
                }
            }

            if (this.cursorY >> 8 > screenHalfH) {
                this.cursorY -= 50L * delta;
                if (this.cursorY >> 8 < screenHalfH) {
                    this.cursorY = screenHalfH << 8;
                }
            }
            else if (this.cursorY >> 8 < screenHalfH) {
                this.cursorY += 50L * delta;
                if (this.cursorY >> 8 > screenHalfH) {
                    this.cursorY = screenHalfH << 8;
                }
            }
        }
        else {
            // Outside the radius the cursor drifts away at moveStep units per ms along the line
            // from the centre.
            this.moveStep = this.playerA.computeDamage(50, half, dist2);

            int stepX = 0;
            int stepY = 0;

            // The larger axis takes the full step and the other is scaled by the ratio, so neither
            // exceeds moveStep. Example: dx = 30, dy = -10, moveStep 4 give stepX 4 and stepY 4 *
            // -10 / 30 = -1.
            if (Math.abs(dy) > Math.abs(dx)) {
                stepY = this.moveStep;
                if (dy < 0) {
                    stepY = -stepY;
                }
                stepX = stepY * dx / dy;
            }
            else {
                stepX = this.moveStep;
                if (dx < 0) {
                    stepX = -stepX;
                }
                stepY = stepX * dy / dx;
            }

            // Subtracting the step moves away from the centre because dx points toward it. A held
            // key replaces the drift on that axis with a push of (50 - moveStep) units per ms in
            // its direction.
            if (this.moveX != 0) {
                this.cursorX += this.moveX * (50 - this.moveStep) * delta;
            }
            else {
                this.cursorX -= stepX * delta;
            }

            if (this.moveY != 0) {
                this.cursorY += this.moveY * (50 - this.moveStep) * delta;
            }
            else {
                this.cursorY -= stepY * delta;
            }

            // Random jitter of -256..255, up to one pixel each way per frame.
            this.cursorX += BoxingGame.random.nextInt(512) - 256;
            this.cursorY += BoxingGame.random.nextInt(512) - 256;
        }

        // Clamps the cursor so the cursor sprite (half of sequence 41's width) stays inside the
        // screen and above the bottom HUD strip.
        final int margin = BoxingGame.spriteCache.getSequenceWidth(41, 0) >> 1;
        final int minY = 0;
        final int maxY = BoxingGame.getInstance().getHeight() - BoxingGame.spriteCache.getSequenceHeight(38, 0);

        if (this.cursorX >> 8 < margin) {
            this.cursorX = margin << 8;
        }
        else if (this.cursorX >> 8 > BoxingGame.getInstance().getWidth() - margin) {
            this.cursorX = BoxingGame.getInstance().getWidth() - margin << 8;
        }

        if (this.cursorY >> 8 < minY + margin) {
            this.cursorY = minY + margin << 8;
        }
        else if (this.cursorY >> 8 > maxY - margin) {
            this.cursorY = maxY - margin << 8;
        }

        // Only an exact hit on the centre pixel counts; the pull inside the radius is what gets it
        // there.
        final int fromCx = (this.cursorX >> 8) - screenHalfW;
        final int fromCy = (this.cursorY >> 8) - screenHalfH;
        final int cd2 = fromCx * fromCx + fromCy * fromCy;

        // Recovery: playerA is healed, activeFighter is cleared and the round-end state decides
        // what comes next.
        if (cd2 == 0) {
            this.playerA.restoreHealth();
            this.playerA.setState(0);
            this.activeFighter = null;
            this.enterState(7);
        }
        else if (super.stateTime - this.lastStepTime > 10000L) {
            // A round stat (-1, 6) above twice playerA's base health excess, or more than two
            // knockdowns, also puts playerA in state 27.
            if (this.playerA.getRoundStat(-1, 6) > this.playerA.getBaseHealthExcess() * 2 || this.playerA.getKnockdowns() > 2) {
                this.playerA.setState(27);
            }
            this.winner = this.playerB;
            this.winner.setState(30);
            this.winner.setDodging(false);
            BoxingGame.audioManager.play(1006);
            this.enterState(7);
        }
    }

    /*
     * Advances a camera path started by applyCameraPath and starts the queued
     * follow-up tween once the first one has ended.
     */
    private void updateCamera(final long delta) {
        this.cameraRig.update(delta);

        // The queued tween back starts only after the first tween ends; with nothing queued the
        // path is over and update resumes normal play.
        if (this.cameraRig.isAtRest()) {
            if (this.pendingCameraTime > 0L) {
                // The angle tween back to 0 uses the same duration as the position tween.
                this.cameraRig.startAngleTween(0, this.pendingCameraTime);
                this.cameraRig.startTween(this.cameraParams[0], this.cameraParams[1], this.cameraParams[2], this.cameraParams[3], this.cameraParams[4], this.cameraParams[5], this.pendingCameraTime, this.pendingCameraTime);
                this.pendingCameraTime = -1L;
            }
            else {
                this.cameraBusy = false;
            }
        }
    }

    /**
     * Runs the three intro steps of state 2 (playerA's intro, a black pause, playerB's intro),
     * always advancing the camera rig at the end. Does nothing while either fighter is missing.
     */
    private void updateSubState(final long delta) {
        if (this.playerA == null || this.playerB == null) {
            return;
        }

        this.subStateTime += delta;
        switch (this.subState) {
            case 0: {
                // Step 0 lasts as long as the camera tween set by enterState(2), which runs over
                // playerA's animation length.
                this.updateArrow(delta);
                this.playerA.update(delta);

                // The end of step 0 hides both fighters and the ring. It also resets stateTime so
                // step 1 can count its 1500 ms.
                if (this.cameraRig.isAtRest()) {
                    this.subState = 1;
                    this.subStateTime = 0L;

                    this.playerA.setVisible(false);
                    this.playerB.setVisible(false);

                    if (this.backNode != null) {
                        this.backNode.setRenderingEnable(false);
                    }

                    this.frontNode.setRenderingEnable(false);
                    super.stateTime = 0L;
                    this.fading = true;
                    BoxingGame.getInstance().fadeFromColor(0xFFFFFF, 5, 65);
                    break;
                }
                break;
            }
            // Step 2 ends when playerB's tween ends; both fighters go to state 0 and the pre-round
            // intro starts.
            case 2: {
                this.updateArrow(delta);
                this.playerB.update(delta);

                if (this.cameraRig.isAtRest()) {
                    this.playerA.setState(0);
                    this.playerB.setState(0);
                    this.enterState(21);
                    break;
                }
                break;
            }
            case 1: {
                if (this.arrow != null) {
                    this.arrow.setRenderingEnable(false);
                }

                final int frameDelay = 1500;
                // stateTime was set to 0 when step 1 began, so this is a 1500 ms black pause;
                // render draws sequence 45 over it.
                if (super.stateTime > 1500L) {
                    this.subState = 2;
                    this.subStateTime = 0L;

                    // Only playerB is shown again; playerA stays hidden until the round sets up
                    // the fighters.
                    this.playerB.setVisible(true);

                    if (this.backNode != null) {
                        this.backNode.setRenderingEnable(true);
                    }

                    this.frontNode.setRenderingEnable(true);
                    // Camera jumps to a start beside playerB and tweens over playerB's animation
                    // length, mirroring what enterState(2) does for playerA.
                    this.cameraRig.setPosition(262144, 393216, -262144, 655360, 393216, -655360);
                    this.cameraRig.startTween(524288, 163840, 131072, 524288, 393216, -524288, this.playerB
                        .getAnimLength(), this.playerB.getAnimLength());
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }

        this.cameraRig.update(delta);
    }

    /**
     * State 21: both fighters play their pre-round animations, and when neither is playing any
     * more the fight state 3 starts.
     */
    private final void updateIntro(final long delta) {
        this.updateArrow(delta);
        this.playerA.update(delta);
        this.playerB.update(delta);

        if (!this.playerA.isAnimPlaying() && !this.playerB.isAnimPlaying()) {
            this.enterState(3);
        }
    }

    /**
     * State 3, the fight itself. It applies held-punch charging, ends the round on three
     * knockdowns, switches to state 4 on a standing hit, advances both fighters and the camera,
     * and ends the round on time-out. Several isPaused checks stop the frame part-way.
     */
    private final void updateFighting(final long delta) {
        if (super.currentState != 3) {
            return;
        }

        // Charging runs before the pause check, so a held punch keeps charging while paused.
        if (this.chargingMove) {
            this.chargeTime += delta;

            // Past 600 ms with energy left and not yet in a melee state, the punch state is
            // upgraded: 1 to 40 and 0 to 42.
            if (this.chargeTime > 600L && !this.playerA.isMeleeState() && this.playerA.getEnergy() > 0) {
                if (this.playerA.getState() == 1) {
                    this.playerA.setState(40);
                }
                else if (this.playerA.getState() == 0) {
                    this.playerA.setState(42);
                }
            }

            // Once the punch is actually landing, the charge ends and a follow-up fires: move 7
            // after state 43, move 9 otherwise.
            if (this.playerA.isAttackingNow()) {
                this.chargingMove = false;
                if (this.playerA.getState() == 43) {
                    this.playerA.performMove((byte) 7, this.playerA.getControlRating(), true);
                }
                else {
                    this.playerA.performMove((byte) 9, this.playerA.getControlRating(), true);
                }
            }
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        BoxingGame.spriteCache.update(delta);
        this.updateMarker(delta);
        this.updateArrow(delta);

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        // Three knockdowns in the round end the match; activeFighter is cleared so the result goes
        // to chooseWinner.
        if (this.playerA != null && this.playerA.getRoundKnockdowns() >= 3) {
            this.activeFighter = null;
            this.nextState = 15;

            // Only one fade is started; later frames keep returning here until the fade ends and
            // state 15 begins.
            if (!BoxingGame.getInstance().isFading()) {
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
            return;
        }

        if (this.playerB != null && this.playerB.getRoundKnockdowns() >= 3) {
            this.activeFighter = null;
            this.nextState = 15;

            if (!BoxingGame.getInstance().isFading()) {
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
            return;
        }

        // playerA is checked first, so if both are down playerA becomes activeFighter.
        if (this.playerA != null && this.playerA.isStandingHit()) {
            this.activeFighter = this.playerA;
        }
        else if (this.playerB != null && this.playerB.isStandingHit()) {
            this.activeFighter = this.playerB;
        }

        if (this.activeFighter != null) {
            this.enterState(4);
            return;
        }

        if (this.playerA != null) {
            this.playerA.update(delta);

            // A stunned fighter starts the K.O. camera once. koCameraStarted blocks a new start until
            // the stunned one is exhausted and the other is no longer stunned.
            if (this.playerA.isStunned()) {
                if (!this.koCameraStarted) {
                    this.waitingIdle = false;
                    this.awaitingRecovery = true;
                    this.idleTicks = 0;
                    this.startKoCamera();
                    return;
                }
            }
            else if (this.playerA.isExhausted() && !this.playerB.isStunned() && this.koCameraStarted) {
                this.koCameraStarted = false;
            }

            // detachModelGroup is only used here to re-enable the group's rendering each frame.
            if (this.playerA.detachModelGroup() != null) {
                this.playerA.detachModelGroup().setRenderingEnable(true);
            }
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        if (this.playerB != null) {
            // AI decides before the physics update, so its choice takes effect in the same frame.
            this.playerB.updateAi(delta);
            this.playerB.update(delta);

            if (this.playerB.isStunned()) {
                if (!this.koCameraStarted) {
                    this.waitingIdle = false;
                    this.awaitingRecovery = true;
                    this.idleTicks = 0;
                    this.startKoCamera();
                    return;
                }
            }
            else if (this.playerB.isExhausted() && !this.playerA.isStunned() && this.koCameraStarted) {
                this.koCameraStarted = false;
            }

            final Node node = this.playerB.detachModelGroup();
            if (node != null) {
                node.setRenderingEnable(true);
            }
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        // First frame where both have recovered after a K.O. camera: the bar slide starts only if
        // neither is down.
        if (this.awaitingRecovery && !this.playerA.isExhausted() && !this.playerB.isExhausted()) {
            this.repaintNeeded = true;

            if (!this.playerA.isStandingHit() && !this.playerB.isStandingHit()) {
                this.waitingIdle = true;
            }
            this.awaitingRecovery = false;
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        // The slide lasts while idleTicks rises past 5, six frames at an idleStep of 1; a full
        // repaint is asked for each frame it runs.
        if (this.waitingIdle) {
            this.repaintNeeded = true;
            this.idleTicks += this.idleStep;
            if (this.idleTicks > 5) {
                this.waitingIdle = false;
            }
        }
        else {
            this.idleTicks = 0;
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        // Recomputes the camera from both fighters, then advances the rig.
        BoxingGame.updateCamera(false, this.playerA, this.playerB, this.cameraRig);
        this.cameraRig.update(delta);

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        this.timeLeft -= delta;

        // Warning when fewer than 10 display seconds remain. Example: timeLeft 3999 gives 3 * 180
        // / 60 * 1000 = 9000, which plays the sound; 4000 gives 12000, which does not.
        if (this.timeLeft / 1000L * 180L / 60L * 1000L < 10000L && this.timeLeft > 0L && !this.warnedLowTime) {
            BoxingGame.audioManager.play(1009);
            this.warnedLowTime = true;
        }
        else if (this.timeLeft < 0L && this.playerA.getState() != 28 && this.playerB.getState() != 28) {
            this.playerA.setState(0);
            this.playerB.setState(0);
            this.timeLeft = 0L;
            this.enterState(8);
        }
    }

    /**
     * State 4, right after a standing hit: plays the hit and the opponent's reaction under the
     * camera set by enterState(4), then fades to the replay once the hit animation has finished
     * and 1500 ms more have passed.
     */
    private final void updateAttack(final long delta) {
        if (super.currentState != 4) {
            return;
        }

        this.updateMarker(delta);
        this.updateArrow(delta);
        this.timeLeft -= delta;

        if (!this.activeFighter.isAnimPlaying() && super.stateTime > this.activeFighter.getAnimLength() + 1500L && !BoxingGame
            .getInstance().isFading()) {
            this.nextState = 5;
            BoxingGame.getInstance().fadeToColor(0, 8, 66);
        }
        else {
            // Once stateTime passes the hit animation's length, the opponent plays animation 48
            // once.
            if (super.stateTime > this.activeFighter.getAnimLength()) {
                this.activeFighter.getOpponent().playAnim(48, false, false);
            }

            this.activeFighter.update(delta);
            this.activeFighter.getOpponent().update(delta);

            // The camera runs at three quarters speed: delta 40 gives 30.
            this.cameraRig.update(delta * 3L >> 2);
        }
    }

    /**
     * State 5, the replay. After a one-second hold the replay runs at a quarter speed while the
     * camera runs at full speed. Each finished pass raises attackPhase, moves the camera and
     * rewinds the fighters; the third finished pass fades to state 6.
     */
    private final void updateHitSequence(final long delta) {
        boolean finished = false;

        if (super.stateTime > 1000L) {
            // delta >> 2 with a floor of 1: 40 ms gives 10, and 3 ms gives 1 instead of 0, so the
            // replay never stalls.
            long slowDelta = delta >> 2;
            if (slowDelta < 1L) {
                slowDelta = 1L;
            }

            this.updateMarker(slowDelta);
            this.updateArrow(slowDelta);

            finished = this.updateFinish(slowDelta);
            this.cameraRig.update(delta);
        }

        if (finished) {
            // Passes 1 and 2 set a fixed start and a slow tween around activeFighter, then
            // restoreFighters rewinds for another pass.
            if (++this.attackPhase < 3) {
                switch (this.attackPhase) {
                    case 1: {
                        this.setFighterCamera(this.activeFighter, 655360, 0, 425984, this.activeFighter
                            .getX(), 294912, this.activeFighter.getY());
                        this.setFighterCameraTimed(this.activeFighter, 524288, -131072, 557056, this.activeFighter
                            .getX(), 98304, this.activeFighter.getY(), 7000L, 12000L);
                        break;
                    }
                    case 2: {
                        this.setFighterCamera(this.activeFighter, -524288, 131072, 622592, this.activeFighter.getX(),
                            294912, this.activeFighter.getY());
                        this.setFighterCameraTimed(this.activeFighter, -262144, -655360, 229376, this.activeFighter
                            .getX(), 98304, this.activeFighter.getY(), 4000L, 12000L);
                        break;
                    }
                    default: {
                        this.setFighterCamera(this.activeFighter.getOpponent(), 262144, -131072, 622592, this.activeFighter.getX(), 294912, this.activeFighter.getY());
                        break;
                    }
                }
                this.restoreFighters();
            }
            else if (!BoxingGame.getInstance().isFading()) {
                this.nextState = 6;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
                return;
            }
        }
    }

    /**
     * State 6, the count. With no activeFighter it returns to the fight. If playerA is down it
     * runs the cursor mini-game; if playerB is down it runs the ten count and then either declares
     * playerA the winner or fades back to the fight when playerB gets up.
     */
    private final void updateFinishing(final long delta) {
        if (super.currentState != 6) {
            return;
        }

        this.updateArrow(delta);

        if (this.activeFighter == null) {
            this.winner = null;
            // Entered directly rather than through a fade, and only when no fade is running.
            if (!BoxingGame.getInstance().isFading()) {
                this.enterState(3);
            }
            return;
        }

        if (this.activeFighter == this.playerA) {
            // playerA's animation runs 16 times faster here: delta 40 advances it 640 ms.
            this.playerA.update(delta << 4);
            this.playerB.update(delta);
            this.updateCursor(delta);
        }
        else if (this.activeFighter == this.playerB) {
            final int resultPause = 1000;

            // Count branch runs while playerB is still down; once playerB is up the fade back to
            // state 3 below runs.
            if (this.activeFighter == null || this.activeFighter.isStandingHit()) {
                // After 12000 ms with playerB still down, playerA is declared winner, roundsWon
                // goes up, and a 1000 ms pause starts before the result state 15.
                if (this.activeFighter != null && this.activeFighter.isStandingHit() && super.stateTime > 12000L) {
                    if (this.resultDelay <= 0) {
                        BoxingGame.audioManager.play(1006);
                        this.winner = this.activeFighter.getOpponent();
                        if (this.winner == this.playerA) {
                            ++this.roundsWon;
                        }
                        this.resultDelay = resultPause;
                    }
                    else if (this.resultDelay - delta <= 0L) {
                        this.playerA.setVisible(true);

                        // winner was set when the pause started; this only guards the case where
                        // it is still null.
                        if (this.winner == null) {
                            this.winner = this.playerA;
                        }
                        this.winner.setState(30);
                        this.winner.setDodging(false);
                        this.enterState(15);
                    }
                    else {
                        this.resultDelay -= delta;
                    }
                }
                else {
                    final int digitTime = 1000;
                    final int soundTime = 500;
                    final int slideTime = 800;

                    this.playerA.update(delta);
                    this.playerB.update(delta);
                    // The camera rig follows stateTime directly instead of advancing by delta.
                    this.cameraRig.setTime(super.stateTime);

                    // The count starts after one second; triggerFinish gets the time since then.
                    if (super.stateTime >= 1000L) {
                        this.playerB.triggerFinish(super.stateTime - 1000L);

                        this.countdownWorld.setRenderingEnable(true);

                        // Each digit lasts 1000 ms; its sound plays in the frame that crosses 500
                        // ms.
                        if (this.lapTime <= digitTime) {
                            if (this.lapTime < soundTime && this.lapTime + delta >= 500L) {
                                BoxingGame.audioManager.play(this.soundIds[this.countdownIndex]);
                            }

                            this.lapTime += delta;

                            // At the end of a digit the count moves on and the next digit restarts
                            // at z = -10. After the tenth digit lapTime stays above 1000, so this
                            // block stops and soundIds is never read past index 9.
                            if (this.lapTime > digitTime) {
                                ++this.countdownIndex;
                                if (this.countdownIndex < 10) {
                                    this.countdownSprite.setTranslation(0.0f, 0.0f, -10.0f);
                                    this.lapTime = 0;
                                    this.countdownSprite.setImage(this.numberImages[this.countdownIndex]);
                                }
                            }
                            else {
                                // During the digit the sprite moves from z = -10 toward the camera
                                // by smoothstep over 0..800 ms times 8.
                                final float zOffset = (float) (MathUtils.smoothstep(0.0f, 800.0f, this.lapTime) * 8.0);
                                this.countdownSprite.setTranslation(0.0f, 0.0f, -10.0f + zOffset);
                            }
                        }
                    }
                }
            }
            else if (!BoxingGame.getInstance().isFading()) {
                this.activeFighter = null;
                this.nextState = 3;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
        }
    }

    /**
     * State 7, after the playerA mini-game. If playerA is still down, the ring comes back and the
     * result state starts at once; otherwise the game fades back to the fight. Waits while any
     * fade runs.
     */
    private final void updateRoundEnd(final long delta) {
        if (!BoxingGame.getInstance().isFading()) {
            if (this.playerA.isStandingHit()) {
                this.background.setImage(null);
                this.frontNode.setRenderingEnable(true);

                if (this.backNode != null) {
                    this.backNode.setRenderingEnable(true);
                }

                this.playerA.setVisible(true);
                this.playerB.setVisible(true);

                this.enterState(15);
            }
            else {
                this.nextState = 3;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
        }
    }

    /**
     * State 8, after a time-out: both fighters animate for 2400 ms, then either the result state
     * starts or the game fades to the next round's transition.
     */
    private final void updateLevelClear(final long delta) {
        this.updateArrow(delta);
        this.playerA.update(delta);
        this.playerB.update(delta);

        if (super.stateTime > 2400L) {
            // Last round reached (roundIndex is 0-based): go straight to the result. Otherwise fade to
            // the level transition after 2400 ms.
            if (this.roundIndex == BoxingGame.getInstance().session.getRounds() - 1) {
                // Example: with 3 rounds, roundIndex 2 goes to the result.
                this.enterState(15);
            }
            else if (!BoxingGame.getInstance().isFading()) {
                this.nextState = 9;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
        }
    }

    /**
     * State 9, between rounds: runs the camera tween set by enterState(9) and then fades to state
     * 21 for the next round, raising roundIndex once.
     */
    private final void updateLevelTransition(final long delta) {
        this.updateArrow(delta);
        this.cameraRig.update(delta);

        // Starting the fade is what stops this from raising roundIndex twice. Later calls see
        // isFading() and take the else branch.
        if (this.cameraRig.isAtRest() && !BoxingGame.getInstance().isFading()) {
            ++this.roundIndex;
            this.updateArrow(delta);
            this.playerA.update(delta);

            this.nextState = 21;
            BoxingGame.getInstance().fadeToColor(0, 8, 66);
        }
        else {
            this.updateArrow(delta);
            this.playerA.update(delta);
        }
    }

    /**
     * State 15: the camera keeps moving, and the fighters animate only once a winner exists.
     */
    private final void updateChoice(final long delta) {
        this.updateArrow(delta);
        this.cameraRig.update(delta);

        if (this.winner != null) {
            this.updateArrow(delta);
            this.playerA.update(delta);
            this.playerB.update(delta);
        }
    }

    /**
     * State 18: playerA's animation and the camera run while the animation plays; when it ends a
     * white flash starts. Nothing advances after that.
     */
    private final void updateReturn(final long delta) {
        if (this.playerA.isAnimPlaying()) {
            this.updateArrow(delta);
            this.cameraRig.update(delta);
            this.playerA.update(delta);

            if (!this.playerA.isAnimPlaying()) {
                this.fading = true;
                BoxingGame.getInstance().fadeFromColor(0xFFFFFF, 5, 65);
            }
        }
    }

    /**
     * Runs only while super.loaded is true: init sets it when loading completes and reset clears
     * it. Any exception thrown during a frame is caught here, and the rest of that frame is
     * skipped without notice.
     */
    @Override
    public void update(final long delta) {
        if (!super.loaded) {
            return;
        }

        try {
            // While a camera path from applyCameraPath runs, nothing else advances. stateTime,
            // fighters, timers and fades wait until updateCamera clears cameraBusy.
            if (this.cameraBusy) {
                this.updateCamera(delta);
                return;
            }

            // stateTime only counts while no camera path is running.
            super.stateTime += delta;

            if (this.shakeTime > 0) {
                // Shake offset is -32768..32767, about -0.5..+0.5 units in 16.16. It goes into the
                // fifth offset slot for the 500 ms set by startShake.
                int shakeAmount = BoxingGame.random.nextInt(65536) - 32768;
                if (this.shakeTime <= 0) {
                    shakeAmount = 0;
                }

                this.cameraRig.setOffsets(0, 0, 0, 0, shakeAmount, 0);
                this.shakeTime -= delta;
            }
            else {
                this.cameraRig.clearOffsets();
                this.shakeTime = 0;
            }

            // The frame where a white flash ends clears fading; any running fade keeps asking for
            // a full repaint.
            if (this.fading && !BoxingGame.getInstance().isFading()) {
                this.fading = false;
                this.repaintNeeded = true;
            }
            else if (BoxingGame.getInstance().isFading()) {
                this.repaintNeeded = true;
            }

            // A finished black fade is where most transitions take place: enterState(nextState)
            // runs before the handler below, so the handler already sees the new state.
            if (BoxingGame.getInstance().isFadeDone()) {
                BoxingGame.getInstance().updateFade();
                this.enterState(this.nextState);
            }

            // States not listed here, such as 16, 20 and 28, do nothing per frame; they wait for
            // keys.
            switch (super.currentState) {
                case 3: {
                    this.updateFighting(delta);
                    break;
                }
                case 2: {
                    this.updateSubState(delta);
                    break;
                }
                case 4: {
                    this.updateAttack(delta);
                    break;
                }
                case 5: {
                    this.updateHitSequence(delta);
                    break;
                }
                case 6: {
                    this.updateFinishing(delta);
                    break;
                }
                case 7: {
                    this.updateRoundEnd(delta);
                    break;
                }
                case 8: {
                    this.updateLevelClear(delta);
                    break;
                }
                case 9: {
                    this.updateLevelTransition(delta);
                    break;
                }
                case 15: {
                    this.updateChoice(delta);
                    break;
                }
                case 18: {
                    this.updateReturn(delta);
                    break;
                }
                case 21: {
                    this.updateIntro(delta);
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Renders the ring world into the viewport between topMargin and bottomMargin, then the side
     * bars and the count digit when they apply. Graphics3D is always released at the end, even on
     * an early return for pause.
     */
    private final void renderScene(final Graphics g) {
        final Graphics3D graphics3d = Graphics3D.getInstance();
        int renderTop = this.topMargin;

        // The close-ups of a downed playerA in state 6 and of state 7 use the full height above
        // the bottom strip and a nearer clip range.
        if ((this.playerA != null && this.playerA.isStandingHit() && (super.currentState == 6 || super.previousState == 6))
            || super.currentState == 7 || super.previousState == 7) {
            renderTop = 0;
        }

        final int scrW = BoxingGame.getInstance().getWidth();
        final int renderHeight = BoxingGame.getInstance().getHeight() - renderTop - this.bottomMargin;

        // If a target is still bound from an earlier frame, bindTarget throws
        // IllegalStateException; releasing and binding again recovers.
        try {
            graphics3d.bindTarget(g);
        }
        catch (IllegalStateException ex) {
            graphics3d.releaseTarget();
            graphics3d.bindTarget(g);
        }

        try {
            graphics3d.setViewport(0, renderTop, scrW, renderHeight);
            // Colour clearing is off, so the ring render does not clear the 2D drawing done before
            // it.
            this.background.setColor(0);
            this.background.setColorClearEnable(false);

            if ((this.playerA != null && this.playerA.isStandingHit() && (super.currentState == 6 || super.previousState == 6))
                || super.currentState == 7 || super.previousState == 7) {
                // Near plane 0.5 and far 20 for the close-ups, 3 and 85 for the normal ring view.
                this.camera.setPerspective(45.0f, scrW / (float) renderHeight, 0.5f, 20.0f);
            }
            else {
                this.camera.setPerspective(45.0f, scrW / (float) renderHeight, 3.0f, 85.0f);
            }

            this.playerA.getPosition(KoMiniGame.hudVectors);
            this.playerB.getPosition(KoMiniGame.hudVectors);
            // The camera is attached only for this render and detached right after, so the world
            // does not keep it as a child.
            this.world.addChild(this.camera);
            this.world.setActiveCamera(this.camera);

            graphics3d.render(this.world);
            this.world.removeChild(this.camera);

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            // Bars are drawn while either fighter is exhausted or the slide after recovery runs;
            // their y spreads by idleTicks / 65536 units.
            if (this.sideWorld != null && this.sideCamera != null && (this.playerA.isExhausted() || this.playerB
                .isExhausted() || this.waitingIdle)) {
                this.topBar.setTranslation(0.0f, 0.7f + this.idleTicks / 65536.0f, 0.0f);
                this.bottomBar.setTranslation(0.0f, -0.7f - this.idleTicks / 65536.0f, 0.0f);
                graphics3d.render(this.sideWorld);
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            // The count digit world is rendered in state 6 only; updateFinishing decides when it
            // is visible.
            if (super.currentState == 6) {
                this.countdownCamera.setTranslation(0.0f, 0.0f, 0.0f);
                this.countdownCamera.setPerspective(45.0f, 1.0f, 0.5f, 10.0f);
                graphics3d.render(this.countdownWorld);
            }
        }
        finally {
            graphics3d.releaseTarget();
        }
    }

    /**
     * Draws black letterbox bars of topMargin height with white lines at their inner edges; in
     * state 2 it also slides the current fighter's name across a band at y = 150.
     */
    private final void drawLetterbox(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BoxingGame.getInstance().getWidth(), this.topMargin);
        g.fillRect(0, BoxingGame.getInstance().getHeight() - this.topMargin - 3,
            BoxingGame.getInstance().getWidth(), this.topMargin);

        g.setColor(0xFFFFFF);
        g.fillRect(0, this.topMargin - 1, BoxingGame.getInstance().getWidth(), 3);
        g.fillRect(0, BoxingGame.getInstance().getHeight() - this.topMargin - 3, BoxingGame
            .getInstance().getWidth(), 2);

        if (super.currentState != 2) {
            return;
        }

        final int bandY = 150;

        if (this.subState == 0) {
            // playerA's name slides in from the left at scale times subStateTime pixels and stops
            // 5 px before the right edge.
            int xPos = MathUtils.mulFixed(this.scale, (int) this.subStateTime);
            if (xPos > BoxingGame.getInstance().getWidth() - 5) {
                xPos = BoxingGame.getInstance().getWidth() - 5;
            }
            BoxingGame.getInstance().bitmapFont.drawText(g, this.playerA.getName(), xPos, bandY, 24);
        }
        else if (this.subState == 2) {
            // playerB's name slides in from the right edge and stops at x = 5.
            int xPos2 = BoxingGame.getInstance().getWidth() - MathUtils.mulFixed(this.scale, (int) this.subStateTime);
            if (xPos2 < 5) {
                xPos2 = 5;
            }
            BoxingGame.getInstance().bitmapFont.drawText(g, this.playerB.getName(), xPos2, bandY, 20);
        }
    }

    /**
     * Slides in the result title and list for state 18 as playerA's animation plays. progress runs
     * 0..65536 (0.0..1.0 in 16.16) through smoothstepFixed over the animation length.
     */
    private final void drawHudIcons(final Graphics g) {
        final int progress = MathUtils.smoothstepFixed(0, (int) this.playerA.getAnimLength(), (int) super.stateTime);
        final int half = BoxingGame.getInstance().getWidth() >> 1;

        // The title starts half + 1000 px right of the centre and moves left to the centre, never
        // past it.
        int titleX = half + MathUtils.mulFixed(65536 - progress, half + 1000);
        if (titleX < BoxingGame.getInstance().getWidth() >> 1) {
            titleX = BoxingGame.getInstance().getWidth() >> 1;
        }
        BoxingGame.getInstance().drawText(g, 83, BoxingGame.getInstance().bitmapFont, titleX, 15, 17);
        // The list starts 2000 px off the left edge and moves right to the centre, never past it.
        int listX = MathUtils.mulFixed(progress, half + 2000) - 2000;

        if (listX > BoxingGame.getInstance().getWidth() >> 1) {
            listX = BoxingGame.getInstance().getWidth() >> 1;
        }

        BoxingGame.getInstance().drawList(g, BoxingGame.getInstance().bitmapFont, -1, listX, BoxingGame
            .getInstance().getHeight() - this.topMargin - 2, 33);
    }

    /**
     * Draws the frame in layers: the black fills for special states, the 3D scene, then the
     * letterbox or HUD or result overlay, then the state's count or stats screen, message box and
     * soft keys. An exception ends that frame's drawing without notice.
     */
    @Override
    public void render(final Graphics g) {
        if (!super.loaded) {
            return;
        }

        try {
            // Black intro pause: the area between the HUD strips is filled and sequence 45 drawn
            // at the centre before the scene render.
            if (super.currentState == 2 && this.subState == 1) {
                g.setColor(0);
                g.fillRect(0, this.topMargin + 1, BoxingGame.getInstance().getWidth(),
                    BoxingGame.getInstance().getHeight() - this.topMargin - this.bottomMargin - 2);
                BoxingGame.spriteCache.draw(g, 45, 0, BoxingGame.getInstance().getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);
            }
            else if ((super.currentState == 6 && this.activeFighter == this.playerA) || super.currentState == 7) {
                g.setColor(0);
                g.fillRect(0, this.topMargin + 1, BoxingGame.getInstance().getWidth(),
                    BoxingGame.getInstance().getHeight() - this.topMargin - this.bottomMargin - 2);
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            this.renderScene(g);

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            // The letterbox also shows in the frame right after leaving states 2, 9 or 18, because
            // previousState still holds them.
            if (super.currentState == 2 || super.previousState == 2 || super.currentState == 9 || super.previousState == 9 || super.currentState == 18 || super.previousState == 18) {
                this.drawLetterbox(g);
            }
            else if (super.currentState == 15) {
                // A knock-out shows the banner of sequence 27 under the header with a black line
                // below it; a decision shows list 12 at the screen centre unless the info panel is
                // open.
                if (this.knockOut) {
                    BoxingGame.spriteCache.draw(g, 27, 0, 0, this.topMargin);
                    g.setColor(0);
                    g.fillRect(0, this.topMargin + BoxingGame.spriteCache.getSequenceHeight(27, 0),
                        BoxingGame.getInstance().getWidth(), 3);
                }
                else if (!BoxingGame.getInstance().infoPanel.isActive()) {
                    BoxingGame.getInstance().drawList(g, BoxingGame.getInstance().bitmapFont, 12, BoxingGame
                        .getInstance().getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1, 3);
                }

                this.drawHud(g);
            }
            else if (!Combatant.isHitReacting(this.playerA) && super.currentState != 7) {
                this.drawHud(g);
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            // During the first 800 ms of state 7, a downed playerA gets frame 9 of sequence 39
            // over the target; otherwise the animator of sequence 40 runs.
            if (super.currentState == 7 || super.previousState == 7) {
                if (super.stateTime < 800L) {
                    if (this.playerA.isStandingHit()) {
                        BoxingGame.spriteCache.draw(g, 39, 9, BoxingGame.getInstance()
                            .getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);
                        BoxingGame.spriteCache.draw(g, 42, 0, BoxingGame.getInstance()
                            .getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);
                    }
                    else {
                        BoxingGame.spriteCache.drawAnimator(g, 40, BoxingGame.getInstance()
                            .getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);
                    }
                }
            }
            else if (super.currentState == 6 || super.previousState == 6) {
                if (this.activeFighter == this.playerA) {
                    this.drawFinishScreen(g);
                }
            }
            else if (super.currentState == 16) {
                this.drawStats(g);
            }
            else if (super.currentState == 18 && !BoxingGame.getInstance().infoPanel.isActive()) {
                this.drawHudIcons(g);
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            if (super.currentState == 28) {
                this.drawMessage(g, 145);
            }
            else if (super.currentState == 24) {
                this.drawMessage(g, 111);
            }
            else if (super.currentState == 32) {
                this.drawMessage(g, 111);
            }

            // Soft keys are drawn last so nothing covers them.
            BoxingGame.getInstance().drawSoftKeys(g);
            ++this.frameDrawCount;
        }
        catch (Exception ex) {}
    }

    /**
     * Maps key bits and the soft-key action to moves and transitions for the current state. Keys
     * are ignored during a fade unless it is a white flash from this screen. A save request from
     * bit 0x80000 or action 64 opens the info panel at the end if the game is not paused.
     */
    @Override
    public void handleKeys(final int keys, final int action) {
        if (BoxingGame.getInstance().isFading() && !this.fading) {
            return;
        }
        // The bitmask 524288 (0x80000) or an action code of 64 both request a save, which happens
        // at the end only if the game is not paused by then.
        boolean savePending = (keys == 524288);

        // Action 64 is consumed here, so no other branch handles keys in this call.
        if (action == 64) {
            savePending = true;
            BoxingGame.getInstance().clearKeyAction();
        }
        else if (super.currentState == 2) {
            // Either key in 0x1020 skips the intro; clearKeys(4128) clears those same 0x1020 bits.
            if ((keys & 0x1000) > 0 || (keys & 0x20) > 0) {
                this.playerA.setState(0);
                this.playerB.setState(0);
                this.enterState(21);
                BoxingGame.getInstance().clearKeys(4128);
            }
        }
        else if (super.currentState == 3 && this.playerA != null && !this.playerA.isAttackState() && this.playerA
            .getState() != 53 && this.playerA.getState() != 59 && this.playerA.getState() != 60) {
            if (this.chargingMove) {
                // Releasing every key in 0x1020 ends the charge; a melee state then fires a
                // follow-up, chosen by alternate attack and by state 43 or 42.
                if ((keys & 0x1020) == 0) {
                    this.chargingMove = false;

                    if (this.playerA.isMeleeState()) {
                        if (this.playerA.isAlternateAttack()) {
                            if (this.playerA.getState() == 43) {
                                this.playerA.performMove((byte) 7, this.playerA.getControlRating(), true);
                            }
                            else {
                                this.playerA.performMove((byte) 9, this.playerA.getControlRating(), true);
                            }
                        }
                        else if (this.playerA.getState() == 42) {
                            this.playerA.performMove((byte) 6, this.playerA.getControlRating(), true);
                        }
                        else {
                            this.playerA.performMove((byte) 8, this.playerA.getControlRating(), true);
                        }
                    }
                }
            }
            else if (this.playerA.getState() == 1 || this.playerA.getState() == 0) {
                // 3723 is 0xE8B, the bits 0x1, 0x2, 0x8, 0x80, 0x200, 0x400 and 0x800 tested
                // below.
                final int clearMask = 3723;

                // A 0x1020 press starts a basic punch (move 1 from state 1, move 0 from state 0)
                // and begins charging, which the release above or updateFighting completes.
                if ((keys & 0x1020) != 0) {
                    // playerB in state 61 sets playerA's combo step to 3 first.
                    if (this.playerB.getState() == 61) {
                        this.playerA.setComboStep(3);
                    }

                    if (this.playerA.getState() == 1) {
                        this.playerA.performMove((byte) 1, this.playerA.getControlRating(), true);
                    }
                    else if (this.playerA.getState() == 0) {
                        this.playerA.performMove((byte) 0, this.playerA.getControlRating(), true);
                    }

                    this.chargingMove = true;
                    this.chargeTime = 0L;
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x2) != 0) {
                    this.playerA.performMove((byte) 7, this.playerA.getControlRating(), true);
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x80) != 0) {
                    this.playerA.performMove((byte) 9, this.playerA.getControlRating(), true);
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x8) != 0) {
                    this.playerA.performMove((byte) 6, this.playerA.getControlRating(), true);
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x200) != 0) {
                    this.playerA.performMove((byte) 8, this.playerA.getControlRating(), true);
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x800) != 0) {
                    this.playerA.setState(62);
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x400) != 0) {
                    // Move 13 when playerB is forward-ready, move 12 otherwise.
                    if (this.playerB.isForwardReady()) {
                        this.playerA.performMove((byte) 13, this.playerA.getControlRating(), true);
                    }
                    else {
                        this.playerA.performMove((byte) 12, this.playerA.getControlRating(), true);
                    }

                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x1) != 0) {
                    this.playerA.startCharge();
                    BoxingGame.getInstance().clearKeys(clearMask);
                }
                else if ((keys & 0x8010) != 0) {
                    this.playerA.startEvade();
                }
                else if ((keys & 0x10040) != 0) {
                    this.playerA.decideAttack();
                }
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            // Forward keys: a fighter already forward-ready in state 0 or 2 goes to state 59,
            // otherwise it is set forward. clearKeys(8196) clears the 0x2004 bits.
            if ((keys & 0x2004) != 0) {
                if (this.playerA.isForwardReady()) {
                    if (this.playerA.getState() == 0 || this.playerA.getState() == 2) {
                        this.playerA.setState(59);
                    }
                }
                else {
                    this.playerA.setForward();
                }
                BoxingGame.getInstance().clearKeys(8196);
            }
            else if ((keys & 0x4100) != 0) {
                if (this.playerA.isBackwardReady()) {
                    if (this.playerA.getState() == 1 || this.playerA.getState() == 3) {
                        this.playerA.setState(59);
                    }
                }
                else {
                    this.playerA.setBackward();
                }
                BoxingGame.getInstance().clearKeys(16640);
            }

            if (BoxingGame.getInstance().isPaused()) {
                return;
            }

            if (this.playerA != null && (keys & 0x10040) == 0) {
                this.playerA.setAttacking(false);
            }

            if (this.playerA != null && (keys & 0x8010) == 0) {
                this.playerA.setDodging(false);
            }

        }
        else if (super.currentState == 5) {
            if (((keys & 0x1020) != 0 || action == 2) && !BoxingGame.getInstance().isFading()) {
                this.nextState = 6;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
                return;
            }
        }
        else if (super.currentState == 6) {
            // State 6 only records the direction; updateCursor reads moveX and moveY each frame.
            if ((keys & 0x8092) != 0) {
                this.moveX = -1;
            }
            else if ((keys & 0x10248) != 0) {
                this.moveX = 1;
            }
            else {
                this.moveX = 0;
            }

            if ((keys & 0x200E) != 0) {
                this.moveY = -1;
            }
            else if ((keys & 0x4380) != 0) {
                this.moveY = 1;
            }
            else {
                this.moveY = 0;
            }
        }
        else if (super.currentState != 15 && super.currentState != 18) {
            if (super.currentState == 16) {
                // On the stats screen a confirm is taken only after one second, so a press from
                // the previous screen does not skip it.
                if (((keys & 0x1020) != 0 || action == 2) && super.stateTime > 1000L) {
                    if (BoxingGame.getInstance().isBusy()) {
                        this.enterState(20);
                    }
                    else {
                        this.enterState(28);
                    }
                }
            }
            else if (super.currentState == 28) {
                // Action 16 on the retry prompt restarts the match; action 32 leads to the menu
                // through state 20.
                if (action == 16) {
                    BoxingGame.getInstance().clearKeys(4128);
                    BoxingGame.getInstance().clearKeyAction();
                    this.resetRound();
                }
                else if (action == 32) {
                    BoxingGame.getInstance().clearKeys(4128);
                    BoxingGame.getInstance().clearKeyAction();
                    this.menuAction = 0;
                    this.menuParam = 0;
                    this.enterState(20);
                }
            }
            else if (super.currentState == 9 && ((keys & 0x1020) != 0 || action == 2) && !BoxingGame.getInstance()
                .isFading()) {
                ++this.roundIndex;
                this.nextState = 21;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
            }
        }
        else if (((keys & 0x1020) != 0 || action == 2) && !BoxingGame.getInstance().isFading()) {
            if (super.currentState == 15 && BoxingGame.getInstance().session.isTitleFight() && this.winner == this.playerA) {
                this.nextState = 18;
            }
            else {
                this.nextState = 16;
            }
            BoxingGame.getInstance().fadeToColor(0, 8, 66);
        }

        if (BoxingGame.getInstance().isPaused()) {
            return;
        }

        if (savePending) {
            BoxingGame.getInstance().openInfoPanel();
        }
    }

    /**
     * Switches the screen to the given state and stores it in currentState. Every case body runs
     * while currentState still holds the previous state, so checks such as currentState == 21 inside
     * case 3 read where the screen is coming from. Cases 20 and 23 return early: currentState,
     * stateTime and the key action stay as they were. Every call hides the hit marker and sets
     * markerTimer to -1, even when the state does not change.
     */
    public void enterState(final int state) {
        // Leaving the fight always drops a held charge.
        if (super.currentState == 3) {
            this.chargingMove = false;
            this.chargeTime = 0L;
        }

        this.repaintNeeded = true;

        // Sprite animators restart for each state, including the state 7 animator of sequence 40.
        BoxingGame.spriteCache.resetAnimators();

        // State 16 turns the world off; every other entry turns it back on.
        this.world.setRenderingEnable(true);

        this.markerTimer = -1;
        if (this.marker != null) {
            this.marker.setRenderingEnable(false);
        }

        switch (state) {
            default: {
                break;
            }
            // Name intro: both fighters take state 31 at mirrored spots, only playerA's group is
            // shown, and the camera tweens over playerA's animation length.
            case 2: {
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                if (this.playerA != null) {
                    final Node node = this.playerA.detachModelGroup();
                    if (node != null) {
                        this.playerA.setState(31);
                        node.setRenderingEnable(true);
                        this.playerA.setFacing(2949120);
                        this.playerA.setPosition(-524288, -524288);
                    }
                }
                if (this.playerB != null) {
                    final Node node = this.playerB.detachModelGroup();
                    if (node != null) {
                        this.playerB.setState(31);
                        node.setRenderingEnable(false);
                        this.playerB.setFacing(-2949120);
                        this.playerB.setPosition(524288, -524288);
                    }
                }
                this.subState = 0;
                this.subStateTime = 0L;
                this.scale = 13107;
                this.cameraRig.setPosition(-262144, 393216, -262144, -655360, 393216, -655360);
                this.cameraRig.startTween(-524288, 163840, 131072, -524288, 393216, -524288, this.playerA
                    .getAnimLength(), this.playerA.getAnimLength());
                break;
            }
            // Title celebration: playerB is hidden and playerA stands at the centre; the text id
            // depends on the session kind, 153 for kind 1, 155 for kind 4 and 154 otherwise.
            case 18: {
                BoxingGame.getInstance().setSoftKeys(2, 64);

                this.playerB.detachModelGroup().setRenderingEnable(false);
                this.playerA.setState(51);
                this.playerA.setPosition(0, 0);
                this.playerA.setFacing(0);

                int textId = 154;

                if (BoxingGame.getInstance().session.getKind() == 1) {
                    textId = 153;
                }
                else if (BoxingGame.getInstance().session.getKind() == 4) {
                    textId = 155;
                }

                BoxingGame.getInstance().showText(textId, BoxingGame.getInstance().bitmapFont, BoxingGame
                    .getInstance().getWidth());
                // The camera starts on one side of playerA and tweens to the other over 3000 ms.
                this.setFighterCamera(this.playerA, 196608, 262144, 393216, this.playerA.getX(), 458752, this.playerA
                    .getY());
                this.setFighterCameraTimed(this.playerA, -196608, 524288, 458752, this.playerA.getX(), 393216, this
                    .playerA.getY(), 3000L, 3000L);
                break;
            }
            // Pre-round intro: fighters go back to their start spots, reset their round and start
            // their intro animations, and the ring is shown again.
            case 21: {
                this.awaitingRecovery = false;
                this.background.setImage(null);
                this.resetFighters();
                this.playerA.resetRound();
                this.playerA.startAttack();
                this.playerB.resetRound();
                this.playerB.startAttack();
                if (this.backNode != null) {
                    this.backNode.setRenderingEnable(true);
                }
                this.frontNode.setRenderingEnable(true);
                BoxingGame.audioManager.play(1022);
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                break;
            }
            // Standing hit: white flash, knock-back of -2.0 on the opponent, and a slow camera
            // around activeFighter lasting its animation plus 1500 ms.
            case 4: {
                this.fading = true;
                BoxingGame.getInstance().fadeFromColor(0xFFFFFF, 5, 65);
                if (this.activeFighter != null) {
                    this.activeFighter.getOpponent().applyMovement(-131072L);

                    final int[] velocity = new int[2];
                    this.activeFighter.getVelocity(velocity);

                    // The side offset is +5.0 for the human fighter and -5.0 for the AI, so each
                    // is framed from its own side.
                    if (this.activeFighter.isHumanControlled()) {
                        // Out of bounds the camera looks 2.5 times the velocity ahead of the
                        // fighter, otherwise half the velocity behind, with no forward offset.
                        if (this.activeFighter.isOutOfBounds()) {
                            this.setFighterCameraTimed(this.activeFighter, 327680, 0, 360448, this.activeFighter
                                .getX() + (velocity[0] * 5 >> 1), 65536, this.activeFighter.getY() + (velocity[1] * 5 >> 1), this.activeFighter
                                .getAnimLength() + 1500L, this.activeFighter.getAnimLength() >> 1);
                        }
                        else {
                            this.setFighterCameraTimed(this.activeFighter, 327680, 131072, 360448, this.activeFighter.getX() - (velocity[0] >> 1), 65536, this.activeFighter.getY() - (velocity[1] >> 1), this.activeFighter.getAnimLength() + 1500L, this.activeFighter
                                .getAnimLength() >> 1);
                        }
                    }
                    else if (this.activeFighter.isOutOfBounds()) {
                        this.setFighterCameraTimed(this.activeFighter, -327680, 0, 360448, this.activeFighter.getX() + (velocity[0] * 5 >> 1), 65536, this.activeFighter.getY() + (velocity[1] * 5 >> 1), this.activeFighter.getAnimLength() + 1500L, this.activeFighter
                            .getAnimLength() >> 1);
                    }
                    else {
                        this.setFighterCameraTimed(this.activeFighter, -327680, 131072, 360448, this.activeFighter.getX() - (velocity[0] >> 1), 65536, this.activeFighter.getY() - (velocity[1] >> 1), this.activeFighter.getAnimLength() + 1500L, this.activeFighter
                            .getAnimLength() >> 1);
                    }
                    this.activeFighter.getOpponent().setState(52);
                    this.attackPhase = 0;
                }
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                this.awaitingRecovery = false;
                break;
            }
            // Replay: the first pass rewinds the fighters and starts an 8000 ms camera tween
            // framed on the opponent.
            case 5: {
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                this.attackPhase = 0;
                this.restoreFighters();
                this.setFighterCamera(this.activeFighter.getOpponent(), 262144, -131072, 622592, this.activeFighter.getX(), 294912, this.activeFighter.getY());
                this.setFighterCameraTimed(this.activeFighter.getOpponent(), 262144, -65536, 720896, this.activeFighter.getX(), 163840, this.activeFighter.getY(), 8000L, 12000L);
                break;
            }
            // Count: fighters return to their pre-replay positions, activeFighter goes to state 26
            // and its opponent to state 0.
            case 6: {
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                this.playerA.setPosition(this.savedAX, this.savedAY);
                this.playerB.setPosition(this.savedBX, this.savedBY);
                if (this.activeFighter != null) {
                    this.activeFighter.setState(26);
                    this.activeFighter.getOpponent().setState(0);
                    this.activeFighter.getOpponent().setDodging(false);
                    if (this.activeFighter == this.playerA) {
                        final int halfCursor = BoxingGame.spriteCache.getSequenceWidth(42, 0) >> 1;
                        this.moveX = 0;
                        // The cursor starts within halfCursor * knockdowns of the centre, pushed
                        // out of the target radius. Example: width 240, halfCursor 20, one
                        // knockdown: a roll of 101..120 becomes 81..100, 120..139 becomes
                        // 140..159, and 100 stays.
                        this.cursorX = BoxingGame.random.nextInt(halfCursor * this.playerA.getKnockdowns() * 2);
                        this.cursorX += (BoxingGame.getInstance().getWidth() >> 1) - halfCursor * this.playerA.getKnockdowns();
                        if (this.cursorX > (BoxingGame.getInstance().getWidth() >> 1) - halfCursor && this.cursorX <= BoxingGame.getInstance().getWidth() >> 1) {
                            this.cursorX -= halfCursor;
                        }
                        else if (this.cursorX < (BoxingGame.getInstance().getWidth() >> 1) + halfCursor && this.cursorX >= BoxingGame.getInstance().getWidth() >> 1) {
                            this.cursorX += halfCursor;
                        }
                        // Shifted into the 8-bit fixed point used by updateCursor and
                        // drawFinishScreen.
                        this.cursorX <<= 8;
                        this.moveY = 0;
                        this.cursorY = BoxingGame.random.nextInt(halfCursor * this.playerA.getKnockdowns() * 2);
                        this.cursorY += (BoxingGame.getInstance().getHeight() >> 1) - halfCursor * this.playerA.getKnockdowns();
                        if (this.cursorY > (BoxingGame.getInstance().getHeight() >> 1) - halfCursor && this.cursorY <= BoxingGame.getInstance().getHeight() >> 1) {
                            this.cursorY -= halfCursor;
                        }
                        else if (this.cursorY < (BoxingGame.getInstance().getHeight() >> 1) + halfCursor && this.cursorY >= BoxingGame.getInstance().getHeight() >> 1) {
                            this.cursorY += halfCursor;
                        }
                        this.cursorY <<= 8;
                        this.moveStep = 0;
                        // -1 lets updateCursor's first second set the count clock.
                        this.lastStepTime = -1L;
                        final Node groupA = this.playerA.detachModelGroup();
                        if (groupA != null) {
                            groupA.setRenderingEnable(false);
                        }
                        final Node groupB = this.playerB.detachModelGroup();
                        if (groupB != null) {
                            groupB.setRenderingEnable(false);
                        }
                        // The mini-game hides the ring and both fighters; render draws it in 2D
                        // over black.
                        this.frontNode.setRenderingEnable(false);
                        if (this.backNode != null) {
                            this.backNode.setRenderingEnable(false);
                        }
                        this.cameraRig.setPosition(163840, 65536, 49152, -65536, 393216, -212992);
                        // -1 until updateCursor's first second sets 0.
                        this.countdownIndex = -1;
                        this.countdownWorld.setRenderingEnable(false);
                        break;
                    }
                    // playerB's count hides only playerA's group and frames playerB with a 5000 ms
                    // camera tween.
                    final Node groupA = this.playerA.detachModelGroup();
                    if (groupA != null) {
                        groupA.setRenderingEnable(false);
                    }
                    // The count digit starts at image 0 with a full 1000 ms lap ahead; the digit
                    // world stays hidden for the first second.
                    this.countdownIndex = 0;
                    this.lapTime = 0;
                    this.countdownSprite.setImage(this.numberImages[0]);
                    this.countdownSprite.setScale(1.0f, 1.0f, 1.0f);
                    this.countdownWorld.setRenderingEnable(false);
                    final int[] velocity = new int[2];
                    this.activeFighter.getOpponent().getVelocity(velocity);
                    this.activeFighter.setState(26);
                    this.setFighterCamera(this.activeFighter, -458752, 851968, 372736, this.activeFighter.getX(), 98304, this.activeFighter.getY());
                    this.setFighterCameraTimed(this.activeFighter, -294912, 720896, 360448, this.activeFighter.getX(), 245760, this.activeFighter.getY(), 5000L, 5000L);
                }
                break;
            }
            // Round end after the mini-game: starts the sequence 40 animator that render shows for
            // 800 ms.
            case 7: {
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                BoxingGame.spriteCache.play(40, true, false);
                break;
            }
            case 3: {
                this.waitingIdle = false;
                this.idleTicks = 0;
                this.warnedLowTime = false;
                this.chargingMove = false;
                this.chargeTime = 0L;
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                // currentState still holds the state being left: a fresh round from 21 restarts
                // the clock and round stats, and a return from the count or round end restores the
                // ring and fighter positions.
                if (super.currentState == 21) {
                    this.timeLeft = 60000L;
                    this.playerA.resetAfterAttack();
                    this.playerB.resetAfterAttack();
                    this.playerA.clearRoundStats();
                    this.playerB.clearRoundStats();
                }
                if (super.currentState == 6 || super.currentState == 7) {
                    this.background.setImage(null);
                    this.frontNode.setRenderingEnable(true);
                    if (this.backNode != null) {
                        this.backNode.setRenderingEnable(true);
                    }
                    this.resetFighters();
                    this.playerA.setState(0);
                    this.playerB.setState(0);
                }
                this.chargingMove = false;
                this.chargeTime = 0L;
                break;
            }
            case 8: {
                // A time-out counts a round for playerA's side of roundsWon only when playerA's
                // score is lower. Equal scores count for nobody.
                if (this.playerA.getCurrentRoundStat(-1, 6) < this.playerB.getCurrentRoundStat(-1, 6)) {
                    ++this.roundsWon;
                }
                BoxingGame.audioManager.play(1022);
                this.waitingIdle = false;
                this.playerA.setState(49);
                this.playerB.setState(49);
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                break;
            }
            // Between rounds: playerB is hidden, playerA goes to its start mark and the camera
            // tweens for 4000 ms, which updateLevelTransition waits on.
            case 9: {
                this.playerB.detachModelGroup().setRenderingEnable(false);
                this.playerA.placeAtStart(655360, -655360);
                this.cameraRig.setPosition(-131072, 131072, -589824, 655360, 393216, -655360);
                this.cameraRig.startTween(196608, 294912, -458752, 655360, 327680, -655360, 4000L, 4000L);
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                break;
            }
            // Result state. With no winner yet, chooseWinner decides by decision and knockOut
            // stays false. A set winner means a knock-out, so knockOut is set and the winner is
            // framed against the fallen opponent. The story-mode settings below change only in
            // story mode, and fightFinished is set then.
            case 15: {
                // The marker is dereferenced without a null check here.
                this.marker.setRenderingEnable(false);
                this.knockOut = false;
                BoxingGame.getInstance().setSoftKeys(2, 64);
                // Winner choice and staging are done under the screen's monitor.
                synchronized (this) {
                    if (this.winner == null) {
                        this.chooseWinner();
                        this.knockOut = false;
                        this.playerA.setPosition(-655360, 655360);
                        this.playerA.setFacing(8847360);
                        this.playerB.setPosition(655360, -655360);
                        this.playerB.setFacing(-2949120);
                        // In a decision the winner stands at the centre facing 0, and the camera
                        // tweens from left to right of the winner over its animation plus 1200 ms.
                        this.winner.setPosition(0, 0);
                        this.winner.setFacing(0);
                        this.winner.setState(30);
                        this.setFighterCamera(this.winner, -65536, 655360, 229376, this.winner.getX(), 458752, this.winner.getY());
                        this.setFighterCameraTimed(this.winner, 65536, 655360, 229376, this.winner.getX(), 458752, this.winner.getY(), this.winner.getAnimLength() + 1200L, this.winner.getAnimLength() + 1200L);
                    }
                    else {
                        this.knockOut = true;
                        this.fading = true;
                        BoxingGame.getInstance().fadeFromColor(0xFFFFFF, 5, 65);
                        // An opponent still in the down state 26 is moved beside the winner so
                        // both are in frame.
                        if (this.winner.getOpponent().getState() == 26) {
                            this.winner.setPosition(0, 0);
                            this.winner.setFacing(2949120);
                            this.winner.getOpponent().setPosition(524288, -524288);
                            this.winner.getOpponent().setFacing(-2949120);
                        }
                        this.setFighterCamera(this.winner, 524288, -65536, 589824, this.winner.getOpponent().getX(), 98304, this.winner.getOpponent().getY());
                        if (this.winner.getOpponent().getState() == 26) {
                            this.setFighterCameraTimed(this.winner, 196608, 655360, 262144, this.winner.getX(), 393216, this.winner.getY(), this.winner.getAnimLength() + 1200L, this.winner.getAnimLength() + 1200L);
                        }
                        else {
                            // Otherwise the camera reaches its end at 7/8 of the winner's
                            // animation length.
                            this.setFighterCameraTimed(this.winner, 65536, 458752, 229376, this.winner.getX(), 458752, this.winner.getY(), this.winner.getAnimLength() * 7L >> 3, this.winner.getAnimLength() + 1200L);
                        }
                    }
                }
                // Outside story mode nothing is recorded.
                if (!BoxingGame.getInstance().session.isSupported()) {
                    break;
                }

                // A win in story mode adds a win and this session's purse. It also caps
                // settings.rank at the session's rank, and final-round outcomes 1, 2 or 4 set pro,
                // champion or freeMode. A loss raises rank unless freeMode is set, and outcome 4 or
                // a final-round loss can take pro or champion back.
                if (this.winner == this.playerA) {
                    BoxingGame.getInstance().settings.lastFightWon = true;
                    ++BoxingGame.getInstance().settings.wins;
                    if (this.knockOut) {
                        ++BoxingGame.getInstance().settings.koWins;
                    }

                    if (BoxingGame.getInstance().settings.rank > BoxingGame.getInstance().session.getRank()) {
                        BoxingGame.getInstance().settings.rank = BoxingGame.getInstance().session.getRank();
                    }

                    BoxingGame.getInstance().settings.purseTotal += BoxingGame.getInstance().session.getPurse();
                    BoxingGame.getInstance().settings.addMoney(BoxingGame.getInstance().session.getPurse());

                    if (BoxingGame.getInstance().session.isTitleFight()) {
                        if (BoxingGame.getInstance().session.getKind() == 1) {
                            BoxingGame.getInstance().settings.pro = true;
                            BoxingGame.getInstance().settings.rank = 999;
                        }
                        else if (BoxingGame.getInstance().session.getKind() == 2) {
                            BoxingGame.getInstance().settings.champion = true;
                            BoxingGame.getInstance().settings.clearFlags();
                        }
                        else if (BoxingGame.getInstance().session.getKind() == 4) {
                            BoxingGame.getInstance().settings.freeMode = true;
                            BoxingGame.getInstance().settings.clearFlags();
                        }
                    }
                    else if (BoxingGame.getInstance().session.getKind() == 4) {
                        BoxingGame.getInstance().settings.setFlag(BoxingGame.getInstance().settings.pickedOpponent);
                    }
                }
                else {
                    if (!BoxingGame.getInstance().settings.freeMode) {
                        ++BoxingGame.getInstance().settings.rank;
                    }
                    BoxingGame.getInstance().settings.lastFightWon = false;
                    ++BoxingGame.getInstance().settings.losses;

                    if (BoxingGame.getInstance().session.getKind() == 4) {
                        BoxingGame.getInstance().settings.champion = false;
                        BoxingGame.getInstance().settings.rank = 2;
                        BoxingGame.getInstance().settings.clearFlags();
                    }
                    else if (BoxingGame.getInstance().session.isTitleFight()) {
                        if (BoxingGame.getInstance().session.getKind() == 1) {
                            if (BoxingGame.getInstance().settings.pro) {
                                BoxingGame.getInstance().settings.pro = false;
                                BoxingGame.getInstance().settings.rank = 2;
                            }
                        }
                        else if (BoxingGame.getInstance().session.getKind() == 2 && BoxingGame.getInstance().settings.champion) {
                            BoxingGame.getInstance().settings.champion = false;
                            BoxingGame.getInstance().settings.rank = 4;
                        }
                    }
                }
                // Set for every finished story-mode fight, won or lost.
                BoxingGame.getInstance().settings.fightFinished = true;
                break;
            }
            // Stats screen: the ring world is switched off and render draws drawStats over black.
            case 16: {
                this.world.setRenderingEnable(false);
                BoxingGame.getInstance().setSoftKeys(2, 64);
                break;
            }
            // Picks the menu to open after the fade. The two save paths also add playerA's 6x3
            // stat table to the saved counters and clear the session outcome before saving.
            // Returns before currentState changes; state 23 is entered through nextState when the
            // black fade ends.
            case 20: {
                // menuChoice 0 and 5 pick menus without saving, 1 saves the stats and clears the
                // session kind, and any other value saves either way depending on isBusy.
                if (this.menuChoice == 0) {
                    this.menuParam = 7;
                    this.menuAction = 0;
                }
                else if (this.menuChoice == 1) {
                    // The 6x3 table is filled by copyStats and added to the saved counters before
                    // save.
                    final int[][] stats = new int[6][3];
                    this.playerA.copyStats(stats);
                    BoxingGame.getInstance().settings.addCounters(stats);
                    BoxingGame.getInstance().settings.save();
                    BoxingGame.getInstance().session.setKind(0);
                    this.menuParam = -1;
                    this.menuAction = 6;
                }
                else if (this.menuChoice == 5) {
                    this.menuParam = -1;
                    this.menuAction = 7;
                }
                else if (BoxingGame.getInstance().isBusy()) {
                    final int[][] stats = new int[6][3];
                    this.playerA.copyStats(stats);
                    BoxingGame.getInstance().settings.addCounters(stats);
                    BoxingGame.getInstance().settings.save();
                    BoxingGame.getInstance().session.setKind(0);
                    this.menuParam = 7;
                    this.menuAction = 6;
                }
                else {
                    BoxingGame.getInstance().settings.save();
                    this.menuParam = 7;
                    this.menuAction = 0;
                }
                BoxingGame.getInstance().setSoftKeys(-1, -1);
                this.nextState = 23;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
                return;
            }
            // Hands control to another scene; currentState is not changed here.
            case 23: {
                if (this.menuParam != -1) {
                    BoxingGame.getInstance().changeScene(this.menuAction, this.menuParam);
                }
                else {
                    BoxingGame.getInstance().changeScene(this.menuAction, -1);
                }
                return;
            }
            // Retry prompt with soft keys 16 and 32, which handleKeys maps to retry and menu.
            case 28: {
                BoxingGame.getInstance().setSoftKeys(16, 32);
                BoxingGame.getInstance().showText(31, BoxingGame.getInstance().bitmapFont, 114);
                break;
            }
            case 24: {
                BoxingGame.getInstance().setSoftKeys(-1, 32);
                BoxingGame.getInstance().showText(28, BoxingGame.getInstance().bitmapFont, 114);
                break;
            }
            case 32: {
                BoxingGame.getInstance().setSoftKeys(16, 32);
                BoxingGame.getInstance().showText(30, BoxingGame.getInstance().bitmapFont, 114);
                break;
            }
        }
        // Only reached by cases that break. The state, a zeroed stateTime and the state-change
        // notification always go together, and every timed step keyed on stateTime counts from
        // here.
        super.previousState = super.currentState;
        super.currentState = state;
        super.stateTime = 0L;
        BoxingGame.getInstance().clearKeyState();
        BoxingGame.getInstance().clearKeyAction();
        BoxingGame.collectGarbage(false);
    }

    /**
     * Decides the winner when the match did not end in a knock-out. Three specials lose the match
     * for the fighter who made them. Next, roundsWon more or less than half the round count
     * decides. Example: 3 rounds give a half of 1, so 2 wins go to playerA and 0 to playerB. Then
     * the fighter with fewer hits landed wins, and finally the lower stat (-1, 6) wins, with a tie
     * going to playerA.
     */
    private void chooseWinner() {
        // Three knockdowns in the round: the other fighter wins and the loser is laid at a corner
        // in state 49.
        if (this.playerA.getRoundKnockdowns() >= 3) {
            this.playerA.setPosition(655360, -655360);
            this.playerA.setFacing(-2949120);
            this.playerA.setState(49);

            final String message = String.valueOf(this.playerB.getModelName()) + BoxingGame.getInstance().getString(130) + this.playerA
                .getModelName() + BoxingGame.getInstance().getString(131);

            BoxingGame.getInstance().splitText(message);
            this.playerB.setPosition(0, 0);
            this.playerB.setVelocityDir(0, 65536);
            this.winner = this.playerB;
        }
        else if (this.playerB.getRoundKnockdowns() >= 3) {
            this.playerB.setPosition(-655360, 655360);
            this.playerB.setFacing(8847360);
            this.playerB.setState(49);

            final String message = String.valueOf(this.playerA.getModelName()) + BoxingGame.getInstance().getString(130) + this.playerB
                .getModelName() + BoxingGame.getInstance().getString(131);

            BoxingGame.getInstance().splitText(message);
            this.playerA.setPosition(0, 0);
            this.playerA.setVelocityDir(0, 65536);
            this.winner = this.playerA;

            // Only a playerA win by knockdowns counts as a TKO win in the saved settings.
            if (BoxingGame.getInstance().session.isSupported()) {
                ++BoxingGame.getInstance().settings.tkoWins;
            }
        }
        else if (this.roundsWon > BoxingGame.getInstance().session.getRounds() >> 1) {
            this.winner = this.playerA;
            final String winMessage = String.valueOf(this.playerA.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;

            if (BoxingGame.getInstance().session.isSupported()) {
                ++BoxingGame.getInstance().settings.pointsWins;
            }
        }
        else if (this.roundsWon < BoxingGame.getInstance().session.getRounds() >> 1) {
            this.winner = this.playerB;
            final String winMessage = String.valueOf(this.playerB.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;
        }
        else if (this.playerA.getKnockdowns() < this.playerB.getKnockdowns()) {
            this.winner = this.playerA;
            final String winMessage = String.valueOf(this.playerA.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;

            if (BoxingGame.getInstance().session.isSupported()) {
                ++BoxingGame.getInstance().settings.pointsWins;
            }
        }
        else if (this.playerA.getKnockdowns() > this.playerB.getKnockdowns()) {
            this.winner = this.playerB;
            final String winMessage = String.valueOf(this.playerB.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;
        }
        else if (this.playerA.getRoundStat(-1, 6) <= this.playerB.getRoundStat(-1, 6)) {
            this.winner = this.playerA;
            final String winMessage = String.valueOf(this.playerA.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;

            if (BoxingGame.getInstance().session.isSupported()) {
                ++BoxingGame.getInstance().settings.pointsWins;
            }
        }
        else {
            this.winner = this.playerB;
            final String winMessage = String.valueOf(this.playerB.getModelName()) + BoxingGame.getInstance()
                .getString(132);

            BoxingGame.getInstance().splitText(winMessage);
            this.activeFighter = null;
        }
    }

    /**
     * Mini-game screen: fills the whole screen in the current colour, then draws the cursor, the
     * target at the centre and, once counting, the digit frame countdownIndex - 1 of sequence 39.
     */
    private void drawFinishScreen(final Graphics g) {
        g.fillRect(0, 0, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());

        BoxingGame.spriteCache.draw(g, 41, 0, this.cursorX >> 8, this.cursorY >> 8);

        BoxingGame.spriteCache.draw(g, 42, 0, BoxingGame.getInstance().getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);

        if (this.countdownIndex > 0) {
            BoxingGame.spriteCache.draw(g, 39, this.countdownIndex - 1, BoxingGame.getInstance().getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 1);
        }
    }

    /**
     * Draws the HUD. The header of sequence 23, the bottom strip, names and round number are
     * redrawn only on a full repaint or the first frame; the bars and clock are drawn every call.
     * The clip is saved first and put back last because drawTimer narrows it.
     */
    private void drawHud(final Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        if (this.repaintNeeded || BoxingGame.firstFrame) {
            BoxingGame.spriteCache.draw(g, 23, 0, 0, 0);
            g.setColor(0);
            g.fillRect(0, BoxingGame.getInstance().getHeight() - this.bottomMargin, BoxingGame.getInstance().getWidth(), this.bottomMargin);
            this.drawNames(g);
            this.drawLevel(g);
        }

        this.drawPlayerAEnergy(g);
        this.drawPlayerAStamina(g);
        this.drawPlayerBEnergy(g);
        this.drawPlayerBStamina(g);
        this.drawTimer(g);

        // Cleared only after drawTimer has read it, so the clock redraws in the same pass.
        this.repaintNeeded = false;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * playerA's name at the left edge and playerB's at x = 180, both at y = 14.
     */
    private void drawNames(final Graphics g) {
        final int offset = 2;
        final int leftX = offset;
        final int titleY = 14;
        final int rightX = BoxingGame.getInstance().getWidth() - offset;

        if (this.playerA != null) {
            BoxingGame.getInstance().bitmapFont.drawText(g, this.playerA.getName(), leftX, titleY, 20);
        }

        if (this.playerB != null) {
            BoxingGame.getInstance().bitmapFont.drawText(g, this.playerB.getName(), 180, titleY, 24);
        }
    }

    /**
     * Three segments over 92 px: current value, recent value, then black for the rest. Example:
     * excess 30 of a base of 60 gives 30 * 92 / 60 = 46 px. getBaseHealthExcess must not return 0 here.
     */
    private void drawPlayerAEnergy(final Graphics g) {
        final int xPos = 0;
        final int yPos = 7;
        final int width = 92;
        final int height = 4;
        final int color1 = 2772479;
        final int color2 = 1452165;
        final int color3 = 0;

        final int energy = this.playerA.getHealthExcess();
        final int recentEnergy = this.playerA.getHealthCapExcess();
        final int maxEnergy = this.playerA.getBaseHealthExcess();

        // Negative health is drawn as an empty bar.
        final int currentFill = (energy >= 0) ? energy : 0;
        final int currentWidth = currentFill * width / maxEnergy;

        g.setColor(color1);
        g.fillRect(xPos, yPos, currentWidth, height);

        // Drawn right to left in three fills; a full bar skips the other two.
        if (currentWidth < width) {
            final int lastWidth = recentEnergy * width / maxEnergy;

            g.setColor(color2);
            g.fillRect(xPos + currentWidth, yPos, lastWidth - currentWidth, height);

            if (lastWidth < width) {
                g.setColor(color3);
                g.fillRect(xPos + lastWidth, yPos, width - lastWidth, height);
            }
        }
    }

    /**
     * playerA's stamina bar at y = 33, 92 px wide: current energy, energy limit, then black; it
     * blinks while a cooldown is active.
     */
    private void drawPlayerAStamina(final Graphics g) {
        final int xPos = 0;
        final int yPos = 33;
        final int height = 4;
        final int width = 92;
        final int color1 = 16773824;
        final int fillColor = 16305701;
        final int recentColor = 8810012;
        final int color3 = 0;

        final int currentVelocity = this.playerA.getEnergy();
        final int lastVelocity = this.playerA.getEnergyLimit();
        final int maxVelocity = this.playerA.getFullEnergy();

        final int currentFill = (currentVelocity >= 0) ? currentVelocity : 0;
        // Example: energy 50 of a full 100 gives 50 * 92 / 100 = 46 px.
        final int currentWidth = currentFill * width / maxVelocity;

        // With a cooldown the bar blinks: stateTime % 200 above 100 picks the light colour, so it
        // changes every 100 ms.
        if (this.playerA.hasCooldownNow() && super.stateTime % 200L > 100L) {
            g.setColor(color1);
        }
        else {
            g.setColor(fillColor);
        }

        g.fillRect(xPos, yPos, currentWidth, height);

        if (currentWidth < width) {
            final int lastWidth = lastVelocity * width / maxVelocity;

            g.setColor(recentColor);
            g.fillRect(xPos + currentWidth, yPos, lastWidth - currentWidth, height);

            if (lastWidth < width) {
                g.setColor(color3);
                g.fillRect(xPos + lastWidth, yPos, width - lastWidth, height);
            }
        }
    }

    /**
     * playerB's health bar, mirrored at the right edge and 93 px wide: each fill ends at the
     * screen's right side.
     */
    private void drawPlayerBEnergy(final Graphics g) {
        final int xPos = 0;
        final int yPos = 7;
        final int width = 93;
        final int height = 4;
        final int color1 = 16651264;
        final int color2 = 9246477;
        final int color3 = 0;

        final int energy = this.playerB.getHealthExcess();
        final int recentEnergy = this.playerB.getHealthCapExcess();
        final int maxEnergy = this.playerB.getBaseHealthExcess();

        final int currentFill = (energy >= 0) ? energy : 0;
        final int currentWidth = currentFill * width / maxEnergy;

        g.setColor(color1);
        // Example: screen 240 wide and currentWidth 40 fill x 200..239.
        g.fillRect(BoxingGame.getInstance().getWidth() - xPos - currentWidth, yPos, currentWidth, height);

        if (currentWidth < width) {
            final int lastWidth = recentEnergy * width / maxEnergy;

            g.setColor(color2);
            // The recent segment sits to the left of the current fill, from width - lastWidth to
            // width - currentWidth.
            g.fillRect(BoxingGame.getInstance().getWidth() - xPos - lastWidth, yPos, lastWidth - currentWidth, height);

            if (lastWidth < width) {
                g.setColor(color3);
                g.fillRect(BoxingGame.getInstance().getWidth() - xPos - width, yPos, width - lastWidth, height);
            }
        }
    }

    /**
     * playerB's stamina bar, mirrored at the right edge like its health bar, with the same blink
     * as playerA's.
     */
    private void drawPlayerBStamina(final Graphics g) {
        final int xPos = 0;
        final int yPos = 33;
        final int height = 4;
        final int width = 93;
        final int color1 = 16773824;
        final int fillColor = 16305701;
        final int recentColor = 8810012;
        final int color3 = 0;

        final int currentVelocity = this.playerB.getEnergy();
        final int lastVelocity = this.playerB.getEnergyLimit();
        final int maxVelocity = this.playerB.getFullEnergy();

        final int currentFill = (currentVelocity >= 0) ? currentVelocity : 0;
        final int currentWidth = currentFill * width / maxVelocity;

        if (this.playerB.hasCooldownNow() && super.stateTime % 200L > 100L) {
            g.setColor(color1);
        }
        else {
            g.setColor(fillColor);
        }

        g.fillRect(BoxingGame.getInstance().getWidth() - xPos - currentWidth, yPos, currentWidth, height);

        if (currentWidth < width) {
            final int lastWidth = lastVelocity * width / maxVelocity;

            g.setColor(recentColor);
            g.fillRect(BoxingGame.getInstance().getWidth() - xPos - lastWidth, yPos, lastWidth - currentWidth, height);

            if (lastWidth < width) {
                g.setColor(color3);
                g.fillRect(BoxingGame.getInstance().getWidth() - xPos - width, yPos, width - lastWidth, height);
            }
        }
    }

    /**
     * Redraws the clock inside a 30 by 19 box at (98, 17), first covering it with the header
     * sprite so old digits vanish.
     */
    private void drawTimer(final Graphics g) {
        ++this.frameCounter;

        if (this.frameCounter > 3 || this.repaintNeeded || BoxingGame.firstFrame) {
            this.frameCounter = 0;
            final int xPos_clip = 98;
            final int yPos_clip = 17;
            final int width_clip = 30;
            final int height_clip = 19;

            g.setClip(xPos_clip, yPos_clip, width_clip, height_clip);
            BoxingGame.spriteCache.draw(g, 23, 0, 0, 0);

            final long seconds = this.timeLeft / 1000L;
            final long remainder = this.timeLeft % 1000L;
            // Round time runs three times faster on the display: 60000 ms left shows 180 seconds,
            // and 45500 ms gives 135 + 500 * 180 / 60000 = 136.
            final long displaySeconds = seconds * 180L / 60L + remainder * 180L / 60000L;

            final String timeStr = BoxingGame.formatTime(displaySeconds * 1000L);
            BoxingGame.getInstance().bitmapFont.drawText(g, timeStr, 98, 17, 0);
        }
    }

    /**
     * roundIndex is 0-based, so the first round shows 1.
     */
    private void drawLevel(final Graphics g) {
        BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(this.roundIndex + 1), 130, 13, 17);
    }

    /**
     * Six stat rows 16 px apart from y = 123, with wins and losses capped at 9999 so they fit the
     * column. The totals below list playerB's hits landed, roundsWon, and rounds played (roundIndex
     * + 1) minus roundsWon.
     */
    private void drawStats(final Graphics g) {
        BoxingGame.spriteCache.draw(g, 14, 0, 0, 0);

        final int offset = 16;
        final int[] indices = { 59, 60, 61, 62, 63, 64 };

        final int labelWidth = 169;
        final int labelHeight = 75;

        // Columns from the right edge: with width 240, colA is 214, colB 204, colC 176 and colD
        // 148.
        final int colA = BoxingGame.getInstance().getWidth() - 11 - 10 - 5;
        final int colB = BoxingGame.getInstance().getWidth() - 21 - 10 - 5;
        final int colC = colB - 28;
        final int colD = colC - 28;

        final int headerY = 107;
        g.setColor(0xFFFFFF);
        BoxingGame.getInstance().drawText(g, 45, BoxingGame.getInstance().bitmapFont, colD, headerY, 17);
        BoxingGame.getInstance().drawText(g, 46, BoxingGame.getInstance().bitmapFont, colC, headerY, 17);
        BoxingGame.getInstance().drawText(g, 44, BoxingGame.getInstance().bitmapFont, colB, headerY, 17);

        final int spacing = 15;
        final int startY = 123;
        final int maxWinsLosses = 9999;

        for (int i = 0; i < 6; ++i) {
            g.setColor(0xFFFFFF);
            final int yPos = 123 + i * 16;
            BoxingGame.getInstance().drawText(g, indices[i], BoxingGame.getInstance().bitmapFont, 15, yPos, 20);

            int wins = this.playerA.getRoundStat(i, 0);
            if (wins > maxWinsLosses) {
                wins = maxWinsLosses;
            }
            BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(wins), colD, yPos, 17);

            int losses = this.playerA.getRoundStat(i, 1);
            if (losses > maxWinsLosses) {
                losses = maxWinsLosses;
            }
            BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(losses), colC, yPos, 17);

            // The fifth stat of each row is shown as a percentage.
            final String text = String.valueOf(this.playerA.getRoundStat(i, 4)) + "%";
            BoxingGame.getInstance().bitmapFont.drawText(g, text, colB, yPos, 17);
        }

        int yPos2 = 235;
        BoxingGame.getInstance().drawText(g, 50, BoxingGame.getInstance().bitmapFont, 15, yPos2, 20);
        BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(this.playerB.getKnockdowns()), colA, yPos2, 24);

        yPos2 += 16;
        BoxingGame.getInstance().drawText(g, 51, BoxingGame.getInstance().bitmapFont, 15, yPos2, 20);
        BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(this.roundsWon), colA, yPos2, 24);

        yPos2 += 16;
        BoxingGame.getInstance().drawText(g, 52, BoxingGame.getInstance().bitmapFont, 15, yPos2, 20);
        BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(this.roundIndex + 1 - this.roundsWon), colA, yPos2, 24);

        // Story mode also shows the saved career wins and losses at y = 283.
        if (BoxingGame.getInstance().session.isSupported()) {
            final int coinsLabelY = 283;
            final int offset2 = 37;
            final int coinsColX = 109;
            final int winsLabelX = 16;
            final int winsX = 58;
            final int lossesLabelX = 88;
            final int killsColX = 130;

            BoxingGame.getInstance().drawText(g, 53, BoxingGame.getInstance().bitmapFont, winsLabelX, 283, 24);
            BoxingGame.getInstance().drawText(g, 54, BoxingGame.getInstance().bitmapFont, lossesLabelX, 283, 24);
            BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(BoxingGame.getInstance().settings.wins), winsX, 283, 20);
            BoxingGame.getInstance().bitmapFont.drawText(g, Integer.toString(BoxingGame.getInstance().settings.losses), killsColX, 283, 20);
        }
    }

    /**
     * Draws the message box for textId, but not over an open info panel.
     */
    private void drawMessage(final Graphics g, final int textId) {
        if (!BoxingGame.getInstance().infoPanel.isActive()) {
            BoxingGame.getInstance().drawChoiceBox(g, '\0', 128, textId, (String[]) null, -1, -1);
        }
    }

    /**
     * Camera position from the fighter's velocity vector. Taking mulFixed as a 16.16 product,
     * sideOffset moves at right angles to it and forwardOffset along it, at height eyeY; the camera
     * looks at (cx, py, cz). Example: velocity (65536, 0), sideOffset 327680, forwardOffset 0 gives (fx,
     * eyeY, fy + 5.0).
     */
    private void setFighterCamera(final Combatant fighter, final int sideOffset, final int forwardOffset,
                                  final int eyeY, final int cx, final int py, final int cz) {
        final int fx = fighter.getX();
        final int fy = fighter.getY();

        final int[] velocity = new int[2];
        fighter.getVelocity(velocity);

        final int[] eye = new int[3];
        eye[0] = fx - MathUtils.mulFixed(sideOffset, velocity[1]) + MathUtils.mulFixed(forwardOffset, velocity[0]);
        eye[1] = eyeY;
        eye[2] = fy + MathUtils.mulFixed(sideOffset, velocity[0]) + MathUtils.mulFixed(forwardOffset, velocity[1]);

        this.cameraRig.setPosition(eye[0], eye[1], eye[2], cx, py, cz);
    }

    /**
     * Same eye calculation as setFighterCamera, but tweens to it over duration with delay passed
     * as startTween's second time argument, instead of jumping.
     */
    private void setFighterCameraTimed(final Combatant fighter, final int sideOffset, final int forwardOffset,
                                       final int eyeY, final int cx, final int py,
                                       final int cz, final long duration, final long delay) {
        final int fx = fighter.getX();
        final int fy = fighter.getY();

        final int[] velocity = new int[2];
        fighter.getVelocity(velocity);

        final int[] eye = new int[3];
        eye[0] = fx - MathUtils.mulFixed(sideOffset, velocity[1]) + MathUtils.mulFixed(forwardOffset, velocity[0]);
        eye[1] = eyeY;
        eye[2] = fy + MathUtils.mulFixed(sideOffset, velocity[0]) + MathUtils.mulFixed(forwardOffset, velocity[1]);

        this.cameraRig.startTween(eye[0], eye[1], eye[2], cx, py, cz, duration, delay);
    }

    /**
     * Starts a camera tween from {@code from} (skipped when from[0] is negative) to {@code to}.
     * When {@code pathDuration} is positive the current camera values are stored so that
     * updateCamera can tween back to them afterwards. Marks the camera as busy.
     */
    private void applyCameraPath(final int[] from, final int[] to, final long duration, final long pathDuration) {
        if (from.length != 6 && to.length != 6) {
            return;
        }

        // A negative first value means start from the current camera.
        if (from[0] >= 0) {
            this.cameraRig.setPosition(from[0], from[1], from[2], from[3], from[4], from[5]);
        }

        this.cameraRig.startTween(to[0], to[1], to[2], to[3], to[4], to[5], duration, duration);

        if (pathDuration > 0L) {
            this.cameraRig.getValues(this.cameraParams);
            this.pendingCameraTime = pathDuration;
        }

        this.cameraBusy = true;
    }

    /**
     * Restarts the whole match from the intro: clears winner, round counters, clock, marker, shake
     * and intro state, then enters state 2.
     */
    private void resetRound() {
        this.playerA.resetRound();
        this.playerB.resetRound();
        this.winner = null;
        this.roundIndex = 0;
        this.timeLeft = 0L;
        this.roundsWon = 0;
        this.resultDelay = 0;
        this.marker.setRenderingEnable(false);
        this.markerTimer = -1;
        this.activeFighter = null;
        this.subState = 0;
        this.subStateTime = 0L;
        // 65536 is 1.0 in 16.16; state 2 replaces it when it runs.
        this.scale = 65536;
        this.shakeTime = 0;
        // -1 keeps previousState checks in render from matching any real state on the first frame.
        super.previousState = -1;
        this.chargingMove = false;
        this.chargeTime = 0L;
        this.enterState(2);
    }

    /**
     * Puts both fighters 4.0 units from the centre facing each other, shows their groups and snaps
     * the camera to them.
     */
    private void resetFighters() {
        this.playerA.setPosition(-262144, 0);
        this.playerA.setFacing(5898240);
        final Node groupA = this.playerA.detachModelGroup();
        if (groupA != null) {
            groupA.setRenderingEnable(true);
        }

        this.playerB.setPosition(262144, 0);
        this.playerB.setFacing(-5898240);
        final Node groupB = this.playerB.detachModelGroup();
        if (groupB != null) {
            groupB.setRenderingEnable(true);
        }

        // true is passed here, while updateFighting passes false.
        BoxingGame.updateCamera(true, this.playerA, this.playerB, this.cameraRig);
    }
}
