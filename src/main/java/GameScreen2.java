/*
 * Runs the career menus for the player's boxer: appearance editor (scene 0), stat allocation (1
 * and 7), name entry (15), summary menu (2), punch statistics (4), ranking list (14), choice
 * dialogs (9, 13, 27, 31) and opponent selection with a 3D preview (23). init loads assets in
 * stages, builds the opponents and picks a first scene. handleKeys either calls changeScene
 * directly or sets nextScene and starts a fade, which update completes by entering nextScene.
 * update advances timers, camera and animations, and render draws by currentState. allocated and
 * pointPool pass between handleHold, adjustAllocation, render and handleKeys, while allUnits,
 * selectedUnits and unitOrder flow from buildOpponents through selectUnits to equipUnit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

/**
 * Scenes are integers held in the inherited currentState. changeScene is where this class assigns
 * it, and render, update and handleKeys all branch on it. Scenes 12 and 16 are never stored:
 * changeScene turns them into a save plus fade, or a game-level scene switch, and returns early.
 */
public final class GameScreen2 extends GameThread {

    private int[] stringIds = new int[]{
            37,
            38,
            39,
            40,
            41,
            42,
    };
    /**
     * The three cursor positions past the 27 letters of nameChars on the name screen. 26 is the
     * space character itself, 27 is the clear label and 28 is the delete label. handleKeys and
     * render compare nameCursor against the literal values 26, 27 and 28, not against these
     * fields.
     */
    private final byte spaceIndex;
    private final byte clearIndex;
    private final byte deleteIndex;

    private final byte slotFirst = 0;
    private final byte slotSecond = 1;
    private final byte slotThird = 2;
    private final byte slotFourth = 3;
    private final byte slotFifth = 4;

    private final byte slotSixth = 5;

    private final int panelTop = 150;
    private final byte rowCount = 3;
    private final byte panelWidth = 120;
    private final byte cellSize = 9;
    private final byte rowHeight = 15;
    private final byte rowGap = 14;
    /**
     * Text ids for the five stat labels, in the order power, stamina, health, defense, speed. The
     * scene 1/7 table and drawSummary pair entry k with values[k], which they fill in that same
     * order, and the same order indexes allocated.
     */
    private final short[] statLabelIds = new short[5];
    /**
     * Text ids for the six rows of the scene 4 punch table. Row k is paired with
     * settings.counters[k] through getStat, so this array and the counters rows must keep the same
     * length and order.
     */
    private final short[] punchLabelIds = new short[6];
    /**
     * Six values handed to cameraRig in one call: the first three are the position and the last
     * three the look-at point, matching the argument order changeScene uses for cameraPosTable and
     * cameraLookAtTable. Scene 1 tweens to it and scene 7 jumps to it.
     */
    private final int[] allocationCameraView = new int[6];
    // Fixed-point camera positions, one row per menu entry
    private final int[][] cameraPosTable = new int[5][3];

    /**
     * Created in init and handed to cameraRig, which moves it. reset sets it to null, and
     * renderStage and the scene 23 branch of render dereference it without a check, so they depend
     * on loaded being false from then on.
     */
    private Camera camera;
    /**
     * The player's 3D combatant, taken from the game's player A in init. applyAppearance rebuilds
     * it whenever a colour choice changes, and scenes 0, 1, 2, 7 and 15 toggle its visibility.
     */
    private Combatant playerFighter;
    private int toggleIndex;

    /**
     * Moves the shared camera. setPosition jumps at once, startTween animates with the two 250L
     * durations, and setAngle(0) is called when leaving scene 23. update only advances it in
     * scenes 0, 1, 2 and 7.
     */
    private CameraRig cameraRig = new CameraRig();

    /**
     * The stat row (0..4) being edited in scenes 1 and 7. handleHold clamps it to that range;
     * render uses it for the highlight bar's y and to pick animator 2*slot (minus) or 2*slot+1
     * (plus).
     */
    private byte selectedSlot;

    /**
     * Unspent allocation points. changeScene sets it to 135 for a new career (scene 1) and to 10
     * after a won fight (scene 7), and resetGame sets 135. Adding points through adjustAllocation
     * never leaves it below zero, and removing points returns them to it.
     */
    public static short pointPool;

    /**
     * Set together with pointPool to its starting amount (135 or 10) and passed on by handleHold
     * to adjustAllocation as the limit argument.
     */
    private short maxPoints;
    /**
     * Upper bound on any one entry of allocated: 30 in scene 1 and 100 in scene 7. In scene 7
     * adjustAllocation lowers it further to 100 minus the stat's saved value, so saved plus
     * allocated stays at most 100.
     */
    private short pointCap;
    /**
     * Points added to each stat in this allocation pass, indexed like statLabelIds. Scene 7
     * commits them with settings.addStats, and the scene 13 confirm passes them to
     * settings.startCareer; both paths and changeScene(1) and resetGame zero it again.
     */
    private short[] allocated = null;
    {
        allocated = new short[5];
    }
    /**
     * Position on the name keyboard, 0..28. 0..26 index nameChars in a 3 by 9 grid (cell = row * 9
     * + col), and 27 and 28 are the clear and delete labels below it. changeScene(15) sets it back
     * to 0.
     */
    private byte nameCursor;

    {
        statLabelIds[0] = 22;
        statLabelIds[1] = 23;
        statLabelIds[2] = 24;
        statLabelIds[3] = 25;
        statLabelIds[4] = 26;
        punchLabelIds[0] = 59;
        punchLabelIds[1] = 60;
        punchLabelIds[2] = 61;
        punchLabelIds[3] = 62;
        punchLabelIds[4] = 63;
        punchLabelIds[5] = 64;
    }

    private final byte buttonCount = 10;
    /**
     * The name typed in scene 15, at most 10 characters. handleKeys trims it before storing it in
     * settings on the scene 13 confirm; resetGame seeds it from the boxer table.
     */
    private String playerName;

    /**
     * Two animators per stat row: index 2k is the minus button and 2k+1 the plus button of row k.
     * They loop idle sequences 16 (even) or 18 (odd) and play press sequences 15 or 17 once from
     * handleHold.
     */
    private final Animator[] minusPlusSprites = new Animator[10];
    private final byte optionIdxA = 4;
    private final byte optionIdxB = 5;
    private final byte optionIdxC = 6;
    /**
     * Packed 0xRRGGBB swatches for appearance row 0, indexed by skinTone (0..5). drawBevel splits
     * each value into red, green and blue bytes to shade the swatch.
     */
    private final int[] skinColors = new int[6];
    /**
     * Packed 0xRRGGBB swatches shared by appearance rows 1 to 3, indexed by glovesColor,
     * shortsColor or bootsColor (each 0..5).
     */
    private final int[] kitColors = new int[6];

    /**
     * Labels for the scene 0 rows: entries 0..3 head the four colour rows and entry 4 is drawn
     * alone at y 203 as the fifth menu row, which has no swatches.
     */
    private final int[] rowLabelIds = new int[]{
            65, 66, 67, 68, 69,};

    {
        skinColors[0] = 11829352;
        skinColors[1] = 9595726;
        skinColors[2] = 7755836;
        skinColors[3] = 11958618;
        skinColors[4] = 14128758;
        skinColors[5] = 13534814;
        kitColors[0] = 3158064;
        kitColors[1] = 1052927;
        kitColors[2] = 65280;
        kitColors[3] = 16743936;
        kitColors[4] = 16711680;
        kitColors[5] = 16777215;
    }

    /**
     * Look-at point for each of the five appearance rows, paired with cameraPosTable row by row.
     * changeScene(0) reads row menuRow, which it has just set to 4.
     */
    private final int[][] cameraLookAtTable = new int[5][3];

    {
        cameraPosTable[0][0] = 98304;
        cameraPosTable[0][1] = 393216;
        cameraPosTable[0][2] = 524288;
        cameraPosTable[1][0] = -262144;
        cameraPosTable[1][1] = 327680;
        cameraPosTable[1][2] = 262144;
        cameraPosTable[2][0] = 327680;
        cameraPosTable[2][1] = 262144;
        cameraPosTable[2][2] = 262144;
        cameraPosTable[3][0] = 393216;
        cameraPosTable[3][1] = 262144;
        cameraPosTable[3][2] = 393216;
        cameraPosTable[4][0] = -393216;
        cameraPosTable[4][1] = 262144;
        cameraPosTable[4][2] = 851968;
        cameraLookAtTable[0][0] = 98304;
        cameraLookAtTable[0][1] = 393216;
        cameraLookAtTable[0][2] = 0;
        cameraLookAtTable[1][0] = 65536;
        cameraLookAtTable[1][1] = 327680;
        cameraLookAtTable[1][2] = 98304;
        cameraLookAtTable[2][0] = 65536;
        cameraLookAtTable[2][1] = 262144;
        cameraLookAtTable[2][2] = -32768;
        cameraLookAtTable[3][0] = 65536;
        cameraLookAtTable[3][1] = 65536;
        cameraLookAtTable[3][2] = -65536;
        cameraLookAtTable[4][0] = 163840;
        cameraLookAtTable[4][1] = 262144;
        cameraLookAtTable[4][2] = 32768;
        // Equal to cameraPosTable[4] followed by cameraLookAtTable[4], so scenes 1 and 7 share
        // scene 0's row 4 view.
        allocationCameraView[0] = -393216;
        allocationCameraView[1] = 262144;
        allocationCameraView[2] = 851968;
        allocationCameraView[3] = 163840;
        allocationCameraView[4] = 262144;
        allocationCameraView[5] = 32768;
    }

    /**
     * Time left before handleHold may change another point. handleHold sets it to 100 after each
     * change, and update subtracts elapsed and floors it at 0, so a held key changes at most one
     * step per 100 units of elapsed time.
     */
    private short actionCooldown;
    /**
     * Counts down from 500 once a hold starts. update stops subtracting once it has gone negative,
     * and handleHold then uses a step of 10 instead of 1 while the same keys stay down. Example:
     * after 500 units of continuous hold, each 100-unit cooldown moves 10 points.
     */
    private short holdTimer;
    /**
     * Key mask seen when the current hold began. handleHold ends the hold once a later mask shares
     * no bits with it.
     */
    private int heldKeys;
    /**
     * True while a plus or minus hold is in progress; handleHold sets and clears it together with
     * heldKeys.
     */
    private boolean keyHeld;
    /**
     * Row on the appearance screen, 0..4. Rows 0 to 3 select skin, gloves, shorts and boots, and
     * row 4 is the last row; render draws the selector bar with frame 0 only on row 4.
     */
    private int menuRow;

    /**
     * Index 0..5 into kitColors for the gloves. It is static and public, so its value outlives
     * this screen and is readable elsewhere.
     */
    public static int glovesColor;
    /**
     * Index 0..5 into skinColors. handleKeys cycles it on row 0 and the scene 15 back action
     * restores it from settings.
     */
    private int skinTone;
    /**
     * Index 0..5 into kitColors for the shorts, static and public like glovesColor.
     */
    public static int shortsColor;
    private int bootsColor;

    /**
     * The 27 characters of the name keyboard: A to Z at 0..25 and a space at 26, filling the 3 by
     * 9 grid that render and handleKeys use.
     */
    private static char[] nameChars = new char[27];

    /**
     * Entries 0..getLastIndex()-1 of the boxer table, filled in init. buildOpponents picks
     * opponents from it by index, depending on the career mode.
     */
    private SpriteRecord[] boxerRecords;
    /**
     * Animation group index for each entry of boxerRecords, looked up by the record's name in
     * init, with a fixed fallback name when the lookup returns -1.
     */
    private int[] boxerGroupIds;
    /**
     * The boxer table's last entry, used as the player's own record. settings.exportTo rewrites it
     * from saved settings in init, on entering scene 2, in equipUnit and in the amateur branch of
     * buildOpponents.
     */
    private SpriteRecord playerRecord;
    /**
     * Scene that update enters once the game's fade reports done. handleKeys and changeScene set
     * it just before calling fadeToColor.
     */
    private int nextScene;
    /**
     * First argument for the game-level changeScene made when scene 16 is entered. It is 1 when
     * the summary starts a fight and 0 when scene 12 leaves the career.
     */
    private int exitSceneId;
    /**
     * Second argument for that game-level switch. It is -1 for a fight and 7 for a career exit,
     * and scene 16 resets it to -1 after passing it on.
     */
    private int exitSceneState;
    /**
     * Four text ids shown as the summary menu, which handleKeys also dispatches on. Entry 0
     * changes between 117 (pick opponent), 112 (start the picked fight) and 118 (allocate after a
     * fight); entries 1 to 3 are fixed by init. It is static, so it survives a new instance.
     */
    private static int[] mainMenuIds = new int[4];
    /**
     * Selected row of the summary menu (0..3). It wraps at both ends and changeScene(2) resets it
     * to 0.
     */
    private int menuCursor;
    /**
     * Index into selectedUnits on scene 23. It wraps with left and right, is reset to 0 when scene
     * 23 opens, and equipUnit reads it when no stored pick exists.
     */
    private int unitIndex;
    /**
     * Opponent model built for the scene 23 preview. It is set to null whenever the choice moves,
     * so update builds a new one after buildDelay frames.
     */
    private Combatant previewFighter;
    /**
     * Frame countdown shared by two deferred builds: the scene 0 appearance rebuild (5 frames) and
     * the scene 23 preview build (10 frames after a move, 0 on entry). update decrements it once
     * per frame while it is 1 or more.
     */
    private int buildDelay;
    /**
     * Set by a colour change on scene 0; update calls applyAppearance and clears it once
     * buildDelay has run out.
     */
    private boolean appearancePending;
    /**
     * For each entry of selectedUnits, its index in allUnits. scene 23 stores it as
     * settings.pickedOpponent and passes it to settings.getFlag.
     */
    private int[] unitOrder;
    /**
     * The opponents offered on scene 23, chosen by selectUnits from allUnits according to the
     * career mode and rank.
     */
    private RenderPass[] selectedUnits;
    /**
     * Every opponent for the current mode, built by buildOpponents. The ranking list and
     * selectUnits read it, and equipUnit indexes it by the stored pick.
     */
    private RenderPass[] allUnits;

