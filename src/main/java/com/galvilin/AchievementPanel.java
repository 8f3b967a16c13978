/*
 * Shows the achievement list for menu tab 6 in two modes chosen by scrollOffset: 0 is the plain
 * list and 1 is the detail view, which adds a row cursor and the chosen achievement's description.
 * handleInput turns keys, taps and vertical drags into hit codes. A switch on that code then
 * changes the mode, scrolls firstVisibleSub and keeps cursorPos equal to firstVisibleSub plus
 * cursorRowSub. paintIdle reads the same panel tile points (indices 2 to 5) that handleInput uses
 * for its hit boxes, so drawn rows and touch bands line up. handleInput sets bit 0 of
 * game.redrawFlags, and paintIdle clears the flags after drawing.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

/**
 * 成就面板（tab=6）。
 * 列出 TextTable.titleLabels 中的成就及其达成状态（game.achieveDone），
 * 底部显示成就点数；进入详细界面后显示选中成就的说明（TextTable.achievementLabels）。
 */
public class AchievementPanel extends BattleMenu {

  /** 选择或切换界面时清零 */
  short scrollTopSub = 0;
  /** 选择或切换界面时清零 */
  short selectedRowSub = 0;
  /** 列表第一可见行 */
  short firstVisibleSub = 0;
  /** 当前页内的选中行 */
  short cursorRowSub = 0;
  /** 列表可见行数 */
  byte visibleRows = 6;

  // ═══════════════════════════════════════════════════════════════════
  //   Construction
  // ═══════════════════════════════════════════════════════════════════

  public AchievementPanel(GameState state) {
    super(state);
    // Every panel position below comes from view.getTileCoords, so view must be set before any
    // input or paint call.
    this.view = state.host;
  }

  // ═══════════════════════════════════════════════════════════════════
  //   Input
  // ═══════════════════════════════════════════════════════════════════

  void handleInput(int ev, int repeat, int touchXY) {
    // The key code serves as the hit code unless a touch replaces it with the code of the button
    // under the finger.
    int hit = ev;
    view.clearHitBoxes();

    if (touchXY != 0) {

      // ☲ 触摸命中
      game.host.playEffectSlot(66);

      // A touch arrives packed in one int, with x in the upper 16 bits and y in the lower 16. For
      // example, 0x00C80064 gives x 200 and y 100. A value of zero means there was no touch.
      int tmpTouchX = touchXY >> 16;
      int tmpTouchY = touchXY & 0xFFFF;

      // ☲ Read panel bounds (index 0).
      short[] colA = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 0);
      short col0x = colA[0];
      short rowY  = colA[1];

      // ☲ Read panel bounds (index 1).
      short[] colC = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);

      // ☷ Back button.
      view.setButton(1,
          colC[0] - 140,
          colC[1] - 70,
          140, 70, -7);


      // The back button (code -7) is a 140 by 70 box whose bottom-right corner is panel 1's point.
      // It is registered before this first hit test and stays registered, so the later hit test in
      // the detail view still sees it.
      hit = view.hitTest(tmpTouchX, tmpTouchY);
      // ☲ Select achievement row by touch.
      selectAtPoint(tmpTouchX, tmpTouchY);

