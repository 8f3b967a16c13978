/*
 * Runnable that, when run, asks the GameActivity singleton to request a purchase for the channel
 * number passed to its constructor.
 */
package com.galvilin;

import com.obvator.sanguo.GameActivity;

class ChannelTask implements Runnable {
	final GameState state;

	ChannelTask(GameState gamestate1, int i) {

		this.state = gamestate1;

		this.channel = i;
	}

	private final int channel;

	@Override
	public void run() {
		GameActivity.getInstance().requestPurchase(channel);
	}
}
