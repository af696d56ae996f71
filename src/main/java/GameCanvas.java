/*
 * Runs a 240x320 game on its own thread: run calls update about every 80 ms while not paused, then
 * repaints and waits for the paint to finish. The static screenState picks the branch taken in
 * update, paint, keyPressed and keyReleased, and setScreen is the single place it changes. Stages
 * load across several frames of the loading screen, where transitionX serves as both the progress
 * bar and the clock that fires each prepareStage phase. On the gameplay screen the player and the
 * objects vector are ticked, collided and culled, and then the camera follows focus. Overlays such
 * as the text panel, the wipe, the flash, the screen shake and the floating numbers keep their
 * state in fields that paint advances one step each frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	// Shop / Purchase
	PurchaseScreen purchaseScreen;

	Image[] menuImages;
	
	MainMidlet mainMidlet;
	Image[] logoImages;
	/**
	 * Counts paint calls on screen 14, not update ticks, so how long the splash lasts depends on
	 * how often repaint runs.
	 */
	int splashTimer;

	// Dialogue / text panel state
	int panelState = 0;
	/**
	 * Size of the panel frame, from 0 (closed) to 6 (fully open). It grows by 2 while panelState
	 * is 0 and shrinks by 1 while panelState is 2.
	 */
	int panelStep = 0;
	TextLayout textBox;
	boolean panelVisible = false;
	int transitionTimer = 0;
	/**
	 * A value of -1 keeps the panel open until onPanelEnd is called. A positive value counts down
	 * one frame at a time while the panel is open, and reaching 0 starts the close.
	 */
	int panelTimer = -1;
	int savedPanelTimer;
	
	// Rendering
	int panelY = 280;
	/**
	 * X position of the leading edge of the wipe. drawWipe adds 30 to it on every paint and ends
	 * the wipe once it passes 360.
	 */
	int wipeX;
	Image hpImage;
	Image mpImage;
	/**
	 * Holds the most recently pressed key after remapping. keyReleased sets it back to 0.
	 */
	int keyCode;

	// Pause
	boolean paused = false;

	/**
	 * Each row is one floating-number effect. Column 0 is the kind (0 free, 1 follows an enemy, 2
	 * follows the player), 1 is the index of the enemy in objects, 2 is the value to show, 3 is a
	 * flag, 4 and 5 are the x and y offsets, and 6 is the age in frames. prepareStage reallocates
	 * it as 20 rows for every stage.
	 */
	static int[][] effectSlots;
	/**
	 * Next row that spawnHitEffect writes. It wraps back to 0 and is shared by every caller
	 * because it is static.
	 */
	static int effectIndex;
	/**
	 * A single strip holding ten digit glyphs of equal width. drawEffects takes one tenth of the
	 * strip width as the width of each digit.
	 */
	static Image[] numberImages;

	// Screen shake
	int shakeX;
	/**
	 * Shake amplitude. updateShake flips its sign each frame and copies it into the offsets, and
	 * enemy bars and enemy hit numbers add those offsets.
	 */
	int shakeY;
	int shakeOffsetX;
	int shakeOffsetY;
	boolean shaking;
	int shakeFrames;

	/**
	 * Loaded as /other/000.png to /other/009.png. drawIntro draws index 0 as the backdrop and
	 * picks the three figures from indexes 1 to 8.
	 */
	Image[] frameImages = new Image[10];
	int introCounter = 0;

	MainMidlet startMidlet;
	/**
	 * Static flag that ends the loop in run once set.
	 */
	static boolean stopped = false;
	/**
	 * Set only when soft-left is pressed on the sound prompt. It decides whether
	 * soundManager.resume is called after each play.
	 */
	static boolean musicEnabled = false;

	// Camera
	Sprite focus;
	/**
	 * World coordinates of the top-left corner of the view. Sprites are drawn at their world
	 * position minus these values.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	int cameraOffsetY = 0;
	int cameraOffsetX = 0;
	/**
	 * Largest step, in pixels per frame, that followCamera moves the camera on each axis.
	 */
	static int cameraSpeedX = 15;
	static int cameraSpeedY = 15;
	int resetCounter = 0;
	int spareIndex = 0;

	// Frame rate (milliseconds per frame)
	long frameInterval = 80L;
	/**
	 * Reset to 0 by setScreen and wrapped after 1000 by run.
	 */
	int frameCounter = 0;
	/**
	 * Screens used here: 0 sound prompt, 1 title menu, 2 loading, 3 story, 4 gameplay, 5 and 7
	 * game menu, 8 all clear, 9 intro, 13 purchase, 14 splash.
	 */
	static int screenState = 0;
	/**
	 * 4 while left is held and 6 while right is held. pollHeldKeys turns it into player velocity
	 * every frame.
	 */
	public int keyHoldState = 0;
	Font font;
	MenuScreen titleMenu;
	MenuScreen gameMenu;
	/**
	 * Counts up by 5 per update on the loading screen. Its exact values fire the prepareStage
	 * phases, and paint uses it as the clip width of the loading bar.
	 */
	static int transitionX;
	/**
	 * When this is 1 or 2, prepareStage rebuilds the player, the UI sprites and the map sprites.
	 * With 2 it also restores hp and mp from the save. Phase 6 and the end of the wipe set it to
	 * 0, so the loads that follow keep the current player.
	 */
	int mode;
	/**
	 * While this is true, gameplay update returns at once and paint draws the wipe over the frame.
	 */
	boolean wiping;
	SoundManager soundManager;
	PlayerActor player;
	/**
	 * Slots 0 role, 1 map, 2 game UI, 3 game menu, 4 scene props, and 5 to 8 the sprites for enemy
	 * types 5 to 8.
	 */
	Sprite2[] sprites;
	Image[] bossImages;
	/**
	 * Holds Enemy2 objects (kind 4) and Enemy objects. drawEffects finds its targets by index in
	 * this vector.
	 */
	Vector objects;
	int objectCount;
	byte indexBase = 11;
	MapRenderer stageMap;
	Image backgroundImage;
	Image touchImage;
	int barHeight = 58;
	static byte spareByteA = 0;
	/**
	 * speedLimit takes this value once, when the class is initialized.
	 */
	static short maxSpeed = 100;
	static byte spareByteB = 4;
	static byte spareByteC = 0;
	static short speedLimit = maxSpeed;
	byte animFrame = 0;
	boolean spareFlagA = false;
	/**
	 * The first load after releaseStage only sets this flag when transitionX reaches 40. Later
	 * loads raise stageNumber instead, so stage 0 gets played before stage 1.
	 */
	boolean stageCleared = false;
	/**
	 * Frame-set index in sprites[2] for a full-screen flash, or -1 when none. A flashTimer of -1
	 * makes the flash loop until something else clears it.
	 */
	byte flashEffect = -1;
	byte flashTimer = 0;
	byte flashFrame = 0;
	TextLayout storyText;
	/**
	 * Scroll offset for the story text. It starts at 1 and grows by 1 per update, so the text
	 * rises one pixel per frame.
	 */
	short sliderTimer = 1;
	Image[] dramaImages = new Image[2];
	byte storyStep = 0;
	/**
	 * While playing is true, scripted steps run in place of input, collisions and removals.
	 */
	StageTrigger stageTrigger;
	Image loadingImage;
	int stageNumber = 0;
	SaveData saveData;
	boolean spareFlagB = false;
	Image soundAskImage;
	Image titleImage;
	/**
	 * Decides what happens after the kind 7 boss dies in state 8: the game menu in state 8, or
	 * loading the next stage.
	 */
	boolean bossDefeated = false;
	boolean specialLessonPending;
	static int jumpDistance;
	static int maxJumpDistance = 100;

	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM7 = 55;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;

	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;

	public static final byte KEY_STAR  = 42;
	public static final byte KEY_POUND = 35;

	static final boolean DEBUG_BUILD = false;
	static final int SCREEN_WIDTH = 240;
	static final int SCREEN_HEIGHT = 320;
	static final int HALF_WIDTH = 120;
	static final int HALF_HEIGHT = 160;
	final boolean debugMode;
	static final int ZERO = 0;

	static boolean ready = true;

	/**
	 * Loads the images for the first screens, opens the save data and builds the title menu, then
	 * ends on the splash screen 14. The constructor calls it before the game thread starts.
	 */
	public void init(MainMidlet startMidlet) {
		ResourceReader reader = new ResourceReader();
		this.loadingImage = ImageLoader.load("/LODING.png");
		this.touchImage = ImageLoader.load("/touch.png");
		this.soundAskImage = ImageLoader.load("/other/soundAsk.png");
		this.titleImage = ImageLoader.load("/other/f.png");
		this.saveData = new SaveData("YUESHI");

		for(int idx = 0; idx < this.frameImages.length; ++idx) {
			this.frameImages[idx] = ImageLoader.load("/other/00" + idx + ".png");
		}

		reader.open("/firstscreen");
		this.titleMenu = new MenuScreen(new Sprite2(reader, 0), startMidlet, (byte) 1);
		this.soundManager = new SoundManager();

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.startMidlet = startMidlet;
		this.setScreen((byte) 14);
	}

	/**
	 * The order matters. PurchaseScreen gets its state and back references first, then the logos
	 * load (a failure is swallowed and leaves the slots null), then init runs. The thread starts
	 * last, so run only ever sees fields that are already set.
	 */
	GameCanvas(MainMidlet mainMidlet) {
		this.debugMode = false;
		this.mainMidlet = mainMidlet;
		this.setFullScreenMode(true);

		PurchaseScreen.loadState();

		PurchaseScreen.gameCanvas = this;
		PurchaseScreen.midlet = this.mainMidlet;

		this.logoImages = new Image[2];
		try {
			this.logoImages[0] = Image.createImage("/logo_sp.png");
			this.logoImages[1] = Image.createImage("/cp.png");
		} catch (Exception ex) {
		}

		init(mainMidlet);
		Sprite2.setViewport(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
		new Thread(this).start();
	}

	/**
	 * One loading step, chosen by phase. At stage 5 without a purchase, every call saves progress
	 * and switches to the purchase screen, and no phase runs.
	 */
	public void prepareStage(int phase) {
		// The inner stageNumber != 0 test always holds here. The save keeps hp and mp so that
		// loading in mode 2 can restore them.
		if (stageNumber == 5 && !PurchaseScreen.bought) {
			if (stageNumber != 0 && player != null) {
				saveData.save(stageNumber, 0, player.hp, player.mp, 0, 0);
			}
			PurchaseScreen.loadState();
			PurchaseScreen.startPurchase();
			setScreen((byte) 13);
		} else {
			if (phase == 1) {
				if (mode == 2 || mode == 1) {
					ResourceReader reader = new ResourceReader();
					reader.open("/role");
					sprites[0] = new Sprite2(reader, 0);
					reader.close();

					player = new PlayerActor(this);
					player.init(0);
					focus = player;
					// With both offsets at 48, followCamera aims for cameraX = x - 72 and
					// cameraY = posY - 272. That puts the player 72 px from the left edge and 48
					// px above the bottom.
					cameraOffsetY = 48;
					cameraOffsetX = 48;
					if (mode == 2) {
						// Indexes 2 and 3 match the third and fourth values passed to
						// saveData.save, which are hp and mp.
						player.hp = saveData.readData()[2];
						player.mp = saveData.readData()[3];
					}

					if (sprites[2] == null) {
						reader.open("/gameui");
						sprites[2] = new Sprite2(reader, 0);
						reader.close();
					}

					if (sprites[3] == null) {
						reader.open("/gamemenu");
						sprites[3] = new Sprite2(reader, 0);
						reader.close();
					}

					gameMenu = new MenuScreen(sprites[3], startMidlet, (byte) 2);
					reader.close();
					stageTrigger = new StageTrigger(this, 50);
				}

				// Fires the opening trigger zone of the stages where one is set (0, 4, 10 and 15).
				if (stageNumber == 0) {
					stageTrigger.checkZone(11);
				} else if (stageNumber == 4) {
					stageTrigger.checkZone(24);
				} else if (stageNumber == 10) {
					stageTrigger.checkZone(34);
				} else if (stageNumber == 15) {
					stageTrigger.checkZone(40);
				}

				if (objects != null) {
				// the index stays at 0, so every element is removed
				for(int idx = 0; idx < objects.size(); --idx) {
					objects.removeElementAt(idx);
					++idx;
				}
				}

				// A new vector for each stage, so phase 3 can fill it from scratch.
				objects = new Vector();
				// A player who died comes back with full hp. Every stage then refills mp, whether
				// or not the player died.
				if (player.hp == 0) {
					player.hp = player.maxHp;
					player.mp = player.maxMp;
					player.active = true;
				}

				player.mp = player.maxMp;
				player.setState(0);
				player.setVelocity(0, 0);
				focus = player;
				hpImage = ImageLoader.load("/hp.png");
				mpImage = ImageLoader.load("/mp.png");
				cameraX = 0;
				cameraY = 0;
				// Reallocating the effect rows on every stage drops any hit numbers still in
				// flight.
				effectSlots = new int[20][9];
				numberImages = new Image[1];

				int idx = 0;

				try {
					for(; idx < numberImages.length; ++idx) {
						numberImages[idx] = ImageLoader.load("/Number" + idx + ".png");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (phase == 2) {
				// Stages 0 to 4 use map1 with MBG1, stages 5 to 10 use map2 with MBG2, and stage
				// 11 and up use map3 with MBG1. In each branch the reader is reopened on the map
				// file.
				if (mode == 2 || mode == 1) {
					ResourceReader reader = new ResourceReader();
					if (stageNumber < 5) {
						reader.open("/scenesProp");
						sprites[4] = new Sprite2(reader, 0);
						reader.open("/map1");
						backgroundImage = ImageLoader.load("/MBG1.png");
					} else if (stageNumber < 11) {
						reader.open("/scenesProp2");
						sprites[4] = new Sprite2(reader, 0);
						reader.open("/map2");
						backgroundImage = ImageLoader.load("/MBG2.png");
					} else {
						reader.open("/scenesProp");
						sprites[4] = new Sprite2(reader, 0);
						reader.open("/map3");
						backgroundImage = ImageLoader.load("/MBG1.png");
					}

					// Built from whichever map file the branch above opened last.
					sprites[1] = new Sprite2(reader, 0);
					reader.close();
					// The renderer is made once and reused. Each stage changes only its map action
					// and data.
					if (stageMap == null) {
						stageMap = new MapRenderer(1);
						stageMap.game = this;
					}
				}

				// setMapAction gets 1 to 5 for stages 0 to 4, 0 to 5 for stages 5 to 10, and
				// stageNumber-11 from stage 11 on.
				if (stageNumber < 5) {
					stageMap.setMapAction(stageNumber + 1);
				} else if (stageNumber < 11) {
					stageMap.setMapAction(stageNumber - 5);
				} else {
					stageMap.setMapAction(stageNumber - 11);
				}

				stageMap.load();
				// The next update adds 5, which reaches 80 and runs phase 3 on the very next
				// frame.
				transitionX = 75;
			} else {
				if (phase == 3) {
					// Builds the stage objects from two tables in /mapData. For stage 4, table 14
					// gives the Enemy2 objects and table 13 gives the Enemy objects.
					ResourceReader reader = new ResourceReader();
					objectCount = 0;
					if (reader.open("/mapData")) {
						short[][] table = reader.readShortTable(stageNumber * 3 + 2);
						reader.close();
						if (table != null) {
							for(int idx = 0; idx < table.length; ++idx) {
								Enemy2 enemy2 = new Enemy2(this);
								enemy2.init(4);
								enemy2.x = table[idx][1];
								enemy2.posY = table[idx][2];
								enemy2.type = table[idx][0];
								enemy2.setFacing(table[idx][3]);
								enemy2.state = table[idx][4];
								enemy2.group = (byte)table[idx][5];
								// Column 6 and up mean something different for each type. Type 13
								// uses variant 1 to negate column 7 into dy and variant 2 to keep
								// it, and variants 3 and 4 do the same for dx.
								if (enemy2.type == 3) {
									enemy2.variant = (byte)table[idx][6];
								} else if (enemy2.type == 6) {
									enemy2.dx = (byte)table[idx][6];
									enemy2.dy = (byte)table[idx][7];
								} else if (enemy2.type == 13) {
									enemy2.variant = (byte)table[idx][6];
									if (enemy2.variant == 1) {
										enemy2.dy = (byte)(-table[idx][7]);
									} else if (enemy2.variant == 2) {
										enemy2.dy = (byte)table[idx][7];
									} else if (enemy2.variant == 3) {
										enemy2.dx = (byte)(-table[idx][7]);
									} else if (enemy2.variant == 4) {
										enemy2.dx = (byte)table[idx][7];
									}
								}

								objects.addElement(enemy2);
							}
						}

						// Taken before any Enemy rows are added, so it counts only the Enemy2
						// objects. The gameplay update lowers it as they are removed.
						objectCount = objects.size();
					}

					// Clearing the enemy sprite slots means only the types found in this stage's
					// table get loaded below.
					if (sprites[5] != null) {
						sprites[5] = null;
					}

					if (sprites[6] != null) {
						sprites[6] = null;
					}

					if (sprites[7] != null) {
						sprites[7] = null;
					}

					if (sprites[8] != null) {
						sprites[8] = null;
					}

					if (reader.open("/mapData")) {
						short[][] table = reader.readShortTable(stageNumber * 3 + 1);
						reader.close();
						if (table != null) {
							for(int idx = 0; idx < table.length; ++idx) {
								Enemy enemy = new Enemy(this);
								// Each sprite loads on the first row of its type. Types 7 and 8
								// also load the two boss health bar images.
								if (table[idx][0] == 5 && sprites[5] == null) {
									reader.open("/hoplite");
									sprites[5] = new Sprite2(reader, 0);
									reader.close();
								} else if (table[idx][0] == 6 && sprites[6] == null) {
									reader.open("/swordsman");
									sprites[6] = new Sprite2(reader, 0);
									reader.close();
								} else if (table[idx][0] == 7 && sprites[7] == null) {
									bossImages = new Image[2];
									reader.open("/boss1");
									sprites[7] = new Sprite2(reader, 0);
									reader.close();
									bossImages[0] = ImageLoader.load("/Bhp.png");
									bossImages[1] = ImageLoader.load("/BhpF.png");
								} else if (table[idx][0] == 8 && sprites[8] == null) {
									bossImages = new Image[2];
									reader.open("/boss2");
									sprites[8] = new Sprite2(reader, 0);
									reader.close();
									bossImages[0] = ImageLoader.load("/Bhp.png");
									bossImages[1] = ImageLoader.load("/BhpF.png");
								}

								enemy.init(table[idx][0]);
								enemy.x = table[idx][1];
								enemy.posY = table[idx][2];
								enemy.setFacing(table[idx][3]);
								// Columns 4 to 6 give the hp, mp and attack values, and each one
								// sets both the current value and the maximum.
								enemy.hp = enemy.maxHp = table[idx][4];
								enemy.mp = enemy.maxMp = table[idx][5];
								enemy.attackPower = table[idx][6];
								objects.addElement(enemy);
							}
						}

						reader.close();
					}

					// The next update reaches 100 and runs phase 4.
					transitionX = 95;
				} else if (phase == 4) {
					// Saves progress for every stage except stage 0.
					if (stageNumber != 0) {
						saveData.save(stageNumber, 0, player.hp, player.mp, 0, 0);
					}
				} else if (phase != 5) {
					if (phase == 6) {
						mode = 0;
					}
				}
			}
		}
	}

	/**
	 * The clip is widened to cover the strip below y 320, then set back to the normal screen so
	 * later drawing stays inside it.
	 */
	protected void drawTouchBar(Graphics graphics) {
		graphics.setClip(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT + barHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 320, 240, barHeight);
		graphics.drawImage(touchImage, 0, 320, 36);
		graphics.setColor(16777215);
		graphics.setClip(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Clears to black, then draws either the pause message or the current screen. run keeps
	 * calling this while paused, so the message stays visible.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (paused) {
			graphics.setColor(0);
			graphics.setClip(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.fillRect(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(16777215);
			graphics.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f", 120, 160, 17);
		} else {
			switch (screenState) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(soundAskImage, 120, 320, 33);
				graphics.drawImage(titleImage, 120, 0, 17);
				break;

			case 1:
				titleMenu.paint(graphics);
				break;

			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// The loading bar is a white 4 px strip at y 280. The red fill is clipped to
				// transitionX, so at 120 it covers half the 240 px width.
				graphics.drawImage(loadingImage, 120, 160, 3);
				graphics.setColor(16777215);
				graphics.fillRect(0, 280, 240, 4);
				graphics.setClip(0, 280, transitionX, 4);
				ImageLoader.drawBar(graphics, 255, 0, 280, 240, 4, 1);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(65535);
				graphics.drawRect(0, 280, 239, 4);
				break;

			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				// When drawAndCheck returns false, the page moves on. Page 0 then loads the text
				// for page 1 and restarts the scroll at 1.
				if (storyStep == 0) {
					if (!storyText.drawAndCheck(graphics, 180, 260 - sliderTimer, 20, 60, 200, 1)) {
						storyStep = 1;
						sliderTimer = 1;
						storyText.setText(" 一些没有被恶魔控制的幸存者，组成了联军，发誓要消灭恶魔，替被迷惑的人报仇。虽然联军开始时候声势浩大，但随着行军的推进，渐渐的有一部分人信仰开始动摇，离恶魔越近，联军的人数越少，最后只剩下罗杰一个人，但信念支撑这他要完成这个不可能完成的任务", 220, 0);
					} else {
						drawFrame(graphics, dramaImages[storyStep], 0, 320 - dramaImages[storyStep].getHeight() - 60, 0, 0, dramaImages[storyStep].getWidth(), dramaImages[storyStep].getHeight(), 20);
					}
				} else if (storyStep == 1) {
					if (!storyText.drawAndCheck(graphics, 120, 260 - sliderTimer, 20, 160, 100, 1)) {
						storyStep = 2;
						sliderTimer = 1;
					} else {
						drawFrame(graphics, dramaImages[storyStep], 120 - dramaImages[storyStep].getWidth() / 2, 10, 0, 0, dramaImages[storyStep].getWidth(), dramaImages[storyStep].getHeight(), 20);
					}
				}

				// Label for the soft-right key, which skips ahead in keyPressed.
				graphics.drawString("跳过", 190, 296, 0);
				break;

			case 4:
				// While the player is in state 28 with stateTimer below 4, a black screen is drawn
				// in place of the map.
				if (player.state == 28 && player.stateTimer < 4) {
					graphics.setColor(0);
					graphics.fillRect(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
				} else {
					stageMap.render(graphics);
				}

				// Each object is drawn in turn. Bosses get a fixed bar at the bottom with a clip
				// width of 150 * hp / maxHp, so 40 of 120 hp shows 50 px.
				for (int idx = 0; idx < objects.size(); ++idx) {
					Sprite sprite = (Sprite)objects.elementAt(idx);
					sprite.render(graphics);
					if (stageNumber == 4 && sprite.kind == 7 && sprite.state != 4 && sprite.state != 5 && sprite.state != 6) {
						graphics.drawString("塞克斯", 80, 279, 0);
						graphics.setClip(80, 0, 150 * sprite.hp / sprite.maxHp, 320);
						graphics.drawImage(bossImages[0], 80, 303, 0);
						graphics.setClip(0, 0, 240, 320);
						graphics.drawImage(bossImages[1], 80, 290, 0);
					} else if ((stageNumber == 10 || stageNumber == 15) && sprite.kind == 8 && sprite.state != 1) {
						graphics.drawString("魔王", 80, 279, 0);
						graphics.setClip(80, 0, 150 * sprite.hp / sprite.maxHp, 320);
						graphics.drawImage(bossImages[0], 80, 303, 0);
						graphics.setClip(0, 0, 240, 320);
						graphics.drawImage(bossImages[1], 80, 290, 0);
					} else if (sprite.kind == 5 && sprite.state == 13) {
						// Places the small bar 15 px left of and 80 px above the enemy, in screen
						// space, and adds the shake offset.
						drawEnemyBar(graphics, sprite, sprite.x - cameraX + shakeOffsetX - 15, sprite.posY - cameraY + shakeOffsetY - 80, 30);
					} else if (sprite.kind == 6 && (sprite.state == 13 || sprite.state == 12)) {
						drawEnemyBar(graphics, sprite, sprite.x - cameraX + shakeOffsetX - 15, sprite.posY - cameraY + shakeOffsetY - 80, 30);
					}
				}

				if (!wiping || player.state == 16) {
					// Drawing only on even invincibleTimer values makes the player flicker every other
					// frame while it runs.
					if (player.invincibleTimer % 2 == 0) {
						player.render(graphics);
					}
				}

				if (flashEffect >= 0) {
					sprites[2].drawFrame(120, 160, flashEffect, flashFrame, 0, graphics);
					++flashFrame;
					// The frame index wraps at the size of the frame set, so the flash animates in
					// a loop for as long as it runs.
					if (flashFrame >= sprites[2].frameSets[flashEffect].length) {
						flashFrame = 0;
					}

					if (flashTimer != -1) {
						--flashTimer;
						if (flashTimer <= 0) {
							flashEffect = -1;
							flashTimer = 0;
							flashFrame = 0;
						}
					}
				}

				drawEffects(graphics);
				// Scene overlay and HUD go on top of the world. The HUD is two frames from
				// sprites[2], at the top and at the bottom edge.
				sprites[4].drawFrame(120, 160, 0, animFrame, 0, graphics);
				sprites[2].draw(0, 0, 0, 0, graphics);
				sprites[2].draw(0, 320, 1, 0, graphics);
				drawHpBar(graphics, player, 51, 31, 84);
				drawMpBar(graphics, player, 52, 42, 72);
				if (panelVisible) {
					// Uses the width of a wide glyph as the line height. With 3 lines and a width
					// of 12, panelY is 320 - 4 * 14 = 264.
					panelY = 320 - (textBox.totalLines + 1) * (font.charWidth('啊') + 2);
					drawPanel(graphics);
				}

				// Drawn last, so the wipe covers the whole frame.
				if (wiping) {
					graphics.setClip(0, 0, 240, 320);
					drawWipe(graphics);
				}
				break;

			case 5:
				gameMenu.paint(graphics);
				break;

			case 7:
				gameMenu.paint(graphics);
				break;

			case 8:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(-1);
				graphics.drawString("恭喜通关~ ", 120, 160, 17);
				graphics.drawString("按任意键返回主菜单 ", 120, 260, 17);
				break;

			case 9:
				drawIntro(graphics);
				break;

			case 13:
				PurchaseScreen.paint(graphics);
				break;

			// Paint calls 0 to 24 show the first logo on the fill colour and 25 to 49 show the
			// second on white. After that the screen moves to the sound prompt and the logos are
			// freed.
			case 14:
				++splashTimer;
				graphics.setColor(16748544);
				graphics.fillRect(0, 0, 240, 320);
				if (splashTimer < 25) {
					graphics.drawImage(logoImages[0], 120, 160, 3);
				} else if (splashTimer < 50) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(logoImages[1], 120, 160, 3);
				} else {
					setScreen((byte) 0);
					logoImages = null;
				}
			}
		}
	}

	/**
	 * Advances the logic of the current screen by one frame.
	 */
	public void update() {
		switch(screenState) {
		case 2:
			// Phases fire only on exact values, so transitionX has to start at a multiple of 5.
			// From 0 the order is 40 stage bump, 60 phases 1 and 2 (which jump to 75), 80 phase 3
			// (jump to 95), 100, 120, 140, then gameplay at 240.
			transitionX += 5;
			// If stage 5 diverts to the purchase screen, transitionX stays at 60 and loading does
			// not continue.
			if (transitionX == 40) {
				if (stageCleared) {
					++stageNumber;
				} else {
					stageCleared = true;
				}
			} else if (transitionX == 60) {
				prepareStage(1);
				prepareStage(2);
			} else if (transitionX == 80) {
				prepareStage(3);
			} else if (transitionX == 100) {
				prepareStage(4);
			} else if (transitionX == 120) {
				prepareStage(5);
			} else if (transitionX == 140) {
				prepareStage(6);
			} else if (transitionX >= 240) {
				// Both branches do the same thing, so any mode other than 0, 1 or 2 leaves the
				// loading screen stuck past 240.
				if (mode == 0) {
					if (musicEnabled) {
						soundManager.resume();
					}

					setScreen((byte) 4);
				} else if (mode == 1 || mode == 2) {
					if (musicEnabled) {
						soundManager.resume();
					}

					setScreen((byte) 4);
				}

				transitionX = 0;
			}
			break;

		// The intro's figures settle by 45; then the title opens with its music.
		case 9:
			if (++introCounter > 60) {
				soundManager.play("/mid/0.mid", -1);
				if (musicEnabled) {
					soundManager.resume();
				}

				setScreen((byte) 1);
			}
			break;

		case 3:
			++sliderTimer;
			// Reached by scrolling to the end or by skipping. It frees the story text and images
			// and starts the stage music before loading.
			if (this.storyStep == 2) {
				setScreen((byte) 2);
				storyStep = 0;
				sliderTimer = 1;
				soundManager.stop();
				soundManager.play("/mid/1.mid", -1);
				storyText = null;

				for(int idx = 0; idx < dramaImages.length; ++idx) {
					dramaImages[idx] = null;
				}
			}
			break;

		case 4:
			if (wiping) {
				return;
			}

			// During a scripted sequence the player and objects still tick and the camera follows,
			// but keys, enemy collisions and removals are skipped.
			if (stageTrigger.playing) {
				stageTrigger.advance();
				player.checkTileCollision();
				player.tick();

				for(int idx = 0; idx < objects.size(); ++idx) {
					((Sprite)objects.elementAt(idx)).tick();
					if (objects.elementAt(idx) instanceof Enemy) {
						((Enemy)objects.elementAt(idx)).move();
					}
				}

				++animFrame;
				if (animFrame >= sprites[4].frameSets[0].length) {
					animFrame = 0;
				}

				followCamera(focus);
				return;
			}

			pollHeldKeys();
			player.checkTileCollision();
			player.tick();
			player.update();

			for(int idx = 0; idx < objects.size(); ++idx) {
				// Only objects in a window around the view get collision checks: -200 to 440 on x
				// and -200 to 520 on y, relative to the camera. An enemy at x 700 with cameraX 200
				// is 500 across, so it is skipped, though it still updates.
				if (((Sprite)objects.elementAt(idx)).x - cameraX > -200 && ((Sprite)objects.elementAt(idx)).x - cameraX < 440 && ((Sprite)objects.elementAt(idx)).posY - cameraY > -200 && ((Sprite)objects.elementAt(idx)).posY - cameraY < 520) {
					player.checkEnemyCollision(idx);
				}

				if (((Sprite)objects.elementAt(idx)).kind == 4) {
					Enemy2 enemy2 = (Enemy2)objects.elementAt(idx);
					if (enemy2.state == 26) {
						// Lowering idx after a removal keeps the loop from skipping the element
						// that slides into this index.
						objects.removeElementAt(idx);
						--idx;
						--objectCount;
					} else {
						enemy2.update();
					}
				} else {
					Enemy enemy = (Enemy)objects.elementAt(idx);
					if (enemy.active) {
						enemy.move();
					}

					enemy.tick();
					enemy.update();
					if (enemy.kind == 7) {
						if ((enemy.state == 4 || enemy.state == 5 || enemy.state == 6) && enemy.dead) {
							objects.removeElementAt(idx);
							--idx;
						} else if (enemy.state == 8 && enemy.dead) {
							objects.removeElementAt(idx);
							--idx;
							bossImages[0] = null;
							bossImages[1] = null;
							bossImages = null;
							if (bossDefeated) {
								setScreen((byte) 7);
								gameMenu.state = 8;
							} else {
								setScreen((byte) 2);
								mode = 1;
							}
						}
					} else if (enemy.kind == 8) {
						if (enemy.state == 1 && enemy.dead) {
							objects.removeElementAt(idx);
							--idx;
						} else if (enemy.state == 3 && enemy.dead) {
							objects.removeElementAt(idx);
							--idx;
							bossImages[0] = null;
							bossImages[1] = null;
							bossImages = null;
							if (stageNumber == 15) {
								setScreen((byte) 8);
							} else {
								setScreen((byte) 2);
								mode = 1;
							}
						}
					} else if ((enemy.state == 6 || enemy.state == 8) && enemy.dead) {
						objects.removeElementAt(idx);
						--idx;
					}
				}
			}

			// Order after the objects: trigger tiles, scene animation, shake, and the camera last,
			// so the camera uses final positions.
			checkStageTile();
			++animFrame;
			if (animFrame >= sprites[4].frameSets[0].length) {
				animFrame = 0;
			}

			if (shaking) {
				updateShake();
			}

			followCamera(focus);
		}

	}

	/**
	 * Lazily creates the text box and sets its text. It leaves panelVisible as it is, so callers
	 * must set it for the panel to show.
	 */
	public void showMessage(String text, int x, int y) {
		if (textBox == null) {
			textBox = new TextLayout(font);
		}

		textBox.setText(text, x, y);
		savedPanelTimer = panelTimer;
	}

	/**
	 * Draws the frame growing from its centre. With 2 lines of lineHeight 14, the half height is
	 * 16; at panelStep 2 the frame is 10 px tall starting at panelY + 11, and at 6 it is 6,
	 * panelY, 228 by 32, which exactly covers the filled box.
	 */
	public void drawPanel(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(120 - 90 * panelStep / 6 - 20 - 4, panelY + (textBox.lineHeight + 2) * textBox.totalLines / 2 - (textBox.lineHeight + 2) * textBox.totalLines / 2 * panelStep / 6, 90 * panelStep / 3 + 40 + 8, (textBox.lineHeight + 2) * textBox.totalLines / 2 * panelStep / 3);
		graphics.fillRect(6, panelY, 228, (textBox.lineHeight + 2) * textBox.totalLines);
		graphics.setClip(-4, 0, 248, 320);
		graphics.setColor(16514786);
		graphics.drawRect(120 - 90 * panelStep / 6 - 20 - 4, panelY + (textBox.lineHeight + 2) * textBox.totalLines / 2 - (textBox.lineHeight + 2) * textBox.totalLines / 2 * panelStep / 6, 90 * panelStep / 3 + 40 + 8, (textBox.lineHeight + 2) * textBox.totalLines / 2 * panelStep / 3);
		if (panelState == 0) {
			panelStep += 2;
			if (panelStep >= 6) {
				panelState = 1;
			}
		} else if (panelState == 1) {
			graphics.setClip(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Text appears only in the fully open state, never while the frame grows or shrinks.
			textBox.drawAndCheck(graphics, 12, panelY + 2, textBox.lineHeight + 2, panelY, (textBox.lineHeight + 2) * textBox.totalLines, 0);
			if (panelTimer > 0) {
				--panelTimer;
			} else if (panelTimer == 0) {
				panelState = 2;
				panelTimer = -1;
			}
		} else if (panelState == 2) {
			// Closing shrinks the frame by 1 per frame. Below 0 the panel resets and drops its
			// text box, so the next showMessage builds a new one.
			--panelStep;
			if (panelStep < 0) {
				panelStep = 0;
				panelState = 0;
				panelVisible = false;
				textBox = null;
			}
		}

	}

	/**
	 * Black bars trail behind wipeX, plus a solid block from wipeX - 400 to wipeX - 105. At 360
	 * that block covers -40 to 255, so the whole screen is black just before the wipe ends.
	 */
	public void drawWipe(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(wipeX - 2, 0, 2, 320);
		graphics.fillRect(wipeX - 8, 0, 4, 320);
		graphics.fillRect(wipeX - 15, 0, 5, 320);
		graphics.fillRect(wipeX - 40, 0, 15, 320);
		graphics.fillRect(wipeX - 50, 0, 5, 320);
		graphics.fillRect(wipeX - 55, 0, 2, 320);
		graphics.fillRect(wipeX - 65, 0, 4, 320);
		graphics.fillRect(wipeX - 85, 0, 15, 320);
		graphics.fillRect(wipeX - 105, 0, 16, 320);
		graphics.fillRect(wipeX - 400, 0, 295, 320);
		wipeX += 30;
		if (wipeX > 360) {
			wipeX = 0;
			mode = 0;
			soundManager.reset();
			// A dead player goes to the game menu in state 8. Otherwise the next stage loads, and
			// it is one higher because stageCleared is already set.
			if (player.hp == 0) {
				setScreen((byte) 7);
				gameMenu.state = 8;
			} else {
				setScreen((byte) 2);
			}

			wiping = false;
		}

	}

	/**
	 * The clip shows a width in proportion to hp, and the image moves left by the hidden part, so
	 * the bar empties from its left end. With width 84 and 50 of 100 hp, the image sits at x - 42
	 * and its right half shows. maxHp must not be zero.
	 */
	public void drawHpBar(Graphics graphics, Sprite sprite, int x, int y, int width) {
		graphics.setClip(x, y, width * sprite.hp / sprite.maxHp, 20);
		graphics.drawImage(hpImage, x - (width - width * sprite.hp / sprite.maxHp), y, 0);
	}

	/**
	 * Six 1 px lines form a shaded bar whose length is in proportion to hp.
	 */
	public void drawEnemyBar(Graphics graphics, Sprite sprite, int x, int y, int width) {
		graphics.setColor(2232069);
		graphics.drawLine(x, y, x + width * sprite.hp / sprite.maxHp, y);
		graphics.setColor(12143699);
		graphics.drawLine(x, y + 1, x + width * sprite.hp / sprite.maxHp, y + 1);
		graphics.setColor(7409928);
		graphics.drawLine(x, y + 2, x + width * sprite.hp / sprite.maxHp, y + 2);
		graphics.drawLine(x, y + 3, x + width * sprite.hp / sprite.maxHp, y + 3);
		graphics.setColor(1705485);
		graphics.drawLine(x, y + 4, x + width * sprite.hp / sprite.maxHp, y + 4);
		graphics.setColor(2232069);
		graphics.drawLine(x, y + 5, x + width * sprite.hp / sprite.maxHp, y + 5);
	}

	public void drawMpBar(Graphics graphics, Sprite sprite, int x, int y, int width) {
		graphics.setClip(x, y, width * sprite.mp / sprite.maxMp, 20);
		graphics.drawImage(mpImage, x - (width - width * sprite.mp / sprite.maxMp), y, 0);
	}

	/**
	 * Only a fully open panel starts closing here. A panel that is growing or already closing is
	 * left alone.
	 */
	public void onPanelEnd(int value) {
		if (panelState == 1) {
			panelState = 2;
			transitionTimer = 0;
		}

	}

	/**
	 * Finds the map tile under the player on a 16 px grid. A player at (40, 100) reads row 6,
	 * column 2. Codes above 10 are trigger zones.
	 */
	public void checkStageTile() {
		byte tileCode = stageMap.tiles[player.posY / 16][player.x / 16];
		if (tileCode > 10) {
			stageTrigger.checkZone(tileCode);
		}

	}

	/**
	 * Turns a touch in the bottom strip into a key code. There are two rows of buttons, y 262 to
	 * 290 and y 292 to 320, plus soft keys at each side. A tap at (60, 300) becomes KEY_UP, and a
	 * touch outside every region sends 0.
	 */
	protected void pointerPressed(int x, int y) {
		int key = 0;
		if (x < 50 && x > 0 && y > 262 && y < 320) {
			key = KEY_SOFT_LEFT;
		} else if (x < 240 && x > 185 && y > 262 && y < 320) {
			key = KEY_SOFT_RIGHT;
		} else if (x < 70 && x > 50 && y > 292 && y < 320) {
			key = KEY_UP;
		} else if (x < 95 && x > 75 && y > 292 && y < 320) {
			key = KEY_DOWN;
		} else if (x < 120 && x > 100 && y > 292 && y < 320) {
			key = KEY_LEFT;
		} else if (x < 145 && x > 125 && y > 292 && y < 320) {
			key = KEY_RIGHT;
		} else if (x < 170 && x > 150 && y > 292 && y < 320) {
			key = KEY_NUM1;
		} else if (x < 195 && x > 175 && y > 292 && y < 320) {
			key = KEY_NUM3;
		} else if (x < 70 && x > 50 && y > 262 && y < 290) {
			key = KEY_NUM5;
		} else if (x < 95 && x > 75 && y > 262 && y < 290) {
			key = KEY_NUM9;
		} else if (x < 120 && x > 100 && y > 262 && y < 290) {
			key = KEY_STAR;
		} else if (x < 145 && x > 125 && y > 262 && y < 290) {
			key = KEY_NUM0;
		} else if (x < 195 && x > 175 && y > 262 && y < 290) {
			key = KEY_NUM7;
		}

		keyPressed(key);
	}

	/**
	 * Uses the same regions as pointerPressed, so releasing a touch releases the same key it
	 * pressed.
	 */
	protected void pointerReleased(int x, int y) {
		int key = 0;
		if (x < 50 && x > 0 && y > 262 && y < 320) {
			key = KEY_SOFT_LEFT;
		} else if (x < 240 && x > 185 && y > 262 && y < 320) {
			key = KEY_SOFT_RIGHT;
		} else if (x < 70 && x > 50 && y > 292 && y < 320) {
			key = KEY_UP;
		} else if (x < 95 && x > 75 && y > 292 && y < 320) {
			key = KEY_DOWN;
		} else if (x < 120 && x > 100 && y > 292 && y < 320) {
			key = KEY_LEFT;
		} else if (x < 145 && x > 125 && y > 292 && y < 320) {
			key = KEY_RIGHT;
		} else if (x < 170 && x > 150 && y > 292 && y < 320) {
			key = KEY_NUM1;
		} else if (x < 195 && x > 175 && y > 292 && y < 320) {
			key = KEY_NUM3;
		} else if (x < 70 && x > 50 && y > 262 && y < 290) {
			key = KEY_NUM5;
		} else if (x < 95 && x > 75 && y > 262 && y < 290) {
			key = KEY_NUM9;
		} else if (x < 120 && x > 100 && y > 262 && y < 290) {
			key = KEY_STAR;
		} else if (x < 145 && x > 125 && y > 262 && y < 290) {
			key = KEY_NUM0;
		} else if (x < 195 && x > 175 && y > 262 && y < 290) {
			key = KEY_NUM7;
		}

		keyReleased(key);
	}

	protected void keyPressed(int key) {
		// map QWERTY letter keys onto phone key codes
		switch(key) {
		// The cases are lowercase ASCII letters, for example 116 't' becomes up and 103 'g'
		// becomes fire.
		case 98:
			key = KEY_DOWN;
			break;
		case 102:
			key = KEY_LEFT;
			break;
		case 103:
			key = KEY_FIRE;
			break;
		case 104:
			key = KEY_RIGHT;
			break;
		case 106:
			key = KEY_POUND;
			break;
		case 109:
			key = KEY_NUM0;
			break;
		case 110:
			key = KEY_NUM9;
			break;
		case 114:
			key = KEY_NUM1;
			break;
		case 116:
			key = KEY_UP;
			break;
		case 117:
			key = KEY_STAR;
			break;
		case 118:
			key = KEY_NUM7;
			break;
		case 121:
			key = KEY_NUM3;
		}

		keyCode = key;
		if (paused) {
			// Only 5 or fire unpauses. The music restarts based on the screen: intro, title or
			// story, or the stage music for everything else.
			if (key == KEY_NUM5 || key == KEY_FIRE) {
				paused = false;
				if (screenState == 9) {
					soundManager.play("/mid/9.mid", 1);
				} else if (screenState != 1 && screenState != 3) {
					soundManager.play("/mid/1.mid", -1);
				} else {
					soundManager.play("/mid/0.mid", -1);
				}

				// Music is not resumed on the sound prompt or the loading screen. The loading
				// screen resumes it itself when it reaches gameplay.
				if (musicEnabled && screenState != 0 && screenState != 2) {
					soundManager.resume();
				}

				keyHoldState = 0;
			}

		} else {
			switch(screenState) {
			case 0:
				// Soft-left turns music on and plays the intro tune. Soft-right skips the tune,
				// and both free the prompt images.
				if (key == KEY_SOFT_LEFT) {
					musicEnabled = true;
					soundManager.play("/mid/9.mid", 1);
					if (musicEnabled) {
						soundManager.resume();
					}

					setScreen((byte) 9);
					soundAskImage = null;
					titleImage = null;
				} else if (key == KEY_SOFT_RIGHT) {
					setScreen((byte) 9);
					soundAskImage = null;
					titleImage = null;
				}
				break;
			case 1:
				titleMenu.onKey(key);
				break;
			case 3:
				// Each skip moves one page forward. From page 0 it loads the second text first,
				// and reaching page 2 makes update end the story.
				if (key == KEY_SOFT_RIGHT) {
					if (storyStep == 0) {
						storyText.setText(" 一些没有被恶魔控制的幸存者，组成了联军，发誓要消灭恶魔，替被迷惑的人报仇，虽然联军开始时候声势浩大，但随着行军的推进，渐渐的有一部分人信仰开始动摇，离恶魔越近，联军的人数越少，最后只剩下罗杰一个人，但信念支撑这他要完成这个不可能完成的任务", 220, 0);
					}

					sliderTimer = 1;
					++storyStep;
				}
				break;
			case 4:
				if (stageTrigger.playing) {
					return;
				}

				if (key == KEY_NUM4 || key == KEY_LEFT) {
					keyHoldState = 4;
				} else if (key == KEY_NUM6 || key == KEY_RIGHT) {
					keyHoldState = 6;
				}

				player.handleKeyPress(key);
				break;

			case 5:
				gameMenu.onKey(key);
				break;

			case 7:
				gameMenu.onKey(key);
				break;

			case 8:
				returnToTitle();
				break;

			case 13:
				PurchaseScreen.handleKey(key);
			}
		}
	}

	/**
	 * Builds a new title menu, frees every stage resource, and restarts the looping title music.
	 */
	public void returnToTitle() {
		ResourceReader reader = new ResourceReader();
		reader.open("/firstscreen");
		titleMenu = new MenuScreen(new Sprite2(reader, 0), startMidlet, (byte) 1);
		setScreen((byte) 1);
		if (gameMenu != null) {
			gameMenu.releaseResources();
		}

		releaseStage();
		soundManager.stop();
		soundManager.play("/mid/0.mid", -1);
		if (musicEnabled) {
			soundManager.resume();
		}

	}

	/**
	 * Releasing a direction clears keyHoldState only when it matches the held side. It also stops
	 * walking: state 1 drops to 0 and velocityX goes to 0, except in states 20 and 14.
	 */
	protected void keyReleased(int key) {
		keyCode = 0;
		switch(screenState) {
		case 4:
			if (stageTrigger.playing) {
				return;
			}

			if (keyHoldState != 0) {
				if (key != KEY_NUM6 && key != KEY_RIGHT) {
					if (key == KEY_NUM4 || key == KEY_LEFT) {
						keyHoldState = 0;
					}
				} else {
					keyHoldState = 0;
				}
			}

			if (key != KEY_NUM2 && key != KEY_UP) {
				if (key != KEY_NUM4 && key != KEY_LEFT) {
					if (key != KEY_NUM6 && key != KEY_RIGHT) {
						if (key != KEY_NUM8 && key != KEY_DOWN) {
							if (key == KEY_NUM5 || key == KEY_FIRE) {
								player.holdDown = false;
							}
						}
					} else {
						if (player.state == 1) {
							player.setState(0);
						}

						if (player.state != 20 && player.state != 14) {
							player.velocityX = 0;
						}
					}
				} else {
					if (player.state == 1) {
						player.setState(0);
					}

					if (player.state != 20 && player.state != 14) {
						player.velocityX = 0;
					}
				}
			}
		default:
		}
	}

	/**
	 * Runs every gameplay frame, so holding a direction keeps the speed at 10 px per frame while
	 * the player is in state 1 or 2.
	 */
	protected void pollHeldKeys() {
		if (keyHoldState == 6 && (player.state == 1 || player.state == 2)) {
			player.velocityX = 10;
		}

		if (keyHoldState == 4 && (player.state == 1 || player.state == 2)) {
			player.velocityX = -10;
		}

	}

	protected void onIdle() {
	}

	/**
	 * Every screen change goes through here, and each one resets frameCounter.
	 */
	public void setScreen(byte screen) {
		screenState = screen;
		frameCounter = 0;
	}

	/**
	 * Pausing stops the music. keyPressed starts it again when the game unpauses.
	 */
	protected void hideNotify() {
		super.hideNotify();
		if (musicEnabled) {
			soundManager.stop();
		}

		paused = true;
	}

	/**
	 * Resets progress so the next load starts at stage 0 with stageCleared false, and drops the
	 * references to the player, objects, sprites, menu and map.
	 */
	public void releaseStage() {
		stageNumber = 0;
		stageCleared = false;
		transitionX = 0;
		if (sprites != null) {
			for(int idx = 0; idx < sprites.length; ++idx) {
				sprites[idx] = null;
			}
		}

		sprites = null;
		player = null;
		objects = null;
		if (gameMenu != null) {
			gameMenu.releaseResources();
		}

		gameMenu = null;
		if (stageMap != null) {
			stageMap.unload();
			stageMap = null;
		}

		focus = null;
		stageTrigger = null;
	}

	/**
	 * A fixed-step loop. If an update takes 30 ms, it sleeps the remaining 50 ms. serviceRepaints
	 * blocks until paint is done, so update and paint never run at the same time.
	 */
	public void run() {
		while(!stopped) {
			long startTime = System.currentTimeMillis();
			if (!paused) {
				if (frameCounter > 1000) {
					frameCounter = 0;
				} else {
					++frameCounter;
				}

				update();
			}

			long elapsed = System.currentTimeMillis() - startTime;

			try {
				if (elapsed < frameInterval) {
					Thread.sleep(frameInterval - elapsed);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			repaint();
			serviceRepaints();
		}

	}

	public void centerCamera(Sprite sprite) {
		// This snaps the camera without easing. For example, on a 480 px wide map, x 400 is
		// past 360, so cameraX becomes 240.
		if (sprite.x <= 120) {
			cameraX = 0;
		} else if (sprite.x > stageMap.mapWidth - 120) {
			cameraX = stageMap.mapWidth - 240;
		} else {
			cameraX = sprite.x - 120;
		}

		// Vertically it places the sprite 48 px above the bottom of the view and clamps the view
		// to the map edges.
		if (sprite.posY <= 0) {
			cameraY = 0;
		} else if (sprite.posY > stageMap.mapHeight - 48) {
			cameraY = stageMap.mapHeight - 320;
		} else {
			cameraY = sprite.posY - 272;
		}

	}

	/**
	 * Eases toward the target by at most cameraSpeed per frame, then snaps once close. With
	 * cameraX 0, offset 48 and sprite x 300, the gap is 72 - 300 = -228, so cameraX becomes 15.
	 * The result is then clamped to the map.
	 */
	public void followCamera(Sprite sprite) {
		if (cameraX + 120 - cameraOffsetX - sprite.x >= cameraSpeedX) {
			cameraX -= cameraSpeedX;
		} else if (cameraX + 120 - cameraOffsetX - sprite.x < -cameraSpeedX) {
			cameraX += cameraSpeedX;
		} else {
			cameraX = sprite.x - (120 - cameraOffsetX);
		}

		if (cameraX > stageMap.mapWidth - 240) {
			cameraX = stageMap.mapWidth - 240;
		} else if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY + 320 - cameraOffsetY - sprite.posY >= cameraSpeedY) {
			cameraY -= cameraSpeedY;
		} else if (cameraY + 320 - cameraOffsetY - sprite.posY < -cameraSpeedY) {
			cameraY += cameraSpeedY;
		} else {
			cameraY = sprite.posY - (320 - cameraOffsetY);
		}

		if (cameraY > stageMap.mapHeight - 320) {
			cameraY = stageMap.mapHeight - 320;
		} else if (cameraY < 0) {
			cameraY = 0;
		}

	}

	/**
	 * Writes one row into the effect ring. The nextInt() % 10 jitter falls in -9 to 9, and the
	 * wrap at length - 1 means rows 0 to 18 are written. prepareStage must already have allocated
	 * effectSlots.
	 */
	static void spawnHitEffect(int type, int target, int value, int flag) {
		Random random = new Random();
		effectSlots[effectIndex][0] = type;
		effectSlots[effectIndex][1] = target;
		effectSlots[effectIndex][2] = value;
		effectSlots[effectIndex][3] = flag;
		effectSlots[effectIndex][4] = random.nextInt() % 10;
		effectSlots[effectIndex][5] = random.nextInt() % 10;
		effectSlots[effectIndex][7] = 1;
		++effectIndex;
		if (effectIndex >= effectSlots.length - 1) {
			effectIndex = 0;
		}

	}

	/**
	 * Each active row is drawn above its target, rises 8 px per frame and frees itself after 7
	 * frames. Drawing stops for all later rows as soon as an enemy index reaches past the end of
	 * objects.
	 */
	private void drawEffects(Graphics graphics) {
		for(int i = 0; i < effectSlots.length; ++i) {
			if (effectSlots[i][0] == 1) {
				if (objects.size() <= effectSlots[i][1]) {
					return;
				}

				int drawX = ((Enemy)objects.elementAt(effectSlots[i][1])).x - cameraX + shakeOffsetX + effectSlots[i][4];
				int drawY = ((Enemy)objects.elementAt(effectSlots[i][1])).posY - cameraY + shakeOffsetY - 80 + effectSlots[i][5];
				graphics.setColor(16711680);
				if (effectSlots[i][3] == 1) {
					drawDigits(graphics, numberImages[0], drawX, drawY, effectSlots[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
				} else {
					drawDigits(graphics, numberImages[0], drawX, drawY, effectSlots[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
				}

				effectSlots[i][5] -= 8;
				++effectSlots[i][6];
				if (effectSlots[i][6] > 6) {
					effectSlots[i][0] = 0;
					effectSlots[i][6] = 0;
				}
			} else if (effectSlots[i][0] == 2) {
				int drawX = player.x - cameraX + effectSlots[i][4];
				int drawY = player.posY - cameraY - 80 + effectSlots[i][5];
				graphics.setColor(16711680);
				if (effectSlots[i][3] == 1) {
					drawDigits(graphics, numberImages[0], drawX, drawY, effectSlots[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
				} else {
					drawDigits(graphics, numberImages[0], drawX, drawY, effectSlots[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
				}

				effectSlots[i][5] -= 8;
				++effectSlots[i][6];
				if (effectSlots[i][6] > 6) {
					effectSlots[i][0] = 0;
					effectSlots[i][6] = 0;
				}
			}	
		}
	}

	/**
	 * Clips to the destination rectangle and offsets the image so the source region lands inside
	 * it. Afterwards the full-screen clip is restored.
	 */
	private void drawFrame(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, anchor);
		graphics.setClip(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void drawDigits(Graphics graphics, Image image, int x, int y, int value, int digitWidth, int height) {
		int currentX = x;

		// digits are drawn right to left, one glyph per decimal digit
		do {
			// The value 305 draws 5 at x, 0 at x - w and 3 at x - 2w. Because the loop is
			// do-while, zero still draws one 0.
			drawFrame(graphics, image, currentX, y, digitWidth * (value % 10), 0, digitWidth, height, 20);
			currentX -= digitWidth;
			value /= 10;
		} while(value != 0);

	}

	/**
	 * The shake starts on the next gameplay update, which applies x and y with alternating signs
	 * for the given number of frames.
	 */
	public void startShake(int x, int y, int frames) {
		shaking = true;
		shakeX = x;
		shakeY = y;
		shakeFrames = frames;
	}

	public void stopShake() {
		shaking = false;
		shakeX = 0;
		shakeY = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		shakeFrames = 0;
	}

	/**
	 * An amplitude of 3 gives offsets of -3, 3, -3 and so on. When shakeFrames reaches 0, the next
	 * call clears the offsets and stops the shake.
	 */
	public void updateShake() {
		if (shakeFrames > 0) {
			shakeX *= -1;
			shakeY *= -1;
			shakeOffsetX = shakeX;
			shakeOffsetY = shakeY;
			--shakeFrames;
		} else if (shakeFrames == 0) {
			shaking = false;
			shakeX = 0;
			shakeY = 0;
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}

	}

	/**
	 * Three figures cycle through frames 3 to 5, starting after counts of 10, 13 and 15, each one
	 * frame ahead of the last. At 20 they show 5, 3 and 4. They then settle on 6, 7 and 8 after
	 * 32, 40 and 45.
	 */
	public void drawIntro(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(ZERO, ZERO, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.clipRect(0, 0, 241, 321);
		graphics.drawImage(frameImages[0], 120, 160, 3);
		int leftFrame = 6;
		int centerFrame = 1;
		int rightFrame = 2;
		if (introCounter > 10) {
			leftFrame = introCounter % 3 + 3;
		}

		if (introCounter > 13) {
			if (leftFrame == 5) {
				centerFrame = 3;
			} else {
				centerFrame = leftFrame + 1;
			}
		}

		if (introCounter > 15) {
			if (centerFrame == 5) {
				rightFrame = 3;
			} else {
				rightFrame = centerFrame + 1;
			}
		}

		if (introCounter > 32) {
			centerFrame = 6;
		}

		if (introCounter > 40) {
			leftFrame = 7;
		}

		if (introCounter > 45) {
			rightFrame = 8;
		}

		graphics.drawImage(frameImages[leftFrame], 67, HALF_HEIGHT, 3);
		graphics.drawImage(frameImages[centerFrame], 119, HALF_HEIGHT, 3);
		graphics.drawImage(frameImages[rightFrame], 171, HALF_HEIGHT, 3);
	}
}
