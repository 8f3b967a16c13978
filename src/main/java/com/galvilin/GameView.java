/*
 * Runs the game's screens from one loop. The constructor parses the packed header asset into
 * offset tables, text and number tables, tile layouts and tile groups. run() then loads the title
 * sprite sets, creates the GameState and its SaveSlotMenu, and repeats updateInput, updateScreen
 * and repaint at most about every 40 ms until exitRequested is set. The static gameState picks the
 * branch each of these takes, and most input handlers set screenChanged for updateScreen to act
 * on. Sprite sets list image and frame ids from resUI.bin, which updateRefs reference-counts,
 * loading or dropping images to match, while the press, drag, release and key callbacks only
 * record state that takeKeyCode and readTouchCode consume at the start of each pass.
 */
package com.galvilin;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.device.DeviceBridge;
import com.login.task.LoginTask;
import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.GameThread;

import game.engine.media.audio.SoundManager;
import game.engine.media.audio.SoundPlayer;
import game.ui.graphics.CanvasPainter;
import game.ui.graphics.ImageBuffer;
import game.ui.graphics.TextFont;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public class GameView implements Runnable {
	/**
	 * Selects the current screen for updateInput, updateScreen, paint and readTouchCode: 1
	 * settings, 2 and 5 scrolled text pages, 99 and 100 title screens, 101 the game world, 102 the
	 * paused prompt, 103 the SaveSlotMenu screen, 106 the logo pages, 107 the startup step, 108
	 * the intro animations and 120 slot and difficulty choice.
	 */
	public static byte gameState;
	/**
	 * Ratios of touchX and touchY to the view size, computed once in run() after the first loading
	 * loop.
	 */
	public static float scaleX;
	public static float scaleY;
	public static int touchX;
	public static int touchY;
	/**
	 * One use count per frame list, indexed like tileMap; updateRefs raises or lowers it as sprite
	 * sets and maps are loaded and released.
	 */
	private static byte[] mapRefCounts;
	/**
	 * Screen size used by every layout calculation; read from the header only when its extra-block
	 * bit is set, and listTop is derived from viewHeight right after.
	 */
	public static short viewWidth;
	public static short viewHeight;
	public static int focusIndex = -1;
	/**
	 * Compared with 600 when the on-screen joystick is first placed; below it, updateScreen uses
	 * the smaller radius and margins.
	 */
	public static int designHeight = 854;
	static byte headerByte = 0;
	protected static TextFont font = TextFont.getFont(TextFont.FACE_SYSTEM, TextFont.DIRECTION_NORMAL, TextFont.SIZE_SMALL);
	public static boolean paused = false;
	/**
	 * Sprite set 2, loaded by ensureResources: drawGlyphs takes digit and sign parts from it, and
	 * updateScreen takes the joystick anchors from parts 6 and 7 of its frame 0.
	 */
	public static Vector glyphSprites = new Vector<>();
	public static boolean shopDone = false;
	/** 颜色控制字符 */
	public static char colorEscapeChar = '$';
	/** 颜色控制符字符串 */
	public static String colorEscapeStr = "$";
	/**
	 * While true, paint shows only the logo image chosen by logoStep instead of the gameState
	 * screens; a -7 key on the first logo page clears it.
	 */
	static boolean logoMode = false;
	public static boolean touchConsumed = false;
	public static boolean optionFlagB = false;
	public static boolean optionFlagC = false;
	/**
	 * Cursor of whichever list the current screen shows, such as the main-menu row or the top line
	 * of a text page; updateScreen also writes fixed values into it when leaving a screen, such as
	 * 1 after settings, so the main menu comes back on the row that opened it.
	 */
	public int selectedIndex;
	public int menuCount;
	/**
	 * Loading progress drawn by paint's overlay while above zero and loadingDone is set;
	 * updateRefs, loadMapData and loadSprites raise it as they work and set it to -1 when
	 * finished, which hides the overlay.
	 */
	public byte loadPercent;
	/**
	 * Screen to return to when the pause prompt (state 102) is dismissed; pauseGame stores it and
	 * onLoadDone restores it.
	 */
	public byte prevState;
	/**
	 * Bit index that updateScreen passes to hero.bitField when a slot screen hands over to the
	 * world; the world's -6 and -7 handlers set it to 4 before leaving.
	 */
	public byte exitTarget;
	public byte stateFlags;
	/**
	 * Screen that settings, text pages, SaveSlotMenu and slot selection go back to; onScreenKey
	 * records gameState here before switching away.
	 */
	public byte returnState;
	public GameState hero;
	protected SaveSlotMenu currentScreen;
	/**
	 * Shared by two screens: in settings it holds background music off (0) or on (1), and in slot
	 * selection (state 120, subMenu 1) the chosen difficulty 0 to 2, later copied to
	 * hero.difficulty.
	 */
	public int musicSetting;
	/**
	 * In settings, the auto-heal row value 0 to 9, stored in hero.thresholds[0] times ten; in slot
	 * selection it instead records how the screen ended: 1 start a new game, 2 go back, 3 a slot
	 * was loaded.
	 */
	public int hpSetting;
	public int mpSetting;
	public int savedExtra2;
	public int soundSetting;
	public int savedExtra;
	/**
	 * Focused row in settings (0 to 3) or focused save slot (0 to 2) in slot selection.
	 */
	public int menuFocus;
	public int offsetX;
	public int offsetY;
	public int anchorX;
	public int anchorY;
	public int frameTick;
	int currentMap;
	ImageBuffer snapshotImage;
	CanvasPainter snapshotGraphics;
	public short touchDownX;
	public short touchDownY;
	public String[] helpTexts;
	public String[] smsTexts;
	public String[] tipLines;
	public int lastCursor;
	public int lastCursor2;
	int menuX;
	int menuY;
	private byte menuCountCopy;
	/**
	 * Wrapped text of stringTable pages 3 and 12, built once during startup and shown by states 2
	 * and 5 respectively.
	 */
	private String[] dialogLines;
	private String[] dialogLines2;
	/**
	 * Last point at which a drag scrolled a text page; onKeyEvent moves pressY to dragY each time
	 * the finger travels more than one lineHeight.
	 */
	public short pressX;
	public short pressY;
	public short dragX;
	private int drawCount;
	private String headerFile = "res.png";
	private String uiDataFile = "resUI.bin";
	private String dataSetFile = "resDataSets.bin";
	private String filesFile = "resFiles.bin";
	private String imageFile = "resimg.png";
	private String frameDataFile = "resFrame.bin";
	/**
	 * False during run()'s first startup loop so that paint does not draw the loading overlay
	 * before the title sprites exist.
	 */
	private boolean loadingDone = true;
	public boolean scrollFlag = true;
	/**
	 * Four spare sprite vectors; releaseResources clears each one so its images and frames lose
	 * their references.
	 */
	private Vector[] vectorPool = new Vector[4];
	public boolean flipCoords = true;
	/**
	 * Pairs of key codes read from the header as incoming code then replacement; onCodeEvent swaps
	 * a key for the replacement of the first pair that matches.
	 */
	public byte[] keyMap = null;
	/**
	 * Key currently held, as delivered by onCodeEvent after remapping; 0 when none, and 100 is
	 * used as the signal to leave the pause prompt.
	 */
	private int pressedCode = 0;
	private byte repeatDelay = 0;
	/**
	 * Countdown lowered by takeKeyCode on each call; set to 16 after a single report is consumed
	 * and to 8 by onRepeat, and onCodeEvent checks whether it has run out.
	 */
	private byte repeatTimer = 0;
	/**
	 * Nonzero makes the next takeKeyCode report the held key once and then clear it; onRepeat sets
	 * it to -1 and a new key from onCodeEvent resets it to 0.
	 */
	public int pendingKey = 0;
	/**
	 * Counts down from 5 during run()'s first loading loop, then grows by one per main-loop pass
	 * and serves as the animation clock for arrows, slot animations and scroll icons.
	 */
	public int introTicks = 0;
	/**
	 * Row step of text pages, two pixels taller than the font; onKeyEvent also uses it as the drag
	 * distance that scrolls one line.
	 */
	protected byte lineHeight = (byte) (GameView.font.getHeight() + 2);
	public Vector uiSprites = new Vector<>();
	protected Vector coverSprites = new Vector<>();
	/**
	 * Ends run()'s main loop once set; onLoadDone sets it when keepRunning has been cleared.
	 */
	private boolean exitRequested = false;
	private final byte STATE_0;
	private final byte STATE_99;
	public final byte STATE_101;
	public final byte STATE_102;
	public final byte STATE_103;
	public final byte STATE_104;
	public final byte STATE_105;
	public final byte STATE_106;
	public final byte STATE_107;
	public final byte STATE_108;
	public final byte STATE_109;
	public final byte STATE_110;
	public final byte STATE_111;
	public int stateTimer;
	public final byte MENU_0;
	public final byte MENU_6;
	public final byte MENU_1;
	public final byte MENU_2;
	public final byte MENU_5;
	public final byte MENU_4;
	public final byte MENU_3;
	public final byte STATE_120;
	public boolean hasShop;
	public boolean hasFeatureD;
	public boolean hasFeatureC;
	protected boolean soundOn;
	protected boolean musicOn;
	protected byte savedSlot;
	protected boolean isBuying;
	protected int savedSlotCopy;
	protected byte volumeLevel;
	protected byte extraSetting;
	protected byte extraSetting2;
	private byte drawStage;
	private String[] menuItems;
	protected Vector fontSpritesSmall;
	protected Vector panelSprites;
	protected Vector iconSprites;
	protected Vector spareSprites;
	protected Vector statsArray;
	protected Vector loadingSpinner;
	protected Vector effectVec;
	protected Vector splashAnim;
	protected Vector logoAnim;
	protected Vector titleAnim;
	protected Vector openingAnim;
	protected Vector extraSprites;
	protected Vector slotSprites;
	protected Vector slotSprites2;
	protected Vector slotSprites3;
	protected Vector reserveSprites;
	protected Vector itemData;
	protected Vector skillData;
	protected Vector monsterData;
	protected Vector npcData;
	protected Vector questData;
	protected Vector shopData;
	protected Vector mapData;
	protected Vector effectData;
	protected Vector dropData;
	protected Vector levelData;
	protected Vector miscData;
	public int spinnerTick;
	public int introStage;
	public int splashFrame;
	public int logoFrame;
	public int titleFrame;
	public int openingFrame;
	public int spareCounter;
	public int splashLength;
	public int logoLength;
	public int titleLength;
	public int openingLength;
	public int extraCounter;
	/**
	 * Players for music and effects: slot 0 is the single background music player used by
	 * playEffect, and effect type t above 20 lives in slot t minus 20, so the 59 slots cover types
	 * up to 78.
	 */
	SoundPlayer[] effectPlayers;
	/**
	 * Type and loop count of the music last started by playEffect, kept so onLoadDone can restart
	 * the same track after a pause.
	 */
	byte effectId;
	byte effectParam;
	protected byte toneIndex;
	protected byte[] keyBuffer;
	protected byte[] stateBuffer;
	protected byte[] dataBuffer;
	protected byte tipIndex;
	/**
	 * When false, the next onLoadDone call sets exitRequested and ends the main loop.
	 */
	boolean keepRunning;
	boolean loadingData;
	int loadTicks;
	/**
	 * Set by input handlers when the current screen should finish; updateScreen performs the
	 * matching transition and clears it, on the same loop pass since it runs right after
	 * updateInput.
	 */
	boolean screenChanged;
	/**
	 * True between run() creating the GameState and the first startup pass of updateScreen, which
	 * uses it to do one-time setup such as wrapping the text pages.
	 */
	boolean initialized;
	boolean pendingSave;
	boolean pendingLoad;
	int loadStep;
	/**
	 * Loop passes between steps of the scripted tutorials in updateInput; with 10, a script acts
	 * when its timer reaches 10, 20, 30 and so on.
	 */
	private short tutorialInterval;
	public final byte CMD_1;
	public final byte CMD_2;
	public final byte CMD_3;
	public final byte CMD_4;
	public final byte CMD_5;
	public final byte CMD_6;
	public final byte CMD_7;
	public final byte CMD_8;
	public final byte CMD_9;
	public final byte CMD_10;
	public final byte CMD_11;
	public final byte CMD_12;
	public final byte CMD_13;
	public final byte CMD_14;
	public final byte CMD_15;
	public final byte CMD_16;
	public final byte CMD_17;
	public final byte CMD_18;
	public final byte CMD_64;
	public final byte CMD_65;
	public final byte CMD_66;
	public boolean shopRequested;
	public String[] scrollLines;
	public int subMenu;
	public boolean textReady;
	public boolean inputLocked;
	public boolean menuLocked;
	public boolean dialogOpen;
	public boolean vibrateOn;
	public boolean autoSave;
	public boolean fastMode;
	public boolean debugDraw;
	/**
	 * Bit position used by isCellEmpty; with 24 it tests whether the top 8 bits of a frame part
	 * are all set.
	 */
	int pageShift;
	/**
	 * Scale value passed to drawRegionTransformed, chosen per image id in drawSpriteImage just
	 * before each draw.
	 */
	int effectScale;
	/**
	 * Text colors chosen by $ escapes in drawTextAligned: a digit after $ picks entries 0 to 9 and
	 * a lowercase letter picks entry 10 plus its offset from a, so with 24 entries only $a to $n
	 * change the color.
	 */
	public int[] paletteColors;
	Vector wrapBuffer;
	/**
	 * Top of the scrolled list area; the constructor sets it to half the view height plus 80, and
	 * onMenuKey uses the space below it to work out how far the list can scroll.
	 */
	public int listTop;
	/**
	 * Music type per level id, read by onSettingsKey to restart the current level's track when
	 * music is switched back on.
	 */
	public byte[] levelMusic;
	int logoStep;
	ImageBuffer coverImageA;
	ImageBuffer coverImageB;
	public boolean canPause;
	public final boolean touchEnabled;
	public boolean pausedFlag;
	public int highlightColor;
	public int shadowColor;
	boolean skipFlag;
	/**
	 * 1 between onPress and onRelease; readTouchCode keeps reporting a touch while it is positive,
	 * and onDrag moves the touch point only while it is.
	 */
	public short touchActive;
	/**
	 * Packed touch point with x in the upper 16 bits and y in the lower 16, as built by
	 * setTouchPoint and readTouchCode.
	 */
	public int touchCode;
	public int lastTouchX;
	public int lastTouchY;
	public int lastTouchCode;
	public short dragY;
	/**
	 * While true, onPress and onDrag leave the drag points alone; onRelease clears it.
	 */
	public boolean dragLocked;
	/**
	 * Up to 29 touch buttons, each x1, y1, x2, y2 and an action key; an action of 0 marks the row
	 * unused, and hitTest returns the action of the first row, in index order, that contains the
	 * point.
	 */
	public int[][] hitBoxes;
	public byte scrollDir;
	public byte scrollSpeed;
	public boolean scrollEnabled;
	final byte PART_0;
	final byte PART_1;
	final byte PART_2;
	final byte PART_3;
	final byte PART_4;
	final byte PART_5;
	public short[][] anchorPoints;
	byte anchorIndex;
	public String titleText;
	public String subtitleText;
	public String footerText;
	String noticeText;
	boolean noticeShown;
	public short[] noticeData;
	int noticeTimer;
	private Runtime runtime;
	public boolean lowMemory;
	public boolean memoryChecked;
	DeviceBridge channel;
	protected int memoryLimit;
	/**
	 * Offset and size tables from the header: row 1 holds data-set offsets into resDataSets.bin,
	 * row 3 has one entry per tile image, row 4 holds sprite-set offsets into resUI.bin, row 5 has
	 * one entry per map file and row 6 one entry per frame list, its first value being the number
	 * of bytes to skip in resFrame.bin.
	 */
	private int[][] resHeaders;
	/**
	 * Tile images by image id, loaded from a png named after the id by updateRefs when their use
	 * count is positive and set to null when it drops to zero or below.
	 */
	protected ImageBuffer[] tileImages;
	/**
	 * Use count per tile image; updateRefs adds one per referencing sprite set or map when
	 * counting up and subtracts one when releasing.
	 */
	private byte[] tileRefCounts;
	/**
	 * Text pages from the header; each page holds newline-separated lines that getLine and
	 * calcPageOffset pick by index, such as level names on page 7, suggested levels on page 16 and
	 * tips on page 9.
	 */
	protected String[] stringTable;
	protected int[] intTableB;
	protected int[] intTable;
	protected short[] shortTable;
	/**
	 * Two ints per tile: the first holds the image id in bits 22 to 31, the source x in bits 11 to
	 * 21 and the source y in bits 0 to 10, both offset by 1024; the second holds the transform
	 * code in bits 24 to 31, the width in bits 12 to 23 and the height in bits 0 to 11.
	 */
	protected int[] tileInfo;
	/**
	 * One int array per frame list, loaded on demand by updateRefs; each int is a part with the
	 * tile index in bits 20 to 31, x offset plus 512 in bits 10 to 19 and y offset plus 512 in
	 * bits 0 to 9, and a top byte of 255 marks a part that drawing skips.
	 */
	protected int[][] tileMap;
	/**
	 * One int per tile group; filterSprites reads bits 4 to 9 and treats the value 1 differently
	 * from all others.
	 */
	protected int[] tileGroupInfo;
	/**
	 * Per tile group, a list of frame-id arrays that filterSprites walks to find which images the
	 * group draws.
	 */
	protected short[][][] tileGroups;
	/**
	 * Image substitution rows from the header, read into both tileRows and tileRowsB;
	 * drawSpriteImage compares image ids against them before drawing.
	 */
	public short[][] tileRows;
	public short[] tileIndex;
	public short[][] tileRowsB;
	public short[] tileIndexB;
	/**
	 * Full-screen cover drawn behind the main menu and the slot cards; reloaded from cover.png
	 * whenever the game returns to the main menu and dropped when the world starts.
	 */
	public ImageBuffer coverImage;
	/** Diamond balance: bought in the shop, won in challenges, spent on upgrades; saved with the settings. */
	public int dialogHeight = 0;
	/** The running online request, if any; HideLoadingRunnable closes its progress dialog. */
	public LoginTask msgDialog;
	/** A menu's readFlag loop runs until this is cleared. */
	public static boolean keepLooping = false;
	public byte[] difficultyParams = new byte[5];
	public boolean lineOneActive;
	public boolean lineTwoActive;
	public boolean lineThreeActive;
	public byte[] unlockedFlags = new byte[0];
	public byte[] rewardFlags = new byte[0];
	public byte[] guideFlags = new byte[0];
	public byte[] effectCounts = new byte[0];
	/** Free revives left; a revive purchase adds them. */
	public byte reviveCount = 0;
	public boolean flagP;
	public boolean flagS;
	public boolean flagT;
	public boolean flagU;
	/** The paid "return to the world map" HUD button (BattleScene action 101) is offered. */
	public boolean canReturnMap = true;
	public boolean tipsOn;
	public boolean hudHidden;
	public boolean guideFifteenShown;
	public boolean guideSixteenShown;
	public boolean guideSeventeenShown;
	public boolean hasFlagC;
	public boolean hasBackFlag;
	public int[] options = new int[3];
	public boolean dreamEnabled = true;
	public boolean campaignEnabled = true;
	public boolean gachaEnabled = true;
	public int previousMenu = 0;
	public int currentMenu = 0;
	/** Width and row step of the option popup a menu screen paints at menuX, menuY. */
	int menuWidth;
	int menuStep;
	int menuBottom;

	public GameView() {
		STATE_0 = 0;
		STATE_99 = 99;
		STATE_101 = 101;
		STATE_102 = 102;
		STATE_103 = 103;
		STATE_104 = 104;
		STATE_105 = 105;
		STATE_106 = 106;
		STATE_107 = 107;
		STATE_108 = 108;
		STATE_109 = 109;
		STATE_110 = 110;
		STATE_111 = 111;
		stateTimer = 0;
		MENU_0 = 0;
		MENU_6 = 6;
		MENU_1 = 1;
		MENU_2 = 2;
		MENU_5 = 5;
		MENU_4 = 4;
		MENU_3 = 3;
		STATE_120 = 120;
		hasShop = true;
		hasFeatureD = false;
		hasFeatureC = true;
		soundOn = true;
		musicOn = true;
		savedSlot = 1;
		isBuying = false;
		savedSlotCopy = 0;
		volumeLevel = 1;
		extraSetting = 0;
		extraSetting2 = 0;
		drawStage = 0;
		menuItems = null;
		fontSpritesSmall = new Vector<>();
		panelSprites = new Vector<>();
		iconSprites = new Vector<>();
		spareSprites = new Vector<>();
		statsArray = new Vector<>();
		loadingSpinner = new Vector<>();
		effectVec = new Vector<>();
		splashAnim = new Vector<>();
		logoAnim = new Vector<>();
		titleAnim = new Vector<>();
		openingAnim = new Vector<>();
		extraSprites = new Vector<>();
		slotSprites = new Vector<>();
		slotSprites2 = new Vector<>();
		slotSprites3 = new Vector<>();
		reserveSprites = new Vector<>();
		itemData = new Vector<>();
		skillData = new Vector<>();
		monsterData = new Vector<>();
		npcData = new Vector<>();
		questData = new Vector<>();
		shopData = new Vector<>();
		mapData = new Vector<>();
		effectData = new Vector<>();
		dropData = new Vector<>();
		levelData = new Vector<>();
		miscData = new Vector<>();
		spinnerTick = 0;
		introStage = 0;
		splashFrame = 0;
		logoFrame = 0;
		titleFrame = 0;
		openingFrame = 0;
		spareCounter = 0;
		splashLength = 0;
		logoLength = 0;
		this.titleLength = 0;
		openingLength = 0;
		extraCounter = 0;
		effectPlayers = new SoundPlayer[59];
		effectId = -1;
		effectParam = -1;
		toneIndex = 0;
		keyBuffer = new byte[2];
		stateBuffer = new byte[8];
		dataBuffer = new byte[12];
		tipIndex = 0;
		keepRunning = true;
		loadingData = false;
		loadTicks = 0;
		screenChanged = false;
		initialized = false;
		pendingSave = false;
		pendingLoad = false;
		loadStep = 0;
		tutorialInterval = 10;
		CMD_1 = 1;
		CMD_2 = 2;
		CMD_3 = 3;
		CMD_4 = 4;
		CMD_5 = 5;
		CMD_6 = 6;
		CMD_7 = 7;
		CMD_8 = 8;
		CMD_9 = 9;
		CMD_10 = 10;
		CMD_11 = 11;
		CMD_12 = 12;
		CMD_13 = 13;
		CMD_14 = 14;
		CMD_15 = 15;
		CMD_16 = 16;
		CMD_17 = 17;
		CMD_18 = 18;
		CMD_64 = 64;
		CMD_65 = 65;
		CMD_66 = 66;
		shopRequested = false;
		scrollLines = new String[]{""};
		subMenu = 0;
		textReady = false;
		inputLocked = false;
		menuLocked = false;
		dialogOpen = false;
		vibrateOn = false;
		autoSave = false;
		fastMode = false;
		debugDraw = false;
		pageShift = 24;
		effectScale = 10;
		paletteColors = new int[]{-1, 16711680, 3537664, 7191807, 15584768, 14834400, 15859696, 16773264, 58326, 16125696, 1045248,
				9355732, 91236976, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720, 3840, 15728640,
				16711920, 65535};
		wrapBuffer = null;
		listTop = 180;
		// Level id to music type; entries not assigned here keep the default 0.
		byte[] musicTable = new byte[168];
		musicTable[0] = -1;
		musicTable[1] = 3;
		musicTable[3] = 3;
		musicTable[4] = 3;
		musicTable[6] = 6;
		musicTable[7] = 3;
		musicTable[8] = 3;
		musicTable[9] = 3;
		musicTable[10] = 9;
		musicTable[11] = 3;
		musicTable[13] = 9;
		musicTable[14] = 3;
		musicTable[15] = 3;
		musicTable[16] = 9;
		musicTable[17] = 1;
		musicTable[19] = 5;
		musicTable[20] = 5;
		musicTable[21] = 6;
		musicTable[22] = 3;
		musicTable[23] = 5;
		musicTable[24] = 1;
		musicTable[25] = 3;
		musicTable[26] = 3;
		musicTable[27] = 3;
		musicTable[28] = 3;
		musicTable[31] = 3;
		musicTable[32] = 3;
		musicTable[33] = 3;
		musicTable[34] = 9;
		musicTable[35] = 3;
		musicTable[36] = 9;
		musicTable[38] = 1;
		musicTable[40] = 3;
		musicTable[41] = 9;
		musicTable[42] = 9;
		musicTable[43] = 1;
		musicTable[44] = 1;
		musicTable[46] = 3;
		musicTable[47] = 9;
		musicTable[48] = 3;
		musicTable[49] = 9;
		musicTable[50] = 9;
		musicTable[51] = 3;
		musicTable[53] = 3;
		musicTable[54] = 3;
		musicTable[55] = 3;
		musicTable[56] = 3;
		musicTable[57] = 3;
		musicTable[58] = 9;
		musicTable[59] = 9;
		musicTable[61] = 3;
		musicTable[62] = 3;
		musicTable[63] = 3;
		musicTable[64] = 3;
		musicTable[65] = 1;
		musicTable[66] = 1;
		musicTable[67] = 1;
		musicTable[69] = 9;
		musicTable[70] = 9;
		musicTable[71] = 9;
		musicTable[72] = 9;
		musicTable[73] = 9;
		musicTable[75] = 3;
		musicTable[77] = 3;
		musicTable[78] = 3;
		musicTable[79] = 3;
		musicTable[80] = 3;
		musicTable[81] = 3;
		musicTable[82] = 3;
		musicTable[85] = 5;
		musicTable[86] = 3;
		musicTable[87] = 3;
		musicTable[89] = 9;
		musicTable[90] = 9;
		musicTable[91] = 9;
		musicTable[92] = 1;
		musicTable[94] = 9;
		musicTable[95] = 9;
		musicTable[97] = 3;
		musicTable[98] = 9;
		musicTable[99] = 9;
		musicTable[100] = 9;
		musicTable[102] = 3;
		musicTable[104] = 3;
		musicTable[105] = 9;
		musicTable[106] = 9;
		musicTable[107] = 9;
		musicTable[109] = 3;
		musicTable[111] = 3;
		musicTable[112] = 3;
		musicTable[113] = 3;
		musicTable[114] = 9;
		musicTable[115] = 3;
		musicTable[117] = 5;
		musicTable[118] = 3;
		musicTable[119] = 3;
		musicTable[120] = 3;
		musicTable[121] = 3;
		musicTable[122] = 1;
		musicTable[123] = 1;
		musicTable[125] = 3;
		musicTable[126] = 3;
		musicTable[127] = 3;
		musicTable[128] = 3;
		musicTable[129] = 9;
		musicTable[131] = 9;
		musicTable[133] = 3;
		musicTable[134] = 9;
		musicTable[135] = 9;
		musicTable[136] = 9;
		musicTable[143] = 9;
		musicTable[144] = 9;
		musicTable[145] = 1;
		musicTable[146] = 1;
		musicTable[147] = 1;
		musicTable[148] = 1;
		musicTable[150] = 3;
		musicTable[151] = 3;
		musicTable[152] = 1;
		musicTable[153] = 1;
		musicTable[158] = 3;
		musicTable[159] = 3;
		musicTable[160] = 9;
		musicTable[161] = 1;
		musicTable[162] = 1;
		musicTable[163] = 1;
		musicTable[164] = 1;
		levelMusic = musicTable;
		logoStep = 0;
		coverImageA = null;
		coverImageB = null;
		canPause = true;
		touchEnabled = true;
		pausedFlag = false;
		highlightColor = -65281;
		shadowColor = 1677215;
		skipFlag = false;
		touchActive = 0;
		touchCode = 0;
		lastTouchX = 0;
		lastTouchY = 0;
		lastTouchCode = 0;
		dragY = 0;
		dragLocked = false;
		int[] boxDims = {29, 5};
		// Same as new int[29][5]: 29 buttons of five ints each.
		hitBoxes = (int[][]) Array.newInstance(int.class, boxDims);
		scrollDir = 0;
		scrollSpeed = 0;
		scrollEnabled = false;
		PART_0 = 0;
		PART_1 = 1;
		PART_2 = 2;
		PART_3 = 3;
		PART_4 = 4;
		PART_5 = 5;
		anchorPoints = new short[2][];
		anchorIndex = 0;
		titleText = "";
		subtitleText = "";
		footerText = "";
		noticeText = "";
		noticeShown = false;
		noticeData = null;
		noticeTimer = 0;
		runtime = Runtime.getRuntime();
		lowMemory = false;
		memoryChecked = false;
		channel = null;
		memoryLimit = 200;
		try {
			InputStream is = GameActivity.getInstance().getAssets().open(headerFile);
			DataInputStream data = new DataInputStream(is);
			// The first int packs the number of header tables in its top 8 bits and a flag for the
			// optional screen block in bit 23.
			int header = data.readInt();
			int hasExtra = (header >> 23 & 1) != 0 ? 1 : 0;
			resHeaders = new int[header >> 24][];
			for (int i = 0; i < resHeaders.length; i++) {
				// Each table is a length-prefixed int array; their roles are listed at resHeaders.
				resHeaders[i] = (int[]) readArray(data, 0, 1);
			}
			// One image slot and one use count per entry of table 3, all starting with no image
			// loaded.
			tileImages = new ImageBuffer[resHeaders[3].length];
			tileRefCounts = new byte[tileImages.length];
			for (int i = 0; i < tileRefCounts.length; i++) {
				tileRefCounts[i] = 0;
			}
			// A leading string is read and discarded so the stream reaches the text pages.
			data.readUTF();
			stringTable = (String[]) readArray(data, 0, 0);
			intTableB = (int[]) readArray(data, 0, 1);
			intTable = (int[]) readArray(data, 0, 1);
			shortTable = (short[]) readArray(data, 0, 2);
			for (int i = 0; i < vectorPool.length; i++) {
				vectorPool[i] = new Vector<>();
			}
			// The tile count is doubled because each tile takes two ints; passing that length to
			// readArray stops it from reading a length prefix of its own.
			tileInfo = new int[data.readShort() << 1];
			tileInfo = (int[]) readArray(data, tileInfo.length, 1);
			// Frame lists stay null here; updateRefs reads them from resFrame.bin once a sprite
			// set or map needs them.
			int frameCount = resHeaders[6].length;
			tileMap = new int[frameCount][];
			mapRefCounts = new byte[frameCount];
			// A count of zero or below gets 256 added, so a stored 0 means 256 groups.
			int groupCount = data.readShort();
			if (groupCount <= 0) {
				groupCount += 256;
			}
			tileGroupInfo = new int[groupCount];
			tileGroups = new short[groupCount][][];
			for (int i = 0; i < groupCount; i++) {
				tileGroupInfo[i] = data.readInt();
				// Each group stores an int of info, then a byte count of length-prefixed frame-id
				// arrays.
				byte partCount = data.readByte();
				tileGroups[i] = new short[partCount][];
				for (int j = 0; j < partCount; j++) {
					tileGroups[i][j] = (short[]) readArray(data, 0, 2);
				}
			}
			// Optional block: a byte kept in headerByte, the view width and height, and a count of
			// key remap pairs that is read as twice as many bytes.
			if (hasExtra != 0) {
				headerByte = data.readByte();
				viewWidth = data.readShort();
				viewHeight = data.readShort();
				byte mapCount = data.readByte();
				if (mapCount > 0) {
					keyMap = (byte[]) readArray(data, mapCount << 1, 3);
				}
			}
			// Substitution rows: every value goes into both tileRows and tileRowsB, while
			// tileIndex and tileIndexB start at zero.
			short rowCount = data.readShort();
			if (rowCount > 0) {
				this.tileRows = new short[rowCount][];
				tileIndex = new short[rowCount];
				tileRowsB = new short[rowCount][];
				tileIndexB = new short[rowCount];
				for (int i = 0; i < rowCount; i++) {
					short colCount = data.readShort();
					this.tileRows[i] = new short[colCount];
					tileRowsB[i] = new short[colCount];
					for (int j = 0; j < colCount; j++) {
						this.tileRows[i][j] = data.readShort();
						tileRowsB[i][j] = this.tileRows[i][j];
					}
				}
			}
			data.close();
			// Must follow the header read, since viewHeight is only known after the optional
			// block.
			listTop = viewHeight / 2 + 80;
			try {
				coverImage = ImageBuffer.loadImage("/cover.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadDataSet(0, new Vector());
			RechargePanel.initTexts();
			GameSettings.initTables();
			// Any exception while reading the header is swallowed, leaving the tables that were
			// not reached at null.
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Moves a list cursor by one for a direction key and returns it: the 2 bit of mode enables up
	 * and down (-1 or 50, -2 or 56), the 1 bit enables left and right (-3 or 52, -4 or 54), and
	 * the 4 bit wraps at the ends. Cursor 2 of 3 with key -2 gives 0 with mode 6 but stays 2 with
	 * mode 2; other keys leave the cursor as it is.
	 */
	static int moveCursor(int cursor, int count, int key, int mode) {
		if ((key == -2 || key == 56) && (mode & 2) != 0
				|| (key == -4 || key == 54) && (mode & 1) != 0) {
			if (cursor + 1 < count) {
				++cursor;
			} else if ((mode & 0x4) != 0) {
				cursor = 0;
			}
		}
		if ((key == -1 || key == 50) && (mode & 2) != 0
				|| (key == -3 || key == 52) && (mode & 1) != 0) {
			if (cursor > 0) {
				--cursor;
			} else if ((mode & 0x4) != 0) {
				cursor = count - 1;
			}
		}
		return cursor;
	}

	/**
	 * Same key rules as moveCursor but moves by step; going forward past the end wraps to 0 and
	 * going back before the start wraps to count - 1, not to the same column. With count 9, step 3
	 * and wrap on, cursor 7 forward gives 0 and cursor 1 back gives 8.
	 */
	static int moveCursorStep(int cursor, int count, int key, int mode, int step) {
		if ((key == -2 || key == 56) && (mode & 2) != 0
				|| (key == -4 || key == 54) && (mode & 1) != 0) {
			if (cursor + step < count) {
				cursor += step;
			} else if ((mode & 0x4) != 0) {
				cursor = 0;
			}
		}
		if ((key == -1 || key == 50) && (mode & 2) != 0
				|| (key == -3 || key == 52) && (mode & 1) != 0) {
			if (cursor > step - 1) {
				cursor -= step;
			} else if ((mode & 0x4) != 0) {
				cursor = count - 1;
			}
		}
		return cursor;
	}

	/**
	 * Logs only when GameActivity.testMode is set; textOnly logs the label alone.
	 */
	public static void logValue(String label, float value, boolean textOnly) {
		if (!GameActivity.testMode) {
			return;
		}
		if (!textOnly) {
			Log.e("GameTrace", String.valueOf(label) + " = " + value);
		} else {
			Log.e("GameTrace", label);
		}
	}

	/**
	 * 绘制带描边的文字标签
	 */
	static void drawLabel(String text, int x, int y, CanvasPainter painter, int color, int shadow) {
		// The shadow copy is drawn one pixel right and one down before the text, always with
		// anchor 20.
		painter.setColor(shadow);
		painter.drawString(text, x + 1, y + 1, 20);
		painter.setColor(color);
		painter.drawString(text, x, y, 20);
	}

	/**
	 * 绘制文本，5513217 作为颜色时按白色绘制
	 * @param text 文本
	 * @param x X坐标
	 * @param y Y坐标
	 * @param painter 绘图上下文
	 * @param color 文字颜色
	 * @param shadow 阴影颜色
	 * @param anchor 锚点
	 */
	static void drawLabelColor(String text, int x, int y, CanvasPainter painter, int color, int shadow, int anchor) {
		if (color == 5513217) {
			color = 16777215;
		}
		if (shadow == 5513217) {
			shadow = 16777215;
		}
		// Shadow and text are drawn at the same point with the same anchor, so the text covers the
		// shadow.
		painter.setColor(shadow);
		painter.drawString(text, x, y, anchor);
		painter.setColor(color);
		painter.drawString(text, x, y, anchor);
	}

	static void drawButtonLabel(String text, int x, int y, CanvasPainter painter, int color,
			int shadow, int anchor, boolean drawShadow, TextFont textFont) {
		painter.setFont(textFont);
		// The shadow is drawn four times, one pixel left, right, up and down, giving a one-pixel
		// outline around the text.
		if (drawShadow) {
			painter.setColor(shadow);
			painter.drawString(text, x + 1, y, anchor);
			painter.drawString(text, x - 1, y, anchor);
			painter.drawString(text, x, y + 1, anchor);
			painter.drawString(text, x, y - 1, anchor);
		}
		painter.setColor(color);
		painter.drawString(text, x, y, anchor);
	}

	/**
	 * 判断点是否在矩形内。
	 * @param rect
	 *            矩形，[x1,y1,x2,y2]
	 * @param x
	 * @param y
	 */
	static boolean inRect(int[] rect, int x, int y) {
		// All four edges count as inside, so a point on x2 or y2 hits; a rect of 0, 0, 10, 10
		// contains the point 10, 10.
		if (x < rect[0] || x > rect[2]) {
			return false;
		}
		return y >= rect[1] && y <= rect[3];
	}

	/**
	 * Overwrites rect2 with its overlap with rect1 and returns true only when the overlap has
	 * positive width and height; rect2 is changed even when false is returned, and its y values
	 * stay as they were when the x overlap is already empty. Rects 0, 0, 10, 10 and 5, 5, 20, 20
	 * leave rect2 as 5, 5, 10, 10 and give true.
	 */
	static boolean intersectRect(short[] rect1, short[] rect2) {
		rect2[0] = (short) Math.max(rect1[0], rect2[0]);
		rect2[2] = (short) Math.min(rect1[2], rect2[2]);
		if (rect2[2] > rect2[0]) {
			rect2[1] = (short) Math.max(rect1[1], rect2[1]);
			rect2[3] = (short) Math.min(rect1[3], rect2[3]);
			if (rect2[3] > rect2[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 分割字符串到String[]。
	 * @param str 字符串
	 * @param delimiter 分隔符
	 */
	public static String[] splitLines(String str, char delimiter) {
		// Every delimiter ends a piece, so consecutive or trailing delimiters give empty strings:
		// splitting a,b, on the comma gives a, b and an empty string, and a string without the
		// delimiter gives a one-element array.
		Vector lines = new Vector<>();
		int i;
		while ((i = str.indexOf(delimiter)) >= 0) {
			lines.addElement(str.substring(0, i));
			str = str.substring(i + 1);
		}
		lines.addElement(str);
		String[] result = new String[lines.size()];
		for (int i2 = 0; i2 < lines.size(); ++i2) {
			result[i2] = (String) lines.elementAt(i2);
		}
		lines.removeAllElements();
		return result;
	}

	public static void showToast(String message) {
		GameActivity.getInstance().runOnUiThread(new ToastRunnable(message));
	}

	private void drawMenu(CanvasPainter painter) {
		// Draws the list that selectItem last stored; nothing is drawn until selectItem has run
		// once.
		if (menuItems == null) {
			return;
		}
		drawOptionList(painter, menuItems, menuX, menuY, menuCountCopy, introTicks);
	}

	private boolean isCellEmpty(int value) {
		// True when all bits from pageShift upward are set; with pageShift 24 that is a top byte
		// of 255, the same mark drawShortSprite treats as a part to skip.
		return (value >> pageShift & (1 << 32 - pageShift) - 1) == (1 << 32 - pageShift) - 1;
	}

	/**
	 * 根据手指坐标求出所属的项索引。
	 * @return 命中的项索引，不在项区域内则返回-1
	 */
	int findHitCell(int x, int y, int rows, int cols, int menuX, int menuY,
			int cellWidth, int cellHeight, int offsetX, int offsetY) {
		// Walks a grid of cells row by row and returns col + row * cols for the first cell that
		// contains the point, or -1. Since inRect includes edges, a point on a shared border goes
		// to the earlier cell: in one row of three 267-wide cells from x 0, x 300 maps to 1 and x
		// 267 to 0.
		int[] rect = new int[4];
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				rect[0] = menuX + offsetX + col * cellWidth;
				rect[1] = menuY + offsetY + row * cellHeight;
				rect[2] = rect[0] + cellWidth;
				rect[3] = rect[1] + cellHeight;
				if (inRect(rect, x, y)) {
					return col + row * cols;
				}
			}
		}
		return -1;
	}

	int textWidth(String text) {
		int i = 0;
		if (text != null) {
			int width = 0;
			// Adds the font width of each character except the & and | characters and any
			// character right after an &, which are left out; null text measures 0.
			for (; i < text.length(); ++i) {
				if (text.charAt(i) != '&' && text.charAt(i) != '|'
						&& (i <= 0 || text.charAt(i - 1) != '&')) {
					width += font.stringWidth("" + text.charAt(i));
				}
			}
			return width;
		}
		return i;
	}

	/**
	 * 读取或写入数据集中的一个字段。
	 */
	int accessSlot(Vector slot, int rowIndex, int colIndex, int writeValue,
			String[] strArr, boolean writeMode) {
		// The vector follows loadDataSet's layout: element 1 holds one descriptor per column and
		// each record is a String[] at 2 + 2 * row followed by an int[]. A descriptor whose low
		// byte is 0 names a string column, read or written through strArr[0]; otherwise bits 8 to
		// 15 pick the int, bits 16 to 23 give the shift and bits 24 to 31 the bit width, 32 or
		// more meaning the whole int.
		int offset = 2 + rowIndex * 2;
		if (offset + 1 >= slot.size()) {
			return 0;
		}
		int[] headerRow = (int[]) slot.elementAt(1);
		if (colIndex >= headerRow.length) {
			return 0;
		}
		int header = headerRow[colIndex];
		int keyBlock = header >> 8 & 0xFF;
		int parts = header >> 16 & 0xFF;
		int piece = header >> 24 & 0xFF;
		if ((header & 0xFF) == 0) {
			if (strArr != null) {
				if (writeMode) {
					((String[]) slot.elementAt(offset))[keyBlock] = strArr[0];
				} else {
					strArr[0] = ((String[]) slot.elementAt(offset))[keyBlock];
				}
			}
		} else {
			int[] body = (int[]) slot.elementAt(offset + 1);
			if (!writeMode) {
				// Reading shifts and masks: with shift 4, width 3 and a stored 176, (176 >> 4) & 7
				// gives 3.
				int result = body[keyBlock] >> parts;
				if (piece < 32) {
					result &= (1 << piece) - 1;
				}
				return result;
			}
			if (piece >= 32) {
				body[keyBlock] = writeValue;
			} else {
				// Writing clears only the field's bits and ORs in the new value cut to the width,
				// so other fields packed into the same int keep their values; the method returns 0
				// for writes, for string columns and for out-of-range rows or columns.
				int mask = (1 << piece) - 1;
				body[keyBlock] = ~(mask << parts) & body[keyBlock];
				body[keyBlock] |= (writeValue & mask) << parts;
			}
		}
		return 0;
	}

	/**
	 * 菜单选择(方向导航与触屏)
	 * @param options 菜单项
	 * @param count 项数
	 * @param cursorX 菜单X
	 * @param cursorY 菜单Y
	 * @param isRepeat 循环遍历
	 * @param key 按键事件
	 * @param touch 触屏事件
	 */
	int selectItem(String[] options, int count, int cursorX, int cursorY,
			boolean isRepeat, int key, int touch) {
		// Stores options as the current menu for drawMenu and returns the new cursor; count is
		// capped at the array length, but the cursor itself moves over all options.
		if (count > options.length) {
			count = options.length;
		}
		menuItems = options;
		menuCountCopy = (byte) count;
		menuX = cursorX;
		menuY = cursorY;
		if (gameState == 100) {
			clearHitBoxes();
		}
		if (touch != 0) {
			int x = touch >> 16;
			int y = touch & 0xffff;
			int hit = -1;
			// Touch first tests the bottom tab bar: four tabs, or five when GlobalState.ready,
			// each a 150 by 80 box around a part of statsArray frame 0. If boxes overlap, the last
			// one wins, and any hit selects that tab and finishes the menu at once.
			int tabCount = GlobalState.ready ? 5 : 4;
			for (int i = 0; i < tabCount; ++i) {
				short[] pos = getTileCoords(null, statsArray, viewWidth / 2, viewHeight, 0, i);
				hit = x <= pos[0] + 75 && x >= pos[0] - 75
						&& y <= pos[1] + 40 && y >= pos[1] - 40 ? i : hit;
			}
			if (hit != -1) {
				selectedIndex = (short) hit;
				screenChanged = true;
			}
			// The touch is then also turned into a key through the buttons registered with
			// setButton, replacing the key argument.
			key = hitTest(x, y);
		}
		if (key != 0) {
			// isRepeat selects up and down moves with wrap (mode 6); otherwise left and right keys
			// move the cursor, also wrapping (mode 5).
			if (isRepeat) {
				selectedIndex = moveCursor(selectedIndex, menuItems.length, key, 6);
			} else {
				selectedIndex = moveCursor(selectedIndex, menuItems.length, key, 5);
			}
			// -6, -5 and 53 confirm the focused entry by setting screenChanged; any key then
			// clears the held key, the touch and all buttons so it is handled only once.
			switch (key) {
			case -6:
			case -5:
			case 53:
				screenChanged = true;
				break;
			default:
				break;
			}
			resetInput();
			clearTouch();
			clearHitBoxes();
		}
		return selectedIndex;
	}

	/**
	 * Fills widths[i] with each item's width when widths is given and returns the widest; widths
	 * must be at least as long as items, and an empty items array throws on items[0].
	 */
	int measureMax(String[] items, int[] widths) {
		int maxWidth;
		if (items == null) {
			return 0;
		}
		maxWidth = font.stringWidth(items[0]);
		if (widths != null) {
			widths[0] = maxWidth;
		}
		for (int i = 1; i < items.length; ++i) {
			int itemWidth = font.stringWidth(items[i]);
			if (widths != null) {
				widths[i] = itemWidth;
			}
			if (maxWidth < itemWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	/**
	 * 获取帧中某一部件所用的图片编号
	 * @param frames 帧集合
	 * @param cacheIndex 帧索引
	 * @param offset 部件索引
	 */
	public int getTileIndex(short[] frames, int cacheIndex, int offset) {
		// frames[cacheIndex] names the frame list and offset its part; the part's tile index
		// selects a tileInfo entry whose image id is returned, or -1 when the part carries the
		// skip mark.
		int[] tmpCol = {frames[cacheIndex]};
		return isCellEmpty(tileMap[tmpCol[0]][offset]) ? -1
				: tileInfo[(tileMap[tmpCol[0]][offset] >> 20 & 0xfff) << 1] >> 22 & 0x3ff;
	}

	protected Object readArray(DataInputStream data, int len, int type) throws IOException {
		Object objArr = null;
		// A length of zero or below reads a short length prefix from the stream; type 0 reads UTF
		// strings, 1 ints, 2 shorts and 3 raw bytes. A length of zero or an unknown type gives
		// null, which matches what writeArray stores for a null array.
		if (len <= 0) {
			len = data.readShort();
		}
		if (len > 0) {
			int i;
			switch (type) {
			case 0: {
				String[] strArr = new String[len];
				for (i = 0; i < len; ++i) {
					strArr[i] = data.readUTF();
				}
				objArr = strArr;
				break;
			}
			case 1: {
				int[] intArr = new int[len];
				for (i = 0; i < len; ++i) {
					intArr[i] = data.readInt();
				}
				objArr = intArr;
				break;
			}
			case 2: {
				short[] shortArr = new short[len];
				for (i = 0; i < len; ++i) {
					shortArr[i] = data.readShort();
				}
				objArr = shortArr;
				break;
			}
			case 3: {
				byte[] byteArr = new byte[len];
				data.read(byteArr);
				objArr = byteArr;
				break;
			}
			default:
				break;
			}
		}
		return objArr;
	}

	String calcPageOffset(int pageIndex, int lineIndex) {
		// Returns the whole page when lineIndex is negative, or one of its newline-separated
		// lines; a page index outside the table gives null.
		if (pageIndex >= 0 && pageIndex < stringTable.length) {
			if (lineIndex < 0) {
				return stringTable[pageIndex];
			}
			return getLine(stringTable[pageIndex], lineIndex);
		}
		return null;
	}

	String getLine(String str, int lineNum) {
		String line;
		while (str.length() > 0) {
			int idx = str.indexOf(10);
			if (idx < 0) {
				line = str;
				str = "";
			} else {
				line = str.substring(0, idx);
				str = str.substring(idx + 1);
			}
			if (lineNum <= 0) {
				return line;
			}
			--lineNum;
		}
		return "";
	}

	void tick() {
	}

	public void onPress(float x, float y) {
		touchConsumed = false;
		touchDownX = (short) (int) x;
		touchDownY = (short) (int) y;
		// On the pause prompt any press inside the screen acts as the resume signal 100 for
		// onLoadDone; on other screens the press starts a drag, unless drags are locked, and marks
		// the finger as down.
		if (gameState == 102) {
			int[] rect = new int[4];
			rect[2] = viewWidth;
			rect[3] = viewHeight;
			if (inRect(rect, touchDownX, touchDownY)) {
				pressedCode = 100;
			}
			onLoadDone(pressedCode);
		} else {
			if (!dragLocked) {
				pressX = dragX = (short) (int) x;
				pressY = dragY = (short) (int) y;
			}
			touchActive = 1;
		}
	}

	/**
	 * Interruptions and other errors are ignored, so the sleep may end early.
	 */
	void sleepMs(int period) {
		try {
			Thread.sleep(period);
		} catch (Exception ex) {
		}
	}

	/** 处理滚动文本界面的输入 */
	public void onKeyEvent(int key, int commandId, int code) {
		// key is the top-line limit of the page, commandId the key for this pass and code the
		// packed touch; menuCount keeps the limit for onBottomKey. Four buttons are registered
		// each pass: -6 in the bottom-left and -7 in the bottom-right corner, -1 and -2 as small
		// up and down arrows at the bottom center.
		menuCount = (short) key;
		setButton(0, 0, viewHeight - 75, 75, 75, -6);
		setButton(1, viewWidth - 75, viewHeight - 75, 75, 75, -7);
		setButton(2, viewWidth / 2 - 60, viewHeight - 30, 50, 30, -1);
		setButton(3, viewWidth / 2 + 15, viewHeight - 30, 50, 30, -2);
		if (code != 0) {
			commandId = hitTest(code >> 16, 0xffff & code);
		}
		// Dragging scrolls one line per lineHeight of travel: with lineHeight 20 and pressY 300,
		// dragging to 325 acts as key -1 and moves pressY to 325, so the next line needs another
		// 21 pixels.
		if (dragY > pressY + lineHeight) {
			pressY = dragY;
			commandId = -1;
		} else if (dragY < pressY - lineHeight) {
			pressY = dragY;
			commandId = -2;
		}
		if (commandId != 0) {
			// Only up and down move the top line, with no wrap, so it stays between 0 and key - 1.
			selectedIndex = moveCursor(selectedIndex, key, commandId, 2);
			// Both the back keys and the confirm keys close the page, clearing the input and
			// setting hero.redrawFlags to 127 for the screen being returned to.
			switch (commandId) {
			case -8:
			case -7:
				screenChanged = true;
				resetInput();
				clearTouch();
				hero.redrawFlags = 127;
				break;
			case -6:
			case -5:
			case 53:
				screenChanged = true;
				resetInput();
				clearTouch();
				hero.redrawFlags = 127;
				break;
			default:
				break;
			}
		}
	}

	void setButton(int btnId, int pressX, int pressY, int pressW, int pressH, int action) {
		// Stores the button as a rectangle from its top-left corner and size plus the key it
		// stands for; 10, 20, 75, 75, -6 becomes 10, 20, 85, 95 with action -6.
		hitBoxes[btnId][0] = pressX;
		hitBoxes[btnId][1] = pressY;
		hitBoxes[btnId][2] = pressX + pressW;
		hitBoxes[btnId][3] = pressY + pressH;
		hitBoxes[btnId][4] = action;
	}

	void computeTileBounds(int x, int y, int tileId, short[] dst) {
		// Builds a box of the tile's width and height centered on x, y; a 40 by 20 tile at 100, 50
		// gives 80, 40, 120, 60.
		int i = tileId << 1;
		int w = tileInfo[i + 1] >> 12 & 0xfff;
		int h = tileInfo[i + 1] & 0xfff;
		dst[0] = (short) (x - (w >> 1));
		dst[1] = (short) (y - (h >> 1));
		dst[2] = (short) (w + dst[0]);
		dst[3] = (short) (h + dst[1]);
	}

	void computeSpriteBounds(int x, int y, int spriteId, short[] dst, int partIndex) {
		short[] dst2 = new short[4];
		int[] indexArray = new int[1];
		indexArray[0] = spriteId;
		boolean set = false;
		// Collects the box of every part that is not marked to skip, or only of partIndex when it
		// is zero or above, each offset from x, y by the part's own offsets; dst is left untouched
		// when no part qualifies.
		int[] frame = tileMap[spriteId];
		if (frame.length > 0) {
			for (int i = 0; i < frame.length; ++i) {
				if ((partIndex < 0 || i == partIndex) && (frame[i] >> 24 & 0xff) != 255) {
					int index = frame[i] >> 20 & 0xfff;
					int x2 = (frame[i] >> 10 & 0x3ff) - 512;
					int y2 = (frame[i] & 0x3ff) - 512;
					if (!set) {
						computeTileBounds(x + x2, y + y2, index, dst);
						set = true;
					} else {
						computeTileBounds(x2 + x, y2 + y, index, dst2);
						// 合并为包含所有部件的最小边界框
						if (dst[0] > dst2[0]) {
							dst[0] = dst2[0];
						}
						if (dst[1] > dst2[1]) {
							dst[1] = dst2[1];
						}
						if (dst[2] < dst2[2]) {
							dst[2] = dst2[2];
						}
						if (dst[3] < dst2[3]) {
							dst[3] = dst2[3];
						}
					}
				}
			}
		}
	}

	void computeStripBounds(int x, int y, short[] sprites, int index, short[] dst) {
		// Uses only the last two parts of the frame as two points, written into dst as x1, y1, x2,
		// y2 relative to x, y, and swaps them so the point with the smaller x comes first.
		int[] frameRef = {sprites[index % sprites.length]};
		int[] frame = tileMap[frameRef[0]];
		if (frame.length <= 0) {
			return;
		}
		int i = 0;
		for (int j = frame.length - 2; j < frame.length; ++j) {
			if ((frame[j] >> 24 & 0xff) != 255) {
				int x1 = (frame[j] >> 10 & 0x3ff) - 512;
				int y1 = (frame[j] & 0x3ff) - 512;
				dst[i * 2] = (short) (x1 + x);
				dst[i * 2 + 1] = (short) (y1 + y);
			}
			i++;
			i = (byte) i;
		}
		if (dst[0] > dst[2]) {
			short[] tmp = (short[]) dst.clone();
			dst[0] = tmp[2];
			dst[1] = tmp[3];
			dst[2] = tmp[0];
			dst[3] = tmp[1];
		}
	}

	public void paint(CanvasPainter painter) {
		try {
			int noOffset = 0;
			painter.setFont(font);
			// The logo pages replace all other drawing; logoStep 0 and 1 show the two logo images
			// once they are loaded.
			if (logoMode) {
				switch (logoStep) {
				case 0:
					if (coverImageA != null) {
						painter.drawImage(coverImageA, 0, 0, 0);
					}
					break;
				case 1:
					if (coverImageB != null) {
						painter.drawImage(coverImageB, 0, 0, 0);
					}
					break;
				default:
					break;
				}
			} else {
				switch (gameState) {
				// Settings screen: four rows 100 pixels apart from y 63, each with a label, its
				// value and a pair of arrows that pulse on the focused row.
				case 1: {
					drawSprite(painter, 0, 0, viewWidth, viewHeight, 1248525, 60, 60, 1, 5, 0);
					// Arrow offset cycles 1, 2, 3, changing every two ticks; introTicks 7 gives 7
					// / 2 % 3 + 1 = 1.
					int bounce = introTicks / 2 % 3 + 1;
					drawLabelColor("音乐", viewWidth / 2 - 60 - font.stringWidth("音乐") / 2, 63, painter, 5513217, 5513217, 20);
					String musicText;
					if (musicSetting == 0) {
						musicText = "关";
					} else {
						musicText = "开";
					}
					drawLabelColor(musicText, viewWidth / 2 + 60 - font.stringWidth(musicText) / 2, 63, painter, 5513217, 5513217, 20);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 - 22 - (menuFocus == 0 ? bounce : 0), 75, 4, 0, null);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 + 22 + (menuFocus == 0 ? bounce : 0), 75, 4, 1, null);
					drawLabelColor("音效", viewWidth / 2 - 60 - font.stringWidth("音效") / 2, 163, painter, 5513217, 5513217, 20);
					String soundText;
					if (soundSetting == 0) {
						soundText = "关";
					} else {
						soundText = "开";
					}
					drawLabelColor(soundText, viewWidth / 2 + 60 - font.stringWidth(soundText) / 2, 163, painter, 5513217, 5513217, 20);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 - 22 - (menuFocus == 1 ? bounce : 0), 175, 4, 0, null);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 + 22 + (menuFocus == 1 ? bounce : 0), 175, 4, 1, null);
					drawLabelColor("自动补血", viewWidth / 2 - 60 - font.stringWidth("自动补血") / 2, 263, painter,
							5513217, 5513217, 20);
					String hpText = (int) hero.thresholds[0] + "%";
					// A threshold of 0 is shown as a word instead of 0%.
					if (hero.thresholds[0] == 0) {
						hpText = "无";
					}
					drawLabelColor(hpText, viewWidth / 2 + 60 - font.stringWidth(hpText) / 2, 263, painter, 5513217, 5513217, 20);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 - 22 - (menuFocus == 2 ? bounce : 0), 275, 4, 0, null);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 + 22 + (menuFocus == 2 ? bounce : 0), 275, 4, 1, null);
					drawLabelColor("自动补蓝", viewWidth / 2 - 60 - font.stringWidth("自动补蓝") / 2, 363, painter,
							5513217, 5513217, 20);
					String mpText = (int) hero.thresholds[1] + "%";
					if (hero.thresholds[1] == 0) {
						mpText = "无";
					}
					drawLabelColor(mpText, viewWidth / 2 + 60 - font.stringWidth(mpText) / 2, 363, painter, 5513217, 5513217, 20);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 - 22 - (menuFocus == 3 ? bounce : 0), 375, 4, 0, null);
					drawSpriteAt(painter, uiSprites, viewWidth / 2 + 60 + 22 + (menuFocus == 3 ? bounce : noOffset), 375, 4, 1, null);
					BattleMenu.drawTitleBar(painter, "确定", "返回", 25, viewHeight - 20, 5513217);
					break;
				}
				case 2:
					drawSprite(painter, 0, 0, viewWidth, viewHeight, 1248525, 60, 60, 1, 5, 0);
					// Text pages 2 and 5 draw their wrapped lines from selectedIndex onward inside
					// a tiled frame.
					MessageDialog.getInstance(hero).paintLines(painter, 20, 25, viewWidth - 20, viewHeight - 50, dialogLines, selectedIndex, null, 5513217, 5513217, true);
					BattleMenu.drawTitleBar(painter, "确定", "返回", 25, viewHeight - 20, 5513217);
					break;
				case 5:
					drawSprite(painter, 0, 0, viewWidth, viewHeight, 1248525, 60, 60, 1, 5, 0);
					MessageDialog.getInstance(hero).paintLines(painter, 20, 25, viewWidth - 20, viewHeight - 50, dialogLines2, selectedIndex, null, 5513217, 5513217, true);
					BattleMenu.drawTitleBar(painter, "确定", "返回", 25, viewHeight - 20, 5513217);
					break;
				case 99:
				case 100:
					// The cover is only drawn once coverSprites is loaded; drawStage 1, set by
					// run() during startup, shows black instead.
					if (coverSprites.size() > 0) {
						switch (drawStage) {
						case 0:
							if (gameState == 100) {
								painter.setColor(0);
								painter.fillRect(0, 0, viewWidth, viewHeight);
								painter.drawImage(coverImage, viewWidth >> 1, viewHeight >> 1, 3);
							}
							break;
						case 1:
							painter.setColor(0);
							painter.fillRect(0, 0, viewWidth, viewHeight);
							break;
						default:
							break;
						}
					}
					if (gameState == 100) {
						drawMenu(painter);
					}
					break;
				case 101:
					// In the world a reward banner plays effectVec frames, one every three ticks,
					// and ends once frameTick reaches three times the frame count; skipFlag
					// replaces the world view with a gray copy.
					if (!skipFlag) {
						hero.paintWorld(painter);
						if (hero.rewardPending) {
							drawSpriteAt(painter, effectVec, viewWidth / 2, viewHeight / 2, frameTick / 3, -1, null);
							drawSpriteAt(painter, glyphSprites, viewWidth / 2, 200, 1, 3, null);
							drawButtonLabel(TextTable.titleLabels[hero.rewardSlot], viewWidth / 2, (30 - font.getHeight()) / 2 + 200, painter, 16777215, 0, 17, true, font);
							frameTick++;
							if (frameTick == ((short[]) effectVec.elementAt(1)).length * 3) {
								frameTick = 0;
								hero.rewardPending = false;
							}
						}
					} else {
						paintGrayscale(painter);
					}
					// The menu is skipped only when hero.canContinue() is true and no menu was
					// stored.
					if (hero.canContinue() && menuItems == null) {
						break;
					}
					drawMenu(painter);
					break;
				case 102:
					// Pause prompt: a framed line of text in the middle; returning here skips the
					// loading overlay and dialog drawing below.
					drawSprite(painter, viewWidth / 2 - font.stringWidth("点击屏幕继续游戏") / 2 - 10,
							viewHeight / 2 - font.getHeight() / 2 - 5, font.stringWidth("点击屏幕继续游戏") + 20,
							font.getHeight() + 10, 1248525, 16, 16, 1, 8, -1);
					painter.setColor(16777215);
					painter.drawString("点击屏幕继续游戏",
							viewWidth / 2 - font.stringWidth("点击屏幕继续游戏") / 2,
							viewHeight / 2 - font.getHeight() / 2, 0);
					return;
				case 103:
					if (currentScreen != null) {
						currentScreen.paintMenu(painter);
					}
					break;
				case 107:
					painter.setColor(0);
					painter.fillRect(0, 0, viewWidth, viewHeight);
					break;
				case 108: {
					clearScreen(painter, 0);
					// Each intro stage shows its own animation, advancing one frame every three
					// paints; updateInput compares the same counters with the stage lengths to
					// move to the next stage.
					if (introStage == 0) {
						splashFrame++;
						int frame = splashFrame / 3;
						drawSpriteAt(painter, splashAnim, viewWidth / 2, viewHeight / 2, frame, -1, null);
					} else if (introStage == 1) {
						logoFrame++;
						int frame = logoFrame / 3;
						drawSpriteAt(painter, logoAnim, viewWidth / 2, viewHeight / 2, frame, -1, null);
					} else if (introStage == 2) {
						titleFrame++;
						int frame = titleFrame / 3;
						drawSpriteAt(painter, titleAnim, viewWidth / 2, viewHeight / 2, frame, -1, null);
					} else if (introStage == 3) {
						openingFrame++;
						int frame = openingFrame / 3;
						drawSpriteAt(painter, openingAnim, viewWidth / 2, viewHeight / 2, frame, -1, null);
					}
					drawSpriteAt(painter, uiSprites, viewWidth, viewHeight, 4, 10, null);
					break;
				}
				case 120:
					// Slot selection. subMenu 1 plays the difficulty animation for musicSetting 0,
					// 1 or 2 and, when PvpController.nickNameChanged is set, its status text at
					// part 0 of slotSprites frame 0; subMenu 0 shows the three save-slot cards.
					if (subMenu == 1) {
						if (currentScreen != null) {
							if (musicSetting == 0) {
								drawSpriteAt(painter, slotSprites, viewWidth / 2, viewHeight / 2, introTicks / 3, -1, null);
							}
							if (musicSetting == 1) {
								drawSpriteAt(painter, slotSprites2, viewWidth / 2, viewHeight / 2, introTicks / 3, -1, null);
							}
							if (musicSetting == 2) {
								drawSpriteAt(painter, slotSprites3, viewWidth / 2, viewHeight / 2, introTicks / 3, -1, null);
							}
						}
						short[] pt = getTileCoords(null, slotSprites, viewWidth / 2, viewHeight / 2, 0, 0);
						if (PvpController.nickNameChanged && pt != null) {
							drawButtonLabel(PvpController.statusText, pt[0], pt[1] - font.getHeight() / 2, painter, 16777215, 0, 17, true, font);
						}
						break;
					}
					if (subMenu == 0 && currentScreen != null) {
						painter.drawImage(coverImage, viewWidth >> 1, viewHeight >> 1, 3);
						drawSprite(painter, 0, 0, viewWidth + 0, viewHeight + 0, 0, 60, 60, 1, 7, -1);
						for (int i = 0; i < 4; ++i) {
							drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i, null);
						}
						for (int i = 0; i < 3; ++i) {
							// Slots whose name equals hero.localStrings[81] are empty and get no
							// card details; each filled slot i uses parts i * 9 + 4 to i * 9 + 12
							// of statsArray frame 1, with hero.slotC[i] choosing between parts for
							// the values 0, 1 and anything else.
							if (!SaveSlotMenu.slotNames[i].equals(hero.localStrings[81])) {
								drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 4, null);
								drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 5, null);
								drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 6, null);
								if (hero.slotC[i] == 0) {
									drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 7, null);
								} else if (hero.slotC[i] == 1) {
									drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 8, null);
								} else {
									drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i + 31, null);
								}
								drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, hero.slotC[i] + 9 + i * 9, null);
								drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 12, null);
								short[] pt = getTileCoords(null, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 12);
								// hero.slotA[i] is drawn as sprite digits 24 pixels apart, started
								// 12 pixels further left once it has two digits.
								if (hero.slotA[i] < 10) {
									drawGlyphsCentered(painter, pt[0] + 37, pt[1], "" + (int) hero.slotA[i], false, null, 2, 24);
								} else {
									drawGlyphsCentered(painter, pt[0] + 37 - 12, pt[1], "" + (int) hero.slotA[i], false, null, 2, 24);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				// Loading overlay: replaces the screen with the percentage and, when hero.levelId
				// is 0 or above, a spinner, the level name from page 7, a suggested level from
				// page 16 unless it is the text 0, and the tip chosen by tipIndex from page 9.
				if (loadPercent > 0 && loadingDone) {
					clearScreen(painter, 0);
					int top = viewHeight / 4;
					painter.setColor(16777215);
					painter.drawString(new StringBuilder(String.valueOf(loadPercent)).append("%").toString(), viewWidth - 5, viewHeight - 5, 40);
					if (hero != null && hero.levelId >= 0) {
						spinnerTick++;
						// spinnerTick wraps after 1000; the spinner shows frame spinnerTick / 2 %
						// 9, nine frames of two ticks each.
						if (spinnerTick > 1000) {
							spinnerTick = 0;
						}
						int tick = spinnerTick / 2 % 9;
						drawSpriteAt(painter, loadingSpinner, viewWidth / 2, viewHeight - 10, tick, -1, null);
						String levelName = getLine(stringTable[7], hero.levelId);
						int nameWidth = font.stringWidth(levelName);
						int nameX = viewWidth - nameWidth >> 1;
						painter.setColor(16777215);
						painter.drawString(levelName, nameX + 2, top - font.getHeight() / 2, 20);
						String level = getLine(stringTable[16], hero.levelId);
						if (!level.equals("0")) {
							String advice = "建议等级 " + level + " 级";
							int adviceWidth = font.stringWidth(advice);
							int adviceX = viewWidth - adviceWidth >> 1;
							painter.setColor(16777215);
							painter.drawString(advice, adviceX + 2, top - font.getHeight() / 2 + 30, 20);
						}
						// The tip is wrapped to the view width less 40; a multi-line tip goes
						// through MessageDialog's line painter, a single line is centered with
						// drawLabel.
						String[] tips = wrapLines(getLine(stringTable[9], tipIndex), viewWidth - 40, false, 0, true);
						painter.setColor(16777215);
						drawLabel("小贴士:", viewWidth / 2 - font.stringWidth("小贴士:") / 2, viewHeight / 2 - 15, painter, 16777215,
								0);
						if (tips.length > 1) {
							MessageDialog.getInstance(hero).paintLines(painter, 20, viewHeight / 2 + 10, viewWidth - 40, 150, tips, 0, null, 16777215, 0, false);
						} else {
							drawLabel(getLine(stringTable[9], tipIndex), viewWidth / 2 - font.stringWidth(getLine(stringTable[9], tipIndex)) / 2, viewHeight / 2 + 10, painter, 16777215, 0);
						}
					}
				} else if (MessageDialog.lines != null) {
					// Without an overlay, an open MessageDialog is drawn over the screen.
					MessageDialog.getInstance(hero).paint(painter);
				}
			}
			boolean pending = PvpController.loading;
			if (hero != null && hero.mapRoute != null) {
				PvpController route = hero.mapRoute;
				boolean active = route.enabled;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void clearScreen(CanvasPainter painter, int alpha) {
		painter.setColor(2296324);
		painter.fillRect(0, 0, viewWidth, viewHeight);
	}

	void fillTint(CanvasPainter painter, int tint, int lightness) {
		// Adds lightness to each 8-bit channel of tint and clamps it to 0..255; channel 0 is the
		// low byte, so it is passed as blue. Tint 0x102030 with lightness -32 gives red 0, green 0
		// and blue 16.
		int[] rgb = new int[3];
		for (int i = 0; i < 3; ++i) {
			rgb[i] = tint >> i * 8 & 0xff;
			rgb[i] += lightness;
			rgb[i] = Math.min(255, Math.max(0, rgb[i]));
		}
		painter.setRgbColor(rgb[2], rgb[1], rgb[0]);
	}

	/**
	 * 绘制面板：纯色或平铺背景，再按需绘制边框
	 */
	protected void drawSprite(CanvasPainter painter, int x, int y, int w, int h, int color,
			int tileWidth, int tileHeight, int fillType, int index, int border) {
		// fillType 0 fills the panel inset by two pixels, fillType 1 tiles it with frame index of
		// uiSprites, and any other value draws no fill. A border frame of 0 or above is then
		// drawn, except when fillType 1 finds an empty frame and returns early.
		switch (fillType) {
		case 0:
			painter.setColor(color);
			painter.fillRect(x + 2, y + 2, w - 4, h - 4);
			break;
		case 1: {
			short[] sp = (short[]) uiSprites.elementAt(1);
			int idx = index % sp.length;
			int[] bounds = {sp[idx]};
			int[] frame = tileMap[bounds[0]];
			if (frame.length > 0) {
				// Cell size comes from the first part's tile; frames above index 8 are horizontal
				// bars whose cells are laid 2 pixels narrower so neighbouring pieces overlap.
				int tilePos = (frame[0] >> 20 & 0xfff) << 1;
				int cellWidth = tileInfo[tilePos + 1] >> 12 & 0xfff;
				if (idx > 8) {
					cellWidth -= 2;
				}
				int cellHeight = tileInfo[tilePos + 1] & 0xfff;
				// Rounds up: a width of 130 with 60-pixel cells gives 2 + (10 + 59) / 60 = 3
				// columns, the last one partial.
				int cols = w / cellWidth + (w % cellWidth + (cellWidth - 1)) / cellWidth;
				int rows = h / cellHeight + (h % cellHeight + (cellHeight - 1)) / cellHeight;
				for (int j = 0; j < rows; ++j) {
					for (int i = 0; i < cols; ++i) {
						// Whole cells draw as they are; in a bar, the first column uses part 0 and
						// the rest part 1, and a bar 24 pixels wide or less stops its row after
						// the first piece.
						if ((j + 1) * cellHeight <= h && (i + 1) * cellWidth <= w) {
							if (idx > 8 && i != 0) {
								drawSpriteAt(painter, uiSprites, x + i * cellWidth, y + j * cellHeight, idx, 1, null);
							} else {
								drawSpriteAt(painter, uiSprites, x + i * cellWidth, y + j * cellHeight, idx, 0, null);
								if (w <= 24 && idx > 8) {
									break;
								}
							}
						} else if (idx > 8) {
							// A cell that would overrun the panel is clipped to it; bars instead
							// draw part 0 at 24 pixels from the right edge, clipped to the rest of
							// the row.
							drawSpriteAt(painter, uiSprites, x + w - 24, y + j * cellHeight, idx, 0,
									new short[]{(short) (i * cellWidth + x), (short) (j * cellHeight + y),
									(short) (x + w), (short) (y + h)});
						} else {
							drawSpriteAt(painter, uiSprites, x + i * cellWidth, y + j * cellHeight, idx, 0,
									new short[]{(short) (i * cellWidth + x), (short) (j * cellHeight + y),
									(short) (x + w), (short) (y + h)});
						}
					}
				}
				break;
			}
			return;
		}
		default:
			break;
		}
		// Border frame: edge parts 4 to 7 repeat every tileWidth or tileHeight along top, bottom,
		// left and right, then corner parts 0 to 3 are drawn last so they sit over the edges.
		if (border >= 0) {
			for (int i = tileWidth; i < w - tileWidth; i += tileWidth) {
				drawSpriteAt(painter, uiSprites, i + x, y, border, 4, null);
				drawSpriteAt(painter, uiSprites, i + x, y + h, border, 6, null);
			}
			for (int i = tileHeight; i < h - tileHeight; i += tileHeight) {
				drawSpriteAt(painter, uiSprites, x, y + i, border, 5, null);
				drawSpriteAt(painter, uiSprites, w + x, y + i, border, 7, null);
			}
			drawSpriteAt(painter, uiSprites, x, y, border, 0, null);
			drawSpriteAt(painter, uiSprites, x + w, y, border, 1, null);
			drawSpriteAt(painter, uiSprites, x + w, y + h, border, 2, null);
			drawSpriteAt(painter, uiSprites, x, y + h, border, 3, null);
			return;
		}
	}

	/**
	 * 在裁剪区内绘制文本行列表
	 * @param painter 绘图上下文
	 * @param x x坐标
	 * @param y y坐标
	 * @param width 区域宽度
	 * @param height 区域高度
	 * @param options 文本行
	 * @param count 起始行
	 * @param image 行首图标
	 * @param showSelected 是否滚动到末尾
	 */
	public void drawScrollList(CanvasPainter painter, int x, int y, int width, int height,
			String[] options, int count, short[] image, boolean showSelected) {
		int dx;
		// An icon, when given, is drawn with its bounding box's top-left at x, y and animated by
		// introTicks, and the text moves right by the icon's width.
		if (image != null) {
			short[] sp = new short[4];
			computeSpriteBounds(0, 0, image[0], sp, -1);
			drawShortSprite(painter, image, x - sp[0], y - sp[1], introTicks, -1, null, false, 0, 0);
			dx = sp[2] - sp[0] + 0;
		} else {
			dx = 0;
		}
		painter.setClip(x, y, width, height);
		int yy = y + 1;
		int lineNum = height / lineHeight;
		if (showSelected && options.length > lineNum) {
			count = options.length - lineNum;
		}
		for (int j = 0; j < lineNum; ++j) {
			int idx = j + count;
			if (idx >= options.length) {
				break;
			}
			int color = painter.getColor();
			drawText(painter, options[idx], dx + x + 1, yy, 0, color);
			yy += lineHeight;
		}
		painter.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * 绘制单个图块
	 */
	void drawSpriteImage(CanvasPainter painter, int tileId, int posx, int posy, short[] gridRef, int posix,
			int max_x, int max_y, boolean layers, int alpha, boolean direction, boolean reverse) {
		// Draws one tile centered on posx, posy, clipped to gridRef when given, where a gridRef
		// value of -1 leaves that side open; image id 591 is never drawn, and alpha only reaches
		// the draw for transform type 5.
		drawCount++;
		int pos = tileId << 1;
		int tid = tileInfo[pos] >> 22 & 0x3ff;
		if (tid >= 0 && tid != 591) {
			// With layers set and the hero's first equipped slot at 0, the image in tileRows[0][0]
			// is hidden.
			if (layers && hero.hero != null && hero.hero.equippedItems != null) {
				if (hero.hero.equippedItems[0][0] == 0 && this.tileRows[0][0] == tid) {
					return;
				}
				if (this.tileRows != null) {
					int row = 0;
					while (row < this.tileRows.length) {
						switch (hero.difficulty) {
						default:
							row++;
							continue;
						}
					}
				}
			} else if (hero.hero != null && hero.hero.defeated2) {
				// When hero.hero.defeated2 is set, the same hiding applies, and an image matching
				// a row's column for pvpData[1] (column 20 or 18 for value 0, 0 for value 1, 10 or
				// 9 for value 2) is replaced by that row's entry at tileIndexB when that index is
				// positive.
				if (hero.hero != null && hero.hero.equippedItems != null && hero.hero.equippedItems[0][0] == 0 && this.tileRows[0][0] == tid) {
					return;
				}
				if (tileRowsB != null) {
					int column = 0;
					for (int i = 0; i < tileRowsB.length; i++) {
						switch (hero.mapRoute.pvpData[1]) {
						case 0:
							column = i == 0 ? 20 : 18;
							break;
						case 1:
							column = 0;
							break;
						case 2:
							column = i == 0 ? 10 : 9;
							break;
						default:
							break;
						}
						if (tileIndexB[i] > 0 && tileRowsB[i][column] == tid) {
							tid = tileRowsB[i][tileIndexB[i]];
						}
					}
				}
			}
			ImageBuffer image = tileImages[tid];
			// Source offsets are stored with 1024 added; posix shifts the source x only.
			int offx = (tileInfo[pos] >> 11 & 0x7ff) - 1024 + posix;
			int offy = (tileInfo[pos] & 0x7ff) - 1024;
			int tileType = tileInfo[pos + 1] >> 24 & 0xff;
			// reverse swaps the transform codes in pairs: 0 and 4, 1 and 6, 2 and 5, 3 and 7.
			if (reverse) {
				switch (tileType) {
				case 0:
					tileType = 4;
					break;
				case 1:
					tileType = 6;
					break;
				case 2:
					tileType = 5;
					break;
				case 3:
					tileType = 7;
					break;
				case 4:
					tileType = 0;
					break;
				case 5:
					tileType = 2;
					break;
				case 6:
					tileType = 1;
					break;
				case 7:
					tileType = 3;
					break;
				default:
					break;
				}
			}
			int width = tileInfo[pos + 1] >> 12 & 0xfff;
			int height = tileInfo[pos + 1] & 0xfff;
			if (image != null) {
				// maxx2 and maxy2 extend the right and bottom limits to the grid when it reaches
				// past the view.
				int maxx2 = Math.max(viewWidth, gridRef != null ? (int) gridRef[2] : (int) viewWidth);
				int maxy2 = Math.max(viewHeight, gridRef != null ? (int) gridRef[3] : (int) viewHeight);
				int ph;
				int pw;
				// 旋转 90 度的变换交换宽高
				if (tileType != 1 && tileType != 3 && tileType != 6 && tileType != 7) {
					ph = height;
					pw = width;
				} else {
					ph = width;
					pw = height;
				}
				int xx1 = posx - (pw >> 1);
				int xx2 = posy - (ph >> 1);
				int xx3 = pw + xx1;
				int xx4 = ph + xx2;
				int ry;
				int rx;
				// The clipped box must keep some width and height: a 40-wide tile at x 100,
				// covering 80 to 120, with a gridRef x range of 110 to 200 is drawn from 110 to
				// 120.
				if (gridRef != null) {
					short xx5 = (short) Math.max(xx1, gridRef[0] == -1 ? -1 : (int) gridRef[0]);
					if ((short) Math.min(xx3, gridRef[2] == -1 ? maxx2 : (int) gridRef[2]) < xx5) {
						return;
					}
					short yy5 = (short) Math.max(xx2, gridRef[1] == -1 ? -1 : (int) gridRef[1]);
					if ((short) Math.min(xx4, gridRef[3] == -1 ? maxy2 : (int) gridRef[3]) <= yy5) {
						return;
					}
					if (xx1 < gridRef[0] && gridRef[0] != -1) {
						rx = gridRef[0];
					} else {
						rx = xx1;
					}
					if (xx2 < gridRef[1] && gridRef[1] != -1) {
						ry = gridRef[1];
					} else {
						ry = xx2;
					}
					if (xx3 > gridRef[2] && gridRef[2] != -1) {
						xx3 = gridRef[2];
					}
					if (xx4 > gridRef[3] && gridRef[3] != -1) {
						xx4 = gridRef[3];
					}
				} else {
					ry = xx2;
					rx = xx1;
				}
				// Tiles entirely off the view or past max_x and max_y are skipped.
				if (xx3 > rx && xx4 > ry && rx < max_x && ry < max_y && xx3 > 0 && xx4 > 0) {
					// Negative source offsets are brought back into the 11-bit range by adding
					// 2048; a stored 100 decodes to -924 and becomes 1124.
					if (offx < 0) {
						offx += 2048;
					}
					if (offy < 0) {
						offy += 2048;
					}
					if (offx < 0) {
						width += offx;
						logValue("px偏移过", 0.0F, true);
						xx1 -= offx;
						offx = 0;
					}
					if (offy < 0) {
						logValue("py偏移过", 0.0F, true);
						xx2 -= offy;
						height += offy;
						offy = 0;
					}
					// The source region is cut to the image size, and nothing is drawn when it
					// ends outside the image.
					if (offx + width > image.getWidth()) {
						width = image.getWidth() - offx;
						if (width < 0) {
							return;
						}
					}
					if (offy + height > image.getHeight()) {
						height = image.getHeight() - offy;
						if (height < 0) {
							return;
						}
					}
					painter.setClip(rx, ry, xx3 - rx, xx4 - ry);
					// effectScale depends on the image id and is passed to the transformed draws
					// of types 0 and 4.
					switch (tid) {
					case 122:
					case 126:
					case 413:
						effectScale = 20;
						break;
					case 447:
						effectScale = 40;
						break;
					default:
						effectScale = 10;
						break;
					}
					// Transform types 0 and 4 use the scaled draw, type 5 passes the alpha
					// argument instead, and the rest use plain drawRegion with a fixed transform;
					// the clip is reset to the full view afterwards.
					switch (tileType) {
					case 0:
						painter.drawRegionTransformed(image, offx, offy, width, height, 0, xx1, xx2, 20, effectScale, false);
						break;
					case 1:
						painter.drawRegion(image, offx, offy, width, height, 6, xx1, xx2, 20);
						break;
					case 2:
						painter.drawRegion(image, offx, offy, width, height, 3, xx1, xx2, 20);
						break;
					case 3:
						painter.drawRegion(image, offx, offy, width, height, 5, xx1, xx2, 20);
						break;
					case 4:
						painter.drawRegionTransformed(image, offx, offy, width, height, 2, xx1, xx2, 20, effectScale, direction);
						break;
					case 5:
						painter.drawRegionTransformed(image, offx, offy, width, height, 1, xx1, xx2, 20, alpha, false);
						break;
					case 6:
						painter.drawRegion(image, offx, offy, width, height, 7, xx1, xx2, 20);
						break;
					case 7:
						painter.drawRegion(image, offx, offy, width, height, 4, xx1, xx2, 20);
						break;
					default:
						break;
					}
					painter.setClip(0, 0, viewWidth, viewHeight);
				}
			}
		}
	}

	/** 使用 glyphSprites 绘制数字与符号 */
	protected void drawGlyphs(CanvasPainter painter, int x, int y, String text, boolean centerAlign, short[] clip, int dir, int width) {
		// Draws one glyph per character, width pixels apart, each from frame dir of glyphSprites;
		// centerAlign starts at x less half the total width.
		int j = centerAlign ? x - text.length() * width / 2 : x;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			int spriteIdx = ch - '0';
			switch (ch) {
			case '$':
				spriteIdx = 18;
				break;
			case '%':
				spriteIdx = 10;
				break;
			case '*':
				spriteIdx = 12;
				break;
			case '+':
				spriteIdx = 12;
				break;
			case '-':
				spriteIdx = 11;
				break;
			case '/':
				spriteIdx = 11;
				break;
			case ':':
				spriteIdx = 11;
				break;
			case '@':
				spriteIdx = 10;
				break;
			default:
				break;
			}
			// The percent and at signs share part 10, minus, slash and colon share 11, star and
			// plus share 12, and other characters use their code minus the digit 0, so 12% draws
			// parts 1, 2 and 10. The dollar sign maps to 18 and, like anything outside 0 to 17,
			// only leaves a gap.
			if (spriteIdx >= 0 && spriteIdx <= 17) {
				drawSpriteAt(painter, glyphSprites, j, y, dir, spriteIdx, clip);
				j += width;
			} else {
				j += width;
			}
		}
	}

	public void drawText(CanvasPainter painter, String s, int x, int y, int anchor, int color) {
		drawTextAligned(painter, s, x, y, anchor, color, true);
	}

	public void drawTextAligned(CanvasPainter painter, String s, int x, int y, int anchor, int color, boolean draw) {
		if (s == null) {
			return;
		}
		// Text with a $ is drawn character by character: the first $ opens an escape whose next
		// character picks a palette color, the next $ closes it, and characters outside an escape
		// go back to color. $1ab$c draws a and b in paletteColors[1] and c in color; an opening $
		// as the very last character stops drawing.
		if (s.indexOf(colorEscapeStr) != -1) {
			int advance = 0;
			int inColorEscape = 0;
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == colorEscapeChar) {
					if (inColorEscape != 0) {
						inColorEscape = 0;
					} else {
						inColorEscape = 1;
					}
					if (inColorEscape != 0) {
						i++;
						if (i >= s.length()) {
							return;
						}
						int code = s.charAt(i);
						// $0-$9 与 $a-$z 选择调色板颜色
						if (code >= 48 && code <= 57) {
							int[] palette = this.paletteColors;
							code -= 48;
							painter.setColor(palette[code]);
						} else if (code >= 97 && code <= 122) {
							int[] palette = this.paletteColors;
							code -= 97;
							if (code + 10 < palette.length) {
								painter.setColor(palette[code + 10]);
							}
						}
					}
				} else {
					if (inColorEscape == 0) {
						painter.setColor(color);
					}
					if (draw) {
						painter.drawChar(ch, x + advance, y, anchor);
					}
					// Each character advances by its own width in the painter's current font.
					advance += painter.getFont().charWidth(ch);
				}
			}
		} else if (draw) {
			painter.setColor(color);
			painter.drawString(s, x, y, anchor);
		}
	}

	void drawSpriteAt(CanvasPainter painter, Vector sprite, int x, int y, int frameIndex, int partIndex, short[] clip) {
		// Draws from element 1 of a loaded sprite set, its frame list; sets with fewer than two
		// elements are not loaded and are skipped. No mirroring is applied and 10 is passed
		// through as the alpha value.
		if (sprite.size() >= 2) {
			drawShortSprite(painter, (short[]) sprite.elementAt(1), x, y, frameIndex, partIndex, clip, false, -1, 10);
		}
	}

	void drawStringSprites(CanvasPainter painter, Vector vector, int x, int y, int index, String text, short[] clip) {
		if (vector.size() >= 2) {
			short[] spriteList = (short[]) vector.elementAt(1);
			// Draws text along the parts of one frame: part k places character k, for as many as
			// both the parts and the text allow, shifted left by half the text width; the frame
			// used for each glyph depends on the image id of that part's tile.
			int[] bounds = {spriteList[index % spriteList.length]};
			int[] tile = tileMap[bounds[0]];
			if (tile.length > 0) {
				for (int idx = 0; idx < tile.length && idx < text.length(); ++idx) {
					int tileNo = tile[idx] >> 20 & 0xfff;
					int dx = (tile[idx] >> 10 & 0x3ff) - 512;
					int dy = (tile[idx] & 0x3ff) - 512;
					int tilePos = tileNo << 1;
					int glyphWidth = tileInfo[tilePos + 1] >> 12 & 0xfff;
					int style = 7;
					if ((tileInfo[tilePos] >> 22 & 0x3ff) == 40) {
						style = 11;
					}
					if ((tileInfo[tilePos] >> 22 & 0x3ff) == 41) {
						style = 12;
					}
					int glyphStyle = (tileInfo[tilePos] >> 22 & 0x3ff) == 42 ? 13 : style;
					drawGlyphs(painter, x + dx - text.length() * glyphWidth / 2 - 7, dy + y, "" + text.charAt(idx), false, clip, glyphStyle, glyphWidth);
				}
			}
		}
	}

	protected void drawOptionList(CanvasPainter painter, String[] options, int x, int y, int rows, int count) {
		int width = measureMax(options, new int[options.length]) + 16;
		int height = 27 * (rows <= 0 ? options.length : rows);
		if (x < 0) {
			int left = viewWidth - width >> 1;
		}
		if (y < 0) {
			int top = viewHeight - height >> 1;
		}
		// Outside the world screen this draws statsArray frame 0 parts 0 to 3, plus part 4 when
		// GlobalState.ready, at the bottom center as the tab bar; in state 101 it draws nothing.
		if (gameState != 101) {
			if (GlobalState.ready) {
				drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight, 0, 4, null);
			}
			for (int i = 0; i < 4; ++i) {
				drawSpriteAt(painter, statsArray, viewWidth / 2, viewHeight, 0, i, null);
			}
			return;
		}
	}

	void drawShortSprite(CanvasPainter painter, short[] spriteList, int x, int y, int index, int partIndex,
			short[] clip, boolean drawTile, int level, int spacing) {
		// index is taken modulo the list length, so animation counters can grow freely: with 9
		// frames, index 10 shows frame 1. Parts marked to skip are skipped, and a partIndex of 0
		// or above draws only that part.
		int[] bounds = {spriteList[index % spriteList.length]};
		int[] tile = tileMap[bounds[0]];
		for (int i = 0; i < tile.length; ++i) {
			if ((partIndex < 0 || i == partIndex) && (tile[i] >> 24 & 0xff) != 255) {
				int grid = tile[i] >> 20 & 0xfff;
				int dx = (tile[i] >> 10 & 0x3ff) - 512;
				int dy = (tile[i] & 0x3ff) - 512;
				boolean mirror = false;
				boolean reverse = false;
				// level 0 mirrors the sprite: part x offsets are negated and reverse is set so
				// drawSpriteImage swaps each tile's transform, and a tile of transform type 4 sets
				// the direction flag; both branches do the same.
				if (drawTile) {
					int type = tileInfo[(grid << 1) + 1] >> 24 & 0xff;
					if (level == 0) {
						dx = -dx;
						reverse = true;
					}
					if (type == 4) {
						mirror = true;
					}
				} else {
					int type = tileInfo[(grid << 1) + 1] >> 24 & 0xff;
					if (level == 0) {
						dx = -dx;
						reverse = true;
					}
					if (type == 4) {
						mirror = true;
					}
				}
				short maxX;
				short maxY;
				// Without a clip, tiles are limited to the view size.
				if (clip != null) {
					maxX = clip[2];
					maxY = clip[3];
				} else {
					maxX = viewWidth;
					maxY = viewHeight;
				}
				drawSpriteImage(painter, grid, x + dx, y + dy, clip, 0, maxX, maxY, drawTile, spacing, mirror, reverse);
			}
		}
	}

	void clearMapState(GameState state) {
		// Empties the map's layers and unit lists, lowers the counts its images and frames held
		// without loading or freeing anything, then clears the map arrays so a second call changes
		// nothing.
		state.bgStack.removeAllElements();
		state.unitList.removeAllElements();
		state.sortedUnits.removeAllElements();
		updateRefs(state.screenType, state.unitIds, 0, false);
		state.screenType = null;
		state.unitIds = null;
		state.mapName = null;
		state.mapFlags = null;
		state.mapMasks = null;
		state.mapBlockCodes = null;
		state.mapStrings = null;
		state.mapLayerA = null;
		state.mapLayerB = null;
	}

	protected void writeArray(DataOutputStream data, Object array, int type) throws IOException {
		int i = 0;
		// Counterpart of readArray with a short length prefix before each array; a null array is
		// written as length 0, which readArray turns back into null.
		if (array == null) {
			data.writeShort(0);
		} else {
			switch (type) {
			case 0: {
				String[] strArr = (String[]) array;
				data.writeShort(strArr.length);
				for (; i < strArr.length; i++) {
					data.writeUTF(strArr[i]);
				}
				break;
			}
			case 1: {
				int[] intArr = (int[]) array;
				data.writeShort(intArr.length);
				for (; i < intArr.length; i++) {
					data.writeInt(intArr[i]);
				}
				break;
			}
			case 2: {
				short[] shortArr = (short[]) array;
				data.writeShort(shortArr.length);
				for (; i < shortArr.length; i++) {
					data.writeShort(shortArr[i]);
				}
				break;
			}
			case 3: {
				byte[] byteArr = (byte[]) array;
				data.writeShort(byteArr.length);
				data.write(byteArr);
				break;
			}
			default:
				break;
			}
		}
	}

	void clearVector(Vector vector, int gridType) {
		// A loaded set holds image ids at element 0 and the frame ids it counts at element 2;
		// their counts are lowered first, and gridType 2 also runs the load-and-free pass. The
		// vector is then emptied so ensureResources sees it as unloaded.
		if (vector.size() > 0) {
			updateRefs((short[]) vector.elementAt(0), (short[]) vector.elementAt(2), gridType, false);
		}
		vector.removeAllElements();
	}

	public void setTouchPoint(short x, short y) {
		this.touchDownX = x;
		this.touchDownY = y;
		touchCode = this.touchDownX << 16 | this.touchDownY;
	}

	void loadMapFlags(boolean load) {
		// Reads each map file only as far as its wave count, skipping fields in the same order
		// loadMapData reads them, and fills hero.waveTable[m] with waves + 1 entries of 1; both
		// readers must follow the same layout.
		if (resHeaders[5] != null && load) {
			for (int m = 0; m < resHeaders[5].length; ++m) {
				String fileName = "resmap" + m + ".bin";
				InputStream is = null;
				try {
					is = GameActivity.getInstance().getAssets().open(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DataInputStream cin = new DataInputStream(is);
				try {
					cin.readUTF();
					readArray(cin, 0, 2);
					readArray(cin, 0, 2);
					readArray(cin, 0, 0);
					readArray(cin, 0, 1);
					readArray(cin, 12, 3);
					readArray(cin, 5, 1);
					short n = cin.readShort();
					if (n > 0) {
						readArray(cin, n * 2, 2);
					}
					for (int i = 0; i < 2; ++i) {
						short count = cin.readShort();
						for (int j = 0; j < count; ++j) {
							cin.readShort();
						}
					}
					// An error in one map file is swallowed and the loop goes on to the next.
					short waves = cin.readShort();
					this.hero.waveTable[m] = new byte[waves + 1];
					for (int k = 0; k < this.hero.waveTable[m].length; ++k) {
						this.hero.waveTable[m][k] = 1;
					}
				} catch (Exception localException1) {
				}
				try {
					cin.close();
				} catch (Exception localException2) {
				}
			}
		}
	}

	/**
	 * 更新图片与帧的引用计数，并按需加载或释放资源
	 */
	void updateRefs(short[] spriteRefs, short[] tileRefs, int gridType, boolean force) {
		int imageNo = 0;
		// The 1 bit of gridType adds one use to each listed image and frame, otherwise one is
		// removed; ids outside the tables are ignored. With force, the image list passed in is not
		// counted at all, and images are counted only in the load pass, from the trimmed
		// hero.screenType.
		if (!force && spriteRefs != null) {
			for (int i = 0; i < spriteRefs.length; ++i) {
				short ref = spriteRefs[i];
				if (ref >= 0 && ref < tileImages.length) {
					if ((gridType & 1) != 0) {
						tileRefCounts[ref]++;
					} else {
						tileRefCounts[ref]--;
					}
				}
			}
		}
		if (tileRefs != null) {
			for (int i = 0; i < tileRefs.length; ++i) {
				short ref = tileRefs[i];
				if (ref >= 0 && ref < tileMap.length) {
					if ((gridType & 1) != 0) {
						mapRefCounts[ref]++;
					} else {
						mapRefCounts[ref]--;
					}
				}
			}
		}
		// Only the 2 bit runs the load pass: frame lists still null are read from resFrame.bin,
		// one length-prefixed int array per null entry after skipping resHeaders[6][0] bytes.
		if ((gridType & 2) != 0) {
			int missingFrames = 0;
			for (int i = 0; i < mapRefCounts.length; ++i) {
				if (tileMap[i] == null) {
					missingFrames++;
				}
			}
			if (missingFrames > 0) {
				try {
					InputStream is = GameActivity.getInstance().getAssets().open(frameDataFile);
					DataInputStream cin = new DataInputStream(is);
					cin.skipBytes(resHeaders[6][0]);
					int loaded = 0;
					for (int i = 0; i < mapRefCounts.length; ++i) {
						if (tileMap[i] == null) {
							tileMap[i] = (int[]) readArray(cin, 0, 1);
							loaded++;
						}
					}
					cin.close();
				} catch (Exception localException1) {
				}
			}
			int missingImages;
			if (force) {
				filterSprites();
				for (int i = 0; i < hero.screenType.length; ++i) {
					short tid = hero.screenType[i];
					if (tid >= 0 && tid < tileImages.length) {
						if ((gridType & 1) != 0) {
							tileRefCounts[tid]++;
						} else {
							tileRefCounts[tid]--;
						}
					}
				}
				// Images whose count is zero or less are dropped; those counted but not yet loaded
				// are counted as missing.
				missingImages = 0;
				for (int i = 0; i < tileRefCounts.length; ++i) {
					if (tileRefCounts[i] <= 0) {
						tileImages[i] = null;
					} else if (tileImages[i] == null) {
						missingImages++;
					}
				}
			} else {
				missingImages = 0;
				for (int i = 0; i < tileRefCounts.length; ++i) {
					if (tileRefCounts[i] <= 0) {
						tileImages[i] = null;
					} else if (tileImages[i] == null) {
						missingImages++;
					}
				}
			}
			// Progress keeps what was already shown and spreads the rest over the missing images:
			// from 10 with 6 missing, after 3 loads it shows 100 - 90 + 90 * 3 / 6 = 55. The view
			// repaints after each image and a collection runs at even percentages.
			if (missingImages > 0) {
				if (gameState >= 99 && loadPercent <= 0 && scrollFlag) {
					loadPercent = 10;
				}
				int remaining = 100 - loadPercent;
				int loaded = 0;
				try {
					for (; imageNo < tileRefCounts.length; imageNo++) {
						if (tileRefCounts[imageNo] > 0 && tileImages[imageNo] == null) {
							logValue("i", imageNo, false);
							tileImages[imageNo] = ImageBuffer.loadImage("/" + imageNo + ".png");
							loaded++;
							if (gameState >= 99 && scrollFlag) {
								loadPercent = (byte) (100 - remaining + remaining * loaded / missingImages);
								repaint();
							}
							if (loadPercent % 2 == 0) {
								System.gc();
							}
						}
					}
					if (loadPercent >= 0 && scrollFlag && !loadingData) {
						loadPercent = -1;
					}
					// The overlay is always turned off at the end of the load pass.
					loadPercent = -1;
					return;
				} catch (Exception localException2) {
					return;
				}
			}
			return;
		}
	}

	boolean loadMapData(int map, GameState state, boolean warm) {
		int row = 0;
		// Replaces the current map with map number map: clears the old one, reads its resmap file
		// and counts the images and frames it needs, loading them only when warm. Returns true
		// whenever map is a valid index, even when reading failed part way.
		this.currentMap = map;
		clearMapState(state);
		loadPercent = -1;
		boolean loaded;
		if (resHeaders[5] != null && map >= 0 && map < resHeaders[5].length) {
			String fileName = "resmap" + map + ".bin";
			// On game screens the overlay starts at 10 and a random tip out of 7 is picked for it.
			if (gameState >= 99) {
				tipIndex = (byte) hero.randomBelow(7);
				loadPercent = 10;
			}
			InputStream is = null;
			try {
				is = GameActivity.getInstance().getAssets().open(fileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			DataInputStream cin = new DataInputStream(is);
			try {
				// File layout: name, image ids, frame ids, the first layer's strings and ints, 12
				// flag bytes, 5 mask ints, an optional list of block-code pairs, two stat lists,
				// then more string and int layer pairs.
				state.mapName = cin.readUTF();
				state.screenType = (short[]) readArray(cin, 0, 2);
				state.unitIds = (short[]) readArray(cin, 0, 2);
				String[] firstStrings = (String[]) readArray(cin, 0, 0);
				int[] firstLayer = (int[]) readArray(cin, 0, 1);
				state.mapFlags = new byte[12];
				cin.read(state.mapFlags);
				state.mapMasks = (int[]) readArray(cin, 5, 1);
				short n = cin.readShort();
				if (n > 0) {
					state.mapBlockCodes = (short[]) readArray(cin, n * 2, 2);
				}
				for (int i = 0; i < 2; ++i) {
					short count = cin.readShort();
					state.levelStats[i] = new short[count];
					for (int j = 0; j < count; ++j) {
						state.levelStats[i][j] = cin.readShort();
					}
				}
				// Layer 0 is the pair read before the flags; the rest follow, so there are layers
				// + 1 in total.
				short layers = cin.readShort();
				state.mapStrings = new String[layers + 1][];
				state.mapLayerA = new int[layers + 1][];
				state.mapStrings[0] = firstStrings;
				state.mapLayerA[0] = firstLayer;
				for (int i = 0; i < layers; ++i) {
					state.mapStrings[i + 1] = (String[]) readArray(cin, 0, 0);
					state.mapLayerA[i + 1] = (int[]) readArray(cin, 0, 1);
				}
				// Columns and rows are stored as unsigned bytes; a byte read as -56 becomes 200.
				int cols = cin.readByte();
				int rows = cin.readByte();
				if (cols < 0) {
					cols += 256;
					cols = (short) cols;
				}
				if (rows < 0) {
					rows += 256;
					rows = (short) rows;
				}
				state.mapLayerB = new int[rows][];
				for (; row < rows; row++) {
					state.mapLayerB[row] = (int[]) readArray(cin, cols, 1);
				}
				// View bounds 8 and 9 mix both dimensions using flag bytes 6 to 9: flags 6 = 2 and
				// 9 = 0 with 20 columns give 40 for bound 8.
				state.viewBounds[8] = (short) (state.mapFlags[6] * cols + state.mapFlags[9] * rows);
				state.viewBounds[9] = (short) (state.mapFlags[8] * rows + state.mapFlags[7] * cols);
				state.viewBounds[10] = (short) cols;
				state.viewBounds[11] = (short) rows;
			} catch (Exception localException3) {
			}
			try {
				cin.close();
				ensureResources();
				// Shared sprite and data sets are reloaded first, then the map's references are
				// counted with force; when warm (gridType 3) the load pass also trims
				// hero.screenType through filterSprites, counts it and loads the images.
				updateRefs(state.screenType, state.unitIds, warm ? 3 : 1, true);
				if (loadPercent != -1) {
					loadPercent = 100;
					loadPercent = -1;
				}
			} catch (Exception localException4) {
			}
			loaded = true;
		} else {
			loaded = false;
		}
		return loaded;
	}

	/**
	 * 从 resDataSets.bin 读取一个数据集
	 * @param index 数据集索引
	 * @param vector 接收数据的集合
	 */
	boolean loadDataSet(int index, Vector vector) {
		// Layout at the set's offset: column count, record count, column names and column
		// descriptors, then strings per record and ints per record, then each record as its
		// strings followed by its ints. The vector ends up as names, descriptors, then a String[]
		// and int[] per record, the shape accessSlot expects; true is returned even when reading
		// stops early.
		vector.removeAllElements();
		InputStream is = null;
		try {
			is = GameActivity.getInstance().getAssets().open(dataSetFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		DataInputStream data = new DataInputStream(is);
		try {
			data.skip(resHeaders[1][index]);
			short n1 = data.readShort();
			short n2 = data.readShort();
			String[] strArr = (String[]) readArray(data, n1, 0);
			int[] intArr = (int[]) readArray(data, n1, 1);
			vector.addElement(strArr);
			vector.addElement(intArr);
			short rows = data.readShort();
			short cols = data.readShort();
			for (int idx = 0; idx < n2; ++idx) {
				String[] rowStrings = new String[rows];
				for (int row = 0; row < rows; ++row) {
					rowStrings[row] = data.readUTF();
				}
				vector.addElement(rowStrings);
				int[] rowInts = new int[cols];
				for (int col = 0; col < cols; ++col) {
					rowInts[col] = data.readInt();
				}
				vector.addElement(rowInts);
			}
		} catch (Exception localException2) {
		}
		try {
			data.close();
		} catch (Exception localException3) {
		}
		return true;
	}

	boolean loadSprites(int index, Vector vector, boolean keep) {
		short[] frameRefs = null;
		// Releases the set's previous images and frames first, then reads three short arrays from
		// resUI.bin at the set's offset: image ids, the frame ids to count, and the frame list
		// drawSpriteAt indexes. They are stored as image ids, frame list, frame ids to count.
		clearVector(vector, 0);
		InputStream is;
		try {
			is = GameActivity.getInstance().getAssets().open(uiDataFile);
		} catch (IOException e1) {
			e1.printStackTrace();
			is = null;
		}
		DataInputStream cin = new DataInputStream(is);
		short[] imageRefs = null;
		try {
			cin.skip(resHeaders[4][index]);
			imageRefs = (short[]) readArray(cin, 0, 2);
			frameRefs = (short[]) readArray(cin, 0, 2);
			short[] actions = (short[]) readArray(cin, 0, 2);
			vector.addElement(imageRefs);
			vector.addElement(actions);
			vector.addElement(frameRefs);
		} catch (Exception localException1) {
		}
		try {
			// On game screens each set adds 5 to the overlay while that keeps it below 100.
			if (gameState >= 99 && scrollFlag && loadPercent + 5 < 100) {
				loadPercent += 5;
			}
			cin.close();
			// keep runs the load pass at once (gridType 3), which loads every image and frame
			// counted so far; otherwise only the counts rise and loading waits for a later pass.
			updateRefs(imageRefs, frameRefs, keep ? 3 : 1, false);
		} catch (Exception localException3) {
			Exception ignored = localException3;
		}
		return true;
	}

	boolean hasTileMarker(short[] frames, int gridIndex) {
		// True when any part of the frame not marked to skip draws image id 591, the image
		// drawSpriteImage never draws.
		boolean found = false;
		int[] frameRef = {frames[gridIndex % frames.length]};
		int[] list = tileMap[frameRef[0]];
		if (list.length > 0) {
			for (int j = 0; j < list.length; ++j) {
				if ((list[j] >> 24 & 0xff) != 255) {
					int idx2 = (list[j] >> 20 & 0xfff) << 1;
					if ((tileInfo[idx2] >> 22 & 0x3ff) == 591) {
						return true;
					}
				}
			}
		}
		return found;
	}

	public String[] wrapText(String str, char mark, int maxX, TextFont textFont) {
		// Wraps text at mark or newline and when the summed character widths pass maxX. A $ escape
		// is not measured; while one is open, a width break closes the line with $ and the next
		// line reopens it with the same two characters. With 10-pixel characters and maxX 30,
		// $1abcdef becomes $1abc$ and $1def$.
		int len = str.length();
		String markStr = "";
		if (wrapBuffer == null) {
			wrapBuffer = new Vector<>();
		}
		wrapBuffer.removeAllElements();
		String result = "";
		int inMark = 0;
		int lineWidth = 0;
		int prevStart = 0;
		int a = 0;
		while (a < len) {
			char ch = str.charAt(a);
			if (ch == colorEscapeChar) {
				if (inMark != 0) {
					inMark = 0;
				} else {
					inMark = 1;
				}
				a++;
				if (inMark != 0) {
					markStr = str.substring(a - 1, a - 1 + 2);
					a++;
					continue;
				}
				markStr = "";
				continue;
			}
			lineWidth = textFont.charWidth(ch) + lineWidth;
			if (ch != mark && ch != '\n') {
				if (lineWidth > maxX) {
					wrapBuffer.addElement(new StringBuilder(String.valueOf(result)).append(str.substring(prevStart, a))
							.append(inMark != 0 ? "$" : "").toString());
					result = inMark != 0 ? markStr : "";
					lineWidth = textFont.charWidth(ch);
					prevStart = a;
					a++;
					continue;
				}
				a++;
				continue;
			}
			// An explicit break ends any open escape, so colors do not carry across mark or
			// newline.
			wrapBuffer.addElement(new StringBuilder(String.valueOf(result)).append(str.substring(prevStart, a)).append(inMark != 0 ? "$" : "")
					.toString());
			prevStart = a + 1;
			inMark = 0;
			result = "";
			lineWidth = 0;
			a = prevStart;
		}
		wrapBuffer.addElement(new StringBuilder(String.valueOf(result)).append(str.substring(prevStart, a)).append(inMark != 0 ? "$" : "")
				.toString());
		int size = wrapBuffer.size();
		String[] outStr = new String[size];
		for (int i = 0; i < size; i++) {
			outStr[i] = (String) wrapBuffer.elementAt(i);
		}
		wrapBuffer.removeAllElements();
		// The buffer is released after each call and rebuilt on the next.
		wrapBuffer = null;
		return outStr;
	}

	String[] wrapLines(String str, int maxX, boolean skipMarks, int padding, boolean measureWhole) {
		// Splits text into lines no wider than maxX, breaking at newline and at $, which both
		// start a new line even when the current one is empty; padding is added to the first line
		// only and is reset after the first break.
		Vector lines = new Vector<>();
		int len = str.length();
		String line = "";
		int accWidth = 0;
		int markWidth = 0;
		for (int i = 0; i < len; ++i) {
			char ch = str.charAt(i);
			if (ch != '\n' && ch != '$') {
				// With skipMarks, the & and | characters and the character after an & stay in the
				// line, but their width is subtracted when measuring.
				if (skipMarks && (ch == '&' || ch == '|' || i > 0 && str.charAt(i - 1) == '&')) {
					markWidth += font.stringWidth(String.valueOf(ch));
				}
				String newLine = new StringBuilder(String.valueOf(line)).append(ch).toString();
				// measureWhole measures the whole growing line with the font; otherwise each
				// character counts its width plus 2 when its code lies between 1 and 125, or the
				// font height for any other. With maxX 50 and 8-pixel letters, each counts 10, so
				// a line holds 4 since the fifth reaches 50.
				if (measureWhole) {
					if (font.stringWidth(newLine) - markWidth + padding >= maxX) {
						padding = 0;
						markWidth = 0;
						lines.addElement(line);
						line = "" + ch;
					} else {
						line = newLine;
					}
				} else {
					int charWidth;
					if (ch > '\0' && ch < '~') {
						charWidth = font.charWidth(ch) + 2;
					} else {
						charWidth = font.getHeight();
					}
					accWidth += charWidth;
					if (accWidth - markWidth + padding >= maxX) {
						markWidth = 0;
						lines.addElement(line);
						line = "" + ch;
						padding = 0;
						accWidth = charWidth;
					} else {
						line = newLine;
					}
				}
			} else {
				accWidth = 0;
				lines.addElement(line);
				line = "";
			}
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] lineArray = new String[lines.size()];
		for (int i = 0; i < lines.size(); ++i) {
			lineArray[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return lineArray;
	}

	short[] getTileCoords(short[] spriteList, Vector vector, int x, int y, int index, int part) {
		return getTileCoords(spriteList, vector, x, y, index, part, false);
	}

	public short[] getTileCoords(short[] spriteList, Vector vector, int x, int y, int index, int part, boolean flag) {
		short[] sprites;
		// Returns the view position of one part of a frame, found in the set's frame list or in
		// spriteList when given, as x, y plus the part's offsets; null when the set is unloaded,
		// the frame is empty or part is beyond its last part.
		if (spriteList == null) {
			if (vector.size() < 2) {
				return null;
			}
			sprites = (short[]) vector.elementAt(1);
		} else {
			sprites = spriteList;
		}
		int[] frameRef = {sprites[index % sprites.length]};
		int[] tile = tileMap[frameRef[0]];
		short[] result;
		if (tile.length <= 0) {
			result = null;
		} else if (part > tile.length - 1) {
			result = null;
		} else {
			int dx = (tile[part] >> 10 & 0x3ff) - 512;
			int dy = (tile[part] & 0x3ff) - 512;
			int px = x + dx;
			int py = y + dy;
			// flag moves the point half a view toward the other side on each axis: in a view 480
			// wide, x 400 becomes 160, x 100 becomes 340 and x 240 stays.
			if (flag) {
				if (px > viewWidth >> 1) {
					px -= viewWidth >> 1;
				} else if (px < viewWidth >> 1) {
					px += viewWidth >> 1;
				}
				if (py > viewHeight >> 1) {
					py -= viewHeight >> 1;
				} else if (py < viewHeight >> 1) {
					py += viewHeight >> 1;
				}
			}
			result = new short[]{(short) px, (short) py};
		}
		return result;
	}

	public void repaint() {
		GameThread.getInstance().render();
	}

	public void onRelease(float x, float y) {
		// Clears the drag state but leaves touchDownX and touchDownY, so readTouchCode still
		// reports a tap once after the finger lifts.
		touchActive = 0;
		touchConsumed = false;
		dragLocked = false;
		dragX = 0;
		pressX = 0;
		dragY = 0;
		pressY = 0;
	}

	public void onRepeat(int key) {
		// Marks the held key for a single report: when it matches a nonzero pressedCode, the next
		// takeKeyCode returns it and then clears it; repeatTimer restarts at 8 only if it had run
		// out.
		if (pressedCode != 0 && pressedCode == key) {
			pendingKey = -1;
			if (repeatTimer <= 0) {
				repeatTimer = 8;
			}
		}
	}

	/** 存档选择界面的输入处理 */
	public void onMenuKey(int code, int touch) {
		// len is how far the list can scroll: the number of scrollLines plus 3, less the lines
		// that fit below listTop, never negative.
		int len = scrollLines.length + 3 - (viewHeight - listTop) / lineHeight;
		if (len < 0) {
			len = 0;
		}
		menuCount = (short) len;
		if (touch != 0) {
			int x = touch >> 16;
			int y = touch & 0xffff;
			code = hitTest(x, y);
			// Difficulty choice: a confirm button at the bottom, a back button at the top right,
			// and three 267-wide cells across the middle that set musicSetting.
			if (subMenu == 1) {
				setButton(0, viewWidth / 2 - 80, viewHeight - 85, 160, 60, -6);
				setButton(1, viewWidth - 75, 0, 75, 75, -7);
				int index = findHitCell(x, y, 1, 3, 0, viewHeight / 2 - 26 - 100, 267, 200, 0, 0);
				if (index != -1) {
					this.musicSetting = (short) index;
				}
			} else if (subMenu == 0) {
				setButton(0, viewWidth - 75, 0, 75, 75, -7);
				// Slot cards: a touch within 100 by 180 pixels of a card's anchor focuses that
				// slot and confirms it as key -6.
				for (int i = 0; i < 3; i++) {
					short[] tp = getTileCoords(null, statsArray, viewWidth / 2, viewHeight / 2, 1, i);
					if (x <= tp[0] + 100 && x >= tp[0] - 100 && y <= tp[1] + 180 && y >= tp[1] - 180) {
						menuFocus = i;
						code = -6;
						clearTouch();
					}
				}
				// Each filled slot also has a delete area 70 by 30 pixels around part i * 9 + 5;
				// once the dialog confirms, the slot name is reset to the empty marker and the
				// names are saved.
				for (int i = 0; i < 3; i++) {
					if (!SaveSlotMenu.slotNames[i].equals(hero.localStrings[81])) {
						short[] tp = getTileCoords(null, statsArray, viewWidth / 2, viewHeight / 2, 1, i * 9 + 5);
						if (x <= tp[0] + 70 && x >= tp[0] - 70 && y <= tp[1] + 30 && y >= tp[1] - 30) {
							clearTouch();
							if (MessageDialog.getInstance(hero).show("是否删除存档？", 0)) {
								clearTouch();
								SaveSlotMenu.slotNames[i] = hero.localStrings[81];
								currentScreen.saveSettings();
							}
						}
					}
				}
			}
		}
		if (code != 0) {
			// Changing the difficulty puts selectedIndex back to 0. Back (-7 or -8) returns to the
			// slot cards, and confirm sets hpSetting 1 so updateScreen starts a new game.
			if (subMenu == 1) {
				int previous = this.musicSetting;
				this.musicSetting = moveCursor(this.musicSetting, 3, code, 5);
				if (this.musicSetting != previous) {
					selectedIndex = 0;
				}
				resetInput();
				clearTouch();
				selectedIndex = moveCursor(selectedIndex, len, code, 2);
				switch (code) {
				case -8:
				case -7:
					screenChanged = true;
					subMenu = 0;
					resetInput();
					clearTouch();
					hero.redrawFlags = 127;
					break;
				case -6:
				case -5:
				case 53:
					screenChanged = true;
					hpSetting = 1;
					resetInput();
					clearTouch();
					hero.redrawFlags = 127;
					break;
				default:
					break;
				}
			} else if (subMenu == 0) {
				// On the cards, left and right move between the three slots with wrap; back sets
				// hpSetting 2, and confirm either loads a filled slot (hpSetting 3) or opens the
				// difficulty choice for an empty one.
				menuFocus = moveCursor(menuFocus, 3, code, 5);
				resetInput();
				clearTouch();
				switch (code) {
				case -8:
				case -7:
					screenChanged = true;
					hpSetting = 2;
					resetInput();
					clearTouch();
					hero.redrawFlags = 127;
					break;
				case -6:
				case -5:
				case 53:
					screenChanged = true;
					if (!SaveSlotMenu.slotNames[menuFocus].equals(hero.localStrings[81])) {
						hpSetting = 3;
						loadingData = true;
						// loadingData is held while the slot loads; a failed load sets nextState 2
						// and shows a message, a successful one sets nextState 1 and also loads
						// the warehouse and settings. updateScreen checks nextState 1 before
						// entering the world.
						if (!currentScreen.loadSlot(menuFocus + 1)) {
							currentScreen.nextState = 2;
							MessageDialog.getInstance(hero).show("读取存档失败", null, 2);
						} else {
							currentScreen.nextState = 1;
							currentScreen.loadWarehouse();
							currentScreen.loadSettings();
						}
						loadingData = false;
					} else {
						subMenu = 1;
					}
					resetInput();
					clearTouch();
					hero.redrawFlags = 127;
					break;
				default:
					break;
				}
			}
		}
	}

	/** 将游戏画面转为灰度后绘制 */
	public void paintGrayscale(CanvasPainter painter) {
		// Paints the world into a new offscreen image, then draws it back converted to gray.
		snapshotImage = ImageBuffer.createBlankImage(viewWidth, viewHeight);
		snapshotGraphics = snapshotImage.getGraphics();
		hero.redrawFlags |= 1;
		hero.paintWorld(snapshotGraphics);
		int width = snapshotImage.getWidth();
		int height = snapshotImage.getHeight();
		int[] imgData = new int[width * height];
		snapshotImage.getRgb(imgData, 0, width, 0, 0, width, height);
		snapshotImage = null;
		for (int idx = 0; idx < imgData.length; idx++) {
			int alpha = (imgData[idx] & ~0xffffff) >> 24;
			// gray = (3R + 6G + B) / 10, so R 200, G 100, B 50 gives 125; the alpha byte is kept,
			// while a pixel whose color is pure white is written as 16777215 without it.
			int gray = (((imgData[idx] & 0xff0000) >> 16) * 3 + ((imgData[idx] & 0xff00) >> 8) * 6 + (imgData[idx] & 0xff)) / 10;
			if ((imgData[idx] & 0xffffff) == 16777215) {
				imgData[idx] = 16777215;
			} else {
				imgData[idx] = alpha << 24 | gray << 16 | gray << 8 | gray;
			}
		}
		painter.drawRgb(imgData, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
	}

	/** 使用 statsArray 绘制数字与符号 */
	protected void drawGlyphsCentered(CanvasPainter painter, int x, int y, String text, boolean centerAlign, short[] clip, int dir, int scale) {
		// Same character-to-part mapping and spacing as drawGlyphs, using statsArray; scale is the
		// advance per character.
		x = centerAlign ? x - text.length() * scale / 2 : x;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			int idx = ch - '0';
			switch (ch) {
			case '$':
				idx = 18;
				break;
			case '%':
				idx = 10;
				break;
			case '*':
				idx = 12;
				break;
			case '+':
				idx = 12;
				break;
			case '-':
				idx = 11;
				break;
			case '/':
				idx = 11;
				break;
			case ':':
				idx = 11;
				break;
			case '@':
				idx = 10;
				break;
			default:
				break;
			}
			if (idx >= 0 && idx <= 17) {
				drawSpriteAt(painter, statsArray, x, y, dir, idx, clip);
				x += scale;
			} else {
				x += scale;
			}
		}
	}

	public void setText(String str, int id) {
		// ids 0 to 2 set the title, subtitle and footer texts, 3 sets PvpController.statusText and
		// 4 hero.chatInput; other ids are ignored.
		switch (id) {
		case 0:
			this.titleText = str;
			break;
		case 1:
			this.subtitleText = str;
			break;
		case 2:
			this.footerText = str;
			break;
		case 3:
			PvpController.statusText = str;
			break;
		case 4:
			this.hero.chatInput = str;
			break;
		default:
			break;
		}
	}

	public boolean enterMap(boolean oldSave) {
		// Saves the running game into slot hero.stateCode + 1 unless isSavingDisabled() returns
		// true, and returns true only when the write succeeded. On success the slot gets its name
		// from hero.localStrings[stateCode + 82] and the names are saved too; on failure
		// hero.saveFail is set.
		boolean write = false;
		if (!isSavingDisabled()) {
			this.currentScreen = new SaveSlotMenu(this.hero);
			if (oldSave) {
				this.hero.saveShown = true;
			}
			if (!this.currentScreen.saveSlot(this.hero.stateCode + 1)) {
				this.hero.saveFail = true;
				this.currentScreen = null;
			} else {
				SaveSlotMenu.slotNames[this.hero.stateCode] = this.hero.localStrings[this.hero.stateCode + 82];
				this.currentScreen.saveSettings();
				this.currentScreen = null;
				this.hero.saveOk = true;
				write = true;
			}
		}
		return write;
	}

	public void updateInput() {
		int actionKey = -6;
		int zero = 0;
		// Each pass takes at most one key and one touch; the packed touch is also kept in
		// touchCode.
		int keyEvent = takeKeyCode();
		int touch = readTouchCode();
		touchCode = touch;
		// Seeing the same touch code again on a later pass clears touchConsumed, so a held finger
		// is handled again.
		if (touch != 0 && lastTouchCode != touch) {
			lastTouchCode = touch;
		} else if (lastTouchCode != 0 && lastTouchCode == touch) {
			touchConsumed = false;
		}
		if (touch == 0) {
			lastCursor = 0;
			lastCursor2 = 0;
		}
		boolean pending = PvpController.loading;
		if (hero != null && hero.mapRoute != null) {
			PvpController route = hero.mapRoute;
			boolean active = route.enabled;
		}
		switch (gameState) {
		case 1:
			onSettingsKey(keyEvent, touch);
			break;
		case 2: {
			// The page scrolls until its last line plus five rows of margin is in view: 40 lines
			// with a view 800 high and lineHeight 20 give 40 + 5 - 40 = 5 steps.
			int deltaMax = dialogLines.length + 5 - viewHeight / lineHeight;
			onKeyEvent(deltaMax >= 0 ? deltaMax : zero, keyEvent, touch);
			break;
		}
		case 5: {
			int deltaMax = dialogLines2.length + 5 - viewHeight / lineHeight;
			onKeyEvent(deltaMax >= 0 ? deltaMax : zero, keyEvent, touch);
			break;
		}
		case 100:
			// Main-menu items come from stringTable page 0, or page 11 before GlobalState.ready;
			// touch tabs and keys are resolved by selectItem.
			selectedIndex = selectItem(splitLines(stringTable[GlobalState.ready ? 0 : 11], '\n'), 3, -1, viewHeight - lineHeight * 3 - 10, false, keyEvent, touch);
			resetInput();
			clearTouch();
			break;
		case 101:
			// 新手引导：按固定间隔自动发出按键
			if (hero.hero.powerUpActive) {
				if (hero.hero.powerUpTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("进入技能菜单", null, 2);
					keyEvent = -6;
				} else if (hero.hero.powerUpTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("移动手指选择技能", null, 2);
					keyEvent = -6;
				} else if (hero.hero.powerUpTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("确认键打开详细菜单，可以进行加点和设置快捷键",
							null, 2);
					keyEvent = 56;
				} else if (hero.hero.powerUpTime == tutorialInterval * 4) {
					keyEvent = -6;
				} else if (hero.hero.powerUpTime == tutorialInterval * 5) {
					MessageDialog.getInstance(hero).show("快捷键设置完后可按屏幕下方对应的按键释放技能",
							null, 2);
					keyEvent = -6;
				} else if (hero.hero.powerUpTime == tutorialInterval * 6) {
					keyEvent = -7;
				} else if (hero.hero.powerUpTime == tutorialInterval * 7) {
					hero.hero.powerUpActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.powerUpTime++;
			}
			if (hero.hero.guardActive) {
				if (hero.hero.guardTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("进入合成菜单", null, 2);
					keyEvent = -6;
				} else if (hero.hero.guardTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("点击选中想合成的装备", null, 2);
					keyEvent = 48;
				} else if (hero.hero.guardTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("可以选择合成或者神级合成", null, 2);
					keyEvent = -7;
				} else if (hero.hero.guardTime == tutorialInterval * 4) {
					hero.hero.guardActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.guardTime++;
			}
			if (hero.hero.hasteActive) {
				if (hero.hero.hasteTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("进入物品菜单", null, 2);
					keyEvent = -6;
				} else if (hero.hero.hasteTime == tutorialInterval * 2) {
					keyEvent = 48;
				} else if (hero.hero.hasteTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("选中装备", null, 2);
					keyEvent = -6;
				} else if (hero.hero.hasteTime == tutorialInterval * 4) {
					MessageDialog.getInstance(hero).show("点击装备打开详细菜单，选择装备按钮",
							null, 2);
					keyEvent = -6;
				} else if (hero.hero.hasteTime == tutorialInterval * 5) {
					keyEvent = -7;
				} else if (hero.hero.hasteTime == tutorialInterval * 6) {
					hero.hero.hasteActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.hasteTime++;
			}
			if (hero.hero.regenActive) {
				if (hero.hero.regenTime == tutorialInterval) {
					keyEvent = -6;
				} else if (hero.hero.regenTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("进入物品菜单，选择武器", null, 2);
					keyEvent = -6;
				} else if (hero.hero.regenTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("点击装备打开详细菜单，选择附魔按钮",
							null, 2);
					keyEvent = 56;
				} else if (hero.hero.regenTime == tutorialInterval * 4) {
					keyEvent = -6;
				} else if (hero.hero.regenTime == tutorialInterval * 5) {
					keyEvent = -6;
				} else if (hero.hero.regenTime == tutorialInterval * 6) {
					MessageDialog.getInstance(hero).show("选择卷轴，确认", null, 2);
					keyEvent = -6;
				} else if (hero.hero.regenTime == tutorialInterval * 7) {
					keyEvent = -7;
				} else if (hero.hero.regenTime == tutorialInterval * 8) {
					hero.hero.regenActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.regenTime++;
			}
			if (hero.hero.poisonActive) {
				if (hero.hero.poisonTime == tutorialInterval) {
					keyEvent = -6;
				} else if (hero.hero.poisonTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("进入物品菜单，选择某件装备", null,
							2);
					keyEvent = -6;
				} else if (hero.hero.poisonTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("确认键打开详细菜单，选择精炼",
							null, 2);
					keyEvent = -6;
				} else if (hero.hero.poisonTime == tutorialInterval * 4) {
					MessageDialog.getInstance(hero).show("选择精炼石，确认", null, 2);
					keyEvent = -6;
				} else if (hero.hero.poisonTime == tutorialInterval * 5) {
					keyEvent = -7;
				} else if (hero.hero.poisonTime == tutorialInterval * 6) {
					hero.hero.poisonActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.poisonTime++;
			}
			if (hero.hero.stunActive) {
				if (hero.hero.stunTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("进入属性菜单", null, 2);
					keyEvent = -6;
				} else if (hero.hero.stunTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("可选中4属性，确认加点，菜单下方显示属性详细说明",
							null, 2);
					keyEvent = -7;
				} else if (hero.hero.stunTime == tutorialInterval * 3) {
					hero.hero.stunActive = false;
					keyEvent = -7;
				} else {
					keyEvent = 0;
				}
				hero.hero.stunTime++;
			}
			// This script lets the player's key through at its first three steps and sends -6
			// after the last hint.
			if (hero.hero.silenceActive) {
				if (hero.hero.silenceTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("这里是可以挑战的怪物名字", null, 2);
				} else if (hero.hero.silenceTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("这里是挑战需要的金钱", null, 2);
				} else if (hero.hero.silenceTime == tutorialInterval * 3) {
					MessageDialog.getInstance(hero).show("每次打赢都可以获得一定奖励", null,
							2);
				} else if (hero.hero.silenceTime == tutorialInterval * 4) {
					MessageDialog.getInstance(hero).show("下面进入战斗界面，你可以等待战斗信息显示完毕或者按右软键直接跳过看结果",
							null, 2);
					hero.hero.silenceActive = false;
					keyEvent = -6;
				} else {
					keyEvent = 0;
				}
				hero.hero.silenceTime++;
			}
			// This script writes actionKey, the key the world receives, directly; at its first two
			// steps actionKey keeps its initial -6, and while it runs the keys chosen by the
			// scripts above are not passed on.
			if (hero.hero.rageActive) {
				if (hero.hero.rageTime == tutorialInterval) {
					MessageDialog.getInstance(hero).show("进入精灵菜单", null, 2);
				} else if (hero.hero.rageTime == tutorialInterval * 2) {
					MessageDialog.getInstance(hero).show("这里可以召唤或者解散精灵", null, 2);
				} else if (hero.hero.rageTime == tutorialInterval * 3) {
					actionKey = 56;
				} else if (hero.hero.rageTime == tutorialInterval * 4) {
					MessageDialog.getInstance(hero).show("这里可选中精灵4属性，确认加点",
							null, 2);
					actionKey = 56;
				} else if (hero.hero.rageTime == tutorialInterval * 5) {
					actionKey = 56;
				} else if (hero.hero.rageTime == tutorialInterval * 6) {
					actionKey = 56;
				} else if (hero.hero.rageTime == tutorialInterval * 7) {
					actionKey = 56;
				} else if (hero.hero.rageTime == tutorialInterval * 8) {
					MessageDialog.getInstance(hero).show("这里可以使用精灵果实，增加精灵属性",
							null, 2);
					actionKey = -7;
				} else if (hero.hero.rageTime == tutorialInterval * 9) {
					hero.hero.rageActive = false;
					actionKey = -7;
				} else {
					actionKey = 0;
				}
				hero.hero.rageTime++;
			} else {
				// Without that script, the key chosen above, the player's or a script's, is sent.
				actionKey = keyEvent;
			}
			// hero.updateFrame returning true leaves the world for the main menu: the map, world
			// views, dialog and hero are dropped, effect nodes are flagged, shared resources
			// released, and the title sprites, cover image and title music (type 0) come back.
			if (hero.updateFrame(actionKey, touch)) {
				gameState = 100;
				skipFlag = false;
				tick();
				clearMapState(hero);
				if (hero.mapView != null) {
					hero.mapView = null;
				}
				if (hero.topLayer != null) {
					hero.topLayer = null;
				}
				if (hero.bottomLayer != null) {
					hero.bottomLayer = null;
				}
				MessageDialog.getInstance(hero).clearContent();
				hero.hero = null;
				for (int i = 0; i < hero.effectManager.sortedNodes.size(); i++) {
					((SkillEffect) hero.effectManager.sortedNodes.elementAt(i)).state[3] = -1;
				}
				releaseResources();
				BattleMenu.cursorIndex = -1;
				hero.levelId = -1;
				playEffect(0, -1);
				loadSprites(3, statsArray, false);
				loadSprites(10, slotSprites, false);
				loadSprites(11, slotSprites2, false);
				loadSprites(12, slotSprites3, false);
				loadSprites(0, coverSprites, true);
				try {
					coverImage = ImageBuffer.loadImage("/cover.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			// When hero.canContinue() is false, -6 or -9 opens the screen behind bitField bit 6
			// and -7 the shop behind bit 15. Both need pressedCode to be nonzero, so a key
			// injected by a tutorial while no key is held opens neither.
			if (actionKey != 0 && !hero.canContinue()) {
				switch (actionKey) {
				case -9:
				case -6:
					if (pressedCode != 0) {
						hero.bitField(0, 6, true);
						hero.activeScreens.removeAllElements();
						hero.activeScreens.trimToSize();
						hero.itemFlagA = true;
						exitTarget = 4;
						hero.hero.onHide(true);
					}
					resetInput();
					clearTouch();
					break;
				case -7:
					// With hasShop false, -7 only shows a notice.
					if (pressedCode != 0 && !hasShop) {
						MessageDialog.getInstance(hero).show("游戏商城尚未开放。", null, 2);
					} else if (pressedCode != 0) {
						RechargePanel.panelMode = 1;
						hero.bitField(0, 15, true);
						hero.activeScreens.removeAllElements();
						hero.activeScreens.trimToSize();
						hero.itemFlagA = true;
						exitTarget = 4;
						hero.hero.onHide(true);
					}
					resetInput();
					clearTouch();
					break;
				default:
					break;
				}
			}
			break;
		case 103:
			// The SaveSlotMenu screen takes keys and touches itself, with isBuying telling it
			// which mode it runs in.
			currentScreen.handleKey(isBuying, keyEvent, touch);
			break;
		case 106:
			switch (logoStep) {
			case 0:
				// The first logo page keeps music silent: soundOn is forced on just long enough
				// for playEffect to stop the player, then turned off.
				soundOn = true;
				playEffect(-1, -1);
				soundOn = false;
				// -6 moves to the second logo page; -7 leaves the logo for the main menu,
				// restoring music only when a music setting was saved (savedSlotCopy above 0).
				if (keyEvent == -6) {
					try {
						coverImageB = ImageBuffer.loadImage("/logo/last.png");
					} catch (IOException localIOException1) {
					}
					coverImageA = null;
					System.gc();
					logoStep = 1;
					resetInput();
					clearTouch();
				}
				if (keyEvent == -7) {
					logoMode = false;
					coverImageA = null;
					System.gc();
					resetInput();
					clearTouch();
					if (savedSlotCopy > 0) {
						soundOn = true;
						savedSlot = (byte) savedSlotCopy;
						playEffect(0, -1);
					} else {
						soundOn = false;
					}
					gameState = 100;
				}
				break;
			case 1:
				// On the second page both keys end the game through ExitGameRunnable; -6 first
				// asks the activity to open a fixed link.
				if (keyEvent == -6) {
					try {
						GameActivity.getInstance().handleUrl("http://wapgame.189.cn");
					} catch (Exception localException) {
					}
					GameActivity.getInstance().runOnUiThread(new ExitGameRunnable(this));
					resetInput();
					clearTouch();
				}
				if (keyEvent == -7) {
					GameActivity.getInstance().runOnUiThread(new ExitGameRunnable(this));
					resetInput();
					clearTouch();
				}
				break;
			default:
				break;
			}
			break;
		case 107:
			// The startup step has no input of its own: it marks screenChanged every pass so
			// updateScreen runs the startup work.
			screenChanged = true;
			resetInput();
			clearTouch();
			break;
		case 108:
			// Each stage ends when its paint counter reaches length * 3 - 1, the last tick of its
			// last frame; a 10-frame splash moves on at splashFrame 29. -7 skips the whole intro.
			if (splashFrame == splashLength * 3 - 1) {
				introStage = 1;
			}
			if (logoFrame == logoLength * 3 - 1) {
				introStage = 2;
			}
			if (titleFrame == titleLength * 3 - 1) {
				introStage = 3;
			}
			if (openingFrame == openingLength * 3 - 1) {
				screenChanged = true;
				resetInput();
				clearTouch();
			}
			switch (keyEvent) {
			case -7:
				screenChanged = true;
				resetInput();
				clearTouch();
				break;
			default:
				break;
			}
			break;
		case 120:
			onMenuKey(keyEvent, touch);
			break;
		default:
			break;
		}
	}

	public void onDrag(float wx, float wy) {
		// The drag point follows the finger unless drags are locked, and the touch point moves
		// with it only while the finger is down.
		if (!dragLocked) {
			dragX = (short) (int) wx;
			dragY = (short) (int) wy;
		}
		if (touchActive > 0) {
			touchDownX = (short) (int) wx;
			touchDownY = (short) (int) wy;
		}
	}

	public void onCodeEvent(int action) {
		// A key is first remapped through the first matching keyMap pair. A different key replaces
		// pressedCode and cancels any pending single report; repeatDelay becomes -1 when no key
		// was held and repeatTimer had run out, else 0.
		if (this.keyMap != null) {
			for (int j = 0; j < this.keyMap.length; j += 2) {
				if (action == this.keyMap[j]) {
					action = this.keyMap[j + 1];
					break;
				}
			}
		}
		if (this.pressedCode != action) {
			if (this.pressedCode == 0 && repeatTimer <= 0) {
				repeatDelay = -1;
			} else {
				repeatDelay = 0;
			}
			this.pressedCode = action;
			pendingKey = 0;
		}
		// On the pause prompt any key resumes the game.
		if (gameState == 102) {
			this.pressedCode = 100;
			onLoadDone(this.pressedCode);
		}
	}

	/** 设置界面的输入处理 */
	public void onSettingsKey(int key, int touch) {
		// Two corner buttons confirm (-6) and go back (-7).
		setButton(0, 0, viewHeight - 75, 75, 75, -6);
		setButton(1, viewWidth - 75, viewHeight - 75, 75, 75, -7);
		if (touch != 0) {
			int x = touch >> 16;
			int y = touch & 0xffff;
			hitTest(x, y);
			// A touch picks one of four 100-pixel rows in a 360-wide column, then left and right
			// arrow buttons (-3, -4) are placed on that row, so a tap on an arrow changes the
			// value of the row it sits on.
			int row = findHitCell(x, y, 4, 1, viewWidth / 2 - 180, 40, 360, 100, 0, 0);
			if (row != -1) {
				menuFocus = (short) row;
			}
			setButton(2, viewWidth / 2 + 4 - 20 - 10, menuFocus * 100 + 67 - 10, 60, 60, -3);
			setButton(3, viewWidth / 2 + 81 - 10, menuFocus * 100 + 67 - 10, 60, 60, -4);
			key = hitTest(x, y);
		}
		if (key != 0) {
			// Up and down move between rows with wrap; left and right then change the focused
			// row's value, also with wrap.
			menuFocus = moveCursor(menuFocus, 4, key, 6);
			switch (menuFocus) {
			case 0:
				// Row 0 switches background music: on starts title music (type 0) when the
				// settings were opened from the main menu, or the current level's track from
				// levelMusic; off stops the player, forcing soundOn on just for the stop.
				musicSetting = moveCursor(musicSetting, 2, key, 5);
				savedSlot = (byte) musicSetting;
				if (savedSlot > 0) {
					savedSlotCopy = savedSlot;
					soundOn = true;
					if (returnState == 100) {
						playEffect(0, -1);
						break;
					}
					playEffect(levelMusic[hero.levelId], -1);
					break;
				}
				savedSlotCopy = savedSlot;
				soundOn = true;
				playEffect(-1, -1);
				soundOn = false;
				break;
			case 1:
				// Row 1 sets volumeLevel and musicOn, which playEffectSlot checks before any sound
				// effect.
				soundSetting = moveCursor(soundSetting, 2, key, 5);
				volumeLevel = (byte) soundSetting;
				if (volumeLevel > 0) {
					musicOn = true;
					break;
				}
				musicOn = false;
				break;
			case 2:
				// Rows 2 and 3 run from 0 to 9 and store ten times the value as the auto-heal
				// thresholds, 0 to 90 percent.
				hpSetting = moveCursor(hpSetting, 10, key, 5);
				hero.thresholds[0] = (byte) (hpSetting * 10);
				break;
			case 3:
				mpSetting = moveCursor(mpSetting, 10, key, 5);
				hero.thresholds[1] = (byte) (mpSetting * 10);
				break;
			default:
				break;
			}
			// Every key is saved at once through a short-lived SaveSlotMenu, even keys that change
			// nothing.
			currentScreen = new SaveSlotMenu(hero);
			currentScreen.saveSettings();
			currentScreen = null;
			resetInput();
			clearTouch();
			switch (key) {
			case -8:
			case -7:
				screenChanged = true;
				resetInput();
				clearTouch();
				hero.redrawFlags = 127;
				break;
			case -6:
			case -5:
			case 53:
				screenChanged = true;
				resetInput();
				clearTouch();
				hero.redrawFlags = 127;
				break;
			default:
				break;
			}
		}
	}

	/** 使用 fontSpritesSmall 绘制数字与符号 */
	protected void drawGlyphsList(CanvasPainter painter, int x, int y, String text,
			boolean centerAlign, short[] clip, int dir, int scale) {
		// Same mapping and spacing as drawGlyphs, drawn from fontSpritesSmall.
		x = centerAlign ? x - text.length() * scale / 2 : x;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			int idx = ch - '0';
			switch (ch) {
			case '$':
				idx = 18;
				break;
			case '%':
				idx = 10;
				break;
			case '*':
				idx = 12;
				break;
			case '+':
				idx = 12;
				break;
			case '-':
				idx = 11;
				break;
			case '/':
				idx = 11;
				break;
			case ':':
				idx = 11;
				break;
			case '@':
				idx = 10;
				break;
			default:
				break;
			}
			if (idx >= 0 && idx <= 17) {
				drawSpriteAt(painter, fontSpritesSmall, x, y, dir, idx, clip);
				x += scale;
			} else {
				x += scale;
			}
		}
	}

	public int findTileSlot(int tileIdx) {
		// Checks the last part of a frame: (idx >> 23) & 0x1fe equals 510 exactly when bits 24 to
		// 31 are all set, the skip mark, and the whole packed int is returned then; any other last
		// part gives -1.
		int idx = tileMap[tileIdx][tileMap[tileIdx].length - 1];
		return (idx >> 23 & 0x1fe) != 510 ? -1 : idx;
	}

	public void updateScreen() {
		// Applies the transition the input pass asked for, then, once per game, places the
		// joystick.
		switch (gameState) {
		case 1:
			// Closing settings or a text page returns to returnState with selectedIndex set to the
			// same number as the state.
			if (screenChanged) {
				gameState = returnState;
				selectedIndex = 1;
				screenChanged = false;
			}
			break;
		case 2:
			if (screenChanged) {
				gameState = returnState;
				selectedIndex = 2;
				screenChanged = false;
			}
			break;
		case 5:
			if (screenChanged) {
				gameState = returnState;
				selectedIndex = 5;
				screenChanged = false;
			}
			break;
		case 100:
			// On the main menu a confirm runs the chosen row through onScreenKey with code 0.
			if (screenChanged) {
				onScreenKey(selectedIndex, 0);
				screenChanged = false;
			}
			break;
		case 103:
			// Leaving the SaveSlotMenu screen: back on the main menu the cursor goes to row 6, and
			// when not buying and the screen reports nextState 1, the title sprites and cover
			// bitmap are freed and the world starts.
			if (screenChanged) {
				screenChanged = false;
				gameState = returnState;
				if (returnState == 100) {
					selectedIndex = 6;
				}
				if (!isBuying) {
					byte nextStep = currentScreen.getNextState();
					if (nextStep != 2 && nextStep == 1) {
						clearVector(coverSprites, 0);
						clearVector(slotSprites, 0);
						clearVector(slotSprites2, 0);
						clearVector(slotSprites3, 0);
						clearVector(statsArray, 2);
						if (!coverImage.getBitmap().isRecycled()) {
							coverImage.getBitmap().recycle();
						}
						coverImage = null;
						menuItems = null;
						System.gc();
						gameState = 101;
						// A nonzero exitTarget reopens that world menu on entry and resets
						// BattleMenu's cursor, phase and scroll.
						if (exitTarget != 0) {
							hero.bitField(0, exitTarget, true);
							BattleMenu.cursorIndex = -1;
							BattleMenu.turnPhase = 0;
							BattleMenu.scrollOffset = 0;
							hero.activeScreens.removeAllElements();
							hero.itemFlagA = false;
							resetInput();
							clearTouch();
							if (hero.hero != null) {
								hero.hero.onHide(false);
							}
						}
					}
				}
				currentScreen = null;
			}
			break;
		case 107:
			if (screenChanged) {
				// First pass after run(): while shopDone is false, first-run defaults such as 50
				// percent thresholds and the speed state are written, saved and shopDone set; then
				// the text pages and message texts are wrapped.
				if (initialized) {
					if (!shopDone) {
						hero.thresholds[0] = 50;
						hero.thresholds[1] = 50;
						hero.speedState = 1;
						hero.updateSpeed();
						hero.speedLevel = 1;
						hero.moveCount = 0;
						shopDone = true;
						currentScreen.saveSettings();
					}
					currentScreen = null;
					drawStage = 0;
					dialogLines = wrapLines(stringTable[3], viewWidth - 40, false, 0, true);
					dialogLines2 = wrapLines(stringTable[12], viewWidth - 40, false, 0, true);
					tipLines = splitLines(stringTable[14], '\n');
					smsTexts = wrapLines("正在发送短信，请勿退出和切出游戏，请勿手动回复短信，否则将无法购买该功能，请耐心等待在游戏中完成所有付费操作。",
							viewWidth - 20, false, 0, true);
					helpTexts = wrapLines("用户您好！此手机帐号暂时无法完成通信账户支付，请稍后再试或使用其他支付方式购买，感谢您的支持！详情请咨询4000000000，按任意键继续",
							viewWidth - 20, false, 0, true);
				}
				// selectedIndex holds savedSlot from run(): 0 keeps music off, any other value
				// turns it on and starts title music.
				if (selectedIndex == 0) {
					soundOn = false;
					savedSlot = 0;
					savedSlotCopy = 0;
				} else {
					soundOn = true;
					savedSlot = (byte) selectedIndex;
					savedSlotCopy = selectedIndex;
					playEffect(0, -1);
				}
				// Stage lengths are in frames; the logo, title and opening lengths are added to
				// their previous values rather than replacing them.
				splashLength = ((short[]) splashAnim.elementAt(1)).length;
				short[] logoFrames = (short[]) logoAnim.elementAt(1);
				int logoBase = this.logoLength;
				this.logoLength = logoFrames.length + logoBase;
				short[] titleFrames = (short[]) titleAnim.elementAt(1);
				int titleBase = this.titleLength;
				this.titleLength = titleFrames.length + titleBase;
				short[] openingFrames = (short[]) openingAnim.elementAt(1);
				int openingBase = this.openingLength;
				this.openingLength = openingFrames.length + openingBase;
				// A splash of one frame or less skips the intro and frees its four animations.
				if (splashLength <= 1) {
					gameState = 100;
					clearVector(splashAnim, 0);
					clearVector(logoAnim, 0);
					clearVector(titleAnim, 0);
					clearVector(openingAnim, 0);
				} else {
					gameState = 108;
				}
				if (!initialized) {
					selectedIndex = 107;
				} else {
					selectedIndex = 0;
				}
				screenChanged = false;
				initialized = false;
			}
			break;
		case 108:
			// At the end of the intro the four animations are released and the main menu starts.
			if (screenChanged) {
				screenChanged = false;
				gameState = 100;
				clearVector(splashAnim, 0);
				clearVector(logoAnim, 0);
				clearVector(titleAnim, 0);
				clearVector(openingAnim, 0);
			}
			break;
		case 120:
			if (screenChanged) {
				// hpSetting tells how slot selection ended: 3 a slot was loaded, so the world
				// starts as after the SaveSlotMenu screen; 1 a new game on slot menuFocus with
				// difficulty musicSetting; 2 back to returnState.
				if (hpSetting == 3) {
					screenChanged = false;
					gameState = returnState;
					Log.e("nStatus", "" + (int) gameState);
					if (returnState == 100) {
						selectedIndex = 0;
					}
					byte nextStep = currentScreen.getNextState();
					if (nextStep != 2 && nextStep == 1) {
						clearVector(coverSprites, 0);
						clearVector(slotSprites, 0);
						clearVector(slotSprites2, 0);
						clearVector(slotSprites3, 0);
						clearVector(statsArray, 2);
						coverImage = null;
						menuItems = null;
						System.gc();
						gameState = 101;
						if (exitTarget != 0) {
							hero.bitField(0, exitTarget, true);
							BattleMenu.cursorIndex = -1;
							BattleMenu.turnPhase = 0;
							BattleMenu.scrollOffset = 0;
							hero.activeScreens.removeAllElements();
							hero.itemFlagA = false;
							resetInput();
							clearTouch();
							if (hero.hero != null) {
								hero.hero.onHide(false);
							}
						}
					}
					currentScreen = null;
				} else if (hpSetting == 1) {
					currentScreen = null;
					clearVector(coverSprites, 0);
					clearVector(statsArray, 0);
					clearVector(slotSprites, 2);
					clearVector(slotSprites2, 2);
					clearVector(slotSprites3, 2);
					coverImage = null;
					menuItems = null;
					System.gc();
					// The new game starts only when hero.resetBattle() succeeds, after which
					// warehouse and settings are loaded; otherwise the state stays 120.
					hero.difficulty = musicSetting;
					hero.stateCode = menuFocus;
					if (hero.resetBattle()) {
						currentScreen = new SaveSlotMenu(hero);
						currentScreen.loadWarehouse();
						currentScreen.loadSettings();
						currentScreen = null;
						gameState = 101;
					}
				} else if (hpSetting == 2) {
					currentScreen = null;
					gameState = returnState;
					selectedIndex = 0;
				}
				screenChanged = false;
			}
			break;
		default:
			break;
		}
		// 首次进入时根据界面布局确定虚拟摇杆的位置
		if (GameThread.instance.startPoint == null && hero != null && glyphSprites.size() > 0) {
			// Unless GameThread is in fixed mode, part 7 of glyphSprites frame 0 gives the
			// joystick's start point, copied into its current point and GameState.cursorPoint;
			// part 6 always gives the center.
			if (!GameThread.instance.fixedMode) {
				short[] pt = getTileCoords(null, glyphSprites, viewWidth / 2, viewHeight / 2, 0, 7, flipCoords);
				GameThread.instance.startPoint = new Point(pt[0], pt[1]);
				GameThread.instance.currentPoint = new Point(GameThread.instance.startPoint.x, GameThread.instance.startPoint.y);
				GameState.cursorPoint = new Point(GameThread.instance.currentPoint.x, GameThread.instance.currentPoint.y);
			}
			short[] pt = getTileCoords(null, glyphSprites, viewWidth / 2, viewHeight / 2, 0, 6, flipCoords);
			GameThread.instance.center = new Point(pt[0], pt[1]);
			// Screens under 600 design pixels high get a 60-pixel radius, a 35-pixel fire radius
			// and matching margins.
			if (designHeight < 600) {
				GameThread.instance.maxRadius = 60;
				GameThread.instance.fireRadius = 35;
				GameThread.instance.minX = GameThread.instance.maxRadius;
				GameThread.instance.zoneY = 150;
				GameThread.instance.bottomMargin = GameThread.instance.maxRadius;
			}
		}
	}

	public boolean onScreenKey(int keyCode, int code) {
		// keyCode is the chosen main-menu row and code a sub-choice. The result is false on every
		// path except returning to the main menu through row 3, which returns true.
		boolean changed = true;
		switch (keyCode) {
		case 0:
			// Row 0, code 0: when the activity supports it, opens slot selection (state 120) with
			// its cursors and outcome reset.
			if (code == 0) {
				if (GameActivity.getInstance().isSupported()) {
					boolean loginFlag = GameActivity.getInstance().connected;
					resetInput();
					clearTouch();
					returnState = gameState;
					gameState = 120;
					currentScreen = new SaveSlotMenu(hero);
					subMenu = 0;
					selectedIndex = 0;
					musicSetting = 0;
					hpSetting = 0;
					menuFocus = 0;
				}
				break;
			}
			// Code 1 saves the running game into slot hero.stateCode + 1, asking first when the
			// slot is already used; a refusal leaves everything as it was.
			if (code == 1) {
				if (isSavingDisabled()) {
					MessageDialog.getInstance(hero).show("该地图不能保存", null, 2);
					break;
				}
				currentScreen = new SaveSlotMenu(hero);
				if (!SaveSlotMenu.slotNames[hero.stateCode].equals(hero.localStrings[81]) && !MessageDialog.getInstance(hero).show(calcPageOffset(4, 6), 0)) {
					changed = false;
				}
				if (changed) {
					if (!currentScreen.saveSlot(hero.stateCode + 1)) {
						MessageDialog.getInstance(hero).show(calcPageOffset(4, 5), null, 2);
						break;
					}
					SaveSlotMenu.slotNames[hero.stateCode] = hero.localStrings[hero.stateCode + 82];
					currentScreen.saveSettings();
					currentScreen = null;
					MessageDialog.getInstance(hero).show(getLine(stringTable[4], 4), null, 2);
				}
			}
			break;
		case 1:
			// Row 1 opens settings, copying the live values into the fields the rows edit;
			// thresholds are divided by ten, so 50 percent becomes row value 5.
			returnState = gameState;
			gameState = 1;
			menuFocus = 0;
			musicSetting = savedSlot;
			soundSetting = volumeLevel;
			hpSetting = hero.thresholds[0] / 10;
			mpSetting = hero.thresholds[1] / 10;
			savedExtra2 = extraSetting2;
			savedExtra = extraSetting;
			break;
		case 2:
			// Row 2 opens the first text page for code 0 or 1.
			if (code != 0 && code != 1) {
				break;
			}
			returnState = gameState;
			gameState = 2;
			selectedIndex = 0;
			break;
		case 3:
			// Row 3, code 0 saves settings and exits the game; code 1 returns to the main menu
			// when hero.exitToMenu() agrees, reloading the title sprites, cover and title music.
			if (code == 0) {
				currentScreen = new SaveSlotMenu(hero);
				currentScreen.saveSettings();
				currentScreen = null;
				GameActivity.getInstance().runOnUiThread(new ExitGameRunnable(this));
				break;
			}
			if (code == 1 && hero.exitToMenu()) {
				BattleMenu.cursorIndex = -1;
				hero.levelId = -1;
				loadSprites(3, statsArray, false);
				loadSprites(10, slotSprites, false);
				loadSprites(11, slotSprites2, false);
				loadSprites(12, slotSprites3, false);
				loadSprites(0, coverSprites, true);
				try {
					coverImage = ImageBuffer.loadImage("/cover.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				gameState = 100;
				selectedIndex = 0;
				playEffect(0, -1);
				BattleController.toggle = false;
				return changed;
			}
			break;
		case 4:
			// Row 4 starts a VIEW intent with an empty URI, only when GlobalState.ready.
			if (GlobalState.ready) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(""));
				GameActivity.getInstance().startActivity(intent);
			}
			break;
		case 6:
			// Row 6 opens the SaveSlotMenu screen (state 103) in non-buying mode for code 0 or 1.
			if (code == 0) {
				currentScreen = new SaveSlotMenu(hero);
				returnState = gameState;
				gameState = 103;
				isBuying = false;
				break;
			}
			if (code == 1) {
				currentScreen = new SaveSlotMenu(hero);
				returnState = gameState;
				gameState = 103;
				isBuying = false;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public int getIntTable(int idx) {
		// Out-of-range indexes read as 0.
		return idx >= 0 && idx < intTable.length ? intTable[idx] : 0;
	}

	/** 播放背景音乐，type 为 -1 时停止 */
	public void playEffect(int type, int param) {
		// Acts only while soundOn is set. Slot 0 holds one music player: a different type replaces
		// the loaded player, the same type keeps it, and type -1 stops and drops it; all errors
		// are swallowed.
		boolean enabled = this.soundOn;
		try {
			if (enabled) {
				if (type == -1) {
					if (effectPlayers[0] != null) {
						effectPlayers[0].stop();
						effectPlayers[0].close();
						effectPlayers[0] = null;
					}
				} else {
					if (effectPlayers[0] == null) {
						loadEffect(type);
					} else if (effectId != type) {
						effectPlayers[0].deallocate();
						effectPlayers[0].close();
						effectPlayers[0] = null;
						loadEffect(type);
					}
					// The type and loop count are remembered only when the player is started, and
					// a short sleep follows the start.
					if (effectPlayers[0].getState() != 400) {
						effectId = (byte) type;
						effectParam = (byte) param;
						effectPlayers[0].setLoopCount(param);
						effectPlayers[0].prefetch();
						effectPlayers[0].start();
						sleepMs(10);
					}
				}
			}
		} catch (Exception localException) {
		}
	}

	public boolean isSavingDisabled() {
		return false;
	}

	void loadEffect(int type) {
		try {
			// Types above 20 are effects stored in slot type - 20 with consecutive resource ids
			// from a second base, so type 21 takes that range's first id; types up to 20 load into
			// slot 0 from the first base.
			if (type > 20) {
				effectPlayers[type - 20] = SoundManager.createPlayer(2130968586 + type - 21);
			} else {
				effectPlayers[0] = SoundManager.createPlayer(2130968576 + type);
			}
		} catch (Exception localException) {
		}
	}

	void onBottomKey(int x, int y) {
		// Touch areas for two small arrows at the bottom center: the left one scrolls up when not
		// at the top, the right one down while selectedIndex + 1 is below menuCount. Each acts as
		// a press followed by onRepeat, so the key is reported once.
		int centerX = viewWidth / 2;
		if (selectedIndex > 0 && inRect(new int[]{centerX - 8, viewHeight - 8, centerX - 1, viewHeight}, x, y)) {
			onCodeEvent(-1);
			onRepeat(-1);
		}
		if (selectedIndex + 1 < menuCount) {
			int[] rect = new int[4];
			rect[0] = centerX + 1;
			rect[1] = viewHeight - 16;
			centerX += 8;
			rect[2] = centerX;
			rect[3] = viewHeight;
			if (inRect(rect, x, y)) {
				onCodeEvent(-2);
				onRepeat(-2);
			}
		}
	}

	public boolean isLocked() {
		return false;
	}

	public int hitTest(int x, int y) {
		// Rows with action 0 are skipped; overlapping buttons resolve to the lowest row index.
		int none = 0;
		int[] rect = new int[4];
		for (int i = 0; i < hitBoxes.length; ++i) {
			if (hitBoxes[i][4] != 0) {
				rect[0] = hitBoxes[i][0];
				rect[1] = hitBoxes[i][1];
				rect[2] = hitBoxes[i][2];
				rect[3] = hitBoxes[i][3];
				if (inRect(rect, x, y)) {
					return hitBoxes[i][4];
				}
			}
		}
		return none;
	}

	public void resetInput() {
		// Forgets the held key and any repeat state so the same press is not seen on the next
		// pass.
		pendingKey = 0;
		pressedCode = 0;
		repeatDelay = 0;
		repeatTimer = 0;
	}

	/** 播放音效 */
	void playEffectSlot(int slot) {
		// Plays a sound effect once while musicOn is set; slot must be above 20 since the player
		// index is slot - 20, and the player is loaded on first use and kept.
		boolean enabled = this.musicOn;
		try {
			if (enabled) {
				if (effectPlayers[slot - 20] == null) {
					loadEffect(slot);
				}
				if (effectPlayers[slot - 20].getState() != 400) {
					effectPlayers[slot - 20].setLoopCount(1);
					effectPlayers[slot - 20].prefetch();
					effectPlayers[slot - 20].start();
				}
			}
		} catch (Exception ex) {
		}
	}

	public int takeKeyCode() {
		// Returns the held key on every pass, so holding a key repeats it each frame, unless
		// repeatDelay is positive, which swallows that pass. A pending single report clears the
		// key after it is returned and sets repeatTimer to 16.
		if (repeatTimer > 0) {
			repeatTimer--;
		}
		int result;
		if (repeatDelay > 0) {
			repeatDelay--;
			result = 0;
		} else if (pressedCode != 0) {
			result = pressedCode;
			if (repeatDelay < 0) {
				repeatDelay = 0;
			}
		} else {
			result = 0;
		}
		if (pendingKey != 0) {
			pendingKey = 0;
			pressedCode = 0;
			repeatDelay = 0;
			repeatTimer = 16;
		}
		return result;
	}

	void onLoadDone(int state) {
		// Resume handling: state 100 restores prevState, restarts the last music with its loop
		// count and shows the hero again; input is cleared either way.
		if (!keepRunning) {
			exitRequested = true;
		}
		if (state == 100) {
			System.gc();
			gameState = prevState;
			paused = false;
			playEffect(effectId, effectParam);
			if (hero != null) {
				if (hero.hero != null) {
					hero.hero.onHide(false);
				}
				hero.redrawFlags |= 2;
			}
		}
		resetInput();
		clearTouch();
	}

	public void pauseGame() {
		// Does nothing while pausedFlag is set. Stops music and shows the pause prompt; prevState
		// keeps the screen from before the first pause, so repeated calls never make the prompt
		// its own return target.
		if (!pausedFlag) {
			if (hero != null && hero.hero != null) {
				hero.hero.onHide(true);
			}
			playEffect(-1, 0);
			if (gameState != 102) {
				prevState = gameState;
			}
			gameState = 102;
			paused = true;
		}
	}

	public void resumeGame() {
		// Only clears the flags and sets hero.redrawFlags to 127; the pause prompt stays until a
		// press or key reaches onLoadDone.
		paused = false;
		pausedFlag = false;
		if (hero != null) {
			hero.redrawFlags = 127;
		}
	}

	protected void ensureResources() {
		// Reloads any shared sprite set or data set that is empty, so after releaseResources the
		// next map load brings them back; these sprite sets are only counted here and get their
		// images in the next load pass.
		if (fontSpritesSmall.size() == 0) {
			loadSprites(4, fontSpritesSmall, false);
		}
		if (glyphSprites.size() == 0) {
			loadSprites(2, glyphSprites, false);
		}
		if (panelSprites.size() == 0) {
			loadSprites(6, panelSprites, false);
		}
		if (iconSprites.size() == 0) {
			loadSprites(7, iconSprites, false);
		}
		if (spareSprites.size() == 0) {
			loadSprites(5, spareSprites, false);
		}
		if (effectVec.size() == 0) {
			loadSprites(9, effectVec, false);
		}
		if (itemData.size() == 0) {
			loadDataSet(0, itemData);
		}
		if (skillData.size() == 0) {
			loadDataSet(1, skillData);
		}
		if (monsterData.size() == 0) {
			loadDataSet(2, monsterData);
		}
		if (npcData.size() == 0) {
			loadDataSet(3, npcData);
		}
		if (questData.size() == 0) {
			loadDataSet(4, questData);
		}
		if (shopData.size() == 0) {
			loadDataSet(5, shopData);
		}
		if (mapData.size() == 0) {
			loadDataSet(6, mapData);
		}
		if (effectData.size() == 0) {
			loadDataSet(7, effectData);
		}
		if (dropData.size() == 0) {
			loadDataSet(8, dropData);
		}
		if (levelData.size() == 0) {
			loadDataSet(9, levelData);
		}
		if (miscData.size() == 0) {
			loadDataSet(10, miscData);
		}
	}

	protected void releaseResources() {
		// Lowers the counts of the shared sprite sets and spare vectors and empties every data set
		// so ensureResources reloads them later; the images themselves are only freed at the next
		// load pass.
		clearVector(fontSpritesSmall, 0);
		clearVector(glyphSprites, 0);
		clearVector(panelSprites, 0);
		clearVector(iconSprites, 0);
		clearVector(spareSprites, 0);
		clearVector(effectVec, 0);
		for (int i = 0; i < vectorPool.length; i++) {
			clearVector(vectorPool[i], 0);
		}
		itemData.removeAllElements();
		skillData.removeAllElements();
		monsterData.removeAllElements();
		npcData.removeAllElements();
		questData.removeAllElements();
		mapData.removeAllElements();
		shopData.removeAllElements();
		effectData.removeAllElements();
		dropData.removeAllElements();
		levelData.removeAllElements();
		miscData.removeAllElements();
	}

	public void clearTouch() {
		// A touchDownX of -1 is what readTouchCode takes as no touch.
		touchDownX = -1;
		touchDownY = -1;
		touchActive = 0;
		touchCode = 0;
	}

	/** 处理左右软键区域的触摸，其他位置返回打包后的坐标 */
	protected int readTouchCode() {
		int result = 0;
		// Outside the menu, world and slot screens, touches in the bottom corners act as soft
		// keys, -6 on the left and -7 on the right, each 120 by 60 pixels or 60 by 35 on the logo
		// pages; on those three screens the corner boxes shrink to the single point 0, 0.
		if (touchDownX >= 0) {
			int top;
			int right;
			short bottom;
			if (gameState != 101 && gameState != 100 && gameState != 120) {
				if (gameState == 106) {
					top = viewHeight - 35;
					right = 60;
					bottom = viewHeight;
				} else {
					top = viewHeight - 60;
					bottom = viewHeight;
					right = 120;
				}
			} else {
				bottom = 0;
				right = 0;
				top = 0;
			}
			if (inRect(new int[]{0, top, right, bottom}, touchDownX, touchDownY)) {
				onCodeEvent(-6);
				clearTouch();
			} else {
				int left;
				int top2;
				short right2;
				short bottom2;
				if (gameState != 101 && gameState != 100 && gameState != 120) {
					if (gameState == 106) {
						left = viewWidth - 60;
						top2 = viewHeight - 35;
						right2 = viewWidth;
						bottom2 = viewHeight;
					} else {
						left = viewWidth - 120;
						top2 = viewHeight - 60;
						right2 = viewWidth;
						bottom2 = viewHeight;
					}
				} else {
					bottom2 = 0;
					right2 = 0;
					top2 = 0;
					left = 0;
				}
				if (inRect(new int[]{left, top2, right2, bottom2}, touchDownX, touchDownY)) {
					onCodeEvent(-7);
					clearTouch();
				} else {
					// Any other touch returns the packed point; once the finger is up it is
					// cleared, so a tap is returned once while a held finger returns its point
					// every pass.
					int packedX = touchDownX << 16;
					result = touchDownY | packedX;
					if (touchActive <= 0) {
						clearTouch();
					}
				}
			}
		}
		return result;
	}

	void clearHitBoxes() {
		// Turns every button off without moving it; setButton must run again before hitTest can
		// match it.
		for (int i = 0; i < hitBoxes.length; ++i) {
			hitBoxes[i][4] = 0;
		}
	}

	public boolean openShop() {
		// Saves settings and the open id through a short-lived SaveSlotMenu and always returns
		// true.
		currentScreen = new SaveSlotMenu(hero);
		currentScreen.saveSettings();
		currentScreen.saveOpenId();
		currentScreen = null;
		return true;
	}

	/** Rereads the paid flags before a purchase starts. */
	void loadSmsState() {
		GameActivity.loadPayState();
	}

	public void filterSprites() {
		try {
			// Trims hero.screenType, except on levels 6 and 23: for each group listed in
			// levelStats[1], images drawn by groups of type 1 are marked -1 and those of other
			// groups restored, later groups overriding earlier ones; then the group at index
			// hero.difficulty restores its images. The trimmed copy replaces hero.screenType, so
			// the load pass counts only what remains.
			if (hero.levelId != 6 && hero.levelId != 23 && hero.screenType != null) {
				short[] screenType = new short[hero.screenType.length];
				short[] tmpScreenType = (short[]) hero.screenType.clone();
				for (int i = 0; i < hero.levelStats[1].length; i++) {
					short iMapType = hero.levelStats[1][i];
					logValue("第" + i + "个对象", iMapType, true);
					if ((tileGroupInfo[iMapType] >> 4 & 0x3f) == 1) {
						for (int i1 = 0; i1 < tileGroups[iMapType].length; i1++) {
							for (int j = 0; j < tileGroups[iMapType][i1].length; j++) {
								for (int k = 0; k < tileMap[tileGroups[iMapType][i1][j]].length; k++) {
									int tmp = getTileIndex(tileGroups[iMapType][i1], j, k);
									for (int m = 0; m < hero.screenType.length; m++) {
										if (tmp == hero.screenType[m]) {
											tmpScreenType[m] = -1;
										}
									}
								}
							}
						}
					} else if ((tileGroupInfo[iMapType] >> 4 & 0x3f) != 1) {
						for (int i1 = 0; i1 < tileGroups[iMapType].length; i1++) {
							for (int j = 0; j < tileGroups[iMapType][i1].length; j++) {
								for (int k = 0; k < tileMap[tileGroups[iMapType][i1][j]].length; k++) {
									int tmp = getTileIndex(tileGroups[iMapType][i1], j, k);
									for (int m = 0; m < hero.screenType.length; m++) {
										if (tmp == hero.screenType[m]) {
											tmpScreenType[m] = hero.screenType[m];
										}
									}
								}
							}
						}
					}
				}
				short selected = hero.levelStats[1][hero.difficulty];
				for (int i = 0; i < tileGroups[selected].length; i++) {
					for (int j = 0; j < tileGroups[selected][i].length; j++) {
						for (int k = 0; k < tileMap[tileGroups[selected][i][j]].length; k++) {
							int tmp = getTileIndex(tileGroups[selected][i], j, k);
							for (int m = 0; m < hero.screenType.length; m++) {
								if (tmp == hero.screenType[m]) {
									tmpScreenType[m] = hero.screenType[m];
								}
							}
						}
					}
				}
				hero.screenType = tmpScreenType;
				return;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public void openHelp() {
		// Posts a HideLoadingRunnable to the activity's UI thread.
		GameActivity.getInstance().runOnUiThread(new HideLoadingRunnable(this));
	}

	@Override
	public void run() {
		// Startup, then the main loop. The first loop counts introTicks down from 5, repainting
		// each pass, and on the last pass loads the panel sprites (set 1) and switches to state 99
		// with drawStage 1.
		int noMaps = 0;
		loadingDone = false;
		introTicks = 5;
		while (introTicks > 0) {
			introTicks--;
			loadTicks++;
			if (introTicks <= 0) {
				loadSprites(1, uiSprites, false);
				gameState = 99;
				drawStage = 1;
				break;
			}
			repaint();
		}
		scaleX = (float) touchX / viewWidth;
		scaleY = (float) touchY / viewHeight;
		System.gc();
		loadingDone = true;
		// Intro animations, cover, spinner, slot and tab sprite sets are read; only the last call,
		// for the tab set, passes keep, so its load pass brings in the images of every set counted
		// before it.
		loadSprites(13, splashAnim, false);
		loadSprites(14, logoAnim, false);
		loadSprites(15, titleAnim, false);
		loadSprites(16, openingAnim, false);
		loadSprites(0, coverSprites, false);
		loadSprites(8, loadingSpinner, false);
		loadSprites(10, slotSprites, false);
		loadSprites(11, slotSprites2, false);
		loadSprites(12, slotSprites3, false);
		loadSprites(3, statsArray, true);
		resetInput();
		clearTouch();
		// State 107 runs the startup transition on the next updateScreen; the GameState is built
		// with the number of map files.
		gameState = 107;
		hero = new GameState(this, resHeaders[5] != null ? resHeaders[5].length : noMaps);
		currentScreen = new SaveSlotMenu(hero);
		currentScreen.resetSlotNames();
		currentScreen.loadSettings();
		currentScreen.loadOpenId();
		// savedSlot, just restored from settings, goes into selectedIndex for the startup step to
		// decide whether music plays.
		selectedIndex = savedSlot;
		initialized = true;
		try {
			long last = System.currentTimeMillis();
			while (!exitRequested) {
				// While GameThread.paused is set nothing runs; while paused is set only input is
				// read, with an extra 40 ms sleep, and the screen is neither updated nor
				// repainted.
				if (!GameThread.paused) {
					updateInput();
					if (paused) {
						sleepMs(40);
					} else {
						updateScreen();
						repaint();
					}
					long now = System.currentTimeMillis();
					// Frame pacing: a pass that took 15 ms sleeps the remaining 25 ms, so passes
					// run at most about 25 per second.
					if (now - last < 40L) {
						Thread.sleep(40L - (now - last));
					}
					last = System.currentTimeMillis();
					// introTicks grows once per pass and drives the menu animations.
					introTicks++;
				}
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void noop() {
	}
}
