package com.galvilin;

public class MenuPanel extends Unit {
	public BattleScreen world;

	public MenuPanel(GameState host) {
		super(host);
		this.world = host.screen;
		allocate(true);
	}

	@Override
	void reset() {
		this.state2[13] = game.eventTable.flagP;
		loadLevel(1, 1, 0, false);
	}
}