      if (scrollOffset != 0) {
        // ☲ 详细界面
        int detailHit = -1;
        // Only rows that are actually drawn are tested. With 20 titles and firstVisibleSub 16,
        // just 4 of the 6 rows are checked.
        int detailRows = visibleRows;
        // ☯ clamp detail row count
        if (firstVisibleSub + visibleRows > TextTable.titleLabels.length) {
          detailRows = TextTable.titleLabels.length - firstVisibleSub;
        }

        for (int i = 0; i < detailRows; i++) {
          short[] colB = view.getTileCoords(null, view.panelSprites,
              GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
          short col1x = colB[0];
          short col1y = colB[1];
          short[] rowEnd = view.getTileCoords(null, view.panelSprites,
              GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);

          // Each row owns a band two lineHeights tall, matching the row spacing in paintIdle. With
          // lineHeight 20, col1y 100 and i 1, the reference y is 150 and the band runs from 140 to
          // 180. On a shared edge the lower row wins, because the loop keeps the last match.
          if (tmpTouchX <= rowEnd[0] - 5
              && tmpTouchX >= col1x + 5
              && tmpTouchY <= col1y + 10 + view.lineHeight * 2 * i + view.lineHeight * 3 / 2
              && tmpTouchY >= col1y + 10 + view.lineHeight * 2 * i - view.lineHeight / 2) {
            detailHit = i;
          }
        }

        boolean rowTouched = false;
        // A touched row only moves the cursor within the current page, and the view stays in
        // detail mode.
        if (detailHit != -1) {
          scrollTopSub    = 0;
          selectedRowSub  = 0;
          cursorRowSub = (short)detailHit;
          cursorPos    = (short)(cursorRowSub + firstVisibleSub);
          rowTouched = true;
          view.clearTouch();
        }

        if (!rowTouched) {
          // ☲ Scroll arrows beside achievement content panel.
          short[] colB = view.getTileCoords(null, view.panelSprites,
              GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
          short col1x = colB[0];
          short col1y = colB[1];
          short[] rowEnd = view.getTileCoords(null, view.panelSprites,
              GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);

          // Each arrow button sits 12 px to the left of and 8 px above the arrow sprite drawn by
          // paintIdle, giving a 50 by 40 target around it. Code 50 belongs to the top arrow and
          // code 56 to the bottom one.
          view.setButton(3,
              (GameView.viewWidth >> 1) - 13 - 12,
              col1y + 2 - 8,
              50, 40, 50);
          view.setButton(4,
              (GameView.viewWidth >> 1) - 13 - 12,
              rowEnd[1] - 8 - 8,
              50, 40, 56);

          hit = view.hitTest(tmpTouchX, tmpTouchY);

          // A vertical drag longer than one lineHeight becomes a scroll code: -1 when the finger
          // moves down and -2 when it moves up. Resetting pressY to dragY makes each further
          // lineHeight of drag produce one more step.
          if (view.dragY > view.pressY + view.lineHeight) {
            hit = -1;
            view.pressY     = view.dragY;
            view.dragLocked  = true;
            view.clearTouch();
          } else if (view.dragY < view.pressY - view.lineHeight) {
            hit = -2;
            view.pressY     = view.dragY;
            view.dragLocked  = true;
            view.clearTouch();
          }
        }

      } else {
        // ☲ 简洁界面
        view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 800, 390, -6);
        // In the plain list, an 800 by 390 box around the screen centre maps any tap to -6, which
        // opens the detail view.
        hit = view.hitTest(tmpTouchX, tmpTouchY);
      }
    }

    switch (hit) {
      case -7:
        // From the detail view, back only returns to the plain list. From the plain list it leaves
        // the panel through resetBattle and returns before cursorIndex and redrawFlags are
        // changed.
        if (scrollOffset == 1) {
          scrollTopSub      = 0;
          selectedRowSub    = 0;
          scrollOffset      = 0;
          view.resetInput();
          view.clearTouch();
          break;
        }
        game.itemFlagA = false;
        scrollTopSub      = 0;
        selectedRowSub    = 0;
        cursorPos         = 0;
        resetBattle();
        return;

      case -6:
      case -5:
      case 53:
        // ☲ Enter the detail view.
        if (scrollOffset == 0) {
          scrollTopSub      = 0;
          selectedRowSub    = 0;
          scrollOffset      = 1;
          // cursorPos is the absolute index shared by TextTable.titleLabels and
          // TextTable.achievementLabels. It is rebuilt here from the page start plus the row on
          // the page.
          cursorPos         = (short)(firstVisibleSub + cursorRowSub);
        }
        view.resetInput();
        view.clearTouch();
        break;

      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        if (scrollOffset == 0) {
          // In the plain list, only -4, -3, 52 and 54 go to openPanel. Codes -2 and 56 open the
          // detail view the same way -6 does, and -1 and 50 have no effect.
          if (hit == -4 || hit == -3 || hit == 52 || hit == 54) {
            openPanel(hit, this.cursorIndex);
          }
          if (hit == -2 || hit == 56) {
            scrollTopSub      = 0;
            selectedRowSub    = 0;
            scrollOffset      = 1;
            cursorPos         = (short)(firstVisibleSub + cursorRowSub);
          }
        } else {
          // ☲ Scroll the list and keep the cursor inside it.
          firstVisibleSub = (short)GameView.moveCursorStep(firstVisibleSub,
              TextTable.titleLabels.length, hit, 2, this.visibleRows);
          // After the page start moves, the cursor keeps its row on the page and is then pulled
          // back onto the last entry if needed. With 20 titles, firstVisibleSub 16 and
          // cursorRowSub 5, cursorPos becomes 19 and cursorRowSub becomes 3.
          cursorPos = (short)(firstVisibleSub + cursorRowSub);
          if (cursorPos > TextTable.titleLabels.length - 1) {
            cursorPos    = (short)(TextTable.titleLabels.length - 1);
            cursorRowSub = (short)(cursorPos - firstVisibleSub);
          }
        }
        view.resetInput();
        view.clearTouch();
        break;

      default:
        break;
    }

