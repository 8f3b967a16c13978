/*
 * Decodes a player's own profile in the constructor: the id comes from the packet header through
 * GetUid, the 16-byte name from offset 8, then gold, win, lose and VIP are read at offsets 24, 26,
 * 28 and 30. The getters only return these fields.
 */
package com.teldavan.part;

/**
 * 角色信息
 * 
 *
 */
public class UserInfo extends IUnknowType {
	public static final int TYPE_USERINFO = 1;

	public int gold;
	public int lose;
	public String nickname;

	public int userid;
	public int vip;
	public int win;

	public UserInfo(Packet pack) {
		super(pack);

		byte[] buf = pack.GetBuffer();
		// Unlike the other fields, the id is taken from header offset 2 rather than from the body.
		userid = (int) pack.GetUid();
		byte[] names = new byte[16];
		// The name occupies bytes 8 to 23, the 16 bytes right after the header.
		System.arraycopy(buf, 8, names, 0, 16);
		String tmp_name = Common.charToString(names);

		nickname = tmp_name;

		gold = (int) Common.readgint32(buf, 24);
		win = (int) Common.readguint16(buf, 26);
		lose = (int) Common.readguint16(buf, 28);
		vip = (int) Common.readguint16(buf, 30);
	}
	
	/**
	 * 获取角色金币
	 * @return
	 */
	public int GetGold() {
		return gold;
	}
	
	/**
	 * 获取角色输的局数
	 * @return
	 */

	public int GetLose() {
		return lose;
	}
	
	
	/**
	 * 获取角色昵称
	 * @return
	 */
	public String GetNickName() {
		return nickname;
	}
	
	/**
	 * 获取角色类型
	 * @return
	 */
	public int GetType() {
		return TYPE_USERINFO;
	}
	
	/**
	 * 获取角色id
	 * @return
	 */
	public int GetUserId() {
		return userid;
	}
	
	/**
	 * 获取角色vip等级
	 * @return
	 */
	public int GetVip() {
		return vip;
	}
	
	
	 /**
	 * 获取角色赢得局数
	 * @return
	 */
	 public int GetWin() {
		return win;
	}

}
