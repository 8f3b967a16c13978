/*
 * Runs a storage screen with two item grids, the bag from menuItems and storage from equipRows, as
 * a small state machine in pageFlag: 0 picks a grid, 1 and 2 browse the bag or storage grid, 3
 * shows an action menu for the selected cell and 4 shows a scrollable detail popup. handleInput
 * rebuilds its hit boxes on every call, turns a packed touch point into a direction code, then
 * switches on that code to move cursors, change state, run a menu option or buy one more storage
 * row for gold. paintIdle draws both grids, the cursor and the selected item's title in its rarity
 * colour, plus an auto-scrolling description with enchant, socket and refine lines. The grid
 * paints in states 1 and 2 also store titleText, rarity, descLines and detailText, and states 3
 * and 4 show those stored values. Menu options 8 and 9 pass the selected row to storeRow or
 * takeRow and rebuild the lists; option 10 opens the popup.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

/**
 * 仓库界面
 * 在背包与仓库之间存取物品，并显示物品详情
 */
public class ForgeMenu extends BattleMenu {
    /**
     * First wrapped line shown in the state-4 popup; option 10 resets it to 0, and the movement
     * case changes it only when the text is longer than one page.
     */
    int detailScroll;
    /**
     * The selected item's name, a colon and line break, then its description and extra lines;
     * rebuilt on every state-1 or state-2 paint and wrapped again for the popup in state 4.
     */
    String detailText;
    /**
     * titleText and rarity are written by the grid paints of states 1 and 2 and read back
     * unchanged in states 3 and 4, where the selected row is no longer looked up.
     */
    String titleText;
    int rarity;
    
    /**
     * scrollY is the pixel offset of the description lines and scrollTick paces it; both go back
     * to 0 whenever the selection, grid or list changes, so new text starts at its top.
     */
    short scrollY = 0;
    short scrollTick = 0;
    /**
     * Number of whole lines that fit in the description box; it stays 0 until a grid paint sets
     * it.
     */
    int linesPerPage = 0;
    
    /**
     * Both start as one empty line so the length checks in paintIdle and handleInput work before
     * any text has been wrapped.
     */
    String[] descLines = {""};
    String[] detailLines = {""};
    /**
     * Screen position of the cursor sprite, recorded while the active grid is drawn and painted
     * after everything else; -1 in either coordinate means no cursor is drawn.
     */
    int cursorX = -1;
    int cursorY = -1;
    
    /**
     * choice is the panel button hit by the current tap in state 0 and prevChoice the last panel
     * button hit. prevChoice starts at 101, the first panel's code, so the first tap on that panel
     * opens it at once, while the second panel needs two taps.
     */
    private int choice;
    private int prevChoice = 101;

    public ForgeMenu(GameState core) {
        super(core);
        view = core.host;
        
        // gridParams[2] is the cell pitch in pixels, [1] the number of visible rows and [0] the
        // number of columns. paintIdle and moveCursor compute the same layout from them, so a
        // change here moves both drawing and hit testing.
        gridParams[2] = 55;
        gridParams[1] = 3;
        gridParams[0] = 5;
        
        pageFlag = 0;
        
        // listLength and listLength2 are the number of cells drawn in the bag and storage grids;
        // cells past the end of menuItems or equipRows are drawn empty.
        buildMenuList(2, 10);
        listLength = pageSize(0, 1);
        listLength2 = pageSize(0, 2);
    }

    /**
     * The direction code comes from the caller, or from a touch when selection is non-zero. The
     * switch below acts on it for the current pageFlag and always ends by requesting a repaint,
     * except that backing out of state 0 returns early.
     */
    void handleInput(int direction, int state, int selection) {
        // Hit boxes are registered anew on every call, so each state's buttons exist only while
        // that state is active.
        view.clearHitBoxes();
        
        if (selection != 0) {
            game.host.playEffectSlot(66);
            // selection packs the touch point with x in the high 16 bits and y in the low 16 bits;
            // for example (120 << 16) | 300 gives x 120 and y 300.
            int touchX = selection >> 16;
            int touchY = selection & 65535;
            view.clearTouch();
            
            short[] coords;
            short x;
            short y;
            
            coords = view.getTileCoords(null, view.panelSprites, 
                    GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 0);
            x = coords[0];
            y = coords[1];
            
            coords = view.getTileCoords(null, view.panelSprites,
                    GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
            // Close button, 140 by 70 pixels up and to the left of point 1 of the current layout;
            // its code -7 steps back one level.
            view.setButton(1, coords[0] - 140, coords[1] - 70, 140, 70, -7);
            
            short x2;
            short y2;
            
            direction = view.hitTest(touchX, touchY);
            
            coords = view.getTileCoords(null, view.panelSprites,
                    GameView.viewWidth / 2, GameView.viewHeight / 2, 11, 16);
            // Button 10 answers 48, the storage expansion, and is picked up by the later hitTest
            // calls in every state.
            view.setButton(10, coords[0] - 8 - 16, coords[1] - 4 - 10, 80, 24, 48);
            
            if (pageFlag == 0) {
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 2);
                x = coords[0];
                y = coords[1];
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 3);
                // The two panel rectangles, between layout points 2 and 3 and between points 4 and
                // 5, answer 101 and 102.
                view.setButton(2, x, y, coords[0] - x, coords[1] - y, 101);
                
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 4);
                x2 = coords[0];
                y2 = coords[1];
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 5);
                view.setButton(3, x2, y2, coords[0] - x2, coords[1] - y2, 102);
                
                direction = view.hitTest(touchX, touchY);
                
                // Only panel codes are remembered, so a tap on the expand button in between keeps
                // the last panel that was tapped.
                if (choice > 100) {
                    prevChoice = choice;
                }
                
                choice = view.hitTest(touchX, touchY);
                
                // A second tap on the same panel becomes 53, the confirm code, which opens that
                // grid; a first tap only moves startRow. Tapping 102 twice, for example: the first
                // tap leaves prevChoice at 101, the second sets it to 102 and matches.
                if (choice == prevChoice) {
                    direction = 53;
                }
                
