package com.teldavan.gtwgamesdk;

import com.teldavan.part.CommonPacket;
import com.teldavan.part.Common;
import com.teldavan.part.GoldPacket;
import com.teldavan.part.IUnknowType;
import com.teldavan.part.ItemInfoList;
import com.teldavan.part.PKList;
import com.teldavan.part.Packet;
import com.teldavan.part.PacketListen;
import com.teldavan.part.PlayerInfo;
import com.teldavan.part.Record;
import com.teldavan.part.ShopItemList;
import com.teldavan.part.SystemTime;
import com.teldavan.part.UserInfo;
import com.teldavan.protocol.GameServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the game-server client of the GTW game SDK, an outside service that is not rebuilt.
 * There is no network: it keeps in this process what the game sends (accounts and their server,
 * uploaded data and properties, gold used, PVP results, loudspeaker text) and answers from that.
 * A failed call sets the pending error of GTWGameError. Replies reach listen, on the caller's
 * thread before the call returns, as Process(errorCode, cmd, object): the object is built by the
 * com.teldavan.part class from a frame laid out as that class reads it (cmd1 and cmd2 at 0 and 1,
 * the user id at 2, the error code at 6, the body from 8), or is null when the request failed.
 * Commands are cmd1 | cmd2 << 8, grouped as GTWGameError.gameerror groups their error texts.
 * A server keeps its players: when the system property gtwgame.accounts names a file, the accounts
 * (name, password, server, uploads, win and lose, gold used, challenges) are kept in it as the
 * Java serialization of the account list, read at start and written when an account changes.
 * Without the property they stay in this process.
 */
public class GTWGame extends GTWGameError {
	public static PacketListen listen;

	static final int CMD_LOGIN = 1;
	static final int CMD_SHOP = 3;
	static final int CMD_BAG = 3 | 3 << 8;
	static final int CMD_BAG_ITEM = 3 | 4 << 8;
	static final int CMD_UPLOAD_DATA = 5;
	static final int CMD_DOWNLOAD_DATA = 5 | 1 << 8;
	static final int CMD_UPLOAD_PROPERTY = 6;
	static final int CMD_DOWNLOAD_PROPERTY = 6 | 1 << 8;
	static final int CMD_PVP_LIST = 7;
	static final int CMD_USE_GOLD = 7 | 1 << 8;
	static final int CMD_PVP_RESULT = 7 | 2 << 8;
	static final int CMD_PVP_PROPERTY = 8;
	static final int CMD_TIME = 10;

	static final Charset UTF16LE = Charset.forName("UTF-16LE");
	static final String ACCOUNTS_FILE = System.getProperty("gtwgame.accounts");

	/** One account, as the game has sent it. */
	static class Account implements Serializable {
		int id;
		String name;
		String password;
		int serverId;
		int win;
		int lose;
		int goldUsed;
		int[] property;
		byte[] propertyData;
		HashMap<Integer, byte[]> data = new HashMap<Integer, byte[]>();
		HashMap<Integer, Integer> dataTime = new HashMap<Integer, Integer>();
		HashSet<Integer> challenged = new HashSet<Integer>();
	}

	static final GameServer[] servers = { new GameServer(1), new GameServer(2) };
	static final ArrayList<Account> accounts = new ArrayList<Account>();
	static final ArrayList<String> loudspeaker = new ArrayList<String>();
	static final GTWGame errors = new GTWGame();
	static Account user;
	static String userKey;
	static boolean chatOpen;
	static int sessions = 0;

	static {
		load();
	}

	public static GameServer[] GetServerList() {
		return servers;
	}

	public static synchronized String Login(String name, String password, int serverId) {
		Account account = find(name);
		if (account == null || !account.password.equals(password)) {
			return fail("3001");
		}
		return logIn(account, serverId);
	}

	public static synchronized String Register(String name, String password, String extra, int serverId) {
		if (find(name) != null) {
			return fail("3002");
		}
		return logIn(create(name, password), serverId);
	}

	/** Makes an account named after its id, with no password. */
	public static synchronized String FastRegister(int serverId) {
		return logIn(create(null, ""), serverId);
	}

	public static synchronized String getUserKey() {
		return userKey;
	}

	public static synchronized int ReConnect() {
		if (user == null) {
			return notLoggedIn();
		}
		sendUserInfo();
		return 0;
	}

	public static synchronized boolean OpenChatService(String key) {
		if (user == null || key == null || !key.equals(userKey)) {
			return false;
		}
		chatOpen = true;
		answer(0, CMD_LOGIN, new CommonPacket(packet(frame(CMD_LOGIN, 0))));
		return true;
	}

	/** Keeps the text; the other players it would reach are not in this process. */
	public static synchronized int Loudspeaker(String message) {
		if (user == null || !chatOpen) {
			return notLoggedIn();
		}
		loudspeaker.add(message);
		return loudspeaker.size();
	}

