/*
 * Parses a friend list: a 16-bit count at byte 6, then that many PlayerInfo records read back to
 * back, each SetBuffer call returning where the next one starts.
 */
package com.teldavan.part;

public class FriendList extends IUnknowType {
	public static final int TYPE_FRIENDLIST = 33;

	public int total_count;
	public PlayerInfo players[];

	/**
	 * The no-argument form leaves players null and the count zero.
	 */
	public FriendList() {
		super(null);
	}

	public FriendList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		total_count = Common.readguint16(buf, offset);
		offset += 2;
		players = new PlayerInfo[total_count];
		for (int i = 0; i < total_count; i++) {
			players[i] = new PlayerInfo();
			offset = players[i].SetBuffer(buf, offset);
		}
	}

	public PlayerInfo[] GetPlayerList() {
		return players;
	}

	public int GetTotalCount() {
		return total_count;
	}

	@Override
	public int GetType() {
		return TYPE_FRIENDLIST;
	}
}
