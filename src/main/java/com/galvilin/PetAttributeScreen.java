package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class PetAttributeScreen extends BattleMenu {

	short offset3 = 0;
	short offset4 = 0;

	String[] textLines = new String[] { "" };

	int scrollIndex;

	public PetAttributeScreen(GameState artgame) {
		super(artgame);
		view = artgame.gameView;
		this.gridParams[2] = 35;
		this.gridParams[1] = 2;
		this.gridParams[0] = 4;
		this.listLength = (short) (this.gridParams[0] * this.gridParams[1]);
	}

	void handleInput(int key, int action, int touch) {
		if (!game.player.inputLocked) {
			// Hit boxes are rebuilt on every call, before any button is registered.
			view.clearHitBoxes();
			buildMenuList(4, startRow);
			this.listLength = pageSize(0, 0);
			// Taps are turned into key codes here, so the switch below handles touch and keys the
			// same way.
			if (touch != 0) {// touch click
				// The touch value packs x in the high 16 bits and y in the low 16, so 0x00C80064
				// gives x=200, y=100.
				int x = touch >> 16;
				int y = touch & 65535;
				view.clearTouch();

				short[] back_out = view.layoutPoint(null, view.layoutData,
						GameView.screenWidth / 2, GameView.screenHeight / 2,
						cursorIndex, 0);
				short left = back_out[0];
				short top = back_out[1];
				short[] back_out2 = view.layoutPoint(null, view.layoutData,
						GameView.screenWidth / 2, GameView.screenHeight / 2,
						cursorIndex, 1);

				view.setButton(0, left, back_out2[1] - 40, 40, 40, -6);
				view.setButton(1, back_out2[0] - 50, top, 50, 50, -7);
				key = view.hitTest(x, y);
				trackTouch(x, y);
				if (scrollOffset == 0) {
					// While the overview shows, this large central button turns any tap in the
					// middle into -6, which opens the attribute page.
					view.setButton(2, GameView.screenWidth / 2 - 400,
							GameView.screenHeight / 2 - 150, 800, 390, -6);
					key = view.hitTest(x, y);
				} else if (subPage == 0) {
					if (key == 0) {
						boolean singleui = false;
						int ux = -1;
						// attribute rows are 22x22 touch cells
						for (int i = 0; i < 5; i++) {
							back_out = view.layoutPoint(null, view.layoutData,
									GameView.screenWidth / 2,
									GameView.screenHeight / 2, cursorIndex,
									i + 22);
							// If cells overlap, the later row wins. ux stays -1 when no row was
							// hit.
							ux = (x <= back_out[0] + 22) && (x >= back_out[0])
									&& (y <= back_out[1] + 22)
									&& (y >= back_out[1]) ? i : ux;
						}
						if (ux != -1) {
							singleui = true;
							// tapping the selected entry again confirms it
							key = ux == this.pageIndex && this.menuMode == 0 ? 53
									: key;
							this.pageIndex = (short) ux;
							this.menuMode = 0;
							this.cursorPos = 0;
						}
						if (singleui == false) {
							back_out = view.layoutPoint(null, view.layoutData,
									GameView.screenWidth / 2,
									GameView.screenHeight / 2, cursorIndex, 27);
							view.setButton(2, back_out[0] - 10,
									back_out[1] - 12, 80, 24, 48);

							back_out = view.layoutPoint(null, view.layoutData,
									GameView.screenWidth / 2,
									GameView.screenHeight / 2, cursorIndex, 6);

							key = view.hitTest(x, y);
							if (key == 0) {// grid
								int num = this.gridParams[0];
								// This is a ceiling division, where any remainder adds one partial
								// row. With 4 columns and 10 items, ofs=(3+2)/4=1 and
								// rows=10/4+1=3, which is then clamped to the 2 visible rows.
								int ofs = ((num - 1) + this.listLength % num)
										/ num;
								int rows = this.listLength / num + ofs;
								if (rows > this.gridParams[1])
									rows = this.gridParams[1];
								// The grid pages by whole screens. With 4 columns and 2 rows,
								// cursorPos 9 is on page 1, whose first cell is index 8.
								int shiftN = this.cursorPos
										/ (this.gridParams[0] * rows);
								int baseIndex = shiftN
										* (this.gridParams[0] * rows);

								int selected = view.findHitCell(x, y, rows,
										num, back_out[0] - 30 + 38,
										back_out[1] - 2, this.gridParams[2],
										this.gridParams[2], 0, 0);
								// A hit past the last item on a partial page is ignored.
								if (selected != -1
										&& selected + baseIndex < this.listLength) {
									// Tapping the already selected cell sends 53, the key the
									// confirm case handles.
									key = selected + baseIndex == this.cursorPos
											&& this.menuMode == 1 ? 53 : key;
									this.cursorPos = (short) (selected + baseIndex);
									this.pageIndex = 0;
									this.menuMode = 1;
								}
							}
						}
					}
				} else if (subPage == 1) {// option_grid
					view.clearTouch();
					// One 30-pixel row per option plus one for the softkeys, so two options give
					// 90 pixels. This height and the 160 width must match the panel drawn in
					// paint, or taps miss the option rows.
					int gh = ((itemSelect.length + 1) * 30);
					int gw = 160;
					view.setButton(0, GameView.screenWidth / 2 - gw / 2,
							GameView.screenHeight / 2 + gh / 2 - 40, 40, 40, -6);
					view.setButton(1, GameView.screenWidth / 2 + gw / 2 - 40,
							GameView.screenHeight / 2 + gh / 2 - 40, 40, 40, -7);
					key = view.hitTest(x, y);
					int bwidth = gw;
					int bheight = 30;
					int bx = GameView.screenWidth / 2 - bwidth / 2;
					int by = GameView.screenHeight / 2 - gh / 2;
					int b = view.findHitCell(x, y, itemSelect.length, 1,
							bx - 5, by, bwidth, bheight, 0, 0);
					if (b != -1) {
						// Tapping the highlighted option again sends 53, which runs it through
						// useOption.
						key = b == this.pageIndex ? 53 : key;
						this.pageIndex = (short) b;
					}
				}// option_grid
				else if (subPage == 2) {
					view.clearTouch();
					view.setButton(0, (GameView.screenWidth >> 1) - 18,
							GameView.screenHeight / 2 + 125 - 27, 21, 21, 50);
					view.setButton(1, (GameView.screenWidth >> 1) + 2,
							GameView.screenHeight / 2 + 125 - 27, 21, 21, 56);
					view.setButton(2, GameView.screenWidth / 2 + (short) 240 / 2 - 40,
							GameView.screenHeight / 2 + 125 - 40, 40, 40, -7);
					key = view.hitTest(x, y);
				}
			}// touch_click
		}
		switch (key) {
		case -7:// close return
			// Leaving the attribute page restores the overview's 4x2 list length and drops the
			// item list.
			if (scrollOffset == 1 && subPage == 0) {
				offset3 = 0;
				offset4 = 0;
				scrollOffset = 0;
				topRow = 0;
				pageIndex = 0;
				cursorPos = 0;
				menuMode = 0;
				menuItems = null;
				listLength = (short) (this.gridParams[0] * this.gridParams[1]);
			} else {
				switch (subPage) {
				case 0:// close
					game.menuActive = false;
					cursorPos = 0;
					resetBattle();
					return;
				case 1:
					pageIndex = 0;
					clearBuffer();
					subPage = 0;
					break;
				case 2:
					subPage = 0;
					break;
				}
			}
			view.resetInput();
			break;
		case -6:
		case -5:
		case 53:
			// All confirm keys are blocked while pet training is off, including those on the
			// option list.
			if (!game.player.petTrainingEnabled) {
				MessageDialog.getInstance(game).showWithIcons("该功能尚未开启",
						null, 2);
			} else if (this.scrollOffset == 0) {
				offset3 = 0;
				offset4 = 0;
				this.scrollOffset = 1;
				this.cursorPos = 0;
				buildMenuList(4, startRow);
				this.listLength = pageSize(0, 0);
			} else if (subPage == 0) {// bottom_panel
				if (menuMode == 0) {
					// Row 0 is the follow toggle, not an attribute. Turning it on moves the pet to
					// the player's position.
					if (pageIndex == 0) {
						game.player.petFollowing = !game.player.petFollowing;
						if (game.player.petFollowing) {
							game.pet.position[0] = game.player.position[0];
							game.pet.position[1] = game.player.position[1];
							game.refreshPet(game.pet.position[0],
									game.pet.position[1], game.pet.stats);
						}
					} else if (game.player.skillIndex > 0) {
						switch (pageIndex) {
						case 1:
							game.pet.stats[7]++;
							game.player.skillCosts[0]++;
							game.player.skillIndex--;
							break;
						case 2:
							game.pet.stats[8]++;
							game.player.skillCosts[1]++;
							game.player.skillIndex--;
							break;
						case 3:
							game.pet.stats[9]++;
							game.player.skillCosts[2]++;
							game.player.skillIndex--;
							game.pet.baseValues[1] += 5;
							break;
						case 4:
							game.pet.stats[24]++;
							game.player.skillCosts[3]++;
							game.player.skillIndex--;
							break;
						}
					}
				}
				if (menuMode == 1 && menuItems != null) {
					if (cursorPos < menuItems.length) {
						buildOptionList(cursorPos);
						subPage = 1;
					}
				}
			} else if (subPage == 1) {// option_grid
				useOption(pageIndex);
			}
			view.resetInput();
			break;
		case 48:
			if (scrollOffset != 0 && subPage == 0) {
				// The prompt must return true before any gold is taken. With less than 10000 gold
				// the points stay as they are.
				if (MessageDialog.getInstance(game).showPrompt("是否花费10000金重置宠物属性点数？", 0)) {
					if (game.player.gold >= 10000) {
						game.player.gold -= 10000;
						int back = 0;
						// skillCosts holds the points spent on each attribute, in the same order
						// as stats 7, 8, 9 and 24. Subtracting them and adding their sum back to
						// skillIndex returns every spent point.
						for (int i = 0; i < game.player.skillCosts.length; i++) {
							switch (i) {
							case 0:
								game.pet.stats[7] -= game.player.skillCosts[i];
								break;
							case 1:
								game.pet.stats[8] -= game.player.skillCosts[i];
								break;
							case 2:
								game.pet.stats[9] -= game.player.skillCosts[i];
								game.pet.baseValues[1] -= game.player.skillCosts[i] * 10;
								break;
							case 3:
								game.pet.stats[24] -= game.player.skillCosts[i];
								break;
							}
							back += game.player.skillCosts[i];
						}
						game.player.skillIndex += back;
						// The counts are cleared only after the refund loop, because that loop
						// reads them.
						for (int i = 0; i < game.player.skillCosts.length; i++)
							game.player.skillCosts[i] = 0;

						MessageDialog.getInstance(game).showWithIcons(
								"属性点已全部归还，请重新分配属性", null, 2);
					} else {
						MessageDialog.getInstance(game).showWithIcons("金钱不足",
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
			if (this.scrollOffset == 0) {
				if (key == -4 || key == -3 || key == 52 || key == 54) {
					int animid = this.cursorIndex;
					this.openPanel(key, animid);
				}
				if (key == -2 || key == 56) {
					if (!game.player.petTrainingEnabled) {
						MessageDialog.getInstance(game).showWithIcons("该功能尚未开启",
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
			else if (subPage == 0) {// grid
				offset3 = 0;
				offset4 = 0;
				switch (menuMode) {
				case 0:
					// moving right from the last attribute row enters the item grid
					if (pageIndex == 4 && (key == -2 || key == 56)) {
						menuMode = 1;
						pageIndex = 0;
					} else {
						pageIndex = (short) GameView.cycleIndex(pageIndex, 5, key, 2);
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

					// This is the same ceiling division as in the touch path; 8 items in 4 columns
					// give 2.
					int ofs = ((this.gridParams[0] - 1 + this.listLength
							% this.gridParams[0]) / this.gridParams[0]);
					int columns = this.listLength / this.gridParams[0] + ofs;
					cursorPos = (short) this.snapPosition(cursorPos, columns,
							gridParams[0], this.listLength - 1, key);
					break;
				}
			} else if (subPage == 1) {// option_grid
				pageIndex = (byte) GameView.cycleIndex(pageIndex, itemSelect.length, key, 2);
			} else if (subPage == 2) {
				// ax is how many lines fit in the 240-pixel panel, so scrollIndex runs from 0 to
				// alen - ax. For example, 15 lines at 20 pixels give ax=12 and positions 0 to 3.
				// Text that fits never scrolls.
				int ax = 240 / view.lineHeight;
				int alen = textLines.length;
				if (textLines.length > ax) {
					scrollIndex = GameView.cycleIndex(scrollIndex, (alen - ax) + 1, key, 2);
				}
			}
			view.resetInput();
		}
			break;
		default:
			break;
		}
		// From here on, layout lookups in paint and in the next touch pass use cursorIndex 13.
		this.cursorIndex = 13;
		// Requests a repaint; paint clears repaintFlags when it finishes.
		game.repaintFlags |= 1;
	}

	@Override
	void paint(CanvasPainter g, int type) {
		paintCursor(g, cursorIndex, 0);// 背景绘制
		view.layoutPoint(null, view.layoutData, GameView.screenWidth / 2,
				GameView.screenHeight / 2, cursorIndex, 2);
		view.layoutPoint(null, view.layoutData, GameView.screenWidth / 2,
				GameView.screenHeight / 2, cursorIndex, 3);
		view.layoutPoint(null, view.layoutData, GameView.screenWidth / 2,
				GameView.screenHeight / 2, cursorIndex, 4);
		view.layoutPoint(null, view.layoutData, GameView.screenWidth / 2,
				GameView.screenHeight / 2, cursorIndex, 5);

		short[] back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 29);
		view.drawActor(g, game.pet.sprites[0], back_out[0] + 0, back_out[1] + 0,
				game.frameCounters[0] / 2, -1, game.actorImages, false, -1, 10);

		for (int i = 0; i < 4; i++) {// property plus button
			back_out = view.layoutPoint(null, view.layoutData,
					GameView.screenWidth / 2, GameView.screenHeight / 2,
					cursorIndex, i + 18);
			int cx = back_out[0] - 5;
			int cy = back_out[1] - 5;
			view.drawSprite(g, GameView.glyphSprites, cx, cy, 16, 30, null);
		}

		if (this.scrollOffset == 1) {
			if (this.menuMode == 0) {
				if (pageIndex > 0) {
					back_out = view.layoutPoint(null, view.layoutData,
							GameView.screenWidth / 2,
							GameView.screenHeight / 2, cursorIndex,
							pageIndex + 17);
					view.drawSprite(g, GameView.glyphSprites, back_out[0] - 5,
							back_out[1] - 5, 16, 31, null);
				}
			}
		}

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 12);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 0, null);
		String p_gold = game.player.stats[25] + "";
		drawNumber(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, p_gold, 6,
				14);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 13);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 8, null);
		String pet_exp = game.petStat(0, game.pet) + "";
		drawNumber(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 14);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 9, null);
		pet_exp = game.petStat(1, game.pet) + "";
		drawNumber(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 15);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 10, null);
		pet_exp = game.petStat(2, game.pet) + "%";
		drawNumber(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 16);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 11, null);
		pet_exp = game.petStat(3, game.pet) + "%";
		drawNumber(g, back_out[0] + 15 * 3 + 10, back_out[1] + 4, pet_exp, 6,
				14);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 18);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 4, null);
		pet_exp = game.pet.stats[7] + "";
		drawNumber(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 19);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 5, null);
		pet_exp = game.pet.stats[8] + "";
		drawNumber(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 20);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 6, null);
		pet_exp = game.pet.stats[9] + "";
		drawNumber(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 21);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 7, null);
		pet_exp = game.pet.stats[24] + "";
		drawNumber(g, back_out[0] + 48, back_out[1] + 3, pet_exp, 10,
				24);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 22);
		g.setColor(0xffffff);
		if (!game.player.petFollowing) {
			view.drawSprite(g, GameView.glyphSprites, back_out[0] - 15,
					back_out[1], 16, 27, null);
		} else {
			view.drawSprite(g, GameView.glyphSprites, back_out[0] - 15,
					back_out[1], 16, 28, null);
		}

		for (int i = 0; i < 4; i++) {// property plus button
			back_out = view.layoutPoint(null, view.layoutData,
					GameView.screenWidth / 2, GameView.screenHeight / 2,
					cursorIndex, i + 23);
			int cx = back_out[0];
			int cy = back_out[1];
			if (game.player.skillIndex > 0) {
				view.drawSprite(g, GameView.glyphSprites, cx, cy, 16,
						13, null);
			} else {
				view.drawSprite(g, GameView.glyphSprites, cx, cy, 16,
						14, null);
			}
		}
		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 27);

		if (scrollOffset == 1) {
			view.drawSprite(g, GameView.glyphSprites, back_out[0],
					back_out[1], 16, 22, null);
			view.drawSprite(g, GameView.glyphSprites, back_out[0],
					back_out[1], 16, 23, null);
		}
		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 28);

		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 19, null);
		view.drawSprite(g, GameView.glyphSprites, back_out[0], back_out[1],
				16, 20, null);

		String strplasPoint = game.player.skillIndex + "";
		drawNumber(g, back_out[0] + 35 * 2, back_out[1] + 3, strplasPoint, 10,
				24);

		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, pageIndex + 22);

		int c = back_out[0] + 5;
		int r = back_out[1] + 5;
		if (c != -1 && r != -1 && this.scrollOffset == 1
				&& this.menuMode == 0) {
			// The arrow bobs 1 to 3 pixels, advancing every two frames.
			int ax = game.frameCounters[0] / 2 % 3 + 1;
			view.drawSprite(g, GameView.glyphSprites, c + ax, r + ax,
					5, 2, null);
		}

		/*
		 * 道具界面 计算预览网格参数
		 */
		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 6);

		short gridX = back_out[0];
		short gridY = back_out[1];

		short[] gridEnd = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 7);

		byte wh = this.gridParams[2];// 单块宽高
		byte num = this.gridParams[0];
		// Half the space left beyond the cells, used as a margin so the grid sits between layout
		// points 6 and 7.
		int tot_w = (gridEnd[0] - gridX - (num - 1) * wh - 16) / 2 - 2;
		int tot_h = (gridEnd[1] - gridY - (this.gridParams[1] - 1) * wh - 16) / 2;
		int ofs = ((num - 1 + this.listLength % num) / num);
		int rows = this.listLength / num + ofs;
		if (rows > this.gridParams[1])
			rows = this.gridParams[1];
		int shiftN = this.cursorPos / (num * rows);
		int baseIndex = shiftN * (num * rows);
		int rxy = 0;
		int yN = 0;
		int cy = gridY + tot_h + 0;
		while (yN < rows) {// 纵循环
			for (int xN = 0; xN < num; xN++) {// 横循环
				rxy = yN * num + xN + baseIndex;
				int cx = xN * wh + gridX + tot_w;
				// Stops at the end of the list, so a partial page leaves its remaining cells
				// undrawn. The check after the inner loop ends the outer loop too.
				if (rxy >= this.listLength) {
					break;
				}

				view.drawSprite(g, view.uiSprites, cx + 8, cy + 8, 4, 4, null);

				if (this.menuItems != null && rxy < menuItems.length) {
					view.drawSprite(g, GameView.glyphSprites, cx + 1, cy + 1, 9,
							menuItems[rxy][10], null);
					// two-digit counts start further left
					if (menuItems[rxy][2] > 9) {
						game.gameView.drawGlyphs(g, cx + 6, cy + 7,
								"" + (int) menuItems[rxy][2], false, null, 6, 14);
					} else {
						game.gameView.drawGlyphs(g, cx + 11, cy + 7,
								"" + (int) menuItems[rxy][2], false, null, 6, 14);
					}
				}

				if (rxy == this.cursorPos) {
					c = cx + 8;
					r = cy + 8;
				}
			}// end x
			if (rxy >= this.listLength) {
				break;
			}
			yN++;
			cy += wh;
		}// end y
		if (c != -1 && r != -1 && this.scrollOffset == 1
				&& this.menuMode == 1) {
			view.drawSprite(g, view.uiSprites, c, r, 4, 5, null);
		}

		/*
		 * 绘制方框
		 */
		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 8);

		short ac = back_out[0];
		short ar = back_out[1];

		short[] panelEnd = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 9);

		view.drawPanel(g, ac, ar, panelEnd[0] - ac, panelEnd[1] - ar, 0xffe9bd, 16, 16, 1, 5, 3);

		int tm = 0;
		if (menuItems != null && cursorPos < menuItems.length) {
			tm = view.itemField(view.itemTable, menuItems[cursorPos][0], 4,
					0, null, false);
		}
		// Tiers 0 and 1 use black. Any value outside 0 to 6 keeps the color already set.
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
			if (textLines.length > 1 && this.subPage == 0) {
				// offset4 grows by 7 each frame. Below lineHeight the text holds still; up to 8
				// lineHeights it scrolls one pixel per frame. After that offset4 restarts, so the
				// pause repeats.
				offset4 += 7;
				if (offset4 > view.lineHeight) {
					if (offset4 <= view.lineHeight * 8) {
						offset3++;
					} else {
						offset4 = 0;
					}
				}

				// Once the last line has scrolled past the top, the text starts over from the
				// first line.
				if (offset3 > (this.textLines.length - 1) * view.lineHeight) {
					offset4 = 0;
					offset3 = 0;
				}
			}
		}

		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

		if (this.subPage == 1) {
			// Must match the touch layout in handleInput, one 30-pixel row per option plus one for
			// the softkeys.
			int gh = ((itemSelect.length + 1) * 30);
			int gw = 160;

			view.drawPanel(g, GameView.screenWidth / 2 - gw / 2 - 5,
					GameView.screenHeight / 2 - gh / 2, gw + 10, gh, 0xe7dfb5,
					16, 16, 1, 5, 3);

			drawSoftkeys(g,
					GameView.screenWidth / 2 - gw / 2,
					GameView.screenHeight / 2 + gh / 2, 3);

			for (int i = 0, l = itemSelect.length; i < l; ++i) {

				view.drawSprite(g, GameView.glyphSprites, GameView.screenWidth / 2
						+ 0, GameView.screenHeight / 2 - gh / 2 + 5 + 13
						+ (i * 30), 22, itemSelect[i], null);

				if (i == pageIndex) {
					c = GameView.screenWidth / 2 + 6;
					r = (GameView.screenHeight / 2 - gh / 2) + 5 + i * 30 + 16;
				}
			}

			if (c != -1 && r != -1 && this.scrollOffset == 1) {
				int ax = game.frameCounters[0] / 2 % 3 + 1;
				view.drawSprite(g, GameView.glyphSprites, c + ax, r + ax,
						5, 2, null);
			}

		}// end == 1

		if (this.subPage == 2) {
			int gw = 240;
			view.drawPanel(g, GameView.screenWidth / 2 - gw / 2 - 5,
					GameView.screenHeight / 2 - 125, gw + 10, 250, 0xe7dfb5,
					16, 16, 1, 5, 3);
			// 道具文字区域重写
			this.textLines = view.wrapLines(
					getItemName(cursorPos) + "：\n"
							+ getItemDesc(cursorPos), gw - 10,
					false, 0, true);

			MessageDialog.getInstance(game).paintLines(g, GameView.screenWidth / 2 - gw / 2 + 5, GameView.screenHeight / 2 - 125 + 5, gw + 10,
					245, this.textLines, this.scrollIndex, null,
					0x542001, 0x542001, false);

			int ax = 240 / view.lineHeight;
			// 剩余行数
			int cum = this.textLines.length;
			if (this.scrollIndex > 0)
				view.drawSprite(g, view.uiSprites, GameView.screenWidth / 2 - 15,
						GameView.screenHeight / 2 + 125 - 15, 4, 2, null);
			// The second arrow shows only while lines remain below the visible window.
			if ((this.scrollIndex + ax) < cum)
				view.drawSprite(g, view.uiSprites, GameView.screenWidth / 2 + 5,
						GameView.screenHeight / 2 + 125 - 15, 4, 3, null);

			drawSoftkeys(g,
					GameView.screenWidth / 2 - gw / 2,
					GameView.screenHeight / 2 + 125, 2);

		}// end == 2
		back_out = view.layoutPoint(null, view.layoutData,
				GameView.screenWidth / 2, GameView.screenHeight / 2,
				cursorIndex, 1);

		drawSoftkeys(g, GameView.screenWidth - back_out[0], back_out[1], 4);

		game.repaintFlags = 0;
	}

	String getItemName(int index) {
		String info[] = new String[] { "" };
		if (this.menuItems != null && (index < this.menuItems.length)) {
			view
					.itemField(view.itemTable, this.menuItems[index][0], 0, 0,
							info, false);
			// The name is the part before the '/'. With no entry at index, the result stays the
			// empty string.
			info[0] = GameView.splitLines(info[0], '/')[0];
		}
		return info[0];
	}

	String getItemDesc(int index) {
		String info[] = new String[] { "" };
		if (this.menuItems != null && (index < this.menuItems.length)) {
			view
					.itemField(view.itemTable, this.menuItems[index][0], 0, 0,
							info, false);
			// The item text must hold a '/' separating the name from the description, because
			// index 1 is read without a check.
			info[0] = GameView.splitLines(info[0], '/')[1];
		}
		return info[0];
	}

	void useOption(int index) {
		switch (itemSelect[index]) {
		case 2:
			// Both the bonus and the use read menuItems[cursorPos], so they must run before
			// buildMenuList rebuilds the list.
			this.applyItemBonus(this.menuItems[cursorPos][0]);
			this.useItem(this.menuItems[cursorPos][0],
					this.menuItems[cursorPos][3], -1,
					this.menuItems[cursorPos][1], 0, 0, 0, 0, 0, 0);
			this.buildMenuList(4, startRow);
			this.subPage = 0;
			pageIndex = 0;
			clearBuffer();
			break;
		case 10: {
			this.scrollIndex = 0;
			this.subPage = 2;
			this.pageIndex = 0;
			clearBuffer();
		}
			break;

		}
	}

	void applyItemBonus(int id) {
		int tm = 0;
		// Item fields 6 to 9 add to the four attributes in the same order as the point rows. Field
		// 5 (i=0) has no case and is ignored. Attribute 9 also raises baseValues[1] by ten per
		// point.
		for (int i = 0; i < 5; i++) {
			tm = view.itemField(game.gameView.itemTable, this.menuItems[cursorPos][0],
					5 + i, 0, null, false);
			if (tm > 0) {
				switch (i) {
				case 1:
					game.pet.stats[7] += tm;
					break;
				case 2:
					game.pet.stats[8] += tm;

					break;
				case 3:
					game.pet.stats[9] += tm;
					game.pet.baseValues[1] += tm * 10;
					break;
				case 4:
					game.pet.stats[24] += tm;
					break;
				}
			}

		}

	}

	/**
	 * Builds itemSelect from the rowMarks slots set to 1. An existing item marks slots 2 and 10,
	 * which useOption maps to using the item and opening its detail page.
	 */
	void buildOptionList(int index) {
		if (this.menuMode == 1 && this.menuItems != null) {
			if (index < this.menuItems.length) {
				this.rowMarks[2] = (byte) 1;
				this.rowMarks[10] = (byte) 1;
			}
		}
		byte ver = 0;
		// The first pass counts the marks to size the array. The second fills it with their
		// indices in ascending order.
		for (int i = 0; i < this.rowMarks.length; i++) {
			if (this.rowMarks[i] == 1)
				ver++;

		}
		this.itemSelect = new byte[ver];
		ver = 0;
		for (int i = 0; i < this.rowMarks.length; i++) {
			if (this.rowMarks[i] == 1) {
				this.itemSelect[ver] = (byte) i;
				++ver;
			}
		}

	}

}
