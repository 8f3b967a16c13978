/*
 * Decodes one shop item: a 2-byte id, a 16-byte name, a 4-byte price, a length-prefixed property
 * block and a description whose length counts two-byte units. SetBuffer parses from a given offset
 * and returns the offset after the item so ShopItemList can read items back to back. The Packet
 * constructor fills no fields, so only SetBuffer populates an item.
 */
package com.teldavan.part;

/**
 * 道具实例
 * 
 *
 */
public class ShopItem extends IUnknowType {
	public static final int TYPE_SHOPITEM = 4;
	public byte[] data;
	public int data_len;
	public String desc;
	public int desc_len;
	public String name;
	public int price;
	public int shopid;

	public ShopItem(Packet pac) {
		super(pac);
	}

	public ShopItem() {
		super(null);
	}

	/**
	 * 获取道具介绍
	 * 
	 * @return
	 */
	public String GetDesc() {
		return desc;
	}

	/**
	 * 获取道具id
	 * 
	 * @return
	 */
	public int GetId() {
		return shopid;
	}

	/**
	 * 获取道具名称
	 * 
	 * @return
	 */
	public String GetName() {
		return name;
	}

	/**
	 * 获取道具价钱
	 * 
	 * @return
	 */
	public int GetPrice() {
		return price;
	}

	/**
	 * 获取道具信息长度
	 * 
	 * @return
	 */
	public int GetPropertyLen() {
		return data_len;
	}

	public int GetType() {
		return TYPE_SHOPITEM;
	}

	/**
	 * 获取道具信息
	 * 
	 * @return
	 */
	public byte[] Getproperty() {
		return data;
	}

	public int SetBuffer(final byte[] buf, int start) {
		shopid = (int) Common.readguint16(buf, start);
		start += 2;

		byte[] nick = new byte[16];
		System.arraycopy(buf, start, nick, 0, 16);
		name = Common.charToString(nick);
		start += 16;

		price = (int) Common.readguint32(buf, start);
		start += 4;

		// The fixed part before the property bytes is 2+16+4+2 = 24 bytes; an item starting at 12
		// has its property block at 36.
		data_len = (int) Common.readguint16(buf, start);
		start += 2;
		if (data_len > buf.length - start) {
			throw new IndexOutOfBoundsException("data length exceeds packet size");
		}
		data = new byte[data_len];
		System.arraycopy(buf, start, data, 0, data_len);
		start += data_len;

		// The description length sits directly after the property bytes, so its position depends
		// on data_len.
		desc_len = (int) Common.readguint16(buf, start);
		start += 2;

		if (desc_len != 0) {
			// desc_len counts two-byte units, so 5 units need 10 bytes; that byte count is
			// compared with what remains.
			if (desc_len * 2 > buf.length - start) {
				throw new IndexOutOfBoundsException("desc length exceeds packet size");
			}
			byte[] desc_buf = new byte[desc_len*2];
			System.arraycopy(buf, start, desc_buf, 0, desc_len*2);
			desc = Common.charToString(desc_buf);
			start += desc_len*2;
		} else {
			// A zero length gives an empty string rather than null, and start moves only past the
			// length field.
			desc = "";
		}

		return start;
	}

}
