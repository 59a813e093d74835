import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class GameScreen extends GameThread {
	private final byte PANEL_TOP_Y = 5;
	private final byte PANEL_LEFT_X = 0;
	private final byte MENU_COLOR_APPLY_Y = 19;
	private final short MENU_COLOR_DEFAULT_Y = 132;
	private final byte PANEL_PADDING = 10;
	private final byte BONUS_DURATION_MS = 5;
	private final byte BONUS_PANEL_OFFSET = 63;
	private final byte BONUS_TEXT_OFFSET = 58;
	private final byte BONUS_SLIDE_DISTANCE = 68;
	private final short BONUS_MAX_TIME_MS = 800;
	// text ids of the tutorial steps, indexed by level type
	private int[] levelLabelIds;
	private Sprite3D hitMarker;
	private int markerTimer;
	private Image2D[] frames = new Image2D[4];
	private Combatant leftFighter;
	private Combatant rightFighter;
	private Background background;
	private Camera camera = new Camera();
	private World world;
	private CameraRig shaker = new CameraRig();
	private int shakeTimer;
	private int framesDrawn;
	private boolean holding;
	private long holdTime;
	private int stateAfterFade;
	private int nextSceneId;
	private int nextSceneState;
	private boolean levelActive;
	private int levelStage = -1;
	private int levelType;
	private int levelMax;
	private boolean inSequenceA;
	private int sequenceCountA;
	private boolean inSequenceB;
	private int sequenceCountB;
	private boolean inSequenceC;
	private int sequenceCountC;
	private boolean inSequenceD;
	private int sequenceCountD;
	private boolean inSequenceE;
	private int sequenceCountE;
	private long bonusTimer;

	public GameScreen(SpriteSheet owner) {
		shaker.setCamera(camera);
		levelLabelIds = new int[20];
		levelLabelIds[0] = 88;
		levelLabelIds[1] = 89;
		levelLabelIds[2] = 90;
		levelLabelIds[3] = 91;
		levelLabelIds[5] = 92;
		levelLabelIds[4] = 93;
		levelLabelIds[6] = 94;
		levelLabelIds[7] = 95;
		levelLabelIds[8] = 96;
		levelLabelIds[9] = 97;
		levelLabelIds[10] = 98;
		levelLabelIds[11] = 100;
		levelLabelIds[12] = 101;
		levelLabelIds[13] = 102;
		levelLabelIds[14] = 103;
		levelLabelIds[15] = 104;
		levelLabelIds[16] = 105;
		levelLabelIds[17] = 106;
		levelLabelIds[19] = 107;
		levelLabelIds[18] = 108;
	}

	public void init() {
		loadProgress = 1;
		/*
		 * 设置甲方
		 */
		leftFighter = BoxingGame.getPlayerA();
		loadProgress = 5;
		leftFighter.setHud(this);
		/*
		 * 初始化甲方选手
		 */
		SpriteRecord playerRecord = BoxingGame.boxerTable.getLastEntry();
		BoxingGame.getInstance().settings.exportTo(playerRecord);
		leftFighter.resetState();
		leftFighter.applyFighterSetup(10, playerRecord);
		leftFighter.enableHumanControl();
		leftFighter.scaleStats();
		loadProgress = 10;
		/*
		 * 乙方选手
		 */
		rightFighter = BoxingGame.getPlayerB();
		rightFighter.setHud(this);
		SpriteRecord enemyRecord = BoxingGame.boxerTable.getEntry(
				BoxingGame.boxerTable.getLastIndex() - 1);
		loadProgress = 12;
		rightFighter.resetState();
		rightFighter.applyFighterSetup(BoxingGame.animationLoader.findIndex("\u804c\u4e1a"),
				enemyRecord);
		rightFighter.disableHumanControl();
		rightFighter.scaleStats();
		loadProgress = 15;
		if (BoxingGame.getInstance().isStopping()) {
			running = true;
			return;
		}
		world = BoxingGame.getWorld();
		loadProgress = 20;
		if (BoxingGame.getInstance().isStopping()) {
			running = true;
			return;
		}
		BoxingGame.spriteCache.loadImages(BoxingGame.resources, 24);
		loadProgress = 30;
		BoxingGame.getInstance().loadSounds();
		BoxingGame.getInstance().loadEffects();
		frames[0] = (Image2D) BoxingGame.resources.loadModels(1003)[0];
		frames[1] = (Image2D) BoxingGame.resources.loadModels(1065)[0];
		loadProgress = 40;
		frames[2] = (Image2D) BoxingGame.resources.loadModels(1051)[0];
		frames[3] = (Image2D) BoxingGame.resources.loadModels(1034)[0];
		loadProgress = 50;
		if (BoxingGame.getInstance().isStopping()) {
			running = true;
			return;
		}
		leftFighter.setOpponent(rightFighter);
		leftFighter.setTakesDamage(false);
		loadProgress = 55;
		rightFighter.setOpponent(leftFighter);
		rightFighter.setTakesDamage(false);
		loadProgress = 60;
		Node leftNode = leftFighter.detachModelGroup();
		loadProgress = 65;
		Node rightNode = rightFighter.detachModelGroup();
		loadProgress = 70;
		camera.setTranslation(0.0F, 10.0F, 20.0F);
		world.addChild(camera);
		world.setActiveCamera(camera);
		BoxingGame.addBackground(world, true, true);
		loadProgress = 75;
		if (BoxingGame.getInstance().isStopping()) {
			running = true;
			return;
		}
		// fighters face each other, 5 units left and right of the centre
		leftFighter.setFacing(5898240);
		leftFighter.setPosition(-327680, 0);
		loadProgress = 77;
		leftNode.setRenderingEnable(true);
		world.addChild(leftNode);
		loadProgress = 80;
		rightFighter.setFacing(-5898240);
		rightFighter.setPosition(327680, 0);
		rightNode.setRenderingEnable(true);
		world.addChild(rightNode);
		loadProgress = 85;
		if (BoxingGame.getInstance().isStopping()) {
			running = true;
			return;
		}
		hitMarker = BoxingGame.addSprite(world, frames[0], false, true, 65);
		running = true;
		loadProgress = 90;
		setState(0);
		loaded = true;
		dirty = false;
		loadProgress = 100;
		BoxingGame.collectGarbage(false);
	}

	public void onReady() {
	}

	public void enterState(int state) {
		setState(state);
	}

	public void reset() {
		if (leftFighter != null) {
			leftFighter.attachModelGroup();
		}
		if (rightFighter != null) {
			rightFighter.attachModelGroup();
		}
		world = null;
		leftFighter = rightFighter = null;
		camera = null;
		background = null;
		frames[0] = null;
		frames[1] = null;
		frames[2] = null;
		frames[3] = null;
		hitMarker = null;
		BoxingGame.collectGarbage(false);
	}

	public void startShake() {
		shakeTimer = 500;
		BoxingGame.getInstance().vibrate();
	}

	public void showHitMarker(int x, int y, int z) {
		int offsetX = BoxingGame.random.nextInt(32768) - 16384;
		int offsetY = BoxingGame.random.nextInt(32768) - 16384;
		if (hitMarker != null) {
			hitMarker.setTranslation((x + offsetX) / 65536.0F,
					(y + offsetY) / 65536.0F, z / 65536.0F);
			hitMarker.setScale(3.0F, 3.0F, 1.0F);
			hitMarker.setRenderingEnable(true);
		}
		if (markerTimer <= 0) {
			if (hitMarker != null) {
				hitMarker.setImage(frames[0]);
			}
			markerTimer = 160;
		}
	}

	public void update(long elapsed) {
		try {
			stateTime += elapsed;
			if (shakeTimer > 0) {
				int shake = BoxingGame.random.nextInt(65536) - 32768;
				if (shakeTimer <= 0) {
					shake = 0;
				}
				shaker.setOffsets(0, 0, 0, 0, shake, 0);
				shakeTimer = (int) (shakeTimer - elapsed);
			} else {
				shaker.clearOffsets();
				shakeTimer = 0;
			}
			if (markerTimer >= 0) {
				if (elapsed > 40L) {
					markerTimer -= 40;
				} else {
					markerTimer = (int) (markerTimer - elapsed);
				}
				if (markerTimer < 0) {
					markerTimer = -1;
					if (hitMarker != null) {
						hitMarker.setRenderingEnable(false);
					}
				} else if (markerTimer < 40) {
					if (hitMarker != null) {
						hitMarker.setImage(frames[3]);
					}
				} else if (markerTimer < 80) {
					if (hitMarker != null) {
						hitMarker.setImage(frames[2]);
					}
				} else if (markerTimer < 120 && hitMarker != null) {
					hitMarker.setImage(frames[1]);
				}
			}
			if (BoxingGame.getInstance().isFadeDone()) {
				BoxingGame.getInstance().updateFade();
				setState(stateAfterFade);
			}
			switch (currentState) {
			case 4: {
				if (holding) {
					holdTime += elapsed;
					if (holdTime > 600L
							&& !leftFighter.isMeleeState()
							&& leftFighter.getEnergy() > 0) {
						if (leftFighter.getState() != 1
								&& leftFighter.getState() != 3) {
							if (leftFighter.getState() == 0
									|| leftFighter.getState() == 2) {
								leftFighter.setState(42);
							}
						} else {
							leftFighter.setState(40);
						}
					}
					if (leftFighter.isAttackingNow()) {
						holding = false;
						if (leftFighter.getState() == 43) {
							leftFighter.performMove((byte) 7,
									leftFighter.getControlRating(), false);
						} else {
							leftFighter.performMove((byte) 9,
									leftFighter.getControlRating(), false);
						}
					}
				}
				if (leftFighter != null) {
					leftFighter.accelerate();
					leftFighter.update(elapsed);
				}
				if (rightFighter != null) {
					rightFighter.accelerate();
					if (levelActive) {
						rightFighter.onTick(levelType, elapsed);
					} else {
						rightFighter.updateAi(elapsed);
					}
					rightFighter.update(elapsed);
				}
				if (levelActive) {
					if (levelType == 6) {
						bonusTimer += elapsed;
					}
					if (inSequenceA) {
						if (leftFighter.getState() != 2
								&& leftFighter.getState() != 3) {
							inSequenceA = false;
						}
					} else if (leftFighter.getState() == 2
							|| leftFighter.getState() == 3) {
						inSequenceA = true;
						sequenceCountA++;
					}
					if (inSequenceB) {
						if (leftFighter.getState() != 60) {
							inSequenceB = false;
						}
					} else if (leftFighter.getState() == 60) {
						inSequenceB = true;
						sequenceCountB++;
					}
					if (inSequenceC) {
						if (!leftFighter.isAttackState()) {
							inSequenceC = false;
						}
					} else if (leftFighter.isAttackState()) {
						inSequenceC = true;
						sequenceCountC++;
					}
					if (inSequenceD) {
						if (leftFighter.getState() != 29) {
							inSequenceD = false;
						}
					} else if (leftFighter.getState() == 29) {
						inSequenceD = true;
						sequenceCountD++;
					}
					if (inSequenceE) {
						if (leftFighter.getState() != 62) {
							inSequenceE = false;
						}
					} else if (leftFighter.getState() == 62) {
						inSequenceE = true;
						sequenceCountE++;
					}
					if (isGoalReached()) {
						nextLevel();
					}
				} else if (bonusTimer > 0L) {
					if (bonusTimer > BONUS_MAX_TIME_MS) {
						bonusTimer = BONUS_MAX_TIME_MS;
					}
					bonusTimer -= elapsed;
				}
				BoxingGame.updateCamera(false, leftFighter, rightFighter, shaker);
				shaker.update(elapsed);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}

	public void render(Graphics graphics) {
		try {
			if (currentState == 0) {
				BoxingGame.spriteCache.draw(graphics, 1,
						PANEL_LEFT_X, 0, 0);
				int y = 55;
				BoxingGame
						.getInstance()
						.drawText(graphics,
								14,
								BoxingGame.getInstance().bitmapFont,
								BoxingGame.getInstance().getWidth() >> 1,
								y, 33);
				BoxingGame.getInstance().drawMessage(graphics,
						16,
						BoxingGame.getInstance().bitmapFont,
						132,
						10,
						BoxingGame.getInstance().getWidth() >> 1,
						105,
						17);
			} else {
				Graphics3D instance = Graphics3D.getInstance();
				int topBar = BoxingGame.spriteCache.getSequenceHeight(23, 0);
				if (topBar < 0) {
					topBar = 0;
				}
				int bottomBar = BoxingGame.spriteCache.getSequenceHeight(44, 0);
				int viewY = topBar;
				int width = BoxingGame.getInstance().getWidth();
				int viewH = BoxingGame.getInstance().getHeight() - topBar
						- bottomBar;
				instance.bindTarget(graphics, true, 0);
				instance.setViewport(0, viewY - 1, width, viewH + 1);
				if (background != null) {
					background.setColor(0);
					background.setColorClearEnable(false);
				}
				camera.setPerspective(45.0F, (float) width / viewH, 4.0F, 85.0F);
				int[] pos = new int[2];
				leftFighter.getPosition(pos);
				rightFighter.getPosition(pos);
				instance.render(world);
				instance.releaseTarget();
				paintHud(graphics);
			}
			BoxingGame.getInstance().drawSoftKeys(graphics);
			framesDrawn++;
		} catch (Exception ex) {
		}
	}

	public void handleKeys(int keyStates, int keyAction) {
		if (BoxingGame.getInstance().isFading()) {
			return;
		}
		int saveAfter = 0;
		if (keyAction == 64) {
			saveAfter = 1;
			BoxingGame.getInstance().clearKeyAction();
		} else if (currentState == 0) {
			if ((keyStates & 0x1000) <= 0
					&& (keyStates & 0x20) <= 0
					&& keyAction != 2) {
				if (keyAction == 8) {
					BoxingGame.getInstance().openInfoPanel();
				}
			} else {
				setState(4);
				levelStage = 5;
				startLevel(0, 19);
			}
		} else if (currentState == 4 && leftFighter != null
				&& !leftFighter.isAttackState()
				&& leftFighter.getState() != 53
				&& leftFighter.getState() != 59
				&& leftFighter.getState() != 60) {
			if (holding) {
				if ((keyStates & 0x1020) == 0) {
					holding = false;
					if (leftFighter.isMeleeState()) {
						if (leftFighter.isAlternateAttack()) {
							if (leftFighter.getState() == 43) {
								leftFighter.performMove(
										(byte) 7,
										leftFighter.getControlRating(), true);
							} else {
								leftFighter.performMove(
										(byte) 9,
										leftFighter.getControlRating(), true);
							}
						} else if (leftFighter.getState() == 42) {
							leftFighter.performMove((byte) 6,
									leftFighter.getControlRating(), true);
						} else {
							leftFighter.performMove((byte) 8,
									leftFighter.getControlRating(), true);
						}
					}
				}
			} else if (leftFighter.getState() == 1
					|| leftFighter.getState() == 3
					|| leftFighter.getState() == 0
					|| leftFighter.getState() == 2) {
				if ((keyStates & 0x1020) != 0) {
					if (leftFighter.getState() != 1
							&& leftFighter.getState() != 3) {
						if (leftFighter.getState() == 0
								|| leftFighter.getState() == 2) {
							leftFighter.performMove((byte) 0,
									leftFighter.getControlRating(), true);
						}
					} else {
						leftFighter.performMove((byte) 1,
								leftFighter.getControlRating(), true);
					}
					holding = true;
					holdTime = 0L;
				}
				if ((keyStates & 2) != 0) {
					leftFighter.performMove((byte) 7,
							leftFighter.getControlRating(), true);
					BoxingGame.getInstance().clearKeys(2);
				}
				if ((keyStates & 0x80) != 0) {
					leftFighter.performMove((byte) 9,
							leftFighter.getControlRating(), true);
					BoxingGame.getInstance().clearKeys(128);
				}
				if ((keyStates & 8) != 0) {
					leftFighter.performMove((byte) 6,
							leftFighter.getControlRating(), true);
					BoxingGame.getInstance().clearKeys(8);
				}
				if ((keyStates & 0x200) != 0) {
					leftFighter.performMove((byte) 8,
							leftFighter.getControlRating(), true);
					BoxingGame.getInstance().clearKeys(512);
				}
				if ((keyStates & 0x800) != 0) {
					leftFighter.setState(62);
					BoxingGame.getInstance().clearKeys(2048);
				}
				if ((keyStates & 0x400) != 0) {
					if (rightFighter.isForwardReady()) {
						leftFighter.performMove((byte) 13,
								leftFighter.getControlRating(), true);
					} else {
						leftFighter.performMove((byte) 12,
								leftFighter.getControlRating(), true);
					}
					BoxingGame.getInstance().clearKeys(1024);
				}
				if ((keyStates & 1) != 0) {
					leftFighter.startCharge();
					BoxingGame.getInstance().clearKeys(1);
				}
				if ((keyStates & 0x8010) != 0) {
					leftFighter.startEvade();
				}
				if ((keyStates & 0x10040) != 0) {
					leftFighter.decideAttack();
				}
			}
			if ((keyStates & 0x2004) != 0) {
				if (leftFighter.isForwardReady()) {
					if (leftFighter.getState() == 0
							|| leftFighter.getState() == 2) {
						leftFighter.setState(59);
					}
				} else {
					leftFighter.setForward();
				}
				BoxingGame.getInstance().clearKeys(8196);
			} else if ((keyStates & 0x4100) > 0) {
				if (leftFighter.isBackwardReady()) {
					if (leftFighter.getState() == 1
							|| leftFighter.getState() == 3) {
						leftFighter.setState(59);
					}
				} else {
					leftFighter.setBackward();
				}
				BoxingGame.getInstance().clearKeys(16640);
			}
			if (leftFighter != null
					&& (keyStates & 0x10040) == 0) {
				leftFighter.setAttacking(false);
			}
			if (leftFighter != null
					&& (keyStates & 0x8010) == 0) {
				leftFighter.setDodging(false);
			}
		}
		if (saveAfter != 0) {
			BoxingGame.getInstance().openInfoPanel();
		}
	}

	public void setState(int state) {
		if (currentState == 4) {
			holding = false;
			holdTime = 0L;
		}
		switch (state) {
			case 0:
				BoxingGame.getInstance().setSoftKeys(2, 64);
				BoxingGame.getInstance().showText(
						16,
						BoxingGame.getInstance().bitmapFont,
						132);
				break;
			case 4:
				holding = false;
				holdTime = 0L;
				BoxingGame.getInstance().setSoftKeys(-1, 64);
				leftFighter.resetAfterAttack();
				rightFighter.resetAfterAttack();
				leftFighter.accelerate();
				rightFighter.accelerate();
				leftFighter.clearRoundStats();
				rightFighter.clearRoundStats();
				if (!levelActive) {
					BoxingGame.getInstance().showText(
							109,
							BoxingGame.getInstance().bitmapFont,
							BoxingGame.getInstance().getWidth());
				}
				holding = false;
				holdTime = 0L;
				break;
			case 20:
				currentState = state;
				stateTime = 0L;
				nextSceneState = 7;
				nextSceneId = 0;
				setState(23);
				return;
			case 23: {
				if (nextSceneState != -1) {
					BoxingGame.getInstance().changeScene(nextSceneId, nextSceneState);
				} else {
					BoxingGame.getInstance().changeScene(nextSceneId, -1);
				}
				return;
			}
			default:
				break;
		}
		currentState = state;
		stateTime = 0L;
		BoxingGame.getInstance().clearKeyState();
		BoxingGame.getInstance().clearKeyAction();
		BoxingGame.collectGarbage(false);
	}

	private void paintHud(Graphics graphics) {
		int topH = BoxingGame.spriteCache.getSequenceHeight(24, 0)
				+ PANEL_PADDING;
		int bottomH = BoxingGame.spriteCache.getSequenceHeight(38, 0)
				+ PANEL_PADDING;
		graphics.setColor(0);
		graphics.fillRect(PANEL_LEFT_X, 0,
				BoxingGame.getInstance().getWidth(),
				topH);
		graphics.fillRect(
				0,
				BoxingGame.getInstance().getHeight()
						- bottomH,
				BoxingGame.getInstance().getWidth(),
				bottomH);
		if (!BoxingGame.getInstance().isFading()) {
			if (levelActive && levelStage >= 0
					&& levelStage == 5) {
				if (levelType == 6) {
					int iconY = 8;
					int textY = 19;
					// panel slides in while the timed step is running
					int offset = MathUtils.mulFixed(
							MathUtils.smoothstepFixed(0,
									BONUS_MAX_TIME_MS, (int) bonusTimer),
							BONUS_TEXT_OFFSET);
					BoxingGame.spriteCache.draw(graphics,
							24, 0,
							BONUS_SLIDE_DISTANCE - offset, 0);
					graphics.setColor(0);
					graphics.fillRect(
							PANEL_LEFT_X,
							0,
							BoxingGame.getInstance()
									.getWidth() - offset, topH);
					drawFrame(
							graphics,
							PANEL_LEFT_X,
							0,
							BoxingGame.getInstance()
									.getWidth() - offset, topH);
					BoxingGame
							.getInstance()
							.drawText(
									graphics,
									15,
									BoxingGame.getInstance().bitmapFont,
									BoxingGame.getInstance()
											.getWidth()
											- offset
											+ BONUS_TEXT_OFFSET - 1,
									iconY, 24);
					BoxingGame.getInstance().bitmapFont.drawText(
							graphics,
							Integer.toString(sequenceCountA),
							BoxingGame.getInstance()
									.getWidth()
									- offset
									+ BONUS_TEXT_OFFSET - 1,
							textY, 24);
				} else {
					drawFrame(
							graphics,
							PANEL_LEFT_X,
							0,
							BoxingGame.getInstance()
									.getWidth(), topH);
				}
				int marginX = 5;
				int marginY = 5;
				int msgX = BoxingGame.getInstance().getWidth()
						- PANEL_PADDING;
				if (levelType == 6) {
					msgX = BoxingGame.getInstance().getWidth()
							- 5
							- BONUS_PANEL_OFFSET;
				}
				BoxingGame.getInstance().drawMessage(graphics,
						levelLabelIds[levelType],
						BoxingGame.getInstance().bitmapFont, msgX,
						BoxingGame.getInstance().bitmapFont.getHeight()
								+ 1, marginX, marginY,
						20);
			} else {
				if (bonusTimer > 0L) {
					int offset = MathUtils.mulFixed(
							MathUtils.smoothstepFixed(0,
									BONUS_MAX_TIME_MS, (int) bonusTimer),
							BONUS_TEXT_OFFSET);
					BoxingGame.spriteCache.draw(graphics,
							24, 0,
							BONUS_SLIDE_DISTANCE - offset, 0);
					BoxingGame
							.getInstance()
							.drawFrame(graphics,
									'\u0002', 0,
									0,
									BoxingGame.getInstance()
											.getWidth() - offset, topH,
									-1);
					return;
				}
				drawFrame(
						graphics,
						PANEL_LEFT_X,
						0,
						BoxingGame.getInstance().getWidth(),
						topH);
				int marginX = 5;
				int marginY = 5;
				int msgX = BoxingGame.getInstance().getWidth()
						- PANEL_PADDING;
				BoxingGame.getInstance().drawMessage(graphics,
						110,
						BoxingGame.getInstance().bitmapFont, msgX,
						BoxingGame.getInstance().bitmapFont.getHeight()
								+ 1, marginX, marginY,
						20);
			}
		}
	}

	private boolean isGoalReached() {
		switch (levelType) {
			case 0:
				return leftFighter.getCurrentRoundStat(0, 0) > 0
						&& !leftFighter.isVulnerable();
			case 1:
				return leftFighter.getComboStep() > 3;
			case 2:
				return leftFighter.getCurrentRoundStat(3, 0) > 0
						&& !leftFighter.isVulnerable();
			case 3:
				return leftFighter.getComboStep() > 3;
			case 4:
			case 5:
				return sequenceCountA > 0 && !inSequenceA;
			case 6:
				return sequenceCountA >= 10 && !inSequenceA;
			case 7:
				return leftFighter.getCurrentRoundStat(1, 0) > 0
						&& !leftFighter.isVulnerable();
			case 8:
				return leftFighter.getCurrentRoundStat(2, 0) > 0
						&& !leftFighter.isVulnerable();
			case 9:
				return leftFighter.getCurrentRoundStat(4, 0) > 0
						&& !leftFighter.isVulnerable();
			case 10:
				return leftFighter.getCurrentRoundStat(5, 0) > 0
						&& !leftFighter.isVulnerable();
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				return sequenceCountB > 0 && !inSequenceB;
			case 17:
				return sequenceCountC > 0 && !inSequenceC;
			case 18:
				return sequenceCountE > 0;
			case 19:
				return sequenceCountD > 0 && !inSequenceD;
			default:
				return true;
		}
	}

	private void startLevel(int levelTypeIn, int levelMaxIn) {
		levelActive = true;
		levelType = levelTypeIn;
		levelMax = levelMaxIn;
		inSequenceA = false;
		sequenceCountA = 0;
		inSequenceB = false;
		sequenceCountB = 0;
		inSequenceC = false;
		sequenceCountC = 0;
		inSequenceD = false;
		sequenceCountD = 0;
		inSequenceE = false;
		sequenceCountE = 0;
		bonusTimer = 0L;
		leftFighter.clearRoundStats();
		rightFighter.clearRoundStats();
		if (levelType == 6) {
			BoxingGame
					.getInstance()
					.showText(
							levelLabelIds[levelType],
							BoxingGame.getInstance().bitmapFont,
							BoxingGame.getInstance().getWidth()
									- 5
									- BONUS_PANEL_OFFSET);
		} else {
			BoxingGame.getInstance().showText(levelLabelIds[levelType],
					BoxingGame.getInstance().bitmapFont,
					BoxingGame.getInstance().getWidth()
							- PANEL_PADDING);
		}
	}

	private void nextLevel() {
		if (++levelType > levelMax) {
			BoxingGame.getInstance().showText(110,
					BoxingGame.getInstance().bitmapFont,
					BoxingGame.getInstance().getWidth()
							- PANEL_PADDING);
			levelStage = -1;
			levelActive = false;
		} else {
			inSequenceA = false;
			sequenceCountA = 0;
			inSequenceB = false;
			sequenceCountB = 0;
			inSequenceC = false;
			sequenceCountC = 0;
			inSequenceD = false;
			sequenceCountD = 0;
			inSequenceE = false;
			sequenceCountE = 0;
			leftFighter.clearComboStep();
			leftFighter.clearRoundStats();
			rightFighter.clearRoundStats();
			bonusTimer = 0L;
			if (levelType == 6) {
				BoxingGame
						.getInstance()
						.showText(
								levelLabelIds[levelType],
								BoxingGame.getInstance().bitmapFont,
								BoxingGame.getInstance()
										.getWidth()
										- 5
										- BONUS_PANEL_OFFSET);
			} else {
				BoxingGame.getInstance().showText(levelLabelIds[levelType],
						BoxingGame.getInstance().bitmapFont,
						BoxingGame.getInstance().getWidth()
								- PANEL_PADDING);
			}
		}
	}

	private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		int outerColor = 15765006;
		int innerColor = 16763674;
		int borderColor = 15765006;
		graphics.setColor(outerColor);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(innerColor);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(borderColor);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
	}
}
