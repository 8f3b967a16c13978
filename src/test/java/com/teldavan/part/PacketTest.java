/*
 * Builds server frames byte by byte with Common's writers and reads them through Packet and the
 * com.teldavan.part classes. The layout is cmd1 at 0, cmd2 at 1, the user id at 2 and the error at
 * 6, and a body follows. Broadcast frames put the player id where the error would be. frame wraps
 * a byte array in a Packet, and putName writes a name as UTF-16LE.
 */
package com.teldavan.part;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PacketTest {

	private static Packet frame(byte[] bytes) {
		Packet p = new Packet();
		p.SetBuffer(bytes, bytes.length);
		return p;
	}

	private static void putName(byte[] buf, int off, String name) {
		byte[] b = name.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(b, 0, buf, off, b.length);
	}

	@Test
	public void userInfoFrameIsReadThroughPacket() {
		byte[] buf = new byte[32];
		// cmd1 3 and cmd2 1 combine as 3 | 1 << 8 = 259.
		Common.writeguint8(buf, 0, 3);
		Common.writeguint8(buf, 1, 1);
		Common.writeguint32(buf, 2, 123456);
		Common.writeguint16(buf, 6, 5);
		// The name fills 16 bytes, 8 to 23, and the next field starts at 26.
		putName(buf, 8, "赵云");
		Common.writeguint16(buf, 26, 7);
		Common.writeguint16(buf, 28, 2);
		Common.writeguint16(buf, 30, 3);

		Packet p = frame(buf);
		assertEquals(259, p.GetCmd());
		assertEquals(5, p.GetError());
		UserInfo info = new UserInfo(p);
		assertEquals(123456, info.GetUserId());
		assertEquals("赵云", info.GetNickName());
		assertEquals(7, info.GetWin());
		assertEquals(2, info.GetLose());
		assertEquals(3, info.GetVip());
	}

	@Test
	public void broadcastFrameHasNoErrorFieldAndIsReadThroughOneChat() {
		// The sizes are 6 for the header without an error field, 4 for the player id, 16 for the
		// name, 2 for the length and 10 for five UTF-16 characters, 38 bytes in all.
		byte[] buf = new byte[6 + 4 + 16 + 2 + 10];
		Common.writeguint8(buf, 0, 12);
		Common.writeguint8(buf, 1, 2);
		Common.writeguint32(buf, 2, 9);
		// The player id takes bytes 6 to 9, yet GetError still returns 0, so this command's frame
		// has no error field.
		Common.writeguint32(buf, 6, 77);
		putName(buf, 10, "关羽");
		Common.writeguint16(buf, 26, 5);
		putName(buf, 28, "hello");

		Packet p = frame(buf);
		assertEquals(0, p.GetError());
		OneChat chat = new OneChat(p);
		assertEquals(77, chat.GetPlayerId());
		assertEquals("关羽", chat.GetPlayerName());
		assertEquals(5, chat.GetMessageLength());
		assertEquals("hello", chat.GetMessage());
	}

	@Test
	public void itemCountAndVipBroadcastAreReadAfterTheirHeaders() {
		byte[] count = new byte[10];
		Common.writeguint8(count, 0, 28);
		// The count sits at 8, right after the full header.
		Common.writeguint16(count, 8, 4);
		assertEquals(4, new ItemNum(frame(count)).GetNum());

		byte[] vip = new byte[28];
		Common.writeguint8(vip, 0, 12);
		// The VIP broadcast follows the chat layout up to the name, then puts the level at 26.
		Common.writeguint32(vip, 6, 77);
		putName(vip, 10, "关羽");
		Common.writeguint16(vip, 26, 3);
		VIPMessage message = new VIPMessage(frame(vip));
		assertEquals(77, message.GetPlayerId());
		assertEquals("关羽", message.GetPlayerName());
		assertEquals(3, message.GetVIPLevel());
	}
}
