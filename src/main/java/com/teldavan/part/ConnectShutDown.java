/*
 * Wraps a packet without reading its buffer and reports type 34.
 */
package com.teldavan.part;

public class ConnectShutDown extends IUnknowType {
	public static final int TYPE_CONNECTSHUTDOWN = 34;

	public ConnectShutDown(Packet packet) {
		super(packet);
	}

	@Override
	public int GetType() {
		return TYPE_CONNECTSHUTDOWN;
	}

}
