/*
 * Shows and drives the skill-tree page of the battle menu. handleInput takes a key code directly,
 * or turns a touch point into one through hit tests, and then runs one switch on that code. The
 * switch moves the cursor, opens or closes overlays, spends or refunds skill points, and writes
 * skills into the hero's slot array. paintIdle draws the same state every frame: link lines, skill
 * tiles, levels, a clipped and auto-scrolling description, and any open overlay. Input resets
 * lineScroll and scrollTimer whenever the skill or page changes. Touch rectangles and drawing both
 * take their positions from getTileCoords tiles, so the two stay aligned.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

/**
 * Battle menu page for the skill tree. scrollOffset 0 is the overview and 1 is the tree itself.
 * pageFlag picks an overlay on the tree: 0 none, 1 slot picker, 2 full description, 3 option list.
 * A skill's global index is cursorPos + skillCount * game.difficulty; with 7 per page, page 1 and
 * cursorPos 2, that is index 9.
 */
public class SkillPanel extends BattleMenu {
  /**
   * Pixel offset subtracted from the description's y position. The auto-scroll raises it by 1 per
   * paint and sets it back to 0 once it passes the overflow height.
   */
  short lineScroll = 0;
  /**
   * Raised by 3 on each paint while the description overflows. lineScroll only advances while this
   * lies between lineHeight and 4 * lineHeight, and then it drops back to 0.
   */
  short scrollTimer = 0;
  /**
   * Wrapped description lines from the last paint of the tree page. It starts as one empty line so
   * length checks work before the first paint.
   */
  String[] descLines = {""};
  /**
   * First visible line of the full-description overlay (pageFlag 2). Direction keys move it and
   * paintLines reads it.
   */
  int descScroll;
  /**
   * Skills per page and the stride of the global index. The reset code covers skillCount * 3
   * entries, which is 21 here.
   */
  int skillCount = 7;

  public SkillPanel(GameState g) {
    super(g);
    this.view = g.host;
    // Cursor starts on the page's first skill tile, which is tile 4.
    cursorPos = 0;
  }

