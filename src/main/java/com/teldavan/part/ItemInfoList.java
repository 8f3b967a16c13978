/*
 * Parses an item list starting at byte 8: the total count, the number of records in this packet,
 * then that many ItemInfo records chained through SetBuffer offsets.
 */
package com.teldavan.part;

public class ItemInfoList extends IUnknowType {
	public static final int TYPE_ITEMINFOLIST = 7;
	public int total_count; // 背包总物品数量
	public int num; // 当前列出的物品数量

	public ItemInfo[] items; // 物品数据表

	public ItemInfoList(Packet packet) {
		super(packet);
		byte[] buf = packet.GetBuffer();
		int offset = 8;
		total_count = Common.readguint16(buf, offset);
		offset += 2;
		num = Common.readguint16(buf, offset);
		offset += 2;
		// Sized by num, not total_count, so the array holds only the records present in this
		// packet.
		items = new ItemInfo[num];
		for (int i = 0; i < num; i++) {
			items[i] = new ItemInfo();
			offset = items[i].SetBuffer(buf, offset);
		}
	}

	public int GetCurrentCount() {
		return num;
	}

	public ItemInfo[] GetItem() {
		return items;
	}

	public int GetTotalCount() {
		return total_count;
	}

	@Override
	public int GetType() {
		return TYPE_ITEMINFOLIST;
	}
}
