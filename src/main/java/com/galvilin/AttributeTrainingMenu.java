/*
 * A stat screen where the hero pays to roll random changes to four attributes, then keeps or drops
 * them. handleInput turns touches into event codes through hit boxes, and its switch drives two
 * flags. pageFlag is 0 when idle and 1 while a roll is waiting for a decision. scrollOffset is 0
 * in the overview and 1 in tab mode, where pageIndex picks one of four attribute tabs and its help
 * text. Paying calls rollRandomOffsets before pageFlag becomes 1, and accepting adds randOffsets
 * to the hero. paintIdle draws from the same state, scrolls the help text and clears the redraw
 * bit that handleInput sets.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class AttributeTrainingMenu
  extends BattleMenu
{
  /**
   * One help entry per attribute tab, indexed by pageIndex (0..3) when paintIdle wraps and draws
   * the help panel.
   */
  protected String[] helpLines;
  /**
   * Pixel amount subtracted from the help text's y position. It is reset to 0 with scrollTimer
   * whenever the tab or mode changes, so new text starts at the top.
   */
  short scrollOffset5 = 0;
  /**
   * Grows by 3 on each painted frame in tab mode and drives the pause-then-scroll cycle of the
   * help text.
   */
  short scrollTimer = 0;
  
  /**
   * Starts as one empty line so the length checks in paintIdle work before the first wrap.
   */
  String[] wrappedLines = { "" };
  /**
   * Rolled changes of the four attributes (stats 7, 8, 9 and 24), applied on accept.
   */
  int[] randOffsets = new int[4];

  public AttributeTrainingMenu(GameState gameState)
  {
    super(gameState);
    this.view = gameState.host;
    // Splits string table entry 17 at newlines; this array is later indexed by pageIndex, one
    // entry per tab.
    this.helpLines = GameView.splitLines(this.view.stringTable[17], '\n');
  }
  
  
  /**
   * Turns a touch (clickPacked) or a ready-made event code into one action. Touches are first
   * mapped to an event through the hit boxes registered here, then one switch handles both
   * sources. Every path except the menu exit ends by resetting cursorIndex and asking for a
   * redraw.
   */
  void handleInput(int event, int keyMask, int clickPacked)
  {
	  // While the hero's input is locked, touches are ignored, but the passed-in event still
	  // reaches the switch.
	  if (!game.hero.inputLocked) {
      // While a roll is pending, only the accept (49) and discard (51) buttons can be touched.
      if (this.pageFlag == 1)
      {
        this.view.clearHitBoxes();
        if (clickPacked != 0)
        {
          game.host.playEffectSlot(66);
          this.view.clearTouch();
          // Each button is a 156x80 box centred on its layout tile (57 or 58).
          short[] s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 57);
          this.view.setButton(2, s[0] - 78, s[1] - 40, 156, 80, 49);
          s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 58);
          this.view.setButton(3, s[0] - 78, s[1] - 40, 156, 80, 51);
          // The touch position is packed with x in the high 16 bits and y in the low 16, e.g. (300
          // << 16) | 200 gives x = 300, y = 200.
          event = this.view.hitTest(clickPacked >> 16, clickPacked & 0xFFFF);
        }
      }
      else
      {
        this.view.clearHitBoxes();
        if (clickPacked != 0)
        {
          game.host.playEffectSlot(66);
          int clickX = clickPacked >> 16;
          int clickY = clickPacked & 0xFFFF;
          this.view.clearTouch();
          short[] s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 0);
          short bx = s[0]; short by = s[1];
          s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
          // The back button is 140x70 with its bottom-right corner on tile 1, and touching it
          // yields -7.
          this.view.setButton(1, s[0] - 140, s[1] - 70, 140, 70, -7);
          event = this.view.hitTest(clickX, clickY);
          selectAtPoint(clickX, clickY);
          // scrollOffset is used here as the mode: 0 is the overview and 1 is tab mode.
          if (this.scrollOffset != 0)
          {
            // Find which of the four attribute tabs was touched
            int hitIndex = -1;
            for (int tab = 0; tab < 4; tab++)
            {
              s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, tab + 12);
              // Each tab's box reaches 70 px to each side of its tile, 18 px above it and 45 px
              // below. The loop does not stop at a match, so where boxes overlap the higher tab
              // index wins.
              if ((clickX <= s[0] + 70) && (clickX >= s[0] - 70) && (clickY <= s[1] + 45) && (clickY >= s[1] - 18)) {
                hitIndex = tab;
              }
            }
            boolean matched = false; short newPage; 
            if (hitIndex != -1)
            {
              this.scrollOffset5 = 0;
              this.scrollTimer = 0;
              matched = true;
              // Touching the tab that is already selected gives 53, which in tab mode only resets
              // input. Touching another tab switches the page and keeps the first hit-test result.
              event = hitIndex == this.pageIndex ? 53: event;
              newPage = (short)hitIndex;
              this.pageIndex = newPage;
            }
            // When no tab was hit, the accept and discard buttons are added and the hit test is
            // repeated, so a touch on them gives 49 or 51.
            if (!matched)
            {
              s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 57);
              this.view.setButton(2, s[0] - 78, s[1] - 40, 156, 80, 49);
              s = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 58);
              this.view.setButton(3, s[0] - 78, s[1] - 40, 156, 80, 51);
              event = this.view.hitTest(clickX, clickY);
            }
          }
          else
          {
            // In the overview, a large 800x390 area around the centre (reaching 240 px below it)
            // yields -6, which switches to tab mode.
            this.view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 800, 390, -6);
            event = this.view.hitTest(clickX, clickY);
          }
        }
      }
    }
    switch (event)
    {
    // Back: the first press leaves tab mode and returns to tab 0, unless a roll is pending. A
    // press in the overview leaves the menu.
    case -7: 
      if (this.scrollOffset == 1)
      {
        if (this.pageFlag != 1)
        {
          this.scrollOffset5 = 0;this.scrollTimer = 0;
          this.scrollOffset = 0;
          this.pageIndex = 0;
        }
        this.view.resetInput();
        break;
      }
      else
      {
        this.scrollOffset5 = 0;this.scrollTimer = 0;
        this.game.itemFlagA = false;
        // Returns at once, so the cursor reset and redraw request at the end are skipped.
        resetBattle(); return;
      }
      
    // These codes only switch from the overview into tab mode.
    case -6:
    case -5:
    case 53: 
      if (this.scrollOffset == 0)
      {
        this.scrollOffset5 = 0;this.scrollTimer = 0;
        this.scrollOffset = 1;
      }
      this.view.resetInput();
      break;
    // Direction-style codes. In the overview some open other panels and some enter tab mode; in
    // tab mode all of them move the tab selection.
    case -4:
    case -3:
    case -2:
    case -1:
    case 50:
    case 52:
    case 54:
    case 56: 
      if (this.scrollOffset == 0)
      {
        if ((event == -4) || (event == -3) || (event == 52) || (event == 54)) {
          openPanel(event, this.cursorIndex);
        }
        if ((event == -2) || (event == 56))
        {
          this.scrollOffset5 = 0;this.scrollTimer = 0;
          this.scrollOffset = 1;
        }
      }
      else
      {
        this.scrollOffset5 = 0;this.scrollTimer = 0;
        // moveCursor is given the current tab, the count 4, the event and 2. Its result is
        // narrowed to a byte.
        this.pageIndex = ((byte)GameView.moveCursor(this.pageIndex, 4, event, 2));
      }
      this.view.resetInput();
      break;
    // Event 49 pays with gold when idle and accepts the pending roll when one is shown.
    case 49: 
      if (this.pageFlag == 0)
      {
        // Nothing can be rolled once every attribute's natural plus trained value equals the cap.
        // For example, with cap 100, all four sums must be exactly 100.
        if ((this.game.hero.buttonYs[0] + this.game.hero.buttonXs[0] == getMaxHp()) && 
          (this.game.hero.buttonYs[1] + this.game.hero.buttonXs[1] == getMaxHp()) && 
          (this.game.hero.buttonYs[2] + this.game.hero.buttonXs[2] == getMaxHp()) && (
          this.game.hero.buttonYs[3] + this.game.hero.buttonXs[3] == getMaxHp())) {
          // Message meaning "all attributes are already trained to the maximum".
          MessageDialog.getInstance(this.game).show("当前所有属性已经修炼到最高", (short[]) null, 2);
        }
        else if (this.game.spendResource(0, 0, false, 0))
        {
          // The first spendResource call with false only checks that the hero can pay; this second
          // call with true deducts. Nothing is taken when the hero is short.
          this.view.noop();
          this.game.spendResource(0, 0, true, 0);
          // Rolls only after paying, then shows the result as pending (pageFlag 1).
          rollRandomOffsets(0);
          this.pageFlag = 1;
          this.view.enterMap(false);
        }
        else
        {
          // Message meaning "not enough money".
          MessageDialog.getInstance(this.game).show("金钱不足", (short[]) null, 2);
        }
      }
      else if (this.pageFlag == 1)
      {
        // Apply the rolled offsets to the attributes
        this.game.hero.stats[7] += this.randOffsets[0];
        // buttonYs holds the trained part. It is raised together with the stat so the cap check
        // and rollRandomOffsets see the new total.
        this.game.hero.buttonYs[0] += this.randOffsets[0];
        this.game.hero.stats[8] += this.randOffsets[1];
        this.game.hero.buttonYs[1] += this.randOffsets[1];
        
        this.game.hero.stats[9] += this.randOffsets[2];
        // Each stats[9] point also adds 10 to hp[1], e.g. an offset of 2 gives +20.
        this.game.hero.hp[1] += this.randOffsets[2] * 10;
        this.game.hero.buttonYs[2] += this.randOffsets[2];
        
        this.game.hero.stats[24] += this.randOffsets[3];
        // Each stats[24] point likewise adds 10 to stats[6].
        this.game.hero.stats[6] += this.randOffsets[3] * 10;
        this.game.hero.buttonYs[3] += this.randOffsets[3];
        
        // randOffsets keeps its values, but they are only read while pageFlag is 1 and are
        // overwritten by the next roll.
        this.pageFlag = 0;
        this.view.enterMap(false);
      }
      this.view.resetInput();
      break;
    // Event 51 pays with diamonds when idle and discards the pending roll when one is shown.
    case 51: 
      if (this.pageFlag == 0)
      {
        if ((this.game.hero.buttonYs[0] + this.game.hero.buttonXs[0] == getMaxHp()) && 
          (this.game.hero.buttonYs[1] + this.game.hero.buttonXs[1] == getMaxHp()) && 
          (this.game.hero.buttonYs[2] + this.game.hero.buttonXs[2] == getMaxHp()) && (
          this.game.hero.buttonYs[3] + this.game.hero.buttonXs[3] == getMaxHp())) {
          MessageDialog.getInstance(this.game).show("当前所有属性已经修炼到最高", (short[]) null, 2);
        }
        else if (this.game.spendResource(1, 0, false, 0))
        {
          this.view.noop();
          this.game.spendResource(1, 0, true, 0);
          rollRandomOffsets(1);
          this.pageFlag = 1;
          this.view.enterMap(false);
        }
        else
        {
          // Message meaning "not enough diamonds".
          MessageDialog.getInstance(this.game).show("钻石不足", (short[]) null, 2);
        }
      }
      else if (this.pageFlag == 1)
      {
        // Discarding applies nothing. The price was taken when the roll was made, and this branch
        // gives nothing back.
        this.pageFlag = 0;
      }
      this.view.resetInput();
      break;
    }
    this.cursorIndex = 0;
    
    // Sets bit 0 of redrawFlags; paintIdle sets the whole field back to 0 when it finishes.
    this.game.redrawFlags |= 0x1;
  }
  
  
  /**
   * Draws the whole screen from the hero state. Every element is placed at a tile of the
   * panelSprites layout, found around the view centre. Painting also changes state: it clamps
   * current values to their maxima and moves the help-text scroll.
   */
  @Override
  void paintIdle(CanvasPainter painter, int animOffset)
  {
    paintCursor(painter, this.cursorIndex, 0); 
    short[] s1 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 11);
    // Uses glyph frame 21 when difficulty is 2, otherwise frame 20.
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s1[0], s1[1], 1, 20 + (this.game.difficulty == 2 ? 1 : 0), null);
    short[] s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1] + 0, 16, 0, null);
    drawLabel(painter, s2[0] + 58, s2[1] + 0, this.game.hero.stats[25] + "", 10, 24);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1] + 0, 16, 1, null);
    this.view.drawSpriteAt(painter, this.view.panelSprites, s2[0] + 58, s2[1] + 0, 12, this.game.difficulty + 1, null);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1] + 0, 1, 17, null);
    // Bars are 147 px wide when full: the fill width is current * 147 / max, e.g. hp 50 of 200
    // gives 36 px.
    int nextLevel = this.game.hero.hp[0] * 147 / this.game.hero.hp[1];
    // The clip is given as x1, y1, x2, y2. It shows the fill frame only over that width, with a
    // height of 12 px.
    short[] student = { (short)(s2[0] + 39), (short)(s2[1] + 12), (short)(s2[0] + 39 + nextLevel), (short)(s2[1] + 12 + 12) };
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 7, null);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 4, student);
    // The clamp writes back into the hero's hp, so the label never shows current above maximum.
    if (this.game.hero.hp[0] > this.game.hero.hp[1]) {
      this.game.hero.hp[0] = this.game.hero.hp[1];
    }
    drawLabel(painter, s2[0] + 48, s2[1] - 5, this.game.hero.hp[0] + "/" + this.game.hero.hp[1], 6, 14);
    

    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1] + 0, 1, 18, null);
    // Same bar for stats[4] out of stats[6], which also gets clamped below.
    nextLevel = this.game.hero.stats[4] * 147 / this.game.hero.stats[6];
    student = new short[] { (short)(s2[0] + 39), (short)(s2[1] + 12), (short)(s2[0] + 39 + nextLevel), (short)(s2[1] + 12 + 12) };
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 7, null);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 5, student);
    if (this.game.hero.stats[4] > this.game.hero.stats[6]) {
      this.game.hero.stats[4] = this.game.hero.stats[6];
    }
    drawLabel(painter, s2[0] + 48, s2[1] - 5, this.game.hero.stats[4] + "/" + this.game.hero.stats[6], 6, 14);
    

    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 6);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1] + 0, 1, 19, null);
    nextLevel = this.game.hero.expCurrent[0] * 147 / this.game.hero.expCurrent[1];
    student = new short[] { (short)(s2[0] + 39), (short)(s2[1] + 12), (short)(s2[0] + 39 + nextLevel), (short)(s2[1] + 12 + 12) };
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 7, null);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] + 39, s2[1] + 12, 1, 6, student);
    // Shown as a whole percentage, e.g. 30 of 120 gives "25%".
    drawLabel(painter, s2[0] + 48, s2[1] - 5, this.game.hero.expCurrent[0] * 100 / this.game.hero.expCurrent[1] + "%", 6, 14);
    int item;
    // All four tab frames are drawn first; in tab mode the selected tab is drawn again over them
    // with frame 31.
    for (item = 0; item < 4; item++)
    {
      short[] tab = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, item + 12);
      this.view.drawSpriteAt(painter, GameView.glyphSprites, tab[0], tab[1], 16, 30, null);
    }
    if (this.scrollOffset == 1)
    {
      short[] selected = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, this.pageIndex + 12);
      this.view.drawSpriteAt(painter, GameView.glyphSprites, selected[0], selected[1], 16, 31, null);
    }
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 7);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 4, null);
    if (this.pageFlag == 0)
    {
      // Right-aligns the value at 12 px per digit: 45 has 2 digits, so it starts 24 px left of the
      // tile.
      drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[7]) * 12, s2[1] + 33, this.game.hero.stats[7] + "", 10, 24);
    }
    else if (this.pageFlag == 1)
    {
      if (this.randOffsets[0] > 0) {
        // A pending gain is shown as value, the "%" glyph, then the offset, in style 19. The two
        // extra glyph widths fit because offsets are a single digit: 45 with +2 starts (2 + 2) *
        // 12 = 48 px left.
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[7]) + 2) * 12, s2[1] + 33, this.game.hero.stats[7] + "%" + this.randOffsets[0], 19, 24);
      } else if (this.randOffsets[0] < 0) {
        // A loss is shown with its sign removed and in style 20, so colour rather than a minus
        // sign tells the direction.
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[7]) + 2) * 12, s2[1] + 33, this.game.hero.stats[7] + "%" + -this.randOffsets[0], 20, 24);
      } else {
        drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[7]) * 12, s2[1] + 33, this.game.hero.stats[7] + "", 10, 24);
      }
    }
    // The next three blocks repeat the same pattern for stats[8], stats[9] and stats[24], using
    // randOffsets 1 to 3.
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 8);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 5, null);
    if (this.pageFlag == 0)
    {
      drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[8]) * 12, s2[1] + 33, this.game.hero.stats[8] + "", 10, 24);
    }
    else if (this.pageFlag == 1)
    {
      if (this.randOffsets[1] > 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[8]) + 2) * 12, s2[1] + 33, this.game.hero.stats[8] + "%" + this.randOffsets[1], 19, 24);
      } else if (this.randOffsets[1] < 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[8]) + 2) * 12, s2[1] + 33, this.game.hero.stats[8] + "%" + -this.randOffsets[1], 20, 24);
      } else {
        drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[8]) * 12, s2[1] + 33, this.game.hero.stats[8] + "", 10, 24);
      }
    }
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 9);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 6, null);
    if (this.pageFlag == 0)
    {
      drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[9]) * 12, s2[1] + 33, this.game.hero.stats[9] + "", 10, 24);
    }
    else if (this.pageFlag == 1)
    {
      if (this.randOffsets[2] > 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[9]) + 2) * 12, s2[1] + 33, this.game.hero.stats[9] + "%" + this.randOffsets[2], 19, 24);
      } else if (this.randOffsets[2] < 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[9]) + 2) * 12, s2[1] + 33, this.game.hero.stats[9] + "%" + -this.randOffsets[2], 20, 24);
      } else {
        drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[9]) * 12, s2[1] + 33, this.game.hero.stats[9] + "", 10, 24);
      }
    }
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 10);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 7, null);
    if (this.pageFlag == 0)
    {
      drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[24]) * 12, s2[1] + 33, this.game.hero.stats[24] + "", 10, 24);
    }
    else if (this.pageFlag == 1)
    {
      if (this.randOffsets[3] > 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[24]) + 2) * 12, s2[1] + 33, this.game.hero.stats[24] + "%" + this.randOffsets[3], 19, 24);
      } else if (this.randOffsets[3] < 0) {
        drawLabel(painter, s2[0] + 0 - (digitCount(this.game.hero.stats[24]) + 2) * 12, s2[1] + 33, this.game.hero.stats[24] + "%" + -this.randOffsets[3], 20, 24);
      } else {
        drawLabel(painter, s2[0] + 0 - digitCount(this.game.hero.stats[24]) * 12, s2[1] + 33, this.game.hero.stats[24] + "", 10, 24);
      }
    }
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 16);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 8, null);
    // Tiles 16 to 26 list derived values: unitStat indices 0 to 8, and hp[1] and stats[6], which
    // accepting a roll raises.
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(0, this.game.hero) + "", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 17);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 9, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(1, this.game.hero) + "", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 18);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 2, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.hero.hp[1] + "", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 19);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 3, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.hero.stats[6] + "", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 20);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 17, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(6, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 21);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 10, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(2, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 22);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 11, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(3, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 23);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 24, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(4, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 24);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 15, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(5, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 25);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 18, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(7, this.game.hero) + "%", 6, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 26);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 16, 29, null);
    drawLabel(painter, s2[0] + 55, s2[1] + 2, this.game.unitStat(8, this.game.hero) + "%", 6, 14);
    
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 59);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 9, 64, null);
    this.game.host.drawGlyphs(painter, s2[0] + 25, s2[1] + 2, this.game.hero.gold + "", false, null, 14, 14);
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 60);
    this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0], s2[1], 9, 66, null);
    // The value beside icon frame 66 (the frame on the diamond button) is read from
    // view.dialogHeight.
    this.game.host.drawGlyphs(painter, s2[0] + 25, s2[1] + 2, this.view.dialogHeight + "", false, null, 14, 14);
    
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 57);
    // When idle, the buttons show their prices: stats[25] * 50 on the gold button and stats[25] /
    // 10 + 2 on the diamond one. For example, 23 gives 1150 and 4. While a roll is pending, the
    // same buttons use frames 8 and 9 instead.
    if (this.pageFlag == 0)
    {
      this.view.drawSpriteAt(painter, this.view.panelSprites, s2[0], s2[1], 20, 2, null);
      this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] - 60, s2[1] - 5, 9, 64, null);
      this.game.host.drawGlyphs(painter, s2[0] - 60 + 25, s2[1] - 5 + 2, this.game.hero.stats[25] * 50 + "", false, null, 21, 8);
    }
    else if (this.pageFlag == 1)
    {
      this.view.drawSpriteAt(painter, this.view.panelSprites, s2[0], s2[1], 20, 8, null);
    }
    s2 = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 58);
    if (this.pageFlag == 0)
    {
      this.view.drawSpriteAt(painter, this.view.panelSprites, s2[0], s2[1], 20, 3, null);
      this.view.drawSpriteAt(painter, GameView.glyphSprites, s2[0] - 60, s2[1] - 5, 9, 66, null);
      this.game.host.drawGlyphs(painter, s2[0] - 60 + 25, s2[1] - 5 + 2, this.game.hero.stats[25] / 10 + 2 + "", false, null, 21, 8);
    }
    else if (this.pageFlag == 1)
    {
      this.view.drawSpriteAt(painter, this.view.panelSprites, s2[0], s2[1], 20, 9, null);
    }
    short[] tiles = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, this.pageIndex + 12);
    int dotX = tiles[0] + 55;int dotY = tiles[1] + 15;
    if ((dotX != -1) && (dotY != -1) && (this.scrollOffset == 1))
    {
      // Gives a 1 to 3 px jitter that steps every two counts of statSlots[0], so the marker on the
      // selected tab bobs.
      item = this.game.statSlots[0] / 2 % 3 + 1;
      this.view.drawSpriteAt(painter, GameView.glyphSprites, dotX + item, dotY + item, 5, 2, null);
    }
    tiles = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 27);
    short panelTop = tiles[0]; short panelBottom = tiles[1];
    tiles = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 28);
    // Clips to the help panel between corner tiles 27 and 28, inset 2 to 3 px per side so text
    // stays off the border.
    painter.setClip(panelTop + 2, panelBottom + 3, tiles[0] - panelTop - 4, tiles[1] - panelBottom - 6);
    if (this.scrollOffset == 1)
    {
      // Wraps again each frame at the panel width minus 20 px, since pageIndex may have changed.
      this.wrappedLines = this.view.wrapLines(this.helpLines[this.pageIndex], tiles[0] - panelTop - 20, false, 0, true);
      int panelHeight = tiles[1] - panelBottom;
      int drawY = panelHeight - this.view.lineHeight * 2;
      // Centres a two-line block vertically. For example, height 100 and lineHeight 20 give (100 -
      // 40) / 2 + 2 = 32.
      drawY = drawY / 2 + 2;
      for (int line = 0; (line < panelHeight) && (line < this.wrappedLines.length); line++)
      {
        GameView.drawLabelColor(this.wrappedLines[line], panelTop + 10, panelBottom + drawY - this.scrollOffset5, painter, 5513217, 5513217, 20);
        drawY += this.view.lineHeight;
      }
      // Auto-scroll long help text
      if ((this.wrappedLines.length > 2) && (this.pageFlag == 0))
      {
        // With lineHeight 20, the timer counts 3 to 18 with no movement, scrolls 1 px per frame
        // from 21 to 80 (about one line), then resets to 0 and the pause begins again.
        this.scrollTimer = ((short)(this.scrollTimer + 3));
        if (this.scrollTimer > this.view.lineHeight)
        {
          if (this.scrollTimer <= this.view.lineHeight * 4) {
            this.scrollOffset5 = ((short)(this.scrollOffset5 + 1));
          } else {
            this.scrollTimer = 0;
          }
        }
        // Once the text has moved past all but the last two lines, it jumps back to the top. For
        // example, 4 lines at 20 px wrap after 40 px.
        if (this.scrollOffset5 > (this.wrappedLines.length - 2) * this.view.lineHeight)
        {
          this.scrollOffset5 = (this.scrollTimer = this.scrollOffset5 = 0);
        }
      }
    }
    tiles = this.view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
    // Status icons are placed from the right edge, mirroring tile 1's x.
    paintStatusIcons(painter, GameView.viewWidth - tiles[0], tiles[1], 4);
    
    

    // Clears every redraw bit, including the one handleInput set.
    this.game.redrawFlags = 0;
  }
  
  /**
   * Training cap of each attribute: its natural value (class base plus level growth, buttonXs)
   * and the trained part together may reach level * 5 + 50.
   */
  int getMaxHp()
  {
    // For example, stats[25] = 10 gives a cap of 100.
    return this.game.hero.stats[25] * 5 + 50;
  }
  
  /**
   * Rolls a change for each attribute: -1..2 for gold (currency 0), 0..3 for diamonds. The trained
   * part never drops below 0 and never takes natural plus trained past getMaxHp().
   */
  void rollRandomOffsets(int currency)
  {
    for (int i = 0; i < 4; i++)
    {
      int offset = currency == 0 ? this.game.randomRange(-1, 3) : this.game.randomRange(0, 4);
      int trained = this.game.hero.buttonYs[i];
      // Example: cap 100, natural 60, trained 38 and a roll of 3 would reach 101, so the offset is
      // cut to 2. The floor is checked after the cap, so it wins if both apply.
      if (trained + this.game.hero.buttonXs[i] + offset > getMaxHp()) {
        offset = getMaxHp() - trained - this.game.hero.buttonXs[i];
      }
      if (trained + offset < 0) {
        offset = -trained;
      }
      this.randOffsets[i] = offset;
    }
  }
  
  /**
   * Number of decimal digits for right-aligning labels, e.g. 345 gives 3. Values of 10000 or more
   * give 5, and negative values give 1.
   */
  int digitCount(int n)
  {
    if (n < 10) {
      return 1;
    }
    if (n < 100) {
      return 2;
    }
    if (n < 1000) {
      return 3;
    }
    if (n < 10000) {
      return 4;
    }
    return 5;
  }
  

}
