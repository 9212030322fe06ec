/*
 * Drives the admin and builder tools end to end over a real socket. Before each test a stub server
 * is started on a free port with the default world and help tree, two accounts are seeded, and
 * "boss" is connected and entered. Each test then sends ClientCommand messages and waits through
 * await for a reply of the expected message type. Some tests also connect and enter "demo", and
 * check refusals by a REJECTED status or a note in the reply. The server is rebuilt per test, so
 * edits made by one test are not seen by the next.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.common.protocol.AdminSync;
import com.syvofen.gm.common.protocol.AssetData;
import com.syvofen.gm.common.protocol.AssetSync;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.MobBrowseSync;
import com.syvofen.gm.common.protocol.MobInspectSync;
import com.syvofen.gm.common.protocol.RoomEditSync;
import com.syvofen.gm.common.protocol.RoomTextLimits;
import com.syvofen.gm.common.protocol.TextureTemplateSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.stub.StubServer;
import com.syvofen.gm.stub.StubWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Set;

import static com.syvofen.gm.client.ServerConnectionStandInTest.await;
import static com.syvofen.gm.client.ServerConnectionStandInTest.connect;
import static com.syvofen.gm.client.ServerConnectionStandInTest.enter;
import static org.junit.jupiter.api.Assertions.*;

/** The admin and builder tools through the client's ServerConnection against the stand-in (boss is an admin). */
class AdminToolsStandInTest {

    /**
     * Created fresh in start and stopped in stop, so each test gets its own world.
     */
    private StubServer server;
    private ServerConnection boss;

