/*
 * Runs a prize-draw screen with seventeen reward slots read from shop records, a one-draw and a
 * three-draw purchase paid from the balance in view.dialogHeight, and a weighted random pick for
 * each draw. handleSelection turns touches or key codes into actions: 1–17 for slots, 18 and 19
 * for purchases, 30 to leave and 31 to close the detail panel. A purchase sets pendingRolls and
 * pageFlag 2. paintIdle then plays the spin through drawSpinStep, calls rollReward, and plays the
 * reveal through drawFinishStep under pageFlag 3, repeating until no draws remain. turnPhase,
 * animTick and animFrame are counters shared by both animations.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class GachaScreen extends BattleMenu {
	/**
	 * Set to 17, the same size as the arrays below and the bound of every loop in this class.
	 */
	final int slotCount;
	int rarity;
	/**
	 * Parallel per-slot arrays indexed 0–16: the type (1–5) picks the icon source and how the
	 * reward is granted, followed by the id, the draw weight and the amount.
	 */
	byte[] slotTypes;
	int[] slotIds;
	int[] slotWeights;
	int[] slotAmounts;
	short spinX;
	short spinY;
	int spinPhase;
	short costSingle;
	short costMulti;
	/**
	 * Draws left in the current purchase; it drops by one after each reveal.
	 */
	byte pendingRolls;
	/**
	 * Zero-based index of the last drawn slot, or -1 before any draw.
	 */
	int selectedSlot;
	/**
	 * Draws made in the current purchase, and the number of filled resultMessages entries, at most
	 * 3.
	 */
	int resultCount;
	String itemName;
	String itemInfo;
	boolean insufficientFunds;
	/**
	 * Slot code tapped last; tapping the same code again opens the detail panel.
	 */
	int lastChoice;
	/**
	 * One-based slot code of the outlined slot, so 0 outlines nothing.
	 */
	int highlightSlot;
	String[] descLines;
	String[] titleLines;
	boolean showResultPanel;
	int cost;
	String[] resultMessages;
	int recordIndex;

	public GachaScreen(GameState game) {
		super(game);
		this.slotCount = 17;
		this.slotTypes = new byte[17];
		this.slotIds = new int[17];
		this.slotWeights = new int[17];
		this.slotAmounts = new int[17];
		this.resultMessages = new String[3];
		this.spinX = 0;
		this.spinY = 0;
		this.spinPhase = 0;
		this.costSingle = 60;
		this.costMulti = 120;
		this.pendingRolls = 0;
		this.selectedSlot = -1;
		this.gridParams[2] = 55;
		this.gridParams[1] = 5;
		this.gridParams[0] = 5;
		// A 5 by 5 grid, so listLength is 25.
		this.listLength = (short)(this.gridParams[0] * this.gridParams[1]);
		this.cursorPos = 0;
		this.selectedSlot = -1;
		this.insufficientFunds = false;

		for(int i = 0; i < 17; ++i) {
			// Each gacha set holds 17 consecutive shop records, e.g. gachaBase 2 and slot 3 read
			// record 37; fields 0–3 become type, id, weight and amount.
			this.recordIndex = this.game.gachaBase * 17 + i;
			this.slotTypes[i] = (byte)this.view.accessSlot(this.view.shopData, this.recordIndex, 0, 0, (String[])null, false);
			this.slotIds[i] = this.view.accessSlot(this.view.shopData, this.recordIndex, 1, 0, (String[])null, false);
			this.slotWeights[i] = this.view.accessSlot(this.view.shopData, this.recordIndex, 2, 0, (String[])null, false);
			this.slotAmounts[i] = this.view.accessSlot(this.view.shopData, this.recordIndex, 3, 0, (String[])null, false);
		}

		this.lastChoice = 0;
		this.highlightSlot = 0;
		this.showResultPanel = false;
		this.resultCount = 0;
	}

	 void handleSelection(int intParam, int keyCode, int touchPos) {
		// Input is ignored while the spin (2) or the reveal (3) is running.
		if(this.pageFlag == 2 || this.pageFlag == 3) {
			return;
		}

		if(touchPos != 0) {
			// 触摸坐标打包为 (x << 16) | y
			int touchX = touchPos >> 16;
			int touchY = touchPos & 0xffff;
			this.view.clearTouch();
			// Buttons are rebuilt on every touch. Without the panel, button 0 returns 30, buttons
			// 1 and 2 return 18 and 19, and buttons 3–19 return slot codes 1–17. With the panel
			// open, only a close button returning 31 exists.
			if(!this.showResultPanel) {
				short[] posArr = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
						GameView.viewHeight / 2, 29, 35);
				this.view.setButton(0, posArr[0] - 45, posArr[1] - 25, '\u005a', '\u0032', 30);
				posArr = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2,
						29, 6);
				this.view.setButton(1, posArr[0] - 70, posArr[1] - 20, '\u008c', '(', 18);
				posArr = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2,
						29, 7);
				this.view.setButton(2, posArr[0] - 70, posArr[1] - 20, '\u008c', '(', 19);

				for(int slot = 0; slot < 17; ++slot) {
					posArr = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
							GameView.viewHeight / 2, 29, slot + 14);
					this.view.setButton(slot + 3, posArr[0] - '\u0019', posArr[1] - '\u0019', '2', '2', slot + 1);
				}
			} else {
				this.view.clearTouch();
				short panelWidth = (short)(Byte.valueOf((byte) 70).byteValue() * 4);
				this.view.setButton(0, panelWidth / 2 + GameView.viewWidth / 2 - 75, GameView.viewHeight / 2 + 150 - 75, 75, 75, 31);
			}

			// The code of the touched button replaces any key-driven intParam.
			intParam = this.view.hitTest(touchX, touchY);
		}

		switch(intParam) {
			case 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17:
				// The first tap on a slot outlines it, and a second tap on the same slot opens its
				// detail panel.
				if(this.lastChoice == intParam) {
					this.showResultPanel = true;
				} else {
					this.lastChoice = intParam;
					this.highlightSlot = intParam;
				}
				break;
			case 18:
				// 消耗60钻石抽取一次
				this.cost = this.costSingle;
				// The balance is checked before it is reduced, so a purchase never takes it below
				// zero. For example, 100 allows a single draw (leaving 40) but not a triple.
				if(this.view.dialogHeight >= this.cost) {
					this.view.dialogHeight -= this.cost;
					this.pendingRolls = 1;
					this.pageFlag = 2;
					this.animFrame = 0;
					this.animTick = 0;
					// Starts the spin with turnPhase 3, which is three 8-tick loops in
					// drawSpinStep.
					turnPhase = 3;
					this.resultCount = 0;
				} else {
					MessageDialog.getInstance(this.game).show("钻石不足", (short[])null, 2);
					this.insufficientFunds = true;
				}
				break;
			case 19:
				// 消耗120钻石抽取三次
				this.cost = this.costMulti;
				if(this.view.dialogHeight >= this.cost) {
					this.view.dialogHeight -= this.cost;
					this.pendingRolls = 3;
					this.pageFlag = 2;
					this.animFrame = 0;
					this.animTick = 0;
					turnPhase = 3;
					this.resultCount = 0;
				} else {
					MessageDialog.getInstance(this.game).show("钻石不足", (short[])null, 2);
					this.insufficientFunds = true;
				}
				break;
			case 30:
				// 返回按钮
				this.view.resetInput();
				this.showResultPanel = false;
				this.selectedSlot = -1;
				this.game.bitField(0, 24, true);
				this.game.activeScreens.removeAllElements();
				this.game.activeScreens.trimToSize();
				this.cursorIndex = 32;
				BattleSelectMenu selectMenu = new BattleSelectMenu(this.game);
				this.game.activeScreens.addElement(selectMenu);
				this.view.clearTouch();
				break;
			case 31:
				this.showResultPanel = false;
		}

		// Text is loaded on every slot tap, even the first, so the panel is ready when the second
		// tap opens it. Types other than 1 and 2 refresh only the name, and itemInfo keeps its
		// previous value.
		if(intParam >= 1 && intParam <= 17) {
			// 加载所选奖励的名称和说明用于显示
			if(this.slotTypes[intParam - 1] == 1) {
				this.rarity = this.view.accessSlot(this.game.host.itemData, this.slotIds[intParam - 1], 13, 0, (String[])null,
						false);
				this.loadCardName(this.slotIds[intParam - 1]);
				this.loadCardInfo(this.slotIds[intParam - 1]);
				this.titleLines = this.view.wrapLines(this.itemName, 300, false, 0, true);
				this.descLines = this.view.wrapLines(this.itemInfo, 200, false, 0, true);
			} else if(this.slotTypes[intParam - 1] == 2) {
				this.loadSlotName(intParam - 1);
				this.loadSlotInfo(intParam - 1);
				this.titleLines = this.view.wrapLines(this.itemName, 300, false, 0, true);
				this.descLines = this.view.wrapLines(this.itemInfo, 200, false, 0, true);
			} else {
				this.loadSlotName(intParam - 1);
				this.titleLines = this.view.wrapLines(this.itemName, 300, false, 0, true);
				this.descLines = this.view.wrapLines(this.itemInfo, 200, false, 0, true);
			}
		}

		this.view.resetInput();
		// Bit 1 asks for a repaint.
		this.game.redrawFlags |= 1;
	}

	@Override
	 void paintIdle(CanvasPainter g, int deltaTime) {
		this.view.drawSpriteAt(g, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 29, -1, (short[])null);

		int iconFrame = 0;

		for(int i = 0; i < 17; ++i) {
			short[] screenCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
					GameView.viewHeight / 2, 29, i + 14);

			// 根据奖励类型选择图标
			if(this.slotTypes[i] == 1) {
				iconFrame = this.view.accessSlot(this.view.itemData, this.slotIds[i], 14, 0, (String[])null, false);
			} else if(this.slotTypes[i] == 2) {
				iconFrame = this.view.accessSlot(this.view.npcData, this.slotIds[i], 6, 0, (String[])null, false);
			} else if(this.slotTypes[i] == 3) {
				iconFrame = this.view.accessSlot(this.view.mapData, this.slotIds[i], 14, 0, (String[])null, false);
			} else if(this.slotTypes[i] == 4) {
				iconFrame = 65;
			} else if(this.slotTypes[i] == 5) {
				iconFrame = 66;
			}

			// 绘制奖励图标
			this.view.drawSpriteAt(g, GameView.glyphSprites, screenCoords[0] - 5, screenCoords[1] - 5, 9, iconFrame, (short[])null);

			// 绘制选中框
			if(this.highlightSlot == i + 1) {
				this.view.drawSpriteAt(g, this.view.uiSprites, screenCoords[0], screenCoords[1], 4, 5, (short[])null);
			}
		}

		// 绘制结果面板窗口
		if(this.showResultPanel) {
			short panelWidth = (short)280;
			this.view.drawSprite(g, GameView.viewWidth / 2 - panelWidth / 2 - 5, GameView.viewHeight / 2 - 150, panelWidth + 10, 300, 15196085,
					32, 32, 1, 5, 3);
			// 绘制物品名称
			g.drawString(this.titleLines[0], GameView.viewWidth / 2 - 80, GameView.viewHeight / 2 - 100, 20);

			// 绘制详细描述
			if(this.slotTypes[this.highlightSlot - 1] == 1) {
				int yOffset = 40;
				for(int i = 0; i < 5 && i < this.descLines.length; ++i) {
					GameView.drawLabelColor(this.descLines[i], GameView.viewWidth / 2 - 120, GameView.viewHeight / 2 - 100 + yOffset, g,
							5513217, 5513217, 20);
					yOffset += this.view.lineHeight;
				}
			}

			this.paintStatusIcons(g, GameView.viewWidth / 2 - panelWidth / 2, GameView.viewHeight / 2 + 150, 2);
		}

		// 绘制抽取的物品
		if(this.selectedSlot != -1 && this.pageFlag != 2 && this.selectedSlot <= 16) {
			short[] rewardCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
					GameView.viewHeight / 2, 29, 5);

			if(this.slotTypes[this.selectedSlot] == 1) {
				iconFrame = this.view.accessSlot(this.view.itemData, this.slotIds[this.selectedSlot], 14, 0, (String[])null,
						false);
			} else if(this.slotTypes[this.selectedSlot] == 2) {
				iconFrame = this.view.accessSlot(this.view.npcData, this.slotIds[this.selectedSlot], 6, 0, (String[])null,
						false);
			} else if(this.slotTypes[this.selectedSlot] == 3) {
				iconFrame = this.view.accessSlot(this.view.mapData, this.slotIds[this.selectedSlot], 14, 0, (String[])null,
						false);
			} else if(this.slotTypes[this.selectedSlot] == 4) {
				iconFrame = 65;
			} else if(this.slotTypes[this.selectedSlot] == 5) {
				iconFrame = 66;
			}

			this.view.drawSpriteAt(g, GameView.glyphSprites, rewardCoords[0] - 5, rewardCoords[1] - 5, 9, iconFrame, (short[])null);
		}

		// 绘制抽卡动画
		if(this.pageFlag == 2) {
			short[] animCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
					GameView.viewHeight / 2, 29, 5);

			// When the spin ends, the reward is rolled and granted, then the reveal starts.
			// drawSpinStep has already reset turnPhase to 1 for it.
			if(this.drawSpinStep(g, animCoords[0], animCoords[1])) {
				this.rollReward();
				this.pageFlag = 3;
			}
		}

		if(this.pageFlag == 3) {
			short[] revealCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
					GameView.viewHeight / 2, 29, 5);

			if(this.drawFinishStep(g, revealCoords[0], revealCoords[1])) {
				// After each reveal, either the screen returns to idle or another spin starts for
				// the next draw of a triple purchase.
				--this.pendingRolls;
				if(this.pendingRolls == 0) {
					this.pageFlag = 0;
				} else {
					this.pageFlag = 2;
					this.animFrame = 0;
					this.animTick = 0;
					turnPhase = 3;
				}
			}
		}

		// 绘制结果信息文本
		short[] textCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2,
				GameView.viewHeight / 2, 29, 10);
		short textX = textCoords[0];
		short textY = textCoords[1];
		int y = 40;
		// One line per draw in this purchase; resultCount is reset to 0 when a purchase starts.
		for(int i = 1; i <= this.resultCount; ++i) {
			GameView.drawLabelColor(this.resultMessages[i - 1], textX - 150, textY - 50 + y, g, 5513217, 5513217, 20);
			y += this.view.lineHeight;
		}

		// 绘制消耗价格
		short[] costCoords60 = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2,
				29, 12);
		// The price labels are fixed text and are not read from costSingle or costMulti.
		this.game.host.drawGlyphs(g, costCoords60[0] + 40, costCoords60[1] - 5, "60", false, (short[])null, 14, 16);

		short[] costCoords120 = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2,
				29, 13);
		this.game.host.drawGlyphs(g, costCoords120[0] + 40, costCoords120[1] - 5, "120", false, (short[])null, 14, 16);

		// 绘制钻石数量
		short[] coinCoords = this.view.getTileCoords((short[])null, this.view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 29,
				34);
		// Shows the current balance.
		this.view.drawGlyphs(g, coinCoords[0] + 40, coinCoords[1] - 5, "" + this.view.dialogHeight, false, (short[])null, 14,
				16);

		this.game.redrawFlags = 0;
	}

	 public boolean drawSpinStep(CanvasPainter g, int destX, int destY) {
		// Each of the 4 frames is held for 2 ticks, so 8 calls make one loop, and turnPhase drops
		// by one per loop. From 3, the spin ends on the 24th call.
		this.animFrame = this.animTick / 2 % 4;
		this.view.drawSpriteAt(g, this.view.panelSprites, destX, destY, 30, this.animFrame, (short[])null);

		++this.animTick;
		if(this.animTick == 8) {
			--turnPhase;
			this.animTick = 0;
		}

		boolean finished;
		if(turnPhase == 0) {
			this.animFrame = 0;
			this.animTick = 0;
			turnPhase = 1;
			finished = true;
		} else {
			finished = false;
		}

		return finished;
	}

	 void rollReward() {
		// Builds running totals of the weights. For example, weights 10, 0 and 30 give totals 10,
		// 10 and 40, so a roll of 25 picks index 2. A slot with weight 0 never raises the total,
		// so it is never picked.
		short[] probabilities = new short[17];
		short[] cumulativeProbabilities = new short[17];
		short totalWeight = 0;
		++this.resultCount;

		for(int i = 0; i < 17; ++i) {
			probabilities[i] = (short)this.slotWeights[i];
			totalWeight += probabilities[i];
			cumulativeProbabilities[i] = totalWeight;
		}

		// The first slot whose running total is greater than this roll becomes selectedSlot. If
		// none is greater, selectedSlot keeps its earlier value.
		int rollValue = this.game.randomBelow(totalWeight);

		for(int i = 0; i < 17; ++i) {
			if(rollValue < cumulativeProbabilities[i]) {
				this.selectedSlot = i;
				break;
			}
		}

		if(this.selectedSlot >= 0 && this.selectedSlot <= 16) {
			// Type 1 grants one of the id. Types 2 and 3 grant the id with the slot amount. Types
			// 4 and 5 pass the amount as the first argument.
			switch(this.slotTypes[this.selectedSlot]) {
				case 1:
					this.game.hero.grantReward(this.slotIds[this.selectedSlot], 0, 1, false);
					break;
				case 2:
					this.game.hero.grantReward(this.slotIds[this.selectedSlot], 5, this.slotAmounts[this.selectedSlot], false);
					break;
				case 3:
					this.game.hero.grantReward(this.slotIds[this.selectedSlot], 6, this.slotAmounts[this.selectedSlot], false);
					break;
				case 4:
					this.game.hero.grantReward(this.slotAmounts[this.selectedSlot], 8, 0, false);
					break;
				case 5:
					this.game.hero.grantReward(this.slotAmounts[this.selectedSlot], 4, 0, false);
			}

			this.loadSlotName(this.selectedSlot);
			// The message combines the slot amount with the slot name from the shop record.
			this.resultMessages[this.resultCount - 1] = "您获得了" + this.slotAmounts[this.selectedSlot] + "个"
					+ this.itemName;
			this.view.enterMap(false);
		} else {
			this.selectedSlot = -1;
		}
	}

	 public boolean drawFinishStep(CanvasPainter g, int destX, int destY) {
		// 6 frames held 2 ticks each make a 12-tick loop. Starting from turnPhase 1, the reveal
		// finishes after 12 calls.
		this.animFrame = this.animTick / 2 % 6;
		this.view.drawSpriteAt(g, this.view.panelSprites, destX, destY, 31, this.animFrame, (short[])null);

		++this.animTick;
		if(this.animTick == 12) {
			--turnPhase;
			this.animTick = 0;
		}

		return turnPhase == 0;
	}

	void loadCardName(int index) {
		String[] text = new String[] { "" };
		// Field 0 of an item record holds the name and the description separated by '/'; this
		// method keeps the part before it.
		this.view.accessSlot(this.view.itemData, index, 0, 0, text, false);
		text[0] = GameView.splitLines(text[0], '/')[0];
		this.itemName = text[0];
	}

	void loadCardInfo(int index) {
		String[] text = new String[] { "" };
		this.view.accessSlot(this.view.itemData, index, 0, 0, text, false);
		// Keeps the part after the first '/' of the same item text.
		text[0] = GameView.splitLines(text[0], '/')[1];
		this.itemInfo = text[0];
	}

	void loadSlotName(int index) {
		String[] text = new String[] { "" };
		// Field 4 of the slot's shop record uses the same 'name/description' layout; this method
		// keeps the name.
		this.view.accessSlot(this.view.shopData, this.game.gachaBase * 17 + index, 4, 0, text, false);
		text[0] = GameView.splitLines(text[0], '/')[0];
		this.itemName = text[0];
	}

	void loadSlotInfo(int index) {
		String[] text = new String[] { "" };
		this.view.accessSlot(this.view.shopData, this.game.gachaBase * 17 + index, 4, 0, text, false);
		// Keeps the description part of the slot's shop text.
		text[0] = GameView.splitLines(text[0], '/')[1];
		this.itemInfo = text[0];
	}
}
