/*
 * Wraps one MediaPlayer and keeps a state number beside it: start and stop act on the player,
 * while prefetch and deallocate only move the number.
 */
package game.engine.media.audio;

import android.media.MediaPlayer;

/**
 * SoundPlayer类 主要用到了Android API的MediaPlayer类
 * States: 0 closed, 200 realized, 300 prefetched, 400 started (playing).
 */
public class SoundPlayer {

	public static final int CLOSED = 0;

	public static final int REALIZED = 200;

	public static final int PREFETCHED = 300;

	public static final int STARTED = 400;

	private final MediaPlayer player;

	private int state = REALIZED;

	SoundPlayer(MediaPlayer player) {
		this.player = player;
	}

	/** -1 plays for ever, any other count once */
	public void setLoopCount(int count) {
		player.setLooping(count == -1);
	}

	public void prefetch() {
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		player.start();
		state = STARTED;
	}

	public void stop() {
		if (player.isPlaying()) {
			player.pause();
		}
		// Only STARTED drops back to PREFETCHED; CLOSED and REALIZED stay as they are.
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
		state = REALIZED;
	}

	public void close() {
		player.release();
		state = CLOSED;
	}

	public int getState() {
		// A sound that ended by itself still reads STARTED, so the player is asked and the state
		// falls to PREFETCHED once playback is over.
		if (state == STARTED && !player.isPlaying()) {
			state = PREFETCHED;
		}
		return state;
	}
}
