/*
 * Holds one message record. SetBuffer reads it at any offset and returns the offset after it; the
 * packet constructor uses it at byte 6 and the list parser calls it repeatedly.
 */
package com.teldavan.part;

public class MsgInfo extends IUnknowType {
	public static final int TYPE_MSGINFO = 8;
	public int userid;
	public String name;
	public int msgid;
	public int msgtimer;
	public int msglen;
	public String msg;

	public MsgInfo() {
		super(null);
	}

	public MsgInfo(Packet packet) {
		super(packet);
		SetBuffer(packet.GetBuffer(), 6);
	}

	public String GetMessage() {
		return msg;
	}

	public int GetMessageId() {
		return msgid;
	}

	public int GetMessageLength() {
		return msglen;
	}

	public int GetMessageTime() {
		return msgtimer;
	}

	public String GetName() {
		return name;
	}

	@Override
	public int GetType() {
		return TYPE_MSGINFO;
	}

	public int GetUserId() {
		return userid;
	}

	/**
	 * Layout is a 32-bit user id, a 16-byte name, a 32-bit message id, a 32-bit time and a 16-bit
	 * length, then the text. That fixed part is 30 bytes, so the return is offset + 30 + 2 *
	 * msglen.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		userid = Common.readguint32(buf, offset);
		offset += 4;
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		name = Common.charToString(by);
		offset += 16;
		msgid = Common.readguint32(buf, offset);
		offset += 4;
		msgtimer = Common.readguint32(buf, offset);
		offset += 4;

		// The length counts UTF-16 characters, so it is doubled to get bytes: msglen 3 copies 6
		// bytes.
		msglen = Common.readguint16(buf, offset);
		offset += 2;
		byte[] by1 = new byte[msglen * 2];
		System.arraycopy(buf, offset, by1, 0, msglen * 2);
		msg = Common.charToString(by1);
		offset += msglen * 2;
		return offset;
	}
}
