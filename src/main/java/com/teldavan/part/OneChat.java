/*
 * Reads one chat line starting at byte 6: a 32-bit player id, a 16-byte UTF-16LE name, a 16-bit
 * character count and that many UTF-16LE characters of text.
 */
package com.teldavan.part;

public class OneChat extends IUnknowType {
	public static final int TYPE_ONECHAT = 24;
	public int player_id;
	public String player_name;
	public String msg;
	public int msg_len;

	public OneChat(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		player_id = Common.readguint32(buf, offset);
		offset += 4;
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		player_name = Common.charToString(by);
		offset += 16;
		// This is a character count, not a byte count; msg_len 5 copies 10 bytes.
		msg_len = Common.readguint16(buf, offset);
		offset += 2;
		byte[] by1 = new byte[msg_len * 2];
		System.arraycopy(buf, offset, by1, 0, msg_len * 2);
		msg = Common.charToString(by1);
	}

	public String GetMessage() {
		return msg;
	}

	public int GetMessageLength() {
		return msg_len;
	}

	public int GetPlayerId() {
		return player_id;
	}

	public String GetPlayerName() {
		return player_name;
	}

	@Override
	public int GetType() {
		return TYPE_ONECHAT;
	}
}
