/*
 * Holds one notice made of a title and a content string. Each is stored as a 16-bit character
 * count followed by that many UTF-16LE characters. Only SetBuffer fills the fields; the packet
 * constructor does not.
 */
package com.teldavan.part;

public class Notice extends IUnknowType {
	public static final int TYPE_NOTICE = 17;
	public String title;
	public int title_len;
	public String content;
	public int content_len;

	public Notice() {
		super(null);
	}

	public Notice(Packet packet) {
		super(packet);
	}

	public String GetContent() {
		return content;
	}

	public int GetContentLength() {
		return content_len;
	}

	public String GetTitle() {
		return title;
	}

	public int GetTitleLength() {
		return title_len;
	}

	@Override
	public int GetType() {
		return TYPE_NOTICE;
	}

	/**
	 * Returns offset + 4 + 2 * (title_len + content_len); title_len 2 and content_len 3 move the
	 * offset by 14.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		title_len = Common.readguint16(buf, offset);
		offset += 2;
		byte[] by = new byte[title_len * 2];
		System.arraycopy(buf, offset, by, 0, title_len * 2);
		title = Common.charToString(by);
		offset += title_len * 2;

		content_len = Common.readguint16(buf, offset);
		offset += 2;
		byte[] by1 = new byte[content_len * 2];
		System.arraycopy(buf, offset, by1, 0, content_len * 2);
		content = Common.charToString(by1);
		offset += content_len * 2;
		return offset;
	}
}
