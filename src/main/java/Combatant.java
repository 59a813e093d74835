/*
 * Simulates one boxer of a two-fighter match: health, energy, position and facing in 16.16 fixed
 * point, an integer state machine that drives an M3G animation player, and per-move hit
 * statistics. Each step, update advances timers, refills energy, runs the current state's handler
 * and places the model, while onTick turns a command into guard switches, approaches, evasions or
 * strikes and passes other commands to updateAi. A strike goes from performMove through a strike
 * state to updateStrike, which calls the opponent's tryHit; tryHit applies damage through
 * applyHitDamage and chooses a reaction. Both fighters need setOpponent first, since many methods
 * change the other fighter's state.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * run is synchronized on this instance, but update, onTick, setState and the rest take no lock, so
 * any coordination between a loader thread and the game loop is left to the caller.
 */
public final class Combatant implements Runnable {

    /**
     * Reused by syncPosition to hold the offset to the opponent, so facing can be refreshed after
     * every movement step without allocating an array.
     */
    private int[] scratchVector = new int[2];
    /**
     * Holds whatever record.copy() returned in attachProfile. scaleStats rescales its stats in
     * place, and health, energy, reach, clip speed and all AI weights are read from it.
     */
    private SpriteRecord profile;
    /**
     * Counts up toward profile.reactionDelay in onTick and updateAi, and a command is acted on
     * only once it gets there. It goes back to 0 when a command is accepted or when reaction state
     * 38 or 39 starts.
     */
    private long attackTimer;
    /**
     * Passed to animationLoader.getEnd to find the user ID of the child of partsGroup that
     * applyFighterSetup shows.
     */
    private int slot;
    /**
     * Ceiling for energy in 16.16. reduceEnergy lowers it by a share of each strike's impulse, but
     * not below a quarter of full energy; accelerate, resetRound and scaleStats raise or reset it.
     */
    private int energyLimit;
    /**
     * Stamina in 16.16. Strikes drain it, floored at 0, and regenerateEnergy refills it and clamps
     * it to energyLimit; its ratio to full energy sets straight-clip speed and strike strength.
     */
    private int energy;
    /**
     * Energy cost of the pending strike, set by performMove. resolveHit halves it, and each way of
     * settling a strike subtracts what is left from energy and sets it back to 0.
     */
    private int impulse;
    /**
     * 16.16 amount that regenerateEnergy multiplies by delta << 6 on each step that refills.
     */
    private int energyRefillRate;
    /**
     * Milliseconds left on the cooldown set by resetCooldown. While it is above 0, performMove
     * gives strikes no impulse, so they cost no energy.
     */
    private long recoveryTimer;
    /**
     * Milliseconds of stun left, or -1 when none is running. update counts it down whenever it
     * runs or the fighter is exhausted and calls clearStun once it drops below 0.
     */
    private int stunTimer;
    /**
     * Countdown in milliseconds to the next health refill in recoverHealth; the starting -1 makes
     * the first call refill at once.
     */
    private int boostTimer;
    /**
     * profile.health * 10 + 50, the value health and healthCap start from each round.
     */
    private int baseHealth;
    /**
     * Upper limit for health. applyHitDamage lowers it with knockdowns and total damage, never
     * below the larger of baseHealth / 5 and 150.
     */
    private int healthCap;
    /**
     * Current health. 50 is the exhaustion line: applyHitDamage stops a hit from above at exactly
     * 50, so only a hit taken at 50 or less can reach 0.
     */
    private int health;
    /**
     * Degrees in 16.16; update passes it to setOrientation as a turn around the Y axis.
     */
    private int facingAngle;
    /**
     * X and Z in 16.16; getY returns the Z value, index 1.
     */
    private int[] position = new int[2];
    /**
     * Unit direction in 16.16 used by applyMovement, kept matched to facingAngle by setFacing and
     * setVelocityDir.
     */
    private int[] velocity = new int[2];
    /**
     * Arena limits in 16.16. applyMovement clamps position into them and isOutOfBounds reports
     * touching them.
     */
    private int[] minBounds = new int[2];
    private int[] maxBounds = new int[2];
    /**
     * Step of the current straight combo, 0 to 3. It picks the combo clip, multiplies strength and
     * impulse in performMove, and is cleared by reactions, approaches, dodges and by comboTimer
     * passing 1000.
     */
    private byte comboStep;
    /**
     * Milliseconds since the last hit or reaction; update adds delta in every state but 24.
     */
    private long idleTime;
    /**
     * Milliseconds since the last straight started or landed; update adds delta only while it is
     * below 1000.
     */
    private long comboTimer;
    /**
     * Changed in this code only through resetState and setState; setState also starts the matching
     * clip and resets stateElapsed.
     */
    public int state;
    /**
     * Milliseconds since the last successful setState, read by get-up, clinch and grab handlers.
     */
    public long stateElapsed;
    /**
     * The strike being prepared or thrown. Its dirty flag marks a strike not yet settled; update
     * refills energy only while it is clear.
     */
    private final EncoderSettings currentMove = new EncoderSettings();
    /**
     * Guard side: true for the side idled in state 0, false for state 1. isForwardReady and
     * isBackwardReady read it, and through them tryHit decides which incoming side is guarded.
     */
    private boolean forward;
    /**
     * Knockdowns this match, counted on each entry to state 24. They widen the accepted range in
     * computeDamage and lower healthCap by 50 each.
     */
    private byte knockdowns;
    /**
     * Knockdowns since startAttack or resetAfterAttack last cleared it.
     */
    private byte roundKnockdowns;
    /**
     * Count of landed strikes of mode 12 or 13.
     */
    private byte flips;
    /**
     * The other fighter. Several methods dereference it without a null check, so both fighters
     * need setOpponent before they act.
     */
    private Combatant opponent;
    /**
     * Receives hit markers, replay snapshots and screen shake from tryHit and setState, so it must
     * be set before any hit lands.
     */
    public GameThread hud;
    public World world;
    public Group modelGroup;
    public Group partsGroup;
    public AnimationPlayer animator;
    /**
     * AI behaviour 0 to 4 read by updateAi's main switch; setAiMode maps any other value to 0.
     */
    public byte aiMode;
    /**
     * Step within the current aiMode, put back to 0 by setAiMode.
     */
    public byte aiSubState;
    /**
     * Set by command 6 when it evades or approaches as a feint. The next command 6 follows it with
     * a mode 8 or 6 strike, and onTick ends the dodge early once the fighter leaves straight
     * range.
     */
    private boolean leftFeint;
    /**
     * Like leftFeint, but the follow-up is a mode 9 or 7 strike and the dodge ends once out of
     * mode-6 range.
     */
    private boolean rightFeint;
    /**
     * True during a chase, while updateAi keeps throwing straights until chaseCount runs out; any
     * hit handled by tryHit ends it.
     */
    private boolean chasing;
    /**
     * Set by tryHit when a counter guard in state 59 catches a strike; updateAi mode 1 reads and
     * clears it to throw the counter.
     */
    private boolean counterPending;
    /**
     * Straights left in the current chase.
     */
    private int chaseCount;
    /**
     * Drawn on entry to state 26 and compared against elapsed time by triggerFinish.
     */
    private int threshold;
    /**
     * Countdown that updateAi sub-states use for waits and evasion spans.
     */
    private int aiTimer;
    /**
     * Countdown to the next guard-side switch of a computer fighter.
     */
    private int nextActionTimer;
    /**
     * Milliseconds since updateAi last chose a mode.
     */
    private int sinceDecision;
    /**
     * While true, updateAi may choose a new mode after 2000 ms instead of 4000.
     */
    private boolean canDecide;
    /**
     * Makes the knockout sound and vibration in updateKnockout fire once per knockdown;
     * setState(24) clears it.
     */
    private boolean finishSent;
    /**
     * True for the player's fighter. It enables vibration on knockdown, selects the impulse rule
     * in performMove and is checked before the guardDelay increase in scaleStats.
     */
    private boolean humanControl;
    /**
     * Set while an approach (20, 21) or a clinch push is in progress; the approach handlers end
     * their state once it is cleared.
     */
    private boolean attacking;
    /**
     * Set while a dodge (22, 23) or a grab drives the fighter backward; cleared at the arena edge.
     */
    private boolean dodging;
    private boolean stunned;
    /**
     * Set by startCharge and cleared on entering 54, at the end of 57 or by any hit. It lets
     * applyMovement advance even when already near the opponent.
     */
    private boolean charging;
    /**
     * Set on entering lunge state 53. updateIdleMoves slides the fighter back while it stays set
     * and the opponent is near.
     */
    private boolean drifting;
    /**
     * Clip speed chosen on entering state 61 and applied only while the clip is inside a keyframe
     * span.
     */
    private short animSpeed;
    /**
     * Clip speed read in update before the animator advances, or 80 when there is no animator.
     */
    public long lastAnimSpeed;
    /**
     * Set once applyFighterSetup has shown a model part and stored the profile.
     */
    private boolean placed;
    /**
     * Milliseconds before decideAttack or startEvade will act again; feints in onTick set it to
     * 800. update decrements it only while it is 0 or more, so it rests at its first negative
     * value.
     */
    private int cooldown;
    /**
     * When false, applyHitDamage returns before any stat or health change.
     */
    private boolean takesDamage;
    /**
     * Whole-match counts per strike row. Rows follow the move mode: mode 0 uses rows 0 and 1 by
     * combo step, mode 1 rows 3 and 4, and modes 6, 7, 8 and 9 rows 1, 2, 4 and 5.
     */
    public int[][] matchStats = new int[6][3];
    /**
     * The same counts since clearRoundStats, updated together with matchStats by addStat.
     */
    public int[][] roundStats = new int[6][3];

    /**
     * Builds the fighter from a template node: its own World, a duplicate of the template, a new
     * Appearance and Texture2D for the body, and a looping idle clip. With a null template only
     * state and profile are set, and run loads the model later.
     */
    public Combatant(int slot, Node template) {
        this.slot = slot;
        // world and animator are still null at this point, so resetState skips its scene and clip
        // steps.
        this.resetState();
        // Starts from a default record so that applyFighterSetup has colour indices to compare
        // against.
        attachProfile(this, new SpriteRecord());
        if (template != null) {
            this.world = new World();
            Background background = new Background();
            // No colour clear but a depth clear, so this world renders over whatever is already in
            // the colour buffer while still depth-sorting its own meshes.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
            this.world.setBackground(background);
            // The duplicate is cast to Group, so the template must be a Group whose first child is
            // a Mesh.
            this.modelGroup = (Group)template.duplicate();
            this.world.addChild(this.modelGroup);
            // The part holder is looked up by user ID 16 and must be a Group.
            this.partsGroup = (Group)this.modelGroup.find(16);
            Appearance source = ((Mesh)this.modelGroup.getChild(0)).getAppearance(0);
            // The mesh gets an Appearance and Texture2D built from the source's settings, so the
            // setImage call in loadTextures changes this fighter's texture object rather than the
            // template's.
            Appearance copy = new Appearance();
            copy.setMaterial(source.getMaterial());
            copy.setCompositingMode(source.getCompositingMode());
            copy.setPolygonMode(source.getPolygonMode());
            Texture2D sourceTexture = source.getTexture(0);
            Texture2D texture = new Texture2D(sourceTexture.getImage());
            texture.setBlendColor(sourceTexture.getBlendColor());
            texture.setBlending(sourceTexture.getBlending());
            // Filtering is set to fixed values instead of being copied from the source texture
            // like the other settings.
            texture.setFiltering(208, 210);
            texture.setWrapping(sourceTexture.getWrappingS(), sourceTexture.getWrappingT());
            // The same Appearance then goes to the first mesh and to the node with user ID 21 in
            // partsGroup, so both show the texture loadTextures rebuilds.
            copy.setTexture(0, texture);
            ((Mesh)this.modelGroup.getChild(0)).setAppearance(0, copy);
            ((Mesh)this.partsGroup.find(21)).setAppearance(0, copy);
            // Clip 0 plays from the start and loops, at speed 80 with frame scale 40, the same
            // setup run uses.
            this.animator = BoxingGame.animationLoader.createPlayer(0, this.modelGroup);
            this.setAnimSpeed(80);
            AnimationPlayer.setFrameScale(this.animator, 40);
            AnimationPlayer.play(this.animator, 0, true, true);
        }
    }

    /**
     * Puts state, timers, flags and stats back to their starting values. energy, energyLimit,
     * baseHealth, health, healthCap and energyRefillRate are left as they are; scaleStats and
     * resetRound set those. A stunTimer or boostTimer of -1 means not running.
     */
    public void resetState() {
        this.scratchVector[0] = 0;
        this.scratchVector[1] = 0;
        this.attackTimer = 0L;
        this.stunTimer = -1;
        this.boostTimer = -1;
        this.facingAngle = 0;
        this.position[0] = 0;
        this.position[1] = 0;
        this.velocity[0] = 0;
        // velocity starts as the unit vector along Z, (0, 1.0) in 16.16.
        this.velocity[1] = 65536;
        // Bounds are plus or minus 12.0 in 16.16 on both axes.
        this.minBounds[0] = -786432;
        this.minBounds[1] = -786432;
        this.maxBounds[0] = 786432;
        this.maxBounds[1] = 786432;
        this.comboStep = 0;
        // Both timers start at -1; update adds delta to them, and comboTimer stops counting at
        // 1000.
        this.idleTime = -1L;
        this.comboTimer = -1L;
        this.state = 0;
        this.stateElapsed = 0L;
        this.forward = true;
        this.knockdowns = 0;
        this.roundKnockdowns = 0;
        this.flips = 0;
        this.aiMode = 0;
        this.aiSubState = 0;
        this.leftFeint = false;
        this.rightFeint = false;
        this.chasing = false;
        this.counterPending = false;
        this.chaseCount = 0;
        this.threshold = 0;
        this.aiTimer = 0;
        this.nextActionTimer = 0;
        this.sinceDecision = 0;
        // canDecide starts true so updateAi can choose its first mode after 2000 ms.
        this.canDecide = true;
        this.finishSent = false;
        // humanControl is set back to true here, so a computer fighter needs disableHumanControl
        // after each reset.
        this.humanControl = true;
        this.attacking = false;
        this.dodging = false;
        this.stunned = false;
        this.charging = false;
        this.drifting = false;
        // 80 is the default rate setState applies before every clip.
        this.animSpeed = 80;
        this.lastAnimSpeed = 80L;
        this.placed = false;
        this.cooldown = 0;
        this.takesDamage = true;

        // Both stat tables are 6 by 3, so the loops count down over every cell.
        for (int row = 5; row >= 0; --row) {
            for (int column = 2; column >= 0; --column) {
                this.matchStats[row][column] = 0;
                this.roundStats[row][column] = 0;
            }
        }

        // The scene steps run only once world and animator exist, which is not yet the case when
        // the constructor calls this.
        if (this.world != null) {
            this.world.setTranslation(0.0F, 0.0F, 0.0F);
            this.world.setRenderingEnable(true);
        }

        if (this.animator != null) {
            AnimationPlayer.setSpeed(this.animator, 80);
        }
    }

    /**
     * Call this once per profile, after applyFighterSetup. A second call remaps values that are
     * already remapped (57 becomes 63). Example: raw 50 gives 15 + 85*50/100 = 57.
     */
    public void scaleStats() {
        // Stats are remapped from 0..100 into 15..100.
        int minStat = 15;
        int statRange = 85;
        // Integer division rounds down: raw 0 gives 15 and raw 100 gives 100.
        this.profile.stamina = minStat + statRange * this.profile.stamina / 100;
        this.profile.health = (short)(minStat + statRange * this.profile.health / 100);
        this.profile.power = (short)(minStat + statRange * this.profile.power / 100);
        this.profile.defense = (short)(minStat + statRange * this.profile.defense / 100);
        this.profile.speed = (short)(minStat + statRange * this.profile.speed / 100);
        // stamina becomes whole units in 16.16. getFullEnergy derives the same value from stamina.
        this.energy = this.profile.stamina << 16;
        this.energyLimit = this.profile.stamina << 16;

        // profile.health 57 gives baseHealth 620. health and healthCap start at the same value.
        this.baseHealth = this.profile.health * 10 + 50;
        this.health = this.baseHealth;
        this.healthCap = this.baseHealth;
        // energyRefillRate is about a fifth of energy and is the refill rate used by regenerateEnergy.
        this.energyRefillRate = MathUtils.mulFixed(this.energy, 13107);
        // For a computer fighter while the game is busy, guardDelay grows by 1000. updateAi adds
        // guardDelay to every guard timer, so guard switches come later.
        if (!this.isHumanControlled() && BoxingGame.getInstance().isBusy()) {
            this.profile.guardDelay += 1000;
        }
    }

