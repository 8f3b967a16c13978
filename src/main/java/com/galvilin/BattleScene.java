/*
 * Player character in battle, built on Unit. It owns the inventory tables, skill slots, cooldowns,
 * experience, rank progress, gold and the battle message log. Input runs through pickTouchAction,
 * pickAction and checkMoveAction, which turn taps and the joystick angle into action codes. update
 * switches on that code to turn or walk the hero, cast a slotted skill, or open menus, shop,
 * login, chat and map screens. grantReward fills the tables and adds log lines with addMessage,
 * and paintScene draws the HUD from the same fields. die, onDefeat, finishBattle and returnToMap
 * handle death, revive and leaving the battle.
 */
package com.galvilin;

import android.graphics.Point;

import com.login.task.LoginTask;
import com.teldavan.gtwgamesdk.GTWGame;
import com.teldavan.protocol.GameServer;
import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.GameThread;
import game.ui.graphics.CanvasPainter;

import java.util.Vector;

/**
 * 玩家角色
 */

public class BattleScene extends Unit {
    /**
     * Twelve x/y corners that paintScene outlines as 54x54 red squares, only when gc.debugDraw is
     * set.
     */
    public static int[][] cell = new int[12][2];

    protected SaveSlotMenu menuPanel;
    /**
     * Six skill slots, each an index into skillLevels, or -1 when empty. Slots 0 to 3 fire on
     * action codes 49, 51, 55 and 57, and slot 4 on 42. This class only creates the array in
     * reset(), yet update and paintScene index it on every frame.
     */
    protected byte[] skillSlots;
    /**
     * Read during the walk animation: when set, the walk sub-step state[12] moves forward once and
     * the flag is cleared.
     */
    protected boolean turnAdvanced;
    /**
     * Stackable item rows indexed by item id, with firstItemIndex added for gem-table ids. Column
     * 0 is the id, 1 the kind (1 for type-6 rewards, 2 for type-5), 2 the count capped at 99, and
     * 3 and 4 are values copied from the data tables. paintScene sums column 2 of rows 0-3 and
     * rows 4-7 for the two potion counters.
     */
    protected short[][] itemCounts;
    /**
     * Equipment rows laid out like itemCounts, with kind 3 in column 1 and values from miscData.
     */
    protected short[][] equipCounts;
    protected short[][] gemSlots;
    protected short gemSlotCount;
    protected short[][] buffTable;
    protected short buffCount;
    protected short[][] skillTable;
    protected short skillCount;
    protected short firstItemIndex;
    protected short skillCursor;
    protected short[][] recipeTable;
    protected String title;
    protected byte saveSlot;
    /**
     * Gem filter for refreshRewards: its tens digit must match a gem's code, and a units digit of
     * 0 accepts every gem of that tens group.
     */
    protected short lastSkillKind;
    protected byte rankGrade;
    Unit companion;
    /**
     * Per-slot cooldown counters. A successful cast sets the slot to (charge time minus level
     * bonus) * 1000 / 40; update only refills the skill's charge once the counter reads 0, and
     * paintScene turns it into the dark cooldown arc.
     */
    protected int[] cooldowns = new int[6];
    /**
     * True while a PVP challenge is running. die() then takes the PVP-loss branch and clears it,
     * paintScene hides the shop, potion and return-to-map controls, and pickTouchAction returns
     * raw button ids instead of menu codes.
     */
    protected boolean defeated2 = false;
    protected boolean inputLocked = false;
    protected short menuIndex = 0;
    protected short menuOffset = 0;
    protected final byte maxSkills = 46;
    /**
     * With defTarget still -1, a value other than -1 makes update read the joystick through
     * pickAction; while it is -1, the skill cases clear the touch after casting.
     */
    public byte attTarget = -1;//攻击
    /**
     * A value other than -1 makes checkMoveAction report the move code 53 while the screen is
     * touched.
     */
    public byte defTarget = -1;//防御
    /**
     * One-shot action code that update uses in place of the joystick result and then resets to -1.
     */
    public byte posSkill = -1;//移动中释放
    public byte selectRow = 0;
    public byte selectCol = 0;
    public byte selectPage = 0;
    public byte selectMode = 0;
    /**
     * Non-stackable items, one short[13] record per grantReward call of a type outside 4 to 8,
     * removed again by a negative grant.
     */
    protected Vector itemList = new Vector<>();
    protected Vector equipList = new Vector<>();
    /**
     * Matches the 13-entry records grantReward appends to itemList and the row width of
     * equippedItems.
     */
    protected final byte itemFieldCount = 13;
    protected short[][] equippedItems = new short[8][13];
    protected short pageSize = 8;
    protected short pageCapacity = 35;
    protected short stageIndex = 0;
    /**
     * Experience pair: [0] is the progress and [1] the amount needed for the next level;
     * addExperience rolls [0] over into levels.
     */
    protected int[] expCurrent = {0, 100};
    /**
     * Rank progress pair used by addTrainingExp: [0] is the progress and [1] the threshold,
     * starting at 50 and raised by rankLevel * 100 on each rank.
     */
    protected int[] goldCurrent = {0, 50};
    protected Vector messageLog = new Vector<>();
    /**
     * Gold for the map-return fee, the defeat penalty and type-4 rewards; grantReward caps it at
     * 99999999.
     */
    protected int gold = 1000;
    protected int soulPoints = 0;
    /**
     * Raised on the hero by each level gained in addExperience; while it is above zero paintScene
     * blinks the skill-hint icon.
     */
    protected short stepCount = 0;
    protected short[] questMarks = new short[5];
    protected int[] statBonus = new int[6];
    /**
     * Frames left before game.moveLocked is released; update counts it down once per call.
     */
    protected byte moveFrames = 0;
    protected short energyMax = 600;
    protected byte energyRegen = 50;
    protected byte selectedGate = -1;
    protected byte gatePage = 0;
    protected byte activeGate = 0;
    protected short waveIndex = 0;
    protected short[] buttonXs = new short[4];
    protected short[] buttonYs = new short[4];
    protected short buttonCount = 0;
    protected short[] buttonStates = new short[4];
    protected boolean buttonsReady = false;
    protected boolean animating = false;
    /**
     * When above zero paintScene draws it beside an "@" glyph, shifting it 35 px further left for
     * each extra digit.
     */
    protected short rewardCountdown = 0;
    protected byte rewardStage = 0;
    /**
     * Value 10 makes the flight action report that the flight story is not open. Value 0, with
     * stateBuffer[6] also 0, lets flight run without the purchase check.
     */
    protected short flightStage = 10;
    protected short flightLevel = 3;
    protected boolean powerUpActive = false;
    protected short powerUpTime = 0;
    protected boolean guardActive = false;
    protected short guardTime = 0;
    protected boolean hasteActive = false;
    protected short hasteTime = 0;
    protected boolean regenActive = false;
    protected short regenTime = 0;
    protected boolean poisonActive = false;
    protected short poisonTime = 0;
    protected boolean stunActive = false;
    protected short stunTime = 0;
    protected boolean silenceActive = false;
    protected short silenceTime = 0;
    protected boolean rageActive = false;
    protected short rageTime = 0;
    protected byte tutorialStep = 0;
    protected boolean tutorialDone = false;
    protected final short maxItemStack = 99;
    protected final short maxRank = 10;
    protected short equipOffset = 0;
    protected short countdown = 0;
    protected short hpPotionCount = 50;
    protected short hitFlash = 0;
    protected short gemIdBase = 0;
    /** Sprite kind of the pet (ally): nothing sets it, and the pet page draws the pet's frames. */
    protected short shopPage = 1;
    protected short baseLuck = 0;
    protected byte pushDirection = -1;
    protected byte factionId = 0;
    protected byte rankLevel = 0;
    /**
     * Skills per difficulty: reset puts skills 6*difficulty and 6*difficulty+1 into the first two
     * slots.
     */
    protected final byte partySize = 6;
    protected boolean allyActive = false;
    protected boolean inBattle = false;
    /**
     * paintScene skips the message log while true; addMessage clears it again.
     */
    protected boolean messagesHidden = false;
    protected boolean autoBattle = false;
    protected boolean showHelp = false;
    protected boolean cutsceneDone = false;
    protected boolean forcedMove = false;
    protected boolean autoControl = false;
    protected boolean menuOpen = false;
    protected byte repeatRate = 3;
    protected byte dropRate = 10;
    protected int menuState = 0;
    /**
     * Respawn rows whose four columns are passed in order to restoreArea; markGate matches column
     * 0 and writes 1 into column 3. Row 0 is where defeat, PVP loss and paid map return send the
     * hero.
     */
    protected short[][] exitPoints = new short[][]{{22, 17, 15, 1}, {167, 17, 14, 1}};
    protected byte gateState = 0;
    protected boolean gateOpened = false;
    protected boolean gateLocked = false;
    private final boolean testMol = false;
    /**
     * Direction chosen in the last update, or -1. canUseSkill(int, byte) moves its probe point to
     * (0,0) when this is -1.
     */
    private int lastAction = -1;
    /**
     * While true, paintScene plays the extraSprites animation over a blacked-out map, and update
     * ignores the pause and shop buttons.
     */
    public boolean autoMoving = false;
    int moveStep = 0;
    /**
     * Tile position of the target cursor, recomputed by paintScene whenever fixedMode is off.
     */
    short[] touchPoint = new short[2];
    /**
     * Largest joystick drag, in pixels, that pickAction(true) accepts before it cancels the touch:
     * 200 on views wider than 600, 120 otherwise.
     */
    final short hitRadius = (short) (GameView.viewWidth > 600 ? 200 : 120);
    //显示坐标
    private GameView gc;
    protected short mapId;

    /**
     * Takes the host view from the game state before allocate(true), then loads sprite set 17 into
     * gc.extraSprites, which paintScene plays while autoMoving is set.
     */
    public BattleScene(GameState mainThread) {
        super(mainThread);
        gc = mainThread.host;
        mapId = 32000;
        allocate(true);
        gc.loadSprites(17, gc.extraSprites, false);
    }

    /**
     * Turns a radian angle into a whole-degree code from 0 to 360 with the sign reversed. Negative
     * degrees become positive, and other values d become 360 - d. Examples: -45° gives 45, 45°
     * gives 315, 0 gives 360, and pi gives 180. directionToAction accepts 360 in its first sector,
     * so the top end is covered.
     */
    public short angleToDegreeCode(float f) {
        short val = (short) (int) Math.round(f / 3.141592653589793 * 180.0);
        if (val < 0) {
            val = (short) (-val);
        } else {
            val = (short) (180 - val + 180);
        }
        return val;
    }

