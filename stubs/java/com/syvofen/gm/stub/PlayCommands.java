// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.protocol.ClientCommand;

/** The play commands of issue 7 (combat, objects and inventory, shop, train, quests, sheet) go here. */
final class PlayCommands {

	private PlayCommands() {
	}

	/** Answers {@code c} for a session in the world; false when the type is not a play command. */
	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		return false;
	}
}
