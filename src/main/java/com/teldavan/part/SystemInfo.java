/*
 * Decodes a system message: a 2-byte length at offset 8 counted in two-byte units, then that many
 * units from offset 10, which Common.charToString turns into the info string.
 */
package com.teldavan.part;

/**
 * 系统消息
 * 
 *
 */
public class SystemInfo extends IUnknowType {
	 public static final int TYPE_SYSTEMINFO = 19;
	public String info;
	public int info_len;

	public SystemInfo(Packet pack)
	{
		super(pack);
		int start = 8;
		 byte[] buf = pack.GetBuffer();

		info_len = (int)Common.readguint16(buf,start);
		start += 2;

		// info_len is in units, so 20 units need 40 bytes; that byte count is checked against the
		// room after offset 10.
		if (info_len * 2 > buf.length - start) {
			throw new IndexOutOfBoundsException("info length exceeds packet size");
		}
		byte[] tmp = new byte[info_len*2];
		System.arraycopy(buf, start, tmp, 0, info_len*2);
		String tmp_info = Common.charToString(tmp);
		info = tmp_info;
	}

	public String GetInfo() {
		return info;
	}
	

	public int GetInfoLen() {
		return info_len;
	}
	public int GetType() {
		return TYPE_SYSTEMINFO;
	}

}
