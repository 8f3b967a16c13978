/*
 * Decodes one rank value from offset 8 with readgint32, where most types here use the unsigned
 * readers.
 */
package com.teldavan.part;

/**
 * 排名消息包
 * 
 *
 */
public class RankPacket extends IUnknowType {
	public static final int TYPE_RANKPACKET = 29;
	public int rank;

	public RankPacket(Packet pack)
	{
		super(pack);
		rank = (int)Common.readgint32(pack.GetBuffer(), 8);
	}

	public int GetRank() {
		return rank;
	}
	public int GetType() {
		return TYPE_RANKPACKET;
	}

}
