/*
 * Runs a 12-slot upgrade screen where the player spends gold or diamonds to roll a random tier (1
 * to 4 stars) for a unit slot, then keeps or drops the result. handleInput turns touches into
 * action codes and drives a small state machine in pageFlag: 0 is browsing, 2 is the roll
 * animation and 1 is a result waiting for a choice. paintIdle draws the slots, the scrolling
 * description and the buttons, and moves 2 to 1 when tickAnimation reports the end. scrollOffset
 * separates the closed view (0) from the detail view (1), where slots can be picked. Every lookup
 * repeats the same slot-to-index mapping inline, so a change to it must be made at each copy.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;
import java.util.Vector;

public class UpgradePanel extends BattleMenu {
   /**
    * Pixel offset subtracted from each description line's y, so growing it scrolls the text
    * upward. It is reset to 0 whenever the selection or the view changes.
    */
   short scrollX;
   /**
    * Frame counter that paintIdle raises by 3 on each auto-scroll frame. It splits each cycle into
    * a pause and a scrolling stretch.
    */
   short scrollTimer;
   /**
    * Description lines wrapped during the last detail-view paint. It starts as one empty line.
    */
   String[] wrappedLines;
   /**
    * Tier from the latest roll, 0 until the first roll. It is drawn on the right of the result and
    * stored when the gold button accepts.
    */
   byte rolledTier;

   public UpgradePanel(GameState state) {
      super(state);
      this.scrollX = 0;
      this.scrollTimer = 0;
      this.wrappedLines = new String[]{""};
      this.rolledTier = 0;
      // The panel draws and hit-tests through the state's host view.
      this.view = state.host;
      this.cursorPos = 0;
   }

   /**
    * Touch input packs x in the high 16 bits and y in the low 16; for example, x=300, y=200
    * arrives as 300<<16|200. It is converted into the same action codes passed in, so the switch
    * below handles both.
    */
   void handleInput(int action, int keyCode, int touch) {
      int roll;
      int unitIndex;
      int slotHit;
      // Touches are ignored while the hero or the view is locked, or while the roll animation runs
      // (pageFlag 2). The action argument still reaches the switch.
      if (!game.hero.inputLocked && !this.view.menuLocked && this.pageFlag != 2) {
         // While a result waits, only the gold (55) and diamond (57) buttons are registered, so
         // touches can only keep or drop the roll.
         if (this.pageFlag == 1) {
            this.view.clearHitBoxes();
            if (touch != 0) {
               game.host.playEffectSlot(66);
               this.view.clearTouch();
               short[] goldButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 18);
               this.view.setButton(2, goldButton[0] - 78, goldButton[1] - 40, 156, 80, 55);
               short[] diamondButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 19);
               this.view.setButton(3, diamondButton[0] - 78, diamondButton[1] - 40, 156, 80, 57);
               action = this.view.hitTest(touch >> 16, touch & '\uffff');
            }
         } else {
            this.view.clearHitBoxes();
            if (touch != 0) {
               game.host.playEffectSlot(66);
               int touchX = touch >> 16;
               int touchY = touch & '\uffff';
               this.view.clearTouch();
               this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 0);
               short[] backButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
               // The back button is a 140 by 70 box left of and above tile 1's point, reporting
               // -7.
               this.view.setButton(1, backButton[0] - 140, backButton[1] - 70, 140, 70, -7);
               action = this.view.hitTest(touchX, touchY);
               this.selectAtPoint(touchX, touchY);
               // In the closed view, a single 800 by 390 area around the centre reports -6, which
               // the switch treats as opening the detail view. That hit test replaces the result
               // of the back-button test.
               if (this.scrollOffset == 0) {
                  this.view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 800, 390, -6);
                  action = this.view.hitTest(touchX, touchY);
               } else {
                  this.scrollX = 0;
                  this.scrollTimer = 0;
                  slotHit = 0;
                  // Slots are tested only when no button was hit. Each slot is a 60 by 60 box
                  // centred on tiles 4 to 15, and since the loop does not stop at a match, the
                  // last matching slot wins.
                  if (action == 0) {
                     int[] slotRect = new int[4];

                     // select the unit slot under the touch point
                     for(int slot = 0; slot < 12; ++slot) {
                        short[] slotPos = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 4);
                        slotRect[0] = slotPos[0] - 30;
                        slotRect[1] = slotPos[1] - 30;
                        slotRect[2] = slotPos[0] + 30;
                        slotRect[3] = slotPos[1] + 30;
                        if (GameView.inRect(slotRect, touchX, touchY)) {
                           if (slot != this.cursorPos) {
                              this.scrollX = 0;
                           }

                           this.cursorPos = (short)slot;
                           slotHit = 1;
                        }
                     }
                  }

                  // The gold and diamond buttons are 156 by 80 boxes centred on tiles 18 and 19,
                  // tested only when the touch missed every slot.
                  if (slotHit == 0) {
                     short[] goldButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 18);
                     this.view.setButton(2, goldButton[0] - 78, goldButton[1] - 40, 156, 80, 55);
                     short[] diamondButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 19);
                     this.view.setButton(3, diamondButton[0] - 78, diamondButton[1] - 40, 156, 80, 57);
                     action = this.view.hitTest(touchX, touchY);
                  }
               }
            }
         }
      }

      switch(action) {
      // In the detail view, back returns to the closed view unless a result is pending, in which
      // case it only clears input. From the closed view it leaves the panel through resetBattle
      // and returns early, so redrawFlags is not set.
      case -7:
         if (this.scrollOffset == 1) {
            if (this.pageFlag != 1) {
               this.scrollOffset = 0;
               this.scrollX = 0;
               this.scrollTimer = 0;
               this.cursorPos = 0;
            }

            this.view.resetInput();
         } else {
            this.scrollX = 0;
            this.scrollTimer = 0;
            this.cursorPos = 0;
            game.itemFlagA = false;
            this.resetBattle();
            return;
         }
         break;
      // The opening codes switch to the detail view with the first slot selected. If the view is
      // already open, they only clear input.
      case -6:
      case -5:
      case 53:
         if (this.scrollOffset == 0) {
            this.scrollX = 0;
            this.scrollTimer = 0;
            this.scrollOffset = 1;
            this.cursorPos = 0;
         }

         this.view.resetInput();
         break;
      case 48:
         this.view.resetInput();
         break;
      case 55:
         // A slot is usable only while stats[25] reaches its cost. Slots 0-5 map to difficulty
         // * 6 + slot, and slots 6-11 map to slot + 12. For example, page 1 slot 2 is 8, and slot
         // 7 is 19.
         if (game.hero.stats[25] >= game.lookupValue(this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 : this.cursorPos + 12)) {
            if (this.pageFlag == 0) {
               // The call with true runs only after the same call with false has returned true, so
               // the spend follows a successful check.
               if (game.spendResource(0, 1, false, 0)) {
                  this.view.noop();
                  game.spendResource(0, 1, true, 0);
                  // gold roll: tier chances out of 10000
                  roll = game.randomBelow(10000);
                  // Gold odds out of 10000 are: tier 4 for rolls 0-24 (0.25%), tier 3 for 25-199
                  // (1.75%), tier 2 for 200-2499 (23%) and tier 1 otherwise (75%). For example, a
                  // roll of 150 gives tier 3.
                  if (roll < 25) {
                     this.rolledTier = 4;
                  } else if (roll < 200) {
                     this.rolledTier = 3;
                  } else if (roll < 2500) {
                     this.rolledTier = 2;
                  } else {
                     this.rolledTier = 1;
                  }

                  // pageFlag 2 blocks touches and makes paintIdle run tickAnimation from frame 0.
                  // The result appears once the animation finishes.
                  this.pageFlag = 2;
                  this.animFrame = 0;
                  this.animTick = 0;
                  this.turnPhase = 5;
                  this.view.enterMap(false);
               } else {
                  MessageDialog.getInstance(game).show("金钱不足", (short[])null, 2);
               }
            } else if (this.pageFlag == 1) {
               // unit table entries for the slots start at index 21
               unitIndex = this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21;
               // Index 43 is slot 10. Its bonus is subtracted at the old tier before the tier
               // changes and added again at the new tier. Reordering these steps would leave
               // hp[1] and stats[6] holding a stale bonus.
               if (unitIndex == 43) {
                  game.hero.hp[1] -= game.levelBonus(43, game.hero.skillLevels[43][1], 0);
                  game.hero.stats[6] -= game.levelBonus(43, game.hero.skillLevels[43][1], 1);
               }

               game.hero.skillLevels[this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21][1] = this.rolledTier;
               unitIndex = this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21;
               if (unitIndex == 43) {
                  game.hero.hp[1] += game.levelBonus(43, game.hero.skillLevels[43][1], 0);
                  game.hero.stats[6] += game.levelBonus(43, game.hero.skillLevels[43][1], 1);
               }

               this.pageFlag = 0;
               this.view.enterMap(false);
            }
         }

         this.view.resetInput();
         break;
      case 57:
         if (game.hero.stats[25] >= game.lookupValue(this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 : this.cursorPos + 12)) {
            if (this.pageFlag == 0) {
               // Diamonds use resource 1 with the same check-then-spend pair.
               if (game.spendResource(1, 1, false, 0)) {
                  this.view.noop();
                  game.spendResource(1, 1, true, 0);
                  // diamond roll: tier chances out of 10000
                  roll = game.randomBelow(10000);
                  // Diamond odds out of 10000 never give tier 1: tier 4 for rolls 0-99 (1%), tier
                  // 3 for 100-799 (7%) and tier 2 otherwise (92%). For example, a roll of 500
                  // gives tier 3.
                  if (roll < 100) {
                     this.rolledTier = 4;
                  } else if (roll < 800) {
                     this.rolledTier = 3;
                  } else {
                     this.rolledTier = 2;
                  }

                  this.pageFlag = 2;
                  this.animFrame = 0;
                  this.animTick = 0;
                  this.turnPhase = 5;
                  this.view.enterMap(false);
               } else {
                  MessageDialog.getInstance(game).show("钻石不足", (short[])null, 2);
               }
            } else if (this.pageFlag == 1 && game.hero.skillLevels[this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21][1] >= this.rolledTier) {
               this.pageFlag = 0;
            }
         }

         this.view.resetInput();
         break;
      default:
         break;
      }

      // handleInput sets bit 0 of redrawFlags, and paintIdle clears all flags after drawing.
      this.cursorIndex = (short)3;
      game.redrawFlags |= 1;
   }

   /**
    * Always draws the slot grid. The description, roll animation, result comparison, buttons and
    * currency counts are drawn only in the detail view (scrollOffset 1).
    */
   @Override
   void paintIdle(CanvasPainter painter, int frame) {
      this.paintCursor(painter, this.cursorIndex, 0);
      this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
      this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);
      String[] description = new String[]{""};
      // The selected slot's tile position is read here and places the cursor highlight drawn near
      // the end.
      short[] coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, this.cursorPos + 4);
      short cursorX = coords[0];
      short cursorY = coords[1];
      this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);

      for(int slot = 0; slot < 12; ++slot) {
         short[] slotPos = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, slot + 4);
         int slotX = slotPos[0];
         int slotY = slotPos[1];
         // Slot icons use the same index as the unlock table: six per difficulty for slots 0-5,
         // and slot+12 for slots 6-11.
         this.view.drawSpriteAt(painter, GameView.glyphSprites, slotX, slotY, 4, slot < 6 ? slot + game.difficulty * 6 : slot + 12, (short[])null);
         this.drawTierStars(painter, game.hero.skillLevels[slot < 6 ? slot + game.difficulty * 6 + 21 : slot + 12 + 21][1], slotX, slotY);
         // locked slot: show the required level
         if (game.lookupValue(slot < 6 ? slot + game.difficulty * 6 : slot + 12) > game.hero.stats[25]) {
            int cost = game.lookupValue(slot < 6 ? slot + game.difficulty * 6 : slot + 12);
            this.view.drawSpriteAt(painter, GameView.glyphSprites, slotX, slotY, 8, 21, (short[])null);
            this.view.drawSpriteAt(painter, GameView.glyphSprites, slotX, slotY, 1, 27, (short[])null);
            // Costs above 9 start 24 pixels left of the slot instead of 12, leaving room for the
            // second digit. For example, a cost of 15 starts at slotX-24.
            if (cost > 9) {
               game.host.drawGlyphs(painter, slotX - 24, slotY, "" + cost, false, (short[])null, 10, 24);
            } else {
               game.host.drawGlyphs(painter, slotX - 12, slotY, "" + cost, false, (short[])null, 10, 24);
            }
         }
      }

      coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 16);
      short textLeft = coords[0];
      short textTop = coords[1];
      short[] textEnd = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 17);
      // The clip insets the text box by 2 pixels on each side horizontally and 3 vertically, so
      // scrolled lines are cut at the box. It is reset to the full view near the end.
      painter.setClip(textLeft + 2, textTop + 3, textEnd[0] - textLeft - 4, textEnd[1] - textTop - 6);
      String text = "" + this.getLabel(this.cursorPos) + "：";
      // Column 3 of the slot's level-data entry is appended after the label and a full-width
      // colon.
      game.host.accessSlot(this.view.levelData, this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 : this.cursorPos + 12, 3, 0, description, false);
      text = text + description[0];
      GameView.font.stringWidth(text);
      if (this.scrollOffset == 1) {
         this.wrappedLines = this.view.wrapLines(text, textEnd[0] - textLeft - 10, false, 0, true);
         int visibleLines = (textEnd[1] - textTop) / this.view.lineHeight;
         int areaHeight = textEnd[1] - textTop;
         int lineY = (textEnd[1] - textTop - this.view.lineHeight * visibleLines) / 2;
         int line = 0;

         while(line < areaHeight && line < this.wrappedLines.length) {
            GameView.drawLabelColor(this.wrappedLines[line], textLeft + 5, textTop + lineY - this.scrollX, painter, 5513217, 5513217, 20);
            lineY += this.view.lineHeight;
            ++line;
         }

         // auto-scroll the description when it does not fit
         if (this.wrappedLines.length > visibleLines && this.pageFlag == 0) {
            // Text moves 1 pixel per frame only while the timer is above lineHeight and at most 4
            // times lineHeight; past that the timer resets. With lineHeight 20, timer values 3 to
            // 18 are a six-frame pause, 21 to 78 scroll 20 pixels (one line), and 81 restarts the
            // cycle.
            this.scrollTimer += 3;
            if (this.scrollTimer > this.view.lineHeight) {
               if (this.scrollTimer <= this.view.lineHeight * 4) {
                  ++this.scrollX;
               } else {
                  this.scrollTimer = 0;
               }
            }

            // Once the last line has scrolled into view, the text snaps back to the top. For
            // example, 8 lines with 5 visible and lineHeight 20 restart after 60 pixels.
            if (this.scrollX > (this.wrappedLines.length - visibleLines) * this.view.lineHeight) {
               this.scrollTimer = 0;
               this.scrollX = 0;
            }
         }

         // The animation advances only inside the detail view. Finishing it moves the panel to the
         // result state that handleInput waits on.
         if (this.pageFlag == 2 && this.tickAnimation(painter, GameView.viewWidth / 2, GameView.viewHeight / 2)) {
            this.pageFlag = 1;
         }

         // roll result: current tier on the left, rolled tier on the right
         if (this.pageFlag == 1) {
            // A background drawn over the whole text box hides the description while the
            // comparison is shown.
            this.view.drawSprite(painter, textLeft, textTop, textEnd[0] - textLeft, textEnd[1] - textTop, 15196085, 32, 32, 1, 5, 3);
            GameView screen = this.view;
            Vector sprites = GameView.glyphSprites;
            int iconX = textLeft + 80;
            int iconY = (textEnd[1] + textTop) / 2;
            int spriteIndex;
            if (this.cursorPos < 6) {
               spriteIndex = this.cursorPos + game.difficulty * 6;
            } else {
               spriteIndex = this.cursorPos + 12;
            }

            screen.drawSpriteAt(painter, sprites, iconX, iconY, 4, spriteIndex, (short[])null);
            this.drawTierStars(painter, game.hero.skillLevels[this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21][1], textLeft + 80, (textEnd[1] + textTop) / 2);
            this.view.drawSpriteAt(painter, this.view.uiSprites, (textEnd[0] + textLeft) / 2 - 15, (textEnd[1] + textTop) / 2, 4, 1, (short[])null);
            screen = this.view;
            sprites = GameView.glyphSprites;
            iconX = textEnd[0] - 80;
            iconY = (textEnd[1] + textTop) / 2;
            if (this.cursorPos < 6) {
               spriteIndex = this.cursorPos + game.difficulty * 6;
            } else {
               spriteIndex = this.cursorPos + 12;
            }

            screen.drawSpriteAt(painter, sprites, iconX, iconY, 4, spriteIndex, (short[])null);
            this.drawTierStars(painter, this.rolledTier, textEnd[0] - 80, (textEnd[1] + textTop) / 2);
         }

         // Buttons appear only for unlocked slots, matching the unlock test that guards cases 55
         // and 57 in handleInput.
         if (game.hero.stats[25] >= game.lookupValue(this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 : this.cursorPos + 12)) {
            short[] goldButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 18);
            this.view.drawSpriteAt(painter, this.view.panelSprites, goldButton[0], goldButton[1], 20, 0, (short[])null);
            // While browsing, prices are shown. In the result state gold switches to frame 8, and
            // diamond switches to frame 9 only when the drop is allowed, mirroring the check in
            // case 57.
            if (this.pageFlag == 0) {
               this.view.drawSpriteAt(painter, this.view.panelSprites, goldButton[0], goldButton[1], 20, 2, (short[])null);
               this.view.drawSpriteAt(painter, GameView.glyphSprites, goldButton[0] - 60, goldButton[1] - 5, 9, 64, (short[])null);
               // The gold price shown is stats[25] * 100.
               game.host.drawGlyphs(painter, goldButton[0] - 60 + 25, goldButton[1] - 5 + 2, game.hero.stats[25] * 100 + "", false, (short[])null, 21, 8);
            } else if (this.pageFlag == 1) {
               this.view.drawSpriteAt(painter, this.view.panelSprites, goldButton[0], goldButton[1], 20, 8, (short[])null);
            }

            short[] diamondButton = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 19);
            this.view.drawSpriteAt(painter, this.view.panelSprites, diamondButton[0], diamondButton[1], 20, 1, (short[])null);
            if (this.pageFlag == 0) {
               this.view.drawSpriteAt(painter, this.view.panelSprites, diamondButton[0], diamondButton[1], 20, 3, (short[])null);
               this.view.drawSpriteAt(painter, GameView.glyphSprites, diamondButton[0] - 60, diamondButton[1] - 5, 9, 66, (short[])null);
               game.host.drawGlyphs(painter, diamondButton[0] - 60 + 25, diamondButton[1] - 5 + 2, "5", false, (short[])null, 21, 8);
            } else if (this.pageFlag == 1 && game.hero.skillLevels[this.cursorPos < 6 ? this.cursorPos + game.difficulty * 6 + 21 : this.cursorPos + 12 + 21][1] >= this.rolledTier) {
               this.view.drawSpriteAt(painter, this.view.panelSprites, diamondButton[0], diamondButton[1], 20, 9, (short[])null);
            }
         }

         // Tiles 43 and 44 hold the counters: hero.gold beside glyph 64, the icon on the gold
         // price, and view.dialogHeight beside glyph 66, the icon on the diamond price.
         coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 43);
         this.view.drawSpriteAt(painter, GameView.glyphSprites, coords[0], coords[1], 9, 64, (short[])null);
         game.host.drawGlyphs(painter, coords[0] + 25, coords[1] + 2, game.hero.gold + "", false, (short[])null, 14, 14);
         coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 44);
         this.view.drawSpriteAt(painter, GameView.glyphSprites, coords[0], coords[1], 9, 66, (short[])null);
         game.host.drawGlyphs(painter, coords[0] + 25, coords[1] + 2, this.view.dialogHeight + "", false, (short[])null, 14, 14);
      }

      // The cursor is drawn only when the selected slot's tile has real coordinates (neither is
      // -1) and the detail view is open. While browsing it is offset by 1 to 3 pixels from
      // statSlots[0]: 7 gives 7/2=3, 3%3=0, offset 1, and 8 gives 4%3=1, offset 2.
      if (cursorX != -1 && cursorY != -1 && this.scrollOffset == 1) {
         int bounce = 1;
         if (this.pageFlag == 0) {
            bounce = game.statSlots[0] / 2 % 3 + 1;
         }

         this.view.drawSpriteAt(painter, GameView.glyphSprites, cursorX + bounce, cursorY + bounce, 5, 2, (short[])null);
      }

      painter.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
      coords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
      // Status icons mirror tile 1's x across the view width. They are drawn after the clip reset,
      // so the text box clip does not cut them.
      this.paintStatusIcons(painter, GameView.viewWidth - coords[0], coords[1], 4);
      game.redrawFlags = 0;
   }

   /**
    * Tier 0 or below draws nothing. Otherwise it draws four empty star frames (24-27), then one
    * filled frame per tier starting at 28, so tier 2 adds 28 and 29. Tier 4 first draws frame 32,
    * beneath the stars.
    */
   void drawTierStars(CanvasPainter painter, int tier, int x, int y) {
      if (tier > 0) {
         int star;
         if (tier == 4) {
            this.view.drawSpriteAt(painter, GameView.glyphSprites, x, y, 4, 32, (short[])null);
         }

         for(star = 0; star < 4; ++star) {
            this.view.drawSpriteAt(painter, GameView.glyphSprites, x, y, 4, star + 24, (short[])null);
         }

         for(star = 0; star < tier; ++star) {
            this.view.drawSpriteAt(painter, GameView.glyphSprites, x, y, 4, star + 4 + 24, (short[])null);
         }

      }
   }

   /**
    * Reads column 0 of the slot's level-data entry through a one-element array that accessSlot
    * fills. It uses the same slot mapping as the other lookups, so slot 7 reads entry 19.
    */
   String getLabel(int slot) {
      String[] label = new String[]{""};
      game.host.accessSlot(this.view.levelData, slot < 6 ? game.difficulty * 6 + slot : slot + 12, 0, 0, label, false);
      return label[0];
   }
}
