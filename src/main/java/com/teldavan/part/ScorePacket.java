/*
 * Decodes one score value from offset 8 with readgint32; GetType reports 30.
 */
package com.teldavan.part;

/**
 * 成绩消息包
 * 
 *
 */
public class ScorePacket extends IUnknowType {
	public static final int TYPE_SCOREPACKET = 30;
	public int score;

	public ScorePacket(Packet pac) {
		super(pac);
		score = (int) Common.readgint32(pac.GetBuffer(), 8);
	}

	public int GetScore() {

		return score;
	}
	public int GetType() {
		return TYPE_SCOREPACKET;
	}

}
