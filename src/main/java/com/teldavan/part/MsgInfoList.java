/*
 * Parses a message list: a 16-bit count at byte 6, then that many MsgInfo records, each starting
 * where the previous SetBuffer call stopped.
 */
package com.teldavan.part;

public class MsgInfoList extends IUnknowType {
	public static final int TYPE_MSGINFOLIST = 9;

	public int total_count;
	public MsgInfo[] msgs = null;

	/**
	 * Leaves msgs null and the count zero until a packet is parsed.
	 */
	public MsgInfoList() {
		super(null);
	}

	public MsgInfoList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		total_count = Common.readguint16(buf, offset);
		offset += 2;
		msgs = new MsgInfo[total_count];
		for (int i = 0; i < total_count; i++) {
			msgs[i] = new MsgInfo();
			offset = msgs[i].SetBuffer(buf, offset);
		}
	}

	public MsgInfo[] GetMessage() {
		return msgs;
	}

	public int GetTotalCount() {
		return total_count;
	}

	public int GetType() {
		return TYPE_MSGINFOLIST;
	}
}
