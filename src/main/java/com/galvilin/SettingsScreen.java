/*
 * Runs a two-level settings screen: with scrollOffset 0 only the outer frame reacts, and with
 * scrollOffset 1 a four-entry page list (pageIndex) and a content panel are active. Page 1 edits
 * two on/off settings and two threshold percentages through mirror fields on the view, and page 2
 * shows scrollable wrapped text. handleInput turns a pointer tap into a key code through hit boxes
 * placed on the same tile coordinates that paintIdle draws with, then sends real and mapped keys
 * through one switch. paintIdle writes lines and visibleRows, which handleInput later reads to
 * limit scrolling, so page 2 scrolling depends on the most recent page 2 paint.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class SettingsScreen extends BattleMenu {
   /**
    * Number of whole text lines that fit the content panel, set while page 2 is painted and used
    * by handleInput as the bottom of the scroll range.
    */
   int visibleRows;
   /**
    * Holds a SaveSlotMenu only while page 1 settings are being saved, and is cleared right after.
    */
   protected SaveSlotMenu subMenu;
   /**
    * Wrapped page 2 text, rebuilt on every page 2 paint; it starts with one element so the scroll
    * range can be computed before the first paint.
    */
   String[] lines = new String[]{""};
   /**
    * Index of the first text line shown on page 2; reset to 0 on entering the inner level or
    * moving off page 2.
    */
   int scrollPos = 0;

   /**
    * Sizes the page list: height is the list span from the tile grid minus an 8 px margin, row
    * height is height / 4 but at least 26, and visible rows is height / row height capped at 4.
    * Example: height 200 gives 50 px rows and 4 rows; height 80 gives 20, raised to 26, so 80 / 26
    * = 3 rows.
    */
   public SettingsScreen(GameState state) {
      super(state);
      this.view = state.host;
      int height = this.diffGridPos(this.cursorIndex, 2, this.cursorIndex, 3, true) - 8;
      this.listLength = 4;
      this.gridParams[2] = (byte)(height / this.listLength);
      if(this.gridParams[2] < 26) {
         this.gridParams[2] = 26;
      }

      this.gridParams[1] = (byte)(height / this.gridParams[2]);
      if(this.gridParams[1] > this.listLength) {
         this.gridParams[1] = (byte)this.listLength;
      }

   }

   /**
    * A pointer of 0 means plain key input; any other value is a tap that is first turned into
    * keyCode through hit boxes and then falls into the same key switch below.
    */
   void handleInput(int keyCode, int keyFlags, int pointer) {
      // Hit boxes are registered again for each tap, so the old set is cleared first.
      this.view.clearHitBoxes();
      if(pointer != 0) {
         game.host.playEffectSlot(66);
         // the pointer position is packed as x in the high and y in the low 16 bits
         int x = pointer >> 16;
         int y = pointer & 0xffff;
         short[] point = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 0);
         short originX = point[0];
         short originY = point[1];
         point = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
         // Back button: a 140x70 box ending at tile 1's coordinate, reported as -7.
         this.view.setButton(1, point[0] - 140, point[1] - 70, 140, 70, -7);
         keyCode = this.view.hitTest(x, y);
         this.selectAtPoint(x, y);
         // At the outer level a large centred area reports -6, so tapping almost anywhere enters
         // the inner level.
         if(this.scrollOffset == 0) {
            this.view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 800, 390, -6);
            keyCode = this.view.hitTest(x, y);
         } else {
            short[] corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
            short listLeft = corner[0];
            short listTop = corner[1];
            corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);
            // Finds which visible row of the page list was tapped: one column 146 px wide centred
            // between the list edges, with gridParams[2] px per row.
            int hitRow = this.view.findHitCell(x, y, this.gridParams[1], 1, (corner[0] + listLeft) / 2 - 73, listTop + 4, 146, this.gridParams[2], 0, 0);
            boolean pageTouched = false;
            if(hitRow != -1) {
               // Tapping the page that is already selected acts as confirm (53) for pages 0 and 3,
               // which the switch passes to onScreenKey.
               if(hitRow == this.pageIndex && (this.pageIndex == 0 || this.pageIndex == 3)) {
                  keyCode = 53;
               }

               this.pageIndex = (short)hitRow;
               if(this.pageIndex != 2) {
                  this.scrollPos = 0;
               }

               // Choosing any page except 1 reloads the four page 1 mirrors from the stored
               // values, so page 1 reopens on its first row; thresholds are kept as tens, e.g. 30
               // becomes 3.
               if(this.pageIndex != 1) {
                  this.view.menuFocus = 0;
                  this.view.musicSetting = this.view.savedSlot;
                  this.view.soundSetting = this.view.volumeLevel;
                  this.view.hpSetting = game.thresholds[0] / 10;
                  this.view.mpSetting = game.thresholds[1] / 10;
               }

               this.view.repaint();
               pageTouched = true;
            }

            corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
            short contentLeft = corner[0];
            short contentTop = corner[1];
            corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
            short contentRight = corner[0];
            short contentBottom = corner[1];
            // pageTouched stops a tap that already changed the page from also counting as a tap in
            // the content panel.
            if(!pageTouched && GameView.inRect(new int[]{contentLeft, contentTop, contentRight, contentBottom}, x, y)) {
               keyCode = this.view.hitTest(x, y);
               if(this.pageIndex == 1) {
                  // Page 1 has four option rows 80 px high from y = 90 in a 360 px column; the
                  // tapped row gains focus, then two 60x60 buttons on that row report -3 and -4.
                  int option = this.view.findHitCell(x, y, 4, 1, (contentRight + contentLeft) / 2 - 180, 90, 360, 80, 0, 0);
                  if(option != -1) {
                     this.view.menuFocus = (short)option;
                  }

                  this.view.setButton(3, (contentRight + contentLeft) / 2 + 4 - 20 - 10, this.view.menuFocus * 80 + 117 - 10, 60, 60, -3);
                  this.view.setButton(4, (contentRight + contentLeft) / 2 + 81 - 10, this.view.menuFocus * 80 + 117 - 10, 60, 60, -4);
                  keyCode = this.view.hitTest(x, y);
               }

               if(this.pageIndex == 2) {
                  // dragging by more than a line scrolls the text
                  if(this.view.dragY > this.view.pressY + this.view.lineHeight) {
                     keyCode = -1;
                     // Moving the reference point to the current drag position means each further
                     // full line of dragging produces one more scroll step.
                     this.view.pressY = this.view.dragY;
                  } else if(this.view.dragY < this.view.pressY - this.view.lineHeight) {
                     keyCode = -2;
                     this.view.pressY = this.view.dragY;
                  }
               }
            }
         }
      }

      // Handles keys and taps alike, since taps were mapped to key codes above.
      switch(keyCode) {
      case -7:
         // At the inner level back returns to the outer level on page 0; at the outer level it
         // clears itemFlagA and leaves via resetBattle, returning before cursorIndex and the
         // redraw flag are updated.
         if(this.scrollOffset == 1) {
            this.scrollOffset = 0;
            this.pageIndex = 0;
            this.view.resetInput();
            this.view.repaint();
            break;
         }

         game.itemFlagA = false;
         this.resetBattle();
         return;
      case -6:
      case -5:
      case 53:
         // At the outer level confirm enters the inner level with fresh mirrors and text at the
         // top; at the inner level the current page goes to onScreenKey, and a true result leaves
         // the screen.
         if(this.scrollOffset == 0) {
            this.scrollPos = 0;
            this.view.menuFocus = 0;
            this.view.musicSetting = this.view.savedSlot;
            this.view.soundSetting = this.view.volumeLevel;
            this.view.hpSetting = game.thresholds[0] / 10;
            this.view.mpSetting = game.thresholds[1] / 10;
            this.scrollOffset = 1;
         } else {
            this.view.resetInput();
            if(this.view.onScreenKey(this.pageIndex, 1)) {
               this.resetBattle();
               return;
            }
         }

         this.view.resetInput();
         this.view.repaint();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         if(this.scrollOffset == 0) {
            // At the outer level -4, -3, 52 and 54 open a panel and -2 or 56 enter like confirm;
            // -1 and 50 change nothing there.
            if(keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
               this.openPanel(keyCode, this.cursorIndex);
            }

            if(keyCode == -2 || keyCode == 56) {
               this.scrollPos = 0;
               this.view.menuFocus = 0;
               this.view.musicSetting = this.view.savedSlot;
               this.view.soundSetting = this.view.volumeLevel;
               this.view.hpSetting = game.thresholds[0] / 10;
               this.view.mpSetting = game.thresholds[1] / 10;
               this.scrollOffset = 1;
            }
         } else {
            if(this.pageIndex == 1) {
               // The same key first moves focus among the four rows, then changes the value of
               // whichever row is focused.
               this.view.menuFocus = GameView.moveCursor(this.view.menuFocus, 4, keyCode, 6);
               switch(this.view.menuFocus) {
               case 0:
                  // A range of 2 gives off or on, and the result is written straight through to
                  // savedSlot.
                  this.view.musicSetting = GameView.moveCursor(this.view.musicSetting, 2, keyCode, 5);
                  this.view.savedSlot = (byte)this.view.musicSetting;
                  // A nonzero value starts the current level's track from levelMusic; zero calls
                  // playEffect(-1, -1) with soundOn set true, then leaves soundOn false.
                  if(this.view.savedSlot > 0) {
                     this.view.savedSlotCopy = this.view.savedSlot;
                     this.view.soundOn = true;
                     this.view.playEffect(this.view.levelMusic[game.levelId], -1);
                     break;
                  } else {
                     this.view.savedSlotCopy = this.view.savedSlot;
                     this.view.soundOn = true;
                     this.view.playEffect(-1, -1);
                     this.view.soundOn = false;
                     break;
                  }
               case 1:
                  this.view.soundSetting = GameView.moveCursor(this.view.soundSetting, 2, keyCode, 5);
                  // Written through to volumeLevel, and musicOn follows whether the value is
                  // nonzero.
                  this.view.volumeLevel = (byte)this.view.soundSetting;
                  if(this.view.volumeLevel > 0) {
                     this.view.musicOn = true;
                     break;
                  } else {
                     this.view.musicOn = false;
                     break;
                  }
               case 2:
                  // Thresholds move in steps of ten: hpSetting 3 stores 30, which page 1 shows as
                  // 30%, while 0 shows a separate label.
                  this.view.hpSetting = GameView.moveCursor(this.view.hpSetting, 10, keyCode, 5);
                  game.thresholds[0] = (byte)(this.view.hpSetting * 10);
                  break;
               case 3:
                  this.view.mpSetting = GameView.moveCursor(this.view.mpSetting, 10, keyCode, 5);
                  game.thresholds[1] = (byte)(this.view.mpSetting * 10);
                  break;
               default:
                  break;
               }

               // Each page 1 change is saved at once through a temporary SaveSlotMenu.
               this.subMenu = new SaveSlotMenu(game);
               this.subMenu.saveSettings();
               this.subMenu = null;
               this.view.repaint();
            }

            if(this.pageIndex == 2) {
               this.scrollPos = GameView.moveCursor(this.scrollPos, this.lines.length - this.visibleRows + 1, keyCode, 2);
            }
         }

         this.view.resetInput();
         break;
      default:
         break;
      }

      // Later tile lookups in both methods use cursorIndex 7, and bit 1 of redrawFlags asks for a
      // paint, which paintIdle clears.
      this.cursorIndex = 7;
      game.redrawFlags |= 1;
   }

   @Override
   void paintIdle(CanvasPainter painter, int flags) {
      this.paintCursor(painter, this.cursorIndex, 0);
      short[] corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
      short listLeft = corner[0];
      short listTop = corner[1];
      corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);
      byte visibleRowCount = this.gridParams[1];
      int tileX = -1;
      int tileY = -1;
      // Keeps the selected page as the bottom visible row once it would fall below the window:
      // with 3 visible rows, page 3 gives firstRow 1, so entries 1, 2 and 3 are drawn.
      int firstRow = this.pageIndex + 0 - visibleRowCount + 1;
      if(firstRow < 0) {
         firstRow = 0;
      }

      int rowY = listTop + 8;
      byte numCols = this.gridParams[2];

      for(int row = 0; row < visibleRowCount; ++row) {
         // The modulo keeps entry within 0 to listLength - 1.
         int entry = (row + firstRow) % this.listLength;
         // Each row draws a frame sprite, then the page label sprite entry + 23 six pixels lower.
         this.view.drawSpriteAt(painter, this.view.uiSprites, (corner[0] + listLeft) / 2, rowY, 16, 12, (short[])null);
         this.view.drawSpriteAt(painter, this.view.uiSprites, (corner[0] + listLeft) / 2, rowY + 6, entry + 23, -1, (short[])null);
         // Records where the pointer goes, beside the selected page.
         if(entry == this.pageIndex + 0) {
            tileX = (corner[0] + listLeft) / 2 + 25;
            tileY = rowY + 10 + 2;
         }

         // Rows step down by gridParams[2], the row height set in the constructor.
         rowY += numCols;
      }

      // The pointer appears only at the inner level; its offset of 1 to 3 px cycles with
      // statSlots[0] so it bounces.
      if(tileX != -1 && tileY != -1 && this.scrollOffset == 1) {
         int bounce = game.statSlots[0] / 2 % 3 + 1;
         this.view.drawSpriteAt(painter, this.view.uiSprites, tileX + bounce, tileY + bounce, 5, 2, (short[])null);
      }

      // Arrows above and below the list show that rows are hidden in that direction.
      if(firstRow > 0) {
         this.view.drawSpriteAt(painter, this.view.uiSprites, GameView.viewWidth / 2 - 4, listTop, 1, 6, (short[])null);
      }

      if(firstRow + visibleRowCount < this.listLength) {
         this.view.drawSpriteAt(painter, this.view.uiSprites, GameView.viewWidth / 2 - 4, corner[1], 1, 5, (short[])null);
      }

      corner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
      short clipLeft = corner[0];
      short clipTop = corner[1];
      short[] clipCorner = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
      // The clip is inset from the panel corners so content stays inside the frame.
      painter.setClip(clipLeft + 2, clipTop + 3, clipCorner[0] - clipLeft - 4, clipCorner[1] - clipTop - 6);
      String label;
      if(this.scrollOffset == 1) {
         if(this.pageIndex == 1) {
            // A bounce of 1 to 3 px from introTicks pushes the focused row's arrows outward.
            int bounce = this.view.introTicks / 2 % 3 + 1;
            // Rows sit 80 px apart at 113, 193, 273 and 353, lining up with the 80 px hit rows
            // from y = 90 in handleInput.
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 - 60, 113, 27, -1, (short[])null);
            // The label depends only on whether musicSetting is nonzero.
            label = "关";
            if(this.view.musicSetting != 0) {
               label = "开";
            }

            GameView.drawLabelColor(label, (clipCorner[0] + clipLeft) / 2 + 60 - GameView.font.stringWidth(label) / 2, 113, painter, 5513217, 5513217, 20);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 - 22 - (this.view.menuFocus == 0?bounce:0), 125, 4, 0, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 + 22 + (this.view.menuFocus == 0?bounce:0), 125, 4, 1, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 - 60, 193, 28, -1, (short[])null);
            label = "关";
            if(this.view.soundSetting != 0) {
               label = "开";
            }

            GameView.drawLabelColor(label, (clipCorner[0] + clipLeft) / 2 + 60 - GameView.font.stringWidth(label) / 2, 193, painter, 5513217, 5513217, 20);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 - 22 - (this.view.menuFocus == 1?bounce:0), 205, 4, 0, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 + 22 + (this.view.menuFocus == 1?bounce:0), 205, 4, 1, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 - 60, 273, 29, -1, (short[])null);
            // Shows the stored threshold as a percentage, with a separate label for 0.
            label = game.thresholds[0] + "%";
            if(game.thresholds[0] == 0) {
               label = "无";
            }

            GameView.drawLabelColor(label, (clipCorner[0] + clipLeft) / 2 + 60 - GameView.font.stringWidth(label) / 2, 273, painter, 5513217, 5513217, 20);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 - 22 - (this.view.menuFocus == 2?bounce:0), 285, 4, 0, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 + 22 + (this.view.menuFocus == 2?bounce:0), 285, 4, 1, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 - 60, 353, 30, -1, (short[])null);
            label = game.thresholds[1] + "%";
            if(game.thresholds[1] == 0) {
               label = "无";
            }

            GameView.drawLabelColor(label, (clipCorner[0] + clipLeft) / 2 + 60 - GameView.font.stringWidth(label) / 2, 353, painter, 5513217, 5513217, 20);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 - 22 - (this.view.menuFocus == 3?bounce:0), 365, 4, 0, (short[])null);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 60 + 22 + (this.view.menuFocus == 3?bounce:0), 365, 4, 1, (short[])null);
         }

         if(this.pageIndex == 2) {
            // The text is wrapped again on every paint to the panel width minus 10 px, and
            // visibleRows is taken from the panel height for handleInput.
            this.lines = this.view.wrapLines(this.view.stringTable[3], clipCorner[0] - clipLeft - 10, false, 0, true);
            this.visibleRows = (clipCorner[1] - clipTop) / this.view.lineHeight;
            int areaHeight = clipCorner[1] - clipTop;
            // Centres the text block vertically: a 300 px panel with 28 px lines fits 10 rows and
            // leaves 20 px, so drawing starts 10 px down.
            int textY = (clipCorner[1] - clipTop - this.visibleRows * this.view.lineHeight) / 2;

            // Drawing stops at the end of the text; lines past the panel bottom are cut off by the
            // clip.
            for(int line = 0; line < areaHeight && this.scrollPos + line < this.lines.length; ++line) {
               GameView.drawLabelColor(this.lines[this.scrollPos + line], clipLeft + 5, clipTop + textY + 0, painter, 5513217, 5513217, 20);
               textY += this.view.lineHeight;
            }

            // Scroll indicators below the panel: the left one when earlier lines are hidden, the
            // right one when later lines remain.
            if(this.scrollPos > 0) {
               this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 - 25, clipCorner[1] + 10, 4, 2, (short[])null);
            }

            if(this.scrollPos < this.lines.length - this.visibleRows + 0) {
               this.view.drawSpriteAt(painter, this.view.uiSprites, (clipCorner[0] + clipLeft) / 2 + 20, clipCorner[1] + 10, 4, 3, (short[])null);
            }
         }
      }

      // Status icons are placed at the mirror of tile 1's x across the view width.
      short[] backButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
      this.paintStatusIcons(painter, GameView.viewWidth - backButton[0], backButton[1], 4);
      // Clears the redraw request set by handleInput.
      game.redrawFlags = 0;
   }
}
