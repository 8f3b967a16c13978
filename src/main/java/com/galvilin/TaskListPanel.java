/*
 * Shows the hero's tasks for menu tab 5 in one of two modes. With menuMode -1 it lists every task
 * whose heroCounters state is 1 or 2; otherwise it shows only the description of the task that
 * game.targetId names. reloadTasks fills taskNames and taskIndices from the counters and the
 * string table. loadDescription turns one task's text into wrapped labels, and handleInput calls
 * it again whenever the chosen entry changes. scrollOffset switches between a plain view and a
 * detail view with scroll controls. cursorPos is the first description line shown, and scrollTop
 * plus selectedRow give startCol, the chosen list entry.
 */
package com.galvilin;

import java.util.Vector;
import game.ui.graphics.CanvasPainter;

/**
 * 任务列表面板（tab=5）。
 * menuMode 为 -1 时显示已接任务列表，选中的任务在下方显示目标描述；
 * 否则只显示 menuMode 对应任务的描述。
 */
public class TaskListPanel extends BattleMenu {

  /** 当前已接任务列表（仅 menuMode=-1 时填充） */
  protected String[] taskNames;

  /** taskNames[i] 对应的原始任务数组下标，用于 loadDescription */
  protected byte[] taskIndices;

  /** 任务列表垂直滚动偏移 */
  int scrollTop = 0;
  /** 当前高亮行 */
  short selectedRow = 0;
  /** 列表可显示行数 */
  byte visibleRows = 7;
  /** 描述区可显示行数 */
  short selected;
  /** 描述换行宽度 */
  short classId;
  /** 已接任务数（状态 1 或 2） */
  int mode;
  /** 当前任务的原始文本行 */
  String[] names;
  /** 换行后的描述行 */
  String[] labels;

  /**
   * The description line count and wrap width are computed before reloadTasks, because
   * loadDescription wraps with classId. If diffGridPos between panels 4 and 5 returns 168, then
   * with lineHeight 20 selected becomes (168 - 8) / 20 = 8 lines. classId is the x distance
   * between the two panels minus 10. mode is counted only here; reloadTasks does not recount it.
   */
  public TaskListPanel(GameState state) {
    super(state);
    this.view = state.host;
    // ☲ Number of description lines that fit between panels 4 and 5.
    this.selected = (short)((diffGridPos(this.cursorIndex, 4, this.cursorIndex, 5, true) - 8) / view.lineHeight);
    // ☲ Cache the content column width used when wrapping labels.
    short[] colB = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
    short col0x = colB[0];
    short rowY  = colB[1];
    short[] colC = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
    this.classId = (short)(colC[0] - col0x - 10);
    // ☲ Count active entries, then load all task names into taskNames/taskIndices.
    for (int i = 0; i < game.heroCounters.length; i++) {
      if (game.heroCounters[i][0] == 1 || game.heroCounters[i][0] == 2) {
        this.mode++;
      }
    }
    reloadTasks();
  }

