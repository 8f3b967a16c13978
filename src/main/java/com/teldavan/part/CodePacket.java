/*
 * Wraps a packet and reads an unsigned 16-bit little-endian value at byte 8 as the item id,
 * reporting type 32.
 */
package com.teldavan.part;

public class CodePacket extends IUnknowType {
	 public static final int TYPE_CODEPACKET =32;
	 public int itemid;

	public CodePacket(Packet packet) {
		super(packet);
		byte[] buffer = packet.GetBuffer();
		itemid = Common.readguint16(buffer, 8);
	}

	public int GetItemId()
	{
		return itemid;
	}
	@Override
	public int GetType(){
		return TYPE_CODEPACKET;
	}
}
