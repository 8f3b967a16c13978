package com.obvator.sanguo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvilin.GameView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartGame.Screen.class)
public class GameActivityTest {

	@Test
	public void gameThreadBuildsGameViewAndRunsItsMainLoop() throws Exception {
		GameThread thread = StartGame.start().gameView.getGameThread();
		// introTicks falls from 5 to 0 while loading; the main loop counts its frames on from there
		for (int i = 0; i < 300 && (thread.game == null || thread.game.introTicks <= 5); i++) {
			StartGame.run(100);
		}
		assertNotNull(thread.game);
		assertTrue(thread.game.introTicks > 5);

		// ends the loop, so that it draws nothing for the next test's thread
		Field exit = GameView.class.getDeclaredField("exitRequested");
		exit.setAccessible(true);
		exit.set(thread.game, true);
		thread.loaderThread.join(2000);
	}
}
