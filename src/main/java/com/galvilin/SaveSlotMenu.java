/*
 * Shows three save slots, draws each with a summary, and turns key presses and touches into
 * saving, loading or leaving. Game state is written with DataOutputStream as one record per slot
 * store, named recordPrefix plus the slot number 1..3. A separate store named by recordPrefix
 * alone holds the settings, the slot labels and the slotA/slotB/slotC summaries that paintSlots
 * shows. Two more stores hold the hero's equipList and PvpController.nickName. Records carry no
 * field tags, so each loader must read fields in exactly the order and widths its saver writes
 * them. handleKey runs the flow (saveSlot then saveSettings, or loadSlot then loadWarehouse and
 * loadSettings), and getNextState reports the outcome to the caller.
 */
package com.galvilin;

import android.util.Log;

import com.obvator.sanguo.GameActivity;

import game.ui.graphics.CanvasPainter;
import game.ui.storage.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * On screen a slot is an index 0..2, but store names and saveSlot/loadSlot use 1..3, so every call
 * from handleKey adds one and both methods subtract one to index slotA/slotB/slotC.
 */
public class SaveSlotMenu {
   protected GameState game;
   protected GameView screen;
   /**
    * Kept in 0..2: moveCursor wraps over 3 entries and findHitCell searches 3 rows. It is reset to
    * 0 after every back, save or load that completes.
    */
   protected int selectedSlot;
   /**
    * Only the value 0 is tested, in paintSlots, where it allows the bottom hint line. The
    * constructor sets it to 0.
    */
   protected byte mode;
   /**
    * Static, so every instance shares the same three labels. A label equal to localStrings[81]
    * marks a slot with no save. saveSettings persists the labels and loadSettings restores them.
    */
   protected static String[] slotNames = new String[3];
   /**
    * The bare prefix names the settings store, and the prefix followed by 1, 2 or 3 names each
    * slot store.
    */
   protected String recordPrefix = "game";
   protected String warehouseStoreName = "Warehouse";
   protected String openIdStoreName = "openID";
   protected int currentIndex = 0;
   /**
    * Chooses what the bottom hint line shows. It is set before the overwrite prompt and cleared on
    * cancel or once saveSlot returns.
    */
   protected boolean saving = false;
   /**
    * Outcome polled through getNextState: 0 after back, 1 or 2 after a load attempt, 2 after a
    * save.
    */
   protected byte nextState = 0;
   public static byte[][] slotData = new byte[11][];
   /**
    * Three panels of this size are stacked with no gap and centred on the view. findHitCell in
    * handleKey uses the same size, so drawing and touch areas line up.
    */
   short panelWidth = 200;
   short panelHeight = 50;

   public SaveSlotMenu(GameState state) {
      this.game = state;
      // screen is the same object as game.host, so calls on either reach the same view.
      this.screen = this.game.host;
      this.mode = 0;
      this.selectedSlot = 0;
   }

   /**
    * Marks all three slots as holding no save. Later loadSettings overwrites them with the labels
    * it finds stored.
    */
   protected void resetSlotNames() {
      slotNames[0] = this.game.localStrings[81];
      slotNames[1] = this.game.localStrings[81];
      slotNames[2] = this.game.localStrings[81];
   }

   /**
    * Draw order matters: the full-view fill clears the last frame, then the panels and the title
    * bar are painted over it.
    */
   protected void paintMenu(CanvasPainter painter) {
      short viewWidth = GameView.viewWidth;
      short viewHeight = GameView.viewHeight;
      painter.setColor(2296324);
      painter.fillRect(0, 0, viewWidth, viewHeight);
      this.paintSlots(painter, this.selectedSlot);
      BattleMenu.drawTitleBar(painter, "\u786e\u5b9a", "\u8fd4\u56de", 5, GameView.viewHeight, 16777215);
   }

