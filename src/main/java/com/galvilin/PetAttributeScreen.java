/*
 * Runs a pet attribute panel. The left side shows the ally's sprite, its derived stats, four
 * point-spend rows and an active toggle. The right side shows a paged grid of menuItems, and the
 * selected entry can be used or opened as text. handleInput turns a touch into a key code through
 * hit boxes, then one switch acts on that key according to scrollOffset (0 unfocused, 1 focused),
 * pageFlag (0 main, 1 option popup, 2 detail text) and menuMode (0 attribute rows, 1 item grid).
 * paintIdle draws from those same fields and clears game.redrawFlags, and buildOptionList fills
 * the itemSlots that the popup layout, its hit test and useOption all index by pageIndex.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class PetAttributeScreen extends BattleMenu {

	/**
	 * Auto-scroll state for the description: offset3 is the pixel scroll applied to the text, and
	 * offset4 is a tick counter that times the pause before each pass; focus and navigation
	 * changes reset both.
	 */
	short offset3 = 0;
	short offset4 = 0;

	/**
	 * Wrapped text rebuilt by paintIdle, so handleInput bounds detail scrolling by the length of
	 * the most recently painted text.
	 */
	String[] textLines = new String[] { "" };

	/**
	 * First visible line of the detail page; useOption sets it to 0 whenever that page opens.
	 */
	int scrollIndex;

	/**
	 * gridParams holds columns, visible rows and cell size in pixels, in that order, so the grid
	 * starts as 4 by 2 cells of 35 pixels and listLength as 8.
	 */
	public PetAttributeScreen(GameState artgame) {
		super(artgame);
		view = artgame.host;
		this.gridParams[2] = 35;
		this.gridParams[1] = 2;
		this.gridParams[0] = 4;
		this.listLength = (short) (this.gridParams[0] * this.gridParams[1]);
	}

	/**
	 * touch packs x into the high 16 bits and y into the low 16 bits, so 0x00640032 means x=100,
	 * y=50. When hero.inputLocked is set, touch handling is skipped but key still reaches the
	 * switch.
	 */
	void handleInput(int key, int action, int touch) {
		if (!game.hero.inputLocked) {
			view.clearHitBoxes();
			// Rebuilds the list first so that listLength matches the current items before any grid
			// hit test uses it.
			buildMenuList(4, startRow);
			this.listLength = pageSize(0, 0);
			if (touch != 0) {// touch click
				int x = touch >> 16;
				int y = touch & 65535;
				view.clearTouch();

				// Tiles 0 and 1 bound the panel: confirm (-6) is placed at its bottom-left corner
				// and close (-7) at its top-right corner.
				short[] back_out = view.getTileCoords(null, view.panelSprites,
						GameView.viewWidth / 2, GameView.viewHeight / 2,
						cursorIndex, 0);
				short left = back_out[0];
				short top = back_out[1];
				short[] back_out2 = view.getTileCoords(null, view.panelSprites,
						GameView.viewWidth / 2, GameView.viewHeight / 2,
						cursorIndex, 1);

				view.setButton(0, left, back_out2[1] - 40, 40, 40, -6);
				view.setButton(1, back_out2[0] - 50, top, 50, 50, -7);
				key = view.hitTest(x, y);
				selectAtPoint(x, y);
				// While unfocused, a centred 800x390 box mapped to -6 is registered so that a tap
				// on the panel can focus it.
				if (scrollOffset == 0) {
					view.setButton(2, GameView.viewWidth / 2 - 400,
							GameView.viewHeight / 2 - 150, 800, 390, -6);
					key = view.hitTest(x, y);
				} else if (pageFlag == 0) {
					// Rows and grid are checked only when hitTest gave 0.
					if (key == 0) {
						boolean singleui = false;
						int ux = -1;
						// attribute rows are 22x22 touch cells
						for (int i = 0; i < 5; i++) {
							back_out = view.getTileCoords(null, view.panelSprites,
									GameView.viewWidth / 2,
									GameView.viewHeight / 2, cursorIndex,
									i + 22);
							// ux keeps the last row whose 22-pixel cell holds the point, so
							// overlapping cells resolve to the higher row.
							ux = (x <= back_out[0] + 22) && (x >= back_out[0])
									&& (y <= back_out[1] + 22)
									&& (y >= back_out[1]) ? i : ux;
						}
						// A hit on a row moves focus to attribute mode and resets the grid cursor.
						if (ux != -1) {
							singleui = true;
							// tapping the selected entry again confirms it
							key = ux == this.pageIndex && this.menuMode == 0 ? 53
									: key;
							this.pageIndex = (short) ux;
							this.menuMode = 0;
							this.cursorPos = 0;
						}
						// With no row hit, the area at tile 27 is registered as key 48 (the point
						// reset), then the grid starting at tile 6 is tested.
						if (singleui == false) {
							back_out = view.getTileCoords(null, view.panelSprites,
									GameView.viewWidth / 2,
									GameView.viewHeight / 2, cursorIndex, 27);
							view.setButton(2, back_out[0] - 10,
									back_out[1] - 12, 80, 24, 48);

							back_out = view.getTileCoords(null, view.panelSprites,
									GameView.viewWidth / 2,
									GameView.viewHeight / 2, cursorIndex, 6);

							key = view.hitTest(x, y);
							if (key == 0) {// grid
								// ofs is 1 when listLength is not a multiple of num, otherwise 0,
								// so rows is the rounded-up row count: 10 items in 4 columns gives
								// 3 rows, capped to 2.
								int num = this.gridParams[0];
								int ofs = ((num - 1) + this.listLength % num)
										/ num;
								int rows = this.listLength / num + ofs;
								if (rows > this.gridParams[1])
									rows = this.gridParams[1];
								// Page of the cursor: with 8 visible cells, cursorPos 9 gives
								// shiftN 1 and baseIndex 8, so hit cells are offset to the page
								// paintIdle draws.
								int shiftN = this.cursorPos
										/ (this.gridParams[0] * rows);
								int baseIndex = shiftN
										* (this.gridParams[0] * rows);

								int selected = view.findHitCell(x, y, rows,
										num, back_out[0] - 30 + 38,
										back_out[1] - 2, this.gridParams[2],
										this.gridParams[2], 0, 0);
								// Cells past the end of the list on the last page are ignored.
								if (selected != -1
										&& selected + baseIndex < this.listLength) {
									// Tapping the already selected cell in grid mode confirms it.
									key = selected + baseIndex == this.cursorPos
											&& this.menuMode == 1 ? 53 : key;
									this.cursorPos = (short) (selected + baseIndex);
									this.pageIndex = 0;
									this.menuMode = 1;
								}
							}
						}
					}
				} else if (pageFlag == 1) {// option_grid
					view.clearTouch();
					// The popup is 30 pixels per option plus one extra row for its buttons, so 2
					// options give gh 90.
					int gh = ((itemSlots.length + 1) * 30);
					int gw = 160;
					view.setButton(0, GameView.viewWidth / 2 - gw / 2,
							GameView.viewHeight / 2 + gh / 2 - 40, 40, 40, -6);
					view.setButton(1, GameView.viewWidth / 2 + gw / 2 - 40,
							GameView.viewHeight / 2 + gh / 2 - 40, 40, 40, -7);
					key = view.hitTest(x, y);
					int bwidth = gw;
					int bheight = 30;
					int bx = GameView.viewWidth / 2 - bwidth / 2;
					int by = GameView.viewHeight / 2 - gh / 2;
					// One column of 30-pixel rows whose top matches the top of the popup drawn by
					// paintIdle.
					int b = view.findHitCell(x, y, itemSlots.length, 1,
							bx - 5, by, bwidth, bheight, 0, 0);
					if (b != -1) {
						// Tapping the highlighted option again confirms it.
						key = b == this.pageIndex ? 53 : key;
						this.pageIndex = (short) b;
					}
				}// option_grid
				else if (pageFlag == 2) {
					view.clearTouch();
					// The two small buttons emit 50 and 56, which the arrow branch feeds to
					// moveCursor to scroll the text.
					view.setButton(0, (GameView.viewWidth >> 1) - 18,
							GameView.viewHeight / 2 + 125 - 27, 21, 21, 50);
					view.setButton(1, (GameView.viewWidth >> 1) + 2,
							GameView.viewHeight / 2 + 125 - 27, 21, 21, 56);
					view.setButton(2, GameView.viewWidth / 2 + (short) 240 / 2 - 40,
							GameView.viewHeight / 2 + 125 - 40, 40, 40, -7);
					key = view.hitTest(x, y);
				}
			}// touch_click
		}
		switch (key) {
		case -7:// close return
			// In the focused main page, close only unfocuses: it clears cursors, auto-scroll and
			// menuItems and restores listLength to the 8-cell default.
			if (scrollOffset == 1 && pageFlag == 0) {
				offset3 = 0;
				offset4 = 0;
				scrollOffset = 0;
				startRow = 0;
				pageIndex = 0;
				cursorPos = 0;
				menuMode = 0;
				menuItems = null;
				listLength = (short) (this.gridParams[0] * this.gridParams[1]);
			} else {
				switch (pageFlag) {
				// Leaving the screen returns early, so cursorIndex is not reset and no redraw is
				// requested.
				case 0:// close
					game.itemFlagA = false;
					cursorPos = 0;
					resetBattle();
					return;
				case 1:
					pageIndex = 0;
					// Closing the popup also clears the buffer, as useOption does when it leaves
					// the popup.
					clearBuffer();
					pageFlag = 0;
					break;
				case 2:
					pageFlag = 0;
					break;
				}
			}
			view.resetInput();
			break;
		case -6:
		case -5:
		case 53:
			// While hero.menuOpen is false, confirm only shows a notice dialog and changes no
			// state.
			if (!game.hero.menuOpen) {
				MessageDialog.getInstance(game).show("该功能尚未开启",
						null, 2);
			} else if (this.scrollOffset == 0) {
				offset3 = 0;
				offset4 = 0;
				this.scrollOffset = 1;
				this.cursorPos = 0;
				buildMenuList(4, startRow);
				this.listLength = pageSize(0, 0);
			} else if (pageFlag == 0) {// bottom_panel
				if (menuMode == 0) {
					if (pageIndex == 0) {
						// Row 0 toggles the ally. On activation it is placed at the hero's
						// state[0] and state[1], and toIsoPoint writes the converted position into
						// ally.stats.
						game.hero.allyActive = !game.hero.allyActive;
						if (game.hero.allyActive) {
							game.ally.state[0] = game.hero.state[0];
							game.ally.state[1] = game.hero.state[1];
							game.toIsoPoint(game.ally.state[0],
									game.ally.state[1], game.ally.stats);
						}
					} else if (game.hero.buttonCount > 0) {
						// Rows 1 to 4 each spend one point on stats 7, 8, 9 or 24 and count it in
						// buttonStates[row-1], which is what the 48 reset reverses. Row 3 also
						// raises hp[1] by 10.
						switch (pageIndex) {
						case 1:
							game.ally.stats[7]++;
							game.hero.buttonStates[0]++;
							game.hero.buttonCount--;
							break;
						case 2:
							game.ally.stats[8]++;
							game.hero.buttonStates[1]++;
							game.hero.buttonCount--;
							break;
						case 3:
							game.ally.stats[9]++;
							game.hero.buttonStates[2]++;
							game.hero.buttonCount--;
							game.ally.hp[1] += 10;
							break;
						case 4:
							game.ally.stats[24]++;
							game.hero.buttonStates[3]++;
							game.hero.buttonCount--;
							break;
						}
					}
				}
				// In grid mode, confirming an existing item opens its option popup.
				if (menuMode == 1 && menuItems != null) {
					if (cursorPos < menuItems.length) {
						buildOptionList(cursorPos);
						pageFlag = 1;
					}
				}
			} else if (pageFlag == 1) {// option_grid
				useOption(pageIndex);
			}
			view.resetInput();
			break;
		case 48:
			// The reset works only in the focused main page, and only if the dialog returns true
			// and the hero has at least 10000 gold.
			if (scrollOffset != 0 && pageFlag == 0) {
				if (MessageDialog.getInstance(game).show("是否花费10000金重置宠物属性点数？", 0)) {
					if (game.hero.gold >= 10000) {
						game.hero.gold -= 10000;
						int back = 0;
						// buttonStates holds the points spent on each attribute, in the same order
						// as stats 7, 8, 9 and 24. Subtracting them and adding their sum back to
						// buttonCount returns every spent point.
						for (int i = 0; i < game.hero.buttonStates.length; i++) {
							switch (i) {
							case 0:
								game.ally.stats[7] -= game.hero.buttonStates[i];
								break;
							case 1:
								game.ally.stats[8] -= game.hero.buttonStates[i];
								break;
							case 2:
								game.ally.stats[9] -= game.hero.buttonStates[i];
								game.ally.hp[1] -= game.hero.buttonStates[i] * 10;
								break;
							case 3:
								game.ally.stats[24] -= game.hero.buttonStates[i];
								break;
							}
							back += game.hero.buttonStates[i];
						}
						// With buttonStates {2,0,1,0}, stats[7] drops by 2, stats[9] drops by 1,
						// hp[1] drops by 10 and buttonCount regains 3.
						game.hero.buttonCount += back;
						for (int i = 0; i < game.hero.buttonStates.length; i++)
							game.hero.buttonStates[i] = 0;

						MessageDialog.getInstance(game).show(
								"属性点已全部归还，请重新分配属性", null, 2);
					} else {
						MessageDialog.getInstance(game).show("金钱不足",
								null, 2);
					}
				}
			}

			view.resetInput();
			break;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56: {
			// When unfocused, the direction keys -4, -3, 52 and 54 go to openPanel with the
			// current cursorIndex, and -2 or 56 focus the panel as confirm does.
			if (this.scrollOffset == 0) {
				if (key == -4 || key == -3 || key == 52 || key == 54) {
					int animid = this.cursorIndex;
					this.openPanel(key, animid);
				}
				if (key == -2 || key == 56) {
					if (!game.hero.menuOpen) {
						MessageDialog.getInstance(game).show("该功能尚未开启",
								null, 2);
					} else {
						offset3 = 0;
						offset4 = 0;
						this.scrollOffset = 1;
						this.cursorPos = 0;
						buildMenuList(4, startRow);
						this.listLength = pageSize(0, 0);
					}
				}
			}
			else if (pageFlag == 0) {// grid
				// Any navigation restarts the description auto-scroll from the top.
				offset3 = 0;
				offset4 = 0;
				switch (menuMode) {
				case 0:
					// moving right from the last attribute row enters the item grid
					if (pageIndex == 4 && (key == -2 || key == 56)) {
						menuMode = 1;
						pageIndex = 0;
					} else {
						pageIndex = (short) GameView.moveCursor(pageIndex, 5, key, 2);
					}
					break;
				case 1:
					// moving left from the first grid column returns to the attribute rows
					if (cursorPos < gridParams[0]
							&& (key == -1 || key == 50)) {
						menuMode = 0;
						cursorPos = 0;
						pageIndex = 4;
						break;
					}

					// columns is the rounded-up row count; snapPosition keeps the cursor within
					// listLength - 1.
					int ofs = ((this.gridParams[0] - 1 + this.listLength
							% this.gridParams[0]) / this.gridParams[0]);
					int columns = this.listLength / this.gridParams[0] + ofs;
					cursorPos = (short) this.snapPosition(cursorPos, columns,
							gridParams[0], this.listLength - 1, key);
					break;
				}
			} else if (pageFlag == 1) {// option_grid
				pageIndex = (byte) GameView.moveCursor(pageIndex, itemSlots.length, key, 2);
			} else if (pageFlag == 2) {
				int ax = 240 / view.lineHeight;
				int alen = textLines.length;
				if (textLines.length > ax) {
					scrollIndex = GameView.moveCursor(scrollIndex, (alen - ax) + 1, key, 2);
				}
			}
			view.resetInput();
		}
			break;
		default:
			break;
		}
		// Every tile lookup in this class uses cursorIndex, so it is put back to 13 after each
		// handled key.
		this.cursorIndex = 13;
		// Requests a repaint; paint clears redrawFlags when it finishes.
		game.redrawFlags |= 1;
	}

	@Override
	void paintIdle(CanvasPainter g, int type) {
		paintCursor(g, cursorIndex, 0);// 背景绘制
		view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2,
				GameView.viewHeight / 2, cursorIndex, 2);
		view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2,
				GameView.viewHeight / 2, cursorIndex, 3);
		view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2,
				GameView.viewHeight / 2, cursorIndex, 4);
		view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2,
				GameView.viewHeight / 2, cursorIndex, 5);

		short[] back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 29);
		// The ally frame index advances with statSlots[0] / 2.
		view.drawShortSprite(g, game.ally.frames[0], back_out[0] + 0, back_out[1] + 0,
				game.statSlots[0] / 2, -1, game.cameraBounds, false, -1, 10);

		// Background of the four point rows at tiles 18 to 21, drawn before their highlight and
		// labels.
		for (int i = 0; i < 4; i++) {// property plus button
			back_out = view.getTileCoords(null, view.panelSprites,
					GameView.viewWidth / 2, GameView.viewHeight / 2,
					cursorIndex, i + 18);
			int cx = back_out[0] - 5;
			int cy = back_out[1] - 5;
			view.drawSpriteAt(g, GameView.glyphSprites, cx, cy, 16, 30, null);
		}

		if (this.scrollOffset == 1) {
			if (this.menuMode == 0) {
				// The row highlight is drawn only for rows 1 to 4 at tile pageIndex + 17, the same
				// tiles as the backgrounds, and row 0 gets none.
				if (pageIndex > 0) {
					back_out = view.getTileCoords(null, view.panelSprites,
							GameView.viewWidth / 2,
							GameView.viewHeight / 2, cursorIndex,
							pageIndex + 17);
					view.drawSpriteAt(g, GameView.glyphSprites, back_out[0] - 5,
							back_out[1] - 5, 16, 31, null);
				}
			}
		}

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 12);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 0, null);
		// Value read from hero.stats[25].
		String p_gold = game.hero.stats[25] + "";
		drawLabel(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, p_gold, 6,
				14);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 13);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 8, null);
		String pet_exp = game.unitStat(0, game.ally) + "";
		drawLabel(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 14);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 9, null);
		pet_exp = game.unitStat(1, game.ally) + "";
		drawLabel(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 15);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 10, null);
		// The last two unitStat values are shown with a percent sign.
		pet_exp = game.unitStat(2, game.ally) + "%";
		drawLabel(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 16);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 11, null);
		pet_exp = game.unitStat(3, game.ally) + "%";
		drawLabel(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 18);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 4, null);
		// The four point totals are the same stats that handleInput raises and the reset lowers.
		pet_exp = game.ally.stats[7] + "";
		drawLabel(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 19);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 5, null);
		pet_exp = game.ally.stats[8] + "";
		drawLabel(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 20);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 6, null);
		pet_exp = game.ally.stats[9] + "";
		drawLabel(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 21);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 7, null);
		pet_exp = game.ally.stats[24] + "";
		drawLabel(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 22);
		g.setColor(0xffffff);
		// Icon 27 or 28 shows whether the ally is active.
		if (!game.hero.allyActive) {
			view.drawSpriteAt(g, GameView.glyphSprites, back_out[0] - 15,
					back_out[1], 16, 27, null);
		} else {
			view.drawSpriteAt(g, GameView.glyphSprites, back_out[0] - 15,
					back_out[1], 16, 28, null);
		}

		for (int i = 0; i < 4; i++) {// property plus button
			back_out = view.getTileCoords(null, view.panelSprites,
					GameView.viewWidth / 2, GameView.viewHeight / 2,
					cursorIndex, i + 23);
			int cx = back_out[0];
			int cy = back_out[1];
			// The plus buttons at tiles 23 to 26 use icon 13 while points remain and icon 14 once
			// buttonCount is 0.
			if (game.hero.buttonCount > 0) {
				view.drawSpriteAt(g, GameView.glyphSprites, cx, cy, 16,
						13, null);
			} else {
				view.drawSpriteAt(g, GameView.glyphSprites, cx, cy, 16,
						14, null);
			}
		}
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 27);

		// The reset button is drawn only while focused, which matches where handleInput registers
		// its hit box.
		if (scrollOffset == 1) {
			view.drawSpriteAt(g, GameView.glyphSprites, back_out[0],
					back_out[1], 16, 22, null);
			view.drawSpriteAt(g, GameView.glyphSprites, back_out[0],
					back_out[1], 16, 23, null);
		}
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 28);

		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 19, null);
		view.drawSpriteAt(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 20, null);

		String strplasPoint = game.hero.buttonCount + "";
		drawLabel(g, back_out[0] + 35 * 2, back_out[1] + 3, strplasPoint, 10,
				24);

		// The row cursor uses tile pageIndex + 22, the same tiles as the touch cells.
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, pageIndex + 22);

		int c = back_out[0] + 5;
		int r = back_out[1] + 5;
		// ax cycles from 1 to 3 to animate the cursor: statSlots[0] = 7 gives 7/2 = 3, 3 % 3 = 0,
		// so ax is 1.
		if (c != -1 && r != -1 && this.scrollOffset == 1
				&& this.menuMode == 0) {
			int ax = game.statSlots[0] / 2 % 3 + 1;
			view.drawSpriteAt(g, GameView.glyphSprites, c + ax, r + ax,
					5, 2, null);
		}

		/*
		 * 道具界面 计算预览网格参数
		 */
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 6);

		short gridX = back_out[0];
		short gridY = back_out[1];

		short[] gridEnd = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 7);

		byte wh = this.gridParams[2];// 单块宽高
		byte num = this.gridParams[0];
		// tot_w and tot_h centre the cells between tiles 6 and 7: the space left after num - 1
		// cells and a 16-pixel margin is halved.
		int tot_w = (gridEnd[0] - gridX - (num - 1) * wh - 16) / 2 - 2;
		int tot_h = (gridEnd[1] - gridY - (this.gridParams[1] - 1) * wh - 16) / 2;
		int ofs = ((num - 1 + this.listLength % num) / num);
		int rows = this.listLength / num + ofs;
		if (rows > this.gridParams[1])
			rows = this.gridParams[1];
		// Same page arithmetic as the touch grid, so the drawn page matches what taps select.
		int shiftN = this.cursorPos / (num * rows);
		int baseIndex = shiftN * (num * rows);
		int rxy = 0;
		int yN = 0;
		int cy = gridY + tot_h + 0;
		while (yN < rows) {// 纵循环
			for (int xN = 0; xN < num; xN++) {// 横循环
				rxy = yN * num + xN + baseIndex;
				int cx = xN * wh + gridX + tot_w;
				if (rxy >= this.listLength) {
					break;
				}

				view.drawSpriteAt(g, view.uiSprites, cx + 8, cy + 8, 4, 4, null);

				// An item shows its icon from field 10 and its count from field 2.
				if (this.menuItems != null && rxy < menuItems.length) {
					view.drawSpriteAt(g, GameView.glyphSprites, cx + 1, cy + 1, 9,
							menuItems[rxy][10], null);
					// two-digit counts start further left
					if (menuItems[rxy][2] > 9) {
						game.host.drawGlyphs(g, cx + 6, cy + 7,
								"" + (int) menuItems[rxy][2], false, null, 6, 14);
					} else {
						game.host.drawGlyphs(g, cx + 11, cy + 7,
								"" + (int) menuItems[rxy][2], false, null, 6, 14);
					}
				}

				// c and r carry the selected cell out of the loop, and the grid cursor is drawn
				// only in grid mode.
				if (rxy == this.cursorPos) {
					c = cx + 8;
					r = cy + 8;
				}
			}// end x
			// Stops the outer loop once a row runs past the end of the list.
			if (rxy >= this.listLength) {
				break;
			}
			yN++;
			cy += wh;
		}// end y
		if (c != -1 && r != -1 && this.scrollOffset == 1
				&& this.menuMode == 1) {
			view.drawSpriteAt(g, view.uiSprites, c, r, 4, 5, null);
		}

		/*
		 * 绘制方框
		 */
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 8);

		short ac = back_out[0];
		short ar = back_out[1];

		short[] panelEnd = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 9);

		view.drawSprite(g, ac, ar, panelEnd[0] - ac, panelEnd[1] - ar, 0xffe9bd, 16, 16, 1, 5, 3);

		int tm = 0;
		// Field 4 of the selected item picks the name colour. Values outside 0 to 6 leave the
		// painter's current colour.
		if (menuItems != null && cursorPos < menuItems.length) {
			tm = view.accessSlot(view.miscData, menuItems[cursorPos][0], 4,
					0, null, false);
		}
		switch (tm) {
		case 0:
		case 1:
			g.setColor(0x000000);
			break;
		case 2:
			g.setColor(0x077a22);
			break;
		case 3:
			g.setColor(0x0057b0);
			break;
		case 4:
			g.setColor(0xc100d8);
			break;
		case 5:
			g.setColor(0xee3e00);
			break;
		case 6:
			g.setColor(0xff0000);
			break;
		}
		// Name and description are drawn only when focused in grid mode. The description is
		// clipped to the area below the name line.
		if (scrollOffset == 1 && this.menuMode == 1) {
			g.drawString(getItemName(cursorPos), (panelEnd[0] - ac) / 2 + ac, ar + 2, 17);
			this.textLines = view.wrapLines(
					getItemDesc(cursorPos),
					panelEnd[0] - ac - (15) * 2,
					false, 0, true);
			g.setClip(ac + 0, ar + view.lineHeight + 4, panelEnd[0] - ac + 0, panelEnd[1]
					- ar - view.lineHeight - 4);

			int cum = 0;
			int wid = panelEnd[1] - ar;
			for (int i = 0; i < wid && i < this.textLines.length; i++) {
				GameView.drawLabelColor(this.textLines[i], ac + (15) + 1,
						ar + view.lineHeight + 4 + cum - offset3,
						g, 0x542001, 0x542001, 20);

				cum += view.lineHeight;
			}// end for
			// auto-scroll long descriptions, pausing before each pass
			if (textLines.length > 1 && this.pageFlag == 0) {
				// With lineHeight 20, offset4 reaches 21 on the third frame, and from then on
				// offset3 grows by 1 pixel per frame until offset4 passes 160. That gives 20
				// pixels of scroll, after which offset4 returns to 0 and the pause repeats.
				offset4 += 7;
				if (offset4 > view.lineHeight) {
					if (offset4 <= view.lineHeight * 8) {
						offset3++;
					} else {
						offset4 = 0;
					}
				}

				// Once the text has scrolled past its last line, it restarts from the top.
				if (offset3 > (this.textLines.length - 1) * view.lineHeight) {
					offset4 = 0;
					offset3 = 0;
				}
			}
		}

		// Clears the description clip so the popups can draw anywhere.
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);

		if (this.pageFlag == 1) {
			int gh = ((itemSlots.length + 1) * 30);
			int gw = 160;

			view.drawSprite(g, GameView.viewWidth / 2 - gw / 2 - 5,
					GameView.viewHeight / 2 - gh / 2, gw + 10, gh, 0xe7dfb5,
					16, 16, 1, 5, 3);

			paintStatusIcons(g,
					GameView.viewWidth / 2 - gw / 2,
					GameView.viewHeight / 2 + gh / 2, 3);

			for (int i = 0, l = itemSlots.length; i < l; ++i) {

				// Options are 30 pixels apart. The cursor point is 16 pixels below each row's top,
				// so it lines up with the hit rows in handleInput.
				view.drawSpriteAt(g, GameView.glyphSprites, GameView.viewWidth / 2
						+ 0, GameView.viewHeight / 2 - gh / 2 + 5 + 13
						+ (i * 30), 22, itemSlots[i], null);

				if (i == pageIndex) {
					c = GameView.viewWidth / 2 + 6;
					r = (GameView.viewHeight / 2 - gh / 2) + 5 + i * 30 + 16;
				}
			}

			if (c != -1 && r != -1 && this.scrollOffset == 1) {
				int ax = game.statSlots[0] / 2 % 3 + 1;
				view.drawSpriteAt(g, GameView.glyphSprites, c + ax, r + ax,
						5, 2, null);
			}

		}// end == 1

		if (this.pageFlag == 2) {
			// The detail page rewraps name, a colon, a newline and the description to 230 pixels
			// each frame, and paintLines draws from scrollIndex.
			int gw = 240;
			view.drawSprite(g, GameView.viewWidth / 2 - gw / 2 - 5,
					GameView.viewHeight / 2 - 125, gw + 10, 250, 0xe7dfb5,
					16, 16, 1, 5, 3);
			// 道具文字区域重写
			this.textLines = view.wrapLines(
					getItemName(cursorPos) + "：\n"
							+ getItemDesc(cursorPos), gw - 10,
					false, 0, true);

			MessageDialog.getInstance(game).paintLines(g, GameView.viewWidth / 2 - gw / 2 + 5, GameView.viewHeight / 2 - 125 + 5, gw + 10,
					245, this.textLines, this.scrollIndex, null,
					0x542001, 0x542001, false);

			// Uses the same lines-per-page count as handleInput, so each arrow shows only while
			// more text lies above or below.
			int ax = 240 / view.lineHeight;
			// 剩余行数
			int cum = this.textLines.length;
			if (this.scrollIndex > 0)
				view.drawSpriteAt(g, view.uiSprites, GameView.viewWidth / 2 - 15,
						GameView.viewHeight / 2 + 125 - 15, 4, 2, null);
			if ((this.scrollIndex + ax) < cum)
				view.drawSpriteAt(g, view.uiSprites, GameView.viewWidth / 2 + 5,
						GameView.viewHeight / 2 + 125 - 15, 4, 3, null);

			paintStatusIcons(g,
					GameView.viewWidth / 2 - gw / 2,
					GameView.viewHeight / 2 + 125, 2);

		}// end == 2
		back_out = view.getTileCoords(null, view.panelSprites,
				GameView.viewWidth / 2, GameView.viewHeight / 2,
				cursorIndex, 1);

		// Status icons are placed at the mirror of tile 1's x across the view width.
		paintStatusIcons(g, GameView.viewWidth - back_out[0], back_out[1], 4);

		// Clears the flags that handleInput set, including bit 1.
		game.redrawFlags = 0;
	}

	/**
	 * The item record's string holds name and description separated by '/'. This returns the first
	 * part, or "" when no item is at index.
	 */
	String getItemName(int index) {
		String info[] = new String[] { "" };
		if (this.menuItems != null && (index < this.menuItems.length)) {
			view
					.accessSlot(view.miscData, this.menuItems[index][0], 0, 0,
							info, false);
			info[0] = GameView.splitLines(info[0], '/')[0];
		}
		return info[0];
	}

	/**
	 * Same lookup as getItemName, but returns the text after the first '/'.
	 */
	String getItemDesc(int index) {
		String info[] = new String[] { "" };
		if (this.menuItems != null && (index < this.menuItems.length)) {
			view
					.accessSlot(view.miscData, this.menuItems[index][0], 0, 0,
							info, false);
			info[0] = GameView.splitLines(info[0], '/')[1];
		}
		return info[0];
	}

	/**
	 * Slot 2 applies the item through applyItemBonus and applyItemStats, rebuilds the list and
	 * returns to the main page. Slot 10 opens the detail page at its first line. Any other slot
	 * does nothing.
	 */
	void useOption(int index) {
		switch (itemSlots[index]) {
		case 2:
			this.applyItemBonus(this.menuItems[cursorPos][0]);
			this.applyItemStats(this.menuItems[cursorPos][0],
					this.menuItems[cursorPos][3], -1,
					this.menuItems[cursorPos][1], 0, 0, 0, 0, 0, 0);
			this.buildMenuList(4, startRow);
			this.pageFlag = 0;
			pageIndex = 0;
			clearBuffer();
			break;
		case 10: {
			this.scrollIndex = 0;
			this.pageFlag = 2;
			this.pageIndex = 0;
			clearBuffer();
		}
			break;

		}
	}

	void applyItemBonus(int id) {
		int tm = 0;
		// Item fields 6 to 9 add to the four attributes in the same order as the point rows. Field
		// 5 (i=0) has no case and is ignored. Attribute 9 also raises hp[1] by ten per
		// point.
		for (int i = 0; i < 5; i++) {
			tm = view.accessSlot(game.host.miscData, this.menuItems[cursorPos][0],
					5 + i, 0, null, false);
			// Only positive fields are added. buttonStates is not touched, so the 48 reset takes
			// back spent points but not these bonuses.
			if (tm > 0) {
				switch (i) {
				case 1:
					game.ally.stats[7] += tm;
					break;
				case 2:
					game.ally.stats[8] += tm;

					break;
				case 3:
					game.ally.stats[9] += tm;
					game.ally.hp[1] += tm * 10;
					break;
				case 4:
					game.ally.stats[24] += tm;
					break;
				}
			}

		}

	}

	/**
	 * Builds itemSlots from the rowMarks slots set to 1. An existing item marks slots 2 and 10,
	 * which useOption maps to using the item and opening its detail page.
	 */
	void buildOptionList(int index) {
		if (this.menuMode == 1 && this.menuItems != null) {
			if (index < this.menuItems.length) {
				this.rowMarks[2] = (byte) 1;
				this.rowMarks[10] = (byte) 1;
			}
		}
		// Two passes: the first counts the marks and the second fills them in ascending slot
		// order, so marks at 2 and 10 give {2, 10}. rowMarks is not cleared here, so marks set by
		// earlier calls remain.
		byte ver = 0;
		for (int i = 0; i < this.rowMarks.length; i++) {
			if (this.rowMarks[i] == 1)
				ver++;

		}
		this.itemSlots = new byte[ver];
		ver = 0;
		for (int i = 0; i < this.rowMarks.length; i++) {
			if (this.rowMarks[i] == 1) {
				this.itemSlots[ver] = (byte) i;
				++ver;
			}
		}

	}

}
