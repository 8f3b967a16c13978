/*
 * Adds records to a SaveStore, reopens it to read them back, and deletes it, checking that record
 * ids start at 1 and count up across reopening.
 */
package game.ui.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvator.sanguo.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {

	@Test
	public void recordsComeBackAfterReopeningUntilTheStoreIsDeleted() throws Exception {
		// SaveStore keeps its files in GameActivity's private storage
		Robolectric.buildActivity(GameActivity.class).setup();
		byte[] data = {7, 1, 2, 3};
		SaveStore store = SaveStore.open("game1", true);
		// Ids start at 1. The second add stores only the two bytes from offset 1, {1, 2}.
		assertEquals(1, store.addRecord(data, 0, data.length));
		assertEquals(2, store.addRecord(data, 1, 2));
		store.close();

		store = SaveStore.open("game1", true);
		// After reopening, the next id is 3, so the count survived the close.
		assertEquals(3, store.getNextRecordId());
		assertArrayEquals(data, store.getRecord(1));
		assertArrayEquals(new byte[] {1, 2}, store.getRecord(2));
		store.close();

		SaveStore.delete("game1");
		// After delete, a fresh open starts again at id 1.
		assertEquals(1, SaveStore.open("game1", true).getNextRecordId());
	}
}