   protected void paintSlots(CanvasPainter painter, int selected) {
      short viewWidth = GameView.viewWidth;
      short viewHeight = GameView.viewHeight;
      // Panels start 75 pixels (panelHeight*3/2) above the vertical centre. For a 240x320 view, x
      // is 20 and the tops are 85, 135 and 185, each 50 apart.
      short panelX = (short)((GameView.viewWidth - this.panelWidth) / 2);
      short panelY1 = (short)((GameView.viewHeight / 2) - ((this.panelHeight * 3) / 2));
      // panelY2 and panelY3 hold the same horizontal offset as panelX and are passed as x
      // coordinates. panelY2b and panelY3b are the vertical tops of the second and third panels.
      short panelY2 = (short)((GameView.viewWidth - this.panelWidth) / 2);
      short panelY2b = (short)(GameView.viewHeight / 2 - this.panelHeight / 2);
      short panelY3 = (short)((GameView.viewWidth - this.panelWidth) / 2);
      short panelY3b = (short)(GameView.viewHeight / 2 + this.panelHeight / 2);
      // Each branch draws all three frames, then an inset inner frame only on the selected panel,
      // then a yellow (0xFFFF00) outline around it.
      if (selected == 0) {
         this.screen.drawSprite(painter, panelX, panelY1, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY2, panelY2b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY3, panelY3b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelX + 3, panelY1 + 3, this.panelWidth - 6, this.panelHeight - 6, 1248525, 16, 16, 1, 8, -1);
         painter.setColor(16776960);
         // Advances every 4 ticks through 0, 1, 2. At introTicks 9 the pulse is 9/4 = 2, 2 % 3 =
         // 2, so the outline grows 2 pixels on every side.
         int pulse = this.screen.introTicks / 4 % 3;
         painter.drawRect(panelX - pulse, panelY1 - pulse, this.panelWidth - 1 + pulse * 2, this.panelHeight - 1 + pulse * 2);
      } else if (selected == 1) {
         this.screen.drawSprite(painter, panelX, panelY1, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY2, panelY2b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY3, panelY3b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY2 + 3, panelY2b + 3, this.panelWidth - 6, this.panelHeight - 6, 1248525, 16, 16, 1, 8, -1);
         painter.setColor(16776960);
         int pulse = this.screen.introTicks / 4 % 3;
         painter.drawRect(panelY2 - pulse, panelY2b - pulse, this.panelWidth - 1 + pulse * 2, this.panelHeight - 1 + pulse * 2);
      } else if (selected == 2) {
         this.screen.drawSprite(painter, panelX, panelY1, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY2, panelY2b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY3, panelY3b, this.panelWidth, this.panelHeight, 1248525, 16, 16, 1, 5, 0);
         this.screen.drawSprite(painter, panelY3 + 3, panelY3b + 3, this.panelWidth - 6, this.panelHeight - 6, 1248525, 16, 16, 1, 8, -1);
         painter.setColor(16776960);
         int pulse = this.screen.introTicks / 4 % 3;
         painter.drawRect(panelY3 - pulse, panelY3b - pulse, this.panelWidth - 1 + pulse * 2, this.panelHeight - 1 + pulse * 2);
      }

      int level;
      String siteName;
      byte siteIcon;
      int padding;
      // A slot that has a save shows three things: the level number from slotA, the line of
      // stringTable[7] indexed by slotB, and a uiSprites frame chosen by slotC. Text is yellow
      // when this panel is selected and white (0xFFFFFF) otherwise.
      if (!slotNames[0].equals(this.game.localStrings[81])) {
         level = (int)this.game.slotA[0];
         siteName = this.screen.getLine(this.screen.stringTable[7], this.game.slotB[0]);
         siteIcon = this.game.slotC[0];
         // Splits the space left by two text lines into three equal gaps. With a 14-pixel font,
         // (50 - 28) / 3 = 7, so the first line sits at +7 and the second at +7*2+14 = +28.
         padding = (this.panelHeight - GameView.font.getHeight() * 2) / 3;
         if (selected == 0) {
            // The icon sits 20 pixels left of the panel centre. The level text is centred 20
            // pixels right of it.
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY1 + padding, 18, siteIcon, null);
            painter.setColor(16776960);
            painter.drawString("\u7b49\u7ea7" + level, panelX + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY1 + padding, 0);
            painter.drawString(siteName, panelX + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY1 + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 1) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY1 + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelX + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY1 + padding, 0);
            painter.drawString(siteName, panelX + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY1 + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 2) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY1 + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelX + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY1 + padding, 0);
            painter.drawString(siteName, panelX + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY1 + padding * 2 + GameView.font.getHeight(), 0);
         }
      } else if (selected == 0) {
         painter.setColor(16776960);
         painter.drawString(this.game.localStrings[81], panelX + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY1 + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 1) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelX + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY1 + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 2) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelX + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY1 + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      }

      // Second panel, using the same layout at vertical top panelY2b. It is yellow only when
      // selected is 1.
      if (!slotNames[1].equals(this.game.localStrings[81])) {
         level = (int)this.game.slotA[1];
         siteName = this.screen.getLine(this.screen.stringTable[7], this.game.slotB[1]);
         siteIcon = this.game.slotC[1];
         padding = (this.panelHeight - GameView.font.getHeight() * 2) / 3;
         if (selected == 0) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY2b + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY2b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY2b + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 1) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY2b + padding, 18, siteIcon, null);
            painter.setColor(16776960);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY2b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY2b + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 2) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY2b + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY2b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY2b + padding * 2 + GameView.font.getHeight(), 0);
         }
      } else if (selected == 0) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY2b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 1) {
         painter.setColor(16776960);
         painter.drawString(this.game.localStrings[81], panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY2b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 2) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY2b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      }

      // Third panel, at vertical top panelY3b. It is yellow only when selected is 2.
      if (!slotNames[2].equals(this.game.localStrings[81])) {
         level = (int)this.game.slotA[2];
         siteName = this.screen.getLine(this.screen.stringTable[7], this.game.slotB[2]);
         siteIcon = this.game.slotC[2];
         padding = (this.panelHeight - GameView.font.getHeight() * 2) / 3;
         if (selected == 0) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY3b + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY3b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY3b + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 1) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY3b + padding, 18, siteIcon, null);
            painter.setColor(16777215);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY3b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY3b + padding * 2 + GameView.font.getHeight(), 0);
         } else if (selected == 2) {
            this.screen.drawSpriteAt(painter, this.screen.uiSprites, panelX + this.panelWidth / 2 - 20, panelY3b + padding, 18, siteIcon, null);
            painter.setColor(16776960);
            painter.drawString("\u7b49\u7ea7" + level, panelY2 + this.panelWidth / 2 + 20 - GameView.font.stringWidth("\u7b49\u7ea7" + level) / 2, panelY3b + padding, 0);
            painter.drawString(siteName, panelY2 + this.panelWidth / 2 - GameView.font.stringWidth(siteName) / 2, panelY3b + padding * 2 + GameView.font.getHeight(), 0);
         }
      } else if (selected == 0) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelY3 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY3b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 1) {
         painter.setColor(16777215);
         painter.drawString(this.game.localStrings[81], panelY3 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY3b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      } else if (selected == 2) {
         painter.setColor(16776960);
         painter.drawString(this.game.localStrings[81], panelY3 + this.panelWidth / 2 - GameView.font.stringWidth(this.game.localStrings[81]) / 2, panelY3b + this.panelHeight / 2 - GameView.font.getHeight() / 2, 0);
      }

      // The hint line is drawn only while no MessageDialog has lines and mode is 0, so an open
      // dialog hides it.
      if (MessageDialog.lines == null && this.mode == 0) {
         painter.setColor(16777215);
         if (!this.saving) {
            // Per-slot hint strings are localStrings 82, 83 and 84. With a 320-pixel view they are
            // drawn at y = 320 - 80 = 240.
            painter.drawString(this.game.localStrings[selected + 82], viewWidth / 2 - GameView.font.stringWidth(this.game.localStrings[selected + 82]) / 2, GameView.viewHeight - GameView.viewHeight / 4, 0);
         } else {
            painter.drawString("保存中...", viewWidth / 2 - GameView.font.stringWidth("保存中...") / 2, GameView.viewHeight - GameView.viewHeight / 4, 0);
         }
      }

   }

   void paintHook(CanvasPainter painter, int x, int y, int word) {
   }

   /**
    * When keyDown is true, the confirm key saves into the selected slot; otherwise it loads from
    * it. A non-zero x is a packed touch position, and 0 means a plain key with no touch.
    */
   void handleKey(boolean keyDown, int keyCode, int x) {
      if (x != 0) {
         // touch position packed as (high 16 bits, low 16 bits)
         int y = x >> 16;
         // The low 16 bits are taken unsigned, while the shift keeps the sign of the high half.
         int low = x & '\uffff';
         // Touching a registered button turns into that button's key code, so touch and keys share
         // the switch below.
         keyCode = this.screen.hitTest(y, low);
         // Tests the touch against a 3-row, 1-column grid laid over the panels, starting at the
         // top panel's corner. A hit inside the second panel returns 1 and selects it; a miss (-1)
         // keeps the current slot.
         int result = this.screen.findHitCell(y, low, 3, 1, GameView.viewWidth / 2 - this.panelWidth / 2, GameView.viewHeight / 2 - this.panelHeight * 3 / 2, this.panelWidth, this.panelHeight, 0, 0);
         if (result != -1) {
            this.selectedSlot = (short)result;
         }

         // Registers two 30x22 areas near the bottom corners, paired with -6 (confirm) on the left
         // and -7 (back) on the right. The next touch can then map onto them.
         this.screen.setButton(0, 0, GameView.viewHeight - 34, 30, 22, -6);
         this.screen.setButton(1, GameView.viewWidth - 34, GameView.viewHeight - 34, 30, 22, -7);
      }

      // Hit boxes and touch state are cleared on every call, so a touch is handled only once.
      this.screen.clearHitBoxes();
      this.screen.clearTouch();
      switch(keyCode) {
      // Back leaves the menu: input is reset, a full redraw is requested with all seven low
      // redrawFlags bits (127), and nextState becomes 0.
      case -7:
         this.selectedSlot = 0;
         this.screen.resetInput();
         this.screen.clearTouch();
         this.screen.screenChanged = true;
         this.game.redrawFlags = 127;
         this.nextState = 0;
         break;
      // Confirm covers two soft keys and character code 53, the digit '5'.
      case -6:
      case -5:
      case 53:
         boolean confirmed = false;
         if (keyDown) {
            // Overwriting an existing save needs the dialog to return true. If it returns false,
            // saving is cleared and nothing is written.
            if (!slotNames[this.selectedSlot].equals(this.game.localStrings[81])) {
               this.saving = true;
               if (MessageDialog.getInstance(this.game).show(this.screen.calcPageOffset(4, 6), 3)) {
                  confirmed = true;
               } else {
                  this.saving = false;
               }
            } else {
               // A slot with no save is written at once, without a prompt.
               this.saving = true;
               confirmed = true;
            }

            if (confirmed) {
               // On success, stateCode records the slot index and the label switches to that
               // slot's localStrings 82..84 text. Either way a result message is shown.
               if (this.saveSlot(this.selectedSlot + 1)) {
                  this.game.stateCode = this.selectedSlot;
                  this.saving = false;
                  slotNames[this.selectedSlot] = this.game.localStrings[this.selectedSlot + 82];
                  // saveSlot only updates slotA/slotB/slotC in memory. This call persists them
                  // with the new label, and also rewrites the warehouse store.
                  this.saveSettings();
                  MessageDialog.getInstance(this.game).show(this.screen.getLine(this.screen.stringTable[4], 4), null, 3);
               } else {
                  this.saving = false;
                  MessageDialog.getInstance(this.game).show(this.screen.calcPageOffset(4, 5), null, 3);
               }

               this.screen.resetInput();
               this.screen.clearTouch();
               this.screen.screenChanged = true;
               this.game.redrawFlags = 127;
               this.selectedSlot = 0;
               // Both a successful and a failed save end here with nextState 2 and the cursor back
               // on the first slot.
               this.nextState = 2;
            }
         } else if (slotNames[this.selectedSlot].equals(this.game.localStrings[81])) {
            MessageDialog.getInstance(this.game).show(this.screen.getLine(this.screen.stringTable[4], 10), null, 3);
         } else {
            if (MessageDialog.getInstance(this.game).show(this.screen.calcPageOffset(4, 8), 3)) {
               // loadingData stays true for the whole load, including the warehouse and settings
               // reads that follow a success.
               this.screen.loadingData = true;
               // The slot is read first, then the warehouse and the settings. loadSettings
               // therefore replaces slotNames and the slot summaries with the stored copies after
               // the game state is in place.
               if (this.loadSlot(this.selectedSlot + 1)) {
                  this.nextState = 1;
                  this.loadWarehouse();
                  this.loadSettings();
               } else {
                  // When returnState is 100, a failed load shows a message. Otherwise the game is
                  // set running again.
                  if (this.screen.returnState == 100) {
                     MessageDialog.getInstance(this.game).show(this.screen.getLine(this.screen.stringTable[4], 2), null, 3);
                  } else {
                     this.game.running = true;
                     this.nextState = 1;
                  }

                  this.nextState = 2;
               }

               this.screen.loadingData = false;
               this.screen.resetInput();
               this.screen.clearTouch();
               this.screen.screenChanged = true;
               this.game.redrawFlags = 127;
               this.selectedSlot = 0;
            }
         }
         break;
      // Navigation covers two direction key codes plus character codes 50 and 56, the digits '2'
      // and '8'. moveCursor steps among 3 entries.
      case -2:
      case -1:
      case 50:
      case 56:
         this.selectedSlot = GameView.moveCursor(this.selectedSlot, 3, keyCode, 2);
         this.screen.resetInput();
         this.screen.clearTouch();
      }

   }

   /**
    * Returns true only when the record is stored. An exception while writing fields is swallowed
    * and the bytes written so far are still stored.
    */
   boolean saveSlot(int slot) {
      System.gc();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);
      byte[] data = null;

      try {
         // Every field below must appear in the same order and width in loadSlot. Inserting or
         // widening one here without the matching change there misaligns every later field.
         stream.writeInt(this.game.difficulty);
         stream.writeInt(this.game.rngSeed);
         // writeArray and readArray take a type code that matches the array kind in this class: 1
         // with int[], 2 with short[], 3 with byte[].
         this.screen.writeArray(stream, this.game.statSlots, 1);

         int value;
         int i;
         // Each entry gets a length byte, and null is written as 0. On reading, a zero length
         // becomes null, so an empty array comes back as null. The table's own length is not
         // stored, so both sides assume the same waveTable.length.
         for(i = 0; i < this.game.waveTable.length; ++i) {
            if (this.game.waveTable[i] == null) {
               stream.writeByte(0);
            } else {
               stream.writeByte(this.game.waveTable[i].length);
               stream.write(this.game.waveTable[i]);
            }
         }

         // Rows are written with no per-row length. loadSlot reads 5 bytes into each row, so every
         // row must be 5 bytes long for later fields to stay aligned.
         stream.writeByte(this.game.heroCounters.length);

         for(i = 0; i < this.game.heroCounters.length; ++i) {
            stream.write(this.game.heroCounters[i]);
         }

         // The hero goes first, then a count and each unit's own writeState. loadSlot rebuilds
         // both lists in the same order.
         this.game.hero.writeState(stream);
         stream.writeShort(this.game.unitList.size());

         for(i = 0; i < this.game.unitList.size(); ++i) {
            ((Unit)this.game.unitList.elementAt(i)).writeState(stream);
         }

         stream.writeShort(this.game.bgStack.size());

         for(i = 0; i < this.game.bgStack.size(); ++i) {
            ((Unit)this.game.bgStack.elementAt(i)).writeState(stream);
         }

         // Written raw; loadSlot reads exactly 6 bytes back.
         stream.write(this.game.hero.skillSlots);
         stream.writeByte(this.game.hero.equippedItems.length);

         for(i = 0; i < this.game.hero.equippedItems.length; ++i) {
            this.game.host.writeArray(stream, this.game.hero.equippedItems[i], 2);
         }

         stream.writeShort(this.game.hero.itemList.size());

         for(i = 0; i < this.game.hero.itemList.size(); ++i) {
            this.game.host.writeArray(stream, this.game.hero.itemList.elementAt(i), 2);
         }

         stream.writeShort(this.game.hero.itemCounts.length);

         for(i = 0; i < this.game.hero.itemCounts.length; ++i) {
            this.game.host.writeArray(stream, this.game.hero.itemCounts[i], 2);
         }

         stream.writeShort(this.game.hero.equipCounts.length);

         for(i = 0; i < this.game.hero.equipCounts.length; ++i) {
            this.game.host.writeArray(stream, this.game.hero.equipCounts[i], 2);
         }

         stream.writeShort(this.game.hero.recipeTable.length);

         for(i = 0; i < this.game.hero.recipeTable.length; ++i) {
            this.game.host.writeArray(stream, this.game.hero.recipeTable[i], 2);
         }

         stream.writeShort(this.game.hero.firstItemIndex);
         stream.writeShort(this.game.hero.skillCursor);
         this.game.host.writeArray(stream, this.game.hero.expCurrent, 1);
         this.game.host.writeArray(stream, this.game.hero.goldCurrent, 1);
         stream.writeShort(this.game.hero.stepCount);
         stream.writeShort(this.game.hero.waveIndex);
         this.game.host.writeArray(stream, this.game.hero.buttonXs, 2);
         this.game.host.writeArray(stream, this.game.hero.buttonYs, 2);
         stream.writeShort(this.game.hero.buttonCount);
         this.game.host.writeArray(stream, this.game.hero.buttonStates, 2);
         stream.writeByte(this.game.itemCounts.length);
         stream.write(this.game.itemCounts);
         stream.writeByte(this.game.achieveFlags.length);
         stream.write(this.game.achieveFlags);
         stream.writeByte(this.game.mapFlags.length);
         stream.write(this.game.mapFlags);
         stream.writeShort(this.game.rewardPoints);
         stream.writeShort(this.game.hitCount);
         stream.writeShort(this.game.killCount);
         stream.writeShort(this.game.missCount);
         stream.writeShort(this.game.hero.pageCapacity);
         stream.writeByte(this.game.hero.baseLuck);
         stream.writeInt(this.game.hero.gold);
         stream.writeInt(this.game.hero.soulPoints);
         stream.writeByte(this.game.hero.gatePage);
         stream.writeShort(this.game.levelId);
         stream.writeByte(this.game.hero.exitPoints.length);

         for(i = 0; i < this.game.hero.exitPoints.length; ++i) {
            this.game.host.writeArray(stream, this.game.hero.exitPoints[i], 2);
         }

         stream.writeByte(this.game.hero.activeGate);
         // Stored one higher than effectId, so -1 is written as 0 and fits a byte. loadSlot
         // subtracts the one again before playing.
         stream.writeByte(this.screen.effectId + 1);
         stream.writeByte(this.screen.effectParam);
         stream.writeBoolean(this.screen.vibrateOn);
         stream.writeBoolean(this.screen.tipsOn);
         stream.writeByte(this.screen.unlockedFlags.length);
         stream.write(this.screen.unlockedFlags);
         // Packs the value kept under bitField index 0 into the stream. loadSlot hands it back
         // through bitField(0, coords, true).
         value = this.game.bitField(0, 0, false);
         stream.writeInt(value);
         stream.writeByte(this.screen.exitTarget);
         stream.writeBoolean(BattleController.toggle);
         stream.writeShort(this.game.hero.flightStage);
         stream.writeShort(this.game.hero.flightLevel);
         stream.writeByte(this.game.achieveDone.length);
         stream.write(this.game.achieveDone);
         stream.writeInt(this.game.questStep);
         stream.writeBoolean(this.game.questDone);
         stream.writeInt(this.game.dailyCount);
         stream.writeInt(this.game.dailyReward);
         stream.writeInt(this.game.dailyStamp);
         stream.writeByte(this.game.eventState);
         // Fills the menu summary: the level shown comes from hero.stats[25], the site line from
         // levelId and the icon from difficulty.
         this.game.slotA[slot - 1] = this.game.hero.stats[25];
         this.game.slotB[slot - 1] = this.game.levelId;
         this.game.slotC[slot - 1] = (byte)this.game.difficulty;
         // The old slot record is deleted only after every field was written. If a write throws,
         // the delete is skipped and the store below is opened with its earlier records still in
         // it.
         SaveStore.delete(this.recordPrefix + slot);
      } catch (Exception e) {
      }

      boolean success = false;

      try {
         stream.close();
         data = output.toByteArray();
         // Opens with creation allowed and adds the whole buffer as one record.
         SaveStore storage = SaveStore.open(this.recordPrefix + slot, true);
         storage.addRecord(data, 0, data.length);
         storage.close();
         success = true;
      } catch (Exception e) {
      }

      return success;
   }

   /**
    * Holds the hero's equipList in its own store, written as a short count followed by one short
    * array per entry.
    */
   boolean saveWarehouse() {
      boolean success = true;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);
      byte[] data = null;

      try {
         stream.writeShort(this.game.hero.equipList.size());

         for(int i = 0; i < this.game.hero.equipList.size(); ++i) {
            this.game.host.writeArray(stream, this.game.hero.equipList.elementAt(i), 2);
         }

         // The delete is reached only if every entry was written. The record is then added to a
         // fresh store.
         SaveStore.delete(this.warehouseStoreName);
      } catch (Exception e) {
      }

      try {
         stream.close();
         data = output.toByteArray();
         SaveStore storage = SaveStore.open(this.warehouseStoreName, true);
         storage.addRecord(data, 0, data.length);
         storage.close();
      } catch (Exception e) {
         // false only when closing, opening or adding to the store throws. Errors while building
         // the buffer leave success true.
         success = false;
      }

      return success;
   }

   /**
    * Returns true only if a record was parsed to the end and enterLevel succeeded. A missing store
    * or unreadable record returns false, leaving partly loaded state.
    */
   boolean loadSlot(int slot) {
      System.gc();
      // Battle state is reset before reading, because the unit lists below are filled by
      // appending.
      this.game.resetBattle();
      SaveStore storage = null;
      boolean success = false;

      try {
         this.game.loadFlag = true;
         storage = SaveStore.open(this.recordPrefix + slot, true);

         // only the first non-empty record is read
         for(int i = 1; i < storage.getNextRecordId(); ++i) {
            byte[] data = storage.getRecord(i);
            if (data != null) {
               ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
               DataInputStream stream = new DataInputStream(input);

               try {
                  this.game.difficulty = stream.readInt();
                  this.game.rngSeed = stream.readInt();
                  // Type codes mirror those used in saveSlot: 1 for int[], 2 for short[], 3 for
                  // byte[].
                  this.game.statSlots = (int[])this.screen.readArray(stream, 0, 1);

                  byte b;
                  for(int n = 0; n < this.game.waveTable.length; ++n) {
                     b = stream.readByte();
                     if (b == 0) {
                        this.game.waveTable[n] = null;
                     } else {
                        // A length byte of 0 restores null. Otherwise that many bytes fill a new
                        // array.
                        this.game.waveTable[n] = new byte[b];
                        stream.read(this.game.waveTable[n]);
                     }
                  }

                  // Every row is 5 bytes, which matches what saveSlot must have written per row.
                  this.game.heroCounters = new byte[stream.readByte()][5];

                  for(byte row = 0; row < this.game.heroCounters.length; ++row) {
                     stream.read(this.game.heroCounters[row]);
                  }

                  // A new BattleScene replaces the hero before readState, so no field of the
                  // previous hero carries over.
                  this.game.running = false;
                  this.game.hero = new BattleScene(this.game);
                  this.game.hero.readState(stream);
                  // Enters the level whose id sits under bitField index 2. If this returns false,
                  // the rest of the record is not read and the load fails.
                  if (this.game.enterLevel(this.game.bitField(2, 0, false), -1, -1, 0, true)) {
                     short unitCount = stream.readShort();

                     for(int j = 0; j < unitCount; ++j) {
                        // Each unit is appended and then read in place. Only targetIndex is
                        // stored, so frames is set from tileGroups when targetIndex is 0 or more;
                        // a negative one leaves frames as readState set it.
                        this.game.unitList.addElement(new Unit(this.game));
                        ((Unit)this.game.unitList.elementAt(j)).readState(stream);
                        if (((Unit)this.game.unitList.elementAt(j)).targetIndex >= 0) {
                           ((Unit)this.game.unitList.elementAt(j)).frames = this.screen.tileGroups[((Unit)this.game.unitList.elementAt(j)).targetIndex];
                        }
                     }

                     unitCount = stream.readShort();

                     for(int k = 0; k < unitCount; ++k) {
                        this.game.bgStack.addElement(new Unit(this.game));
                        ((Unit)this.game.bgStack.elementAt(k)).readState(stream);
                        if (((Unit)this.game.bgStack.elementAt(k)).targetIndex >= 0) {
                           ((Unit)this.game.bgStack.elementAt(k)).frames = this.screen.tileGroups[((Unit)this.game.bgStack.elementAt(k)).targetIndex];
                        }
                     }

                     // Fixed at 6 bytes, matching the raw skillSlots write in saveSlot.
                     this.game.hero.skillSlots = new byte[6];
                     stream.read(this.game.hero.skillSlots);
                     byte pathCount = stream.readByte();
                     // Logs the count read under the tag "m" before the array is built.
                     GameView.logValue("m", pathCount, false);
                     // The inner size only shapes the initial array. Each row is then replaced by
                     // whatever readArray returns.
                     this.game.hero.equippedItems = new short[pathCount][13];

                     for(b = 0; b < this.game.hero.equippedItems.length; ++b) {
                        this.game.hero.equippedItems[b] = (short[])this.game.host.readArray(stream, 0, 2);
                     }

                     short count = stream.readShort();
                     // The count is used as the Vector's initial capacity, and then exactly that
                     // many short arrays are appended.
                     this.game.hero.itemList = new Vector(count);

                     for(int j = 0; j < count; ++j) {
                        short[] entry = (short[])this.game.host.readArray(stream, 0, 2);
                        this.game.hero.itemList.addElement(entry);
                     }

                     this.game.hero.itemCounts = new short[stream.readShort()][5];

                     for(int j = 0; j < this.game.hero.itemCounts.length; ++j) {
                        this.game.hero.itemCounts[j] = (short[])this.game.host.readArray(stream, 0, 2);
                     }

                     this.game.hero.equipCounts = new short[stream.readShort()][5];

                     for(int j = 0; j < this.game.hero.equipCounts.length; ++j) {
                        this.game.hero.equipCounts[j] = (short[])this.game.host.readArray(stream, 0, 2);
                     }

                     this.game.hero.recipeTable = new short[stream.readShort()][7];

                     for(int j = 0; j < this.game.hero.recipeTable.length; ++j) {
                        this.game.hero.recipeTable[j] = (short[])this.game.host.readArray(stream, 0, 2);
                     }

                     this.game.hero.firstItemIndex = stream.readShort();
                     this.game.hero.skillCursor = stream.readShort();
                     this.game.hero.expCurrent = (int[])this.game.host.readArray(stream, 0, 1);
                     this.game.hero.goldCurrent = (int[])this.game.host.readArray(stream, 0, 1);
                     this.game.hero.stepCount = stream.readShort();
                     this.game.hero.waveIndex = stream.readShort();
                     this.game.hero.buttonXs = (short[])this.game.host.readArray(stream, 0, 2);
                     this.game.hero.buttonYs = (short[])this.game.host.readArray(stream, 0, 2);
                     this.game.hero.buttonCount = stream.readShort();
                     this.game.hero.buttonStates = (short[])this.game.host.readArray(stream, 0, 2);
                     byte len = stream.readByte();
                     this.game.itemCounts = new byte[len];
                     stream.read(this.game.itemCounts);
                     len = stream.readByte();
                     this.game.achieveFlags = new byte[len];
                     stream.read(this.game.achieveFlags);
                     len = stream.readByte();
                     this.game.mapFlags = new byte[len];
                     stream.read(this.game.mapFlags);
                     this.game.rewardPoints = stream.readShort();
                     this.game.hitCount = stream.readShort();
                     this.game.killCount = stream.readShort();
                     this.game.missCount = stream.readShort();
                     this.game.hero.pageCapacity = stream.readShort();
                     this.game.hero.baseLuck = stream.readByte();
                     this.game.hero.gold = stream.readInt();
                     this.game.hero.soulPoints = stream.readInt();
                     this.game.hero.gatePage = stream.readByte();
                     this.game.levelId = stream.readShort();
                     // Inner rows of 4 are replaced by the arrays readArray returns, as with the
                     // other tables.
                     this.game.hero.exitPoints = new short[stream.readByte()][4];

                     for(int j = 0; j < this.game.hero.exitPoints.length; ++j) {
                        this.game.hero.exitPoints[j] = (short[])this.game.host.readArray(stream, 0, 2);
                     }

                     this.game.hero.activeGate = stream.readByte();
                     this.screen.effectId = stream.readByte();
                     this.screen.effectParam = stream.readByte();

                     // Loads effects 21 through 78 (58 of them) before playing one. playEffect can
                     // then rely on them being present.
                     for(int j = 0; j < 58; ++j) {
                        this.screen.loadEffect(j + 21);
                     }

                     // The stored value is one higher than the saved effectId, so a saved 4 is
                     // read as 5 and played as 4.
                     this.screen.playEffect(this.screen.effectId - 1, this.screen.effectParam);
                     this.screen.vibrateOn = stream.readBoolean();
                     this.screen.tipsOn = stream.readBoolean();
                     len = stream.readByte();
                     this.screen.unlockedFlags = new byte[len];
                     stream.read(this.screen.unlockedFlags);
                     // Read here to keep the stream position, but applied only after the camera
                     // and the sorted list are rebuilt.
                     int coords = stream.readInt();
                     short[] pos = new short[2];
                     // Converts the tile in front of the hero, its position plus the offset for
                     // facing state[9], into screen coordinates. For state[0]=10, state[1]=4 and
                     // an offset of {1,0}, the tile (11,4) is converted into selLeft and selTop
                     // for the camera.
                     this.game.toIsoPoint(this.game.hero.state[0] + GameState.dirOffsets[this.game.hero.state[9]][0], this.game.hero.state[1] + GameState.dirOffsets[this.game.hero.state[9]][1], pos);
                     this.game.selLeft = pos[0];
                     this.game.selTop = pos[1];
                     this.game.adjustCamera(this.game.selLeft, this.game.selTop, false, true);
                     // The draw order list is rebuilt from the hero and each unitList entry.
                     // bgStack entries are not added.
                     this.game.sortedUnits.removeAllElements();
                     this.game.insertSorted(this.game.hero);

                     for(int m = 0; m < this.game.unitList.size(); ++m) {
                        this.game.insertSorted((Unit)this.game.unitList.elementAt(m));
                     }

                     this.game.bitField(0, coords, true);
                     this.screen.exitTarget = stream.readByte();
                     BattleController.toggle = stream.readBoolean();
                     this.game.hero.flightStage = stream.readShort();
                     this.game.hero.flightLevel = stream.readShort();
                     b = stream.readByte();
                     this.game.achieveDone = new byte[b];
                     stream.read(this.game.achieveDone);
                     this.game.questStep = stream.readInt();
                     this.game.questDone = stream.readBoolean();
                     this.game.dailyCount = stream.readInt();
                     this.game.dailyReward = stream.readInt();
                     this.game.dailyStamp = stream.readInt();
                     this.game.eventState = stream.readByte();
                     // Mirrors handleKey, which sets stateCode to the 0-based slot after a save.
                     this.game.stateCode = slot - 1;
                     success = true;
                  } else {
                     success = false;
                  }
               } catch (Exception e) {
                  // Any read error fails the load. The stream is still closed, and the loop stops
                  // after this record.
                  e.printStackTrace();
                  success = false;
               }

               stream.close();
               break;
            }
         }

         // Errors from opening or iterating the store fall to the outer catch, and success stays
         // false.
         storage.close();
      } catch (Exception e) {
      }

      return success;
   }

   /**
    * Every non-null record is read and each replaces equipList, so the last readable one wins.
    * Errors in a record leave equipList as far as it was built.
    */
   void loadWarehouse() {
      try {
         SaveStore storage = SaveStore.open(this.warehouseStoreName, true);

         for(int i = 1; i < storage.getNextRecordId(); ++i) {
            byte[] data = storage.getRecord(i);
            if (data != null) {
               ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
               DataInputStream stream = new DataInputStream(input);

               try {
                  short count = stream.readShort();
                  // The count is the initial capacity, and that many short arrays follow, matching
                  // saveWarehouse.
                  this.game.hero.equipList = new Vector(count);

                  for(int j = 0; j < count; ++j) {
                     short[] entry = (short[])this.game.host.readArray(stream, 0, 2);
                     this.game.hero.equipList.addElement(entry);
                  }
               } catch (Exception e) {
               }

               stream.close();
            }
         }

         storage.close();
      } catch (Exception e) {
      }

   }

   /**
    * Stores PvpController.nickName as one UTF record in its own store. Returns false only if the
    * store step throws.
    */
   public boolean saveOpenId() {
      boolean success = true;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);
      byte[] data = null;

      try {
         stream.writeUTF(PvpController.nickName);
         // Logs the saved name at error level under the tag "Wren8".
         Log.e("Wren8", "playerOpenID saved = " + PvpController.nickName);
         // The delete runs only once the name is in the buffer, so a failed write keeps the
         // previous store's records.
         SaveStore.delete(this.openIdStoreName);
      } catch (Exception e) {
      }

      try {
         stream.close();
         data = output.toByteArray();
         SaveStore storage = SaveStore.open(this.openIdStoreName, true);
         storage.addRecord(data, 0, data.length);
         storage.close();
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   /**
    * Reads every non-null record in turn, so the last one read sets PvpController.nickName.
    */
   public void loadOpenId() {
      try {
         SaveStore storage = SaveStore.open(this.openIdStoreName, true);

         for(int i = 1; i < storage.getNextRecordId(); ++i) {
            byte[] data = storage.getRecord(i);
            if (data != null) {
               ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
               DataInputStream stream = new DataInputStream(input);

               try {
                  PvpController.nickName = stream.readUTF();
               } catch (Exception e) {
               }

               stream.close();
            }
         }

         storage.close();
      } catch (Exception e) {
      }

   }

   /**
    * Settings, slot labels and slot summaries live in the bare-prefix store so the menu can show
    * every slot without reading slot records. A failed store write returns false before the
    * warehouse is written.
    */
   public boolean saveSettings() {
      boolean success = true;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);
      byte[] data = null;

      try {
         // These fields lead the record only when hasFeatureC is set. loadSettings must run with
         // the same flag value or every later field shifts.
         if (this.screen.hasFeatureC) {
            this.screen.writeArray(stream, this.game.gaugeBuf, 3);
            stream.writeLong(this.game.lastActionTime);
            stream.writeLong(this.game.lastSaveTime);
            stream.writeInt(this.game.saveSlot);
            stream.writeBoolean(PvpController.bonusPending);
            stream.writeBoolean(PvpController.nickNameChanged);
            stream.writeUTF(PvpController.statusText);
         }

         stream.writeBoolean(this.screen.soundOn);
         stream.writeBoolean(this.screen.musicOn);
         stream.writeByte(this.screen.savedSlot);
         stream.writeByte(this.screen.extraSetting);
         stream.writeByte(this.screen.extraSetting2);
         stream.writeByte(this.screen.volumeLevel);
         // Labels are saved here rather than in slot records. paintSlots compares them with
         // localStrings[81] to decide which slots hold a save.
         stream.writeUTF(slotNames[0]);
         stream.writeUTF(slotNames[1]);
         stream.writeUTF(slotNames[2]);
         stream.writeByte(this.screen.rewardFlags.length);
         stream.write(this.screen.rewardFlags);
         stream.writeByte(this.screen.guideFlags.length);
         stream.write(this.screen.guideFlags);
         stream.writeShort(this.game.settingsVersion);
         // slotA and slotB go through writeArray as short arrays, and slotC as a length byte plus
         // raw bytes. loadSettings reads them back the same way.
         this.game.host.writeArray(stream, this.game.slotA, 2);
         this.game.host.writeArray(stream, this.game.slotB, 2);
         stream.writeByte(this.game.slotC.length);
         stream.write(this.game.slotC);
         stream.writeByte(this.screen.stateBuffer.length);
         stream.write(this.screen.stateBuffer);
         stream.writeBoolean(GameView.shopDone);
         stream.writeByte(this.game.speedLevel);
         stream.writeShort(this.game.moveCount);
         stream.writeByte(this.game.attackCount);
         stream.writeInt(this.screen.dialogHeight);
         stream.writeInt(this.game.paidCurrency);
         stream.writeInt(this.game.freeCurrency);
         stream.writeBoolean(this.game.purchaseUnlocked);
         stream.writeBoolean(this.game.purchaseClaimed);
         // The old settings store is removed only if every field above was written.
         SaveStore.delete(this.recordPrefix);
      } catch (Exception e) {
      }

      try {
         stream.close();
         data = output.toByteArray();
         SaveStore storage = SaveStore.open(this.recordPrefix, true);
         storage.addRecord(data, 0, data.length);
         storage.close();
      } catch (Exception e) {
         return false;
      }

      try {
         // The warehouse is rewritten after every successful settings save. Its result and any
         // exception do not change the value returned.
         this.saveWarehouse();
      } catch (Exception e) {
      }

      return success;
   }

   /**
    * Reads every non-null settings record in turn, so the last readable one sets the fields. An
    * error part way keeps the fields already read.
    */
   void loadSettings() {
      try {
         SaveStore storage = SaveStore.open(this.recordPrefix, true);

         for(int i = 1; i < storage.getNextRecordId(); ++i) {
            byte[] data = storage.getRecord(i);
            if (data != null) {
               ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
               DataInputStream stream = new DataInputStream(input);

               try {
                  // Must follow the same hasFeatureC branch as saveSettings. The stored status
                  // text is also copied into GameActivity's nickName.
                  if (this.screen.hasFeatureC) {
                     this.game.gaugeBuf = (byte[])this.game.host.readArray(stream, 0, 3);
                     this.game.lastActionTime = stream.readLong();
                     this.game.lastSaveTime = stream.readLong();
                     this.game.saveSlot = stream.readInt();
                     PvpController.bonusPending = stream.readBoolean();
                     PvpController.nickNameChanged = stream.readBoolean();
                     // Logs the restored flag at error level under the tag "wren8".
                     Log.e("wren8", "isChangeName = " + PvpController.nickNameChanged);
                     PvpController.statusText = stream.readUTF();
                     GameActivity.getInstance().nickName = PvpController.statusText;
                  }

                  this.screen.soundOn = stream.readBoolean();
                  this.screen.musicOn = stream.readBoolean();
                  this.screen.savedSlot = stream.readByte();
                  this.screen.extraSetting = stream.readByte();
                  this.screen.extraSetting2 = stream.readByte();
                  this.screen.volumeLevel = stream.readByte();
                  // Replaces the labels set by resetSlotNames or by a save in progress, so the
                  // slots shown match what was last persisted.
                  slotNames[0] = stream.readUTF();
                  slotNames[1] = stream.readUTF();
                  slotNames[2] = stream.readUTF();
                  byte len = stream.readByte();
                  this.screen.rewardFlags = new byte[len];
                  stream.read(this.screen.rewardFlags);
                  len = stream.readByte();
                  this.screen.guideFlags = new byte[len];
                  stream.read(this.screen.guideFlags);
                  this.game.settingsVersion = stream.readShort();
                  // Summaries restored here are what paintSlots draws for each slot's level, site
                  // line and icon.
                  this.game.slotA = (short[])this.game.host.readArray(stream, 0, 2);
                  this.game.slotB = (short[])this.game.host.readArray(stream, 0, 2);
                  len = stream.readByte();
                  this.game.slotC = new byte[len];
                  stream.read(this.game.slotC);
                  len = stream.readByte();
                  this.screen.stateBuffer = new byte[len];
                  stream.read(this.screen.stateBuffer);
                  GameView.shopDone = stream.readBoolean();
                  this.game.speedLevel = stream.readByte();
                  // Written as a short but narrowed to a byte on reading, so only values from -128
                  // to 127 come back unchanged.
                  this.game.moveCount = (byte)stream.readShort();
                  this.game.attackCount = stream.readByte();
                  this.screen.dialogHeight = stream.readInt();
                  this.game.paidCurrency = stream.readInt();
                  this.game.freeCurrency = stream.readInt();
                  this.game.purchaseUnlocked = stream.readBoolean();
                  this.game.purchaseClaimed = stream.readBoolean();
               } catch (Exception e) {
               }

               stream.close();
            }
         }

         storage.close();
      } catch (Exception e) {
      }

   }

   /**
    * Callers poll this after handleKey: 0 after back, 1 after a successful load, 2 after a save.
    * The value stays until another action changes it.
    */
   byte getNextState() {
      return this.nextState;
   }
}
