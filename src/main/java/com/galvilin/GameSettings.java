/*
 * Holds static tables for ten purchasable items and applies a purchase. initTables fills parallel
 * arrays, where one index names the same item in every array. handleItem runs the in-game effect
 * for an index on the current hero and then, when isReward is set, adds feeStep to the stored
 * recharge level. The recharge counters are static fields of RechargePanel, mirrored into the
 * "data" SharedPreferences file by saveSettings and loadSettings, so those two methods must use
 * the same keys.
 */
package com.galvilin;

import android.content.SharedPreferences;

import com.obvator.sanguo.GameActivity;

public class GameSettings {
    /**
     * Added to RechargePanel.currentRechargeLevel after each handled item; with its initial 0 the
     * stored level is written back unchanged.
     */
    public static int feeStep = 0;
    /**
     * Parallel tables indexed by item number 0 to 9; every slot is null until initTables runs.
     */
    public static String[] itemNames = new String[10];
    public static String[] productIds = new String[10];
    public static String[] itemSuffixes = new String[10];
    public static String[] itemVersions = new String[10];
    public static String[] itemDescs = new String[10];
    static boolean isReward = true;
    static String unit = "示例工作室";
    static String mechineCode = "000-00000000";
    static String appName = "撸爆三国";

    /**
     * Slots 5 and 6 are assigned out of order, but each assigned slot is set once. itemDescs 8 and
     * 9 and itemSuffixes 7 to 9 are never assigned here and stay null, so readers of those slots
     * must expect null.
     */
    public static void initTables() {
        itemNames[0] = "开启剧情";
        itemNames[1] = "原地复活";
        itemNames[2] = "钻石礼包";
        itemNames[3] = "升级礼包";
        itemNames[4] = "金钱加速";
        itemNames[6] = "地图武器";
        itemNames[5] = "解锁宝箱";
        itemNames[7] = "传奇武器";
        itemNames[8] = "传奇防具";
        itemNames[9] = "传奇饰品";
        itemDescs[0] = "美女公主已经出现，更多惊险的挑战即将到来，立即开启游戏所有关卡！！";
        itemDescs[1] = "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱。";
        itemDescs[2] = "立即获得100钻石币，轻松强化合成修炼，神装人物等你来！";
        itemDescs[3] = "立即激活双倍经验，加速您的人物成长。";
        itemDescs[4] = "获得兑换3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松！";
        itemDescs[6] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿！";
        itemDescs[5] = "立即获得开锁技能，开启所有高级宝箱锁。";
        itemDescs[7] = "立即获得最强传奇武器。";
        productIds[0] = "PAYCODE_0";
        productIds[1] = "PAYCODE_1";
        productIds[2] = "PAYCODE_2";
        productIds[3] = "PAYCODE_3";
        productIds[4] = "PAYCODE_4";
        productIds[5] = "PAYCODE_5";
        productIds[6] = "PAYCODE_6";
        productIds[7] = "PAYCODE_7";
        productIds[8] = "PAYCODE_8";
        productIds[9] = "PAYCODE_9";
        itemSuffixes[0] = "000";
        itemSuffixes[1] = "001";
        itemSuffixes[2] = "002";
        itemSuffixes[3] = "003";
        itemSuffixes[4] = "004";
        itemSuffixes[6] = "006";
        itemSuffixes[5] = "005";
        itemVersions[0] = "6.0";
        itemVersions[1] = "2.0";
        itemVersions[2] = "2.0";
        itemVersions[3] = "2.0";
        itemVersions[4] = "2.0";
        itemVersions[6] = "2.0";
        itemVersions[5] = "2.0";
        itemVersions[7] = "4.0";
        itemVersions[8] = "4.0";
        itemVersions[9] = "4.0";
    }

    /**
     * Index 10 reaches ForgeScreen2 although the tables stop at 9. Any other unmatched index skips
     * the switch but still reaches the reward step below. Each case builds a fresh helper around
     * the hero of the running game, so the GameActivity instance and its game thread must already
     * exist.
     */
    public static void handleItem(int i) {
        switch (i) {
            case 0:
                new EventScriptRunner(GameActivity.getInstance().gameView.gameThread.game.hero).onGameActivated();
                break;
            case 1:
                GameActivity.getInstance().gameView.gameThread.game.hero.hero.returnToMap();
                break;
            case 2:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).addDiamonds();
                break;
            case 3:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).unlockSkills();
                break;
            case 4:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).addGold();
                break;
            case 5:
                new EventScriptRunner(GameActivity.getInstance().gameView.gameThread.game.hero).onChestActivated();
                break;
            case 6:
                new EventScriptRunner(GameActivity.getInstance().gameView.gameThread.game.hero).onShopActivated();
                break;
            case 7:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).giveEquipments();
                break;
            case 8:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).giveCharacterCards();
                break;
            case 9:
                new RechargePanel(GameActivity.getInstance().gameView.gameThread.game.hero).giveTreasure();
                break;
            case 10:
                new ForgeScreen2(GameActivity.getInstance().gameView.gameThread.game.hero).commitItem();
                break;
        }
        // The level is reloaded before the addition so the increment applies to the stored value,
        // not a stale static copy, and is then written back. Example: a stored feesHasPaid of 4
        // with feeStep 2 gives 6 in memory and on disk.
        if (isReward) {
            loadSettings();
            RechargePanel.currentRechargeLevel += feeStep;
            saveSettings();
        }
    }

    public static void saveSettings() {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and its boolean result is
        // not checked.
        SharedPreferences.Editor edit = GameActivity.getInstance().getSharedPreferences("data", 0).edit();
        edit.putInt("feesHasPaid", RechargePanel.currentRechargeLevel);
        edit.putBoolean("isRewardFullComplete", RechargePanel.rechargeFinished);
        edit.putInt("rewardsMileStone", RechargePanel.rechargeDiamonds);
        edit.commit();
    }

    /**
     * Missing keys fall back to 0, false and 0, so a fresh install starts with no recharge
     * progress.
     */
    public static void loadSettings() {
        SharedPreferences sharedPreferences = GameActivity.getInstance().getSharedPreferences("data", 0);
        RechargePanel.currentRechargeLevel = sharedPreferences.getInt("feesHasPaid", 0);
        RechargePanel.rechargeFinished = sharedPreferences.getBoolean("isRewardFullComplete", false);
        RechargePanel.rechargeDiamonds = sharedPreferences.getInt("rewardsMileStone", 0);
    }
}
