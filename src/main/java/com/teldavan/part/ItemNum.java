/*
 * Reads an unsigned 16-bit count at byte 8 of the packet and reports type 28.
 */
package com.teldavan.part;

public class ItemNum extends IUnknowType {
	public static final int TYPE_ITEMNUM =28;
	public int num;

	public ItemNum(Packet packet) {
		super(packet);
		byte[] buffer = packet.GetBuffer();
		num = Common.readguint16(buffer, 8);
	}

	public int GetNum()
	{
		return num;
	}
	@Override
	public int GetType(){
		return TYPE_ITEMNUM;
	}
}
