/*
 * Receives GTWGame reply packets for PvpController and dispatches on the packet type. Bag, PvP
 * list, opponent, time, gold and item replies update the controller's fields, then clear loading
 * or call runAction or loadStage. A disconnect packet marks the activity offline. Every typed case
 * returns, so the failure handling at the end runs only for a null packet and treats any result
 * code as a failed load.
 */
package com.galvilin;

import android.util.Log;

import com.teldavan.part.DBG;
import com.teldavan.part.GoldPacket;
import com.teldavan.part.IUnknowType;
import com.teldavan.part.ItemInfoList;
import com.teldavan.part.PKList;
import com.teldavan.part.PacketListen;
import com.teldavan.part.PlayerInfo;
import com.teldavan.part.SystemTime;
import com.obvator.sanguo.GameActivity;

class PvpPacketListener extends PacketListen {
    /**
     * The controller whose fields each packet updates; its gameHub.hero is passed as the GameState
     * argument of runAction and loadStage.
     */
    final PvpController manager;

    PvpPacketListener(PvpController pvpManager) {
        this.manager = pvpManager;
    }

    @Override // com.teldavan.part.PacketListen
    public void Process(int length, int result, IUnknowType data) {
        if (data != null) {
            DBG.out("packet type=" + data.GetType());
            switch (data.GetType()) {
                case 7:
                    // Only the first item is kept; an empty list clears hasItem and leaves the
                    // previous item fields as they were.
                    ItemInfoList deskPacket = (ItemInfoList) data;
                    if (deskPacket.GetCurrentCount() > 0) {
                        PvpController.itemIndex = deskPacket.GetItem()[0].GetIndex();
                        PvpController.itemId1 = deskPacket.GetItem()[0].GetId1();
                        PvpController.itemId2 = deskPacket.GetItem()[0].GetId2();
                        this.manager.hasItem = true;
                        return;
                    }
                    this.manager.hasItem = false;
                    return;
                case 11:
                    // Answers type 11 by running step 4 of loadStage, a property download.
                    this.manager.loadStage(this.manager.gameHub.hero, false, 4);
                    return;
                case 26:
                    String info = "";
                    // Result 13 confirms a nickname change and ends loading. Result 519 reports a
                    // challenge, opening the shop only when it was won, and leaves loading
                    // untouched. Other results show nothing.
                    if (result == 13) {
                        PvpController.nickNameChanged = true;
                        PvpController.nickNamePending = false;
                        PvpController.loading = false;
                        this.manager.gameHub.openShop();
                        info = "昵称更新成功";
                    }
                    if (result == 519) {
                        if (this.manager.gameHub.hero.challengeWon) {
                            this.manager.gameHub.openShop();
                            info = "挑战成功";
                        } else {
                            info = "挑战失败";
                        }
                    }
                    if (!info.equals("")) {
                        GameView.showToast(info);
                        return;
                    }
                    return;
                case 14:
                    // The rows are stored before runAction 0 opens the map. stillTimers gains one
                    // while bonusPending is set, so 2 from the server becomes 3.
                    PKList pvpDesk = (PKList) data;
                    this.manager.fillPvpList(pvpDesk);
                    this.manager.stillTimers = pvpDesk.GetStillTimers();
                    if (PvpController.bonusPending) {
                        this.manager.stillTimers++;
                    }
                    PvpController.loading = false;
                    this.manager.runAction(this.manager.gameHub.hero, 0);
                    return;
                case 20:
                    this.manager.checkDailyReset(((SystemTime) data).GetTime());
                    return;
                case 2:
                    PlayerInfo playInfo = (PlayerInfo) data;
                    // Copies every opponent property. runAction 1 then calls enterBattle, which
                    // reads index 1, so at least two entries are needed.
                    int size = playInfo.GetProperty().length;
                    this.manager.pvpData = new int[size];
                    for (int i = 0; i < this.manager.pvpData.length; i++) {
                        this.manager.pvpData[i] = playInfo.GetProperty()[i];
                        if (GameActivity.initDone) {
                            Log.e("Thor5_tencent", "PVPdata[" + i + "] = " + this.manager.pvpData[i]);
                        }
                    }
                    PvpController.loading = false;
                    this.manager.runAction(this.manager.gameHub.hero, 1);
                    return;
                case 27:
                    // Only the packet's arrival matters; its gold values are not read.
                    GoldPacket goldPacket = (GoldPacket) data;
                    PvpController.loading = false;
                    this.manager.runAction(this.manager.gameHub.hero, 2);
                    return;
                case 28:
                    PvpController.loading = false;
                    // Uses itemId2 stored from the last bag packet, then clears hasItem.
                    this.manager.gameHub.hero.hero.useMapCode(PvpController.itemId2);
                    this.manager.hasItem = false;
                    return;
                case 34:
                    // Being offline makes the next loadStage call take the login branch instead of
                    // a step.
                    GameActivity.getInstance().connected = false;
                    PvpController.loading = false;
                    if (this.manager.gameHub.hero.bitField(0, 0, false) == 14) {
                        this.manager.gameHub.hero.bitField(0, 4, true);
                    }
                    GameView.showToast("游戏服务器已经断开");
                    return;
                default:
                    return;
            }
        }
        // Reached only with null data; any result value clears loading and reports a failed load.
        switch (result) {
            default:
                PvpController.loading = false;
                GameView.showToast("加载失败！");
                return;
        }
    }
}
