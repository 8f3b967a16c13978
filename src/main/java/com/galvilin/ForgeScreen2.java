/*
 * Runs the forge screen. The player browses nine item categories, reads a recipe's level
 * requirement, materials and costs, and crafts the item by paying gold or diamonds. onInput turns
 * a touch into a key code through hit boxes, then one key switch changes the screen state
 * (scrollOffset, menuMode, pageFlag, cursor and category). paintIdle draws from that state,
 * advances the material auto-scroll and the forge effect, and hands pendingAction to
 * view.onCodeEvent when the effect ends. The key 55 or 57 branch then finishes the craft at
 * pageFlag 4 through canCraft and applyCraft. If materials are short, canCraft records the recipe
 * in the static craftIndex and craftCol and starts a payment, and commitItem later grants that
 * item.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;
import java.util.Vector;

/**
 * Forge menu. scrollOffset 0 is the overview and 1 is the item list. menuMode 0 selects the
 * category tabs and 1 the item grid. pageFlag 0 is the list, 1 a slot popup, 2 the detail text, 3
 * the forge effect playing, and 4 the effect finished.
 */
public class ForgeScreen2 extends BattleMenu {
  /**
   * Pixel offset of the material list inside the recipe info box. paintIdle advances it and every
   * key handler resets it to 0.
   */
  short scrollRow = 0;
  /**
   * Frame counter for the material auto-scroll. It rises by 3 each painted frame and decides when
   * scrollRow moves and when it pauses.
   */
  short scrollTimer = 0;
  /**
   * Wrapped lines of the detail page. paintIdle rebuilds them on every frame of pageFlag 2, and
   * onInput reads their count to limit textScroll.
   */
  String[] wrappedLines = { "" };
  /**
   * Index of the first wrapped line shown on the detail page. It is reset to 0 each time the page
   * opens.
   */
  int textScroll;
  /**
   * Extra pixels between material rows, added to lineHeight for each row.
   */
  byte lineSpacing = 15;
  /**
   * Records the currency picked for the running craft: 0 for gold (key 55), 1 for diamonds (key
   * 57).
   */
  int materialType = 0;
  /**
   * Key code, 55 or 57, of the craft whose effect is playing. paintIdle passes it to
   * view.onCodeEvent when the effect ends, and the finishing branch sets it back to 0.
   */
  int pendingAction;
  /**
   * Costs of the recipe under the cursor (loadUnitStats): smith level needed, gold cost and its
   * success percent, diamond cost and its success percent, smith experience gained.
   */
  int statBase;
  int statExp;
  int statMax;
  int statMin;
  int statBonus;
  int statLevel;
  /**
   * Recipe row and category whose craft waits for an SMS payment. commitItem runs later on a new
   * instance (GameSettings), so both outlive the screen.
   */
  static short craftIndex;
  static short craftCol;

  public ForgeScreen2(GameState game) {
    super(game);
    this.view = game.host;
    // gridParams holds, in order, the grid's columns (5), its rows (3) and its cell size in pixels
    // (55).
    this.gridParams[2] = 55;
    this.gridParams[1] = 3;
    this.gridParams[0] = 5;
    // Until a category list is built, listLength is one full page of 5 x 3 = 15 cells, the value
    // the back key restores.
    this.listLength = (short)(this.gridParams[0] * this.gridParams[1]);
  }

