/*
 * Drives the online PvP flow over the GTWGame service. loadStage runs numbered steps that send
 * requests, and the replies arrive as packets at the PvpPacketListener held in listener. That
 * listener fills pvpList, pvpData or the item fields, then calls runAction to enter the ranking
 * map, start a battle or mark a slot. The static loading flag is set when a step starts and
 * cleared by a failing step, a reply packet or the onTick timeout. Static fields are shared by
 * every instance, while the route state used by loadStage lives in the instance stored as
 * gameState.mapRoute.
 */
package com.galvilin;

import android.util.Log;

import com.teldavan.gtwgamesdk.GTWGame;
import com.teldavan.part.PKList;
import com.teldavan.part.PacketListen;
import com.teldavan.part.PlayerInfo;
import com.teldavan.protocol.GameServer;
import com.obvator.sanguo.GameActivity;

import java.lang.reflect.Array;

public class PvpController {
    /**
     * Index and ids of the first item from the last ItemInfoList packet; step 3 of loadStage
     * spends itemIndex, and packet type 28 uses itemId2.
     */
    static int itemId1 = 0;
    static int itemId2 = 0;
    static int itemIndex = -1;
    public static boolean loading = false;
    /**
     * Rows of rank, nickname, property 0, id and property 1, including the local player and sorted
     * by rank; fillPvpList rebuilds it on each PvP list.
     */
    public static String[][] pvpList = null;
    public static int rank = 16;
    public static String nickName = "";
    public static String lastMessage = "";
    /**
     * Set when the server confirms a nickname change with result 13, which also clears
     * nickNamePending.
     */
    public static boolean nickNameChanged = false;
    public static boolean nickNamePending = false;
    public static int yellowDiamond = 0;
    /**
     * Selects the gold cost in step 2 of loadStage (0 costs 100, 1 costs 150) and whether
     * runAction 2 marks a slot.
     */
    public static int mode = 0;
    public static String statusText = "";
    public static String hintText = "";
    protected GameState game;
    protected GameView gameHub;
    public byte[] flags;
    int lastSeq = -1;
    int lastId = -1;
    int lastCode = -1;
    /**
     * Counts onTick calls toward the connection timeout.
     */
    int waitTicks = 0;
    int lastTick = -1;
    public int stillTimers = 0;
    public short stage = 0;
    final byte limit = 50;
    public byte phase = 0;
    public byte tier = 0;
    public byte slot = 0;
    public final byte maxSlots = 3;
    public byte[] dataBlock = null;
    public short[] values = new short[6];
    public boolean enabled = false;
    public short[][][] grid3 = null;
    public String[][] textTable = null;
    public short[][] grid2 = null;
    public String[] names = null;
    public short[][] matrix = null;
    /**
     * Adds one to stillTimers on the next PvP list; cleared by a day change or by a successful
     * loadUserPvp.
     */
    public static boolean bonusPending = false;
    boolean hasItem = false;
    boolean canBuy = false;
    /**
     * Opponent properties from the last PlayerInfo packet; enterBattle reads index 1.
     */
    public int[] pvpData = null;
    public String sessionKey = null;
    /**
     * Stays -1 unless assigned, and while it is -1 loadUserPvp and loadProperty fail without
     * sending a request.
     */
    public int pvpId = -1;
    /**
     * Each instance owns a listener bound to itself; loadStage installs the one belonging to
     * gameState.mapRoute as GTWGame.listen.
     */
    public PacketListen listener = new PvpPacketListener(this);

    public PvpController(GameState game) {
        this.game = game;
        this.gameHub = game.host;
    }

    /**
     * Each call bumps hero stat slot 0, clears hit boxes and touch input, then counts toward the
     * timeout. waitTicks climbs to 501, so the 502nd call clears loading, resets the counter and
     * shows a timeout toast. The counter runs whether or not a request is pending, and only this
     * timeout resets it.
     */
    public void onTick(int tick, int arg) {
        this.gameHub.hero.statSlots[0] = this.gameHub.hero.statSlots[0] + 1;
        this.gameHub.clearHitBoxes();
        this.gameHub.clearTouch();
        if (this.waitTicks > 500) {
            loading = false;
            this.waitTicks = 0;
            GameView.showToast("连接超时,请稍后再试!");
            return;
        }
        this.waitTicks++;
    }

