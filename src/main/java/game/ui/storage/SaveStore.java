/*
 * Keeps byte records in a list and mirrors them to one file in the app's files directory, each
 * written as a four-byte length followed by its bytes. open reads the whole file back in order and
 * addRecord appends to both the file and the list, so ids are 1-based list positions matching file
 * order.
 */
package game.ui.storage;

import com.obvator.sanguo.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * SaveStore类 记录存储，每个存储是应用私有目录下的一个文件
 * Records are numbered from 1 in the order they are added.
 */
public class SaveStore {

	private final File file;

	private final Vector<byte[]> records = new Vector<byte[]>();

	private SaveStore(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		return new File(GameActivity.getInstance().getFilesDir(), name + ".rs");
	}

	static public SaveStore open(String name, boolean create) throws IOException {
		SaveStore store = new SaveStore(fileOf(name));
		// A missing file with create set gives an empty store; the file first appears when
		// addRecord writes to it.
		if (!store.file.exists()) {
			if (!create) {
				throw new IOException("no store " + name);
			}
			return store;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(store.file));
		try {
			while (in.available() > 0) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				store.records.addElement(data);
			}
		} finally {
			in.close();
		}
		return store;
	}

	static public void delete(String name) {
		fileOf(name).delete();
	}

	public int addRecord(byte[] data, int off, int len) throws IOException {
		byte[] record = new byte[len];
		System.arraycopy(data, off, record, 0, len);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true));
		try {
			out.writeInt(len);
			out.write(record);
		} finally {
			out.close();
		}
		records.addElement(record);
		// The new id is the list size after the append, so the first record of an empty store gets
		// 1.
		return records.size();
	}

	public int getNextRecordId() {
		return records.size() + 1;
	}

	public byte[] getRecord(int id) {
		// Ids outside 1 to size, such as 0, give null instead of throwing.
		return id >= 1 && id <= records.size() ? records.elementAt(id - 1) : null;
	}

	public void close() {
	}
}