    static {
        // Fills slots 0..25 with the letters A to Z; slot 26 is set to a space below.
        for (int n = 0; n < 26; n++)
            nameChars[n] = (char) ('A' + n);

        nameChars[26] = ' ';
    }

    /**
     * Sets the name-keyboard cursor constants, clears the five allocations and creates one
     * animator per minus or plus button from the shared sprite cache. The animators get their
     * sequences later, in init.
     */
    public GameScreen2() {
        spaceIndex = 26;
        clearIndex = 27;
        deleteIndex = 28;
        playerName = "";
        for (int i = 0; i < 5; i++) {
            allocated[i] = 0;
        }
        for (int n = 0; n < minusPlusSprites.length; n++)
            minusPlusSprites[n] = BoxingGame.spriteCache.createAnimator();
    }

    /**
     * Loads in stages, raising loadProgress for progress and repainting between them. Once isStopping()
     * reports true, later stages are skipped and only running is set.
     */
    public void init() {

        loadProgress = 1;
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 2);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 4);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 5);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 7);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 1);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 8);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 9);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 10);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 11);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 12);
        BoxingGame.spriteCache.loadImages(BoxingGame.resources, 14);

        loadProgress = 5;
        if (!BoxingGame.getInstance().isStopping()) {

            loadProgress = 10;
            BoxingGame.spriteCache.loadImages(BoxingGame.resources, 16);
            BoxingGame.spriteCache.loadImages(BoxingGame.resources, 18);
            BoxingGame.spriteCache.loadImages(BoxingGame.resources, 15);
            BoxingGame.spriteCache.loadImages(BoxingGame.resources, 17);

            loadProgress = 15;
            if (!BoxingGame.getInstance().isStopping()) {

                camera = new Camera();
                cameraRig.setCamera(camera);

                // playerRecord is the player's own record: exportTo copies the saved settings into
                // it before the fighter is set up from it.
                playerRecord = BoxingGame.boxerTable.getLastEntry();
                BoxingGame.getInstance().settings.exportTo(playerRecord);

                loadProgress = 20;
                if (!BoxingGame.getInstance().isStopping()) {
                    BoxingGame.getInstance().repaint();

                    // Slot 10 is the same value applyAppearance passes, so later appearance
                    // rebuilds replace this setup.
                    int slot = 10;
                    playerFighter = BoxingGame.getPlayerA();
                    playerFighter.setHud(this);
                    playerFighter.resetState();
                    playerFighter.applyFighterSetup(slot, playerRecord);
                    BoxingGame.getPlayerB().resetState();

                    loadProgress = 30;
                    playerFighter.attachModelGroup();
                    playerFighter.setState(1);

                    loadProgress = 55;
                    BoxingGame.getInstance().loadSounds();

                    if (!BoxingGame.getInstance().isStopping()) {
                        BoxingGame.getInstance().repaint();
                        BoxingGame.getInstance().loadEffects();

                        // One record and one animation group per table entry below getLastIndex().
                        // A name with no animation group falls back to the group found for a fixed
                        // name.
                        short recordCount = BoxingGame.boxerTable.getLastIndex();
                        boxerRecords = new SpriteRecord[recordCount];
                        boxerGroupIds = new int[recordCount];

                        for (int k = 0; k < recordCount; k++) {
                            boxerRecords[k] = BoxingGame.boxerTable.getEntry(k);

                            int foundIndex = BoxingGame.animationLoader.findIndex(boxerRecords[k].getName());

                            if (foundIndex != -1) {
                                boxerGroupIds[k] = foundIndex;
                            } else {
                                boxerGroupIds[k] = BoxingGame.animationLoader.findIndex("\u804c\u4e1a");
                            }
                        }

                        loadProgress = 65;
                        if (!BoxingGame.getInstance().isStopping()) {
                            BoxingGame.getInstance().repaint();
                            // buildOpponents needs boxerRecords, boxerGroupIds, playerFighter and
                            // playerRecord, all set above, so it cannot move earlier in this
                            // sequence.
                            buildOpponents();

                            loadProgress = 66;
                            // A pro rank past the end of the list is pulled back to one past the
                            // last opponent. Example: 15 pro units and a stored rank of 20 give
                            // rank 16.
                            if (BoxingGame.getInstance().settings.pro &&
                                    BoxingGame.getInstance().settings.rank > allUnits.length) {
                                BoxingGame.getInstance().settings.rank =
                                        allUnits.length + 1;
                            }

                            loadProgress = 67;
                            if (!BoxingGame.getInstance().isStopping()) {
                                // 117 opens opponent selection. A stored pick whose fight has not
                                // finished makes the first menu entry 112 (start that fight), and
                                // one whose fight has finished makes it 118 (allocation after the
                                // fight).
                                int initialScene = 117;

                                if (BoxingGame.getInstance().settings.opponentPicked
                                        && !BoxingGame.getInstance().settings.fightFinished) {
                                    initialScene = 112;
                                } else if (BoxingGame.getInstance().settings.opponentPicked
                                        && BoxingGame.getInstance().settings.fightFinished) {
                                    initialScene = 118;
                                }

                                loadProgress = 68;
                                // Any entry other than 117 needs the stored opponent, so the
                                // session is rebuilt from pickedOpponent.
                                if (initialScene != 117) {
                                    equipUnit();
                                }

                                loadProgress = 69;
                                // The summary's four entries; the handleKeys switch for scene 2
                                // dispatches on these ids, not on the row number.
                                mainMenuIds[0] = initialScene;
                                mainMenuIds[1] = 113;
                                mainMenuIds[2] = 115;
                                mainMenuIds[3] = 114;

                                loadProgress = 70;
                                if (!BoxingGame.getInstance().isStopping()) {
                                    BoxingGame.getInstance().repaint();

                                    int animCount = 10;
                                    // Starts every button animator on its idle loop: 16 for the
                                    // minus buttons at even indexes and 18 for the plus buttons at
                                    // odd ones.
                                    for (int k = 0; k < animCount; ) {
                                        if ((k & 1) == 0) {
                                            Animator.play(minusPlusSprites[k], 16, true, true);
                                        } else {
                                            Animator.play(minusPlusSprites[k], 18, true, true);
                                        }
                                        k++;
                                    }

                                    loadProgress = 80;
                                    // Marks the career as in progress and saves it before the
                                    // first scene opens.
                                    BoxingGame.getInstance().settings.inCareer = true;
                                    BoxingGame.getInstance().settings.save();

                                    loadProgress = 90;
                                    if (!BoxingGame.getInstance().isStopping()) {
                                        BoxingGame.getInstance().repaint();

                                        // When the stored scene is already 7, the scene is left as
                                        // it is. Otherwise a saved game opens the summary and a
                                        // new one starts at the name entry.
                                        if (currentState != 7) {
                                            if (BoxingGame.getInstance().settings.hasCareer) {
                                                changeScene(2);
                                            } else {
                                                resetGame();
                                            }
                                        }

                                        loadProgress = 100;
                                        BoxingGame.getInstance().repaint();
                                        // update and render only run while loaded is true.
                                        running = true;
                                        loaded = true;
                                        dirty = false;
                                        BoxingGame.collectGarbage(false);
                                    } else {
                                        running = true;
                                    }
                                } else {
                                    running = true;
                                }
                            } else {
                                running = true;
                            }
                        } else {
                            running = true;
                        }
                    } else {
                        running = true;
                    }
                } else {
                    running = true;
                }
            } else {
                running = true;
            }
        } else {
            running = true;
        }
    }

    /**
     * Left empty: everything this screen needs is prepared in init.
     */
    public void onReady() {
    }

    /**
     * Scene changes requested from outside go through changeScene, so they get the same per-scene
     * setup as internal ones.
     */
    public void enterState(int state) {
        changeScene(state);
    }

    /**
     * Drops the 3D references so they can be collected. loaded false stops update and render.
     */
    public void reset() {
        loaded = false;
        playerFighter = null;
        camera = null;
        previewFighter = null;
        BoxingGame.collectGarbage(false);
        dirty = true;
    }

    /**
     * Does nothing while loaded is false. Any exception ends the frame's update without notice.
     */
    public void update(long elapsed) {
        if (!loaded)
            return;
        try {
            // Stops counting once negative, so a negative value marks that the hold delay has
            // passed; handleHold then steps by 10.
            if (holdTimer >= 0) {
                holdTimer= (short) (holdTimer - elapsed);
            }

            // Cooldown counts down on every frame; flooring at 0 keeps handleHold's "<= 0" test
            // true until it is next set.
            actionCooldown = (short) (actionCooldown - elapsed);

            if (actionCooldown < 0) {
                actionCooldown = 0;
            }

            // Completes a fade-based transition: handleKeys or changeScene has set nextScene and
            // started fadeToColor, and the new scene is entered once the fade is done.
            if (BoxingGame.getInstance().isFadeDone()) {
                changeScene(nextScene);
                BoxingGame.getInstance().updateFade();
            }

            BoxingGame.spriteCache.update(elapsed);

            // The camera rig and player fighter only advance in the scenes that show the 3D
            // fighter through renderStage; scene 23 renders its preview fighter without advancing
            // it here.
            if ((currentState == 0 ||
                    currentState == 1 ||
                    currentState == 2 ||
                    currentState == 7)
                    && playerFighter != null) {
                cameraRig.update(elapsed);
                playerFighter.update(elapsed);
            }

            // Runs the appearance rebuild deferred by handleKeys. Example: buildDelay 5 counts
            // down over five frames, and the sixth frame rebuilds; a new change in between resets
            // it to 5.
            if (appearancePending && currentState == 0) {
                if (buildDelay < 1) {
                    applyAppearance();
                    appearancePending = false;
                } else {
                    buildDelay--;
                }
            }

            // While no info panel shows on the allocation screens, finished sprites restart
            // their idle loop: 16 for even sprites and 18 for odd ones.
            if (!BoxingGame.getInstance().infoPanel.isActive() &&
                    (currentState == 1 || currentState == 7)) {
                // Each button animator advances by elapsed every frame, including ones just
                // restarted on their idle loop.
                for (int i = 0; i < minusPlusSprites.length; ) {
                    if (!Animator.isRunning(minusPlusSprites[i])) {
                        if ((i & 1) == 0) {
                            Animator.play(minusPlusSprites[i], 16, true, true);
                        } else {
                            Animator.play(minusPlusSprites[i], 18, true, true);
                        }
                    }

                    Animator.advance(minusPlusSprites[i], elapsed);
                    i++;
                }
                // 0 while unspent points can still raise a stat below 100
                int pointsLeft = -1;
                // pointsLeft ends as -1 with an empty pool, 1 when every stat already reaches 100
                // with its allocation, and 0 otherwise. Soft key 2 is shown unless it is 0.
                // Example: pool 4, power 90 with 0 allocated gives 0, so soft key 2 is hidden
                // until points are spent.
                if (pointPool > 0) {
                    if (BoxingGame.getInstance().settings.power + allocated[0] >= 100 && BoxingGame.getInstance().settings.stamina + allocated[1] >= 100 &&
                            BoxingGame.getInstance().settings.health + allocated[2] >= 100 && BoxingGame.getInstance().settings.defense + allocated[3] >= 100 &&
                            BoxingGame.getInstance().settings.speed + allocated[4] >= 100) {
                        pointsLeft = 1;
                    } else {
                        pointsLeft = 0;
                    }
                }
                if (pointsLeft != 0)
                    BoxingGame.getInstance().setSoftKeys(2, 64);
                else
                    BoxingGame.getInstance().setSoftKeys(-1, 64);
            }

            // The scene 23 preview is built here and not in handleKeys, so quick browsing pays for
            // one build after the choice settles. applyOpponent failures are shown through
            // showError and the next frame tries again.
            if (currentState == 23) {
                if (buildDelay < 1) {
                    try {
                        if (unitIndex >= 0 &&
                                previewFighter == null) {
                            previewFighter = selectedUnits[unitIndex].applyOpponent(this);
                            previewFighter.setState(1);
                        }
                    } catch (Exception e) {
                        BoxingGame.getInstance().showError(e.getMessage());
                    }
                } else {
                    buildDelay--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the player fighter through the shared camera into a viewport chosen by scene. The
     * caller draws the 2D background first and any overlay after, so the model lands between them.
     */
    private void renderStage(Graphics graphics) {
        int scene = currentState;
        Graphics3D instance = Graphics3D.getInstance();

        // The summary and the scenes drawn over it (2, 27, 9, 31) use a small portrait box on the
        // left; every other scene uses the full width below a 30-pixel header.
        int viewY = (scene == 2 ||
                scene == 27 ||
                scene == 9 ||
                scene == 31) ? 0 : 30;
        int viewX = 0;
        int viewH = BoxingGame.getInstance().getHeight() - viewY;
        int viewW = BoxingGame.getInstance().getWidth();

        // Example: in scene 2 the viewport is x 20 to 120 and y 0 to 220, giving an aspect of
        // 100/220; elsewhere it is full width from y 30 to the bottom.
        if (scene == 2 || scene == 27 ||
                scene == 9 || scene == 31) {
            viewX = 20;
            viewW = 100;
            viewH = 220;
        }

        instance.bindTarget(graphics);
        // The projection aspect is taken from the viewport, not the screen, so the model is not
        // stretched in the narrow summary box.
        camera.setPerspective(60.0F, (float) viewW / viewH, 2.0F, 35.0F);
        instance.setViewport(0, 0, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());
        // The second setViewport replaces the full-screen one just set, so only the box chosen
        // above is drawn into.
        instance.setViewport(viewX, viewY, viewW, viewH);

        if (playerFighter != null) {
            playerFighter.render(instance, camera);
        }

        instance.releaseTarget();
    }

    /**
     * Draws the scene named by currentState after the same loaded check as update, then adds the
     * choice box for scenes 13, 27 and 31 and the soft keys on top. Exceptions end the frame's
     * drawing without notice.
     */
    public void render(Graphics graphics) {
        try {
            if (!loaded)
                return;
            int scene = currentState;
            BoxingGame game = BoxingGame.getInstance();

            switch (scene) {
                case 0: {
                    // Background, then the 3D fighter, then a foreground image over it, so the
                    // swatch panel stays above the model.
                    BoxingGame.spriteCache.draw(graphics, 9, 0, 0, 0);
                    renderStage(graphics);
                    BoxingGame.spriteCache.draw(graphics, 11, 0, 0, 0);
                    game.drawText(graphics, 126, game.bitmapFont, 14, 7, 20);
                int labelX = 9;
                int labelY = 9;
                int boxSize = 13;
                int rowStep = 26;
                int offsetA = -9;
                int valueX =  game.getWidth() - 80;
                int valueLabelX = valueX - 3;
                int offsetB = -11;
                int selectorWidth = 110;
                // Row r of the appearance table is at y 112 + 26 * r. Example: row 2 is at 164,
                // and its six swatches start at width - 80 and are 13 pixels apart.
                int firstRowY = 112;
                int selectorFrame = menuRow == 4 ? 0 : 1;

                    game.drawBar(graphics, valueLabelX - 35, firstRowY + menuRow * rowStep + offsetB, selectorWidth, selectorFrame);

                    for (int row = 0; row < 4; ++row) {
                        graphics.setColor(16777215);
                        game.drawText(graphics, rowLabelIds[row], game.bitmapFont, valueX - 35, firstRowY + row * rowStep + offsetA, 20);

                        int rowValue = -1;
                        if (row == 0) {
                            rowValue = skinTone;
                        } else if (row == 1) {
                            rowValue = glovesColor;
                        } else if (row == 2) {
                            rowValue = shortsColor;
                        } else if (row == 3) {
                            rowValue = bootsColor;
                        }
                        // The highlight marker only appears in the selected row, on the swatch
                        // whose index equals that row's current choice.
                        if (row != menuRow) {
                            rowValue = -1;
                        }

                        for (int col = 0; col < 6; ++col) {
                            graphics.setColor(0);
                            graphics.drawRect(valueX + col * boxSize, firstRowY + row * rowStep, 10, 10);
                            if (col == rowValue) {
                                BoxingGame.spriteCache.drawAnimator(graphics, 2, valueX + col * boxSize, firstRowY + row * rowStep);
                            }
                            // Row 0 uses skinColors and the other rows use kitColors.
                            if (row == 0) {
                                drawBevel(graphics, valueX + 1 + col * boxSize, firstRowY + row * rowStep + 1, 9, 9, skinColors[col]);
                            } else {
                                drawBevel(graphics, valueX + 1 + col * boxSize, firstRowY + row * rowStep + 1, 9, 9, kitColors[col]);
                            }
                        }
                    }
                    game.drawText(graphics, rowLabelIds[4], game.bitmapFont, valueX - 35, 203, 20);
                    break;
                }
                case 1:
                case 7: {
                    // Scenes 1 and 7 share one layout; only the header text and the values shown
                    // differ.
                    BoxingGame.spriteCache.draw(graphics, 9, 0, 0, 0);
                    renderStage(graphics);
                    BoxingGame.spriteCache.draw(graphics, 12, 0, 0, 0);

                    int headerTextId = -1;
                    if (scene == 1) {
                        headerTextId = 127;
                    } else if (scene == 7) {
                        headerTextId = 55;
                    }
                    if (headerTextId != -1) {
                        game.drawText(graphics, headerTextId, game.bitmapFont, 14, 7, 20);
                    }
                    final int rowHeightPx = BoxingGame.spriteCache.getSequenceHeight(25, 0);
                    int headerY = 110;
                    int rowX = 130;
                    int count = 5;
                    final int halfRow = rowHeightPx >> 1;
                    int valueCol = 100;
                    int unusedA = 9;
                    // The two assignments before this are not read in the lines shown. titleY is
                    // 100 plus half of 9 plus the font height; the pool number is drawn at that
                    // height.
                    int titleY = valueCol + (9 + game.bitmapFont.getHeight() >> 1);
                    graphics.setColor(16777215);
                    game.drawText(graphics, 32, game.bitmapFont, 130, 109, 20);
                    game.drawText(graphics, 33, game.bitmapFont, 160, 109, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(pointPool), 
                                            215 - game.bitmapFont.getCharWidth('a') + 10 - 20, 
                                            titleY, 
                                            10);
                    // Highlight bar for selectedSlot, at y 102 + slot * rowHeightPx + 30, so it
                    // follows the rows drawn below.
                    game.drawBar(graphics, 
                        127, 
                        102 + selectedSlot * rowHeightPx + 20 + 10, 
                        110, 0);
                    int[] values = new int[5];
                    // Scene 1 shows only the points allocated so far, since a new career starts
                    // from zero. Scene 7 shows each saved stat plus its pending allocation.
                    switch (scene) {
                        case 1:
                            values[0] = allocated[0];
                            values[1] = allocated[1];
                            values[2] = allocated[2];
                            values[3] = allocated[3];
                            values[4] = allocated[4];
                            break;
                        case 7:
                            values[0] = BoxingGame.getInstance().settings.power + allocated[0];
                            values[1] = BoxingGame.getInstance().settings.stamina + allocated[1];
                            values[2] = BoxingGame.getInstance().settings.health + allocated[2];
                            values[3] = BoxingGame.getInstance().settings.defense + allocated[3];
                            values[4] = BoxingGame.getInstance().settings.speed + allocated[4];
                            break;

                        default:
                            values[0] = BoxingGame.getInstance().settings.power;
                            values[1] = BoxingGame.getInstance().settings.stamina;
                            values[2] = BoxingGame.getInstance().settings.health;
                            values[3] = BoxingGame.getInstance().settings.defense;
                            values[4] = BoxingGame.getInstance().settings.speed;

                            break;
                    }
                    int iconX1 = 195;
                    int iconX2 = 220;
                    for (int k = 0; k < 5; ++k) {
                        graphics.setColor(16777215);
                        // Row k is centred at 102 + k * rowHeightPx + halfRow + 20. The minus
                        // animator 2k is drawn at x 195 and the plus animator 2k+1 at x 230, 10
                        // pixels below that.
                        int rowY = 102 + k * rowHeightPx + halfRow + 20;
                        game.drawText(graphics, statLabelIds[k], game.bitmapFont, 130, rowY, 6);
                        String text = values[k] + game.getString(47);
                        game.bitmapFont.drawText(graphics, text, 200, rowY, 10);
                        Animator.draw(minusPlusSprites[2 * k], graphics, iconX1, rowY + 10);
                        Animator.draw(minusPlusSprites[2 * k + 1], graphics, 230, rowY + 10);
                    }
                    break;
                }

                case 2:
                case 27:
                case 31:
                    drawSummary(graphics);
                    break;

                case 4: {
                    BoxingGame.spriteCache.draw(graphics, 14, 0, 0, 0);
                    final int headerPad = 15;
                    int unusedWidth = 169;
                    int unusedHeight = 75;
                    // Three right-anchored columns measured from the screen width: landed, thrown
                    // and accuracy percent. The career totals below use rightX.
                    int rightX =  game.getWidth() - 11 - 20;
                    int midX = game.getWidth() -  21 - 20;
                    int col2X = midX - 28 - 10;
                    int col1X = col2X - 28 - 20;
                    int headRowY = 107;
                    game.drawText(graphics, 45, game.bitmapFont, col1X, 107, 17);
                    game.drawText(graphics, 46, game.bitmapFont, col2X, 107, 17);
                    game.drawText(graphics, 44, game.bitmapFont, midX, 107, 17);
                    final int rowHeight = 15;
                    int unusedC = 15;
                    int unusedD = 122;
                    int unusedE = 9999;
                    for (int row = 0; row < 6; ++row) {
                        int rowY = 122 + row * 15;
                        graphics.setColor(16777215);
                        game.drawText(graphics, punchLabelIds[row], game.bitmapFont, 15, rowY, 20);
                        int value;
                        // getStat column 0 gives landed and column 1 thrown; both are capped at
                        // 9999 for display, while the percentage from column 4 is drawn uncapped.
                        if ((value = getStat(row, 0)) > 9999) {
                            value = 9999;
                        }
                        game.bitmapFont.drawText(graphics, Integer.toString(value), col1X, rowY, 17);
                        int value2;
                        if ((value2 = getStat(row, 1)) > 9999) {
                            value2 = 9999;
                        }
                        game.bitmapFont.drawText(graphics, Integer.toString(value2), col2X, rowY, 17);
                        String text = getStat(row, 4) + "%";
                        game.bitmapFont.drawText(graphics, text, midX, rowY, 17);
                    }
                    int infoY = 212;
                    final int infoRowHeight = 15;
                    BoxingGame.getInstance().drawText(graphics, 84, BoxingGame.getInstance().bitmapFont, 15, infoY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(game.settings.koWins), rightX, infoY, 24);
                    infoY += 15;
                    game.drawText(graphics, 85, game.bitmapFont, 15, infoY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(game.settings.pointsWins), rightX, infoY, 24);
                    infoY += 15;
                    game.drawText(graphics, 86, game.bitmapFont, 15, infoY, 20);
                    // Locale 2 puts the currency text after the amount and every other locale puts
                    // it before.
                    game.bitmapFont.drawText(graphics,
                            game.settings.localeIndex == 2 ? new StringBuffer().append(Integer.toString(game.settings.money)).append(BoxingGame.getInstance().getString(48)).toString()
                            : new StringBuffer().append(BoxingGame.getInstance().getString(48)).append(Integer.toString(game.settings.money)).toString(),
                            rightX - 30, infoY, 24);
                    // The rank line is drawn only for pro careers, one row below the money.
                    if (game.settings.pro) {
                        infoY += 15;
                        game.drawText(graphics, 35, game.bitmapFont, 15, infoY, 20);
                        game.bitmapFont.drawText(graphics, Integer.toString(game.settings.rank), rightX, infoY, 24);
                    }

                    int bottomY = 272;
                    int unusedA = 77;
                    int unusedB = 179;
                    int leftIconX = 56;
                    int leftValueX = 98;
                    int rightIconX = 158;
                    int rightValueX = 200;
                    game.drawText(graphics, 53, game.bitmapFont, 56, 257, 24);
                    game.drawText(graphics, 54, game.bitmapFont, 158, 257, 24);
                    game.bitmapFont.drawText(graphics, Integer.toString(game.settings.wins), 98, 257, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(game.settings.losses), 200, 257, 20);
                    break;
                }
                case 9: {
                    drawSummary(graphics);
                    int[] values = new int[2];
                    values[0] = 74;
                    values[1] = 75;
                    game.drawChoices(graphics, '\0', 120, 111, values, -1, -1);
                    break;
                }
                case 14: {
                    BoxingGame.spriteCache.draw(graphics, 1, 0, 0, 0);
                    int currentLevel = game.settings.rank;
                    int unusedA = 120;
                    int listLeft = 10;
                    int listTop = 40;
                    int listWidth =  game.getWidth() - 20;
                    int firstRowY = 43;
                    int unusedB = 25;
                    // centerX is the middle of the list box, and the second column's rank and name
                    // are anchored from 15 pixels right of it.
                    int centerX = 10 + (listWidth >> 1);
                    int rightColX = centerX + 15;
                    final int rowHeightPx = 15;
                    int headerTextId = 141;
                    if (!game.settings.champion && !game.settings.freeMode) {
                        if (game.settings.pro) {
                            headerTextId = 142;
                        }
                    } else {
                        headerTextId = 143;
                    }
                    game.drawText(graphics, 
                                headerTextId, 
                                game.bitmapFont, 
                                centerX, 
                                38, 
                                33);
                    graphics.setColor(-10928336);
                    // Six bands of one colour and six of another, interleaved at 15-pixel steps,
                    // give 12 striped rows from y 40.
                    for (int row = 0; row < 6; row++) {
                        graphics.fillRect(10, 40 + row * 2 * 15, listWidth, 15);
                    }

                    graphics.setColor(-13819880);
                    for (int row = 0; row < 6; row++) {
                        graphics.fillRect(10, 
                                40 + row * 2 * 15 + 15, 
                                listWidth, 
                                15);
                    }

                    // The player takes one row, so slotCount is the opponent count plus one.
                    // Beyond 11 rows the list splits into two columns; leftCount is how many
                    // opponents go in the left column. Example: 15 opponents give 16 slots and
                    // leftCount 8, or 7 when the player's rank is 8 or lower, so the left column
                    // still holds 8 rows.
                    int slotCount = allUnits.length + 1;
                    int leftCount;
                    if (slotCount > 11) {
                        leftCount = slotCount >> 1;
                        if (leftCount >= currentLevel) {
                            leftCount--;
                        }
                    } else {
                        leftCount = allUnits.length;
                    }

                    int index = 0;
                    // The outer loop draws the left-column opponents and then, inside it, the
                    // right-column opponents and finally the player, leaving through the break
                    // statements.
                    while (true) {
                        if (index >= leftCount) {
                            int rowOffset;
                            index = leftCount;
                            while (true) {
                                if (index >= allUnits.length) {
                                    // The player goes in the left column when there is a single
                                    // column or the rank is in the first half, at row rank - 1;
                                    // otherwise in the right column at row rank - 1 - leftCount.
                                    // Example: rank 12 with leftCount 8 puts the player on
                                    // right-hand row 3.
                                    if (leftCount == allUnits.length || 
                                        game.settings.rank <= allUnits.length + 1 >> 1) {
                                        rowOffset = (currentLevel - 1) * 15;
                                        game.bitmapFont.drawText(graphics, 
                                                Integer.toString(currentLevel), 
                                                18, 
                                                43 + rowOffset, 
                                                24);
                                        String text = game.settings.toPlayer().getName();
                                        game.bitmapFont.drawText(graphics, 
                                                text, 
                                                27, 
                                                43 + rowOffset, 
                                                20);
                                        break;
                                    } else {
                                        rowOffset = (currentLevel - 1 - leftCount) * 15;
                                        game.bitmapFont.drawText(graphics, 
                                                Integer.toString(currentLevel), 
                                                rightColX - 2 - 5, 
                                                43 + rowOffset, 
                                                24);
                                        String text = game.settings.toPlayer().getName();
                                        game.bitmapFont.drawText(graphics, 
                                                text, 
                                                rightColX + 2 + 10, 
                                                43 + rowOffset, 
                                                20);
                                        break;
                                    }
                                }

                                // Right-column opponents ranked at or after the player move down
                                // one row to leave the player's row free, but only when the player
                                // is in the second half and so in this column.
                                if (allUnits[index].getRank()  >= currentLevel && currentLevel > allUnits.length + 1 >> 1) {
                                    rowOffset = (index - leftCount) * 15 + 15;
                                } else {
                                    rowOffset = (index - leftCount) * 15;
                                }

                                game.bitmapFont.drawText(graphics, 
                                        Integer.toString(allUnits[index].getRank() ), 
                                        rightColX - 2 - 5, 
                                        43 + rowOffset, 24);
                                String text = allUnits[index].getOpponentRecord().getName();
                                game.bitmapFont.drawText(graphics, 
                                        text, 
                                        rightColX + 2 + 10, 
                                        43 + rowOffset, 
                                        20);
                                ++index;
                            }
                            break;
                        }

                        int rowOffset;
                        // Left-column opponents ranked at or after the player move down one row,
                        // opening the row the player is drawn into.
                        if (allUnits[index].getRank()  < currentLevel) {
                            rowOffset = index * 15;
                        } else {
                            rowOffset = index * 15 + 15;
                        }
                        game.bitmapFont.drawText(graphics, 
                                Integer.toString(allUnits[index].getRank()), 
                                18, 
                                43 + rowOffset, 
                                24);
                        String text = allUnits[index].getOpponentRecord().getName();
                        game.bitmapFont.drawText(graphics, 
                                text, 
                                27, 
                                43 + rowOffset, 
                                20);
                        ++index;
                    }
                    break;
                }
                case 15: {
                    BoxingGame.spriteCache.draw(graphics, 9, 0, 0, 0);
                    renderStage(graphics);
                    BoxingGame.spriteCache.draw(graphics, 10, 0, 0, 0);
                    game.drawText(graphics, 124, game.bitmapFont, 14, 7, 20);
                int titleX = 50;
                int titleY = 105;
                game.drawText(graphics, 125, game.bitmapFont, 50, 105, 20);
                final int cols = 9;
                final int rows = 3;
                int keyboardY = 117;
                // Keyboard cells are 13 pixels apart across and 15 down, starting from x 50 plus
                // half the width of 'M'; cell (row, col) shows nameChars[row * 9 + col].
                int keyboardX = 50 + (game.bitmapFont.getCharWidth('M') >> 1);
                int gapX = 13;
                int gapY = 15;

                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            // The space character has no glyph of its own, so its cell shows the
                            // text with id 58 instead.
                            if (nameChars[row * cols + col] == ' ')
                                game.drawText(graphics, 58, game.bitmapFont, keyboardX + gapX * col, keyboardY + gapY * row, 17);
                            else {
                                game.bitmapFont.drawChars(graphics, nameChars, row * cols + col, 1, keyboardX + gapX * col, keyboardY + gapY * row, 17);
                            }

                            if (nameCursor == row * cols + col)
                                BoxingGame.spriteCache.drawAnimator(graphics, 2, keyboardX + gapX * col - 5, keyboardY + gapY * row);
                        }
                    }
                    int clearY = 165;
                    game.drawText(graphics, 57, game.bitmapFont, 50, 165, 20);
                    // Cursor positions 27 and 28 are the clear and delete labels; each is marked
                    // by two animators placed from the label's measured width.
                    if (nameCursor == 27) {
                        int labelWidth = game.bitmapFont.getStringWidth(game.getString(57));
                        BoxingGame.spriteCache.drawAnimator(graphics, 4, 41, 163);
                        BoxingGame.spriteCache.drawAnimator(graphics, 5, 50 + labelWidth + 2, 163);
                    }
                    int deleteX = 166;
                    game.drawText(graphics, 56, game.bitmapFont, 166, 165, 24);
                    if (nameCursor == 28) {
                        int labelWidth = game.bitmapFont.getStringWidth(game.getString(56));
                        BoxingGame.spriteCache.drawAnimator(graphics, 5, 168, 163);
                        BoxingGame.spriteCache.drawAnimator(graphics, 4, 166 - labelWidth - 9, 163);
                    }

                    int barFill = 16716800;
                    int barLine = 10690316;
                    graphics.setColor(16716800);
                    int barX = 34;
                    int barY = 183;
                    int barH = 15;
                    // A bar from x 34 to width - 34 behind the name, with a darker line along its
                    // top and bottom edges.
                    graphics.fillRect(34, barY, game.getWidth() - 68, barH);
                    graphics.setColor(10690316);
                    graphics.drawLine(34, barY, game.getWidth() - 34, barY);
                    graphics.drawLine(34, barY + barH - 1, game.getWidth() - 34, barY + barH - 1);
                int nameY = 184;
                    if (playerName.length() > 0) {
                        game.bitmapFont.drawText(graphics, playerName, game.getWidth() >> 1, nameY, 17);
                        // The caret sits just after the centred name, half the name's width right
                        // of centre, and is hidden once the 10-character limit is reached; with an
                        // empty name it sits at the centre.
                        if (playerName.length() < 10) {
                            int nameHalf = game.bitmapFont.getStringWidth(playerName) >> 1;
                            BoxingGame.spriteCache.drawAnimator(graphics, 7, (game.getWidth() >> 1) + nameHalf + 3, 195);
                        }
                    } else {
                        BoxingGame.spriteCache.drawAnimator(graphics, 7, game.getWidth() >> 1, 195);
                    }
                    break;
                }
                case 23: {
                    BoxingGame.spriteCache.draw(graphics, 1, 0, 0, 0);
                    int unusedA = 25;
                    int unusedB = 45;
                    int unusedC = 100;
                    int unusedD = 100;
                    int unusedE = 1769472;
                    BoxingGame.getInstance().drawText(graphics, 117, BoxingGame.getInstance().bitmapFont, 14, 7, 20);
                    Graphics3D instance = Graphics3D.getInstance();
                    // Scene 23 uses a narrower 40-degree view into a 100 by 100 box at (25, 45).
                    // The aspect comes from the full screen, unlike renderStage.
                    camera.setPerspective(40.0F, (float) game.getWidth() / game.getHeight(), 1.0F, 35.0F);
                    instance.bindTarget(graphics);
                    instance.setViewport(0, 0, game.getWidth(), game.getHeight());
                    instance.setViewport(25, 45, 100, 100);
                    camera.setPerspective(40.0F, (float) game.getWidth() / game.getHeight(), 1.0F, 35.0F);
                    if (previewFighter != null) {
                        // The preview model is turned 27 degrees about the vertical axis at the
                        // origin, and the camera is placed through cameraRig before it is drawn.
                        Group group = previewFighter.getModelGroup();
                        group.setOrientation(27.0F, 0.0F, 1.0F, 0.0F);
                        group.setTranslation(0.0F, 0.0F, 0.0F);
                        group.setRenderingEnable(true);
                        cameraRig.setPosition(0, 425984, 327680, 0, 491520, -327680);

                        previewFighter.setState(1);
                        previewFighter.render(instance, camera);
                    }
                    instance.releaseTarget();

                    // While the preview is still being built (update waits buildDelay frames),
                    // text 27 is drawn in its place.
                    if (unitIndex >= 0 && previewFighter == null) {
                       final int spinX = 75;
                       final  int spinY = 95;
                        BoxingGame.getInstance().drawText(graphics, 27, BoxingGame.getInstance().bitmapFont, 75, 95, 17);
                    }

                    int unusedF = 16;
                    String header;
                    // The arrows are shown only when there is more than one opponent to browse.
                    // Example: the second of three reads "< 2 >" followed by text 116 and 3.
                    if (selectedUnits.length > 1) {
                        header = "< " + (unitIndex + 1) + " >" + game.getString(116) + selectedUnits.length;
                    } else {
                        header = "   " + (unitIndex + 1) + game.getString(116) + selectedUnits.length;
                    }

                    int headerX = 62 + (BoxingGame.getInstance().getWidth() >> 1);
                    int headerY = 86;
                    BoxingGame.getInstance().bitmapFont.drawText(graphics, header, headerX - 30, headerY, 3);
                    int nameY = 177;
                    int nameX = 25;
                    BoxingGame.getInstance().bitmapFont.drawText(graphics, selectedUnits[unitIndex].getOpponentRecord().getName(), nameX, nameY, 20);
                    game.bitmapFont.drawText(graphics, selectedUnits[unitIndex].getOpponentRecord().getLabel(), nameX, nameY + 16, 20);

                    int colX = headerX;
                    int iconTopY = 44;
                    int iconBottomY = 62;
                    // A title fight shows a tier label chosen by getKind (138 for kind 1, 140 for
                    // kind 4, else 139) plus text 144. A kind 4 fight without the title shows only
                    // 140, and other opponents show 145 when their flag in settings is set.
                    if (selectedUnits[unitIndex].isTitleFight()) {
                        int tierTextId = 139;
                        if (selectedUnits[unitIndex].getKind() == 1) {
                            tierTextId = 138;
                        } else if (selectedUnits[unitIndex].getKind() == 4) {
                            tierTextId = 140;
                        }
                        game.drawText(graphics, tierTextId, game.bitmapFont, colX - 15, iconTopY, 17);
                        game.drawText(graphics, 144, game.bitmapFont, colX - 15, iconBottomY, 17);
                    } else if (selectedUnits[unitIndex].getKind() == 4) {
                        game.drawText(graphics, 140, game.bitmapFont, colX - 15, iconTopY, 17);
                    } else if (game.settings.getFlag(unitOrder[unitIndex])) {
                        game.drawText(graphics, 145, game.bitmapFont, colX - 15, iconBottomY, 17);
                    }

                    int headerRowY = 116;
                    int statLabelX = headerX - 30;
                    int statValueX = headerX + 20;
                    int statY = 116;
                    // The opponent's five stats in the same order as statLabelIds, 16 pixels apart
                    // from y 116.
                    SpriteRecord profile = selectedUnits[unitIndex].getOpponentRecord();
                    game.drawText(graphics, 22, game.bitmapFont, statLabelX, statY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(profile.power), statValueX, statY, 20);
                    statY += 16;
                    game.drawText(graphics, 23, game.bitmapFont, statLabelX, statY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(profile.stamina), statValueX, statY, 20);
                    statY += 16;
                    game.drawText(graphics, 24, game.bitmapFont, statLabelX, statY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(profile.health), statValueX, statY, 20);
                    statY += 16;
                    game.drawText(graphics, 25, game.bitmapFont, statLabelX, statY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(profile.defense), statValueX, statY, 20);
                    statY += 16;
                    game.drawText(graphics, 26, game.bitmapFont, statLabelX, statY, 20);
                    game.bitmapFont.drawText(graphics, Integer.toString(profile.speed), statValueX, statY, 20);
                    statY += 16;
                    int unusedG = 219;
                    int unusedH = 25;
                    int unusedI = 77;
                    int statY2 = 219;
                    game.drawText(graphics, 146, game.bitmapFont, 25, statY2, 20);
                    game.drawText(graphics, 135, game.bitmapFont, 107, statY2, 20);
                    statY2 += 16;
                    game.drawText(graphics, 147, game.bitmapFont, 25, statY2, 20);
                    game.bitmapFont.drawText(graphics,
                            Integer.toString(selectedUnits[unitIndex].getRounds()),
                            92, statY2, 20);
                    statY2 += 16;
                    game.drawText(graphics, 148, game.bitmapFont, 25, statY2, 20);
                    // Locale 2 puts the currency text after the purse and others put it before; in
                    // the second case the amount is offset by the label's measured width.
                    if (game.settings.localeIndex == 2) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Integer.toString(selectedUnits[unitIndex].getPurse()));
                        buffer.append(game.getString(48));
                        game.bitmapFont.drawText(graphics, buffer.toString(), 77, statY2, 20);
                    } else {
                        int labelWidth = game.bitmapFont.getStringWidth(game.getString(48));
                        game.drawText(graphics, 48, game.bitmapFont, 77, statY2, 20);
                        game.bitmapFont.drawText(graphics,
                                Integer.toString(selectedUnits[unitIndex].getPurse()),
                                77 + labelWidth, statY2, 20);
                    }
                    statY2 += 16;
                    // The opponent's rank is shown only in a pro career that is not champion.
                    if (game.settings.pro && !game.settings.champion) {
                        game.drawText(graphics, 35, game.bitmapFont, 25, statY2, 20);
                        game.bitmapFont.drawText(graphics,
                                Integer.toString(selectedUnits[unitIndex].getRank() ),
                                77, statY2, 20);
                        statY2 += 16;
                    }
                    break;
                }
            }
            // Scenes 13, 27 and 31 are choice dialogs drawn over the current screen; the text
            // itself was set by showText in changeScene.
            if (scene == 13 ||
                    scene == 27
                    || scene == 31) {
                game.drawChoiceBox(graphics, '\0', 150, 111, null, -1, -1);
            }
            game.drawSoftKeys(graphics);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the career summary: the portrait box with the 3D fighter, the four menu entries with a
     * highlight bar, rank or status, win record, money, tier and the five saved stats. Scenes 2,
     * 9, 27 and 31 use it, and exceptions end the drawing without notice.
     */
    public void drawSummary(Graphics graphics) {
        try {

            final BoxingGame game = BoxingGame.getInstance();

            BoxingGame.spriteCache.draw(graphics, 1, 0, 0, 0);

            final int colorA = 15765006;
            final int colorB = 16763674;
            final int colorC = 15765006;
            final int colorD = 7930882;

            final int boxX = 8;
            final int boxY = 260;
            final int boxWidth = 120;
            final int boxHeight = 22;

            final int unusedA = 48;
            final int unusedB = 141;
            final int unusedC = 144;

            // Menu rows are 17 pixels apart from y 48, shifted down by half the height of sequence
            // 25's first frame, less 5.
            final int rowShift = (BoxingGame.spriteCache.getSequenceHeight(25, 0) >> 1) - 5;
            final int unusedD = 270;

            graphics.setColor(colorD);
            // boxWidth is passed as the width (120) and boxHeight as the height (22).
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

            graphics.setColor(colorA);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(colorB);
            graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
            graphics.setColor(colorC);
            graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);

            graphics.setColor(colorC);
            // The panel from y 48 to 240 is filled before renderStage, so the fighter is drawn
            // over it; its viewport starts at x 20, inside this panel.
            graphics.drawRect(boxX, 48, boxWidth, 192);

            graphics.setColor(36, 18, 18);
            graphics.fillRect(boxX + 1, 49, boxWidth - 1, 192 - 1);

            renderStage(graphics);

            game.drawText(graphics, 129, game.bitmapFont, 14, 7, 20);
            final int unusedE = 17;
            for (int row = 0; row < mainMenuIds.length; row++) {
                game.drawText(graphics, mainMenuIds[row], game.bitmapFont, 144, 48 + 17 * row + rowShift, 6);
            }

            final int unusedF = 15;
            if (game.settings.pro && game.settings.rank <= BoxingGame.boxerTable.getLastIndex() + 1) {
                String text = game.getString(35) + " " + game.settings.rank;
                game.bitmapFont.drawText(graphics, text, 144, 270, 36);
            } else {
                game.drawText(graphics, 43, game.bitmapFont, 144, 270, 36);
            }

            game.drawText(graphics, 129, game.bitmapFont, 14, 7, 20);

            final int selectionWidth = BoxingGame.getInstance().getWidth() - 141 + 40;
            // The bar's y follows menuCursor in 17-pixel steps, the same spacing as the menu rows.
            BoxingGame.getInstance().drawBar(graphics, 141, 48 + menuCursor * 17 + 3,
                    selectionWidth, 0);

            for (int row = 0; row < mainMenuIds.length; row++) {
                game.drawText(graphics, mainMenuIds[row], game.bitmapFont, 144, 48 + 17 * row + rowShift, 6);
            }

            if (game.settings.pro && game.settings.rank <= BoxingGame.boxerTable.getLastIndex() + 1) {
                String text = game.getString(35) + " " + game.settings.rank;
                game.bitmapFont.drawText(graphics, text, 144, 270, 36);
            } else {
                game.drawText(graphics, 43, game.bitmapFont, 144, 270, 36);
            }

            // Money is capped at 9999999 for display only. The three locale cases differ in the
            // separator and in whether the currency text comes before or after the amount.
            int shownMoney = game.settings.money;
            if (shownMoney > 9999999) {
                shownMoney = 9999999;
            }
            String moneyText;
            if (game.settings.localeIndex == 2) {
                moneyText = game.getString(87)
                        + ":" + shownMoney + game.getString(48);
            } else if (game.settings.localeIndex == 3) {
                moneyText = game.getString(87)
                        + " :" + game.getString(48) + shownMoney;
            } else {
                moneyText = game.getString(87)
                        + ":" + game.getString(48) + shownMoney;
            }

            int wins = game.settings.wins;
            int losses = game.settings.losses;
            int draws = 0;
            // The record string reads wins-losses-0 followed by the knockout count, which is
            // capped at the win count. Example: 5 wins, 2 losses and 7 KOs give "5-2-0 5 KO".
            int knockouts = game.settings.koWins;
            if (knockouts > wins) {
                knockouts = wins;
            }
            String record = "" + wins + "-" + losses + "-" + draws + " " + knockouts + " "
                    + "KO";
            game.bitmapFont.drawText(graphics, record, 144, 240, 36);
            game.bitmapFont.drawText(graphics, moneyText, 144, 255, 36);

            // Champion or free mode takes precedence over pro when picking the tier text.
            int tierTextId = 138;
            if (game.settings.champion || game.settings.freeMode) {
                tierTextId = 140;
            } else if (game.settings.pro) {
                tierTextId = 139;
            }
            game.drawText(graphics, tierTextId, game.bitmapFont, 144, 225, 36);

            int unusedG = 68;
            int unusedH = 271;
            game.bitmapFont.drawText(graphics, playerRecord.getName(), boxX + 50, boxY + 1, 3);

            int unusedI = 136;
            int unusedJ = 144;
            int unusedK = 204;
            final int unusedL = 15;
            final int unusedM = 5;

            int[] values = new int[] {
                game.settings.power,
                game.settings.stamina,
                game.settings.health,
                game.settings.defense,
                game.settings.speed,
            };

            for (int k = 0; k < 5; ++k) {
                game.drawText(graphics, statLabelIds[k], game.bitmapFont, 144, 136 + k * 15, 20);
                game.drawText(graphics, 47, game.bitmapFont,
                        204 + game.bitmapFont.getSpacing() + 8, 136 + k * 15, 20);
                game.bitmapFont.drawText(graphics, Integer.toString(values[k]), 184, 136 + k * 15, 24);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Handles one input for the current scene. keys is a bit mask tested with "&", and action is a
     * single code compared with "==". Each branch clears the keys it used through clearKeys or
     * clearKeyAction, so the same press is not seen again on the next call.
     */
    public void handleKeys(int keys, int action) {
        if (BoxingGame.getInstance().isFading()) {
            return;
        }
        // Only the 524288 key triggers openInfoPanel at the end. Back actions clear this so that key
        // press does not save.
        boolean needsSave = keys == 524288;

        // Action 64 opens the info panel on every scene and skips the scene handling.
        if (action == 64) {
            BoxingGame.getInstance().openInfoPanel();
            return;
        }

        switch (currentState) {
            case 0:
                // Colour choices cycle through 0..5 in both directions. Adding 5 before "% 6"
                // steps back without going negative: 0 becomes 5, and 5 becomes 0 in the other
                // direction.
                if ((keys & 32784) > 0) {
                    switch (menuRow) {
                        case 0:
                            skinTone = (skinTone + 6 - 1) % 6;
                            break;
                        case 1:
                            glovesColor = (glovesColor + 6 - 1) % 6;
                            break;
                        case 2:
                            shortsColor = (shortsColor + 6 - 1) % 6;
                            break;
                        case 3:
                            bootsColor = (bootsColor + 6 - 1) % 6;
                    }
                    // Defers the model rebuild. update waits five frames after the last change
                    // before calling applyAppearance, so fast cycling rebuilds only once.
                    appearancePending  = true;
                    buildDelay=  5;
                    BoxingGame.getInstance().clearKeys(32784);
                } else if ((keys & 65600) > 0) {
                    switch (menuRow) {
                        case 0:
                            skinTone =  ++skinTone % 6;
                            break;
                        case 1:
                            glovesColor =  ++glovesColor % 6;
                            break;
                        case 2:
                            shortsColor =  ++shortsColor % 6;
                            break;
                        case 3:
                            bootsColor =  ++bootsColor % 6;
                    }
                    appearancePending  = true;
                    buildDelay=  5;
                    BoxingGame.getInstance().clearKeys(65600);
                } else if ((keys & 8196) > 0) {
                    // Menu rows wrap the same way over 0..4, so row 0 moves up to row 4.
                    menuRow = (menuRow + 5 - 1) % 5;
                    BoxingGame.getInstance().clearKeys(8196);
                } else if ((keys & 16640) > 0) {
                    menuRow =  ++menuRow % 5;
                    BoxingGame.getInstance().clearKeys(16640);
                } else if (action == 2) {
                    if (currentState == 0 ) {
                        changeScene(1);
                    }
                } else if (action == 8) {
                    needsSave = false;
                    if (currentState == 0 ) {
                        changeScene(15);
                    }
                }
                break;

            case 1:
                // handleHold changes allocations and the selected row; action 2 then asks for
                // confirmation in scene 13, and action 8 returns to the appearance editor.
                handleHold(keys);
                if (action == 2) {
                    changeScene(13);
                } else if (action == 8) {
                    needsSave = false;
                    if (currentState == 1) {
                        changeScene(0);
                    } else {
                        changeScene(2);
                    }
                }
                break;
            case 2:
                if ((keys & 8196) > 0) {
                    if (--menuCursor < 0) {
                        menuCursor = mainMenuIds.length - 1;
                    }
                    BoxingGame.getInstance().clearKeys(8196);
                } else if ((keys & 16640) > 0) {
                    if (++menuCursor >= mainMenuIds.length) {
                        menuCursor = 0;
                    }
                    BoxingGame.getInstance().clearKeys(16640);
                } else if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 4) {
                    // Dispatches on the id in the selected menu entry, so the same row can act
                    // differently when init or a later pick has changed mainMenuIds[0]. 112 starts
                    // the picked fight by leaving through scene 16 with exitSceneId 1.
                    switch (mainMenuIds[menuCursor]) {

                        case 112:
                            equipUnit();
                            exitSceneId = 1;
                            exitSceneState = -1;
                            nextScene = 16;
                            BoxingGame.getInstance().fadeToColor(0, 8, 66);
                            break;
                        case 114:
                            changeScene(27);
                            break;
                        case 115:
                            nextScene = 14;
                            BoxingGame.getInstance().fadeToColor(0, 8, 66);
                            break;
                        case 117:
                            nextScene = 23;
                            BoxingGame.getInstance().fadeToColor(0, 8, 66);
                            break;
                        case 113:
                            nextScene = 4;
                            BoxingGame.getInstance().fadeToColor(0, 8, 66);
                            break;
                        case 118:
                            nextScene = 7;
                            BoxingGame.getInstance().fadeToColor(0, 8, 66);
                            break;

                    }
                }
                break;
            case 4:
                if (action == 1024 ||
                        action == 8) {
                    needsSave = false;
                    nextScene = 2;
                    BoxingGame.getInstance().fadeToColor(0, 8, 66);
                }
                break;
            case 7:
                handleHold(keys);
                if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 2) {
                    // Commits only when no pending point could still raise a stat: the pool is
                    // empty, or every stat plus its allocation has reached 100. Example: pool 0
                    // commits; pool 3 with speed at 97 does not.
                    if (!(pointPool > 0 &&
                            (BoxingGame.getInstance().settings.power + allocated[0] < 100
                                    || BoxingGame.getInstance().settings.stamina + allocated[1] < 100
                                    || BoxingGame.getInstance().settings.health + allocated[2] < 100
                                    || BoxingGame.getInstance().settings.defense + allocated[3] < 100 || BoxingGame.getInstance().settings.speed + allocated[4] < 100))) {
                        synchronized (this) {
                            // The allocations are added to the saved stats and zeroed under one
                            // lock, and the first menu entry goes back to opponent selection for
                            // the next fight.
                            BoxingGame.getInstance().settings.addStats(allocated[0],
                                    allocated[1],
                                    allocated[2],
                                    allocated[3],
                                    allocated[4]);
                            BoxingGame.getInstance().settings.save();
                            BoxingGame.getInstance().settings.clearPending();
                            allocated[0] = 0;
                            allocated[1] = 0;
                            allocated[2] = 0;
                            allocated[3] = 0;
                            allocated[4] = 0;
                        }
                        mainMenuIds[0] = 117;
                        nextScene = 2;
                        BoxingGame.getInstance().fadeToColor(0, 8, 66);
                    }
                    BoxingGame.getInstance().settings.save();
                }
                break;
            case 9:
                if (action == 16) {
                    BoxingGame.getInstance().clearKeyAction();
                    BoxingGame.getInstance().clearKeyState();
                } else if (action == 32 || action == 8 || action == 4096) {
                    needsSave = false;
                    changeScene(2);
                    BoxingGame.getInstance().clearKeyAction();
                    BoxingGame.getInstance().clearKeyState();
                }
                break;

            case 13:
            case 27:
            case 31:
                if (action == 16) {
                    // Confirming in scene 13 starts a career; in 27 it resets the game to name
                    // entry through resetGame; in 31 it enters scene 12, which saves and leaves
                    // the career.
                    if (currentState == 13) {
                        // Starts the new career with the chosen stats and appearance, then rebuilds
                        // the opponents and selection for the new settings.
                        BoxingGame.getInstance().settings.startCareer(
                            allocated[0], allocated[1], allocated[2], allocated[3], allocated[4],
                            skinTone, glovesColor, shortsColor, bootsColor, 999);
                        // The name is trimmed before storing, so nameLength counts characters
                        // without leading or trailing spaces.
                        playerName = playerName.trim();
                        BoxingGame.getInstance().settings.nameLength = playerName.length();
                        BoxingGame.getInstance().settings.playerName = playerName;
                        BoxingGame.getInstance().settings.save();
                        mainMenuIds[0] = 117;
                        // Opponents are rebuilt because startCareer may have changed the mode and
                        // rank they are built for, and selectUnits then picks from the new list.
                        buildOpponents();
                        selectUnits();
                        nextScene = 2;
                        BoxingGame.getInstance().fadeToColor(0, 8, 66);
                    } else if (currentState == 27) {
                        resetGame();
                    } else if (currentState == 31) {
                        changeScene(12);
                    }

                    BoxingGame.getInstance().clearKeyAction();
                    BoxingGame.getInstance().clearKeys(4128);
                } else if (action == 32 || action == 8) {
                    needsSave = false;
                    if (currentState == 13) {
                        changeScene(1);
                    } else if (currentState == 27 ||
                            currentState == 31) {
                        changeScene(2);
                    } else {
                        changeScene(12);
                    }
                    BoxingGame.getInstance().clearKeyAction();
                    BoxingGame.getInstance().clearKeys(4128);
                    BoxingGame.getInstance().clearKeyState();
                } else if ((keys & 8192) > 0 ||
                        (keys & 4) > 0 || (keys & 16384) > 0 || (keys & 256) > 0) {
                    // Any of the vertical key bits flips toggleIndex between 0 and 1.
                    toggleIndex = (toggleIndex + 1) % 2;
                    BoxingGame.getInstance().clearKeys(24836);
                }
                break;

            case 14:
                if (action == 1024 ||
                        action == 8) {
                    needsSave = false;
                    nextScene = 2;
                    BoxingGame.getInstance().fadeToColor(0, 8, 66);
                }
                break;

            case 15:
                if ((keys & (4096 | (keys & 32))) != 0) {
                    // On the select key: 27 empties the name, 28 removes the last character, a
                    // space is refused while the name is empty, and any other cell appends its
                    // character while the name is under 10 long. The soft key 2 follows whether
                    // the name is empty.
                    if (nameCursor == 27) {
                        playerName = "";
                        BoxingGame.getInstance().setSoftKeys(-1, 64);
                    } else if (nameCursor == 28) {
                        if (playerName.length() > 0) {
                            playerName = playerName.substring(0, playerName.length() - 1);
                        }
                        if (playerName.length() == 0) {
                            BoxingGame.getInstance().setSoftKeys(-1, 64);
                        }
                    } else if (nameCursor == 26 && playerName.length() <= 0) {
                        BoxingGame.getInstance().clearKeys((4096 | (keys & 32)));
                    } else if (playerName.length() < 10) {
                        playerName = playerName + nameChars[nameCursor];
                        BoxingGame.getInstance().setSoftKeys(2, 64);
                        if (playerName.length() >= 10) {
                            playerName = playerName.substring(0, 10);
                        }
                    }
                    BoxingGame.getInstance().clearKeys((4096 | (keys & 32)));
                } else if ((keys & 524288) != 0 &&
                        playerName.length() > 0) {
                    needsSave = false;
                    playerName = playerName.substring(0, playerName.length() - 1);
                    if (playerName.length() == 0) {
                        BoxingGame.getInstance().setSoftKeys(-1, 64);
                    }
                    BoxingGame.getInstance().clearKeys(524288);
                    BoxingGame.getInstance().clearKeyAction();
                } else if ((keys & 32784) != 0) {
                    // Left and right move one cell and stop at 0 and 28; they do not wrap.
                    if (--nameCursor < 0) {
                        nameCursor = 0;
                    }
                    BoxingGame.getInstance().clearKeys(32784);
                } else if ((keys & 65600) != 0) {
                    if (++nameCursor > 28) {
                        nameCursor = 28;
                    }
                    BoxingGame.getInstance().clearKeys(65600);
                } else if ((keys & 8196) != 0) {
                    // Up moves one keyboard row (9 cells) only when that stays at 0 or above.
                    // Example: from 27 it goes to 18, and from 5 it stays.
                    if (nameCursor - 9 >= 0) {
                        nameCursor -= 9;
                    }
                    BoxingGame.getInstance().clearKeys(8196);
                } else if ((keys & 16640) != 0) {
                    // Down moves 9 cells while that stays within the letters and space. Otherwise
                    // it goes to 27, and from 27 to 28; from 28 it goes back to 27. Example: from
                    // 20 it goes to 27.
                    if (nameCursor + 9 <= 26) {
                        nameCursor += 9;
                    } else if (nameCursor == 27) {
                        nameCursor = 28;
                    } else {
                        nameCursor = 27;
                    }
                    BoxingGame.getInstance().clearKeys(16640);
                } else if (action == 2) {
                    changeScene(0);
                } else if (action == 8) {
                    needsSave = false;
                    // Back restores the saved colours, rebuilds the model with them and returns to
                    // the summary, dropping the edits made on this pass.
                    skinTone = BoxingGame.getInstance().settings.skinTone;
                    glovesColor = BoxingGame.getInstance().settings.glovesColor;
                    shortsColor = BoxingGame.getInstance().settings.shortsColor;
                    bootsColor = BoxingGame.getInstance().settings.bootsColor;
                    applyAppearance();
                    changeScene(2);
                }
                break;
            case 23:

                boolean moved = false;
                // Selecting an opponent turns a fresh 117 entry into 112, so the summary's first
                // entry now starts that fight.
                if ((keys & 4096) > 0 || (keys & 32) > 0 || action == 4) {
                    if (mainMenuIds[0] == 117) {
                        mainMenuIds[0] = 112;
                    }
                    equipUnit();
                    // opponentPicked and pickedOpponent are stored in settings; init later uses them to restore
                    // this pick.
                    BoxingGame.getInstance().settings.opponentPicked = true;
                    BoxingGame.getInstance().settings.pickedOpponent = unitOrder[unitIndex];
                    BoxingGame.getInstance().clearKeys(4128);
                    BoxingGame.getInstance().clearKeyAction();
                    changeScene(2);
                } else if (action == 8) {
                    needsSave = false;
                    changeScene(2);
                    BoxingGame.getInstance().clearKeyAction();
                } else {
                    // With a single opponent there is nothing to browse, so the left and right
                    // keys are ignored.
                    if (selectedUnits.length <= 1) {
                        break;
                    }
                    else if ((keys & 32768) > 0 || (keys & 16) > 0) {
                        if (--unitIndex < 0) {
                            unitIndex = selectedUnits.length - 1;
                        }
                        moved = true;
                        BoxingGame.getInstance().clearKeys(32784);
                    } else if ((keys & 65536) > 0 || (keys & 64) > 0) {
                        if (++unitIndex >= selectedUnits.length) {
                            unitIndex = 0;
                        }
                        moved = true;
                        BoxingGame.getInstance().clearKeys(65600);
                    }
                }
                // A move drops the old preview; update builds the new one after 10 frames, once
                // browsing has settled.
                if (moved) {
                    previewFighter = null;
                    buildDelay = 10;
                }
                break;
        }

        if (needsSave) {
            BoxingGame.getInstance().openInfoPanel();
        }
    }

    /**
     * Does the entry work for the new scene (camera, soft keys, allocation reset, dialog text),
     * then stores it in currentState and clears the time and pending keys. Scenes 12 and 16, and
     * scene 7 after a lost fight, return before that tail.
     */
    public void changeScene(int scene) {
        // Every scene change first stops all sprite-cache animators, so each case restarts the
        // sequences it draws.
        BoxingGame.spriteCache.resetAnimators();
        int newScene = scene;
        switch (currentState) {
            // Leaving the opponent preview puts the camera rig's angle back to 0 for the other
            // scenes.
            case 23:
                cameraRig.setAngle(0);
                break;
        }

        switch (newScene) {
            case 0:
                BoxingGame.spriteCache.play(2, true, true);
                // Opens on row 4, so the camera matches allocationCameraView used by scenes 1 and 7.
                menuRow = 4;
                if (scene == 0) {
                    cameraRig.setPosition(cameraPosTable[menuRow][0],
                    cameraPosTable[menuRow][1],
                    cameraPosTable[menuRow][2],
                            cameraLookAtTable[menuRow][0],
                            cameraLookAtTable[menuRow][1],
                            cameraLookAtTable[menuRow][2]);
                } else {
                    cameraRig.startTween(cameraPosTable[menuRow][0],
                    cameraPosTable[menuRow][1],
                    cameraPosTable[menuRow][2],
                            cameraLookAtTable[menuRow][0],
                            cameraLookAtTable[menuRow][1],
                            cameraLookAtTable[menuRow][2], 250L,
                            250L);
                }
                if (playerFighter != null) {
                    playerFighter.setVisible(true);
                }
                // The fighter is rebuilt with the current choices and any pending deferred rebuild
                // is cancelled, because this call has already done it.
                applyAppearance();
                appearancePending = false;
                buildDelay = 0;
                BoxingGame.getInstance().setSoftKeys(2, 64);
                break;
            case 1:
                cameraRig.startTween(allocationCameraView[0],
                        allocationCameraView[1],
                        allocationCameraView[2],
                        allocationCameraView[3],
                        allocationCameraView[4],
                        allocationCameraView[5], 250L,
                        250L);
                if (playerFighter != null) {
                    playerFighter.setVisible(true);
                }
                applyAppearance();
                for (int i = 0; i < 5; i++) {
                    allocated[i] = 0;
                }
                selectedSlot = 0;
                // A new career allocates 135 points with at most 30 per stat, so the five stats
                // could hold 150; at least one stat stays below 30 when all are spent.
                pointPool = 135;
                maxPoints = 135;
                pointCap = 30;
                BoxingGame.getInstance().setSoftKeys(-1, 64);
                break;
            case 2:
                int posX = -262144;
                int posY = 393216;
                int posZ = 589824;
                int targetX = 0;
                int targetY = 393216;
                int targetZ = 0;
                // The summary camera is a fixed view; the fighter there is drawn through
                // renderStage into the small box on the left.
                cameraRig.setPosition(posX, posY, posZ, targetX, targetY, targetZ);
                menuCursor = 0;
                if (playerFighter != null) {
                    playerFighter.setVisible(true);
                }
                // Refreshes playerRecord from settings so the summary shows current values.
                BoxingGame.getInstance().settings.exportTo(playerRecord);
                BoxingGame.getInstance().setSoftKeys(4, 64);
                break;
            case 4:
            case 14:
                BoxingGame.getInstance().setSoftKeys(1024, 64);
                break;
            case 7:
                selectedSlot = 0;
                // After a win, 10 points are offered with a per-stat cap of 100, lowered in
                // adjustAllocation to what each saved stat still lacks. After a loss nothing is
                // allocated: the pick is cleared and the summary opens with opponent selection as
                // its first entry.
                if (BoxingGame.getInstance().settings.lastFightWon) {
                    cameraRig.setPosition(allocationCameraView[0],
                        allocationCameraView[1],
                        allocationCameraView[2],
                            allocationCameraView[3],
                            allocationCameraView[4],
                            allocationCameraView[5]);
                    for (int i = 0; i < 5; ++i) {
                        allocated[i] = 0;
                    }
                    maxPoints = 10;
                    pointPool =  maxPoints;
                    pointCap = 100;
                    if (playerFighter != null)
                        playerFighter.setVisible(true);
                    BoxingGame.getInstance().setSoftKeys(2, 64);
                } else {
                    BoxingGame.getInstance().settings.opponentPicked = false;
                    BoxingGame.getInstance().settings.fightFinished = false;
                    mainMenuIds[0] = 117;
                    // The nested call has already set currentState to 2. Returning here stops the
                    // code after the switch from overwriting it with 7.
                    changeScene(2);
                    return;
                }
                break;
            case 12:
                // The career is saved before the fade so the exit through scene 16 leaves it
                // stored.
                BoxingGame.getInstance().settings.save();
                exitSceneId = 0;
                exitSceneState = 7;
                nextScene = 16;
                BoxingGame.getInstance().fadeToColor(0, 8, 66);
                stateTime = 0L;
                BoxingGame.getInstance().clearKeyState();
                BoxingGame.getInstance().clearKeyAction();
                // Scene 12 never becomes current. It saves, queues scene 16 behind a fade and
                // returns before currentState is assigned.
                return;
            case 9:
                BoxingGame.getInstance().setSoftKeys(-1, 32);
                BoxingGame.getInstance().showText(28, BoxingGame.getInstance().bitmapFont, 116);
                break;
            case 13:
                // An existing career gets text 82 in the dialog and a new one text 34.
                if (BoxingGame.getInstance().settings.hasCareer) {
                    BoxingGame.getInstance().showText(82, BoxingGame.getInstance().bitmapFont, 146);
                } else {
                    BoxingGame.getInstance().showText(34, BoxingGame.getInstance().bitmapFont, 146);
                }
                BoxingGame.getInstance().setSoftKeys(16, 32);
                toggleIndex = 0;
                break;
            case 15:
                // The name screen draws animators 2 (cell cursor), 4 and 5 (clear and delete
                // markers) and 7 (name caret), so all four are restarted after the reset above.
                BoxingGame.spriteCache.play(2, true, true);
                BoxingGame.spriteCache.play(5, true, true);
                BoxingGame.spriteCache.play(4, true, true);
                BoxingGame.spriteCache.play(7, true, true);
                nameCursor = 0;
                if (playerFighter != null) {
                    // The fighter is hidden while the keyboard is shown.
                    playerFighter.setVisible(false);
                }
                if (playerName.length() > 0) {
                    playerName = playerName.trim();
                    BoxingGame.getInstance().setSoftKeys(2, 64);
                } else {
                    BoxingGame.getInstance().setSoftKeys(-1, 64);
                }
                break;
            case 16:
                // Hands both flags to the game-level scene switch and returns without touching
                // currentState. exitSceneState is reset so a later pass without new flags sends -1.
                if(exitSceneState!= -1){
                    BoxingGame.getInstance().changeScene(exitSceneId, exitSceneState);
                    exitSceneState = -1;
                }else{
                    BoxingGame.getInstance().changeScene(exitSceneId, -1);
                }
                return;
            case 23:
                // The offer is rebuilt each time scene 23 opens, so it reflects the current rank.
                // buildDelay 0 lets update build the first preview on the next frame.
                selectUnits();
                unitIndex = 0;
                previewFighter = null;
                buildDelay = 0;
                BoxingGame.getInstance().setSoftKeys(4, 64);
                break;
            case 27:
                BoxingGame.getInstance().showText(119, BoxingGame.getInstance().bitmapFont, 146);
                BoxingGame.getInstance().setSoftKeys(16, 32);
                break;
            case 31:
                BoxingGame.getInstance().showText(120, BoxingGame.getInstance().bitmapFont, 146);
                BoxingGame.getInstance().setSoftKeys(16, 32);
                break;
            default:
                break;
        }
        currentState = newScene;
        stateTime = 0L;
        BoxingGame.getInstance().clearKeyState();
        BoxingGame.getInstance().clearKeyAction();
        BoxingGame.collectGarbage(false);
    }

    /**
     * Reads the punch counters kept in settings for one of six rows: index 0 is treated as landed,
     * 1 as thrown and 2 as damage. Column 3 is misses, 4 is accuracy percent and 5 is miss
     * percent, both rounded down and 0 when nothing was thrown. Example: 30 landed of 120 thrown
     * gives 25 in column 4 and 75 in column 5.
     */
    private int getStat(int row, int column) {
        if (row >= 0 && row < 6) {
            int thrown = BoxingGame.getInstance().settings.counters[row][1];
            int landed = BoxingGame.getInstance().settings.counters[row][0];
            int damage = BoxingGame.getInstance().settings.counters[row][2];

            switch (column) {
                case 0:
                    return landed;
                case 1:
                    return thrown;
                case 2:
                    return damage;
                case 3:
                    return thrown - landed;
                case 4:
                    if (thrown == 0) {
                        return 0;
                    } else {
                        return (landed * 100 / thrown);
                    }
                case 5:
                    if (thrown == 0) {
                        return 0;
                    } else {
                        return ((thrown - landed) * 100 / thrown);
                    }
                default:
                    return -1;
            }
        } else {
            // A row outside 0..5 with column 6 sums the damage column over all six rows; any other
            // column returns -1.
            switch (column) {
                case 6:
                    int total = 0;
                    for (int index = 0; index < 6; ++index) {
                        total += BoxingGame.getInstance().settings.counters[index][2];
                    }
                    return total;
                default:
                    return -1;
            }
        }
    }

    private final int getPurse(int index) {
        // Purse tiers by index: 0 is 500000, below 3 is 25000 (negative indexes included), 3..9 is
        // 15000, 10..14 is 6000, and 15 up is 1000.
        if (index == 0) {
            return 500000;
        }
        if (index < 3) {
            return 25000;
        }
        if (index <= 9) {
            return 15000;
        }
        if (index <= 14) {
            return 6000;
        }
        return 1000;
    }

    public void applyAppearance() {
        // Works on a copy so playerRecord keeps the stored appearance. Each of the four choices is
        // 0..5 and fits a byte. It needs playerRecord and playerFighter from init.
        SpriteRecord profile = playerRecord.copy();
        profile.skinTone = (byte) skinTone;
        profile.glovesColor = (byte) glovesColor;
        profile.shortsColor = (byte) shortsColor;
        profile.bootsColor = (byte) bootsColor;
        playerFighter.applyFighterSetup(10, profile);
    }

    /**
     * Applies one plus or minus step to selectedSlot, or moves the slot. The plus and minus masks
     * are not cleared, so a held key acts again after each 100-unit cooldown, and the up and down
     * masks are cleared, so each press moves one row.
     */
    private void handleHold(int key) {
        int step = 1;
        // A hold ends when the new mask shares no bits with the one it started with. Otherwise,
        // once holdTimer has gone negative, the step grows to 10.
        if (keyHeld) {
            if ((heldKeys & key) == 0) {
                keyHeld = false;
            } else if (holdTimer < 0) {
                step = 10;
            }
        }
        if ((key & 32784) > 0) {
            // A new hold records its key mask and arms the 500-unit timer before the step to 10
            // can begin.
            if (!keyHeld || (heldKeys & key) == 0) {
                heldKeys = key;
                keyHeld = true;
                holdTimer = 500;
            }

            if (actionCooldown <= 0) {
                actionCooldown = 100;
                // Even sprites belong to the minus side of a slot and odd ones to the plus
                // side. Each plays its press sequence (15 or 17) once.
                Animator anim = minusPlusSprites[selectedSlot * 2];
                // Points are only taken back from a stat that has some allocated, and the minus
                // animator plays its press sequence once.
                if (allocated[selectedSlot] > 0) {
                    adjustAllocation(selectedSlot, step, false, pointCap, maxPoints);
                    Animator.play(anim, 15, true, false);
                }
            }
        } else if ((key & 65600) > 0) {
            if (!keyHeld || (heldKeys & key) == 0) {
                heldKeys = key;
                keyHeld = true;
                holdTimer = 500;
            }

            if (actionCooldown <= 0) {
                actionCooldown = 100;
                // Points are only added while the pool has some and the stat is below pointCap;
                // adjustAllocation may still add fewer than step.
                if (0 < pointPool) {
                    Animator anim = minusPlusSprites[selectedSlot * 2 + 1];
                    if (pointCap > allocated[selectedSlot]) {
                        adjustAllocation(selectedSlot, step, true, pointCap, maxPoints);
                        Animator.play(anim, 17, true, false);
                    }
                }
            }
        } else if ((key & 8196) > 0) {
            // Row changes clamp at 0 and 4 rather than wrapping.
            if (0 > --selectedSlot) {
                selectedSlot = 0;
            }
            BoxingGame.getInstance().clearKeys(8196);
        } else if ((key & 16640) > 0) {
            if (4 < ++selectedSlot) {
                selectedSlot = 4;
            }
            BoxingGame.getInstance().clearKeys(16640);
        }
    }

    /**
     * Moves up to step points between pointPool and allocated[slot]. Slots outside 0..4 are
     * ignored.
     */
    private void adjustAllocation(int slot, int step, boolean add, short slotCap,short limit) {
        if( slot <0 || slot >=5){
            return;
        }
        int moved = step;
        if (add) {
            short cap = slotCap;
            int current = 0;
            // In scene 7 the saved stat counts towards the cap, so saved plus allocated stays at
            // most 100; in scene 1 current stays 0 and only slotCap applies.
            if (currentState == 7) {
                switch (slot) {
                    case 0:
                        current = BoxingGame.getInstance().settings.power;
                        break;
                    case 1:
                        current = BoxingGame.getInstance().settings.stamina;
                        break;
                    case 2:
                        current = BoxingGame.getInstance().settings.health;
                        break;
                    case 3:
                        current = BoxingGame.getInstance().settings.defense;
                        break;
                    case 4:
                        current = BoxingGame.getInstance().settings.speed;
                        break;
                    default:
                        current = 0;
                        break;
                }
            }

            // Example: scene 7, power 95, pointCap 100 gives cap 5. With 3 allocated, step 10 and
            // pool 10, moved becomes 2, allocated becomes 5 and the pool 8.
            if (current + cap > 100) {
                cap = (short) (100 - current);
            }
            if (moved > pointPool) {
                moved = pointPool;
            }
            if (cap < allocated[slot] + moved) {
                moved = cap - allocated[slot];
                allocated[slot] = cap;
            } else {
                allocated[slot] += moved;
            }
            if (0 > (pointPool -= moved)) {
                pointPool = 0;
            }
        } else {
            System.out.println();

            // Removal never takes a stat's allocation below 0; only what was actually removed goes
            // back into the pool.
            if (allocated[slot] - moved < 0) {
                moved = allocated[slot];
                allocated[slot] = 0;
            } else {
                allocated[slot] -= moved;
            }
            pointPool += moved;
        }
    }


    /**
     * Starts a fresh career setup: the name is taken from the last table entry's label when it is
     * 10 characters or fewer, or a fixed default name otherwise, every colour and row goes to 0,
     * and the pool is refilled before name entry opens.
     */
    public void resetGame() {
        if( BoxingGame.boxerTable.getLastEntry().getLabelLength( )<= 10 ){
            playerName = BoxingGame.boxerTable.getLastEntry().getLabel();
        }else{
            playerName = "拳击家";
        }
        
        menuRow = 0;
        glovesColor = 0;
        skinTone = 0;
        shortsColor = 0;
        bootsColor = 0;
        // Restores the starting pool and clears allocations before opening scene 15.
        pointPool = 135;
        for (int i = 0; i < 5; i++) {
            allocated[i] = 0;
        }
        changeScene(15);
    }

    /**
     * Chooses the opponents offered on scene 23 and, in unitOrder, their indexes in allUnits. Free
     * mode offers every unit, champion mode one, and pro and amateur careers a few ranked next to
     * the player.
     */
    public void selectUnits() {
        if (unitOrder != null) {
            unitOrder = null;
            BoxingGame.collectGarbage(false);
        }
        if (BoxingGame.getInstance().settings.freeMode) {
            selectedUnits = allUnits;
            unitOrder = new int[selectedUnits.length];
            for (int i = 0; i < unitOrder.length; ++i) {
                unitOrder[i] = i;
            }
        } else if (BoxingGame.getInstance().settings.champion) {
            selectedUnits = new RenderPass[1];
            unitOrder = new int[1];
            // Offers the highest index from 9 down whose flag in settings is not set. If flags 0
            // to 9 are all set, the single entry stays null and unitOrder[0] stays 0.
            for (int i = 9; i >= 0; --i) {
                if (!BoxingGame.getInstance().settings.getFlag(i)) {
                    selectedUnits[0] =  allUnits[i];
                    unitOrder[0] = i;
                    break;
                }
            }

        } else {
            if (BoxingGame.getInstance().settings.pro) {
                int shuffled = 6;
                if (BoxingGame.getInstance().settings.champion) {
                    selectedUnits = new RenderPass[3];
                    unitOrder = new int[selectedUnits.length];
                    for (int j = 0; j < selectedUnits.length; ++j) {
                        int abs = Math.abs(BoxingGame.random.nextInt(6));
                        selectedUnits[j] = allUnits[abs];
                        unitOrder[j] = abs;
                    }
                } else {
                    if (BoxingGame.getInstance().settings.rank > allUnits.length) {
                        BoxingGame.getInstance().settings.rank = allUnits.length + 1;
                    }
                    // buildOpponents ranks unit i at i + 1, skipping the player's rank, so index
                    // rank - 2 is the opponent ranked just above the player, and lower indexes are
                    // ranked higher.
                    int start = BoxingGame.getInstance().settings.rank - 2;
                    if (start < 0) {
                        start = 0;
                    }
                    // Pro careers offer up to three opponents counting back from start. Example:
                    // rank 6 gives start 4 and units 4, 3 and 2; rank 4 gives start 2 and units 2
                    // and 1; rank 1 gives start 0 and unit 0 only.
                    if (start == 2) {
                        selectedUnits = new RenderPass[2];
                        unitOrder = new int[selectedUnits.length];
                    } else if (start < 2) {
                        selectedUnits = new RenderPass[start + 1];
                        unitOrder = new int[selectedUnits.length];
                    } else {
                        selectedUnits = new RenderPass[3];
                        unitOrder = new int[selectedUnits.length];
                    }
                    for (int j = 0; j < selectedUnits.length; ++j) {
                        int index = start - j;
                        selectedUnits[j] = allUnits[index];
                        unitOrder[j] = index;
                    }
                }
            } else {
                if (BoxingGame.getInstance().settings.rank > allUnits.length) {
                    BoxingGame.getInstance().settings.rank = allUnits.length + 1;
                }
                int start = BoxingGame.getInstance().settings.rank - 2;
                if (start < 0) {
                    start = 0;
                }
                // Amateur careers offer at most two. Example: rank 5 gives start 3 and units 3 and
                // 2; rank 2 gives start 0 and unit 0 only.
                if (start < 2) {
                    selectedUnits = new RenderPass[start + 1];
                    unitOrder = new int[selectedUnits.length];
                } else {
                    selectedUnits = new RenderPass[2];
                    unitOrder = new int[selectedUnits.length];
                }
                for (int j = 0; j < selectedUnits.length; ++j) {
                    int index = start - j;
                    selectedUnits[j] = allUnits[index];
                    unitOrder[j] = index;
                }
            }
        }
    }

    /**
     * Sets the game session to the fight opponent. A stored pick (settings.opponentPicked) is looked
     * up by pickedOpponent; otherwise the current selection is used.
     */
    public void equipUnit() {
        BoxingGame.getInstance().setBusy(true);
        if (BoxingGame.getInstance().settings.opponentPicked) {
            if (BoxingGame.getInstance().settings.pro) {
                BoxingGame.getInstance().session = allUnits[BoxingGame.getInstance().settings.pickedOpponent];
            } else {
                BoxingGame.getInstance().session = allUnits[BoxingGame.getInstance().settings.pickedOpponent];
            }
        } else {
            BoxingGame.getInstance().session = selectedUnits[unitIndex];
        }
        // A kind 2 opponent becomes a title fight in a champion career outside free mode.
        if (BoxingGame.getInstance().session.getKind() == 2 &&
                BoxingGame.getInstance().settings.champion &&
                !BoxingGame.getInstance().settings.freeMode) {
            BoxingGame.getInstance().session.setTitleFight(true);
        }
        // The player's record is refreshed from settings before the session gets it, so the fight
        // uses the current stats and colours.
        BoxingGame.getInstance().settings.exportTo(playerRecord);
        SpriteRecord profile = BoxingGame.getInstance().session.getOpponentRecord();
        // Keep the opponent's colours distinct from the player's
        if (playerRecord.glovesColor == profile.glovesColor) {
            profile.glovesColor = (byte) (++profile.glovesColor % 6);
        }
        if (playerRecord.shortsColor == profile.shortsColor) {
            profile.shortsColor = (byte) (++profile.shortsColor % 6);
        }
        BoxingGame.getInstance().session.setPlayerRecord(playerRecord);
        BoxingGame.getInstance().session.setOpponentRecord(profile);
    }

    /**
     * Compares the average of the five stats of the two records, rounded down. It returns 0 when
     * b's average is lower, otherwise the gap clamped to 10..50. Example: averages 40 and 45 give
     * 10, 30 and 100 give 50, and equal averages give 10.
     */
    public static int scoreDelta(SpriteRecord a, SpriteRecord b) {
        int first = (a.power + a.stamina + a.health + a.defense+ a.speed) / 5;
        int second = (b.power + b.stamina + b.health + b.defense+ b.speed) / 5;
        if (second < first) {
            return 0;
        }
        if (second - first > 50) {
            return 50;
        }
        if (second - first < 10) {
            return 10;
        }
        return second - first;
    }

    /**
     * Rebuilds allUnits from boxerRecords for the current mode. It needs boxerRecords,
     * boxerGroupIds, playerFighter and playerRecord set up by init.
     */
    public void buildOpponents() {
        short recordCount = BoxingGame.boxerTable.getLastIndex();
        SpriteRecord record;
        int unusedZero = 0;

        if (BoxingGame.getInstance().settings.freeMode) {
            int kind = 2;
            int slotIndex;
            int pct;
            // One opponent per record, all of kind 2, with the top purse and a percentage falling
            // by 10 per index to 0 from index 10 on.
            allUnits = new RenderPass[recordCount];
            for (int i = 0; i < allUnits.length; i++) {
                slotIndex = i + 1;
                // Ranks skip the player's. Example: rank 3 gives indexes 0, 1, 2 the ranks 1, 2
                // and 4.
                if (slotIndex >= BoxingGame.getInstance().settings.rank) {
                    slotIndex++;
                }
                pct = 100 - i * 10;
                if (pct < 0) {
                    pct = 0;
                }
                allUnits[i] = new RenderPass(kind, 10, playerFighter, playerRecord, boxerGroupIds[i], null, boxerRecords[i], slotIndex, getPurse(0),
                        scoreDelta(playerRecord, boxerRecords[i]), false, 0, pct, 10);
            }

        } else if (BoxingGame.getInstance().settings.champion) {
            int kind = 4;
            int pct;
            // Champion mode uses records 0 to 9 as ten opponents of kind 4, and only index 0 gets
            // the true flag.
            allUnits = new RenderPass[10];
            record = new SpriteRecord();
            for (int i = 0; i < allUnits.length; i++) {
                int slotIndex = i + 1;
                if (slotIndex >= BoxingGame.getInstance().settings.rank) {
                    slotIndex++;
                }
                pct = 100 - i * 10;
                if (pct < 0) {
                    pct = 0;
                }
                // Earlier challengers get a larger boost, each stat capped at 100, on a copy so the
                // shared record keeps its stats when the opponents are built again
                record = boxerRecords[i].copy();
                // Each stat is scaled by (120 - i) percent and capped at 100. Example: index 0
                // turns 90 into 108, capped to 100; index 9 turns 50 into 55.
                record.health = (short) ((record.health * (110 + allUnits.length - i)) / 100);
                if (record.health > 100) {
                    record.health = 100;
                }
                record.power = (short) ((record.power * (110 + allUnits.length - i)) / 100);
                if (record.power > 100) {
                    record.power = 100;
                }
                // stamina is an int, so the product is taken in long before dividing.
                record.stamina = (int)((long)record.stamina * (110 + allUnits.length - i) / 100L);
                if (record.stamina > 100) {
                    record.stamina = 100;
                }
                record.speed = (short) ((record.speed * (110 + allUnits.length - i)) / 100);
                if (record.speed > 100) {
                    record.speed = 100;
                }
                record.defense = (short) ((record.defense * (110 + allUnits.length - i)) / 100);
                if (record.defense > 100) {
                    record.defense = 100;
                }
                allUnits[i] = new RenderPass(kind, 10, playerFighter, playerRecord, boxerGroupIds[i], null, record, slotIndex, getPurse(0), scoreDelta(playerRecord, record), i == 0, 0, pct, 10);
            }
        } else {
            if (BoxingGame.getInstance().settings.pro) {
                int kind = 2;
                // Pro careers use records 0 to 14 with purses from getPurse(i): 500000 at index 0,
                // 25000 at 1 and 2, 15000 at 3 to 9 and 6000 at 10 to 14. Only index 0 gets the
                // true flag.
                allUnits = new RenderPass[15];
                int slotIndex;
                int pct;
                for (int i = 0; i < allUnits.length; i++) {
                    slotIndex = i + 1;
                    if (slotIndex >= BoxingGame.getInstance().settings.rank) {
                        slotIndex++;
                    }
                    pct = 100 - i * 10;
                    if (pct < 0) {
                        pct = 0;
                    }
                    allUnits[i] = new RenderPass(kind, 10, playerFighter, playerRecord, boxerGroupIds[i], null, boxerRecords[i], slotIndex, getPurse(i),
                            scoreDelta(playerRecord, boxerRecords[i]), i == 0, 0, pct, 10);
                }

            } else {
                // Only records from index 15 on are used, so the unit count is recordCount - 15.
                // Example: 20 records give 5 units. The first unit comes from record 15 at
                // getPurse(14), which is 6000. The rest come from records 16 onward at
                // getPurse(k), which is 1000 for k >= 15.
                int unitCount = recordCount - 15;
                BoxingGame.getInstance().settings.exportTo(playerRecord);
                allUnits = new RenderPass[unitCount];
                int i = 0;

                int slotIndex = i + 1;
                if (slotIndex >= BoxingGame.getInstance().settings.rank) {
                    slotIndex++;
                }

                allUnits[i] = new RenderPass(1, 10, playerFighter, playerRecord, boxerGroupIds[15], null, boxerRecords[15], slotIndex, getPurse(14), 50, true, 0, 100, 8);
                i++;
                for (int k = 16; k < recordCount; k++) {
                    int slotIndex2 = i + 1;
                    if (slotIndex2 >= BoxingGame.getInstance().settings.rank) {
                        slotIndex2++;
                    }

                    allUnits[i] = new RenderPass(1, 10, playerFighter, playerRecord, boxerGroupIds[k], null, boxerRecords[k], slotIndex2, getPurse(k), 50, false, 0, 50, 4);
                    i++;
                }
            }
        }
    }

    /**
     * Draws a 1-pixel bevelled swatch around a packed 0xRRGGBB colour. The colour is converted to
     * HSV and four shades are made by scaling saturation and value: lighter for the top edge and
     * top-left pixel, darker for the right and bottom edges and the bottom-right pixel. Empty or
     * negative sizes draw nothing.
     */
    private void drawBevel(Graphics graphics, int x, int y, int w, int h, int baseColor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        char[] rgb = new char[3];
        float[] hsv = new float[3];
        float[] hsv1 = new float[3];

        // Splits the packed colour into its red, green and blue bytes for MathUtils.rgbToHsv,
        // which fills hsv; rgb is then reused as the output of each hsvToRgb call.
        rgb[0] = (char) ((baseColor & 16711680) >> 16);
        rgb[1] = (char) ((baseColor & '\uff00') >> 8);
        rgb[2] = (char) (baseColor & 255);
        MathUtils.rgbToHsv(rgb, hsv);
        hsv1[0] = hsv[0];
        hsv1[1] = hsv[1] * 0.9F;
        hsv1[2] = hsv[2] * 1.2F;
        MathUtils.hsvToRgb(hsv1, rgb);
        final int colorTop = rgb[0] << 16 | rgb[1] << 8 | rgb[2];

        hsv1[0] = hsv[0];
        hsv1[1] = hsv[1] * 0.8F;
        hsv1[2] = hsv[2] * 1.4F;
        MathUtils.hsvToRgb(hsv1, rgb);
        final int colorLeft = rgb[0] << 16 | rgb[1] << 8 | rgb[2];

        hsv1[0] = hsv[0];
        hsv1[1] = hsv[1] * 1.1F;
        hsv1[2] = hsv[2] * 0.7F;
        MathUtils.hsvToRgb(hsv1, rgb);
        final int colorRight = rgb[0] << 16 | rgb[1] << 8 | rgb[2];

        hsv1[0] = hsv[0];
        hsv1[1] = hsv[1] * 1.15F;
        hsv1[2] = hsv[2] * 0.55F;
        MathUtils.hsvToRgb(hsv1, rgb);
        final int colorBottom = rgb[0] << 16 | rgb[1] << 8 | rgb[2];

        // For a 9 by 9 swatch the interior fill is 7 by 7 at (x + 1, y + 1), framed by the shaded
        // edges. The top-right and bottom-left pixels keep the base colour.
        graphics.setColor(colorLeft);
        graphics.fillRect(x, y, 1, 1);
        graphics.setColor(colorTop);
        graphics.drawLine(x + 1, y, x + w - 2, y);
        graphics.setColor(baseColor);
        graphics.fillRect(x + w - 1, y, 1, 1);

        graphics.setColor(colorTop);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.setColor(baseColor);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(colorRight);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);

        graphics.setColor(baseColor);
        graphics.fillRect(x, y + h - 1, 1, 1);
        graphics.setColor(colorRight);
        graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);

        graphics.setColor(colorBottom);
        graphics.fillRect(x + w - 1, y + h - 1, 1, 1);
    }
}