    private static void attachProfile(Combatant combatant, SpriteRecord record) {
        combatant.profile = record.copy();
    }

    public synchronized void run() {
        try {
            // The start index of clip set 0 doubles as the resource ID of the model loaded when
            // the constructor had no template.
            short sequence = BoxingGame.animationLoader.getStart(0);
            if (this.world == null) {
                // The first loaded object is used as the World, and its first child becomes
                // modelGroup.
                this.world = (World)BoxingGame.resources.loadModels(sequence)[0];
                if (this.world != null) {
                    BoxingGame.addBackground(this.world, true, false);
                    this.modelGroup = (Group)this.world.getChild(0);
                }
            }

            // If loading failed, modelGroup stays null and only setState(0) runs; any exception is
            // caught and ignored, which can leave the fighter partly built.
            if (this.modelGroup != null) {
                this.partsGroup = (Group)this.modelGroup.find(16);

                // All parts start hidden. applyFighterSetup then shows only the one whose user ID
                // matches the slot.
                for (int i = 0; i < this.partsGroup.getChildCount(); ++i) {
                    this.partsGroup.getChild(i).setRenderingEnable(false);
                }

                // A player already made by the constructor is kept.
                if (this.animator == null) {
                    this.animator = BoxingGame.animationLoader.createPlayer(0, this.modelGroup);
                }

                this.setAnimSpeed(80);
                AnimationPlayer.setFrameScale(this.animator, 40);
                AnimationPlayer.play(this.animator, 0, true, true);
            }

            // state is 0 after resetState, and setState returns early for a repeated 0, so the
            // clip started above stays in place.
            this.setState(0);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the part for the slot, rebuilds the body texture if any colour index changed, places
     * the model at the origin and stores the record as the profile. It needs partsGroup, so run or
     * the template constructor must have built the model first.
     */
    public void applyFighterSetup(int slot, SpriteRecord record) {
        this.slot = slot;
        // The end index for the slot is the user ID of the part to show; every other child is
        // hidden.
        short userId = BoxingGame.animationLoader.getEnd(this.slot);

        for (int i = 0; i < this.partsGroup.getChildCount(); ++i) {
            Node child = this.partsGroup.getChild(i);
            child.setRenderingEnable(false);
            if (child.getUserID() == userId) {
                child.setRenderingEnable(true);
            }
        }

        // Colours are compared with the previous profile, which attachProfile replaces only at the
        // end of this method.
        if (record.skinTone != this.profile.skinTone || record.glovesColor != this.profile.glovesColor || record.shortsColor != this.profile.shortsColor || record.bootsColor != this.profile.bootsColor) {
            // Each colour index selects from its own palette table, giving the four palette
            // resource IDs loadTextures reads, in the order skin, gloves, shorts, boots.
            loadTextures(SpriteTable.skinPalettes[record.skinTone], SpriteTable.glovesPalettes[record.glovesColor], SpriteTable.shortsPalettes[record.shortsColor], SpriteTable.bootsPalettes[record.bootsColor], this.modelGroup, BoxingGame.resources);
        }

        this.modelGroup.setRenderingEnable(true);
        this.modelGroup.setTranslation(0.0F, 0.0F, 0.0F);
        // placed is set whether or not the texture was rebuilt.
        this.placed = true;
        attachProfile(this, record);
    }

    public void setVisible(boolean visible) {
        if (this.modelGroup != null) {
            this.modelGroup.setRenderingEnable(visible);
        }
    }

    public void setTakesDamage(boolean takesDamage) {
        this.takesDamage = takesDamage;
    }

    public final void setOpponent(Combatant opponent) {
        this.opponent = opponent;
    }

    public final Combatant getOpponent() {
        return this.opponent;
    }

    public final void setHud(GameThread hud) {
        this.hud = hud;
    }

    /**
     * One simulation step. Timers advance first, then the handler for the current state runs, then
     * position and facing are copied to modelGroup so the scene shows this step's movement.
     */
    public final void update(long delta) {
        // State 63 skips timers, energy, health and the state handlers; updateAnimSpeed only
        // advances the clip and places the model.
        if (this.state == 63) {
            this.updateAnimSpeed(delta);
            return;
        }

        if (this.state != 24) {
            this.idleTime += delta;
        }

        // comboTimer is restarted at 0 by states 4 and 10 and by resolveHit. Once it
        // passes 1000, comboStep drops back to 0, so a follow-up has to come within
        // that window.
        if (this.comboTimer < 1000L) {
            this.comboTimer += delta;
            if (this.comboTimer >= 1000L) {
                this.comboStep = 0;
            }
        }

        // The decrement runs only while cooldown is 0 or more, so it stops at its first negative
        // value.
        if (this.cooldown >= 0) {
            this.cooldown = (int)(this.cooldown - delta);
        }

        // recoveryTimer only counts down here; hasCooldownNow and performMove read it.
        if (this.recoveryTimer > 0L) {
            this.recoveryTimer -= delta;
        }

        this.stateElapsed += delta;
        // A running stun or exhaustion takes this branch. Exhaustion with no stun running (-1)
        // goes negative at once, and clearStun then lifts health to half of healthCap on the
        // same step. startRecovery sets 16000, which then counts down.
        if (this.stunTimer >= 0 || this.isExhausted()) {
            this.stunTimer = (int)(this.stunTimer - delta);
            if (this.stunTimer < 0) {
                this.clearStun();
            }
        } else if (this.healthCap > this.health && (this.state == 0 || this.state == 1 || this.state == 20 || this.state == 21 || this.state == 23 || this.state == 22 || this.state == 55)) {
            this.recoverHealth(delta);
        }

        // lastAnimSpeed is read before the animator advances, so it holds the speed set during the
        // previous step.
        if (this.animator != null) {
            this.lastAnimSpeed = AnimationPlayer.getSpeed(this.animator);
        } else {
            this.lastAnimSpeed = 80L;
        }

        if (this.animator != null) {
            AnimationPlayer.update(this.animator, delta);
        }

        // Energy refills only while no move is pending.
        if (this.energy < this.getFullEnergy() && !this.currentMove.isDirty()) {
            this.updateEnergy(delta);
        }

        if (this.opponent != null && isHitReacting(this)) {
            // In states 25 to 27, health recovers by profile.defense * delta / (total damage +
            // 1), capped at healthCap. Example: height 57, delta 50 and damage 199 give +14.
            this.health = (int)(this.health + this.profile.defense * delta / (this.getRoundStat(-1, 6) + 1));
            if (this.health > this.healthCap) {
                this.health = this.healthCap;
            }
        }

        // The chain routes each group of states to one handler: 2 and 3 to updateBlocked; 4, 10,
        // 28, 29 and 44 to 47 to updateStrike; 16 to 19, 38 and 39 to updateHitReaction; 40 and 42
        // to updateWait; 41 and 43 to updateAttackChoice. States with no branch, such as 0, 1, 26
        // and 27, run no handler.
        if (this.state == 52) {
            this.updateTurning(delta);
        } else if (this.state == 25) {
            this.updateGetUp(delta);
        } else if (this.state != 3 && this.state != 2) {
            if (this.state != 4 && this.state != 46 && this.state != 47 && this.state != 10 && this.state != 44 && this.state != 45) {
                if (this.state != 28 && this.state != 29) {
                    if (this.state != 16 && this.state != 18 && this.state != 39) {
                        if (this.state != 17 && this.state != 19 && this.state != 38) {
                            if (this.state == 20) {
                                this.updateApproachLeft(delta);
                            } else if (this.state == 21) {
                                this.updateApproachRight(delta);
                            } else if (this.state == 23) {
                                this.updateDodgeLeft(delta);
                            } else if (this.state == 22) {
                                this.updateDodgeRight(delta);
                            } else if (this.state == 24) {
                                this.updateKnockout(delta);
                            } else if (this.state == 53) {
                                this.updateLunge(delta);
                            } else if (this.state == 54) {
                                this.updateRam(delta);
                            } else if (this.state == 55) {
                                this.updateClinch(delta);
                            } else if (this.state == 56) {
                                this.updateGrab(delta);
                            } else if (this.state == 58) {
                                this.updateBoost(delta);
                            } else if (this.state == 57) {
                                this.updateStanding(delta);
                            } else if (this.state != 40 && this.state != 42) {
                                if (this.state != 41 && this.state != 43) {
                                    if (this.state == 48 || this.state == 49) {
                                        this.restoreHealth();
                                    } else if (this.state == 59 || this.state == 60) {
                                        this.updateWaitGuard(delta);
                                    } else if (this.state == 61) {
                                        this.updateGuardChoice(delta);
                                    } else if (this.state == 62) {
                                        this.updateRetreat(delta);
                                    }
                                } else {
                                    this.updateAttackChoice(delta);
                                }
                            } else {
                                this.updateWait(delta);
                            }
                        } else {
                            this.updateHitReaction(delta);
                        }
                    } else {
                        this.updateHitReaction(delta);
                    }
                } else {
                    this.updateStrike(delta);
                }
            } else {
                this.updateStrike(delta);
            }
        } else {
            this.updateBlocked(delta);
        }

        // The model is placed after the handler so it shows this step's movement; updateAnimSpeed
        // repeats the same conversion for state 63.
        int x = this.position[0];
        int z = this.position[1];
        if (this.modelGroup != null) {
            // 16.16 fixed point to float
            this.modelGroup.setOrientation((float)this.facingAngle * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
            this.modelGroup.setTranslation((float)x * 1.5258789E-5F, 0.01F, (float)z * 1.5258789E-5F);
        }
    }

    /**
     * Used only for state 63. Clips 65 and 66 run at animSpeed inside keyframe spans and at 80
     * outside them, the same rule updateGuardChoice applies in state 61.
     */
    private final void updateAnimSpeed(long delta) {
        this.stateElapsed += delta;
        if (this.animator != null) {
            AnimationPlayer.update(this.animator, delta);
            if (AnimationPlayer.getCurrentIndex(this.animator) == 65 || AnimationPlayer.getCurrentIndex(this.animator) == 66) {
                if (AnimationPlayer.isInKeyframe(this.animator)) {
                    this.setAnimSpeed(this.animSpeed);
                } else {
                    this.setAnimSpeed(80);
                }
            }
        }

        int x = this.position[0];
        int z = this.position[1];
        if (this.modelGroup != null) {
            this.modelGroup.setOrientation((float)this.facingAngle * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
            this.modelGroup.setTranslation((float)x * 1.5258789E-5F, 0.01F, (float)z * 1.5258789E-5F);
        }
    }

    /**
     * Adds baseHealth / 50 to health each time boostTimer runs out, then rearms it at 2000. In
     * state 55 the countdown runs 16 times faster. Example: baseHealth 620 adds 12 per refill.
     */
    private final void recoverHealth(long delta) {
        if (this.boostTimer <= 0) {
            this.health += this.baseHealth / 50;
            if (this.healthCap < this.health) {
                this.health = this.healthCap;
            }

            this.boostTimer = 2000;
        } else if (this.state == 55) {
            // With delta 50, state 55 takes 800 off per step, so the 2000 wait runs out in 3 steps
            // instead of 40.
            this.boostTimer = (int)(this.boostTimer - (delta << 4));
        } else {
            this.boostTimer = (int)(this.boostTimer - delta);
        }
    }

    /**
     * When energy rises past 1703936, the idle clip for the current facing is replayed, and
     * playAnim sets its speed back to 80.
     */
    private final void updateEnergy(long delta) {
        // Energy is read before and after the refill, so the idle clip restarts only on the step
        // that crosses the mark, not on every step above it.
        int previousEnergy = this.energy;
        this.regenerateEnergy(delta);
        if (previousEnergy <= 1703936 && this.energy > 1703936) {
            if (this.state == 0) {
                this.playAnim(0, true, true);
            } else if (this.state == 1) {
                this.playAnim(2, true, true);
            }
        }
    }

    /**
     * When the turn clip ends, clips 45 and 47 hand over to idle clips 0 and 2; the state itself
     * does not change here.
     */
    private final void updateTurning(long delta) {
        if (!this.isAnimPlaying()) {
            if (this.getAnimId() == 45) {
                this.playAnim(0, false, true);
            } else if (this.getAnimId() == 47) {
                this.playAnim(2, false, true);
            }
        }
    }

    /**
     * State 25 ends once the time spent in it reaches the current clip's duration, and the fighter
     * then idles in state 0 whatever its guard side.
     */
    private final void updateGetUp(long delta) {
        if (this.stateElapsed >= AnimationPlayer.getDuration(this.animator)) {
            this.setState(0);
        }
    }

    /**
     * Handles guarded-hit states 2 and 3. The fighter may slide back through updateIdleMoves, and
     * when the block clip ends it idles on the forward side if isForwardReady allows, else in
     * state 1.
     */
    private final void updateBlocked(long delta) {
        this.updateIdleMoves(delta);
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            if (this.isForwardReady()) {
                this.setState(0);
            } else {
                this.setState(1);
            }
        }
    }

    /**
     * Drives a strike from its clip: forward motion for heavy strikes, one hit test while in
     * range, a miss once out of range after segment 0, and settlement when the clip stops.
     */
    private final void updateStrike(long delta) {
        if (this.animator != null && AnimationPlayer.isPlaying(this.animator)) {
            // Modes 7 and 9 carry the fighter forward during clip segment 1 by 835 * delta per
            // step, for example 41750, about 0.64 units, with delta 50.
            if (AnimationPlayer.isInSegment(this.animator, 1) && (this.currentMove.getMode() == 7 || this.currentMove.getMode() == 9)) {
                this.applyMovement(835L * delta);
            }

            if (this.isInRangeFor(this.currentMove.getMode())) {
                // The hit is tested once: it needs a pending move during segment 0, and clearDirty
                // afterwards keeps the next step from testing again. tryHit returns false when the
                // hit landed, which routes to resolveHit.
                if (this.currentMove.isDirty() && AnimationPlayer.isInSegment(this.animator, 0)) {
                    if (!this.opponent.tryHit(this.currentMove)) {
                        this.resolveHit(delta);
                    } else {
                        this.resolveBlock(delta);
                    }

                    this.currentMove.setIndex(this.comboStep);
                    this.currentMove.clearDirty();
                }
            } else if (AnimationPlayer.hasReachedSegment(this.animator, 0) && this.impulse > 0) {
                this.updateEvade(delta);
            }
        } else {
            // Clip stopped: updateRecover settles the strike and returns to idle.
            this.updateRecover(delta);
        }
    }

    /**
     * Called after an unguarded hit on the opponent. It restarts the 1000 combo window, halves
     * impulse and counts column 0 for the move's row. energyLimit then loses impulse >> 5 and energy
     * loses impulse, floored at 0. Modes 12 and 13 only count flips. Example: impulse 64000 halves
     * to 32000, and energyLimit loses 1000.
     */
    private final void resolveHit(long delta) {
        this.currentMove.setEnabled(false);
        this.comboTimer = 0L;
        // Straights use comboStep to pick the row: steps 0 and 1 count in row 0 for mode 0 or row
        // 3 for mode 1, later steps in row 1 or row 4, the same rows performMove counts attempts
        // in.
        if (this.currentMove.getMode() == 0) {
            this.impulse >>= 1;
            if (this.comboStep < 2) {
                this.addStat(0, 0, 1);
            } else {
                this.addStat(1, 0, 1);
            }
        } else if (this.currentMove.getMode() == 1) {
            this.impulse >>= 1;
            if (this.comboStep < 2) {
                this.addStat(3, 0, 1);
            } else {
                this.addStat(4, 0, 1);
            }
        } else if (this.currentMove.getMode() == 6) {
            this.impulse >>= 1;
            this.addStat(1, 0, 1);
        } else if (this.currentMove.getMode() == 7) {
            this.impulse >>= 1;
            this.addStat(2, 0, 1);
        } else if (this.currentMove.getMode() == 8) {
            this.impulse >>= 1;
            this.addStat(4, 0, 1);
        } else if (this.currentMove.getMode() == 9) {
            this.impulse >>= 1;
            this.addStat(5, 0, 1);
        } else if (this.currentMove.getMode() == 12 || this.currentMove.getMode() == 13) {
            ++this.flips;
        }

        // The limit loss uses the halved impulse, and energy also loses only the halved value, so
        // a landed strike costs half the energy of a miss or a block.
        this.reduceEnergy(this.impulse >> 5);
        this.energy -= this.impulse;
        if (this.energy <= 0) {
            this.energy = 0;
        }

        this.impulse = 0;
    }

    /**
     * Called when the opponent guarded. For a vulnerable strike, the clip duration becomes the
     * current progress plus 1200 (modes 6 and 8) or 1800 (modes 7 and 9). energyLimit loses only
     * impulse >> 6.
     */
    private final void resolveBlock(long delta) {
        // From updateStrike this runs only while the move is still pending, so isVulnerable holds
        // and the clip extension applies for modes 6 to 9.
        if (this.isVulnerable()) {
            if (this.currentMove.getMode() != 8 && this.currentMove.getMode() != 6) {
                if (this.currentMove.getMode() == 7 || this.currentMove.getMode() == 9) {
                    // setAnimTime changes the clip's duration: a blocked mode 7 strike at progress
                    // 500 gets duration 2300.
                    this.setAnimTime(AnimationPlayer.getProgress(this.animator) + 1800);
                }
            } else {
                this.setAnimTime(AnimationPlayer.getProgress(this.animator) + 1200);
            }
        }

        if (this.impulse > 0) {
            this.reduceEnergy(this.impulse >> 6);
            this.energy -= this.impulse;
            if (this.energy <= 0) {
                this.energy = 0;
            }

            this.impulse = 0;
        }

        this.currentMove.setEnabled(true);
    }

    /**
     * The out-of-range counterpart of resolveBlock: the duration becomes progress plus 1100 or
     * 1600, and energyLimit loses impulse >> 5.
     */
    public void updateEvade(long delta) {
        // Reached from updateStrike only in strike states, all of which isVulnerable lists, so the
        // extension applies for modes 6 to 9 there.
        if (this.isVulnerable()) {
            if (this.currentMove.getMode() != 8 && this.currentMove.getMode() != 6) {
                if (this.currentMove.getMode() == 7 || this.currentMove.getMode() == 9) {
                    this.setAnimTime(AnimationPlayer.getProgress(this.animator) + 1600);
                }
            } else {
                this.setAnimTime(AnimationPlayer.getProgress(this.animator) + 1100);
            }
        }

        if (this.impulse > 0) {
            this.reduceEnergy(this.impulse >> 5);
        }

        // A miss costs the whole impulse in energy, twice what a landed strike costs.
        this.energy -= this.impulse;
        if (this.energy <= 0) {
            this.energy = 0;
        }

        this.impulse = 0;
        // clearDirty stops any later hit test for this strike, even if the opponent steps back
        // into range before the clip ends.
        this.currentMove.clearDirty();
    }

    /**
     * The strike clip has ended. Modes 0 and 1 advance comboStep, which performMove
     * wraps to 0 at 4. Unspent impulse is taken from energy.
     */
    public void updateRecover(long delta) {
        // comboStep grows whether or not the straight landed; performMove wraps it after 3, and
        // comboTimer clears it after 1000 ms without a new straight.
        if (this.currentMove != null) {
            if (this.currentMove.getMode() == 0 || this.currentMove.getMode() == 1) {
                ++this.comboStep;
            }

            // Any impulse no earlier step spent is charged to energy now.
            this.energy -= this.impulse;
            if (this.energy <= 0) {
                this.energy = 0;
            }

            this.impulse = 0;
            // The idle state follows the guard side; the pending flag is cleared only after
            // setState has run.
            if (this.forward) {
                this.setState(0);
            } else {
                this.setState(1);
            }

            this.currentMove.clearDirty();
        }
    }

    /**
     * Handles light reactions 16 to 19 and heavy reactions 38 and 39 until the reaction clip
     * stops.
     */
    private final void updateHitReaction(long delta) {
        if (this.state != 39 && this.state != 38) {
            this.updateIdleMoves(delta);
        } else {
            // Heavy reactions push the fighter back: delta 50 gives -(26200 >> 1) = -13100, about
            // 0.2 units, and the negative distance also turns it in applyMovement.
            this.applyMovement(-(524L * delta >> 1));
        }

        // stunned is cleared when the clip stops. A still-pending move makes isBackwardReady
        // false, so that case returns to state 0.
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            this.stunned = false;
            if (this.isBackwardReady()) {
                this.setState(1);
            } else {
                this.setState(0);
            }
        }
    }

    /**
     * Moves forward until within reach or until attacking is cleared, then idles in state 0.
     * updateApproachRight does the same but ends in state 1.
     */
    private final void updateApproachLeft(long delta) {
        if (this.attacking) {
            // Delta 50 moves 26200, about 0.4 units. applyMovement refuses forward steps once near
            // unless charging or in a grab state, so isNearOpponent below is what ends the
            // approach.
            this.applyMovement(524L * delta);
        }

        if (this.isNearOpponent()) {
            this.attacking = false;
        }

        if (!this.attacking) {
            this.setState(0);
        }
    }

    private final void updateApproachRight(long delta) {
        if (this.attacking) {
            this.applyMovement(524L * delta);
        }

        if (this.isNearOpponent()) {
            this.attacking = false;
        }

        if (!this.attacking) {
            this.setState(1);
        }
    }

    /**
     * Backs away until the arena edge: a negative distance moves against velocity and turns the
     * fighter, and once isOutOfBounds holds the dodge ends in state 0. updateDodgeRight does the
     * same but ends in state 1.
     */
    private final void updateDodgeLeft(long delta) {
        if (this.dodging) {
            this.applyMovement(-524L * delta);
        }

        if (this.isOutOfBounds()) {
            this.dodging = false;
        }

        if (!this.dodging) {
            this.setState(0);
        }
    }

    private final void updateDodgeRight(long delta) {
        if (this.dodging) {
            this.applyMovement(-524L * delta);
        }

        if (this.isOutOfBounds()) {
            this.dodging = false;
        }

        if (!this.dodging) {
            this.setState(1);
        }
    }

    /**
     * The knockout effects wait until the knockdown clip reaches segment 0, and finishSent keeps
     * them from repeating while the clip stays there.
     */
    private final void updateKnockout(long delta) {
        if (this.isInAnimSegment(0) && !this.finishSent) {
            if (this.humanControl) {
                BoxingGame.getInstance().vibrate();
            }

            BoxingGame.audioManager.play(1031);
            this.finishSent = true;
        }
    }

    private final void updateLunge(long delta) {
        if (this.animator != null && AnimationPlayer.isPlaying(this.animator)) {
            // Segment 0 closes the gap while the squared distance exceeds the squared contact
            // distance; mulFixed squares the 16.16 value so both sides share getDistanceSquared's
            // scale.
            if (this.animator != null && AnimationPlayer.isInSegment(this.animator, 0) && this.getDistanceSquared(this.opponent) > MathUtils.mulFixed(157286, 157286)) {
                this.applyMovement(524L * delta);
                // push back when closer than the contact distance
                int overlap = 157286 - this.getDistance(this.opponent);
                if (overlap > 0) {
                    // Half the overlap is undone along velocity: an overlap of 10000 moves the
                    // fighter back 5000 in its facing direction.
                    this.position[0] -= MathUtils.mulFixed(overlap >> 1, this.velocity[0]);
                    this.position[1] -= MathUtils.mulFixed(overlap >> 1, this.velocity[1]);
                }
            }

            if (this.animator != null && AnimationPlayer.isInSegment(this.animator, 1)) {
                // The grab lands in segment 1 if the opponent is within contact and not already in
                // a grab state; the opponent enters 54 and turns to face this fighter.
                if (!this.opponent.isAttackState() && this.getDistanceSquared(this.opponent) <= MathUtils.mulFixed(157286, 157286)) {
                    this.opponent.setState(54);
                    this.opponent.syncPosition();
                }
            } else if (this.animator != null && AnimationPlayer.hasReachedSegment(this.animator, 1) && !this.opponent.isAttackState()) {
                this.setState(58);
            }
        } else if (this.opponent.isAttackState()) {
            if (this.isExhausted()) {
                this.clearStun();
            }

            if (this.animator != null) {
                AnimationPlayer.play(this.animator, 52, true, false);
            }
        }
    }

    /**
     * The grabbed fighter stays in 54 until its clip stops, then puts the lunger into 55;
     * setState(55) in turn puts this fighter into 56.
     */
    private final void updateRam(long delta) {
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            this.opponent.setState(55);
        }
    }

    /**
     * Runs for the lunger in 55: decideAttack refreshes attacking, the fighter pushes forward, and
     * the whole overlap inside contact distance is undone along velocity so the two stay touching.
     * attacking is cleared once the held fighter reaches the edge.
     */
    private final void updateClinch(long delta) {
        this.decideAttack();
        this.applyMovement(524L * delta);
        int overlap = 157286 - this.getDistance(this.opponent);
        if (overlap > 0) {
            this.position[0] -= MathUtils.mulFixed(overlap, this.velocity[0]);
            this.position[1] -= MathUtils.mulFixed(overlap, this.velocity[1]);
        }

        if (this.opponent.isOutOfBounds()) {
            this.attacking = false;
        }

        // The clinch ends for both fighters in 57 when charging holds and either the push has
        // stopped or more than 1000 ms have passed in the state.
        if (this.isChargingAttack() && (!this.attacking || this.stateElapsed > 1000L)) {
            this.setState(57);
            this.opponent.setState(57);
        }
    }

    /**
     * Runs for the held fighter in 56: dodging is set each step and the fighter is driven backward
     * with the same overlap correction, until the arena edge clears dodging.
     */
    private final void updateGrab(long delta) {
        this.setDodging(true);
        this.applyMovement(-524L * delta);
        int overlap = 157286 - this.getDistance(this.opponent);
        if (overlap > 0) {
            this.position[0] -= MathUtils.mulFixed(overlap, this.velocity[0]);
            this.position[1] -= MathUtils.mulFixed(overlap, this.velocity[1]);
        }

        if (this.isOutOfBounds()) {
            this.dodging = false;
        }

        if (this.isChargingAttack() && (!this.dodging || this.stateElapsed > 1000L)) {
            this.setState(57);
            this.opponent.setState(57);
        }
    }

    /**
     * State 58 follows a lunge that grabbed nothing; it returns to state 0 when the clip stops.
     */
    private final void updateBoost(long delta) {
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            this.setState(0);
        }
    }

