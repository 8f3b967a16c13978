/*
 * Decodes one player record: a 4-byte id, a 16-byte name, three 2-byte counters, ten 4-byte
 * properties, then a length-prefixed data block. SetBuffer parses from any offset and returns the
 * offset just past the record, which lets the list types read records back to back; the Packet
 * constructor parses a single record at offset 8.
 */
package com.teldavan.part;

/**
 * 玩家信息
 * 
 *
 */
public class PlayerInfo extends IUnknowType {
	public static final int TYPE_PLAYERINFO = 2;

	public byte[] data;
	public int data_len;
	public int lose;
	public String nickname;

	/**
	 * SetBuffer reads exactly prop.length 4-byte values, so resizing this array changes the record
	 * layout.
	 */
	public int[] prop = new int[10];
	public int userid;
	public int vip;
	public int win;

	public PlayerInfo( Packet pack) {
		super(pack);
		SetBuffer(pack.GetBuffer(), 8);
	}

	public PlayerInfo() {
		super(null);
	}

	public byte[] GetData() {
		return data;
	}

	public int GetDataLen() {
		return data_len;
	}

	public int GetId() {
		return userid;
	}

	public int GetLose() {
		return lose;
	}

	public String GetNickName() {
		return nickname;
	}

	public int[] GetProperty() {
		return prop;
	}

	public int GetType() {
		return TYPE_PLAYERINFO;
	}

	public int GetVipLevel() {
		return vip;
	}

	public int GetWin() {
		return win;
	}

	public int SetBuffer(final byte[] buf, int start) {
		userid = (int) Common.readguint32(buf, start);
		start += 4;

		byte[] username = new byte[16];
		System.arraycopy(buf, start, username, 0, 16);
		String tmp_nickname = Common.charToString(username);
		nickname = tmp_nickname;
		start += 16;

		win = (int) Common.readguint16(buf, start);
		start += 2;

		lose = (int) Common.readguint16(buf, start);
		start += 2;

		vip = (int) Common.readguint16(buf, start);
		start += 2;

		for (int i = 0; i < prop.length; ++i) {
			prop[i] = (int) Common.readguint32(buf, start);
			start += 4;
		}

		// The fixed part is 4+16+2+2+2+40+2 = 68 bytes; a record starting at 8 has its data at
		// offset 76.
		data_len = (int) Common.readguint16(buf, start);
		start += 2;
		// Checked before allocating, so a declared length longer than the remaining bytes throws
		// instead of sizing an array.
		if (data_len > buf.length - start) {
			throw new IndexOutOfBoundsException("data length exceeds packet size");
		}
		data = new byte[data_len];
		System.arraycopy(buf, start, data, 0, data_len);

		// The returned offset is where the next record in the same buffer begins.
		start += data_len;
		return start;
	}

}
