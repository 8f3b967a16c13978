/*
 * Starts GameActivity under Robolectric and plays a music resource through SoundManager's player,
 * checking the state reported while it plays and after it stops.
 */
package game.engine.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obvator.sanguo.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

	@Test
	public void musicPlayerIsStartedUntilStopped() throws Exception {
		// The activity is built first so the player can use its resources.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// GameView asks for music type 3 as 0x7F040000 + 3
		int music = 0x7F040000 + 3;
		// The id really names the resource music3.
		assertEquals("music3", activity.getResources().getResourceEntryName(music));
		// Robolectric's MediaPlayer plays what it is told about: a minute of sound from that resource
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + music),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// The media info must be registered before the player is created, because Robolectric's
		// MediaPlayer can play only sources it knows.
		SoundPlayer player = SoundManager.createPlayer(music);
		player.setLoopCount(-1);
		player.prefetch();
		player.start();
		// 400 is the state while playing.
		assertEquals(400, player.getState());
		player.stop();
		assertNotEquals(400, player.getState());
		player.close();
	}
}
