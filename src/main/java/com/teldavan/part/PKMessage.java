/*
 * Holds one PK record. SetBuffer reads a 32-bit player id, a 16-byte UTF-16LE name, 16-bit win and
 * type values and a 32-bit time. The packet constructor uses it at byte 6, and the list parser
 * calls it in sequence.
 */
package com.teldavan.part;

public class PKMessage extends IUnknowType {

	public static final int TYPE_PKMESSAGE = 22;

	public int player_id;
	public String player_name;
	public int win;
	public int type;
	public int time;

	public PKMessage() {
		super(null);
	}

	public PKMessage(Packet packet) {
		super(packet);
		SetBuffer(packet.GetBuffer(), 6);
	}

	public int GetPKTimer() {
		return time;
	}

	public int GetPlayerId() {
		return player_id;
	}

	public String GetPlayerName() {
		return player_name;
	}

	public int GetPlayerType() {
		return type;
	}

	@Override
	public int GetType() {
		return TYPE_PKMESSAGE;
	}

	public int GetWin() {
		return win;
	}

	/**
	 * Every record is a fixed 28 bytes, so the return is always offset + 28.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		player_id = Common.readguint32(buf, offset);
		offset += 4;
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		player_name = Common.charToString(by);
		offset += 16;
		win = Common.readguint16(buf, offset);
		offset += 2;
		type = Common.readguint16(buf, offset);
		offset += 2;
		time = Common.readguint32(buf, offset);
		offset += 4;
		return offset;
	}

}