	/** No shop items are held, so the list is empty. */
	public static synchronized int DownloadShop(int start, int count, int kind) {
		if (user == null) {
			return notLoggedIn();
		}
		answer(0, CMD_SHOP, new ShopItemList(packet(frame(CMD_SHOP, 4))));
		return 1;
	}

	/** Nothing the game sends puts items in the online bag, so it is empty. */
	public static synchronized int DownloadOnlineBag(int start, int count) {
		if (user == null) {
			return notLoggedIn();
		}
		answer(0, CMD_BAG, new ItemInfoList(packet(frame(CMD_BAG, 4))));
		return 1;
	}

	public static synchronized int GetOnlineBagItem(int index, int count) {
		if (user == null) {
			return notLoggedIn();
		}
		// The bag is empty: error 2 of the command is "数量不足".
		answer(2, CMD_BAG_ITEM, null);
		return 1;
	}

	public static synchronized int UploadData(byte type, byte[] data) {
		if (user == null) {
			return notLoggedIn();
		}
		user.data.put((int) type, data.clone());
		user.dataTime.put((int) type, now());
		save();
		answer(0, CMD_UPLOAD_DATA, new CommonPacket(packet(frame(CMD_UPLOAD_DATA, 0))));
		return 1;
	}

	public static synchronized int DownloadData(int userId, byte type) {
		if (user == null) {
			return notLoggedIn();
		}
		Account account = find(userId);
		byte[] data = account == null ? null : account.data.get((int) type);
		if (data == null) {
			answer(1, CMD_DOWNLOAD_DATA, null);
			return 1;
		}
		byte[] buf = frame(CMD_DOWNLOAD_DATA, 6 + data.length);
		Common.writeguint32(buf, 8, account.dataTime.get((int) type));
		Common.writeguint16(buf, 12, data.length);
		System.arraycopy(data, 0, buf, 14, data.length);
		answer(0, CMD_DOWNLOAD_DATA, new Record(packet(buf)));
		return 1;
	}

	/** Keeps the first ten properties, as many as PlayerInfo carries, and the data. */
	public static synchronized int UploadProperty(int[] property, byte[] data) {
		if (user == null) {
			return notLoggedIn();
		}
		user.property = Arrays.copyOf(property, 10);
		user.propertyData = data.clone();
		save();
		answer(0, CMD_UPLOAD_PROPERTY, new CommonPacket(packet(frame(CMD_UPLOAD_PROPERTY, 0))));
		return 1;
	}

	public static synchronized int DownloadProperty(int pvpId) {
		return sendPlayer(CMD_DOWNLOAD_PROPERTY, pvpId);
	}

	public static synchronized int GetUserPvpProperty(int pvpId, int kind) {
		return sendPlayer(CMD_PVP_PROPERTY, pvpId);
	}

	public static synchronized int GetSystemTime() {
		if (user == null) {
			return notLoggedIn();
		}
		byte[] buf = frame(CMD_TIME, 4);
		Common.writeguint32(buf, 8, now());
		answer(0, CMD_TIME, new SystemTime(packet(buf)));
		return 1;
	}

	/**
	 * Lists, of the players on the user's server that have uploaded properties, the three ranked
	 * nearest above the user (below, when fewer stand above): with his own row, the four rows of
	 * the PvP screen. Ranks follow the order of registration; the challenges left are the listed
	 * players not yet challenged.
	 */
	public static synchronized int DownloadPvpList() {
		if (user == null) {
			return notLoggedIn();
		}
		ArrayList<Account> ranked = new ArrayList<Account>();
		ArrayList<Account> others = new ArrayList<Account>();
		int size = 12;
		int left = 0;
		for (Account account : accounts) {
			if (account.serverId == user.serverId && (account == user || account.property != null)) {
				ranked.add(account);
			}
		}
		int first = Math.max(0, Math.min(ranked.indexOf(user) - 3, ranked.size() - 4));
		for (Account account : ranked.subList(first, Math.min(first + 4, ranked.size()))) {
			if (account != user) {
				others.add(account);
				size += 4 + playerSize(account);
				if (!user.challenged.contains(account.id)) {
					left++;
				}
			}
		}
		byte[] buf = frame(CMD_PVP_LIST, size);
		int offset = Common.writeguint32(buf, 8, ranked.indexOf(user) + 1);
		offset = Common.writeguint16(buf, offset, left);
		offset = Common.writeguint32(buf, offset, 0);
		offset = Common.writeguint16(buf, offset, others.size());
		for (Account account : others) {
			offset = Common.writeguint32(buf, offset, ranked.indexOf(account) + 1);
		}
		for (Account account : others) {
			offset = writePlayer(buf, offset, account);
		}
		answer(0, CMD_PVP_LIST, new PKList(packet(buf)));
		return 1;
	}

	/** The stand-in holds no gold balance: it keeps the gold used and reports that total. */
	public static synchronized int UseGold(int amount, int kind) {
		if (user == null) {
			return notLoggedIn();
		}
		user.goldUsed += amount;
		save();
		byte[] buf = frame(CMD_USE_GOLD, 4);
		Common.writeguint32(buf, 8, user.goldUsed);
		answer(0, CMD_USE_GOLD, new GoldPacket(packet(buf)));
		return 1;
	}