    /**
     * Runs when the hero dies. It clears effect and highlight state, then picks one outcome: a PVP
     * loss with a consolation reward, a free revive on levels 1 to 5, a revive that spends one of
     * gc.reviveCount after the player confirms (declining leads to onDefeat), or, with no revives
     * left, the payment prompt. The payment branch revives nothing itself.
     */
    @Override
    void die() {
        game.battleOver = true;
        gc.skipFlag = false;
        game.effectTimer = 0;
        game.effectType = 0;
        game.effectPhase = 0;
        game.effectData = null;
        // These three flags light the three skill buttons in paintScene; clearing them drops any
        // pressed look left over from the fight.
        gc.flagS = false;
        gc.flagT = false;
        gc.flagU = false;
        charging = false;
        retreating = false;
        game.mapView.blackout = false;
        //pvp挑战失败
        if (defeated2) {
            //对手等级为0时按1计算
            int exp1 = (game.mapRoute.pvpData[0] > 0 ? game.mapRoute.pvpData[0] : 1) * 20;
            MessageDialog.getInstance(game).show("挑战失败,获得人物经验和金钱" + exp1 + ",确认返回大地图!", null, 2);
            // true skips the 200-tick hero cooldown that the other revive paths set.
            finishBattle(true);
            //获得金钱和经验,上传pvp
            game.hero.gold += exp1;
            if (game.hero.gold > 99999999) {
                game.hero.gold = 99999999;
            }
            // Achievements 5 to 9 follow gold changes, as in grantReward type 4; 10 to 15 are
            // checked after the experience below.
            game.checkAchievement(5, true);
            game.checkAchievement(6, true);
            game.checkAchievement(7, true);
            game.checkAchievement(8, true);
            game.checkAchievement(9, true);
            // second is false, so a player with payedForLevel gets double this experience.
            game.hero.addExperience(exp1, false);
            game.checkAchievement(10, true);
            game.checkAchievement(11, true);
            game.checkAchievement(12, true);
            game.checkAchievement(13, true);
            game.checkAchievement(14, true);
            game.checkAchievement(15, true);

            game.challengeWon = false;
            defeated2 = false;
            // An upload failure is only printed, so the local reward and the teleport below still
            // happen.
            try {
                GTWGame.UploadPvpResult(game.mapRoute.pvpId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //如果在名城则传到大地图相应地点
            if (game.bitField(2, 0, false) != 0) {
                game.turnController.restoreArea((int) exitPoints[0][0], (int) exitPoints[0][1], exitPoints[0][2], exitPoints[0][3]);
            }
        } else if (game.levelId == 1 || game.levelId == 2 || game.levelId == 3 || game.levelId == 4 || game.levelId == 5) {
            MessageDialog.getInstance(game).show("不当心挂了？现在试玩大优惠，免费送你原地复活。", null, 2);
            finishBattle(false);
        } else {
            if (gc.reviveCount > 0) {//弹出提示
                // Yes uses one revive and restores the hero in place; no falls through to onDefeat
                // with its penalties and teleport.
                boolean flag = MessageDialog.getInstance(game).show("您还有" + (int) gc.reviveCount + "次原地复活的机会，是否使用？", 0);
                if (flag) {
                    gc.reviveCount--;
                    finishBattle(false);
                } else {
                    onDefeat();
                }
            } else {
                game.startPayment(1, "", 1, -1, false);
            }
        }
    }

    /**
     * Adds experience and levels up as long as the total covers the need. With second false the
     * amount doubles for paid players. Each level-up subtracts the need and raises it by level² +
     * 100, using the level before loadLevel. Example: level 1, need 100, 250 points give level 2
     * with 150 of a new need of 201. At level 99 the progress is zeroed, which also ends the loop.
     */
    public void addExperience(int rate, boolean second) {
        if (!second) {
            if (GameActivity.payedForLevel) {
                expCurrent[0] += (rate*2);
            } else {
                expCurrent[0] += rate;
            }
        } else {
            expCurrent[0] += rate;
        }
        while (expCurrent[0] >= expCurrent[1]) {
            if (stats[25] < 99) {
                expCurrent[0] -= expCurrent[1];
                expCurrent[1] += stats[25] * stats[25] + 100;
                loadLevel(stats[25] + 1, 1, 1, true);
                // Refreshed after loadLevel because the new level can change the hero's tile
                // group.
                state[47] = (byte) game.host.tileGroups[game.levelStats[0][1]][1].length;
                game.hero.stepCount++;
                addMessage(game.localStrings[99] + stats[25] + game.localStrings[100]);
            } else {
                expCurrent[0] = 0;
            }
        }
    }

    /**
     * Main per-frame input step. touchX carries the action code, and a nonzero touchY marks a
     * touch, which first goes through checkMoveAction and the joystick. Both zero means no input:
     * the hero falls back to its idle action (12 in toggle mode, 0 otherwise). Action states 8 and
     * 5 ignore input. The switch either sets next, a facing direction 0 to 7, or does its own side
     * effect. A walk request advances the walk animation, and next turns the hero or starts
     * movement.
     */
    @Override
    void update(int touchX, boolean layer, int touchY) {
        // Cleared every frame so the move button only looks pressed while checkMoveAction keeps
        // setting it.
        gc.flagP = false;
        if (moveFrames > 0) {
            moveFrames--;
            if (moveFrames <= 0) {
                game.moveLocked = false;
            }
        }
        // A skill whose charge [4] is below its full value [2] is refilled at once when its slot
        // cooldown reads 0.
        for (int j = 0; j < 6; j++) {
            if (skillSlots[j] >= 0 && skillLevels[skillSlots[j]][4] < skillLevels[skillSlots[j]][2]) {
                if (cooldowns[j] == 0) {
                    skillLevels[skillSlots[j]][4] = skillLevels[skillSlots[j]][2];
                }
            }
        }
        if (touchX == 0 && touchY == 0) {
            game.redrawFlags |= 1;
            if (layer && (state[10] != 0 && state[10] != 12)) {
                if (BattleController.toggle) {
                    setAction(state[9], state[11], 12, false);
                } else {
                    setAction(state[9], state[11], 0, false);
                }
            }
            // Action 11 sets flagged so the next movement probe in canUseSkill(int, byte) uses
            // direction 0.
            if (state[10] == 11) {
                flagged = true;
            }
        } else if (state[10] != 8 && state[10] != 5) {
            int steps = 0;
            //触屏时先判断移动,再取摇杆方向
            if (touchY != 0) {
                // The move check wins; the joystick is read only with attTarget set and defTarget
                // unset, and a pending posSkill replaces whatever the joystick gave.
                touchX = checkMoveAction();
                if (touchX == 0) {
                    byte picked = attTarget != -1 && defTarget == -1 ? pickAction(false) : (byte) 0;
                    if (posSkill != -1) {
                        touchX = posSkill;
                        posSkill = -1;
                    } else {
                        touchX = picked;
                    }
                    // A touch that produced no action stops a hero in action 1 by returning it to
                    // idle.
                    if (touchX == 0 && state[10] == 1) {
                        if (BattleController.toggle) {
                            setAction(state[9], state[11], 12, false);
                        } else {
                            setAction(state[9], state[11], 0, false);
                        }
                    }
                }
            }
            int next = -1;

            // Direction codes map to next as follows: -2/56→0, -4/54→1, -1/50→2, 52/-3→3, -13→4,
            // -10→5, -11→6, -12→7. They only count in an action state that canUseSkill(byte)
            // accepts. Other codes come from pickTouchAction's menu buttons or skill buttons.
            switch (touchX) {
                case -13:
                    if (canUseSkill(state[10])) {
                        next = 4;
                    }
                    break;
                case -12:
                    if (canUseSkill(state[10])) {
                        next = 7;
                    }
                    break;
                case -11:
                    if (canUseSkill(state[10])) {
                        next = 6;
                    }
                    break;
                case -10:
                    if (canUseSkill(state[10])) {
                        next = 5;
                    }
                    break;
                case -9:
                // Opens the screen flagged by bitField(0, 6) (pickTouchAction's button 12) by
                // clearing the active screens and hiding the hero.
                case -6: {
                    if (touchX != 0 && !autoMoving) {
                        game.bitField(0, 6, true);
                        game.activeScreens.removeAllElements();
                        game.activeScreens.trimToSize();
                        game.itemFlagA = true;
                        gc.exitTarget = 4;
                        game.hero.onHide(true);
                    }
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                }
                // Without gc.hasShop only a notice appears; otherwise the recharge panel opens in
                // mode 1.
                case -7: {//商城
                    if (touchX != 0 && !gc.hasShop) {
                        MessageDialog.getInstance(game).show("游戏商城尚未开放。", null, 2);
                    } else {
                        if (touchX != 0 && !autoMoving) {
                            RechargePanel.panelMode = 1;
                            game.bitField(0, 15, true);
                            game.activeScreens.removeAllElements();
                            game.activeScreens.trimToSize();
                            game.itemFlagA = true;
                            gc.exitTarget = 4;
                            game.hero.onHide(true);
                        }
                    }
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                }
                case -5:
                case 53: {//移动
                    // Probes the point one step ahead. A unit there that can take event 7 gets an
                    // interaction script queued instead of the walk, and the break leaves the
                    // switch with steps still 0.
                    short[] m = game.toScreenPoint(stats[0], stats[1], state[22], state[9]);
                    short endx = m[0];
                    short endy = m[1];
                    int alignment = flags >> 16 & 0xFF;
                    int group = flags >> 24 & 0xFF;
                    Unit hiter = game.findUnitAt(endx, endy, alignment, group, BattleScene.this, true, null, 3);
                    if (hiter != null && hiter != BattleScene.this) {
                        if (hiter.frames != null && hiter.canReach(7, 0)) {
                            EventScriptRunner interact1 = new EventScriptRunner(hiter.state[8], 7, game.tileValue(-1, hiter.state[8], 0, false), hiter);
                            game.messageQueue.addElement(interact1);

                            game.host.exitTarget = 4;
                            game.bitField(0, 19, true);
                            break;
                        }
                    }
                    // Walking is refused in the areas canFlee rejects. While already walking on
                    // frame 0, the joystick direction also flips facing: right-side codes set 1,
                    // left-side codes 0.
                    if (canFlee()) {
                        steps = 1;
                        switch (pickAction(false)) {
                            case -13:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 1;
                                }
                                break;
                            case -12:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 0;
                                }
                                break;
                            case -11:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 0;
                                }
                                break;
                            case -10:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 1;
                                }
                                break;
                            case -4:
                            case 54:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 1;
                                }
                                break;
                            case 52:
                            case -3:
                                if (state[10] == 3 && state[6] == 0) {
                                    facing = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        steps = 0;
                    }
                    gc.clearHitBoxes();
                    break;
                }
                case -4:
                case 54:
                    if (canUseSkill(state[10])) {
                        next = 1;
                    }
                    break;
                case 52:
                case -3:
                    if (canUseSkill(state[10])) {
                        next = 3;
                    }
                    break;
                case -2:
                case 56:
                    if (canUseSkill(state[10])) {
                        next = 0;
                    }
                    break;
                case -1:
                case 50:
                    if (canUseSkill(state[10])) {
                        next = 2;
                    }
                    break;
                case 35: {
                    canFlee();
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                }
                // Skill slot 4. An active effect of type 5 is applied first in mode 1. The cast
                // itself needs a full charge and enough mana (stats[4]); when applySkill succeeds
                // in mode 0 the cost is paid and the cooldown set. Example: a charge time of 80
                // with no bonus gives 80 * 1000 / 40 = 2000, and a level bonus of 20 on a special
                // skill gives 1500.
                case 42:
                    if (game.effectType == 5) {
                        game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[4]], state[9], 5, 1);
                    }
                    if (skillSlots[4] >= 0
                            && skillLevels[skillSlots[4]][4] >= skillLevels[skillSlots[4]][2]) {
                        if (stats[4] >= skillDamage(skillSlots[4])) {
                            if (game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[4]], state[9], 5, 0)) {
                                state[44] = skillSlots[4];
                                stats[4] -= skillDamage(skillSlots[4]);
                                int mask2 = (skillLevels[skillSlots[4]][2] - (isSpecialSkill(skillSlots[4]) ? game.levelBonus(game.mapSkillCode(skillSlots[4]), game.hero.skillLevels[game.mapSkillCode(skillSlots[4])][1], 0) : 0)) * 1000 / 40;
                                cooldowns[4] = mask2;
                                skillLevels[skillSlots[4]][4] = 0;
                            }
                        }
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                // Flight. Stage 10 means it is not unlocked. stateBuffer[7] == 1 always allows it,
                // and toggle mode always allows it. Otherwise it runs only when stateBuffer[6] and
                // flightStage are both 0, else the buy notice appears.
                case 48://飞行
                    if (flightStage == 10) {
                        MessageDialog.getInstance(game).show("未开启飞行剧情", null, 2);
                    } else if (gc.stateBuffer[7] != 1) {
                        if (!BattleController.toggle && (gc.stateBuffer[6] != 0 || flightStage != 0)) {
                            MessageDialog.getInstance(game).show("没有购买飞行，请进入游戏商城进行购买", null, 2);
                        } else {
                            game.effectManager.processTurn(state[9]);
                        }
                    } else {
                        game.effectManager.processTurn(state[9]);
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    gc.clearTouch();
                    gc.clearHitBoxes();
                    break;
                // Skill slot 0, following the slot-4 steps: a pending effect in phase 1 is applied
                // in mode 2, one of type 1 in mode 1, and then the slot's own cast.
                case 49: {
                    if (game.effectPhase == 1) {
                        game.effectManager.applySkill(BattleScene.this, game.effectData, state[9], 1, 2);
                    }
                    if (game.effectType == 1) {
                        game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[0]], state[9], 1, 1);
                    }
                    if (skillSlots[0] >= 0
                            && skillLevels[skillSlots[0]][4] >= skillLevels[skillSlots[0]][2]) {
                        if (stats[4] >= skillDamage(skillSlots[0])) {
                            if (game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[0]], state[9], 1, 0)) {
                                state[44] = skillSlots[0];
                                stats[4] -= skillDamage(skillSlots[0]);
                                int mask2 = (skillLevels[skillSlots[0]][2] - (isSpecialSkill(skillSlots[0]) ? game.levelBonus(game.mapSkillCode(skillSlots[0]), game.hero.skillLevels[game.mapSkillCode(skillSlots[0])][1], 0) : 0)) * 1000 / 40;
                                cooldowns[0] = mask2;
                                skillLevels[skillSlots[0]][4] = 0;
                            }
                        }
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                }
                // Skill slot 1: effect phase 2 and type 2, then the cast with its cost and
                // cooldown.
                case 51: {
                    if (game.effectPhase == 2) {
                        game.effectManager.applySkill(BattleScene.this, game.effectData, state[9], 2, 2);
                    }
                    if (game.effectType == 2) {
                        game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[1]], state[9], 2, 1);
                    }
                    if (skillSlots[1] >= 0
                            && skillLevels[skillSlots[1]][4] >= skillLevels[skillSlots[1]][2]) {
                        if (stats[4] >= skillDamage(skillSlots[1])) {
                            if (game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[1]], state[9], 2, 0)) {
                                state[44] = skillSlots[1];
                                stats[4] -= skillDamage(skillSlots[1]);
                                int mask2 = (skillLevels[skillSlots[1]][2] - (isSpecialSkill(skillSlots[1]) ? game.levelBonus(game.mapSkillCode(skillSlots[1]), game.hero.skillLevels[game.mapSkillCode(skillSlots[1])][1], 0) : 0)) * 1000 / 40;
                                cooldowns[1] = mask2;
                                skillLevels[skillSlots[1]][4] = 0;
                            }
                        }
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                }
                // Skill slot 2: effect phase 3 and type 3, then the cast with its cost and
                // cooldown.
                case 55: {
                    if (game.effectPhase == 3) {
                        game.effectManager.applySkill(BattleScene.this, game.effectData, state[9], 3, 2);
                    }
                    if (game.effectType == 3) {
                        game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[2]], state[9], 3, 1);
                    }
                    if (skillSlots[2] >= 0
                            && skillLevels[skillSlots[2]][4] >= skillLevels[skillSlots[2]][2]) {
                        if (stats[4] >= skillDamage(skillSlots[2])) {
                            if (game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[2]], state[9], 3, 0)) {
                                state[44] = skillSlots[2];
                                stats[4] -= skillDamage(skillSlots[2]);
                                int mask2 = (skillLevels[skillSlots[2]][2] - (isSpecialSkill(skillSlots[2]) ? game.levelBonus(game.mapSkillCode(skillSlots[2]), game.hero.skillLevels[game.mapSkillCode(skillSlots[2])][1], 0) : 0)) * 1000 / 40;
                                cooldowns[2] = mask2;
                                skillLevels[skillSlots[2]][4] = 0;
                            }
                        }
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                }
                // Skill slot 3: effect phase 5 and effect type 4, then the cast with its cost and
                // cooldown.
                case 57:
                    if (game.effectPhase == 5) {
                        game.effectManager.applySkill(BattleScene.this, game.effectData, state[9], 4, 2);
                    }
                    if (game.effectType == 4) {
                        game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[3]], state[9], 4, 1);
                    }
                    if (skillSlots[3] >= 0
                            && skillLevels[skillSlots[3]][4] >= skillLevels[skillSlots[3]][2]) {
                        if (stats[4] >= skillDamage(skillSlots[3])) {
                            if (game.effectManager.applySkill(BattleScene.this, skillLevels[skillSlots[3]], state[9], 4, 0)) {
                                state[44] = skillSlots[3];
                                stats[4] -= skillDamage(skillSlots[3]);
                                int mask2 = (skillLevels[skillSlots[3]][2] - (isSpecialSkill(skillSlots[3]) ? game.levelBonus(game.mapSkillCode(skillSlots[3]), game.hero.skillLevels[game.mapSkillCode(skillSlots[3])][1], 0) : 0)) * 1000 / 40;
                                cooldowns[3] = mask2;
                                skillLevels[skillSlots[3]][4] = 0;
                            }
                        }
                    }
                    game.redrawFlags |= 1;
                    gc.resetInput();
                    if (attTarget == -1) {
                        gc.clearTouch();
                    }
                    gc.clearHitBoxes();
                    break;
                case 99:
                    break;
                // Quick login, only with the feature on and no live connection. The second server
                // is used when GameActivity.running is false, the first otherwise, and a reply of
                // "0" counts as success. An index beyond the returned list, or any other
                // exception, ends in the network-error toast.
                case 100: {//登录
                    if (gc.hasFeatureC && touchX != 0 && !GameActivity.getInstance().connected) {
                        try {
                            GameView.showToast("登录中请稍候...");
                            GameServer[] servers = GTWGame.GetServerList();
                            GTWGame.listen = GameActivity.getInstance().packetListener;
                            if ((!GameActivity.running ? GTWGame.FastRegister(servers[1].getServerId())
                                    : GTWGame.FastRegister(servers[0].getServerId())).equals("0")) {
                                GameActivity.getInstance().connected = true;
                                GameView.showToast("登录成功!");
                            } else {
                                GameActivity.getInstance().connected = false;
                                GameView.showToast("登陆失败!");
                            }
                        } catch (Exception e) {
                            GameView.showToast("网络异常!请检查网络!");
                        }
                    }
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                }
                case 101: {//回大地图
                    // The fee is hero level times 50 (level 12 pays 600), taken only after
                    // confirmation and only with enough gold; the hero then moves to respawn row
                    // 0.
                    if (gc.canReturnMap) {
                        int rate = stats[25] * 50;
                        boolean flag = MessageDialog.getInstance(game).show("是否返回大地图？需消耗金钱" + rate, 0);
                        if (flag) {
                            if (gold >= rate) {
                                gold -= rate;
                                game.turnController.restoreArea((int) exitPoints[0][0], (int) exitPoints[0][1], exitPoints[0][2], exitPoints[0][3]);
                            } else {
                                MessageDialog.getInstance(game).show("金钱不足", null, 2);
                            }
                        }
                    }
                    gc.resetInput();
                    gc.clearTouch();
                    break;

                }
                case 102: {//聊天
                    // The chat listener takes the chat-login reply, which opens the chat (sub-state
                    // 23) and closes the task's progress dialog.
                    GTWGame.listen = game.packetListenerA;
                    gc.msgDialog = new LoginTask(GameActivity.getInstance(), "登录中请稍候...");
                    gc.msgDialog.execute(new String[]{"3"});
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                }
                case 103: {
                    break;
                }
                case 104: {//大地图
                    gc.enterMap(false);
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                }
                // Replaces all active screens with a BattleSelectMenu at cursor 32; unlike the
                // other menu cases it leaves the touch state alone.
                case 105:
                    gc.exitTarget = 4;
                    game.bitField(0, 24, true);
                    game.activeScreens.removeAllElements();
                    game.activeScreens.trimToSize();
                    BattleMenu.cursorIndex = 32;
                    BattleSelectMenu sm2 = new BattleSelectMenu(game);
                    game.activeScreens.addElement(sm2);
                    gc.resetInput();
                    break;
                case 150:
                    // The resume task is posted to the UI thread only while the activity is not
                    // paused.
                    if (!GameActivity.paused) {
                        GameActivity.getInstance().runOnUiThread(new ResumeTask(this));
                    }
                    gc.resetInput();
                    gc.clearTouch();
                    break;
                default:
                    break;
            }
            // A walk request starts action 3 from idle (0 or 1) and resets its sub-steps. In
            // action 3, near the last four frames, turnAdvanced moves the sub-step state[12] on,
            // and it wraps back to 0 after 3.
            if (steps > 0) {
                switch (state[10]) {
                    case 0:
                    case 1:
                        state[12] = 0;
                        state[42] = 0;
                        setAction(state[9], state[11], 3, false);
                        break;
                    case 3:

                        if (state[6] > (frames[state[7]].length - 4)) {
                            int fff = 3;
                            if (turnAdvanced) {
                                state[12]++;
                                turnAdvanced = false;
                            }
                            if (state[12] > fff) {
                                state[12] = 0;
                            }
                        }
                        break;
                    default:
                }
                game.redrawFlags |= 1;
            }
            // Kept for canUseSkill(int, byte), where -1 means no direction was chosen this frame.
            lastAction = next;
            if (next >= 0) {
                flagged = false;
                // Action 18 during spawn phase 0 only takes the new direction. A different
                // direction turns the hero. The same direction after directionToAction set ready
                // applies the new facing from paused. Otherwise, if not already moving (1 or 11),
                // movement starts on frame 1.
                if (state[10] == 18 && game.spawnPhase == 0) {
                    setAction(next, next, state[10], false);
                    game.redrawFlags |= 1;
                } else if (state[9] != next) {
                    setAction(next, next, state[10], false);
                } else if (ready) {
                    facing = paused;
                    setAction(next, next, state[10], false);
                    ready = false;
                } else if (state[10] != 1 && state[10] != 11) {
                    if (BattleController.toggle) {
                        setAction(next, next, 11, false);
                    } else {
                        setAction(next, next, 1, false);
                    }
                    state[6] = 1;
                    game.redrawFlags |= 1;
                }

            }
        }

    }

    /**
     * Draws the battle HUD over the scene. An active autoMoving animation takes the whole call and
     * hides the HUD until its last frame. The HUD then shows the frame sprites, the cursor, the
     * HP, mana and experience bars, skill and move buttons, buff icons, the level, the skill hint,
     * the timers, potion buttons with their counts, skill icons with cooldown arcs, and the first
     * log message. The clip is reset to the full view at the end.
     */
    void paintScene(CanvasPainter g) {
        if (autoMoving) {
            game.mapView.blackout = true;
            animating = true;
            gc.drawSpriteAt(g, gc.extraSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, moveStep, -1, null);
            moveStep++;
            // The animation ends when moveStep reaches the length of the short[] at element 1 of
            // extraSprites, which restores the map and the HUD.
            if (moveStep == ((short[]) gc.extraSprites.elementAt(1)).length) {
                autoMoving = false;
                moveStep = 0;
                game.mapView.blackout = false;
                animating = false;
            }
        }
        if (frames != null && !animating) {
            if (gc.debugDraw) {
                for (int i = 0; i < cell.length; i++) {
                    g.setColor(0xff0000);
                    g.drawRect(cell[i][0], cell[i][1], 54, 54);
                }
            }
            gc.drawSpriteAt(g, GameView.glyphSprites, 0, 0, 0, -1, null);
            gc.drawSpriteAt(g, GameView.glyphSprites, 0, GameView.viewHeight, 0, -1, null);
            if (GameActivity.paused && !defeated2) {
                gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth, 0, 0, 12, null);

            } else if (!defeated2) {
                gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth, 0, 0, 12, null);
                gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth, 0, 0, 13, null);//商店
            }
            if (isBossVisible()) {
                gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth, 0, 0, 25, null);
            }
            gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, -1, null);
            if (GameThread.instance.fixedMode) {
                game.drawCursor(g);
            } else {
                touchPoint = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 7, gc.flipCoords);
                game.drawTargetCursor(g, touchPoint[0], touchPoint[1]);
            }
            short[] position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 8);
            // Difficulty badge: difficulty 2 uses frame 51 (36 + 15), other values use difficulty
            // + 15.
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, (game.difficulty == 2 ? 36 : game.difficulty) + 15, null);

            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 0);
            // Bar width is 152 px scaled by the ratio, e.g. 30 of 120 HP gives 38 px. limits is a
            // clip box x0, y0, x1, y1, 15 px tall, that cuts the bar sprite at that width.
            int iLen = 152 * hp[0] / hp[1];
            short[] limits = new short[]{
                    (short) position[0],
                    (short) position[1],
                    (short) (iLen + position[0]),
                    (short) (position[1] + 15)
            };
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 0, limits);
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 12, null);

            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 1);
            iLen = 152 * stats[4] / stats[6];
            limits = new short[]{
                    (short) position[0],
                    (short) position[1],
                    (short) (iLen + position[0]),
                    (short) (position[1] + 15)
            };
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 1, limits);
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 13, null);

            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 2);
            iLen = 152 * expCurrent[0] / expCurrent[1];
            limits = new short[]{
                    (short) position[0],
                    (short) position[1],
                    (short) (iLen + position[0]),
                    (short) (position[1] + 15)
            };
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 2, limits);
            gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 14, null);

            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 3);
            // Skill buttons use frames 23 and 25 while their highlight flag is set, frame 22
            // otherwise.
            if (gc.flagS) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 23, null);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 25, null);
            } else {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 22, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 4);
            if (gc.flagT) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 23, null);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 25, null);
            } else {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 22, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 5);
            if (gc.flagU) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 23, null);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 25, null);
            } else {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 22, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 6);
            // Move button frame 9 while checkMoveAction reports movement this frame, 8 otherwise.
            if (gc.flagP) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 9, null);
            } else {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 8, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 9);
            drawText(g, position[0], position[1], "" + (int) game.hero.stats[25]);

            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 18);
            gc.drawSpriteAt(g, gc.panelSprites, position[0], position[1], 19, 10, null);
            gc.drawSpriteAt(g, gc.panelSprites, position[0], position[1], 19, 1, null);
            gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 21);
            gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 22);
            gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 23);
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 25);
            // display buff
            if (armorBonus > 0) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, 43, null);
                int tmp = ((game.statSlots[0] / 5) % 2);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, tmp + 46, null);
            }
            if (attackBonusTimer > 0) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, 44, null);
                int tmp = ((game.statSlots[0] / 5) % 2);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, tmp + 46, null);
            }
            if (shieldTimer > 0 || speedBoost > 0) {
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, 45, null);
                int tmp = ((game.statSlots[0] / 5) % 2);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1] + 50, 1, tmp + 46, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, 0, 0, 0, 15);

            if (gc.canReturnMap && !defeated2) {//回大地图
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 42, null);
            }

            int tmp = ((game.statSlots[0] / 5) % 4);
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 17);
            //有未学且等级已够的技能时提示
            boolean str = false;
            // Twelve skill ids: the six of the current difficulty (difficulty*6 + i) and ids 18 to
            // 23. Their learn level sits at skillLevels[id + 21][1]. Example: difficulty 1, i = 2
            // gives id 8 and row 29. The hint shows if any is unlearned and its lookupValue is at
            // most the hero's level.
            for (int i = 0; i < 12; i++) {
                str |= (game.hero.skillLevels[((i < 6) ? (game.difficulty * 6 + i) : (i + 12)) + 21][1] == 0) && game.lookupValue(i < 6 ? game.difficulty * 6 + i : (i + 12)) <= game.hero.stats[25];
            }
            if ((stepCount > 0 || str) && !defeated2) {
                // Blinks through frames 39 to 41, moving on every 5 ticks.
                tmp = ((game.statSlots[0] / 5) % 3);
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 1, 39 + tmp, null);
            }

            g.setColor(0x1be200);

            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 25);
            if (game.showTimer) {
                // The timer splits into units of 1500 and of 25, so each larger part has 60
                // smaller ones: 3100 shows as "02:04". Each part gets a leading zero below 10.
                int hour = game.timerA / 1500;
                if (hour < 10) {
                    game.host.drawGlyphs(g, GameView.viewWidth - 160, position[1] + 50, "0" + hour, false, null, 7, 35);
                } else {
                    game.host.drawGlyphs(g, GameView.viewWidth - 160, position[1] + 50, "" + hour, false, null, 7, 35);
                }
                game.host.drawGlyphs(g, GameView.viewWidth - 92, position[1] + 59, ":", false, null, 7, 35);
                int minute = game.timerA % 1500 / 25;
                if (minute < 10) {
                    game.host.drawGlyphs(g, GameView.viewWidth - 75, position[1] + 50, "0" + minute, false, null, 7, 35);
                } else {
                    game.host.drawGlyphs(g, GameView.viewWidth - 75, position[1] + 50, "" + minute, false, null, 7, 35);
                }
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, 0, 0, 23);
            g.setColor(0xffffff);
            // Same 1500/25 split as above, drawn with the system font under anchor 23.
            if (game.remainingBonus > 0) {
                int hour = game.remainingBonus / 1500;
                if (hour < 10) {
                    g.drawString("0" + hour, position[0] - 25, position[1] + 25, 0);
                } else {
                    g.drawString("" + hour, position[0] - 25, position[1] + 25, 0);
                }
                g.drawString(":", position[0], position[1] + 24, 0);
                int minute = game.remainingBonus % 1500 / 25;
                if (minute < 10) {
                    g.drawString("0" + minute, position[0] + 5, position[1] + 25, 0);
                } else {
                    g.drawString("" + minute, position[0] + 5, position[1] + 25, 0);
                }
            }
            int x = GameView.font.getHeight();
            int y = position[1] + 50;
            // The count is right-aligned: each extra digit shifts it another 35 px left (125, 160,
            // 195 or 230 px from the right edge).
            if (rewardCountdown > 0) {

                game.host.drawGlyphs(g, GameView.viewWidth - 83, y + 20 + x, "@", false, null, 7, 35);
                if (rewardCountdown < 10) {
                    game.host.drawGlyphs(g, GameView.viewWidth - 90 - 35, y + 20 + x, "" + (int) rewardCountdown, false, null, 7, 35);
                } else if (rewardCountdown < 100) {
                    game.host.drawGlyphs(g, GameView.viewWidth - 90 - 70, y + 20 + x, "" + (int) rewardCountdown, false, null, 7, 35);
                } else if (rewardCountdown < 1000) {
                    game.host.drawGlyphs(g, GameView.viewWidth - 90 - 105, y + 20 + x, "" + (int) rewardCountdown, false, null, 7, 35);
                } else {
                    game.host.drawGlyphs(g, GameView.viewWidth - 90 - 140, y + 20 + x, "" + (int) rewardCountdown, false, null, 7, 35);
                }
            }
            // Potion buttons: CUR 0 is HP, paced by evadeTimer, and CUR 1 is mana, paced by
            // blockTimer.
            if (!defeated2)
                for (int CUR = 0; CUR < 2; CUR++) {

                    { // 血瓶蓝瓶
                        position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 10 + CUR);
                        gc.drawSpriteAt(g, GameView.glyphSprites, position[0] - 6, position[1] - 6, 1, 48, null);
                        int vv = 0;
                        if (CUR == 0) {
                            if (evadeTimer == 0) {
                                gc.drawSpriteAt(g, GameView.glyphSprites, position[0] - 6, position[1] - 6, 1, 49, null);
                            } else {
                                // The clip's top moves down by timer * 49 / 50, so right after
                                // useItem sets the timer to 50 only 1 px of the 50 px fill shows.
                                // The fill grows back as the timer falls and is whole at 0.
                                vv = (evadeTimer * 49) / (50);
                                limits = new short[]{
                                        (short) (position[0] - 6 - 16),
                                        (short) (vv + (position[1] - 6 - 25)),
                                        (short) (position[0] - 6 + 16),
                                        (short) (position[1] - 6 + 25)
                                };
                                gc.drawSpriteAt(g, GameView.glyphSprites, position[0] - 6, position[1] - 6, 1, 49, limits);
                            }
                        } else if (CUR == 1) {
                            if (blockTimer == 0) {
                                gc.drawSpriteAt(g, GameView.glyphSprites, position[0] - 6, position[1] - 6, 1, 50, null);
                            } else {
                                vv = (blockTimer * 49) / (50);
                                limits = new short[]{
                                        (short) (position[0] - 6 - 16),
                                        (short) (vv + (position[1] - 6 - 25)),
                                        (short) (position[0] - 6 + 16),
                                        (short) (position[1] - 6 + 25)
                                };
                                gc.drawSpriteAt(g, GameView.glyphSprites, position[0] - 6, position[1] - 6, 1, 50, limits);
                            }
                        }
                        // Adds the counts of rows 0-3 for HP or rows 4-7 for mana, then
                        // right-aligns the number by 8 px per missing digit under three.
                        short count = 0;
                        for (int i = 0; i < 4; i++) {
                            count += itemCounts[CUR * 4 + i][2];
                        }
                        if (count > 99) {
                            game.host.drawGlyphs(g, position[0] + 2, position[1], "" + (int) count, false, null, 10, 24);
                        } else if (count > 9) {
                            game.host.drawGlyphs(g, position[0] + 2 + 8, position[1], "" + (int) count, false, null, 10, 24);
                        } else {
                            game.host.drawGlyphs(g, position[0] + 2 + 16, position[1], "" + (int) count, false, null, 10, 24);
                        }
                    }

                }
            // Skill icons for slots 0 to 2 use the skill index as frame. A grey overlay (frame 21)
            // appears when mana is below skillDamage.
            for (int KEY = 0; KEY < 3; KEY++) {
                position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 3 + KEY);
                if (skillSlots[KEY] >= 0) {
                    game.host.drawSpriteAt(g, GameView.glyphSprites, position[0] + 0, position[1] + 1, 8, skillSlots[KEY], null);
                    if (stats[4] < skillDamage(skillSlots[KEY])) {
                        game.host.drawSpriteAt(g, GameView.glyphSprites, position[0], position[1], 8, 21, null);
                    }
                    //冷却中显示扇形遮罩
                    if (skillLevels[skillSlots[KEY]][4] < skillLevels[skillSlots[KEY]][2]) {
                        // Gives a 360° arc right after a cast: with a charge time of 80, a fresh
                        // cooldown of 2000 yields 2000 * 40 * 360 / 80000 = 360, shrinking as the
                        // counter falls.
                        int mask2 = (skillLevels[skillSlots[KEY]][2] - (isSpecialSkill(skillSlots[KEY]) ? game.levelBonus(game.mapSkillCode(skillSlots[KEY]), game.hero.skillLevels[game.mapSkillCode(skillSlots[KEY])][1], 0) : 0)) * 1000;
                        int mt = cooldowns[KEY] * 40 * 360 / mask2;
                        g.setColor(0x1e1e1e);
                        g.fillArc(position[0] - 23 - 4, position[1] - 23 - 4, 54, 54, 95, mt);
                    }
                }
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 3);
            // A highlighted skill button also draws frame 26 bobbing 1 to 10 px with the tick.
            if (gc.flagS) {
                int ii = game.statSlots[0] % 10 + 1;
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], ii + position[1], 1, 26, null);

            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 4);
            if (gc.flagT) {
                int ii = game.statSlots[0] % 10 + 1;
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], ii + position[1], 1, 26, null);
            }
            position = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth, GameView.viewHeight, 0, 5);
            if (gc.flagU) {
                int ii = game.statSlots[0] % 10 + 1;
                gc.drawSpriteAt(g, GameView.glyphSprites, position[0], ii + position[1], 1, 26, null);
            }
            //显示战斗消息
            if (!messagesHidden) {
                // The log holds text/int[] pairs. Only the first pair is drawn, at y 290, and only
                // while its stored y is within the view less 30 px. addMessage gives the first
                // pair exactly that limit.
                for (int m = 0; m < messageLog.size() / 2; m++) {
                    if (m == 0) {
                        gc.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth / 2, 290, 1, 3, null);
                    }
                    if (m > 0) {
                        break;
                    }
                    if (((int[]) messageLog.elementAt(m * 2 + 1))[0] <= GameView.viewHeight - 30) {
                        GameView.drawButtonLabel(messageLog.elementAt(m * 2).toString(), GameView.viewWidth / 2, (30 - GameView.font.getHeight()) / 2 + 290, g, 0xffffff, 0, 17, true, GameView.font);
                    }
                }
            }
            g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
        }

    }

    /**
     * Draws s with the same glyph set and size (10, 24) as the potion counts.
     */
    void drawText(CanvasPainter g, int x, int y, String s) {
        game.host.drawGlyphs(g, x, y, s, false, null, 10, 24);

    }

    /**
     * Appends a text line and an int[] of {y, colour}, with y = viewHeight - 30 + existing pairs *
     * lineHeight. When the newest stored text equals localStrings[39], the line grantReward adds
     * when changeCounter fails, new lines are dropped. The log is unhidden either way.
     */
    void addMessage(String mes) {
        messagesHidden = false;
        boolean flag = false;
        if (messageLog.size() > 1) {
            if (game.localStrings[39].equals(messageLog.elementAt(messageLog.size() - 2).toString())) {
                flag = true;
            }
        }
        if (!flag) {
            int cnt = (int) (GameView.viewHeight - 30 + (messageLog.size() / 2) * gc.lineHeight);
            int[] message = {cnt, 0xffffff};
            messageLog.addElement(mes);
            messageLog.addElement(message);
        }
    }

    /**
     * True for the action states where direction input is accepted: 0, 1, 11, 12, and 18 only
     * during spawn phase 0.
     */
    boolean canUseSkill(byte action) {
        if (action == 0 || action == 1 || action == 11 || action == 12) {
            return true;
        }
        if (action == 18 && game.spawnPhase == 0) {
            return true;
        }
        return false;
    }

    /**
     * Steps the hero and, in attack frames, hits enemies. The probe point comes from toScreenPoint
     * with direction state[22]*2, or 0 once after flagged. A unit there that can take event 4 gets
     * a script queued when skillId is 1, and any unit without frames blocks skillId 1; both return
     * true. A framed unit stops the step without returning true. Otherwise the hero moves there
     * and its grid cell is refreshed. Other paths return false.
     */
    @Override
    boolean canUseSkill(int skillId, byte dir) {
        byte direction = (byte) (state[22] * 2);
        if (flagged) {
            flagged = false;
            direction = 0;
        }
        short[] m = game.toScreenPoint(stats[0], stats[1], direction, state[9]);
        short endx = m[0];
        short endy = m[1];
        if (lastAction == -1) {
            endy = 0;
            endx = 0;
        }
        int alignment = flags >> 16 & 0xFF;
        int group = flags >> 24 & 0xFF;
        Unit hiter = game.findUnitAt(endx, endy, alignment, group, BattleScene.this, true, null, 3);
        if (hiter != null
                && hiter != BattleScene.this) {
            if (skillId == 1) {
                if (hiter.frames == null) {
                    return true;
                }
                if (hiter.canReach(4, 0)) {
                    EventScriptRunner bk1 = new EventScriptRunner(hiter.state[8], 4, game.tileValue(-1, hiter.state[8], 0, false), hiter);
                    game.messageQueue.addElement(bk1);

                    game.host.exitTarget = 4;
                    game.bitField(0, 19, true);
                    return true;
                }
            }
            if (hiter.frames == null) {
                hiter = null;
            }
        }
        if (hiter == null) {
            stats[0] = endx;//人物坐标
            stats[1] = endy;
            //计算其所在的行和列号
            short[] position2 = game.toGridPoint(stats[0], stats[1], null, true);
            state[0] = (byte) position2[0];
            state[1] = (byte) position2[1];
            game.redrawFlags |= 2;
        }
        if (dir == 18) {
            // Bit 1 of the frame data means the frame has its own hit boxes: each group of four
            // offsets is moved to the hero's position. Without it, a frame with a tile marker uses
            // one strip box instead.
            if (((loadData(state[7], state[6], 1) >> 1) & 1) == 1) {
                for (int j = 0; j < (hitBoxes.length / 4); j++) {
                    short[] d = new short[]{
                            (short) (hitBoxes[j * 4 + 0] + stats[0]),
                            (short) (hitBoxes[j * 4 + 1] + stats[1]),
                            (short) (hitBoxes[j * 4 + 2] + stats[0]),
                            (short) (hitBoxes[j * 4 + 3] + stats[1])};
                    // 初始化hitBox,使其能于目标相撞
                    getHitBox(d, j, false);
                    // Hits land once every mz ticks, where mz = state[75] * speedScale; below 2
                    // they land every tick. Example: mz 3 hits on ticks 0, 3, 6.
                    int mz = state[75] * speedScale;
                    if (mz < 2 || tick % mz == 0) {
                        attackEnemies(d, 18, layer);
                    }
                }
                return false;
            }
            else {
                if (game.host.hasTileMarker(this.frames[state[7]], state[6])) {

                    short[] d = new short[4];
                    game.host.computeStripBounds(stats[0], stats[1], this.frames[state[7]], state[6], d);

                    // 初始化hitBox,使其能于目标相撞
                    getHitBox(d, 0, true);
                    int mz = state[75] * speedScale;
                    if (mz < 2 || tick % mz == 0) {
                        attackEnemies(d, 18, layer);
                    }

                }
            }
        }
        return false;
    }

    /**
     * Type 0 checks hero gold against 100 per unit (3 needs 300). Types 1 and 2 count units in
     * slot with different flags. Other types shift slot by firstItemIndex first.
     */
    boolean canAfford(int type, int slot, int count) {
        if (type == 0) {
            return (game.hero.gold >= count * 100);
        }
        if (type == 1) {
            return (game.countUnitsAt(slot, true, true) >= count);
        }
        if (type == 2) {
            return (game.countUnitsAt(slot, false, false) >= count);
        }
        return (game.countUnitsAt(game.hero.firstItemIndex + slot, false, false) >= count);
    }

    /**
     * Uses the item card cardId, chosen by its kind in field 1. 9 and 10 restore HP or mana, 14
     * opens a lucky bag, 15 teleports. Refusals return false; every other path, including kinds
     * not handled, runs achievements 16 and 17 and returns true. second suppresses the "too soon"
     * notice.
     */
    boolean useItem(int cardId, boolean second) {
        int recover = gc.accessSlot(game.host.mapData, cardId, 1, 0, null, false);
        if (recover == 9) {
            if (hp[0] == hp[1]) {
                MessageDialog.getInstance(game).show("满血无法使用药剂", null, 2);
                return false;
            }
            if (evadeTimer > 0) {
                if (!second) {
                    MessageDialog.getInstance(game).show("短时间内无法继续使用恢复剂", null, 2);
                }
                return false;
            }
            // The 50-tick wait is skipped when hero skill 39 is at level 4.
            if (game.hero.skillLevels[39][1] != 4) {
                evadeTimer = 50;
            }
            {
                // Heal is field 3 * 10 boosted by the skill-39 bonus percent: field 20 with bonus
                // 25 gives 20 * 10 * 125 / 100 = 250, capped at max HP.
                recover = gc.accessSlot(game.host.mapData, cardId, 3, 0, null, false) * 10 * (game.levelBonus(39, game.hero.skillLevels[39][1], 0) + 100) / 100;
                hp[0] += recover;
                if (hp[0] > hp[1]) {
                    hp[0] = hp[1];
                }
                game.hitCount++;
            }
        } else if (recover == 10) {
            if (stats[4] == stats[6]) {
                MessageDialog.getInstance(game).show("满蓝无法使用药剂", null, 2);
                return false;
            }
            if (blockTimer > 0) {
                if (!second) {
                    MessageDialog.getInstance(game).show("短时间内无法继续使用魔力水", null, 2);
                }
                return false;
            }
            if (game.hero.skillLevels[39][1] != 4) {
                blockTimer = 50;
            }
            {
                recover = gc.accessSlot(game.host.mapData, cardId, 3, 0, null, false) * 10 * (game.levelBonus(39, game.hero.skillLevels[39][1], 0) + 100) / 100;
                stats[4] += recover;
                if (stats[4] > stats[6]) {
                    stats[4] = stats[6];
                }
                game.missCount++;
            }
        } else if (recover == 14) {//福袋
            Vector<String> vec1 = new Vector<String>();
            String[] t = {""};
            // Three bag entries, each with a reward kind in field 3i+2, a value in 3i+3 and a
            // percent chance in 3i+4. An entry pays when kind is nonzero and a roll of 0-99 is
            // below the chance. Gems, skill books and equipment come in a random amount of 1 to 3.
            for (int i = 0; i < 3; i++) {
                recover = gc.accessSlot(game.host.mapData, cardId, i * 3 + 2, 0, null, false);
                int ii = gc.accessSlot(game.host.mapData, cardId, i * 3 + 4, 0, null, false);
                int iii = game.randomBelow(100);
                if (recover != 0 && iii < ii) {
                    int value = gc.accessSlot(game.host.mapData, cardId, i * 3 + 3, 0, null, false);
                    int l = game.randomBelow(3) + 1;
                    switch (recover) {
                        case 1://卡牌
                            // Type 0 is not one of grantReward's named types, so cards land in
                            // itemList.
                            grantReward(value, 0, 1, false);
                            game.host.accessSlot(game.host.itemData, value, 0, 0, t, false);
                            t[0] = GameView.splitLines(t[0], '/')[0];
                            vec1.addElement(t[0] + " X1");
                            break;
                        case 2: {//宝石
                            Vector<String> tmpv = new Vector<String>();
                            // Collects gem rows whose code in field 4 shares the value's tens
                            // digit and also its units digit unless that digit is 0; one of them
                            // is granted at random.
                            for (int j = 0; j <= gc.npcData.size() / 2 - 2; j++) {
                                int tmpGem = gc.accessSlot(gc.npcData, j, 4, 0, null, false);
                                if (tmpGem / 10 == value / 10) {
                                    if (value % 10 == 0) {
                                        tmpv.addElement(new StringBuilder(String.valueOf(j)).toString());
                                    } else {
                                        if (tmpGem % 10 == value % 10) {
                                            tmpv.addElement(new StringBuilder(String.valueOf(j)).toString());
                                        }
                                    }
                                }
                            }
                            if (tmpv.size() > 0) {
                                byte tmp = (byte) Integer.parseInt(tmpv.elementAt((byte) game.randomBelow(tmpv.size())).toString());
                                grantReward(tmp, 5, l, false);
                                game.host.accessSlot(game.host.npcData, tmp, 0, 0, t, false);
                                t[0] = GameView.splitLines(t[0], '/')[0];
                                vec1.addElement(t[0] + " X" + l);
                            }
                            break;
                        }
                        case 3://技能书
                            grantReward(value, 6, l, false);
                            game.host.accessSlot(game.host.mapData, value, 0, 0, t, false);
                            t[0] = GameView.splitLines(t[0], '/')[0];
                            vec1.addElement(t[0] + " X" + l);
                            break;
                        case 4: {//金钱
                            // Money varies by -20% to +20%: value 500 with k = -10 gives 450.
                            int k = game.randomBelow(41) - 20;
                            grantReward(value * k / 100 + value, 4, 0, false);
                            vec1.addElement("金钱" + (k * value / 100 + value));
                            break;
                        }
                        case 5://装备
                            grantReward(value, 7, l, false);
                            game.host.accessSlot(game.host.miscData, value, 0, 0, t, false);
                            t[0] = GameView.splitLines(t[0], '/')[0];
                            vec1.addElement(t[0] + " X" + l);
                            break;
                        default:
                            break;
                    }
                }

            }
            // The dialog lists at most the first three prizes, comma-separated.
            if (vec1.size() > 0) {
                String s1 = vec1.elementAt(0).toString();
                String s2 = vec1.size() > 1 ? "," + vec1.elementAt(1).toString() : "";
                String s3 = vec1.size() > 2 ? "," + vec1.elementAt(2).toString() : "";
                MessageDialog.getInstance(game).show("恭喜你获得了" + s1 + s2 + s3, null, 2);
            } else {
                MessageDialog.getInstance(game).show("福袋里什么都没，祝您好运", null, 2);
            }
        } else if (recover == 15) {
            BattleMenu.scrollOffset = 0;
            // Fields 2 to 5 of the card give x, y, scene and facing for restoreArea.
            int newX = gc.accessSlot(game.host.mapData, cardId, 2, 0, null, false);
            int newY = gc.accessSlot(game.host.mapData, cardId, 3, 0, null, false);
            int scene = gc.accessSlot(game.host.mapData, cardId, 4, 0, null, false);
            int face = gc.accessSlot(game.host.mapData, cardId, 5, 0, null, false);
            game.turnController.restoreArea(newX, newY, scene, face);
        }
        game.checkAchievement(16, true);
        game.checkAchievement(17, true);
        return true;
    }

    /**
     * Starts a fresh character. It clears the hero's learned skill levels and status timers and
     * reloads level 1 at the current difficulty. The difficulty's first two skills go into slots 0
     * and 1 (difficulty 2 gives 12 and 13), and experience and rank progress reset. Ten each of
     * items 0 and 4 go to itemCounts rows 0 and 4, the first rows of the HP and mana potion
     * counters.
     */
    @Override
    void reset() {
        for (int i = 0; i < game.hero.skillLevels.length; i++) {
            game.hero.skillLevels[i][1] = 0;
        }

        //清除状态
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = 0;
        }
        stats[12] = 0;
        stats[23] = 0;
        skillSlots = new byte[6];
        statBonus = new int[6];
        state[13] = 1;
        loadLevel(1, game.difficulty, 0, false);
        stageIndex = 0;

        skillSlots[0] = (byte) (partySize * game.difficulty + 0);
        skillSlots[1] = (byte) (partySize * game.difficulty + 1);
        skillSlots[2] = -1;
        skillSlots[3] = -1;
        skillSlots[4] = -1;
        skillSlots[5] = -1;
        activeGate = 0;
        expCurrent[0] = 0;
        expCurrent[1] = 100;
        goldCurrent[0] = 0;
        goldCurrent[1] = 50;

        grantReward(0, 6, 10, false);
        grantReward(4, 6, 10, false);
    }

    /**
     * Revives in place. It returns the hero to idle, ends the battle-over state and saves the
     * settings. It also clears damage texts and status timers 8 to 13, restores the values in
     * state[75] and state[22] from state[31] and state[32], and refills HP and mana. begin = false
     * also sets the 200-tick hero cooldown.
     */
    public void finishBattle(boolean begin) {
        gc.skipFlag = false;
        setAction(state[9], state[11], 0, false);
        game.battleOver = false;
        if (!begin) {
            game.hero.cooldown = 200;
        }

        menuPanel = new SaveSlotMenu(game);
        menuPanel.saveSettings();
        menuPanel = null;
        damageTexts.removeAllElements();
        for (int i = 0; i < 6; i++) {
            statusTimers[i + 8] = 0;
        }
        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        hp[0] = hp[1];
        stats[4] = stats[6];
    }

    /**
     * Applies a reward. Type 4 treats rewardId as a gold amount and type 8 as a soul amount, both
     * possibly negative and capped at 99999999. Types 5, 6 and 7 stack in itemCounts or
     * equipCounts. Any other type adds or removes an itemList record. flag only controls the log
     * lines. It returns false only when changeCounter refuses.
     */
    boolean grantReward(int rewardId, int type, int amount, boolean flag) {
        String[] rewardName = new String[]{""};
        if (type == 4) {
            gold += rewardId;
            if (gold > 99999999) {
                gold = 99999999;
            }
            if (rewardId < 0) {
                if (flag) {
                    addMessage("失去" + game.localStrings[41] + -rewardId);
                }
            } else {
                if (flag) {
                    addMessage("获得" + game.localStrings[41] + rewardId);
                }
            }
            game.checkAchievement(5, true);
            game.checkAchievement(6, true);
            game.checkAchievement(7, true);
            game.checkAchievement(8, true);
            game.checkAchievement(9, true);
        } else {
            if (type == 5) {
                // A stack that would pass 99 is set to 99 with the full-bag line, skipping
                // changeCounter and still returning true: 97 + 5 leaves 99.
                if (itemCounts[game.hero.firstItemIndex + rewardId][2] + amount > 99) {
                    itemCounts[game.hero.firstItemIndex + rewardId][2] = 99;
                    if (flag) {
                        addMessage(game.localStrings[40]);
                    }
                } else {
                    boolean b = game.effectManager.changeCounter(rewardId + game.hero.firstItemIndex, gc.accessSlot(gc.npcData, rewardId, 2, 0, null, false), amount, false);
                    if (!b) {
                        if (flag) {
                            addMessage(game.localStrings[39]);
                        }
                        return false;
                    } else {
                        itemCounts[game.hero.firstItemIndex + rewardId][0] = (short) (game.hero.firstItemIndex + rewardId);
                        itemCounts[game.hero.firstItemIndex + rewardId][1] = 2;
                        itemCounts[game.hero.firstItemIndex + rewardId][2] = (short) (itemCounts[game.hero.firstItemIndex + rewardId][2] + amount);
                        itemCounts[game.hero.firstItemIndex + rewardId][3] = (short) gc.accessSlot(gc.npcData, rewardId, 2, 0, null, false);
                        itemCounts[game.hero.firstItemIndex + rewardId][4] = (short) gc.accessSlot(gc.npcData, rewardId, 6, 0, null, false);

                        game.host.accessSlot(game.host.npcData, rewardId, 0, 0, rewardName, false);
                        rewardName[0] = GameView.splitLines(rewardName[0], '/')[0];
                        if (amount < 0) {
                            if (flag) {
                                addMessage("失去" + rewardName[0] + " X" + -amount);
                            }
                        } else {
                            // Only gains of type 5 move quest progress.
                            reduceQuestProgress(rewardId, amount);
                            if (flag) {
                                addMessage("获得" + rewardName[0] + " X" + amount);
                            }
                        }
                    }
                }
            } else if (type == 6) {
                if (itemCounts[rewardId][2] + amount > 99) {
                    itemCounts[rewardId][2] = 99;
                    if (flag) {
                        addMessage(game.localStrings[40]);
                    }
                } else {
                    boolean b = game.effectManager.changeCounter(rewardId, gc.accessSlot(gc.mapData, rewardId, 1, 0, null, false), amount, false);
                    if (!b) {
                        if (flag) {
                            addMessage(game.localStrings[39]);
                        }
                        return false;
                    } else {
                        itemCounts[rewardId][0] = (short) rewardId;
                        itemCounts[rewardId][1] = 1;
                        itemCounts[rewardId][2] = (short) (itemCounts[rewardId][2] + amount);
                        itemCounts[rewardId][3] = (short) gc.accessSlot(gc.mapData, rewardId, 1, 0, null, false);
                        itemCounts[rewardId][4] = (short) gc.accessSlot(gc.mapData, rewardId, 14, 0, null, false);
                        game.host.accessSlot(game.host.mapData, rewardId, 0, 0, rewardName, false);
                        rewardName[0] = GameView.splitLines(rewardName[0], '/')[0];
                        if (amount < 0) {
                            if (flag) {
                                addMessage("失去" + rewardName[0] + " X" + -amount);
                            }
                        } else {
                            if (flag) {
                                addMessage("获得" + rewardName[0] + " X" + amount);
                            }
                        }
                    }
                }
            } else if (type == 7) {
                if (equipCounts[rewardId][2] + amount > 99) {
                    equipCounts[rewardId][2] = 99;
                    if (flag) {
                        addMessage(game.localStrings[40]);
                    }
                } else {
                    equipCounts[rewardId][0] = (short) rewardId;
                    equipCounts[rewardId][1] = 3;
                    equipCounts[rewardId][2] = (short) (equipCounts[rewardId][2] + amount);
                    equipCounts[rewardId][3] = (short) gc.accessSlot(gc.miscData, rewardId, 1, 0, null, false);
                    equipCounts[rewardId][4] = (short) gc.accessSlot(gc.miscData, rewardId, 10, 0, null, false);
                    game.host.accessSlot(game.host.miscData, rewardId, 0, 0, rewardName, false);
                    rewardName[0] = GameView.splitLines(rewardName[0], '/')[0];
                    if (amount < 0) {
                        if (flag) {
                            addMessage("失去" + rewardName[0] + " X" + -amount);
                        }
                    } else {
                        if (flag) {
                            addMessage("获得" + rewardName[0] + " X" + amount);
                        }
                    }
                }
            } else if (type == 8) {
                soulPoints += rewardId;
                if (soulPoints > 99999999) {
                    soulPoints = 99999999;
                }
                if (rewardId < 0) {
                    if (flag) {
                        addMessage("失去 魂" + -rewardId);
                    }
                } else {
                    if (flag) {
                        addMessage("获得 魂" + rewardId);
                    }
                }
                game.checkAchievement(18, true);
                game.checkAchievement(19, true);
            } else {
                boolean b = game.effectManager.changeCounter(rewardId, 1, amount, false);
                if (!b) {
                    if (flag) {
                        addMessage(game.localStrings[39]);
                    }
                    return false;
                } else {
                    game.host.accessSlot(game.host.itemData, rewardId, 0, 0, rewardName, false);
                    rewardName[0] = GameView.splitLines(rewardName[0], '/')[0];
                    if (amount < 0) {
                        // A negative grant removes the first record whose id and type columns
                        // match rewardId and type.
                        for (int i1 = 0; i1 < itemList.size(); i1++) {
                            short[] info = (short[]) itemList.elementAt(i1);
                            if (rewardId == info[0] && type == info[1]) {
                                itemList.removeElementAt(i1);
                                break;
                            }
                        }
                        if (flag) {
                            addMessage("失去" + rewardName[0] + " X" + -amount);
                        }
                    } else {
                        // Record layout: id, 0, 1, itemData field 1, six zeros, then itemData
                        // fields 14, 22 and 23.
                        short[] amt = new short[]{(short) rewardId, 0, 1, (short) gc.accessSlot(gc.itemData, rewardId, 1, 0, null, false), 0, 0, 0, 0, 0, 0,
                                (short) gc.accessSlot(gc.itemData, rewardId, 14, 0, null, false), (short) gc.accessSlot(gc.itemData, rewardId, 22, 0, null, false), (short) gc.accessSlot(gc.itemData, rewardId, 23, 0, null, false)};
                        itemList.addElement(amt);
                        if (flag) {
                            addMessage("获得" + rewardName[0] + " X" + amount);
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * Revive that also sends the hero back to the map. On top of finishBattle(false)'s restore, it
     * adds two revives and 10000 gold capped at 99999999. The save comes after those grants and
     * before enterMap.
     */
    public void returnToMap() {
        gc.skipFlag = false;
        setAction(state[9], state[11], 0, false);
        game.battleOver = false;

        game.hero.cooldown = 200;
        gc.reviveCount += 2;
        game.hero.gold += 10000;
        if (game.hero.gold > 99999999) {
            game.hero.gold = 99999999;
        }
        menuPanel = new SaveSlotMenu(game);
        menuPanel.saveSettings();
        menuPanel = null;
        gc.enterMap(false);
        damageTexts.removeAllElements();
        for (int i = 0; i < 6; i++) {
            statusTimers[i + 8] = 0;
        }
        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        hp[0] = hp[1];
        stats[4] = stats[6];
    }

    /**
     * Adds rank progress and moves at most one rank per call, up to 10. Example: 0 of 50, plus 70,
     * gives rank 1 at 20 of 150. On reaching rank 10, or later, progress is pinned to the
     * threshold.
     */
    public void addTrainingExp(int b) {
        goldCurrent[0] += b;
        if (goldCurrent[0] >= goldCurrent[1]) {
            if (rankLevel < 10) {
                rankLevel++;
                if (rankLevel != 10) {
                    goldCurrent[0] -= goldCurrent[1];
                    goldCurrent[1] += rankLevel * 100;
                } else {
                    goldCurrent[0] = goldCurrent[1];
                }
            } else {
                goldCurrent[0] = goldCurrent[1];
            }
        }
    }

    /**
     * Hiding needs no work for this class.
     */
    void onHide(boolean mShort) {

    }

    /**
     * Reads the joystick. With no touch it returns -1. A drag under 10 px is a dead zone that
     * returns 0, and with isSingle a drag past hitRadius cancels the touch and returns 0.
     * directionToAction runs before these checks, so facing and ready can change even when 0 is
     * returned.
     */
    public byte pickAction(boolean isSingle) {
        gc.clearHitBoxes();

        byte result = -1;
        {

            //左摇杆
            if (gc.touchCode != 0) {
                short touchAngle = angleToDegreeCode(GeometryUtils.angleBetween(new Point(GameState.cursorPoint), new Point(GameState.targetPoint)));
                int touckRadius = GeometryUtils.distance(GameState.cursorPoint.x, GameState.cursorPoint.y, GameState.targetPoint.x, GameState.targetPoint.y);

                result = directionToAction(touchAngle);
                if (touckRadius < 10) {
                    return 0;
                }

                if (isSingle) {
                    if (touckRadius > hitRadius) {
                        gc.clearTouch();
                        return 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walking is blocked in the eight area ids listed, read from bitField(2, 0).
     */
    boolean canFlee() {
        int val = game.bitField(2, 0, false);
        return (val != 6 && val != 19 && val != 20 && val != 21 && val != 22 && val != 23 && val != 85 && val != 117);
    }

    /**
     * Death without a revive: revive in place, then lose 10% of the experience needed (need 300
     * costs 30, not below 0) and 10% of the gold (1000 leaves 900). Outside area 0, the hero also
     * moves to respawn row 0.
     */
    public void onDefeat() {
        game.deathPending = true;
        GameView.showToast("你已经死亡，将自动传送至大地图");
        finishBattle(false);
        expCurrent[0] -= (expCurrent[1] * 10) / 100;
        if (expCurrent[0] < 0) {
            expCurrent[0] = 0;
        }
        gold -= (gold * (10)) / 100;
        if (gold < 0) {
            gold = 0;
        }
        if (game.bitField(2, 0, false) != 0) {
            game.turnController.restoreArea((int) exitPoints[0][0], (int) exitPoints[0][1], exitPoints[0][2], exitPoints[0][3]);
        }
    }

    //激活对应地点名城重生点
    void markGate(int id) {

        // Only the first row whose column 0 equals id is activated and becomes activeGate.
        for (int k = 0; k < exitPoints.length; k++) {

            if (id == exitPoints[k][0]) {
                exitPoints[k][3] = 1;//表示激活重生点
                activeGate = (byte) k;
                break;
            }
        }
    }

    /**
     * Quest rows 11 to 15 of heroCounters: [0] 1 means active, [2] is the wanted id, [4] the
     * progress and [3] the goal. Only the first active match gains count. Reaching the goal marks
     * it 2 and queues event 9 unless another event is pending.
     */
    void reduceQuestProgress(int map, int count) {
        for (int i2 = 0; i2 < 5; i2++) {
            if (game.heroCounters[i2 + 11][0] == 1 && map == game.heroCounters[i2 + 11][2]) {
                game.heroCounters[i2 + 11][4] += count;
                if (game.heroCounters[i2 + 11][4] >= game.heroCounters[i2 + 11][3]) {
                    game.heroCounters[i2 + 11][0] = 2;
                    if (game.pendingEvent == 0) {
                        game.pendingEvent = 9;
                    }
                }
                break;
            }
        }
    }

    /**
     * Hit tests a tap. The three skill buttons are registered one by one and tested after each,
     * with buttons 3, 4 and 5 returning codes 49, 51 and 55. If none is hit, the hit boxes are
     * rebuilt with the menu buttons. Outside PVP, ids 12, 13, 15, 21, 22, 23 and 25 become codes
     * -6, -7, 101, 102, 103, 104 and 105; other ids, and every id during PVP, come back unchanged.
     */
    public byte pickTouchAction(int T1, int T2) {
        gc.clearHitBoxes();

        byte t1 = 0;
        for (int i = 0; i < 3; i++) {
            // 设置3个技能按钮
            short[] pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 3 + i, gc.flipCoords);
            gc.setButton(i, pp[0] - game.tileHalfX - 5, pp[1] - game.tileHalfX - 5,
                    game.tileBaseX + 10, game.tileBaseX + 10, 3 + i);

            // 技能键的判断方式
            t1 = (byte) gc.hitTest(T1, T2);
            switch (t1) {
                case 3:
                    t1 = 49;
                    break;
                case 4:
                    t1 = 51;
                    break;
                case 5:
                    t1 = 55;
                    break;
            }
            if (t1 != 0) {
                return t1;
            }
        }
        if (t1 == 0) {
            gc.clearHitBoxes();
            short[] pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 12, gc.flipCoords);
            gc.setButton(6, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 12);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 14, gc.flipCoords);
            gc.setButton(7, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 14);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 13, gc.flipCoords);
            gc.setButton(8, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 13);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 15, gc.flipCoords);
            gc.setButton(10, pp[0] - 45, pp[1] - 43,
                    90, 86, 15);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 21, gc.flipCoords);
            gc.setButton(11, pp[0] - 44, pp[1] - 31,
                    88, 62, 21);
            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 22, gc.flipCoords);
            gc.setButton(12, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 22);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 23, gc.flipCoords);
            gc.setButton(13, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 23);

            pp = gc.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 25, gc.flipCoords);
            gc.setButton(14, pp[0] - game.tileHalfX - 8, pp[1] - game.tileHalfX - 8, game.tileBaseX + 16, game.tileBaseX + 16, 25);
            t1 = (byte) gc.hitTest(T1, T2);
            if (t1 == 12 && !defeated2) {
                t1 = -6;
                gc.clearTouch();
            }
            else if (t1 == 13 && !defeated2) {
                t1 = -7;
                gc.clearTouch();
            }
            else if (t1 == 15 && !defeated2) {
                //点击回大地图
                t1 = 101;
                gc.clearTouch();
            }
            else if (t1 == 21 && !defeated2) {
                t1 = 102;
                gc.clearTouch();

            }
            else if (t1 == 22 && !defeated2) {
                t1 = 103;
                gc.clearTouch();

            }
            else if (t1 == 23 && !defeated2) {
                t1 = 104;
                gc.clearTouch();
            }
            else if (t1 == 25 && !defeated2) {
                t1 = 105;
                gc.clearTouch();
            }
        }
        return t1;
    }

    /**
     * Grants one reward from a code: the thousands digit selects the category and the rest the id.
     * 2 means type 6, 3 means type 5 and 4 means type 7; 1 means type 0 (itemList), and other
     * digits are used as the type itself. Example: 3012 grants gem 12. Any nonzero code returns
     * true, even if the grant failed.
     */
    public boolean useMapCode(int code) {
        int type = 0;
        if (code != 0) {
            // 千位为奖励类别，其余为编号
            int amount = code % 1000;
            int k = code / 1000;
            switch (k) {
                case 1:
                    break;
                case 2:
                    type = 6;
                    break;
                case 3:
                    type = 5;
                    break;
                case 4:
                    type = 7;
                    break;
                default:
                    type = k;
                    break;
            }
            grantReward(amount, type, 1, true);
            type = 1;
        }

        return (type != 0);

    }

    /**
     * Grants a random gem matching lastSkillKind, using the same digit rule as the lucky bag, in
     * an amount taken from the hero's saveSlot, with log lines.
     */
    void refreshRewards() {
        Vector<String> temp = new Vector<String>();
        for (int k = 0; k <= gc.npcData.size() / 2 - 2; k++) {
            int subjectId = gc.accessSlot(gc.npcData, k, 4, 0, null, false);
            if (subjectId / 10 == lastSkillKind / 10) {
                if (lastSkillKind % 10 == 0) {
                    temp.addElement(new StringBuilder(String.valueOf(k)).toString());
                } else {
                    if (subjectId % 10 == lastSkillKind % 10) {
                        temp.addElement(new StringBuilder(String.valueOf(k)).toString());
                    }
                }
            }
        }
        if (temp.size() > 0) {
            grantReward((byte) Integer.parseInt(temp.elementAt((byte) game.randomBelow(temp.size())).toString()), 5, game.hero.saveSlot, true);
        }
    }

    /**
     * These eight skill ids have their level bonus taken off the charge time when cooldowns are
     * set and drawn.
     */
    boolean isSpecialSkill(int id) {
        return id == 6 || id == 7 || id == 8 || id == 10 || id == 15 || id == 16 || id == 18 || id == 20;
    }

    /**
     * Reports the move code 53 and lights the move button while the screen is touched with
     * defTarget set; otherwise 0.
     */
    int checkMoveAction() {
        int val = 0;
        gc.clearHitBoxes();
        if (gc.touchCode != 0) {
            if (defTarget != -1) {
                val = 53;
                gc.flagP = true;
            }
        }
        return (val);
    }

    /**
     * Mana cost of skill i, which update and paintScene compare with stats[4]: (base from field 3
     * + 5 per level above 1) times (bonus + 100) / 100 in integer math. The multiplier stays 1
     * until the bonus reaches 100. Example: base 20 at level 3 costs 30, or 60 with bonus 100.
     * Hero skill 43 at level 4 halves it.
     */
    short skillDamage(int i) {
        short result = (short) ((short) ((short) game.host.accessSlot(game.host.skillData, i, 3, 0, null, false) + (skillLevels[i][1] - 1) * 5)
                * ((game.levelBonus(game.mapSkillCode(i), game.hero.skillLevels[game.mapSkillCode(i)][1], 1) + 100) / 100));
        if (game.hero.skillLevels[43][1] == 4) {
            return (short) (result / 2);
        }
        return result;
    }

    /**
     * Maps a degree code to one of eight 45° sectors centred on 0, 45, 90 and so on up to 315,
     * with 360 in the first. Codes 290 and up or 70 and below face right (1), 110 to 250 face left
     * (0), and the rest keep their sector or current facing. A change is stored in paused with
     * ready set, so update applies the turn.
     */
    public byte directionToAction(int degreeCode) {
        int mFacing = facing;
        int action = -1;

        if ((degreeCode < 23 && degreeCode >= 0) || (degreeCode >= 338 && degreeCode <= 360)) {
            action = 54;
            mFacing = 1;
        } else if (23 <= degreeCode && degreeCode < 68) {
            action = -10;
            mFacing = 1;
        } else if (degreeCode >= 68 && degreeCode < 113) {
            action = 50;
        } else if (degreeCode >= 113 && degreeCode < 158) {
            action = -11;
            mFacing = 0;
        } else if (degreeCode >= 158 && degreeCode < 203) {
            action = 52;
            mFacing = 0;
        } else if (degreeCode >= 203 && degreeCode < 248) {
            action = -12;
            mFacing = 0;
        } else if (degreeCode >= 248 && degreeCode < 293) {
            action = 56;
        } else if (degreeCode >= 293 && degreeCode < 338) {
            action = -13;
        }

        if (degreeCode >= (290) || degreeCode <= (70)) {
            mFacing = 1;
        }
        if (degreeCode >= (110) && degreeCode <= (250)) {
            mFacing = 0;
        }
        if (paused != mFacing) {
            paused = mFacing;

            ready = true;
        }
        return (byte) (action);
    }

    /**
     * Needs both gc.canPause and gc.canReturnMap, and only below level 173; paintScene then draws
     * frame 25 at the top right.
     */
    boolean isBossVisible() {
        return gc.canPause && gc.canReturnMap && game.levelId < 173;
    }

}
