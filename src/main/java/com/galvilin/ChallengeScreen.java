/*
 * Runs a ranked challenge screen: the constructor caps the shown opponent rows at four and clears
 * the route's loading flag, handleTouch turns a packed touch into an action code and dispatches
 * it, and paintIdle draws the rows and buttons. Both methods locate every element through the same
 * panel tile indexes (1 for back, 4 to 27 per slot, 28 to 34 for status and buttons), so a layout
 * change must be made in both. Shared state lives in game.mapRoute (pvpList, rank, stillTimers,
 * stage, loading) and in game.gaugeBuf, whose three entries track the login reward, the rank
 * reward and purchased attempts.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class ChallengeScreen extends BattleMenu {
    /**
     * Rows shown and hit-tested, the smaller of the list length and 4: a list of 6 gives 4 and a
     * list of 2 gives 2, so every later pvpList row index stays in range.
     */
    public byte challengeCount;

    /**
     * Pixels that numeric labels are raised above their tile point in paintIdle.
     */
    public byte textOffset = 8;

    public ChallengeScreen(GameState state) {
        super(state);
        this.view = state.host;
        // pvpList rows are read as strings: column 0 is the rank compared with the player's own, 1
        // the name, 2 the level, 3 the id sent with a challenge and 4 a sprite frame base.
        challengeCount = (byte) Math.min(game.mapRoute.pvpList.length, 4);
        // Clearing the flag lets the first challenge tap in case 48 reach loadStage.
        game.mapRoute.loading = false;
    }

    /**
     * With a nonzero touchPos the passed action and x are replaced by hit-test results; with
     * touchPos 0 the given action is dispatched as is.
     */
    void handleTouch(int action, int x, int touchPos) {
        this.view.clearTouch();
        this.view.clearHitBoxes();
        if (touchPos != 0) {
            game.host.playEffectSlot(66);
            // The touch position packs x in the high and y in the low 16 bits
            x = touchPos >> 16;
            // For example touchPos 0x00C80064 gives x 200 and y 100.
            int y = touchPos & '\uffff';
            this.view.clearTouch();
            short[] originCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 0);
            short centerX = originCoords[0];
            short centerY = originCoords[1];

            short[] backCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
            short backX = backCoords[0];
            int backY = backCoords[1];

            // The back button lies up and to the left of tile 1, 140 by 70, and maps to -7, which
            // resets the battle and returns without the cursor write.
            this.view.setButton(1, backX - 140, backY - 70, 140, 70, -7);
            // Only the back button is registered here, so 0 means it was missed and the opponent
            // slots are tested next.
            action = this.view.hitTest(x, y);
            boolean hit = false;
            short buttonWidth;
            int buttonHeight;
            if (action == 0) {
                int[] hitBox = new int[4];
                for (int slot = 0; slot < challengeCount; ++slot) {
                    short[] slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 4 + slot);
                    // Each slot box is 64 by 40 centred on tile 4+slot: a tile at (300,200) gives
                    // x 268..332 and y 180..220.
                    hitBox[0] = slotCoords[0] - 32;
                    hitBox[1] = slotCoords[1] - 20;
                    hitBox[2] = slotCoords[0] + 32;
                    hitBox[3] = slotCoords[1] + 20;
                    // The player's own entry cannot be challenged
                    if (GameView.inRect(hitBox, x, y) && Integer.parseInt(game.mapRoute.pvpList[slot][0]) != game.mapRoute.rank) {
                        hit = true;
                        // The row index is kept for case 48, which reads the opponent id and name
                        // from it.
                        game.mapRoute.stage = (short)slot;
                        action = 48;
                    }
                }
            }

            short[] buttonCoords;
            // The three reward buttons are registered only when no slot was hit; the back button
            // is still registered, so the second hitTest may also return -7.
            if (!hit) {
                buttonCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 30);
                centerX = buttonCoords[0];
                centerY = buttonCoords[1];

                buttonWidth = 64;
                buttonHeight = 40;

                // Tile 30 gives the login reward code 49, tile 31 the rank reward code 51 and tile
                // 32, a 92-wide button, the extra attempt code 55.
                this.view.setButton(2, centerX - buttonWidth / 2, centerY - buttonHeight / 2, buttonWidth, buttonHeight, 49);

                buttonCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 31);
                centerX = buttonCoords[0];
                centerY = buttonCoords[1];

                buttonWidth = 64;
                buttonHeight = 40;

                this.view.setButton(3, centerX - buttonWidth / 2, centerY - buttonHeight / 2, buttonWidth, buttonHeight, 51);
                buttonCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 32);
                centerX = buttonCoords[0];
                centerY = buttonCoords[1];

                buttonWidth = 92;
                buttonHeight = 40;

                this.view.setButton(4, centerX - buttonWidth / 2, centerY - buttonHeight / 2, buttonWidth, buttonHeight, 55);
                action = this.view.hitTest(x, y);
            }
        }

        // The listed neutral codes only reset input before falling through to the cursor write.
        switch(action) {
            case -7:
                this.resetBattle();
                return;
            case -6:
            case -5:
            case 53:
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.view.resetInput();
                break;
            case 48:
                boolean canChallenge = false;
                // stillTimers holds the challenges left today; at 0 a dialog says none remain and
                // no stage loads.
                if (game.mapRoute.stillTimers > 0) {
                    canChallenge = true;
                } else {
                    MessageDialog.getInstance(this.view.hero).show("今天没有剩余的挑战机会了", (short[])null, 2);
                }

                // The loading flag keeps a second tap from starting another load while one is
                // running.
                if (canChallenge && !game.mapRoute.loading) {
                    game.mapRoute.loading = true;
                    game.mapRoute.pvpId = Integer.parseInt(game.mapRoute.pvpList[game.mapRoute.stage][3]);
                    game.mapRoute.hintText = game.mapRoute.pvpList[game.mapRoute.stage][1];
                    game.mapRoute.loadStage(this.view.hero, false, 1);
                }

                this.view.resetInput();
                // The server's answer has come before loadStage returns, and a duel it started has
                // closed the list (enterLevel); the cursor write below would open it again. An open
                // list already has cursor 8.
                return;
            case 49:
                // gaugeBuf[0] stays 0 until the login reward is claimed; dialogHeight is credited
                // by the same 10 the message reports, and enterMap(false) follows each change.
                if (game.gaugeBuf[0] == 0) {
                    this.view.dialogHeight += 10;
                    game.gaugeBuf[0] = 1;
                    this.view.enterMap(false);
                    MessageDialog.getInstance(game).show("领取每日登录奖励，钻石币+10", (short[])null, 2);
                }

                this.view.resetInput();
                break;
            case 51:
                if (game.gaugeBuf[1] == 0) {
                    // Rewards shrink with rank through integer division: rank 1 gives 550 diamonds
                    // and 100050 soul, rank 100 gives 55 and 1050, and any rank above 500 gives 50
                    // diamonds.
                    int diamondReward = 500 / game.mapRoute.rank + 50;
                    int soulReward = 100000 / game.mapRoute.rank + 50;
                    this.view.dialogHeight += diamondReward;
                    game.hero.soulPoints += soulReward;
                    game.gaugeBuf[1] = 1;
                    this.view.enterMap(false);
                    MessageDialog.getInstance(game).show("领取每日排名奖励，钻石币+" + diamondReward + "，魂+" + soulReward, (short[])null, 2);
                }

                this.view.resetInput();
                break;
            case 55:
                // A purchase is offered only with no attempts left and gaugeBuf[2] below 100, the
                // same test paintIdle uses to mark the button; the confirm dialog's result gates
                // it.
                if (game.mapRoute.stillTimers == 0) {
                    if (game.gaugeBuf[2] < 100 && MessageDialog.getInstance(game).show("是否增加挑战次数(每天最多10次)？需消耗钻石" + 10, 0)) {
                        // The 10-diamond cost is taken only when the balance covers it, and then
                        // the attempt count, the purchase count and PvpController.bonusPending
                        // change together.
                        if (this.view.dialogHeight >= 10) {
                            this.view.dialogHeight -= 10;
                            game.mapRoute.stillTimers++;
                            PvpController.bonusPending = true;
                            game.gaugeBuf[2]++;
                            this.view.enterMap(false);
                        } else {
                            MessageDialog.getInstance(game).show("钻石不足", (short[])null, 2);
                        }
                    }
                }

                this.view.resetInput();
        }

        // Every path except -7 and 48 ends here, setting cursor 8 and bit 1 of redrawFlags so the
        // screen is repainted.
        this.cursorIndex = 8;
        game.redrawFlags |= 1;
    }

    @Override
    void paintIdle(CanvasPainter painter, int phase) {
        this.paintCursor(painter, this.cursorIndex, 0);

        // Per slot: tile 4 gets the challenge marker, skipped for the player's own rank as in the
        // touch test, tile 8 the rank, tiles 12 and 16 frames column 4 plus 1 and plus 4, tile 20
        // frame 7 with the level, and tile 24 the name.
        for (int slot = 0; slot < challengeCount; ++slot) {
            short[] slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 4);
            if (Integer.parseInt(game.mapRoute.pvpList[slot][0]) != game.mapRoute.rank) {
                this.view.drawSpriteAt(painter, this.view.panelSprites, slotCoords[0], slotCoords[1], 25, 0, (short[])null);
            }

            slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 8);
            drawLabel(painter, slotCoords[0], slotCoords[1] - textOffset, "" + game.mapRoute.pvpList[slot][0], 15, 15);

            slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 12);
            this.view.drawSpriteAt(painter, this.view.panelSprites, slotCoords[0], slotCoords[1], 25, Integer.parseInt(game.mapRoute.pvpList[slot][4]) + 1, (short[])null);

            slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 16);
            this.view.drawSpriteAt(painter, this.view.panelSprites, slotCoords[0], slotCoords[1], 25, Integer.parseInt(game.mapRoute.pvpList[slot][4]) + 4, (short[])null);

            slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 20);
            this.view.drawSpriteAt(painter, this.view.panelSprites, slotCoords[0], slotCoords[1], 25, 7, (short[])null);

            // Displayed level is clamped to 1..99
            int level = Integer.parseInt(game.mapRoute.pvpList[slot][2]);
            if (level <= 0) {
                level = 1;
            } else if (level > 99) {
                level = 99;
            }

            drawLabel(painter, slotCoords[0] + 28, slotCoords[1] - 2, "" + level, 15, 15);
            slotCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 24);

            // Shift the name right according to the number of digits in the rank
            int nameOffset;
            // For rank 1234, /10000 is 0 and /1000 is 1, so the name moves 45 pixels, 15 per digit
            // beyond the first.
            if (Integer.parseInt(game.mapRoute.pvpList[slot][0]) / 10000 > 0) {
                nameOffset = 60;
            } else if (Integer.parseInt(game.mapRoute.pvpList[slot][0]) / 1000 > 0) {
                nameOffset = 45;
            } else if (Integer.parseInt(game.mapRoute.pvpList[slot][0]) / 100 > 0) {
                nameOffset = 30;
            } else if (Integer.parseInt(game.mapRoute.pvpList[slot][0]) / 10 > 0) {
                nameOffset = 15;
            } else {
                nameOffset = 0;
            }

            GameView.drawButtonLabel(game.mapRoute.pvpList[slot][1], nameOffset + slotCoords[0], slotCoords[1] - GameView.font.getHeight() / 2, painter, 16777215, 0, 20, true, GameView.font);
        }

        short[] coords;
        int labelX = (coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 28))[0];
        int labelY = coords[1];

        short textLeft;
        // Tile 28 shows the player's rank and tile 29 the challenges left.
        drawLabel(painter, labelX, labelY - textOffset, "" + game.mapRoute.rank, 15, 15);
        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 29);
        textLeft = coords[0];
        labelY = coords[1];

        drawLabel(painter, textLeft, labelY - textOffset, "" + game.mapRoute.stillTimers, 15, 15);
        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 30);
        // Frame 9 marks each reward button while its gaugeBuf entry is still 0, matching the
        // checks in cases 49 and 51.
        if (game.gaugeBuf[0] == 0) {
            this.view.drawSpriteAt(painter, this.view.panelSprites, coords[0], coords[1], 25, 9, (short[])null);
        }

        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 31);
        if (game.gaugeBuf[1] == 0) {
            this.view.drawSpriteAt(painter, this.view.panelSprites, coords[0], coords[1], 25, 9, (short[])null);
        }

        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 32);
        if (game.mapRoute.stillTimers == 0 && game.gaugeBuf[2] < 100) {
            this.view.drawSpriteAt(painter, this.view.panelSprites, coords[0], coords[1], 25, 8, (short[])null);
        }

        textLeft = (coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 33))[0];
        int textTop = coords[1];
        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 34);
        short textRight = coords[0];
        // The text uses the case 51 formulas so the amounts shown equal those granted; the wrap
        // width is the box width less 20, leaving 10 pixels each side.
        String[] lines = this.view.wrapLines("您当前的排名可以获取钻石币" + (500 / game.mapRoute.rank + 50) + "、魂" + (100000 / game.mapRoute.rank + 50), textRight - textLeft - 20, false, 0, true);
        int lineCount = (coords[1] - textTop) / this.view.lineHeight;
        // Center the lines that fit vertically inside the text box
        int lineY = (coords[1] - textTop - lineCount * this.view.lineHeight) / 2;
        int line = 0;

        while(line < lineCount && line < lines.length) {
            GameView.drawLabelColor(lines[line], textLeft + 10, textTop + lineY, painter, 5513217, 5513217, 20);
            lineY += this.view.lineHeight;
            ++line;
        }

        coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
        short backX = coords[0];
        short backY = coords[1];
        // Status icons are placed at the back tile's x mirrored across the view width.
        this.paintStatusIcons(painter, GameView.viewWidth - backX, backY, 4);
        // Painting clears the flags that handleTouch sets, so the next repaint waits for another
        // touch.
        game.redrawFlags = 0;
    }
}