    /**
     * Both fighters in 57 slide back only during keyframe spans; when the clip stops, charging is
     * cleared and the fighter idles on its guard side.
     */
    private final void updateStanding(long delta) {
        if (this.animator != null && AnimationPlayer.isPlaying(this.animator)) {
            if (this.animator != null && AnimationPlayer.isInKeyframe(this.animator)) {
                this.applyMovement(-524L * delta);
            }
        } else {
            this.charging = false;
            this.setState(this.isForwardReady() ? 0 : 1);
        }
    }

    /**
     * States 40 and 42 are wind-ups. When the clip stops, the pending mode picks the follow-up: 8
     * gives 46, 6 gives 44, 7 gives 43 and 9 gives 41; other modes go to 41 if primary, else 43.
     */
    private final void updateWait(long delta) {
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            if (this.currentMove.getMode() == 8) {
                this.setState(46);
            } else if (this.currentMove.getMode() == 6) {
                this.setState(44);
            } else if (this.currentMove.getMode() == 7) {
                this.setState(43);
            } else if (this.currentMove.getMode() == 9) {
                this.setState(41);
            } else if (this.currentMove.isPrimary()) {
                this.setState(41);
            } else {
                this.setState(43);
            }
        }
    }

    /**
     * States 41 and 43: with no animator, or once the clip has stopped with a move still pending,
     * a primary move goes to 47 and any other to 45.
     */
    private final void updateAttackChoice(long delta) {
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator) && this.currentMove.isDirty()) {
            if (this.currentMove.isPrimary()) {
                this.setState(47);
            } else {
                this.setState(45);
            }
        }
    }

    /**
     * States 59 and 60 hold the counter guard; the fighter may drift back, then idles on its guard
     * side when the clip stops.
     */
    private final void updateWaitGuard(long delta) {
        this.updateIdleMoves(delta);
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            if (this.forward) {
                this.setState(0);
            } else {
                this.setState(1);
            }
        }
    }

    /**
     * State 61 is entered when this fighter's strike was countered; the clip runs at animSpeed
     * inside keyframe spans and at 80 outside them, then idles on the guard side.
     */
    private final void updateGuardChoice(long delta) {
        if (this.animator != null && AnimationPlayer.isPlaying(this.animator)) {
            if (AnimationPlayer.isInKeyframe(this.animator)) {
                this.setAnimSpeed(this.animSpeed);
            } else {
                this.setAnimSpeed(80);
            }
        } else if (this.forward) {
            this.setState(0);
        } else {
            this.setState(1);
        }
    }

    /**
     * A retreat ends with the 5000 cooldown and energy refilled to energyLimit.
     */
    private final void updateRetreat(long delta) {
        if (this.animator == null || !AnimationPlayer.isPlaying(this.animator)) {
            this.resetCooldown();
            if (this.isBackwardReady()) {
                this.setState(1);
            } else {
                this.setState(0);
            }
        }
    }

    public final boolean isAnimPlaying() {
        return AnimationPlayer.isPlaying(this.animator);
    }

    public final boolean isInAnimSegment(int segment) {
        return AnimationPlayer.isInSegment(this.animator, segment);
    }

    public final void enableHumanControl() {
        this.humanControl = true;
    }

    public final void disableHumanControl() {
        this.humanControl = false;
    }

    /**
     * Slides the fighter back by 835 * delta while drifting and near the opponent; once they are
     * apart drifting is cleared and stays off until the next lunge sets it.
     */
    private final void updateIdleMoves(long delta) {
        if (this.isNearOpponent() && this.drifting) {
            this.applyMovement(-835L * delta);
        } else {
            this.drifting = false;
        }
    }

    public final Group getModelGroup() {
        return this.modelGroup;
    }

    /**
     * Removes the model from this fighter's world only if it is a direct child, so another world
     * can take it; the group is returned either way.
     */
    public final Group detachModelGroup() {
        if (this.modelGroup != null && this.modelGroup.getParent() == this.world) {
            this.world.removeChild(this.modelGroup);
        }

        return this.modelGroup;
    }

    /**
     * Moves the model back under this fighter's world. Any current parent must be a World, since
     * it is cast to one before removeChild.
     */
    public final void attachModelGroup() {
        if (this.modelGroup != null && this.modelGroup.getParent() != this.world) {
            if (this.modelGroup.getParent() != null) {
                ((World)this.modelGroup.getParent()).removeChild(this.modelGroup);
            }

            this.world.addChild(this.modelGroup);
        }
    }

    public final EncoderSettings getMove() {
        return this.currentMove;
    }

    /**
     * Copies the match totals only; target needs at least 6 rows of 3.
     */
    public final void copyStats(int[][] target) {
        for (int row = 5; row >= 0; --row) {
            for (int column = 2; column >= 0; --column) {
                target[row][column] = this.matchStats[row][column];
            }
        }
    }

    public final long getAnimLength() {
        return AnimationPlayer.getDuration(this.animator);
    }

    /**
     * Starts a 16000 stun on this fighter. The opponent loses exhaustion and gets the 5000
     * cooldown with energy refilled.
     */
    public final void startRecovery() {
        // recoveryTimer is cleared on this fighter while the opponent's is set to 5000, so during
        // those 5000 ms the opponent's strikes draw no energy.
        this.recoveryTimer = 0L;
        this.stunTimer = 16000;
        if (this.opponent.isExhausted()) {
            this.opponent.clearStun();
        }

        this.opponent.resetCooldown();
    }

    private final void resetCooldown() {
        this.recoveryTimer = 5000L;
        this.energy = this.energyLimit;
    }

    /**
     * health is lifted to half of healthCap only when it is 50 or less, so 0 also becomes
     * healthCap / 2.
     */
    public final void clearStun() {
        // Also refills this fighter's energy to energyLimit and starts its 5000 ms cooldown
        // through resetCooldown.
        this.stunTimer = -1;
        this.resetCooldown();
        if (this.health <= 50) {
            this.health = this.healthCap >> 1;
        }
    }

    public final boolean isStunned() {
        return this.stunned;
    }

    /**
     * Exhausted means health in 1..50, outside states 24 to 27. A value of 0 is not
     * exhausted.
     */
    public final boolean isExhausted() {
        return this.health <= 50 && this.health > 0 && this.state != 26 && this.state != 27 && this.state != 25 && this.state != 24;
    }

    /**
     * States 54 to 57 make up the grab and clinch. In them applyMovement keeps moving toward the
     * opponent even when near, and exhaustion does not slow movement.
     */
    public final boolean isAttackState() {
        return this.state == 55 || this.state == 56 || this.state == 54 || this.state == 57;
    }

    public final boolean hasCooldownNow() {
        return this.recoveryTimer > 0L;
    }

    public final boolean isChargingAttack() {
        return this.charging && this.isAttackState();
    }

    /**
     * Sets the clip's duration, not its playback position; advanceAnim seeks instead.
     */
    public final void setAnimTime(long time) {
        AnimationPlayer.setDuration(this.animator, time);
    }

    public final void setAnimSpeed(int speed) {
        if (this.animator != null) {
            AnimationPlayer.setSpeed(this.animator, speed);
        }
    }

    public final long getAnimPosition() {
        return this.animator != null ? AnimationPlayer.getProgress(this.animator) : 0L;
    }

    public final void advanceAnim(long time) {
        if (this.animator != null) {
            AnimationPlayer.seek(this.animator, time);
        }
    }

    public final int getAnimId() {
        return this.animator != null ? AnimationPlayer.getCurrentIndex(this.animator) : -1;
    }

    public final boolean isAnimLooping() {
        return this.animator != null ? AnimationPlayer.isLooping(this.animator) : false;
    }

    /**
     * Sets the speed of a straight, combo or strike clip from energy and profile.speed; any other
     * clip is left as it is.
     */
    private final void updateAnimSpeedFromTable() {
        if (this.animator == null) {
            return;
        }
        // The clip rate follows current energy relative to full energy, spread by profile.speed.
        // Example: width 57 gives range 25, so the rate is 89 at full energy and (64 + 6) >> 1 = 35
        // when exhausted.
        switch (AnimationPlayer.getCurrentIndex(this.animator)) {
            case 1:
            case 3:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 32:
            case 33:
            case 36:
            case 37: {
                // range is a long, so range * energy cannot overflow, and with energy at most full
                // energy the added term stays between 0 and range.
                long range = 44 * this.profile.speed / 100;
                long animRate;
                if (this.isExhausted()) {
                    animRate = 64L + (range >> 2) >> 1;
                } else {
                    animRate = 64L + range * this.energy / this.getFullEnergy();
                }

                this.setAnimSpeed((int)animRate);
                break;
            }
            // Wind-up and strike clips start from 40 rather than 64, with a wider spread of 60
            // percent of speed.
            case 30:
            case 31:
            case 34:
            case 35: {
                // Width 57 gives range 34, so the rate is 40 + 34 = 74 at full energy.
                long range = 60 * this.profile.speed / 100;
                long animRate;
                if (this.isExhausted()) {
                    animRate = 64L + (range >> 2) >> 1;
                } else {
                    animRate = 40 + (int)(range * this.energy / this.getFullEnergy());
                }

                this.setAnimSpeed((int)animRate);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a clip, then sets its speed: the energy table for straight, combo and strike clips,
     * 128 for the listed clips, and 80 for all others.
     */
    public void playAnim(int index, boolean restart, boolean loop) {
        AnimationPlayer.play(this.animator, index, restart, loop);
        switch (index) {
            case 1:
            case 3:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                this.updateAnimSpeedFromTable();
                break;
            case 49:
            case 50:
            case 59:
            case 60:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                this.setAnimSpeed(128);
                break;
            default:
                this.setAnimSpeed(80);
                break;
        }
    }

    public final void stopAnim() {
        AnimationPlayer.setPlaying(this.animator, false);
    }

    /**
     * Returns profile.power; every performMove call in onTick and updateAi passes it as the move's
     * power.
     */
    public final short getControlRating() {
        return this.profile.power;
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final int getEnergyLimit() {
        return this.energyLimit;
    }

    /**
     * Full energy from the profile in 16.16. energyLimit is the current ceiling below it.
     */
    public final int getFullEnergy() {
        return this.profile.stamina << 16;
    }

    /**
     * Amount above the exhaustion line of 50; negative when exhausted or down.
     */
    public final int getHealthExcess() {
        return this.health - 50;
    }

    public final int getHealthCapExcess() {
        return this.healthCap - 50;
    }

    public final int getBaseHealthExcess() {
        return this.baseHealth - 50;
    }

    public final int getAgility() {
        return this.profile.rate;
    }

    public final int getWeightRating() {
        return this.profile.scale;
    }

    public final void clearComboStep() {
        this.comboStep = 0;
    }

    public final void setComboStep(int comboStep) {
        this.comboStep = (byte)comboStep;
    }

    public final byte getComboStep() {
        return this.comboStep;
    }

    public final int getState() {
        return this.state;
    }

    // Columns: 0 landed, 1 attempts, 2 damage. Rows below 0 or above 5 give totals.
    public final int getRoundStat(int row, int kind) {
        // Rows 0 to 5 take kinds 0 to 5; any other row takes the totals kinds 6 to 9. Kind 4 is a
        // hit percentage, so 3 landed of 4 attempts gives 75. A kind outside the group gives -1.
        if (row >= 0 && row < 6) {
            int attempts = this.matchStats[row][1];
            int landed = this.matchStats[row][0];
            int damage = this.matchStats[row][2];
            switch (kind) {
                case 0:
                    return landed;
                case 1:
                    return attempts;
                case 2:
                    return damage;
                case 3:
                    return attempts - landed;
                case 4:
                    if (attempts == 0) {
                        return 0;
                    }
                    return landed * 100 / attempts;
                case 5:
                    if (attempts == 0) {
                        return 0;
                    }
                    return (attempts - landed) * 100 / attempts;
                default:
                    return -1;
            }
        }
        switch (kind) {
            case 6: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.matchStats[r][2];
                }
                return sum;
            }
            case 7: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.matchStats[r][1];
                }
                return sum;
            }
            case 8: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.matchStats[r][0];
                }
                return sum;
            }
            case 9: {
                int attempts = 0;
                for (int r = 5; r >= 0; r--) {
                    attempts += this.matchStats[r][1];
                }
                if (attempts <= 0) {
                    return 0;
                }
                int landed = 0;
                for (int r = 5; r >= 0; r--) {
                    landed += this.matchStats[r][0];
                }
                // Integer division: 3 landed over 10 attempts gives 0.
                return landed / attempts;
            }
            default:
                return -1;
        }
    }

    /**
     * Reads roundStats for single rows and for the damage total of kind 6, with the same kinds as
     * getRoundStat.
     */
    public final int getCurrentRoundStat(int row, int kind) {
        if (row >= 0 && row < 6) {
            int attempts = this.roundStats[row][1];
            int landed = this.roundStats[row][0];
            int damage = this.roundStats[row][2];
            switch (kind) {
                case 0:
                    return landed;
                case 1:
                    return attempts;
                case 2:
                    return damage;
                case 3:
                    return attempts - landed;
                case 4:
                    if (attempts == 0) {
                        return 0;
                    }
                    return landed * 100 / attempts;
                case 5:
                    if (attempts == 0) {
                        return 0;
                    }
                    return (attempts - landed) * 100 / attempts;
                default:
                    return -1;
            }
        }
        switch (kind) {
            case 6: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.roundStats[r][2];
                }
                return sum;
            }
            case 7: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.matchStats[r][1];
                }
                return sum;
            }
            case 8: {
                int sum = 0;
                for (int r = 5; r >= 0; r--) {
                    sum += this.matchStats[r][0];
                }
                return sum;
            }
            case 9: {
                int attempts = 0;
                for (int r = 5; r >= 0; r--) {
                    attempts += this.matchStats[r][1];
                }
                if (attempts <= 0) {
                    return 0;
                }
                int landed = 0;
                for (int r = 5; r >= 0; r--) {
                    landed += this.matchStats[r][0];
                }
                return landed / attempts;
            }
            default:
                return -1;
        }
    }

    /**
     * Adds to both tables at once, so round and match counts move together; row and column must be
     * inside the 6 by 3 arrays.
     */
    public final void addStat(int row, int column, int amount) {
        if ((row >= 0 || row < 6) && (column >= 0 || column < 3)) {
            this.matchStats[row][column] += amount;
            this.roundStats[row][column] += amount;
        }
    }

    /**
     * Clears only the per-round table; match totals and knockdown counters stay.
     */
    public final void clearRoundStats() {
        for (int row = 5; row >= 0; row--) {
            for (int column = 2; column >= 0; column--) {
                this.roundStats[row][column] = 0;
            }
        }
    }

    public final byte getKnockdowns() {
        return this.knockdowns;
    }

    public final byte getRoundKnockdowns() {
        return this.roundKnockdowns;
    }

    public final byte getFlips() {
        return this.flips;
    }

    /**
     * facingAngle is kept in 16.16 degrees because setOrientation takes degrees. velocity is the
     * matching unit vector.
     */
    public final void setFacing(int angle) {
        // Multiplying by 1144 turns 16.16 degrees into 16.16 radians for cosFixed and sinFixed;
        // 1144 / 65536 is about pi / 180. Example: 90 degrees gives velocity close to (0, 1.0).
        // modelGroup must be non-null.
        int radians = MathUtils.mulFixed(angle, 1144);
        this.facingAngle = angle;
        this.velocity[0] = MathUtils.cosFixed(radians);
        this.velocity[1] = MathUtils.sinFixed(radians);
        this.modelGroup.setOrientation((float)this.facingAngle * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * dx and dz must not both be 0, since their length becomes a divisor. Example: (3.0, 4.0) has
     * length 5.0, inverse 13107, and normalises to about (0.6, 0.8).
     */
    public final void setVelocityDir(int dx, int dz) {
        int[] direction = new int[]{dx, dz};
        // normalise to unit length in 16.16
        int inverseLength = (int)(4294967296L / MathUtils.sqrtFixed(MathUtils.mulFixed(dx, dx) + MathUtils.mulFixed(dz, dz)));
        direction[0] = MathUtils.mulFixed(direction[0], inverseLength);
        direction[1] = MathUtils.mulFixed(direction[1], inverseLength);
        int angle = MathUtils.acosFixed(direction[1]);
        // The sign of x is folded into the angle, since acos alone cannot tell left from right.
        if (direction[0] < 0) {
            angle = -angle;
        }

        // 3754936 / 65536 is about 180 / pi, taking the signed acos result back to degrees; unlike
        // setFacing, the model's orientation waits for the next update.
        this.facingAngle = MathUtils.mulFixed(angle, 3754936);
        this.velocity[0] = direction[0];
        this.velocity[1] = direction[1];
    }

    public final void getVelocity(int[] target) {
        target[0] = this.velocity[0];
        target[1] = this.velocity[1];
    }

    /**
     * Sets position and places the model at once; modelGroup must exist.
     */
    public final void setPosition(int x, int z) {
        this.position[0] = x;
        this.position[1] = z;
        this.modelGroup.setTranslation((float)x * 1.5258789E-5F, 0.01F, (float)z * 1.5258789E-5F);
    }

    public final void getPosition(int[] target) {
        target[0] = this.position[0];
        target[1] = this.position[1];
    }

    public final int getX() {
        return this.position[0];
    }

    public final int getY() {
        return this.position[1];
    }

    public final boolean isHumanControlled() {
        return this.humanControl;
    }

    /**
     * True while knocked down (24) or in states 25 to 27. applyMovement then leaves that fighter's
     * facing alone, and tryHit ignores hits on it.
     */
    public final boolean isStandingHit() {
        return this.state == 24 || isHitReacting(this);
    }

    public static final boolean isHitReacting(Combatant combatant) {
        return combatant.state == 26 || combatant.state == 27 || combatant.state == 25;
    }

    /**
     * States 40 to 43 are strike wind-ups; performMove reads them to choose a follow-up state for
     * modes 6 and 8.
     */
    public final boolean isMeleeState() {
        return this.state == 40 || this.state == 41 || this.state == 42 || this.state == 43;
    }

    /**
     * 41 and 43 hand over to 45 or 47 through updateAttackChoice, and performMove reads them for
     * modes 7 and 9.
     */
    public final boolean isAlternateAttack() {
        return this.state == 41 || this.state == 43;
    }

    public final boolean isAttackingNow() {
        return this.isAlternateAttack() && !AnimationPlayer.isPlaying(this.animator);
    }

    /**
     * True with a strike pending or in any strike state. It stops guarding in tryHit, makes both
     * ready checks false and pauses the reaction timer outside idle.
     */
    public final boolean isVulnerable() {
        return this.currentMove.isDirty() || this.state == 4 || this.state == 46 || this.state == 47 || this.state == 10 || this.state == 44 || this.state == 45 || this.state == 29 || this.state == 28;
    }

    /**
     * Guard on the forward side counts only when not mid-strike and not retreating.
     */
    public final boolean isForwardReady() {
        return this.forward && !this.isVulnerable() && this.state != 62;
    }

    public final boolean isBackwardReady() {
        return !this.forward && !this.isVulnerable() && this.state != 62;
    }

    /**
     * Refills energy and health from the profile and clears counters and both stat tables; state,
     * position, AI fields and timers other than attackTimer are left. The health formula matches
     * scaleStats, so it relies on the already scaled profile.
     */
    public final void resetRound() {
        this.energy = this.getFullEnergy();
        this.energyLimit = this.getFullEnergy();
        this.baseHealth = this.profile.health * 10 + 50;
        this.health = this.baseHealth;
        this.healthCap = this.baseHealth;
        this.energyRefillRate = MathUtils.mulFixed(this.energy, 13107);
        this.attackTimer = 0L;
        this.flips = 0;
        this.knockdowns = 0;
        this.roundKnockdowns = 0;

        for (int row = 0; row < 6; ++row) {
            for (int column = 0; column < 3; ++column) {
                this.matchStats[row][column] = 0;
                this.roundStats[row][column] = 0;
            }
        }
    }

    /**
     * Called each update step in states 48 and 49, and by triggerFinish.
     */
    public final void restoreHealth() {
        this.health = this.healthCap;
    }

    /**
     * Raises energyLimit by 3/32 of itself plus 5/32 of full energy, caps it at full, and refills
     * energy. For example, from a quarter of full it rises to 55/128 of full.
     */
    public final void accelerate() {
        this.energyLimit += (this.energyLimit * 3 >> 5) + (this.getFullEnergy() * 5 >> 5);
        if (this.energyLimit > this.getFullEnergy()) {
            this.energyLimit = this.getFullEnergy();
        }

        this.energy = this.energyLimit;
    }

    /**
     * Touching counts as out, and applyMovement clamps onto the bound, so a fighter pushed to the
     * edge stays out until it moves inward.
     */
    public final boolean isOutOfBounds() {
        if (this.position[0] <= this.minBounds[0]) {
            return true;
        } else if (this.position[1] <= this.minBounds[1]) {
            return true;
        } else if (this.position[0] >= this.maxBounds[0]) {
            return true;
        } else {
            return this.position[1] >= this.maxBounds[1];
        }
    }

    /**
     * Offset from this fighter to the opponent in 16.16.
     */
    public final void getRelativePosition(int[] target) {
        target[0] = this.opponent.position[0] - this.position[0];
        target[1] = this.opponent.position[1] - this.position[1];
    }

    /**
     * Turns this fighter to face the opponent; the two positions must differ, or setVelocityDir
     * divides by a zero length.
     */
    public final void syncPosition() {
        this.getRelativePosition(this.scratchVector);
        this.setVelocityDir(this.scratchVector[0], this.scratchVector[1]);
    }

    /**
     * reach is the sum of both rate values, squared with mulFixed to match getDistanceSquared.
     * Example: rates of 1.0 each (65536) give reach 2.0 and a squared limit of 4.0 (262144).
     */
    public final boolean isNearOpponent() {
        int reach = this.profile.rate + this.opponent.profile.rate;
        int reachSquared = MathUtils.mulFixed(reach, reach);
        return this.getDistanceSquared(this.opponent) <= reachSquared;
    }

    public final void applyMovement(long distance) {
        // Forward motion is dropped while near unless the fighter is in a grab state or charging;
        // backward motion is never blocked here.
        if (this.isNearOpponent() && distance >= 0L && !this.isAttackState() && !this.charging) {
            return;
        }

        if (distance < 0L) {
            // A negative distance also turns the fighter by a share of 15 degrees (983040 in
            // 16.16), the share coming from smoothstepFixed of the distance.
            this.setFacing(this.facingAngle + MathUtils.mulFixed((MathUtils.smoothstepFixed(-65536, 0, (int)distance) >> 1) + 32768, 983040));
        }

        if (this.isExhausted() && !this.isAttackState() && this.state != 53) {
            // Exhaustion slows ordinary movement to 13/16: 26200 becomes 21287. Lunges and grab
            // states are not slowed.
            distance = distance * 13L >> 4;
        }

        this.position[0] += MathUtils.mulFixed((int)distance, this.velocity[0]);
        this.position[1] += MathUtils.mulFixed((int)distance, this.velocity[1]);
        // The four clamps keep each axis inside its bound after the step.
        if (this.position[0] < this.minBounds[0]) {
            this.position[0] = this.minBounds[0];
        }

        if (this.position[1] < this.minBounds[1]) {
            this.position[1] = this.minBounds[1];
        }

        if (this.position[0] > this.maxBounds[0]) {
            this.position[0] = this.maxBounds[0];
        }

        if (this.position[1] > this.maxBounds[1]) {
            this.position[1] = this.maxBounds[1];
        }

        // Both fighters turn to face each other after every step, except one that is down or
        // getting up.
        if (!this.isStandingHit()) {
            this.syncPosition();
        }

        if (!this.opponent.isStandingHit()) {
            this.opponent.syncPosition();
        }
    }

    /**
     * Moves in when farther apart than the two rate values and cooldown has run out, or when
     * already in a grab state: a charging grabber goes to 55, others approach in 20 or 21 by guard
     * side. Otherwise it only clears attacking.
     */
    public final void decideAttack() {
        if (this.getDistance(this.opponent) > this.profile.rate + this.opponent.profile.rate && this.cooldown <= 0 || this.isAttackState()) {
            if (this.isChargingAttack()) {
                this.setState(55);
            } else if (this.isForwardReady()) {
                this.setState(20);
            } else {
                this.setState(21);
            }

            this.setAttacking(true);
        } else {
            this.attacking = false;
        }
    }

    public final void setAttacking(boolean attacking) {
        this.attacking = attacking;
    }

    /**
     * Ends an approach: from 20 back to 0, from anything else to 1.
     */
    public final void startRetreat() {
        this.setAttacking(false);
        this.setState(this.state == 20 ? 0 : 1);
    }

    /**
     * Dodges unless already touching a bound or on cooldown: state 23 when forward-ready, else 22.
     */
    public final void startEvade() {
        if (!this.isOutOfBounds() && this.cooldown <= 0) {
            if (this.isForwardReady()) {
                this.setState(23);
            } else {
                this.setState(22);
            }

            this.setDodging(true);
        } else {
            this.dodging = false;
        }
    }

    public final void setDodging(boolean dodging) {
        this.dodging = dodging;
    }

    /**
     * Ends a dodge: from 23 back to 0, from anything else to 1.
     */
    public final void stopDodge() {
        this.setDodging(false);
        this.setState(this.state == 23 ? 0 : 1);
    }

    /**
     * Clears stun and cooldown and shows the model before entering 32.
     */
    public final void startAttack() {
        this.stunTimer = -1;
        this.recoveryTimer = 0L;
        this.roundKnockdowns = 0;
        this.currentMove.clearDirty();
        this.modelGroup.setRenderingEnable(true);
        // State 32 plays clip 50 at speed 128; update runs no handler for it, so the caller
        // decides when it ends.
        this.setState(32);
    }

    /**
     * Clears knockdown and flip counters and any pending move, then idles; setState skips a
     * repeated 0.
     */
    public final void resetAfterAttack() {
        this.roundKnockdowns = 0;
        this.flips = 0;
        this.currentMove.clearDirty();
        this.setState(0);
    }

    /**
     * Faces the opponent before the lunge so forward steps head toward it, and charging lets those
     * steps continue inside reach.
     */
    public final void startCharge() {
        this.charging = true;
        this.syncPosition();
        this.setState(53);
    }

    // Scales a value by 0.5 + 0.5 * (energy / full energy).
    private final int scaleByEnergy(int value) {
        // At half energy the factor is 16384 + 32768 = 49152, which is 0.75.
        return MathUtils.mulFixed(value, (int)(((long)this.energy << 15) / this.getFullEnergy() + 32768L));
    }

    public final void performMove(byte mode, short power, boolean withImpulse) {
        // Strikes start only from idle, block, wind-up, approach and dodge states; in any other
        // state, including reactions and knockdowns, the call returns with currentMove unchanged.
        if (this.state != 1 && this.state != 0 && this.state != 3 && this.state != 2 && this.state != 40 && this.state != 41 && this.state != 42 && this.state != 43
                && this.state != 20 && this.state != 21 && this.state != 23 && this.state != 22) {
            return;
        }

        this.leftFeint = false;
        this.rightFeint = false;
        // configure runs before the mode checks, so a mode outside 0, 1 and 6 to 13 still replaces
        // the move and clears feints without starting a state.
        this.currentMove.configure(mode, power);
        // comboStep wraps to 0 after 3.
        if (this.comboStep >= 4) {
            this.comboStep = 0;
        }

        // Impulse is set only when asked for and outside the recovery cooldown. The computer pays
        // half again and the player a fifth less, so 1000 becomes 1500 or 801.
        if (withImpulse && this.recoveryTimer <= 0L) {
            this.impulse = this.currentMove.getImpulse();
            if (!this.isHumanControlled()) {
                this.impulse += this.impulse >> 1;
            } else {
                this.impulse -= MathUtils.mulFixed(this.impulse, 13107);
            }
        } else {
            this.impulse = 0;
        }

        if (this.currentMove.getMode() == 1) {
            // Without impulse, combo steps above 1 reset to 0, so such straights only use steps 0
            // and 1.
            if (!withImpulse && this.comboStep > 1) {
                this.comboStep = 0;
            }

            int strength = this.currentMove.getStrength();
            // Each combo step raises strength by half, rounded down, and impulse is multiplied by
            // the step: strength 20 at step 2 becomes 30 then 45, and impulse 801 becomes 1602.
            if (this.comboStep > 0) {
                for (int i = 0; i < this.comboStep; ++i) {
                    strength += strength >> 1;
                }

                this.impulse *= this.comboStep;
            }

            this.currentMove.setIndex(this.comboStep);
            // Strength is scaled by remaining energy, then a tenth of power is added: 45 at half
            // energy gives 33, and power 57 adds 5 for 38.
            this.currentMove.setStrength(this.scaleByEnergy(strength) + this.profile.power / 10);
            // Attempts are counted here in column 1; landings go to column 0 of the same row in
            // resolveHit.
            if (this.comboStep < 2) {
                this.addStat(3, 1, 1);
            } else {
                this.addStat(4, 1, 1);
            }

            this.setState(4);
        } else if (this.currentMove.getMode() == 0) {
            if (!withImpulse && this.comboStep > 1) {
                this.comboStep = 0;
            }

            int strength = this.currentMove.getStrength();
            if (this.comboStep > 0) {
                for (int i = 0; i < this.comboStep; ++i) {
                    strength += strength >> 1;
                }

                this.impulse *= this.comboStep;
            }

            this.currentMove.setIndex(this.comboStep);
            this.currentMove.setStrength(this.scaleByEnergy(strength) + this.profile.power / 10);
            if (this.comboStep < 2) {
                this.addStat(0, 1, 1);
            } else {
                this.addStat(1, 1, 1);
            }

            this.setState(10);
        } else if (this.currentMove.getMode() == 6) {
            // Modes 6 to 9 each count one attempt on their own row. Modes 6 and 8 add a quarter of
            // power after scaling and mode 7 adds full power after scaling.
            this.addStat(1, 1, 1);
            this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength()) + this.profile.power / 4);
            // From a wind-up state the strike follows on to 44; otherwise it starts its own
            // wind-up in 42. Mode 8 does the same with 46 and 40.
            if (this.isMeleeState()) {
                this.setState(44);
            } else {
                this.setState(42);
            }
        } else if (this.currentMove.getMode() == 7) {
            this.addStat(2, 1, 1);
            this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength()) + this.profile.power);
            if (this.isAlternateAttack()) {
                this.setState(45);
            } else {
                this.setState(42);
            }
        } else if (this.currentMove.getMode() == 8) {
            this.addStat(4, 1, 1);
            this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength()) + this.profile.power / 4);
            if (this.isMeleeState()) {
                this.setState(46);
            } else {
                this.setState(40);
            }
        } else if (this.currentMove.getMode() == 9) {
            this.addStat(5, 1, 1);
            // Modes 9 to 13 add profile.power before scaling. Modes 0, 1 and 6 to 8 add it after.
            this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength() + this.profile.power));
            if (this.isAlternateAttack()) {
                this.setState(47);
            } else {
                this.setState(40);
            }
        } else if (this.currentMove.getMode() != 10 && this.currentMove.getMode() != 11) {
            if (this.currentMove.getMode() == 12 || this.currentMove.getMode() == 13) {
                this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength() + this.profile.power / 4));
                // Modes 12 and 13 cost no energy: impulse is zeroed after it was set above.
                this.impulse = 0;
                this.setState(29);
            }
        } else {
            this.currentMove.setStrength(this.scaleByEnergy(this.currentMove.getStrength() + this.profile.power));
            this.setState(28);
        }
    }

    /**
     * Switches guard to the forward side. The idle clip changes only from state 1; other states
     * keep running and read the flag when they end.
     */
    public void setForward() {
        this.forward = true;
        if (this.state == 1 || this.state == 0) {
            this.setState(0);
        }
    }

    public void setBackward() {
        this.forward = false;
        if (this.state == 1 || this.state == 0) {
            this.setState(1);
        }
    }

    /**
     * Acts only in state 26, and a threshold in (8500, 12000] leaves the fighter in 26 whatever
     * elapsed is. Otherwise, elapsed of 10000 or more goes to 27, a threshold above 12000 goes to
     * 27 after 5000, elapsed past the threshold goes to 25, and before that health is reset
     * to healthCap.
     */
    public void triggerFinish(long elapsed) {
        if (this.state == 26) {
            // Example: threshold 9000 never leaves 26 here, while threshold 3000 goes to 25 once
            // elapsed passes 3000.
            if (this.threshold <= 8500 || this.threshold > 12000) {
                if (elapsed < 10000L) {
                    if (this.threshold > 12000 && elapsed > 5000L) {
                        this.setState(27);
                    } else if (elapsed > this.threshold) {
                        this.setState(25);
                    } else {
                        this.restoreHealth();
                        if (this.health > this.healthCap) {
                            this.health = this.healthCap;
                        }
                    }
                } else {
                    this.setState(27);
                }
            }
        }
    }

    /**
     * Returns 0 unless reach > 0, amount > 0, and the squared distance lies between reach squared
     * and (reach * (knockdowns + 1)) squared. In that case distanceSquared is at least 1, so the
     * division below cannot be by zero.
     */
    public int computeDamage(int amount, int reach, int distanceSquared) {
        // Example: reach 10 with one knockdown accepts squared distances from 100 to 400.
        if (reach <= 0) {
            return 0;
        }
        if (reach * reach > distanceSquared) {
            return 0;
        }
        if (amount <= 0) {
            return 0;
        }
        int extendedReach = reach + reach * this.getKnockdowns();
        if (extendedReach * extendedReach < distanceSquared) {
            return 0;
        }
        // Example: total damage 200, knockdowns 1, baseHealth 620, height 57 gives pressure 1200
        // and resistance 35340, so amount 100 scales to 3.
        int pressure = this.getRoundStat(-1, 6) * (this.getKnockdowns() + 5);
        int resistance = this.baseHealth * (this.profile.defense < 8 ? 8 : this.profile.defense);
        if (resistance <= 0) {
            resistance = 1;
        }
        reach += 10;
        int scaled = amount * pressure / resistance;
        // Beyond reach + 10, the result falls off with the inverse square of distance, capped at
        // scaled.
        int falloff = scaled * reach * reach / distanceSquared;
        if (falloff > scaled) {
            falloff = scaled;
        }
        // When scaled exceeds amount, the falloff value is returned; otherwise scaled is returned
        // unchanged.
        if (scaled > amount) {
            return falloff;
        }
        return scaled;
    }

    /**
     * Applies an incoming strike and chooses this fighter's reaction. It returns false when the
     * strike landed, sending the attacker to resolveHit, and true when it was guarded, countered
     * or ignored; any exception also gives true.
     */
    public boolean tryHit(EncoderSettings hit) {
        try {
            // A fighter already down or rising takes nothing.
            if (this.isStandingHit() || isHitReacting(this)) {
                return true;
            }
            if (hit.getStrength() == 0) {
                return true;
            }

            // reactionSpeed is the speed of the extra light-reaction clips below: 102 for
            // straights, 0 for other modes.
            int reactionSpeed;
            if (hit.getMode() != 0 && hit.getMode() != 1) {
                reactionSpeed = 0;
            } else {
                reactionSpeed = 102;
            }

            // Any hit that gets this far ends a charge, the stunned flag and a chase.
            if (this.charging) {
                this.charging = false;
            }

            if (this.stunned) {
                this.stunned = false;
            }

            if (this.chasing) {
                this.chasing = false;
                this.chaseCount = 0;
            }

            // Counter: in guard state 59, inside a keyframe span, with the guard on the side the
            // strike comes from, and not mode 12 or 13, this fighter enters 60 and the attacker
            // 61, with counterPending left for updateAi.
            if (this.state == 59 && AnimationPlayer.isInKeyframe(this.animator) && (this.isForwardReady() && hit.isAlternate() || this.isBackwardReady() && hit.isPrimary()) && (hit.getMode() != 12 && hit.getMode() != 13)) {
                this.counterPending = true;
                this.setState(60);
                this.opponent.setState(61);
                return true;
            }

            if (hit.isAlternate()) {
                // Alternate hits are guarded from the forward side unless mid-strike or in a
                // counter state. Guarded damage is strength * (100 - defense) / 200, so strength
                // 80 against defense 57 costs 17.
                if (this.isForwardReady() && !this.isVulnerable() && this.state != 61 && this.state != 59) {
                    this.setDodging(false);
                    this.setAttacking(false);
                    int previousHealth = this.health;
                    this.applyHitDamage(hit, hit.getStrength() * (100 - this.profile.defense) / 200);
                    // Coming from 50 or less, a guarded hit knocks down only for modes other than
                    // 0 and 1, and only from exactly 0. Otherwise health is held at 1.
                    if (this.health <= 0 && previousHealth <= 50) {
                        if (hit.getMode() != 0 && hit.getMode() != 1 && previousHealth == 0) {
                            this.stunTimer = -1;
                            this.hud.showHitMarker(this.getX(), 425984, this.getY());
                            if (this.isOutOfBounds()) {
                                this.hud.saveReplaySnapshot(this.humanControl, 61);
                            } else {
                                this.hud.saveReplaySnapshot(this.humanControl, 8);
                            }

                            this.setState(24);
                        } else {
                            this.health = 1;
                        }
                    } else if (this.health <= 50 && previousHealth > 50) {
                        this.startRecovery();
                        this.stunned = true;
                        this.setState(39);
                    }

                    this.setState(2);
                    // A guarded strike is locked here; the landed path below unlocks it.
                    hit.setLocked(true);
                    return true;
                }

                hit.setLocked(false);
                // A landed hit cancels this fighter's own pending strike.
                if (this.currentMove.isDirty()) {
                    this.currentMove.clearDirty();
                }

                this.idleTime = 0L;
                int previousHealth = this.health;
                // Full strength applies when unguarded.
                this.applyHitDamage(hit, hit.getStrength());
                this.hud.showHitMarker(this.getX(), 425984, this.getY());
                // A knockdown needs health to have been 50 or less before the hit. Crossing
                // 50 from above stops at 50 in applyHitDamage and starts recovery instead.
                if (this.health <= 0 && previousHealth <= 50) {
                    this.health = 0;
                    this.stunTimer = -1;
                    this.hud.showHitMarker(this.getX(), 425984, this.getY());
                    if (this.isOutOfBounds()) {
                        this.hud.saveReplaySnapshot(this.humanControl, 61);
                    } else {
                        this.hud.saveReplaySnapshot(this.humanControl, 8);
                    }

                    this.setState(24);
                    return false;
                }

                // Crossing into exhaustion starts the 16000 ms stun with heavy reaction 39 and
                // gives the attacker the cooldown.
                if (this.health <= 50 && previousHealth > 50) {
                    this.hud.showHitMarker(this.getX() - this.velocity[0], 425984, this.getY() - this.velocity[1]);
                    this.startRecovery();
                    this.stunned = true;
                    this.setState(39);
                    return false;
                }

                // Mode 7 always sends this fighter into heavy reaction 39.
                if (hit.getMode() == 7) {
                    this.hud.showHitMarker(this.getX() - this.velocity[0], 425984, this.getY() - this.velocity[1]);
                    this.setState(39);
                    return false;
                }

                // Light hits, strength 80 or less and not mode 6 or 12, pick a reaction by the
                // covered side: the backward side or a pending primary gives 18; the forward side,
                // a pending alternate or a retreat gives 16; otherwise no reaction state. Combo
                // steps 0 and 1 also play clip 71 or 72.
                if (hit.getMode() != 6 && hit.getMode() != 12 && hit.getStrength() <= 80) {
                    if (!this.isBackwardReady() && (!this.isVulnerable() || !this.currentMove.isPrimary())) {
                        if (!this.isForwardReady() && (!this.isVulnerable() || !this.currentMove.isAlternate()) && this.state != 62) {
                            return false;
                        }

                        this.setState(16);
                        if (hit.getIndex() < 2) {
                            AnimationPlayer.play(this.animator, 71, true, false);
                            AnimationPlayer.setSpeed(this.animator, reactionSpeed);
                        }

                        return false;
                    }

                    this.setState(18);
                    if (hit.getIndex() < 2) {
                        AnimationPlayer.play(this.animator, 72, true, false);
                        AnimationPlayer.setSpeed(this.animator, reactionSpeed);
                    }

                    return false;
                }

                // Mode 12 refills this fighter's energy and starts its cooldown before the heavy
                // reaction.
                if (hit.getMode() == 12) {
                    this.resetCooldown();
                }

                this.setState(39);
                return false;
            }

            // A strike that is neither primary nor alternate never lands.
            if (!hit.isPrimary()) {
                return true;
            }

            // The primary side mirrors the alternate one, but a guarded primary cannot knock down:
            // health stops at 1.
            if (this.isBackwardReady() && !this.isVulnerable() && this.state != 61 && this.state != 59) {
                this.setDodging(false);
                this.setAttacking(false);
                int previousHealth = this.health;
                this.applyHitDamage(hit, hit.getStrength() * (100 - this.profile.defense) / 200);
                if (this.health <= 0 && previousHealth <= 50) {
                    this.health = 1;
                } else if (this.health <= 50 && previousHealth > 50) {
                    this.startRecovery();
                    this.stunned = true;
                    this.setState(39);
                }

                this.setState(3);
                return true;
            }

            if (this.currentMove.isDirty()) {
                this.currentMove.clearDirty();
            }

            this.idleTime = 0L;
            int previousHealth = this.health;
            this.applyHitDamage(hit, hit.getStrength());
            // Landed primary hits show the marker with second argument 294912 instead of 425984.
            this.hud.showHitMarker(this.getX(), 294912, this.getY());
            if (this.health <= 0 && previousHealth <= 50) {
                this.health = 0;
                this.stunTimer = -1;
                this.hud.showHitMarker(this.getX(), 294912, this.getY());
                if (this.isOutOfBounds()) {
                    this.hud.saveReplaySnapshot(this.humanControl, 62);
                } else {
                    this.hud.saveReplaySnapshot(this.humanControl, 46);
                }

                // The knockdown clip chosen by setState(24) is replaced at once with clip 62 at
                // the edge or 46 elsewhere.
                this.setState(24);
                if (this.isOutOfBounds()) {
                    AnimationPlayer.play(this.animator, 62, true, false);
                } else {
                    AnimationPlayer.play(this.animator, 46, true, false);
                }
            } else if (this.health <= 50 && previousHealth > 50) {
                this.hud.showHitMarker(this.getX() - this.velocity[0], 425984, this.getY() - this.velocity[1]);
                this.startRecovery();
                this.stunned = true;
                this.setState(38);
            } else if (hit.getMode() == 9) {
                this.setState(38);
            } else if (hit.getMode() != 8 && hit.getMode() != 13 && hit.getStrength() <= 80) {
                if (!this.isBackwardReady() && (!this.isVulnerable() || !this.currentMove.isPrimary())) {
                    if (this.isForwardReady() || this.isVulnerable() && this.currentMove.isAlternate() || this.state == 62) {
                        this.setState(17);
                        if (hit.getIndex() < 2) {
                            AnimationPlayer.play(this.animator, 73, true, false);
                            AnimationPlayer.setSpeed(this.animator, reactionSpeed);
                        }
                    }
                } else {
                    this.setState(19);
                    if (hit.getIndex() < 2) {
                        AnimationPlayer.play(this.animator, 74, true, false);
                        AnimationPlayer.setSpeed(this.animator, reactionSpeed);
                    }
                }
            } else {
                // Mode 13 refills this fighter's energy and starts its cooldown before heavy
                // reaction 38.
                if (hit.getMode() == 13) {
                    this.resetCooldown();
                }

                this.setState(38);
            }

            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Checks range for the pending strike's mode, or the no-move reach -1 when nothing is pending.
     */
    private boolean isMoveInRange() {
        if (this.currentMove.isDirty()) {
            return this.isInRangeFor(this.currentMove.getMode());
        } else {
            return this.isInRangeFor(-1);
        }
    }

    /**
     * Reach is this fighter's scale plus the opponent's rate plus the move's reach value,
     * squared and compared against the squared distance. Mode -1 is used when no move is pending.
     */
    private boolean isInRangeFor(int mode) {
        if (this.opponent == null) {
            return false;
        }
        int distanceSquared = this.getDistanceSquared(this.opponent);
        // Example: scale 1.0 plus rate 1.0 plus a reach value of 0 gives 2.0, so the opponent is
        // in range within 2 units.
        int reach = this.getWeightRating() + this.opponent.getAgility() + EncoderSettings.getReach(mode);
        return distanceSquared <= MathUtils.mulFixed(reach, reach);
    }

    /**
     * Distance in 16.16 from the square root of the squared distance; a null opponent gives
     * 1000000.
     */
    private int getDistance(Combatant other) {
        return other == null ? 1000000 : MathUtils.sqrtFixed(this.getDistanceSquared(other));
    }

    /**
     * The products are taken in long and shifted back by 16, giving a 16.16 square. Within the
     * 12.0 bounds the largest squared distance is 1152.0, which fits in an int.
     */
    private int getDistanceSquared(Combatant other) {
        if (other == null) {
            return 1000000;
        }
        int dx = this.position[0] - other.getX();
        int dz = this.position[1] - other.getY();
        return (int)((long)dx * dx + (long)dz * dz >> 16);
    }

    /**
     * Nothing happens for amount 0 or less, or when takesDamage is false. The damage is recorded in
     * column 2 of the move's row before health changes.
     */
    private void applyHitDamage(EncoderSettings hit, int amount) {
        if (amount <= 0) {
            return;
        }
        if (!this.takesDamage) {
            return;
        }
        // The row mapping matches performMove and resolveHit, with hit.getIndex() taking the place
        // of the attacker's combo step.
        switch (hit.getMode()) {
            case 0:
                if (hit.getIndex() < 2) {
                    this.addStat(0, 2, amount);
                    break;
                }
                this.addStat(1, 2, amount);
                break;
            case 1:
                if (hit.getIndex() < 2) {
                    this.addStat(3, 2, amount);
                    break;
                }
                this.addStat(4, 2, amount);
                break;
            case 6:
                this.addStat(1, 2, amount);
                break;
            case 7:
                this.addStat(2, 2, amount);
                break;
            case 8:
                this.addStat(4, 2, amount);
                break;
            case 9:
                this.addStat(5, 2, amount);
                break;
            default:
                break;
        }
        // Example: health 80 hit for 40 stops at 50, not 40; only the next hit goes below 50.
        if (this.health > 50 && this.health - amount <= 50) {
            this.health = 50;
        } else {
            this.health -= amount;
        }
        if (this.health < 0) {
            // Below 0 normally ends at 0. Modes 0 and 1 leave 1 instead, unless the attacker's
            // combo step (getComboStep) is 2 or more.
            if (hit.getMode() != 1 && hit.getMode() != 0 || this.opponent.getComboStep() >= 2) {
                this.health = 0;
            } else {
                this.health = 1;
            }
        }
        // A hit not reduced by guarding, or one that reaches 0, lowers healthCap by 50 per knockdown
        // plus a share of total damage. Example: baseHealth 620, 1 knockdown, 200 damage, height
        // 57 gives 620 - 50 - 200*48/100 = 474. The floor is the larger of baseHealth/5 and 150,
        // here 150.
        if (hit.getStrength() <= amount || this.health == 0) {
            this.healthCap = this.baseHealth - this.getKnockdowns() * 50 - this.getRoundStat(-1, 6) * (100 - this.profile.defense + this.profile.defense / 10) / 100;
            int floorDivisor = 5;
            int floorUnits = 3;
            int floor = this.baseHealth / floorDivisor;
            if (floor < 50 * floorUnits) {
                floor = 50 * floorUnits;
            }
            if (this.healthCap < floor) {
                this.healthCap = floor;
            }
        }
    }

    /**
     * The refill is energyRefillRate times delta << 6, and only in movement and guard states. The clamp
     * to energyLimit applies in every state.
     */
    private void regenerateEnergy(long delta) {
        // Example: stamina 57 gives rate 747099; delta 50 becomes 3200 and adds 36479 per step, so
        // a refill from 0 to full takes about 103 steps.
        if (this.state == 0 || this.state == 1 || this.state == 20 || this.state == 21 || this.state == 23 || this.state == 22 || this.state == 2 || this.state == 3
                || this.state == 59 || this.state == 60 || this.state == 55) {
            this.energy += MathUtils.mulFixed(this.energyRefillRate, (int)delta << 6);
        }
        if (this.energy >= this.energyLimit) {
            this.energy = this.energyLimit;
        }
    }

    /**
     * reduceEnergy never takes energyLimit below a quarter of full energy.
     */
    private void reduceEnergy(int amount) {
        this.energyLimit -= amount;
        if (this.energyLimit <= this.getFullEnergy() >> 2) {
            this.energyLimit = this.getFullEnergy() >> 2;
        }
    }

    public void setState(int newState) {
        // Re-entering an idle, block, light-reaction, approach or dodge state, or state 31, does
        // nothing, so those clips are not restarted; any other state restarts its clip even if it
        // is current.
        if (this.state == newState && (newState == 16 || newState == 17 || newState == 18 || newState == 19 || newState == 1 || newState == 0 || newState == 2
                || newState == 3 || newState == 20 || newState == 21 || newState == 23 || newState == 22 || newState == 31)) {
            return;
        }

        // Leaving a knockdown vibrates for the player.
        switch (this.state) {
            case 24:
                if (this.humanControl) {
                    BoxingGame.getInstance().vibrate();
                }
                break;
            default:
                break;
        }

        // Every change first resets speed to 80; cases that need another speed set it after
        // starting their clip.
        this.setAnimSpeed(80);
        switch (newState) {
            case 0:
                if (this.animator != null) {
                    AnimationPlayer.setReversed(this.animator, false);
                }

                // Idle sets the guard side to match the state and stops drifting.
                this.forward = true;
                this.drifting = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 0, false, true);
                }
                break;
            case 1:
                if (this.animator != null) {
                    AnimationPlayer.setReversed(this.animator, false);
                }

                this.forward = false;
                this.drifting = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 2, false, true);
                }
                break;
            case 2:
                this.forward = true;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 15, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                }
                break;
            case 3:
                this.forward = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 16, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                }
                break;
            case 4:
                if (this.animator != null) {
                    // comboStep picks the combo clip. Values outside 1 to 3 use the opening clip.
                    switch (this.comboStep) {
                        case 1:
                            AnimationPlayer.play(this.animator, 20, true, false);
                            break;
                        case 2:
                            AnimationPlayer.play(this.animator, 21, true, false);
                            break;
                        case 3:
                            AnimationPlayer.play(this.animator, 22, true, false);
                            break;
                        default:
                            AnimationPlayer.play(this.animator, 3, true, false);
                            break;
                    }
                }

                this.comboTimer = 0L;
                // Speed comes from the energy table after the clip starts, replacing the 80 set
                // above.
                this.updateAnimSpeedFromTable();
                break;
            case 10:
                if (this.animator != null) {
                    switch (this.comboStep) {
                        case 1:
                            AnimationPlayer.play(this.animator, 17, true, false);
                            break;
                        case 2:
                            AnimationPlayer.play(this.animator, 18, true, false);
                            break;
                        case 3:
                            AnimationPlayer.play(this.animator, 19, true, false);
                            break;
                        default:
                            AnimationPlayer.play(this.animator, 1, true, false);
                            break;
                    }
                }

                this.comboTimer = 0L;
                this.updateAnimSpeedFromTable();
                break;
            // Light reactions 16 to 19 play a sound, clear the combo and reset idleTime; tryHit
            // may then replace the clip with 71 to 74.
            case 16:
                BoxingGame.audioManager.play(1017);
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 4, true, false);
                    AnimationPlayer.setSpeed(this.animator, 80);
                }

                this.idleTime = 0L;
                break;
            case 17:
                BoxingGame.audioManager.play(1017);
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 5, true, false);
                    AnimationPlayer.setSpeed(this.animator, 80);
                }

                this.idleTime = 0L;
                break;
            case 18:
                BoxingGame.audioManager.play(1017);
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 6, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                }

                this.idleTime = 0L;
                break;
            case 19:
                BoxingGame.audioManager.play(1017);
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 7, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                }

                this.idleTime = 0L;
                break;
            case 20:
                this.forward = true;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 9, false, true);
                }

                this.comboStep = 0;
                break;
            case 21:
                this.forward = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 28, false, true);
                }

                this.comboStep = 0;
                break;
            case 22:
                this.forward = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 29, false, true);
                }

                this.comboStep = 0;
                break;
            case 23:
                this.forward = true;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 10, false, true);
                }

                this.comboStep = 0;
                break;
            case 24:
                BoxingGame.audioManager.play(1017);
                BoxingGame.getInstance().vibrate();
                this.finishSent = false;
                this.comboStep = 0;
                if (this.animator != null) {
                    if (this.isOutOfBounds()) {
                        AnimationPlayer.play(this.animator, 61, true, false);
                    } else {
                        AnimationPlayer.play(this.animator, 8, true, false);
                    }
                }

                // Knockdowns are counted on entry, and 24 is not in the early-return list, so
                // every entry raises both counters.
                ++this.knockdowns;
                ++this.roundKnockdowns;
                this.idleTime = 0L;
                break;
            case 25:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 59, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                    AnimationPlayer.setPlaying(this.animator, true);
                }
                break;
            case 26: {
                // threshold is a random 0..2999 plus 10000 * pressure / (baseHealth * height), and
                // triggerFinish compares elapsed against it. Example: damage 200, knockdowns 1,
                // baseHealth 620, height 57 gives 10000 * 2200 / 35340 = 622, so the range is 622
                // to 3621.
                int pressure = this.getRoundStat(-1, 6) * (this.getKnockdowns() + 10);
                short resilience = this.profile.defense == 0 ? 1 : this.profile.defense;
                this.threshold = BoxingGame.random.nextInt(3000) + 10000 * pressure / (this.baseHealth * resilience);
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 58, true, true);
                    AnimationPlayer.setPlaying(this.animator, true);
                }

                this.comboStep = 0;
                break;
            }
            case 27:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 60, true, false);
                    AnimationPlayer.setSpeed(this.animator, 128);
                    AnimationPlayer.setPlaying(this.animator, true);
                }
                break;
            case 28:
                if (this.currentMove.isPrimary()) {
                    this.forward = false;
                    if (this.animator != null) {
                        AnimationPlayer.play(this.animator, 47, true, false);
                    }
                } else {
                    this.forward = true;
                    if (this.animator != null) {
                        AnimationPlayer.play(this.animator, 45, true, false);
                    }
                }

                this.comboStep = 0;
                break;
            // State 29 and states 55 to 62 call the player with no null check, so they need an
            // animator.
            case 29:
                if (this.currentMove.isAlternate()) {
                    AnimationPlayer.play(this.animator, 75, false, false);
                    break;
                }
                AnimationPlayer.play(this.animator, 76, false, false);
                break;
            case 30:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 23, true, false);
                }
                break;
            case 31:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 14, true, false);
                    AnimationPlayer.setSpeed(this.animator, 108);
                }
                break;
            case 32:
                if (this.animator != null) {
                    AnimationPlayer.setSpeed(this.animator, 128);
                    AnimationPlayer.play(this.animator, 50, true, false);
                }
                break;
            case 38:
                this.comboStep = 0;
                this.attackTimer = 0L;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 39, true, false);
                }

                // hud must be set before a heavy reaction, since startShake is called on it.
                this.hud.startShake();
                this.idleTime = 0L;
                break;
            case 39:
                BoxingGame.audioManager.play(1017);
                this.comboStep = 0;
                this.attackTimer = 0L;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 38, true, false);
                }

                this.hud.startShake();
                this.idleTime = 0L;
                break;
            case 40:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 34, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 41:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 35, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 42:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 30, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 43:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 31, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 44:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 32, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 45:
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 33, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 46:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 36, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 47:
                this.comboStep = 0;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 37, false, false);
                }

                this.updateAnimSpeedFromTable();
                break;
            case 48:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 40, true, true);
                }
                break;
            case 49:
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 48, true, false);
                }
                break;
            case 51:
                if (this.animator != null) {
                    AnimationPlayer.setSpeed(this.animator, 128);
                    AnimationPlayer.play(this.animator, 49, true, false);
                }
                break;
            // The lunge clears any pending strike, stops dodging and approaching, and sets
            // drifting for updateIdleMoves.
            case 53:
                if (this.currentMove != null) {
                    this.currentMove.clearDirty();
                }

                this.setDodging(false);
                this.setAttacking(false);
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 51, true, false);
                }

                this.drifting = true;
                break;
            case 54:
                if (this.currentMove != null) {
                    this.currentMove.clearDirty();
                }

                this.charging = false;
                if (this.animator != null) {
                    AnimationPlayer.play(this.animator, 55, true, false);
                    AnimationPlayer.setSpeed(this.animator, 108);
                }
                break;
            case 55:
                if (this.currentMove != null) {
                    this.currentMove.clearDirty();
                }

                AnimationPlayer.play(this.animator, 52, false, true);
                // Entering 55 drives the opponent into 56, so the clinch always involves both
                // fighters.
                this.opponent.setState(56);
                break;
            case 56:
                if (this.currentMove != null) {
                    this.currentMove.clearDirty();
                }

                AnimationPlayer.play(this.animator, 53, false, true);
                break;
            case 57:
                this.currentMove.clearDirty();
                // The lunger, still charging, plays clip 56; the held fighter plays 54.
                if (this.isChargingAttack()) {
                    AnimationPlayer.play(this.animator, 56, true, false);
                    break;
                }
                AnimationPlayer.play(this.animator, 54, true, false);
                break;
            case 58:
                this.currentMove.clearDirty();
                AnimationPlayer.play(this.animator, 57, true, false);
                break;
            case 59:
                if (this.isForwardReady()) {
                    AnimationPlayer.play(this.animator, 63, true, false);
                    break;
                }
                AnimationPlayer.play(this.animator, 64, true, false);
                break;
            case 60:
                if (this.isForwardReady()) {
                    AnimationPlayer.play(this.animator, 65, true, false);
                } else {
                    AnimationPlayer.play(this.animator, 66, true, false);
                }

                this.setAnimSpeed(128);
                break;
            case 61:
                switch (this.currentMove.getMode()) {
                    case 6:
                    case 8:
                        // animSpeed comes from this fighter's own countered move: with defense 57
                        // (57 >> 3 = 7) it is 27 for modes 6 and 8, 17 for 7 and 9, and 47
                        // otherwise.
                        this.animSpeed = (short)(20 + (this.profile.defense >> 3));
                        break;
                    case 7:
                    case 9:
                        this.animSpeed = (short)(10 + (this.profile.defense >> 3));
                        break;
                    default:
                        this.animSpeed = (short)(40 + (this.profile.defense >> 3));
                        break;
                }

                if (this.currentMove.getMode() != 0 && this.currentMove.getMode() != 1) {
                    if (this.currentMove.isAlternate()) {
                        AnimationPlayer.play(this.animator, 68, true, false);
                    } else {
                        AnimationPlayer.play(this.animator, 70, true, false);
                    }
                } else if (this.currentMove.isAlternate()) {
                    AnimationPlayer.play(this.animator, 67, true, false);
                } else {
                    AnimationPlayer.play(this.animator, 69, true, false);
                }

                this.currentMove.clearDirty();
                this.setAnimSpeed(128);
                break;
            case 62:
                AnimationPlayer.play(this.animator, 77, false, false);
                this.setAnimSpeed(108);
                break;
            // State 63 starts no clip; update then only runs updateAnimSpeed.
            case 63:
                break;
            // An unlisted state returns here with state and stateElapsed unchanged, though speed
            // was already reset to 80.
            default:
                return;
        }

        // The state is stored only after the clip is chosen, so checks above such as
        // isForwardReady still see the old state.
        this.state = newState;
        this.stateElapsed = 0L;
    }

    /**
     * Until attackTimer reaches profile.reactionDelay, the command is ignored. The timer advances only
     * while not mid-strike, or while idle. Commands outside 0 to 19 go to updateAi.
     */
    public void onTick(int command, long delta) {
        // Approach states 20 and 21 stop once in straight range. In other states an active feint
        // stops a dodge (22, 23) once the fighter leaves the feint's range, adding an 800 ms
        // cooldown.
        if (this.state != 20 && this.state != 21) {
            if (this.leftFeint) {
                switch (this.state) {
                    case 20:
                    case 21:
                        if (this.isInRangeFor(6)) {
                            this.setAttacking(false);
                            this.cooldown = 800;
                        }
                        break;
                    case 22:
                    case 23:
                        if (!this.isInRangeFor(0)) {
                            this.setDodging(false);
                            this.cooldown = 800;
                        }
                        break;
                    default:
                        break;
                }
            } else if (this.rightFeint) {
                switch (this.state) {
                    case 20:
                    case 21:
                        if (this.isInRangeFor(7)) {
                            this.setAttacking(false);
                            this.cooldown = 800;
                        }
                        break;
                    case 22:
                    case 23:
                        if (!this.isInRangeFor(6)) {
                            this.setDodging(false);
                            this.cooldown = 800;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (this.isInRangeFor(0)) {
            this.setAttacking(false);
        }

        // The reaction gate: the timer advances only outside strikes or while idle, and clears any
        // pending move when it reaches the delay; the command is dropped until then.
        if (this.attackTimer < this.profile.reactionDelay) {
            if (!this.isVulnerable() || this.isIdleMode()) {
                this.attackTimer += delta;
                if (this.attackTimer >= this.profile.reactionDelay) {
                    this.currentMove.clearDirty();
                }
            }
            return;
        }

        this.attackTimer = 0L;
        switch (command) {
            // Commands 0, 1, 7 and 8 take the backward guard and approach if the pending move is
            // out of range; 2, 3, 9 and 10 do the same on the forward side.
            case 0:
            case 1:
            case 7:
            case 8:
                if (this.isForwardReady()) {
                    this.setBackward();
                }

                if ((this.state == 0 || this.state == 1) && !this.isMoveInRange()) {
                    this.decideAttack();
                }
                return;
            case 2:
            case 3:
            case 9:
            case 10:
                if (this.isBackwardReady()) {
                    this.setForward();
                }

                if ((this.state == 0 || this.state == 1) && !this.isMoveInRange()) {
                    this.decideAttack();
                }
                return;
            // Command 4 guards forward and throws a mode 1 straight in range; command 5 guards
            // backward with a mode 0 straight. Both approach otherwise, and neither charges
            // impulse.
            case 4:
                if (this.isBackwardReady()) {
                    this.setForward();
                }

                if (this.state == 0 || this.state == 1) {
                    if (this.isMoveInRange()) {
                        this.performMove((byte)1, this.getControlRating(), false);
                    } else {
                        this.decideAttack();
                    }
                }
                return;
            case 5:
                if (this.isForwardReady()) {
                    this.setBackward();
                }

                if (this.state == 0 || this.state == 1) {
                    if (this.isMoveInRange()) {
                        this.performMove((byte)0, this.getControlRating(), false);
                    } else {
                        this.decideAttack();
                    }
                }
                return;
            // Command 6 picks a strike itself. With a feint pending it throws the follow-up, mode
            // 8 or 6 after a left feint and 9 or 7 after a right one, by the opponent's guard
            // side.
            case 6:
                if (this.state == 0 || this.state == 1) {
                    if (this.leftFeint) {
                        if (!this.isInRangeFor(0) && this.isInRangeFor(6)) {
                            if (this.opponent.isForwardReady()) {
                                this.performMove((byte)8, this.getControlRating(), true);
                            } else {
                                this.performMove((byte)6, this.getControlRating(), true);
                            }
                        }

                        this.leftFeint = false;
                    } else if (this.rightFeint) {
                        if (this.isInRangeFor(7)) {
                            if (this.opponent.isForwardReady()) {
                                this.performMove((byte)9, this.getControlRating(), true);
                            } else {
                                this.performMove((byte)7, this.getControlRating(), true);
                            }
                        }

                        this.rightFeint = false;
                    } else {
                        // With no feint, the guard side flips at random; then a roll below 50
                        // throws a straight, 50 to 79 a medium strike or a left-feint evade, and
                        // 80 or more a heavy strike or a right-feint evade.
                        if (BoxingGame.random.nextInt(100) < 50) {
                            if (this.isBackwardReady()) {
                                this.setForward();
                            }
                        } else if (this.isForwardReady()) {
                            this.setBackward();
                        }

                        int roll = BoxingGame.random.nextInt(100);
                        if (roll < 50) {
                            if (this.isForwardReady() && this.isInRangeFor(0)) {
                                this.performMove((byte)0, this.getControlRating(), false);
                            } else if (this.isBackwardReady() && this.isInRangeFor(1)) {
                                this.performMove((byte)1, this.getControlRating(), false);
                            } else {
                                this.decideAttack();
                            }
                        } else if (roll < 80) {
                            if (this.isInRangeFor(0)) {
                                this.leftFeint = true;
                                this.startEvade();
                            } else if (this.isForwardReady() && this.isInRangeFor(6)) {
                                this.performMove((byte)6, this.getControlRating(), false);
                            } else if (this.isBackwardReady() && this.isInRangeFor(8)) {
                                this.performMove((byte)8, this.getControlRating(), false);
                            } else {
                                this.leftFeint = true;
                                this.decideAttack();
                            }
                        } else if (this.isInRangeFor(6)) {
                            this.rightFeint = true;
                            this.startEvade();
                        } else if (this.isForwardReady() && this.isInRangeFor(7)) {
                            this.performMove((byte)7, this.getControlRating(), false);
                        } else if (this.isBackwardReady() && this.isInRangeFor(9)) {
                            this.performMove((byte)9, this.getControlRating(), false);
                        } else {
                            this.leftFeint = true;
                            this.decideAttack();
                        }
                    }
                }
                return;
            // Commands 11 to 16 name a strike: each sets the matching guard side and throws mode
            // 0, 1, 6, 8, 7 or 9 when in its range, or approaches.
            case 11:
                if (this.isInRangeFor(0)) {
                    this.setForward();
                    this.performMove((byte)0, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            case 12:
                if (this.isInRangeFor(1)) {
                    this.setBackward();
                    this.performMove((byte)1, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            case 13:
                if (this.isInRangeFor(6)) {
                    this.setForward();
                    this.performMove((byte)6, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            case 14:
                if (this.isInRangeFor(8)) {
                    this.setBackward();
                    this.performMove((byte)8, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            case 15:
                if (this.isInRangeFor(7)) {
                    this.setForward();
                    this.performMove((byte)7, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            case 16:
                if (this.isInRangeFor(9)) {
                    this.setBackward();
                    this.performMove((byte)9, this.getControlRating(), false);
                } else {
                    this.decideAttack();
                }
                return;
            // Commands 17 to 19 drop back to idle from any state except idle and the grab states.
            case 17:
            case 18:
            case 19:
                if (this.state != 0 && this.state != 1 && !this.isAttackState()) {
                    if (this.isBackwardReady()) {
                        this.setState(1);
                    } else {
                        this.setState(0);
                    }
                }
                return;
            default:
                this.updateAi(delta);
                return;
        }
    }

    /**
     * Any mode outside 0 to 4 becomes 0, and the sub-state always restarts at 0.
     */
    public void setAiMode(byte mode) {
        this.aiMode = mode;
        this.aiSubState = 0;
        if (this.aiMode > 4 || this.aiMode < 0) {
            this.aiMode = 0;
        }
    }

    private boolean isIdleMode() {
        return this.state == 1 || this.state == 0;
    }

    /**
     * The computer's decision step. It is skipped while the opponent is in 38 or 39, while this
     * fighter is in an attack state or 53, and until attackTimer reaches profile.reactionDelay.
     */
    public void updateAi(long delta) {
        // The opponent's heavy reaction pauses decisions, as do this fighter's grab states and
        // lunge.
        if (this.opponent.getState() == 39 || this.opponent.getState() == 38) {
            return;
        }

        if (this.isAttackState() || this.getState() == 53) {
            return;
        }

        if (this.attackTimer < this.profile.reactionDelay) {
            if (!this.isVulnerable() || this.isIdleMode()) {
                this.attackTimer += delta;
                if (this.attackTimer >= this.profile.reactionDelay) {
                    this.currentMove.clearDirty();
                }
            }
            return;
        }

        // During a chase, each step throws a straight on the guard side: always into an opponent
        // with no pending strike, else with a 30 percent chance forward or 10 percent backward. It
        // may switch sides when the opponent guards the same one.
        if (this.chasing) {
            // The chase ends early once out of straight range with nothing pending.
            if (!this.isInRangeFor(0) && !this.isVulnerable()) {
                this.chasing = false;
                this.chaseCount = 0;
                this.attackTimer = 0L;
            } else if (this.isForwardReady()) {
                if (!this.opponent.isVulnerable() || BoxingGame.random.nextInt(2560) < 768) {
                    this.performMove((byte)0, this.getControlRating(), true);
                    --this.chaseCount;
                }

                // The roll needs counterWeight + startFrame above 0; a roll above startFrame
                // switches the guard away from the opponent's side.
                if (this.opponent.isForwardReady() && BoxingGame.random.nextInt(this.profile.counterWeight + this.profile.startFrame) > this.profile.startFrame) {
                    this.setBackward();
                }

                this.attackTimer = 0L;
            } else if (this.isBackwardReady()) {
                if (!this.opponent.isVulnerable() || BoxingGame.random.nextInt(2560) < 256) {
                    this.performMove((byte)1, this.getControlRating(), true);
                    --this.chaseCount;
                }

                if (this.opponent.isBackwardReady() && BoxingGame.random.nextInt(this.profile.counterWeight + this.profile.startFrame) > this.profile.startFrame) {
                    this.setForward();
                }

                this.attackTimer = 0L;
            }

            // Straights thrown above count chaseCount down, and reaching 0 ends the chase.
            if (this.chaseCount <= 0) {
                this.attackTimer = 0L;
                this.chasing = false;
            }
            return;
        }

        // While the opponent's pending strike comes toward the side this fighter guards, the guard
        // timer is rearmed to guardDelay plus 0..999. Otherwise it counts down, and once below 0 in
        // idle the guard side flips.
        if (this.isBackwardReady() && this.opponent.getMove().isPrimary() && this.opponent.isVulnerable() || this.isForwardReady() && this.opponent.getMove().isAlternate() && this.opponent.isVulnerable()) {
            this.nextActionTimer = BoxingGame.random.nextInt(1000) + this.profile.guardDelay;
        } else {
            this.nextActionTimer = (int)(this.nextActionTimer - delta);
        }

        // The guard-side switch happens only from idle; the timer is rearmed in either case.
        if (this.nextActionTimer < 0 && this.isIdleMode()) {
            if (this.isIdleMode()) {
                if (this.isBackwardReady()) {
                    this.setForward();
                } else {
                    this.setBackward();
                }

                this.attackTimer = 0L;
            }

            this.nextActionTimer = BoxingGame.random.nextInt(1000) + this.profile.guardDelay;
        }

        // A decision is due from idle after 2000 ms with canDecide set, after 4000 ms regardless,
        // or at once when either fighter is exhausted.
        this.sinceDecision = (int)(this.sinceDecision + delta);
        if (this.isIdleMode() && (this.canDecide && this.sinceDecision > 2000 || this.sinceDecision > 4000 || this.opponent.isExhausted() || this.isExhausted())) {
            if (this.opponent.isExhausted()) {
                this.setAiMode((byte)4);
            } else if (this.isExhausted()) {
                this.setAiMode((byte)3);
            } else {
                // Out of heavy range, a roll of 901 to 999, 99 chances in 1000, retreats in state
                // 62 instead of choosing a mode.
                if (!this.isInRangeFor(7) && BoxingGame.random.nextInt(1000) > 900) {
                    this.setState(62);
                    return;
                }
                // weighted pick between aggressive, defensive and counter behaviour
                int attackOrDefend = this.profile.attackWeight + this.profile.sluggerWeight;
                int total = attackOrDefend + this.profile.counterWeight;
                // total must be above 0, or nextInt throws IllegalArgumentException. pick is
                // uniform in 0..total-1. A pick of 0 never selects mode 0; it goes to mode 2, or
                // to mode 1 when attackWeight plus sluggerWeight is 0.
                int pick = BoxingGame.random.nextInt(total << 4) >> 4;
                if (pick > 0 && pick < this.profile.attackWeight) {
                    this.setAiMode((byte)0);
                } else if (pick < attackOrDefend) {
                    this.setAiMode((byte)2);
                } else {
                    this.setAiMode((byte)1);
                }
            }

            this.canDecide = false;
            this.sinceDecision = 0;
            // A decision made mid-dodge ends the dodge.
            if (this.state == 23 || this.state == 22) {
                this.stopDodge();
            }
        }

        switch (this.aiMode) {
            // Mode 0 is aggressive. Sub-state 0 approaches, and in straight range starts a chase,
            // or rests in sub-state 3 when energy is below half the limit; it may also abandon an
            // approach while the opponent is striking.
            case 0:
                switch (this.aiSubState) {
                    case 0:
                        if (this.opponent.isVulnerable() && this.isIdleMode()) {
                            break;
                        }

                        this.canDecide = true;
                        if (this.isInRangeFor(0)) {
                            // Below half of energyLimit it waits in sub-state 3. Otherwise it starts
                            // a chase of 1 to profile.startFrame strikes.
                            if (this.energy < this.energyLimit >> 1) {
                                this.aiSubState = 3;
                                this.aiTimer = BoxingGame.random.nextInt(1000) + 500;
                            } else {
                                this.chasing = true;
                                this.aiSubState = 1;
                                // nextInt(startFrame << 4) >> 4 is uniform over 0 to startFrame -
                                // 1, so the chase has 1 to startFrame straights; startFrame must
                                // be above 0.
                                this.chaseCount = (BoxingGame.random.nextInt(this.profile.startFrame << 4) >> 4) + 1;
                            }
                        } else if (this.isIdleMode()) {
                            this.decideAttack();
                        }

                        // The retreat chance is counterWeight out of counterWeight + attackWeight,
                        // so that sum must be above 0.
                        if (this.opponent.isVulnerable() && BoxingGame.random.nextInt(this.profile.counterWeight + this.profile.attackWeight) < this.profile.counterWeight && (this.state == 20 || this.state == 21)) {
                            this.startRetreat();
                            this.aiTimer = BoxingGame.random.nextInt(500);
                        }
                        break;
                    // Sub-state 1 waits for idle after the chase: at the arena edge it may lunge,
                    // otherwise it evades for up to 500 ms in sub-state 2.
                    case 1:
                        this.canDecide = false;
                        if (this.isIdleMode()) {
                            if (this.isOutOfBounds()) {
                                this.aiSubState = 0;
                                if (this.isInRangeFor(0)) {
                                    this.startCharge();
                                }
                            } else {
                                this.aiTimer = BoxingGame.random.nextInt(500);
                                this.aiSubState = 2;
                            }
                        }
                        break;
                    // Sub-state 2 keeps evading until it is out of mode-2 range with the timer run
                    // out, or reaches the edge; then it lunges if in straight range, or rests in
                    // sub-state 3 for 500 to 1499 ms.
                    case 2:
                        this.canDecide = true;
                        this.aiTimer = (int)(this.aiTimer - delta);
                        if (!this.isInRangeFor(2) && this.aiTimer < 0 || this.isOutOfBounds()) {
                            if (this.isOutOfBounds() && this.isInRangeFor(0)) {
                                this.startCharge();
                                break;
                            }

                            this.aiSubState = 3;
                            this.aiTimer = BoxingGame.random.nextInt(1000) + 500;
                            if (this.state != 23 && this.state != 22) {
                                break;
                            }

                            this.stopDodge();
                            break;
                        }

                        if (this.isIdleMode()) {
                            this.startEvade();
                        }
                        break;
                    case 3:
                        this.canDecide = false;
                        this.aiTimer = (int)(this.aiTimer - delta);
                        // The wait ends once the timer runs out, or once it is under 500 with
                        // energy at 29/32 of energyLimit or more.
                        if (this.aiTimer >= 0 && (this.energy < this.energyLimit * 29L >> 5 || this.aiTimer >= 500)) {
                            break;
                        }

                        this.aiSubState = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Mode 1 counters. sinceDecision gets delta a second time here, so new modes come
            // twice as fast. It closes to heavy range, raises counter guard 59 when the opponent
            // strikes, and throws a medium or heavy counter once counterPending reports a catch.
            case 1:
                this.sinceDecision = (int)(this.sinceDecision + delta);
                switch (this.aiSubState) {
                    case 0:
                        this.canDecide = true;
                        if (!this.isInRangeFor(7)) {
                            if (this.isIdleMode()) {
                                this.decideAttack();
                            }
                            break;
                        }

                        if (this.isIdleMode() && this.opponent.isVulnerable()) {
                            this.setState(59);
                            this.aiSubState = 2;
                        }
                        break;
                    case 1:
                        this.canDecide = false;
                        if (this.isIdleMode()) {
                            if (this.isInRangeFor(6)) {
                                if (this.opponent.isForwardReady()) {
                                    this.performMove((byte)8, this.getControlRating(), true);
                                } else {
                                    this.performMove((byte)6, this.getControlRating(), true);
                                }
                            } else if (this.isInRangeFor(7)) {
                                if (this.opponent.isForwardReady()) {
                                    this.performMove((byte)9, this.getControlRating(), true);
                                } else {
                                    this.performMove((byte)7, this.getControlRating(), true);
                                }
                            }

                            this.aiSubState = 3;
                        }
                        break;
                    case 2:
                        if (this.state == 1 || this.state == 0) {
                            this.aiSubState = 0;
                        }

                        if (this.counterPending) {
                            this.counterPending = false;
                            this.aiSubState = 1;
                        }
                        break;
                    case 3:
                        this.canDecide = true;
                        if (this.isIdleMode()) {
                            this.aiSubState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Mode 2 slugs: a medium strike from mid range, then evasion or a lunge at the edge,
            // then a heavy strike from outside straight range, then a wait until energy is above
            // three quarters of the limit.
            case 2:
                switch (this.aiSubState) {
                    case 0:
                        this.canDecide = true;
                        if (this.isInRangeFor(6)) {
                            if (this.isBackwardReady()) {
                                this.performMove((byte)8, this.getControlRating(), true);
                            } else {
                                this.performMove((byte)6, this.getControlRating(), true);
                            }

                            this.aiSubState = 1;
                            break;
                        }

                        if (this.isIdleMode()) {
                            this.decideAttack();
                        }
                        break;
                    case 1:
                        this.canDecide = true;
                        if (this.isIdleMode()) {
                            if (this.isOutOfBounds()) {
                                this.aiSubState = 0;
                                if (this.isInRangeFor(0)) {
                                    this.startCharge();
                                }
                            } else {
                                this.aiSubState = 2;
                            }

                            this.attackTimer = 0L;
                        }
                        break;
                    case 2:
                        this.canDecide = false;
                        if (!this.isInRangeFor(0)) {
                            if (this.isInRangeFor(7)) {
                                if (this.isBackwardReady()) {
                                    this.performMove((byte)9, this.getControlRating(), true);
                                } else {
                                    this.performMove((byte)7, this.getControlRating(), true);
                                }

                                this.aiSubState = 3;
                            } else if (this.isIdleMode()) {
                                this.decideAttack();
                                this.aiSubState = 0;
                            }

                            this.attackTimer = 0L;
                            break;
                        }

                        if (this.isIdleMode()) {
                            this.startEvade();
                        }
                        break;
                    case 3:
                        this.canDecide = false;
                        if (this.isIdleMode()) {
                            this.aiSubState = 4;
                        }
                        break;
                    case 4:
                        this.canDecide = false;
                        // energyLimit * 3 stays far inside int range, since stamina is at most 100
                        // and full energy at most 100 << 16.
                        if (this.energy > this.energyLimit * 3 >> 2 && this.isIdleMode()) {
                            this.aiSubState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Mode 3 runs while this fighter is exhausted. Once the timer runs out it may lunge,
            // 64 chances in 1024 from heavy range, or may raise the counter guard.
            case 3:
                this.canDecide = true;
                if (!this.isExhausted()) {
                    // Exhaustion over: 2001 with canDecide set forces a new mode at the next idle
                    // step.
                    this.sinceDecision = 2001;
                    break;
                }

                this.aiTimer = (int)(this.aiTimer - delta);
                if (this.aiTimer < 0) {
                    int roll = BoxingGame.random.nextInt(1024);
                    if (this.isInRangeFor(7) && roll < 64) {
                        this.startCharge();
                        break;
                    }
                }

                // The counter roll needs the three weights to sum above 0; when it passes, the
                // timer is rearmed at 500 whether or not the guard goes up.
                if (this.aiTimer <= 0 && BoxingGame.random.nextInt(this.profile.attackWeight + this.profile.counterWeight + this.profile.sluggerWeight) <= this.profile.counterWeight) {
                    this.aiTimer = 500;
                    // The counter guard needs idle or blocking, a pending opponent strike aimed at
                    // the guarded side, heavy range, and a strike that is not an early-combo
                    // straight.
                    if (!this.isIdleMode() && this.state != 2 && this.state != 3 || !this.opponent.isVulnerable() || this.aiMode != 3
                            || (!this.isBackwardReady() || !this.opponent.getMove().isPrimary()) && (!this.isForwardReady() || !this.opponent.getMove().isAlternate()) || !this.isInRangeFor(7)
                            || (this.opponent.getMove().getMode() == 0 || this.opponent.getMove().getMode() == 1) && this.opponent.getComboStep() < 2) {
                        break;
                    }

                    this.setState(59);
                }
                break;
            // Mode 4 presses an exhausted opponent with a chase of at least three straights or a
            // medium strike, and gives up once the opponent recovers.
            case 4:
                if (!this.opponent.isExhausted()) {
                    this.sinceDecision = 2001;
                    this.canDecide = true;
                    break;
                }

                switch (this.aiSubState) {
                    case 0:
                        if (this.isInRangeFor(0)) {
                            // The chase chance is attackWeight out of sluggerWeight +
                            // attackWeight.
                            if (BoxingGame.random.nextInt(this.profile.sluggerWeight + this.profile.attackWeight) < this.profile.attackWeight) {
                                this.chasing = true;
                                // Chase length is 3 plus a random value up to profile.startFrame / 32.
                                this.chaseCount = 3 + (BoxingGame.random.nextInt(this.profile.startFrame) >> 5);
                            } else if (this.isBackwardReady()) {
                                this.performMove((byte)8, this.getControlRating(), true);
                            } else {
                                this.performMove((byte)6, this.getControlRating(), true);
                            }

                            this.aiSubState = 1;
                            break;
                        }

                        if (this.isIdleMode()) {
                            this.decideAttack();
                        }
                        break;
                    case 1:
                        if (this.isIdleMode()) {
                            this.aiSubState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Places the fighter, turns it to -45 degrees (-2949120 in 16.16) and enters state 48, where
     * clip 40 loops and update keeps health at healthCap. modelGroup must exist.
     */
    public void placeAtStart(int x, int z) {
        this.setPosition(x, z);
        this.setFacing(-2949120);
        this.setState(48);
    }

    /**
     * Joins the profile's name and label with a single space.
     */
    public String getName() {
        return new String((new StringBuffer()).append(this.profile.getName()).append(" ").append(this.profile.getLabel()).toString());
    }

    public String getModelName() {
        return this.profile.getName();
    }

    public String getLabel() {
        return this.profile.getLabel();
    }

    public final boolean isPlaced() {
        return this.placed;
    }

    // Composes the body texture from four palette-mapped layers.
    private static void loadTextures(int bodyPalette, int decalPalette, int numberPalette, int stripePalette, Group group, ResourceLoader loader) {
        // Each layer is read as a TGA image with its palette and drawn onto the body image at
        // fixed offsets: decal at (69, 100), number at (46, 46), stripe at (30, 90). The result is
        // flipped vertically and set on the first mesh's texture, which the constructor gave this
        // fighter, and a garbage collection follows.
        TgaImage body = new TgaImage(loader.openStream(1057));
        body.readPalette(loader.openStream(bodyPalette));
        TgaImage decal = new TgaImage(loader.openStream(1049));
        decal.readPalette(loader.openStream(decalPalette));
        body.drawInto(decal, 69, 100, decal.getWidth(), decal.getHeight());
        TgaImage number = new TgaImage(loader.openStream(1014));
        number.readPalette(loader.openStream(numberPalette));
        body.drawInto(number, 46, 46, number.getWidth(), number.getHeight());
        TgaImage stripe = new TgaImage(loader.openStream(1047));
        stripe.readPalette(loader.openStream(stripePalette));
        body.drawInto(stripe, 30, 90, stripe.getWidth(), stripe.getHeight());
        Texture2D texture = ((Mesh)group.getChild(0)).getAppearance(0).getTexture(0);
        body.flipVertical();
        texture.setImage(body.toImage2D());
        BoxingGame.collectGarbage(false);
    }

    /**
     * The camera joins this fighter's world only for the render call, so it must have no parent
     * beforehand, and graphics must already be bound to a target; any exception is caught and
     * ignored.
     */
    public void render(Graphics3D graphics, Camera camera) {
        try {
            this.world.addChild(camera);
            this.world.setActiveCamera(camera);
            graphics.render(this.world);
            this.world.removeChild(camera);
        } catch (Exception e) {
        }
    }
}
