/*
 * A Unit that, on reset, stores the hero's faction id in slot 13 of its state array and then calls
 * loadLevel(1, 1, 0, false).
 */
package com.galvilin;

public class MenuPanel extends Unit {
	public GameView world;

	public MenuPanel(GameState host) {
		super(host);
		this.world = host.host;
		allocate(true);
	}

	@Override
	void reset() {
		this.state[13] = game.hero.factionId;
		loadLevel(1, 1, 0, false);
	}
}
