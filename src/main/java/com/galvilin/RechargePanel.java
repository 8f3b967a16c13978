/*
 * Runs the recharge screen: six purchasable options, plus a tiered reward that is unlocked once
 * currentRechargeLevel reaches each tier's target in gainTable. handleTouch turns a touch or key
 * code into an action: a purchase request through game.startPayment, a cursor move, a reward
 * claim, or leaving the screen. paintIdle draws the current tier from the same static state. The
 * public grant methods (addDiamonds, addGold and the rest) apply a purchase's effect and then
 * return to the map. initTexts must run before painting or hit-testing, because canGainDiamonds
 * and paintIdle read gainTable.
 */
package com.galvilin;

import com.obvator.sanguo.GameActivity;

import game.ui.graphics.CanvasPainter;

public class RechargePanel extends BattleMenu {
	
	public static int panelMode = 0;
	
	/**
	 * These static tables start out filled with nulls and are only filled by initTexts.
	 */
	static String descriptions[][] = new String[10][5];
	static String skillNames[] = new String[10];
	static String actionLabels[] = new String[8];
	/**
	 * currentRechargeLevel is the progress compared with a tier's target; rechargeDiamonds is the
	 * index of the current tier in gainTable, kept within 0..5.
	 */
	public static int currentRechargeLevel = 0;
	public static int rechargeDiamonds = 0;
	
	public static boolean rechargeFinished = false;
	
	static String gainTable[][] = new String[6][2]; // column 0: recharge target for each tier, column 1: diamonds rewarded for each tier
	
	protected SaveSlotMenu dialog;
	
	private final int infoTileIndex;
	private final int claimTileIndex;
	
	public RechargePanel(GameState controller) {
		super(controller);
		infoTileIndex = 36;
		claimTileIndex = 37;
		
		view = controller.host;

		// Turns the pixel distance between grid cells 2 and 3, less 8, into a count of visible
		// rows of 50 pixels each, capped at listLength. For example, a distance of 308 gives 300 /
		// 50 = 6 rows, which is clamped to 5.
		final int deltaPos = diffGridPos(cursorIndex, 2, cursorIndex, 3, true) - 8;
		listLength = 5;
		gridParams[2] = 50;
		gridParams[1] = (byte) (deltaPos / gridParams[2]);
		
		if (gridParams[1] > listLength) {
			gridParams[1] = (byte) (listLength);
		}		
		GameSettings.loadSettings();
	}

	public static void initTexts() {
		descriptions[3][0] = "立即连升5级，首次购买赠送双倍经验功能，";
		descriptions[4][0] = "购买金钱加速功能，获得3万金币，首次赠送怪物掉落双倍金钱功能，让你获取金钱更轻松，";
		descriptions[2][0] = "立即获得100钻石币，轻松强化合成修炼，神装人物等你来，";
		descriptions[0][0] = "立即激活游戏所有关卡，";
		descriptions[5][0] = "立即获得开锁技能，开启所有高级宝箱锁，";
		descriptions[1][0] = "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱，";
		descriptions[6][0] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿，";
		descriptions[7][0] = "立刻获得传奇武器，";
		descriptions[9][0] = "立刻获得传奇饰品，";
		descriptions[8][0] = "立刻获得传奇防具，";
		
		
		skillNames[0] = "双倍经验";
		skillNames[1] = "金钱礼包";
		skillNames[2] = "传奇饰品";
		skillNames[3] = "钻石礼包";
		skillNames[4] = "传奇武器";
		skillNames[5] = "传奇防具";
		
		actionLabels[0] = "加速人物升级";
		actionLabels[1] = "获得大量金钱";
		actionLabels[2] = "获得传奇饰品";
		actionLabels[3] = "兑换100钻石";
		actionLabels[4] = "获得传奇武器";
		actionLabels[5] = "获得传奇防具";

		gainTable[0][0] = "2";
		gainTable[1][0] = "4";
		gainTable[2][0] = "8";
		gainTable[3][0] = "16";
		gainTable[4][0] = "30";
		gainTable[5][0] = "100";
		
		gainTable[0][1] = "50";
		gainTable[1][1] = "100";
		gainTable[2][1] = "200";
		gainTable[3][1] = "400";
		gainTable[4][1] = "800";
		gainTable[5][1] = "3000";
		
	}

	private boolean canGainDiamonds() {
		// Integer.parseInt throws NumberFormatException on a null cell, so this needs initTexts to
		// have run. At tier 0, a level of 2 or more returns true.
		return currentRechargeLevel >= Integer.parseInt(gainTable[rechargeDiamonds][0]);
	}
	
