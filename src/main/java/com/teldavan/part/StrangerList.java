/*
 * Parses a stranger list: a 2-byte count at offset 8 followed by that many PlayerInfo records read
 * back to back from offset 10; unlike PlayerList it carries no total.
 */
package com.teldavan.part;

/**
 * 陌生人列表
 * 
 *
 */
public class StrangerList extends IUnknowType {
	 public static final int TYPE_STRANGERLIST = 15;
	public int count;
	public PlayerInfo[] players;

	public StrangerList(Packet pack)
	{
		super(pack);
		 int start = 8;
		 byte[] buf = pack.GetBuffer();

		count = (int)Common.readguint16(buf, start);
		start += 2;
		// Compared with the bytes left after the count field, before the array is allocated.
		if (count > buf.length - start) {
			throw new IndexOutOfBoundsException("player count exceeds packet size");
		}
		players = new PlayerInfo[count];
		for (int i = 0; i < count; ++i)
		{
			players[i] = new PlayerInfo();
			// The offset returned by each record feeds the next one.
			start = players[i].SetBuffer(buf, start);
		}
	}

	public int GetCount() {
		return count;
	}

	public PlayerInfo[] GetPlayers() {
		return players;
	}
	public int GetType() {
		return TYPE_STRANGERLIST;
	}

}
