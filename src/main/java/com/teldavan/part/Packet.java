/*
 * Holds one received message as a private byte copy and decodes its fixed header: a two-byte
 * command at offsets 0 and 1, a user id read at offset 2 and an error code at offset 6.
 */
package com.teldavan.part;

/**
 * 下行消息包
 * 
 *
 */
public class Packet {
	public byte[] buf; // 接收的内容
	public int dataLen; // 实际长度

	public byte[] GetBuffer() {
		return buf;
	}

	public int GetCmd() {
		// Byte 0 is the low byte and byte 1 the high byte, each masked to 0..255 first; e.g. bytes
		// 0x0C, 0x01 give 0x010C = 268.
		return ((((int) buf[0]) & 0xff) | ((((int) buf[1]) & 0xff) << 8));
	}

	public int GetCmd1() {
		return (int) buf[0];
	}

	public int GetCmd2() {
		return (int) buf[1];
	}

	public int GetError() {
		if (GetCmd1() == 12) // 广播包没错误码
		{
			return 0;
		} else
			return (int) Common.readguint16(buf, 6);
	}

	public byte[] GetRecvData() {
		return buf;
	}

	public int GetUid() {
		return (int) Common.readguint32(buf, 2);
	}

	public void SetBuffer(final byte[] value, int len) {
		if (buf != null) {
			buf = null;
		}

		buf = new byte[len];
		// Only the first len bytes are kept, so later length checks compare against len; arraycopy
		// throws if len exceeds value.length.
		System.arraycopy(value, 0, buf, 0, len);
	}

}
