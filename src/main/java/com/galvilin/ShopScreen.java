package com.galvilin;

import game.ui.graphics.CanvasPainter;

/**
 * Shop screen of game state 21 (layout 12), and of script result 13 while nextStep is set.
 * Nothing in the game enters state 21 or produces result 13, and no file tells what it sells:
 * it shows its layout frame with a back key, and back closes it and clears nextStep.
 */
public class ShopScreen extends BattleMenu {

    public ShopScreen(GameState g) {
        super(g);
    }

    void handleInput(int key, int state, int touch) {
        view.clearHitBoxes();
        int hit = key;
        if (touch != 0) {
            view.setButton(1, GameView.viewWidth - 140, GameView.viewHeight - 70, 140, 70, -7);
            hit = view.hitTest(touch >> 16, touch & 0xFFFF);
        }
        if (hit == -7) {
            game.nextStep = -1;
            resetBattle();
        }
        game.redrawFlags |= 1;
    }

    @Override
    void paintIdle(CanvasPainter g, int tab) {
        paintCursor(g, cursorIndex, 1);
        paintStatusIcons(g, 70, GameView.viewHeight - 35, 2);
    }
}
