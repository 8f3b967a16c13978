/*
 * Runs a battle-selection menu with two panels: a main panel drawn from sprite 32 and a detail
 * panel drawn from sprite 33 that lists three battles. handleSelection turns a pointer position
 * into an option code by rebuilding the hit boxes of whichever panel detailView selects, then acts
 * on that code. paintIdle draws the same panel, so both methods depend on detailView and
 * selectedBattle agreeing. selectedBattle is 1-based and indexes titles, costs and rewards after
 * one is subtracted.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class BattleSelectMenu extends BattleMenu {
    
    /**
     * Indexed by selectedBattle - 1, so the three arrays must stay the same length and in the same
     * battle order; the amounts shown in costs match the 5000, 10000 and 20000 charged in option8.
     */
    static String[] titles = {"黄巾之战", "官渡之战", "赤壁之战"};
	
	static String[] costs ={"开启消耗5000铜币", "开启消耗10000铜币", "开启消耗20000铜币"};
	
	static String[] rewards={"通关奖励：20元宝", "通关奖励：50元宝","通关奖励：100元宝"};

    public BattleSelectMenu(GameState gs) {
		super(gs);
	}
	/**
	 * Option codes returned by view.hitTest and matched in handleSelection: codes 1 to 4 come from
	 * main-panel buttons, and codes 5 to 9 come from detail-panel buttons.
	 */
	final int option1 = 1;
    final int option2 = 2;
    final int option3 = 3;
    final int option4 = 4;
    final int option5 = 5;
    final int option6 = 6;
    final int option7 = 7;
    final int option8 = 8;
    final int option9 = 9;
    
    /**
     * Scratch storage for tile coordinates in paintIdle; handleSelection declares a local of the
     * same name instead.
     */
    short[] iconPos = new short[2];
   
    /**
     * false shows the main panel and true shows the detail panel; option2 sets it and option9
     * clears it.
     */
    boolean detailView = false;
    /**
     * Must stay within 1 to 3, because paintIdle reads titles, costs and rewards at selectedBattle
     * - 1.
     */
    int selectedBattle = 1;

    /**
     * key is used as the option code unless keyFlags is nonzero. In that case keyFlags packs a
     * pointer position, x in the upper 16 bits and y in the lower 16, and key is replaced by the
     * hit-test result; for example, 0x00640032 gives x = 100, y = 50.
     */
    void handleSelection(int key, int updateType, int keyFlags) {
        int x;
        int y;
        if(keyFlags != 0) {
            x = keyFlags >> 16;
            y = keyFlags & 0xFFFF;
            if (!detailView) {
                //update hit boxes
                short[] mrBoonsIconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 32, 8);
                view.setButton(0, (mrBoonsIconPos[0] - 30), (mrBoonsIconPos[1] - 30), 60, 60, option4); 
                for (int i = 1; i <= 3; i++) {
                    short[] iconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 32, i + 4);
                    // option1 + i - option1 equals i, so buttons 1, 2 and 3 return option1,
                    // option2 and option3.
                    view.setButton(i, (iconPos[0] - 35),(iconPos[1] - 35), 70, 70, option1 + i - option1); 
                }
            } else {
                //Update back hitbox
                short[] chosenBattleIconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, 5); 
                view.setButton(0,  (chosenBattleIconPos[0] - 30),  (chosenBattleIconPos[1] - 30), 60, 60, option9); 

                //Update startBattle hitbox
                short[] startBattleIconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, 6); 
                view.setButton(1, (startBattleIconPos[0] - 100),  (startBattleIconPos[1] - 20), 200, 40, option8); 

                for (int i = 0; i < 3; i++) {
                    short[] battleIconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, i + 7); 
                    // Buttons 2 to 4 are 160 by 120 and centred on tiles 7 to 9; they return
                    // option5 to option7 in that order, which sets selectedBattle to 1 to 3.
                    view.setButton(2 + i, (battleIconPos[0] - 80),  (battleIconPos[1] - 60), 160, 120, option5 + i); 
                }
            }
            key = view.hitTest(x, y);
        }
        switch (key) {
			case option1:
				if (view.dreamEnabled) {
					// The price scales with hero stat 25: a value of 10 costs 2000 gold, and that
					// amount is taken only after confirmation and a balance check.
					int cost = game.hero.stats[25] * 200;
					if (MessageDialog.getInstance(game).show("开启梦境，是否花费" + cost, 0)) {
						if (game.hero.gold >= cost) {
							game.hero.gold -= cost;
							game.turnController.restoreArea( 173,  15,  17,  1);
						} else {
							MessageDialog.getInstance(game).show("金钱不足", (short[]) null, 2);
						}
					}
				} else {
					MessageDialog.getInstance(game).show("暂未开放", (short[]) null, 2);
				}
				break;
			case option2:
				if (view.campaignEnabled) {
					detailView = true;
				} else {
					MessageDialog.getInstance(game).show("暂未开放", (short[]) null, 2);
				}
				break;
			case option3:
				if (view.gachaEnabled) {
					// All active screens are removed before the new GachaScreen is added, so it
					// becomes the only entry in activeScreens.
					view.previousMenu = 24;
					game.bitField(0, 25, true);
					game.activeScreens.removeAllElements();
					game.activeScreens.trimToSize();
					
					cursorIndex = 29;
					GachaScreen fs = new GachaScreen(game);
					game.activeScreens.addElement(fs);
					view.resetInput();
				} else {
					MessageDialog.getInstance(game).show("暂未开放", (short[]) null, 2);
				}
				break;
			//返回
			case option4:
				game.itemFlagA = false;
				// This case returns at once, so unlike every other case it skips the input reset
				// and redraw request at the end.
				resetBattle();
				return;
			// 黄巾之战
			case option5:
				selectedBattle = 1; 
				break; 
			//官渡之战
			case option6:
				selectedBattle = 2;
				break;
			//赤壁之战
			case option7:
				selectedBattle = 3;
				break;
			case option8:
				// These three checks are separate ifs, but selectedBattle holds a single value, so
				// at most one runs; on a shortfall the menu switches to 24 and the current menu is
				// saved in previousMenu.
				if (selectedBattle == 1){
					if(game.hero.gold>=5000){
						game.hero.gold-=5000;
						game.turnController.restoreArea( 203,  15,  17,  1);
					}else{
						MessageDialog.getInstance(game).show("金钱不足", (short[]) null, 2); 
						view.previousMenu = view.currentMenu;
						view.currentMenu = 24;
					}
					
				}
				if (selectedBattle == 2){
					if(game.hero.gold>=10000){
						game.hero.gold-=10000;
						game.turnController.restoreArea( 206,  15,  17,  1);
					}else{
						MessageDialog.getInstance(game).show("金钱不足", (short[]) null, 2); 
						view.previousMenu = view.currentMenu;
						view.currentMenu = 24;
					}
					
				}
				if (selectedBattle == 3){
					if(game.hero.gold>=20000){
						game.hero.gold-=20000;
						game.turnController.restoreArea( 209,  15,  17,  1);
					}else{
						MessageDialog.getInstance(game).show("金钱不足", (short[]) null, 2); 
						view.previousMenu = view.currentMenu;
						view.currentMenu = 24;
					}
					
				}
				break;
			//返回
			case option9:
				detailView = false;
				break;
			default:
				break;
		}
		// Bit 0 of redrawFlags asks for a repaint after the choice has been handled.
		view.resetInput();
		game.redrawFlags |= 1;
    }
    
    @Override
    void paintIdle(CanvasPainter g, int keyStates) {
        if (detailView) {
            // On the detail panel the selected battle's title is drawn in red in the list and the
            // others in white; then its title, cost and reward are drawn again, stacked 50 pixels
            // apart below tile 3.
            view.drawSpriteAt(g, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, -1,null); 
            for (int i = 0; i < 3; i++) {
                iconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, i + 7); 
                if(i == selectedBattle - 1){
                	GameView.drawLabelColor(titles[i], (iconPos[0] - 20),  (iconPos[1] - 20), g, 0xff0000 , 0, 20);
                }else{
                	GameView.drawLabelColor(titles[i], (iconPos[0] - 20),  (iconPos[1] - 20), g, 0xffffff , 0, 20);
                }
                        
            }
            iconPos = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 33, 3); 
            GameView.drawLabelColor(titles[selectedBattle - 1], (iconPos[0] -40),  (iconPos[1]), g,  0xffffff , 0, 20);
			GameView.drawLabelColor(costs[selectedBattle- 1], (iconPos[0] - 100),  (iconPos[1]+50), g,  0xffffff , 0, 20);
			GameView.drawLabelColor(rewards[selectedBattle-1], (iconPos[0] - 100),  (iconPos[1]+100), g,  0xff0000, 0, 20);
    
        } else {
            view.drawSpriteAt(g, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 32, -1,null); 
        }
        // All redraw bits are cleared once a frame is painted, including the one handleSelection
        // sets.
        game.redrawFlags = 0;
    } 
	
}
