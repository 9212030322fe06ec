// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.AreaRegistry;
import com.syvofen.gm.common.world.AreaV2Reader;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.QuestDef;
import com.syvofen.gm.common.world.QuestFile;
import com.syvofen.gm.common.world.Room;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's world: the start area read through AreaV2Reader, one live RoomView per room
 * (exits carry the door states, each occupant its own instanceId) and the area's quests.
 * Players' positions are their Character.position.
 */
public class StubWorld {

	public final Area area;
	public final List<QuestDef> quests;
	public final String startRoomId = AreaRegistry.DEFAULT.defaultStartRoom();
	/** Live room views by room id; edit these to change what the clients are sent. */
	public final Map<String, RoomView> rooms = new LinkedHashMap<>();
	/** The area's song, answered on FETCH_SONG. */
	public final StubSong song;
	private int nextInstance;

	public StubWorld(Area area, List<QuestDef> quests) {
		this.area = area;
		this.quests = quests;
		this.song = new StubSong(area);
		for (Room room : area.rooms.values()) {
			RoomView view = RoomView.from(room, area);
			for (OccupantView o : view.occupants) {
				o.instanceId = newInstanceId();
				o.questGiver = quests.stream().anyMatch(q -> q.giverSlug != null && q.giverSlug.equals(o.slug));
			}
			rooms.put(room.id, view);
		}
	}

	/** Reads an area resource (the v2 area format, with an optional "quests" list). */
	public static StubWorld load(String resource) throws IOException {
		try (InputStream in = StubWorld.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) throw new IOException("area resource not found: " + resource);
			JsonNode root = ProtocolJson.mapper().readTree(in);
			QuestFile quests = ProtocolJson.mapper().convertValue(root, QuestFile.class);
			return new StubWorld(AreaV2Reader.read(root, resource), quests.quests);
		}
	}

	public static StubWorld loadDefault() throws IOException {
		return load(AreaRegistry.DEFAULT.defaultAreaResource());
	}

	public String newInstanceId() {
		return area.slug + "#" + (++nextInstance);
	}

	public RoomView room(String roomId) {
		return rooms.get(roomId);
	}

	/** The occupant with this instanceId in the room, or null. */
	public OccupantView occupant(String roomId, String instanceId) {
		RoomView room = rooms.get(roomId);
		if (room == null || instanceId == null) return null;
		for (OccupantView o : room.occupants) if (instanceId.equals(o.instanceId)) return o;
		return null;
	}

	/** The exit on that side; offset -1 takes the first one on the side. */
	public ExitView exit(String roomId, Direction side, int offset) {
		RoomView room = rooms.get(roomId);
		if (room == null) return null;
		for (ExitView e : room.exits) if (e.side == side && (offset < 0 || e.offset == offset)) return e;
		return null;
	}

	/** The exit of the far room that leads back through {@code exit}, or null. */
	public ExitView reverse(String roomId, ExitView exit) {
		RoomView far = rooms.get(exit.toRoomId);
		if (far == null) return null;
		for (ExitView e : far.exits) if (e.side == exit.side.opposite() && roomId.equals(e.toRoomId)) return e;
		return null;
	}

	/** The whole area as seen from {@code currentRoomId}; {@code entrySide} null means a spawn. */
	public RoomSync roomSync(String currentRoomId, Direction entrySide) {
		RoomSync sync = new RoomSync(currentRoomId, entrySide, new ArrayList<>(rooms.values()));
		sync.areaSlug = area.slug;
		sync.areaName = area.name;
		sync.areaResetMsg = area.resetMsg;
		sync.areaScale = area.scale;
		sync.areaSongHash = song.hash;
		sync.doorStates = new ArrayList<>();
		for (RoomView room : rooms.values()) {
			for (ExitView e : room.exits) {
				if (e.hasDoor) sync.doorStates.add(new RoomSync.DoorState(room.roomId, e.side, e.offset, e.closed));
			}
		}
		return sync;
	}
}
