/*
 * Reads the gold amount as a 32-bit little-endian value at byte 8 of the packet and reports type
 * 27.
 */
package com.teldavan.part;

public class GoldPacket extends IUnknowType {
	 public static final int TYPE_GOLDPACKET =27;
	 public int gold;

	public GoldPacket(Packet packet) {
		super(packet);
		byte[] buffer = packet.GetBuffer();
		gold=Common.readguint32(buffer, 8);
	}

	public int GetGold()
	{
		return gold;
	}
	@Override
	public int GetType(){
		return TYPE_GOLDPACKET;
	}
}
