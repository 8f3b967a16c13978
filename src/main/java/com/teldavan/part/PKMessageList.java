/*
 * Parses a list of PK records: a 16-bit count at byte 6, then that many fixed-size PKMessage
 * records, record i starting at byte 8 + 28 * i.
 */
package com.teldavan.part;

public class PKMessageList extends IUnknowType {
	public static final int TYPE_PKMESSAGELIST = 35;

	public int num;
	public PKMessage[] message;

	public PKMessageList() {
		super(null);
	}

	public PKMessageList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 6;
		num = Common.readguint16(buf, offset);
		offset += 2;
		message = new PKMessage[num];
		for (int i = 0; i < num; i++) {
			message[i] = new PKMessage();
			offset = message[i].SetBuffer(buf, offset);
		}
	}

	public PKMessage[] GetPKMessage() {
		return message;
	}

	public int GetPKMessageNum() {
		return num;
	}

	@Override
	public int GetType() {
		return TYPE_PKMESSAGELIST;
	}
}
