/*
 * Holds a 16-bit length followed by that many raw bytes. It is read from byte 8 of its own packet,
 * or nested inside a boss record through SetBuffer.
 */
package com.teldavan.part;

public class OnLineBossProperty extends IUnknowType {
	public static final int TYPE_ONLINEBOSSPROPERTY = 31;

	public int data_len;
	public byte[] data;

	public OnLineBossProperty() {
		super(null);
	}

	public OnLineBossProperty(Packet packet) {
		super(packet);
		SetBuffer(packet.GetBuffer(), 8);
	}

	public byte[] GetData() {
		return data;
	}

	public int GetDataLength() {
		return data_len;
	}

	@Override
	public int GetType() {
		return TYPE_ONLINEBOSSPROPERTY;
	}

	/**
	 * Returns offset + 2 + data_len, so the caller continues right after the copied bytes.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		data_len = Common.readguint16(buf, offset);
		offset += 2;
		data = new byte[data_len];
		System.arraycopy(buf, offset, data, 0, data_len);
		offset += data_len;
		return offset;
	}
}
