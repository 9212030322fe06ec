/*
 * Runs the client's ServerConnection against a StubServer with two seeded accounts and checks
 * login, character creation, doors, reconnect and room chat. Each test gets a new server on a
 * probed loopback port; the static helpers connect, await and enter are also imported by
 * PlayStandInTest. Tests follow a fixed order: connect until the socket is open, send a
 * ClientCommand, then await the reply type. enter does the login and character selection that put
 * a connection in the world.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.AuthError;
import com.syvofen.gm.common.protocol.CharacterCreateError;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.LimboTokenSync;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.stub.StubServer;
import com.syvofen.gm.stub.StubWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The client's ServerConnection against the stand-in game server (stubs/) on a free loopback port. */
class ServerConnectionStandInTest {

    private StubServer server;
    private String endpoint;

    @BeforeEach
    void start() throws Exception {
        // The probe socket is closed before StubServer binds, so the chosen port is kept and used
        // for both the server and the endpoint.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new StubServer(port, StubWorld.loadDefault(), HelpTreeLoader.loadDefault(), Set.of(), false);
        // Both accounts use the password pw, which enter relies on.
        server.seedAccount("demo", "pw", "Demo");
        server.seedAccount("ann", "pw", "Ann");
        server.startAndWait();
        endpoint = "ws://127.0.0.1:" + port + "/";
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(1000);
    }

    static ServerConnection connect(String endpoint) throws InterruptedException {
        ServerConnection c = new ServerConnection();
        c.connect(endpoint);
        // Polls isOpen every 50 ms up to 100 times, about 5 seconds, then asserts that it opened.
        for (int i = 0; i < 100 && !c.isOpen(); i++) Thread.sleep(50);
        assertTrue(c.isOpen());
        return c;
    }

    /** The next message of {@code type}, skipping the others. */
    static <T> T await(ServerConnection c, String type, Class<T> cls) throws InterruptedException {
        // Deadline of 5 seconds; every polled message of another type is consumed and dropped, so
        // a later await cannot see it.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String json = c.poll();
            // An empty queue sleeps 20 ms before polling again.
            if (json == null) Thread.sleep(20);
            else if (type.equals(ProtocolJson.typeOf(json))) return ProtocolJson.decode(json, cls);
        }
        // fail always throws; its generic return lets the method end without a value.
        return fail("no " + type);
    }

    static RoomSync enter(ServerConnection c, String user) throws InterruptedException {
        // Logs in with the shared password, then selects the first listed character and returns
        // the RoomSync for the room it enters.
        c.send(ClientCommand.login(user, "pw", "test"));
        AccountSync account = await(c, AccountSync.TYPE, AccountSync.class);
        c.send(ClientCommand.selectCharacter(account.characters.get(0).id));
        return await(c, RoomSync.TYPE, RoomSync.class);
    }

    @Test
    void loginGivesAccountAndCharactersAndWrongPasswordAnAuthError() throws Exception {
        ServerConnection c = connect(endpoint);
        // The same connection can retry after a bad password.
        c.send(ClientCommand.login("demo", "nope", "test"));
        assertEquals(AuthError.BAD_CREDENTIALS, await(c, AuthError.TYPE, AuthError.class).code);
        c.send(ClientCommand.login("demo", "pw", "test"));
        AccountSync account = await(c, AccountSync.TYPE, AccountSync.class);
        assertEquals("demo", account.username);
        assertNotNull(account.token);
        assertEquals("Demo", account.characters.get(0).name);
    }

    @Test
    void emptyCharacterNameIsRefusedAndANewOneListed() throws Exception {
        ServerConnection c = connect(endpoint);
        c.send(ClientCommand.login("demo", "pw", "test"));
        await(c, AccountSync.TYPE, AccountSync.class);
        // A name of blanks is refused with a message; a real name is added after the seeded
        // character, at index 1.
        c.send(ClientCommand.createCharacter("  ", null, null));
        assertNotNull(await(c, CharacterCreateError.TYPE, CharacterCreateError.class).message);
        c.send(ClientCommand.createCharacter("Rook", null, null));
        assertEquals("Rook", await(c, AccountSync.TYPE, AccountSync.class).characters.get(1).name);
    }

    @Test
    void closedDoorBlocksUntilToggledThenTheMoveChangesRoom() throws Exception {
        ServerConnection c = connect(endpoint);
        RoomSync start = enter(c, "demo");
        assertEquals("newdark.21000", start.currentRoomId);
        c.send(ClientCommand.takeExit(start.currentRoomId, Direction.WEST));
        // A closed door is reported as a chat line.
        assertEquals("The door is closed.", await(c, ChatEvent.TYPE, ChatEvent.class).body);
        c.send(ClientCommand.toggleDoor(start.currentRoomId, Direction.WEST, 0));
        DoorSync door = await(c, DoorSync.TYPE, DoorSync.class);
        assertEquals("WEST", door.dir);
        assertFalse(door.closed);
        c.send(ClientCommand.takeExit(start.currentRoomId, Direction.WEST));
        RoomSync moved = await(c, RoomSync.TYPE, RoomSync.class);
        assertEquals("newdark.21004", moved.currentRoomId);
        // Walking west enters the new room from its east side.
        assertEquals(Direction.EAST, moved.entrySide);
    }

    @Test
    void helloWithTheLimboTokenTakesTheDroppedSessionBackIntoTheWorld() throws Exception {
        ServerConnection a = connect(endpoint);
        // The limbo token arrives right after connecting, before any login.
        String limbo = await(a, LimboTokenSync.TYPE, LimboTokenSync.class).token;
        enter(a, "demo");
        a.close();
        // Waits up to 5 seconds for the client to notice the close, then a further 200 ms.
        for (int i = 0; i < 100 && !a.isDisconnected(); i++) Thread.sleep(50);
        Thread.sleep(200);
        ServerConnection b = new ServerConnection();
        // The token is set before connect; no login is sent, yet the account and the room left
        // behind come back.
        b.setReconnectToken(limbo);
        b.connect(endpoint);
        assertEquals("demo", await(b, AccountSync.TYPE, AccountSync.class).username);
        assertEquals("newdark.21000", await(b, RoomSync.TYPE, RoomSync.class).currentRoomId);
    }

    @Test
    void roomChatReachesSenderAndNeighbour() throws Exception {
        ServerConnection a = connect(endpoint);
        ServerConnection b = connect(endpoint);
        enter(a, "demo");
        enter(b, "ann");
        a.send(ChatMessage.on(ChatChannel.ROOM, "hello there"));
        for (ServerConnection c : new ServerConnection[] {a, b}) {
            ChatEvent e;
            // Chat events without a sender are skipped until the message from Demo arrives, and
            // both connections must receive it.
            do e = await(c, ChatEvent.TYPE, ChatEvent.class); while (e.sender == null);
            assertEquals("Demo", e.sender);
            assertEquals("hello there", e.body);
        }
    }
}
