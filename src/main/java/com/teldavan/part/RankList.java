/*
 * Parses a ranking page: a total count, an entry count and a rank as 4-byte values at offsets 8,
 * 12 and 16, then num PlayerInfo records read back to back from offset 20.
 */
package com.teldavan.part;

/**
 * 排行榜
 * 
 *
 */
public class RankList extends IUnknowType {
	public static final int TYPE_RANKLIST = 10;
	public int total_count;
	public int num;
	public int rank;
	public PlayerInfo[] info;

	public RankList(Packet pack) {
		super(pack);
		int start = 8;
		byte[] buf = pack.GetBuffer();

		total_count = (int) Common.readguint32(buf, start);
		start += 4;

		num = (int) Common.readguint32(buf, start);
		start += 4;

		rank = (int) Common.readguint32(buf, start);
		start += 4;

		// The cast to int can turn a large 32-bit count negative, so num < 0 is rejected here
		// along with counts larger than the bytes left.
		if (num < 0 || num > buf.length - start) {
			throw new IndexOutOfBoundsException("player count exceeds packet size");
		}
		info = new PlayerInfo[num];
		for (int i = 0; i < num; ++i) {
			info[i] = new PlayerInfo();
			// The offset returned by each record is the start of the next one.
			start = info[i].SetBuffer(buf, start);
		}
	}

	public int GetCurrentCount() {

		return num;
	}

	public PlayerInfo[] GetPlayerInfo() {
		return info;
	}

	public int GetRank() {
		return rank;
	}

	public int GetTotalCount() {

		return total_count;
	}

	public int GetType() {
		return TYPE_RANKLIST;
	}

}
