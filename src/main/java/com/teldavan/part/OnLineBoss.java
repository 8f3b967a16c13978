/*
 * Holds one boss record read by SetBuffer: a 16-bit index, a 16-byte UTF-16LE name, 32-bit start
 * and end times, then a nested property block whose length-prefixed bytes finish the record.
 */
package com.teldavan.part;

public class OnLineBoss extends IUnknowType {
	public static final int TYPE_ONLINEBOSS = 12;
	public int index; // 种类
	public String name; // Boss姓名
	public int start_timer; // 开始时间
	public int end_timer; // 结束时间
	public OnLineBossProperty property; // 属性

	public OnLineBoss() {
		super(null);
	}

	public OnLineBoss(Packet packet) {
		super(packet);
	}

	public int GetBossIndex() {
		return index;
	}

	public String GetBossName() {
		return name;
	}

	public int GetEndTime() {
		return end_timer;
	}

	public OnLineBossProperty GetProperty() {
		return property;
	}

	public int GetStartTime() {
		return start_timer;
	}

	@Override
	public int GetType() {
		return TYPE_ONLINEBOSS;
	}

	/**
	 * The fixed part is 26 bytes, so with a property of 4 data bytes the return is offset + 26 + 2
	 * + 4 = offset + 32.
	 */
	public int SetBuffer(byte[] buf, int offset) {
		index = Common.readguint16(buf, offset);
		offset += 2;
		byte[] by = new byte[16];
		System.arraycopy(buf, offset, by, 0, 16);
		name = Common.charToString(by);
		offset += 16;
		start_timer = Common.readguint32(buf, offset);
		offset += 4;
		end_timer = Common.readguint32(buf, offset);
		offset += 4;
		// Property parsing must run last because its length prefix decides where the record ends.
		property = new OnLineBossProperty();
		offset = property.SetBuffer(buf, offset);
		return offset;
	}
}
