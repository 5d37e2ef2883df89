/*
 * Runs a side-scrolling shooter on a fixed 176 by 220 canvas. paintFrame is called once per frame
 * and switches on gameState: the logo, a staged loader that does one step per frame, the menu and
 * dialog screens, and play, which switches again on playState. Game logic and drawing both happen
 * inside that one paint call. Packed resources are read through openResource, seekResource,
 * readResource and closeResource, which share one stream and one position counter, so seeks must
 * move forward and every open needs a matching close. Sprites, beams, sparks and stars live in
 * parallel fixed-size arrays indexed by slot; slot 0 is the player ship, and positions and
 * velocities are in thousandths of a pixel. Settings, unlocks and the local high-score table are
 * stored by saveGame and loadGame, and run() fetches or submits online scores on a worker thread
 * whose progress the screens read through networkStatus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only for the online score thread. Everything else is driven through
 * paintFrame and handleKey, which are public, so this class decides nothing about its own timing.
 */
public final class GameEngine implements Runnable {
	private String message = "";
	/**
	 * Audio helper built in the constructor with a reference back to this engine; play, stop,
	 * pause, resume, vibrate and update are the only calls made on it here.
	 */
	public AudioController sound;
	private Random random = new Random();
	public Display display;
	/**
	 * Fixed canvas size. All menu, dialog and HUD coordinates in this class, including the literal
	 * 18 and 141 dialog box bounds, assume these values rather than the device size.
	 */
	private int screenWidth = 176;
	private int screenHeight = 220;
	/**
	 * Set by the quit entries of the main menu and the pause menu. Nothing in this class reads it
	 * back, so the caller has to poll it.
	 */
	public boolean quitRequested = false;
	/**
	 * Set to true when loading finishes and toggled by key 0 once the cheat is active. This class
	 * never reads it.
	 */
	public boolean paused = false;
	/**
	 * Must be assigned before loader step 7, which appends it to texts[16] for the about screen;
	 * Java string concatenation would append the word null if it were still unset.
	 */
	public String appVersion;
	/**
	 * When non-null, the high-score menu goes straight to the online table and a finished game
	 * goes to the upload confirmation instead of local name entry. run() refuses to do anything
	 * while it is null.
	 */
	public String scoreUrl;
	/**
	 * When null, loader step 7 blanks texts[19] instead of appending this name to it.
	 */
	public String licenseeName;
	private Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	private Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
	/**
	 * Top-level mode read by paintFrame: -2 draws the logo once, -1 runs the staged loader, 0 and
	 * 2 run the menu and dialog screens through updateScreen, and 1 runs play according to
	 * playState. Change it through setGameState so that each state's entry actions run.
	 */
	private int gameState;
	/**
	 * Index of the loader step run in the current frame. paintFrame increments it after each step,
	 * so exactly one step runs per frame and the progress bar advances with it.
	 */
	private int loadStep;
	private Image logoImage;
	/**
	 * Number of frames the finished loader holds the logo. Loader step 11 decrements it and steps
	 * loadStep back until it reaches zero.
	 */
	private int splashFrames;
	/**
	 * Keypad mapping chosen in loader step 10 from the microedition.platform property. With 0,
	 * keys 2, 4, 6 and 8 steer and 5 fires; with 1, keys 1, 2 and 3 plus star steer and pound
	 * fires; with 2, only key 5 fires among the digit keys.
	 */
	private int keyLayout;
	// -[ KEY FLAGS ]-
	private boolean centreHeld;
	/**
	 * Input flags are set and cleared by handleKey, read each frame by the screens and controls,
	 * and all reset together by clearKeys. Menus clear them after acting, so one press causes one
	 * action even while the key stays down.
	 */
	private boolean softLeftPressed;
	private boolean softRightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean firePressed;
	private boolean selectHeld;
	/**
	 * Eight keypad codes that handleKey matches one at a time while the main menu is showing.
	 */
	private int[] cheatSequence;
	/**
	 * Number of cheatSequence keys matched so far, reset to 0 on any wrong key. It becomes -1
	 * after the full sequence, which unlocks every episode and stage, enables the debug keys
	 * (select, star, pound and 0) and the red message line, and stops saveGame from writing
	 * anything.
	 */
	private int cheatProgress;
	private int mainMenuSize;
	private int bootPhase;
	/**
	 * Current screen for updateScreen and setScreen. For screens 0 to 6 it also indexes menuItems.
	 * Screen 40 is the generic paged dialog, whose soft keys jump to okTarget and backTarget.
	 */
	private int screenState;
	private Image titleImage;
	private Image backdropImage;
	/**
	 * One label array per menu screen 0 to 6. Null entries are hidden and skipped by
	 * scrollSelection and drawMenu, which is how locked stages and episodes disappear. The last
	 * entry of every menu is always set, so moving down always lands on a label.
	 */
	private String[][] menuItems;
	/**
	 * Selected entry of menuItems[screenState]. setScreen resets it when a menu is entered; the
	 * episode menu starts on the current episode instead of the first entry.
	 */
	private int menuIndex;
	/**
	 * X position of the scrolling text on the pause menu. setPlayState(2) resets it to screenWidth
	 * each time play is paused.
	 */
	private int tickerX;
	/**
	 * Local top ten, kept sorted highest first with the names in the same order. Both arrays are
	 * written and read by saveGame and loadGame.
	 */
	private String[] highScoreNames;
	private int[] highScores;
	/**
	 * Name used for a new table entry: seven characters, with '_' marking empty cells. Its length
	 * sets the number and spacing of the cells in name entry.
	 */
	private String lastName;
	private int entryIndex;
	/**
	 * Cell being edited in name entry, from 0 to lastName.length() - 1.
	 */
	private int cursorPos;
	/**
	 * Characters cycled by up and down in name entry. Index 0, '_', is shown as a space in the
	 * local table.
	 */
	private String nameCharset;
	/**
	 * Position in nameCharset of the character under the cursor. It is re-read from the name
	 * whenever the cursor moves.
	 */
	private int charIndex;
	/**
	 * Incremented before each online submission and stored with the save.
	 */
	private int uploadCount;
	private String dialogTitle;
	/**
	 * Lines shown by drawDialog, already wrapped. They are paged linesPerPage - 1 lines at a time.
	 */
	private String[] dialogLines;
	private String[] onlineScoreLines;
	private int dialogPage;
	/**
	 * Computed by drawDialog from the box height and the font height. scrollSelection and the
	 * setup of screen 20 read the value left by the most recent draw.
	 */
	private int linesPerPage;
	/**
	 * Screens entered from screen 40 through the left soft key (okTarget) and the right soft key
	 * (backTarget). A value of -1 hides that soft key and ignores its press.
	 */
	private int okTarget;
	private int backTarget;
	/**
	 * Labels drawn beside the soft-key arrows. When null, only the arrow is drawn.
	 */
	private String rightSoftLabel;
	private String leftSoftLabel;
	/**
	 * True while the stage introduction is showing. It switches drawDialog to the shorter box with
	 * the stage picture and a large title.
	 */
	private boolean stageIntro;
	/**
	 * Counts from 0 to 15 and wraps, once per frame. Blinking cursors and arrows show while
	 * frameCounter % 8 < 4, and the soft-key arrows while it is below 8.
	 */
	private int frameCounter;
	/**
	 * String table loaded from l.txt in loader step 7 and read by fixed index everywhere else.
	 */
	private String[] texts;
	// -[ SCREEN TRANSITION ]-
	private boolean fadeInRequested;
	/**
	 * A fade request is picked up by fadeScreen at the end of the frame. A fade-in shrinks a grid
	 * of cells away and a fade-out grows them. fadeDone tells updateStageProgress that a fade-out
	 * has finished.
	 */
	private boolean fadeOutRequested;
	private boolean fadingIn;
	private boolean fadingOut;
	private boolean fadeDone;
	private int fadeStep;
	/**
	 * Order in which the fadeGrid by fadeGrid cells start changing; entry i is a cell number,
	 * row-major. Read from 0.dat.
	 */
	private byte[] fadeOrder;
	private int fadeGrid;
	private int fadeCellWidth;
	private int fadeCellHeight;
	/**
	 * Largest cell size, the bigger of the cell width and height. Each cell grows only up to this
	 * size.
	 */
	private int fadeCellMax;
	/**
	 * Thousandths of a pixel of spare width or height per cell, so cells spread across the whole
	 * screen. For example, 220 / 8 is 27.5, so fadeRemainderY is 500, row 7 is pushed down 3
	 * pixels, and fadePadY adds 1 pixel to close the gaps.
	 */
	private int fadeRemainderX;
	private int fadeRemainderY;
	private int fadePadX;
	private int fadePadY;
	/**
	 * Number of fade steps, 8 * 8 + 8 = 72. Each cell starts one step after the previous one, and
	 * fadeScreen advances 2 steps per frame, so a fade takes about 37 frames.
	 */
	private int fadeSteps;
	/**
	 * Paints the play view white for one frame. It is set just before a fade-out completes, on the
	 * boss's final death and when the cheat completes.
	 */
	private boolean flashScreen;
	/**
	 * Size of the play area. The HUD occupies the rows from viewHeight down to screenHeight.
	 */
	public int viewWidth;
	public int viewHeight;
	/**
	 * World row shown at the top of the play view, clamped so the view never leaves worldHeight.
	 */
	public int cameraY;
	/**
	 * 16 pixels per map row, so 176 for 11 rows. That equals viewHeight, so in practice the camera
	 * clamp always gives 0.
	 */
	private int worldHeight;
	/**
	 * Sub-state while gameState is 1: 0 loads the stage step by step behind the intro dialog, 1
	 * plays, 2 shows the pause menu over the frozen scene, and 4 starts the next stage. Set it
	 * through setPlayState.
	 */
	private int playState;
	/**
	 * Episode from 0 to 3. Stage runs from 1 to 13 within it; stage 13 has the three-form boss and
	 * ends the episode.
	 */
	private int episode;
	private int stage;
	/**
	 * Highest episode index that can be selected. At 0 the episode menu is skipped entirely.
	 */
	private int unlockedEpisodes;
	/**
	 * Number of stages selectable in each episode, starting at 1. When it is 1 the stage menu is
	 * skipped and stage 1 starts at once.
	 */
	private int[] stagesUnlocked;
	/**
	 * True from the main menu until stage loading step 5. While it is true, spawnPlayer and
	 * resetWeapons reset lives, score and power, so only the first stage of a run starts fresh.
	 */
	private boolean newGame;
	/**
	 * Stage loading step from 0 to 6. Steps 0 and 1 only draw the intro, so the dialog is on
	 * screen before the slow loading starts.
	 */
	private int stageLoadStep;
	private Image stageImage;
	/**
	 * Indexed by stage - 1. The value plus 1 selects the intro picture in misc.dat.
	 */
	private int[] stageImageIndex;
	private BackgroundRenderer background;
	// -[ WORLD POSITION ]-
	public int scrollMode;
	int backgroundType;
	/**
	 * Range of star y positions. With 11 rows and a 176-pixel view it is (176 - 176) / 2 + 176 =
	 * 176.
	 */
	int starfieldHeight;
	/**
	 * Width of each layer in pixels. It is used to wrap layerOffsets, which are in thousandths of
	 * a pixel.
	 */
	public int[] layerWidths;
	public int[] layerOffsets;
	/**
	 * Current per-frame shift of each layer. layerBaseSpeeds holds the starting value and the
	 * amount added each time the exit acceleration steps up.
	 */
	int[] layerSpeeds;
	int[] layerBaseSpeeds;
	/**
	 * A value of -1 means no tile map. Together with scrollMode -1 it makes paintBackground draw
	 * the starfield, and it lets updateStageProgress end the stage once every spawn is used and no
	 * category 5 sprite is left.
	 */
	public int tileSet;
	/**
	 * Row of 6.dat that gives the 64 tile collision types. A negative value turns off terrain
	 * collision for the ship, sprites and beams.
	 */
	int collisionSet;
	int tileMapNumber;
	/**
	 * Width of the stage map in columns, derived in loadStageMap from the data length.
	 */
	private int mapColumns;
	int mapRows;
	public int[] tileSizes;
	/**
	 * Tile ids indexed [column][row]. tileBlocked looks each id up in tileCollision;
	 * clearSpriteTables sets this to null.
	 */
	public byte[][] tileMap;
	/**
	 * Map column at the left edge of the view. advanceMap moves it by whole tiles, and scrollPixel
	 * holds the remaining 0 to 15 pixels.
	 */
	public int mapColumn;
	private int columnCounter;
	/**
	 * Number of map columns that overlap the view: 176 / 16 + 2 = 13.
	 */
	private int visibleColumns;
	public int scrollPixel;
	/**
	 * Pixels the map moves per frame. It also scales enemy drift, star speed and the drift of
	 * hostile beams, and it rises to 16 during the exit run.
	 */
	private int scrollSpeed;
	/**
	 * 0 is normal play. 1 starts at the end of the map or when a tile-less stage is cleared: the
	 * controls are taken over to park the ship while scrolling speeds up. 2 sends the ship off the
	 * right edge, which leads to the fade-out and the next stage.
	 */
	private int stageEndPhase;
	/**
	 * Columns stepped back each time the end of the map is reached, so scrolling keeps going over
	 * the last stretch instead of running past the map.
	 */
	private int mapRewind;
	/**
	 * During phase 1 the counter gains 2 for each column crossed. Because it then exceeds
	 * accelerationDelay (1), the scroll speed rises by one at every column crossing.
	 */
	private int accelerationCounter;
	private int accelerationDelay;
	/**
	 * Collision type for each of the 64 tile ids.
	 */
	private byte[] tileCollision;
	/**
	 * Spawn list built by loadStageData in column-then-row order, which is the order
	 * spawnMapSprites uses it. spawnIndex is the next entry to spawn.
	 */
	private byte[] spawnColumns;
	private byte[] spawnRows;
	private byte[] spawnTypes;
	private int spawnIndex;
	/**
	 * The first 24 images of s.dat are loaded once at startup and kept. The next 62 belong to
	 * stages: they are loaded only when a stage needs them and dropped by clearSpriteTables.
	 */
	private int baseSpriteCount;
	private int stageSpriteCount;
	// -[ SPRITE TYPE TABLES ]-
	private byte[] typeCategory;
	/**
	 * Per-type tables of 128 entries each, loaded from 1.dat. typeCategory controls off-screen
	 * removal, collisions and draw order; typeAnimation selects a row of animations; typeHitImage
	 * is the image flashed when hit; typeMoveX and typeMoveY pick movement cases; typeChild is a
	 * type spawned along with this one and removed with it; typeOffsetX and typeOffsetY shift the
	 * spawn point in pixels; typeHealth is the starting health, where 127 is never reduced.
	 */
	private byte[] typeAnimation;
	private byte[] typeHitImage;
	private byte[] typeMoveX;
	private byte[] typeMoveY;
	private byte[] typeChild;
	private byte[] typeOffsetX;
	private byte[] typeOffsetY;
	private byte[] typeFirePattern;
	private byte[] typeHealth;
	/**
	 * Decoded images, indexed by the values stored in animations and typeHitImage.
	 */
	private Image[] spriteImages;
	/**
	 * Encoded image data held back instead of decoded. spawnSprite decodes all of it when a
	 * category 6 sprite appears.
	 */
	private byte[][] deferredImageData;
	/**
	 * Scratch flags that exist only while loadSpriteImages runs.
	 */
	private boolean[] imageNeeded;
	private boolean[] imageDeferred;
	/**
	 * Each row lists spriteImages indices shown one per frame in a cycle. typeAnimation values
	 * index these rows.
	 */
	private byte[][] animations;
	// -[ SPRITE ARRAYS ]-
	private int[] spriteX;
	/**
	 * Forty sprite slots stored as parallel arrays. Slot 0 is the ship, and type 0 marks a free
	 * slot. Positions and velocities are in thousandths of a pixel, so the short velocities hold
	 * at most about 32 pixels per frame.
	 */
	private int[] spriteY;
	private short[] spriteVX;
	private short[] spriteVY;
	private byte[] spriteHealth;
	/**
	 * When true, drawSprite shows the hit image instead of the animation frame, for one draw only.
	 */
	private boolean[] spriteHit;
	/**
	 * Frames since spawn, which drive the fire and movement schedules. Patrol movement and
	 * movement case 13 reset or jump it.
	 */
	private short[] spriteTimer;
	private byte[] spriteFrame;
	private byte[] spriteType;
	/**
	 * Slot of the sprite that spawned this one as its child, or -1. X movement case 3 and Y
	 * movement case 2 copy the parent's velocity.
	 */
	private byte[] spriteParent;
	// -[ BEAMS ]-
	private int maxBeams;
	/**
	 * Beam type tables of 8 entries loaded from 3.dat, used with the 12 beam slots. A hostile
	 * value of 1 hurts the ship and drifts with the scroll; 0 hurts enemies.
	 */
	private byte[] beamHostile;
	/**
	 * beamPalette picks a row of beamColors. beamThickness is the number of lines drawn, beamReach
	 * the number of frames to grow to full length, beamStepX and beamStepY the pixel step per unit
	 * of length, and beamOffsetX and beamOffsetY the start offset from the shooter.
	 */
	private byte[] beamPalette;
	private byte[] beamThickness;
	private byte[] beamReach;
	private byte[] beamStepX;
	private byte[] beamStepY;
	private byte[] beamOffsetX;
	private byte[] beamOffsetY;
	/**
	 * RGB triples. Beams of odd thickness use one triple per line counting out from the centre;
	 * beams of even thickness alternate the first two triples using beamBlink.
	 */
	private int[][] beamColors;
	/**
	 * Toggles between 0 and 1 every frame so even-thickness beams shimmer.
	 */
	private int beamBlink;
	/**
	 * Beam positions are in whole pixels, unlike sprite positions.
	 */
	private int[] beamX;
	private int[] beamY;
	/**
	 * Remaining length. Hits and terrain shorten it, and drawBeams frees the slot when a fully
	 * grown beam has no length left.
	 */
	private int[] beamLength;
	/**
	 * Frames the beam has grown so far, capped at beamReach. The drawn length is the smaller of
	 * beamAge and beamLength.
	 */
	private int[] beamAge;
	private int[] beamType;
	// -[ SPARKS ]-
	private int maxSparks;
	/**
	 * Thirty spark slots. A sparkAge of -1 marks a free slot, and a spark dies at age 20.
	 */
	private int[] sparkX;
	private int[] sparkY;
	private short[] sparkVX;
	private short[] sparkVY;
	private byte[] sparkAge;
	private boolean[] sparkLarge;
	// -[ STARFIELD ]-
	private int[] starColors;
	/**
	 * Row starSpeed / 2 lists the starColors indices used for the dashes of a star, so faster
	 * stars get more, brighter dashes.
	 */
	private int[][] starColorIndices;
	/**
	 * Eleven stars. Star i moves (i + 1) * scrollSpeed pixels per frame.
	 */
	private int[] starX;
	private int[] starY;
	private int[] starSpeed;
	// -[ BOSS ]-
	private int bossCoreIndex;
	/**
	 * Health of the boss at spawn. -1 means no boss has appeared, which keeps the map, layers and
	 * hostile beams scrolling. bossCoreIndex is the slot of boss type 76 or 77, or -1.
	 */
	private int bossStartHealth;
	/**
	 * Forms left before the boss can die: 3 on stage 13 and 1 on other stages. Each extra form
	 * swaps in the next sprite type.
	 */
	private int bossLives;
	/**
	 * Frames since the final boss form ran out of health. Explosions run until bossDeathDuration
	 * minus the length of the explosion animation, then the boss is moved off screen, and at
	 * bossDeathDuration it is removed.
	 */
	private int bossDeathTimer;
	private int bossDeathDuration;
	/**
	 * Frames the boss stays frozen after firing its big beam. When it reaches 1, the velocity
	 * saved in bossSavedVX and bossSavedVY is restored.
	 */
	private int bossStun;
	private int bossSavedVX;
	private int bossSavedVY;
	// -[ DRONE ]-
	private int trailLength;
	/**
	 * Ring buffer of trailLength entries, each holding [up, down, left, right] flags, which the
	 * drone replays late.
	 */
	private boolean[][] inputTrail;
	private int trailIndex;
	/**
	 * Slot of the drone, or 0 when there is none. Slot 0 is always the ship, so 0 cannot be a
	 * drone slot.
	 */
	private int droneIndex;
	// -[ PLAYER STATS ]-
	private int shipSpeed;
	/**
	 * The ship moves 4 pixels per frame, and each spawn gives 50 frames of invulnerability.
	 */
	private int invulnerableFrames;
	/**
	 * Score at which the next extra life is given, raised by 75000 each time one is given.
	 */
	private int nextLifeScore;
	private int score;
	private int lives;
	/**
	 * Decremented each frame by processCollisions whenever it is not 0. Negative values keep going
	 * down and never reach 0, so setting it to -1 makes the ship invulnerable until the next
	 * spawnPlayer; the cheat sets 9999.
	 */
	private int invulnerableTimer;
	/**
	 * Frames since the ship died. The falling speed is deathTimer * 220, capped at 32767.
	 */
	private int deathTimer;
	/**
	 * Two boxes relative to the ship centre, in pixels, each as {x1, y1, x2, y2}. They are used
	 * for terrain, enemies and beams instead of the image bounds.
	 */
	private int[][] playerHitboxes;
	/**
	 * Spawn height in thousandths for the next spawnPlayer. It is set to the height of death, and
	 * to mid-world at stage start and during the exit run.
	 */
	private int respawnY;
	// -[ HUD ]-
	private int scoreDigits;
	/**
	 * What the HUD last drew, so drawHud only redraws digits that changed. scoreDigits is 7.
	 */
	private int shownScore;
	private int[] shownDigits;
	private int shownLives;
	/**
	 * Forces a full HUD redraw on the next play frame.
	 */
	private boolean hudDirty;
	private Image hudImage;
	private Image[] digitImages;
	// -[ WEAPONS ]-
	private byte[] weaponKind;
	/**
	 * Six weapon slots loaded from 2.dat. Kind 0 spawns the sprite type in weaponShot and kind 1
	 * spawns that beam type. weaponReload is the number of frames between shots, and
	 * weaponLevels[powerLevel][slot] is 1 when the slot fires at that power level.
	 */
	private byte[] weaponReload;
	private byte[] weaponShot;
	private byte[][] weaponLevels;
	/**
	 * Vertical speed is multiplied by 1100 / 1000 each frame for Y movement cases 10 and 11, for
	 * example 3000, then 3300, then 3630.
	 */
	private int accelFactor;
	/**
	 * Power from 0 to 6. Reaching 3 adds the drone, and losing a life resets it to 0.
	 */
	private int powerLevel;
	/**
	 * Counts down every play frame; a slot may fire once it is below 0.
	 */
	private int[] weaponCooldown;
	private boolean autoFire;
	/**
	 * Ten pixels per frame at the fixed width of 176; narrower widths would add speed.
	 */
	private short shotSpeed;
	/**
	 * Sines of 0 to 90 degrees read from 4.dat. Every caller divides by 1000, so 1000 stands for
	 * 1.
	 */
	private short[] sineTable;
	// -[ FILE RESOURCE LOADER ]-
	private DataInputStream resourceStream;
	/**
	 * Shared by the packed-file methods and by loader step 7. Only one resource can be open at a
	 * time, because a second open replaces the stream.
	 */
	private int headerSplit;
	/**
	 * Entries read with the header are stored without a 772-byte block common to all of them. That
	 * block is read once after the table and put back after the first 37 bytes of each entry.
	 */
	private int headerLength;
	private byte[] sharedHeader;
	/**
	 * Number of entries in the open file. resourcePosition counts the bytes consumed after the
	 * table and header, which is the base that the offsets are measured from.
	 */
	private int resourceCount;
	private int resourcePosition;
	private int[] resourceOffsets;
	/**
	 * Public because callers read an entry's size here right after openResource.
	 */
	public int[] resourceSizes;
	// -[ WEB LEADERBOARD CLIENT ]-
	private boolean fetchRequested;
	/**
	 * Chooses what run() does: true downloads the online table, false submits the score.
	 */
	private Thread networkThread;
	/**
	 * Start time for the 40-second timeout checked by screens 22 and 23.
	 */
	private long networkStart;
	/**
	 * 1 while a request is running, -1 on success and 3 on failure, all set by run(). updateScreen
	 * sets 2 when it gives up after the timeout.
	 */
	private int networkStatus;
	App app;
	/**
	 * The last thread that ran run(). A new run waits for it first, so two requests never overlap.
	 */
	private Thread previousThread;
	private String gameId;