    // Every path that reaches this point leaves cursorIndex at this panel's tab 6 and requests a
    // redraw.
    this.cursorIndex = 6;
    game.redrawFlags |= 1;
  }

  // ═══════════════════════════════════════════════════════════════════
  //   Rendering
  // ═══════════════════════════════════════════════════════════════════

  @Override
  void paintIdle(CanvasPainter g, int unused) {
    paintCursor(g, this.cursorIndex, 0);

    // ☲ Read panel bounds for all content elements.
    short[] colB = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
    short col1x = colB[0];
    short col1y = colB[1];
    short[] colC = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);
    short colCX = colC[0];
    short colCY = colC[1];

    // ☲ 绘制成就名称
    for (int i = 0; i < visibleRows && firstVisibleSub + i < TextTable.titleLabels.length; i++) {
      // Name and status share a row, with rows two lineHeights apart, which is the spacing the
      // touch bands in handleInput assume. The status reads 已达成 when achieveDone holds 1 and 未达成
      // for any other value.
      GameView.drawLabelColor(
          TextTable.titleLabels[firstVisibleSub + i],
          col1x + 5, col1y + 5 + view.lineHeight * 2 * i,
          g, 5513217, 5513217, 20);

      // ☲ 绘制达成状态
      GameView.drawLabelColor(
          game.achieveDone[firstVisibleSub + i] == 1 ? "已达成" : "未达成",
          colCX - 5, col1y + 5 + view.lineHeight * 2 * i,
          g, 5513217, 5513217, 24);

    }

    // ☲ 绘制选中行光标
    int s2cX = col1x + 25;
    int s2cY = col1y + 10 + view.lineHeight * 2 * cursorRowSub;
    if (s2cX != -1 && s2cY != -1 && scrollOffset == 1) {
      int moveOffset;
      // While pageFlag is 0, the cursor offset cycles through 1, 2 and 3, changing every two
      // counts of statSlots[0]. A count of 7 gives 7/2 = 3, then 3 % 3 = 0, so the offset is 1. A
      // count of 10 gives 5 % 3 = 2, so the offset is 3.
      if (pageFlag == 0) {
        // ☲ 绘制移动图标偏移值
        moveOffset = game.statSlots[0] / 2 % 3 + 1;
      } else {
        moveOffset = 1;
      }
      view.drawSpriteAt(g, GameView.glyphSprites, s2cX + moveOffset, s2cY + moveOffset, 5, 2, null);
    }

    // ☲ 绘制滚动指引
    if (firstVisibleSub > 0) {
      // The arrows mark rows hidden above or below the page. Touch buttons 3 and 4 in handleInput
      // are placed around these same arrow positions.
      view.drawSpriteAt(g, view.uiSprites,
          (GameView.viewWidth >> 1) - 13,
          col1y + 2,
          4, 2, null);
    }
    if (firstVisibleSub + visibleRows < TextTable.titleLabels.length) {
      view.drawSpriteAt(g, view.uiSprites,
          (GameView.viewWidth >> 1) - 13,
          colCY - 8,
          4, 3, null);
    }

    short[] colD = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
    short col2x = colD[0];
    short col2y = colD[1];
    short[] colE = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
    short col3x = colE[0];
    short col3y = colE[1];
    // ☲ Bottom accumulated points line.
    GameView.drawLabelColor("成就点数：" + (int) game.rewardPoints,
        col2x + 5, col3y - view.lineHeight, g,
        5513217, 5513217, 20);

    view.drawSpriteAt(g, view.uiSprites,
        GameView.viewWidth / 2,
        col2y,
        17, -1, null);
    if (scrollOffset == 1) {
      // ☲ 绘制选中成就的说明
      int maxLen = (col3y - col2y) / view.lineHeight;
      // The description area holds (col3y - col2y) / lineHeight lines by integer division; for
      // example, 110 / 20 gives 5. Any longer text is cut off there. achievementLabels is indexed
      // by the same cursorPos as titleLabels.
      String labelVal = TextTable.achievementLabels[cursorPos];
      int maxW = col3x - col2x - 20;
      String[] lines = view.wrapLines(labelVal, maxW, false, 0, true);
      int startOff = col2y + 5;
      for (int i = 0; i < maxLen && i < lines.length; i++) {
        GameView.drawLabelColor(lines[i], col2x + 10, startOff, g, 5513217, 5513217, 20);
        startOff += view.lineHeight;
      }
    }
    short[] tmpVec = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
    // The status icons are drawn at panel 1's x mirrored across the screen width.
    paintStatusIcons(g, GameView.viewWidth - tmpVec[0], tmpVec[1], 4);
    // ☲ Clear dirty flags after drawing.
    game.redrawFlags = 0;
  }
}
