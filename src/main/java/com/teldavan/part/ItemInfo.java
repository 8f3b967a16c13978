/*
 * Holds one item record. The packet constructor parses nothing; SetBuffer fills the fields from a
 * buffer at a given offset, so a list parser can read records one after another.
 */
package com.teldavan.part;

public class ItemInfo extends IUnknowType {
	public static final int TYPE_ITEMINFO = 6;
	public int index; // 物品位置
	public int id1; // 物品序号1
	public int id2; // 物品序号2
	public int num; // 物品数量
	public int data_len; // 附加数据的长度
	public byte[] data; // 附加数据

	public ItemInfo() {
		super(null);
	}

	public ItemInfo(Packet packet) {
		super(packet);
	}

	public byte[] GetData() {
		return data;
	}

	public int GetDataLen() {
		return data_len;
	}

	public int GetId1() {
		return id1;
	}

	public int GetId2() {
		return id2;
	}

	public int GetIndex() {
		return index;
	}

	public int GetNum() {
		return num;
	}

	@Override
	public int GetType() {
		return TYPE_ITEMINFO;
	}

	/**
	 * Layout is a 4-byte index, three 16-bit values and a 16-bit length followed by that many data
	 * bytes. The returned offset is 12 + data_len past the start, for example 17 when data_len is
	 * 5.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		index = Common.readguint32(buf, offset);
		offset += 4;
		id1 = Common.readguint16(buf, offset);
		offset += 2;
		id2 = Common.readguint16(buf, offset);
		offset += 2;
		num = Common.readguint16(buf, offset);
		offset += 2;
		data_len = Common.readguint16(buf, offset);
		offset += 2;
		data = new byte[data_len];
		System.arraycopy(buf, offset, data, 0, data_len);
		offset += data_len;
		return offset;
	}
}