  void handleInput(int ev, int repeat, int touchXY) {
    // While hero.inputLocked is set, touches are ignored and only the key code reaches the switch.
    int hit = ev;

    // ☲ Touch handling is skipped while inputLocked is set.
    if (!game.hero.inputLocked) {
      view.clearHitBoxes();

      if (touchXY != 0) {
        // ☲ 触摸命中
        game.host.playEffectSlot(66);

        // touchXY holds x in its upper 16 bits and y in its lower 16.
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

        // ☷ List area and back button.
        view.setButton(0, col0x, colC[1] - 390, 400, 390, -6);
        // Button 0 is the 400 by 390 list area ending at panel 1's y and maps to -6. Button 1 is
        // the 140 by 70 back button whose bottom-right corner is panel 1's point and maps to -7.
        int btnH = 70;
        int btnW = 140;
        int btnX = colC[0] - btnW;
        int btnY = colC[1] - btnH;
        view.setButton(1, btnX, btnY, btnW, btnH, -7);

        hit = view.hitTest(tmpTouchX, tmpTouchY);
        // Taps on list entries are passed to selectAtPoint only in list mode.
        if (menuMode == -1) {
          selectAtPoint(tmpTouchX, tmpTouchY);
        }

        if (scrollOffset != 0) {
          // ☲ 详细界面
          int detailHit = -1;
          // For example, with 9 tasks and scrollTop 7, only rows 0 and 1 are tested.
          int detailRows = visibleRows;
          // ☯ clamp detail row count to the tasks left below scrollTop
          if (scrollTop + visibleRows > mode) {
            detailRows = mode - scrollTop;
          }

          for (int i = 0; i < detailRows; i++) {
            short[] colB = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
            short col1x = colB[0];
            short col1y = colB[1];
            short[] rowEnd = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);

            // Each row is a band two lineHeights tall, matching the row spacing in paintIdle. On a
            // shared edge the lower row wins, because the loop keeps the last match.
            if (tmpTouchX <= rowEnd[0] - 5
                && tmpTouchX >= col1x + 5
                && tmpTouchY <= col1y + 10 + view.lineHeight * 2 * i + view.lineHeight * 3 / 2
                && tmpTouchY >= col1y + 10 + view.lineHeight * 2 * i - view.lineHeight / 2) {
              detailHit = i;
            }
          }

          boolean rowTouched = false;
          if (detailHit != -1) {
            selectedRow = (short) detailHit;
            // startCol is the absolute entry in taskNames. cursorPos goes back to 0 so the newly
            // chosen task's description starts at its first line.
            startCol = (short)(selectedRow + scrollTop);
            cursorPos = 0;
            if (taskNames != null) {
              loadDescription(taskIndices[startCol], classId);
            }
            rowTouched = true;
            view.clearTouch();
          }

          if (!rowTouched) {
            // ☲ Scroll arrows beside task content panel.
            short[] colB = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 2);
            short col1x = colB[0];
            short col1y = colB[1];
            short[] rowEnd = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 3);

            // Buttons 2 and 3 scroll the task list with codes 50 and 56. In the plain view, button
            // id 2 is used instead for the large area that maps to -6.
            view.setButton(2,
                (GameView.viewWidth >> 1) - 13 - 12,
                col1y + 2 - 8,
                50, 40, 50);
            view.setButton(3,
                (GameView.viewWidth >> 1) - 13 - 12,
                rowEnd[1] - 8 - 8,
                50, 40, 56);

            // ☲ Scroll arrows of the description lines (panel 5).
            short[] colD = view.getTileCoords(null, view.panelSprites,
                GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
            // Description buttons 4 and 5 (codes 52 and 54) are shifted by the same animated
            // offset of 1 to 3 pixels that paintIdle applies to its description arrows, in
            // opposite directions.
            int moveOffset = game.statSlots[0] / 2 % 3 + 1;
            view.setButton(4,
                colD[0] - 75 + moveOffset,
                colD[1] - 29,
                21, 21, 52);
            view.setButton(5,
                colD[0] - 50 - moveOffset,
                colD[1] - 29,
                21, 21, 54);

            hit = view.hitTest(tmpTouchX, tmpTouchY);

            // Dragging more than one lineHeight down yields -1, and dragging up yields -2. pressY
            // follows dragY, so each further lineHeight of drag gives one more step.
            if (view.dragY > view.pressY + view.lineHeight) {
              hit = -1;
              view.pressY = view.dragY;
              view.dragLocked = true;
              view.clearTouch();
            } else if (view.dragY < view.pressY - view.lineHeight) {
              hit = -2;
              view.pressY = view.dragY;
              view.dragLocked = true;
              view.clearTouch();
            }
          }
        } else {
          // ☲ 简洁界面
          view.setButton(2,
              GameView.viewWidth / 2 - 400,
              GameView.viewHeight / 2 - 150,
              800, 390,
              -6);
          hit = view.hitTest(tmpTouchX, tmpTouchY);
        }
      }
    }

    switch (hit) {
      case -7:
        // In list mode, back from the detail view returns to the plain list with every scroll and
        // cursor value reset to 0. From the plain list it clears targetId and leaves through
        // resetBattle. In single-task mode, back does nothing in either view except clear input.
        if (scrollOffset == 1) {
          if (menuMode == -1) {
            scrollOffset = 0;
            cursorPos    = 0;
            pageIndex    = 0;
            startCol     = 0;
            scrollTop    = 0;
            selectedRow  = 0;
          }
        } else if (menuMode == -1) {
          game.itemFlagA   = false;
          cursorPos        = 0;
          game.targetId = -1;
          resetBattle();
          return;
        }
        view.resetInput();
        view.clearTouch();
        break;

      case -6:
      case -5:
      case 53:
        // In the plain view, confirm opens the detail view on the first entry. In the single-task
        // detail view it sets that task's state in heroCounters to 1, clears targetId and leaves.
        // In the list detail view it has no further effect.
        if (scrollOffset == 0) {
          startCol = 0;
          if (taskNames != null) {
            loadDescription(taskIndices[startCol], classId);
          }
          scrollOffset = 1;
        } else if (menuMode != -1) {
          game.heroCounters[menuMode][0] = 1;
          game.targetId = -1;
          scrollOffset = 0;
          resetBattle();
          return;
        }
        view.resetInput();
        view.clearTouch();
        break;

      case -4:
      case -3:
      case 52:
      case 54:
        // In the plain view these codes go to openPanel; in the detail view they scroll the
        // description. The count passed to moveCursorStep is labels.length - selected + 1, the
        // number of start lines that still fill a page. For example, 12 lines with 8 visible give
        // 5, meaning starts 0 to 4.
        if (scrollOffset == 0) {
          if (hit == -4 || hit == -3 || hit == 52 || hit == 54) {
            openPanel(hit, this.cursorIndex);
          }
        } else if (labels != null) {
          // ☲ Browse the selected task's requirement lines
          cursorPos = (byte) GameView.moveCursorStep(cursorPos, labels.length - selected + 1, hit, 1, selected);
        }
        view.resetInput();
        view.clearTouch();
        break;

      case -2:
      case -1:
      case 50:
      case 56:
        if (scrollOffset == 0) {
          if (hit == -2 || hit == 56) {
            startCol = 0;
            if (taskNames != null) {
              loadDescription(taskIndices[startCol], classId);
            }
            scrollOffset = 1;
          }
        } else if (menuMode == -1) {
          cursorPos = 0;
          if (taskNames != null) {
            scrollTop = (short) GameView.moveCursorStep(scrollTop, mode, hit, 2, visibleRows);
            startCol  = (short)(scrollTop + selectedRow);
            if (startCol > taskNames.length - 1) {
              startCol     = (short)(taskNames.length - 1);
              selectedRow  = (short)(startCol - scrollTop);
            }
            loadDescription(taskIndices[startCol], classId);
          }
        }
        view.resetInput();
        view.clearTouch();
        break;

      default:
        break;
    }
    // Paths that do not return end on tab 5 and set bit 0 of redrawFlags, which paintIdle clears.
    // openPanel above was called with the old cursorIndex.
    this.cursorIndex = 5;
    game.redrawFlags |= 1;
  }

  /**
   * Panel tiles 2 and 3 bound the list and tiles 4 and 5 bound the description box. List mode
   * draws names, the row cursor and arrows; single-task mode draws that task's title in the list
   * area instead.
   */
  @Override
  void paintIdle(CanvasPainter g, int paintY) {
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
    short[] colD = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
    short col2x = colD[0];
    short col2y = colD[1];
    short[] colE = view.getTileCoords(null, view.panelSprites,
        GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
    short col3x = colE[0];
    short col3y = colE[1];
    if (menuMode == -1) {
      // ☲ 任务列表

      int s2cX;
      int s2cY;
      // s2cX and s2cY stay -1 unless at least one row is drawn, and that keeps the cursor hidden.
      // Each drawn row rewrites them with the same selectedRow position.
      if (taskNames != null) {
        s2cX = -1;
        s2cY = -1;
        for (int i = 0; i < visibleRows && scrollTop + i < taskNames.length; i++) {
          // ☲ 绘制图标
          view.drawSpriteAt(g, view.panelSprites, col1x + 5 + 10, col1y + 10 + view.lineHeight * i * 2 + 9, 12, 0, null);

          // ☲ 绘制任务名
          GameView.drawLabelColor(
              taskNames[scrollTop + i],
              col1x + 5 + 23,
              col1y + 10 + view.lineHeight * i * 2,
              g, 5513217, 5513217, 20);
          s2cX = col1x + 50;
          s2cY = col1y + 10 + view.lineHeight * selectedRow * 2 + 5;
        }

        // ☲ 绘制滚动指引
        if (scrollOffset == 1) {
          // List scroll arrows appear only in the detail view, and only when there is more than
          // one task.
          if (taskNames.length > 1) {
            if (scrollTop > 0) {
              view.drawSpriteAt(g, view.uiSprites,
                  (GameView.viewWidth >> 1) - 13,
                  col1y + 2,
                  4, 2, null);
            }
            if (scrollTop + visibleRows < taskNames.length) {
              view.drawSpriteAt(g, view.uiSprites,
                  (GameView.viewWidth >> 1) - 13,
                  colCY - 8,
                  4, 3, null);
            }
          }
        }
      } else {
        // ☲ 没有已接任务时居中提示
        GameView.drawLabelColor("无任务",
            col1x + (colCX - col1x) / 2 - GameView.font.stringWidth("无任务") / 2,
            col1y + 4 + (colCY - col1y) / 2 - GameView.font.getHeight() / 2,
            g, 5513217, 5513217, 20);
        s2cX = -1;
        s2cY = -1;
      }

      // ☲ 绘制任务描述
      int lineY = col2y + 4;
      if (labels != null) {
        for (int i = 0; i < selected; i++) {
          int row = cursorPos + i;
          if (row >= labels.length) {
            break;
          }
          GameView.drawLabelColor(labels[row], col2x + 5, lineY, g, 5513217, 5513217, 20);
          lineY += view.lineHeight;
        }
      }

      if (scrollOffset == 1) {
        // The cursor shifts between 0 and 1 pixel every four counts of statSlots[0]: counts 0 to 3
        // give 0, and counts 4 to 7 give 1.
        if (s2cX != -1 && s2cY != -1) {
          // ☲ 选中行的闪动光标
          int blink = game.statSlots[0] / 4 % 2;
          view.drawSpriteAt(g, GameView.glyphSprites, s2cX + blink, s2cY + blink, 5, 2, null);
        }
        // Description arrows appear when lines are hidden above cursorPos or below cursorPos +
        // selected. They are nudged by an offset of 1 to 3 pixels that cycles with statSlots[0].
        int moveOffset = game.statSlots[0] / 2 % 3 + 1;
        if (cursorPos > 0) {
          view.drawSpriteAt(g, view.uiSprites,
              col3x - 24 - moveOffset,
              col3y - 7,
              4, 0, null);
        }
        if (labels != null && cursorPos + selected < labels.length) {
          view.drawSpriteAt(g, view.uiSprites,
              col3x - 28 + moveOffset,
              col3y - 7,
              4, 1, null);
        }
      }

      short[] colFinal = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
      paintStatusIcons(g, GameView.viewWidth - colFinal[0], colFinal[1], 4);

    } else {
      // ☲ 单个任务
      // ☲ 绘制任务名
      String tName = GameView.splitLines(
            view.stringTable[menuMode + 18], (char) 10)[0];
      // The first newline-separated line of stringTable[menuMode + 18] is the task name, which is
      // why loadDescription skips that line.
      GameView.drawLabelColor(tName, col1x + 5, col1y + 4, g, 5513217, 5513217, 20);

      // ☲ 绘制任务描述
      int lineY = col2y + 4;
      if (labels != null) {
        for (int i = 0; i < selected; i++) {
          int row = cursorPos + i;
          if (row >= labels.length) {
            break;
          }
          GameView.drawLabelColor(labels[row], col2x + 5, lineY, g, 5513217, 5513217, 20);
          lineY += view.lineHeight;
        }
      }

      // ☲ 描述的滚动指引
      int moveOffset = game.statSlots[0] / 2 % 3 + 1;
      // In single-task mode the description arrows are drawn in both views, not only in the detail
      // view, and at other positions than in list mode.
      if (cursorPos > 0) {
        view.drawSpriteAt(g, view.uiSprites,
            col3x - 55 - moveOffset,
            col3y - 17,
            4, 0, null);
      }

      if (labels != null && cursorPos + selected < labels.length) {
        view.drawSpriteAt(g, view.uiSprites,
            col3x - 50 + moveOffset,
            col3y - 17,
            4, 1, null);
      }

      short[] colFinal = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 1);
      paintStatusIcons(g, GameView.viewWidth - colFinal[0], colFinal[1], 1);
    }

    // ☲ Clear dirty flags after drawing.
    game.redrawFlags = 0;
  }

  // ═══════════════════════════════════════════════════════════════════
  // ★ Loaders & navigation
  // ═══════════════════════════════════════════════════════════════════

  /** 按 targetId 重新加载任务列表或单个任务的描述 */
  void reloadTasks() {
    // targetId decides the mode. A value of -1 rebuilds the list of tasks in state 1 or 2; any
    // other value loads that one task's description directly.
    this.menuMode = game.targetId;

    if (this.menuMode == -1) {
      // 已接任务列表
      int count = 0;
      for (int i = 0; i < game.heroCounters.length; i++) {
        // listLength ends as the highest matching heroCounters index, not as a count.
        if (game.heroCounters[i][0] == 1 || game.heroCounters[i][0] == 2) { this.listLength = (short)i; count++; }
      }
      // The first pass sizes the arrays and the second fills them in heroCounters order. As a
      // result, taskIndices maps each list entry back to its counter row and to its text at
      // stringTable[index + 18].
      if (count != 0) {
        taskNames    = new String[count];
        taskIndices  = new byte[count];
        count = 0;
        for (int i = 0; i < game.heroCounters.length; i++) {
          if (game.heroCounters[i][0] == 1 || game.heroCounters[i][0] == 2) {
            taskNames[count]   = GameView.splitLines(view.stringTable[i + 18], (char) 10)[0];
            taskIndices[count] = (byte)i;
            count++;
          }
        }
        // ☲ Load labels for the entry at startCol.
        loadDescription(taskIndices[startCol], classId);
      } else {
        // With no matching task both arrays are null. paintIdle then shows 无任务, and handleInput
        // checks for null before calling loadDescription.
        taskNames    = null;
        taskIndices  = null;
      }
    } else {
      // ☲ Recalculate selected and classId from tile coords.
      this.selected = (short)((diffGridPos(this.cursorIndex, 4, this.cursorIndex, 5, true) - 8) / view.lineHeight);
      short[] colB = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 4);
      short col0x = colB[0];
      short rowY  = colB[1];
      short[] colC = view.getTileCoords(null, view.panelSprites,
          GameView.viewWidth / 2, GameView.viewHeight / 2, this.cursorIndex, 5);
      this.classId = (short)(colC[0] - col0x - 10);
      // Here menuMode is itself the task's heroCounters row, so its text is read from
      // stringTable[menuMode + 18].
      loadDescription(this.menuMode, this.classId);
    }
  }

  /** 加载描述 */
  void loadDescription(int taskId, int maxWidth) {
    int i = 0;
    Vector lines = new Vector();
    this.names = GameView.splitLines(view.stringTable[taskId + 18], (char) 10);
    for (int j = 1; j < this.names.length; j++) {
      // The progress type is heroCounters[taskId][1]. Type 0 adds nothing. Type 1 shows the formatted
      // count plus firstItemIndex, capped at the target in [3]. Type 3 shows the formatted count, and
      // any other type shows raw [4]. Type 2 with [4]=3 and [3]=10 appends "   3/10".
      if (j == 2 && game.heroCounters[taskId][1] != 0) {
        // ☲ 任务进度
        if (game.heroCounters[taskId][1] == 1) {
          // For a type 1 example, if countUnitsAt returns 14 and the target in [3] is 10, Math.min
          // caps the count, so the line ends with "   10/10".
          this.names[j] = this.names[j] + "   "
              + Math.min(game.countUnitsAt(game.heroCounters[taskId][2] + game.hero.firstItemIndex, false, false), game.heroCounters[taskId][3]) + "/" + game.heroCounters[taskId][3];
        } else if (game.heroCounters[taskId][1] == 3) {
          this.names[j] = this.names[j] + "   "
              + game.countUnitsAt(game.heroCounters[taskId][2], true, true) + "/" + game.heroCounters[taskId][3];
        } else {
          this.names[j] = this.names[j] + "   "
              + game.heroCounters[taskId][4] + "/" + game.heroCounters[taskId][3];
        }
      }
      String[] wrapped = game.host.wrapLines(this.names[j], maxWidth, false, 0, true);
      for (int k = 0; k < wrapped.length; k++) {
        lines.addElement(wrapped[k]);
      }
    }
    
    // labels is sized to the number of gathered lines. A task with only a name line yields an
    // empty array, not null.
    labels = new String[lines.size()];
    
    for (; i < lines.size(); i++) {
      labels[i] = (String)lines.elementAt(i);
    }
    
    lines.removeAllElements();
  }
}
