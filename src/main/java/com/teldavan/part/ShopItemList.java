/*
 * Parses a shop page: total and current item counts as 2-byte values at offsets 8 and 10, then
 * cur_num ShopItem entries decoded back to back from offset 12.
 */
package com.teldavan.part;

/**
 * 道具实例列表
 * 
 *
 */
public class ShopItemList extends IUnknowType {
	public static final int TYPE_SHOPITEMLIST = 5;
	public ShopItem[] item;
	public int cur_num;
	public int total_num;

	public ShopItemList(Packet pac) {
		super(pac);
		int start = 8;
		byte[] buf = pac.GetBuffer();

		total_num = (int) Common.readguint16(buf, start);
		start += 2;

		cur_num = (int) Common.readguint16(buf, start);
		start += 2;
		// The count is bounded by the bytes left before the array is sized.
		if (cur_num > buf.length - start) {
			throw new IndexOutOfBoundsException("item count exceeds packet size");
		}
		item = new ShopItem[cur_num];

		for (int i = 0; i < cur_num; ++i) {
			item[i] = new ShopItem();
			// Each entry begins where the previous one ended; an exception from any entry leaves
			// the constructor and no list is built.
			start = item[i].SetBuffer(buf, start);
		}
	}

	/**
	 * 获取实际道具数量
	 * 
	 * @return
	 */
	public int GetCurNum() {

		return cur_num;
	}

	/**
	 * 获取道具列表
	 * 
	 * @return
	 */
	public ShopItem[] GetShopItemList() {
		return item;
	}

	/**
	 * 获取总道具实例个数
	 * 
	 * @return
	 */
	public int GetTotalNum() {

		return total_num;
	}

	public int GetType() {
		return TYPE_SHOPITEMLIST;
	}

}