  void onInput(int key, int repeat, int touchPos) {
    // Touch and popup handling is skipped while input is locked or while the effect plays
    // (pageFlag 3 or 4). The key switch below still runs, so key 55 or 57 can finish a craft at
    // pageFlag 4.
    if (!this.game.hero.inputLocked && !this.view.menuLocked && pageFlag != 3 && pageFlag != 4) {
      this.view.clearHitBoxes();
      // The list is rebuilt before each input so that listLength matches the current category when
      // hit cells are checked.
      buildMenuList(3, this.startCol);
      this.listLength = pageSize(0, 0);
      if (touchPos != 0) {
        this.game.host.playEffectSlot(66);

        // touchPos packs x in the high 16 bits and y in the low 16. For example, (100 << 16) | 200
        // gives tx 100 and ty 200. A packed value of 0 means no touch.
        int tx = touchPos >> 16;
        int ty = touchPos & 65535;
        this.view.clearTouch();

        short[] xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 0);
        short px = xy0[0];
        short py = xy0[1];

        short[] __tabA = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 1);
        // 0xFFFFFFF9 is -7 as an int, so a tap on this 140 x 70 box up and to the left of tile 1
        // acts as the back key.
        this.view.setButton(1, __tabA[0] - 140, __tabA[1] - 70, 140, 70, 0xFFFFFFF9);
        key = this.view.hitTest(tx, ty);

        selectAtPoint(tx,ty);

        if (this.scrollOffset == 0) {
          // On the overview, a tap on the 800 x 390 area around the centre returns -6
          // (0xFFFFFFFA), which the confirm branch turns into opening the item list.
          this.view.setButton(2, this.view.viewWidth / 2 - 400, this.view.viewHeight / 2 - 150, 800, 390, 0xFFFFFFFA);
          key = this.view.hitTest(tx, ty);
        } else if (pageFlag == 0) {
          // Every change of selection clears the stat differences, so no old comparison stays on
          // screen.
          this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
          this.scrollRow = 0;
          this.scrollTimer = 0;
          boolean flag = false;
          if (key == 0) {
            int[] hits = new int[4];

            // The nine category tabs sit at layout tiles 2 to 10. Each one is hit-tested as a 60 x
            // 60 square centred on its tile.
            for(int i = 0; i < 9; ++i) {
              xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 2 + i);
              hits[0] = xy0[0] - 30;
              hits[1] = xy0[1] - 30;
              hits[2] = xy0[0] + 30;
              hits[3] = xy0[1] + 30;
              if (GameView.inRect(hits, tx, ty)) {
                if (i == this.startCol) {
                  byte previousFocus = this.menuMode;
                }

                // A tapped tab takes focus away from the grid, moves the cursor to the first item
                // and rebuilds the list for that category.
                this.menuMode = 0;
                this.startCol = (short)i;
                this.cursorPos = 0;
                buildMenuList(3, this.startCol);
                this.listLength = pageSize(0, 0);
                flag = true;
              }
            }

            if (!flag) {
              xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 12);
              // Buttons 5 and 6 sit near tile 12, the grid's far corner, and map to keys 50 (up)
              // and 56 (down). Buttons 7 and 8 cover the gold panel (tile 51) and the diamond
              // panel (tile 52) as keys 55 and 57.
              this.view.setButton(5, xy0[0] - 17, xy0[1] - 83 * 2, 40, 40, 50);
              this.view.setButton(6, xy0[0] - 17, xy0[1] - 15 * 2, 40, 40, 56);
              xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 1 + 50);
              this.view.setButton(7, xy0[0] - 39 * 2, xy0[1] - 40, 78 * 2, 80, 55);
              xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 1 + 51);
              this.view.setButton(8, xy0[0] - 39 * 2, xy0[1] - 40, 78 * 2, 80, 57);
              // Tile 11 is the grid's origin. findHitCell measures cells from it with the same 15
              // and -5 offsets used here.
              xy0 = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 11);
              key = this.view.hitTest(tx, ty);
              if (key == 0) {
                byte numCol = this.gridParams[0];
                // Rows needed for the list, rounded up
                int numRow = this.listLength / numCol + (this.listLength % numCol + (numCol - 1)) / numCol;
                // Caps the grid at one page of rows. For example, 16 items need 4 rows and are cut
                // to 3.
                if (numRow > this.gridParams[1]) {
                  numRow = this.gridParams[1];
                }

                // Index of the first item on the page that holds the cursor. For example,
                // cursorPos 17 with 15 cells per page gives 15.
                int startIdx = this.cursorPos / (numRow * numCol) * (numRow * numCol);
                // findHitCell returns the tapped cell within the visible page, or -1 when no cell
                // is hit.
                int idx = this.view.findHitCell(tx, ty, numRow, numCol, xy0[0] + 15, xy0[1] - 5, this.gridParams[2], this.gridParams[2], 0, 0);
                if (idx != -1 && idx + startIdx < this.listLength) {
                  // A second tap on the item already selected in the grid becomes the confirm key,
                  // which opens the detail page.
                  if (idx + startIdx == this.cursorPos && this.menuMode == 1) {
                    key = 53;
                  }

                  this.cursorPos = (short)(idx + startIdx);
                  this.menuMode = 1;
                  if (this.menuItems != null && this.cursorPos < this.menuItems.length) {
                    loadUnitStats(this.slotIndices[this.cursorPos]);
                  }

                  // The loop ends only when something clears GameView.keepLooping, so readFlag
                  // must clear it eventually. Each pass can rewrite key, including the 53 set
                  // above.
                  GameView.keepLooping = true;

                  while(GameView.keepLooping) {
                    key = readFlag(key, true);
                  }
                }
              }
            }
          }
        } else if (pageFlag == 1) {
          key = hitActionMenu(tx, ty);
        } else if (pageFlag == 2) {
          this.view.clearTouch();
          // Detail page buttons: close (-7) in the box's lower right corner, and the left and
          // right halves of the box as keys 50 and 56 to scroll the text.
          this.view.setButton(0, this.view.viewWidth / 2 + 280 / 2 - 75, this.view.viewHeight / 2 + 150 - 75, 75, 75, -7);
          this.view.setButton(1, (this.view.viewWidth >> 1) - 140, this.view.viewHeight / 2 - 150, 140, 300, 50);
          this.view.setButton(2, this.view.viewWidth >> 1, this.view.viewHeight / 2 - 150, 140, 300, 56);
          key = this.view.hitTest(tx, ty);
        }
      }
    }

    switch (key) {
      case -7:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        // Back from the item list returns to the overview and resets the category, cursor, page
        // and focus. listLength goes back to one page.
        if (this.scrollOffset == 1 && pageFlag == 0) {
          this.scrollRow = 0;
          this.scrollTimer = 0;
          this.scrollOffset = 0;
          this.startRow = 0;
          pageIndex = 0;
          this.cursorPos = 0;
          this.startCol = 0;
          this.menuMode = 0;
          this.listLength = (short)(this.gridParams[0] * this.gridParams[1]);
        } else {
          switch (pageFlag) {
            case 0:
              // Back from the overview leaves the forge through resetBattle. The early return
              // skips resetInput and the cursorIndex and redraw updates at the end.
              this.game.itemFlagA = false;
              this.cursorPos = 0;
              this.startCol = 0;
              resetBattle();
              return;
            case 1:
              pageIndex = 0;
              clearBuffer();
              pageFlag = 0;
              break;
            case 2:
              pageFlag = 0;
              break;
            // During the forge effect (pageFlag 3 or 4) back does nothing.
            default:
              break;
          }
        }

        this.view.resetInput();
        break;
      case -6:
      case -5:
      case 53:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        // Confirm on the overview opens the item list for the current category.
        if (this.scrollOffset == 0) {
          this.scrollRow = 0;
          this.scrollTimer = 0;
          this.scrollOffset = 1;
          buildMenuList(3, this.startCol);
          this.listLength = pageSize(0, 0);
        } else if (pageFlag == 0) {
          // With the tabs focused, confirm moves focus into the grid at item 0 and loads that
          // recipe's costs.
          if (this.menuMode == 0) {
            this.menuMode = 1;
            this.cursorPos = 0;
            if (this.menuItems != null && this.cursorPos < this.menuItems.length) {
              loadUnitStats(this.slotIndices[this.cursorPos]);
            }
            this.view.resetInput();
            break;
          }

          // The detail page opens only if rankLevel + 4 reaches the required level in column 2 of
          // the item's recipeTable row.
          if (this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.game.hero.rankLevel + 4 >= this.game.hero.recipeTable[this.slotIndices[this.cursorPos]][2]) {
            this.textScroll = 0;
            pageFlag = 2;
          }
        } else if (pageFlag == 1) {
          // In the slot popup, confirm runs the action of the highlighted slot.
          openMenu(pageIndex);
          this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        }

        this.view.resetInput();
        break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        if (this.scrollOffset == 0) {
          // On the overview, these four keys go to openPanel and the down keys (-2, 56) open the
          // item list.
          if (key == -4 || key == -3 || key == 52 || key == 54) {
            openPanel(key, this.cursorIndex);
          }

          if (key == -2 || key == 56) {
            this.scrollRow = 0;
            this.scrollTimer = 0;
            this.scrollOffset = 1;
            buildMenuList(3, this.startCol);
            this.listLength = pageSize(0, 0);
          }
        } else if (pageFlag == 0) {
          this.scrollRow = 0;
          this.scrollTimer = 0;
          switch (this.menuMode) {
            case 1:
              // Same rounded-up row count as in the touch path, but not capped to a page, so
              // snapPosition can move the cursor across pages up to index listLength - 1.
              int rowCount = this.listLength / this.gridParams[0] + (this.listLength % this.gridParams[0] + (this.gridParams[0] - 1)) / this.gridParams[0];
              this.cursorPos = (short)snapPosition(this.cursorPos, rowCount, this.gridParams[0], this.listLength - 1, key);
              if (this.menuItems != null && this.cursorPos < this.menuItems.length) {
                loadUnitStats(this.slotIndices[this.cursorPos]);
              }
              break;
            default:
              break;
          }
        } else if (pageFlag == 1) {
          pageIndex = (byte)GameView.moveCursor(pageIndex, itemSlots.length, key, 2);
        } else if (pageFlag == 2) {
          // tc is the number of lines that fit in the 290-pixel text box, for example 14 at
          // lineHeight 20. The text scrolls only when it has more lines than that.
          int tc = 290 / this.view.lineHeight;
          if (this.wrappedLines.length > tc) {
            this.textScroll = GameView.moveCursor(this.textScroll, this.wrappedLines.length - tc + 1, key, 2);
          }
        }

        this.view.resetInput();
        break;
      case 48:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        // Key 48 only acts in the item list. With the tabs focused it moves focus into the grid at
        // item 0.
        if (this.scrollOffset != 0) {
          if (pageFlag == 0) {
            this.scrollRow = 0;
            this.scrollTimer = 0;
            switch (this.menuMode) {
              case 0:
                this.menuMode = 1;
                this.cursorPos = 0;
                break;
              default:
                break;
            }
          }
        }

        this.view.resetInput();
        break;
      case 49:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        if (this.scrollOffset == 1 && pageFlag == 0) {
          this.scrollRow = 0;
          this.scrollTimer = 0;
          // Category keys wrap between 0 and 8.
          if (this.startCol == 0) {
            this.startCol = 8;
          } else {
            this.startCol = (short)(this.startCol - 1);
          }

          buildMenuList(3, this.startCol);
          this.listLength = pageSize(0, 0);
          this.cursorPos = 0;
          if (this.menuItems != null && this.cursorPos < this.menuItems.length) {
            loadUnitStats(this.slotIndices[this.cursorPos]);
          }
          this.view.resetInput();
        }
        // resetInput runs only when the category actually changed.
        break;
      case 51:
        this.hitDiff = this.resistDiff = this.dodgeDiff = this.critDiff = this.evadeDiff = this.spellDiff = this.magicDiff = this.speedDiff = this.healthDiff = this.defenseDiff = this.attackDiff = 0;
        if (this.scrollOffset == 1 && pageFlag == 0) {
          this.scrollRow = 0;
          this.scrollTimer = 0;
          if (this.startCol == 8) {
            this.startCol = 0;
          } else {
            this.startCol = (short)(this.startCol + 1);
          }

          buildMenuList(3, this.startCol);
          this.listLength = pageSize(0, 0);
          this.cursorPos = 0;
          if (this.menuItems != null && this.cursorPos < this.menuItems.length) {
            loadUnitStats(this.slotIndices[this.cursorPos]);
          }
          this.view.resetInput();
        }
        break;
      case 55:
        // Crafting needs grid focus and a smith level high enough for statBase, the recipe's
        // required level.
        if (this.game.hero.rankLevel + 4 >= this.statBase && this.menuMode == 1) {
          // Start phase: canCraft with show false checks the materials without crafting. If any
          // are short, it starts a payment instead. After that, spendResource for the gold cost
          // must succeed before the effect starts.
          if (pageFlag == 0 && canCraft(0, false, 0)) {
            if (this.game.spendResource(0, 3, false, this.statExp)) {
              this.view.noop();
              this.materialType = 0;
              // pageFlag 3 lets paintIdle play the forge effect. Because pageFlag is no longer 0
              // or 4, the finish block below does not run in the same call.
              pageFlag = 3;
              this.animFrame = 0;
              this.animTick = 0;
              this.turnPhase = 5;
              this.pendingAction = 55;
            } else {
              MessageDialog.getInstance(this.game).show("\u91D1\u94B1\u4E0D\u8DB3", null, 2);
            }
          }

          // The forge effect has finished playing
          if (pageFlag == 4) {
            pageFlag = 0;
            this.pendingAction = 0;
            // Finish phase after the effect: spendResource is called again with true, then
            // canCraft with show true calls applyCraft with statMax, the gold success percent.
            this.game.spendResource(0, 3, true, this.statExp);
            canCraft(0, true, this.statMax);
          }
        }

        this.view.resetInput();
        break;
      case 57:
        if (this.game.hero.rankLevel + 4 >= this.statBase && this.menuMode == 1) {
          // Same two phases as key 55, but paid in diamonds: statMin is the cost and statBonus the
          // success percent.
          if (pageFlag == 0 && canCraft(1, false, 0)) {
            if (this.game.spendResource(1, 3, false, this.statMin)) {
              this.view.noop();
              this.materialType = 1;
              pageFlag = 3;
              this.animFrame = 0;
              this.animTick = 0;
              this.turnPhase = 5;
              this.pendingAction = 57;
            } else {
              MessageDialog.getInstance(this.game).show("\u94BB\u77F3\u4E0D\u8DB3", null, 2);
            }
          }

          if (pageFlag == 4) {
            pageFlag = 0;
            this.pendingAction = 0;
            this.game.spendResource(1, 3, true, this.statMin);
            canCraft(1, true, this.statBonus);
          }
        }

        this.view.resetInput();
        break;
      default:
        break;
    }

    // Every handled key that does not return sets the layout index to 4, which all getTileCoords
    // calls use, and sets redraw bit 0.
    this.cursorIndex = 4;
    this.game.redrawFlags |= 1;
  }

  @Override
  void paintIdle(CanvasPainter g, int canvas) {
    paintCursor(g, this.cursorIndex, 0);
    short tabX = -1;
    short tabY = -1;
    // The scroll thumb, gold bar, tabs, totals and level label are drawn in every state. The grid
    // and info box follow.
    paintStatsPanel(g, 15, true);
    short[] gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 53);
    // The fill is goldCurrent[0] / goldCurrent[1] of 147 pixels. For example, 30 of 60 gives 73.
    int barWidth = this.game.hero.goldCurrent[0] * 49 * 3 / this.game.hero.goldCurrent[1];
    short[] barRect = new short[]{gridPos[0], gridPos[1], (short)(gridPos[0] + barWidth), (short)(gridPos[1] + 12)};
    // The bar background is drawn whole, then the fill frame is drawn with barRect as its clip.
    this.view.drawSpriteAt(g, GameView.glyphSprites, gridPos[0], gridPos[1], 1, 7, (short[])null);
    this.view.drawSpriteAt(g, GameView.glyphSprites, gridPos[0], gridPos[1], 1, 6, barRect);

    for(int i = 0; i < 9; ++i) {
      gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 2 + i);
      this.view.drawSpriteAt(g, this.view.uiSprites, gridPos[0], gridPos[1], 4, 8, (short[])null);
      // Keeps the selected tab's position so that its highlight is drawn once, after all the tabs.
      if (i == this.startCol) {
        tabX = gridPos[0];
        tabY = gridPos[1];
      }

      this.view.drawSpriteAt(g, GameView.glyphSprites, gridPos[0] - 7, gridPos[1] - 7, 9, 68 + i, (short[])null);
    }

    if (tabX != -1 && tabY != -1 && this.menuMode <= 1 && this.scrollOffset == 1) {
      this.view.drawSpriteAt(g, this.view.uiSprites, tabX, tabY, 4, 5, (short[])null);
    }

    gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 57);
    // Tiles 57 and 58 show two totals. Icon 64 with hero.gold, and icon 66 with view.dialogHeight.
    // The same icons mark the gold and diamond costs in the craft panels.
    this.view.drawSpriteAt(g, GameView.glyphSprites, gridPos[0], gridPos[1], 9, 64, (short[])null);
    this.game.host.drawGlyphs(g, gridPos[0] + 25, gridPos[1] + 2, "" + this.game.hero.gold, false, (short[])null, 14, 14);
    gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 58);
    this.view.drawSpriteAt(g, GameView.glyphSprites, gridPos[0], gridPos[1], 9, 66, (short[])null);
    this.game.host.drawGlyphs(g, gridPos[0] + 25, gridPos[1] + 2, "" + this.view.dialogHeight, false, (short[])null, 14, 14);
    gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 56);
    // Draws the smith level value, with its caption one line above it.
    drawLabel(g, gridPos[0] + 30, gridPos[1] - 5 * 2, "" + (int)this.game.hero.rankLevel, 10, 24);
    g.setColor(16777215);
    g.drawString("\u94c1\u5320\u7b49\u7ea7", gridPos[0] - 22, gridPos[1] - 2 * 5 - this.view.lineHeight, 20);
    short[] currentRow = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 11);
    short startX = currentRow[0];
    short startY = currentRow[1];
    short[] gridEnd = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 12);
    byte cellPixel = this.gridParams[2];
    byte cols = this.gridParams[0];
    // Centres the grid in the area between tiles 11 and 12. For example, a 300-pixel span with 5
    // columns of 55 gives 300 - 220 - 16 = 64 free pixels, so offsetX is 30.
    int totalWidth = gridEnd[0] - startX - (cols - 1) * cellPixel - 16;
    int offsetX = totalWidth / 2 - 2;
    int offsetY = (gridEnd[1] - startY - (this.gridParams[1] - 1) * cellPixel - 16) / 2;
    int rows = this.listLength / cols + (this.listLength % cols + (cols - 1)) / cols;
    if (rows > this.gridParams[1]) {
      rows = this.gridParams[1];
    }

    // Same page start as the touch path, so the drawn page and the tapped page always match.
    int startIdx = this.cursorPos / (rows * cols) * (rows * cols);
    int r = 0;
    int posY = startY + offsetY + 0;
    int cellY = tabY;
    int cellX = tabX;

    // posY advances one cell per row. The labelled break stops at the first index past listLength,
    // so a partial last row is drawn short.
    outerLoop:
    for(; r < rows; posY += cellPixel) {
      for(int c = 0; c < cols; ++c) {
        int index = r * cols + c + startIdx;
        int posX = c * cellPixel + startX + offsetX;
        if (index >= this.listLength) {
          break outerLoop;
        }

        this.view.drawSpriteAt(g, this.view.uiSprites, posX + 8, posY + 8, 4, 4, (short[])null);
        if (this.menuItems != null && index < this.menuItems.length) {
          // Column 10 of a menu entry is the item's icon frame.
          this.view.drawSpriteAt(g, GameView.glyphSprites, posX + 1, posY + 1, 9, this.menuItems[index][10], (short[])null);
          // For equipment (kind below 9), a dark overlay marks items for which isUnlocked or
          // canAfford returns false.
          if (this.menuItems[index][3] < 9 && (!this.isUnlocked(this.menuItems[index][0]) || !this.canAfford(this.menuItems[index][0]))) {
            this.view.drawSpriteAt(g, this.view.uiSprites, posX + 8, posY + 8, 4, 9, (short[])null);
          }

          // A second overlay marks items whose required level is above rankLevel + 4.
          if (this.game.hero.rankLevel + 4 < this.game.hero.recipeTable[this.slotIndices[index]][2]) {
            this.view.drawSpriteAt(g, this.view.uiSprites, posX + 8, posY + 8, 4, 11, (short[])null);
          }
        }

        // Keeps the cursor cell's position, so the grid highlight is drawn after every cell.
        if (index == this.cursorPos) {
          cellX = posX + 8;
          cellY = posY + 8;
        }
      }

      ++r;
    }

    // The cell highlight appears only while the grid has focus in the item list.
    if (cellX != -1 && cellY != -1 && this.menuMode == 1 && this.scrollOffset == 1) {
      this.view.drawSpriteAt(g, this.view.uiSprites, cellX, cellY, 4, 5, (short[])null);
    }

    // The scrollbar appears only when the list exceeds one page. With 40 items and 15 per page,
    // listLength is 45 (pageSize rounds up to whole pages), so roff is 3 and pages 0, 1 and 2 put
    // the thumb at 0, 66 and 132.
    if (this.listLength > this.gridParams[0] * this.gridParams[1]) {
      int roff = this.listLength / (this.gridParams[0] * this.gridParams[1]);
      int sbH;
      if (startIdx / (rows * cols) == 0) {
        sbH = 0;
      } else if (startIdx / (rows * cols) == roff - 1) {
        sbH = 132;
      } else {
        // Middle pages share the 132-pixel track evenly. For example, with 4 pages, pages 1 and 2
        // get 132 / 3 * 1 = 44 and 88.
        --roff;
        sbH = 132 / roff * (startIdx / (rows * cols));
      }

      // Track sprites are drawn first, then the thumb, offset by sbH.
      this.view.drawSpriteAt(g, this.view.panelSprites, gridEnd[0] - 12, gridEnd[1] - 83 * 2, 13, 0, (short[])null);
      this.view.drawSpriteAt(g, this.view.panelSprites, gridEnd[0] - 12, gridEnd[1] - 83 * 2, 13, 2, (short[])null);
      this.view.drawSpriteAt(g, this.view.panelSprites, gridEnd[0] - 12, gridEnd[1] - 83 * 2, 13, 3, (short[])null);
      this.view.drawSpriteAt(g, this.view.panelSprites, gridEnd[0] - 12, gridEnd[1] - 83 * 2 + sbH, 13, 1, (short[])null);
    }

    gridPos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 13);
    short gx = gridPos[0];
    short ty = gridPos[1];
    short[] infoEnd = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 14);
    // The title is the cursor item's name, or the category name while the tabs have focus.
    String res = this.itemName(this.menuMode == 1 ? this.cursorPos : this.startCol, false);
    int colorId = 0;
    if (this.menuMode == 0) {
      colorId = 0;
    } else if (this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length && this.menuItems[this.cursorPos][3] < 16) {
      Vector names = this.menuItems[this.cursorPos][3] < 9 ? this.view.itemData : this.view.mapData;
      colorId = this.view.accessSlot(names, this.menuItems[this.cursorPos][0], 13, 0, (String[])null, false);
    }

    switch (colorId) {
      case 0:
      case 1:
        g.setColor(16777215);
        break;
      case 2:
        g.setColor(490018);
        break;
      case 3:
        g.setColor(22448);
        break;
      case 4:
        g.setColor(12648664);
        break;
      case 5:
        g.setColor(15613440);
        break;
      case 6:
        g.setColor(16711680);
        break;
      default:
        break;
    }

    if (this.scrollOffset == 1) {
      if (this.menuMode == 0) {
        g.drawString(res, gx + (infoEnd[0] - gx) / 2, ty + 5, 17);
      }

      if (this.menuMode == 1 && this.menuItems != null && this.cursorPos < this.menuItems.length) {
        // When the smith level is too low, a fixed notice replaces the whole recipe.
        if (this.game.hero.rankLevel + 4 < this.statBase) {
          g.setColor(16777215);
          g.drawString("????\u94c1\u5320\u7b49\u7ea7\u4e0d\u591f", gx + (infoEnd[0] - gx) / 2, ty + 5, 17);
        } else {
          short[][] ma = this.loadEquipRows(this.slotIndices[this.cursorPos]);
          int y0 = ty + 1 + 2;
          short[] clip = new short[]{(short)(gx + 5), (short)(ty + 0), (short)(infoEnd[0] - 5), (short)(infoEnd[1] + 0)};
          // The clip keeps the scrolling rows inside the info box, so rows moved up by scrollRow
          // are cut at its top edge.
          g.setClip(gx, ty + 0, infoEnd[0] - gx + 0, infoEnd[1] - ty + 0);
          g.drawString(res, gx + 5, y0 - this.scrollRow, 20);
          y0 += this.view.lineHeight + lineSpacing;
          colorId = ma[0][4];
          // Each material row shows the icon from ma[row][4], the name from levelName, and then
          // "held/needed".
          this.view.drawSpriteAt(g, GameView.glyphSprites, gx + 21, y0 + 1 - this.scrollRow, 9, colorId, clip);
          res = this.levelName(ma[0][3], ma[0][1]);
          g.setClip(gx, ty + 0, infoEnd[0] - gx + 0, infoEnd[1] - ty + 0);
          this.view.drawLabelColor(res, gx + 21 + 30, y0 - 2 - this.scrollRow, g, 5513217, 5513217, 20);
          int hv;
          // The amount held depends on the row type. Below 9 it is an item count, below 17 an
          // equipment value, 17 a skill offset by firstItemIndex, and 18 or above soulPoints.
          // levelName uses the same thresholds.
          if (ma[0][3] < 9) {
            hv = this.game.countUnitsAt(ma[0][1], true, true);
          } else if (ma[0][3] < 17) {
            hv = this.game.countUnitsAt(ma[0][1], false, false);
          } else if (ma[0][3] < 18) {
            hv = this.game.countUnitsAt(ma[0][1] + this.game.hero.firstItemIndex, false, false);
          } else {
            hv = this.game.hero.soulPoints;
          }

          this.game.host.drawGlyphs(g, gx + 21 + 35 + GameView.font.stringWidth(res), y0 + 4 - this.scrollRow, "" + hv + "/" + ma[0][2], false, clip, 14, 14);
          short[] row = ma[1];
          // Rows 1 and 2 are drawn only when their type column is not 0. Row 0 is drawn in every
          // case.
          if (row[0] != 0) {
            y0 += this.view.lineHeight + lineSpacing;
            colorId = ma[1][4];
            this.view.drawSpriteAt(g, GameView.glyphSprites, gx + 21, y0 + 1 - this.scrollRow, 9, colorId, clip);
            res = this.levelName(ma[1][3], ma[1][1]);
            g.setClip(gx, ty + 0, infoEnd[0] - gx + 0, infoEnd[1] - ty + 0);
            this.view.drawLabelColor(res, gx + 21 + 30, y0 - 2 - this.scrollRow, g, 5513217, 5513217, 20);
            if (ma[1][3] < 9) {
              hv = this.game.countUnitsAt(ma[1][1], true, true);
            } else if (ma[1][3] < 17) {
              hv = this.game.countUnitsAt(ma[1][1], false, false);
            } else if (ma[1][3] < 18) {
              hv = this.game.countUnitsAt(ma[1][1] + this.game.hero.firstItemIndex, false, false);
            } else {
              hv = this.game.hero.soulPoints;
            }

            this.game.host.drawGlyphs(g, gx + 21 + 35 + GameView.font.stringWidth(res), y0 + 4 - this.scrollRow, "" + hv + "/" + ma[1][2], false, clip, 14, 14);
          }

          row = ma[2];
          if (row[0] != 0) {
            y0 += this.view.lineHeight + lineSpacing;
            colorId = ma[2][4];
            this.view.drawSpriteAt(g, GameView.glyphSprites, gx + 21, y0 + 1 - this.scrollRow, 9, colorId, clip);
            res = this.levelName(ma[2][3], ma[2][1]);
            g.setClip(gx, ty + 0, infoEnd[0] - gx + 0, infoEnd[1] - ty + 0);
            this.view.drawLabelColor(res, gx + 21 + 30, y0 - 2 - this.scrollRow, g, 5513217, 5513217, 20);
            if (ma[2][3] < 9) {
              hv = this.game.countUnitsAt(ma[2][1], true, true);
            } else if (ma[2][3] < 17) {
              hv = this.game.countUnitsAt(ma[2][1], false, false);
            } else if (ma[2][3] < 18) {
              hv = this.game.countUnitsAt(ma[2][1] + this.game.hero.firstItemIndex, false, false);
            } else {
              hv = this.game.hero.soulPoints;
            }

            this.game.host.drawGlyphs(g, gx + 21 + 35 + GameView.font.stringWidth(res), y0 + 4 - this.scrollRow, "" + hv + "/" + ma[2][2], false, clip, 14, 14);
          }

          // Auto-scroll the material list when it has more than one row
          short[] rrr = ma[1];
          if (rrr[0] != 0 && pageFlag == 0) {
            // Each frame adds 3 to the timer. Once it passes one lineHeight, scrollRow grows by a
            // pixel each frame until the timer passes four lineHeights, then the timer restarts.
            // At lineHeight 20 that is a 7-frame pause followed by 20 one-pixel steps, about one
            // line per cycle.
            this.scrollTimer = (short)(this.scrollTimer + 3);
            if (this.scrollTimer > this.view.lineHeight) {
              if (this.scrollTimer <= this.view.lineHeight * 4) {
                ++this.scrollRow;
              } else {
                this.scrollTimer = 0;
              }
            }

            rrr = ma[2];
            // The scroll returns to the top after 2 lines of travel, or 3 when a third row exists
            // (for example 60 pixels at lineHeight 20). Scrolling runs only at pageFlag 0, so it
            // stays still during popups and the effect.
            if (this.scrollRow > (2 + (rrr[0] != 0 ? 1 : 0)) * this.view.lineHeight) {
              this.scrollTimer = 0;
              this.scrollRow = 0;
            }
          }

          // The gold panel at tile 51 shows the success percent statMax and the gold cost statExp.
          // The diamond panel at tile 52 shows statBonus and statMin.
          short[] re = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 51);
          this.view.drawSpriteAt(g, this.view.panelSprites, re[0], re[1], 20, 0, (short[])null);
          this.view.drawSpriteAt(g, this.view.panelSprites, re[0], re[1], 20, 4, (short[])null);
          this.game.host.drawGlyphs(g, re[0] - 60 + 25, re[1] - 15 + 2, "" + this.statMax + "%", false, (short[])null, 21, 8);
          this.view.drawSpriteAt(g, GameView.glyphSprites, re[0] - 60, re[1] + 5, 9, 64, (short[])null);
          this.game.host.drawGlyphs(g, re[0] - 60 + 25, re[1] + 5 + 2, "" + this.statExp, false, (short[])null, 21, 8);
          re = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 52);
          this.view.drawSpriteAt(g, this.view.panelSprites, re[0], re[1], 20, 1, (short[])null);
          this.view.drawSpriteAt(g, this.view.panelSprites, re[0], re[1], 20, 5, (short[])null);
          this.game.host.drawGlyphs(g, re[0] - 60 + 25, re[1] - 15 + 2, "" + this.statBonus + "%", false, (short[])null, 21, 8);
          this.view.drawSpriteAt(g, GameView.glyphSprites, re[0] - 60, re[1] + 5, 9, 66, (short[])null);
          this.game.host.drawGlyphs(g, re[0] - 60 + 25, re[1] + 5 + 2, "" + this.statMin, false, (short[])null, 21, 8);
        }
      }

      if (pageFlag == 3) {
        // tickAnimation draws the effect at the screen centre and returns true once it is done.
        // Only then does pageFlag become 4 and the pending key go to view.onCodeEvent.
        if (this.tickAnimation(g, this.view.viewWidth / 2, this.view.viewHeight / 2)) {
          pageFlag = 4;
          this.view.onCodeEvent(this.pendingAction);
        }
      }
    }

    // Resets the clip to the whole view so that popups are not cut by the info box clip.
    g.setClip(0, 0, this.view.viewWidth, this.view.viewHeight);
    if (pageFlag == 1) {
      // The popup is 50 pixels tall per slot plus one extra slot. The menu geometry is stored on
      // the view.
      short h2 = (short)((itemSlots.length + 1) * 50);
      short w1 = 200;
      this.view.drawSprite(g, this.view.viewWidth / 2 - w1 / 2 - 5, this.view.viewHeight / 2 - h2 / 2, w1 + 10, h2, 15196085, 32, 32, 1, 5, 3);
      this.paintStatusIcons(g, this.view.viewWidth / 2 - w1 / 2, this.view.viewHeight / 2 + h2 / 2, 3);
      this.view.menuX = this.view.viewWidth / 2 - w1 / 2;
      this.view.menuY = this.view.viewHeight / 2 - h2 / 2 + 5;
      this.view.menuWidth = w1;
      this.view.menuStep = 20;

      for(int item = 0; item < itemSlots.length; ++item) {
        this.view.drawSpriteAt(g, GameView.glyphSprites, this.view.viewWidth / 2, this.view.viewHeight / 2 - h2 / 2 + 5 + 13 + item * 50, 22, itemSlots[item], (short[])null);
        if (item == pageIndex) {
          // The pointer bobs 1 to 3 pixels. For example, statSlots[0] of 7 gives 7 / 2 = 3, 3 % 3
          // = 0, plus 1 = 1.
          int bob = this.game.statSlots[0] / 2 % 3 + 1;
          this.view.drawSpriteAt(g, GameView.glyphSprites, this.view.viewWidth / 2 + 6 + bob, bob + (this.view.viewHeight / 2 - h2 / 2 + 5 + item * 50) + 20, 5, 2, (short[])null);
        }
      }
    }

    if (pageFlag == 2) {
      short boxW = 280;
      this.view.drawSprite(g, this.view.viewWidth / 2 - boxW / 2 - 5, this.view.viewHeight / 2 - 150, boxW + 10, 300, 15196085, 32, 32, 1, 5, 3);
      String text;
      // Enchantment line for the weapon category or a single-slot item
      if (this.menuMode == 0 && this.startCol == 0 || this.menuMode == 1 && this.menuItems[this.cursorPos][3] == 1) {
        String[] tr = new String[]{""};
        // A positive value is looked up with an offset of equipOffset - 1. The text after '/' is the
        // name.
        if ((this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) > 0) {
          this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[0][4] : this.menuItems[this.cursorPos][4]) + this.game.hero.equipOffset - 1, 0, 0, tr, false);
          tr[0] = GameView.splitLines(tr[0], '/')[1];
        } else {
          tr[0] = "\u65E0";
        }

        text = "" + "\n\u9644\u9B54\uff1A" + tr[0];
      } else {
        text = "";
      }

      // Equipped slots store item id + 1, hence the - 1 on stats.
      byte sc = socketCount(this.menuMode == 1 ? this.menuItems[this.cursorPos][0] : this.game.hero.stats[this.startCol + 15] - 1);
      // Socket lines are listed for the equipped category item while the tabs have focus, or for
      // an equipment item (kind below 9) in the grid.
      if (sc > 0 && this.menuMode == 0 || sc > 0 && this.menuMode == 1 && this.menuItems[this.cursorPos][3] < 9) {
        for(int i = 0; i < sc; ++i) {
          String[] sr = new String[]{""};
          if ((this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][i + 5] : this.menuItems[this.cursorPos][5 + i]) > 0) {
            this.view.accessSlot(this.view.mapData, (this.menuMode == 0 ? this.game.hero.equippedItems[this.startCol][i + 5] : this.menuItems[this.cursorPos][5 + i]) + this.game.hero.gemIdBase - 1, 0, 0, sr, false);
            sr[0] = GameView.splitLines(sr[0], '/')[1];
          } else {
            sr[0] = "\u65E0";
          }

          text = text + "\n\u5B54" + (i + 1) + "\uff1A" + sr[0];
        }
      }

      // Text is the name, a colon line, the description from describeItem, and then the
      // enchantment and socket lines. It is wrapped to 270 pixels and rebuilt on every frame.
      this.wrappedLines = this.view.wrapLines(this.itemName(this.menuMode == 1 ? this.cursorPos : this.startCol, false) + "\uff1a\n" + this.describeItem(this.menuMode == 1 ? this.cursorPos : this.startCol) + text, boxW - 10, false, 0, true);
      MessageDialog.getInstance(this.game).paintLines(g, this.view.viewWidth / 2 - boxW / 2 + 5, this.view.viewHeight / 2 - 150 + 5, boxW + 10, 295, this.wrappedLines, this.textScroll, (short[])null, 5513217, 5513217, false);
      int visible = 290 / this.view.lineHeight;
      // The up arrow shows when lines are hidden above, and the down arrow when lines are hidden
      // below the visible count.
      if (this.textScroll > 0) {
        this.view.drawSpriteAt(g, this.view.uiSprites, this.view.viewWidth / 2 - 35, this.view.viewHeight / 2 + 150 - 25, 4, 2, (short[])null);
      }

      if (this.textScroll + visible < this.wrappedLines.length) {
        this.view.drawSpriteAt(g, this.view.uiSprites, this.view.viewWidth / 2 - 35 + 40, this.view.viewHeight / 2 + 150 - 25, 4, 3, (short[])null);
      }

      this.paintStatusIcons(g, this.view.viewWidth / 2 - boxW / 2, this.view.viewHeight / 2 + 150, 2);
    }

    short[] closePos = this.view.getTileCoords(null, this.view.panelSprites, this.view.viewWidth / 2, this.view.viewHeight / 2, this.cursorIndex, 1);
    // The status icons are drawn at tile 1's x mirrored across the view width.
    this.paintStatusIcons(g, this.view.viewWidth - closePos[0], closePos[1], 4);
    // Clearing redrawFlags marks the frame as painted until onInput sets bit 0 again.
    this.game.redrawFlags = 0;
  }

  /**
   * recipe comes from loadEquipRows and category is the tab to rebuild. quality is data column 13,
   * material 0 for gold or 1 for diamonds, and successRate a percent.
   */
  void applyCraft(short[][] recipe, int category, int quality, int material, int successRate) {
    boolean bool = false;
    // n is 1 on success. The craft succeeds when randomBelow(100) yields a value under
    // successRate, so 70 passes on 0 to 69.
    int n = this.game.randomBelow(100) < successRate ? 1 : 0;
    // Chance in percent that the result is an excellent item
    int n2 = 0;
    switch(quality) {
      case 1:
        n2 = 60;
        break;
      case 2:
        n2 = 60;
        break;
      case 3:
        n2 = 60;
        break;
      case 4:
        n2 = 10;
        break;
      case 5:
        n2 = 5;
        break;
      case 6:
        n2 = 1;
        break;
      default:
        break;
    }

    // Diamonds add 10 points to the excellent chance. For example, quality 4 goes from 10 to 20.
    if (material == 1) {
      n2 += 10;
      n2 = (byte)n2;
    }

    boolean isRecipe = false;

    // isRecipe is set when material row 0 is equipment (type 1) whose id is the first field of an
    // entry in the inventory itemList.
    for(int k = 0; k < this.game.hero.itemList.size(); ++k) {
      short[] m = (short[])this.game.hero.itemList.elementAt(k);
      if (recipe[0][0] == 1 && recipe[0][1] == m[0]) {
        isRecipe = true;
        break;
      }
    }

    boolean equipped = false;

    // equipped is set when row 0's id matches one of the 8 equipment slots, which store the id
    // plus 1.
    for(int k = 0; k < 8; ++k) {
      if (recipe[0][0] == 1 && recipe[0][1] == this.game.hero.equippedItems[k][0] - 1) {
        equipped = true;
        break;
      }
    }

    // Three material rows. Type 1 is items, 2 skills offset by firstItemIndex, 3 is applyItemStats
    // directly, and 4 is soulPoints.
    for(int k = 0; k < 3; ++k) {
      if (recipe[k][0] == 1) {
        // A type 1 row is consumed only for row 0 with kind below 9, and only on success. The
        // inventory copy wins over an equipped one, and any other type 1 row is not taken here.
        if (k == 0 && recipe[k][3] < 9) {
          if (isRecipe && n != 0) {
            for(int i = 0; i < this.game.hero.itemList.size(); ++i) {
              short[] m = (short[])this.game.hero.itemList.elementAt(i);
              if (recipe[0][0] == 1 && recipe[0][1] == m[0]) {
                // The base item is removed by passing its stored fields from m, so the matching
                // inventory entry is the one taken.
                applyItemStats(recipe[k][1], recipe[k][3], -recipe[k][2], m[1], m[5], m[6], m[7], m[4], m[8], m[9]);
                break;
              }
            }
            continue;
          }

          if (equipped && n != 0) {
            for(int i = 0; i < 8; ++i) {
              if (recipe[0][1] == this.game.hero.equippedItems[i][0] - 1) {
                // The old item's effect is removed (sign -1) before the slot is overwritten, and
                // the new item's effect is applied at the end with sign 1.
                applyItemEffect(this.game.hero.equippedItems[i][0] - 1, this.game.hero.equippedItems[i][3], -1, this.game.hero.equippedItems[i][1]);
                if (this.game.hero.equippedItems[i][3] == 1 || this.game.hero.equippedItems[i][3] == 2 || this.game.hero.equippedItems[i][3] == 3 || this.game.hero.equippedItems[i][3] == 4) {
                }

                // Kind 1 uses slot 0. Any other kind uses slot kind - 1 when applyItemEffectList
                // is called.
                if (this.menuItems[this.cursorPos][3] == 1) {
                  applyItemEffectList(this.game.hero.equippedItems[0], 1, 0, true);
                } else {
                  applyItemEffectList(this.game.hero.equippedItems[this.menuItems[this.cursorPos][3] - 1], 1, this.menuItems[this.cursorPos][3] - 1, true);
                }

                // Slots keep the id + 1, and stats[i + 15] mirrors slot i.
                this.game.hero.equippedItems[i][0] = (short)(this.menuItems[this.cursorPos][0] + 1);
                this.game.hero.equippedItems[i][1] = 0;
                this.game.hero.equippedItems[i][2] = 1;
                this.game.hero.equippedItems[i][3] = this.menuItems[this.cursorPos][3];
                this.game.hero.equippedItems[i][4] = 0;
                this.game.hero.equippedItems[i][5] = 0;
                this.game.hero.equippedItems[i][6] = 0;
                this.game.hero.equippedItems[i][7] = 0;
                this.game.hero.equippedItems[i][8] = 0;
                this.game.hero.equippedItems[i][10] = this.menuItems[this.cursorPos][10];
                this.game.hero.equippedItems[i][11] = this.menuItems[this.cursorPos][11];
                this.game.hero.equippedItems[i][12] = this.menuItems[this.cursorPos][12];
                this.game.hero.stats[i + 15] = this.game.hero.equippedItems[i][0];
                // Only slot 0 can roll the excellent flag. That roll also raises stats[23]
                // by a tenth of table column 6.
                if (i == 0 && this.game.randomBelow(100) < n2) {
                  this.game.hero.equippedItems[i][9] = 1;
                  short[] indexes = this.game.hero.stats;
                  short old = indexes[23];
                  indexes[23] = (short)(this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[i][0] - 1, 6, 0, (String[])null, false) / 10 + old);
                  // Bit mask of attributes that get a bonus
                  short attrMask = (short)this.view.accessSlot(this.view.itemData, this.game.hero.equippedItems[i][0] - 1, 8, 0, (String[])null, false);
                  if (attrMask > 0) {
                    int k2 = 0;

                    // Every set bit among the low 8 bits adds 5 to the matching statusTimers
                    // entry. For example, mask 5 raises timers 0 and 2.
                    for(int bit = 0; bit < 8; ++bit) {
                      if ((attrMask >> bit & 1) == 1) {
                        this.game.hero.statusTimers[bit] += 5;
                        k2++;
                        k2 = (short)k2;
                      }
                    }

                    bool = true;
                  } else {
                    bool = true;
                  }
                } else {
                  this.game.hero.equippedItems[i][9] = 0;
                }

                applyItemEffect(this.game.hero.equippedItems[i][0] - 1, this.game.hero.equippedItems[i][3], 1, this.game.hero.equippedItems[i][1]);
                break;
              }
            }
          }
        }
      } else if (recipe[k][0] == 2) {
        // On a failed diamond craft, only half of this material is lost, with integer division. A
        // count of 5 costs 2, because -5 / 2 is -2 in Java.
        if (n == 0 && material == 1) {
          applyItemStats(this.game.hero.firstItemIndex + recipe[k][1], recipe[k][3], -recipe[k][2] / 2, 0, 0, 0, 0, 0, 0, 0);
        } else {
          applyItemStats(this.game.hero.firstItemIndex + recipe[k][1], recipe[k][3], -recipe[k][2], 0, 0, 0, 0, 0, 0, 0);
        }
      } else if (recipe[k][0] == 3) {
        if (n == 0 && material == 1) {
          applyItemStats(recipe[k][1], recipe[k][3], -recipe[k][2] / 2, 0, 0, 0, 0, 0, 0, 0);
        } else {
          applyItemStats(recipe[k][1], recipe[k][3], -recipe[k][2], 0, 0, 0, 0, 0, 0, 0);
        }
      } else if (recipe[k][0] == 4) {
        if (n == 0 && material == 1) {
          this.game.hero.soulPoints -= recipe[k][2] / 2;
        } else {
          this.game.hero.soulPoints -= recipe[k][2];
        }
      }
    }

    // The new item is granted on success when the base came from the inventory or was not
    // equipped. This includes recipes with no equipment base. An equipped base was already
    // replaced in its slot above.
    if ((isRecipe || !equipped) && n != 0) {
      // Only weapons (kind 1) roll the excellent flag here. bool carries the result into the name
      // in the success message.
      if (this.menuItems[this.cursorPos][3] == 1 && this.game.randomBelow(100) < n2) {
        bool = true;
        this.menuItems[this.cursorPos][9] = 1;
      }

      this.tryUseItem(this.menuItems[this.cursorPos], 1);
    }

    // The list is rebuilt because item counts changed. Gold crafts give statLevel smith experience
    // once and diamond crafts give it twice.
    buildMenuList(3, category);
    if (material == 0) {
      this.game.hero.addTrainingExp(this.statLevel);
    } else if (material == 1) {
      this.game.hero.addTrainingExp(this.statLevel);
      this.game.hero.addTrainingExp(this.statLevel);
    }

    this.loadUnitStats(this.slotIndices[this.cursorPos]);
    this.view.enterMap(false);
    if (n != 0) {
      MessageDialog.getInstance(this.game).show((this.game.localStrings[88] + "\u83B7\u5F97" + this.itemName(this.cursorPos, bool) + "X1").toString(), null, 2);
    } else {
      MessageDialog.getInstance(this.game).show("\u5408\u6210\u5931\u8D25\uff0C\u635F\u5931\u90E8\u5206\u7D20\u6750", null, 2);
    }
  }

  /**
   * slotId is the currency (0 gold, 1 diamonds) and visited the success percent handed on to
   * applyCraft. With show false it only checks, and it returns true only when every material is
   * present.
   */
  boolean canCraft(int slotId, boolean show, int visited) {
    boolean ok = true;
    // A non-equipment item (kind above 8) already held 99 times cannot be crafted. The message is
    // shown and false is returned.
    if (this.menuItems[this.cursorPos][3] > 8 && this.game.hero.itemCounts[this.menuItems[this.cursorPos][0]][2] >= 99) {
      MessageDialog.getInstance(this.game).show(this.game.localStrings[40], null, 2);
    } else {
      short[][] ma = this.loadEquipRows(this.slotIndices[this.cursorPos]);
      byte enough = 1;

      // Checks each of the three rows by type, with the same counters that paintIdle uses for its
      // "held/needed" figures. Type 0 rows are skipped.
      for(int m = 0; m < 3; ++m) {
        if (ma[m][0] == 1) {
          if (this.game.countUnitsAt(ma[m][1], true, true) < ma[m][2]) {
            enough = 0;
          }
        } else if (ma[m][0] == 2) {
          if (this.game.countUnitsAt(ma[m][1] + this.game.hero.firstItemIndex, false, false) < ma[m][2]) {
            enough = 0;
          }
        } else if (ma[m][0] == 3) {
          if (this.game.countUnitsAt(ma[m][1], false, false) < ma[m][2]) {
            enough = 0;
          }
        } else if (ma[m][0] == 4 && this.game.hero.soulPoints < ma[m][2]) {
          enough = 0;
        }
      }

      if (enough != 0) {
        // Only equipment has a quality from data column 13. Other kinds use 0, which gives no
        // excellent chance.
        int quality = this.menuItems[this.cursorPos][3] < 9 ? this.view.accessSlot(this.view.itemData, this.menuItems[this.cursorPos][0], 13, 0, (String[])null, false) : 0;
        if (show) {
          this.applyCraft(ma, this.startCol, quality, slotId, visited);
        }

        return ok;
      }

      MessageDialog.getInstance(this.game).show(this.game.localStrings[87], null, 2);
      // When materials are short, the recipe row, category and result title are kept for
      // commitItem, and a payment starts.
      this.craftIndex = this.cursorPos;
      craftCol = this.startCol;
      this.title = (this.game.localStrings[88] + "\u83B7\u5F97" + this.itemName(this.craftIndex, this.menuItems[this.craftIndex][3] == 1) + "X1").toString();
      this.game.startPayment(10, "", 1, -1, false);
    }

    return false;
  }

  /**
   * While the tabs have focus, the name is a fixed label for categories 0 to 8. Otherwise it is
   * the text before '/' in the data string: item data below kind 9, map data below 17, and NPC
   * data (minus firstItemIndex) for higher kinds. Without a match it returns an empty string.
   */
  String itemName(int i, boolean imp) {
    String[] tr = new String[]{""};
    if (this.menuMode == 0) {
      switch (this.startCol) {
        case 0:
          tr[0] = "\u6B66\u5668";
          break;
        case 1:
          tr[0] = "\u9632\u51771";
          break;
        case 2:
          tr[0] = "\u9632\u51772";
          break;
        case 3:
          tr[0] = "\u9632\u51773";
          break;
        case 4:
          tr[0] = "\u9632\u51774";
          break;
        case 5:
          tr[0] = "\u6212\u6307";
          break;
        case 6:
          tr[0] = "\u9879\u94FE";
          break;
        case 7:
          tr[0] = "\u5B88\u62A4\u77F3";
          break;
        case 8:
          tr[0] = "\u9053\u5177";
          break;
        default:
          break;
      }
    } else if (this.menuMode == 1 && this.menuItems != null && i < this.menuItems.length) {
      if (this.menuItems[i][3] < 17) {
        if (this.menuItems[i][3] < 9) {
          this.view.accessSlot(this.view.itemData, this.menuItems[i][0], 0, 0, tr, false);
          tr[0] = GameView.splitLines(tr[0], '/')[0];
          // imp adds a fixed prefix that marks an excellent item.
          if (imp) {
            tr[0] = "\u5353\u8D8A\u7684" + tr[0];
          }
        } else {
          this.view.accessSlot(this.view.mapData, this.menuItems[i][0], 0, 0, tr, false);
          tr[0] = GameView.splitLines(tr[0], '/')[0];
        }
      } else {
        this.view.accessSlot(this.view.npcData, this.menuItems[i][0] - this.game.hero.firstItemIndex, 0, 0, tr, false);
        tr[0] = GameView.splitLines(tr[0], '/')[0];
      }
    }

    return tr[0];
  }

  /**
   * Grants the item recorded by canCraft. It restores the category, so craftIndex points into the
   * same rebuilt list. It sets the excellent flag for a weapon without a roll, consumes no
   * materials and requests a save.
   */
  public void commitItem() {
    this.startCol = craftCol;
    buildMenuList(3, this.startCol);
    if (this.menuItems[this.craftIndex][3] == 1) {
      this.menuItems[this.craftIndex][9] = 1;
    }

    this.tryUseItem(this.menuItems[this.craftIndex], 1);
    buildMenuList(3, this.startCol);
    this.game.saveRequested = true;
    this.view.enterMap(false);
  }

  /**
   * Reads row recipe of the recipe data set (effectData, whose columns 0 to 2 hero.recipeTable
   * also holds): column 2 the smith level needed, 3 the gold cost, 4 its success percent, 5 the
   * diamond cost, 6 its success percent and 7 the smith experience.
   */
  void loadUnitStats(int recipe) {
    this.statBase = this.game.hero.recipeTable[recipe][2];
    this.statExp = this.view.accessSlot(this.view.effectData, recipe, 3, 0, (String[])null, false);
    this.statMax = this.view.accessSlot(this.view.effectData, recipe, 4, 0, (String[])null, false);
    this.statMin = this.view.accessSlot(this.view.effectData, recipe, 5, 0, (String[])null, false);
    this.statBonus = this.view.accessSlot(this.view.effectData, recipe, 6, 0, (String[])null, false);
    this.statLevel = this.view.accessSlot(this.view.effectData, recipe, 7, 0, (String[])null, false);
  }

  /**
   * The three material rows of a recipe, from columns 8 to 16 of its data-set row as (type, id,
   * count) triples: [0] type (0 none, 1 equipment, 2 medicine, 3 material, 4 soul), [1] id, [2]
   * count needed, [3] kind (equipment 1 to 8, material 9 to 16, medicine 17, soul 18) and [4] icon.
   */
  short[][] loadEquipRows(int recipe) {
    short[][] rows = new short[3][5];
    for(int k = 0; k < 3; ++k) {
      short[] row = rows[k];
      // Row k reads columns 8 + 3k, 9 + 3k and 10 + 3k. For example, row 1 reads 11, 12 and 13.
      row[0] = (short)this.view.accessSlot(this.view.effectData, recipe, 8 + k * 3, 0, (String[])null, false);
      row[1] = (short)this.view.accessSlot(this.view.effectData, recipe, 9 + k * 3, 0, (String[])null, false);
      row[2] = (short)this.view.accessSlot(this.view.effectData, recipe, 10 + k * 3, 0, (String[])null, false);
      if (row[0] == 1) {
        row[3] = (short)this.view.accessSlot(this.view.itemData, row[1], 1, 0, (String[])null, false);
        row[4] = (short)this.view.accessSlot(this.view.itemData, row[1], 14, 0, (String[])null, false);
      } else if (row[0] == 2) {
        row[3] = 17;
        row[4] = (short)this.view.accessSlot(this.view.npcData, row[1], 6, 0, (String[])null, false);
      } else if (row[0] == 3) {
        row[3] = (short)this.view.accessSlot(this.view.mapData, row[1], 1, 0, (String[])null, false);
        row[4] = (short)this.view.accessSlot(this.view.mapData, row[1], 14, 0, (String[])null, false);
      } else if (row[0] == 4) {
        row[3] = 18;
        row[4] = 65;
      }
    }

    return rows;
  }

  /**
   * level is a material or item kind and uses the thresholds of loadEquipRows. 18 and up gets a
   * fixed soul label, and other kinds take the text before '/' from their data set.
   */
  String levelName(int level, int idx) {
    String[] tr = new String[]{""};
    if (level >= 18) {
      tr[0] = "\u9B42";
    } else if (level >= 17) {
      this.view.accessSlot(this.view.npcData, idx, 0, 0, tr, false);
      tr[0] = GameView.splitLines(tr[0], '/')[0];
    } else if (level >= 9) {
      this.view.accessSlot(this.view.mapData, idx, 0, 0, tr, false);
      tr[0] = GameView.splitLines(tr[0], '/')[0];
    } else {
      this.view.accessSlot(this.view.itemData, idx, 0, 0, tr, false);
      tr[0] = GameView.splitLines(tr[0], '/')[0];
    }

    return tr[0];
  }

  /**
   * Only a popup slot whose value is 10 does anything. It opens the detail page at the top and
   * closes the popup.
   */
  void openMenu(int rr) {
    switch (itemSlots[rr]) {
      case 10:
        this.textScroll = 0;
        pageFlag = 2;
        pageIndex = 0;
        this.clearBuffer();
        break;
      default:
        break;
    }
  }

  /**
   * Returns the text after '/' from the same data set that itemName uses. While the tabs have
   * focus it returns an empty string.
   */
  String describeItem(int index) {
    String[] tr = new String[]{""};
    if (this.menuMode != 0 && this.menuMode == 1 && this.menuItems != null && index < this.menuItems.length) {
      if (this.menuItems[index][3] < 17) {
        if (this.menuItems[index][3] < 9) {
          this.view.accessSlot(this.view.itemData, this.menuItems[index][0], 0, 0, tr, false);
          tr[0] = GameView.splitLines(tr[0], '/')[1];
        } else {
          this.view.accessSlot(this.view.mapData, this.menuItems[index][0], 0, 0, tr, false);
          tr[0] = GameView.splitLines(tr[0], '/')[1];
        }
      } else {
        this.view.accessSlot(this.view.npcData, this.menuItems[index][0] - this.game.hero.firstItemIndex, 0, 0, tr, false);
        tr[0] = GameView.splitLines(tr[0], '/')[1];
      }
    }

    return tr[0];
  }
}
