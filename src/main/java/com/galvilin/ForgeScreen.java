/*
 * Runs a forge screen over the hero's nine equipment slots and a paged grid of carried items:
 * handleInput turns touches and key codes into state changes, and paintIdle draws what that state
 * selects. The two share fields from BattleMenu. scrollOffset is 0 before browsing and 1 during
 * it, menuMode picks a slot by startCol (0) or a grid cell by cursorPos (1), and pageFlag picks an
 * overlay from 1 to 7. Confirms on overlays call refineItem, setEnchantSlot, applyEnchantment or
 * runAction, which edit the hero's equipped arrays or a grid entry and its itemList copy, then
 * rebuild the grid with buildMenuList.
 */
package com.galvilin;

import java.lang.reflect.Array;
import game.ui.graphics.CanvasPainter;

/**
 * Screen for the nine equipment slots and the item grid, with refine, socket and enchant overlays.
 * hero.stats[15 + slot] is looked up as an index minus one, and 0 or less means
 * empty. equippedItems[slot] holds the enchant id in column 4, socket ids from column 5, the refine
 * level in 8, the prefix flag in 9 and the icon in 10.
 */
public class ForgeScreen extends BattleMenu {
    /**
     * Pixel distance paintIdle subtracts from each description line's y while the text
     * auto-scrolls. Inputs that can change what is described set it back to 0, so new text starts
     * at its first line.
     */
    short scrollOffset2 = 0;
    /**
     * Frame counter for that auto-scroll. paintIdle adds 3 per frame, scrolls only while the
     * counter is above lineHeight and at most four lineHeights, and wraps it to 0 past that.
     */
    short scrollTimer = 0;
    /**
     * Lines from the latest wrapLines call in paintIdle. The page-2 scroll in handleInput bounds
     * scrollIndex by its length, so it always describes whatever was last painted; it starts as
     * one empty line so the length is valid before the first paint.
     */
    String[] wrappedLines = new String[]{""};
    /**
     * First visible row: the first text line on page 2, or the first list row on pages 5 to 7.
     * Every path that opens one of those pages sets it to 0 first.
     */
    int scrollIndex;
    protected short[] successRates;

    /**
     * Lays the grid out as 5 columns by 3 rows of 55-pixel cells, so one page holds 15 cells and
     * listLength starts at 15 until buildMenuList and pageSize replace it. view is taken from the
     * state's host, and the rest of the class draws and hit-tests through it.
     */
    public ForgeScreen(GameState state) {
        super(state);
        this.successRates = new short[]{10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};
        this.view = state.host;
        this.gridParams[2] = 55;
        this.gridParams[1] = 3;
        this.gridParams[0] = 5;
        this.listLength = (short)(this.gridParams[0] * this.gridParams[1]);
    }

