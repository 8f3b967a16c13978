/*
 * Reads a player id as a 32-bit value at byte 6 and the following 16-byte UTF-16LE name; nothing
 * after the name is read.
 */
package com.teldavan.part;

public class LeaveMessage extends IUnknowType {
	public static final int TYPE_LEAVEMESSAGE = 21;
	public int player_id;
	public String player_name;

	public LeaveMessage(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		player_id = Common.readguint32(buf, offset);
		offset += 4;
		// Fixed 16-byte name slot, decoded up to its first 00 00 pair.
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		player_name = Common.charToString(by);

	}

	public int GetPlayerId() {
		return player_id;
	}

	public String GetPlayerName() {
		return player_name;
	}

	@Override
	public int GetType() {
		return TYPE_LEAVEMESSAGE;
	}
}
