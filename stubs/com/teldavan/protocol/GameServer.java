package com.teldavan.protocol;

/**
 * Stand-in for a server entry of the game-server SDK (outside service): GTWGame.GetServerList
 * hands these out, and the game passes getServerId to Login, Register and FastRegister.
 */
public class GameServer {
	private final int serverId;

	public GameServer(int serverId) {
		this.serverId = serverId;
	}

	public int getServerId() {
		return serverId;
	}
}