    /**
     * Handles the server time. A lastActionTime of -1 marks the first run, which stores now in
     * both time fields and opens the shop.
     */
    public void checkDailyReset(long now) {
        boolean changed = true;
        long prevTime = this.gameHub.hero.lastActionTime;
        if (prevTime == -1) {
            this.gameHub.hero.lastActionTime = now;
            this.gameHub.hero.lastSaveTime = now;
        } else {
            // 86400000 ms is one day. The result is kept as a long, so large differences such as
            // 130 days still pass the >= 1 checks.
            long daysElapsed = GameState.elapsedUnits(this.gameHub.hero.lastActionTime, now, true, 86400000L, true);
            // Computed by the same call as daysElapsed, so both conditions below agree. When at
            // least one day has passed, the counters reset, the daily bonus is armed and the shop
            // opens; otherwise changed becomes false and nothing happens.
            long minDiff = GameState.elapsedUnits(this.gameHub.hero.lastActionTime, now, true, 86400000L, true);
            boolean reset;
            // A new day has started: clear the daily counters
            if (daysElapsed != 0 && daysElapsed >= 1) {
                for (int i = 0; i < this.gameHub.hero.gaugeBuf.length; i++) {
                    this.gameHub.hero.gaugeBuf[i] = 0;
                }
                this.gameHub.hero.lastActionTime = now;
                bonusPending = false;
                reset = true;
            } else {
                reset = false;
            }
            if (minDiff != 0 && daysElapsed >= 1) {
                // Arms the daily bonus from its first entry.
                this.game.dailyBonusReady = true;
                this.game.dailyBonusIndex = 0;
                this.game.dailyBonusCount = 0;
            } else {
                changed = reset;
            }
        }
        if (changed) {
            this.gameHub.openShop();
        }
    }

