/*
 * Parses a notice list: a 16-bit count at byte 6 followed by that many Notice records, each
 * SetBuffer call returning the start of the next.
 */
package com.teldavan.part;

public class NoticeList extends IUnknowType {
	public static final int TYPE_NOTICELIST = 18;

	public int total_count;
	public Notice[] notice;

	/**
	 * The no-argument form leaves notice null.
	 */
	public NoticeList() {
		super(null);
	}

	public NoticeList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		total_count = Common.readguint16(buf, offset);
		offset += 2;
		notice = new Notice[total_count];
		for (int i = 0; i < total_count; i++) {
			notice[i] = new Notice();
			offset = notice[i].SetBuffer(buf, offset);
		}
	}

	public Notice[] GetNotices() {
		return notice;
	}

	public int GetTotalCount() {
		return total_count;
	}

	@Override
	public int GetType() {
		return TYPE_NOTICELIST;
	}
}