	/** result 1 is a won challenge, 0 a lost one; the opponent gets the other side. */
	public static synchronized int UploadPvpResult(int pvpId, int result) {
		if (user == null) {
			return notLoggedIn();
		}
		Account opponent = find(pvpId);
		user.challenged.add(pvpId);
		if (result == 1) {
			user.win++;
			if (opponent != null) {
				opponent.lose++;
			}
		} else {
			user.lose++;
			if (opponent != null) {
				opponent.win++;
			}
		}
		save();
		answer(0, CMD_PVP_RESULT, new CommonPacket(packet(frame(CMD_PVP_RESULT, 0))));
		return 1;
	}

	static Account create(String name, String password) {
		Account account = new Account();
		account.id = accounts.size() + 1;
		account.name = name != null ? name : "" + account.id;
		account.password = password;
		accounts.add(account);
		return account;
	}

	static Account find(String name) {
		for (Account account : accounts) {
			if (account.name.equals(name)) {
				return account;
			}
		}
		return null;
	}

	static Account find(int id) {
		return id > 0 && id <= accounts.size() ? accounts.get(id - 1) : null;
	}

	static String logIn(Account account, int serverId) {
		account.serverId = serverId;
		save();
		user = account;
		userKey = account.id + ":" + (++sessions);
		chatOpen = false;
		sendUserInfo();
		return "0";
	}

	/** Reads the accounts from the file named by gtwgame.accounts, when there is one. */
	@SuppressWarnings("unchecked")
	static void load() {
		if (ACCOUNTS_FILE == null || !new File(ACCOUNTS_FILE).exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ACCOUNTS_FILE))) {
			accounts.addAll((ArrayList<Account>) in.readObject());
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + ACCOUNTS_FILE, e);
		}
	}

	/** Writes the accounts to the file named by gtwgame.accounts, when there is one. */
	static void save() {
		if (ACCOUNTS_FILE == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ACCOUNTS_FILE))) {
			out.writeObject(accounts);
		} catch (Exception e) {
			throw new RuntimeException("cannot write " + ACCOUNTS_FILE, e);
		}
	}

	/** Sets the pending error and returns its text, as Login and Register report a failure. */
	static String fail(String code) {
		errors.setError(code);
		return getError();
	}

	static int notLoggedIn() {
		// "3019" is "用户未登录".
		errors.setError("3019");
		return -1;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static byte[] frame(int cmd, int bodyLength) {
		byte[] buf = new byte[8 + bodyLength];
		Common.writeguint16(buf, 0, cmd);
		Common.writeguint32(buf, 2, user == null ? 0 : user.id);
		return buf;
	}

	static Packet packet(byte[] buf) {
		Packet packet = new Packet();
		packet.SetBuffer(buf, buf.length);
		return packet;
	}

	static void answer(int error, int cmd, IUnknowType object) {
		if (listen != null) {
			listen.Process(error, cmd, object);
		}
	}

	/** A name travels in 16 bytes of UTF-16LE, cut to eight characters. */
	static void writeName(byte[] buf, int offset, String name) {
		byte[] bytes = name.getBytes(UTF16LE);
		System.arraycopy(bytes, 0, buf, offset, Math.min(16, bytes.length));
	}

	static void sendUserInfo() {
		// UserInfo reads gold as four bytes at 24 but win at 26; the stand-in keeps no gold
		// balance, so only win, lose and vip (0) are written.
		byte[] buf = frame(CMD_LOGIN, 24);
		writeName(buf, 8, user.name);
		Common.writeguint16(buf, 26, user.win);
		Common.writeguint16(buf, 28, user.lose);
		answer(0, CMD_LOGIN, new UserInfo(packet(buf)));
	}

	static int playerSize(Account account) {
		return 68 + account.propertyData.length;
	}

	/** One record as PlayerInfo.SetBuffer reads it; returns the offset after it. */
	static int writePlayer(byte[] buf, int offset, Account account) {
		offset = Common.writeguint32(buf, offset, account.id);
		writeName(buf, offset, account.name);
		offset = Common.writeguint16(buf, offset + 16, account.win);
		offset = Common.writeguint16(buf, offset, account.lose);
		offset = Common.writeguint16(buf, offset, 0);
		for (int value : account.property) {
			offset = Common.writeguint32(buf, offset, value);
		}
		offset = Common.writeguint16(buf, offset, account.propertyData.length);
		System.arraycopy(account.propertyData, 0, buf, offset, account.propertyData.length);
		return offset + account.propertyData.length;
	}

	static int sendPlayer(int cmd, int pvpId) {
		if (user == null) {
			return notLoggedIn();
		}
		Account account = find(pvpId);
		if (account == null || account.property == null) {
			answer(1, cmd, null);
			return 1;
		}
		byte[] buf = frame(cmd, playerSize(account));
		writePlayer(buf, 8, account);
		answer(0, cmd, new PlayerInfo(packet(buf)));
		return 1;
	}
}
