/*
 * Parses a PK pairing list from byte 8: own rank, remaining count, interval time and the number of
 * opponents. Next come all opponent ranks as one block of 32-bit values, then the opponents'
 * PlayerInfo records.
 */
package com.teldavan.part;

public class PKList extends IUnknowType {

	public static final int TYPE_PKLIST = 14;

	public int rank; // 自己的排名
	public int stillcount; // PK的剩余次数
	public int split_timer; // 间隔时间
	public int num; // 配对的数量
	public int player_rank[]; // 对手的排名
	public PlayerInfo players[]; // 对手的数据

	public PKList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 8;
		rank = Common.readguint32(buf, offset);
		offset += 4;
		stillcount = Common.readguint16(buf, offset);
		offset += 2;
		split_timer = Common.readguint32(buf, offset);
		offset += 4;
		num = Common.readguint16(buf, offset);
		offset += 2;
		player_rank = new int[num];
		// All ranks come before any player record, so with num 3 the players start 12 bytes after
		// the count field.
		for (int i = 0; i < num; i++) {
			player_rank[i] = Common.readguint32(buf, offset);
			offset += 4;
		}
		// Both arrays are sized by the same num, so index i runs over both.
		players = new PlayerInfo[num];
		for (int i = 0; i < num; i++) {
			players[i] = new PlayerInfo();
			offset = players[i].SetBuffer(buf, offset);
		}
	}

	public int GetPlayerCount() {
		return num;
	}

	public PlayerInfo[] GetPlayers() {
		return players;
	}

	public int[] GetPlayersRank() {
		return player_rank;
	}

	public int GetRank() {
		return rank;
	}

	public int GetStillTimers() {
		return stillcount;
	}

	@Override
	public int GetType() {
		return TYPE_PKLIST;
	}
}
