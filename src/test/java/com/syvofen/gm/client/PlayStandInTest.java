/*
 * Drives play features end to end: a StubServer on an OS-chosen port and one client connection
 * logged in as a level 5 character, with protocol messages sent and awaited in order. Before each
 * test the server is started, the connection opened and the character entered; roomId then follows
 * the character as walkTo takes exits. Each test sends ClientCommands and reads the next message
 * of each expected type through the shared await helper, which discards messages of other types.
 * The order of awaits must therefore match the order in which the server sends them.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.combat.AbilityCatalog;
import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.protocol.VitalsSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.stub.StubServer;
import com.syvofen.gm.stub.StubWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static com.syvofen.gm.client.ServerConnectionStandInTest.await;
import static com.syvofen.gm.client.ServerConnectionStandInTest.connect;
import static com.syvofen.gm.client.ServerConnectionStandInTest.enter;
import static org.junit.jupiter.api.Assertions.*;

/** The play jobs (shop, trainer, quest, a fight and its corpse) through the client's ServerConnection against the stand-in. */
class PlayStandInTest {

    private StubServer server;
    private ServerConnection demo;
    /**
     * The room the character is in; set at login, replaced by every walkTo, and used as the
     * from-room of each exit taken.
     */
    private String roomId;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server bind any free port; getPort below reports the one it took.
        server = new StubServer(0, StubWorld.loadDefault(), HelpTreeLoader.loadDefault(), Set.of(), false);
        // The level is set on the seeded character before the server starts, so the character
        // enters the world at level 5.
        server.seedAccount("demo", "pw", "Demo").characters.get(0).level = 5;
        server.startAndWait();
        demo = connect("ws://127.0.0.1:" + server.getPort() + "/");
        roomId = enter(demo, "demo").currentRoomId;
    }

    @AfterEach
    void stop() throws Exception {
        // A new server and connection are built for each test, so no gold, inventory or quest
        // state carries from one test to the next.
        server.stop(1000);
    }

    /** Takes the exit and returns the instanceId of the npc {@code slug} in the room reached. */
    private String walkTo(Direction dir, String slug) throws InterruptedException {
        // Returns null when no occupant has that slug; the RoomSync can list several rooms, so the
        // current one is picked by its id.
        demo.send(ClientCommand.takeExit(roomId, dir));
        RoomSync sync = await(demo, RoomSync.TYPE, RoomSync.class);
        roomId = sync.currentRoomId;
        RoomView room = sync.rooms.stream().filter(r -> r.roomId.equals(roomId)).findFirst().orElseThrow();
        return room.occupants.stream().filter(o -> slug.equals(o.slug)).findFirst().map(o -> o.instanceId).orElse(null);
    }

    @Test
    void buyFillsTheInventorySellPaysAndAnEmptyPurseIsRefused() throws Exception {
        // The purse starts at 20: the torch costs 6, leaving 14, and selling it back pays 2,
        // giving 16.
        String keeper = walkTo(Direction.EAST, "NEWDARK.shopkeeper");
        demo.send(ClientCommand.shopBuy(keeper, "NEWDARK.torch"));
        assertEquals("NEWDARK.torch", await(demo, InventorySync.TYPE, InventorySync.class).items.get(0).slug);
        assertEquals(20 - 6, await(demo, VitalsSync.TYPE, VitalsSync.class).gold);
        demo.send(ClientCommand.shopSell(keeper, "NEWDARK.torch"));
        assertTrue(await(demo, InventorySync.TYPE, InventorySync.class).items.isEmpty());
        assertEquals(14 + 2, await(demo, VitalsSync.TYPE, VitalsSync.class).gold);
        // Set directly on the server-side character; the refusal message then reports the 0.
        server.findCharacter("Demo").gold = 0;
        demo.send(ClientCommand.shopBuy(keeper, "NEWDARK.torch"));
        assertTrue(await(demo, ChatEvent.TYPE, ChatEvent.class).body.contains("costs 6 gold; you have 0"));
        // With the torch sold, the shop list sent after the refusal has nothing sellable.
        assertTrue(await(demo, ShopListSync.TYPE, ShopListSync.class).sellable.isEmpty());
    }

    @Test
    void aTorchLitInTheDarkCellarLightsTheRoom() throws Exception {
        // Walking down returns the instance id of the torch lying in the cellar, which is what get
        // takes; the InventorySync is awaited so the torch is held before it is lit.
        demo.send(ClientCommand.get(walkTo(Direction.DOWN, "NEWDARK.torch")));
        await(demo, InventorySync.TYPE, InventorySync.class);
        demo.send(ClientCommand.lightTorch("NEWDARK.torch"));
        RoomSync lit = await(demo, RoomSync.TYPE, RoomSync.class);
        // The lit flag is read from the current room's view in the RoomSync sent after lighting.
        assertTrue(lit.rooms.stream().filter(r -> r.roomId.equals(roomId)).findFirst().orElseThrow().torchLit);
    }

    @Test
    void trainingRaisesTheStatAndTakesItsCost() throws Exception {
        server.findCharacter("Demo").gold = 500;
        // The west door starts closed (see ServerConnectionStandInTest), so it is opened before
        // walking.
        demo.send(ClientCommand.toggleDoor(roomId, Direction.WEST, 0));
        String trainer = walkTo(Direction.WEST, "NEWDARK.trainer");
        demo.send(ClientCommand.trainStat(trainer, "STR"));
        // 500 less a cost of 100 leaves 400; the first attribute line is strength, now 14, with
        // the next raise costing 150.
        assertEquals(400, await(demo, VitalsSync.TYPE, VitalsSync.class).gold);
        TrainListSync.Line strength = await(demo, TrainListSync.TYPE, TrainListSync.class).attributes.get(0);
        assertEquals(14, strength.value);
        assertEquals(150, strength.cost);
    }

    @Test
    void questTakenWolfFoughtCorpseLootedAndQuestTurnedIn() throws Exception {
        String elder = walkTo(Direction.NORTH, "NEWDARK.elder");
        demo.send(ClientCommand.questAccept(elder, "wolf-trouble"));
        // A freshly taken quest has one count at 0, and the elder's offer shows it in progress.
        assertEquals(List.of(0), await(demo, QuestSync.TYPE, QuestSync.class).entries.get(0).counts);
        assertEquals(QuestOfferSync.State.IN_PROGRESS, await(demo, QuestOfferSync.TYPE, QuestOfferSync.class).lines.get(0).state);

        String wolf = walkTo(Direction.NORTH, "NEWDARK.wolf");
        // Bash opens the fight: a START event, then the ABILITY event, then any number of ROUND
        // events until the DEATH of the wolf.
        demo.send(ClientCommand.useAbility(AbilityCatalog.BASH, wolf));
        CombatEvent e = await(demo, CombatEvent.TYPE, CombatEvent.class);
        assertEquals(CombatEvent.START, e.kind);
        assertEquals(CombatEvent.ABILITY, await(demo, CombatEvent.TYPE, CombatEvent.class).kind);
        do e = await(demo, CombatEvent.TYPE, CombatEvent.class); while (CombatEvent.ROUND.equals(e.kind));
        assertEquals(CombatEvent.DEATH, e.kind);
        assertEquals(wolf, e.deadRef);
        OccupantSync corpse;
        // Removals and occupant updates still marked fighting are skipped until the remains
        // appear; their occupantRef is what loot takes.
        do corpse = await(demo, OccupantSync.TYPE, OccupantSync.class); while (corpse.removed || corpse.occupant.fighting);
        assertEquals(ItemKind.REMAINS, corpse.occupant.itemKind);
        assertTrue(await(demo, QuestSync.TYPE, QuestSync.class).entries.get(0).readyToTurnIn);
        demo.send(ClientCommand.loot(corpse.occupantRef, LootPanel.LOOT_ALL));
        assertTrue(await(demo, InventorySync.TYPE, InventorySync.class).items.stream().anyMatch(i -> i.slug.equals("NEWDARK.pelt")));

        // Back south, the elder has the same instance id as before.
        assertEquals(elder, walkTo(Direction.SOUTH, "NEWDARK.elder"));
        demo.send(ClientCommand.questTurnIn(elder, "wolf-trouble"));
        // Turning in removes the quest entry and leaves the elder with no offers.
        assertTrue(await(demo, QuestSync.TYPE, QuestSync.class).entries.isEmpty());
        assertTrue(await(demo, QuestOfferSync.TYPE, QuestOfferSync.class).lines.isEmpty());
    }

    @Test
    void runAndWalkComeBackAsTheVitalsMovementStyle() throws Exception {
        for (MovementStyle style : new MovementStyle[] {MovementStyle.RUN, MovementStyle.WALK}) {
            demo.send(ClientCommand.movementStyle(style));
            VitalsSync v;
            // VitalsSync messages are read until one names the requested style; await fails if
            // none does within 5 seconds.
            do v = await(demo, VitalsSync.TYPE, VitalsSync.class); while (!style.name().equals(v.movementStyle));
        }
    }
}
