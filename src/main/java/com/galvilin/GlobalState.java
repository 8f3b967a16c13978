/*
 * Holds a static GameView and a ready flag; each construction registers itself as instance and
 * clears ready.
 */
package com.galvilin;

public class GlobalState {

    public static GlobalState instance;
    public static GameView state = new GameView();
    public static boolean ready = false;

    public GlobalState() {
        if (state == null) {
            state = new GameView();
        }
        instance = this;

        ready = false;
    }
}