    /**
     * Called by the listener after a reply: 0 after the PvP list, 1 after opponent data, 2 after a
     * gold packet.
     */
    public void runAction(GameState state, int action) {
        switch (action) {
            case 0:
                this.gameHub.enterMap(false);
                this.phase = (byte) 0;
                this.stage = (short) 0;
                state.bitField(0, 14, true);
                return;
            case 1:
                enterBattle();
                return;
            case 2:
                switch (mode) {
                    case 1:
                        // Reads the static mode, so slot marking happens only while mode is 1;
                        // flags must be allocated and slot must lie within it by then.
                        this.flags[this.slot] = 1;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * The server players fill rows 0 to count - 1 and the local player the final row. The debug
     * logging runs only once GameActivity.initDone is set.
     */
    public void fillPvpList(PKList list) {
        int count = list.GetPlayerCount();
        rank = list.GetRank();
        // Array.newInstance with two lengths builds a full (count + 1) by 5 String matrix, so
        // every row exists before it is filled.
        pvpList = (String[][]) Array.newInstance(String.class, count + 1, 5);
        for (int i = 0; i < count; i++) {
            PlayerInfo player = list.GetPlayers()[i];
            pvpList[i][0] = "" + list.GetPlayersRank()[i];
            pvpList[i][1] = player.GetNickName();
            pvpList[i][2] = "" + player.GetProperty()[0];
            pvpList[i][3] = "" + player.GetId();
            pvpList[i][4] = "" + player.GetProperty()[1];
            if (GameActivity.initDone) {
                Log.e("Thor5_tencent", "list.GetPlayersRank()[" + i + "] = " + pvpList[i][0]);
            }
            if (GameActivity.initDone) {
                Log.e("Thor5_tencent", "info.GetNickName()[" + i + "] = " + pvpList[i][1]);
            }
            if (GameActivity.initDone) {
                Log.e("Thor5_tencent", "info.GetProperty()[" + i + "] = " + pvpList[i][2]);
            }
            if (GameActivity.initDone) {
                Log.e("Thor5_tencent", "info.GetId()[" + i + "] = " + pvpList[i][3]);
            }
            if (GameActivity.initDone) {
                Log.e("Thor5_tencent", "info.GetProperty()[" + i + "] = " + pvpList[i][4]);
            }
        }
        // The local player occupies the last row
        pvpList[count][0] = "" + list.GetRank();
        // The local row takes its nickname and id from the activity, not from the packet.
        pvpList[count][1] = "" + GameActivity.getInstance().nickName;
        pvpList[count][2] = "" + ((int) this.gameHub.hero.hero.stats[25]);
        String[] strArr = pvpList[count];
        GameActivity.getInstance();
        strArr[3] = "" + GameActivity.userId;
        pvpList[count][4] = "" + this.gameHub.hero.difficulty;
        // Sort rows by rank, ascending
        for (int i2 = 0; i2 < pvpList.length; i2++) {
            for (int j = i2 + 1; j < pvpList.length; j++) {
                if (Integer.parseInt(pvpList[j][0]) < Integer.parseInt(pvpList[i2][0])) {
                    String[] temp = pvpList[j];
                    pvpList[j] = pvpList[i2];
                    pvpList[i2] = temp;
                }
            }
        }
    }

    /**
     * Only a positive SDK return counts as success; the rows themselves are filled when a PKList
     * packet reaches the listener.
     */
    public boolean downloadPvpList() {
        return GTWGame.DownloadPvpList() > 0;
    }

    /**
     * While connected, each call runs one step: 0 prepares the route instance and chains four
     * requests, 1 loads the opponent, 2 spends gold by mode, 3 takes the remembered bag item and 4
     * downloads properties. Only a failure in step 0 or 3 returns false. Other failures, unknown
     * steps, the login branch and caught exceptions all return true, so callers learn of them only
     * through loading and the toast. On success loading stays true until a reply packet or the
     * timeout clears it.
     */
    public boolean loadStage(GameState gameState, boolean arg, int stepIndex) {
        try {
            loading = true;
            if (GameActivity.getInstance().connected) {
                switch (stepIndex) {
                    case 0:
                        // The route instance is created once and reused, and its listener is
                        // installed before any request is sent.
                        if (gameState.mapRoute == null) {
                            gameState.mapRoute = new PvpController(gameState);
                        }
                        if (GTWGame.listen != gameState.mapRoute.listener) {
                            GTWGame.listen = gameState.mapRoute.listener;
                        }
                        // Requests run in this order and stop at the first failure, so the later
                        // ones are not sent.
                        if (!gameState.mapRoute.uploadProperties()) {
                            loading = false;
                            GameView.showToast("上传用户属性失败！");
                            return false;
                        } else if (!gameState.mapRoute.loadServerTime()) {
                            loading = false;
                            GameView.showToast("加载服务器时间失败！");
                            return false;
                        } else if (!gameState.mapRoute.loadOnlineBag()) {
                            loading = false;
                            GameView.showToast("加载背包失败！");
                            return false;
                        } else if (!gameState.mapRoute.downloadPvpList()) {
                            loading = false;
                            GameView.showToast("加载PVP失败！");
                            return false;
                        }
                        break;
                    case 1:
                        if (!gameState.mapRoute.loadUserPvp()) {
                            loading = false;
                            GameView.showToast("加载失败！");
                            break;
                        }
                        break;
                    case 2:
                        switch (mode) {
                            case 0:
                                // Modes other than 0 and 1 spend nothing and report nothing.
                                if (GTWGame.UseGold(100, 0) <= 0) {
                                    loading = false;
                                    GameView.showToast("加载失败！");
                                    break;
                                }
                                break;
                            case 1:
                                if (GTWGame.UseGold(150, 0) <= 0) {
                                    loading = false;
                                    GameView.showToast("加载失败！");
                                    break;
                                }
                                break;
                        }
                        break;
                    case 3:
                        // Uses itemIndex from the last bag packet, which is -1 until a packet with
                        // an item has arrived.
                        if (GTWGame.GetOnlineBagItem(itemIndex, 1) <= 0) {
                            loading = false;
                            GameView.showToast("加载失败！");
                            return false;
                        }
                        break;
                    case 4:
                        if (!gameState.mapRoute.loadProperty()) {
                            loading = false;
                            GameView.showToast("加载失败！");
                            break;
                        }
                        break;
                }
            } else {
                // Without a connection the call logs in instead of running a step. When
                // GameActivity.running is false the second server is used, otherwise the first, so
                // the list needs two entries in the first case; an out-of-range index ends in the
                // catch below. A reply of "0" means success.
                GameServer[] servers = GTWGame.GetServerList();
                GTWGame.listen = GameActivity.getInstance().packetListener;
                String ret = !GameActivity.running ? GTWGame.FastRegister(servers[1].getServerId()) : GTWGame.FastRegister(servers[0].getServerId());
                if (ret.equals("0")) {
                    GameActivity.getInstance().connected = true;
                    GameView.showToast("登录成功!");
                } else {
                    GameActivity.getInstance().connected = false;
                    GameView.showToast("登陆失败!");
                }
                loading = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            loading = false;
            GameView.showToast("网络异常!请检查网络!");
        }
        return true;
    }

    /**
     * Only checks that the request was accepted; SystemTime packets are handled by the listener,
     * which passes the time to checkDailyReset.
     */
    public boolean loadServerTime() {
        return GTWGame.GetSystemTime() > 0;
    }

    /**
     * A positive SDK return counts as success; ItemInfoList packets are read by the listener into
     * the item fields.
     */
    public boolean loadOnlineBag() {
        return GTWGame.DownloadOnlineBag(0, 5) > 0;
    }

    /**
     * Short-circuits on a pvpId of -1, so no request is sent. A successful request clears
     * bonusPending, so the next PvP list adds no extra still timer.
     */
    public boolean loadUserPvp() {
        if (this.pvpId != -1 && GTWGame.GetUserPvpProperty(this.pvpId, 0) > 0) {
            bonusPending = false;
            return true;
        }
        return false;
    }

    /**
     * Needs pvpData from a PlayerInfo packet with at least two entries. The spawned unit id is
     * pvpData[1] + 2, so a value of 3 spawns unit 5. The arena is restored from the four values of
     * exitPoints[1] before the opponent is placed.
     */
    public void enterBattle() {
        this.gameHub.hero.hero.defeated2 = true;
        this.game.turnController.restoreArea(this.game.hero.exitPoints[1][0], this.game.hero.exitPoints[1][1], this.game.hero.exitPoints[1][2], this.game.hero.exitPoints[1][3]);
        int monsterId = this.game.mapRoute.pvpData[1] + 2;
        this.game.hero.setAction(this.game.hero.state[9], this.game.hero.state[11], 0, false);
        this.game.effectManager.spawnUnit(monsterId, 2, 2, 25, 14, 211, true, true, "", 0, 0);
        // The countdown frames of updateFrame never reach the frame that clears the load flag
        // restoreArea set, so it is cleared here and the arena shows under the countdown.
        this.game.loadFlag = false;
        this.game.hero.countdown = 100;
    }

    /**
     * Same rule as loadUserPvp: no request while pvpId is -1, and only a positive SDK return
     * counts.
     */
    public boolean loadProperty() {
        int result;
        if (this.pvpId != -1 && GTWGame.DownloadProperty(this.pvpId) > 0) {
            result = 1;
        } else {
            result = 0;
        }
        return result > 0;
    }

    // Slash-separated property string; the trailing '%' terminator is stripped
    public String buildPropertyString() {
        String result = "";
        // The result is always the fixed text 1/3/0/50/1/3/10/4/0/ with its trailing slash kept,
        // since only the last character is cut. The string is never empty, so the fallback return
        // is not reached.
        String result2 = result + "1/" + ((byte) 3) + "/" + 0 + "/" + 50 + "/" + 1 + "/" + ((byte) 3) + "/" + 10 + "/" + 4 + "/" + 0 + "/%";
        if (!result2.equals("")) {
            return result2.substring(0, result2.length() - 1);
        }
        return "";
    }

    /**
     * Sends ten ints in a fixed order: hero stat 25, difficulty, hp[1], unit stats 9, 10, 3 and 2,
     * then options 0 to 2. The property string goes as bytes in the platform default charset.
     * fillPvpList puts stat 25 and difficulty for the local row in the columns that hold
     * properties 0 and 1 of other players.
     */
    public boolean uploadProperties() {
        return GTWGame.UploadProperty(new int[]{this.gameHub.hero.hero.stats[25], this.gameHub.hero.difficulty, this.gameHub.hero.hero.hp[1], this.game.unitStat(9, this.game.hero), this.game.unitStat(10, this.game.hero), this.game.unitStat(3, this.game.hero), this.game.unitStat(2, this.game.hero), this.gameHub.options[0], this.gameHub.options[1], this.gameHub.options[2]}, buildPropertyString().getBytes()) > 0;
    }
}