	/**
	 * Sets table sizes and defaults, then enters gameState -2. The logo passed in is the only
	 * image set here; every other resource is loaded by the staged loader in paintFrame.
	 */
	public GameEngine( App app, Display display, Image logo ) {
		splashFrames = 24;
		cheatSequence = new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM4,
				Canvas.KEY_NUM2, Canvas.KEY_NUM6 };
		cheatProgress = 0;
		mainMenuSize = 7;
		bootPhase = 5;
		lastName = "_______";
		nameCharset = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
		uploadCount = 1;
		frameCounter = 0;
		viewWidth = 176;
		viewHeight = 176;
		episode = 0;
		unlockedEpisodes = 0;
		stagesUnlocked = new int[] { 1, 1, 1, 1 };
		stageImageIndex = new int[] { 0, 1, 1, 0, 1, 2, 1, 1, 1, 3, 1, 1, 4 };
		layerWidths = new int[ 10 ];
		layerOffsets = new int[ 10 ];
		layerSpeeds = new int[ 10 ];
		layerBaseSpeeds = new int[ 10 ];
		mapRows = 11;
		tileSizes = new int[] { 19, 14 };
		baseSpriteCount = 24;
		stageSpriteCount = 62;
		typeCategory = new byte[ 128 ];
		typeAnimation = new byte[ 128 ];
		typeHitImage = new byte[ 128 ];
		typeMoveX = new byte[ 128 ];
		typeMoveY = new byte[ 128 ];
		typeChild = new byte[ 128 ];
		typeOffsetX = new byte[ 128 ];
		typeOffsetY = new byte[ 128 ];
		typeFirePattern = new byte[ 128 ];
		typeHealth = new byte[ 128 ];
		animations = new byte[][] { { 0, 1, 2 }, { 3 }, { 4, 22, 23 }, { 5 }, { 6 }, { 7, 8, 9, 8 }, { 10, 10 }, { 11, 11, 12 }, { 0 },
				{ 13, 13, 14, 14, 15, 15, 16, 16 }, { 17, 18 }, { 19, 20 }, { 21 }, { 22, 23 }, { 24 }, { 26 }, { 28 }, { 29 }, { 31 },
				{ 34 }, { 36 }, { 38 }, { 40 }, { 42 }, { 44 }, { 45 }, { 48 }, { 50 }, { 52 }, { 54 }, { 56 }, { 57 }, { 60 }, { 62 }, { 64 }, { 65 },
				{ 66 }, { 28 }, { 33 }, { 39, 35, 34 }, { 34, 35, 39 }, { 38 }, { 43, 51, 60 }, { 42 }, { 61 }, { 71 }, { 72 }, { 63 }, { 69 },
				{ 70 }, { 75 }, { 76 }, { 77 }, { 78 }, { 80 }, { 81 }, { 82 }, { 83 } };
		spriteX = new int[ 40 ];
		spriteY = new int[ 40 ];
		spriteVX = new short[ 40 ];
		spriteVY = new short[ 40 ];
		spriteHealth = new byte[ 40 ];
		spriteHit = new boolean[ 40 ];
		spriteTimer = new short[ 40 ];
		spriteFrame = new byte[ 40 ];
		spriteType = new byte[ 40 ];
		spriteParent = new byte[ 40 ];
		maxBeams = 12;
		beamHostile = new byte[ 8 ];
		beamPalette = new byte[ 8 ];
		beamThickness = new byte[ 8 ];
		beamReach = new byte[ 8 ];
		beamStepX = new byte[ 8 ];
		beamStepY = new byte[ 8 ];
		beamOffsetX = new byte[ 8 ];
		beamOffsetY = new byte[ 8 ];
		beamColors = new int[][] { { 96, 96, 255, 208, 208, 255 }, { 96, 96, 255, 208, 208, 255 }, { 96, 255, 96, 208, 255, 208 },
				{ 128, 255, 128, 0, 128, 0 }, { 255, 255, 255, 208, 255, 208, 160, 255, 160 } };
		beamX = new int[ maxBeams ];
		beamY = new int[ maxBeams ];
		beamLength = new int[ maxBeams ];
		beamAge = new int[ maxBeams ];
		beamType = new int[ maxBeams ];
		maxSparks = 30;
		sparkX = new int[ maxSparks ];
		sparkY = new int[ maxSparks ];
		sparkVX = new short[ maxSparks ];
		sparkVY = new short[ maxSparks ];
		sparkAge = new byte[ maxSparks ];
		sparkLarge = new boolean[ maxSparks ];
		starColors = new int[] { 16777215, 12320767, 8978431, 4521983, 65535, 43690 };
		starColorIndices = new int[][] { { 3 }, { 1, 4 }, { 0, 3, 5 }, { 0, 2, 4, 5 }, { 0, 1, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 } };
		starX = new int[ 11 ];
		starY = new int[ 11 ];
		starSpeed = new int[ 11 ];
		trailLength = 6;
		inputTrail = new boolean[ trailLength ][ 4 ];
		shipSpeed = 4;
		invulnerableFrames = 50;
		playerHitboxes = new int[][] { { -8, -5, 1, 4 }, { 2, -2, 5, 4 } };
		scoreDigits = 7;
		shownDigits = new int[ scoreDigits ];
		digitImages = new Image[ 10 ];
		weaponKind = new byte[ 6 ];
		weaponReload = new byte[ 6 ];
		weaponShot = new byte[ 6 ];
		weaponLevels = new byte[ 7 ][ 6 ];
		accelFactor = 1100;
		weaponCooldown = new int[ 6 ];
		autoFire = true;
		headerSplit = 37;
		headerLength = 772;
		previousThread = null;
		gameId = "YOUR_GAME_ID";
		this.app = app;
		this.display = display;
		// Probes an older record store; the result is not used.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore( "ixionlan", false );
			store.getRecord( 1 );
		} catch ( Exception e ) {
		} finally {
			try {
				store.closeRecordStore();
			} catch ( Exception e ) {
			}
		}
		this.logoImage = logo;
		bootPhase = 0;
		sound = new AudioController( this );
		// Enters the logo state; setGameState loads image 6 of misc.dat only when no logo was
		// passed in.
		setGameState( -2 );
	}

	/**
	 * Called once per frame. It runs the logic and drawing for the current gameState, then the
	 * fade overlay, the audio update and the frame counter. Any exception during a frame is caught
	 * here, so a failing frame does not stop the next one.
	 */
	public final void paintFrame( Graphics g ) {
		try {
			switch ( gameState ) {
			// The logo is drawn once, and the loader takes over on the next frame.
			case -2:
				g.setColor( 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				g.drawImage( logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				setGameState( -1 );
				break;

			case -1:
				// Step 11 repeats for the splash hold and draws nothing itself.
				if ( loadStep != 11 ) {
					g.setColor( 0 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					g.drawImage( logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
					drawProgressBar( g, screenHeight - 7, loadStep, 12 );
				}
				switch ( loadStep ) {
				case 0:
					// Loader step 0 sets up the fade grid. With 176 by 220 and a grid of 8, the
					// cells are 22 by 27 and fadeCellMax is 27.
					fadeOrder = readByteResource( "0.dat" );
					fadeGrid = 8;
					fadeCellWidth = screenWidth / fadeGrid;
					fadeCellHeight = screenHeight / fadeGrid;
					if ( fadeCellWidth > fadeCellHeight ) {
						fadeCellMax = fadeCellWidth;
					} else {
						fadeCellMax = fadeCellHeight;
					}
					fadeSteps = fadeGrid * fadeGrid + fadeGrid;
					// X: 22000 - 27000 gives -5000, and -5000 % 1000 is 0, so there is no padding.
					// Y: 27500 - 27000 gives 500, so padY is 1 and the rows spread out by half a
					// pixel each.
					fadeRemainderX = screenWidth * 1000 / fadeGrid - fadeCellMax * 1000;
					fadeRemainderY = screenHeight * 1000 / fadeGrid - fadeCellMax * 1000;
					fadeRemainderX %= 1000;
					fadeRemainderY %= 1000;
					if ( fadeRemainderX > 0 ) {
						fadePadX = 1;
					} else {
						fadePadX = 0;
					}
					if ( fadeRemainderY > 0 ) {
						fadePadY = 1;
					} else {
						fadePadY = 0;
					}
					// The remainders are made positive after the pad flags are chosen, so the
					// spread in fadeScreen always moves cells right and down.
					if ( fadeRemainderY < 0 ) {
						fadeRemainderY = -fadeRemainderY;
					}
					if ( fadeRemainderX < 0 ) {
						fadeRemainderX = -fadeRemainderX;
					}
					break;

				case 1:
					// The HUD background is entry 8 of misc.dat. The ten digit images are entries
					// 9 to 18, read in order after a single seek, because reading advances the
					// stream.
					hudImage = loadImageResource( "/misc.dat", 8 );
					openResource( "/misc.dat", true );
					seekResource( 9 );
					for ( int i = 0; i < 10; i++ ) {
						byte[] data = readResource( resourceSizes[ i + 9 ], true );
						digitImages[ i ] = Image.createImage( data, 0, data.length );
					}
					closeResource();
					break;

				case 2: {
					// Slots for both the base and the stage images. Only the 24 base images are
					// decoded here; stage images are decoded by loadSpriteImages.
					spriteImages = new Image[ baseSpriteCount + stageSpriteCount ];
					deferredImageData = new byte[ baseSpriteCount + stageSpriteCount ][];
					openResource( "/s.dat", true );
					for ( int i = 0; i < baseSpriteCount; i++ ) {
						byte[] data = readResource( resourceSizes[ i ], true );
						spriteImages[ i ] = Image.createImage( data, 0, data.length );
					}
					closeResource();
					// 1.dat holds the ten 128-byte type tables back to back, in the order copied
					// below.
					byte[] file = readByteResource( "1.dat" );
					System.arraycopy( file, 0, typeCategory, 0, 128 );
					System.arraycopy( file, 128, typeAnimation, 0, 128 );
					System.arraycopy( file, 256, typeHitImage, 0, 128 );
					System.arraycopy( file, 384, typeMoveX, 0, 128 );
					System.arraycopy( file, 512, typeMoveY, 0, 128 );
					System.arraycopy( file, 640, typeChild, 0, 128 );
					System.arraycopy( file, 768, typeOffsetX, 0, 128 );
					System.arraycopy( file, 896, typeOffsetY, 0, 128 );
					System.arraycopy( file, 1024, typeFirePattern, 0, 128 );
					System.arraycopy( file, 1152, typeHealth, 0, 128 );
					break;
				}

				case 3: {
					// 2.dat is made of six-byte rows: kind, reload and shot, then seven
					// weaponLevels rows for power 0 to 6. row reaches 9 inside the loop, so the
					// last row starts at offset 54.
					byte[] file = readByteResource( "2.dat" );
					int row = 0;
					System.arraycopy( file, 0, weaponKind, 0, 6 );
					row++;
					System.arraycopy( file, 6, weaponReload, 0, 6 );
					row++;
					System.arraycopy( file, 12, weaponShot, 0, 6 );
					for ( int i = 0; i <= 6; i++ ) {
						row++;
						System.arraycopy( file, row * 6, weaponLevels[ i ], 0, 6 );
					}
					// Gives 10000 for the fixed 176 width.
					shotSpeed = (short) ( 10000 + ( 176 - screenWidth ) * 1000 / 10 );
					break;
				}

				case 4:
					// With 11 rows this sets starfieldHeight and worldHeight to 176 and
					// visibleColumns to 13.
					starfieldHeight = ( 16 * mapRows - viewHeight ) / 2 + viewHeight;
					worldHeight = 16 * mapRows;
					visibleColumns = viewWidth / 16 + 2;
					mapRewind = 4;
					accelerationDelay = 1;
					break;

				case 5:
					for ( int i = 0; i < 11; i++ ) {
						// Random.nextInt can be negative, so % gives values from -(n - 1) to n -
						// 1; the sign is dropped below.
						starX[ i ] = random.nextInt() % screenWidth;
						starY[ i ] = random.nextInt() % starfieldHeight;
						starSpeed[ i ] = i + 1;
						if ( starX[ i ] < 0 ) {
							starX[ i ] = -starX[ i ];
						}
						if ( starY[ i ] < 0 ) {
							starY[ i ] = -starY[ i ];
						}
					}
					break;

				case 6:
					sineTable = readShortResource( "4.dat" );
					break;

				case 7:
					// The backdrop is optional; drawBackdrop fills black when it is missing. l.txt
					// is an int count followed by that many UTF strings, read through the shared
					// stream and closed by closeResource.
					try {
						backdropImage = Image.createImage( "/m.png" );
					} catch ( Exception e ) {
					}
					try {
						resourceStream = new DataInputStream( getClass().getResourceAsStream( "l.txt" ) );
						resourceCount = resourceStream.readInt();
						texts = new String[ resourceCount ];
						for ( int i = 0; i < texts.length; i++ ) {
							texts[ i ] = resourceStream.readUTF();
						}
					} catch ( Exception e ) {
					}
					closeResource();
					// Default table: names texts[55] to texts[64], with scores from 1000 at the
					// top down to 100.
					highScoreNames = new String[ 10 ];
					highScores = new int[ 10 ];
					for ( int i = 0; i < 10; i++ ) {
						highScoreNames[ i ] = texts[ i + 55 ];
						highScores[ highScores.length - ( i + 1 ) ] = ( i + 1 ) * 100;
					}
					// Menu arrays sized per screen. The option, episode and stage labels are
					// filled later by refreshOptionLabels.
					menuItems = new String[ 7 ][];
					menuItems[ 0 ] = new String[ 7 ];
					menuItems[ 1 ] = new String[ 14 ];
					menuItems[ 2 ] = new String[ 5 ];
					menuItems[ 3 ] = new String[ 4 ];
					menuItems[ 4 ] = new String[ 3 ];
					menuItems[ 5 ] = new String[ 4 ];
					menuItems[ 6 ] = new String[ 4 ];
					menuItems[ 0 ][ 0 ] = texts[ 93 ];
					menuItems[ 0 ][ 1 ] = texts[ 94 ];
					menuItems[ 0 ][ 2 ] = texts[ 95 ];
					menuItems[ 0 ][ 3 ] = texts[ 96 ];
					menuItems[ 0 ][ 4 ] = texts[ 97 ];
					menuItems[ 0 ][ 5 ] = texts[ 98 ];
					menuItems[ 0 ][ 6 ] = texts[ 99 ];
					// The last entry of menus 1, 2, 3 and 6 is the return entry: updateScreen
					// leaves the menu when indices 13, 4, 3 and 3 are chosen.
					menuItems[ 1 ][ 13 ] = texts[ 101 ];
					menuItems[ 2 ][ 4 ] = texts[ 89 ];
					menuItems[ 3 ][ 3 ] = texts[ 105 ];
					menuItems[ 4 ][ 0 ] = texts[ 90 ];
					menuItems[ 4 ][ 1 ] = texts[ 91 ];
					menuItems[ 4 ][ 2 ] = texts[ 92 ];
					menuItems[ 5 ][ 0 ] = texts[ 33 ];
					menuItems[ 5 ][ 1 ] = texts[ 34 ];
					menuItems[ 5 ][ 2 ] = texts[ 35 ];
					menuItems[ 5 ][ 3 ] = texts[ 36 ];
					menuItems[ 6 ][ 3 ] = texts[ 40 ];
					texts[ 16 ] = texts[ 16 ] + appVersion;
					if ( licenseeName == null ) {
						texts[ 19 ] = "";
						break;
					}
					texts[ 19 ] = texts[ 19 ] + " " + licenseeName;
					break;

				case 8:
					// Needs highScoreNames and texts from step 7. When no save can be read,
					// loadGame writes the current defaults.
					loadGame();
					break;

				case 9: {
					// 3.dat holds the eight 8-byte beam tables back to back.
					byte[] file = readByteResource( "3.dat" );
					System.arraycopy( file, 0, beamHostile, 0, 8 );
					System.arraycopy( file, 8, beamPalette, 0, 8 );
					System.arraycopy( file, 16, beamThickness, 0, 8 );
					System.arraycopy( file, 24, beamReach, 0, 8 );
					System.arraycopy( file, 32, beamStepX, 0, 8 );
					System.arraycopy( file, 40, beamStepY, 0, 8 );
					System.arraycopy( file, 48, beamOffsetX, 0, 8 );
					System.arraycopy( file, 56, beamOffsetY, 0, 8 );
					break;
				}

				case 10: {
					keyLayout = 0;
					String platform = System.getProperty( "microedition.platform" );
					if ( platform != null ) {
						platform.trim();
						if ( platform.indexOf( "3650" ) != -1 ) {
							keyLayout = 1;
							break;
						}
						if ( platform.toLowerCase().indexOf( "n-gage" ) != -1 ) {
							keyLayout = 2;
						}
					}
					break;
				}

				case 11:
					// While the decrement leaves frames remaining, loadStep is stepped back so the
					// increment below repeats this step. It therefore runs 24 times in all,
					// dropping any key pressed during the hold.
					if ( --splashFrames > 0 ) {
						clearKeys();
						loadStep--;
					}
					break;

				case 12:
					// Frees the logo and enters the main menu.
					paused = true;
					logoImage = null;
					setGameState( 0 );
					break;

				default:
					break;
				}
				loadStep++;
				break;

			case 0:
			case 2:
				updateScreen( g );
				break;

			case 1:
				switch ( playState ) {
				case 0:
					// Stage loading shows the intro dialog with a 6-step progress bar and runs one
					// step per frame. Steps 0 and 1 only draw.
					drawDialog( g, false );
					drawProgressBar( g, screenHeight - 7, stageLoadStep, 6 );
					switch ( stageLoadStep ) {
					case 2:
						// The renderer is created before loadStageData, which sets the values it
						// reads, and background.init waits until step 4.
						background = new BackgroundRenderer( this );
						loadStageData();
						break;

					case 3:
						loadSpriteImages();
						clearSparks();
						clearBeams();
						break;

					case 4:
						background.init();
						break;

					case 5:
						// The ship starts at mid-world height. Boss bookkeeping is reset, with
						// three forms on stage 13.
						respawnY = ( worldHeight / 2 ) * 1000;
						spawnPlayer();
						resetWeapons();
						hudDirty = true;
						bossCoreIndex = -1;
						bossStartHealth = -1;
						if ( stage == 13 ) {
							bossLives = 3;
						} else {
							bossLives = 1;
						}
						bossDeathTimer = 0;
						bossDeathDuration = 50;
						bossStun = 0;
						// Later stages of the same run keep score, lives and power.
						newGame = false;
						clearKeys();
						sound.play( 1, true, true );
						break;

					default:
						break;
					}
					stageLoadStep++;
					// When loading ends, a screen-40 dialog waits for the left soft key, whose
					// target 35 starts play. backTarget -1 hides the other soft key.
					if ( stageLoadStep == 6 ) {
						setGameState( 2 );
						screenState = 40;
						okTarget = 35;
						backTarget = -1;
					}
					break;

				case 1:
					// Order matters. Collisions are tested on last frame's positions, then the
					// controls set new ship velocities, the camera follows the ship, the map
					// scrolls and spawns, and only then do the sprites move. Drawing uses the
					// results of all the updates.
					checkTerrainCollisions();
					checkBeamTerrain();
					processCollisions();
					handlePlayerControls();
					if ( spriteHealth[ 0 ] > 0 ) {
						// Centres the camera on the ship, then clamps it to the world.
						cameraY = spriteY[ 0 ] / 1000 - viewHeight / 2;
						if ( cameraY < 0 ) {
							cameraY = 0;
						} else if ( cameraY > worldHeight - viewHeight ) {
							cameraY = worldHeight - viewHeight;
						}
					}
					updateStars();
					// Nothing scrolls while mapColumn and scrollPixel are both 0. spawnMapSprites
					// then fills the first screen and sets scrollPixel to 1, so scrolling begins
					// on the next frame.
					if ( mapColumn != 0 || scrollPixel != 0 ) {
						scrollLayers();
						advanceMap();
					}
					spawnMapSprites();
					updateSparks();
					updateBeams();
					updateSprites();
					// Clipped to the play area so sprites and beams cannot draw over the HUD.
					g.setClip( 0, 0, screenWidth, viewHeight );
					paintBackground( g );
					drawSparks( g, false );
					drawBeams( g );
					drawSprites( g );
					drawExitTrail( g );
					g.setClip( 0, 0, screenWidth, screenHeight );
					drawHud( g, hudDirty );
					updateStageProgress();
					break;

				case 2:
					// While paused, the scene is redrawn without any update and the pause menu
					// (screen 5 or 6) is drawn over it by updateScreen.
					g.setClip( 0, 0, screenWidth, viewHeight );
					paintBackground( g );
					drawSparks( g, false );
					drawBeams( g );
					drawSprites( g );
					drawExitTrail( g );
					g.setClip( 0, 0, screenWidth, screenHeight );
					drawHud( g, true );
					updateScreen( g );
					break;

				case 4:
					// Reached after setPlayState(4). startStage prepares the intro, and playState
					// 0 loads the next stage.
					startStage( stage + 1 );
					setPlayState( 0 );
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			// The fade is drawn after every state, so it covers menus and play alike.
			fadeScreen( g );
			sound.update();
			frameCounter = ( frameCounter == 15 ) ? 0 : frameCounter + 1;
			// Debug message line, drawn only while the cheat is active.
			if ( cheatProgress == -1 && message != "" ) {
				g.setColor( 16711680 );
				g.setFont( smallFont );
				g.drawString( message, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * Entering a state runs its setup. -2 loads the logo if none was given. 0 rebuilds the option
	 * labels, opens the main menu, starts menu music and clears keys. 1 begins stage loading
	 * through playState 0. State 2 has no setup, so callers set the screen before entering it.
	 */
	private void setGameState( int state ) {
		this.gameState = state;
		switch ( this.gameState ) {
		case -2:
			if ( logoImage == null ) {
				logoImage = loadImageResource( "/misc.dat", 6 );
				return;
			}
			break;

		case -1:
			return;

		case 0:
			refreshOptionLabels();
			setScreen( 0 );
			sound.play( 0, true, true );
			clearKeys();
			return;

		case 1:
			setPlayState( 0 );
			break;

		default:
			break;
		}
	}

	/**
	 * During active play it pauses audio and switches to the pause menu; otherwise it only pauses
	 * audio. handleKey's soft keys also reach here through handlePlayerControls.
	 */
	public final void onPause() {
		clearKeys();
		if ( gameState == 1 && playState == 1 ) {
			sound.pause();
			setPlayState( 2 );
			return;
		}
		if ( sound != null ) {
			sound.pause();
		}
	}

	/**
	 * Rebuilds labels from the current settings. Each toggle row joins its name to texts[42] when
	 * the setting is true and texts[41] when false, in both the main options menu (3) and the
	 * pause options menu (6). Call it after any change to settings, episode or unlocks.
	 */
	private void refreshOptionLabels() {
		if ( sound.musicEnabled ) {
			menuItems[ 3 ][ 0 ] = texts[ 102 ] + texts[ 42 ];
			menuItems[ 6 ][ 0 ] = texts[ 37 ] + texts[ 42 ];
		} else {
			menuItems[ 3 ][ 0 ] = texts[ 102 ] + texts[ 41 ];
			menuItems[ 6 ][ 0 ] = texts[ 37 ] + texts[ 41 ];
		}
		if ( sound.vibrationEnabled ) {
			menuItems[ 3 ][ 1 ] = texts[ 103 ] + texts[ 42 ];
			menuItems[ 6 ][ 1 ] = texts[ 38 ] + texts[ 42 ];
		} else {
			menuItems[ 3 ][ 1 ] = texts[ 103 ] + texts[ 41 ];
			menuItems[ 6 ][ 1 ] = texts[ 38 ] + texts[ 41 ];
		}
		if ( autoFire ) {
			menuItems[ 3 ][ 2 ] = texts[ 104 ] + texts[ 42 ];
			menuItems[ 6 ][ 2 ] = texts[ 39 ] + texts[ 42 ];
		} else {
			menuItems[ 3 ][ 2 ] = texts[ 104 ] + texts[ 41 ];
			menuItems[ 6 ][ 2 ] = texts[ 39 ] + texts[ 41 ];
		}
		// Fills episode entries 0 to unlockedEpisodes; later episode entries stay null and are
		// skipped.
		for ( int i = 0; i <= unlockedEpisodes; i++ ) {
			menuItems[ 2 ][ i ] = texts[ i + 85 ];
		}
		// The thirteen stage entries are cleared first, so switching to an episode with fewer
		// unlocked stages hides the extra ones.
		for ( int i = 0; i < 13; i++ ) {
			menuItems[ 1 ][ i ] = null;
		}
		for ( int i = 0; i < stagesUnlocked[ episode ]; i++ ) {
			menuItems[ 1 ][ i ] = texts[ 100 ] + ( i + 1 );
		}
	}

	/**
	 * Runs one frame of the current screen. Each case handles input first and returns as soon as
	 * the screen changes, so a screen never draws after it has been left. pollInput returns -1 to
	 * select (left soft key, or fire, centre or select in menus), 1 to go back (right soft key)
	 * and 0 otherwise.
	 */
	private void updateScreen( Graphics g ) {
		switch ( screenState ) {
		case 0: {
			scrollSelection( true );
			if ( pollInput( true ) == -1 ) {
				// Main menu: 0 starts play through the episode or stage menu, 1 opens the account
				// page, 2 options, 3 scores, 4 and 5 the texts of screens 10 and 11, and 6 quits.
				switch ( menuIndex ) {
				case 0:
					if ( unlockedEpisodes == 0 ) {
						setScreen( 1 );
					} else {
						setScreen( 2 );
					}
					break;

				case 1:
					app.openAccountPage();
					break;

				case 2:
					setScreen( 3 );
					break;

				case 3:
					setScreen( 4 );
					break;

				case 4:
					setScreen( 10 );
					break;

				case 5:
					setScreen( 11 );
					break;

				case 6:
					quitRequested = true;
					break;

				default:
					break;
				}
				return;
			}
			drawBackdrop( g );
			// Sparks appear at a random x within half the title width either side of centre, at
			// the title's height. They are drawn in screen space, ignoring cameraY.
			spawnSparks( ( screenWidth / 2 + random.nextInt() % ( titleImage.getWidth() / 2 ) ) * 1000, ( screenHeight / 4 ) * 1000, 3 );
			drawSparks( g, true );
			updateSparks();
			g.drawImage( titleImage, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER );
			drawMenu( g, false );
			drawSoftKey( g, -1 );
			return;
		}

		case 1: {
			// With only stage 1 unlocked, the stage list is skipped and stage 1 starts at once.
			if ( stagesUnlocked[ episode ] == 1 ) {
				titleImage = null;
				startStage( 1 );
				setGameState( 1 );
				return;
			}
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice == 1 ) {
				// Back returns to the episode menu when other episodes exist, otherwise to the
				// main menu.
				if ( unlockedEpisodes == 0 ) {
					setScreen( 0 );
					return;
				}
				setScreen( 2 );
				return;
			}
			if ( choice == -1 ) {
				if ( menuIndex == 13 ) {
					setScreen( 0 );
					return;
				}
				// The title image is dropped before play; setScreen(0) and setScreen(12) load it
				// again when needed. menuIndex counts from 0 and stages from 1.
				titleImage = null;
				startStage( menuIndex + 1 );
				setGameState( 1 );
				return;
			}
			drawBackdrop( g );
			spawnSparks( ( screenWidth / 2 + random.nextInt() % ( titleImage.getWidth() / 2 ) ) * 1000, ( screenHeight / 4 ) * 1000, 3 );
			drawSparks( g, true );
			updateSparks();
			g.drawImage( titleImage, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER );
			drawMenu( g, false );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		case 2: {
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice == 1 ) {
				setScreen( 0 );
				return;
			}
			if ( choice == -1 ) {
				if ( menuIndex == 4 ) {
					setScreen( 0 );
					return;
				}
				// The stage labels must be rebuilt for the chosen episode before its stage menu
				// opens.
				episode = menuIndex;
				refreshOptionLabels();
				setScreen( 1 );
				return;
			}
			drawBackdrop( g );
			spawnSparks( ( screenWidth / 2 + random.nextInt() % ( titleImage.getWidth() / 2 ) ) * 1000, ( screenHeight / 4 ) * 1000, 3 );
			drawSparks( g, true );
			updateSparks();
			g.drawImage( titleImage, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER );
			drawMenu( g, false );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		case 3: {
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice == 1 ) {
				setScreen( 0 );
				return;
			}
			if ( choice == -1 ) {
				switch ( menuIndex ) {
				case 0:
					// Music restarts with menu track 0 when switched back on.
					sound.musicEnabled = !sound.musicEnabled;
					if ( sound.musicEnabled ) {
						sound.play( 0, true, true );
					} else {
						sound.stop();
					}
					refreshOptionLabels();
					break;

				case 1:
					sound.vibrationEnabled = !sound.vibrationEnabled;
					if ( sound.vibrationEnabled ) {
						sound.vibrate();
					}
					refreshOptionLabels();
					break;

				case 2:
					autoFire = !autoFire;
					refreshOptionLabels();
					break;

				case 3:
					setScreen( 0 );
					break;

				default:
					break;
				}
				return;
			}
			drawBackdrop( g );
			spawnSparks( ( screenWidth / 2 + random.nextInt() % ( titleImage.getWidth() / 2 ) ) * 1000, ( screenHeight / 4 ) * 1000, 3 );
			drawSparks( g, true );
			updateSparks();
			g.drawImage( titleImage, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER );
			drawMenu( g, false );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		case 4: {
			// With online scores, the local and online choice is skipped and the online table is
			// fetched at once.
			if ( scoreUrl != null ) {
				setScreen( 23 );
				return;
			}
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice == 1 ) {
				setScreen( 0 );
				return;
			}
			if ( choice == -1 ) {
				switch ( menuIndex ) {
				case 0:
					setScreen( 12 );
					break;

				case 1:
					setScreen( 23 );
					break;

				case 2:
					setScreen( 0 );
					break;

				default:
					break;
				}
				return;
			}
			drawBackdrop( g );
			spawnSparks( ( screenWidth / 2 + random.nextInt() % ( titleImage.getWidth() / 2 ) ) * 1000, ( screenHeight / 4 ) * 1000, 3 );
			drawSparks( g, true );
			updateSparks();
			g.drawImage( titleImage, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER );
			drawMenu( g, false );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		// Pause menu: back or entry 0 resumes, 1 opens the in-game options, 2 frees the stage data
		// and returns to the main menu, and 3 quits.
		case 5: {
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice == 1 ) {
				sound.resume();
				setPlayState( 1 );
			} else if ( choice == -1 ) {
				switch ( menuIndex ) {
				case 0:
					sound.resume();
					setPlayState( 1 );
					break;

				case 1:
					setScreen( 6 );
					break;

				case 2:
					clearSpriteTables();
					setGameState( 0 );
					break;

				case 3:
					quitRequested = true;
					break;

				default:
					break;
				}
			}
			drawMenu( g, true );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		case 6: {
			scrollSelection( true );
			int choice = pollInput( true );
			if ( choice != 1 ) {
				if ( choice == -1 ) {
					switch ( menuIndex ) {
					case 0:
						sound.musicEnabled = !sound.musicEnabled;
						if ( sound.musicEnabled ) {
							// In-game tracks 2, 3 and 4 repeat every three stages; for example
							// stage 7 gives (6 % 3) + 2 = 2.
							sound.play( ( stage - 1 ) % 3 + 2, true, true );
						} else {
							sound.stop();
						}
						refreshOptionLabels();
						break;

					case 1:
						sound.vibrationEnabled = !sound.vibrationEnabled;
						if ( sound.vibrationEnabled ) {
							sound.vibrate();
						}
						refreshOptionLabels();
						break;

					case 2:
						autoFire = !autoFire;
						refreshOptionLabels();
						break;

					case 3:
						setScreen( 5 );
						break;

					default:
						break;
					}
				}
			} else {
				setScreen( 5 );
			}
			drawMenu( g, true );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			return;
		}

		// Name entry stays on screen 20 itself instead of 40. The seven cells are spread over the
		// 141-pixel box starting at x 18, 20 pixels apart, so cell i's letter is centred at x 29 +
		// 20i.
		case 20: {
			// high score name entry
			drawDialog( g, false );
			drawSoftKey( g, -1 );
			drawSoftKey( g, 1 );
			g.setColor( 8978312 );
			for ( int i = 0; i < lastName.length(); i++ ) {
				g.drawSubstring( highScoreNames[ entryIndex ], i, 1, 1 + 141 / lastName.length() * i + 141 / lastName.length() / 2 + 18,
						screenHeight / 8 * 5, Graphics.TOP | Graphics.HCENTER );
			}
			if ( frameCounter % 8 < 4 ) {
				drawArrow( g, 141 / lastName.length() * cursorPos + 141 / lastName.length() / 2 + 18, screenHeight / 8 * 5 - 6, 3, 0, 1,
						16777215 );
				drawArrow( g, 141 / lastName.length() * cursorPos + 141 / lastName.length() / 2 + 18,
						screenHeight / 8 * 5 + smallFont.getHeight() + 3, 3, 0, -1, 16777215 );
			}
			// Up and down cycle through nameCharset with wraparound and write the new character
			// into the name at the cursor.
			if ( upHeld ) {
				if ( --charIndex < 0 ) {
					charIndex = nameCharset.length() - 1;
				}
				highScoreNames[ entryIndex ] = highScoreNames[ entryIndex ].substring( 0, cursorPos ) + nameCharset.substring( charIndex, charIndex + 1 )
						+ highScoreNames[ entryIndex ].substring( cursorPos + 1, highScoreNames[ entryIndex ].length() );
				clearKeys();
			}
			if ( downHeld ) {
				if ( ++charIndex == nameCharset.length() ) {
					charIndex = 0;
				}
				highScoreNames[ entryIndex ] = highScoreNames[ entryIndex ].substring( 0, cursorPos ) + nameCharset.substring( charIndex, charIndex + 1 )
						+ highScoreNames[ entryIndex ].substring( cursorPos + 1, highScoreNames[ entryIndex ].length() );
				clearKeys();
			}
			if ( leftHeld ) {
				if ( cursorPos > 0 ) {
					cursorPos--;
					charIndex = nameCharset.indexOf( highScoreNames[ entryIndex ].substring( cursorPos, cursorPos + 1 ) );
				}
				clearKeys();
			}
			// Right, fire and centre all move the cursor on; at the last cell they do nothing.
			// pollInput is called with false below, so fire cannot confirm the name.
			if ( rightHeld || firePressed || centreHeld ) {
				if ( cursorPos < lastName.length() - 1 ) {
					cursorPos++;
					charIndex = nameCharset.indexOf( highScoreNames[ entryIndex ].substring( cursorPos, cursorPos + 1 ) );
				}
				clearKeys();
			}
			switch ( pollInput( false ) ) {
			case -1:
				// The confirmed name becomes lastName, so it is offered again for the next entry.
				lastName = highScoreNames[ entryIndex ];
				setScreen( 21 );
				return;

			case 1:
				// Back erases the current cell to '_' and steps left.
				highScoreNames[ entryIndex ] = highScoreNames[ entryIndex ].substring( 0, cursorPos ) + "_"
						+ highScoreNames[ entryIndex ].substring( cursorPos + 1, highScoreNames[ entryIndex ].length() );
				if ( cursorPos > 0 ) {
					cursorPos--;
					charIndex = nameCharset.indexOf( highScoreNames[ entryIndex ].substring( cursorPos, cursorPos + 1 ) );
				}
				break;

			default:
				break;
			}
			return;
		}

		// Upload progress. Success returns to the main menu; failure or the timeout shows the
		// message of screen 15 and restarts menu music.
		case 22:
			if ( networkStatus == -1 ) {
				setScreen( 0 );
				return;
			}
			if ( networkStatus == 3 ) {
				clearKeys();
				setScreen( 15 );
				sound.play( 0, true, true );
				return;
			}
			// After 40 seconds with the request still running, the upload is treated as failed and
			// marked as a timeout.
			if ( networkStatus == 1 && System.currentTimeMillis() > networkStart + 40000L ) {
				networkStatus = 2;
				clearKeys();
				setScreen( 15 );
				sound.play( 0, true, true );
				return;
			}
			drawDialog( g, true );
			if ( networkStatus == 1 ) {
				// The bar fills one step per elapsed second out of 40.
				drawProgressBar( g, screenHeight - 7, (int) ( System.currentTimeMillis() - networkStart ) / 1000, 40000 / 1000 );
				return;
			}
			break;

		// Download progress. Success shows the downloaded lines as a paged dialog on screen 13;
		// failure or the timeout shows screen 14.
		case 23:
			if ( networkStatus == -1 ) {
				dialogTitle = texts[ 110 ];
				dialogLines = onlineScoreLines;
				setScreen( 13 );
				return;
			}
			if ( networkStatus == 3 ) {
				setScreen( 14 );
				return;
			}
			if ( networkStatus == 1 && System.currentTimeMillis() > networkStart + 40000L ) {
				networkStatus = 2;
				setScreen( 14 );
				return;
			}
			drawDialog( g, true );
			if ( networkStatus == 1 ) {
				drawProgressBar( g, screenHeight - 7, (int) ( System.currentTimeMillis() - networkStart ) / 1000, 40000 / 1000 );
				return;
			}
			break;

		case 40: {
			// Generic paged dialog. Input is read before drawing, but the dialog is still drawn
			// this frame before any jump takes effect on the next one.
			int choice = pollInput( false );
			drawDialog( g, true );
			if ( okTarget >= 0 ) {
				drawSoftKey( g, -1 );
				if ( choice == -1 ) {
					setScreen( okTarget );
				}
			}
			if ( backTarget >= 0 ) {
				drawSoftKey( g, 1 );
				if ( choice == 1 ) {
					setScreen( backTarget );
				}
			}
			// Up and down turn pages here instead of moving through a menu.
			scrollSelection( false );
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Enters a screen: clears keys, then prepares its content. Several ids are transient: they
	 * build dialog text and switch to 40, or act and chain into another setScreen (24, 25, 31, 34,
	 * 35), so screenState never stays on them.
	 */
	private void setScreen( int state ) {
		clearKeys();
		this.screenState = state;
		switch ( this.screenState ) {
		case 0:
			menuIndex = 0;
			// Returning to the main menu arms newGame, so the next stage started resets score,
			// lives and power.
			newGame = true;
			if ( titleImage == null ) {
				titleImage = loadImageResource( "/misc.dat", 0 );
				return;
			}
			break;

		case 1:
			menuIndex = 0;
			return;

		case 2:
			menuIndex = episode;
			return;

		case 3:
			menuIndex = 0;
			return;

		case 4:
			menuIndex = 0;
			return;

		case 5:
			menuIndex = 0;
			return;

		case 6:
			menuIndex = 0;
			return;

		case 10: {
			// Nine lines: four control lines picked by keyLayout, the extra-life line built with
			// 75000, and texts[67] to texts[70].
			String[] helpText = new String[ 9 ];
			dialogTitle = texts[ 22 ];
			// keyLayout << 2 selects texts 0 to 3, 4 to 7 or 8 to 11.
			System.arraycopy( texts, keyLayout << 2, helpText, 0, 4 );
			helpText[ 4 ] = texts[ 65 ] + 75000 + texts[ 66 ];
			System.arraycopy( texts, 67, helpText, 5, 4 );
			dialogLines = wrapText( helpText, smallFont, 141 );
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			return;
		}

		case 11: {
			dialogTitle = texts[ 21 ];
			String[] aboutText = new String[ 5 ];
			// texts[16] to texts[20]; loader step 7 has already added the version and licensee to
			// 16 and 19.
			System.arraycopy( texts, 16, aboutText, 0, 5 );
			dialogLines = wrapText( aboutText, smallFont, 141 );
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			return;
		}

		case 12:
			if ( titleImage == null ) {
				titleImage = loadImageResource( "/misc.dat", 0 );
			}
			dialogTitle = texts[ 50 ];
			dialogLines = new String[ highScoreNames.length ];
			for ( int i = 0; i < highScoreNames.length; i++ ) {
				dialogLines[ i ] = ( i + 1 ) + ". " + highScoreNames[ i ] + " - " + highScores[ i ];
				// Underscores in stored names show as spaces.
				dialogLines[ i ] = dialogLines[ i ].replace( '_', ' ' );
			}
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			rightSoftLabel = null;
			leftSoftLabel = null;
			return;

		case 13:
			// Shows the title and lines set just before by screen 23.
			clearKeys();
			sound.play( 0, true, true );
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			return;

		case 14:
			dialogTitle = texts[ 110 ];
			dialogLines = new String[ 3 ];
			dialogLines[ 0 ] = "";
			dialogLines[ 1 ] = texts[ 106 ];
			dialogLines[ 2 ] = texts[ 108 ];
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			return;

		case 15:
			dialogTitle = texts[ 49 ];
			dialogLines = new String[ 3 ];
			dialogLines[ 0 ] = "";
			dialogLines[ 1 ] = texts[ 47 ];
			dialogLines[ 2 ] = texts[ 45 ];
			dialogPage = 0;
			this.screenState = 40;
			okTarget = -1;
			backTarget = 0;
			return;

		case 20: {
			dialogTitle = texts[ 49 ];
			cursorPos = 0;
			// Starts on the first cell, with charIndex set to that cell's current character.
			charIndex = nameCharset.indexOf( highScoreNames[ entryIndex ].substring( cursorPos, cursorPos + 1 ) );
			String[] nameEntryText = { "", "" };
			// The prompt goes on the first or second line depending on how many lines the last
			// dialog draw fitted.
			if ( linesPerPage < 8 ) {
				nameEntryText[ 0 ] = texts[ 44 ];
			} else {
				nameEntryText[ 1 ] = texts[ 44 ];
			}
			dialogLines = wrapText( nameEntryText, smallFont, 141 );
			dialogPage = 0;
			rightSoftLabel = texts[ 51 ];
			leftSoftLabel = texts[ 52 ];
			return;
		}

		case 21: {
			dialogTitle = texts[ 49 ];
			String[] confirmNameText = { " ", texts[ 43 ] };
			dialogLines = wrapText( confirmNameText, smallFont, 141 );
			dialogPage = 0;
			this.screenState = 40;
			// Left soft key uploads (24); right soft key saves locally and shows the local table
			// (25).
			okTarget = 24;
			backTarget = 25;
			rightSoftLabel = texts[ 53 ];
			leftSoftLabel = texts[ 54 ];
			return;
		}

		case 22:
			dialogTitle = texts[ 49 ];
			dialogLines = new String[ 3 ];
			dialogLines[ 0 ] = "";
			dialogLines[ 1 ] = texts[ 48 ];
			dialogLines[ 2 ] = texts[ 46 ];
			dialogPage = 0;
			rightSoftLabel = null;
			leftSoftLabel = null;
			// Tells run() to submit the score. The thread is started last, after the status and
			// timer are set.
			fetchRequested = false;
			networkStatus = 1;
			networkStart = System.currentTimeMillis();
			networkThread = new Thread( this );
			networkThread.start();
			return;

		case 23:
			dialogTitle = texts[ 110 ];
			dialogLines = new String[ 3 ];
			dialogLines[ 0 ] = "";
			dialogLines[ 1 ] = texts[ 107 ];
			dialogLines[ 2 ] = texts[ 109 ];
			dialogPage = 0;
			fetchRequested = true;
			networkStatus = 1;
			networkStart = System.currentTimeMillis();
			networkThread = new Thread( this );
			networkThread.start();
			return;

		case 24:
			// The counter is raised and saved before the submission, and music stops while the
			// request runs.
			uploadCount++;
			saveGame();
			sound.stop();
			setScreen( 22 );
			return;

		case 25:
			saveGame();
			setScreen( 12 );
			sound.play( 0, true, true );
			return;

		case 30: {
			// Frees the stage data, shows the final score, and continues to 31 on the left soft
			// key.
			clearSpriteTables();
			dialogTitle = texts[ 31 ];
			String[] gameOverText = { " ", " ", texts[ 30 ], " ", Integer.toString( score ) };
			dialogLines = wrapText( gameOverText, smallFont, 141 );
			dialogPage = 0;
			sound.play( 6, true, true );
			this.screenState = 40;
			okTarget = 31;
			backTarget = -1;
			return;
		}

		case 31:
			// With online scores, naming is handled by the upload confirmation instead of the
			// local table.
			if ( scoreUrl != null ) {
				setScreen( 21 );
				return;
			}
			// A score above the lowest entry is inserted. For example, with 1000 to 100 and a
			// score of 450, the search stops at index 6 (400); entries 6 to 8 move down one place
			// and the old last entry drops off. A score equal to an entry goes below it.
			if ( score > highScores[ highScores.length - 1 ] ) {
				entryIndex = 0;
				while ( entryIndex < highScores.length && score <= highScores[ entryIndex ] ) {
					entryIndex++;
				}
				System.arraycopy( highScoreNames, entryIndex, highScoreNames, entryIndex + 1, highScores.length - entryIndex - 1 );
				System.arraycopy( highScores, entryIndex, highScores, entryIndex + 1, highScores.length - entryIndex - 1 );
				highScores[ entryIndex ] = score;
				highScoreNames[ entryIndex ] = lastName;
				setScreen( 20 );
				return;
			}
			setGameState( 0 );
			sound.play( 0, true, true );
			return;

		case 32:
			// Episode ending after the stage 13 boss. Its left soft key leads to 33.
			dialogTitle = texts[ 29 ];
			dialogLines = wrapText( new String[] { " ", texts[ 28 ] }, smallFont, 141 );
			dialogPage = 0;
			sound.play( 5, true, true );
			this.screenState = 40;
			okTarget = 33;
			backTarget = -1;
			return;

		case 33:
			dialogTitle = texts[ 27 ];
			// Reads the text for the episode just finished, before episode is advanced.
			dialogLines = wrapText( new String[] { " ", texts[ 23 + episode ] }, smallFont, 141 );
			dialogPage = 0;
			if ( episode < 3 ) {
				episode++;
			}
			if ( unlockedEpisodes < episode ) {
				unlockedEpisodes++;
				refreshOptionLabels();
			}
			// Stage 0 makes playState 4 start stage 1 of the new episode. Power is reset, and
			// progress is saved before continuing.
			stage = 0;
			powerLevel = 0;
			saveGame();
			this.screenState = 40;
			okTarget = 34;
			backTarget = -1;
			return;

		case 34:
			// setGameState(1) sets playState 0, which setPlayState(4) replaces at once, so the
			// next frame starts the stage.
			setGameState( 1 );
			setPlayState( 4 );
			return;

		case 35:
			// Leaves the intro: drops the stage picture, fades in, starts the stage music and
			// begins play.
			stageImage = null;
			stageIntro = false;
			fadeInRequested = true;
			sound.play( ( stage - 1 ) % 3 + 2, true, true );
			setGameState( 1 );
			setPlayState( 1 );
			break;

		default:
			break;
		}
	}

	/**
	 * Splits each input string into lines that fit the dialog, breaking at the last space where
	 * possible and mid-word otherwise; each input string starts a new line. Lines go into a fixed
	 * 30-slot buffer whose first null marks the end, so at most 30 lines come back.
	 */
	private static String[] wrapText( String[] lines, Font font, int width ) {
		String[] wrapped = new String[ 30 ];
		int lineIdx = 0;
		for ( int i = 0; i < lines.length; i++ ) {
			int lastSpace = 0;
			int lineStart = 0;
			for ( int j = 0; j < lines[ i ].length(); j++ ) {
				// Measures the text before the current character against 141 minus the width of
				// four spaces.
				if ( font.stringWidth( lines[ i ].substring( lineStart, j ) ) > 141 - font.stringWidth( "    " ) ) {
					if ( lastSpace > lineStart ) {
						// Breaking at a space drops that space from both lines.
						wrapped[ lineIdx ] = lines[ i ].substring( lineStart, lastSpace );
						lineStart = lastSpace + 1;
					} else {
						// With no space on this line, it breaks hard before the current character.
						wrapped[ lineIdx ] = lines[ i ].substring( lineStart, j );
						lineStart = j;
						lastSpace = j;
					}
					lineIdx++;
				} else if ( lines[ i ].charAt( j ) == ' ' ) {
					lastSpace = j;
				}
			}
			// The rest of each input is always emitted, even when empty, so " " and "" inputs
			// become blank lines.
			wrapped[ lineIdx ] = lines[ i ].substring( lineStart, lines[ i ].length() );
			lineIdx++;
		}
		for ( int i = 0; i < wrapped.length; i++ ) {
			if ( wrapped[ i ] == null ) {
				String[] result = new String[ i ];
				System.arraycopy( wrapped, 0, result, 0, i );
				return result;
			}
		}
		return null;
	}

	/**
	 * With menu set, it moves menuIndex over null entries. Otherwise it turns dialog pages, and
	 * the next page exists while (dialogPage + 1) * (linesPerPage - 1) < dialogLines.length. Keys
	 * are cleared after each move, so holding a key moves only once.
	 */
	private void scrollSelection( boolean menu ) {
		if ( upHeld ) {
			if ( menu ) {
				if ( menuIndex > 0 ) {
					do {
						menuIndex--;
					} while ( menuItems[ screenState ][ menuIndex ] == null );
				}
			} else if ( dialogPage > 0 ) {
				dialogPage--;
			}
			clearKeys();
		}
		if ( downHeld ) {
			if ( menu ) {
				if ( menuIndex < menuItems[ screenState ].length - 1 ) {
					do {
						menuIndex++;
					} while ( menuItems[ screenState ][ menuIndex ] == null );
				}
			} else if ( ( dialogPage + 1 ) * ( linesPerPage - 1 ) < dialogLines.length ) {
				dialogPage++;
			}
			clearKeys();
		}
	}

	/**
	 * The soft keys always count. Fire, centre and select count as selecting only in menus, which
	 * lets name entry use fire to move the cursor.
	 */
	private int pollInput( boolean menu ) {
		if ( softLeftPressed ) {
			clearKeys();
			return -1;
		}
		if ( softRightHeld ) {
			clearKeys();
			return 1;
		}
		if ( menu && ( centreHeld || firePressed || selectHeld ) ) {
			clearKeys();
			return -1;
		}
		return 0;
	}

	private void drawBackdrop( Graphics g ) {
		if ( backdropImage == null ) {
			g.setColor( 0 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			return;
		}
		g.drawImage( backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Shows three entries: the selected one large in white with a blue shadow, the next non-null
	 * entry below it and the previous one above it, small and grey, with blinking arrows. In game
	 * the block is centred in the play view and a scrolling line of texts[32] runs above.
	 */
	private void drawMenu( Graphics g, boolean inGame ) {
		int y;
		if ( inGame ) {
			y = viewHeight / 2;
		} else {
			y = screenHeight - largeFont.getHeight() * 7 / 2;
		}
		g.setFont( largeFont );
		g.setColor( 255 );
		g.drawString( menuItems[ screenState ][ menuIndex ], screenWidth / 2 + 1, y + 1, Graphics.TOP | Graphics.HCENTER );
		g.setColor( 16777215 );
		g.drawString( menuItems[ screenState ][ menuIndex ], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
		g.drawString( menuItems[ screenState ][ menuIndex ], screenWidth / 2 - 1, y, Graphics.TOP | Graphics.HCENTER );
		g.setFont( smallFont );
		int next;
		for ( next = menuIndex + 1; next < menuItems[ screenState ].length && menuItems[ screenState ][ next ] == null; next++ ) {
		}
		if ( next < menuItems[ screenState ].length ) {
			g.setColor( 170 );
			g.drawString( menuItems[ screenState ][ next ], screenWidth / 2 + 1, y + 1 + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER );
			g.setColor( 11184810 );
			g.drawString( menuItems[ screenState ][ next ], screenWidth / 2, y + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER );
			if ( frameCounter % 8 < 4 ) {
				drawArrow( g, screenWidth / 2, y + largeFont.getHeight() + ( smallFont.getHeight() << 1 ), largeFont.getHeight() / 4, 0, -2, 16777215 );
			}
		}
		int previous;
		// The search upward stops at index 0.
		for ( previous = menuIndex - 1; previous > 0 && menuItems[ screenState ][ previous ] == null; previous-- ) {
		}
		if ( previous >= 0 ) {
			g.setColor( 170 );
			g.drawString( menuItems[ screenState ][ previous ], screenWidth / 2 + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER );
			g.setColor( 11184810 );
			g.drawString( menuItems[ screenState ][ previous ], screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER );
			if ( frameCounter % 8 < 4 ) {
				drawArrow( g, screenWidth / 2, y - ( smallFont.getHeight() << 1 ), largeFont.getHeight() / 4, 0, 2, 16777215 );
			}
		}
		if ( inGame ) {
			// scrolling ticker text
			g.setFont( largeFont );
			g.setColor( 255 );
			g.drawString( texts[ 32 ], tickerX + 1, largeFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT );
			g.setColor( 16777215 );
			g.drawString( texts[ 32 ], tickerX, largeFont.getHeight(), Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 32 ], tickerX - 1, largeFont.getHeight(), Graphics.TOP | Graphics.LEFT );
			// The ticker wraps back to the right edge once it has moved fully off the left.
			if ( tickerX == -largeFont.stringWidth( texts[ 32 ] ) ) {
				tickerX = screenWidth;
			} else {
				tickerX--;
			}
		}
	}

	/**
	 * Draws the backdrop, a box 141 wide at x 18, the title on row 0, and a page of linesPerPage -
	 * 1 lines below it. It returns false without drawing the title or arrows when the page is past
	 * the end of the text. For example, a height of 140 with a 16-pixel font gives 140 / 16 - 1 =
	 * 7, so six lines per page.
	 */
	private boolean drawDialog( Graphics g, boolean cursor ) {
		int indent = 0;
		int height;
		int top;
		if ( stageIntro ) {
			height = 92;
			top = 20;
		} else {
			height = 140;
			top = 30;
			indent = 1;
		}
		linesPerPage = height / smallFont.getHeight() - 1;
		if ( stageIntro ) {
			linesPerPage++;
		}
		drawBackdrop( g );
		g.setColor( 13056 );
		g.fillRect( 18, top, 141, height );
		g.setColor( 16777215 );
		g.drawRect( 18, top, 141, height );
		if ( dialogLines != null ) {
			if ( dialogPage * ( linesPerPage - 1 ) >= dialogLines.length ) {
				return false;
			}
			g.setFont( smallFont );
			g.setColor( 8978312 );
			for ( int line = 1; line < linesPerPage; line++ ) {
				int index = line - 1 + dialogPage * ( linesPerPage - 1 );
				if ( index < dialogLines.length ) {
					g.drawString( dialogLines[ index ], screenWidth / 2, top + ( line + indent ) * smallFont.getHeight(),
							Graphics.TOP | Graphics.HCENTER );
					// When cursor is set, a blinking block follows the last line of the text or of
					// the page.
					if ( ( index == dialogLines.length - 1 || line == linesPerPage - 1 ) && frameCounter % 8 < 4 && cursor ) {
						int textWidth = smallFont.stringWidth( dialogLines[ index ] );
						g.fillRect( ( screenWidth - textWidth ) / 2 + textWidth + smallFont.stringWidth( " " ) / 2,
								top + ( line + indent ) * smallFont.getHeight(), smallFont.stringWidth( " " ) / 2, smallFont.getHeight() );
					}
				}
			}
		}
		// Intro layout: a rounded box at the lower right with the stage title, and the stage
		// picture at the left edge.
		if ( stageIntro ) {
			g.setColor( 16777215 );
			g.fillRoundRect( 77, 147, 90, 38, smallFont.getHeight(), smallFont.getHeight() );
			g.setColor( 51 );
			g.fillRoundRect( 79, 149, 86, 34, smallFont.getHeight(), smallFont.getHeight() );
			g.setFont( largeFont );
			g.setColor( 8947967 );
			g.drawString( dialogTitle, 122, 166 - largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
			g.drawString( dialogTitle, 121, 166 - largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
			if ( stageImage != null ) {
				g.drawImage( stageImage, 0, 166, Graphics.VCENTER | Graphics.LEFT );
			}
		} else {
			g.drawString( dialogTitle, screenWidth / 2, top + smallFont.getHeight() - 1, Graphics.TOP | Graphics.HCENTER );
			g.drawString( dialogTitle, screenWidth / 2 - 1, top + smallFont.getHeight() - 1, Graphics.TOP | Graphics.HCENTER );
		}
		// Arrows above and below the box show that pages exist before and after.
		if ( frameCounter % 8 < 4 && cursor ) {
			if ( dialogPage > 0 ) {
				drawArrow( g, screenWidth / 2, top - largeFont.getHeight() / 2, largeFont.getHeight() / 4, 0, 2, 16777215 );
			}
			if ( ( dialogPage + 1 ) * ( linesPerPage - 1 ) < dialogLines.length ) {
				drawArrow( g, screenWidth / 2, top + height + largeFont.getHeight() / 2, largeFont.getHeight() / 4, 0, -2, 16777215 );
			}
		}
		return true;
	}

	/**
	 * -1 is the left key with a solid white arrow; 1 is the right key with a white outline and
	 * black fill. The arrows show for the first half of each 16-frame cycle.
	 */
	private void drawSoftKey( Graphics g, int side ) {
		int outline = 0;
		int fill = 0;
		switch ( side ) {
		case -1:
			outline = 16777215;
			fill = 16777215;
			break;

		case 1:
			outline = 16777215;
			fill = 0;
			break;

		default:
			break;
		}
		int arrowX;
		int align;
		int textX;
		if ( side == -1 ) {
			arrowX = screenWidth / 16;
			align = Graphics.LEFT;
			textX = 1;
		} else {
			arrowX = screenWidth - screenWidth / 16;
			align = Graphics.RIGHT;
			textX = screenWidth - 1;
		}
		if ( frameCounter < 8 ) {
			drawArrow( g, arrowX, screenHeight - 2 + 1, screenHeight / 32 + 2, 0, -1, outline );
			drawArrow( g, arrowX, screenHeight - 2, screenHeight / 32, 0, -1, fill );
		}
		String label = rightSoftLabel;
		if ( side == -1 ) {
			label = leftSoftLabel;
		}
		if ( label != null ) {
			g.setColor( outline );
			g.drawString( label, textX, screenHeight - 2 + 1 - ( screenHeight / 32 + 2 ), Graphics.BOTTOM | align );
		}
	}

	private static void drawArrow( Graphics g, int x, int y, int size, int unused, int direction, int color ) {
		g.setColor( color );
		for ( int i = 0; i < size; i++ ) {
			g.drawLine( x - direction * i, y + direction * i, x + direction * i, y + direction * i );
		}
	}

	/**
	 * The bar spans three quarters of the width, split into total equal steps. With 12 steps, step
	 * is 132 / 12 = 11 and xStart is (176 - 132) / 2 = 22.
	 */
	private void drawProgressBar( Graphics g, int y, int value, int total ) {
		int step = screenWidth / 4 * 3 / total;
		int xStart = ( screenWidth - step * total ) / 2;
		g.setColor( 8947967 );
		g.fillRect( xStart, y + 1, step * value, 3 );
		g.setColor( 13421823 );
		g.fillRect( xStart, y + 2, step * value, 1 );
		g.setColor( 8947848 );
		g.drawRect( xStart, y, step * total, 4 );
	}

	/**
	 * Draws the cell-grid transition over the frame. A fade-in starts at fadeSteps and counts down
	 * by 2; a fade-out counts up by 2 from 0. The grey level is fadeStep * 4, capped at 255.
	 */
	private void fadeScreen( Graphics g ) {
		if ( fadeInRequested ) {
			fadeInRequested = false;
			fadingIn = true;
			fadeStep = fadeSteps;
		} else if ( fadeOutRequested ) {
			fadeOutRequested = false;
			fadingOut = true;
			fadeStep = 0;
		}
		if ( fadingIn || fadingOut ) {
			int shade = fadeStep << 2;
			if ( shade > 255 ) {
				shade = 255;
			}
			g.setColor( shade, shade, shade );
			for ( int i = 0; i < fadeGrid * fadeGrid; i++ ) {
				// Shift binds below minus, so the size is (fadeStep - i) * 2, clamped to 0 to
				// fadeCellMax, and the cells start in fadeOrder order. At step 40, cell 10 is
				// capped at 27, cell 30 is 20 and cell 45 is 0.
				int size = fadeStep - i << 1;
				if ( size < 0 ) {
					size = 0;
				} else if ( size > fadeCellMax ) {
					size = fadeCellMax;
				}
				// Cell position from its grid column and row, pushed by the per-cell remainder so
				// the rows reach the screen edge.
				int x = fadeOrder[ i ] % fadeGrid * fadeCellWidth;
				int y = fadeOrder[ i ] / fadeGrid * fadeCellHeight;
				int px = x + fadeRemainderX * ( fadeOrder[ i ] % fadeGrid ) / 1000;
				int py = y + fadeRemainderY * ( fadeOrder[ i ] / fadeGrid ) / 1000;
				if ( size != 0 ) {
					g.fillRect( px, py, size + fadePadX, size + fadePadY );
				}
			}
			// fadeDone set on one frame is cleared here on the next. In between,
			// updateStageProgress, which runs earlier in the frame, sees it and acts once.
			if ( fadeDone ) {
				fadeDone = false;
				fadingOut = false;
			}
			if ( fadingIn ) {
				fadeStep -= 2;
				if ( fadeStep < 0 ) {
					fadingIn = false;
				}
			} else {
				// The screen flashes white on the frame just before the fade-out completes.
				if ( fadeStep + 2 > fadeSteps ) {
					flashScreen = true;
				}
				if ( fadeStep > fadeSteps ) {
					fadeDone = true;
				}
				fadeStep += 2;
			}
		}
		if ( flashScreen ) {
			g.setColor( 16777215 );
			g.fillRect( 0, 0, screenWidth, viewHeight );
			flashScreen = false;
		}
	}

	/**
	 * Entering 1 clears keys and redraws the HUD; 2 resets the ticker and opens the pause menu. 4
	 * frees stage data, and after stage 13 it goes to the episode ending with gameState 2;
	 * otherwise it unlocks and saves the next stage when needed, and paintFrame then starts that
	 * stage.
	 */
	private void setPlayState( int state ) {
		this.playState = state;
		switch ( this.playState ) {
		case 0:
			return;

		case 1:
			clearKeys();
			hudDirty = true;
			return;

		case 2:
			tickerX = screenWidth;
			setScreen( 5 );
			return;

		case 4:
			clearSpriteTables();
			if ( stage == 13 ) {
				setScreen( 32 );
				setGameState( 2 );
				return;
			}
			if ( stage + 1 > stagesUnlocked[ episode ] ) {
				stagesUnlocked[ episode ]++;
				refreshOptionLabels();
				saveGame();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Frees per-stage images, deferred data, the map, the spawn list and the renderer. The 24 base
	 * images are kept.
	 */
	private void clearSpriteTables() {
		for ( int i = baseSpriteCount; i < spriteImages.length; i++ ) {
			spriteImages[ i ] = null;
			deferredImageData[ i ] = null;
		}
		tileMap = null;
		spawnTypes = null;
		spawnColumns = null;
		spawnRows = null;
		background = null;
		clearKeys();
	}

	/**
	 * Turns input flags into ship velocity, moves the drone from delayed input and fires weapons.
	 * In exit phase 1 it replaces the keys to steer toward x = screenWidth / 4 at mid-world
	 * height; in phase 2 it holds right only.
	 */
	private void handlePlayerControls() {
		switch ( stageEndPhase ) {
		case 1:
			// fly the ship to its exit position
			upHeld = false;
			downHeld = false;
			leftHeld = false;
			rightHeld = false;
			respawnY = ( worldHeight / 2 ) * 1000;
			// The target is compared in thousandths, so shipSpeed (4) here is a tolerance of 4
			// thousandths of a pixel.
			if ( spriteX[ 0 ] > ( screenWidth / 4 ) * 1000 + shipSpeed ) {
				leftHeld = true;
			} else if ( spriteX[ 0 ] < ( screenWidth / 4 ) * 1000 - shipSpeed ) {
				rightHeld = true;
			}
			if ( spriteY[ 0 ] > ( worldHeight / 2 ) * 1000 + shipSpeed ) {
				upHeld = true;
				break;
			}
			if ( spriteY[ 0 ] < ( worldHeight / 2 ) * 1000 - shipSpeed ) {
				downHeld = true;
			}
			break;

		case 2:
			upHeld = false;
			downHeld = false;
			leftHeld = false;
			rightHeld = true;
			break;

		default:
			break;
		}
		// Parsed as (no soft key) or fadingOut. A soft key press pauses the game unless a fade-out
		// is running.
		if ( !softLeftPressed && !softRightHeld || fadingOut ) {
			// Controls work only while the ship is alive and scrolling has started.
			if ( spriteHealth[ 0 ] > 0 && mapColumn > 0 ) {
				spriteFrame[ 0 ] = 0;
				spriteVX[ 0 ] = 0;
				spriteVY[ 0 ] = 0;
				// The bounds come from frame 0 of the ship's animation; the frame was reset just
				// above.
				int halfW = spriteImages[ animations[ typeAnimation[ 112 ] ][ spriteFrame[ 0 ] ] ].getWidth() / 2;
				int halfH = spriteImages[ animations[ typeAnimation[ 112 ] ][ spriteFrame[ 0 ] ] ].getHeight() / 2;
				if ( upHeld && spriteY[ 0 ] / 1000 - halfH > 0 ) {
					// Frame 1 shows while moving up and frame 2 while moving down.
					spriteFrame[ 0 ] = 1;
					spriteVY[ 0 ] = (short) -( shipSpeed * 1000 );
				}
				if ( downHeld && spriteY[ 0 ] / 1000 + halfH < worldHeight ) {
					spriteFrame[ 0 ] = 2;
					spriteVY[ 0 ] = (short) ( shipSpeed * 1000 );
				}
				if ( leftHeld && spriteX[ 0 ] / 1000 - halfW > 0 ) {
					spriteVX[ 0 ] = (short) -( shipSpeed * 1000 );
				}
				// In phase 2 the ship may pass the right edge.
				if ( rightHeld && ( spriteX[ 0 ] / 1000 + halfW < screenWidth || stageEndPhase == 2 ) ) {
					spriteVX[ 0 ] = (short) ( shipSpeed * 1000 );
				}
				if ( droneIndex > 0 ) {
					// the drone replays the player's input a few frames late
					spriteVY[ droneIndex ] = 0;
					spriteVX[ droneIndex ] = 0;
					// The ring index only advances after a frame that had input, so the drone
					// waits when the ship stops and then replays the same path.
					if ( inputTrail[ trailIndex ][ 0 ] || inputTrail[ trailIndex ][ 1 ] || inputTrail[ trailIndex ][ 2 ] || inputTrail[ trailIndex ][ 3 ] ) {
						trailIndex = ( trailIndex == inputTrail.length - 1 ) ? 0 : trailIndex + 1;
					}
					inputTrail[ trailIndex ][ 0 ] = upHeld;
					inputTrail[ trailIndex ][ 1 ] = downHeld;
					inputTrail[ trailIndex ][ 2 ] = leftHeld;
					inputTrail[ trailIndex ][ 3 ] = rightHeld;
					if ( upHeld || downHeld || leftHeld || rightHeld ) {
						// The oldest entry is the one after trailIndex, so the drone follows
						// trailLength - 1 input frames behind.
						int oldest = trailIndex + 1 == trailLength ? 0 : trailIndex + 1;
						if ( inputTrail[ oldest ][ 0 ] && spriteY[ droneIndex ] / 1000 - halfH > 0 ) {
							spriteVY[ droneIndex ] = (short) -( shipSpeed * 1000 );
						}
						if ( inputTrail[ oldest ][ 1 ] && spriteY[ droneIndex ] / 1000 + halfH < worldHeight ) {
							spriteVY[ droneIndex ] = (short) ( shipSpeed * 1000 );
						}
						if ( inputTrail[ oldest ][ 2 ] && spriteX[ droneIndex ] / 1000 - halfW > 0 ) {
							spriteVX[ droneIndex ] = (short) -( shipSpeed * 1000 );
						}
						if ( inputTrail[ oldest ][ 3 ] && ( spriteX[ droneIndex ] / 1000 + halfW < screenWidth || stageEndPhase == 2 ) ) {
							spriteVX[ droneIndex ] = (short) ( shipSpeed * 1000 );
						}
					}
				}
				// Cooldowns count down every frame, even while not firing.
				for ( int i = 0; i < 6; i++ ) {
					weaponCooldown[ i ]--;
				}
				if ( autoFire || firePressed ) {
					// No firing during the exit run or while the boss dies.
					if ( stageEndPhase == 0 && bossDeathTimer == 0 ) {
						for ( int i = 0; i < 6; i++ ) {
							if ( weaponLevels[ powerLevel ][ i ] == 1 && weaponCooldown[ i ] < 0 ) {
								switch ( weaponKind[ i ] ) {
								case 0:
									switch ( i ) {
									case 0:
										spawnSprite( spriteX[ 0 ], spriteY[ 0 ], weaponShot[ i ] );
										break;

									case 1:
										// Slots 1 and 5 fire from droneIndex, which is the ship's
										// slot 0 when there is no drone.
										spawnSprite( spriteX[ droneIndex ], spriteY[ droneIndex ], weaponShot[ i ] );
										break;

									case 2:
										spawnSprite( spriteX[ 0 ], spriteY[ 0 ], weaponShot[ i ] );
										// Firing slot 2 copies its negative cooldown into slot 3
										// before slot 2 is reloaded, so slot 3, checked next,
										// fires on the same frame.
										weaponCooldown[ 3 ] = weaponCooldown[ 2 ];
										break;

									case 3:
										spawnSprite( spriteX[ 0 ], spriteY[ 0 ], weaponShot[ i ] );
										break;

									default:
										break;
									}
									break;

								case 1:
									switch ( i ) {
									case 4:
										spawnBeam( spriteX[ 0 ] / 1000, spriteY[ 0 ] / 1000, weaponShot[ i ] );
										break;

									case 5:
										spawnBeam( spriteX[ droneIndex ] / 1000, spriteY[ droneIndex ] / 1000, weaponShot[ i ] );
										break;

									default:
										break;
									}
									break;

								default:
									break;
								}
								weaponCooldown[ i ] = weaponReload[ i ];
							}
						}
					}
				}
			}
		} else {
			onPause();
		}
		// Phase 1 halves the velocity so the ship eases into place at 2 pixels per frame. Phase 2
		// triples it to 12 pixels per frame to the right.
		switch ( stageEndPhase ) {
		case 0:
			return;

		case 1:
			spriteVX[ 0 ] /= 2;
			spriteVY[ 0 ] /= 2;
			return;

		case 2:
			spriteVX[ 0 ] *= 3;
			break;

		default:
			break;
		}
	}

	/**
	 * removeSprite(0) frees slot 0 first, so spawnSprite, which takes the lowest free slot, puts
	 * the ship back in slot 0. For a new game, lives come from the Lives app property when it is
	 * set, and default to 2.
	 */
	private void spawnPlayer() {
		removeSprite( 0 );
		spawnSprite( ( screenWidth / 4 ) * 1000, respawnY, 112 );
		invulnerableTimer = invulnerableFrames;
		deathTimer = 0;
		if ( newGame ) {
			lives = 2;
			String livesProperty = app.getAppProperty( "Lives" );
			if ( livesProperty != null ) {
				lives = Integer.parseInt( livesProperty );
			}
			score = 0;
			nextLifeScore = 75000;
		}
	}

	/**
	 * Prepares the intro dialog and resets the stage loader; the real loading happens in the
	 * playState 0 steps. The title is texts[84] followed by the stage number, and the intro text
	 * is texts[70 + stage].
	 */
	private void startStage( int stageNumber ) {
		sound.stop();
		this.stage = stageNumber;
		stageLoadStep = 0;
		loadStep = 0;
		stageImage = loadImageResource( "/misc.dat", 1 + stageImageIndex[ this.stage - 1 ] );
		stageIntro = true;
		dialogTitle = texts[ 84 ] + this.stage;
		String[] introText = new String[ 1 ];
		introText[ 0 ] = texts[ 71 + this.stage - 1 ];
		dialogLines = wrapText( introText, smallFont, 141 );
		dialogPage = 0;
	}

	private void loadStageData() {
		// 5.dat holds seven columns of per-stage values, each stageCount long, read at column *
		// stageCount + stage - 1. With 13 stages, the scroll speed of stage 2 is at 13 * 5 + 1 =
		// 66.
		short[] stageData = readShortResource( "5.dat" );
		int stageCount = stageData.length / 7;
		scrollMode = stageData[ stageCount * 0 + stage - 1 ];
		backgroundType = stageData[ stageCount * 1 + stage - 1 ];
		layerBaseSpeeds[ 0 ] = stageData[ stageCount * 2 + stage - 1 ];
		tileSet = stageData[ stageCount * 3 + stage - 1 ];
		collisionSet = stageData[ stageCount * 4 + stage - 1 ];
		scrollSpeed = stageData[ stageCount * 5 + stage - 1 ];
		tileMapNumber = stageData[ stageCount * 6 + stage - 1 ];
		// 6.dat holds 64-byte collision rows. A negative collisionSet leaves every tile free.
		byte[] tileData = readByteResource( "6.dat" );
		tileCollision = new byte[ 64 ];
		for ( int i = 0; i < tileCollision.length; i++ ) {
			if ( collisionSet < 0 ) {
				tileCollision[ i ] = 0;
			} else {
				tileCollision[ i ] = tileData[ collisionSet * tileCollision.length + i ];
			}
		}
		layerSpeeds[ 0 ] = layerBaseSpeeds[ 0 ];
		layerOffsets[ 0 ] = 0;
		mapColumn = 0;
		columnCounter = 0;
		scrollPixel = 0;
		accelerationCounter = 0;
		stageEndPhase = 0;
		// Non-zero map cells are spawn points. Two passes first count them and then fill the list,
		// walking column by column so the list matches the order in which spawnMapSprites reaches
		// them.
		byte[][] mapData = loadStageMap( stage - 1 );
		spawnIndex = 0;
		for ( int x = 0; x < mapColumns; x++ ) {
			for ( int y = 0; y < mapRows; y++ ) {
				if ( mapData[ x ][ y ] > 0 ) {
					spawnIndex++;
				}
			}
		}
		spawnColumns = new byte[ spawnIndex ];
		spawnRows = new byte[ spawnIndex ];
		spawnTypes = new byte[ spawnIndex ];
		spawnIndex = 0;
		for ( int x = 0; x < mapColumns; x++ ) {
			for ( int y = 0; y < mapRows; y++ ) {
				if ( mapData[ x ][ y ] > 0 ) {
					// The column is stored minus 128 so values 0 to 255 fit a signed byte; readers
					// add 128 back.
					spawnColumns[ spawnIndex ] = (byte) ( x - 128 );
					spawnRows[ spawnIndex ] = (byte) y;
					spawnTypes[ spawnIndex ] = mapData[ x ][ y ];
					spawnIndex++;
				}
			}
		}
		spawnIndex = 0;
	}

	/**
	 * m.dat entries are stored row by row with mapRows rows; they are turned into [column][row]. A
	 * 2200-byte entry gives 200 columns.
	 */
	public final byte[][] loadStageMap( int index ) {
		openResource( "m.dat", false );
		seekResource( index );
		byte[] data = readResource( resourceSizes[ index ], false );
		closeResource();
		mapColumns = data.length / mapRows;
		int pos = 0;
		byte[][] mapData = new byte[ mapColumns ][ mapRows ];
		for ( int y = 0; y < mapRows; y++ ) {
			for ( int x = 0; x < mapColumns; x++ ) {
				mapData[ x ][ y ] = data[ pos ];
				pos++;
			}
		}
		return mapData;
	}

	private void scrollLayers() {
		// scrollMode from 5.dat: -1 moves no layers; 0 moves layer 0 and snaps it back to 0 after
		// a full width, frozen once a boss appears; 1 moves all ten layers and keeps the
		// remainder. With a width of 100 and an offset of -100500, mode 1 wraps to -500.
		switch ( scrollMode ) {
		case -1:
			return;

		case 0:
			if ( bossStartHealth == -1 ) {
				layerOffsets[ 0 ] -= layerSpeeds[ 0 ];
				if ( layerOffsets[ 0 ] <= -( layerWidths[ 0 ] * 1000 ) ) {
					layerOffsets[ 0 ] = 0;
					return;
				}
			}
			break;

		case 1:
			for ( int i = 0; i < 10; i++ ) {
				layerOffsets[ i ] -= layerSpeeds[ i ];
				if ( layerOffsets[ i ] <= -( layerWidths[ i ] * 1000 ) ) {
					layerOffsets[ i ] = ( layerOffsets[ i ] + layerWidths[ i ] * 1000 ) % ( layerWidths[ i ] * 1000 );
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Scrolls only until a boss appears, carrying scrollPixel into whole columns. With speed 3 and
	 * scrollPixel 15, the next frame gives 18, which is one column on with scrollPixel 2.
	 */
	private void advanceMap() {
		if ( bossStartHealth == -1 ) {
			scrollPixel += scrollSpeed;
			if ( scrollPixel >= 16 ) {
				int columns = scrollPixel / 16;
				mapColumn += columns;
				scrollPixel -= columns * 16;
				columnCounter += columns;
				if ( columnCounter >= visibleColumns ) {
					columnCounter -= visibleColumns;
				}
				// During the exit run, speed rises by one per column crossed up to 16, and then
				// phase 2 begins. Layer speeds gain their full base when layer 0's base is 500,
				// and a third of it otherwise.
				if ( stageEndPhase == 1 ) {
					accelerationCounter += 2;
					if ( accelerationCounter > accelerationDelay ) {
						if ( scrollSpeed < 16 ) {
							scrollSpeed++;
							for ( int i = 0; i < 10; i++ ) {
								if ( layerBaseSpeeds[ 0 ] == 500 ) {
									layerSpeeds[ i ] += layerBaseSpeeds[ i ];
								} else {
									layerSpeeds[ i ] += layerBaseSpeeds[ i ] / 3;
								}
							}
							accelerationCounter = 0;
						} else {
							stageEndPhase = 2;
						}
					}
				}
				// Within 13 columns of the map end, phase 0 turns into phase 1 with lasting
				// invulnerability, and the view steps back mapRewind columns so it keeps looping
				// over the final stretch.
				if ( mapColumn >= mapColumns - ( screenWidth / 16 + 2 ) ) {
					if ( stageEndPhase < 1 ) {
						invulnerableTimer = -1;
						stageEndPhase++;
					}
					mapColumn -= mapRewind;
				}
			}
		}
	}

	private void spawnMapSprites() {
		int rows = this.mapRows;
		// The first frame spawns everything in the first viewWidth / tileWidth + 2 columns at
		// their tile positions, then sets scrollPixel to 1, which both marks this as done and
		// starts advanceMap.
		if ( mapColumn == 0 && scrollPixel == 0 ) {
			for ( int col = 0; col < viewWidth / background.tileWidth + 2; col++ ) {
				for ( int row = scrollPixel / scrollSpeed * rows; row < scrollPixel / scrollSpeed * rows + rows; row++ ) {
					// Only the next entry in the list can match; the list and this scan both run
					// column by column and row by row, so entries are used in sequence.
					if ( spawnIndex < spawnTypes.length && spawnColumns[ spawnIndex ] + 128 == col && spawnRows[ spawnIndex ] == row ) {
						spawnSprite( ( col * background.tileWidth + 0 * background.tileWidth + 1 ) * 1000,
								( spawnRows[ spawnIndex ] * background.tileHeight ) * 1000, spawnTypes[ spawnIndex ] );
						spawnIndex++;
					}
				}
			}
			scrollPixel++;
		}
		// A new column spawns on the frame advanceMap crosses into it, which leaves scrollPixel
		// below scrollSpeed. Spawn x is one tile past the view edge less scrollPixel, e.g. (176 +
		// 16 + 1) * 1000 with 16-pixel tiles and scrollPixel 0.
		if ( scrollPixel < scrollSpeed ) {
			for ( int row = scrollPixel / scrollSpeed * rows; row < scrollPixel / scrollSpeed * rows + rows; row++ ) {
				if ( spawnIndex < spawnTypes.length && spawnColumns[ spawnIndex ] + 128 == mapColumn + viewWidth / background.tileWidth
						&& spawnRows[ spawnIndex ] == row ) {
					spawnSprite( ( viewWidth + background.tileWidth - scrollPixel + 0 * background.tileWidth + 1 ) * 1000,
							( spawnRows[ spawnIndex ] * background.tileHeight ) * 1000, spawnTypes[ spawnIndex ] );
					spawnIndex++;
				}
			}
		}
	}

	/**
	 * With a collision set, it tests the four corners of each ship hitbox against tiles. Contact
	 * makes sparks, and unless the ship is invulnerable it costs one health, makes an explosion
	 * and spawns powerLevel / 2 sprites of type 13.
	 */
	private void checkTerrainCollisions() {
		if ( collisionSet > -1 ) {
			if ( spriteX[ 0 ] / 1000 < screenWidth && spriteHealth[ 0 ] > 0 ) {
				boolean collided = false;
				for ( int box = 0; box < 2; box++ ) {
					if ( tileBlocked( spriteX[ 0 ] + playerHitboxes[ box ][ 0 ] * 1000, spriteY[ 0 ] + playerHitboxes[ box ][ 1 ] * 1000, false ) == 1
							|| tileBlocked( spriteX[ 0 ] + playerHitboxes[ box ][ 2 ] * 1000, spriteY[ 0 ] + playerHitboxes[ box ][ 1 ] * 1000, false ) == 1
							|| tileBlocked( spriteX[ 0 ] + playerHitboxes[ box ][ 0 ] * 1000, spriteY[ 0 ] + playerHitboxes[ box ][ 3 ] * 1000, false ) == 1
							|| tileBlocked( spriteX[ 0 ] + playerHitboxes[ box ][ 2 ] * 1000, spriteY[ 0 ] + playerHitboxes[ box ][ 3 ] * 1000, false ) == 1 ) {
						spawnSparks( spriteX[ 0 ], spriteY[ 0 ], 3 );
						collided = true;
					}
				}
				if ( collided && invulnerableTimer == 0 ) {
					spriteHealth[ 0 ]--;
					sound.vibrate();
					spawnSparks( spriteX[ 0 ], spriteY[ 0 ], 8 );
					spawnSprite( spriteX[ 0 ], spriteY[ 0 ], 108 );
					for ( int i = 0; i < powerLevel / 2; i++ ) {
						spawnSprite( spriteX[ 0 ], spriteY[ 0 ], 13 );
					}
					hudDirty = true;
				}
			}
			// Sprites of categories 1 and 3 that touch terrain are removed, with an impact effect
			// for types 3 to 6 and 10.
			for ( int i = 1; i < 40; i++ ) {
				if ( spriteType[ i ] != 0 && ( typeCategory[ spriteType[ i ] ] == 1 || typeCategory[ spriteType[ i ] ] == 3 )
						&& tileBlocked( spriteX[ i ], spriteY[ i ], false ) == 1 ) {
					switch ( spriteType[ i ] ) {
					case 3:
					case 4:
						spawnSprite( spriteX[ i ], spriteY[ i ], 106 );
						break;

					case 5:
					case 6:
						spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
						break;

					case 10:
						spawnSprite( spriteX[ i ], spriteY[ i ], 107 );
						break;

					default:
						break;
					}
					removeSprite( i );
				}
			}
		}
	}

	/**
	 * Turns a world position in thousandths into a map cell and returns 1 when that cell's
	 * collision type covers the point. Types 1 and 6 to 11 are solid, 2 to 5 fill one quarter of
	 * the cell, and 12 to 15 fill three quarters on one side. Outside the map rows, or with type
	 * 0, the result is 0. For 16-pixel tiles, scrollPixel 5, mapColumn 20 and x 100000: localX is
	 * 105, col 6, map column 25 and cellX 9.
	 */
	private int tileBlocked( int x, int y, boolean unused ) {
		int localX = x / 1000 + scrollPixel;
		int localY = y / 1000;
		int col = localX / background.tileWidth;
		int row = localY / background.tileHeight;
		if ( row >= 0 && row < mapRows && col >= 0 && mapColumn + col - 1 < mapColumns ) {
			byte type = tileCollision[ tileMap[ mapColumn + col - 1 ][ row ] ];
			int cellX = localX % background.tileWidth;
			int cellY = localY % background.tileHeight;
			switch ( type ) {
			case 0:
				return 0;

			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				return 1;

			case 2:
				if ( cellX < background.tileWidth / 2 && cellY < background.tileHeight / 2 ) {
					return 1;
				}
				break;

			case 3:
				if ( cellX >= background.tileWidth / 2 && cellY < background.tileHeight / 2 ) {
					return 1;
				}
				break;

			case 4:
				if ( cellX < background.tileWidth / 2 && cellY >= background.tileHeight / 2 ) {
					return 1;
				}
				break;

			case 5:
				if ( cellX >= background.tileWidth / 2 && cellY >= background.tileHeight / 2 ) {
					return 1;
				}
				break;

			case 12:
				if ( cellX < background.tileWidth / 4 * 3 ) {
					return 1;
				}
				break;

			case 13:
				if ( cellX >= background.tileWidth / 4 ) {
					return 1;
				}
				break;

			case 14:
				if ( cellY < background.tileHeight / 4 * 3 ) {
					return 1;
				}
				break;

			case 15:
				if ( cellY >= background.tileHeight / 4 ) {
					return 1;
				}
				break;

			default:
				break;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Without layers or tiles it draws the starfield. Each star is drawn as dashes scrollSpeed * 3
	 * pixels long, with a dash every 3 units up to starSpeed / 2. Star 10 (speed 11) uses colour
	 * row 5 and draws dashes 0 and 3. The y shift of cameraY / 2 gives parallax.
	 */
	private void paintBackground( Graphics g ) {
		if ( scrollMode == -1 && tileSet == -1 ) {
			// starfield
			g.setColor( 0 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			for ( int i = 0; i < 11; i++ ) {
				for ( int n = 0; n < starSpeed[ i ] / 2 + 1; n += 3 ) {
					g.setColor( starColors[ starColorIndices[ starSpeed[ i ] / 2 ][ n ] ] );
					g.drawLine( starX[ i ] + n * scrollSpeed, starY[ i ] - cameraY / 2, starX[ i ] + n * scrollSpeed + ( scrollSpeed * 3 - 1 ),
							starY[ i ] - cameraY / 2 );
				}
			}
			return;
		}
		background.paint( g );
	}

	/**
	 * Marks the images used by this stage's spawn types, their children and their linked boss
	 * forms, then reads the stage entries of s.dat in order. It seeks only after a run of skipped
	 * entries, because reading already moves the stream forward. Finally it frees every sprite
	 * slot.
	 */
	private void loadSpriteImages() {
		imageNeeded = new boolean[ spriteImages.length ];
		imageDeferred = new boolean[ spriteImages.length ];
		for ( int i = 0; i < spawnTypes.length; i++ ) {
			if ( spawnTypes[ i ] != 0 ) {
				markSpriteImages( spawnTypes[ i ] );
			}
		}
		openResource( "/s.dat", true );
		seekResource( baseSpriteCount );
		boolean skipped = false;
		for ( int index = baseSpriteCount; index < baseSpriteCount + stageSpriteCount; index++ ) {
			if ( !imageNeeded[ index ] && !imageDeferred[ index ] ) {
				skipped = true;
			} else {
				if ( skipped ) {
					seekResource( index );
					skipped = false;
				}
				byte[] data = readResource( resourceSizes[ index ], true );
				if ( imageDeferred[ index ] ) {
					deferredImageData[ index ] = data;
				} else {
					spriteImages[ index ] = Image.createImage( data, 0, data.length );
				}
			}
		}
		closeResource();
		imageNeeded = null;
		imageDeferred = null;
		for ( int i = 0; i < 40; i++ ) {
			spriteType[ i ] = 0;
		}
	}

	private void markSpriteImages( int type ) {
		for ( int i = 0; i < animations[ typeAnimation[ type ] ].length; i++ ) {
			imageNeeded[ animations[ typeAnimation[ type ] ][ i ] ] = true;
		}
		if ( typeHitImage[ type ] != -1 ) {
			imageNeeded[ typeHitImage[ type ] ] = true;
		}
		// These boss types turn into spriteType + 1 when a form is lost, so the next form's images
		// must be loaded too.
		if ( type == 74 || type == 91 || type == 96 || type == 97 || type == 98 ) {
			markSpriteImages( type + 1 );
		}
		if ( typeChild[ type ] > 0 ) {
			markSpriteImages( typeChild[ type ] );
		}
	}

	/**
	 * A spawn with no velocity and no parent.
	 */
	private int spawnSprite( int x, int y, int type ) {
		return spawnSprite( x, y, 0, 0, type, -1 );
	}

	/**
	 * Takes the lowest free slot and applies the type's spawn offsets. It returns the slot, or 40
	 * when every slot is taken and nothing spawns. A category 6 sprite records the boss health,
	 * sets bossCoreIndex for types 76 and 77, and decodes all deferred images. A child type is
	 * spawned right after with this slot as its parent, so the child always gets a higher slot.
	 */
	private int spawnSprite( int x, int y, int vx, int vy, int type, int parent ) {
		int slot = -1;
		while ( ++slot < 40 ) {
			if ( spriteType[ slot ] != 0 ) {
				continue;
			}
			spriteX[ slot ] = x + typeOffsetX[ type ] * 1000;
			spriteY[ slot ] = y + typeOffsetY[ type ] * 1000;
			spriteVX[ slot ] = (short) vx;
			spriteVY[ slot ] = (short) vy;
			spriteHealth[ slot ] = typeHealth[ type ];
			spriteHit[ slot ] = false;
			spriteTimer[ slot ] = 0;
			spriteFrame[ slot ] = 0;
			spriteType[ slot ] = (byte) type;
			spriteParent[ slot ] = (byte) parent;
			if ( typeCategory[ spriteType[ slot ] ] == 6 ) {
				bossStartHealth = spriteHealth[ slot ];
				if ( spriteType[ slot ] == 76 || spriteType[ slot ] == 77 ) {
					bossCoreIndex = slot;
				}
				for ( int i = 0; i < deferredImageData.length; i++ ) {
					if ( deferredImageData[ i ] != null ) {
						spriteImages[ i ] = Image.createImage( deferredImageData[ i ], 0, deferredImageData[ i ].length );
						deferredImageData[ i ] = null;
					}
				}
			}
			if ( typeChild[ type ] > 0 ) {
				spawnSprite( spriteX[ slot ], spriteY[ slot ], vx, vy, typeChild[ type ], slot );
			}
			break;
		}
		return slot;
	}

	/**
	 * Per-frame behaviour for every live slot: the fire pattern, then the X and Y movement cases
	 * chosen by the type tables, then the move, animation and ageing.
	 */
	private void updateSprites() {
		for ( int i = 0; i < 40; i++ ) {
			if ( spriteType[ i ] > 0 ) {
				// enemy aggression depends on power level, stage and episode
				int powerEase = ( 6 - powerLevel ) / 2 + 1;
				int powerPressure = 6 - powerEase;
				int stageEase = ( 13 - stage ) / 2 + 1;
				int stagePressure = 13 - stageEase;
				// Worked example at powerLevel 0, stage 1, episode 0. powerEase is 4,
				// powerPressure 2, stageEase 7 and stagePressure 6, so chanceBase is (280 + 210) /
				// 100 = 4, rateBase is (140 + 180) / 100 = 3 and ease is (80 + 560) / 100 = 6.
				// That makes speedSlow 3000 - 720 = 2280, fireRate 3 and fireChance 4. Higher
				// power, stage or episode raise fireRate and shot speeds, and lower fireChance,
				// down to 1, which makes random shots more frequent.
				int chanceBase = ( powerEase * 70 + stageEase * 30 ) / 100;
				int rateBase = ( powerPressure * 70 + stagePressure * 30 ) / 100;
				int ease = ( powerEase * 20 + stageEase * 80 ) / 100;
				int speedSlow = 3000 - ease * 3000 / 25;
				int speedMid = 3500 - ease * 3500 / 25;
				int speedFast = 4000 - ease * 4000 / 25;
				int speedMax = 5000 - ease * 5000 / 25;
				int shotSlow = speedSlow + speedSlow * episode / 3;
				int shotMid = speedMid + speedMid * episode / 3;
				int shotFast = speedFast + speedFast * episode / 3;
				int shotMax = speedMax + speedMax * episode / 3;
				int fireRate = rateBase + episode;
				int fireChance = Math.max( 1, chanceBase - episode / 2 );
				// Schedules run on spriteTimer. Angles are in thousandths of a degree with y
				// pointing down: 0 is right, 90000 is down and 180000 is left.
				switch ( typeFirePattern[ spriteType[ i ] ] ) {
				case 16:
					if ( spriteTimer[ i ] == 44 ) {
						fireInDirection( i, 165000, shotMid, true );
						fireInDirection( i, 195000, shotMid, true );
					}
					break;

				case 17:
					if ( spriteTimer[ i ] != 33 && spriteTimer[ i ] != 55 ) {
						break;
					}
					fireAtPlayer( i, shotFast, 0, 0, 0 );
					break;

				case 19:
					// Random.nextInt() % n is 0 about once in n frames. At fireChance 4 this
					// pattern fires about once in 64 frames during frames 13 to 55.
					if ( spriteTimer[ i ] > 12 && spriteTimer[ i ] < 56 && random.nextInt() % ( fireChance * 16 ) == 0 ) {
						fireAtPlayer( i, shotSlow, 0, 0, 0 );
					}
					break;

				case 22: {
					int phase = spriteTimer[ i ] % 60;
					if ( phase == 14 ) {
						fireInDirection( i, 45000, shotSlow, true );
						break;
					}
					if ( phase == 29 ) {
						fireInDirection( i, 135000, shotSlow, true );
						break;
					}
					if ( phase == 44 ) {
						fireInDirection( i, 225000, shotSlow, true );
						break;
					}
					if ( phase == 59 ) {
						fireInDirection( i, 315000, shotSlow, true );
					}
					break;
				}

				case 24:
					if ( spriteTimer[ i ] == 33 ) {
						fireInDirection( i, 150000, shotMid, true );
						fireInDirection( i, 180000, shotMid, true );
						fireInDirection( i, 210000, shotMid, true );
					}
					break;

				case 26:
					if ( spriteTimer[ i ] == 21 ) {
						fireAtPlayer( i, shotMid, 0, 0, 0 );
					}
					break;

				case 27:
					// Interval of 110 / fireRate frames; at fireRate 3 that is every 36 frames.
					if ( spriteTimer[ i ] % ( 110 / fireRate ) == 0 ) {
						fireInDirection( i, 90000, shotMid, true );
						fireInDirection( i, 270000, shotMid, true );
					}
					break;

				case 28:
					if ( spriteTimer[ i ] % ( 160 / fireRate ) == 0 ) {
						fireAtPlayer( i, shotFast, 0, 0, 0 );
					}
					break;

				case 29:
					if ( spriteTimer[ i ] > 29 && random.nextInt() % ( fireChance * 85 ) == 0 ) {
						fireAtPlayer( i, shotMid, 0, 0, 0 );
					}
					break;

				case 31:
					if ( spriteTimer[ i ] == 22 ) {
						spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 7 );
					}
					break;

				case 32:
					if ( spriteTimer[ i ] % ( 180 / fireRate ) == 0 ) {
						fireInDirection( i, 0, shotSlow, true );
						fireInDirection( i, 90000, shotSlow, true );
						fireInDirection( i, 180000, shotSlow, true );
						fireInDirection( i, 270000, shotSlow, true );
					}
					break;

				case 33:
					if ( spriteTimer[ i ] % ( 500 / fireRate ) == 0 ) {
						fireInDirection( i, 0, shotSlow, true );
						fireInDirection( i, 45000, shotSlow, true );
						fireInDirection( i, 90000, shotSlow, true );
						fireInDirection( i, 135000, shotSlow, true );
						fireInDirection( i, 180000, shotSlow, true );
						fireInDirection( i, 225000, shotSlow, true );
						fireInDirection( i, 270000, shotSlow, true );
						fireInDirection( i, 315000, shotSlow, true );
					}
					break;

				case 35:
					if ( spriteTimer[ i ] > 29 && random.nextInt() % ( fireChance * 75 ) == 0 ) {
						fireAtPlayer( i, shotSlow, 0, 0, 0 );
					}
					break;

				case 36:
					if ( spriteTimer[ i ] > 29 && random.nextInt() % ( fireChance * 75 ) == 0 ) {
						fireAtPlayer( i, shotSlow, 0, 0, 0 );
					}
					break;

				case 37:
					if ( spriteTimer[ i ] % ( 180 / fireRate ) == 0 ) {
						fireInDirection( i, 45000, shotSlow, true );
						fireInDirection( i, 135000, shotSlow, true );
						fireInDirection( i, 225000, shotSlow, true );
						fireInDirection( i, 315000, shotSlow, true );
					}
					break;

				case 38:
					if ( spriteTimer[ i ] > 29 && random.nextInt() % ( fireChance * 85 ) == 0 ) {
						fireAtPlayer( i, shotMid, 0, 0, 0 );
					}
					break;

				case 39:
					if ( spriteTimer[ i ] % ( 250 / fireRate ) == 0 ) {
						spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 2 );
					}
					break;

				case 40:
					if ( spriteTimer[ i ] % ( 250 / fireRate ) == 0 ) {
						spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 3 );
					}
					break;

				case 41:
					if ( spriteTimer[ i ] % ( 250 / fireRate ) == 0 ) {
						fireAtPlayer( i, shotSlow, 0, -4000, 0 );
					}
					break;

				case 42:
					if ( spriteTimer[ i ] % ( 250 / fireRate ) == 0 ) {
						fireAtPlayer( i, shotSlow, 0, -4000, 0 );
					}
					break;

				case 70:
					// Boss pattern. In its last form it fires beam 4 every 40 frames and freezes
					// for 20, saving its velocity. Every 30 frames it alternates a fan of four
					// shots up-left and down-left, and it fires aimed shots at frames 0, 8 and 16
					// of every 90.
					if ( bossStun > 0 ) {
						bossStun--;
					}
					if ( spriteHealth[ i ] > 0 && bossStun == 0 ) {
						if ( spriteTimer[ i ] % 40 == 0 && bossLives == 0 ) {
							spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 4 );
							bossStun = 20;
							bossSavedVX = spriteVX[ i ];
							bossSavedVY = spriteVY[ i ];
						}
						if ( ( spriteTimer[ i ] + 30 ) % 60 == 0 ) {
							fireInDirection( i, 180000, shotFast, false );
							fireInDirection( i, 225000, shotFast, false );
							fireInDirection( i, 247500, shotFast, false );
							fireInDirection( i, 202500, shotFast, false );
						} else if ( spriteTimer[ i ] % 60 == 0 ) {
							fireInDirection( i, 180000, shotFast, false );
							fireInDirection( i, 135000, shotFast, false );
							fireInDirection( i, 112500, shotFast, false );
							fireInDirection( i, 157500, shotFast, false );
						}
						if ( spriteTimer[ i ] % 90 == 0 || ( spriteTimer[ i ] + 8 ) % 90 == 0 || ( spriteTimer[ i ] + 16 ) % 90 == 0 ) {
							fireAtPlayer( i, shotMid, 0, 0, 0 );
						}
					}
					// After 2500 frames the boss's health is forced to 0.
					if ( spriteTimer[ i ] > 2500 ) {
						spriteHealth[ i ] = 0;
					}
					break;

				case 71:
					if ( bossStun > 0 ) {
						bossStun--;
					}
					if ( spriteHealth[ i ] > 0 && bossStun == 0 ) {
						if ( spriteTimer[ i ] % 30 == 0 && bossLives == 0 ) {
							spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 5 );
							bossStun = 20;
							bossSavedVX = spriteVX[ i ];
							bossSavedVY = spriteVY[ i ];
						}
						if ( ( spriteTimer[ i ] + 25 ) % 50 == 0 ) {
							fireInDirection( i, 180000, shotFast, false );
							fireInDirection( i, 225000, shotFast, false );
							fireInDirection( i, 247500, shotFast, false );
							fireInDirection( i, 202500, shotFast, false );
						} else if ( spriteTimer[ i ] % 50 == 0 ) {
							fireInDirection( i, 180000, shotFast, false );
							fireInDirection( i, 135000, shotFast, false );
							fireInDirection( i, 112500, shotFast, false );
							fireInDirection( i, 157500, shotFast, false );
						}
						if ( spriteTimer[ i ] % 60 == 0 || ( spriteTimer[ i ] + 8 ) % 60 == 0 || ( spriteTimer[ i ] + 16 ) % 60 == 0 ) {
							fireAtPlayer( i, shotMax, 0, 0, 0 );
						}
					}
					if ( spriteTimer[ i ] > 2500 ) {
						spriteHealth[ i ] = 0;
					}
					break;

				case 72:
					if ( spriteTimer[ i ] > 100 && spriteTimer[ i ] % ( 180 / fireRate ) == 0 ) {
						spawnBeam( spriteX[ i ] / 1000, spriteY[ i ] / 1000, 6 );
					}
					break;

				default:
					break;
				}

				switch ( typeMoveX[ spriteType[ i ] ] ) {
				case 1:
					spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
					break;

				case 2:
					// Stops drifting with the map once a boss is present.
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 3:
					// Copies the parent's velocity so a child moves with it.
					spriteVX[ i ] = spriteVX[ spriteParent[ i ] ];
					break;

				case 8:
					spriteVX[ i ] = shotSpeed;
					break;

				case 9:
					spriteVX[ i ] = shotSpeed;
					break;

				case 10:
					spriteVX[ i ] = (short) ( 2 * scrollSpeed * 1000 );
					break;

				case 11:
					spriteVX[ i ] = (short) ( 2 * scrollSpeed * 1000 );
					break;

				case 13:
					// On frame 0 it heads toward the horizontal centre, covering a fifth of the
					// distance per frame. At frame 4 the timer jumps to a random value from 4 to
					// 153, so each sprite sways in a different phase. After that it sways while
					// drifting left with the scroll.
					if ( spriteTimer[ i ] == 0 ) {
						spriteVX[ i ] = (short) ( ( ( screenWidth / 2 ) * 1000 - spriteX[ i ] ) / 5 );
						break;
					}
					if ( spriteTimer[ i ] >= 4 ) {
						if ( spriteTimer[ i ] == 4 ) {
							spriteTimer[ i ] = (short) ( random.nextInt() % 150 );
							if ( spriteTimer[ i ] < 0 ) {
								spriteTimer[ i ] = (short) -spriteTimer[ i ];
							}
							spriteTimer[ i ] += 4;
						} else {
							spriteVX[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] + 30 );
							spriteVX[ i ] += -( scrollSpeed * 320 );
						}
					}
					break;

				case 16:
					// Moves left for 22 frames, holds while fire pattern 16 shoots at frame 44,
					// and leaves from frame 66.
					if ( spriteTimer[ i ] < 22 ) {
						spriteVX[ i ] = -2000;
						break;
					}
					if ( spriteTimer[ i ] >= 66 ) {
						spriteVX[ i ] = -2000;
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 17:
					// Advances, holds, backs off to the right from frame 66 to 87, then its health
					// is set to 0.
					if ( spriteTimer[ i ] < 22 ) {
						spriteVX[ i ] = -2000;
						break;
					}
					if ( spriteTimer[ i ] >= 66 ) {
						if ( spriteTimer[ i ] < 88 ) {
							spriteVX[ i ] = 2000;
							break;
						}
						spriteHealth[ i ] = 0;
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 19:
					if ( spriteTimer[ i ] < 12 ) {
						spriteVX[ i ] = -4500;
						break;
					}
					if ( spriteTimer[ i ] < 56 ) {
						spriteVX[ i ] = sineWave( 4000, 16000, spriteTimer[ i ] );
						break;
					}
					spriteVX[ i ] = -4500;
					break;

				case 20:
					// Slides left, darts right at three times that speed from frame 31 to 37, then
					// slides left again; Y case 20 aims the dart.
					if ( spriteTimer[ i ] < 31 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 4000 );
						break;
					}
					if ( spriteTimer[ i ] < 38 ) {
						spriteVX[ i ] = (short) ( scrollSpeed * 12000 );
						break;
					}
					spriteVX[ i ] = (short) -( scrollSpeed * 4000 );
					break;

				case 22:
					spriteVX[ i ] = (short) -( scrollSpeed * 1500 );
					break;

				case 24:
					if ( spriteTimer[ i ] < 22 ) {
						spriteVX[ i ] = -2000;
						break;
					}
					if ( spriteTimer[ i ] >= 44 ) {
						spriteVX[ i ] = -2000;
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 26:
					if ( spriteTimer[ i ] < 7 ) {
						spriteVX[ i ] = -5000;
						break;
					}
					if ( spriteTimer[ i ] >= 35 ) {
						spriteVX[ i ] = -5000;
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 27:
					spriteVX[ i ] = (short) -( scrollSpeed * 2500 );
					break;

				case 28:
					spriteVX[ i ] = (short) -( scrollSpeed * 2000 );
					break;

				case 29:
					spriteVX[ i ] = (short) -( scrollSpeed * 2500 );
					break;

				case 30:
					spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
					break;

				case 31:
					spriteVX[ i ] = (short) -( scrollSpeed * 2000 );
					break;

				case 32:
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 33:
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 35:
					spriteVX[ i ] = (short) -( scrollSpeed * 3000 );
					break;

				case 36:
					spriteVX[ i ] = (short) -( scrollSpeed * 3000 );
					break;

				case 37:
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 38:
					spriteVX[ i ] = (short) -( scrollSpeed * 2500 );
					break;

				case 39:
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 40:
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 41: {
					if ( bossStartHealth == -1 ) {
						spriteVX[ i ] = (short) -( scrollSpeed * 1000 );
					} else {
						spriteVX[ i ] = 0;
					}
					// turret aims towards the player
					int dx = spriteX[ i ] - spriteX[ 0 ];
					// Picks the turret frame: 1 when the player is mostly to the right, 2 when
					// mostly to the left, and 0 when mostly above or below.
					int dy = spriteY[ i ] - spriteY[ 0 ];
					if ( Math.abs( dx ) > Math.abs( dy ) ) {
						if ( dx < 0 ) {
							spriteFrame[ i ] = 1;
							break;
						}
						spriteFrame[ i ] = 2;
						break;
					}
					spriteFrame[ i ] = 0;
					break;
				}

				// Patrol cases: period, delay and direction as used in patrolVelocity.
				case 51:
					spriteVX[ i ] = patrolVelocity( i, 3, 0, 1, false );
					break;

				case 52:
					spriteVX[ i ] = patrolVelocity( i, 3, 0, -1, false );
					break;

				case 53:
					spriteVX[ i ] = patrolVelocity( i, 3, 1, 1, false );
					break;

				case 54:
					spriteVX[ i ] = patrolVelocity( i, 3, 1, -1, false );
					break;

				case 55:
					spriteVX[ i ] = patrolVelocity( i, 3, 2, 1, false );
					break;

				case 56:
					spriteVX[ i ] = patrolVelocity( i, 3, 2, -1, false );
					break;

				case 57:
					spriteVX[ i ] = patrolVelocity( i, 2, 0, 1, false );
					break;

				case 58:
					spriteVX[ i ] = patrolVelocity( i, 2, 0, -1, false );
					break;

				case 59:
					spriteVX[ i ] = patrolVelocity( i, 2, 1, 1, false );
					break;

				case 60:
					spriteVX[ i ] = patrolVelocity( i, 2, 1, -1, false );
					break;

				case 61:
					spriteVX[ i ] = patrolVelocity( i, 1, 0, 1, false );
					break;

				case 62:
					spriteVX[ i ] = patrolVelocity( i, 1, 0, -1, false );
					break;

				case 70:
					// Moves left for 56 frames, then sways with a 45-frame sine while alive and
					// not frozen.
					if ( spriteHealth[ i ] > 0 && bossStun == 0 ) {
						if ( spriteTimer[ i ] < 56 ) {
							spriteVX[ i ] = -1000;
							break;
						}
						spriteVX[ i ] = sineWave( 2000, 32000, spriteTimer[ i ] % 45 );
						break;
					}
					spriteVX[ i ] = 0;
					break;

				case 71:
					if ( spriteHealth[ i ] > 0 && bossStun == 0 ) {
						if ( spriteTimer[ i ] >= 56 ) {
							spriteVX[ i ] = 0;
							break;
						}
						spriteVX[ i ] = -1000;
					}
					break;

				default:
					break;
				}

				switch ( typeMoveY[ spriteType[ i ] ] ) {
				case 1:
					spriteVY[ i ] = 0;
					break;

				case 2:
					spriteVY[ i ] = spriteVY[ spriteParent[ i ] ];
					break;

				case 8:
					spriteVY[ i ] = 0;
					break;

				case 9:
					spriteVY[ i ] = 0;
					break;

				case 10:
					if ( spriteTimer[ i ] == 0 ) {
						spriteVY[ i ] = -3000;
						break;
					}
					// Speed grows by a tenth each frame after the first.
					spriteVY[ i ] = (short) ( spriteVY[ i ] * accelFactor / 1000 );
					break;

				case 11:
					if ( spriteTimer[ i ] == 0 ) {
						spriteVY[ i ] = 3000;
						break;
					}
					spriteVY[ i ] = (short) ( spriteVY[ i ] * accelFactor / 1000 );
					break;

				case 13:
					if ( spriteTimer[ i ] == 0 ) {
						// Random vertical speed, with its sign flipped so the sprite heads toward
						// the middle of the view.
						spriteVY[ i ] = (short) ( random.nextInt() % ( viewHeight * 1000 ) );
						spriteVY[ i ] /= 5;
						if ( spriteY[ i ] < viewHeight * 1000 / 2 && spriteVY[ i ] < 0
								|| spriteY[ i ] > viewHeight * 1000 / 2 && spriteVY[ i ] > 0 ) {
							spriteVY[ i ] = (short) -spriteVY[ i ];
						}
						break;
					}
					if ( spriteTimer[ i ] >= 4 ) {
						if ( spriteTimer[ i ] == 4 ) {
							spriteTimer[ i ] = (short) ( random.nextInt() % 150 );
							if ( spriteTimer[ i ] < 0 ) {
								spriteTimer[ i ] = (short) -spriteTimer[ i ];
							}
							spriteTimer[ i ] += 4;
						} else {
							spriteVY[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] );
						}
					}
					break;

				case 16:
					spriteVY[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] );
					break;

				case 17:
					spriteVY[ i ] = 0;
					break;

				case 19:
					if ( spriteTimer[ i ] >= 12 ) {
						if ( spriteTimer[ i ] < 56 ) {
							spriteVY[ i ] = sineWave( 4000, 16000, spriteTimer[ i ] - 6 );
							break;
						}
						spriteVY[ i ] = 0;
						break;
					}
					spriteVY[ i ] = 0;
					break;

				case 20:
					if ( spriteTimer[ i ] >= 31 ) {
						if ( spriteTimer[ i ] == 31 ) {
							int dy = spriteY[ i ] - spriteY[ 0 ];
							// Moves at a tenth of the vertical gap per frame during frames 31 to
							// 37; a 50-pixel gap gives 5 pixels per frame and about 35 pixels in
							// all.
							spriteVY[ i ] = (short) ( -dy / 10 );
							break;
						}
						if ( spriteTimer[ i ] >= 38 ) {
							spriteVY[ i ] = 0;
						}
						break;
					}
					spriteVY[ i ] = 0;
					break;

				case 22:
					spriteVY[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] );
					break;

				case 24:
					spriteVY[ i ] = 0;
					break;

				case 26:
					spriteVY[ i ] = 0;
					break;

				case 27:
					spriteVY[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] );
					break;

				case 28:
					spriteVY[ i ] = sineWave( 1000, 16000, spriteTimer[ i ] );
					break;

				case 29:
					spriteVY[ i ] = sineWave( 2000, 8000, spriteTimer[ i ] );
					break;

				case 30:
					spriteVY[ i ] = sineWave( 8000, 16000, spriteTimer[ i ] );
					break;

				case 31:
					spriteVY[ i ] = sineWave( 1000, 8000, spriteTimer[ i ] );
					break;

				case 32:
					spriteVY[ i ] = sineWave( 2000, 16000, spriteTimer[ i ] );
					break;

				case 33:
					spriteVY[ i ] = sineWave( 4000, 16000, spriteTimer[ i ] );
					break;

				case 35:
					spriteVY[ i ] = sineWave( 500, 4000, spriteTimer[ i ] );
					break;

				case 36:
					spriteVY[ i ] = sineWave( 500, 4000, spriteTimer[ i ] );
					break;

				case 37:
					spriteVY[ i ] = sineWave( 2000, 16000, spriteTimer[ i ] );
					break;

				case 38:
					if ( spriteTimer[ i ] >= 8 ) {
						spriteVY[ i ] = sineWave( 2000, 8000, spriteTimer[ i ] - 8 );
					}
					break;

				case 39:
					spriteVY[ i ] = 0;
					break;

				case 40:
					spriteVY[ i ] = 0;
					break;

				case 41:
					spriteVY[ i ] = 0;
					break;

				case 42:
					spriteVY[ i ] = 0;
					break;

				case 51:
					spriteVY[ i ] = patrolVelocity( i, 3, 0, 1, true );
					break;

				case 52:
					spriteVY[ i ] = patrolVelocity( i, 3, 0, -1, true );
					break;

				case 53:
					spriteVY[ i ] = patrolVelocity( i, 3, 1, 1, true );
					break;

				case 54:
					spriteVY[ i ] = patrolVelocity( i, 3, 1, -1, true );
					break;

				case 55:
					spriteVY[ i ] = patrolVelocity( i, 3, 2, 1, true );
					break;

				case 56:
					spriteVY[ i ] = patrolVelocity( i, 3, 2, -1, true );
					break;

				case 57:
					spriteVY[ i ] = patrolVelocity( i, 2, 0, 1, true );
					break;

				case 58:
					spriteVY[ i ] = patrolVelocity( i, 2, 0, -1, true );
					break;

				case 59:
					spriteVY[ i ] = patrolVelocity( i, 2, 1, 1, true );
					break;

				case 60:
					spriteVY[ i ] = patrolVelocity( i, 2, 1, -1, true );
					break;

				case 61:
					spriteVY[ i ] = patrolVelocity( i, 1, 0, 1, true );
					break;

				case 62:
					spriteVY[ i ] = patrolVelocity( i, 1, 0, -1, true );
					break;

				case 70:
					if ( spriteHealth[ i ] > 0 && bossStun == 0 ) {
						spriteVY[ i ] = sineWave( 4000, 8000, spriteTimer[ i ] % 45 );
						break;
					}
					spriteVY[ i ] = 0;
					break;

				default:
					break;
				}

				// restore the boss movement saved before its stun
				if ( typeCategory[ spriteType[ i ] ] == 6 && bossStun == 1 ) {
					spriteVX[ i ] = (short) bossSavedVX;
					spriteVY[ i ] = (short) bossSavedVY;
					bossStun = 0;
				}
				spriteX[ i ] += spriteVX[ i ];
				spriteY[ i ] += spriteVY[ i ];
				// The ship's frame is set by handlePlayerControls and its timer is not advanced
				// here.
				if ( spriteType[ i ] != 112 ) {
					spriteFrame[ i ]++;
					if ( spriteFrame[ i ] == animations[ typeAnimation[ spriteType[ i ] ] ].length ) {
						// Category 8 plays its animation once and is then removed.
						if ( typeCategory[ spriteType[ i ] ] != 8 ) {
							spriteFrame[ i ] = 0;
						} else {
							removeSprite( i );
						}
					}
					// The boss's timer stops while it is frozen, so its schedule resumes where it
					// left off.
					if ( typeCategory[ spriteType[ i ] ] != 6 || bossStun <= 0 ) {
						spriteTimer[ i ]++;
					}
				}
			}
		}
	}

	/**
	 * Runs the sprites in category order from 0 to 10. For each sprite it removes those that have
	 * left the screen, resolves contacts by category, then handles death. At the end
	 * invulnerableTimer ticks down.
	 */
	private void processCollisions() {
		for ( int category = 0; category < 11; category++ ) {
			for ( int i = 0; i < 40; i++ ) {
				// Free slots have type 0, so they match typeCategory[0]; the spriteType checks
				// below skip them.
				if ( typeCategory[ spriteType[ i ] ] == category ) {
					// drop sprites that have left the screen
					if ( spriteType[ i ] > 0 ) {
						// Category 1 is removed when it is fully outside the view on any side, and
						// category 3 likewise. Categories 0, 5, 7, 8 and 9 are removed only after
						// passing the left edge; the rest stay.
						int width = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth();
						int height = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight();
						int x = spriteX[ i ] / 1000;
						int y = spriteY[ i ] / 1000;
						if ( typeCategory[ spriteType[ i ] ] == 1 ) {
							if ( x + width < 0 || x - width > screenWidth || y + height < cameraY || y - height > cameraY + viewHeight ) {
								removeSprite( i );
							}
						} else if ( typeCategory[ spriteType[ i ] ] != 5 && typeCategory[ spriteType[ i ] ] != 7 && typeCategory[ spriteType[ i ] ] != 8
								&& typeCategory[ spriteType[ i ] ] != 0 && typeCategory[ spriteType[ i ] ] != 9
								? typeCategory[ spriteType[ i ] ] == 3 && ( x + width < 0 || x - width > screenWidth || y + height < cameraY
										|| y - height > cameraY + viewHeight )
								: x + width < 0 ) {
							removeSprite( i );
						}
					}
					// Contacts only count left of the right edge, so sprites still spawning past
					// it cannot be hit.
					if ( spriteType[ i ] > 0 && spriteX[ i ] / 1000 < screenWidth ) {
						if ( typeCategory[ spriteType[ i ] ] == 2 && spriteHealth[ 0 ] > 0 ) {
							int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 2;
							int halfH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 2;
							// The ship, unless invulnerable, checks each hitbox against categories
							// 3, 5, 6 and 7, taking at most one hit per box. It then checks
							// hostile beams and then pickups.
							if ( spriteType[ i ] == 112 ) {
								if ( invulnerableTimer == 0 ) {
									for ( int box = 0; box < 2; box++ ) {
										for ( int j = 0; j < 40; j++ ) {
											if ( typeCategory[ spriteType[ j ] ] != 5 && typeCategory[ spriteType[ j ] ] != 7
													&& typeCategory[ spriteType[ j ] ] != 3 && typeCategory[ spriteType[ j ] ] != 6 ) {
												continue;
											}
											int otherW = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getWidth() * 1000 / 2;
											int otherH = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getHeight() * 1000 / 2;
											if ( !checkHitboxCollision( spriteX[ i ] + playerHitboxes[ box ][ 0 ] * 1000, spriteY[ i ] + playerHitboxes[ box ][ 1 ] * 1000,
													spriteX[ i ] + playerHitboxes[ box ][ 2 ] * 1000, spriteY[ i ] + playerHitboxes[ box ][ 3 ] * 1000,
													spriteX[ j ] - otherW, spriteY[ j ] - otherH, spriteX[ j ] + otherW, spriteY[ j ] + otherH )
													|| spriteHealth[ j ] <= 0 ) {
												continue;
											}
											// With the ship as first, the ship and the other
											// sprite each lose one health.
											exchangeDamage( i, j );
											sound.vibrate();
											spawnSparks( spriteX[ i ], spriteY[ i ], 15 );
											spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
											for ( int k = 0; k < powerLevel / 2; k++ ) {
												spawnSprite( spriteX[ i ], spriteY[ i ], 13 );
											}
											hudDirty = true;
											break;
										}
										if ( spriteHealth[ 0 ] <= 0 ) {
											break;
										}
									}
								}
								if ( spriteHealth[ 0 ] > 0 && invulnerableTimer == 0 && hitByBeam( i, 1 ) ) {
									spriteHealth[ i ]--;
									sound.vibrate();
									spawnSparks( spriteX[ i ], spriteY[ i ], 15 );
									spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
									for ( int k = 0; k < powerLevel / 2; k++ ) {
										spawnSprite( spriteX[ i ], spriteY[ i ], 13 );
									}
									hudDirty = true;
								}
								if ( spriteHealth[ 0 ] > 0 ) {
									// power-up pickups
									for ( int j = 0; j < 40; j++ ) {
										if ( typeCategory[ spriteType[ j ] ] == 0 ) {
											int otherW = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getWidth() * 1000 / 2;
											int otherH = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getHeight() * 1000 / 2;
											if ( checkHitboxCollision( spriteX[ i ] - halfW, spriteY[ i ] - halfH, spriteX[ i ] + halfW, spriteY[ i ] + halfH,
													spriteX[ j ] - otherW, spriteY[ j ] - otherH, spriteX[ j ] + otherW, spriteY[ j ] + otherH ) ) {
												// A pickup raises power up to 6, with the drone
												// appearing at 3; at full power it gives 500 points
												// instead.
												if ( powerLevel < 6 ) {
													if ( ++powerLevel == 3 ) {
														spawnDrone();
													}
												} else {
													score += 500;
												}
												removeSprite( j );
												sound.play( 11, false, false );
												break;
											}
										}
									}
								}
							} else {
								// The drone absorbs category 3 sprites without taking damage.
								for ( int j = 0; j < 40; j++ ) {
									if ( typeCategory[ spriteType[ j ] ] == 3 ) {
										int otherW = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getWidth() * 1000 / 2;
										int otherH = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getHeight() * 1000 / 2;
										if ( checkHitboxCollision( spriteX[ i ] - halfW, spriteY[ i ] - halfH, spriteX[ i ] + halfW, spriteY[ i ] + halfH,
												spriteX[ j ] - otherW, spriteY[ j ] - otherH, spriteX[ j ] + otherW, spriteY[ j ] + otherH ) ) {
											switch ( spriteType[ j ] ) {
											case 10:
												spawnSprite( spriteX[ j ], spriteY[ j ], 107 );
												break;

											default:
												break;
											}
											removeSprite( j );
											break;
										}
									}
								}
							}
						} else if ( typeCategory[ spriteType[ i ] ] == 1 ) {
							// A category 1 sprite damages the first overlapping target of category
							// 5, 7 or live 6 and makes it flash. Types 5 and 6 that destroy their
							// target are marked -127 so they vanish without their own explosion;
							// other types hitting category 7 leave effect 106.
							int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 2;
							int halfH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 2;
							for ( int j = 0; j < 40; j++ ) {
								if ( typeCategory[ spriteType[ j ] ] == 5 || typeCategory[ spriteType[ j ] ] == 7
										|| typeCategory[ spriteType[ j ] ] == 6 && spriteHealth[ j ] > 0 ) {
									int otherW = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getWidth() * 1000 / 2;
									int otherH = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getHeight() * 1000 / 2;
									if ( checkHitboxCollision( spriteX[ i ] - halfW, spriteY[ i ] - halfH, spriteX[ i ] + halfW, spriteY[ i ] + halfH,
											spriteX[ j ] - otherW, spriteY[ j ] - otherH, spriteX[ j ] + otherW, spriteY[ j ] + otherH ) ) {
										exchangeDamage( i, j );
										spriteHit[ j ] = true;
										if ( spriteType[ i ] != 5 && spriteType[ i ] != 6 ) {
											if ( typeCategory[ spriteType[ j ] ] == 7 ) {
												spawnSprite( spriteX[ i ], spriteY[ i ], 106 );
											}
										} else if ( spriteHealth[ j ] <= 0 ) {
											spriteHealth[ i ] = -127;
										}
										break;
									}
								}
							}
						} else if ( typeCategory[ spriteType[ i ] ] == 5 || typeCategory[ spriteType[ i ] ] == 7
								|| typeCategory[ spriteType[ i ] ] == 6 && spriteHealth[ i ] > 0 ) {
							// Each true result has shortened an overlapping friendly beam by one,
							// and the target loses one health per hit. Targets at 127 take no
							// damage and spawn effect 106 instead.
							while ( hitByBeam( i, 0 ) ) {
								if ( spriteHealth[ i ] != 127 ) {
									spriteHealth[ i ]--;
									spriteHit[ i ] = true;
									continue;
								}
								spawnSprite( spriteX[ i ], spriteY[ i ], 106 );
							}
							// Category 7 trades damage with the category 3 sprites it overlaps.
							if ( typeCategory[ spriteType[ i ] ] == 7 ) {
								int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 2;
								int halfH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 2;
								for ( int j = 0; j < 40; j++ ) {
									if ( typeCategory[ spriteType[ j ] ] == 3 ) {
										int otherW = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getWidth() * 1000 / 2;
										int otherH = spriteImages[ animations[ typeAnimation[ spriteType[ j ] ] ][ spriteFrame[ j ] ] ].getHeight() * 1000 / 2;
										if ( checkHitboxCollision( spriteX[ j ] - otherW, spriteY[ j ] - otherH, spriteX[ j ] + otherW, spriteY[ j ] + otherH,
												spriteX[ i ] - halfW, spriteY[ i ] - halfH, spriteX[ i ] + halfW, spriteY[ i ] + halfH ) ) {
											exchangeDamage( i, j );
										}
									}
								}
							}
						}
					}
					if ( spriteType[ i ] > 0 ) {
						if ( spriteHealth[ i ] <= 0 ) {
							switch ( typeCategory[ spriteType[ i ] ] ) {
							case 1:
								switch ( spriteType[ i ] ) {
								case 5:
								case 6:
									if ( spriteHealth[ i ] != -127 ) {
										spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
									}
									break;

								default:
									break;
								}
								removeSprite( i );
								break;

							case 3:
								switch ( spriteType[ i ] ) {
								case 10:
									spawnSprite( spriteX[ i ], spriteY[ i ], 107 );
									break;

								default:
									break;
								}
								removeSprite( i );
								break;

							case 5: {
								// Scores typeHealth * 50, for example 200 for health 4. Types 22
								// and 24 get extra explosions at quarter offsets, and type 16 at
								// left and right.
								score += typeHealth[ spriteType[ i ] ] * 50;
								spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
								int quarterW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 4;
								int quarterH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 4;
								switch ( spriteType[ i ] ) {
								case 16:
									spawnSprite( spriteX[ i ] - quarterW, spriteY[ i ], 108 );
									spawnSprite( spriteX[ i ] + quarterW, spriteY[ i ], 108 );
									break;

								case 22:
								case 24:
									spawnSprite( spriteX[ i ] - quarterW, spriteY[ i ], 108 );
									spawnSprite( spriteX[ i ] + quarterW, spriteY[ i ] - quarterH, 108 );
									spawnSprite( spriteX[ i ] + quarterW, spriteY[ i ] + quarterH, 108 );
									break;

								default:
									break;
								}
								spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
								spawnSparks( spriteX[ i ], spriteY[ i ], typeHealth[ spriteType[ i ] ] << 1 );
								// Types 16, 22 and 24 leave a type 1 sprite behind.
								if ( spriteType[ i ] == 16 || spriteType[ i ] == 22 || spriteType[ i ] == 24 ) {
									spawnSprite( spriteX[ i ], spriteY[ i ], 1 );
								}
								if ( spriteHealth[ 0 ] > 0 ) {
									// The sound depends on starting health, and plays only while
									// the ship is alive.
									if ( typeHealth[ spriteType[ i ] ] < 4 ) {
										sound.play( 7, false, false );
									} else {
										sound.play( 8, false, false );
									}
								}
								removeSprite( i );
								break;
							}

							case 6:
								// Boss forms 74/75, 91/92 and 96 to 99 go through the form and
								// death sequence below. Types 102 and 103 become type 26. Other
								// category 6 parts explode in step with bossDeathTimer, then are
								// moved off screen, then removed.
								if ( spriteType[ i ] != 74 && spriteType[ i ] != 75 && spriteType[ i ] != 91 && spriteType[ i ] != 92
										&& spriteType[ i ] != 96 && spriteType[ i ] != 97 && spriteType[ i ] != 98 && spriteType[ i ] != 99 ) {
									if ( spriteType[ i ] != 102 && spriteType[ i ] != 103 ) {
										if ( bossDeathTimer < bossDeathDuration - animations[ typeAnimation[ 108 ] ].length ) {
											int thirdW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 3;
											int thirdH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 3;
											spawnSprite( spriteX[ i ] + random.nextInt() % thirdW, spriteY[ i ] + random.nextInt() % thirdH, 108 );
											break;
										}
										if ( bossDeathTimer < bossDeathDuration ) {
											spriteX[ i ] += ( screenWidth << 1 ) * 1000;
											break;
										}
										removeSprite( i );
										break;
									}
									spriteType[ i ] = 26;
									break;
								}
								if ( bossLives > 0 ) {
									// the boss changes into its next form
									spriteHealth[ i ] = typeHealth[ spriteType[ i ] ];
									// Next form: health refilled, an 8-frame freeze, five
									// explosions and half the spark slots, then the type moves to
									// the next one with its spawn offset.
									bossStun = 8;
									int fullW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000;
									int fullH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000;
									spawnSprite( spriteX[ i ], spriteY[ i ], 108 );
									spawnSprite( spriteX[ i ], spriteY[ i ] - fullH / 4, 108 );
									spawnSprite( spriteX[ i ], spriteY[ i ] + fullH / 4, 108 );
									spawnSprite( spriteX[ i ] - fullW / 4, spriteY[ i ], 108 );
									spawnSprite( spriteX[ i ] + fullW / 4, spriteY[ i ], 108 );
									spawnSparks( spriteX[ i ], spriteY[ i ], maxSparks / 2 );
									spriteType[ i ]++;
									spriteX[ i ] += typeOffsetX[ spriteType[ i ] ] * 1000;
									spriteY[ i ] += typeOffsetY[ spriteType[ i ] ] * 1000;
									bossLives--;
									break;
								}
								if ( bossDeathTimer == 0 ) {
									// First frame of the final death: the ship becomes
									// invulnerable for good. Below stage 13, the core's health is
									// set to 0 and the core's category 4 child is removed if one
									// is found in a later slot. The sound plays and the screen
									// flashes.
									invulnerableTimer = -1;
									if ( stage < 13 ) {
										spriteHealth[ bossCoreIndex ] = 0;
										if ( typeCategory[ typeChild[ spriteType[ bossCoreIndex ] ] ] == 4 ) {
											byte child = typeChild[ spriteType[ bossCoreIndex ] ];
											int k = i;
											boolean found = true;
											do {
												if ( ++k >= 40 ) {
													found = false;
													break;
												}
											} while ( spriteType[ k ] != child );
											if ( found ) {
												removeSprite( k );
											}
										}
									}
									sound.play( 10, false, false );
									bossDeathTimer++;
									flashScreen = true;
									break;
								}
								// With a duration of 50 and an explosion animation of L frames,
								// explosions run until 50 - L, the boss is moved 352 pixels right
								// until 50, and it is then removed as phase 2 begins.
								if ( bossDeathTimer < bossDeathDuration - animations[ typeAnimation[ 108 ] ].length ) {
									int thirdW = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getWidth() * 1000 / 3;
									int thirdH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() * 1000 / 3;
									spawnSprite( spriteX[ i ] + random.nextInt() % thirdW, spriteY[ i ] + random.nextInt() % thirdH, 108 );
									spawnSparks( spriteX[ i ] + random.nextInt() % thirdW, spriteY[ i ] + random.nextInt() % thirdH, 3 );
								} else if ( bossDeathTimer < bossDeathDuration ) {
									spriteX[ i ] += ( screenWidth << 1 ) * 1000;
								} else {
									removeSprite( i );
									stageEndPhase = 2;
								}
								bossDeathTimer++;
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}
		// Negative values also move away from 0 here, which is what keeps -1 invulnerable.
		if ( invulnerableTimer != 0 ) {
			invulnerableTimer--;
		}
	}

	/**
	 * Draws in category order, so higher categories cover lower ones. The ship and drone are
	 * hidden on odd values of invulnerableTimer, including negative ones; other sprites are
	 * skipped when outside the view vertically.
	 */
	private void drawSprites( Graphics g ) {
		for ( int layer = 0; layer < 11; layer++ ) {
			for ( int i = 0; i < 40; i++ ) {
				if ( typeCategory[ spriteType[ i ] ] == layer ) {
					if ( layer == 2 ) {
						// blink while invulnerable
						if ( invulnerableTimer % 2 != 0 ) {
							continue;
						}
					} else {
						int halfH = spriteImages[ animations[ typeAnimation[ spriteType[ i ] ] ][ spriteFrame[ i ] ] ].getHeight() / 2;
						if ( spriteY[ i ] / 1000 - cameraY + halfH < 0 || spriteY[ i ] / 1000 - cameraY - halfH > viewHeight ) {
							continue;
						}
					}
					drawSprite( g, i );
				}
			}
		}
	}

	/**
	 * The angle is time * speed / 1000 degrees, wrapped at 360. With speed 8000 and time 10 that
	 * is 80 degrees, so an amplitude of 1000 gives about 985.
	 */
	private short sineWave( int amplitude, int speed, int time ) {
		int angle = ( time * speed * 100 / 100000 ) % 360;
		return (short) ( sin( angle * 1000 ) * amplitude / 1000 );
	}

	/**
	 * After delay * 16 frames it moves step * 1000 until period * 16, reverses until 2 * period *
	 * 16 - delay * 16, holds, and resets the timer at 2 * period * 16. With period 3 and delay 0:
	 * + for frames 0 to 47, - for 48 to 95, and reset at 96. The horizontal result also drifts
	 * with the scroll unless a boss is present.
	 */
	private short patrolVelocity( int index, int period, int delay, int step, boolean vertical ) {
		int velocity = 0;
		if ( spriteTimer[ index ] >= delay << 4 ) {
			if ( spriteTimer[ index ] < period << 4 ) {
				velocity = step * 1000;
			} else if ( spriteTimer[ index ] < ( period << 1 << 4 ) - ( delay << 4 ) ) {
				velocity = -step * 1000;
			} else if ( spriteTimer[ index ] >= period << 1 << 4 ) {
				if ( delay == 0 ) {
					velocity = step * 1000;
				}
				spriteTimer[ index ] = 0;
			} else {
				velocity = 0;
			}
		} else {
			velocity = 0;
		}
		if ( !vertical && bossStartHealth == -1 ) {
			velocity += -( scrollSpeed * 1000 );
		}
		return (short) velocity;
	}

	/**
	 * Frees the slot and, when the type has a child, removes the first later slot whose parent is
	 * this slot, recursively.
	 */
	private void removeSprite( int index ) {
		if ( typeChild[ spriteType[ index ] ] > 0 ) {
			for ( int i = index; i < 40; i++ ) {
				if ( spriteParent[ i ] == index ) {
					removeSprite( i );
					break;
				}
			}
		}
		spriteType[ index ] = 0;
	}

	/**
	 * Aims a type 10 shot at the ship. Below a slope of 1 the arctangent is x / (1 + 0.28x²)
	 * converted with 57.296 degrees per radian; above it, 90 degrees minus the reciprocal form is
	 * used. The signs are then set from which side the ship is on. For dy equal to dx the slope is
	 * 1000, giving 90000 - 781 * 57 = 45483, about 45 degrees.
	 */
	private void fireAtPlayer( int index, int speed, int unusedA, int yOffset, int unusedB ) {
		int dy = spriteY[ 0 ] - spriteY[ index ];
		int dx = spriteX[ 0 ] - spriteX[ index ];
		// Keeps the slope division from dividing by zero when the ship is straight above or below.
		if ( dx == 0 ) {
			dx++;
		}
		int slope = Math.abs( dy * 1000 / dx );
		if ( slope < 0 ) {
			slope = -slope;
		}
		// arctangent approximation in thousandths of a degree
		int angle = slope < 1000 ? ( slope * 1000 / ( 1000 + 280 * ( slope * slope ) / 1000000 ) ) * 57296 / 1000
				: 90000 - (int) ( slope * 1000L / ( (long) slope * slope / 1000 + 280 ) ) * 57;
		int velX = cos( angle ) * speed / 1000;
		int velY = sin( angle ) * speed / 1000;
		if ( spriteX[ 0 ] < spriteX[ index ] ) {
			velX = -velX;
		}
		if ( spriteY[ 0 ] < spriteY[ index ] ) {
			velY = -velY;
		}
		spawnSprite( spriteX[ index ], spriteY[ index ] + yOffset, velX, velY, 10, -1 );
	}

	/**
	 * Fires a type 10 shot at a fixed angle in thousandths of a degree. With inheritVelocity, the
	 * shooter's current x velocity is added.
	 */
	private void fireInDirection( int index, int angle, int speed, boolean inheritVelocity ) {
		short baseVX = 0;
		if ( inheritVelocity ) {
			baseVX = spriteVX[ index ];
		}
		int x = spriteX[ index ];
		int y = spriteY[ index ];
		int velX = cos( angle ) * speed / 1000 + baseVX;
		spawnSprite( x, y, velX, sin( angle ) * speed / 1000, 10, -1 );
	}

	/**
	 * Axis-aligned overlap test, inclusive, so boxes that share an edge count as touching.
	 */
	private static boolean checkHitboxCollision( int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2 ) {
		if ( ay2 < by1 ) {
			return false;
		}
		if ( ay1 > by2 ) {
			return false;
		}
		if ( ax2 < bx1 ) {
			return false;
		}
		if ( ax1 > bx2 ) {
			return false;
		}
		return true;
	}

	/**
	 * With the ship as first, each side loses one (the other only when not at 127). Otherwise each
	 * side loses the other's original health unless it is at 127. For example, a shot with 1
	 * against an enemy with 3 leaves -2 and 2.
	 */
	private void exchangeDamage( int first, int second ) {
		if ( spriteHealth[ first ] > 0 && spriteHealth[ second ] > 0 ) {
			if ( first == 0 ) {
				spriteHealth[ first ]--;
				if ( spriteHealth[ second ] != 127 ) {
					spriteHealth[ second ]--;
					return;
				}
			} else {
				byte health = spriteHealth[ first ];
				if ( spriteHealth[ first ] != 127 ) {
					spriteHealth[ first ] -= spriteHealth[ second ];
				}
				if ( spriteHealth[ second ] != 127 ) {
					spriteHealth[ second ] -= health;
				}
			}
		}
	}

	private void drawSprite( Graphics g, int index ) {
		// The hit image replaces the animation frame for this one draw.
		if ( spriteHit[ index ] ) {
			g.drawImage( spriteImages[ typeHitImage[ spriteType[ index ] ] ], spriteX[ index ] / 1000, spriteY[ index ] / 1000 - cameraY,
					Graphics.HCENTER | Graphics.VCENTER );
			spriteHit[ index ] = false;
			return;
		}
		g.drawImage( spriteImages[ animations[ typeAnimation[ spriteType[ index ] ] ][ spriteFrame[ index ] ] ], spriteX[ index ] / 1000,
				spriteY[ index ] / 1000 - cameraY, Graphics.HCENTER | Graphics.VCENTER );
	}

	private void clearBeams() {
		for ( int i = 0; i < maxBeams; i++ ) {
			beamType[ i ] = -1;
		}
	}

	/**
	 * Uses the first free beam slot; the beam is dropped when all 12 are in use. The start point
	 * is offset by the type's beamOffsetX and beamOffsetY.
	 */
	private void spawnBeam( int x, int y, int type ) {
		int slot = -1;
		do {
			slot++;
			if ( slot >= maxBeams ) {
				return;
			}
		} while ( beamType[ slot ] != -1 );
		beamX[ slot ] = x + beamOffsetX[ type ];
		beamY[ slot ] = y + beamOffsetY[ type ];
		beamLength[ slot ] = beamReach[ type ];
		beamAge[ slot ] = 0;
		beamType[ slot ] = type;
	}

	/**
	 * A beam grows one unit per frame until its age reaches beamReach, then moves one step per
	 * frame. Hostile beams also drift with the scroll until a boss appears.
	 */
	private void updateBeams() {
		for ( int i = 0; i < maxBeams; i++ ) {
			if ( beamType[ i ] != -1 ) {
				if ( beamAge[ i ] == beamReach[ beamType[ i ] ] ) {
					beamX[ i ] += beamStepX[ beamType[ i ] ];
					beamY[ i ] += beamStepY[ beamType[ i ] ];
				} else {
					beamAge[ i ]++;
				}
				if ( beamHostile[ beamType[ i ] ] == 1 && bossStartHealth == -1 ) {
					beamX[ i ] -= scrollSpeed;
				}
			}
		}
		beamBlink = ( beamBlink == 1 ) ? 0 : beamBlink + 1;
	}

	/**
	 * Tests the beam tip, length - 1 steps from the start. A blocked tip leaves an impact effect
	 * and shortens the beam by one, so beams stop at walls.
	 */
	private void checkBeamTerrain() {
		if ( collisionSet > -1 ) {
			for ( int i = 0; i < maxBeams; i++ ) {
				if ( beamType[ i ] != -1 ) {
					int length = beamAge[ i ] < beamLength[ i ] ? beamAge[ i ] : beamLength[ i ];
					int tipX = ( beamX[ i ] + ( length - 1 ) * beamStepX[ beamType[ i ] ] ) * 1000;
					int tipY = ( beamY[ i ] + ( length - 1 ) * beamStepY[ beamType[ i ] ] ) * 1000;
					if ( tileBlocked( tipX, tipY, false ) == 1 ) {
						switch ( beamType[ i ] ) {
						case 0:
						case 1:
							spawnSprite( tipX, tipY, 106 );
							break;

						case 4:
						case 5:
						case 6:
							spawnSprite( tipX, tipY, 108 );
							break;

						default:
							spawnSprite( tipX, tipY, 107 );
							break;
						}
						beamLength[ i ]--;
					}
				}
			}
		}
	}

	private void drawBeams( Graphics g ) {
		for ( int i = 0; i < maxBeams; i++ ) {
			if ( beamType[ i ] != -1 ) {
				int type = beamType[ i ];
				int length = beamAge[ i ] < beamLength[ i ] ? beamAge[ i ] : beamLength[ i ];
				// Frees a grown beam with no length left or entirely left of the screen, and any
				// beam entirely right of it.
				if ( length < 1 && beamAge[ i ] == beamReach[ type ]
						|| beamAge[ i ] == beamReach[ type ] && beamX[ i ] < 0 && beamX[ i ] + beamLength[ i ] * beamStepX[ type ] < 0
						|| beamX[ i ] > screenWidth && beamX[ i ] + beamLength[ i ] * beamStepX[ type ] > screenWidth ) {
					beamType[ i ] = -1;
				} else {
					for ( int line = 0; line < beamThickness[ type ]; line++ ) {
						if ( beamThickness[ type ] % 2 == 1 ) {
							g.setColor( beamColors[ beamPalette[ type ] ][ line * 3 ], beamColors[ beamPalette[ type ] ][ line * 3 + 1 ],
									beamColors[ beamPalette[ type ] ][ line * 3 + 2 ] );
							if ( line == 0 ) {
								g.drawLine( beamX[ i ], beamY[ i ] - cameraY, beamX[ i ] + length * beamStepX[ type ],
										beamY[ i ] + length * beamStepY[ type ] - cameraY );
							} else {
								g.drawLine( beamX[ i ], beamY[ i ] - line - cameraY, beamX[ i ] + length * beamStepX[ type ],
										beamY[ i ] - line + length * beamStepY[ type ] - cameraY );
								g.drawLine( beamX[ i ], beamY[ i ] + line - cameraY, beamX[ i ] + length * beamStepX[ type ],
										beamY[ i ] + line + length * beamStepY[ type ] - cameraY );
							}
						} else {
							// Even thickness: the lines are stacked one pixel apart (downward for
							// horizontal beams, rightward otherwise), alternating two colours per
							// line and per frame.
							int shade = ( line + beamBlink ) % 2;
							g.setColor( beamColors[ beamPalette[ type ] ][ shade * 3 ], beamColors[ beamPalette[ type ] ][ shade * 3 + 1 ],
									beamColors[ beamPalette[ type ] ][ shade * 3 + 2 ] );
							if ( beamStepY[ type ] == 0 ) {
								g.drawLine( beamX[ i ], beamY[ i ] + line - cameraY, beamX[ i ] + length * beamStepX[ type ],
										beamY[ i ] + line + length * beamStepY[ type ] - cameraY );
							} else {
								g.drawLine( beamX[ i ] + line, beamY[ i ] - cameraY, beamX[ i ] + line + length * beamStepX[ type ],
										beamY[ i ] + length * beamStepY[ type ] - cameraY );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In mode 0, friendly beams are tested against the sprite's image box, and a hit shortens that
	 * beam. In mode 1, hostile beams are tested against the ship's two hitboxes. The beam box runs
	 * from start to end, widened by its thickness.
	 */
	private boolean hitByBeam( int index, int mode ) {
		int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ index ] ] ][ spriteFrame[ index ] ] ].getWidth() * 1000 / 2;
		int halfH = spriteImages[ animations[ typeAnimation[ spriteType[ index ] ] ][ spriteFrame[ index ] ] ].getHeight() * 1000 / 2;
		if ( mode == 0 ) {
			for ( int i = 0; i < maxBeams; i++ ) {
				if ( beamType[ i ] >= 0 && beamHostile[ beamType[ i ] ] == 0 ) {
					int length = beamAge[ i ] < beamLength[ i ] ? beamAge[ i ] : beamLength[ i ];
					if ( checkHitboxCollision( spriteX[ index ] - halfW, spriteY[ index ] - halfH, spriteX[ index ] + halfW, spriteY[ index ] + halfH,
							beamX[ i ] * 1000, beamY[ i ] * 1000, ( beamX[ i ] + length * beamStepX[ beamType[ i ] ] ) * 1000,
							( beamY[ i ] + beamThickness[ beamType[ i ] ] + length * beamStepY[ beamType[ i ] ] ) * 1000 ) ) {
						beamLength[ i ]--;
						return true;
					}
				}
			}
		} else {
			for ( int i = 0; i < maxBeams; i++ ) {
				if ( beamType[ i ] >= 0 && beamHostile[ beamType[ i ] ] == 1 ) {
					int length = beamAge[ i ] < beamLength[ i ] ? beamAge[ i ] : beamLength[ i ];
					for ( int box = 0; box < 2; box++ ) {
						int x1 = beamX[ i ] * 1000;
						int y1 = beamY[ i ] * 1000;
						int x2 = ( beamX[ i ] + length * beamStepX[ beamType[ i ] ] ) * 1000;
						int y2 = ( beamY[ i ] + beamThickness[ beamType[ i ] ] + length * beamStepY[ beamType[ i ] ] ) * 1000;
						// Orders the corners so the overlap test gets min before max.
						if ( x1 > x2 ) {
							int swap = x1;
							x1 = x2;
							x2 = swap;
						} else if ( y1 > y2 ) {
							int swap = y1;
							y1 = y2;
							y2 = swap;
						}
						if ( checkHitboxCollision( spriteX[ index ] + playerHitboxes[ box ][ 0 ] * 1000, spriteY[ index ] + playerHitboxes[ box ][ 1 ] * 1000,
								spriteX[ index ] + playerHitboxes[ box ][ 2 ] * 1000, spriteY[ index ] + playerHitboxes[ box ][ 3 ] * 1000, x1, y1, x2, y2 ) ) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void clearSparks() {
		for ( int i = 0; i < maxSparks; i++ ) {
			sparkAge[ i ] = -1;
		}
	}

	/**
	 * Places up to count sparks in free slots, searching only the first maxSparks - 1. Velocities
	 * are random up to ±3999, and the starting age is 0 to 9, so lifetimes vary from 11 to 20
	 * frames. A negative nextInt() % 3 makes about half of them large.
	 */
	private void spawnSparks( int x, int y, int count ) {
		for ( int n = 0; n < count; n++ ) {
			int slot = -1;
			while ( ++slot < maxSparks - 1 && sparkAge[ slot ] != -1 ) {
			}
			if ( slot < maxSparks - 1 ) {
				sparkX[ slot ] = x;
				sparkY[ slot ] = y;
				sparkVX[ slot ] = (short) ( random.nextInt() % 4000 );
				sparkVY[ slot ] = (short) ( random.nextInt() % 4000 );
				if ( random.nextInt() % 3 < 0 ) {
					sparkLarge[ slot ] = true;
				} else {
					sparkLarge[ slot ] = false;
				}
				sparkAge[ slot ] = (byte) Math.abs( random.nextInt() % 10 );
			}
		}
	}

	/**
	 * A spark dies on reaching age 20.
	 */
	private void updateSparks() {
		for ( int i = 0; i < maxSparks; i++ ) {
			if ( sparkAge[ i ] != -1 ) {
				sparkX[ i ] += sparkVX[ i ];
				sparkY[ i ] += sparkVY[ i ];
				sparkAge[ i ]++;
				if ( sparkAge[ i ] == 20 ) {
					sparkAge[ i ] = -1;
				}
			}
		}
	}

	private void drawSparks( Graphics g, boolean screenSpace ) {
		for ( int i = 0; i < maxSparks; i++ ) {
			if ( sparkAge[ i ] != -1 ) {
				// The green component drops by 17 every four frames of age.
				g.setColor( 16777028 - 4352 * ( sparkAge[ i ] / 4 ) );
				int x = sparkX[ i ] / 1000;
				int y = sparkY[ i ] / 1000;
				if ( !screenSpace ) {
					y -= cameraY;
				}
				if ( x > 0 && x < screenWidth && y > 0 && y < viewHeight ) {
					if ( sparkLarge[ i ] ) {
						g.drawLine( x, y, x + 1, y );
						g.drawLine( x, y + 1, x + 1, y + 1 );
					} else {
						g.drawLine( x, y, x, y );
					}
				} else {
					// Sparks outside the view are freed at once.
					sparkAge[ i ] = -1;
				}
			}
		}
	}

	private void updateStars() {
		for ( int i = 0; i < 11; i++ ) {
			starX[ i ] -= starSpeed[ i ] * scrollSpeed;
			// A star that passes the left edge comes back at the right edge at a new random
			// height.
			if ( starX[ i ] < 0 ) {
				starX[ i ] = screenWidth + starSpeed[ i ] * scrollSpeed;
				starY[ i ] = random.nextInt() % starfieldHeight;
				if ( starY[ i ] < 0 ) {
					starY[ i ] = -starY[ i ];
				}
			}
		}
	}

	/**
	 * A full redraw draws the HUD image (filling black if it is narrower than the screen) and
	 * every digit. Otherwise only the score digits that changed are redrawn, working from the
	 * rightmost, and lives are shown capped at 9.
	 */
	private void drawHud( Graphics g, boolean full ) {
		if ( full ) {
			if ( hudImage.getWidth() < screenWidth ) {
				g.setColor( 0 );
				g.fillRect( 0, viewHeight, screenWidth, screenHeight - viewHeight );
			}
			g.drawImage( hudImage, 0, viewHeight, Graphics.TOP | Graphics.LEFT );
		}
		if ( shownScore != this.score || full ) {
			int y = viewHeight + 15;
			// x of the rightmost score digit: 28 + digit width + 3 + 56, for example 94 for
			// 7-pixel digits.
			int x = 28 + ( digitImages[ 0 ].getWidth() + 3 + 8 * scoreDigits );
			int value = this.score;
			for ( int i = 0; i < scoreDigits; i++ ) {
				int digit = value % 10;
				if ( digit != shownDigits[ i ] || full ) {
					g.drawImage( digitImages[ digit ], x, y, Graphics.TOP | Graphics.RIGHT );
				}
				shownDigits[ i ] = digit;
				value /= 10;
				x -= 8;
			}
			shownScore = this.score;
		}
		if ( shownLives != lives || full ) {
			int y = viewHeight + 15;
			int shown = lives > 9 ? 9 : lives;
			g.drawImage( digitImages[ shown ], 132, y, Graphics.TOP | Graphics.LEFT );
			shownLives = lives;
		}
		// During a fade-in hudDirty stays set, so the HUD is redrawn every frame until the fade
		// ends.
		if ( fadingIn ) {
			hudDirty = true;
			return;
		}
		hudDirty = false;
	}

	/**
	 * Cooldowns start at -1 so every slot can fire at once. Power resets only for a new game, and
	 * the drone is rebuilt to match the current power.
	 */
	private void resetWeapons() {
		for ( int i = 0; i < 6; i++ ) {
			weaponCooldown[ i ] = -1;
		}
		if ( newGame ) {
			powerLevel = 0;
		}
		if ( droneIndex > 0 ) {
			removeSprite( droneIndex );
			droneIndex = 0;
		}
		spawnDrone();
	}

	/**
	 * Adds a drone only at power 3 or more, and clears the input trail either way.
	 */
	private void spawnDrone() {
		if ( powerLevel >= 3 ) {
			droneIndex = spawnSprite( spriteX[ 0 ], spriteY[ 0 ], 111 );
		}
		trailIndex = 0;
		for ( int i = 0; i < trailLength; i++ ) {
			for ( int j = 0; j < 4; j++ ) {
				inputTrail[ i ][ j ] = false;
			}
		}
	}

	/**
	 * The angle is in thousandths of a degree; the 0 to 90 degree table is mirrored into the other
	 * quadrants. 135000 reads entry 45, and 225000 gives minus entry 45.
	 */
	private int sin( int angle ) {
		int degrees = ( Math.abs( angle ) / 1000 ) % 360;
		if ( degrees >= 0 && degrees < 90 ) {
			return sineTable[ degrees ];
		}
		if ( degrees >= 90 && degrees < 180 ) {
			return sineTable[ 90 - ( degrees - 90 ) ];
		}
		if ( degrees >= 180 && degrees < 270 ) {
			return -sineTable[ degrees - 180 ];
		}
		return -sineTable[ 90 - ( degrees - 270 ) ];
	}

	private int cos( int angle ) {
		return sin( angle + 90000 );
	}

	/**
	 * Reads four bytes with the most significant first; bytes 0, 0, 1, 2 give 258.
	 */
	private static int readBigEndianInt( byte[] data, int offset, int unused ) {
		int value = 0;
		for ( int i = 0; i < 4; i++ ) {
			value |= ( data[ offset + 4 - i - 1 ] & 0xff ) << i * 8;
		}
		return value;
	}

	/**
	 * In phase 2 it draws a five-line streak from the left edge to the ship's left side.
	 */
	private void drawExitTrail( Graphics g ) {
		if ( stageEndPhase == 2 ) {
			int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ 0 ] ] ][ 0 ] ].getWidth() * 1000 / 2;
			int x = ( spriteX[ 0 ] - halfW ) / 1000;
			int y = spriteY[ 0 ] / 1000 - cameraY - 3;
			g.setColor( 255, 255, 255 );
			g.drawLine( 0, y, x, y );
			g.setColor( 11, 171, 219 );
			g.drawLine( 0, y - 1, x, y - 1 );
			g.drawLine( 0, y + 1, x, y + 1 );
			g.setColor( 11, 102, 225 );
			g.drawLine( 0, y - 2, x, y - 2 );
			g.drawLine( 0, y + 2, x, y + 2 );
		}
	}

	/**
	 * A tile-less stage is cleared once every spawn has been used and no category 5 sprite is
	 * left, starting the exit run with lasting invulnerability.
	 */
	private void updateStageProgress() {
		if ( tileSet == -1 && spawnIndex == spawnTypes.length && stageEndPhase < 1 ) {
			boolean cleared = true;
			for ( int i = 0; i < 40; i++ ) {
				if ( typeCategory[ spriteType[ i ] ] == 5 ) {
					cleared = false;
				}
			}
			if ( cleared ) {
				invulnerableTimer = -1;
				stageEndPhase++;
			}
		}
		if ( spriteHealth[ 0 ] == 0 ) {
			// On the first frame of death the drone blows up and the height is saved for the
			// respawn. Every frame adds explosions while the ship drifts right and falls faster.
			if ( deathTimer == 0 ) {
				sound.play( 9, false, false );
				if ( droneIndex > 0 ) {
					spawnSprite( spriteX[ droneIndex ], spriteY[ droneIndex ], 108 );
					removeSprite( droneIndex );
					droneIndex = 0;
				}
				respawnY = spriteY[ 0 ];
			}
			int halfW = spriteImages[ animations[ typeAnimation[ spriteType[ 0 ] ] ][ spriteFrame[ 0 ] ] ].getWidth() * 1000 / 2;
			spawnSprite( spriteX[ 0 ] + random.nextInt() % halfW, spriteY[ 0 ], 108 );
			spawnSparks( spriteX[ 0 ], spriteY[ 0 ], 8 );
			spriteVX[ 0 ] = (short) ( ( shipSpeed / 4 ) * 1000 );
			spriteVY[ 0 ] = (short) ( ++deathTimer * 220 > 32767 ? 32767 : deathTimer * 220 );
			// Once the ship has fallen half a view below the world, a life is lost and the ship
			// respawns with power 0. With no lives left, the game fades out and then shows game
			// over.
			if ( spriteY[ 0 ] / 1000 > worldHeight + viewHeight / 2 ) {
				if ( lives == 0 ) {
					if ( !fadingOut ) {
						fadeOutRequested = true;
					} else if ( fadeDone ) {
						setScreen( 30 );
						setGameState( 2 );
					}
				} else {
					lives--;
					spriteHealth[ 0 ] = 1;
					powerLevel = 0;
					spawnPlayer();
					resetWeapons();
				}
			}
		}
		// An extra life for every 75000 points.
		if ( score >= nextLifeScore ) {
			lives++;
			nextLifeScore += 75000;
			hudDirty = true;
		}
		if ( spriteX[ 0 ] / 1000 > screenWidth && spriteHealth[ 0 ] > 0 ) {
			// Past the right edge, a fade-out is requested; when it finishes, the next stage
			// starts.
			if ( !fadingOut && spriteX[ 0 ] / 1000 < screenWidth << 1 ) {
				fadeOutRequested = true;
				return;
			}
			if ( fadeDone ) {
				setPlayState( 4 );
			}
		}
	}

	/**
	 * Packed format: an int count, then count pairs of big-endian ints (offset, size), then, when
	 * withHeader is set, the shared 772-byte block. Offsets are measured from the end of all that.
	 * A count of 10 gives an 80-byte table.
	 */
	public final void openResource( String name, boolean withHeader ) {
		resourceStream = new DataInputStream( getClass().getResourceAsStream( name ) );
		try {
			resourceCount = resourceStream.readInt();
		} catch ( Exception e ) {
		}
		resourceOffsets = new int[ resourceCount ];
		resourceSizes = new int[ resourceCount ];
		// resourceCount << 1 << 2 is eight bytes per entry.
		byte[] table = readResource( resourceCount << 1 << 2, false );
		for ( int i = 0; i < resourceCount; i++ ) {
			resourceOffsets[ i ] = readBigEndianInt( table, i << 3, 4 );
			resourceSizes[ i ] = readBigEndianInt( table, ( i << 3 ) + 4, 4 );
		}
		if ( withHeader ) {
			sharedHeader = readResource( headerLength, false );
		}
		resourcePosition = 0;
	}

	public final void closeResource() {
		try {
			resourceStream.close();
		} catch ( Exception e ) {
		}
		sharedHeader = null;
	}

	/**
	 * Reads until the buffer is full or the stream ends, and advances resourcePosition by the
	 * length requested. With withHeader, the result is length + 772 bytes: the first 37 bytes, the
	 * shared block, then the rest.
	 */
	public final byte[] readResource( int length, boolean withHeader ) {
		byte[] data = new byte[ length ];
		int read = 0;
		int total = 0;
		do {
			try {
				read = resourceStream.read( data, total, data.length - total );
			} catch ( Exception e ) {
			}
			total += read;
		} while ( read != -1 && total < data.length );
		resourcePosition += length;
		if ( withHeader ) {
			// the shared header bytes are spliced back into each entry
			byte[] joined = new byte[ data.length + sharedHeader.length ];
			System.arraycopy( data, 0, joined, 0, headerSplit );
			System.arraycopy( sharedHeader, 0, joined, headerSplit, sharedHeader.length );
			System.arraycopy( data, headerSplit, joined, headerSplit + sharedHeader.length, data.length - headerSplit );
			return joined;
		}
		return data;
	}

	/**
	 * Opens, seeks, decodes and closes for a single image. Batch loads use the open, seek and read
	 * calls directly so the file is opened only once.
	 */
	public final Image loadImageResource( String name, int index ) {
		openResource( name, true );
		seekResource( index );
		byte[] data = readResource( resourceSizes[ index ], true );
		closeResource();
		return Image.createImage( data, 0, data.length );
	}

	/**
	 * Skips forward from resourcePosition to the entry's offset. Entries must be visited in
	 * increasing order, because a negative distance skips nothing while the position is still
	 * updated.
	 */
	public final void seekResource( int index ) {
		int distance = resourceOffsets[ index ] - resourcePosition;
		int skipped = 0;
		int total = 0;
		do {
			try {
				skipped = resourceStream.skipBytes( distance );
			} catch ( Exception e ) {
			}
			total += skipped;
		} while ( skipped != -1 && total < distance );
		resourcePosition = resourceOffsets[ index ];
	}

	public final void saveGame() {
		// nothing is saved while the cheat is active
		if ( cheatProgress != -1 ) {
			// Deleting first gives the new record id 1, which loadGame reads. The field order must
			// match loadGame exactly.
			try {
				RecordStore.deleteRecordStore( "s" );
			} catch ( Exception e ) {
			}
			try {
				RecordStore store = RecordStore.openRecordStore( "s", true );
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bytes );
				out.writeBoolean( sound.musicEnabled );
				out.writeBoolean( sound.vibrationEnabled );
				out.writeBoolean( autoFire );
				for ( int i = 0; i < stagesUnlocked.length; i++ ) {
					out.writeInt( stagesUnlocked[ i ] );
				}
				out.writeInt( unlockedEpisodes );
				out.writeInt( episode );
				out.writeUTF( lastName );
				out.writeInt( uploadCount );
				for ( int i = 0; i < highScoreNames.length; i++ ) {
					out.writeUTF( highScoreNames[ i ] );
					out.writeInt( highScores[ i ] );
				}
				byte[] record = bytes.toByteArray();
				store.addRecord( record, 0, record.length );
				store.closeRecordStore();
				return;
			} catch ( Exception e ) {
				// On failure it shows a warning alert that stays until dismissed.
				Alert alert = new Alert( texts[ 112 ], texts[ 111 ], null, AlertType.WARNING );
				alert.setTimeout( Alert.FOREVER );
				display.setCurrent( alert );
				return;
			}
		}
	}

	/**
	 * Reads record 1 in the order saveGame writes it. Any failure, including a missing store,
	 * rewrites the save from the current values, and fields read before the failure are kept.
	 */
	private void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore( "s", false );
			byte[] record = store.getRecord( 1 );
			ByteArrayInputStream bytes = new ByteArrayInputStream( record );
			DataInputStream in = new DataInputStream( bytes );
			sound.musicEnabled = in.readBoolean();
			sound.vibrationEnabled = in.readBoolean();
			autoFire = in.readBoolean();
			for ( int i = 0; i < stagesUnlocked.length; i++ ) {
				stagesUnlocked[ i ] = in.readInt();
			}
			unlockedEpisodes = in.readInt();
			episode = in.readInt();
			lastName = in.readUTF();
			uploadCount = in.readInt();
			for ( int i = 0; i < highScoreNames.length; i++ ) {
				highScoreNames[ i ] = in.readUTF();
				highScores[ i ] = in.readInt();
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			saveGame();
		}
	}

	/**
	 * Reads an int count followed by that many big-endian shorts. A missing or short resource
	 * gives an empty array or trailing zeros instead of an error.
	 */
	private short[] readShortResource( String name ) {
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( name ) );
		int count = 0;
		try {
			count = in.readInt();
		} catch ( Exception e ) {
		}
		short[] values = new short[ count ];
		try {
			for ( int i = 0; i < values.length; i++ ) {
				values[ i ] = in.readShort();
			}
			in.close();
		} catch ( Exception e ) {
		}
		return values;
	}

	/**
	 * Same layout as readShortResource but with bytes.
	 */
	private byte[] readByteResource( String name ) {
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( name ) );
		int count = 0;
		try {
			count = in.readInt();
		} catch ( Exception e ) {
		}
		byte[] values = new byte[ count ];
		try {
			for ( int i = 0; i < values.length; i++ ) {
				values[ i ] = in.readByte();
			}
			in.close();
		} catch ( Exception e ) {
		}
		return values;
	}

	/**
	 * Ignored while the logo and loader run. On the main menu, presses are matched against
	 * cheatSequence. Outside active play only presses set flags, so the menus see each press once
	 * when they clear the flags after acting.
	 */
	public final void handleKey( int keyCode, boolean pressed, boolean unused ) {
		if ( gameState >= 0 ) {
			if ( screenState == 0 && cheatProgress >= 0 && pressed ) {
				if ( keyCode == cheatSequence[ cheatProgress ] ) {
					cheatProgress++;
					if ( cheatProgress == cheatSequence.length ) {
						cheatProgress = -1;
						unlockedEpisodes = 3;
						for ( int i = 0; i <= 3; i++ ) {
							stagesUnlocked[ i ] = 13;
						}
						refreshOptionLabels();
						flashScreen = true;
					}
				} else {
					cheatProgress = 0;
				}
			}
			// key releases only matter during play
			if ( !pressed && ( gameState != 1 || playState != 1 ) ) {
				return;
			}
			switch ( keyCode ) {
			// With the cheat active, this key toggles invulnerability between 9999 and 0.
			case -10:
				if ( cheatProgress == -1 && invulnerableTimer > 0 && pressed ) {
					invulnerableTimer = 0;
					clearKeys();
				} else if ( cheatProgress == -1 && invulnerableTimer == 0 && pressed ) {
					invulnerableTimer = 9999;
					clearKeys();
				}
				this.selectHeld = pressed;
				break;

			case -7:
				softRightHeld = pressed;
				return;

			case -6:
				softLeftPressed = pressed;
				return;

			case -5:
				centreHeld = pressed;
				firePressed = pressed;
				return;

			case -4:
				rightHeld = pressed;
				return;

			case -3:
				leftHeld = pressed;
				return;

			case -2:
				downHeld = pressed;
				return;

			case -1:
				upHeld = pressed;
				return;

			// With the cheat active, pound lowers power and removes the drone at 2. In layout 1 it
			// is also fire.
			case Canvas.KEY_POUND:
				if ( cheatProgress == -1 && powerLevel > 0 && pressed ) {
					if ( --powerLevel == 2 ) {
						removeSprite( droneIndex );
						droneIndex = 0;
					}
					clearKeys();
				}
				if ( keyLayout == 1 ) {
					firePressed = pressed;
					return;
				}
				break;

			// With the cheat active, star raises power and adds the drone at 3. In layout 1 it is
			// also right.
			case Canvas.KEY_STAR:
				if ( cheatProgress == -1 && powerLevel < 6 && pressed ) {
					if ( ++powerLevel == 3 ) {
						spawnDrone();
					}
					clearKeys();
				}
				if ( keyLayout == 1 ) {
					rightHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM0:
				if ( cheatProgress == -1 && pressed ) {
					paused = !paused;
					clearKeys();
					return;
				}
				break;

			case Canvas.KEY_NUM1:
				if ( keyLayout == 1 ) {
					upHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM2:
				if ( keyLayout == 0 ) {
					upHeld = pressed;
					return;
				}
				if ( keyLayout == 1 ) {
					leftHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM3:
				if ( keyLayout == 1 ) {
					downHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM4:
				if ( keyLayout == 0 ) {
					leftHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM5:
				if ( keyLayout != 0 && keyLayout != 2 ) {
					break;
				}
				firePressed = pressed;
				return;

			case Canvas.KEY_NUM6:
				if ( keyLayout == 0 ) {
					rightHeld = pressed;
					return;
				}
				break;

			case Canvas.KEY_NUM8:
				if ( keyLayout == 0 ) {
					downHeld = pressed;
					return;
				}
				break;

			default:
				break;
			}
		}
	}

	private void clearKeys() {
		centreHeld = false;
		softLeftPressed = false;
		softRightHeld = false;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		firePressed = false;
		selectHeld = false;
	}

	/**
	 * Shows a modal alert that returns to the current display when dismissed.
	 */
	private void showAlert( String title, String text, AlertType type ) {
		Alert alert = new Alert( title, text, null, type );
		alert.setTimeout( Alert.FOREVER );
		display.setCurrent( alert, display.getCurrent() );
	}

	/**
	 * Network worker. It waits for any earlier request, then downloads the online table or submits
	 * the score depending on fetchRequested. The result is reported through networkStatus: -1 for
	 * success, 3 for failure with an alert.
	 */
	public final void run() {
		networkStatus = 1;
		if ( previousThread != null ) {
			try {
				previousThread.join();
			} catch ( InterruptedException e ) {
			}
		}
		previousThread = Thread.currentThread();
		if ( scoreUrl == null ) {
			showAlert( "Error", "Online scores not enabled on your device.", AlertType.ERROR );
			networkStatus = 3;
			return;
		}
		if ( fetchRequested ) {
			try {
				ScoreClient client = new ScoreClient();
				client.loadScores( scoreUrl, gameId );
				String[] names = client.names;
				int[] values = client.scores;
				// Names are trimmed from the end until they fit half the width reported by the
				// score client, but never below 8 characters.
				int maxWidth = client.getWidth() / 2;
				onlineScoreLines = new String[ names.length ];
				for ( int i = 0; i < names.length; i++ ) {
					String name = names[ i ];
					int length;
					for ( length = name.length(); length > 8 && smallFont.substringWidth( name, 0, length ) > maxWidth; length-- ) {
					}
					onlineScoreLines[ i ] = ( i + 1 ) + ") " + name.substring( 0, length ) + " - " + values[ i ];
				}
				networkStatus = -1;
				return;
			} catch ( Exception e ) {
				networkStatus = 3;
				showAlert( "Error", e.getMessage(), AlertType.ERROR );
				return;
			}
		}
		try {
			ScoreClient client = new ScoreClient();
			// The timeout clock restarts here, so time spent waiting for an earlier request does
			// not count against this one.
			networkStatus = 1;
			networkStart = System.currentTimeMillis();
			client.submitScore( scoreUrl, gameId, score );
			networkStatus = -1;
			// The reply is shown as an info alert only when it has text.
			if ( client.responseText.length() > 0 ) {
				showAlert( client.responseTitle, client.responseText, AlertType.INFO );
			}
		} catch ( Exception e ) {
			networkStatus = 3;
			showAlert( "Error", e.getMessage(), AlertType.ERROR );
		}
	}
}
