/*
 * Reads a friend entry starting at byte 6: a 32-bit id, a 16-byte UTF-16LE name and a 16-bit type.
 */
package com.teldavan.part;

public class FriendMessage extends IUnknowType {
	public static final int TYPE_FRIENDMESSAGE = 23;
	public int id;
	public String name;
	public int type;

	public FriendMessage(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		id = Common.readguint32(buf, offset);
		offset += 4;
		// The name slot is fixed at 16 bytes, at most 8 UTF-16 characters, and decoding stops
		// earlier at a 00 00 pair.
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		name = Common.charToString(by);
		offset += 16;
		type = Common.readguint16(buf, offset);
	}

	public int GetFriendId() {
		return id;
	}

	public String GetFriendName() {
		return name;
	}

	public int GetFriendType() {
		return type;
	}

	@Override
	public int GetType() {
		return TYPE_FRIENDMESSAGE;
	}
}
