/*
 * Runs a fighter-selection scene: a title hint screen, a two-step pick of left and right fighters
 * with rotating 3D previews, and the hand-off into a match. init loads images, builds the card
 * list and the preview camera, and only then do update, render and handleKeys act, driving a state
 * machine held in currentState (0 and 16 draw the hint screen, 7 picks the left fighter, 9 the
 * right, 10 draws the versus view, 12 a two-page prompt). Every state change goes through
 * enterState. Scene changes are deferred: a handler stores pendingAction and its targets and
 * starts a fade, and update calls enterState(pendingAction) once the fade reports done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transformable;

public final class CardBattleScene extends GameThread {
   /**
    * stateEnd and stateStart are public constants read by no method shown here; states are
    * compared as plain literals throughout.
    */
   public final byte stateEnd = 8;
   public final byte stateStart = 5;
   private final short timeLimit = 2000;
   private final short pauseInterval = 120;
   private final int panelY = 132;
   private final byte stateNone = 0;
   private final byte stateRunning = 1;
   private final byte stateFinish = 2;
   /**
    * 4915200 and 1769472 are 75.0 and 27.0 in 16.16 fixed point, the same limits update uses as
    * literals for the preview turn angles, which are divided by 65536 to give degrees.
    */
   private final int maxAngleFixed = 4915200;
   private final int angleStepFixed = 1769472;
   private final int minAngleFixed = -4915200;
   private final int minAngleStepFixed = -1769472;
   /**
    * Filled by the constructor with 22 to 26, the same text ids drawCardPanels uses for the five
    * stat labels.
    */
   private int[] cardIconIds = new int[5];
   private final int textY = 14;
   private final int textSpacing = 7;
   /**
    * cards and cardTextureIds are parallel arrays: slot i holds a fighter record and the animation
    * index found for its name, and both have the length counted in init.
    */
   private SpriteRecord[] cards = null;
   private Combatant leftUnit = null;
   private Combatant rightUnit = null;
   /**
    * leftLocked is set when state 9 is entered from 7 and makes update turn the left preview
    * outward; rightLocked is set by confirm in state 9, freezes the right cursor and turns the
    * right preview.
    */
   private boolean leftLocked = false;
   private boolean rightLocked = false;
   /**
    * Set by confirm in state 9; update then waits 1000 ms of stateTime before starting the match.
    */
   private boolean battlePending = false;
   private int[] cardTextureIds = null;
   /**
    * Shared by both updateUnit calls; counts down by elapsed and, once negative, lets an idle unit
    * start a random move and reloads to 2000.
    */
   private int shotCooldown = 0;
   /**
    * Set to 10 on every cursor move and decremented once per update, so a fighter model is only
    * loaded after ten quiet updates.
    */
   private int pendingWait = 0;
   /**
    * Preview yaw angles in 16.16 fixed point degrees; left starts at +27 and right at -27 so the
    * two models face each other.
    */
   private int leftAngle = 1769472;
   private int rightAngle = -1769472;
   private int cursorPage = 0;
   /**
    * The state to return to when prompt state 12 is dismissed, captured by enterState(12).
    */
   private int savedState = 0;
   private int leftIndex = 0;
   private int rightIndex = 0;
   /**
    * Copied from settings here and written back unchanged when a match starts.
    */
   private int battleMode = 0;
   private Background background = null;
   private Camera camera = null;
   private CameraRig sceneRig = null;
   /**
    * Set by handleKeys on a cursor step and cleared at the end of drawCardPanels, so the pressed
    * arrow sprite shows for only one frame.
    */
   private boolean selectLeftPressed = false;
   private boolean selectRightPressed = false;
   /**
    * pendingAction is the state passed to enterState after a fade ends; 15 means change scene to
    * pendingNextState, with pendingOption when it is not -1.
    */
   private int pendingAction = -1;
   private int pendingNextState = -1;
   private int pendingOption = -1;
   private static final int[] STATIC_ICON_IDS = new int[]{164, 165, 166, 167, 168};
   public static final int ICON_COUNT;
   private int frameTimer = 0;

   static {
      // ICON_COUNT is 5, the length of STATIC_ICON_IDS.
      ICON_COUNT = STATIC_ICON_IDS.length;
   }

   public CardBattleScene() {
      // A mode stored in the game (set to 7 when a match starts) makes the scene reopen in that
      // state instead of the hint screen 0.
      super.currentState = 0;
      if (BoxingGame.getInstance().getMode() != -1) {
         super.currentState = BoxingGame.getInstance().getMode();
      }

      this.cardIconIds[0] = 22;
      this.cardIconIds[1] = 23;
      this.cardIconIds[2] = 24;
      this.cardIconIds[3] = 25;
      this.cardIconIds[4] = 26;
      // Saved quick-fight choices are indices into the cards array that init builds, so they stay
      // valid only while the boxer table yields the same card order.
      this.leftIndex = BoxingGame.getInstance().settings.quickFightPlayer;
      this.rightIndex = BoxingGame.getInstance().settings.quickFightOpponent;
      this.battleMode = BoxingGame.getInstance().settings.quickFightMode;
   }

   /**
    * Loads in steps, raising loadProgress for the loading screen and stopping early with running set
    * whenever isStopping reports true. Ends with loaded set and dirty cleared, which lets update,
    * render and input start.
    */
   public final void init() {
      System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
      // Each isStopping check below bails out with running set and loaded still false, so update
      // and render stay idle until a later full init.
      this.loadProgress = 0;
      BoxingGame.getInstance().repaint();
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 16);
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 18);
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 15);
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 17);
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 43);
      BoxingGame.spriteCache.loadImages(BoxingGame.resources, 45);
      this.camera = new Camera();
      this.background = new Background();
      this.background.setColorClearEnable(true);
      this.loadProgress = 10;
      System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
      if (BoxingGame.getInstance().isStopping()) {
         this.running = true;
      } else {
         BoxingGame.getInstance().repaint();
         int cardCount = 0;

         // The first pass only counts boxers whose name has an animation index; the second pass
         // below must select the same entries or slot would overrun the arrays.
         for(int index = 0; index < BoxingGame.boxerTable.getLastIndex(); ++index) {
            SpriteRecord record = BoxingGame.boxerTable.getEntry(index);
            if (BoxingGame.animationLoader.findIndex(record.getName()) >= 0) {
               ++cardCount;
            }
         }

         this.loadProgress = 20;
         BoxingGame.getInstance().repaint();
         System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
         // One extra slot is reserved at the end for the career fighter, filled after the second
         // pass.
         if (BoxingGame.getInstance().settings.hasCareer) {
            ++cardCount;
         }

         this.cards = new SpriteRecord[cardCount];
         this.cardTextureIds = new int[cardCount];
         this.loadProgress = 35;
         System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
         if (BoxingGame.getInstance().isStopping()) {
            this.running = true;
         } else {
            BoxingGame.getInstance().repaint();
            int slot = 0;

            // Cards keep boxer-table order with entries lacking an animation skipped; for example,
            // if entries 0 and 2 have animations, they land in slots 0 and 1.
            for(int index = 0; index < BoxingGame.boxerTable.getLastIndex(); ++index) {
               SpriteRecord record = BoxingGame.boxerTable.getEntry(index);
               int textureId = BoxingGame.animationLoader.findIndex(record.getName());
               if (textureId >= 0) {
                  this.cards[slot] = record;
                  this.cardTextureIds[slot] = textureId;
                  ++slot;
               }
            }

            System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
            this.loadProgress = 55;
            if (BoxingGame.getInstance().isStopping()) {
               this.running = true;
            } else {
               BoxingGame.getInstance().repaint();
               // The career card always takes the last slot, cardCount - 1, which the second pass
               // left empty.
               if (BoxingGame.getInstance().settings.hasCareer) {
                  int textureId = BoxingGame.animationLoader.findIndex("职业");
                  this.cardTextureIds[cardCount - 1] = textureId;
                  this.cards[cardCount - 1] = BoxingGame.getInstance().settings.toPlayer();
               }

               System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
               // When a quick fight was saved and no career is active, both players are prepared
               // now so the hint screen can start the match directly.
               if (!BoxingGame.getInstance().settings.inCareer && BoxingGame.getInstance().settings.quickFightPlayer >= 0 && BoxingGame.getInstance().settings.quickFightOpponent >= 0) {
                  BoxingGame.getPlayerA().setHud(this);
                  BoxingGame.getPlayerA().applyFighterSetup(this.cardTextureIds[BoxingGame.getInstance().settings.quickFightPlayer], this.cards[BoxingGame.getInstance().settings.quickFightPlayer]);
                  this.loadProgress = 65;
                  if (BoxingGame.getInstance().isStopping()) {
                     this.running = true;
                     return;
                  }

                  BoxingGame.getInstance().repaint();
                  BoxingGame.getPlayerB().setHud(this);
                  BoxingGame.getPlayerB().applyFighterSetup(this.cardTextureIds[BoxingGame.getInstance().settings.quickFightOpponent], this.cards[BoxingGame.getInstance().settings.quickFightOpponent]);
               }

               System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
               BoxingGame.getInstance().loadSounds();
               this.loadProgress = 80;
               BoxingGame.getInstance().loadEffects();
               System.out.println(new StringBuffer().append("mLoadingProgress1111111111: ").append(this.loadProgress).toString());
               if (BoxingGame.getInstance().isStopping()) {
                  this.running = true;
               } else {
                  // The rig is created only after every stop check passes; drawCardPanels and
                  // drawVersus use sceneRig without a null check.
                  this.sceneRig = new CameraRig();
                  this.sceneRig.setCamera(this.camera);
                  this.loadProgress = 100;
                  this.loaded = true;
                  this.dirty = false;
                  // loaded set and dirty cleared together open update, render and handleKeys;
                  // reset reverses both.
                  BoxingGame.collectGarbage(false);
                  System.out.println(new StringBuffer().append("mLoadingProgress: ").append(this.loadProgress).toString());
               }
            }
         }
      }
   }

   public final void onReady() {
   }

   public final void reset() {
      // Drops every loaded reference and sets dirty, so handleKeys ignores input until init runs
      // again.
      this.loaded = false;
      this.cardTextureIds = null;
      this.cards = null;
      this.background = null;
      this.camera = null;
      this.sceneRig = null;
      this.leftUnit = null;
      this.rightUnit = null;
      this.dirty = true;
      BoxingGame.collectGarbage(false);
   }

   /**
    * Runs only after init has set loaded at its end. Units are rebuilt only in states 7 and 9,
    * only while null, and only after pendingWait has counted down from a cursor move, so stepping
    * quickly loads only the card the cursor stops on.
    */
   public final void update(long elapsed) {
      if (!this.loaded) {
         return;
      }

      try {
         // Models are loaded only in selection states and only while the side's unit is null, so a
         // cursor move that nulls a unit triggers one reload after pendingWait reaches zero.
         if (this.pendingWait < 1) {
            if (this.leftIndex >= 0 && (super.currentState == 7 || super.currentState == 9) && this.leftUnit == null) {
               BoxingGame.getPlayerA().setHud(this);
               // applyFighterSetup reconfigures the shared player object from game, so leftUnit
               // and rightUnit are the same objects that the match later uses.
               BoxingGame.getPlayerA().applyFighterSetup(this.cardTextureIds[this.leftIndex], this.cards[this.leftIndex]);
               this.leftUnit = BoxingGame.getPlayerA();
               this.leftUnit.setVisible(true);
               // State 1 is the idle state that updateUnit checks before starting a random move.
               this.leftUnit.setState(1);
            }

            if (this.rightIndex >= 0 && (super.currentState == 7 || super.currentState == 9) && this.rightUnit == null) {
               BoxingGame.getPlayerB().setHud(this);
               BoxingGame.getPlayerB().applyFighterSetup(this.cardTextureIds[this.rightIndex], this.cards[this.rightIndex]);
               this.rightUnit = BoxingGame.getPlayerB();
               this.rightUnit.setVisible(true);
               this.rightUnit.setState(1);
            }
         } else {
            --this.pendingWait;
         }

         // stateTime counts milliseconds since the last state change; enterState and the state 9
         // confirm reset it to 0.
         super.stateTime += elapsed;
         BoxingGame.spriteCache.update(elapsed);
         // Completes a fade started by handleKeys or the launch below; pendingAction 15 changes
         // scene, 7 enters left selection within this scene.
         if (BoxingGame.getInstance().isFadeDone()) {
            BoxingGame.getInstance().updateFade();
            this.enterState(this.pendingAction);
         }

         int state = super.currentState;
         if (state == 7 || state == 9) {
            // turn speed in 16.16 fixed point per millisecond
            int turnSpeed = 13107;
            int leftMode = 0;
            // Left turns outward to 75 degrees once locked in state 9, and back toward 27 degrees
            // in state 7; in state 9 without the lock it keeps its angle.
            if (this.leftLocked && state != 7) {
               leftMode = 2;
               if (this.leftAngle < 4915200) {
                  this.leftAngle += MathUtils.mulFixed((int)(elapsed << 16), turnSpeed);
               }

               // Clamping after the step lands the angle exactly on the limit when a long frame
               // overshoots it.
               if (this.leftAngle > 4915200) {
                  this.leftAngle = 4915200;
               }
            } else if (state == 7) {
               leftMode = 1;
               if (this.leftAngle > 1769472) {
                  this.leftAngle -= MathUtils.mulFixed((int)(elapsed << 16), turnSpeed);
               }

               if (this.leftAngle < 1769472) {
                  this.leftAngle = 1769472;
               }
            }

            this.updateUnit(elapsed, this.leftIndex, this.leftUnit, (char)leftMode);
            int rightMode = 0;
            // Right turns toward -75 degrees once confirmed and otherwise back toward -27; it
            // idles with random moves only in state 9, and stays in mode 0 during state 7.
            if (this.rightLocked) {
               rightMode = 2;
               if (this.rightAngle > -4915200) {
                  this.rightAngle -= MathUtils.mulFixed((int)(elapsed << 16), turnSpeed);
               }

               if (this.rightAngle < -4915200) {
                  this.rightAngle = -4915200;
               }
            } else {
               if (state == 9) {
                  rightMode = 1;
               }

               if (this.rightAngle < -1769472) {
                  this.rightAngle += MathUtils.mulFixed((int)(elapsed << 16), turnSpeed);
               }

               if (this.rightAngle > -1769472) {
                  this.rightAngle = -1769472;
               }
            }

            this.updateUnit(elapsed, this.rightIndex, this.rightUnit, (char)rightMode);
            // The one-second delay after confirm lets the right preview finish turning before the
            // fade starts.
            if (state == 9 && this.battlePending && super.stateTime > 1000L && !BoxingGame.getInstance().isFading()) {
               BoxingGame.getInstance().setBusy(false);
               BoxingGame.getInstance().session = null;
               // The match is described by both cards, their animation indices and the two loaded
               // units; the choices are then saved so the next visit starts from them.
               BoxingGame.getInstance().session = new RenderPass(0, this.cardTextureIds[this.leftIndex], this.leftUnit, this.cards[this.leftIndex], this.cardTextureIds[this.rightIndex], this.rightUnit, this.cards[this.rightIndex], 0, 0, 0, false, 0, 0, 6);
               BoxingGame.getInstance().settings.quickFightMode = this.battleMode;
               BoxingGame.getInstance().settings.quickFightPlayer = this.leftIndex;
               BoxingGame.getInstance().settings.quickFightOpponent = this.rightIndex;
               BoxingGame.getInstance().settings.save();
               this.pendingOption = -1;
               this.pendingNextState = 1;
               this.pendingAction = 15;
               BoxingGame.getInstance().fadeToColor(0, 8, 66);
               // Mode 7 is stored so that a later construction of this scene opens directly in
               // left selection.
               BoxingGame.getInstance().setMode(7);
            }
         }
      } catch (Exception e) {
      }
   }

   private void drawHint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());
      BoxingGame.spriteCache.draw(graphics, 43, 0, 0, 0);
      // State 16 shows a single choice line; state 0 blinks its prompt, visible 450 ms of every
      // 1000 ms of stateTime.
      if (super.currentState == 16) {
         BoxingGame.getInstance().drawChoices(graphics, (char)2, 132, 151, new int[]{80}, -1, -1);
      } else if (super.stateTime % 1000L < 450L) {
         graphics.setColor(16777215);
         BoxingGame.getInstance().drawText(graphics, 150, BoxingGame.getInstance().bitmapFont, 90, 300, 20);
      }

   }

   private void drawCardPanels(Graphics graphics) {
      if (graphics == null) {
         return;
      }

      int state = super.currentState;
      BoxingGame.spriteCache.draw(graphics, 1, 0, 0, 0);
      Graphics3D g3d = Graphics3D.getInstance();
      // Binding with hint flags can fail if a target is still bound or the hints are rejected;
      // both fallbacks bind with default settings so rendering goes on.
      try {
         g3d.bindTarget(graphics, true, 16);
      } catch (IllegalStateException e) {
         // a target is still bound: release it and bind with default hints
         g3d.releaseTarget();
         g3d.bindTarget(graphics);
      } catch (IllegalArgumentException e) {
         g3d.bindTarget(graphics);
      }

      g3d.setViewport(0, 0, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());
      int leftX = 131072;
      int rightX = -131072;
      int eyeY = 262144;
      int targetY = 372736;
      int eyeZ = 655360;
      // Only depth is cleared, so the sprite 1 backdrop drawn before binding stays behind both
      // models.
      this.background.setImage(null);
      this.background.setColorClearEnable(false);
      this.background.setDepthClearEnable(true);
      // The rig is moved between the two renders so each model is drawn through a camera shifted
      // sideways by the same amount in opposite directions, leftX and rightX.
      this.sceneRig.setPosition(leftX, eyeY, eyeZ, leftX, targetY, 0);
      this.background.setColorClearEnable(false);
      this.camera.setPerspective(40.0F, (float)BoxingGame.getInstance().getWidth() / (float)BoxingGame.getInstance().getHeight(), 6.0F, 85.0F);
      g3d.clear(this.background);
      if (this.leftIndex >= 0 && this.leftUnit != null) {
         Transformable leftGroup = this.leftUnit.getModelGroup();
         if (leftGroup != null) {
            // Orientation takes degrees, so the 16.16 angle is divided by 65536; for example
            // 1769472 becomes 27.0.
            leftGroup.setOrientation((float)this.leftAngle / 65536.0F, 0.0F, 1.0F, 0.0F);
            leftGroup.setTranslation(0.0F, 0.0F, 0.0F);
         }

         this.leftUnit.render(g3d, this.camera);
      }

      this.sceneRig.setPosition(rightX, eyeY, eyeZ, rightX, targetY, 0);
      if (this.rightIndex >= 0 && this.rightUnit != null) {
         Transformable rightGroup = this.rightUnit.getModelGroup();
         if (rightGroup != null) {
            rightGroup.setOrientation((float)this.rightAngle / 65536.0F, 0.0F, 1.0F, 0.0F);
            rightGroup.setTranslation(0.0F, 0.0F, 0.0F);
         }

         this.rightUnit.render(g3d, this.camera);
      }

      g3d.releaseTarget();
      BoxingGame.spriteCache.draw(graphics, 45, 0, BoxingGame.getInstance().getWidth() >> 1, BoxingGame.getInstance().getHeight() >> 2);
      // The panel for the side being picked gets a two-colour highlight border; the other side
      // gets a single plain frame.
      if (this.leftIndex >= 0) {
         if (super.currentState == 7) {
            graphics.setColor(-13542);
            graphics.fillRect(10, 188, 94, 144);
            graphics.setColor(-1012210);
            graphics.fillRect(11, 189, 92, 142);
         } else {
            graphics.setColor(-11517944);
            graphics.fillRect(10, 188, 94, 144);
         }

         graphics.setColor(-16777216);
         // Panel layout: a 94 by 144 frame at y 188, a 90 by 140 body, then a 20 pixel title bar
         // holding the name, and five stat rows 15 pixels apart from y 212.
         graphics.fillRect(12, 190, 90, 140);
         graphics.setColor(-6094336);
         graphics.fillRect(12, 190, 90, 20);
         graphics.setColor(-11992064);
         graphics.fillRect(13, 191, 88, 18);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, this.cards[this.leftIndex].getName(), 14, 192, 20);
         int rowY = 212;
         BoxingGame.getInstance().drawText(graphics, 22, BoxingGame.getInstance().bitmapFont, 14, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.leftIndex].power), 80, rowY, 24);
         rowY += 15;
         BoxingGame.getInstance().drawText(graphics, 23, BoxingGame.getInstance().bitmapFont, 14, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.leftIndex].stamina), 80, rowY, 24);
         rowY += 15;
         BoxingGame.getInstance().drawText(graphics, 24, BoxingGame.getInstance().bitmapFont, 14, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.leftIndex].health), 80, rowY, 24);
         rowY += 15;
         BoxingGame.getInstance().drawText(graphics, 25, BoxingGame.getInstance().bitmapFont, 14, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.leftIndex].defense), 80, rowY, 24);
         rowY += 15;
         BoxingGame.getInstance().drawText(graphics, 26, BoxingGame.getInstance().bitmapFont, 14, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.leftIndex].speed), 80, rowY, 24);
         // Text 27 is drawn while the unit is still null, that is during the pendingWait delay
         // before its model loads.
         if (this.leftUnit == null) {
            BoxingGame.getInstance().drawText(graphics, 27, BoxingGame.getInstance().bitmapFont, 10, 95, 20);
         }
      }

      // Mirrors the left panel's 12 pixel margin; on a 240 pixel wide screen the right panel
      // starts at x 138.
      int rightPanelX = BoxingGame.getInstance().getWidth() - 12 - 90;
      if (this.rightIndex >= 0) {
         if (super.currentState == 9) {
            graphics.setColor(-13542);
            graphics.fillRect(rightPanelX - 2, 188, 94, 144);
            graphics.setColor(-1012210);
            graphics.fillRect(rightPanelX - 1, 189, 92, 142);
         } else {
            graphics.setColor(-11517944);
            graphics.fillRect(rightPanelX - 2, 188, 94, 144);
         }

         graphics.setColor(-16777216);
         graphics.fillRect(rightPanelX, 190, 90, 140);
         graphics.setColor(-6094336);
         graphics.fillRect(rightPanelX, 190, 90, 20);
         graphics.setColor(-11992064);
         graphics.fillRect(rightPanelX + 1, 191, 88, 18);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, this.cards[this.rightIndex].getName(), rightPanelX + 2, 192, 20);
         // The right panel adds the card label under the name and spaces its rows 17 pixels apart
         // instead of 15.
         int labelY = 194 + BoxingGame.getInstance().bitmapFont.getHeight();
         BoxingGame.getInstance().bitmapFont.drawText(graphics, this.cards[this.rightIndex].getLabel(), rightPanelX + 2, labelY, 20);
         int rowY = 212;
         BoxingGame.getInstance().drawText(graphics, 22, BoxingGame.getInstance().bitmapFont, rightPanelX + 2, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.rightIndex].power), rightPanelX + 90 - 2 - 20, rowY, 24);
         rowY += 17;
         BoxingGame.getInstance().drawText(graphics, 23, BoxingGame.getInstance().bitmapFont, rightPanelX + 2, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.rightIndex].stamina), rightPanelX + 90 - 2 - 20, rowY, 24);
         rowY += 17;
         BoxingGame.getInstance().drawText(graphics, 24, BoxingGame.getInstance().bitmapFont, rightPanelX + 2, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.rightIndex].health), rightPanelX + 90 - 2 - 20, rowY, 24);
         rowY += 17;
         BoxingGame.getInstance().drawText(graphics, 25, BoxingGame.getInstance().bitmapFont, rightPanelX + 2, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.rightIndex].defense), rightPanelX + 90 - 2 - 20, rowY, 24);
         rowY += 17;
         BoxingGame.getInstance().drawText(graphics, 26, BoxingGame.getInstance().bitmapFont, rightPanelX + 2, rowY, 20);
         BoxingGame.getInstance().bitmapFont.drawText(graphics, Integer.toString(this.cards[this.rightIndex].speed), rightPanelX + 90 - 2 - 20, rowY, 24);
         if (this.rightUnit == null) {
            // Anchor 24 right-aligns the text at 10 pixels from the right edge, mirroring the left
            // one at x 10.
            BoxingGame.getInstance().drawText(graphics, 27, BoxingGame.getInstance().bitmapFont, BoxingGame.getInstance().getWidth() - 10, 95, 24);
         }
      }

      if (state == 7) {
         BoxingGame.getInstance().drawText(graphics, 133, BoxingGame.getInstance().bitmapFont, 14, 7, 20);
      } else if (state == 9) {
         BoxingGame.getInstance().drawText(graphics, 134, BoxingGame.getInstance().bitmapFont, 14, 7, 20);
      }

      // The arrows sit beside the panel of the side being picked, 2 pixels outside its left and
      // right edges at y 260; sprites 15 and 17 mark the pressed direction.
      BoxingGame.spriteCache.draw(graphics, this.selectLeftPressed ? 15 : 16, 0, (super.currentState == 7 ? 12 : rightPanelX) - 2, 260);
      BoxingGame.spriteCache.draw(graphics, this.selectRightPressed ? 17 : 18, 0, (super.currentState == 7 ? 12 : rightPanelX) + 90 + 2, 260);
      this.selectLeftPressed = false;
      this.selectRightPressed = false;
   }

   private void drawVersus(Graphics graphics) {
      Graphics3D g3d = Graphics3D.getInstance();
      // Unlike drawCardPanels this view uses a plain bind and no clear, and the titles read cards
      // at leftIndex and rightIndex, so both must be valid here.
      g3d.bindTarget(graphics);
      g3d.setViewport(0, 0, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());
      this.camera.setPerspective(40.0F, (float)BoxingGame.getInstance().getWidth() / (float)BoxingGame.getInstance().getHeight(), 6.0F, 85.0F);
      this.sceneRig.setPosition(131072, 327680, 655360, 131072, 425984, 0);
      if (this.leftIndex >= 0 && this.leftUnit != null) {
         this.leftUnit.playAnim(0, true, false);
         int leftTurn = 90;
         Transformable leftGroup = this.leftUnit.getModelGroup();
         // Fixed 90 and -90 degree turns with half-unit sideways offsets place the two fighters
         // facing each other.
         leftGroup.setOrientation(leftTurn, 0.0F, 1.0F, 0.0F);
         leftGroup.setTranslation(-0.5F, 0.0F, 0.0F);
         this.leftUnit.render(g3d, this.camera);
      }

      this.sceneRig.setPosition(-131072, 327680, 655360, -131072, 425984, 0);
      if (this.rightIndex >= 0 && this.rightUnit != null) {
         this.rightUnit.playAnim(0, true, false);
         int rightTurn = -90;
         this.background.setImage(null);
         Transformable rightGroup = this.rightUnit.getModelGroup();
         rightGroup.setOrientation(rightTurn, 0.0F, 1.0F, 0.0F);
         rightGroup.setTranslation(0.5F, 0.0F, 0.0F);
         this.rightUnit.render(g3d, this.camera);
      }

      g3d.releaseTarget();
      int centerX = BoxingGame.getInstance().getWidth() >> 1;
      String leftTitle = new StringBuffer().append(this.cards[this.leftIndex].getName()).append(" ").append(this.cards[this.leftIndex].getLabel()).toString();
      String rightTitle = new StringBuffer().append(this.cards[this.rightIndex].getName()).append(" ").append(this.cards[this.rightIndex].getLabel()).toString();
      // Centre-anchored lines at y 7, 23, 38 and 47: a heading, the left name and label, a
      // separator text, then the right name and label.
      BoxingGame.getInstance().drawText(graphics, 136, BoxingGame.getInstance().bitmapFont, centerX, 7, 17);
      BoxingGame.getInstance().bitmapFont.drawText(graphics, leftTitle, centerX, 23, 17);
      BoxingGame.getInstance().drawText(graphics, 137, BoxingGame.getInstance().bitmapFont, centerX, 38, 17);
      BoxingGame.getInstance().bitmapFont.drawText(graphics, rightTitle, centerX, 47, 17);
   }

   private void updateUnit(long elapsed, int index, Combatant unit, char mode) {
      if (index >= 0 && unit != null) {
         // Mode 1 idles with random moves, mode 2 forces state 0 once, and mode 0 only advances
         // the animation.
         if (mode == 1) {
            if (unit != null && this.shotCooldown < 0 && unit.getState() == 1) {
               // pick is 0 to 3 but only 0 to 2 index shotStates, so one roll in four changes
               // nothing, state 4 is chosen half the time and 46 a quarter; the cooldown reloads
               // to 2000 either way.
               int pick = BoxingGame.random.nextInt(4) % 4;
               short[] shotStates = new short[]{4, 4, 46};
               if (pick >= 0 && pick < 3) {
                  unit.setState(shotStates[pick]);
               }

               this.shotCooldown = 2000;
            } else {
               // Counting continues while the unit is busy, so a move can start on the first idle
               // update after 2000 ms have passed.
               this.shotCooldown = (int)(this.shotCooldown - elapsed);
            }
         } else if (mode == 2 && unit != null && unit.getState() != 0) {
            unit.setState(0);
         }

         // The unit is updated in every mode, so animations keep running even when no move is
         // chosen.
         unit.update(elapsed);
      }
   }

   public final void render(Graphics graphics) {
      if (!this.loaded) {
         return;
      }

      try {
         int state = super.currentState;
         switch (state) {
            case 0:
            case 16:
               this.drawHint(graphics);
               break;
            case 7:
            case 9:
               this.drawCardPanels(graphics);
               break;
            case 10:
               this.drawVersus(graphics);
               break;
            default:
               break;
         }

         // Soft keys are drawn in every state except 0.
         if (state != 0) {
            BoxingGame.getInstance().drawSoftKeys(graphics);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Ignored until init has finished (loaded set, dirty cleared) and while a fade runs. keys is a
    * bit mask; 4128 (4096|32) and action 4 act as confirm throughout.
    */
   public final void handleKeys(int keys, int action) {
      if (this.loaded && !this.dirty) {
         if (BoxingGame.getInstance().isFading()) {
            return;
         }

         // Action 64 with either bit of 393216 (131072 or 262144) opens the info panel in any
         // state; those bits are cleared so the press is not handled again.
         if (action == 64 && (keys & 393216) != 0) {
            BoxingGame.getInstance().clearKeys(393216);
            BoxingGame.getInstance().openInfoPanel();
            return;
         }

         switch (super.currentState) {
            case 0:
               // Without a confirm key or action 4, only bit 524288 does anything here: it quits.
               if ((keys & 4096) <= 0 && (keys & 32) <= 0 && action != 4) {
                  if ((keys & 524288) != 0) {
                     BoxingGame.getInstance().quit();
                     BoxingGame.getInstance().clearKeys(524288);
                     BoxingGame.getInstance().clearKeyAction();
                  }
                  break;
               }

               // A new save goes to scene 7 and clears the flag; an active career goes to scene 6;
               // both wait for the fade before changing scene.
               if (BoxingGame.getInstance().settings.isNewSave) {
                  BoxingGame.getInstance().setMode(super.currentState);
                  this.pendingOption = -1;
                  this.pendingNextState = 7;
                  this.pendingAction = 15;
                  BoxingGame.getInstance().fadeToColor(0, 8, 66);
                  BoxingGame.getInstance().settings.isNewSave = false;
               } else if (BoxingGame.getInstance().settings.inCareer) {
                  BoxingGame.getInstance().setMode(super.currentState);
                  this.pendingOption = -1;
                  this.pendingNextState = 6;
                  this.pendingAction = 15;
                  BoxingGame.getInstance().fadeToColor(0, 8, 66);
               } else {
                  // With a saved pairing the match is built straight from the stored indices,
                  // passing null units, and scene 1 follows the fade; otherwise the fade ends in
                  // enterState(7) for a fresh pick.
                  if (BoxingGame.getInstance().settings.quickFightPlayer >= 0 && BoxingGame.getInstance().settings.quickFightOpponent >= 0) {
                     BoxingGame.getInstance().setBusy(false);
                     BoxingGame.getInstance().session = null;
                     BoxingGame.collectGarbage(false);
                     BoxingGame.getInstance().session = new RenderPass(0, this.cardTextureIds[BoxingGame.getInstance().settings.quickFightPlayer], null, this.cards[BoxingGame.getInstance().settings.quickFightPlayer], this.cardTextureIds[BoxingGame.getInstance().settings.quickFightOpponent], null, this.cards[BoxingGame.getInstance().settings.quickFightOpponent], 0, 0, 0, false, 0, 0, 6);
                     this.pendingOption = -1;
                     this.pendingNextState = 1;
                     this.pendingAction = 15;
                  } else {
                     this.pendingOption = -1;
                     this.pendingNextState = -1;
                     this.pendingAction = 7;
                  }

                  BoxingGame.getInstance().setMode(super.currentState);
                  BoxingGame.getInstance().fadeToColor(0, 8, 66);
               }

               BoxingGame.getInstance().clearKeys(4128);
               BoxingGame.getInstance().clearKeyAction();
               break;
            case 7:
            case 9:
               boolean moved = false;
               // 32784 is bit 32768 or bit 16 and steps the cursor back; 65600 is bit 65536 or bit
               // 64 and steps it forward.
               if ((keys & 32784) > 0) {
                  if (super.currentState == 7) {
                     // Nulling the unit makes update reload the model for the new card after
                     // pendingWait.
                     this.leftUnit = null;
                     BoxingGame.collectGarbage(false);
                     --this.leftIndex;
                     if (this.leftIndex < 0) {
                        this.leftIndex = this.cardTextureIds.length - 1;
                     }

                     // Skipping the other side's index keeps the two picks distinct; with cards 0
                     // to 2, left at 1 and right at 0, one step back goes 0, then -1, then wraps
                     // to 2.
                     if (this.leftIndex == this.rightIndex) {
                        --this.leftIndex;
                     }

                     if (this.leftIndex < 0) {
                        this.leftIndex = this.cardTextureIds.length - 1;
                     }
                  } else if (super.currentState == 9 && !this.rightLocked) {
                     this.rightUnit = null;
                     BoxingGame.collectGarbage(false);
                     --this.rightIndex;
                     if (this.rightIndex < 0) {
                        this.rightIndex = this.cardTextureIds.length - 1;
                     }

                     if (this.rightIndex == this.leftIndex) {
                        --this.rightIndex;
                     }

                     if (this.rightIndex < 0) {
                        this.rightIndex = this.cardTextureIds.length - 1;
                     }
                  }

                  moved = true;
                  this.selectLeftPressed = true;
                  BoxingGame.getInstance().clearKeys(32784);
               } else if ((keys & 65600) > 0) {
                  if (super.currentState == 7) {
                     this.leftUnit = null;
                     BoxingGame.collectGarbage(false);
                     ++this.leftIndex;
                     if (this.leftIndex >= this.cardTextureIds.length) {
                        this.leftIndex = 0;
                     }

                     if (this.leftIndex == this.rightIndex) {
                        ++this.leftIndex;
                     }

                     if (this.leftIndex >= this.cardTextureIds.length) {
                        this.leftIndex = 0;
                     }
                  } else if (super.currentState == 9 && !this.rightLocked) {
                     this.rightUnit = null;
                     BoxingGame.collectGarbage(false);
                     ++this.rightIndex;
                     if (this.rightIndex >= this.cardTextureIds.length) {
                        this.rightIndex = 0;
                     }

                     if (this.rightIndex == this.leftIndex) {
                        ++this.rightIndex;
                     }

                     if (this.rightIndex >= this.cardTextureIds.length) {
                        this.rightIndex = 0;
                     }
                  }

                  moved = true;
                  this.selectRightPressed = true;
                  BoxingGame.getInstance().clearKeys(65600);
               } else if ((keys & 4096) <= 0 && (keys & 32) <= 0 && action != 4) {
                  // Back action 8 opens the info panel during left selection; in state 9 it
                  // unlocks the right side and returns to state 7 keeping the current angles.
                  if (action == 8) {
                     if (super.currentState == 7) {
                        BoxingGame.getInstance().openInfoPanel();
                     } else if (super.currentState == 9) {
                        this.rightLocked = false;
                        this.enterState(7);
                     }

                     BoxingGame.getInstance().clearKeyAction();
                  }
               } else {
                  // Confirm works only once the highlighted unit has loaded; left moves on to
                  // state 9, right arms the launch that update carries out after 1000 ms.
                  if (super.currentState == 7 && this.leftIndex >= 0 && this.leftUnit != null) {
                     this.enterState(9);
                  } else if (super.currentState == 9 && this.rightIndex >= 0 && this.rightUnit != null) {
                     this.battlePending = true;
                     super.stateTime = 0L;
                     this.rightLocked = true;
                  }

                  BoxingGame.getInstance().clearKeyAction();
               }

               if (moved) {
                  this.pendingWait = 10;
               }
               break;
            case 12:
               // Confirm on page 0 quits; action 8 on either page, or confirm on page 1, returns
               // to savedState; keys 8192, 4, 16384 and 256 flip between the two pages.
               if (action != 4 && (keys & 4096) <= 0 && (keys & 32) <= 0 || this.cursorPage != 0) {
                  if (action != 8 && ((keys & 4096) <= 0 && (keys & 32) <= 0 && action != 4 || this.cursorPage != 1)) {
                     if ((keys & 8192) > 0 || (keys & 4) > 0 || (keys & 16384) > 0 || (keys & 256) > 0) {
                        this.cursorPage = (this.cursorPage + 1) % 2;
                        BoxingGame.getInstance().clearKeyState();
                     }
                  } else {
                     this.enterState(this.savedState);
                     BoxingGame.getInstance().clearKeyAction();
                     BoxingGame.getInstance().clearKeyState();
                  }
               } else {
                  BoxingGame.getInstance().clearKeyAction();
                  BoxingGame.getInstance().clearKeyState();
                  BoxingGame.getInstance().quit();
               }
               break;
            case 16:
               // Action 1024, action 8 or either confirm bit of 4128 leaves for state 0.
               if (action != 1024 && action != 8 && (keys & 4128) == 0) {
                  break;
               }

               this.enterState(0);
               BoxingGame.getInstance().clearKeys(4128);
               BoxingGame.getInstance().clearKeyAction();
               break;
            default:
               break;
         }

      }
   }

   /**
    * Enters a new state: per-state setup, then currentState and stateTime are reset and input is
    * cleared. 15 is not a state; it changes scene and returns before currentState changes.
    */
   public final void enterState(int state) {
      // Sprite animators restart on every call, including the scene change 15.
      BoxingGame.spriteCache.resetAnimators();
      switch (state) {
         case 0:
            BoxingGame.getInstance().setSoftKeys(-1, -1);
            break;
         case 7:
            // Coming back from state 9 keeps the session and the current angles; any other entry
            // drops the session and resets both angles to their starting 27 degree facings.
            if (super.currentState != 9) {
               BoxingGame.getInstance().session = null;
               BoxingGame.collectGarbage(false);
               this.leftAngle = 1769472;
               this.rightAngle = -1769472;
            }

            this.leftLocked = false;
            this.shotCooldown = 2000;
            // Unset picks default to cards 6 and 7, which assumes cards holds at least eight
            // entries.
            if (this.leftIndex < 0) {
               this.leftIndex = 6;
            }

            if (this.rightIndex < 0) {
               this.rightIndex = 7;
            }

            // Entering selection clears inCareer and saves.
            BoxingGame.getInstance().settings.inCareer = false;
            BoxingGame.getInstance().settings.save();
            BoxingGame.getInstance().setSoftKeys(4, 64);
            break;
         case 9:
            // Locking the left side is tied to leaving state 7, and battlePending is cleared so a
            // new confirm is needed before launch.
            if (super.currentState == 7) {
               this.leftLocked = true;
               this.battlePending = false;
            }

            this.shotCooldown = 2000;
            // A default of 0 is not checked against leftIndex, unlike cursor steps in handleKeys.
            if (this.rightIndex < 0) {
               this.rightIndex = 0;
            }

            BoxingGame.getInstance().setSoftKeys(4, 64);
            break;
         case 12:
            // Stores the state being left so prompt state 12 can return to it.
            this.savedState = super.currentState;
            this.cursorPage = 0;
            BoxingGame.getInstance().setSoftKeys(4, 8);
            BoxingGame.getInstance().showText(28, BoxingGame.getInstance().bitmapFont, 116);
            break;
         case 15:
            if (this.pendingOption != -1) {
               BoxingGame.getInstance().changeScene(this.pendingNextState, this.pendingOption);
            } else {
               BoxingGame.getInstance().changeScene(this.pendingNextState, -1);
            }

            this.pendingOption = -1;
            // Returning here skips the updates of currentState and stateTime and the key clearing
            // below, since this scene is being replaced.
            return;
         case 16:
            BoxingGame.getInstance().showText(152, BoxingGame.getInstance().bitmapFont, 126);
            BoxingGame.getInstance().setSoftKeys(1024, -1);
            break;
         default:
            break;
      }

      // Shared reset for each real state: stateTime restarts and pending key state and action are
      // cleared so the entering press is not read again.
      super.currentState = state;
      super.stateTime = 0L;
      BoxingGame.getInstance().clearKeyState();
      BoxingGame.getInstance().clearKeyAction();
      BoxingGame.collectGarbage(false);
   }
}
