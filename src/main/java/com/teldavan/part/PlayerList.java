/*
 * Parses a page of players: a total count and a current count as 2-byte values at offsets 8 and
 * 10, then cur_count PlayerInfo records read back to back from offset 12.
 */
package com.teldavan.part;

/**
 * 角色列表
 * 
 *
 */
public class PlayerList extends IUnknowType {
	public static final int TYPE_PLAYERLIST = 3;

	public int cur_count;
	public PlayerInfo[] players;

	public int total_count;

	public PlayerList(Packet pack) {
		super(pack);
		int start = 8;
		byte[] buf = pack.GetBuffer();

		total_count = (int) Common.readguint16(buf, start);
		start += 2;

		cur_count = (int) Common.readguint16(buf, start);
		start += 2;

		// The count is bounded by the bytes left before the array is allocated; each record then
		// checks its own data length.
		if (cur_count > buf.length - start) {
			throw new IndexOutOfBoundsException("player count exceeds packet size");
		}
		players = new PlayerInfo[cur_count];
		for (int i = 0; i < cur_count; ++i) {
			players[i] = new PlayerInfo();
			// Each SetBuffer returns where its record ended, which becomes the next record's
			// start.
			start = players[i].SetBuffer(buf, start);
		}
	}

	public int GetPlayerCurrentCount() {
		return cur_count;
	}

	public PlayerInfo[] GetPlayerList() {
		return players;
	}

	public int GetPlayerTotalCount() {
		return total_count;
	}

	public int GetType() {
		return TYPE_PLAYERLIST;
	}

}
