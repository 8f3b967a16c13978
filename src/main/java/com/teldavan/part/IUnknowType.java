/*
 * Base class holding the source packet; GetType returns -1 unless a subclass overrides it.
 */
package com.teldavan.part;

public class IUnknowType {
	public static final int TYPE_UNKNOW = -1;
	public Packet packet = null;
	
	public IUnknowType(Packet p)
	{
		packet = p;
	}
	
	public int GetType()
	{
		return TYPE_UNKNOW;
	}
	
	/**
	 * Needs a non-null packet; objects built with the no-argument constructors hold null here.
	 */
	public int GetErrorCode()
	{
		return packet.GetError();
	}
	
	public Packet GetPacket()
	{
		return packet;
	}

}
