/*
 * Decodes a server time in seconds, read as a 4-byte value at offset 8; GetTime scales it to
 * milliseconds.
 */
package com.teldavan.part;

/**
 * 系统时间
 * 
 *
 */
public class SystemTime extends IUnknowType {
	 public static final int TYPE_SYSTEMTIME = 20;
	 public int time;

	public SystemTime(Packet pac){
		super(pac);
		byte[] buf = pac.GetBuffer();
		time = (int)Common.readguint32(buf, 8);
	}

	/**
	 * Widens to long before multiplying, since in int arithmetic 3,000,000 seconds times 1000
	 * would pass 2,147,483,647 and wrap.
	 */
	public long GetTime() {
		//返回时间戳(s) * 1000 = ms
		return (long) time * 1000;
	}
	public int GetType() {
		return TYPE_SYSTEMTIME;
	}

}
