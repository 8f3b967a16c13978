/*
 * Parses a boss list: a 16-bit count at byte 6, then that many OnLineBoss records whose variable
 * lengths are resolved by chaining SetBuffer offsets.
 */
package com.teldavan.part;

public class OnLineBossList extends IUnknowType {
	public static final int TYPE_ONLINEBOSSLIST = 13;

	public int total_num;
	public OnLineBoss[] boss;

	public OnLineBossList() {
		super(null);
	}

	public OnLineBossList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		total_num = Common.readguint16(buf, offset);
		offset += 2;
		// A count of zero yields an empty array, not null.
		boss = new OnLineBoss[total_num];
		for (int i = 0; i < total_num; i++) {
			boss[i] = new OnLineBoss();
			offset = boss[i].SetBuffer(buf, offset);
		}
	}

	public OnLineBoss[] GetBossData() {
		return boss;
	}

	public int GetTotalNum() {
		return total_num;
	}

	@Override
	public int GetType() {
		return TYPE_ONLINEBOSSLIST;
	}
}