                if (choice == 101) {
                    // startRow follows the last tapped panel and decides where the highlight box
                    // is drawn.
                    startRow = 0;
                } else if (choice == 102) {
                    startRow = 1;
                }
                
            } else if (pageFlag == 1) {
                // Part 3 is tested before part 4 moves the selection, so a tap on the selected
                // cell confirms it, and a tap on any other cell selects it and restarts the
                // description scroll.
                direction = moveCursor(touchX, touchY, scrollY, 3, 0);
                if (moveCursor(touchX, touchY, scrollY, 4, 0) == 0) {
                    scrollY = 0;
                    scrollTick = 0;
                }
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 2);
                x = coords[0];
                y = coords[1];
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 3);
                // Arrow buttons, 35 pixels square, placed 6 and 8 pixels up and left of where
                // paintIdle draws the arrow sprites for this grid; their codes 50 and 56 go to the
                // movement case.
                view.setButton(2, coords[0] + 11 - 6, y + 13 - 8, 35, 35, 50);
                view.setButton(3, coords[0] + 11 - 6, y + 128 - 8, 35, 35, 56);
                
            } else if (pageFlag == 2) {
                direction = moveCursor(touchX, touchY, scrollY, 3, 1);
                if (moveCursor(touchX, touchY, scrollY, 4, 1) == 0) {
                    scrollY = 0;
                    scrollTick = 0;
                }
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 4);
                x = coords[0];
                y = coords[1];
                coords = view.getTileCoords(null, view.panelSprites,
                        GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 5);
                view.setButton(2, coords[0] + 11 - 6, y + 13 - 8, 35, 35, 50);
                view.setButton(3, coords[0] + 11 - 6, y + 128 - 8, 35, 35, 56);
                
            } else if (pageFlag == 3) {
                // The action menu has its own hit test; if it reports -50 or 0, the shared buttons
                // are tried below.
                direction = hitActionMenu(touchX, touchY);
                
            } else if (pageFlag == 4) {
                view.clearTouch();
                // The popup is 280 by 300 pixels around the screen centre: a 75-pixel close button
                // sits in its lower right corner, and its left and right halves send 50 and 56,
                // which scroll the text in the movement case.
                view.setButton(0, ((short) 280) / 2 + GameView.viewWidth / 2 - 75, 
                        GameView.viewHeight / 2 + 150 - 75, 75, 75, -7);
                view.setButton(1, (GameView.viewWidth >> 1) - 140, 
                        GameView.viewHeight / 2 - 150, 140, 300, 50);
                view.setButton(2, GameView.viewWidth >> 1, 
                        GameView.viewHeight / 2 - 150, 140, 300, 56);
                direction = view.hitTest(touchX, touchY);
            }

            // -50 means the state's own test missed and 0 that it only moved the selection; either
            // way the shared buttons registered above, such as close, expand or the arrows, get a
            // chance.
            if (direction == -50 || direction == 0) {
                direction = view.hitTest(touchX, touchY);
            }
        }
        
        switch (direction) {
            case -7:
                // Back: state 0 leaves the screen through resetBattle, states 1 and 2 return to
                // the panel picker, and states 3 and 4 return to the grid named by startRow.
                switch (pageFlag) {
                    case 0:
                        resetBattle();
                        return;
                    case 1:
                        pageFlag = 0;
                        break;
                    case 2:
                        pageFlag = 0;
                        break;
                    case 3:
                    case 4:
                        // Leaving the menu or popup resets the option index and calls clearBuffer
                        // before the grid is shown again.
                        pageIndex = 0;
                        clearBuffer();
                        if (startRow == 0) {
                            pageFlag = 1;
                        } else if (startRow == 1) {
                            pageFlag = 2;
                        }
                        break;
                }
                view.resetInput();
                break;
                
            case 48:
                // 花费金钱扩充一行仓库
                if (pageFlag <= 2) {
                    // The price doubles with each purchase: 1000 gold at attackCount 0, then 2000,
                    // 4000 and 8000. attackCount is capped at 3 after the increment, so the price
                    // stops at 8000 while moveCount keeps counting purchases.
                    int cost = power(2, game.attackCount) * 1000;
                    // Nothing happens unless the confirmation dialog returns true; the gold check
                    // only comes after it.
                    if (MessageDialog.getInstance(game).show("是否花费" + cost + "金多开启一行仓库？", 0)) {
                        if (game.hero.gold >= cost) {
                            game.hero.gold -= cost;
                            game.moveCount++;
                            game.attackCount++;
                            if (game.attackCount > 3) {
                                game.attackCount = 3;
                            }
                            // The storage cell count is recomputed at once, so the new row is
                            // drawn and also counted by the capacity check of option 8.
                            listLength2 = pageSize(0, 2);
                            view.enterMap(false);
                            MessageDialog.getInstance(game).show("仓库已扩容", null, 2);
                        } else {
                            // With too little gold nothing changes apart from the message.
                            MessageDialog.getInstance(game).show("金钱不足", null, 2);
                        }
                    }
                }
                view.resetInput();
                break;
                
            case -6:
            case -5:
            case 53:
                // Confirm: from the picker, startRow 0 opens state 1 and startRow 1 opens state 2;
                // in a grid the action menu opens only when the cursor is on a filled row, so
                // empty cells are ignored; in the menu the highlighted option runs.
                if (pageFlag == 0) {
                    pageFlag = (byte) (startRow + 1);
                    scrollY = 0;
                    scrollTick = 0;
                } else if (pageFlag == 1 && menuItems != null && cursorPos < menuItems.length) {
                    // buildOptions must run before state 3 is entered, since both the menu paint
                    // and activateOption index itemSlots.
                    buildOptions(cursorPos);
                    pageFlag = 3;
                } else if (pageFlag == 2 && equipRows != null && cursorPos2 < equipRows.length) {
                    buildOptions(cursorPos2);
                    pageFlag = 3;
                } else if (pageFlag == 3) {
                    activateOption(pageIndex);
                }
                view.resetInput();
                break;
                
            case 54:
            case 52:
            case 50:
            case 56:
            case -4:
            case -3:
            case -2:
            case -1:
                switch (pageFlag) {
                    case 0:
                        // In the picker any direction moves startRow within a range of 2, choosing
                        // which panel the highlight box and a later confirm use.
                        startRow = (byte) GameView.moveCursor(startRow, 2, direction, 6);
                        break;
                    case 1: {
                        // Any cursor move in a grid restarts the description at its top.
                        scrollY = 0;
                        scrollTick = 0;
                        // The row count is the ceiling of listLength / columns: with 12 cells and
                        // 5 columns, 12 / 5 + (2 + 4) / 5 gives 2 + 1 = 3. snapPosition moves over
                        // all rows, not only the visible page, with listLength - 1 as the last
                        // index.
                        int rows = listLength / gridParams[0]
                                + (listLength % gridParams[0] + (gridParams[0] - 1)) / gridParams[0];
                        cursorPos = (short) snapPosition(cursorPos, rows, gridParams[0], listLength - 1, direction);
                        break;
                    }
                    case 2: {
                        scrollY = 0;
                        scrollTick = 0;
                        int rows = listLength2 / gridParams[0]
                                + (listLength2 % gridParams[0] + (gridParams[0] - 1)) / gridParams[0];
                        cursorPos2 = (short) snapPosition(cursorPos2, rows, gridParams[0], listLength2 - 1, direction);
                        break;
                    }
                    case 3:
                        // Moves the highlight within the options built by buildOptions.
                        pageIndex = (byte) GameView.moveCursor(pageIndex, itemSlots.length, direction, 2);
                        break;
                    case 4: {
                        // Scroll range for the detail panel. With 20 wrapped lines and lineHeight
                        // 20, a page is 14 lines and 20 - 14 + 1 = 7 is passed as the range. Text
                        // that fits on one page never scrolls. detailLines comes from the last
                        // paint.
                        int pageLines = 290 / view.lineHeight;
                        if (detailLines.length > pageLines) {
                            detailScroll = GameView.moveCursor(detailScroll, detailLines.length - pageLines + 1, direction, 2);
                        }
                        break;
                    }
                }
                view.resetInput();
                break;
        }
        
        // Every layout lookup uses cursorIndex as the layout id, and button 10 above already asks
        // for 11 directly. Bit 1 of redrawFlags requests a repaint, and paintIdle clears it.
        cursorIndex = 11;
        game.redrawFlags |= 1;
    }

    /**
     * Draws the whole screen each frame: both grids, the highlight box around the panel named by
     * startRow, the selected item's title and description, the cursor, then the action menu or
     * detail popup on top when their state is active, and last the description auto-scroll.
     */
    @Override
    void paintIdle(CanvasPainter g, int ticks) {
        byte spacing = gridParams[2];
        byte cols = gridParams[0];
        
        int rows;
        int offsetY;
        int offsetX;
        
        paintCursor(g, cursorIndex, 2);
        
        short x1, y1, x2, y2;
        
        short[] coords = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 2);
        short x = coords[0];
        short y = coords[1];
        short[] coords4 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 3);
        rows = listLength / cols + (listLength % cols + (cols - 1)) / cols;
        // offsetX and offsetY centre the grid in its panel, 16 being the icon size: a panel 260
        // pixels wide gives (260 - 4 * 55 - 16) / 2 = 12 with the constructor's values.
        offsetX = (coords4[0] - x - (cols - 1) * spacing - 16) / 2;
        offsetY = (coords4[1] - y - (gridParams[1] - 1) * spacing - 16) / 2;
        
        // Only gridParams[1] rows show at once, so one page holds rows * cols cells.
        if (rows > gridParams[1]) {
            rows = gridParams[1];
        }
        
        // The page shown is the one holding the cursor: with 15 cells per page, cursorPos 17
        // starts the page at cell 15. moveCursor uses the same formula, so taps land on the cells
        // drawn here.
        int scrollOffset = (cursorPos / (rows * cols)) * (rows * cols);
        int i = 0;
        int j = 0;
        int cursorRow = offsetY + y;
        
        while (j < rows) {
            int cursorCol;
            for (cursorCol = 0; cursorCol < cols; cursorCol++) {
                i = j * cols + cursorCol + scrollOffset;
                int iconX = cursorCol * spacing + x + offsetX;
                // Cells up to listLength are drawn; those past the end of menuItems show only the
                // empty slot sprite.
                if (i >= listLength) {
                    break;
                }
                
                view.drawSpriteAt(g, view.uiSprites, iconX + 8, cursorRow + 8, 4, 4, null);
                
                if (menuItems != null && i < menuItems.length) {
                    // Column 10 of a row picks the icon frame and column 2 is the number drawn at
                    // the cell's lower right; two-digit numbers start 8 pixels further left so
                    // they fit.
                    view.drawSpriteAt(g, GameView.glyphSprites, iconX + 1, cursorRow + 1, 9, menuItems[i][10], null);
                    if (menuItems[i][2] > 9) {
                        game.host.drawGlyphs(g, iconX + 21 - 8, cursorRow + 17, "" + (int) menuItems[i][2], false, null, 21, 8);
                    } else {
                        game.host.drawGlyphs(g, iconX + 21, cursorRow + 17, "" + (int) menuItems[i][2], false, null, 21, 8);
                    }
                }
                
                // The cursor position is recorded here but drawn after all panels so it lies on
                // top.
                if (i == cursorPos && pageFlag == 1) {
                    cursorX = iconX + 8;
                    cursorY = cursorRow + 8;
                }
            }
            
            // The inner loop breaks at the first cell past listLength, and this check then stops
            // the rows too.
            if (i >= listLength) {
                break;
            }
            j++;
            cursorRow += spacing;
        }
        
        // Up arrow when the cursor is not on the first page; down arrow when it is before the
        // start of the last page. With 40 cells and 15 per page the last page starts at 39 / 15 *
        // 15 = 30, so cursorPos 20 shows the down arrow.
        if (cursorPos >= rows * cols && pageFlag == 1) {
            view.drawSpriteAt(g, view.uiSprites, coords4[0] + 11, y + 13, 4, 2, null);
        }
        if (cursorPos < ((listLength - 1) / (rows * cols)) * (rows * cols) && pageFlag == 1) {
            view.drawSpriteAt(g, view.uiSprites, coords4[0] + 11, y + 128, 4, 3, null);
        }
        
        // The storage grid repeats the same layout between layout points 4 and 5, using
        // listLength2, equipRows and cursorPos2.
        coords = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 4);
        x = coords[0];
        y = coords[1];
        coords4 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 5);
        rows = listLength2 / cols + (listLength2 % cols + (cols - 1)) / cols;
        offsetX = (coords4[0] - x - (cols - 1) * spacing - 16) / 2;
        offsetY = (coords4[1] - y - (gridParams[1] + 0 - 1) * spacing - 16) / 2;
        
        if (rows > gridParams[1] + 0) {
            rows = gridParams[1] + 0;
        }
        
        scrollOffset = (cursorPos2 / (rows * cols)) * (rows * cols);
        i = 0;
        j = 0;
        cursorRow = offsetY + y;
        
        while (j < rows) {
            for (int cursorCol = 0; cursorCol < cols; cursorCol++) {
                i = j * cols + cursorCol + scrollOffset;
                int iconX = cursorCol * spacing + x + offsetX;
                if (i >= listLength2) {
                    break;
                }
                
                view.drawSpriteAt(g, view.uiSprites, iconX + 8, cursorRow + 8, 4, 4, null);
                
                if (equipRows != null && i < equipRows.length) {
                    view.drawSpriteAt(g, GameView.glyphSprites, iconX + 1, cursorRow + 1, 9, equipRows[i][10], null);
                    if (equipRows[i][2] > 9) {
                        game.host.drawGlyphs(g, iconX + 21 - 8, cursorRow + 17, "" + (int) equipRows[i][2], false, null, 21, 8);
                    } else {
                        game.host.drawGlyphs(g, iconX + 21, cursorRow + 17, "" + (int) equipRows[i][2], false, null, 21, 8);
                    }
                }
                
                if (i == cursorPos2 && pageFlag == 2) {
                    cursorX = iconX + 8;
                    cursorY = cursorRow + 8;
                }
            }
            
            if (i >= listLength2) {
                break;
            }
            j++;
            cursorRow += spacing;
        }
        
        if (cursorPos2 >= rows * cols && pageFlag == 2) {
            view.drawSpriteAt(g, view.uiSprites, coords4[0] + 11, y + 13, 4, 2, null);
        }
        if (cursorPos2 < ((listLength2 - 1) / (rows * cols)) * (rows * cols) && pageFlag == 2) {
            view.drawSpriteAt(g, view.uiSprites, coords4[0] + 11, y + 128, 4, 3, null);
        }
        
        if (pageFlag >= 0) {
            // The highlight box surrounds the panel chosen by startRow, points 2 and 3 or points 4
            // and 5. In the picker it pulses outward by (statSlots[0] / 4) % 3 pixels on each
            // side; inside any other state it stays still.
            coords = view.getTileCoords(null, view.panelSprites,
                    GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, startRow * 2 + 2);
            x = coords[0];
            y = coords[1];
            coords4 = view.getTileCoords(null, view.panelSprites,
                    GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, startRow * 2 + 3);
            g.setColor(0xFFFF00);
            offsetX = (game.statSlots[0] / 4) % 3;
            if (pageFlag > 0) {
                offsetX = 0;
            }
            g.drawRect(x + 1 - offsetX, y + 1 - offsetX, coords4[0] - x - 2 + offsetX * 2, coords4[1] - y - 3 + offsetX * 2);
        }
        
        // Points 8 and 9 frame the title, which is centred between their x values, and points 6, 9
        // and 7 bound the description box.
        short[] coords6 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 8);
        x = coords6[0];
        y = coords6[1];
        
        short[] coords5 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 9);
        x2 = coords5[0];
        y2 = coords5[1];
        
        short[] coords7 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 6);
        x1 = coords7[0];
        y1 = coords7[1];
        
        coords4 = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 7);
        
        int lineOffset;
        if (pageFlag == 1 && menuItems != null && cursorPos < menuItems.length) {
            titleText = itemName(cursorPos, 0);
            rarity = 0;
            // Rarity is read from column 13 of itemData (kind 0) or mapData (kind 1), or from
            // column 4 of miscData (kind 3). Kind 2 stays 0.
            if (menuItems[cursorPos][1] < 2) {
                rarity = view.accessSlot(
                        menuItems[cursorPos][1] == 0 ? view.itemData : view.mapData,
                        menuItems[cursorPos][0],
                        13, 0, null, false);
            }
            if (menuItems[cursorPos][1] == 3) {
                rarity = view.accessSlot(view.miscData, menuItems[cursorPos][0], 4, 0, null, false);
            }
            
            // Colours for rarity 0 to 6; any other value keeps the colour already set.
            switch (rarity) {
                case 0:
                case 1:
                    g.setColor(0xFFFFFF);
                    break;
                case 2:
                    g.setColor(0x077A22);
                    break;
                case 3:
                    g.setColor(0x0057B0);
                    break;
                case 4:
                    g.setColor(0xC100D8);
                    break;
                case 5:
                    g.setColor(0xEE3E00);
                    break;
                case 6:
                    g.setColor(0xFF0000);
                    break;
            }
            g.drawString(titleText, (x + x2) / 2, y + 2, 17);
            
            if (menuItems != null && cursorPos < menuItems.length) {
                g.setColor(0);
                
                String magicText = "";
                // Column 3 equal to 1 adds an enchant line from column 4, and a column 3 below 9
                // adds one line per socket; an id of 0 prints 无 on that line.
                if (menuItems[cursorPos][3] == 1) {
                    String[] mText = {""};
                    if (menuItems[cursorPos][4] > 0) {
                        // Enchant ids start at 1: id 1 maps to entry equipOffset.
                        view.accessSlot(view.mapData, menuItems[cursorPos][4] + game.hero.equipOffset - 1, 0, 0, mText, false);
                        mText[0] = GameView.splitLines(mText[0], '/')[1];
                    } else {
                        mText[0] = "无";
                    }
                    magicText = magicText + "\n附魔：" + mText[0];
                }
                
                if (menuItems[cursorPos][3] < 9) {
                    // The socket count comes from socketCount of the item id, and gem ids are stored
                    // from row[5] onward, offset by gemIdBase - 1.
                    byte socketNum = socketCount(menuItems[cursorPos][0]);
                    if (socketNum > 0) {
                        for (int k = 0; k < socketNum; k++) {
                            String[] gemText = {""};
                            if (menuItems[cursorPos][k + 5] > 0) {
                                view.accessSlot(view.mapData, menuItems[cursorPos][k + 5] + game.hero.gemIdBase - 1, 0, 0, gemText, false);
                                gemText[0] = GameView.splitLines(gemText[0], '/')[1];
                            } else {
                                gemText[0] = "无";
                            }
                            magicText = magicText + "\n孔" + (k + 1) + "：" + gemText[0];
                        }
                    }
                }
                
                if (menuItems[cursorPos][8] > 0) {
                    magicText = magicText + "\n精炼:+";
                    // Refine bonus = (triangularSum(level) when row[3] is 1, else the level itself)
                    // * itemData column 13. That is then multiplied by 3 as attack, or by 5 as
                    // defense. For example, level 2 with column value 3 and row[3] not 1 gives 2 *
                    // 3 * 5 = 30 defense.
                    int typeVal = view.accessSlot(view.itemData, menuItems[cursorPos][0], 13, 0, null, false);
                    int refineVal = menuItems[cursorPos][3] == 1 ? 
                            game.triangularSum(menuItems[cursorPos][8]) : 
                            menuItems[cursorPos][8];
                    refineVal *= typeVal;
                    magicText = magicText + (menuItems[cursorPos][3] == 1 ? refineVal * 3 : refineVal * 5);
                    magicText = magicText + (menuItems[cursorPos][3] == 1 ? "攻击" : "防御");
                }
                
                // The box text is wrapped to the box width minus 40; detailText holds the same
                // text headed by the name for the state-4 popup.
                descLines = view.wrapLines(itemDescription(cursorPos) + magicText, 
                        coords4[0] - x1 - 40, false, 0, true);
                detailText = itemName(cursorPos, 0) + "：\n" +
                        itemDescription(cursorPos) + magicText;
                
                g.setClip(x1 + 5, y2 + 2, coords4[0] - x1 - 10, coords4[1] - y2 - 5);
                // linesPerPage counts whole lines in the box and the leftover height is split
                // above and below: a 150-pixel box with lineHeight 20 gives 7 lines and an offset
                // of 5.
                linesPerPage = (coords4[1] - y2) / view.lineHeight;
                int maxLines = coords4[1] - y1;
                lineOffset = (coords4[1] - y2 - view.lineHeight * linesPerPage) / 2;
                
                for (int k = 0; k < maxLines && k < descLines.length; k++) {
                    // Every line is shifted up by scrollY; the clip set above hides what leaves
                    // the box.
                    GameView.drawLabelColor(descLines[k], x1 + 20, y2 + lineOffset - scrollY, g, 0x542001, 0x542001, 20);
                    lineOffset += view.lineHeight;
                }
            }
        }

        // Same title and description as for the bag, built from equipRows and cursorPos2.
        if (pageFlag == 2) {
            if (equipRows != null && cursorPos2 < equipRows.length) {
                titleText = itemName(cursorPos2, 0);
                rarity = 0;
                if (equipRows[cursorPos2][1] < 2) {
                    rarity = view.accessSlot(
                            equipRows[cursorPos2][1] == 0 ? view.itemData : view.mapData,
                            equipRows[cursorPos2][0],
                            13, 0, null, false);
                }
                if (equipRows[cursorPos2][1] == 3) {
                    rarity = view.accessSlot(view.miscData, equipRows[cursorPos2][0], 4, 0, null, false);
                }
                
                switch (rarity) {
                    case 0:
                    case 1:
                        g.setColor(0xFFFFFF);
                        break;
                    case 2:
                        g.setColor(0x077A22);
                        break;
                    case 3:
                        g.setColor(0x0057B0);
                        break;
                    case 4:
                        g.setColor(0xC100D8);
                        break;
                    case 5:
                        g.setColor(0xEE3E00);
                        break;
                    case 6:
                        g.setColor(0xFF0000);
                        break;
                }
                g.drawString(titleText, (x + x2) / 2, y + 2, 17);
            }
            
            if (equipRows != null && cursorPos2 < equipRows.length) {
                g.setColor(0);
                String magicText = "";
                
                if (equipRows[cursorPos2][3] == 1) {
                    String[] mText = {""};
                    if (equipRows[cursorPos2][4] > 0) {
                        view.accessSlot(view.mapData, equipRows[cursorPos2][4] + game.hero.equipOffset - 1, 0, 0, mText, false);
                        mText[0] = GameView.splitLines(mText[0], '/')[1];
                    } else {
                        mText[0] = "无";
                    }
                    magicText = magicText + "\n附魔：" + mText[0];
                }
                
                if (equipRows[cursorPos2][3] < 9) {
                    byte socketNum = socketCount(equipRows[cursorPos2][0]);
                    if (socketNum > 0) {
                        for (int k = 0; k < socketNum; k++) {
                            String[] gemText = {""};
                            if (equipRows[cursorPos2][k + 5] > 0) {
                                view.accessSlot(view.mapData, equipRows[cursorPos2][k + 5] + game.hero.gemIdBase - 1, 0, 0, gemText, false);
                                gemText[0] = GameView.splitLines(gemText[0], '/')[1];
                            } else {
                                gemText[0] = "无";
                            }
                            magicText = magicText + "\n孔" + (k + 1) + "：" + gemText[0];
                        }
                    }
                }
                
                if (equipRows[cursorPos2][8] > 0) {
                    magicText = magicText + "\n精炼:+";
                    int typeVal = view.accessSlot(view.itemData, equipRows[cursorPos2][0], 13, 0, null, false);
                    int refineVal = equipRows[cursorPos2][3] == 1 ? 
                            game.triangularSum(equipRows[cursorPos2][8]) : 
                            equipRows[cursorPos2][8];
                    refineVal *= typeVal;
                    magicText = magicText + (equipRows[cursorPos2][3] == 1 ? refineVal * 3 : refineVal * 5);
                    magicText = magicText + (equipRows[cursorPos2][3] == 1 ? "攻击" : "防御");
                }
                
                descLines = view.wrapLines(itemDescription(cursorPos2) + magicText,
                        coords4[0] - x1 - 40, false, 0, true);
                detailText = itemName(cursorPos2, 0) + "：\n" +
                        itemDescription(cursorPos2) + magicText;
                
                g.setClip(x1 + 5, y2 + 2, coords4[0] - x1 - 10, coords4[1] - y2 - 5);
                linesPerPage = (coords4[1] - y2) / view.lineHeight;
                int maxLines = coords4[1] - y1;
                lineOffset = (coords4[1] - y2 - view.lineHeight * linesPerPage) / 2;
                
                for (int k = 0; k < maxLines && k < descLines.length; k++) {
                    GameView.drawLabelColor(descLines[k], x1 + 20, y2 + lineOffset - scrollY, g, 0x542001, 0x542001, 20);
                    lineOffset += view.lineHeight;
                }
            }
        }

        // The menu and popup states keep showing the title, rarity and wrapped lines left by the
        // last grid paint, because itemName and itemDescription return empty text outside states 1
        // and 2.
        if (pageFlag >= 3) {
            switch (rarity) {
                case 0:
                case 1:
                    g.setColor(0xFFFFFF);
                    break;
                case 2:
                    g.setColor(0x077A22);
                    break;
                case 3:
                    g.setColor(0x0057B0);
                    break;
                case 4:
                    g.setColor(0xC100D8);
                    break;
                case 5:
                    g.setColor(0xEE3E00);
                    break;
                case 6:
                    g.setColor(0xFF0000);
                    break;
            }
            g.drawString(titleText, (x + x2) / 2, y + 2, 17);
            
            g.setClip(x1 + 5, y2 + 2, coords4[0] - x1 - 10, coords4[1] - y2 - 5);
            linesPerPage = (coords4[1] - y2) / view.lineHeight;
            int maxLines = coords4[1] - y1;
            lineOffset = (coords4[1] - y2 - view.lineHeight * linesPerPage) / 2;
            
            for (int k = 0; k < maxLines && k < descLines.length; k++) {
                GameView.drawLabelColor(descLines[k], x1 + 20, y2 + lineOffset - scrollY, g, 0x542001, 0x542001, 20);
                lineOffset += view.lineHeight;
            }
        }
        
        // No cursor in the picker; in states 3 and 4 the last recorded grid position stays, so the
        // selected cell remains marked.
        if (pageFlag == 0) {
            cursorX = -1;
            cursorY = -1;
        }

        if (cursorX != -1 && cursorY != -1) {
            view.drawSpriteAt(g, view.uiSprites, cursorX, cursorY, 4, 5, null);
        }
        
        if (pageFlag == 3) {
            // The menu box is 50 pixels per option plus one more 50, 200 pixels wide, centred on
            // screen.
            short menuHeight = (short) ((itemSlots.length + 1) * 50);
            short menuWidth = (short) 200;
            
            view.drawSprite(g, GameView.viewWidth / 2 - menuWidth / 2 - 5,
                    GameView.viewHeight / 2 - menuHeight / 2, menuWidth + 10, menuHeight, 0xE7DFB5, 32, 32, 1, 5, 3);
            paintStatusIcons(g, GameView.viewWidth / 2 - menuWidth / 2,
                    GameView.viewHeight / 2 + menuHeight / 2, 3);
            
            // The view's menu fields are set to this box's left edge, its top plus 5, its width
            // and a 20-pixel step.
            view.menuX = GameView.viewWidth / 2 - menuWidth / 2;
            view.menuY = GameView.viewHeight / 2 - menuHeight / 2 + 5;
            view.menuWidth = menuWidth;
            view.menuStep = 20;
            
            for (int k = 0; k < itemSlots.length; k++) {
                view.drawSpriteAt(g, GameView.glyphSprites,
                        GameView.viewWidth / 2,
                        GameView.viewHeight / 2 - menuHeight / 2 + 5 + 13 + k * 50,
                        22, itemSlots[k], null);
                
                // The highlighted option gets a marker offset by (statSlots[0] / 2) % 3 + 1 pixels
                // on both axes, so it moves as that value changes.
                if (k == pageIndex) {
                    int animOffset = game.statSlots[0] / 2 % 3 + 1;
                    view.drawSpriteAt(g, GameView.glyphSprites,
                            GameView.viewWidth / 2 + 6 + animOffset,
                            GameView.viewHeight / 2 - menuHeight / 2 + 5 + k * 50 + 20 + animOffset,
                            5, 2, null);
                }
            }
        }
        
        if (pageFlag == 4) {
            short statusWidth = (short) 280;
            short statusHeight = (short) 300;
            
            view.drawSprite(g, GameView.viewWidth / 2 - statusWidth / 2 - 5,
                    GameView.viewHeight / 2 - statusHeight / 2, statusWidth + 10, statusHeight, 0xE7DFB5, 32, 32, 1, 5, 3);
            
            // detailLines is wrapped again on every paint at 270 pixels, and handleInput reads its
            // length to limit detailScroll.
            detailLines = view.wrapLines(detailText, statusWidth - 10, false, 0, true);
            MessageDialog.getInstance(game).paintLines(g,
                    GameView.viewWidth / 2 - statusWidth / 2 + 5,
                    GameView.viewHeight / 2 - statusHeight / 2 + 5,
                    statusWidth + 10, statusHeight - 5,
                    detailLines, detailScroll, null, 0x542001, 0x542001, false);
            
            int maxLines = 290 / view.lineHeight;
            if (detailScroll > 0) {
                view.drawSpriteAt(g, view.uiSprites,
                        GameView.viewWidth / 2 - 35,
                        GameView.viewHeight / 2 + statusHeight / 2 - 25, 4, 2, null);
            }
            // Down arrow while lines remain below the page: with lineHeight 20, 14 lines fit, so
            // 20 lines at detailScroll 5 show it and at 6 do not.
            if (detailScroll + maxLines < detailLines.length) {
                view.drawSpriteAt(g, view.uiSprites,
                        GameView.viewWidth / 2 + 5,
                        GameView.viewHeight / 2 + statusHeight / 2 - 25, 4, 3, null);
            }
            paintStatusIcons(g, GameView.viewWidth / 2 - statusWidth / 2,
                    GameView.viewHeight / 2 + statusHeight / 2, 2);
        }

        // Auto-scroll for descriptions longer than the box, in states 0 to 2. scrollTick grows by
        // 7 per paint; with lineHeight 20 the text waits at ticks 7 and 14, moves 1 pixel per
        // paint for the 20 paints from 21 to 154, then 161 resets scrollTick and the cycle
        // repeats.
        if (descLines.length > linesPerPage && pageFlag <= 2) {
            scrollTick += 7;
            
            if (scrollTick > view.lineHeight) {
                if (scrollTick <= view.lineHeight * 8) {
                    scrollY++;
                } else {
                    scrollTick = 0;
                }
            }
            
            // Once the last line has scrolled into view, past (lines - linesPerPage) * lineHeight
            // pixels, the text jumps back to the top.
            if (scrollY > (descLines.length - linesPerPage) * view.lineHeight) {
                scrollTick = 0;
                scrollY = 0;
            }
        }

        coords = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
        // The icons are placed from point 1 mirrored horizontally: its x is measured from the
        // right edge of the screen.
        paintStatusIcons(g, GameView.viewWidth - coords[0], coords[1], 4);

        // The whole flag word is set to 0, not only the repaint bit.
        game.redrawFlags = 0;
    }

    /**
     * 获取物品名称
     * @param slot 槽位
     * @param type 类型
     * @return 物品名称
     */
    String itemName(int slot, int type) {
        // Type 1 and type 2 look the slot up directly in itemData or npcData. Any other
        // type reads the selected row and only yields text in states 1 and 2; elsewhere it returns
        // "". The name is the part before the first '/'.
        String[] nameBuf = {""};
        
        if (type == 1) {
            view.accessSlot(view.itemData, slot, 0, 0, nameBuf, false);
            nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
        } else if (type == 2) {
            view.accessSlot(view.npcData, slot, 0, 0, nameBuf, false);
            nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
        } else {
            // The row's column 1 picks the table: 3 miscData, 2 npcData, 1 mapData, 0 itemData;
            // any other kind leaves the name empty.
            if (pageFlag == 1 && menuItems != null && slot < menuItems.length) {
                if (menuItems[slot][1] == 3) {
                    view.accessSlot(view.miscData, menuItems[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (menuItems[slot][1] == 2) {
                    // Kind 2 ids are stored with firstItemIndex added, so it is removed before the
                    // lookup.
                    view.accessSlot(view.npcData, menuItems[slot][0] - game.hero.firstItemIndex, 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (menuItems[slot][1] == 1) {
                    view.accessSlot(view.mapData, menuItems[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (menuItems[slot][1] == 0) {
                    view.accessSlot(view.itemData, menuItems[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                    // For kind 0 the prefixes stack in this order: a positive column 9 adds 卓越的
                    // first, then a positive column 8 adds + and that level before it, giving for
                    // example +3卓越的 followed by the name.
                    if (menuItems[slot][9] > 0) {
                        nameBuf[0] = "卓越的" + nameBuf[0];
                    }
                    if (menuItems[slot][8] > 0) {
                        nameBuf[0] = "+" + menuItems[slot][8] + nameBuf[0];
                    }
                }
            }
            
            // In state 2 the same lookup runs on equipRows; only one of the two branches can
            // match, since pageFlag holds one value.
            if (pageFlag == 2 && equipRows != null && slot < equipRows.length) {
                if (equipRows[slot][1] == 3) {
                    view.accessSlot(view.miscData, equipRows[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (equipRows[slot][1] == 2) {
                    view.accessSlot(view.npcData, equipRows[slot][0] - game.hero.firstItemIndex, 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (equipRows[slot][1] == 1) {
                    view.accessSlot(view.mapData, equipRows[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                } else if (equipRows[slot][1] == 0) {
                    view.accessSlot(view.itemData, equipRows[slot][0], 0, 0, nameBuf, false);
                    nameBuf[0] = GameView.splitLines(nameBuf[0], '/')[0];
                    if (equipRows[slot][9] > 0) {
                        nameBuf[0] = "卓越的" + nameBuf[0];
                    }
                    if (equipRows[slot][8] > 0) {
                        nameBuf[0] = "+" + equipRows[slot][8] + nameBuf[0];
                    }
                }
            }
        }
        
        return nameBuf[0];
    }

    /**
     * 获取物品描述
     * @param slot 槽位
     * @return 描述文本
     */
    String itemDescription(int slot) {
        // Uses the same state and kind dispatch as itemName but keeps the text after the first
        // '/'; outside states 1 and 2, or past the end of the list, it returns the empty string.
        String[] descBuf = {""};
        
        if (pageFlag == 1 && menuItems != null && slot < menuItems.length) {
            if (menuItems[slot][1] == 3) {
                view.accessSlot(view.miscData, menuItems[slot][0], 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (menuItems[slot][1] == 2) {
                view.accessSlot(view.npcData, menuItems[slot][0] - game.hero.firstItemIndex, 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (menuItems[slot][1] == 1) {
                view.accessSlot(view.mapData, menuItems[slot][0], 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (menuItems[slot][1] == 0) {
                // For kind 0 a positive column 9 selects the third '/' field instead of the
                // second, so that variant has its own description.
                if (menuItems[slot][9] > 0) {
                    view.accessSlot(view.itemData, menuItems[slot][0], 0, 0, descBuf, false);
                    descBuf[0] = GameView.splitLines(descBuf[0], '/')[2];
                } else {
                    view.accessSlot(view.itemData, menuItems[slot][0], 0, 0, descBuf, false);
                    descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
                }
            }
        }
        
        if (pageFlag == 2 && equipRows != null && slot < equipRows.length) {
            if (equipRows[slot][1] == 3) {
                view.accessSlot(view.miscData, equipRows[slot][0], 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (equipRows[slot][1] == 2) {
                view.accessSlot(view.npcData, equipRows[slot][0] - game.hero.firstItemIndex, 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (equipRows[slot][1] == 1) {
                view.accessSlot(view.mapData, equipRows[slot][0], 0, 0, descBuf, false);
                descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
            } else if (equipRows[slot][1] == 0) {
                if (equipRows[slot][9] > 0) {
                    view.accessSlot(view.itemData, equipRows[slot][0], 0, 0, descBuf, false);
                    descBuf[0] = GameView.splitLines(descBuf[0], '/')[2];
                } else {
                    view.accessSlot(view.itemData, equipRows[slot][0], 0, 0, descBuf, false);
                    descBuf[0] = GameView.splitLines(descBuf[0], '/')[1];
                }
            }
        }
        
        return descBuf[0];
    }

    /**
     * Runs the option code from itemSlots; each path returns to a grid or opens the popup, resets
     * pageIndex and calls clearBuffer. Codes other than 8, 9 and 10 do nothing.
     */
    void activateOption(int index) {
        switch (itemSlots[index]) {
            case 8:
                // Option 8 goes ahead only while equipList holds fewer entries than the storage
                // capacity. Otherwise it shows "仓库已满不能存放" and returns to the bag grid.
                if (game.hero.equipList.size() < listLength2) {
                    // storeRow gets the bag row and its index; buildMenuList(2, 10) then rebuilds
                    // the lists with the same arguments as the constructor.
                    storeRow(menuItems[cursorPos], cursorPos);
                    buildMenuList(2, 10);
                    scrollY = 0;
                    scrollTick = 0;
                } else {
                    MessageDialog.getInstance(game).show("仓库已满不能存放", null, 2);
                }
                // The bag grid is shown again whether or not the row was stored.
                pageFlag = 1;
                pageIndex = 0;
                clearBuffer();
                break;
                
            case 9:
                // After takeRow the bag cell count is recomputed and cursorPos is pulled back to
                // the last cell if it now lies past it, for example to 11 when listLength falls to
                // 12 with the cursor at 14.
                takeRow(equipRows[cursorPos2], cursorPos2);
                buildMenuList(2, 10);
                listLength = pageSize(0, 1);
                if (cursorPos >= listLength) {
                    cursorPos = (short) (listLength - 1);
                }
                scrollY = 0;
                scrollTick = 0;
                pageFlag = 2;
                pageIndex = 0;
                clearBuffer();
                break;
                
            case 10:
                // The popup opens at its first line.
                detailScroll = 0;
                pageFlag = 4;
                pageIndex = 0;
                clearBuffer();
                break;
        }
    }

    /**
     * Marks option codes for the current grid in rowMarks, 8 and 10 for the bag or 9 and 10 for
     * storage, then packs every marked index into itemSlots in ascending order in two passes, one
     * to count and one to fill. Indices marked earlier stay in the result; with only the bag marks
     * set, itemSlots becomes {8, 10}. Nothing new is marked when the cursor is past the end of the
     * list.
     */
    void buildOptions(int itemIndex) {
        int count = 0;
        
        if (pageFlag == 1 && menuItems != null && itemIndex < menuItems.length) {
            rowMarks[8] = 1;
            rowMarks[10] = 1;
        }
        
        if (pageFlag == 2 && equipRows != null && itemIndex < equipRows.length) {
            rowMarks[9] = 1;
            rowMarks[10] = 1;
        }
        
        for (int i = 0; i < rowMarks.length; i++) {
            if (rowMarks[i] == 1) {
                count++;
                count = (byte) count;
            }
        }
        
        itemSlots = new byte[count];
        count = 0;
        
        for (int i = 0; i < rowMarks.length; i++) {
            if (rowMarks[i] == 1) {
                itemSlots[count] = (byte) i;
                count++;
                count = (byte) count;
            }
        }
    }

    /**
     * Hit test on the bag grid (which 0) or the storage grid (which 1), laid out as paintIdle
     * draws it. Part 3 returns 53 for a tap on the selected cell and 0 for another cell; part 4
     * moves the selection to the tapped cell and returns 0 only when it changed. Anything else
     * gives -50.
     */
    int moveCursor(int x, int y, short scrollY, int part, int which) {
        byte spacing = gridParams[2];
        byte cols = gridParams[0];
        int length = which == 0 ? listLength : listLength2;
        short pos = which == 0 ? cursorPos : cursorPos2;
        short[] from = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, which * 2 + 2);
        short[] to = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, which * 2 + 3);
        // The layout is computed exactly as paintIdle draws it, so hit cells match drawn cells.
        int rows = length / cols + (length % cols + (cols - 1)) / cols;
        int offsetX = (to[0] - from[0] - (cols - 1) * spacing - 16) / 2;
        int offsetY = (to[1] - from[1] - (gridParams[1] - 1) * spacing - 16) / 2;
        if (rows > gridParams[1]) {
            rows = gridParams[1];
        }
        int pageStart = (pos / (rows * cols)) * (rows * cols);
        // findHitCell gives the cell under the point on the visible page, or -1; adding pageStart
        // turns it into a list index, for example visible cell 3 on the page starting at 15 is
        // cell 18.
        int cell = view.findHitCell(x, y, rows, cols, from[0] + offsetX, from[1] + offsetY,
                spacing, spacing, 0, 0);
        // Cells past the drawn count are misses, while drawn empty cells are accepted.
        if (cell == -1 || cell + pageStart >= length) {
            return -50;
        }
        cell += pageStart;
        if (part == 3) {
            return cell == pos ? 53 : 0;
        }
        // In part 4, a tap on the already selected cell changes nothing and reports -50.
        if (part != 4 || cell == pos) {
            return -50;
        }
        if (which == 0) {
            cursorPos = (short) cell;
        } else {
            cursorPos2 = (short) cell;
        }
        return 0;
    }

    /**
     * b to the power e, for e of 0 or more.
     */
    int power(int b, int e) {
        // Repeated multiplication, so e of 0 or below gives 1. Case 48 calls it with attackCount,
        // which that case caps at 3 after each purchase, keeping the result at most 8.
        int result = 1;
        for (int i = 0; i < e; i++) {
            result *= b;
        }
        return result;
    }
}