    /**
     * Handles one input event in two stages. When the hero's input, the view's menu and dialogs
     * are all free, the grid is rebuilt and a non-zero touchPos becomes a key code: hit buttons
     * are laid out for the current page and the point is tested against them. The switch on
     * keyCode then treats taps and keys alike, and it runs even when the first stage is skipped.
     * Except for the exit through key -7, every call ends by setting cursorIndex to 1 and ORing 1
     * into redrawFlags.
     */
    void handleInput(int keyCode, int keyState, int touchPos) {
        if (!this.game.hero.inputLocked && !this.view.menuLocked && !this.view.dialogOpen) {
            this.view.clearHitBoxes();
            // buildMenuList and pageSize run on every unlocked event, so listLength matches the
            // current slot before any grid index below is checked against it.
            this.buildMenuList(2, this.startCol);
            this.listLength = this.pageSize(0, 0);
            if (touchPos != 0) {
                // Effect 66 plays for every touch, before it is known whether the touch lands on
                // anything.
                this.game.host.playEffectSlot(66);
                // touch position is packed as (x << 16) | y
                int touchX = touchPos >> 16;
                int touchY = touchPos & 0xFFFF;
                this.view.clearTouch();
                short[] origin = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 0);
                short originX = origin[0];
                short originY = origin[1];
                // Button 1 maps the 140×70 area just above and to the left of tile 1 to key -7.
                // Its hitTest result stands unless a later test in the branches below replaces
                // keyCode.
                short[] coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
                this.view.setButton(1, coords[0] - 140, coords[1] - 70, 140, 70, -7);
                keyCode = this.view.hitTest(touchX, touchY);
                // selectAtPoint also gets the raw point; keyCode is not taken from it.
                this.selectAtPoint(touchX, touchY);
                // Before browsing starts, an 800×390 area around the view's centre maps to key -6,
                // so a tap there enters the slots through the confirm case.
                if (this.scrollOffset == 0) {
                    this.view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 800, 390, -6);
                    keyCode = this.view.hitTest(touchX, touchY);
                } else if (this.pageFlag == 0) {
                    this.hitDiff = (short)0;
                    this.resistDiff = (short)0;
                    this.dodgeDiff = (short)0;
                    this.critDiff = (short)0;
                    this.evadeDiff = (short)0;
                    this.spellDiff = (short)0;
                    this.magicDiff = (short)0;
                    this.speedDiff = (short)0;
                    this.healthDiff = (short)0;
                    this.defenseDiff = (short)0;
                    this.attackDiff = (short)0;
                    this.scrollOffset2 = (short)0;
                    this.scrollTimer = (short)0;
                    boolean slotHit = false;
                    // Slots are tested only when neither earlier button was hit. Each slot's area
                    // is a 60×60 square centred on its tile; slots 0 to 8 use tiles 3 to 11.
                    if (keyCode == 0) {
                        int[] rect = new int[4];
                        for (int slot = 0; slot < 9; ++slot) {
                            coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 3);
                            rect[0] = coords[0] - 30;
                            rect[1] = coords[1] - 30;
                            rect[2] = coords[0] + 30;
                            rect[3] = coords[1] + 30;
                            if (GameView.inRect(rect, touchX, touchY)) {
                                // A second tap on the slot already selected in slot mode becomes
                                // key 53, which opens the action menu for an occupied slot. The
                                // first tap only selects it.
                                if (slot == this.startCol && this.menuMode == 0) {
                                    keyCode = 53;
                                }
                                // Any slot tap switches to slot mode and puts the grid cursor back
                                // at 0, because the grid is rebuilt for the new startCol and the
                                // old cursorPos may lie past its end.
                                this.menuMode = (byte)0;
                                this.startCol = (short)slot;
                                this.cursorPos = (short)0;
                                this.buildMenuList(2, this.startCol);
                                this.listLength = this.pageSize(0, 0);
                                slotHit = true;
                            }
                        }
                        // With no slot hit, four more buttons are laid out. 156×80 areas centred
                        // on tiles 53 and 54 map to keys 55 and 57, where paintIdle draws the two
                        // refine buttons. Two 40×40 areas beside tile 16, starting 166 and 30
                        // pixels above it, map to 50 and 56 at the ends of the drawn scroll bar.
                        if (!slotHit) {
                            coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 53);
                            this.view.setButton(2, coords[0] - 78, coords[1] - 40, 156, 80, 55);
                            coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 54);
                            this.view.setButton(3, coords[0] - 78, coords[1] - 40, 156, 80, 57);
                            coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 16);
                            this.view.setButton(4, coords[0] - 17, coords[1] - 166, 40, 40, 50);
                            this.view.setButton(5, coords[0] - 17, coords[1] - 30, 40, 40, 56);
                            // Tile 15 is the grid's top-left corner; it anchors the cell test
                            // below just as it anchors the grid in paintIdle.
                            coords = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 15);
                            keyCode = this.view.hitTest(touchX, touchY);
                            if (keyCode == 0) {
                                int columns = this.gridParams[0];
                                // Rows is listLength divided by the column count, rounded up: 12
                                // items over 5 columns give 2 + (2 + 4) / 5 = 3 rows, and 10 items
                                // give 2 + 4 / 5 = 2. It is then capped at the 3 rows a page
                                // shows.
                                int rows = this.listLength / columns + (this.listLength % columns + (columns - 1)) / columns;
                                if (rows > this.gridParams[1]) {
                                    rows = this.gridParams[1];
                                }
                                // pageStart is cursorPos rounded down to a whole page. With 15
                                // cells a page, cursorPos 17 gives 17 / 15 × 15 = 15, so taps
                                // index cells on the page the cursor is on.
                                int pageStart = this.cursorPos / (rows * columns) * (rows * columns);
                                // findHitCell tests a rows × columns block of 55-pixel cells whose
                                // corner lies 15 px right of and 5 px above tile 15. A result of
                                // -1 is treated as no cell.
                                int cell = this.view.findHitCell(touchX, touchY, rows, columns, coords[0] + 15, coords[1] - 5, this.gridParams[2], this.gridParams[2], 0, 0);
                                // Cells past listLength on a short last page are ignored. With
                                // listLength 17 and pageStart 15, cells 0 and 1 select items 15
                                // and 16, and cell 2 does nothing.
                                if (cell != -1 && cell + pageStart < this.listLength) {
                                    // Tapping the cell the grid cursor is already on becomes key
                                    // 53, which opens that item's action menu. Any other valid
                                    // cell moves the cursor and enters grid mode.
                                    if (cell + pageStart == this.cursorPos && this.menuMode == 1) {
                                        keyCode = 53;
                                    }
                                    this.cursorPos = (short)(cell + pageStart);
                                    this.menuMode = (byte)1;
                                }
                                // keepLooping is raised, and readFlag is called repeatedly, each
                                // call given the previous call's key code, until the flag is false
                                // again. The key code from the last call is what reaches the
                                // switch.
                                GameView.keepLooping = true;
                                while (GameView.keepLooping) {
                                    keyCode = this.readFlag(keyCode, false);
                                }
                            }
                        }
                    }
                } else if (this.pageFlag == 1) {
                    // The action menu's point test is left to hitActionMenu. paintIdle writes that
                    // menu's bounds into view.menuX, menuY, menuBottom, menuWidth and menuStep on
                    // each frame it draws page 1.
                    keyCode = this.hitActionMenu(touchX, touchY);
                } else if (this.pageFlag == 2) {
                    this.view.clearTouch();
                    // The 280×300 detail panel gets three buttons. A 75-pixel square in its lower
                    // right corner maps to -7. Its left and right halves map to 50 and 56, which
                    // the directional case uses to move scrollIndex.
                    this.view.setButton(0, GameView.viewWidth / 2 + 280 / 2 - 75, GameView.viewHeight / 2 + 150 - 75, 75, 75, -7);
                    this.view.setButton(1, GameView.viewWidth / 2 - 140, GameView.viewHeight / 2 - 150, 140, 300, 50);
                    this.view.setButton(2, GameView.viewWidth / 2, GameView.viewHeight / 2 - 150, 140, 300, 56);
                    keyCode = this.view.hitTest(touchX, touchY);
                } else if (this.pageFlag == 3) {
                    this.view.clearTouch();
                    short panelHeight = 300;
                    // The socket count comes from the grid entry's item id in grid mode, or from
                    // the slot's stored index minus one in slot mode.
                    int sockets = this.socketCount(this.menuMode == 1 ? (int)this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1) + 0;
                    int panelWidth = 280;
                    // The +30 and -30 cancel: listX is the panel's left edge and listY is 145 px
                    // above centre. Socket n's 60-pixel hit band therefore starts at centre − 145
                    // + 60n, and the hole paintIdle draws at centre − 115 + 60n sits in its
                    // middle.
                    short listX = (short)(GameView.viewWidth / 2 - panelWidth / 2 + 30 - 30);
                    short listY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 35 - 30);
                    // The lower corners of the panel are 75-pixel squares, mapped to -6 on the
                    // left and -7 on the right. Pages 3 to 7 all use this same pair.
                    this.view.setButton(0, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -6);
                    this.view.setButton(1, GameView.viewWidth / 2 + panelWidth / 2 - 75, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -7);
                    keyCode = this.view.hitTest(touchX, touchY);
                    // The socket rows form one column, each row 280 wide and 60 high. Tapping the
                    // socket already selected becomes key 53, which opens the gem list; any other
                    // socket only moves startRow.
                    int cell = this.view.findHitCell(touchX, touchY, sockets, 1, (int)listX, (int)listY, panelWidth, 60, 0, 0);
                    if (cell != -1) {
                        keyCode = cell == this.startRow ? 53 : keyCode;
                        this.startRow = (short)cell;
                    }
                } else if (this.pageFlag == 4) {
                    this.view.clearTouch();
                    // The enchant panel is 180 high and has a single row. Its 280×60 band,
                    // starting 85 px above centre, maps to key -5, which the confirm case handles
                    // like 53.
                    short panelHeight = 180;
                    short panelWidth = 280;
                    short listX = (short)(GameView.viewWidth / 2 - panelWidth / 2 + 30 - 30);
                    short listY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 35 - 30);
                    this.view.setButton(0, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -6);
                    this.view.setButton(1, GameView.viewWidth / 2 + panelWidth / 2 - 75, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -7);
                    this.view.setButton(2, (int)listX, (int)listY, panelWidth, 60, -5);
                    keyCode = this.view.hitTest(touchX, touchY);
                } else if (this.pageFlag == 5 || this.pageFlag == 6 || this.pageFlag == 7) {
                    this.view.clearTouch();
                    short panelHeight = 300;
                    short panelWidth = 280;
                    this.view.setButton(0, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -6);
                    this.view.setButton(1, GameView.viewWidth / 2 + panelWidth / 2 - 75, GameView.viewHeight / 2 + panelHeight / 2 - 75, 75, 75, -7);
                    this.view.setButton(2, GameView.viewWidth / 2 - 140, GameView.viewHeight / 2 - panelHeight / 2, 140, panelHeight, 50);
                    this.view.setButton(3, GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2, 140, panelHeight, 56);
                    keyCode = this.view.hitTest(touchX, touchY);
                }
            }
        }
        // From here taps and keys follow the same path, chosen by keyCode.
        switch (keyCode) {
            case -7: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                // With no overlay open, -7 ends browsing. The slot, cursor, socket and menu
                // selections go back to 0, menuItems is dropped and listLength returns to one
                // 15-cell page, so the next entry starts from slot 0.
                if (this.scrollOffset == 1 && this.pageFlag == 0) {
                    this.scrollOffset2 = (short)0;
                    this.scrollTimer = (short)0;
                    this.scrollOffset = (byte)0;
                    this.startRow = (short)0;
                    this.pageIndex = (byte)0;
                    this.cursorPos = (short)0;
                    this.startCol = (short)0;
                    this.menuMode = (byte)0;
                    this.menuItems = null;
                    this.listLength = (short)(this.gridParams[0] * this.gridParams[1]);
                } else {
                    // Reached on page 0 only when scrollOffset is not 1, and on any overlay.
                    switch (this.pageFlag) {
                        case 0: {
                            // Leaves the screen through resetBattle and returns at once, so
                            // cursorIndex and redrawFlags are not set for this event.
                            this.game.itemFlagA = false;
                            this.cursorPos = (short)0;
                            this.startCol = (short)0;
                            this.resetBattle();
                            return;
                        }
                        // Closing the action menu clears pageIndex and calls clearBuffer, as
                        // runAction does after its closing actions.
                        case 1: {
                            this.pageIndex = (byte)0;
                            this.clearBuffer();
                            this.pageFlag = (byte)0;
                            break;
                        }
                        case 2: 
                        case 4: {
                            this.pageFlag = (byte)0;
                            break;
                        }
                        // Leaving the socket page puts the socket selection back on the first
                        // socket.
                        case 3: {
                            this.startRow = (short)0;
                            this.pageFlag = (byte)0;
                            break;
                        }
                        // Pages 5 and 6 return to the page that opened them: 5 goes back to the
                        // socket page 3, and 6 to the enchant page 4. Page 7 is opened from the
                        // action menu, yet backs out straight to page 0.
                        case 5: {
                            this.pageIndex = (byte)0;
                            this.pageFlag = (byte)3;
                            break;
                        }
                        case 6: {
                            this.pageIndex = (byte)0;
                            this.pageFlag = (byte)4;
                            break;
                        }
                        case 7: {
                            this.pageIndex = (byte)0;
                            this.pageFlag = (byte)0;
                            break;
                        }
                    }
                }
                this.view.resetInput();
                break;
            }
            case -6: 
            case -5: 
            // Keys -6, -5 and 53 confirm. What they do depends on scrollOffset first and then on
            // pageFlag.
            case 53: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                // At scrollOffset 0, confirm only enters browsing and rebuilds the grid; the
                // previous slot or cell stays selected.
                if (this.scrollOffset == 0) {
                    this.scrollOffset2 = (short)0;
                    this.scrollTimer = (short)0;
                    this.scrollOffset = (byte)1;
                    this.buildMenuList(2, this.startCol);
                    this.listLength = this.pageSize(0, 0);
                } else if (this.pageFlag == 0) {
                    // Slot mode opens the action menu only for an occupied slot 0 to 7, so slot 8
                    // never has one. menuMode holds a single value, so at most one of these two
                    // tests can pass.
                    if (this.menuMode == 0 && this.startCol <= 7 && this.game.hero.stats[this.startCol + 15] > 0) {
                        this.buildActionList(this.startCol);
                        this.pageFlag = (byte)1;
                    }
                    // Grid mode also checks cursorPos against menuItems.length, since the grid
                    // painting treats listLength and menuItems.length as separate bounds.
                    if (this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length) {
                        this.buildActionList(this.cursorPos);
                        this.pageFlag = (byte)1;
                    }
                } else if (this.pageFlag == 1) {
                    // runAction switches on itemSlots[pageIndex], so pageIndex must still hold the
                    // menu choice here. The diff fields are cleared again afterward, so they are 0
                    // whatever the action did.
                    this.runAction(this.pageIndex);
                    this.hitDiff = (short)0;
                    this.resistDiff = (short)0;
                    this.dodgeDiff = (short)0;
                    this.critDiff = (short)0;
                    this.evadeDiff = (short)0;
                    this.spellDiff = (short)0;
                    this.magicDiff = (short)0;
                    this.speedDiff = (short)0;
                    this.healthDiff = (short)0;
                    this.defenseDiff = (short)0;
                    this.attackDiff = (short)0;
                } else if (this.pageFlag == 3) {
                    // The gem list is rebuilt from storageRows each time it opens, and skillCount
                    // holds its length. pageFlag becomes 5 even when nothing matches, and the list
                    // page then paints its empty message.
                    this.scrollIndex = 0;
                    this.game.hero.skillCount = this.countPrimaryItems();
                    if (this.game.hero.skillCount > 0) {
                        BattleScene scene = this.game.hero;
                        int[] dimensions = new int[]{this.game.hero.skillCount, 3};
                        scene.skillTable = (short[][])Array.newInstance(Short.TYPE, dimensions);
                        int filled = 0;
                        // This uses the same kind test (11) as countPrimaryItems, so filled stays
                        // within the skillCount rows allocated. Each row holds the item id, storage
                        // column 2 (drawn beside the name) and the storage row index used later.
                        for (int row = 0; row < this.storageRows.length; ++row) {
                            if (this.storageRows[row][3] != 11) continue;
                            this.game.hero.skillTable[filled][0] = this.storageRows[row][0];
                            this.game.hero.skillTable[filled][1] = this.storageRows[row][2];
                            this.game.hero.skillTable[filled][2] = (short)row;
                            filled = (short)(filled + 1);
                        }
                    }
                    this.pageFlag = 5;
                } else if (this.pageFlag == 4) {
                    // The enchant page follows the socket page's pattern. Kind-12 storage rows
                    // fill gemSlots with the item id, storage column 2 and the row index,
                    // gemSlotCount holds the length, and page 6 opens even when the list is empty.
                    this.scrollIndex = 0;
                    this.game.hero.gemSlotCount = this.countSecondaryItems();
                    if (this.game.hero.gemSlotCount > 0) {
                        BattleScene scene = this.game.hero;
                        int[] dimensions = new int[]{this.game.hero.gemSlotCount, 3};
                        scene.gemSlots = (short[][])Array.newInstance(Short.TYPE, dimensions);
                        int filled = 0;
                        for (int row = 0; row < this.storageRows.length; ++row) {
                            if (this.storageRows[row][3] != 12) continue;
                            this.game.hero.gemSlots[filled][0] = this.storageRows[row][0];
                            this.game.hero.gemSlots[filled][1] = this.storageRows[row][2];
                            this.game.hero.gemSlots[filled][2] = (short)row;
                            filled = (short)(filled + 1);
                        }
                    }
                    this.pageFlag = 6;
                } else if (this.pageFlag == 5) {
                    // With an empty list the confirm does nothing, and page 5 stays open with its
                    // empty message.
                    if (this.game.hero.skillCount > 0) {
                        // The storage id goes through mapData column 2 to get the value
                        // stored in the socket. pageIndex is cleared only after setEnchantSlot,
                        // which reads it.
                        this.setEnchantSlot(this.cursorPos, this.view.accessSlot(this.view.mapData, this.game.hero.skillTable[this.pageIndex][0], 2, 0, null, false));
                        // startRow goes back to the first socket once a gem is placed.
                        this.startRow = (short)0;
                        this.pageIndex = (byte)0;
                        this.pageFlag = (byte)0;
                    }
                } else if (this.pageFlag == 6 && this.game.hero.gemSlotCount > 0) {
                    this.applyEnchantment(this.cursorPos, this.view.accessSlot(this.view.mapData, this.game.hero.gemSlots[this.pageIndex][0], 2, 0, null, false));
                    this.pageIndex = (byte)0;
                    this.pageFlag = (byte)0;
                } else if (this.pageFlag == 7 && this.game.hero.buffCount > 0) {
                    this.applyItemStats(this.storageRows[this.game.hero.buffTable[this.pageIndex][2]][0], this.storageRows[this.game.hero.buffTable[this.pageIndex][2]][3], -1, this.storageRows[this.game.hero.buffTable[this.pageIndex][2]][1], 0, 0, 0, 0, 0, 0);
                    this.refineItem(this.cursorPos, 2, 1);
                    this.pageIndex = (byte)0;
                    this.pageFlag = (byte)0;
                }
                this.view.resetInput();
                break;
            }
            // These codes move whichever cursor the current page owns. Page 4 owns none, so they
            // change nothing there.
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                if (this.scrollOffset == 0) {
                    // At scrollOffset 0, -4, -3, 52 and 54 go to openPanel along with the layout
                    // index. -2 and 56 enter browsing just as confirm does, and -1 and 50 change
                    // nothing there.
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        this.openPanel(keyCode, this.cursorIndex);
                    }
                    if (keyCode == -2 || keyCode == 56) {
                        this.scrollOffset2 = (short)0;
                        this.scrollTimer = (short)0;
                        this.scrollOffset = (byte)1;
                        this.buildMenuList(2, this.startCol);
                        this.listLength = this.pageSize(0, 0);
                    }
                } else if (this.pageFlag == 0) {
                    // With no overlay, only the grid cursor moves, and only in grid mode. In slot
                    // mode these keys do nothing; slots change through 49, 51 or a tap.
                    this.scrollOffset2 = (short)0;
                    this.scrollTimer = (short)0;
                    switch (this.menuMode) {
                        case 1: {
                            // This row count covers the whole list and is not capped at 3 as in
                            // the touch and paint code. For example, 17 items over 5 columns give
                            // 3 + 6 / 5 = 4 rows.
                            int rows = this.listLength / this.gridParams[0] + (this.listLength % this.gridParams[0] + (this.gridParams[0] - 1)) / this.gridParams[0];
                            // snapPosition gets the cursor, the row count, 5 columns, the last
                            // valid index and the key, and its result becomes the new cursor.
                            this.cursorPos = (short)this.snapPosition(this.cursorPos, rows, this.gridParams[0], this.listLength - 1, keyCode);
                            break;
                        }
                    }
                } else if (this.pageFlag == 1) {
                    // The action menu cursor runs over the itemSlots.length options that
                    // buildActionList produced.
                    this.pageIndex = (byte)GameView.moveCursor((int)this.pageIndex, this.itemSlots.length, keyCode, 2);
                } else if (this.pageFlag == 2) {
                    // This is 290 px of panel height expressed in lines; at 20 px per line that is
                    // 14. moveCursor gets length - 14 + 1 positions, so 20 lines allow scrollIndex
                    // 0..6. wrappedLines is the text wrapped by the last paint of page 2.
                    int visibleLines = 290 / this.view.lineHeight;
                    if (this.wrappedLines.length > visibleLines) {
                        this.scrollIndex = GameView.moveCursor(this.scrollIndex, this.wrappedLines.length - visibleLines + 1, keyCode, 2);
                    }
                } else if (this.pageFlag == 3) {
                    // The socket count is read again for the same item, so startRow moves only
                    // among that item's sockets.
                    byte sockets = this.socketCount(this.menuMode == 1 ? (int)this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1);
                    this.startRow = (byte)GameView.moveCursor((int)this.startRow, (int)sockets, keyCode, 2);
                } else if (this.pageFlag == 5) {
                    if (this.game.hero.skillCount > 0) {
                        this.pageIndex = (byte)GameView.moveCursor((int)this.pageIndex, (int)this.game.hero.skillCount, keyCode, 2);
                        // Four list rows are visible. Past the third entry the window follows the
                        // cursor so that it is the bottom row: pageIndex 5 sets scrollIndex 2, and
                        // rows 2 to 5 are drawn. At pageIndex 2 or less, scrollIndex keeps its
                        // last value.
                        if (this.pageIndex > 2) {
                            this.scrollIndex = (short)(this.pageIndex - 3);
                        }
                    }
                } else if (this.pageFlag == 6) {
                    if (this.game.hero.gemSlotCount > 0) {
                        this.pageIndex = (byte)GameView.moveCursor((int)this.pageIndex, (int)this.game.hero.gemSlotCount, keyCode, 2);
                        if (this.pageIndex > 2) {
                            this.scrollIndex = (short)(this.pageIndex - 3);
                        }
                    }
                } else if (this.pageFlag == 7 && this.game.hero.buffCount > 0) {
                    // Page 7 moves pageIndex only; scrollIndex stays at the 0 set when runAction
                    // opened the page.
                    this.pageIndex = (byte)GameView.moveCursor((int)this.pageIndex, (int)this.game.hero.buffCount, keyCode, 2);
                }
                this.view.resetInput();
                break;
            }
            // Key 48 works only while browsing with no overlay, and only from slot mode: it moves
            // into the grid at cell 0. From grid mode, the way back to slot mode is a slot tap or
            // -7.
            case 48: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                if (this.scrollOffset != 0 && this.pageFlag == 0) {
                    this.scrollOffset2 = (short)0;
                    this.scrollTimer = (short)0;
                    switch (this.menuMode) {
                        case 0: {
                            this.menuMode = (byte)1;
                            this.cursorPos = (short)0;
                            break;
                        }
                    }
                }
                this.view.resetInput();
                break;
            }
            case 49: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                // Keys 49 and 51 act only while browsing with no overlay. Otherwise this path
                // breaks before resetInput.
                if (this.scrollOffset != 1 || this.pageFlag != 0) break;
                this.scrollOffset2 = (short)0;
                this.scrollTimer = (short)0;
                // Steps to the previous slot, wrapping from 0 to 8. The grid is rebuilt for that
                // slot and its cursor reset, while menuMode keeps its value.
                if (this.startCol == 0) {
                    this.startCol = (short)8;
                } else {
                    --this.startCol;
                }
                this.buildMenuList(2, this.startCol);
                this.listLength = this.pageSize(0, 0);
                this.cursorPos = (short)0;
                this.view.resetInput();
                break;
            }
            case 51: {
                this.hitDiff = (short)0;
                this.resistDiff = (short)0;
                this.dodgeDiff = (short)0;
                this.critDiff = (short)0;
                this.evadeDiff = (short)0;
                this.spellDiff = (short)0;
                this.magicDiff = (short)0;
                this.speedDiff = (short)0;
                this.healthDiff = (short)0;
                this.defenseDiff = (short)0;
                this.attackDiff = (short)0;
                if (this.scrollOffset != 1 || this.pageFlag != 0) break;
                this.scrollOffset2 = (short)0;
                this.scrollTimer = (short)0;
                // Steps to the next slot, wrapping from 8 to 0, with the same rebuild and cursor
                // reset as key 49.
                if (this.startCol == 8) {
                    this.startCol = (short)0;
                } else {
                    ++this.startCol;
                }
                this.buildMenuList(2, this.startCol);
                this.listLength = this.pageSize(0, 0);
                this.cursorPos = (short)0;
                this.view.resetInput();
                break;
            }
            case 55: {
                // Refining happens only with no overlay open. It is allowed for an occupied slot 0
                // to 4 in slot mode, or for a grid entry whose kind (column 3) is below 6.
                // paintIdle draws the refine buttons under the same test, which in slot mode also
                // needs scrollOffset 1.
                if (this.pageFlag != 0) break;
                if (this.menuMode == 0 && this.startCol < 5 && this.game.hero.stats[this.startCol + 15] > 0 || this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.menuItems[this.cursorPos][3] < 6) {
                    // The price handed to spendResource is column 23 of the equipment entry, read as is.
                    int price = this.view.accessSlot(this.view.itemData, this.menuMode == 0 ? this.game.hero.stats[this.startCol + 15] - 1 : (int)this.menuItems[this.cursorPos][0], 23, 0, null, false);
                    // The call with false decides whether the refine goes ahead. noop,
                    // the call with true and the roll run only when it returns true. Key 55 uses
                    // currency 0 with weight 1; key 57 uses currency 1 with weight 4.
                    if (this.game.spendResource(0, 2, false, price)) {
                        this.view.noop();
                        this.game.spendResource(0, 2, true, price);
                        // refineItem receives cursorPos in both modes; in slot mode it ignores
                        // that index and works on startCol. Weight 1 sets the success threshold to
                        // 10000 / (level + 1) against randomBelow(10000).
                        this.refineItem(this.cursorPos, 1, 1);
                        // enterMap(false) runs here and again inside refineItem.
                        this.view.enterMap(false);
                    } else {
                        // When the check fails, nothing is spent and no roll is made; only the
                        // fixed message is shown.
                        MessageDialog.getInstance(this.game).show("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                    }
                    this.view.resetInput();
                    break;
                }
                // If the item test fails, the key is dropped without resetInput.
                break;
            }
            // Key 57 mirrors key 55 with currency 1 and weight 4, which multiplies the success
            // threshold by four. At level 4 the threshold is 40000 / 5 = 8000 instead of 2000.
            case 57: {
                if (this.pageFlag != 0) break;
                if (this.menuMode == 0 && this.startCol < 5 && this.game.hero.stats[this.startCol + 15] > 0 || this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.menuItems[this.cursorPos][3] < 6) {
                    int price = this.view.accessSlot(this.view.itemData, this.menuMode == 0 ? this.game.hero.stats[this.startCol + 15] - 1 : (int)this.menuItems[this.cursorPos][0], 23, 0, null, false);
                    if (this.game.spendResource(1, 2, false, price)) {
                        this.view.noop();
                        this.game.spendResource(1, 2, true, price);
                        this.refineItem(this.cursorPos, 1, 4);
                        this.view.enterMap(false);
                    } else {
                        MessageDialog.getInstance(this.game).show("\u94bb\u77f3\u4e0d\u8db3", null, 2);
                    }
                    this.view.resetInput();
                    break;
                }
                break;
            }
        }
        // cursorIndex is set to 1 at the end of every event that gets here, so from the second
        // event on the getTileCoords calls here and in paintIdle use layout 1. This event's touch
        // tests used the earlier value.
        this.cursorIndex = (byte)1;
        // Bit value 1 is ORed into redrawFlags; paintIdle clears the whole field when it finishes.
        this.game.redrawFlags |= 1;
    }

    /**
     * Draws one frame from the state handleInput leaves. It paints the portrait and stats panel,
     * the nine slots with refine badges and socket markers, both currency counts, the item grid
     * and its scroll bar, the refine buttons and the description panel, then whichever overlay
     * pageFlag selects. It also changes state: the description auto-scroll advances here,
     * wrappedLines is rewritten for handleInput's page-2 scroll, and pages 1, 6 and 7 store menu
     * geometry in the view.
     */
    @Override
    void paintIdle(CanvasPainter cp, int dt) {
        this.paintCursor(cp, this.cursorIndex, 0);
        short[] portrait = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
        this.view.drawShortSprite(cp, this.game.hero.frames[0], portrait[0], portrait[1], this.game.statSlots[0] / 2, -1, this.game.cameraBounds, true, -1, 10);
        this.paintStatsPanel(cp, 17, false);
        // -1 means no slot position has been recorded yet; the loop records the position of the
        // slot at startCol.
        short selectedY = -1;
        short selectedX = -1;
        for (int slot = 0; slot < 9; ++slot) {
            short[] slotPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 3);
            this.view.drawSpriteAt(cp, this.view.uiSprites, slotPos[0], slotPos[1], 4, 8, null);
            if (slot == this.startCol) {
                selectedX = slotPos[0];
                selectedY = slotPos[1];
            }
            // Occupied slots 0..7 draw the icon from equippedItems column 10. Slot 8 always draws
            // glyph 55, occupied or not.
            if (this.game.hero.stats[slot + 15] > 0 && slot != 8) {
                this.view.drawSpriteAt(cp, GameView.glyphSprites, slotPos[0] - 7, slotPos[1] - 7, 9, this.game.hero.equippedItems[slot][10], null);
            }
            if (slot != 8) continue;
            this.view.drawSpriteAt(cp, GameView.glyphSprites, slotPos[0] - 7, slotPos[1] - 7, 9, 55, null);
        }
        // The frame over the chosen slot is drawn only while browsing. It stays in grid mode too,
        // marking the slot the grid was built for, while the grid cursor gets its own frame below.
        if (selectedX != -1 && selectedY != -1 && this.menuMode <= 1 && this.scrollOffset == 1) {
            this.view.drawSpriteAt(cp, this.view.uiSprites, selectedX, selectedY, 4, 5, null);
        }
        // Refine badges and socket markers are drawn for occupied slots 0 to 7 only; slot 8 has
        // neither.
        for (int slot = 0; slot < 8; ++slot) {
            short[] slotPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 3);
            if (this.game.hero.stats[slot + 15] <= 0) continue;
            // The badge sits further left for two-digit levels. Level 12 draws the badge at x − 8
            // and the digits at x + 4, while level 3 draws the badge at x + 4 and the digit at x +
            // 16. Level 0 draws no badge.
            if (this.game.hero.equippedItems[slot][8] > 9) {
                this.view.drawSpriteAt(cp, this.view.panelSprites, slotPos[0] - 8, slotPos[1] - 25, 26, 10, null);
                this.view.drawGlyphsList(cp, slotPos[0] - 8 + 12, slotPos[1] - 25, this.game.hero.equippedItems[slot][8] + "", false, null, 26, 12);
            } else if (this.game.hero.equippedItems[slot][8] > 0) {
                this.view.drawSpriteAt(cp, this.view.panelSprites, slotPos[0] - 8 + 12, slotPos[1] - 25, 26, 10, null);
                this.view.drawGlyphsList(cp, slotPos[0] - 8 + 24, slotPos[1] - 25, this.game.hero.equippedItems[slot][8] + "", false, null, 26, 12);
            }
            // Socket markers come from equippedItems columns 5 onward: sprite hole + 12 for an empty
            // socket, hole + 15 for a filled one.
            byte sockets = this.socketCount(this.game.hero.stats[slot + 15] - 1);
            if (sockets <= 0) continue;
            for (int hole = 0; hole < sockets; ++hole) {
                if (this.game.hero.equippedItems[slot][hole + 5] == 0) {
                    this.view.drawSpriteAt(cp, this.view.uiSprites, slotPos[0], slotPos[1], 4, hole + 12, null);
                    continue;
                }
                this.view.drawSpriteAt(cp, this.view.uiSprites, slotPos[0], slotPos[1], 4, hole + 15, null);
            }
        }
        // Tile 55 shows the hero's gold beside glyph 64. Tile 12 shows view.dialogHeight beside
        // glyph 66, the glyph the second refine button also uses beside its cost.
        short[] goldPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 55);
        this.view.drawSpriteAt(cp, GameView.glyphSprites, goldPos[0], goldPos[1], 9, 64, null);
        this.game.host.drawGlyphs(cp, goldPos[0] + 25, goldPos[1] + 2, this.game.hero.gold + "", false, null, 14, 14);
        short[] gemPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 12);
        this.view.drawSpriteAt(cp, GameView.glyphSprites, gemPos[0], gemPos[1], 9, 66, null);
        this.game.host.drawGlyphs(cp, gemPos[0] + 25, gemPos[1] + 2, this.view.dialogHeight + "", false, null, 14, 14);
        short[] gridTopLeft = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 15);
        short gridX = gridTopLeft[0];
        short gridY = gridTopLeft[1];
        short[] gridBottomRight = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 16);
        // The grid is centred between tiles 15 and 16, with 16 px allowed for the cell frame. If
        // tile 16 is 300 px right of tile 15, marginX is (300 − 4 × 55 − 16) / 2 − 2 = 30.
        byte cellSize = this.gridParams[2];
        byte columns = this.gridParams[0];
        int marginX = (gridBottomRight[0] - gridX - (columns - 1) * cellSize - 16) / 2 - 2;
        int marginY = (gridBottomRight[1] - gridY - (this.gridParams[1] - 1) * cellSize - 16) / 2;
        // This uses the same rounded-up, capped row count and page start as the touch code, so
        // drawn cells and tapped cells line up.
        int rows = this.listLength / columns + (this.listLength % columns + (columns - 1)) / columns;
        if (rows > this.gridParams[1]) {
            rows = this.gridParams[1];
        }
        int pageStart = this.cursorPos / (rows * columns) * (rows * columns);
        int itemIndex = 0;
        int row = 0;
        int cellY = gridY + marginY + 0;
        // The grid mark starts at the selected slot's position and moves to the cursor cell if
        // that cell is on the drawn page.
        int markY = selectedY;
        int markX = selectedX;
        while (row < rows) {
            for (int column = 0; column < columns; ++column) {
                // itemIndex counts across the whole list, offset by pageStart. The break ends the
                // column loop at the first index past listLength, and the test after the loop then
                // ends the rows, so a short last page stops at its last item.
                itemIndex = row * columns + column + pageStart;
                int cellX = column * cellSize + gridX + marginX;
                if (itemIndex >= this.listLength) break;
                // Every index below listLength gets an empty cell frame. The icon, lock and count
                // are added only where menuItems has an entry.
                this.view.drawSpriteAt(cp, this.view.uiSprites, cellX + 8, cellY + 8, 4, 4, null);
                if (this.menuItems != null && itemIndex < this.menuItems.length) {
                    this.view.drawSpriteAt(cp, GameView.glyphSprites, cellX + 1, cellY + 1, 9, this.menuItems[itemIndex][10], null);
                    // Kinds below 9 get a lock overlay when isUnlocked or canAfford fails for the
                    // item; runAction makes the same two checks before equipping.
                    if (this.menuItems[itemIndex][3] < 9 && (!this.isUnlocked(this.menuItems[itemIndex][0]) || !this.canAfford(this.menuItems[itemIndex][0]))) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, cellX + 8, cellY + 8, 4, 9, null);
                    }
                    // Counts of 10 or more start 8 px further left, so the wider number stays
                    // inside the cell.
                    if (this.menuItems[itemIndex][2] > 9) {
                        this.game.host.drawGlyphs(cp, cellX + 21 - 8, cellY + 17, this.menuItems[itemIndex][2] + "", false, null, 21, 8);
                    } else {
                        this.game.host.drawGlyphs(cp, cellX + 21, cellY + 17, this.menuItems[itemIndex][2] + "", false, null, 21, 8);
                    }
                }
                if (itemIndex != this.cursorPos) continue;
                markX = cellX + 8;
                markY = cellY + 8;
            }
            if (itemIndex >= this.listLength) break;
            ++row;
            cellY += cellSize;
        }
        // The cell mark is drawn only in grid mode while browsing, and only once a mark position
        // has been set.
        if (markX != -1 && markY != -1 && this.menuMode == 1 && this.scrollOffset == 1) {
            this.view.drawSpriteAt(cp, this.view.uiSprites, markX, markY, 4, 5, null);
        }
        // The scroll bar appears only when the list is longer than one 15-cell page. The thumb
        // sits at 0 on the first page and at 132 on page pageCount − 1, with the pages between
        // spread evenly. For example, 45 items give pageCount 3, and page 1 lands at 132 / 2 × 1 =
        // 66.
        short total = this.listLength;
        if (total > this.gridParams[0] * this.gridParams[1]) {
            int pageCount = total / (this.gridParams[0] * this.gridParams[1]);
            int thumbOffset;
            if (pageStart / (rows * columns) == 0) {
                thumbOffset = 0;
            } else if (pageStart / (rows * columns) == pageCount - 1) {
                thumbOffset = 132;
            } else {
                --pageCount;
                thumbOffset = 132 / pageCount * (pageStart / (rows * columns));
            }
            // The track, both ends and the thumb come from sheet 13 and are anchored 166 px above
            // tile 16; only the thumb is shifted by thumbOffset.
            this.view.drawSpriteAt(cp, this.view.panelSprites, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 0, null);
            this.view.drawSpriteAt(cp, this.view.panelSprites, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 2, null);
            this.view.drawSpriteAt(cp, this.view.panelSprites, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 3, null);
            this.view.drawSpriteAt(cp, this.view.panelSprites, gridBottomRight[0] - 12, gridBottomRight[1] - 166 + thumbOffset, 13, 1, null);
        }
        // The refine buttons use the same test as keys 55 and 57, plus scrollOffset 1 in slot
        // mode.
        if (this.menuMode == 0 && this.scrollOffset == 1 && this.startCol < 5 && this.game.hero.stats[this.startCol + 15] > 0 || this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.menuItems[this.cursorPos][3] < 6) {
            short[] buttonPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 53);
            this.view.drawSpriteAt(cp, this.view.panelSprites, buttonPos[0], buttonPos[1], 20, 0, null);
            this.view.drawSpriteAt(cp, this.view.panelSprites, buttonPos[0], buttonPos[1], 20, 6, null);
            // The success labels are 100 / (1 + level) and 400 / (1 + level) per cent, so at level
            // 2 they read 33% and 133%. refineItem's thresholds at that level are 10000 / 3 = 3333
            // and 40000 / 3 = 13333 against randomBelow(10000).
            this.game.host.drawGlyphs(cp, buttonPos[0] - 60 + 25, buttonPos[1] - 15 + 2, 100 / (1 + (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][8] : this.menuItems[this.cursorPos][8])) + "%", false, null, 21, 8);
            this.view.drawSpriteAt(cp, GameView.glyphSprites, buttonPos[0] - 60, buttonPos[1] + 5, 9, 64, null);
            // The cost labels are derived from itemData column 23: column 23 × 10 + 100 on the
            // first button, and column 23 / 10 + 2 on the second. A value of 25 shows 350 and 4.
            this.game.host.drawGlyphs(cp, buttonPos[0] - 60 + 25, buttonPos[1] + 5 + 2, this.view.accessSlot(this.view.itemData, this.menuMode == 0 ? this.game.hero.stats[this.startCol + 15] - 1 : (int)this.menuItems[this.cursorPos][0], 23, 0, null, false) * 10 + 100 + "", false, null, 21, 8);
            buttonPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 54);
            this.view.drawSpriteAt(cp, this.view.panelSprites, buttonPos[0], buttonPos[1], 20, 1, null);
            this.view.drawSpriteAt(cp, this.view.panelSprites, buttonPos[0], buttonPos[1], 20, 7, null);
            this.game.host.drawGlyphs(cp, buttonPos[0] - 60 + 25, buttonPos[1] - 15 + 2, 400 / (1 + (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][8] : this.menuItems[this.cursorPos][8])) + "%", false, null, 21, 8);
            this.view.drawSpriteAt(cp, GameView.glyphSprites, buttonPos[0] - 60, buttonPos[1] + 5, 9, 66, null);
            this.game.host.drawGlyphs(cp, buttonPos[0] - 60 + 25, buttonPos[1] + 5 + 2, this.view.accessSlot(this.view.itemData, this.menuMode == 0 ? this.game.hero.stats[this.startCol + 15] - 1 : (int)this.menuItems[this.cursorPos][0], 23, 0, null, false) / 10 + 2 + "", false, null, 21, 8);
        }
        // Tiles 13 and 14 bound the description panel. The title is centred near its top, and the
        // wrapped text is clipped to its lower half.
        short[] infoTopLeft = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 13);
        short infoX = infoTopLeft[0];
        short infoY = infoTopLeft[1];
        short[] infoBottomRight = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 14);
        String title = this.describeItem(this.menuMode == 1 ? (int)this.cursorPos : (int)this.startCol);
        // quality stays 0, drawn in the default colour, for an empty slot, slot 8, or a grid entry
        // of kind 16 and above.
        int quality = 0;
        if (this.menuMode == 0) {
            if (this.game.hero.stats[this.startCol + 15] > 0 && this.startCol != 8) {
                quality = this.view.accessSlot(this.view.itemData, this.game.hero.stats[this.startCol + 15] - 1, 13, 0, null, false);
            }
        } else if (this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.menuItems[this.cursorPos][3] < 16) {
            // Grid kinds below 9 read quality from itemData and kinds 9 to 15 from mapData, column
            // 13 in both cases.
            quality = this.view.accessSlot(this.menuItems[this.cursorPos][3] < 9 ? this.view.itemData : this.view.mapData, this.menuItems[this.cursorPos][0], 13, 0, null, false);
        }
        // Qualities 0 and 1 share a colour, and 2 to 6 each get their own; any other value keeps
        // the painter's current colour. itemData column 13 also serves as the base that the refine
        // bonus multiplies.
        switch (quality) {
            case 0: 
            case 1: {
                cp.setColor(16777215);
                break;
            }
            case 2: {
                cp.setColor(490018);
                break;
            }
            case 3: {
                cp.setColor(22448);
                break;
            }
            case 4: {
                cp.setColor(12648664);
                break;
            }
            case 5: {
                cp.setColor(15613440);
                break;
            }
            case 6: {
                cp.setColor(0xFF0000);
            }
        }
        if (this.scrollOffset == 1) {
            // The title is drawn only while browsing, centred (anchor 17) between the panel's two
            // corner tiles.
            cp.drawString(title, (infoBottomRight[0] - infoX) / 2 + infoX, infoY + 2 + 2, 17);
            // Detail lines are built for an occupied slot other than 8 in slot mode, or for any
            // cursor inside menuItems in grid mode.
            if (this.menuMode == 0 && this.game.hero.stats[this.startCol + 15] > 0 && this.startCol != 8 || this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length) {
                String details = "";
                if (this.menuMode == 0 && this.startCol == 0 || this.menuMode == 1 && this.menuItems[this.cursorPos][3] == 1) {
                    String[] enchantText = new String[]{""};
                    // Enchant text is shown only for slot 0 or kind 1. The id maps to mapData
                    // at id + equipOffset - 1, and part 1 of its '/'-split text is shown. Id 0
                    // shows the fallback text.
                    if ((this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) > 0) {
                        this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 0, 0, enchantText, false);
                        enchantText[0] = this.game.host.splitLines(enchantText[0], '/')[1];
                    } else {
                        enchantText[0] = "\u65e0";
                    }
                    // Each detail entry begins with a newline, so it starts its own line after the
                    // item description.
                    details = "" + "\n\u9644\u9b54\uff1a" + enchantText[0];
                }
                byte sockets = this.socketCount(this.menuMode == 1 ? (int)this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1);
                // Socket lines appear in slot mode for any item with sockets, but in grid mode
                // only for kinds below 9.
                if (sockets > 0 && this.menuMode == 0 || sockets > 0 && this.menuMode == 1 && this.menuItems[this.cursorPos][3] < 9) {
                    for (int hole = 0; hole < sockets; ++hole) {
                        String[] gemText = new String[]{""};
                        if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) > 0) {
                            // Stored socket ids start at 1 so that 0 can mean empty. Id n reads
                            // mapData row gemIdBase + n − 1, and part 1 of its '/'-split text is
                            // shown.
                            this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) + this.game.hero.gemIdBase - 1, 0, 0, gemText, false);
                            gemText[0] = this.game.host.splitLines(gemText[0], '/')[1];
                        } else {
                            gemText[0] = "\u65e0";
                        }
                        details = details + "\n\u5b54" + (hole + 1) + "\uff1a" + gemText[0];
                    }
                }
                // The refine line appears only for levels above 0.
                if (this.menuMode == 0 && this.game.hero.equippedItems[this.startCol][8] > 0 || this.menuMode == 1 && this.menuItems[this.cursorPos][8] > 0) {
                    details = details + "\n\u7cbe\u70bc:+";
                    if (this.menuMode == 0) {
                        int baseValue = this.view.accessSlot(this.view.itemData, this.game.hero.stats[this.startCol + 15] - 1, 13, 0, null, false);
                        // Slot 0 shows triangularSum(level) × column 13 × 3 with one label, and
                        // other slots show level × column 13 × 5 with the other. At base 4 and
                        // level 3, a slot other than 0 shows 3 × 4 × 5 = 60.
                        int bonus = (this.startCol == 0 ? this.game.triangularSum(this.game.hero.equippedItems[this.startCol][8]) : this.game.hero.equippedItems[this.startCol][8]) * baseValue;
                        details = details + (this.startCol == 0 ? bonus * 3 : bonus * 5) + (this.startCol == 0 ? "\u653b\u51fb" : "\u9632\u5fa1");
                    } else {
                        int baseValue = this.view.accessSlot(this.view.itemData, this.menuItems[this.cursorPos][0], 13, 0, null, false);
                        // In grid mode, kind 1 takes slot 0's place when choosing the formula and
                        // label.
                        int bonus = (this.menuItems[this.cursorPos][3] == 1 ? this.game.triangularSum(this.menuItems[this.cursorPos][8]) : this.menuItems[this.cursorPos][8]) * baseValue;
                        details = details + (this.menuItems[this.cursorPos][3] == 1 ? bonus * 3 : bonus * 5) + (this.menuItems[this.cursorPos][3] == 1 ? "\u653b\u51fb" : "\u9632\u5fa1");
                    }
                }
                // describeItemName's text plus the details is wrapped 20 px narrower than the
                // panel, and the result replaces wrappedLines.
                this.wrappedLines = this.view.wrapLines(this.describeItemName(this.menuMode == 1 ? (int)this.cursorPos : (int)this.startCol) + details, infoBottomRight[0] - infoX - 20, false, 0, true);
                // The clip starts 3 px below the panel's vertical middle and ends 3 px above its
                // bottom, so lines scrolled upward are cut off before they reach the title.
                cp.setClip(infoX, (infoBottomRight[1] - infoY) / 2 + infoY + 3, infoBottomRight[0] - infoX + 0, (infoBottomRight[1] - infoY) / 2 - 6);
                int maxLines = infoBottomRight[1] - infoY;
                int lineY = ((infoBottomRight[1] - infoY) / 2 - this.view.lineHeight) / 2 + 2;
                for (int line = 0; line < maxLines && line < this.wrappedLines.length; ++line) {
                    // Each line is raised by scrollOffset2, the distance the auto-scroll has
                    // covered.
                    GameView.drawLabelColor(this.wrappedLines[line], infoX + 10, (infoBottomRight[1] + infoY) / 2 + lineY - this.scrollOffset2, cp, 5513217, 5513217, 20);
                    lineY += this.view.lineHeight;
                }
                // auto-scroll the description: pause, scroll, then restart from the top
                if (this.wrappedLines.length > 1 && this.pageFlag == 0) {
                    // With lineHeight 20, the counter runs 3, 6, … 18 as a pause. From 21 to 78 it
                    // takes 20 frames, each scrolling 1 px, so one full line passes; at 81 it
                    // wraps to 0 and the pause repeats.
                    this.scrollTimer += 3;
                    if (this.scrollTimer > this.view.lineHeight) {
                        if (this.scrollTimer <= this.view.lineHeight * 4) {
                            ++this.scrollOffset2;
                        } else {
                            this.scrollTimer = 0;
                        }
                    }
                    // Once the text has moved past its last line it jumps back to the top. Three
                    // lines at 20 px reset when the offset reaches 41.
                    if (this.scrollOffset2 > (this.wrappedLines.length - 1) * this.view.lineHeight) {
                        this.scrollTimer = (short)0;
                        this.scrollOffset2 = (short)0;
                    }
                }
            }
        }
        // The clip is restored to the whole view before any overlay is drawn.
        cp.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
        if (this.pageFlag == 1) {
            // The action menu is 50 px per option plus one spare step, so three options give a
            // panel 200 px high, centred on the view.
            short menuHeight = (short)((this.itemSlots.length + 1) * 50);
            short menuWidth = 200;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - menuWidth / 2 - 5, GameView.viewHeight / 2 - menuHeight / 2, menuWidth + 10, menuHeight, 15196085, 32, 32, 1, 5, 3);
            this.paintStatusIcons(cp, GameView.viewWidth / 2 - menuWidth / 2, GameView.viewHeight / 2 + menuHeight / 2, 3);
            // The menu bounds are written into the view on every frame the menu shows. menuBottom
            // is always 100 px below menuY, and menuStep is 20, whatever the number of options.
            this.view.menuX = GameView.viewWidth / 2 - menuWidth / 2;
            this.view.menuY = GameView.viewHeight / 2 - menuHeight / 2 + 5;
            this.view.menuBottom = GameView.viewHeight / 2 - menuHeight / 2 + 100 + 5;
            this.view.menuWidth = menuWidth;
            this.view.menuStep = 20;
            for (int option = 0; option < this.itemSlots.length; ++option) {
                this.view.drawSpriteAt(cp, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - menuHeight / 2 + 5 + 13 + option * 50, 22, this.itemSlots[option], null);
                if (option != this.pageIndex) continue;
                // For a non-negative statSlots[0], bob cycles through 1, 2 and 3 as the counter
                // advances, shifting the pointer diagonally.
                int bob = this.game.statSlots[0] / 2 % 3 + 1;
                this.view.drawSpriteAt(cp, GameView.glyphSprites, GameView.viewWidth / 2 + 6 + bob, bob + (GameView.viewHeight / 2 - menuHeight / 2 + 5 + option * 50) + 20, 5, 2, null);
            }
        }
        // The detail page repeats the enchant, socket and refine lines in a 280×300 panel headed
        // by the item's title, scrolled by scrollIndex instead of the auto-scroll.
        if (this.pageFlag == 2) {
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - 150, panelWidth + 10, 300, 15196085, 32, 32, 1, 5, 3);
            String details = "";
            if (this.menuMode == 0 && this.startCol == 0 || this.menuMode == 1 && this.menuItems[this.cursorPos][3] == 1) {
                String[] enchantText = new String[]{""};
                if ((this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) > 0) {
                    this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 0, 0, enchantText, false);
                    enchantText[0] = this.game.host.splitLines(enchantText[0], '/')[1];
                } else {
                    enchantText[0] = "\u65e0";
                }
                details = "" + "\n\u9644\u9b54\uff1a" + enchantText[0];
            }
            byte sockets = this.socketCount(this.menuMode == 1 ? (int)this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1);
            if (sockets > 0 && this.menuMode == 0 || sockets > 0 && this.menuMode == 1 && this.menuItems[this.cursorPos][3] < 9) {
                for (int hole = 0; hole < sockets; ++hole) {
                    String[] gemText = new String[]{""};
                    if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) > 0) {
                        this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) + this.game.hero.gemIdBase - 1, 0, 0, gemText, false);
                        gemText[0] = this.game.host.splitLines(gemText[0], '/')[1];
                    } else {
                        gemText[0] = "\u65e0";
                    }
                    details = details + "\n\u5b54" + (hole + 1) + "\uff1a" + gemText[0];
                }
            }
            if (this.menuMode == 0 && this.game.hero.equippedItems[this.startCol][8] > 0 || this.menuMode == 1 && this.menuItems[this.cursorPos][8] > 0) {
                details = details + "\n\u7cbe\u70bc:+";
                if (this.menuMode == 0) {
                    int baseValue = this.view.accessSlot(this.view.itemData, this.game.hero.stats[this.startCol + 15] - 1, 13, 0, null, false);
                    int bonus = (this.startCol == 0 ? this.game.triangularSum(this.game.hero.equippedItems[this.startCol][8]) : this.game.hero.equippedItems[this.startCol][8]) * baseValue;
                    details = details + (this.startCol == 0 ? bonus * 3 : bonus * 5) + (this.startCol == 0 ? "\u653b\u51fb" : "\u9632\u5fa1");
                } else {
                    int baseValue = this.view.accessSlot(this.view.itemData, this.menuItems[this.cursorPos][0], 13, 0, null, false);
                    int bonus = (this.menuItems[this.cursorPos][3] == 1 ? this.game.triangularSum(this.menuItems[this.cursorPos][8]) : this.menuItems[this.cursorPos][8]) * baseValue;
                    details = details + (this.menuItems[this.cursorPos][3] == 1 ? bonus * 3 : bonus * 5) + (this.menuItems[this.cursorPos][3] == 1 ? "\u653b\u51fb" : "\u9632\u5fa1");
                }
            }
            // The title, a full-width colon, a line break, the description and the details are
            // wrapped to 270 px. Replacing wrappedLines here gives handleInput the line count it
            // scrolls against.
            this.wrappedLines = this.view.wrapLines(this.describeItem(this.menuMode == 1 ? (int)this.cursorPos : (int)this.startCol) + "\uff1a\n" + this.describeItemName(this.menuMode == 1 ? (int)this.cursorPos : (int)this.startCol) + details, panelWidth - 10, false, 0, true);
            // paintLines starts at scrollIndex, so moving scrollIndex scrolls the text.
            MessageDialog.getInstance(this.game).paintLines(cp, GameView.viewWidth / 2 - panelWidth / 2 + 5, GameView.viewHeight / 2 - 150 + 5, panelWidth + 10, 295, this.wrappedLines, this.scrollIndex, null, 5513217, 5513217, false);
            int visibleLines = 290 / this.view.lineHeight;
            // The up arrow shows once the text has been scrolled, and the down arrow while lines
            // remain below. With lineHeight 20, 14 lines fit, so 20 lines keep the down arrow
            // until scrollIndex reaches 6.
            if (this.scrollIndex > 0) {
                this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 - 35, GameView.viewHeight / 2 + 150 - 25, 4, 2, null);
            }
            if (visibleLines + this.scrollIndex < this.wrappedLines.length) {
                this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 + 5, GameView.viewHeight / 2 + 150 - 25, 4, 3, null);
            }
            this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + 150, 2);
        }
        // The socket page draws one row per socket, 60 px apart, starting 115 px above centre. A
        // filled socket shows its icon from mapData column 14 and part 0 of its '/'-split text as
        // its name.
        if (this.pageFlag == 3) {
            short panelHeight = 300;
            byte sockets = (byte)(this.socketCount(this.menuMode == 1 ? (int)this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1) + 0);
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - panelHeight / 2, panelWidth + 10, panelHeight, 15196085, 32, 32, 1, 5, 3);
            short listX = (short)(GameView.viewWidth / 2 - panelWidth / 2 + 30);
            for (int hole = 0; hole < sockets; ++hole) {
                short holeY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 35 + hole * 60);
                this.view.drawSpriteAt(cp, this.view.uiSprites, listX, holeY, 4, 4, null);
                if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) > 0) {
                    byte icon = (byte)this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) + this.game.hero.gemIdBase - 1, 14, 0, null, false);
                    this.view.drawSpriteAt(cp, GameView.glyphSprites, listX - 7, holeY - 7, 9, icon, null);
                    String[] gemText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][hole + 5] : this.menuItems[this.cursorPos][hole + 5]) + this.game.hero.gemIdBase - 1, 0, 0, gemText, false);
                    gemText[0] = this.game.host.splitLines(gemText[0], '/')[0];
                    GameView.drawLabelColor(gemText[0], listX + 30, holeY - 9, cp, 5513217, 5513217, 20);
                } else {
                    GameView.drawLabelColor("\u65e0", listX + 30, holeY - 9, cp, 5513217, 5513217, 20);
                }
                // Only the selected socket, when filled, also shows part 1 of its text, centred 46
                // px below the view's centre.
                if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][this.startRow + 5] : this.menuItems[this.cursorPos][this.startRow + 5]) > 0 && this.startRow == hole) {
                    String[] gemText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][this.startRow + 5] : this.menuItems[this.cursorPos][this.startRow + 5]) + this.game.hero.gemIdBase - 1, 0, 0, gemText, false);
                    gemText[0] = this.game.host.splitLines(gemText[0], '/')[1];
                    GameView.drawLabelColor(gemText[0], GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 25 + 180 - 9, cp, 5513217, 5513217, 17);
                }
                // The pointer glyph marks the selected socket with the same 1 to 3 px bob as the
                // action menu.
                if (hole != this.startRow) continue;
                int bob = this.game.statSlots[0] / 2 % 3 + 1;
                this.view.drawSpriteAt(cp, GameView.glyphSprites, listX + bob, holeY + bob, 5, 2, null);
            }
            this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 3);
        }
        // The enchant page shows a single row with the pointer always on it. A set enchant shows
        // an icon from mapData column 14, part 0 of its text as the name and, centred below, part
        // 1.
        if (this.pageFlag == 4) {
            short panelHeight = 180;
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - panelHeight / 2, panelWidth + 10, panelHeight, 15196085, 32, 32, 1, 5, 3);
            short listX = (short)(GameView.viewWidth / 2 - panelWidth / 2 + 30);
            short listY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 35);
            this.view.drawSpriteAt(cp, this.view.uiSprites, listX, listY, 4, 4, null);
            // As in applyEnchantment, slot mode reads the enchant from equippedItems[0] whatever
            // startCol is.
            if ((this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) > 0) {
                byte icon = (byte)this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 14, 0, null, false);
                this.view.drawSpriteAt(cp, GameView.glyphSprites, listX - 7, listY - 7, 9, icon, null);
                String[] enchantText = new String[]{""};
                this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 0, 0, enchantText, false);
                enchantText[0] = this.game.host.splitLines(enchantText[0], '/')[0];
                GameView.drawLabelColor(enchantText[0], listX + 30, listY - 9, cp, 5513217, 5513217, 20);
                this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 0, 0, enchantText, false);
                enchantText[0] = this.game.host.splitLines(enchantText[0], '/')[1];
                GameView.drawLabelColor(enchantText[0], GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 25 + 60 - 9, cp, 5513217, 5513217, 17);
            } else {
                GameView.drawLabelColor("\u65e0", listX + 30, listY - 9, cp, 5513217, 5513217, 20);
            }
            int bob = this.game.statSlots[0] / 2 % 3 + 1;
            this.view.drawSpriteAt(cp, GameView.glyphSprites, listX + bob, listY + bob, 5, 2, null);
            this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 3);
        }
        // The gem list shows up to four rows, 50 px apart, each with the material's name from part
        // 0 followed by its storage column 2 value. The selected row's part 1 is drawn lower in
        // the panel, and that row's position becomes the pointer position.
        if (this.pageFlag == 5) {
            short panelHeight = 300;
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - panelHeight / 2, panelWidth + 10, panelHeight, 15196085, 32, 32, 1, 5, 3);
            // A zero count draws the fixed empty message instead of the list, and calls
            // paintStatusIcons with 2 instead of 3.
            if (this.game.hero.skillCount != 0) {
                this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 8 + 200, 16, -1, null);
                // Entries above 3 are skipped, so at most four rows are read, starting from
                // skillTable[scrollIndex].
                for (int entry = 0; entry < this.game.hero.skillCount; ++entry) {
                    if (entry > 3) continue;
                    short entryX = (short)(GameView.viewWidth / 2);
                    short entryY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 8 + entry * 50);
                    String[] nameText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.skillTable[this.scrollIndex + entry][0], 0, 0, nameText, false);
                    nameText[0] = this.game.host.splitLines(nameText[0], '/')[0];
                    GameView.drawLabelColor(nameText[0] + "   " + this.game.hero.skillTable[this.scrollIndex + entry][1], entryX, entryY, cp, 5513217, 5513217, 17);
                    if (this.scrollIndex + entry != this.pageIndex) continue;
                    String[] infoText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.skillTable[this.scrollIndex + entry][0], 0, 0, infoText, false);
                    infoText[0] = this.game.host.splitLines(infoText[0], '/')[1];
                    GameView.drawLabelColor(infoText[0], GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 18 + 200, cp, 5513217, 5513217, 17);
                    markX = GameView.viewWidth / 2 - 5;
                    markY = entryY + 5;
                }
                if (markX != -1 && markY != -1 && this.scrollOffset == 1) {
                    int bob = this.game.statSlots[0] / 2 % 3 + 1;
                    this.view.drawSpriteAt(cp, GameView.glyphSprites, markX + bob, markY + bob, 5, 2, null);
                }
                // Arrows compare pageIndex with the count: the up arrow shows once the selection
                // is past the first entry, and the down arrow while entries follow it.
                if (this.game.hero.skillCount > 1) {
                    if (this.pageIndex > 0) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 - 35, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 2, null);
                    }
                    if (this.pageIndex + 1 < this.game.hero.skillCount) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 + 5, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 3, null);
                    }
                }
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 3);
            } else {
                GameView.drawLabelColor("\u6ca1\u6709\u6750\u6599", GameView.viewWidth / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, cp, 5513217, 5513217, 17);
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 2);
            }
        }
        // Page 6 draws gemSlots the way page 5 draws skillTable. It also writes menu geometry into
        // the view, with rows lineHeight + 4 apart.
        if (this.pageFlag == 6) {
            short panelHeight = 300;
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - panelHeight / 2, panelWidth + 10, panelHeight, 15196085, 32, 32, 1, 5, 3);
            this.view.menuX = GameView.viewWidth / 2 - panelWidth / 2;
            this.view.menuY = GameView.viewHeight / 2 - panelHeight / 2 + 4;
            this.view.menuWidth = panelWidth;
            this.view.menuStep = this.view.lineHeight + 4;
            if (this.game.hero.gemSlotCount != 0) {
                this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 8 + 200, 16, -1, null);
                for (int entry = 0; entry < this.game.hero.gemSlotCount; ++entry) {
                    if (entry > 3) continue;
                    short entryX = (short)(GameView.viewWidth / 2);
                    short entryY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 8 + entry * 50);
                    String[] nameText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.gemSlots[this.scrollIndex + entry][0], 0, 0, nameText, false);
                    nameText[0] = this.game.host.splitLines(nameText[0], '/')[0];
                    GameView.drawLabelColor(nameText[0] + "   " + this.game.hero.gemSlots[this.scrollIndex + entry][1], entryX, entryY, cp, 5513217, 5513217, 17);
                    if (this.scrollIndex + entry != this.pageIndex) continue;
                    String[] infoText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.gemSlots[this.scrollIndex + entry][0], 0, 0, infoText, false);
                    infoText[0] = this.game.host.splitLines(infoText[0], '/')[1];
                    GameView.drawLabelColor(infoText[0], GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 18 + 200, cp, 5513217, 5513217, 17);
                    markX = GameView.viewWidth / 2 - 5;
                    markY = entryY + 5;
                }
                if (markX != -1 && markY != -1 && this.scrollOffset == 1) {
                    int bob = this.game.statSlots[0] / 2 % 3 + 1;
                    this.view.drawSpriteAt(cp, GameView.glyphSprites, markX + bob, markY + bob, 5, 2, null);
                }
                if (this.game.hero.gemSlotCount > 1) {
                    if (this.pageIndex > 0) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 - 35, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 2, null);
                    }
                    if (this.pageIndex + 1 < this.game.hero.gemSlotCount) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 + 5, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 3, null);
                    }
                }
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 3);
            } else {
                GameView.drawLabelColor("\u6ca1\u6709\u6750\u6599", GameView.viewWidth / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, cp, 5513217, 5513217, 17);
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 2);
            }
        }
        // Page 7 draws buffTable in the same layout on a differently coloured panel. handleInput
        // never moves scrollIndex on this page, so its window stays at the first four entries.
        if (this.pageFlag == 7) {
            short panelHeight = 300;
            short panelWidth = 280;
            this.view.drawSprite(cp, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - panelHeight / 2, panelWidth + 10, panelHeight, 16771517, 32, 32, 1, 5, 3);
            this.view.menuX = GameView.viewWidth / 2 - panelWidth / 2;
            this.view.menuY = GameView.viewHeight / 2 - panelHeight / 2 + 4;
            this.view.menuWidth = panelWidth;
            this.view.menuStep = this.view.lineHeight + 4;
            if (this.game.hero.buffCount != 0) {
                this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 8 + 200, 16, -1, null);
                for (int entry = 0; entry < this.game.hero.buffCount; ++entry) {
                    if (entry > 3) continue;
                    short entryX = (short)(GameView.viewWidth / 2);
                    short entryY = (short)(GameView.viewHeight / 2 - panelHeight / 2 + 8 + entry * 50);
                    String[] nameText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.buffTable[this.scrollIndex + entry][0], 0, 0, nameText, false);
                    nameText[0] = this.game.host.splitLines(nameText[0], '/')[0];
                    GameView.drawLabelColor(nameText[0] + "   " + this.game.hero.buffTable[this.scrollIndex + entry][1], entryX, entryY, cp, 5513217, 5513217, 17);
                    if (this.scrollIndex + entry != this.pageIndex) continue;
                    String[] infoText = new String[]{""};
                    this.view.accessSlot(this.view.mapData, this.game.hero.buffTable[this.scrollIndex + entry][0], 0, 0, infoText, false);
                    infoText[0] = this.game.host.splitLines(infoText[0], '/')[1];
                    GameView.drawLabelColor(infoText[0], GameView.viewWidth / 2, GameView.viewHeight / 2 - panelHeight / 2 + 18 + 200, cp, 5513217, 5513217, 17);
                    markX = GameView.viewWidth / 2 - 5;
                    markY = entryY + 5;
                }
                if (markX != -1 && markY != -1 && this.scrollOffset == 1) {
                    int bob = this.game.statSlots[0] / 2 % 3 + 1;
                    this.view.drawSpriteAt(cp, GameView.glyphSprites, markX + bob, markY + bob, 5, 2, null);
                }
                if (this.game.hero.buffCount > 1) {
                    if (this.pageIndex >= 1) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 - 35, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 2, null);
                    }
                    if (this.pageIndex + 1 < this.game.hero.buffCount) {
                        this.view.drawSpriteAt(cp, this.view.uiSprites, GameView.viewWidth / 2 + 5, GameView.viewHeight / 2 + panelHeight / 2 - 25, 4, 3, null);
                    }
                }
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 3);
            } else {
                GameView.drawLabelColor("\u6ca1\u6709\u6750\u6599", GameView.viewWidth / 2, GameView.viewHeight / 2 - GameView.font.getHeight() / 2, cp, 5513217, 5513217, 17);
                this.paintStatusIcons(cp, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + panelHeight / 2, 2);
            }
        }
        // The corner status icons use tile 1's x mirrored across the view, viewWidth − x, on every
        // page.
        short[] cornerPos = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
        this.paintStatusIcons(cp, GameView.viewWidth - cornerPos[0], cornerPos[1], 4);
        // Clearing redrawFlags here is the counterpart of handleInput ORing in bit value 1.
        this.game.redrawFlags = 0;
    }

    /**
     * Applies one refine attempt to the selected item. It works out a result of +1, 0 or −1, adds
     * it to the refine level in column 8, adjusts hero stats in slot mode, then shows one of three
     * messages and rebuilds the grid. In slot mode the item is equippedItems[startCol] and
     * itemIndex is ignored; in grid mode it is menuItems[itemIndex] plus its itemList copy.
     */
    public void refineItem(int itemIndex, int mode, int weight) {
        int result;
        // Mode 2 always succeeds and draws no roll. The refine keys pass mode 1, the talisman list mode 2.
        if (mode == 2) {
            result = 1;
        } else {
            // The threshold falls with level. Weight 1 gives 10000 / (level + 1), so 10000 at
            // level 0 and 2000 at level 4; weight 4 at level 4 gives 8000.
            int roll = this.game.randomBelow(10000);
            short level = this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][8] : this.menuItems[itemIndex][8];
            if (roll < weight * 10000 / (level + 1)) {
                result = 1;
            } else if (level < 6) {
                result = 0;
            } else {
                result = -1;
            }
        }
        if (this.menuMode == 0) {
            BattleScene scene = this.game.hero;
            // The result is added directly to column 8, so the stored level moves by one step or
            // stays put.
            scene.equippedItems[this.startCol][8] = (short)(scene.equippedItems[this.startCol][8] + result);
            // Stat changes depend on the slot: slot 0 adjusts stats[23] by a level-scaled amount,
            // and every other slot adjusts stats[12] by a flat one. A result of 0 changes neither.
            if (this.startCol == 0) {
                if (result == 1) {
                    short[] stats = this.game.hero.stats;
                    // Slot 0 on success adds column 13 × 3 × the new level to stats[23]. For
                    // example, base 4 going from level 2 to 3 adds 4 × 3 × 3 = 36.
                    stats[23] = (short)(this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[this.startCol][0] - 1, 13, 0, null, false) * 3 * this.game.hero.equippedItems[this.startCol][8] + stats[23]);
                } else if (result == -1) {
                    short[] stats = this.game.hero.stats;
                    // A drop subtracts column 13 × 3 × (new level + 1), which is the amount added
                    // when that level was reached. A rise followed by a drop therefore returns
                    // stats[23] to its earlier value.
                    stats[23] = (short)(stats[23] - this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[this.startCol][0] - 1, 13, 0, null, false) * 3 * (this.game.hero.equippedItems[this.startCol][8] + 1));
                }
            } else if (result == 1) {
                short[] stats = this.game.hero.stats;
                // Other slots move stats[12] by a flat column 13 × 5 per level step,
                // whatever the level.
                stats[12] = (short)(this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[this.startCol][0] - 1, 13, 0, null, false) * 5 + stats[12]);
            } else if (result == -1) {
                short[] stats = this.game.hero.stats;
                stats[12] = (short)(stats[12] - this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[this.startCol][0] - 1, 13, 0, null, false) * 5);
            }
        } else if (this.menuMode == 1) {
            // Grid mode changes the level on the grid entry and on the itemList element whose
            // position equals slotIndices[itemIndex]; the loop scans every position to find that
            // one. Hero stats are not touched in this mode.
            short[] item = this.menuItems[itemIndex];
            item[8] = (short)(item[8] + result);
            for (int stored = 0; stored < this.game.hero.itemList.size(); ++stored) {
                if (this.slotIndices[itemIndex] != stored) continue;
                short[] storedItem = (short[])this.game.hero.itemList.elementAt(stored);
                storedItem[8] = (short)(storedItem[8] + result);
            }
        }
        // The message is one of three fixed strings chosen by result, and the grid is rebuilt so
        // it shows the new level.
        this.view.enterMap(false);
        if (result == 0) {
            MessageDialog.getInstance(this.game).show("\u7cbe\u70bc\u5931\u8d25\uff0c\u7cbe\u70bc\u7b49\u7ea7\u4e0d\u53d8", null, 2);
        } else if (result == 1) {
            MessageDialog.getInstance(this.game).show("\u7cbe\u70bc\u6210\u529f\uff0c\u7cbe\u70bc\u7b49\u7ea7+1", null, 2);
        } else {
            MessageDialog.getInstance(this.game).show("\u7cbe\u70bc\u5931\u8d25\uff0c\u7cbe\u70bc\u7b49\u7ea7-1", null, 2);
        }
        this.buildMenuList(2, this.startCol);
    }

    /**
     * Counts the storageRows whose column 3 is 12, the kind page 6 lists. A null storageRows
     * counts as 0.
     */
    protected short countSecondaryItems() {
        int count = 0;
        if (this.storageRows != null) {
            for (int row = 0; row < this.storageRows.length; ++row) {
                if (this.storageRows[row][3] != 12) continue;
                count = (short)(count + 1);
            }
            return (short)count;
        }
        return (short)count;
    }

    /**
     * Counts the storageRows whose column 3 is 11, the kind page 5 lists. A null storageRows
     * counts as 0.
     */
    protected short countPrimaryItems() {
        int count = 0;
        if (this.storageRows != null) {
            for (int row = 0; row < this.storageRows.length; ++row) {
                if (this.storageRows[row][3] != 11) continue;
                count = (short)(count + 1);
            }
            return (short)count;
        }
        return (short)count;
    }

    /**
     * Counts kind-13 rows and, only when there are some, rebuilds buffTable with the same
     * three columns as the other lists. With none, buffTable is left unchanged, and the
     * returned 0 makes page 7 paint its empty message instead of reading it.
     */
    protected short loadTalismans() {
        int count = 0;
        if (this.storageRows != null) {
            for (int row = 0; row < this.storageRows.length; ++row) {
                if (this.storageRows[row][3] != 13) continue;
                count = (short)(count + 1);
            }
            if (count > 0) {
                BattleScene scene = this.game.hero;
                int[] dimensions = new int[]{count, 3};
                // Each call with matches allocates a fresh count × 3 table, so rows from an
                // earlier call are not kept.
                scene.buffTable = (short[][])Array.newInstance(Short.TYPE, dimensions);
                int filled = 0;
                for (int row = 0; row < this.storageRows.length; ++row) {
                    if (this.storageRows[row][3] != 13) continue;
                    this.game.hero.buffTable[filled][0] = this.storageRows[row][0];
                    this.game.hero.buffTable[filled][1] = this.storageRows[row][2];
                    this.game.hero.buffTable[filled][2] = (short)row;
                    filled = (short)(filled + 1);
                }
                return (short)count;
            }
            return (short)count;
        }
        return (short)count;
    }

    /**
     * Stores enchantId in column 4 of the current item, then calls applyItemStats with -1 for the
     * chosen material's storage row. Slot mode writes only the hero's array. Grid mode writes
     * menuItems[itemIndex] and the itemList element at slotIndices[itemIndex]. Unlike
     * setEnchantSlot, it edits no stat arrays directly.
     */
    public void applyEnchantment(int itemIndex, int enchantId) {
        if (this.menuMode == 0) {
            // In slot mode the enchant id always goes to equippedItems[0], whatever startCol is.
            // buildActionList offers option 6 in slot mode only for slot 0.
            this.game.hero.equippedItems[0][4] = (short)enchantId;
        } else if (this.menuMode == 1) {
            this.menuItems[itemIndex][4] = (short)enchantId;
            for (int stored = 0; stored < this.game.hero.itemList.size(); ++stored) {
                if (this.slotIndices[itemIndex] != stored) continue;
                ((short[])this.game.hero.itemList.elementAt(stored))[4] = (short)enchantId;
            }
        }
        // Same rule as setEnchantSlot: gemSlots[pageIndex][2] names the storage row, and
        // pageIndex must still hold the list selection here.
        this.applyItemStats(this.storageRows[this.game.hero.gemSlots[this.pageIndex][2]][0], this.storageRows[this.game.hero.gemSlots[this.pageIndex][2]][3], -1, this.storageRows[this.game.hero.gemSlots[this.pageIndex][2]][1], 0, 0, 0, 0, 0, 0);
        // Rebuilding the grid lets it reflect the changed entry.
        this.buildMenuList(2, this.startCol);
    }

    /**
     * Carries out the action-menu choice; itemSlots[option] holds a mark index from
     * buildActionList. Index 0 equips the grid item, 2 calls useItem, 4 opens the talisman list, 5
     * the socket page, 6 the enchant page and 10 the detail page, and 11 asks for confirmation
     * before calling applyItemStats with the whole count negated. Branches 0, 2 and a confirmed 11
     * close the menu; the others switch pages.
     */
    void runAction(int option) {
        switch (this.itemSlots[option]) {
            case 0: {
                // Equipping needs both checks on the grid entry's item id. If either fails, the
                // first one that fails picks the message.
                if (this.isUnlocked(this.menuItems[this.cursorPos][0]) && this.canAfford(this.menuItems[this.cursorPos][0])) {
                    this.view.noop();
                    String[] name = new String[]{""};
                    this.view.accessSlot(this.game.host.itemData, this.menuItems[this.cursorPos][0], 0, 0, name, false);
                    name[0] = this.game.host.splitLines(name[0], '/')[0];
                    // When column 9 is above 0, the fixed prefix is added to the name in the
                    // message, as describeItem does.
                    if (this.menuItems[this.cursorPos][9] > 0) {
                        name[0] = "\u5353\u8d8a\u7684" + name[0];
                    }
                    // Kind 1 goes into equippedItems[0] and other kinds into equippedItems[kind - 1]. The
                    // old item's effect is applied with -1 before the swap, and the new one with
                    // +1 after it.
                    if (this.menuItems[this.cursorPos][3] == 1) {
                        this.applyItemEffect(this.game.hero.equippedItems[0][0] - 1, this.menuItems[this.cursorPos][3], -1, this.game.hero.equippedItems[0][1]);
                        this.applyItemEffectList(this.game.hero.equippedItems[0], 1, 0, false);
                        this.applyItemEffectList(this.menuItems[this.cursorPos], 0, 0, false);
                        this.applyItemEffect(this.game.hero.equippedItems[0][0] - 1, this.game.hero.equippedItems[0][3], 1, this.game.hero.equippedItems[0][1]);
                    } else {
                        this.applyItemEffect(this.game.hero.equippedItems[this.menuItems[this.cursorPos][3] - 1][0] - 1, this.menuItems[this.cursorPos][3], -1, this.game.hero.equippedItems[this.menuItems[this.cursorPos][3] - 1][1]);
                        short kindA = this.menuItems[this.cursorPos][3];
                        short kindB = this.menuItems[this.cursorPos][3];
                        short kindC = this.menuItems[this.cursorPos][3];
                        this.applyItemEffectList(this.game.hero.equippedItems[this.menuItems[this.cursorPos][3] - 1], 1, this.menuItems[this.cursorPos][3] - 1, false);
                        // The grid entry's first four columns are copied before the list calls, so
                        // the final applyItemEffect gets the values the entry held when the action
                        // began.
                        short[] previous = new short[]{this.menuItems[this.cursorPos][0], this.menuItems[this.cursorPos][1], this.menuItems[this.cursorPos][2], this.menuItems[this.cursorPos][3]};
                        this.applyItemEffectList(this.menuItems[this.cursorPos], 0, this.menuItems[this.cursorPos][3] - 1, false);
                        this.applyItemEffect(previous[0], previous[3], 1, previous[1]);
                    }
                    // The success message is localStrings[102] followed by the name built above.
                    MessageDialog.getInstance(this.game).show(this.game.localStrings[102] + name[0], null, 2);
                } else if (!this.isUnlocked(this.menuItems[this.cursorPos][0])) {
                    MessageDialog.getInstance(this.game).show("\u5f53\u524d\u804c\u4e1a\u4e0d\u53ef\u88c5\u5907", null, 2);
                } else if (!this.canAfford(this.menuItems[this.cursorPos][0])) {
                    MessageDialog.getInstance(this.game).show("\u7b49\u7ea7\u4e0d\u591f\u4e0d\u53ef\u88c5\u5907", null, 2);
                }
                // Whatever the outcome, the action menu closes and the description scroll
                // restarts.
                this.scrollOffset2 = (short)0;
                this.scrollTimer = (short)0;
                this.pageFlag = (byte)0;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 2: {
                // applyItemStats with -1 runs only when useItem returns true. The grid is rebuilt
                // and the menu closed either way.
                if (this.game.hero.useItem(this.menuItems[this.cursorPos][0], false)) {
                    this.applyItemStats(this.menuItems[this.cursorPos][0], this.menuItems[this.cursorPos][3], -1, this.menuItems[this.cursorPos][1], 0, 0, 0, 0, 0, 0);
                }
                short count = this.menuItems[this.cursorPos][2];
                this.buildMenuList(2, this.startCol);
                this.pageFlag = (byte)0;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 4: {
                // At level exactly 9 the message shows and pageFlag stays 1, so the action menu
                // remains open.
                if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][8] : this.menuItems[this.cursorPos][8]) == 9) {
                    MessageDialog.getInstance(this.game).show("\u7cbe\u70bc\u5df2\u8fbe\u6700\u9ad8\u7ea7", null, 2);
                    break;
                }
                this.scrollIndex = 0;
                // loadTalismans rebuilds buffTable and its count becomes buffCount. Page 7 then
                // opens with its list or its empty message.
                this.game.hero.buffCount = this.loadTalismans();
                this.pageFlag = (byte)7;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 5: {
                // The socket page opens with startRow as it was last left; the back key and a
                // page-5 confirm both set it to 0.
                this.pageFlag = (byte)3;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 6: {
                this.pageFlag = (byte)4;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 10: {
                // The detail page starts at its first line.
                this.scrollIndex = 0;
                this.pageFlag = (byte)2;
                this.pageIndex = (byte)0;
                this.clearBuffer();
                break;
            }
            case 11: {
                // The confirmation uses localStrings[91]. If it returns false, nothing changes and
                // the menu stays open. Otherwise applyItemStats gets the negated column 2, the
                // number drawn on the grid cell, together with columns 4 to 9.
                if (!MessageDialog.getInstance(this.game).show(this.game.localStrings[91], 0)) break;
                this.applyItemStats(this.menuItems[this.cursorPos][0], this.menuItems[this.cursorPos][3], -this.menuItems[this.cursorPos][2], this.menuItems[this.cursorPos][1], this.menuItems[this.cursorPos][4], this.menuItems[this.cursorPos][5], this.menuItems[this.cursorPos][6], this.menuItems[this.cursorPos][7], this.menuItems[this.cursorPos][8], this.menuItems[this.cursorPos][9]);
                this.buildMenuList(2, this.startCol);
                this.pageFlag = (byte)0;
                this.pageIndex = (byte)0;
                this.clearBuffer();
            }
        }
    }

    /**
     * Puts gemId into socket startRow of the current item. In slot mode the old gem's stats are
     * taken off and the new gem's put on, both read from mapData at id + gemIdBase - 1. In
     * grid mode only the stored id changes. Either way, applyItemStats is then called with -1 for
     * the storage row picked in the list.
     */
    public void setEnchantSlot(int itemIndex, int gemId) {
        // Slot mode edits socket startRow of equippedItems[startCol]; itemIndex matters only in
        // grid mode.
        if (this.menuMode == 0) {
            // remove the stats of the gem currently in the socket
            if (this.game.hero.equippedItems[this.startCol][this.startRow + 5] > 0) {
                for (int stat = 0; stat < 6; ++stat) {
                    // Material columns 3..8 map to stats as follows. Stats 0..2 go onto
                    // stats[7..9], and stat 2 also moves hp[1] by ten times the
                    // amount. Stat 3 goes onto statusTimers[0] and stat 5 onto statusTimers[4].
                    // Stat 4 goes onto stats[24], and ten times the amount onto
                    // stats[6]. The adding loop below mirrors this mapping, so the two loops
                    // must change together.
                    short amount = (short)this.game.host.accessSlot(this.game.host.mapData, this.game.hero.equippedItems[this.startCol][this.startRow + 5] + this.game.hero.gemIdBase - 1, stat + 3, 0, null, false);
                    // Zero amounts are skipped, so a gem only touches the stats its row sets.
                    if (amount == 0) continue;
                    if (stat < 3) {
                        short[] stats = this.game.hero.stats;
                        stats[stat + 7] = (short)(stats[stat + 7] - amount);
                        if (stat != 2) continue;
                        int[] base = this.game.hero.hp;
                        // hp is an int array, so the ten-fold amount is not cut to a short as the
                        // stats entries are.
                        base[1] = base[1] - amount * 10;
                        continue;
                    }
                    if (stat == 3) {
                        short[] bonuses = this.game.hero.statusTimers;
                        bonuses[0] = (short)(bonuses[0] - amount);
                        continue;
                    }
                    if (stat == 5) {
                        short[] bonuses = this.game.hero.statusTimers;
                        bonuses[4] = (short)(bonuses[4] - amount);
                        continue;
                    }
                    short[] stats = this.game.hero.stats;
                    stats[24] = (short)(stats[24] - amount);
                    stats = this.game.hero.stats;
                    stats[6] = (short)(stats[6] - amount * 10);
                }
            }
            BattleScene scene = this.game.hero;
            // The new id is written between the two loops, so the adding loop reads the new gem's
            // row.
            scene.equippedItems[this.startCol][this.startRow + 5] = (short)gemId;
            // add the stats of the new gem
            for (int stat = 0; stat < 6; ++stat) {
                short amount = (short)this.game.host.accessSlot(this.game.host.mapData, this.game.hero.equippedItems[this.startCol][this.startRow + 5] + this.game.hero.gemIdBase - 1, stat + 3, 0, null, false);
                if (amount == 0) continue;
                if (stat < 3) {
                    short[] stats = this.game.hero.stats;
                    stats[stat + 7] = (short)(stats[stat + 7] + amount);
                    if (stat != 2) continue;
                    int[] base = this.game.hero.hp;
                    base[1] = amount * 10 + base[1];
                    continue;
                }
                if (stat == 3) {
                    short[] bonuses = this.game.hero.statusTimers;
                    bonuses[0] = (short)(amount + bonuses[0]);
                    continue;
                }
                if (stat == 5) {
                    short[] bonuses = this.game.hero.statusTimers;
                    bonuses[4] = (short)(amount + bonuses[4]);
                    continue;
                }
                short[] stats = this.game.hero.stats;
                stats[24] = (short)(stats[24] + amount);
                stats = this.game.hero.stats;
                stats[6] = (short)(amount * 10 + stats[6]);
            }
        } else if (this.menuMode == 1) {
            // Grid mode only stores the id, on the grid entry and on the itemList element at
            // slotIndices[itemIndex]; hero stats are left alone.
            this.menuItems[itemIndex][this.startRow + 5] = (short)gemId;
            for (int stored = 0; stored < this.game.hero.itemList.size(); ++stored) {
                if (this.slotIndices[itemIndex] != stored) continue;
                ((short[])this.game.hero.itemList.elementAt(stored))[this.startRow + 5] = (short)gemId;
            }
        }
        this.applyItemStats(this.storageRows[this.game.hero.skillTable[this.pageIndex][2]][0], this.storageRows[this.game.hero.skillTable[this.pageIndex][2]][3], -1, this.storageRows[this.game.hero.skillTable[this.pageIndex][2]][1], 0, 0, 0, 0, 0, 0);
        this.buildMenuList(2, this.startCol);
    }

    /**
     * Returns the title for a slot in slot mode or a grid index in grid mode: part 0 of the item's
     * '/'-split text, with the fixed prefix when column 9 is above 0. When the refine level is
     * above 0, '+level' is put in front, giving '+3' + prefix + name. An empty slot, slot 8, or an
     * index outside menuItems gives an empty string.
     */
    String describeItem(int index) {
        String[] text = new String[]{""};
        if (this.menuMode == 0) {
            if (this.game.hero.stats[index + 15] > 0 && index != 8) {
                this.view.accessSlot(this.view.itemData, this.game.hero.stats[index + 15] - 1, 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[0];
                if (this.game.hero.equippedItems[index][9] > 0) {
                    text[0] = "\u5353\u8d8a\u7684" + text[0];
                }
                if (this.game.hero.equippedItems[index][8] > 0) {
                    text[0] = "+" + this.game.hero.equippedItems[index][8] + text[0];
                }
            }
        } else if (this.menuMode == 1 && this.menuItems != null && index < this.menuItems.length) {
            // Column 1 selects the source table: 2 means npcData offset by firstItemIndex, 1
            // means mapData, and anything else means itemData.
            if (this.menuItems[index][1] == 2) {
                // Only itemData entries get the prefix and level; npcData and mapData entries show
                // the bare name.
                this.view.accessSlot(this.view.npcData, this.menuItems[index][0] - this.game.hero.firstItemIndex, 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[0];
            } else if (this.menuItems[index][1] == 1) {
                this.view.accessSlot(this.view.mapData, this.menuItems[index][0], 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[0];
            } else {
                this.view.accessSlot(this.view.itemData, this.menuItems[index][0], 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[0];
                if (this.menuItems[index][9] > 0) {
                    text[0] = "\u5353\u8d8a\u7684" + text[0];
                }
                if (this.menuItems[index][8] > 0) {
                    text[0] = "+" + this.menuItems[index][8] + text[0];
                }
            }
        }
        return text[0];
    }

    /**
     * Returns the description text for the same selection. It is part 2 of the item's text when
     * column 9 is above 0 and part 1 otherwise; npcData and mapData entries always use part 1. An
     * empty slot, slot 8, an index outside menuItems, or a grid entry whose column 1 is not 0, 1
     * or 2 gives an empty string.
     */
    String describeItemName(int index) {
        String[] text = new String[]{""};
        if (this.menuMode == 0) {
            if (this.game.hero.stats[index + 15] > 0 && index != 8) {
                if (this.game.hero.equippedItems[index][9] > 0) {
                    this.view.accessSlot(this.view.itemData, this.game.hero.stats[index + 15] - 1, 0, 0, text, false);
                    text[0] = this.game.host.splitLines(text[0], '/')[2];
                } else {
                    this.view.accessSlot(this.view.itemData, this.game.hero.stats[index + 15] - 1, 0, 0, text, false);
                    text[0] = this.game.host.splitLines(text[0], '/')[1];
                }
            }
        } else if (this.menuMode == 1 && this.menuItems != null && index < this.menuItems.length) {
            if (this.menuItems[index][1] == 2) {
                this.view.accessSlot(this.view.npcData, this.menuItems[index][0] - this.game.hero.firstItemIndex, 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[1];
            } else if (this.menuItems[index][1] == 1) {
                this.view.accessSlot(this.view.mapData, this.menuItems[index][0], 0, 0, text, false);
                text[0] = this.game.host.splitLines(text[0], '/')[1];
            } else if (this.menuItems[index][1] == 0) {
                if (this.menuItems[index][9] > 0) {
                    this.view.accessSlot(this.view.itemData, this.menuItems[index][0], 0, 0, text, false);
                    text[0] = this.game.host.splitLines(text[0], '/')[2];
                } else {
                    this.view.accessSlot(this.view.itemData, this.menuItems[index][0], 0, 0, text, false);
                    text[0] = this.game.host.splitLines(text[0], '/')[1];
                }
            }
        }
        return text[0];
    }

    /**
     * Marks the actions that apply to the item and turns the marks into itemSlots, the menu
     * runAction indexes. Slot mode marks 10 for an occupied slot, 5 when it has sockets, and 6 for
     * slot 0. Grid mode always marks 10 and 11, and 2 for kinds 9, 10, 14 and 15. Kinds below 9
     * also get 0, plus 5 with sockets and 6 for kind 1.
     */
    void buildActionList(int index) {
        int mark = 0;
        if (this.menuMode == 0) {
            if (this.game.hero.stats[index + 15] > 0) {
                // Marks are only set to 1, never cleared here, so any mark already 1 in rowMarks
                // also ends up in the menu.
                this.rowMarks[10] = (byte)1;
                if (this.socketCount(this.game.hero.stats[index + 15] - 1) > 0) {
                    this.rowMarks[5] = (byte)1;
                }
                if (index == 0) {
                    this.rowMarks[6] = (byte)1;
                }
            }
        } else if (this.menuMode == 1 && this.menuItems != null && index < this.menuItems.length) {
            this.rowMarks[10] = (byte)1;
            if (this.menuItems[index][3] == 15) {
                this.rowMarks[2] = (byte)1;
            } else if (this.menuItems[index][3] == 14) {
                this.rowMarks[2] = (byte)1;
            } else if (this.menuItems[index][3] < 11) {
                if (this.menuItems[index][3] >= 9) {
                    this.rowMarks[2] = (byte)1;
                } else {
                    this.rowMarks[0] = (byte)1;
                    if (this.socketCount(this.menuItems[index][0]) > 0) {
                        this.rowMarks[5] = (byte)1;
                    }
                    if (this.menuItems[index][3] == 1) {
                        this.rowMarks[6] = (byte)1;
                    }
                }
            }
            this.rowMarks[11] = (byte)1;
        }
        int count = 0;
        // The first pass counts marks to size itemSlots, and the second copies mark indexes in
        // ascending order, so menu order follows index. A kind-1 grid item with sockets gets {0,
        // 5, 6, 10, 11}.
        for (int row = 0; row < this.rowMarks.length; ++row) {
            if (this.rowMarks[row] != 1) continue;
            count = (byte)(count + 1);
        }
        this.itemSlots = new byte[count];
        int filled = 0;
        for (; mark < this.rowMarks.length; ++mark) {
            if (this.rowMarks[mark] != 1) continue;
            this.itemSlots[filled] = (byte)mark;
            filled = (byte)(filled + 1);
        }
    }
}