    @BeforeEach
    void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the probe socket is closed before the
        // server binds that same port.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The set holds only "boss", the account this class treats as an admin; "demo" is left out
        // so the refusal tests have a plain player.
        server = new StubServer(port, StubWorld.loadDefault(), HelpTreeLoader.loadDefault(), Set.of("boss"), false);
        server.seedAccount("boss", "pw", "Boss");
        server.seedAccount("demo", "pw", "Demo");
        // Connecting only after startAndWait returns keeps the client from reaching a server that
        // is not yet listening.
        server.startAndWait();
        boss = connect("ws://127.0.0.1:" + port + "/");
        enter(boss, "boss");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(1000);
    }

    @Test
    void statAnswersFromTheRoomAndAnUnknownVerbIsRefused() throws Exception {
        // After entering, boss stands in the room whose name the first "stat" line must contain;
        // "fly home" is not a known verb, so it is refused.
        boss.send(ClientCommand.admin("stat"));
        assertTrue(await(boss, AdminSync.TYPE, AdminSync.class).lines.get(0).contains("Town Square"));
        boss.send(ClientCommand.admin("fly home"));
        assertEquals(AdminSync.REJECTED, await(boss, AdminSync.TYPE, AdminSync.class).status);
    }

    @Test
    void renamedRoomComesBackAndAnOverlongNameIsRefused() throws Exception {
        // Only the name argument is given and the other six are null; the second edit uses a name
        // one character past NAME_MAX_LEN, which must be refused.
        boss.send(ClientCommand.editRoom("newdark.21000", "Market Square", null, null, null, null, null));
        assertEquals("Market Square", await(boss, RoomEditSync.TYPE, RoomEditSync.class).rooms.get(0).name);
        boss.send(ClientCommand.editRoom("newdark.21000", "x".repeat(RoomTextLimits.NAME_MAX_LEN + 1), null, null, null, null, null));
        assertEquals(RoomEditSync.REJECTED, await(boss, RoomEditSync.TYPE, RoomEditSync.class).status);
    }

    @Test
    void digMakesALinkedRoomThatTheBuilderCanWalkInto() throws Exception {
        // The reply lists the origin room first, whose north exit must lead to the new room, and
        // the new room second, whose first exit must lead back to the origin.
        boss.send(ClientCommand.dig("newdark.21002", Direction.NORTH));
        RoomEditSync dug = await(boss, RoomEditSync.TYPE, RoomEditSync.class);
        assertNotNull(dug.newRoomId);
        ExitView exit = dug.rooms.get(0).exits.stream().filter(e -> e.side == Direction.NORTH).findFirst().orElseThrow();
        assertEquals(dug.newRoomId, exit.toRoomId);
        assertEquals("newdark.21002", dug.rooms.get(1).exits.get(0).toRoomId);
    }

    @Test
    void playerWithoutBuildRightsIsRefused() throws Exception {
        // demo is outside the set given to the server, so its dig comes back with a refusal note.
        ServerConnection demo = connect("ws://127.0.0.1:" + server.getPort() + "/");
        enter(demo, "demo");
        demo.send(ClientCommand.dig("newdark.21000", Direction.SOUTH));
        assertEquals("You cannot modify this room.", await(demo, RoomEditSync.TYPE, RoomEditSync.class).note);
    }

    @Test
    void mobLevelEditShowsInTheInspectedTemplate() throws Exception {
        // Only the last argument, the level, is set; the reply is the inspected template carrying
        // that level.
        boss.send(ClientCommand.editMob("newdark.21000", "NEWDARK.guard", null, null, null, null,
                null, null, null, null, null, 12));
        assertEquals(12, await(boss, MobInspectSync.TYPE, MobInspectSync.class).template.level);
    }

    @Test
    void mobBrowseListsTemplatesAndLiveMobs() throws Exception {
        boss.send(ClientCommand.mobBrowse());
        MobBrowseSync list = await(boss, MobBrowseSync.TYPE, MobBrowseSync.class);
        // The browse list mixes template entries (NPC, matched by id) and live entries (LIVE,
        // matched by room id).
        assertTrue(list.entries.stream().anyMatch(e -> e.kind == MobBrowseSync.Kind.NPC && "NEWDARK.wolf".equals(e.id)));
        assertTrue(list.entries.stream().anyMatch(e -> e.kind == MobBrowseSync.Kind.LIVE && "newdark.21003".equals(e.roomId)));
    }

    @Test
    void uploadedTemplateIsFetchedBackAsStored() throws Exception {
        // The first upload of a name must come back as version 1, and the fetch must return the
        // recipe string unchanged.
        String recipe = "{\"layers\":[{\"kind\":\"noise\",\"seed\":7}]}";
        boss.send(ClientCommand.uploadTextureTemplate("mossy-stone", recipe));
        assertEquals(1, await(boss, TextureTemplateSync.TYPE, TextureTemplateSync.class).version);
        boss.send(ClientCommand.fetchTextureTemplate("mossy-stone"));
        assertEquals(recipe, await(boss, TextureTemplateSync.TYPE, TextureTemplateSync.class).recipeJson);
    }

    @Test
    void generatedObjectIsPlacedWithAnImageAndAnEmptyDescriptionIsRefused() throws Exception {
        // A description of only spaces is refused; the second request must be approved and placed
        // at tile x 1, and its image must be fetchable.
        boss.send(ClientCommand.generateAsset("newdark.21000", "  ", "object", 1, 1));
        assertEquals("REJECTED", await(boss, AssetSync.TYPE, AssetSync.class).status);
        boss.send(ClientCommand.generateAsset("newdark.21000", "a wooden barrel", "object", 1, 1, false, "1:2"));
        AssetSync placed = await(boss, AssetSync.TYPE, AssetSync.class);
        assertEquals("APPROVED", placed.status);
        assertEquals(1, placed.placement.tileX);
        boss.send(ClientCommand.fetchAsset(placed.assetId));
        assertTrue(await(boss, AssetData.TYPE, AssetData.class).available);
    }

    @Test
    void mutedPlayerCannotChatUntilUnmuted() throws Exception {
        ServerConnection demo = connect("ws://127.0.0.1:" + server.getPort() + "/");
        enter(demo, "demo");
        boss.send(ClientCommand.admin("mute Demo 5"));
        // Waiting for boss's reply first lets the mute take effect before demo is checked for its
        // notice and then chats.
        await(boss, AdminSync.TYPE, AdminSync.class);
        assertEquals("You have been muted for 5 minutes.", await(demo, ChatEvent.TYPE, ChatEvent.class).body);
        demo.send(ChatMessage.on(ChatChannel.ROOM, "hi"));
        assertEquals("You are muted for 5 more minute(s).", await(demo, ChatEvent.TYPE, ChatEvent.class).body);
        // After unmute, demo's chat comes back as a normal event with demo's display name as
        // sender.
        boss.send(ClientCommand.admin("unmute Demo"));
        await(boss, AdminSync.TYPE, AdminSync.class);
        demo.send(ChatMessage.on(ChatChannel.ROOM, "hi"));
        assertEquals("Demo", await(demo, ChatEvent.TYPE, ChatEvent.class).sender);
    }

    @Test
    void savedCellBoxComesBackWithTheAsset() throws Exception {
        boss.send(ClientCommand.generateAsset("newdark.21000", "a barrel", "object", 1, 1));
        String id = await(boss, AssetSync.TYPE, AssetSync.class).assetId;
        // A rect at y 128 on a 512-high sheet is stored as a fraction: 128 / 512 = 0.25, which the
        // fetched asset's first cell must show.
        RawSheetOverlay.Draft draft = new RawSheetOverlay.Draft(RawSheetEntries.Kind.ACTIVITY_SHEET, 512, 512, null);
        draft.rects[0] = new RawSheetEntries.Rect(64, 128, 256, 256);
        draft.dirty[0] = true;
        // saveDraft sends the save as an admin command through the first callback and asks for the
        // asset through the second, so the admin reply is read before the asset data.
        RawSheetOverlay.saveDraft(id, 512, 512, draft, (verb, args) -> boss.send(ClientCommand.admin(verb + " " + args)),
                asset -> boss.send(ClientCommand.fetchAsset(asset)));
        assertEquals(AdminSync.OK, await(boss, AdminSync.TYPE, AdminSync.class).status);
        assertEquals(0.25, await(boss, AssetData.TYPE, AssetData.class).cellBounds.cell(0).y, 1e-6);
    }

    @Test
    void plainPlayerFetchesTheBuildersTemplateButCannotUpload() throws Exception {
        // boss stores the template first, so demo's fetch finds it while demo's own upload is
        // refused.
        boss.send(ClientCommand.uploadTextureTemplate("mossy-stone", "{}"));
        await(boss, TextureTemplateSync.TYPE, TextureTemplateSync.class);
        ServerConnection demo = connect("ws://127.0.0.1:" + server.getPort() + "/");
        enter(demo, "demo");
        demo.send(ClientCommand.fetchTextureTemplate("mossy-stone"));
        assertEquals("{}", await(demo, TextureTemplateSync.TYPE, TextureTemplateSync.class).recipeJson);
        demo.send(ClientCommand.uploadTextureTemplate("mossy-stone", "{}"));
        assertEquals(TextureTemplateSync.REJECTED, await(demo, TextureTemplateSync.TYPE, TextureTemplateSync.class).status);
    }
}