	void handleTouch(int p1, int p2, int p3) {
		view.clearTouch();
		view.clearHitBoxes();
		if (p3 != 0) { // touched panel: x in the high 16 bits, y in the low 16 bits
			final int pX = p3 >> 16;
			final int pY = p3 & 0xFFFF;
			view.clearTouch();

			short[] coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 0);
			short panelX = coord[0]; // coord[0] => X, coord[1] => Y 
			short panelY = coord[1]; 
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 3);
			view.setButton(1, coord[0] - 140, 0, 140, 70, -7);
			// p1 starts as the registered hit-box result and is then overwritten by the checks
			// below, so the option buttons and then the reward box take priority over it.
			p1 = view.hitTest(pX, pY);
			// option buttons hit test
			for (int i = 0; i < 6; i++) {
				// Each option button is a 140 by 60 box centred on panel tile 22 + i. A hit
				// selects that option and turns the touch into the confirm code 53.
				coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 22 + i);
				if (coord[0] - 70 < pX && pX < coord[0] + 70 &&
						coord[1] - 30 < pY && pY < coord[1] + 30) { // button
						p1 = 53;
						cursorPos = (short) i;
				}
			}
			
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 37); // reward box
			// The 80 by 40 claim box only responds while the current tier's target is met and
			// tiers remain.
			if (canGainDiamonds() && !rechargeFinished &&
					coord[0] - 40 < pX && pX < coord[0] + 40 &&
					coord[1] - 20 < pY && pY < coord[1] + 20) { // button
				p1 = 48;
			}
		}

		switch (p1) {
			
		case -7:
			// Returns early, so the cursorIndex and redraw updates after the switch are skipped.
			resetBattle();
			return;

		case -6:
		case -5:
		case 53:

			if (cursorPos == 0) {
				// stats[25] is compared with the cap of 99. At exactly 99 a message is shown, and
				// above 99 nothing happens.
				final int level = game.hero.stats[25];
				if (level < 99) {
					game.startPayment(3, "", 1, -1, false);				
				} else {
					if (game.hero.stats[25] == 99) {
						MessageDialog.getInstance(game).show("等级已经最高", null, 2);
					}
				}
			} else if (cursorPos == 1) {
				// Same ceiling of 99999999 that addGold clamps to.
				if (game.hero.gold >= 99999999) {
					MessageDialog.getInstance(game).show("您的金币已经过多，无法购买。", null, 2);
				}  else {
				game.startPayment(4, "", 1, -1, false);
				}

			} else if (cursorPos == 2) {
					game.startPayment(9, "", 1, -1, false);

			} else if (cursorPos == 3) {
					game.startPayment(2, "", 1, -1, false);

			} else if (cursorPos == 4) {
					game.startPayment(7, "", 1, -1, false);

			} else if (cursorPos == 5) {
					game.startPayment(8, "", 1, 1, false);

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
		case 56:
			cursorPos = (byte) GameView.moveCursor(cursorPos, 5, p1, 6);
			view.resetInput();
			break;
			
		case 48: {
			// claim the reward of the current tier and move to the next one
			view.dialogHeight += Integer.parseInt(gainTable[rechargeDiamonds][1]);
			rechargeDiamonds++;			
			// Claiming tier 5 briefly makes the index 6. Clamping it back to 5 keeps later
			// gainTable reads in range, and rechargeFinished then hides the claim box for good.
			if (rechargeDiamonds > 5) {
				rechargeDiamonds = 5;
				rechargeFinished = true;
			}
			// Saves both through SaveSlotMenu and GameSettings so the new tier index and
			// rechargeFinished persist.
			dialog = new SaveSlotMenu(game);
			dialog.saveSettings();
			dialog = null;
			GameSettings.saveSettings();

			break; }

		default:
			break;
		}

		// Every path except -7 ends here, resetting the panel cursor and setting redraw bit 1.
		cursorIndex = 9;
		game.redrawFlags |= 1;
	}
	
	@Override
	void paintIdle(CanvasPainter canvas, int transVal) {

		paintCursor(canvas, cursorIndex, 0);
		short[] coord;
		
		// 16777215 is 0xFFFFFF, which is white.
		canvas.setColor(16777215);

		// option labels
		for (int i = 0; i < 6; i++) {
			// Labels sit on tiles 28..33, offset 10 pixels right and one font height down from the
			// tile origin.
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 28 + i);
			
			canvas.drawString(actionLabels[i], coord[0] + 10, coord[1] + GameView.font.getHeight(), 0);
		}
		
		
		if (!rechargeFinished) {
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 36);
			view.drawSpriteAt(canvas, view.panelSprites, coord[0], coord[1], 28, 1, null);
	
			int offY = coord[1] - GameView.font.getHeight() / 2;
			// The reward amount sits left of tile 36; the target and the progress sit on two lines
			// to its right, centred around the tile's y.
			canvas.drawString(gainTable[rechargeDiamonds][1] + "钻石", coord[0] - 80, offY + GameView.font.getHeight(), 0);
			canvas.drawString("充值目标 " + gainTable[rechargeDiamonds][0] + "元", coord[0] + 80, offY, 0); 
			canvas.drawString("进度 " + currentRechargeLevel + "/" + gainTable[rechargeDiamonds][0], coord[0] + 80, offY + GameView.font.getHeight(), 0);
			
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 37);
			// The claim tile switches sprite when the target is met, matching the condition
			// handleTouch uses to accept a claim.
			if (!canGainDiamonds()) {
				view.drawSpriteAt(canvas, view.panelSprites, coord[0], coord[1], 28, 2, null);
			} else {
				view.drawSpriteAt(canvas, view.panelSprites, coord[0], coord[1], 25, 9, null);
			}
		} else { // rechargeFinished
			coord = view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, cursorIndex, 36);
			canvas.drawString("您已领取所有的充值奖励!", GameView.viewWidth/4 - GameView.font.stringWidth("您已领取所有的充值奖励!") / 2, coord[1], 0);
		}
		
		view.drawSpriteAt(canvas, GameView.glyphSprites, GameView.viewWidth, 32 * 1 + 20, 5, 5, null);
		// Clears every redraw flag, including bit 1 set by handleTouch.
		game.redrawFlags = 0;
		
	}

	public void addDiamonds() {
		// Adds a flat 100 to the same counter that tier claims increase. The pay state is saved
		// and then reloaded before the settings are written.
		view.dialogHeight += 100;
		GameActivity.savePayState();
		GameActivity.loadPayState();
		dialog = new SaveSlotMenu(game);
		dialog.saveSettings();
		dialog = null;
		
		view.enterMap(false);
	}

	public void unlockSkills() {
		GameActivity.payedForLevel = true;
		GameActivity.savePayState();
		GameActivity.loadPayState();
		
		for (int i = 0; i < 5; i++) {
			// The gap between expCurrent[1] and expCurrent[0] is read again on each of the five
			// passes, so a change made by addExperience affects the next pass.
			game.hero.addExperience(game.hero.expCurrent[1] - game.hero.expCurrent[0], true);
		}
		
		view.enterMap(false);
	}

	public void addGold() {
		GameActivity.payedForGold = true;
		GameActivity.savePayState();
		GameActivity.loadPayState();
		game.hero.gold += 30000;
		// The achievement checks run before the clamp below, so they see the unclamped gold total.
		game.checkAchievement(5, true);
		game.checkAchievement(6, true);
		game.checkAchievement(7, true);
		game.checkAchievement(8, true);
		game.checkAchievement(9, true);
		if (game.hero.gold > 99999999) {
			game.hero.gold = 99999999;
		}
		view.enterMap(false);


	}

	public void giveEquipments() {
		for (int i = 0; i < 3; i++) {
			// Only items for which canAfford(1, id, 1) is false get dropped. Each drop is a
			// five-short record [id, x, y, 0, 1] appended to effectManager.effects.
			if (!game.hero.canAfford(1, 84 + i, 1)) {
				short[] item = new short[5];
				short[] tmpVec3 = new short[2];
				
				// The drop point is the hero's position plus the first effect offset, converted by
				// toIsoPoint into item[1] and item[2].
				final int px = (short)game.hero.state[0] + game.effectManager.offsets[0][0];
				final int py = (short)game.hero.state[1] + game.effectManager.offsets[0][1];

				item[0] = (short) (84 + i);
				item[3] = 0;
				item[4] = 1;

				game.toIsoPoint(px, py, tmpVec3);
				item[1] = tmpVec3[0];
				item[2] = tmpVec3[1];
				
				game.effectManager.effects.addElement(item);	
			}
		}
		view.enterMap(false);
	}

	public void giveCharacterCards() {
		int startID = 0;
		// Each difficulty has its own block of four ids; difficulty 1, for example, gives
		// 307..310. Any other difficulty leaves startID at 0, giving ids 0..3.
		switch(game.difficulty) {
		case 0:
			startID = 303; 
			break;
		case 1:
			startID = 307; 
			break;
		case 2:
			startID = 311; 
			break;
		}
		for (int i = 0; i < 4; i++) {
			if (!game.hero.canAfford(1, startID + i, 1)) {
				short[] item = new short[5];
				short[] tmpVec3 = new short[2];
				
				final int px = (short)game.hero.state[0] + game.effectManager.offsets[0][0];
				final int py = (short)game.hero.state[1] + game.effectManager.offsets[0][1];

				item[0] = (short) (startID + i);
				item[3] = 0;
				item[4] = 1;

				game.toIsoPoint(px, py, tmpVec3);
				item[1] = tmpVec3[0];
				item[2] = tmpVec3[1];
				
				game.effectManager.effects.addElement(item);	
			}
		}
		view.enterMap(false);
	}

	public void giveTreasure() {
		// Same drop record as giveEquipments, but for the single id 401.
		if (!game.hero.canAfford(1, 401, 1)) {
			short[] item = new short[5];
			short[] tmpVec3 = new short[2];
			
			final int px = (short)game.hero.state[0] + game.effectManager.offsets[0][0];
			final int py = (short)game.hero.state[1] + game.effectManager.offsets[0][1];

			item[0] = (short) (401);
			item[3] = 0;
			item[4] = 1;

			game.toIsoPoint(px, py, tmpVec3);
			item[1] = tmpVec3[0];
			item[2] = tmpVec3[1];
			
			game.effectManager.effects.addElement(item);	
		}
		
		view.enterMap(false);
	}

	
}
