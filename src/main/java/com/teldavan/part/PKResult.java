/*
 * Parses a PK outcome only when the packet reports error 0: a 32-bit gold amount at byte 8, then a
 * 16-bit length and that many result bytes.
 */
package com.teldavan.part;

public class PKResult extends IUnknowType {

	public static final int TYPE_PKRESULT = 11;
	public int gold; // 玩家得到的金币
	public int data_len; // 战斗情况数据的长度
	public byte[] data; // 战斗情况数据
	public int errorCode;

	public PKResult(Packet packet) {
		super(packet);
		if (packet.GetError() == 0) {
			byte[] buf = packet.GetBuffer();
			int offset = 8;
			gold = Common.readguint32(buf, offset);
			offset += 4;
			data_len = Common.readguint16(buf, offset);
			offset += 2;
			data = new byte[data_len];
			System.arraycopy(buf, offset, data, 0, data_len);
		} else {
			errorCode = packet.GetError();
		}
	}

	public byte[] GetExtData() {
		return data;
	}

	public int GetExtDataLength() {
		return data_len;
	}

	public int GetGold() {
		return gold;
	}

	@Override
	public int GetType() {
		return TYPE_PKRESULT;
	}

}
