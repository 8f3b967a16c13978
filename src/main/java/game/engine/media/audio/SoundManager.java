/*
 * Builds SoundPlayer wrappers from raw resource ids, using the running GameActivity as the
 * MediaPlayer context.
 */
package game.engine.media.audio;

import android.media.MediaPlayer;

import com.obvator.sanguo.GameActivity;

import java.io.IOException;

/**
 * SoundManager类 按raw资源id创建播放器
 */
public class SoundManager {

	static public SoundPlayer createPlayer(int resId) throws IOException {
		MediaPlayer player = MediaPlayer.create(GameActivity.getInstance(), resId);
		// MediaPlayer.create gives null when the resource can't be prepared; that becomes an
		// IOException naming the id in hex.
		if (player == null) {
			throw new IOException("cannot play resource " + Integer.toHexString(resId));
		}
		return new SoundPlayer(player);
	}
}
