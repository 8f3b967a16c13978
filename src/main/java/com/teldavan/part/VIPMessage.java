/*
 * Decodes a VIP notice: a player id read at offset 6, a 16-byte name at offset 10, and a 2-byte
 * level at offset 26, all fixed offsets with no length fields.
 */
package com.teldavan.part;

/**
 * VIP充值成功信息
 * 
 * 
 */
public class VIPMessage extends IUnknowType {
	public static final int TYPE_VIPMESSAGE = 25;

	public int player_id;
	public String player_name;
	public int player_level;

	public VIPMessage(Packet pack) {
		super(pack);
		byte[] buf = pack.GetBuffer();
		// Four bytes from offset 6 end at offset 10, where the name field begins.
		player_id = (int) Common.readguint32(buf, 6);
		byte[] names = new byte[16];
		System.arraycopy(buf, 10, names, 0, 16);
		String tmp_name = Common.charToString(names);

		player_name = tmp_name;

		// The level is read from offset 26, right after the 16-byte name that starts at 10.
		player_level = (int) Common.readguint16(buf, 26);
	}

	public int GetPlayerId() {
		return player_id;
	}

	public String GetPlayerName() {
		return player_name;
	}

	public int GetType() {
		return TYPE_VIPMESSAGE;
	}

	public int GetVIPLevel() {
		return player_level;
	}

}
