/*
 * Decodes a record packet: a 4-byte time at offset 8, a 2-byte length at 12, and that many raw
 * bytes copied from offset 14 into data.
 */
package com.teldavan.part;

/**
 * 战报
 * 
 *
 */
public class Record extends IUnknowType {
	public static final int TYPE_RECORD = 16;
	public byte[] data;
	public int data_len;
	public int time;

	public Record(Packet pack)
	{
		super(pack);

		byte[] buf = pack.GetBuffer();
		time = (int) Common.readguint32(buf, 8);
		data_len = (int) Common.readguint16(buf, 12);
		// Offset 14 is the first data byte, so buf.length - 14 is the room left; e.g. a 30-byte
		// buffer allows at most 16 bytes.
		if (data_len > buf.length - 14) {
			throw new IndexOutOfBoundsException("data length exceeds packet size");
		}
		data = new byte[data_len];
		System.arraycopy(buf, 14, data, 0, data_len);
	}

	public byte[] GetData() {
		return data;
	}

	public int GetDataLength() {

		return data_len;
	}

	public int GetTime() {
		return time;
	}

	public int GetType() {
		return TYPE_RECORD;
	}

}
