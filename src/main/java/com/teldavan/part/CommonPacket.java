/*
 * Wraps a packet without parsing any fields and reports type 26.
 */
package com.teldavan.part;

public class CommonPacket extends IUnknowType {
	public static final int TYPE_COMMONPACKET = 26;

	public CommonPacket(Packet packet) {
		super(packet);
	}

	@Override
	public int GetType() {
		return TYPE_COMMONPACKET;
	}

}