  /**
   * k is a key code. A non-zero point packs touch x in its upper 16 bits and y in its lower 16
   * bits, and k is then replaced by hit-test results. When input is locked only the touch decoding
   * is skipped, and the switch still acts on k as passed in.
   */
  void handleInput(int k, int flag, int point) {
    // -1 means no skill tile or slot cell was hit.
    int selection_ = -1;
    if (!game.hero.inputLocked && !view.menuLocked) {
      view.clearHitBoxes();
      if (point != 0) {
        short itemX = 0;
        short itemY = 0;
        short[] coords;
        game.host.playEffectSlot(66);
        // For example, point (120 << 16) | 300 gives i = 120 and j = 300.
        int i = point >> 16;
        int j = point & 0xffff;
        view.clearTouch();

        coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 0);
        itemX = coords[0];
        itemY = coords[1];

        coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
        // Button 1 covers the 140x70 area up and to the left of tile 1 and yields -7, which the
        // switch treats as back or close.
        view.setButton(1, coords[0] - 140, coords[1] - 70, 140, 70, -7);
        k = view.hitTest(i, j);
        selectAtPoint(i, j);
        if (scrollOffset == 0) {
          // On the overview, an 800x390 box starting 400 left of and 150 above the screen centre
          // yields -6, which enters the tree.
          view.setButton(2, GameView.viewWidth / 2 - 400, GameView.viewHeight / 2 - 150, 400 * 2, 195 * 2, -6);
          k = view.hitTest(i, j);
        } else if (pageFlag == 0) {
          int j1 = 0;
          selection_ = -1;
          lineScroll = 0;
          scrollTimer = 0;
          // Skill tiles are tested only when no button was hit.
          if (k == 0) {
            int[] touchPoint = new int[4];
            // Each skill tile accepts an 80x80 square centred on tile j1 + 4, the same tiles
            // paintIdle draws on. A later match overrides an earlier one.
            for (j1 = 0; j1 < skillCount; j1++) {
              coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, j1 + 4);
              touchPoint[0] = coords[0] - 40;
              touchPoint[1] = coords[1] - 40;
              touchPoint[2] = coords[0] + 40;
              touchPoint[3] = coords[1] + 40;
              if (GameView.inRect(touchPoint, i, j)) {
                if (j1 != cursorPos) {
                  lineScroll = 0;
                }
                cursorPos = (short) j1;
                selection_ = j1;
              }
            }
          }
          // With no skill tile hit, check tile 12 (reset, code 48), tile 15 (120x50) and tile 16
          // (126x43, reaching 13 above and 30 below its point).
          if (selection_ == -1) {
            int[] touchRect = new int[4];
            coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 12);
            view.setButton(2, coords[0] - 20, coords[1] - 4, 20 * 4, 15 * 2, 48);
            coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 15);
            touchRect[0] = coords[0] - 60;
            touchRect[1] = coords[1] - 25;
            touchRect[2] = coords[0] + 60;
            touchRect[3] = coords[1] + 25;
            if (GameView.inRect(touchRect, i, j)) {
              // Column 5 of skillLevels equal to 1 marks the skill as opened; any other value
              // shows the not-opened message.
              if (game.hero.skillLevels[cursorPos + skillCount * game.difficulty][5] == 1) {
                // getSpellCost returns the character level the skill needs. stats[25] must
                // reach it before the skill can be upgraded or assigned.
                if (getSpellCost(cursorPos + skillCount * game.difficulty) > game.hero.stats[25]) {
                  MessageDialog.getInstance(game).show("需要人物等级达到" + getSpellCost(cursorPos + skillCount * game.difficulty), (short[]) null, 2);
                } else {
                  // Mode 0 tries to raise the selected skill one level.
                  upgradeSkill(0);
                }
              } else {
                MessageDialog.getInstance(game).show("该技能尚未开启", (short[]) null, 2);
              }
            }
            coords = view.getTileCoords(null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 16);
            touchRect[0] = coords[0] - 63;
            touchRect[1] = coords[1] - 13;
            touchRect[2] = coords[0] + 63;
            touchRect[3] = coords[1] + 30;
            if (GameView.inRect(touchRect, i, j)) {
              if (game.hero.skillLevels[cursorPos + skillCount * game.difficulty][5] == 1) {
                if (getSpellCost(cursorPos + skillCount * game.difficulty) > game.hero.stats[25]) {
                  MessageDialog.getInstance(game).show("需要人物等级达到" + getSpellCost(cursorPos + skillCount * game.difficulty), (short[]) null, 2);
                } else {
                  // Mode 1 opens the slot picker if the skill has a level.
                  upgradeSkill(1);
                }
              } else {
                MessageDialog.getInstance(game).show("该技能尚未开启", (short[]) null, 2);
              }
            }
            // Hit-tests again so the reset button registered on tile 12 can produce its code.
            k = view.hitTest(i, j);
          }
        } else if (pageFlag == 3) {
          k = hitActionMenu(i, j);
        } else if (pageFlag == 1) {
          // Slot picker cells are 105 wide in one row of three, starting 52 left of the first cell
          // centre. This matches the drawn spacing i1 * 70 * 3 / 2, which gives 0, 105 and 210.
          short sx1 = 350;
          short cellX = (short) (70 + (GameView.viewWidth / 2 - sx1 / 2));
          short sy1 = (short) (GameView.viewHeight / 2 - 80 + 40);
          view.clearTouch();
          // Two 40x40 corner buttons at the panel's bottom: -6 confirms and -7 goes back.
          view.setButton(0, GameView.viewWidth / 2 - 175, GameView.viewHeight / 2 + 80 - 40, 40, 40, -6);
          view.setButton(1, GameView.viewWidth / 2 + 175 - 40, GameView.viewHeight / 2 + 80 - 40, 40, 40, -7);
          k = view.hitTest(i, j);
          selection_ = view.findHitCell(i, j, 1, 3, cellX - 52, sy1 - 30, 105, 60, 0, 0);
          if (selection_ != -1) {
            // tapping the already selected slot confirms it
            if (selection_ == startCol) {
              // 53 runs the same confirm branch as -6, so a second tap on a slot assigns the
              // skill.
              k = 53;
            }
            startCol = (short) selection_;
          }
        } else if (pageFlag == 2) {
          view.clearTouch();
          // The 75x75 bottom-right button closes the overlay. The left and right 140x300 halves
          // yield 50 and 56, which the direction branch uses to move descScroll.
          view.setButton(0, GameView.viewWidth / 2 + (280 / 2) - 75, GameView.viewHeight / 2 + 150 - 75, 75, 75, -7);
          view.setButton(1, (GameView.viewWidth >> 1) - 140, GameView.viewHeight / 2 - 150, 140, 20 * 15, 50);
          view.setButton(2, GameView.viewWidth >> 1, GameView.viewHeight / 2 - 150, 140, 20 * 15, 56);
          k = view.hitTest(i, j);
        }
      }
    }
    switch (k) {
      case -7:
        // On the tree with no overlay, back returns to the overview with cursor and scroll
        // cleared. With an overlay open, back closes just that overlay.
        if (scrollOffset == 1 && pageFlag == 0) {
          scrollOffset = 0;
          lineScroll = 0;
          scrollTimer = 0;
          cursorPos = 0;
        } else {
          switch (pageFlag) {
            case 1:
              startCol = 0;
              pageFlag = 0;
              break;
            case 3:
              // Closing the option list also resets its row and clears the buffer.
              pageIndex = 0;
              clearBuffer();
              pageFlag = 0;
              break;
            case 2:
              pageFlag = 0;
              break;
            case 0:
              // Back from the overview leaves the panel through resetBattle. The early return
              // skips resetInput and the cursorIndex and redraw updates at the end.
              game.itemFlagA = false;
              lineScroll = 0;
              scrollTimer = 0;
              cursorPos = 0;
              resetBattle();
              return;
            default:
              break;
          }
        }
        view.resetInput();
        break;
      case -6:
      case -5:
      case 53:
        // Confirm on the overview enters the tree at the first skill.
        if (scrollOffset == 0) {
          lineScroll = 0;
          scrollTimer = 0;
          scrollOffset = 1;
          cursorPos = 0;
        } else if (pageFlag != 0) {
          switch (pageFlag) {
            case 1:
              // Writes the global index into the chosen slot, then clears every other slot holding
              // the same skill. For example, with skill 9 in slot 2, assigning it to slot 0 gives
              // slot 0 = 9 and slot 2 = -1.
              game.hero.skillSlots[startCol] = (byte) (cursorPos + skillCount * game.difficulty);
              for (int i1 = 0; i1 < 6; i1++) {
                if (i1 != startCol
                        && (cursorPos + skillCount * game.difficulty) == game.hero.skillSlots[i1]) {
                  game.hero.skillSlots[i1] = -1;
                }
              }
              startCol = 0;
              pageFlag = 0;
              break;
            case 3:
              // Confirm in the option list runs upgradeSkill with the highlighted row, so row 0
              // upgrades and row 1 opens the slot picker.
              upgradeSkill(pageIndex);
              break;
            default:
              break;
          }
        }
        view.resetInput();
        break;
      // directional keys and their number-pad equivalents
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        if (scrollOffset == 0) {
          // On the overview, -4, -3, 52 and 54 go to openPanel, and -2 or 56 enter the tree.
          if (k == -4 || k == -3 || k == 52 || k == 54) {
            openPanel(k, cursorIndex);
          }
          if (k == -2 || k == 56) {
            lineScroll = 0;
            scrollTimer = 0;
            scrollOffset = 1;
            cursorPos = 0;
          }
        } else if (pageFlag == 0) {
          lineScroll = 0;
          scrollTimer = 0;
          String[] str1 = {""};
          // Column 6 of data row cursorPos holds four '/'-separated target tiles. Because the row
          // is the page-local cursorPos, every page shares one layout. If the field is "3/1/0/2",
          // key 56 moves the cursor to 3. An empty field leaves the cursor where it is.
          game.host.accessSlot(view.skillData, cursorPos, 6, 0, str1, false);
          if (!str1[0].equals("")) {
            str1 = GameView.splitLines(str1[0], '/');
            if (k == -2 || k == 56) {
              cursorPos = (short) Integer.parseInt(str1[0]);
            } else if (k == -4 || k == 54) {
              cursorPos = (short) Integer.parseInt(str1[1]);
            } else if (k == -1 || k == 50) {
              cursorPos = (short) Integer.parseInt(str1[2]);
            } else {
              // The fourth field serves the two codes not tested above, -3 and 52.
              cursorPos = (short) Integer.parseInt(str1[3]);
            }
          }
        } else if (pageFlag == 1) {
          // Moves between the three slot cells.
          startCol = (byte) GameView.moveCursor(startCol, 3, k, 1);
        } else if (pageFlag == 2) {
          String[] shuxing = {""};
          // Wraps to width 270 with 290 / lineHeight visible rows, the same values paintIdle uses.
          // With 20 lines and lineHeight 20, 14 fit, so descScroll ranges over 7 values, 0 to 6.
          game.host.accessSlot(view.skillData, cursorPos + skillCount * game.difficulty, 7, 0, shuxing, false);
          shuxing = view.wrapLines(getSkillName(cursorPos) + "：\n" + shuxing[0], 270, false, 0, true);
          int skillDescLines = 290 / view.lineHeight;
          if (shuxing.length > skillDescLines) {
            descScroll = GameView.moveCursor(descScroll, (shuxing.length - skillDescLines) + 1, k, 2);
          }
        } else if (pageFlag == 3) {
          // Moves the highlighted row within the option list.
          pageIndex = (byte) GameView.moveCursor(pageIndex, itemSlots.length, k, 2);
        }
        view.resetInput();
        break;
      case 48:
        // The reset runs only on the tree page and only if the dialog is accepted and 10000 gold
        // is on hand. If column 1 levels over the 21 entries are 3, 2 and 5 and all others are 0,
        // stepCount gains 10. The levels are then zeroed and all six slots emptied.
        if (scrollOffset != 0
                && pageFlag == 0) {
          if (MessageDialog.getInstance(game).show("是否花费10000金重置技能点数？", 0)) {
            if (game.hero.gold >= 10000) {
              game.hero.gold -= 10000;
              int skp = 0;
              for (int i3 = 0; i3 < (skillCount * 3); i3++) {
                skp += game.hero.skillLevels[i3][1];
              }
              game.hero.stepCount += skp;
              for (int i6 = 0; i6 < (skillCount * 3); i6++) {
                game.hero.skillLevels[i6][1] = 0;
              }
              for (int i7 = 0; i7 < 6; i7++) {
                game.hero.skillSlots[i7] = -1;
              }
              MessageDialog.getInstance(game).show("技能点已全部归还，请重新分配技能", (short[]) null, 2);
            } else {
              MessageDialog.getInstance(game).show("金钱不足", (short[]) null, 2);
            }
          }
        }
        view.resetInput();
        break;
      default:
        break;
    }
    // After any handled input the cursor layer is set to 2 and redraw bit 1 is raised; paintIdle
    // clears the flags.
    cursorIndex = 2;
    game.redrawFlags |= 1;
  }

  @Override
  void paintIdle(CanvasPainter b, int panelX) {
    short x = 0;
    short y = 0;
    paintCursor(b, cursorIndex, 0);
    short[] ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 2);
    short mouseX = ss[0];
    short mouseY = ss[1];
    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 3);
    short mouseX1 = ss[0];
    short mouseY1 = ss[1];
    String[] str1 = {""};
    // Position of the selected skill's tile, used later for the highlight.
    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, cursorPos + 4);
    short spx = ss[0];
    short spy = ss[1];
    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 4);
    short skillNameY = (short) (ss[0] - GameView.viewWidth / 2 + 45);
    short skillNameX = (short) (ss[1] - GameView.viewHeight / 2 + 62);
    // connection lines between skills
    for (int i1 = 0; i1 < skillCount; i1++) {
      ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, i1 + 4);
      int mx1 = ss[0];
      int my1 = ss[1];
      // Column 5 holds '/'-separated global indices of linked skills. Subtracting the page offset
      // and adding 4 turns each into a tile number: on page 1, link 9 becomes tile 9 - 7 + 4 = 6.
      // The first link is drawn 3 px thick and later ones 1 px; a later 0 is skipped.
      game.host.accessSlot(view.skillData, i1 + skillCount * game.difficulty, 5, 0, str1,
              false);
      if (!str1[0].equals("")) {
        b.setColor(0xffffff);
        str1 = GameView.splitLines(str1[0], '/');
        ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, Integer.parseInt(str1[0]) - skillCount * game.difficulty + 4);
        x = ss[0];
        y = ss[1];
        b.drawLine(mx1, my1, x, y);
        b.drawLine(mx1 - 1, my1, x - 1, y);
        b.drawLine(mx1 + 1, my1, x + 1, y);
        for (int i2 = 1; i2 < str1.length; i2++) {
          if (Integer.parseInt(str1[i2]) != 0) {
            ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, Integer.parseInt(str1[i2]) - skillCount * game.difficulty + 4);
            x = ss[0];
            y = ss[1];
            b.drawLine(mx1, my1, x, y);
          }
        }
      }
    }
    for (int i1 = 0; i1 < skillCount; i1++) {
      ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, i1 + 4);
      x = ss[0];
      y = ss[1];
      // Layers each tile: frame 22 background, then the icon chosen by global index, then frame 21
      // shading if the skill is unopened or still at level 0.
      view.drawSpriteAt(b, GameView.glyphSprites, x, y, 8, 22, null);
      view.drawSpriteAt(b, GameView.glyphSprites, x, y, 8, i1 + skillCount * game.difficulty, null);
      if (game.hero.skillLevels[skillCount * game.difficulty + i1][5] == 0 || game.hero.skillLevels[skillCount * game.difficulty + i1][1] == 0) {
        view.drawSpriteAt(b, GameView.glyphSprites, x, y, 8, 21, null);
      }
      // A skill above the hero's level is shaded again and gets mark 27 with the needed level
      // beside it. The level text is shifted 24 px left for two digits or 12 px for one.
      if (getSpellCost(skillCount * game.difficulty + i1) > game.hero.stats[25]) {
        int level = getSpellCost(skillCount * game.difficulty + i1);
        view.drawSpriteAt(b, GameView.glyphSprites, x, y, 8, 21, null);
        view.drawSpriteAt(b, GameView.glyphSprites, x, y, 1, 27, null);
        if (level > 9) {
          game.host.drawGlyphs(b, x - 24, y, level + "", false, null, 10, 24);
        } else {
          game.host.drawGlyphs(b, x - 12, y, level + "", false, null, 10, 24);
        }
      }
      // Shows "level/max", with max taken from data column 9. The level sits 14 px per digit left
      // of the slash, so a level of 10 or more starts 28 px left.
      byte point = game.hero.skillLevels[skillCount * game.difficulty + i1][1];
      drawText(b, x - 7, y - 48, "/" + view.accessSlot(game.host.skillData, (skillCount * game.difficulty) + i1, 9, 0, null, false), null);
      if (point < 10) {
        drawText(b, x - 7 - 14, y - 48, point + "", null);
      } else {
        drawText(b, x - 7 - 28, y - 48, point + "", null);
      }
    }
    // Tile 11 shows stepCount, the pool that upgrades spend from and the reset refunds into.
    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 11);
    view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 16, 21, null);
    game.host.drawGlyphs(b, ss[0] + 60, ss[1] + 1, game.hero.stepCount + "", false, null, 10, 24);
    // The reset button is drawn only on the tree page, the same page where input registers it.
    if (scrollOffset == 1) {
      ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 12);
      view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 16, 23, null);
    }

    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 13);
    x = ss[0];
    y = ss[1];
    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 14);
    // Clips to the description box, inset 2 px at the sides and 3 px at top and bottom.
    b.setClip(x + 2, y + 3, ss[0] - x - 4, ss[1] - y - 6);
    game.host.accessSlot(view.skillData, cursorPos
            + skillCount * game.difficulty, 7, 0, str1, false);
    String str2 = "" + str1[0];
    // An unopened skill shows a placeholder instead of its description.
    if (game.hero.skillLevels[cursorPos + skillCount * game.difficulty][5] == 0) {
      str2 = "????";
    }
    short strw = (short) GameView.font.stringWidth(str2);

    if (scrollOffset == 1) {
      // height is the number of whole lines that fit, and left_padding centres the leftover space.
      // A 130 px box with lineHeight 20 fits 6 lines with 5 px padding. The loop stops when lines
      // run out, and lines below the box are cut by the clip.
      descLines = view.wrapLines(str2, ss[0] - x - 10, false, 0, true);
      int height = (ss[1] - y) / view.lineHeight;
      int canvas_half_height = ss[1] - y;
      int left_padding = (ss[1] - y
              - (view.lineHeight * (height))) / 2;

      for (int i1 = 0; i1 < canvas_half_height; i1++) {
        if (i1 >= descLines.length) {
          break;
        }
        GameView.drawLabelColor(descLines[i1], x + 5, y + left_padding -
                lineScroll,
                b, 0x542001, 0x542001, 20);

        left_padding += view.lineHeight;
      }
      // auto-scroll a description that does not fit
      if (descLines.length > height
              && pageFlag == 0) {
        // With lineHeight 20, scrolling starts on the 7th paint, when the timer reaches 21. It
        // then moves 1 px per paint for 20 paints, up to timer 78. At 81 the timer resets, so each
        // cycle advances exactly one line. The scroll stops while any overlay is open.
        scrollTimer += 3;
        if (scrollTimer > view.lineHeight) {

          if (scrollTimer <= view.lineHeight * 4) {
            lineScroll += 1;
          } else {
            scrollTimer = 0;
          }
        }
        // Returns to the top once the text has scrolled past its overflow, (descLines.length -
        // height) * lineHeight.
        if (lineScroll > (descLines.length - height) * view.lineHeight) {
          scrollTimer = 0;
          lineScroll = 0;
        }
      }
      // Tile 15 and tile 16 buttons share frame 17 as a base and carry labels 19 and 18; they
      // match the touch rectangles in handleInput.
      ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 15);
      view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 22, 17, null);
      view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 22, 19, null);
      ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 16);
      view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 22, 17, null);
      view.drawSpriteAt(b, GameView.glyphSprites, ss[0], ss[1], 22, 18, null);
    }
    if (spx != -1 && spy != -1) {
      if (scrollOffset == 1) {
        int v = 0;
        if (pageFlag == 0) {
          // The offset cycles 1, 2, 3 as statSlots[0] advances: values 0 and 1 give 1, 2 and 3
          // give 2, 4 and 5 give 3. It stays at 1 while an overlay is open.
          v = (game.statSlots[0] / 2) % 3 + 1;
        } else {
          v = 1;
        }
        view.drawSpriteAt(b, GameView.glyphSprites, spx + v, spy + v, 5, 2, null);
      }
    }
    // Restores the full-screen clip so the overlays and icons below are not cut to the description
    // box.
    b.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
    if (pageFlag == 1) {

      short sx1 = 350;
      short sy1 = 160;
      // The slot picker is a 360x160 panel. Cell centres sit 70, 175 and 280 px from its left
      // edge, with localStrings 55 to 57 centred beneath as labels.
      view.drawSprite(b, GameView.viewWidth / 2 - sx1 / 2 - 5, GameView.viewHeight / 2 - 80, sx1 + 10, sy1, 0xe7dfb5, 32, 32, 1, 5, 3);

      for (int i1 = 0; i1 < 3; i1++) {
        x = (short) (GameView.viewWidth / 2 - sx1 / 2 + 70 + i1 * 70 * 3 / 2);
        y = (short) (GameView.viewHeight / 2 - 80);
        y += 40;
        view.drawSpriteAt(b, GameView.glyphSprites, x, y, 8, 22, null);
        if (game.hero.skillSlots[i1] != -1) {
          game.host.drawSpriteAt(b, GameView.glyphSprites, x, y,
                  8, game.hero.skillSlots[i1], null);
        }
        GameView.drawLabelColor(game.localStrings[55 + i1], x - GameView.font.stringWidth(game.localStrings[55
                + i1]) / 2, y + 35, b, 0x542001, 0x542001, 20);
        if (i1 == startCol) {
          int v = 0;
          v = (game.statSlots[0] / 2) % 3 + 1;
          view.drawSpriteAt(b, GameView.glyphSprites, x + v, y + v, 5, 2, null);
        }
      }

      paintStatusIcons(b, GameView.viewWidth / 2 - sx1 / 2,
              GameView.viewHeight / 2 + 80, 3);
    }
    if (pageFlag == 2) {
      short sx1 = 280;
      short sy1 = 300;
      // Uses the same wrap width (sx1 - 10 = 270) and 290 / lineHeight rows as handleInput. The
      // arrows appear only when lines lie above or below the visible window.
      view.drawSprite(b, GameView.viewWidth / 2 - sx1 / 2 - 5, GameView.viewHeight / 2 - 150, sx1 + 10, sy1, 0xe7dfb5, 32, 32, 1, 5, 3);
      game.host.accessSlot(view.skillData, cursorPos + skillCount * game.difficulty, 7, 0, str1, false);
      str1 = view.wrapLines(getSkillName(cursorPos) + "：\n" + str1[0], sx1 - 10, false, 0, true);
      MessageDialog.getInstance(game).paintLines(b, GameView.viewWidth / 2 - sx1 / 2 + 5, GameView.viewHeight / 2 - 150 + 5, sx1 + 10, sy1 - 5, str1, descScroll, null, 0x542001, 0x542001, false);
      int skillDescLines = (290) / view.lineHeight;
      if (descScroll > 0) {
        view.drawSpriteAt(b, view.uiSprites, GameView.viewWidth / 2 - 35, GameView.viewHeight / 2 + 150 - 25, 4, 2, null);
      }
      if (skillDescLines + descScroll < str1.length) {
        view.drawSpriteAt(b, view.uiSprites, GameView.viewWidth / 2 + 5, GameView.viewHeight / 2 + 150 - 25, 4, 3, null);
      }
      paintStatusIcons(b, GameView.viewWidth / 2 - sx1 / 2, GameView.viewHeight / 2 + 150, 2);

    }
    if (pageFlag == 3) {
      // Panel height is 50 per row plus one extra 50. The menu geometry is stored on view for
      // shared menu handling, and the highlight follows pageIndex.
      short sy1 = (short) ((itemSlots.length + 1) * 50);
      short sx1 = 200;
      view.drawSprite(b, GameView.viewWidth / 2 - sx1 / 2 - 5, GameView.viewHeight / 2 - sy1 / 2, sx1 + 10, sy1, 0xe7dfb5, 32, 32, 1, 5, 3);
      paintStatusIcons(b, GameView.viewWidth / 2 - sx1 / 2, GameView.viewHeight / 2 + sy1 / 2, 3);
      view.menuX = GameView.viewWidth / 2 - sx1 / 2;
      view.menuY = GameView.viewHeight / 2 - sy1 / 2 + 50 + 5;
      view.menuWidth = sx1;
      view.menuStep = 4 * 5;
      for (int i1 = 0; i1 < itemSlots.length; i1++) {

        view.drawSpriteAt(b, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2 - sy1 / 2 + 5 + 13 + i1 * 50, 22, itemSlots[i1], null);
        if (i1 == pageIndex) {
          int v = 0;
          v = (game.statSlots[0] / 2) % 3 + 1;
          view.drawSpriteAt(b, GameView.glyphSprites, GameView.viewWidth / 2 + 6 + v, GameView.viewHeight / 2 - sy1 / 2 + 5 + i1 * 50 + 20 + v, 5, 2, null);
        }
      }
    }

    ss = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, 1);
    // The x of tile 1 is mirrored from the right screen edge.
    paintStatusIcons(b, GameView.viewWidth - ss[0], ss[1], 4);

    // Clears every redraw flag after a full paint; handleInput raises bit 1 again.
    game.redrawFlags = 0;
  }

  void drawText(CanvasPainter b, int x, int y, String str, short[] color) {
    // Passes 6 and 14 where the other glyph calls in this class pass 10 and 24.
    game.host.drawGlyphs(b, x, y, str, false, color, 6, 14);
  }

  /**
   * Takes a page-local index and adds the page offset before reading the name from data column 0.
   */
  String getSkillName(int index) {
    String[] name = {""};
    game.host.accessSlot(view.skillData, index + skillCount * game.difficulty, 0, 0, name, false);
    return name[0];

  }

  /**
   * Character level that the skill needs before it can be upgraded or assigned, from column 2 of
   * the skill data.
   */
  int getSpellCost(int skill) {
    // The index here is already global, unlike in getSkillName.
    return view.accessSlot(view.skillData, skill, 2, 0, null, false);
  }

  /**
   * Mode 0 spends one point to raise the selected skill. Mode 1 opens the slot picker. Any other
   * value does nothing.
   */
  void upgradeSkill(int i) {
    String requirement = null;
    switch (i) {
      case 0:
        String[] gd = {""};
        // Column 10 holds up to three prerequisites separated by '%', each "skill/level". A skill
        // of -1 means none. Every listed skill must already have at least that level in skillLevels
        // column 1.
        view.accessSlot(view.skillData, cursorPos + skillCount * game.difficulty, 10, 0, gd, false);
        // Same max level that paintIdle shows after the slash.
        byte maxLevel = (byte) view.accessSlot(game.host.skillData, cursorPos + skillCount * game.difficulty, 9, 0, null, false);
        // Prerequisite indices are global and read straight into skillLevels. "3/5%-1/0" requires
        // skill 3 at level 5 or more and nothing else.
        gd = GameView.splitLines(gd[0], '%');
        String[] gd2 = GameView.splitLines(gd[0], '/');
        boolean prereqMet = true;
        if (Integer.parseInt(gd2[0]) != -1) {
          if (game.hero.skillLevels[Integer.parseInt(gd2[0])][1] < Integer.parseInt(gd2[1])) {
            prereqMet = false;
          }
        }
        if (gd.length > 1) {
          gd2 = GameView.splitLines(gd[1], '/');
          if (Integer.parseInt(gd2[0]) != -1) {
            if (game.hero.skillLevels[Integer.parseInt(gd2[0])][1] < Integer.parseInt(gd2[1])) {
              prereqMet = false;
            }
          }
        }
        if (gd.length > 2) {
          gd2 = GameView.splitLines(gd[2], '/');
          if (Integer.parseInt(gd2[0]) != -1) {
            if (game.hero.skillLevels[Integer.parseInt(gd2[0])][1] < Integer.parseInt(gd2[1])) {
              prereqMet = false;
            }
          }
        }
        if (prereqMet) {
          // Needs a level below max and at least one unspent point. Success raises column 1 by
          // one, copies data column 1 into column 3, and data column 4 into both columns 2 and 4.
          if (game.hero.skillLevels[cursorPos + skillCount * game.difficulty][1] < maxLevel) {
            if (game.hero.stepCount >= 1) {
              view.noop();
              game.hero.skillLevels[cursorPos + skillCount * game.difficulty][1]++;
              game.hero.stepCount -= 1;
              game.hero.skillLevels[cursorPos + skillCount * game.difficulty][3] = (byte) view.accessSlot(game.host.skillData, cursorPos + skillCount * game.difficulty, 1, 0, null, false);
              byte tmp_cd = (byte) (game.host.accessSlot(game.host.skillData, cursorPos + skillCount * game.difficulty, 4, 0, null, false));
              game.hero.skillLevels[cursorPos + skillCount * game.difficulty][2] = tmp_cd;
              game.hero.skillLevels[cursorPos + skillCount * game.difficulty][4] = tmp_cd;
            } else {
              // The number 1 is appended to the localized text.
              requirement = game.localStrings[93] + 1;
              MessageDialog.getInstance(game).show(requirement, (short[]) null, 2);
            }
          } else {
            MessageDialog.getInstance(game).show(
                    game.localStrings[94], (short[]) null, 2);
          }
        } else {

          MessageDialog.getInstance(game).show("上一级技能需要5点", (short[]) null, 2);
        }
        // Mode 0 always closes the overlay and clears the buffer, whether or not the upgrade
        // happened.
        pageFlag = 0;
        clearBuffer();
        break;
      case 1:
        // Only a skill with at least one level can open the slot picker. Otherwise a localized
        // message is shown and the page is unchanged.
        if (game.hero.skillLevels[cursorPos + skillCount * game.difficulty][1] > 0) {
          pageIndex = 0;
          pageFlag = 1;
        } else {
          MessageDialog.getInstance(game).show(game.localStrings[96], (short[]) null, 2);
        }
        clearBuffer();
        break;
      default:
        break;
    }
  }
}
