/*
 * Holds the whole state of a running battle map and advances it one frame at a time. updateFrame
 * is the per-tick entry point: it dispatches on a state code kept in slot 0 of the packed
 * statSlots[1] (read and written through bitField), while paintWorld draws whatever that state
 * shows. resetBattle must run first to build hero, ally and the managers; enterLevel then loads a
 * map, turns the packed cell words of mapLayerB into Unit lists and prepares the renderer,
 * skill-effect slots and PathFinder. Event scripts are queued as EventScriptRunner objects in
 * messageQueue and drained by state 19, which falls back to host.exitTarget when the queue is
 * empty. Each menu state creates one screen in activeScreens and sets BattleMenu.cursorIndex, so
 * painting casts the same class.
 */
package com.galvilin;

import android.graphics.Point;

import com.teldavan.gtwgamesdk.GTWGame;
import com.teldavan.part.PacketListen;
import com.obvator.sanguo.GameActivity;
import game.ui.graphics.CanvasPainter;
import game.ui.graphics.ImageBuffer;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class GameState {

    /**
     * Static, so one set of chat panel coordinates is shared by every instance. initChatBounds
     * fills it with six anchor points of panel sprite 27: [0..3] the message list rectangle,
     * [4..7] the input field, [8,9] the send button centre and [10,11] the close button corner. It
     * stays null until initChatBounds runs, and handleMenuAction and paintChat read it without a
     * check.
     */
    public static short[] chatBounds;

    /**
     * Unit step vectors indexed by direction. Rows 0 to 3 are the four axis steps and rows 4 to 7
     * the diagonals; toScreenPoint shortens a move by the square root of two for any direction of
     * 4 or more, and the same table is handed to each PathFinder that enterLevel builds.
     */
    static short[][] dirOffsets = {
            {0, 1},
            {1, 0},
            {0, -1},
            {-1, 0},
            {1, 1},
            {1, -1},
            {-1, -1},
            {-1, 1}
    };

    /**
     * Kind of the last payment started by startPayment, which picks the fee step and channel code
     * from it; -1 until the first payment.
     */
    public static int payType = -1;

    /**
     * Both points use (-1, -1) to mean unset. drawCursor draws nothing unless targetPoint has both
     * coordinates set, and enterLevel and the dialogue step reset targetPoint together with
     * hero.attTarget.
     */
    public static Point cursorPoint = new Point(-1, -1);
    public static Point targetPoint = new Point(-1, -1);

    public static String pendingText = null;

    public static final byte[][] spawnTable = {
            {7, 16}, {2, 16}, {13, 16}, {22, 16},
            {22, 16}, {28, 18}, {11, 17}, {15, 17},
            {12, 17}, {14, 17}, {15, 15}, {20, 17},
            {21, 17}, {23, 15}, {24, 15}, {12, 16},
            {14, 16}, {21, 16}, {23, 16}, {30, 16}
    };

    public static final byte[][] blockTable = {
            {2, 16}, {7, 16}, {8, 16},
            {9, 16}, {7, 15}, {9, 15},
            {33, 16}, {35, 16}, {33, 17},
            {34, 17}, {35, 17}, {32, 16},
            {9, 16}, {15, 16}, {17, 16},
            {15, 17}, {16, 17}, {17, 17}
    };

    public static final byte[][] rangeTable = {
            {1, 15}, {53, 15}, {16, 14},
            {28, 14}, {40, 14}, {15, 15}
    };

    public static final byte[][] costTable = {
            {1, 15}, {52, 16}, {11, 14},
            {22, 14}, {41, 14}
    };

    public static final byte[][] unitStatTable = {
            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17},

            {21, 19, 19}, {1, 1, 1}, {10, 9, 9},
            {21, 19, 19}, {1, 1, 1}, {11, 10, 10},
            {22, 20, 20}, {2, 2, 2}, {12, 11, 11},
            {23, 21, 21}, {3, 3, 3}, {13, 12, 12},
            {24, 22, 22}, {4, 4, 4}, {14, 13, 13},
            {25, 23, 23}, {5, 5, 5}, {15, 14, 14},
            {26, 24, 24}, {6, 6, 6}, {16, 15, 15},
            {27, 25, 25}, {7, 7, 7}, {17, 16, 16},
            {28, 26, 26}, {8, 8, 8}, {18, 17, 17}
    };
    protected int stateCode;
    /**
     * Created on the first enterLevel that is not level 136, reset on every later one, and dropped
     * again by exitToMenu; paintWorld skips the world layer while it is null.
     */
    protected TileMapRenderer mapView;

    /**
     * Event script runner that drives scripted turns; initManagers replaces it, and updateFrame
     * states 1, 2, 9, 10, 11 and 19 call into it.
     */
    protected EventScriptRunner turnController;

    /**
     * Owns two lists used here: effects, whose short[] entries are pickups with [0] an id, [1] x,
     * [2] y and [3] a kind, and sortedNodes, the pool of SkillEffect slots that updateMonsters
     * ticks.
     */
    protected BattleController effectManager;

    /**
     * Rebuilt by enterLevel from the current map size and block map, so it always matches the
     * loaded level.
     */
    protected PathFinder pathFinder;

    /**
     * Target rectangle for the scripted camera: script result 7 and the dialogue step pass selLeft
     * and selTop to moveTowards.
     */
    public short selLeft;
    public short selTop;

    public short selRight;
    public short selBottom;

    public Unit activeUnit;

    public boolean battleOver;

    /**
     * turnLimit and turnCounter drive script result 9, which ends one turn per frame until the
     * counter reaches the limit.
     */
    public int waveCount;

    public int turnLimit;

    public int turnCounter;

    public boolean autoPlay;
    protected boolean waitingInput;
    /**
     * Set by checkAchievement when called with save true; rewardSlot then holds the index of the
     * achievement just earned.
     */
    protected boolean rewardPending;
    protected int rewardIndex;
    protected int rewardSlot;

    /**
     * Running total of points from earned achievements, summed from expTable by achievement index;
     * resetBattle zeroes it.
     */
    protected short rewardPoints;

    /**
     * killCount, hitCount and missCount are compared with the achievement thresholds in
     * checkAchievement and zeroed by resetBattle.
     */
    protected short killCount;
    protected short coinCount;

    protected short hitCount;
    protected short missCount;

    /**
     * Cleared together, along with three host flags, when effectTimer counts down to zero in
     * updateFrame.
     */
    protected byte effectType;
    protected byte effectPhase;

    protected byte[] effectData;
    protected short effectTimer;
    protected byte effectFlag;

    /**
     * One array serves two layers: paintBackgroundUnits draws it behind the hero and
     * paintForegroundUnits draws it in front when overlayMode is 7.
     */
    protected ParticleEffect[] bgUnits;

    /**
     * Updated with mode 6 each frame while the map view is in blackout; updateFrame sets it to
     * null as soon as blackout ends.
     */
    protected ParticleEffect[] fgUnits;

    /**
     * Passed to each background unit's update and draw; the value 7 moves those units into the
     * foreground pass.
     */
    protected byte overlayMode;

    /**
     * Index into heroCounters of the quest whose progress script results 12 and 13 refresh.
     */
    public int menuIndex;

    /**
     * Column of mapStrings holding the dialogue text that script result 8 splits into lines.
     */
    public int menuPage;

    /**
     * Kind of dialogue step handled by script result 8: 1 and 2 speak with markers, 3 to 5 show
     * plain dialogs, 6 a fixed dialog, 7 a bottom message.
     */
    public int menuAction;

    /**
     * Index of the dialogue line being shown; the step finishes once it reaches the line count.
     */
    public int menuStep;

    public int menuSubAction;

    public int menuExtra;
    protected boolean itemFlagA;
    protected boolean itemFlagB;

    protected byte itemCodeA;
    protected byte itemCodeB;

    protected long lastTickTime;

    /**
     * skipFlag is cleared whenever a scripted step completes; while hideUnits is set the camera
     * stops following the hero.
     */
    protected boolean skipFlag;
    protected boolean hideUnits;

    /**
     * Event code waiting to be handled; checkQuestDone writes 9 only when nothing else is waiting,
     * so an earlier event is never overwritten.
     */
    protected byte pendingEvent;

    /**
     * Key sequence for state 20: stepCodes holds the expected key codes, stepCount how many must
     * be matched, stepIndex the next one and phaseTimer the frames left for it.
     */
    protected byte[] stepCodes;

    protected byte stepCount;

    protected byte phaseIndex;
    protected short phaseTimer;

    protected byte stepIndex;

    public ImageBuffer topLayer;

    public ImageBuffer bottomLayer;

    protected short[] screenType;

    protected short[] unitIds;

    /**
     * Map data filled by host.loadMapData. mapFlags[0] is the map projection type, [1] to [4] are
     * bit shifts and mapMasks[0..3] the matching masks for fields packed in each mapLayerB word,
     * [6] to [9] are projection coefficients and [10],[11] the tile width and height.
     */
    protected String mapName;

    protected byte[] mapFlags;

    protected int[] mapMasks;

    /**
     * Per-block collision words: the low four bits block the four quarters of a tile (15 blocks
     * all of it), and bits 4 to 9 and 10 to 15, each minus 31, give turn amounts for the hero.
     */
    protected short[] mapBlockCodes;

    protected String[][] mapStrings;

    protected int[][] mapLayerA;

    /**
     * One packed int per map cell, row first; enterLevel and findUnitAt unpack its fields with the
     * shifts and masks in mapFlags and mapMasks.
     */
    protected int[][] mapLayerB;

    public BattleScene hero;

    protected MenuPanel ally;

    /**
     * Tile size in pixels, width then height; enterLevel recomputes it for each map from mapFlags.
     */
    protected byte[] tileSize = {16, 16};
    /**
     * Redraw bits: bit 0 repaints the world layer, bit 1 rebuilds the depth-sorted unit list.
     * Starting with every bit set forces a full first frame; paintWorld clears all bits only on
     * its normal, non-menu branch.
     */
    protected byte redrawFlags = (byte) 127;
    /**
     * While true, updateFrame returns true at once without ticking anything; resetBattle sets it
     * false and a failed map load in enterLevel sets it true again.
     */
    public boolean running = true;
    public boolean paused = false;

    /**
     * Seventy quest records of five bytes: [0] status (0 idle, 1 active, 2 done), [1] quest type,
     * [2] target id, [3] required count, [4] current progress. resetBattle loads [1] to [3] from
     * questData.
     */
    protected byte[][] heroCounters = new byte[70][5];

    /**
     * [0] counts frames in updateFrame, [1] packs four byte slots used by bitField (slot 0 is the
     * state code, slot 2 the current level), [2] packs wider slots and is zeroed on each level
     * entry.
     */
    protected int[] statSlots;

    /**
     * Stack of pending EventScriptRunner objects; state 19 always runs the newest, the last
     * element.
     */
    protected Vector messageQueue;
    /**
     * Holds the open menu screen; only element 0 is read, and each menu state creates it only
     * while the list is empty.
     */
    Vector activeScreens;
    protected Unit mapHeroRef;

    /**
     * Selects which of hero.stats[7], [8] or [24] adds to the hero's attack, which hero sprite
     * group is used on entry, and the host difficulty parameters set by resetBattle.
     */
    protected int difficulty;

    protected int rngSeed;

    protected byte[][] levelTable;

    protected short mapWidth;

    protected byte mapMode;

    protected PvpController mapRoute;
    private Random rng;

    /**
     * While true paintWorld draws nothing; the next updateFrame clears it and resets host input.
     */
    public boolean loadFlag;

    /**
     * Identifier of the loaded level; enterLevel skips renderer, effect and pathfinder setup for
     * level 136.
     */
    protected short levelId;

    protected byte[] buffCodes;

    /**
     * While not -1 each, script results 12 and 13 keep forwarding input to the open screen instead
     * of finishing.
     */
    protected byte targetId;

    protected byte nextStep;

    protected byte speedLevel;

    protected byte moveCount;

    protected byte attackCount;

    protected boolean flagW;
    /**
     * flagX makes dialogue steps skip their dialogs and advance every line; flagY is raised after
     * a speaking line is prepared; flagZ suppresses the world layer in paintWorld; flagA lets
     * units whose state[10] is 11 or 12 collide and interact normally.
     */
    protected boolean flagX;
    protected boolean flagY;
    protected boolean flagZ;
    protected boolean flagA;

    /**
     * Points granted per achievement index by checkAchievement; its 38 entries bound the indexes
     * that may be passed there.
     */
    protected short[] expTable;

    protected short[] slotA;

    protected short[] slotB;

    protected byte[] slotC;

    protected byte slotIndex;

    protected final boolean debugMode;

    protected boolean soundOn;

    protected boolean vibrateOn;

    /**
     * Percent of maximum below which updateFrame drinks a potion automatically: [0] for HP, [1]
     * for MP. With 50 and a maximum of 1000 HP, a potion is used once HP drops under 500.
     */
    protected byte[] thresholds;

    protected byte[] itemCounts;

    protected boolean loadedFlag;

    /**
     * Frame countdowns: timerA is decremented in the gameplay state, timerB re-enables input when
     * it reaches zero, timerC is zeroed when an open dialog is closed.
     */
    protected int timerA;
    protected int timerB;
    protected int timerC;

    protected boolean dialogOpen;

    protected boolean inputReady;

    protected boolean netBusy;

    /**
     * Each of these lists holds pairs: a String followed by an int[] whose [0] is the screen y and
     * [1] a second value that starts as white and is recomputed while the text fades.
     */
    protected Vector floatTexts;

    protected Vector topMessages;

    protected Vector bottomMessages;

    /**
     * While set, paintTopMessages draws nothing; enterLevel clears it before queuing the level
     * name.
     */
    protected boolean pendingTop;

    protected boolean pendingBottom;

    protected boolean suppressBottom;

    protected boolean suppressTop;

    /**
     * saveOk and saveFail report an automatic save outcome, saveShown allows the notice to be
     * queued, and saveRequested opens a dialog on the next frame.
     */
    protected boolean saveOk;

    protected boolean saveFail;

    protected boolean saveShown;

    protected boolean saveRequested;

    public boolean bossMode;
    protected GameView host;

    /**
     * Shared scratch and view data: [0],[1] are the output of toScreenPoint and the default output
     * of the grid conversions, [2] to [5] the visible tile range, [6],[7] the camera offset,
     * [8],[9] the map size in pixels and [10],[11] the map column and row counts.
     */
    protected short[] viewBounds;

    /**
     * [0] maps the static-object field of a map cell to a tile group, [1] maps the unit field;
     * enterLevel subtracts one from the field before indexing.
     */
    protected short[][] levelStats;

    /**
     * Viewport rectangle as left, top, right, bottom; adjustCamera centres on it and unit
     * visibility tests use it.
     */
    protected short[] cameraBounds;

    protected short[] cameraLimit;

    /**
     * One byte row per level, created on the first visit and filled with ones; tileValue reads and
     * writes it and resetBattle clears all rows.
     */
    protected byte[][] waveTable;

    /**
     * bgStack holds static objects of types 50 and 40, unitList the moving units and sortedUnits
     * the visible units in draw order.
     */
    protected Vector bgStack;

    protected Vector unitList;

    protected Vector sortedUnits;

    public String[] localStrings;

    /**
     * One byte per level id, set to 1 when that level is entered while the id is below 80.
     */
    protected byte[] achieveFlags;

    protected byte[] achieveArgs;

    /**
     * One byte per achievement, set to 1 when it is granted so each is granted once.
     */
    protected byte[] achieveDone;

    /**
     * 70 on designs taller than 600 pixels, otherwise 40; tileHalfX is half of it.
     */
    final byte tileBaseX;

    final byte tileHalfX;

    int mode;

    /**
     * 0 leaves speedMultiplier as it is, 1 selects normal speed and any other value double speed
     * in updateSpeed.
     */
    public int speedState;

    int delayA;

    int speedMultiplier;

    final byte dirNorth;

    final byte dirEast;

    final byte dirSouth;

    final byte dirWest;

    final byte dirUp;

    final byte dirDown;

    /**
     * Text typed for the chat panel; the send button ignores it while empty and clears it after a
     * successful send.
     */
    public String chatInput;

    /**
     * Wrapped chat history shown by paintChat; null until the first message is sent.
     */
    String[] chatLines;

    public boolean chatAvailable;

    public PacketListen packetListenerA;

    public boolean chatEnabled;

    public final byte maxGauge;

    public byte[] gaugeBuf;

    public long lastActionTime;

    public long lastSaveTime;

    public int saveSlot;
    public int loadSlot;

    public PacketListen packetListenerB;

    public int[] historyBuf;

    public int comboTimer;

    public int comboLimit;

    public int comboStep;

    public int combo;

    public int comboMax;

    /** Raised once checkPendingInput has ended the turn of the acting unit (state[10] == actIndex). */
    protected boolean turnReady;
    protected int actIndex;

    /** The script's timer HUD (timerA, in ticks) is drawn while this is set. */
    protected boolean showTimer;
    protected int remainingBonus;

    /** The last PvP challenge was won; read when the server answers the result upload. */
    public boolean challengeWon;

    protected boolean scriptAborted;
    protected boolean moveLocked;

    protected int spawnPhase;
    protected boolean deathPending;
    public boolean fireDisabled;
    protected boolean specialAttack;
    protected boolean dialogRedraw;

    protected int questStep;
    protected boolean questDone;
    protected int dailyCount;
    protected int dailyReward;
    protected int dailyStamp;
    protected byte eventState;

    protected short settingsVersion;
    protected int paidCurrency;
    protected int freeCurrency;
    protected boolean purchaseUnlocked;
    protected boolean purchaseClaimed;

    protected boolean dailyBonusReady;
    protected int dailyBonusIndex;
    protected int dailyBonusCount;

    /** Which 17-row set of the gacha table GachaScreen offers. */
    protected int gachaBase;

    /**
     * Counts whole units between two instants: both are turned into Calendars, optionally cut back
     * to local midnight, and the millisecond difference is divided by unitMillis with integer
     * truncation. With useEnd false the end is the current time. Example: start 23:00 on one day
     * and end 01:00 the next, unit one day: truncated, the difference is exactly one day and the
     * result is 1; untruncated it is two hours and the result is 0. An end before the start gives
     * a negative count, and unitMillis of zero throws ArithmeticException.
     */
    public static long elapsedUnits(long startMillis, long endMillis, boolean useEnd, long unitMillis, boolean truncateTime) {
        Date startDate = new Date(startMillis);
        Date endDate;
        if (useEnd) {
            endDate = new Date(endMillis);
        } else {
            endDate = new Date(System.currentTimeMillis());
        }
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if (truncateTime) {
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
        }
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        if (truncateTime) {
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);
            endCal.set(Calendar.MILLISECOND, 0);
        }
        long diffMillis = endCal.getTime().getTime() - startCal.getTime().getTime();
        return diffMillis / unitMillis;
    }

    /**
     * Sets every field to its starting value; hero, ally and the managers do not exist yet and are
     * created later by resetBattle. levelCount fixes how many rows waveTable can hold, so every
     * level id passed to enterLevel must be below it.
     */
    public GameState(GameView view, int levelCount) {
        statSlots = new int[3];
        messageQueue = new Vector();
        activeScreens = new Vector();
        mapHeroRef = null;
        difficulty = 0;
        rngSeed = 7;
        byte[][] tmp = new byte[3][];
        tmp[0] = new byte[]{2, 1, 2, 0, 40, 10};
        tmp[1] = new byte[]{0, 3, 1, 1, 25, 25};
        tmp[2] = new byte[]{0, 1, 1, 3, 20, 30};
        levelTable = tmp;
        mapWidth = 1;
        mapMode = 0;
        mapRoute = null;
        rng = new Random();
        loadFlag = false;
        levelId = (short) -1;
        buffCodes = new byte[]{40, 15, 20};
        targetId = (byte) -1;
        nextStep = (byte) -1;
        speedLevel = (byte) 0;
        moveCount = (byte) 0;
        attackCount = (byte) 0;
        flagW = false;
        flagX = false;
        flagY = false;
        flagZ = false;
        flagA = false;
        // Achievement reward points, indexed like achieveDone.
        short[] sArr = new short[38];
        sArr[0] = (short) 100;
        sArr[1] = (short) 200;
        sArr[2] = (short) 500;
        sArr[3] = (short) 1500;
        sArr[4] = (short) 3000;
        sArr[5] = (short) 100;
        sArr[6] = (short) 200;
        sArr[7] = (short) 500;
        sArr[8] = (short) 1500;
        sArr[9] = (short) 3000;
        sArr[10] = (short) 100;
        sArr[11] = (short) 200;
        sArr[12] = (short) 500;
        sArr[13] = (short) 1000;
        sArr[14] = (short) 2000;
        sArr[15] = (short) 4000;
        sArr[16] = (short) 200;
        sArr[17] = (short) 200;
        sArr[18] = (short) 500;
        sArr[19] = (short) 2000;
        sArr[20] = (short) 200;
        sArr[21] = (short) 100;
        sArr[22] = (short) 100;
        sArr[23] = (short) 200;
        sArr[24] = (short) 400;
        sArr[25] = (short) 400;
        sArr[26] = (short) 400;
        sArr[27] = (short) 400;
        sArr[28] = (short) 400;
        sArr[29] = (short) 800;
        sArr[30] = (short) 800;
        sArr[31] = (short) 1500;
        sArr[32] = (short) 2000;
        sArr[33] = (short) 1000;
        sArr[34] = (short) 1500;
        sArr[35] = (short) 2000;
        sArr[36] = (short) 2500;
        sArr[37] = (short) 3000;
        expTable = sArr;
        slotA = new short[]{(short) -1, (short) -1, (short) -1};
        slotB = new short[]{(short) -1, (short) -1, (short) -1};
        slotC = new byte[]{(byte) -1, (byte) -1, (byte) -1};
        slotIndex = (byte) 0;
        debugMode = true;
        soundOn = false;
        vibrateOn = false;
        byte[] bArr = new byte[2];
        bArr[0] = (byte) 50;
        bArr[1] = (byte) 50;
        thresholds = bArr;
        itemCounts = new byte[31];
        loadedFlag = false;
        timerA = 0;
        timerB = 0;
        timerC = 0;
        dialogOpen = false;
        inputReady = true;
        netBusy = false;
        floatTexts = new Vector();
        topMessages = new Vector();
        bottomMessages = new Vector();
        pendingTop = false;
        pendingBottom = false;
        suppressBottom = false;
        this.suppressTop = false;
        saveOk = false;
        saveFail = false;
        saveShown = false;
        saveRequested = false;
        bossMode = false;
        // Tile base width depends on the design height of the view, read once here because the
        // fields are final.
        byte b = (byte) (GameView.designHeight > 600 ? 70 : 40);
        this.tileBaseX = b;
        this.tileHalfX = (byte) (b >> 1);
        mode = 0;
        speedState = 0;
        delayA = 2;
        speedMultiplier = 1;
        dirNorth = (byte) 0;
        dirEast = (byte) 1;
        dirSouth = (byte) 2;
        dirWest = (byte) 3;
        dirUp = (byte) 4;
        dirDown = (byte) 5;
        chatInput = "";
        chatLines = null;
        chatAvailable = false;
        // Listener objects for chat and server packets, each bound to this state.
        packetListenerA = new ChatListener(this);
        chatEnabled = false;
        maxGauge = (byte) 100;
        gaugeBuf = new byte[3];
        lastActionTime = -1;
        lastSaveTime = -1;
        saveSlot = 0;
        loadSlot = 0;
        this.packetListenerB = new ServerListener(this);
        historyBuf = new int[200];
        comboTimer = 190;
        this.comboLimit = 4;
        this.comboStep = 3;
        combo = 0;
        comboMax = 0;
        this.host = view;
        this.viewBounds = new short[12];
        this.levelStats = new short[2][];
        this.cameraBounds = new short[4];
        this.cameraBounds[0] = 0;
        this.cameraBounds[1] = 0;
        // Camera and its limit both start as the full view; adjustCamera clamps offsets against
        // cameraBounds.
        this.cameraBounds[2] = GameView.viewWidth;
        this.cameraBounds[3] = GameView.viewHeight;

        this.cameraLimit = new short[4];
        this.cameraLimit[0] = 0;
        this.cameraLimit[1] = 0;
        this.cameraLimit[2] = GameView.viewWidth;
        this.cameraLimit[3] = GameView.viewHeight;

        this.waveTable = new byte[levelCount][];
        this.bgStack = new Vector();
        this.unitList = new Vector();
        this.sortedUnits = new Vector();
        // The host string table slot is released right after splitting, so these local strings are
        // taken from it only once.
        this.localStrings = GameView.splitLines(host.stringTable[8], '\n');
        this.host.stringTable[8] = null;
        // Seeded from the clock, so randomBelow and randomRange differ between runs.
        this.rng.setSeed(System.currentTimeMillis());
        this.achieveFlags = new byte[80];
        this.achieveArgs = new byte[4];
        this.achieveDone = new byte[60];
    }


    /**
     * Toasts must be shown on the UI thread, so the message is posted to the activity instead of
     * shown directly; this can be called from the game thread.
     */
    public static void showToast(final String msg) {
        GameActivity.getInstance().runOnUiThread(new ToastTask(msg));
    }


    /**
     * Reads or writes one byte in a level's waveTable row. A negative levelIndex means the current
     * level, taken from byte slot 2 where enterLevel stores it. A missing row or an out-of-range
     * column returns 7 and changes nothing; a write stores value cast to a byte, so 300 is stored
     * as 44, and returns 0. Example: with level 5 loaded, tileValue(-1, 3, 0, false) returns
     * waveTable[5][3].
     */
    byte tileValue(int levelIndex, int column, int value, boolean write) {
        byte result = (byte) 7;
        int row = levelIndex < 0 ? bitField(2, 0, false) : levelIndex;
        byte[] cells = waveTable[row];
        if (cells == null || column < 0 || column >= cells.length) {
            return result;
        }
        if (cells == null) {
            return (byte) 0;
        }
        if (write) {
            cells[column] = (byte) value;
            return (byte) 0;
        }
        return cells[column];
    }


    /**
     * Counts how many of an item the hero holds. With countAll it counts entries of hero.itemList
     * whose first short equals kind, and withBonus adds one more if any of hero.stats[15] to [22],
     * minus one, equals kind; the extra is at most one. Example: three matching list entries and
     * stats[17] equal to kind + 1 give 4. Without countAll it returns the stored count
     * hero.itemCounts[kind][2]. The result is a byte.
     */
    byte countUnitsAt(int kind, boolean countAll, boolean withBonus) {
        int slot = 0;
        byte count;
        if (countAll) {
            count = 0;
            for (int i = 0; i < hero.itemList.size(); i++) {
                if (kind == ((short[]) hero.itemList.elementAt(i))[0]) {
                    count = (byte) (count + 1);
                }
            }
            if (withBonus) {
                while (slot < 8) {
                    if (kind == hero.stats[slot + 15] - 1) {
                        return (byte) (count + 1);
                    }
                    slot++;
                }
                return count;
            }
            return count;
        }
        count = (byte) hero.itemCounts[kind][2];
        return count;
    }


    /**
     * Returns a value from 0 up to limit minus one taken from the shared Random; a limit of zero
     * or less returns 0.
     */
    protected int randomBelow(int limit) {
        int abs = Math.abs(rng.nextInt());
        return limit > 0 ? abs % limit : 0;
    }


    /**
     * Table of skill bonuses by skill id (21 to 44), level (1 to 4) and variant (0 or 1). Some
     * skills ignore variant, some values are negative, and any unlisted combination, including
     * level 0, falls through to 0. unitStat adds many of these as percentages, for example
     * levelBonus(25, 3, 0) is 8, meaning plus eight percent.
     */
    int levelBonus(int skillId, int level, int variant) {
        int one = 1;
        switch (skillId) {
            case 21:
                if (level != 1) {
                    if (level == 2) {
                        return 2;
                    }
                    if (level == 3) {
                        return 3;
                    }
                    if (level == 4) {
                        return 8;
                    }
                    break;
                }
                return one;
            case 22:
                if (level == 1) {
                    return 5;
                }
                if (level == 2) {
                    return 10;
                }
                if (level == 3) {
                    return 15;
                }
                if (level == 4) {
                    return 25;
                }
                break;
            case 23:
                if (variant == 0) {
                    if (level == 1) {
                        return 5;
                    }
                    if (level == 2) {
                        return 10;
                    }
                    if (level == 3) {
                        return 15;
                    }
                    if (level == 4) {
                        return 25;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level != 1) {
                        if (level == 2) {
                            return 2;
                        }
                        if (level == 3) {
                            return 4;
                        }
                        if (level == 4) {
                            return 8;
                        }
                        break;
                    }
                    return one;
                }
                break;
            case 24:
                if (variant == 0) {
                    if (level == 1) {
                        return 5;
                    }
                    if (level == 2) {
                        return 10;
                    }
                    if (level == 3) {
                        return 15;
                    }
                    if (level == 4) {
                        return 25;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 3;
                    }
                    if (level == 2) {
                        return 6;
                    }
                    if (level == 3) {
                        return 12;
                    }
                    if (level == 4) {
                        return 20;
                    }
                    break;
                }
                break;
            case 25:
                if (variant == 0) {
                    if (level == 1) {
                        return 2;
                    }
                    if (level == 2) {
                        return 4;
                    }
                    if (level == 3) {
                        return 8;
                    }
                    if (level == 4) {
                        return 15;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 2;
                    }
                    if (level == 2) {
                        return 4;
                    }
                    if (level == 3) {
                        return 8;
                    }
                    if (level == 4) {
                        return 15;
                    }
                    break;
                }
                break;
            case 26:
                if (variant == 0) {
                    if (level == 1) {
                        return 2;
                    }
                    if (level == 2) {
                        return 4;
                    }
                    if (level == 3) {
                        return 6;
                    }
                    if (level == 4) {
                        return 10;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 5;
                    }
                    if (level == 2) {
                        return 10;
                    }
                    if (level == 3) {
                        return 15;
                    }
                    if (level == 4) {
                        return 25;
                    }
                    break;
                }
                break;
            case 27:
                if (variant == 0) {
                    if (level != 1) {
                        if (level == 2) {
                            return 2;
                        }
                        if (level == 3) {
                            return 3;
                        }
                        if (level == 4) {
                            return 5;
                        }
                        break;
                    }
                    return one;
                } else if (variant == 1) {
                    if (level == 4) {
                        return 3;
                    }
                    break;
                }
                break;
            case 28:
                if (variant == 0) {
                    if (level != 1) {
                        if (level == 2) {
                            return 2;
                        }
                        if (level == 3) {
                            return 3;
                        }
                        if (level == 4) {
                            return 5;
                        }
                        break;
                    }
                    return one;
                } else if (variant == 1) {
                    if (level == 1) {
                        return 20;
                    }
                    if (level == 2) {
                        return 15;
                    }
                    if (level == 3) {
                        return 10;
                    }
                    if (level == 4) {
                        return 0;
                    }
                    break;
                }
                break;
            case 29:
                if (variant == 0) {
                    if (level == 4) {
                        return 4;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 3;
                    }
                    if (level == 2) {
                        return 6;
                    }
                    if (level == 3) {
                        return 12;
                    }
                    if (level == 4) {
                        return 25;
                    }
                    break;
                }
                break;
            case 30:
                if (level == 1) {
                    return 3;
                }
                if (level == 2) {
                    return 6;
                }
                if (level == 3) {
                    return 12;
                }
                if (level == 4) {
                    return 20;
                }
                break;
            case 31:
                if (level == 1) {
                    return 5;
                }
                if (level == 2) {
                    return 10;
                }
                if (level == 3) {
                    return 18;
                }
                if (level == 4) {
                    return 30;
                }
                break;
            case 32:
                if (level == 1) {
                    return 5;
                }
                if (level == 2) {
                    return 10;
                }
                if (level == 3) {
                    return 20;
                }
                if (level == 4) {
                    return 40;
                }
                break;
            case 33:
                if (level == 1) {
                    return 3;
                }
                if (level == 2) {
                    return 6;
                }
                if (level == 3) {
                    return 9;
                }
                if (level == 4) {
                    return 15;
                }
                break;
            case 34:
                if (level == 1) {
                    return 5;
                }
                if (level == 2) {
                    return 10;
                }
                if (level == 3) {
                    return 15;
                }
                if (level == 4) {
                    return 25;
                }
                break;
            case 35:
                if (variant == 0) {
                    if (level == 1) {
                        return 2;
                    }
                    if (level == 2) {
                        return 3;
                    }
                    if (level == 3) {
                        return 5;
                    }
                    if (level == 4) {
                        return 5;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 2;
                    }
                    if (level == 2) {
                        return 4;
                    }
                    if (level == 3) {
                        return 8;
                    }
                    if (level == 4) {
                        return 15;
                    }
                    break;
                }
                break;
            case 36:
                if (variant == 0) {
                    if (level != 1) {
                        if (level == 2) {
                            return 2;
                        }
                        if (level == 3) {
                            return 4;
                        }
                        if (level == 4) {
                            return 7;
                        }
                        break;
                    }
                    return one;
                } else if (variant == 1) {
                    if (level == 1) {
                        return -5;
                    }
                    if (level == 2) {
                        return -10;
                    }
                    if (level == 3) {
                        return -20;
                    }
                    if (level == 4) {
                        return -40;
                    }
                    break;
                }
                break;
            case 37:
                if (variant == 0) {
                    if (level == 1) {
                        return -5;
                    }
                    if (level == 2) {
                        return -4;
                    }
                    if (level == 3) {
                        return -2;
                    }
                    if (level == 4) {
                        return 0;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 3;
                    }
                    if (level == 2) {
                        return 6;
                    }
                    if (level == 3) {
                        return 12;
                    }
                    if (level == 4) {
                        return 20;
                    }
                    break;
                }
                break;
            case 38:
                if (variant == 0) {
                    if (level == 4) {
                        return 6;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 3;
                    }
                    if (level == 2) {
                        return 4;
                    }
                    if (level == 3) {
                        return 6;
                    }
                    if (level == 4) {
                        return 8;
                    }
                    break;
                }
                break;
            case 39:
                if (level == 1) {
                    return 10;
                }
                if (level == 2) {
                    return 25;
                }
                if (level == 3) {
                    return 50;
                }
                if (level == 4) {
                    return 100;
                }
                break;
            case 40:
                if (level != 1) {
                    if (level == 2) {
                        return 2;
                    }
                    if (level == 3) {
                        return 4;
                    }
                    if (level == 4) {
                        return 8;
                    }
                    break;
                }
                return one;
            case 41:
                if (level == 1) {
                    return 5;
                }
                if (level == 2) {
                    return 10;
                }
                if (level == 3) {
                    return 25;
                }
                if (level == 4) {
                    return 50;
                }
                break;
            case 42:
                if (level != 1) {
                    if (level == 2) {
                        return 2;
                    }
                    if (level == 3) {
                        return 5;
                    }
                    if (level == 4) {
                        return 15;
                    }
                    break;
                }
                return one;
            case 43:
                if (variant == 0) {
                    if (level == 1) {
                        return 100;
                    }
                    if (level == 2) {
                        return 500;
                    }
                    if (level == 3) {
                        return 1000;
                    }
                    if (level == 4) {
                        return 3000;
                    }
                    break;
                }
                if (variant == 1) {
                    if (level == 1) {
                        return 30;
                    }
                    if (level == 2) {
                        return 80;
                    }
                    if (level == 3) {
                        return 200;
                    }
                    if (level == 4) {
                        return 400;
                    }
                    break;
                }
                break;
            case 44:
                if (level != 1) {
                    if (level == 2) {
                        return 3;
                    }
                    if (level == 3) {
                        return 6;
                    }
                    if (level == 4) {
                        return 12;
                    }
                    break;
                }
                return one;
            default:
                break;
        }
        return 0;
    }


    // Slots 0-3 are packed as bytes in statSlots[1], higher slots as 16-bit values in statSlots[2].
    public int bitField(int index, int value, boolean write) {
        int result = 0;
        if (write) {
            if (index < 4) {
                int shift = index * 8;
                statSlots[1] = statSlots[1] & (~(255 << shift));
                int[] iArr = statSlots;
                iArr[1] = iArr[1] | (value << shift);
            } else {
                int shift16 = index * 16;
                statSlots[2] = statSlots[2] & (~(65535 << shift16));
                int[] iArr2 = statSlots;
                iArr2[2] = iArr2[2] | (value << shift16);
            }
            return result;
        }
        if (index < 4) {
            return (statSlots[1] >> (index * 8)) & 255;
        }
        return (statSlots[2] >> (index * 16)) & 65535;
    }


    /**
     * Computes one combat stat for a unit; the hero and ally get formulas built from stats, status
     * timers, equipment columns and skill bonuses, while other units mostly read a stored stat.
     * Equipment bonuses come from host.mapData row equippedItems[0][4] + equipOffset - 1 and only
     * count when positive. Stat 9 also writes hero.stats[10] and [11] as a side effect, and stat
     * 10 is capped at 100.
     */
    public int unitStat(int statId, Unit unit) {
        int result = 0;
        switch (statId) {
            case 0:
                // Hero attack: base stat chosen by difficulty plus stats[23], scaled by skill 25
                // and skill 27 percentages, then by skill 24 while armorBonus runs. Example: base
                // 50, stats[23] 100, skill 25 at level 2 (4) and skill 27 at level 0: 150 * 104 /
                // 100 = 156; with armorBonus and skill 24 at level 1 (3), 156 * 103 / 100 = 160.
                if (unit == hero) {
                    short bonus;
                    switch (difficulty) {
                        case 0:
                            bonus = unit.stats[7];
                            break;
                        case 1:
                            bonus = unit.stats[8];
                            break;
                        case 2:
                            bonus = unit.stats[24];
                            break;
                        default:
                            bonus = 0;
                            break;
                    }
                    int total = (bonus + unit.stats[23]) * (levelBonus(25, unit.skillLevels[25][1], 0) + 100) / 100
                            * (levelBonus(27, unit.skillLevels[27][1], 1) + 100) / 100;
                    if (unit.armorBonus > 0) {
                        result = levelBonus(24, unit.skillLevels[24][1], 1);
                    }
                    result = total * (result + 100) / 100;
                    break;
                }
                // The ally gets stats[10] plus twice stats[7]; any other unit falls out with 0 for
                // stat 0.
                if (unit == ally) {
                    result = unit.stats[10] + unit.stats[7] * 2;
                }
                break;
            case 1:
                if (unit != hero && unit != ally) {
                    result = unit.stats[12];
                    break;
                }
                // Hero and ally add half of stats[7] to stats[12]; stat 10 uses this value as its
                // input.
                result = unit.stats[12] + unit.stats[7] / 2;
                break;
            case 2: {
                // Sum of equipment column 6 (hero only), rank, stats[8] / 28, status timer 0 and
                // skill 27 variant 0; skill 30 is added on top while attackBonusTimer runs.
                int sum = (unit == hero && hero.equippedItems[0][4] > 0
                        && host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 6, 0, null, false) > 0
                        ? host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 6, 0, null, false) : 0)
                        + (unit.rank + unit.stats[8] / 28 + unit.statusTimers[0]) + levelBonus(27, unit.skillLevels[27][1], 0);
                if (unit.attackBonusTimer > 0) {
                    result = levelBonus(30, unit.skillLevels[30][1], 0);
                }
                result += sum;
                break;
            }
            case 3: {
                // Equipment column 9 counts only for the hero, so the ally gets status timer 1,
                // stats[8] / 56 and skill 21 without an equipment part.
                int atk = unit == hero && hero.equippedItems[0][4] > 0
                        && host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 9, 0, null, false) > 0
                        ? host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 9, 0, null, false) : 0;
                if (unit != hero && unit != ally) {
                    result = unit.stats[8];
                    break;
                }
                result = atk + unit.statusTimers[1] + unit.stats[8] / 56 + levelBonus(21, unit.skillLevels[21][1], 0);
                break;
            }
            case 4:
                if (unit == hero && hero.equippedItems[0][4] > 0
                        && host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 8, 0, null, false) > 0) {
                    result = host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 8, 0, null, false);
                }
                result += unit.statusTimers[5];
                break;
            case 5: {
                int bonus = unit == hero && hero.equippedItems[0][4] > 0
                        && host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 7, 0, null, false) > 0
                        ? host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 7, 0, null, false) : 0;
                // Hero total: equipment column 7, status timer 4, skill 33, skill 37 variant 1
                // while shieldTimer runs, and a flat 30 while speedBoost runs.
                if (unit == hero) {
                    int withItems = bonus + unit.statusTimers[4];
                    int withSkill = levelBonus(33, unit.skillLevels[33][1], 0) + withItems;
                    int total = (unit.shieldTimer > 0 ? levelBonus(37, unit.skillLevels[37][1], 1) : 0) + withSkill;
                    if (unit.speedBoost > 0) {
                        result = 30;
                    }
                    result += total;
                    break;
                }
                result = unit.stats[7];
                break;
            }
            case 6:
                result = unit.statusTimers[2];
                break;
            case 7:
                if (unit == hero && hero.equippedItems[0][4] > 0
                        && host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 5, 0, null, false) > 0) {
                    result = host.accessSlot(host.mapData, hero.equippedItems[0][4] + hero.equipOffset - 1, 5, 0, null, false);
                }
                result = unit.statusTimers[3] + result + levelBonus(25, unit.skillLevels[25][1], 1);
                break;
            case 8:
                result = unit.statusTimers[6];
                break;
            case 9:
                // Rolled hero damage. stats[10] becomes 90 percent of stats[23] plus the
                // difficulty base and stats[11] adds stats[23] * stats[8] / 14 / stats[25], so
                // stats[25] must not be zero. Example: stats[23] 100, stats[8] 28, stats[25] 10,
                // base 20 give a range of 110 to 140, rolled uniformly and then scaled like stat
                // 0.
                if (unit == hero) {
                    short bonus;
                    switch (difficulty) {
                        case 0:
                            bonus = unit.stats[7];
                            break;
                        case 1:
                            bonus = unit.stats[8];
                            break;
                        case 2:
                            bonus = unit.stats[24];
                            break;
                        default:
                            bonus = 0;
                            break;
                    }
                    unit.stats[10] = (short) (unit.stats[23] * 9 / 10 + bonus);
                    unit.stats[11] = (short) (bonus + (unit.stats[23] + unit.stats[23] * unit.stats[8] / 14 / unit.stats[25]));
                    // A short overflow in the stored maximum shows up as a negative value, which
                    // is replaced by 32000 so the roll range stays positive.
                    if (unit.stats[11] < 0) {
                        unit.stats[11] = 32000;
                    }
                    int total = (unit.stats[10] + randomBelow(unit.stats[11] - unit.stats[10] + 1))
                            * (levelBonus(25, unit.skillLevels[25][1], 0) + 100) / 100
                            * (levelBonus(27, unit.skillLevels[27][1], 1) + 100) / 100;
                    if (unit.armorBonus > 0) {
                        result = levelBonus(24, unit.skillLevels[24][1], 1);
                    }
                    result = total * (result + 100) / 100;
                    break;
                }
                if (unit == ally) {
                    // The ally's roll adds up to a tenth of its fixed damage: with stats[10] 80
                    // and stats[7] 10 the base is 100 and randomBelow(10) adds 0 to 9.
                    result = unit.stats[10] + unit.stats[7] * 2 + randomBelow((unit.stats[10] + unit.stats[7] * 2 + 1) / 10);
                    break;
                }
                // Other units roll between stats[10] and stats[11] inclusive, raised by 40 percent
                // and truncated while enragedTimer runs.
                result = unit.stats[10] + randomBelow(unit.stats[11] - unit.stats[10] + 1);
                if (unit.enragedTimer > 0) {
                    result = (int) (result * 1.4);
                }
                break;
            case 10:
                if (unit == hero) {
                    int crit = unitStat(1, hero);
                    // Diminishing curve on stat 1: c * 0.1 / (1 + 0.0012 * c) plus skill 23
                    // variant 1, truncated. Example: c = 500 gives 50 / 1.6 = 31.25, so 31 before
                    // the skill bonus.
                    result = (int) (crit * 0.001 * 100.0 / (1.0 + 0.0012 * crit) + levelBonus(23, unit.skillLevels[23][1], 1));
                } else {
                    result = unit.stats[12];
                }
                if (result >= 100) {
                    result = 100;
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Collision and hit test for a box placed at (px, py). The box comes from the skill offsets, a
     * zero box for the ally, or the origin unit's bounds. Bit 2 of searchMode tests map blocking
     * tiles, bit 1 tests units. Returning origin means blocked by terrain or the map edge; a unit
     * means that unit was hit; for non-hero movers hero also serves as a blocked marker; null
     * means free or ignored. With the hero as origin it may also queue an interaction script or
     * collect pickups.
     */
    Unit findUnitAt(int px, int py, int dx, int dy, Unit origin, boolean requireFrames, SkillEffect skill, int searchMode) {
        byte left;
        byte top;
        byte right;
        byte bottom;
        if (skill != null) {
            left = skill.offsets[0];
            top = skill.offsets[1];
            right = skill.offsets[2];
            bottom = skill.offsets[3];
        } else if (origin == ally) {
            left = (byte) 0;
            top = (byte) 0;
            right = (byte) 0;
            bottom = (byte) 0;
        } else {
            left = origin.bounds[0];
            top = origin.bounds[1];
            right = origin.bounds[2];
            bottom = origin.bounds[3];
        }
        // Box in map pixels as left, top, right, bottom, the form GameView.intersectRect and
        // hitsRect take.
        short[] bounds = new short[]{(short) (left + px), (short) (top + py), (short) (right + px), (short) (bottom + py)};
        int gx = px / tileSize[0];
        int gy = py / tileSize[1];
        // Check the map's blocking tiles around the target position.
        if ((searchMode & 2) != 0) {
            byte kind = origin.state[13];
            if (kind != 46) {
                // Units in action state 11 or 12 and units of type 47 pass through terrain unless
                // flagA is set.
                if ((origin.state[10] == 11 || origin.state[10] == 12) && !flagA) {
                    return null;
                }
                if ((origin.flags >> 4 & 0x3f) == 47) {
                    return null;
                }
                byte halfW = (byte) (tileSize[0] >> 1);
                byte halfH = (byte) (tileSize[1] >> 1);
                // Only the 2 by 2 block of tiles nearest the point is tested: the side of the tile
                // centre that px and py fall on picks the neighbours. Example with 16-pixel tiles:
                // px 20 is in column 1 with offset -4, so columns 0 and 1 are tested; px 28 has
                // offset 4, so columns 1 and 2.
                int offX = px - (tileSize[0] * gx + halfW);
                int offY = py - (tileSize[1] * gy + halfH);
                int startI = -1;
                int baseX = tileSize[0] * (gx - 1);
                int baseY = (gy - 1) * tileSize[1];
                int startJ;
                if (offX > 0) {
                    baseX += tileSize[0];
                    startJ = 0;
                } else {
                    startJ = -1;
                }
                if (offY > 0) {
                    startI = 0;
                    baseY += tileSize[1];
                }
                // Corner offsets of the four tile quarters, indexed by collision bit: 0 top-left,
                // 1 top-right, 2 bottom-right, 3 bottom-left.
                byte[][] offsets = new byte[4][];
                offsets[0] = new byte[2];
                byte[] secondQuarter = new byte[2];
                secondQuarter[0] = halfW;
                offsets[1] = secondQuarter;
                offsets[2] = new byte[]{halfW, halfH};
                byte[] fourthQuarter = new byte[2];
                fourthQuarter[1] = halfH;
                offsets[3] = fourthQuarter;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        int col = gx + startJ + j;
                        // Cells outside the map's column and row counts are skipped rather than
                        // treated as blocking.
                        if (col >= 0 && col < viewBounds[10]) {
                            int row = gy + startI + i;
                            if (row >= 0 && row < viewBounds[11]) {
                                short[] cell = new short[4];
                                cell[0] = (short) (tileSize[0] * j + baseX);
                                cell[1] = (short) baseY;
                                cell[2] = (short) (cell[0] + tileSize[0]);
                                cell[3] = (short) (cell[1] + tileSize[1]);
                                if (GameView.intersectRect(bounds, cell)) {
                                    // The block field is doubled and one is subtracted to index
                                    // mapBlockCodes; a field of 3 reads mapBlockCodes[5]. A zero
                                    // field counts as blocking.
                                    int block = (mapLayerB[row][col] >> mapFlags[1] & mapMasks[0]) * 2;
                                    if (block < 2) {
                                        return origin;
                                    }
                                    if ((mapBlockCodes[block - 1] & 0xf) == 15) {
                                        return origin;
                                    }
                                    // Partially blocked tile: each set low bit blocks one quarter,
                                    // shrunk by 2 pixels on every side so boxes can slide past
                                    // corners.
                                    if ((mapBlockCodes[block - 1] & 0xf) != 0) {
                                        for (int k = 0; k < 4; k++) {
                                            if ((mapBlockCodes[block - 1] >> k & 1) != 0) {
                                                short[] quarter = new short[4];
                                                quarter[0] = (short) (tileSize[0] * j + baseX + offsets[k][0] + 2);
                                                quarter[1] = (short) (offsets[k][1] + baseY + 2);
                                                quarter[2] = (short) (quarter[0] + halfW - 4);
                                                quarter[3] = (short) (quarter[1] + halfH - 4);
                                                if (GameView.intersectRect(bounds, quarter)) {
                                                    // A hero step without a skill that hits a block with
                                                    // turn data changes hero.aimDirection by the
                                                    // horizontal or vertical turn amount, chosen by
                                                    // whether the facing state[9] is even or odd; a
                                                    // negative result wraps to 3.
                                                    if (origin.state[13] == 1 && skill == null) {
                                                        int turnX = (mapBlockCodes[block - 1] >> 4 & 0x3f) - 31;
                                                        int turnY = (mapBlockCodes[block - 1] >> 10 & 0x3f) - 31;
                                                        if (turnX != 0 || turnY != 0) {
                                                            if (origin.state[9] % 2 == 0) {
                                                                hero.aimDirection = (byte) ((turnX + origin.state[9]) % 4);
                                                            } else {
                                                                hero.aimDirection = (byte) ((turnY + origin.state[9]) % 4);
                                                            }
                                                            if (hero.aimDirection < 0) {
                                                                hero.aimDirection = 3;
                                                            }
                                                        }
                                                    }
                                                    return origin;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Next tile row of the 2 by 2 block is one tile lower.
                    baseY = tileSize[1] + baseY;
                }
            }
        }
        Unit other;
        if (skill != null) {
            // Any part of the box off the map counts as blocked, for skills and movers alike.
            if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= viewBounds[10] * tileSize[0] || bounds[3] >= viewBounds[11] * tileSize[1]) {
                return origin;
            }
            // A skill with state[12] not 1 can hit only the hero; a skill with state[12] equal to
            // 1 hits the first visible non-hero unit with frames in draw order.
            if (skill.state[12] != 1 && hero.hitsRect(bounds)) {
                return hero;
            }
            if (skill.state[12] == 1) {
                for (int i = 0; i < sortedUnits.size(); i++) {
                    other = (Unit) sortedUnits.elementAt(i);
                    if (other.inView && other != hero && other.hitsRect(bounds) && other.frames != null) {
                        return other;
                    }
                }
            }
        } else {
            if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= viewBounds[10] * tileSize[0] || bounds[3] >= viewBounds[11] * tileSize[1]) {
                return origin;
            }
            if ((searchMode & 1) != 0) {
                if (origin != hero) {
                    // Non-hero movers stop at the hero without a blocker result, and at any
                    // type-49 unit or background object by receiving hero as a blocked marker.
                    if (hero.hitsRect(bounds)) {
                        return null;
                    }
                    for (int i = 0; i < unitList.size(); i++) {
                        Unit unit = (Unit) unitList.elementAt(i);
                        byte kind = origin.state[13];
                        if (kind != 46) {
                            if ((unit.flags >> 4 & 0x3f) == 49 && unit.hitsRect(bounds)) {
                                return hero;
                            }
                        } else if (unit != origin) {
                            // A kind-46 mover treats type 49 and type 2 units, and other kind-46
                            // units, as not blocking (null) and any other unit as blocking.
                            if (((unit.flags >> 4 & 0x3f) == 49 || (unit.flags >> 4 & 0x3f) == 2) && unit.hitsRect(bounds)) {
                                return null;
                            }
                            if (unit.hitsRect(bounds)) {
                                byte otherKind = unit.state[13];
                                if (otherKind != 46) {
                                    return hero;
                                }
                                return null;
                            }
                        }
                    }
                    for (int i = 0; i < bgStack.size(); i++) {
                        if (((Unit) bgStack.elementAt(i)).hitsRect(bounds)) {
                            return hero;
                        }
                    }
                }
                if (origin == hero) {
                    for (int i = 0; i < unitList.size(); i++) {
                        other = (Unit) unitList.elementAt(i);
                        // First overlapping visible unit decides the result for the hero; units
                        // without frames are reached only when requireFrames is set.
                        if (other.inView && other != hero && other.hitsRect(bounds)) {
                            if (!requireFrames || other.frames != null) {
                                // Units of kind 46 and types 2 to 47 do not block the hero; a
                                // type-50 unit that has not finished is also passed through.
                                if (origin.state[10] != 11 && origin.state[10] != 12 || flagA) {
                                    byte otherKind = other.state[13];
                                    if (otherKind == 46) {
                                        return null;
                                    }
                                    if ((other.flags >> 4 & 0x3f) < 48 && (other.flags >> 4 & 0x3f) > 1) {
                                        return null;
                                    }
                                    if (other.kind == 50 && !other.finished) {
                                        other = null;
                                    }
                                    return other;
                                }
                                return null;
                            }
                            // Hero in action state 2 or above, other than 11 and 12, just gets the
                            // unit back; otherwise it clears state[42] and, if the unit can react,
                            // queues that unit's script (event 4) and switches to state 19,
                            // returning to state 4 afterwards.
                            if (origin.state[10] >= 2 && origin.state[10] != 11 && origin.state[10] != 12) {
                                return other;
                            }
                            origin.state[42] = 0;
                            if (other.canReach(4, 0)) {
                                EventScriptRunner newInput = new EventScriptRunner(other.state[8], 4, tileValue(-1, other.state[8], 0, false), other);
                                messageQueue.addElement(newInput);
                                host.exitTarget = 4;
                                bitField(0, 19, true);
                                return other;
                            }
                        }
                    }
                    for (int i = 0; i < bgStack.size(); i++) {
                        other = (Unit) bgStack.elementAt(i);
                        if (other.hitsRect(bounds)) {
                            if (!requireFrames || other.frames != null) {
                                // Background objects block the hero, except while it is in action
                                // state 11 or 12 without flagA, where only type 50 objects still
                                // count.
                                if (origin.state[10] != 11 && origin.state[10] != 12 || flagA || (other.flags >> 4 & 0x3f) == 50) {
                                    return other;
                                }
                                return null;
                            }
                            if (origin.state[10] >= 2 && origin.state[10] != 11 && origin.state[10] != 12) {
                                return other;
                            }
                            origin.state[42] = 0;
                            if (other.canReach(4, 0)) {
                                EventScriptRunner newInput2 = new EventScriptRunner(other.state[8], 4, tileValue(-1, other.state[8], 0, false), other);
                                messageQueue.addElement(newInput2);
                                host.exitTarget = 4;
                                bitField(0, 19, true);
                                return other;
                            }
                        }
                    }
                    // Pickups within a 14-pixel square are collected while the hero is not in
                    // action state 11 or 12; an entry is removed only when grantReward accepts it.
                    for (int i = 0; i < effectManager.effects.size(); i++) {
                        short[] dropInfo = (short[]) effectManager.effects.elementAt(i);
                        short[] pickArea = new short[]{(short) (dropInfo[1] - 7), (short) (dropInfo[2] - 7), (short) (dropInfo[1] + 7), (short) (dropInfo[2] + 7)};
                        if (hero.hitsRect(pickArea) && origin.state[10] != 11 && origin.state[10] != 12 && hero.grantReward(dropInfo[0], dropInfo[3], dropInfo[4], true)) {
                            effectManager.effects.removeElementAt(i);
                            // Stepping the index back keeps the loop from skipping the entry that
                            // moved into the removed slot.
                            i--;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Ticks each SkillEffect slot that is in use, passing its index; a state[3] of -1 marks a free
     * slot.
     */
    public void updateMonsters() {
        for (int i = 0; i < effectManager.sortedNodes.size(); i++) {
            if (((SkillEffect) effectManager.sortedNodes.elementAt(i)).state[3] != -1) {
                ((SkillEffect) effectManager.sortedNodes.elementAt(i)).update(i);
            }
        }
    }


    /**
     * Offers a touch to each unit in list order and stops at the first unit with frames whose
     * takeTurn returns true; units without frames are skipped.
     */
    public void forwardTouch(int x, int y) {
        for (int i = 0; i < unitList.size() && (((Unit) unitList.elementAt(i)).frames == null || !((Unit) unitList.elementAt(i)).takeTurn(x, y)); i++) {
        }
    }


    /**
     * Starts a purchase: picks the fee step (6 for kind 0, 4 for kinds 7 to 9, 2 otherwise) and
     * the channel code for kinds 0 to 10, then flags the SMS send and posts a ChannelTask on the
     * UI thread. A kind above 10 keeps whatever channel code was set before.
     */
    public void startPayment(int payKind, String text, int count, int payMode, boolean flag) {
        payType = payKind;
        if (payKind == 0) {
            GameSettings.feeStep = 6;
        } else if (payKind != 8 && payKind != 7 && payKind != 9) {
            GameSettings.feeStep = 2;
        } else {
            GameSettings.feeStep = 4;
        }
        this.mode = payMode;
        payType = payKind;
        switch (payKind) {
            case 0:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_01";
                break;
            case 1:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_02";
                break;
            case 2:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_03";
                break;
            case 3:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_04";
                break;
            case 4:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_05";
                break;
            case 5:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_06";
                break;
            case 6:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_07";
                break;
            case 7:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_08";
                break;
            case 8:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_09";
                break;
            case 9:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_10";
                break;
            case 10:
                GameActivity.getInstance();
                GameActivity.channelCode = "PAYCODE_11";
                break;
            default:
                break;
        }
        // The host reloads its SMS state before smsSending is raised, so the posted task sees
        // fresh state.
        this.host.loadSmsState();
        GameActivity.getInstance();
        GameActivity.smsSending = true;
        GameActivity.getInstance().runOnUiThread(new ChannelTask(this, payKind));
    }


    void checkAchievement(int index, boolean save) {
        // Grants an achievement once its condition holds and it has not been granted before.
        // Indexes 0 to 4 test killCount, 5 to 9 hero gold, 10 to 15 hero.stats[25], 16 hitCount,
        // 17 missCount, 18 and 19 soulPoints, and any other index is granted unconditionally. The
        // index must stay below 38, the length of expTable. Calling again after a grant does
        // nothing.
        switch (index) {
            case 0:
                // Kill thresholds 20, 100, 500, 1000 and 10000 for indexes 0 to 4.
                if (this.killCount >= (short) 20 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 1:
                if (this.killCount >= (short) 100 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 2:
                if (this.killCount >= (short) 500 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 3:
                if (this.killCount >= (short) 1000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 4:
                if (this.killCount >= (short) 10000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 5:
                // Gold thresholds 5000, 30000, 200000, 1000000 and 5000000 for indexes 5 to 9.
                if (this.hero.gold >= 5000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 6:
                if (this.hero.gold >= 30000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 7:
                if (this.hero.gold >= 200000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 8:
                if (this.hero.gold >= 1000000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 9:
                if (this.hero.gold >= 5000000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 10:
                // hero.stats[25] thresholds 10, 30, 50, 70, 85 and 99 for indexes 10 to 15.
                if (this.hero.stats[25] >= (short) 10 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 11:
                if (this.hero.stats[25] >= (short) 30 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 12:
                if (this.hero.stats[25] >= (short) 50 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 13:
                if (this.hero.stats[25] >= (short) 70 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 14:
                if (this.hero.stats[25] >= (short) 85 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 15:
                if (this.hero.stats[25] >= (short) 99 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 16:
                // Indexes 16 and 17 need 999 of hitCount and missCount.
                if (this.hitCount >= (short) 999 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 17:
                if (this.missCount >= (short) 999 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 18:
                // Indexes 18 and 19 need 10000 and 99999 soul points.
                if (this.hero.soulPoints >= 10000 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            case 19:
                if (this.hero.soulPoints >= 99999 && this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
            default:
                // Indexes without a condition are granted on the first call, used by callers that
                // have already checked their own condition.
                if (this.achieveDone[index] == (byte) 0) {
                    this.achieveDone[index] = (byte) 1;
                    if (save) {
                        this.rewardSlot = index;
                        this.rewardPending = true;
                    }
                    this.rewardPoints = (short) (this.rewardPoints + this.expTable[index]);
                    return;
                }
                return;
        }
    }


    void drawCursor(CanvasPainter painter) {
        // Draws glyph 24 at the cursor and glyph 11 at the target only while a target is both
        // placed and locked on the hero.
        if (targetPoint.x != -1 && targetPoint.y != -1 && hero.attTarget != -1) {
            this.host.drawSpriteAt(painter, GameView.glyphSprites, cursorPoint.x, cursorPoint.y, 1, 24, this.cameraBounds);
            this.host.drawSpriteAt(painter, GameView.glyphSprites, targetPoint.x, targetPoint.y, 1, 11, this.cameraBounds);
        }
    }


    /**
     * Always marks (x, y) with glyph 24, then adds glyph 10 at the same spot when the hero has no
     * target, or glyph 11 at targetPoint when it has one.
     */
    void drawTargetCursor(CanvasPainter painter, int x, int y) {
        this.host.drawSpriteAt(painter, GameView.glyphSprites, x, y, 1, 24, this.cameraBounds);
        if (hero.attTarget == -1) {
            this.host.drawSpriteAt(painter, GameView.glyphSprites, x, y, 1, 10, this.cameraBounds);
            return;
        }
        this.host.drawSpriteAt(painter, GameView.glyphSprites, targetPoint.x, targetPoint.y, 1, 11, this.cameraBounds);
    }


    /**
     * Appends a message pair; its y starts at the view bottom minus 30 plus one line height per
     * message already queued. Example: with two messages queued (size 4) the new one starts two
     * lines lower. While the newest queued text equals localStrings[39], further top texts are
     * dropped.
     */
    void addTopText(String s) {
        if (topMessages.size() <= 1 || !localStrings[39].equals(topMessages.elementAt(topMessages.size() - 2).toString())) {
            int[] var2 = new int[]{GameView.viewHeight - 30, 16777215};
            var2[0] = (GameView.viewHeight - 30) + ((topMessages.size() / 2) * host.lineHeight);
            topMessages.addElement(s);
            topMessages.addElement(var2);
        }
    }


    /**
     * Loads a level and places the hero (and ally when the hero has a shop page) at (startX,
     * startY); a negative startX keeps positions and only swaps sprite frames. Unless resume is
     * set, all units are rebuilt from the map and the state code becomes 2 on the first visit or 1
     * on a return, so updateFrame runs the entry scripts. Returns false, with running set true,
     * when the map cannot be loaded.
     */
    public boolean enterLevel(int newLevel, int startX, int startY, int startRow, boolean resume) {
        hero.attTarget = -1;
        targetPoint = new Point(-1, -1);
        // A reset deferred on the hero is applied before its position and animation are set up
        // again.
        if (hero.pendingReset) {
            hero.pendingReset = false;
            hero.reset();
        }
        host.frameTick = 0;
        // Hero state[75] and [22] are restored from [31] and [32] on each entry.
        hero.state[75] = hero.state[31];
        hero.state[22] = hero.state[32];
        hero.menuIndex = 0;
        hero.messageLog.removeAllElements();
        topMessages.removeAllElements();
        bottomMessages.removeAllElements();
        floatTexts.removeAllElements();
        levelId = (short) newLevel;
        if (host.isLocked()) {
            BattleController.toggle = false;
        }
        bgUnits = null;
        overlayMode = (byte) 0;
        boolean loaded;
        if (!host.loadMapData(newLevel, this, true)) {
            running = true;
            loaded = false;
        } else {
            System.gc();
            // Tile size depends on the projection type: types 2 to 4 scale mapFlags[10] by 24 over
            // 44, 42 or 33, type 5 uses it as is, other types take width and height separately.
            // Example: type 2 with mapFlags[10] of 44 gives 24-pixel tiles.
            switch (mapFlags[0]) {
                case 2:
                    tileSize[0] = tileSize[1] = (byte) (mapFlags[10] * 24 / 44);
                    break;
                case 3:
                    tileSize[0] = tileSize[1] = (byte) (mapFlags[10] * 24 / 42);
                    break;
                case 4:
                    tileSize[0] = tileSize[1] = (byte) (mapFlags[10] * 24 / 33);
                    break;
                case 5:
                    tileSize[0] = tileSize[1] = mapFlags[10];
                    break;
                default:
                    tileSize[0] = mapFlags[10];
                    tileSize[1] = mapFlags[11];
                    break;
            }
            // Current level goes into byte slot 2 for tileValue; statSlots[2] is cleared, dropping
            // every wider slot.
            bitField(2, newLevel, true);
            statSlots[2] = 0;
            // Hero sprite group is chosen by difficulty from the unit groups; a map without unit
            // groups leaves the hero untouched.
            if (levelStats[1].length > 0) {
                short s = levelStats[1][difficulty];
                if (startX >= 0) {
                    hero.initialize(startX, startY, host.tileGroups[s], host.tileGroupInfo[s], 0, s);
                    // BattleController.toggle selects action 12 instead of 0 for the starting
                    // animation.
                    if (!BattleController.toggle) {
                        hero.setAction(startRow, 0, 0, true);
                    } else {
                        hero.setAction(startRow, 0, 12, true);
                    }
                } else {
                    hero.frames = host.tileGroups[s];
                    hero.flags = host.tileGroupInfo[s];
                }
            }
            if (hero.shopPage > 0) {
                ally.state[40] = 0;
                int i = 0;
                // Finds the first unit group whose type equals the hero's shop page; if none
                // matches, the first group is used.
                while (true) {
                    if (i >= levelStats[1].length) {
                        i = 0;
                        break;
                    }
                    short s = levelStats[1][i];
                    if ((host.tileGroupInfo[s] >> 4 & 0x3f) == hero.shopPage) {
                        break;
                    }
                    i++;
                }
                short s = levelStats[1][i];
                int info = host.tileGroupInfo[s];
                short[][] shape = host.tileGroups[s];
                if (startX >= 0) {
                    ally.initialize(startX, startY, shape, info, 0, s);
                    ally.setAction(startRow, startRow, 0, true);
                } else {
                    ally.frames = host.tileGroups[s];
                    ally.flags = host.tileGroupInfo[s];
                }
            }
            if (!resume) {
                bgStack.removeAllElements();
                unitList.removeAllElements();
                // First visit creates the level's waveTable row, one longer than mapLayerA, with
                // every byte 1.
                if (waveTable[newLevel] == null) {
                    waveTable[newLevel] = new byte[mapLayerA.length + 1];
                    for (int i = 0; i < waveTable[newLevel].length; i++) {
                        waveTable[newLevel][i] = (byte) 1;
                    }
                    bitField(0, 2, true);
                } else {
                    bitField(0, 1, true);
                }
                // Every cell with a unit, static or z field creates a Unit. The static field wins
                // over the unit field when both are set; statics of types 50 and 40 go to bgStack,
                // statics of other types are not added to either list, and everything else,
                // including cells with only a z value, goes to unitList.
                for (int y = 0; y < mapLayerB.length; y++) {
                    for (int x = 0; x < mapLayerB[y].length; x++) {
                        int staticIdx = mapLayerB[y][x] >> mapFlags[2] & mapMasks[1];
                        int unitIdx = mapLayerB[y][x] >> mapFlags[3] & mapMasks[2];
                        int mapZ = mapLayerB[y][x] >> mapFlags[4] & mapMasks[3];
                        if (unitIdx > 0 || mapZ > 0 || staticIdx > 0) {
                            int info = 0;
                            short[][] shape = null;
                            if (unitIdx > 0) {
                                unitIdx = levelStats[1][unitIdx - 1];
                                info = host.tileGroupInfo[unitIdx];
                                shape = host.tileGroups[unitIdx];
                            }
                            if (staticIdx > 0) {
                                short s = levelStats[0][staticIdx - 1];
                                info = host.tileGroupInfo[s];
                                shape = host.tileGroups[s];
                                staticIdx = s;
                            }
                            // Units with a shape that are not type 50 or 40 get background
                            // storage.
                            boolean isBg = shape != null && (info >> 4 & 0x3f) != 50 && (info >> 4 & 0x3f) != 40;
                            Unit unit = new Unit(this);
                            unit.allocate(isBg);
                            unit.initialize(x, y, shape, info, mapZ, unitIdx);
                            if (staticIdx > 0) {
                                if ((info >> 4 & 0x3f) == 50 || (info >> 4 & 0x3f) == 40) {
                                    unit.state[7] = 0;
                                    bgStack.addElement(unit);
                                }
                            } else {
                                unitList.addElement(unit);
                            }
                        }
                    }
                }
            }
            // Subclass hook run after units exist and before the renderer, effect slots and
            // pathfinder are set up.
            onStart();
            // Level 136 keeps its previous renderer, effects and pathfinder.
            if (levelId != 136) {
                if (mapView == null) {
                    mapView = new TileMapRenderer(this);
                }
                mapView.resetBattle();
                clearPending();
                hero.markGate(newLevel);
                effectManager.effects.removeAllElements();
                // Ten fresh SkillEffect slots per level; updateMonsters ticks those in use.
                effectManager.sortedNodes = new Vector(20);
                for (int i = 0; i < 10; i++) {
                    SkillEffect effect = new SkillEffect(this);
                    effectManager.sortedNodes.addElement(effect);
                }
                pendingTop = false;
                // Level name is queued as the first top message, with pendingTop cleared so it
                // shows.
                addTopText(host.getLine(host.stringTable[7], levelId));
                if (levelId < achieveFlags.length) {
                    achieveFlags[levelId] = (byte) 1;
                }
                // Pathfinder sized to the map's columns and rows, using the same direction table
                // as toScreenPoint.
                pathFinder = new PathFinder(this, (short) 0, (short) 0, (short) 0, (short) 0, dirOffsets, mapLayerB[0].length, mapLayerB.length);
                pathFinder.loadBlockMap(mapLayerB);
            }
            loaded = true;
        }
        return loaded;
    }


    /**
     * Checks whether the hero can pay, and pays when take is set. Currency 0 is hero gold,
     * currency 1 is host.dialogHeight. Cost types: 0 is stats[25] * 50 gold or stats[25] / 10 + 2,
     * 1 is stats[25] * 100 gold or 5, 2 is amount * 10 + 100 gold or amount / 10 + 2, 3 is amount
     * exactly. Example: stats[25] of 20 and type 0 cost 1000 gold or 4. Any other currency or type
     * returns false and takes nothing.
     */
    boolean spendResource(int currency, int costType, boolean take, int amount) {
        boolean enough = true;
        switch (costType) {
            case 0:
                if (currency == 0) {
                    int cost = hero.stats[25] * 50;
                    if (hero.gold >= cost) {
                        if (take) {
                            hero.gold -= cost;
                        }
                        return enough;
                    }
                    break;
                }
                if (currency == 1) {
                    int cost = hero.stats[25] / 10 + 2;
                    if (host.dialogHeight >= cost) {
                        if (take) {
                            host.dialogHeight -= cost;
                        }
                        return enough;
                    }
                }
                break;
            case 1:
                if (currency == 0) {
                    int cost = hero.stats[25] * 100;
                    if (hero.gold >= cost) {
                        if (take) {
                            hero.gold -= cost;
                        }
                        return enough;
                    }
                    break;
                }
                if (currency == 1) {
                    if (host.dialogHeight >= 5) {
                        if (take) {
                            host.dialogHeight -= 5;
                        }
                        return enough;
                    }
                }
                break;
            case 2:
                if (currency == 0) {
                    int cost = amount * 10 + 100;
                    if (hero.gold >= cost) {
                        if (take) {
                            hero.gold -= cost;
                        }
                        return enough;
                    }
                    break;
                }
                if (currency == 1) {
                    int cost = amount / 10 + 2;
                    if (host.dialogHeight >= cost) {
                        if (take) {
                            host.dialogHeight -= cost;
                        }
                        return enough;
                    }
                }
                break;
            case 3:
                if (currency == 0) {
                    if (hero.gold >= amount) {
                        if (take) {
                            hero.gold -= amount;
                        }
                        return enough;
                    }
                    break;
                }
                if (currency == 1) {
                    if (host.dialogHeight >= amount) {
                        if (take) {
                            host.dialogHeight -= amount;
                        }
                        return enough;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Centres the camera on a point and clamps it to the map. The offset is the viewport centre
     * minus the point, capped so the map never leaves a gap. Example with a 480-pixel view: x 100
     * gives 140, capped to 0; x 1000 on a 1200-pixel map gives -760, but 480 + 760 exceeds 1200,
     * so it becomes -720. Returns true and marks the world for repaint when the offset moved or
     * clampOnly forces the visible tile range to be recomputed.
     */
    boolean adjustCamera(int x, int y, boolean useTile, boolean clampOnly) {
        boolean changed = false;
        if (useTile) {
            // With useTile, (x, y) are grid coordinates converted to the tile centre in pixels
            // first.
            toIsoPoint(x, y, this.viewBounds);
            x = this.viewBounds[0];
            y = this.viewBounds[1];
        }
        short oldX = this.viewBounds[6];
        short oldY = this.viewBounds[7];
        this.viewBounds[6] = (short) ((this.cameraBounds[2] + this.cameraBounds[0] >> 1) - x);
        if (this.viewBounds[6] > this.cameraBounds[0]) {
            this.viewBounds[6] = this.cameraBounds[0];
        }
        if (this.cameraBounds[2] - this.viewBounds[6] > this.viewBounds[8]) {
            this.viewBounds[6] = (short) (this.cameraBounds[2] - this.viewBounds[8]);
        }
        this.viewBounds[7] = (short) ((this.cameraBounds[3] + this.cameraBounds[1] >> 1) - y);
        if (this.viewBounds[7] > this.cameraBounds[1]) {
            this.viewBounds[7] = this.cameraBounds[1];
        }
        if (this.cameraBounds[3] - this.viewBounds[7] > this.viewBounds[9]) {
            this.viewBounds[7] = (short) (this.cameraBounds[3] - this.viewBounds[9]);
        }
        if (clampOnly || oldX != this.viewBounds[6] || oldY != this.viewBounds[7]) {
            // Projection types 0 and 1 compute the visible columns and rows from the offset,
            // rounding the far edge up and clamping to the grid; other types treat the whole grid
            // as visible.
            if (this.mapFlags[0] < 2) {
                this.viewBounds[2] = (short) ((this.cameraBounds[0] - this.viewBounds[6]) / this.mapFlags[10]);
                this.viewBounds[4] = (short) ((this.cameraBounds[2] - this.viewBounds[6] + this.mapFlags[10] - 1) / this.mapFlags[10]);
                this.viewBounds[3] = (short) ((this.cameraBounds[1] - this.viewBounds[7]) / this.mapFlags[11]);
                this.viewBounds[5] = (short) ((this.cameraBounds[3] - this.viewBounds[7] + this.mapFlags[11] - 1) / this.mapFlags[11]);
                if (this.viewBounds[2] < 0) {
                    this.viewBounds[2] = 0;
                }
                if (this.viewBounds[3] < 0) {
                    this.viewBounds[3] = 0;
                }
                if (this.viewBounds[5] > this.viewBounds[11]) {
                    this.viewBounds[5] = this.viewBounds[11];
                }
                if (this.viewBounds[4] > this.viewBounds[10]) {
                    this.viewBounds[4] = this.viewBounds[10];
                }
            } else {
                this.viewBounds[3] = 0;
                this.viewBounds[2] = 0;
                this.viewBounds[4] = this.viewBounds[10];
                this.viewBounds[5] = this.viewBounds[11];
            }
            this.redrawFlags |= 1;
            changed = true;
        }
        return changed;
    }


    // Inserts the unit into the draw list, kept ordered by its position key.
    public boolean insertSorted(Unit unit) {
        boolean added;
        if (unit.isVisible(this.cameraBounds) && unit.frames != null) {
            if (this.sortedUnits.size() == 0) {
                this.sortedUnits.addElement(unit);
            } else {
                int key = unit.getPosition(this.mapFlags[0]);
                int high = this.sortedUnits.size() - 1;
                int mid = (0 + high) / 2;
                if (key <= ((Unit) this.sortedUnits.elementAt(0)).getPosition(this.mapFlags[0])) {
                    this.sortedUnits.insertElementAt(unit, 0);
                } else if (key < ((Unit) this.sortedUnits.elementAt(high)).getPosition(this.mapFlags[0])) {
                    int low = 0;
                    while (true) {
                        if (high - low <= 1) {
                            mid = low;
                            break;
                        }
                        int k = ((Unit) this.sortedUnits.elementAt(mid)).getPosition(this.mapFlags[0]);
                        if (key == k) {
                            break;
                        }
                        if (key <= k) {
                            high = mid;
                            mid = low;
                        }
                        int next = (mid + high) / 2;
                        low = mid;
                        mid = next;
                    }
                    this.sortedUnits.insertElementAt(unit, mid + 1);
                } else {
                    high++;
                    this.sortedUnits.insertElementAt(unit, high);
                }
            }
            added = true;
        } else {
            added = false;
        }
        return added;
    }


    /**
     * Returns a new array holding first then second; a null first counts as empty, second must not
     * be null.
     */
    public String[] concatArrays(String[] first, String[] second) {
        int i = 0;
        String[] merged;
        if (first != null) {
            merged = new String[(first.length + second.length)];
            for (int i2 = 0; i2 < first.length; i2++) {
                merged[i2] = first[i2];
            }
            while (i < second.length) {
                merged[first.length + i] = second[i];
                i++;
            }
            return merged;
        }
        merged = new String[second.length];
        while (i < second.length) {
            merged[i] = second[i];
            i++;
        }
        return merged;
    }


    /**
     * Moves distance along a direction and projects the step through mapFlags[6] to [9] over
     * mapFlags[11], adding (x, y). Diagonals divide distance by the square root of two: distance
     * 10 in direction 4 becomes 7.07, so the step is (7, 7). The result lands in viewBounds[0..1],
     * and the shared array is returned, so the next call overwrites it.
     */
    short[] toScreenPoint(int x, int y, int distance, int direction) {
        float temp = (float) distance;
        if (direction >= 4) {
            temp = (float) (temp / Math.sqrt(2.0d));
        }
        int stepX = (int) (dirOffsets[direction][0] * temp);
        int stepY = (int) (temp * dirOffsets[direction][1]);
        int screenX = this.mapFlags[6] * stepX / this.mapFlags[11] + this.mapFlags[9] * stepY / this.mapFlags[11];
        int screenY = stepY * this.mapFlags[8] / this.mapFlags[11] + -stepX * this.mapFlags[7] / this.mapFlags[11];
        this.viewBounds[0] = (short) (screenX + x);
        this.viewBounds[1] = (short) (screenY + y);
        return this.viewBounds;
    }


    /**
     * Grid cell to pixel centre: x is mapFlags[6] * gx + mapFlags[9] * gy, y is mapFlags[8] * gy
     * plus mapFlags[7] times the columns remaining right of gx, then half a tile is added to each.
     * Projection type 5 adds a further half tile width. A null out writes into viewBounds.
     */
    short[] toIsoPoint(int gx, int gy, short[] out) {
        if (out == null) {
            out = this.viewBounds;
        }
        out[0] = (short) ((this.mapFlags[6] * gx) + (this.mapFlags[9] * gy));
        out[1] = (short) ((this.mapFlags[8] * gy) + (this.mapFlags[7] * ((this.viewBounds[10] - gx) - 1)));
        if (this.mapFlags[0] == 5) {
            if (gy % 2 == 0) {
            }
            out[0] += this.mapFlags[10] >> 1;
        }
        out[0] += this.mapFlags[10] >> 1;
        out[1] += this.mapFlags[11] >> 1;
        return out;
    }


    /**
     * Inverse of the linear part of toIsoPoint: both coordinates are divided by mapFlags[6] *
     * mapFlags[8] + mapFlags[7] * mapFlags[9]. With clamp, a negative intermediate gives -1 for
     * that coordinate; without clamp the intermediate is multiplied by the tile size first.
     * Projection type 5 removes the extra half tile from px before the column is computed.
     */
    short[] toGridPoint(int px, int py, short[] out, boolean clamp) {
        if (out == null) {
            out = this.viewBounds;
        }
        int v = ((this.mapFlags[7] * px) + (this.mapFlags[6] * py)) - ((this.viewBounds[10] * this.mapFlags[7]) * this.mapFlags[6]);
        if (!clamp) {
            v *= this.tileSize[1];
        }
        if (v < 0 && clamp) {
            out[1] = (short) -1;
        } else {
            out[1] = (short) (v / ((this.mapFlags[7] * this.mapFlags[9]) + (this.mapFlags[6] * this.mapFlags[8])));
        }
        if (this.mapFlags[0] == 5) {
            if (out[1] % 2 == 0) {
            }
            px -= this.mapFlags[10] >> 1;
        }
        int u = this.mapFlags[8] * px - this.mapFlags[9] * py + this.mapFlags[9] * this.mapFlags[7] * this.viewBounds[10];
        if (!clamp) {
            u *= this.tileSize[0];
        }
        if (u < 0 && clamp) {
            out[0] = (short) -1;
        } else {
            out[0] = (short) (u / ((this.mapFlags[6] * this.mapFlags[8]) + (this.mapFlags[9] * this.mapFlags[7])));
        }
        return out;
    }


    /**
     * Pulls pickups toward the hero and collects them. A pickup more than 27 pixels away on an
     * axis moves 28 pixels toward the hero per call; once its 54-pixel square overlaps the hero
     * and grantReward accepts it, the entry is removed and the index stepped back so no entry is
     * skipped.
     */
    public void updateFloatTexts() {
        for (int i = 0; i < this.effectManager.effects.size(); i++) {
            short[] tempCoord = (short[]) this.effectManager.effects.elementAt(i);
            short heroX = this.hero.stats[0];
            short heroY = this.hero.stats[1];
            if (tempCoord[1] + 27 < heroX) {
                tempCoord[1] += 28;
            } else if (tempCoord[1] - 27 > heroX) {
                tempCoord[1] -= 28;
            }
            if (tempCoord[2] + 27 < heroY) {
                tempCoord[2] += 28;
            } else if (tempCoord[2] - 27 > heroY) {
                tempCoord[2] -= 28;
            }
            short[] area = {(short) (tempCoord[1] - 27), (short) (tempCoord[2] - 27), (short) (tempCoord[1] + 27), (short) (tempCoord[2] + 27)};
            if (this.hero.hitsRect(area) && this.hero.grantReward(tempCoord[0], tempCoord[3], tempCoord[4], true)) {
                this.effectManager.effects.removeElementAt(i);
                i--;
            }
        }
    }


    /**
     * Marks an active quest done once progress reaches the required count, and requests event 9 if
     * nothing else is pending.
     */
    void checkQuestDone(int index) {
        if (this.heroCounters[index][0] == 1 && this.heroCounters[index][4] >= this.heroCounters[index][3]) {
            this.heroCounters[index][0] = 2;
            if (this.pendingEvent == 0) {
                this.pendingEvent = 9;
            }
        }
    }


    /**
     * Draws one frame. The world layer is drawn only when bit 0 or 1 of redrawFlags is set, flagZ
     * is clear and a map view exists, in this order: tiles, flash or overlay, shake, pickups,
     * overlay hook, background units, hero scene, message lines, foreground units, popup gauge,
     * slide menu. Then either the open menu screen, the chat panel, or the key-sequence prompt,
     * fade and countdown are drawn over it.
     */
    void paintWorld(CanvasPainter painter) {
        if (!this.loadFlag) {
            if ((this.redrawFlags & 3) != 0 && !this.flagZ && this.mapView != null) {
                painter.setColor(0);
                painter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                this.mapView.drawTiles(painter);
                if (!this.mapView.drawFlash(painter)) {
                    this.mapView.drawOverlay(painter);
                }
                this.mapView.updateShake(painter);
                // Pickup icon by kind: 4 and 8 use fixed glyphs, 5 to 7 read an icon column from
                // npcData, mapData or miscData, and other kinds read itemData; entries are drawn 8
                // pixels up-left so the icon centres on the pickup.
                for (int i = 0; i < this.effectManager.effects.size(); i++) {
                    short[] spawnInfo = (short[]) this.effectManager.effects.elementAt(i);
                    byte icon;
                    if (spawnInfo[3] == 4) {
                        icon = 64;
                    } else if (spawnInfo[3] == 5) {
                        icon = (byte) this.host.accessSlot(this.host.npcData, spawnInfo[0], 6, 0, null, false);
                    } else if (spawnInfo[3] == 6) {
                        icon = (byte) this.host.accessSlot(this.host.mapData, spawnInfo[0], 14, 0, null, false);
                    } else if (spawnInfo[3] == 7) {
                        icon = (byte) this.host.accessSlot(this.host.miscData, spawnInfo[0], 10, 0, null, false);
                    } else if (spawnInfo[3] == 8) {
                        icon = 65;
                    } else {
                        icon = (byte) this.host.accessSlot(this.host.itemData, spawnInfo[0], 14, 0, null, false);
                    }
                    this.host.drawSpriteAt(painter, GameView.glyphSprites, spawnInfo[1] + this.viewBounds[6] - 8, spawnInfo[2] + this.viewBounds[7] - 8, 9, icon, this.cameraBounds);
                }
                if (this.mapView.flashCounter > 0) {
                    this.mapView.flashCounter--;
                }
                // Shake may leave the painter translated; it is reset so the layers above draw at
                // fixed screen positions.
                if (painter.getTranslateX() != 0 || painter.getTranslateY() != 0) {
                    painter.translate(-painter.getTranslateX(), -painter.getTranslateY());
                }
                paintOverlay(painter);
                paintBackgroundUnits(painter);
                this.hero.paintScene(painter);
                paintTopMessages(painter);
                paintBottomMessages(painter);
                paintForegroundUnits(painter);
                if (this.hero.hasPopup) {
                    short[] anchor = this.host.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 18);
                    // Gauge bar 216 pixels long; its colour sprite depends on which third the fill
                    // is in. Example: statBonus[0] 100 and [1] 50 give 108 pixels, above 72 and
                    // not above 144, so the middle sprite 30. statBonus[0] must not be zero.
                    int ratio = this.hero.statBonus[1] * 216 / this.hero.statBonus[0];
                    int widthA = this.hero.statBonus[5] * 216 / this.hero.statBonus[0];
                    int lev;
                    if (ratio > 144) {
                        lev = 2;
                    } else if (ratio > 72) {
                        lev = 1;
                    } else {
                        lev = 0;
                    }
                    short[] rectBg = {(short) (GameView.viewWidth / 2 - 141 + 17), (short) (anchor[1] + 5),
                            (short) (ratio + GameView.viewWidth / 2 - 141 + 17), (short) (anchor[1] + 5 + 11)};
                    short[] rectFull = {(short) (GameView.viewWidth / 2 - 141 + 17), (short) (anchor[1] + 5),
                            (short) (GameView.viewWidth / 2 + widthA - 141 + 17), (short) (anchor[1] + 5 + 11)};
                    this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 28, null);
                    if (lev == 2) {
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 32, rectFull);
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 29, rectBg);
                    } else if (lev == 1) {
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 32, rectFull);
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 30, rectBg);
                    } else {
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 32, rectFull);
                        this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2 - 141 + 17, anchor[1] + 5, 1, 31, rectBg);
                    }
                    painter.setFont(GameView.font);
                    if (this.host.hasFeatureC && this.hero.defeated2) {
                        GameView.drawLabelColor(PvpController.hintText, GameView.viewWidth / 2 - GameView.font.stringWidth(PvpController.hintText) / 2 + 17, anchor[1] + 5 - this.host.lineHeight, painter, 16777215, 0, 20);
                    } else {
                        GameView.drawLabelColor(this.hero.title, GameView.viewWidth / 2 - GameView.font.stringWidth(this.hero.title) / 2 + 17, anchor[1] + 5 - this.host.lineHeight, painter, 16777215, 0, 20);
                    }
                }
                this.mapView.drawSlide(painter);
            }
            // The cast for each cursorIndex must match the class that updateFrame created for the
            // same index, or painting throws ClassCastException.
            if (BattleMenu.cursorIndex != -1) {
                if (this.activeScreens != null && this.activeScreens.size() != 0) {
                    switch (BattleMenu.cursorIndex) {
                        case 0:
                            ((AttributeTrainingMenu) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 1:
                            ((ForgeScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 2:
                            ((SkillPanel) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 3:
                            ((UpgradePanel) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 4:
                            ((ForgeScreen2) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 5:
                            ((TaskListPanel) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 6:
                            ((AchievementPanel) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 7:
                            ((SettingsScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 8:
                            ((ChallengeScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 9:
                            ((RechargePanel) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 10:
                            ((PetChallengeScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 11:
                            ((ForgeMenu) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 12:
                            ((ShopScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 13:
                            ((PetAttributeScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 29:
                            ((GachaScreen) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        case 32:
                            ((BattleSelectMenu) this.activeScreens.elementAt(0)).paintIdle(painter, BattleMenu.cursorIndex);
                            break;
                        default:
                            break;
                    }
                }
                paintBottomMessages(painter);
            } else if (bitField(0, 0, false) == 23) {
                paintChat(painter);
            } else {
                // State 20 shows the next expected key and a time bar; phaseTimer of 60 fills 79
                // pixels.
                if (bitField(0, 0, false) == 20) {
                    this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - 80, 7, this.stepCodes[this.stepIndex] - 48, null);
                    painter.setColor(16777215);
                    painter.drawRect((GameView.viewWidth / 2) - 40, (GameView.viewHeight / 2) - 60, 80, 5);
                    painter.setColor(65280);
                    painter.fillRect((GameView.viewWidth / 2) - 39, (GameView.viewHeight / 2) + 1 - 60, (this.phaseTimer * 79) / 60, 4);
                }
                if (this.mapView != null && this.mapView.fading) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                }
                // Countdown shows 3 above 75 frames, 2 above 50, 1 above 25 and a start text in
                // the last 25 frames, each on a dark box.
                if (this.hero.countdown > 0) {
                    if (this.hero.countdown > 75) {
                        this.host.drawSprite(painter, GameView.viewWidth / 2 - GameView.font.stringWidth("3") / 2 - 10, GameView.viewHeight / 2 - GameView.font.getHeight() / 2 - 5, GameView.font.stringWidth("3") + 20, GameView.font.getHeight() + 10, 1248525, 16, 16, 1, 8, -1);
                        painter.setColor(16777215);
                        painter.drawString("3", GameView.viewWidth / 2 - GameView.font.stringWidth("3") / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, 0);
                    } else if (this.hero.countdown > 50) {
                        this.host.drawSprite(painter, GameView.viewWidth / 2 - GameView.font.stringWidth("2") / 2 - 10, GameView.viewHeight / 2 - GameView.font.getHeight() / 2 - 5, GameView.font.stringWidth("2") + 20, GameView.font.getHeight() + 10, 1248525, 16, 16, 1, 8, -1);
                        painter.setColor(16777215);
                        painter.drawString("2", GameView.viewWidth / 2 - GameView.font.stringWidth("2") / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, 0);
                    } else if (this.hero.countdown > 25) {
                        this.host.drawSprite(painter, GameView.viewWidth / 2 - GameView.font.stringWidth("1") / 2 - 10, GameView.viewHeight / 2 - GameView.font.getHeight() / 2 - 5, GameView.font.stringWidth("1") + 20, GameView.font.getHeight() + 10, 1248525, 16, 16, 1, 8, -1);
                        painter.setColor(16777215);
                        painter.drawString("1", GameView.viewWidth / 2 - GameView.font.stringWidth("1") / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, 0);
                    } else {
                        this.host.drawSprite(painter, GameView.viewWidth / 2 - GameView.font.stringWidth("\u5f00\u59cb\u6218\u6597\uff01") / 2 - 10,
                                GameView.viewHeight / 2 - GameView.font.getHeight() / 2 - 5, GameView.font.stringWidth("\u5f00\u59cb\u6218\u6597\uff01") + 20, GameView.font.getHeight() + 10,
                                1248525, 16, 16, 1, 8, -1);
                        painter.setColor(16777215);
                        painter.drawString("\u5f00\u59cb\u6218\u6597\uff01", GameView.viewWidth / 2 - GameView.font.stringWidth("\u5f00\u59cb\u6218\u6597\uff01") / 2,
                                GameView.viewHeight / 2 - GameView.font.getHeight() / 2, 0);
                    }
                }
                // Redraw bits are cleared only on this branch, so while a menu or the chat panel
                // is shown the world layer keeps repainting.
                this.redrawFlags = (byte) 0;
            }
        }
    }


    void addBottomText(String s) {
        this.suppressBottom = false;
        int[] var2 = new int[]{GameView.viewHeight - 30, 16777215};
        var2[0] = (GameView.viewHeight - 30) + ((this.bottomMessages.size() / 2) * this.host.lineHeight);
        this.bottomMessages.addElement(s);
        this.bottomMessages.addElement(var2);
    }


    /**
     * Advances the game one frame and returns true only while running is set, in which case
     * nothing is ticked. Otherwise it handles save notices, counts the frame, expires effects,
     * runs the current state and scrolls messages, returning false. A pending hero countdown
     * freezes the frame.
     */
    boolean updateFrame(int layer, int input) {
        // timerB runs even while running is set, so input is re-enabled after it expires
        // regardless of the game state.
        if (this.timerB > 0) {
            this.timerB--;
            if (this.timerB <= 0) {
                this.timerB = 0;
                this.inputReady = true;
            }
        }
        boolean handled;
        if (this.running) {
            handled = true;
        } else if (hero.countdown > 0) {
            hero.countdown--;
            if (hero.countdown <= 0) {
                hero.countdown = 0;
            }
            handled = false;
        } else {
            // Save notices are queued once per outcome: the flags are cleared as soon as the
            // message is added.
            if (this.saveRequested) {
                MessageDialog.getInstance(this).show(BattleMenu.title, null, 2);
                this.saveRequested = false;
            }
            if (this.saveOk && this.saveShown) {
                addBottomText("自动保存成功");
                this.saveOk = false;
                this.saveShown = false;
            }
            if (this.saveFail && this.saveShown) {
                addBottomText("自动保存失败");
                this.saveFail = false;
                this.saveShown = false;
            }
            // statSlots[0] counts ticked frames; script results 12 and 13 add an extra count while
            // forwarding input.
            this.statSlots[0]++;
            int state = bitField(0, 0, false);
            // Host input is reset once after loading so keys pressed during the load do not act.
            if (this.loadFlag) {
                this.loadFlag = false;
                this.host.resetInput();
            }
            if (this.effectTimer > 0) {
                this.effectTimer--;
                if (this.effectTimer <= 0) {
                    this.effectTimer = 0;
                    this.effectType = 0;
                    this.effectPhase = 0;
                    this.effectData = null;
                    this.host.flagS = false;
                    this.host.flagT = false;
                    this.host.flagU = false;
                }
            }
            // States 2, 1 and 3 fall through on purpose: a first visit runs script 0 and then
            // script 1 and its unit attacks, a return visit runs only script 1, and all end by
            // switching to state 16.
            switch (state) {
                case 2:
                    this.turnController.startScript(0, true);
                    this.turnController.startScript(0, false);
                case 1:
                    this.turnController.startScript(1, true);
                    for (int i = 0; i < this.unitList.size(); i++) {
                        if (((Unit) this.unitList.elementAt(i)).frames != null) {
                            ((Unit) this.unitList.elementAt(i)).attackAt(1);
                        }
                    }
                    this.redrawFlags |= 3;
                case 3:
                    bitField(0, 16, true);
                    break;
                // State 4 is normal play: it decrements the hero's timers, uses potions, lets the
                // hero, ally, units, skill effects and background units act, and keeps the camera
                // on the hero.
                case 4:
                    if (this.dialogOpen) {
                        this.timerC = 0;
                        this.dialogOpen = false;
                    }
                    // hpPotionCount counts frames; when it drops below zero it restarts at 50 and
                    // the host re-enters the map unless the hero is defeated, so this repeats
                    // every 51 frames.
                    if (this.hero.hpPotionCount >= 0) {
                        this.hero.hpPotionCount--;
                        if (this.hero.hpPotionCount < 0) {
                            this.hero.hpPotionCount = 50;
                            if (!this.host.hero.hero.defeated2) {
                                this.host.enterMap(false);
                            }
                        }
                    }
                    // A running hero countdown stops the whole play step for this frame.
                    if (this.hero.countdown > 0) {
                        this.hero.countdown--;
                        if (this.hero.countdown <= 0) {
                            this.hero.countdown = 0;
                        }
                        return false;
                    }
                    // One-time grant of 30000 gold when the activity is paused and no rating has
                    // been recorded; gold is capped at 99,999,999 and the flag is persisted so it
                    // is not granted again.
                    if (GameActivity.paused && !GameActivity.hasRated) {
                        this.hero.gold += 30000;
                        checkAchievement(5, true);
                        checkAchievement(6, true);
                        checkAchievement(7, true);
                        checkAchievement(8, true);
                        checkAchievement(9, true);
                        if (this.hero.gold > 99999999) {
                            this.hero.gold = 99999999;
                        }
                        GameActivity.hasRated = true;
                        GameActivity.savePayState();
                    }
                    // Each timer counts down to zero and stays there; a timer already at zero is
                    // left alone.
                    for (int cooldownIdx = 0; cooldownIdx < 6; cooldownIdx++) {
                        if (this.hero.cooldowns[cooldownIdx] > 0) {
                            this.hero.cooldowns[cooldownIdx]--;
                            if (this.hero.cooldowns[cooldownIdx] <= 0) {
                                this.hero.cooldowns[cooldownIdx] = 0;
                            }
                        }
                    }
                    if (this.hero.menuIndex > 0) {
                        this.hero.menuIndex--;
                        if (this.hero.menuIndex <= 0) {
                            this.hero.menuIndex = 0;
                        }
                    }
                    if (this.hero.rewardStage > 0) {
                        this.hero.rewardStage--;
                        if (this.hero.rewardStage <= 0) {
                            this.hero.rewardStage = 0;
                            this.hero.rewardCountdown = 0;
                        }
                    }
                    if (this.hero.cooldown > 0) {
                        this.hero.cooldown--;
                        if (this.hero.cooldown <= 0) {
                            this.hero.cooldown = 0;
                        }
                    }
                    if (this.hero.armorBonus > 0) {
                        this.hero.armorBonus--;
                        if (this.hero.armorBonus <= 0) {
                            this.hero.armorBonus = 0;
                        }
                    }
                    if (this.hero.attackBonusTimer > 0) {
                        this.hero.attackBonusTimer--;
                        if (this.hero.attackBonusTimer <= 0) {
                            this.hero.attackBonusTimer = 0;
                        }
                    }
                    if (this.hero.shieldTimer > 0) {
                        this.hero.shieldTimer--;
                        if (this.hero.shieldTimer <= 0) {
                            this.hero.shieldTimer = 0;
                        }
                    }
                    if (this.hero.speedBoost > 0) {
                        this.hero.speedBoost--;
                        if (this.hero.speedBoost <= 0) {
                            this.hero.speedBoost = 0;
                        }
                    }
                    if (this.hero.evadeTimer > 0) {
                        this.hero.evadeTimer--;
                        if (this.hero.evadeTimer <= 0) {
                            this.hero.evadeTimer = 0;
                        }
                    }
                    if (this.hero.blockTimer > 0) {
                        this.hero.blockTimer--;
                        if (this.hero.blockTimer <= 0) {
                            this.hero.blockTimer = 0;
                        }
                    }
                    if (this.timerA > 0) {
                        this.timerA--;
                        if (this.timerA <= 0) {
                            this.timerA = 0;
                        }
                    }
                    updateFloatTexts();
                    // Automatic HP potion use, strongest potion first.
                    if (this.hero.hp[0] < this.hero.hp[1] * this.thresholds[0] / 100 && !this.hero.defeated2) {
                        // Zero HP starts the defeat animation once; BattleScene.defeated keeps it
                        // from repeating. Otherwise the strongest potion held, index 3 down to 0,
                        // is used.
                        if (this.hero.hp[0] <= 0 && !BattleScene.defeated) {
                            this.hero.state[46] = 7;
                            BattleScene.defeated = true;
                            this.hero.setAction(this.hero.state[9], this.hero.state[11], 5, false);
                        } else if (!BattleScene.defeated) {
                            if (this.hero.itemCounts[3][2] > 0) {
                                // While evadeTimer runs the potion takes effect without reducing
                                // its count or the on-screen counter.
                                if (this.hero.evadeTimer == 0) {
                                    this.effectManager.changeCounter(3, 8, -1, false);
                                    this.hero.itemCounts[3][2]--;
                                }
                                this.hero.useItem(3, true);
                            } else if (this.hero.itemCounts[2][2] > 0) {
                                if (this.hero.evadeTimer == 0) {
                                    this.effectManager.changeCounter(2, 8, -1, false);
                                    this.hero.itemCounts[2][2]--;
                                }
                                this.hero.useItem(2, true);
                            } else if (this.hero.itemCounts[1][2] > 0) {
                                if (this.hero.evadeTimer == 0) {
                                    this.effectManager.changeCounter(1, 8, -1, false);
                                    this.hero.itemCounts[1][2]--;
                                }
                                this.hero.useItem(1, true);
                            } else if (this.hero.itemCounts[0][2] > 0) {
                                if (this.hero.evadeTimer == 0) {
                                    this.effectManager.changeCounter(0, 8, -1, false);
                                    this.hero.itemCounts[0][2]--;
                                }
                                this.hero.useItem(0, true);
                            }
                        }
                    }
                    // Automatic MP potion use, strongest potion first.
                    if (this.hero.stats[4] < this.hero.stats[6] * this.thresholds[1] / 100 && !this.hero.defeated2) {
                        // MP potions, index 7 down to 4, follow the same rule, with blockTimer in
                        // place of evadeTimer.
                        if (this.hero.itemCounts[7][2] > 0) {
                            if (this.hero.blockTimer == 0) {
                                this.effectManager.changeCounter(7, 8, -1, false);
                                this.hero.itemCounts[7][2]--;
                            }
                            this.hero.useItem(7, true);
                        } else if (this.hero.itemCounts[6][2] > 0) {
                            if (this.hero.blockTimer == 0) {
                                this.effectManager.changeCounter(6, 8, -1, false);
                                this.hero.itemCounts[6][2]--;
                            }
                            this.hero.useItem(6, true);
                        } else if (this.hero.itemCounts[5][2] > 0) {
                            if (this.hero.blockTimer == 0) {
                                this.effectManager.changeCounter(5, 8, -1, false);
                                this.hero.itemCounts[5][2]--;
                            }
                            this.hero.useItem(5, true);
                        } else if (this.hero.itemCounts[4][2] > 0) {
                            if (this.hero.blockTimer == 0) {
                                this.effectManager.changeCounter(4, 8, -1, false);
                                this.hero.itemCounts[4][2]--;
                            }
                            this.hero.useItem(4, true);
                        }
                    }
                    // When the hero's turn handler reports true, the rest of the world update and
                    // the message scrolling are skipped and the method returns false.
                    if (!this.hero.takeTurn(layer, input)) {
                        if (this.hero.allyActive && !this.hero.inBattle) {
                            this.ally.takeTurn(layer, input);
                        }
                        forwardTouch(layer, 0);
                        updateMonsters();
                        if (this.bgUnits != null) {
                            for (int i = 0; i < this.bgUnits.length; i++) {
                                this.bgUnits[i].update(this.overlayMode);
                            }
                        }
                        // Entering blackout clears the map buffer once; leaving it drops the
                        // foreground units and rearms the hint.
                        if (this.mapView.blackout && !this.mapView.hintShown) {
                            this.mapView.hintShown = true;
                            this.mapView.clearBuffer();
                        }
                        if (!this.mapView.blackout) {
                            this.fgUnits = null;
                            this.mapView.hintShown = false;
                        }
                        if (this.fgUnits != null) {
                            for (int i = 0; i < this.fgUnits.length; i++) {
                                this.fgUnits[i].update(6);
                            }
                        }
                        if (!this.hideUnits) {
                            this.mapView.followTarget(this.hero);
                        }
                        break;
                    }
                    return false;
                case 5:
                    return false;
                // Menu states 6 to 18, 21, 22, 24 and 25 create their screen only when none is
                // open and forward input to it. cursorIndex is set to the value paintWorld uses
                // for the same class, for example state 6 and cursor 0 for AttributeTrainingMenu.
                case 6:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 0;
                        AttributeTrainingMenu attributeTrainingMenu = new AttributeTrainingMenu(this);
                        this.activeScreens.addElement(attributeTrainingMenu);
                    }
                    ((AttributeTrainingMenu) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 7:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 1;
                        ForgeScreen forgeScreen = new ForgeScreen(this);
                        this.activeScreens.addElement(forgeScreen);
                    }
                    ((ForgeScreen) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 8:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 2;
                        SkillPanel skillPanel = new SkillPanel(this);
                        this.activeScreens.addElement(skillPanel);
                    }
                    ((SkillPanel) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 9:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 3;
                        UpgradePanel upgradePanel = new UpgradePanel(this);
                        this.activeScreens.addElement(upgradePanel);
                    }
                    ((UpgradePanel) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 10:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 4;
                        ForgeScreen2 forgeScreen2 = new ForgeScreen2(this);
                        this.activeScreens.addElement(forgeScreen2);
                    }
                    ((ForgeScreen2) this.activeScreens.elementAt(0)).onInput(layer, state, input);
                    break;
                case 11:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 5;
                        TaskListPanel taskListPanel = new TaskListPanel(this);
                        this.activeScreens.addElement(taskListPanel);
                    }
                    ((TaskListPanel) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 12:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 6;
                        AchievementPanel achievementPanel = new AchievementPanel(this);
                        this.activeScreens.addElement(achievementPanel);
                    }
                    ((AchievementPanel) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 13:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 7;
                        SettingsScreen settingsScreen = new SettingsScreen(this);
                        this.activeScreens.addElement(settingsScreen);
                    }
                    ((SettingsScreen) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 14:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 8;
                        ChallengeScreen challengeScreen = new ChallengeScreen(this);
                        this.activeScreens.addElement(challengeScreen);
                    }
                    ((ChallengeScreen) this.activeScreens.elementAt(0)).handleTouch(layer, state, input);
                    break;
                case 15:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 9;
                        RechargePanel rechargePanel = new RechargePanel(this);
                        this.activeScreens.addElement(rechargePanel);
                    }
                    ((RechargePanel) this.activeScreens.elementAt(0)).handleTouch(layer, state, input);
                    break;
                case 16: {
                    // State 16 queues script 1 with event 12 and switches to state 19 with state 4
                    // as the return target.
                    EventScriptRunner eventScriptRunner = new EventScriptRunner(1, 12, tileValue(-1, 1, 0, false), null);
                    this.messageQueue.addElement(eventScriptRunner);
                    this.host.exitTarget = 4;
                    bitField(0, 19, true);
                    break;
                }
                case 17:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 10;
                        PetChallengeScreen petChallengeScreen = new PetChallengeScreen(this);
                        this.activeScreens.addElement(petChallengeScreen);
                    }
                    ((PetChallengeScreen) this.activeScreens.elementAt(0)).onClick(layer, state, input);
                    break;
                case 18:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 11;
                        ForgeMenu forgeMenu = new ForgeMenu(this);
                        this.activeScreens.addElement(forgeMenu);
                    }
                    ((ForgeMenu) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                // Runs the newest queued script. With the queue empty the state code returns to
                // host.exitTarget. Result codes 1 to 5 push a child script for events 9, 10, 13,
                // 14 and 11 and advance the parent; the others are waiting steps that advance only
                // when their condition is met.
                case 19: {
                    EventScriptRunner eventScriptRunner2;
                    if (this.messageQueue.size() > 0) {
                        eventScriptRunner2 = (EventScriptRunner) this.messageQueue.elementAt(this.messageQueue.size() - 1);
                        eventScriptRunner2.start();
                    } else {
                        eventScriptRunner2 = null;
                    }
                    if (eventScriptRunner2 == null) {
                        bitField(0, this.host.exitTarget, true);
                        break;
                    }
                    switch (eventScriptRunner2.resultState) {
                        case 0:
                            this.turnController.executeEvents(eventScriptRunner2);
                            break;
                        case 1: {
                            EventScriptRunner eventScriptRunner3 = new EventScriptRunner(eventScriptRunner2.scriptId, 9, eventScriptRunner2.condArg, eventScriptRunner2.actor);
                            this.messageQueue.addElement(eventScriptRunner3);
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        }
                        case 2: {
                            EventScriptRunner eventScriptRunner3 = new EventScriptRunner(eventScriptRunner2.scriptId, 10, eventScriptRunner2.condArg, eventScriptRunner2.actor);
                            this.messageQueue.addElement(eventScriptRunner3);
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        }
                        case 3: {
                            EventScriptRunner eventScriptRunner3 = new EventScriptRunner(eventScriptRunner2.scriptId, 13, eventScriptRunner2.condArg, eventScriptRunner2.actor);
                            this.messageQueue.addElement(eventScriptRunner3);
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        }
                        case 4: {
                            EventScriptRunner eventScriptRunner3 = new EventScriptRunner(eventScriptRunner2.scriptId, 14, eventScriptRunner2.condArg, eventScriptRunner2.actor);
                            this.messageQueue.addElement(eventScriptRunner3);
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        }
                        case 5: {
                            EventScriptRunner eventScriptRunner3 = new EventScriptRunner(eventScriptRunner2.scriptId, 11, eventScriptRunner2.condArg, eventScriptRunner2.actor);
                            this.messageQueue.addElement(eventScriptRunner3);
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        }
                        // Waits for the slide menu: when shown, until it has slid at least 40
                        // pixels and stopped; when hidden, until it is back at zero.
                        case 6:
                            this.redrawFlags |= 1;
                            if (this.mapView.menuShown) {
                                if (this.mapView.slideOffset >= 40 && !this.mapView.sliding) {
                                    eventScriptRunner2.resultState = 0;
                                    eventScriptRunner2.eventIndex++;
                                }
                                break;
                            }
                            if (this.mapView.slideOffset == 0) {
                                eventScriptRunner2.resultState = 0;
                                eventScriptRunner2.eventIndex++;
                            }
                            break;
                        // Waits until the camera reaches the selection target.
                        case 7:
                            if (this.turnController.moveTowards(this.selLeft, this.selTop, this.selRight, this.selBottom, 16)) {
                                this.skipFlag = false;
                                eventScriptRunner2.resultState = 0;
                                eventScriptRunner2.eventIndex++;
                            }
                            break;
                        // Shows one dialogue line per frame from mapStrings. A line may start with
                        // '@' followed by a repeat digit, an alignment digit and a two-digit
                        // portrait, or with '^' for none, then '$' and a speaker code. Example:
                        // "@1203$05Name:Hello" gives repeat 1, alignment 2, portrait 3, speaker 5,
                        // speaker name Name and text Hello.
                        case 8: {
                            if (this.menuAction != 7) {
                                this.hero.attTarget = -1;
                                targetPoint = new Point(-1, -1);
                            }
                            int talking = 0;
                            int lineCount;
                            String[] strs2;
                            // Action 6 shows a single fixed dialog, so its line count is 1 and no
                            // text is split.
                            if (this.menuAction == 6) {
                                lineCount = 1;
                                strs2 = null;
                            } else {
                                strs2 = GameView.splitLines(this.mapStrings[eventScriptRunner2.scriptId][this.menuPage], '\n');
                                lineCount = strs2.length;
                            }
                            switch (this.menuAction) {
                                case 1:
                                case 2: {
                                    // Speaking lines without a marker, and action 1 while flagX is
                                    // set, show nothing; the line still advances below.
                                    if (this.flagX && this.menuAction == 1) {
                                        break;
                                    }
                                    char marker = strs2[this.menuStep].charAt(0);
                                    if (marker != '@' && marker != '^') {
                                        break;
                                    }
                                    strs2[this.menuStep] = strs2[this.menuStep].substring(1);
                                    int repeat;
                                    short[] tiles;
                                    if (marker == '@') {
                                        repeat = Integer.parseInt(strs2[this.menuStep].substring(0, 1));
                                        strs2[this.menuStep] = strs2[this.menuStep].substring(1);
                                        int face = Integer.parseInt(strs2[this.menuStep].substring(0, 1));
                                        strs2[this.menuStep] = strs2[this.menuStep].substring(1);
                                        int portrait = Integer.parseInt(strs2[this.menuStep].substring(0, 2));
                                        MessageDialog.getInstance(this).alignMode = (byte) face;
                                        strs2[this.menuStep] = strs2[this.menuStep].substring(2);
                                        // Portrait 88 takes the frame selected by difficulty from
                                        // the first unit group of type 51; other values index that
                                        // group directly, one-based.
                                        if (portrait > 0) {
                                            int groupIdx = 0;
                                            while (true) {
                                                if (groupIdx >= this.levelStats[1].length) {
                                                    groupIdx = 0;
                                                    break;
                                                }
                                                short s = this.levelStats[1][groupIdx];
                                                if ((this.host.tileGroupInfo[s] >> 4 & 0x3f) == 51) {
                                                    break;
                                                }
                                                groupIdx++;
                                            }
                                            if (portrait == 88) {
                                                tiles = this.host.tileGroups[this.levelStats[1][groupIdx]][this.difficulty];
                                            } else {
                                                tiles = this.host.tileGroups[this.levelStats[1][groupIdx]][portrait - 1];
                                            }
                                        } else {
                                            tiles = null;
                                        }
                                    } else {
                                        repeat = 0;
                                        tiles = null;
                                    }
                                    byte speaker;
                                    if (strs2[this.menuStep].charAt(0) == '$') {
                                        strs2[this.menuStep] = strs2[this.menuStep].substring(1);
                                        String code = strs2[this.menuStep].substring(0, 2);
                                        // A two-digit speaker code is tried first; if it does not
                                        // parse, one digit is used.
                                        try {
                                            speaker = (byte) Integer.parseInt(code);
                                            strs2[this.menuStep] = strs2[this.menuStep].substring(2);
                                        } catch (Exception e) {
                                            speaker = (byte) Integer.parseInt(strs2[this.menuStep].substring(0, 1));
                                            strs2[this.menuStep] = strs2[this.menuStep].substring(1);
                                        }
                                        // Speakers 1 and 88 centre the camera on the hero; other
                                        // codes centre on each unit of that kind and give it the
                                        // repeat count as its effect index.
                                        if (speaker != 1 && speaker != 88) {
                                            talking = 0;
                                            for (int i = 0; i < this.unitList.size(); i++) {
                                                Unit unit = (Unit) this.unitList.elementAt(i);
                                                if (speaker != 0 && unit.state[13] == speaker) {
                                                    if (this.turnController.moveTowards(this.selLeft, this.selTop, unit.stats[0], unit.stats[1], 16)) {
                                                        talking = 1;
                                                    }
                                                    if (repeat > 0) {
                                                        unit.effectIndex = (byte) repeat;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (this.turnController.moveTowards(this.selLeft, this.selTop, this.hero.stats[0], this.hero.stats[1], 16)) {
                                                talking = 1;
                                            } else {
                                                talking = 0;
                                            }
                                            if (repeat > 0) {
                                                this.hero.effectIndex = (byte) repeat;
                                            }
                                        }
                                    } else {
                                        speaker = 0;
                                        talking = 0;
                                    }
                                    // Text before ':' names the speaker.
                                    int j = 0;
                                    while (j < strs2[this.menuStep].length()) {
                                        if (strs2[this.menuStep].charAt(j) != ':') {
                                            j++;
                                            continue;
                                        }
                                        MessageDialog.getInstance(this);
                                        MessageDialog.hint = strs2[this.menuStep].substring(0, j);
                                        int step = this.menuStep;
                                        String line = strs2[this.menuStep];
                                        j++;
                                        strs2[step] = line.substring(j);
                                        // Speaker 88 replaces the parsed name with the label for
                                        // the current difficulty.
                                        if (speaker == 88) {
                                            MessageDialog.getInstance(this);
                                            MessageDialog.hint = TextTable.primaryLabels[this.difficulty];
                                        }
                                        break;
                                    }
                                    this.flagY = true;
                                    // Action 1 waits until the camera has reached the speaker
                                    // before showing the line; until then the same line is parsed
                                    // again next frame.
                                    if (talking == 0 && this.menuAction == 1) {
                                        break;
                                    }
                                    MessageDialog.getInstance(this).show(strs2[this.menuStep], tiles, this.menuAction);
                                    break;
                                }
                                case 3:
                                    if (!this.flagX) {
                                        MessageDialog.getInstance(this).show(strs2[this.menuStep], null, 4);
                                    }
                                    break;
                                case 4:
                                    if (!this.flagX) {
                                        MessageDialog.getInstance(this).show(strs2[this.menuStep], null, 5);
                                    }
                                    break;
                                case 5:
                                    if (!this.flagX) {
                                        MessageDialog.getInstance(this).show(strs2[this.menuStep], null, 6);
                                    }
                                    break;
                                case 6:
                                    MessageDialog.getInstance(this).show("1$2", null, 8);
                                    break;
                                case 7:
                                    addBottomText(strs2[this.menuStep]);
                                    break;
                                default:
                                    break;
                            }
                            // The line index advances when the camera has arrived, for every
                            // action other than 1, or while flagX skips dialogue.
                            if (talking != 0 || this.menuAction != 1 || this.flagX) {
                                this.menuStep++;
                            }
                            if (this.menuStep >= lineCount) {
                                this.flagX = false;
                                eventScriptRunner2.resultState = 0;
                                eventScriptRunner2.eventIndex++;
                            }
                            break;
                        }
                        // Ends one turn per frame until turnCounter reaches turnLimit, then
                        // advances.
                        case 9:
                            if (this.turnCounter < this.turnLimit) {
                                this.turnCounter++;
                                this.turnController.endTurn(true, true);
                                if (this.autoPlay) {
                                    updateMonsters();
                                }
                                updateFloatTexts();
                                break;
                            }
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        // Once the script runner is idle, marks every unit clean and requests a
                        // re-sort of the draw list.
                        case 10:
                            if (this.turnController.isIdle()) {
                                for (int i = 0; i < this.unitList.size(); i++) {
                                    Unit unit2 = (Unit) this.unitList.elementAt(i);
                                    if (unit2.frames != null) {
                                        unit2.dirty = false;
                                    }
                                }
                                this.hero.dirty = false;
                                this.hero.ordered = false;
                                this.redrawFlags |= 2;
                                this.hideUnits = false;
                                this.skipFlag = false;
                                eventScriptRunner2.resultState = 0;
                                eventScriptRunner2.eventIndex++;
                            }
                            break;
                        case 11:
                            if (this.turnController.checkPendingInput()) {
                                this.waitingInput = false;
                                this.skipFlag = false;
                                this.activeUnit.acted = false;
                                eventScriptRunner2.resultState = 0;
                                eventScriptRunner2.eventIndex++;
                            }
                            break;
                        // While targetId is set, input is sent to the open screen as state 11 and
                        // the thread sleeps 100 ms each frame. Otherwise the current quest's
                        // progress is recounted (type 1 from stored counts offset by
                        // firstItemIndex, type 3 from the item list plus bonus), completion is
                        // checked and the return target is set to state 4.
                        case 12:
                            if (this.targetId != -1) {
                                this.statSlots[0]++;
                                ((TaskListPanel) this.activeScreens.elementAt(0)).handleInput(layer, 11, input);
                                this.host.sleepMs(100);
                                break;
                            }
                            if (this.heroCounters[this.menuIndex][0] == 1) {
                                if (this.heroCounters[this.menuIndex][1] == 1) {
                                    this.heroCounters[this.menuIndex][4] = countUnitsAt(this.heroCounters[this.menuIndex][2] + this.hero.firstItemIndex, false, false);
                                    checkQuestDone(this.menuIndex);
                                } else if (this.heroCounters[this.menuIndex][1] == 3) {
                                    this.heroCounters[this.menuIndex][4] = countUnitsAt(this.heroCounters[this.menuIndex][2], true, true);
                                    checkQuestDone(this.menuIndex);
                                } else {
                                    this.heroCounters[this.menuIndex][4] = 0;
                                }
                            }
                            this.host.exitTarget = 4;
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        // Same as result 12 but driven by nextStep, forwarding to the shop screen
                        // as state 21.
                        case 13:
                            if (this.nextStep != -1) {
                                this.statSlots[0]++;
                                BattleMenu.cursorIndex = 4;
                                ((ShopScreen) this.activeScreens.elementAt(0)).handleInput(layer, 21, input);
                                this.host.sleepMs(100);
                                break;
                            }
                            if (this.heroCounters[this.menuIndex][0] == 1) {
                                if (this.heroCounters[this.menuIndex][1] == 1) {
                                    this.heroCounters[this.menuIndex][4] = countUnitsAt(this.heroCounters[this.menuIndex][2] + this.hero.firstItemIndex, false, false);
                                    checkQuestDone(this.menuIndex);
                                } else if (this.heroCounters[this.menuIndex][1] == 3) {
                                    this.heroCounters[this.menuIndex][4] = countUnitsAt(this.heroCounters[this.menuIndex][2], true, true);
                                    checkQuestDone(this.menuIndex);
                                } else {
                                    this.heroCounters[this.menuIndex][4] = 0;
                                }
                            }
                            this.host.exitTarget = 4;
                            eventScriptRunner2.resultState = 0;
                            eventScriptRunner2.eventIndex++;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Key-sequence state: both success (1) and timeout (2) return to state 4 and clear
                // all host input.
                case 20:
                    updateMonsters();
                    if (handleTurnTimer(layer, input) > 0) {
                        switch (this.phaseIndex) {
                            default: {
                                bitField(0, 4, true);
                                this.host.resetInput();
                                this.host.clearTouch();
                                this.host.clearHitBoxes();
                                break;
                            }
                        }
                    }
                    break;
                case 21:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 12;
                        ShopScreen shopScreen = new ShopScreen(this);
                        this.activeScreens.addElement(shopScreen);
                    }
                    ((ShopScreen) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 22:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 13;
                        PetAttributeScreen petAttributeScreen = new PetAttributeScreen(this);
                        this.activeScreens.addElement(petAttributeScreen);
                    }
                    ((PetAttributeScreen) this.activeScreens.elementAt(0)).handleInput(layer, state, input);
                    break;
                case 23:
                    handleMenuAction(layer, input);
                    break;
                case 24:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 32;
                        BattleSelectMenu battleSelectMenu = new BattleSelectMenu(this);
                        this.activeScreens.addElement(battleSelectMenu);
                    }
                    ((BattleSelectMenu) this.activeScreens.elementAt(0)).handleSelection(layer, state, input);
                    break;
                case 25:
                    if (this.activeScreens.size() == 0) {
                        BattleMenu.cursorIndex = 29;
                        GachaScreen gachaScreen = new GachaScreen(this);
                        this.activeScreens.addElement(gachaScreen);
                    }
                    ((GachaScreen) this.activeScreens.elementAt(0)).handleSelection(layer, state, input);
                    break;
                default:
                    break;
            }
            // Bit 1 rebuilds the draw order from scratch, hero first, through insertSorted.
            if (this.redrawFlags != 0) {
                if ((this.redrawFlags & 2) != 0) {
                    this.sortedUnits.removeAllElements();
                    insertSorted(this.hero);
                    for (int i = 0; i < this.unitList.size(); i++) {
                        insertSorted((Unit) this.unitList.elementAt(i));
                    }
                }
                // Scroll the floating message lists upward and fade them out.
                int limit = GameView.viewHeight - 30 - 50;
                // Each message rises 2 pixels per frame while any remain, and its second field is
                // set from its height once it is under 60 pixels from the bottom. Example with a
                // 480-pixel view: the limit is 400, and at y 418 the field becomes 18 * 255 / 30 +
                // 140 = 293. At the limit the string and its int[] are removed together.
                for (int i = 0; i < this.hero.messageLog.size() / 2; i++) {
                    this.redrawFlags |= 1;
                    int[] tempCoord = (int[]) this.hero.messageLog.elementAt(i * 2 + 1);
                    if (tempCoord[0] > limit) {
                        tempCoord[0] -= 2;
                        if (tempCoord[0] < GameView.viewHeight - 60) {
                            tempCoord[1] = (tempCoord[0] - limit) * 255 / 30 + 140;
                        }
                    } else {
                        this.hero.messageLog.removeElementAt(i * 2);
                        this.hero.messageLog.removeElementAt(i * 2);
                        i--;
                    }
                }
                int topLimit = GameView.viewHeight - 30 - 50;
                for (int i = 0; i < this.topMessages.size() / 2; i++) {
                    this.redrawFlags |= 1;
                    int[] tempCoord = (int[]) this.topMessages.elementAt(i * 2 + 1);
                    if (tempCoord[0] > topLimit) {
                        tempCoord[0] -= 2;
                        if (tempCoord[0] < GameView.viewHeight - 60) {
                            tempCoord[1] = (tempCoord[0] - topLimit) * 255 / 30 + 140;
                        }
                    } else {
                        this.topMessages.removeElementAt(i * 2);
                        this.topMessages.removeElementAt(i * 2);
                        i--;
                    }
                }
                // Bottom messages travel 50 pixels further before removal than the hero and top
                // messages.
                int bottomLimit = GameView.viewHeight - 30 - 100;
                for (int i = 0; i < this.bottomMessages.size() / 2; i++) {
                    this.redrawFlags |= 1;
                    int[] tempCoord = (int[]) this.bottomMessages.elementAt(i * 2 + 1);
                    if (tempCoord[0] > bottomLimit) {
                        tempCoord[0] -= 2;
                        if (tempCoord[0] < GameView.viewHeight - 60) {
                            tempCoord[1] = (tempCoord[0] - bottomLimit) * 255 / 30 + 140;
                        }
                    } else {
                        this.bottomMessages.removeElementAt(i * 2);
                        this.bottomMessages.removeElementAt(i * 2);
                        i--;
                    }
                }
                // Only the first field of each float text pair grows by one per frame; they are
                // never removed here.
                for (int i = 0; i < this.floatTexts.size() / 2; i++) {
                    this.redrawFlags |= 1;
                    ((int[]) this.floatTexts.elementAt(i * 2 + 1))[0]++;
                }
            }
            handled = false;
        }
        return handled;
    }


    /**
     * Sum 1 + 2 + ... + n by a loop; n of zero or less gives 0. Example: n 4 gives 10.
     */
    int triangularSum(int n) {
        int sum = 0;
        if (n <= 0) {
            return 0;
        }
        for (int i = 0; i < n; i++) {
            sum += i + 1;
        }
        return sum;
    }


    // Returns 1 when the whole key sequence was entered, 2 on timeout, 0 while still running.
    int handleTurnTimer(int action, int input) {
        // A touch is turned into an action code by the hero, with x in the high 16 bits of input
        // and y in the low 16. Action codes 42, 49, 51, 55 and 57 map to keys 4, 0, 1, 2 and 3.
        int result = 1;
        if (input != 0) {
            action = this.hero.pickTouchAction(input >> 16, 0xffff & input);
        }
        if (action != 0) {
            int key = -1;
            switch (action) {
                case 42:
                    key = 4;
                    break;
                case 49:
                    key = 0;
                    break;
                case 51:
                    key = 1;
                    break;
                case 55:
                    key = 2;
                    break;
                case 57:
                    key = 3;
                    break;
                default:
                    break;
            }
            // A correct key moves to the next step and refills the timer to 60 frames; matching
            // the last step returns success before the timer is touched. A wrong key only clears
            // the input.
            if (key == this.stepCodes[this.stepIndex]) {
                if (this.stepIndex >= this.stepCount - 1) {
                    return result;
                }
                this.stepIndex++;
                this.phaseTimer = 60;
            }
            this.host.resetInput();
            this.host.clearTouch();
            this.host.clearHitBoxes();
        }
        // The timer drops by one each call, so 60 calls without a correct key end the sequence
        // with a timeout.
        this.phaseTimer--;
        if (this.phaseTimer <= 0) {
            this.phaseTimer = 0;
            result = 2;
        } else {
            this.redrawFlags |= 1;
            result = 0;
        }
        return result;
    }


    void paintTopMessages(CanvasPainter painter) {
        // Only the first queued message is drawn, in a panel at y 75 with its text centred
        // vertically in a 30-pixel band.
        if (!this.hero.messagesHidden && !this.pendingTop) {
            for (int i = 0; i < this.topMessages.size() / 2; i++) {
                if (i == 0) {
                    this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2, 75, 1, 3, null);
                }
                if (i > 0) {
                    return;
                }
                int[] var4 = (int[]) this.topMessages.elementAt((i * 2) + 1);
                if (var4[0] <= GameView.viewHeight - 30) {
                    GameView.drawButtonLabel(this.topMessages.elementAt(i * 2).toString(), GameView.viewWidth / 2, (((30 - GameView.font.getHeight()) / 2) + 75), painter, 16777215, 0, 17, true, GameView.font);
                }
            }
        }
    }


    protected boolean canContinue() {
        // Always true outside state 4; in state 4 only once the hero is defeated.
        return bitField(0, 0, false) != 4 || this.hero.defeated2;
    }


    /**
     * Column 2 of the given row of the host level table.
     */
    int lookupValue(int index) {
        GameView gameView = this.host;
        return gameView.accessSlot(gameView.levelData, index, 2, 0, null, false);
    }


    /**
     * Returns a value from min up to max minus one; an empty or reversed range returns 0, not min.
     * Example: (5, 8) gives 5, 6 or 7.
     */
    protected int randomRange(int min, int max) {
        int abs = Math.abs(this.rng.nextInt());
        return max - min > 0 ? (abs % (max - min)) + min : 0;
    }


    void paintBottomMessages(CanvasPainter painter) {
        // Same layout as paintTopMessages, gated by suppressBottom instead of pendingTop.
        if (!this.hero.messagesHidden && !this.suppressBottom) {
            for (int i = 0; i < this.bottomMessages.size() / 2; i++) {
                if (i == 0) {
                    this.host.drawSpriteAt(painter, GameView.glyphSprites, GameView.viewWidth / 2, 75, 1, 3, null);
                }
                if (i > 0) {
                    return;
                }
                int[] var4 = (int[]) this.bottomMessages.elementAt((i * 2) + 1);
                if (var4[0] <= GameView.viewHeight - 30) {
                    GameView.drawButtonLabel(this.bottomMessages.elementAt(i * 2).toString(), GameView.viewWidth / 2, (((30 - GameView.font.getHeight()) / 2) + 75), painter, 16777215, 0, 17, true, GameView.font);
                }
            }
        }
    }


    /**
     * Starts a new game: clears level rows and packed slots, sets state 16, recreates the
     * managers, hero and ally, sizes the hero's tables from the host data tables, applies
     * difficulty parameters, loads quest records, effects, skill levels and recipes, and zeroes
     * achievements and counters. Must run before enterLevel, since both read hero and the
     * managers. Always returns true.
     */
    boolean resetBattle() {
        for (int i = 0; i < this.waveTable.length; i++) {
            this.waveTable[i] = null;
        }
        for (int i2 = 0; i2 < this.statSlots.length; i2++) {
            this.statSlots[i2] = 0;
        }
        this.running = false;
        bitField(0, 16, true);
        // Managers are created before the hero because startScript on the new turnController
        // follows right after.
        initManagers();
        this.hero = new BattleScene(this);
        this.ally = new MenuPanel(this);
        this.turnController.startScript(0, false);
        int[] bagSize = {this.host.miscData.size() / 2 - 1, 5};
        this.hero.equipCounts = (short[][]) Array.newInstance(short.class, bagSize);
        int[] countSize = {this.host.mapData.size() / 2 - 1 + this.host.npcData.size() / 2 - 1, 5};
        this.hero.itemCounts = (short[][]) Array.newInstance(short.class, countSize);
        this.hero.firstItemIndex = (short) ((this.host.mapData.size() / 2) - 1);
        this.hero.skillCursor = (short) ((this.host.itemData.size() / 2) - 1);
        int[] statusSize = {this.host.effectData.size() / 2 - 1, 7};
        this.hero.recipeTable = (short[][]) Array.newInstance(short.class, statusSize);
        // Difficulty 0 sets the host parameters to 20 and 18, difficulty 2 to 10 and 9, difficulty
        // 1 to zero; other values leave them as they were.
        switch (this.difficulty) {
            case 0:
                this.host.difficultyParams[0] = 20;
                this.host.difficultyParams[1] = 18;
                this.host.difficultyParams[2] = 18;
                this.host.difficultyParams[3] = 18;
                this.host.difficultyParams[4] = 18;
                break;
            case 1:
                this.host.difficultyParams[0] = 0;
                this.host.difficultyParams[1] = 0;
                this.host.difficultyParams[2] = 0;
                this.host.difficultyParams[3] = 0;
                this.host.difficultyParams[4] = 0;
                break;
            case 2:
                this.host.difficultyParams[0] = 10;
                this.host.difficultyParams[1] = 9;
                this.host.difficultyParams[2] = 9;
                this.host.difficultyParams[3] = 9;
                this.host.difficultyParams[4] = 9;
                break;
            default:
                break;
        }
        this.hero.reset();
        this.ally.reset();
        BattleMenu.selection = 0;
        // A questData row whose column 0 equals the record index supplies quest type, target and
        // required count; every record starts idle with zero progress.
        for (int i3 = 0; i3 < this.heroCounters.length; i3++) {
            this.heroCounters[i3][0] = (byte) 0;
            for (int j = 0; j <= (this.host.questData.size() / 2) - 2; j++) {
                if (this.host.accessSlot(this.host.questData, j, 0, 0, null, false) == i3) {
                    this.heroCounters[i3][0] = (byte) 0;
                    this.heroCounters[i3][1] = (byte) this.host.accessSlot(this.host.questData, j, 1, 0, null, false);
                    this.heroCounters[i3][2] = (byte) this.host.accessSlot(this.host.questData, j, 2, 0, null, false);
                    this.heroCounters[i3][3] = (byte) this.host.accessSlot(this.host.questData, j, 3, 0, null, false);
                    this.heroCounters[i3][4] = (byte) 0;
                }
            }
        }
        // Effects 21 to 78 are loaded, then all effect counts are zeroed.
        for (int i4 = 0; i4 < 58; i4++) {
            this.host.loadEffect(i4 + 21);
        }
        for (int i5 = 0; i5 < this.host.effectCounts.length; i5++) {
            this.host.effectCounts[i5] = 0;
        }
        this.killCount = (short) 0;
        this.hitCount = (short) 0;
        this.missCount = (short) 0;
        for (int i6 = 0; i6 < this.achieveFlags.length; i6++) {
            this.achieveFlags[i6] = (byte) 0;
        }
        for (int i7 = 0; i7 < this.achieveArgs.length; i7++) {
            this.achieveArgs[i7] = (byte) 0;
        }
        for (int i8 = 0; i8 < this.achieveDone.length; i8++) {
            this.achieveDone[i8] = (byte) 0;
        }
        this.rewardPoints = (short) 0;
        for (int i9 = 0; i9 < this.hero.skillLevels.length; i9++) {
            this.hero.skillLevels[i9][5] = (byte) this.host.accessSlot(this.host.skillData, i9, 8, 0, null, false);
        }
        // Recipe rows take type, index and timer from effectData; type 1 copies four columns from
        // itemData, type 2 two from npcData and type 3 two from mapData, with unused slots zeroed.
        // Rows of type 0 keep only the type.
        for (int i10 = 0; i10 < this.hero.recipeTable.length; i10++) {
            byte type = (byte) this.host.accessSlot(this.host.effectData, i10, 0, 0, null, false);
            short index = (short) this.host.accessSlot(this.host.effectData, i10, 1, 0, null, false);
            byte timer = (byte) this.host.accessSlot(this.host.effectData, i10, 2, 0, null, false);
            this.hero.recipeTable[i10][0] = type;
            if (this.hero.recipeTable[i10][0] != (byte) 0) {
                this.hero.recipeTable[i10][1] = index;
                this.hero.recipeTable[i10][2] = timer;
                if (this.hero.recipeTable[i10][0] == (byte) 1) {
                    this.hero.recipeTable[i10][3] = (short) this.host.accessSlot(this.host.itemData, this.hero.recipeTable[i10][1], 1, 0, null, false);
                    this.hero.recipeTable[i10][4] = (short) this.host.accessSlot(this.host.itemData, this.hero.recipeTable[i10][1], 14, 0, null, false);
                    this.hero.recipeTable[i10][5] = (short) this.host.accessSlot(this.host.itemData, this.hero.recipeTable[i10][1], 22, 0, null, false);
                    this.hero.recipeTable[i10][6] = (short) this.host.accessSlot(this.host.itemData, this.hero.recipeTable[i10][1], 23, 0, null, false);
                } else if (this.hero.recipeTable[i10][0] == (byte) 2) {
                    this.hero.recipeTable[i10][3] = (short) this.host.accessSlot(this.host.npcData, this.hero.recipeTable[i10][1], 2, 0, null, false);
                    this.hero.recipeTable[i10][4] = (short) this.host.accessSlot(this.host.npcData, this.hero.recipeTable[i10][1], 6, 0, null, false);
                    this.hero.recipeTable[i10][5] = (short) 0;
                    this.hero.recipeTable[i10][6] = (short) 0;
                } else if (this.hero.recipeTable[i10][0] == (byte) 3) {
                    this.hero.recipeTable[i10][3] = (short) this.host.accessSlot(this.host.mapData, this.hero.recipeTable[i10][1], 1, 0, null, false);
                    this.hero.recipeTable[i10][4] = (short) this.host.accessSlot(this.host.mapData, this.hero.recipeTable[i10][1], 14, 0, null, false);
                    this.hero.recipeTable[i10][5] = (short) 0;
                    this.hero.recipeTable[i10][6] = (short) 0;
                }
            }
        }
        this.hero.dropRate = (byte) 10;
        this.hero.repeatRate = (byte) 3;
        this.slotIndex = 0;
        this.hero.autoBattle = false;
        this.host.hasFlagC = false;
        this.host.hasBackFlag = false;
        for (int i11 = 0; i11 < this.itemCounts.length; i11++) {
            this.itemCounts[i11] = (byte) 0;
        }
        this.hero.messagesHidden = true;
        this.rewardPending = false;
        this.host.loadMapFlags(true);
        return true;
    }

    /**
     * Maps a code to another value: 6 gives 26, 7 and 8 give 28, 10 gives 29, 15 gives 36, 16
     * gives 35, 18 gives 37, 20 gives 38 and any other code 0.
     */
    int mapSkillCode(int code) {
        int value = 28;
        switch (code) {
            case 6:
                value = 26;
                break;
            case 7:
            case 8:
                break;
            case 10:
                value = 29;
                break;
            case 15:
                value = 36;
                break;
            case 16:
                value = 35;
                break;
            case 18:
                value = 37;
                break;
            case 20:
                value = 38;
                break;
            default:
                value = 0;
                break;
        }

        return value;
    }

    /**
     * Replaces the script runner, battle controller and PvP controller with fresh objects and
     * zeroes the speed, attack and move counters.
     */
    void initManagers() {
        this.turnController = new EventScriptRunner(this);
        this.effectManager = new BattleController(this);
        this.mapRoute = new PvpController(this);
        this.speedLevel = (byte) 0;
        this.attackCount = (byte) 0;
        this.moveCount = (byte) 0;
    }


    /**
     * Handles input on the chat panel. A touch re-registers three buttons from chatBounds (input
     * field 48, send 53, close -7) and hit-tests them with x in the high 16 bits of input and y in
     * the low 16. Close returns to state 4 and clears the text; the field opens text entry on the
     * UI thread.
     */
    public void handleMenuAction(int action, int input) {
        host.clearHitBoxes();
        if (input != 0) {
            host.clearTouch();
            host.setButton(0, chatBounds[4], chatBounds[5], chatBounds[6] - chatBounds[4], chatBounds[7] - chatBounds[5], 48);
            host.setButton(1, chatBounds[8] - 50, chatBounds[9] - 20, 100, 40, 53);
            host.setButton(2, chatBounds[10], chatBounds[11], 70, 70, -7);
            action = host.hitTest(input >> 16, input & 65535);
        }
        if (action != 0) {
            switch (action) {
                case -7:
                    bitField(0, 4, true);
                    this.chatInput = "";
                    return;
                case 48:
                    GameActivity.getInstance().showToastOnUi(3, "输入聊天内容", 4);
                    return;
                case 53:
                    // Sending ignores empty text. If chat is unavailable the panel closes to state
                    // 4 with a toast. A positive result from the broadcast call appends the
                    // message, wrapped to the list width, to chatLines and clears the input;
                    // otherwise a toast asks to retry.
                    if (!this.chatInput.equals("")) {
                        if (this.chatAvailable) {
                            if (GTWGame.Loudspeaker(this.chatInput) > 0) {
                                String[] chatMsg = new String[]{"$2" + PvpController.statusText + ":$" + this.chatInput};
                                String[] wrapped = host.wrapText(chatMsg[0], '|', chatBounds[2] - chatBounds[0], GameView.font);
                                this.chatLines = concatArrays(this.chatLines, wrapped);
                                this.chatInput = "";
                                return;
                            }
                            showToast("发送失败!请重试!");
                            return;
                        }
                        bitField(0, 4, true);
                        showToast("聊天服务器异常,请重试!");
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }


    void paintBackgroundUnits(CanvasPainter painter) {
        // Background units are drawn behind the hero unless overlayMode is 7, and not at all while
        // the map view fades or is in blackout.
        if (this.overlayMode != (byte) 7 && this.bgUnits != null && !this.mapView.fading && !this.mapView.blackout) {
            for (int i = 0; i < this.bgUnits.length; i++) {
                this.bgUnits[i].draw(painter, this.overlayMode);
            }
        }
    }


    /**
     * Maps a code to another value: 7 and 8 give 28, 15 gives 36 and any other code 0.
     */
    int mapIconCode(int code) {
        int value = 28;
        switch (code) {
            case 7:
            case 8:
                break;
            case 15:
                value = 36;
                break;
            default:
                value = 0;
                break;
        }

        return value;

    }


    /**
     * Closes the open menu screen and clears the menu cursor, popup, item flags and pending event
     * so the next frame starts from plain play.
     */
    void clearPending() {
        this.activeScreens.removeAllElements();
        BattleMenu.cursorIndex = -1;
        this.hero.menuState = 0;
        this.itemFlagB = false;
        this.hero.hasPopup = false;
        this.itemFlagA = false;
        this.hideUnits = false;
        this.skipFlag = false;
        this.pendingEvent = (byte) 0;
    }


    void paintForegroundUnits(CanvasPainter painter) {
        // Same units as paintBackgroundUnits, drawn only when overlayMode is 7, which places them
        // in front of the hero and messages.
        if (this.overlayMode == (byte) 7 && this.bgUnits != null && !this.mapView.fading && !this.mapView.blackout) {
            for (int i = 0; i < this.bgUnits.length; i++) {
                this.bgUnits[i].draw(painter, this.overlayMode);
            }
        }
    }


    /**
     * Empty here; paintWorld calls it between the world tiles and the units, so an override draws
     * in that layer.
     */
    protected void paintOverlay(CanvasPainter painter) {
    }


    /**
     * Asks for confirmation; when confirmed it clears map state, drops the renderer, layers,
     * dialog content and hero, and releases host resources. After it returns true hero is null, so
     * updateFrame and paintWorld must not run again until resetBattle.
     */
    boolean exitToMenu() {
        boolean result = false;
        if (MessageDialog.getInstance(this).show(this.host.calcPageOffset(6, -1), 0)) {
            this.host.tick();
            this.host.clearMapState(this);
            if (this.mapView != null) {
                this.mapView = null;
            }
            if (this.topLayer != null) {
                this.topLayer = null;
            }
            if (this.bottomLayer != null) {
                this.bottomLayer = null;
            }
            MessageDialog.getInstance(this).clearContent();
            this.hero = null;
            this.host.clearVector(this.host.extraSprites, 0);
            this.host.releaseResources();
            System.gc();
            result = true;
        }
        return result;
    }


    /**
     * speedState 0 leaves speedMultiplier unchanged, 1 sets normal speed and any other value
     * double.
     */
    protected void updateSpeed() {
        if (this.speedState != 0) {
            if (this.speedState == 1) {
                this.speedMultiplier = 1;
            } else {
                this.speedMultiplier = 2;
            }
        }
    }


    /**
     * Draws the chat panel, the input field with a placeholder or the clipped typed text, the
     * wrapped history inside the list rectangle with an 8-pixel margin, and the close glyph; every
     * position comes from chatBounds.
     */
    public void paintChat(CanvasPainter painter) {
        this.host.drawSpriteAt(painter, this.host.panelSprites, GameView.viewWidth >> 1, GameView.viewHeight >> 1, 27, -1, null);
        this.host.drawSprite(painter, chatBounds[0], chatBounds[1], chatBounds[2] - chatBounds[0], chatBounds[3] - chatBounds[1], 0, 100, 100, 1, 8, 2);
        if (this.chatInput.equals("")) {
            GameView.drawButtonLabel("\u70b9\u6b64\u8f93\u5165\u804a\u5929\u5185\u5bb9", chatBounds[4], (chatBounds[7] + chatBounds[5] >> 1) - (this.host.lineHeight >> 1), painter, 16777215, 0, 20, true, GameView.font);
        } else {
            painter.setClip(chatBounds[4], chatBounds[5], chatBounds[6] - chatBounds[4], chatBounds[7] - chatBounds[5]);
            GameView.drawButtonLabel(this.chatInput, chatBounds[4], (chatBounds[7] + chatBounds[5] >> 1) - (this.host.lineHeight >> 1), painter, 16777215, 0, 20, true, GameView.font);
        }
        if (this.chatLines != null) {
            this.host.drawScrollList(painter, chatBounds[0] + 8, chatBounds[1] + 25, chatBounds[2] - chatBounds[0] - 16, chatBounds[3] - chatBounds[1] - 50, this.chatLines, 0, null, true);
        }
        this.host.drawSpriteAt(painter, GameView.glyphSprites, chatBounds[10] + 72, chatBounds[11] + 52, 5, 5, null);
    }


    /**
     * Empty here; enterLevel calls it after units are built and before the renderer and pathfinder
     * are prepared.
     */
    protected void onStart() {
    }


    /**
     * Must run before the chat panel is used: it fills the static chatBounds from six anchor
     * points of panel sprite 27 centred on the view, each giving an x and a y.
     */
    public void initChatBounds() {
        chatBounds = new short[12];
        for (int i = 0; i < 6; i++) {
            short[] var5 = this.host.getTileCoords(null, this.host.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 27, i);
            chatBounds[i * 2] = var5[0];
            chatBounds[(i * 2) + 1] = var5[1];
        }
    }
}
