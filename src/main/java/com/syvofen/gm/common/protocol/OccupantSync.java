package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Change to one occupant of a room: added or replaced, or removed. A batch
 * carries several such changes in {@link #updates}.
 */
public class OccupantSync {
	public static final String TYPE = "OCCUPANT_SYNC";

	public static final String OK = "OK";
	public static final String REJECTED = "REJECTED";

	public String type = TYPE;
	public String status = OK;
	public String note;
	/** Room the change concerns. */
	public String roomId;
	/** Who: the occupant's asset id or instance id. */
	public String occupantRef;
	/** True when the occupant left the room. */
	public boolean removed;
	/** The full occupant entry. */
	public OccupantView occupant;

	/** A whole batch of occupant changes, delivered together. */
	public List<Entry> updates;

	/** One change within an occupant batch, copied from a single sync. */
	public static final class Entry {
		public String roomId;
		public String occupantRef;
		public boolean removed;
		public OccupantView occupant;

		public Entry() {
		}

		/**
		 * Copies only the four change fields, so the source's type, status and note are not
		 * carried into the batch. The occupant reference is shared, not cloned.
		 */
		Entry(OccupantSync source) {
			roomId = source.roomId;
			occupantRef = source.occupantRef;
			removed = source.removed;
			occupant = source.occupant;
		}
	}

	/**
	 * A rejection carries no room, reference or occupant, only the status and note.
	 */
	public static OccupantSync rejected(String note) {
		OccupantSync sync = new OccupantSync();
		sync.status = REJECTED;
		sync.note = note;
		return sync;
	}

	/** Upsert keyed by the occupant's asset id. */
	public static OccupantSync updated(String roomId, OccupantView occupant) {
		OccupantSync sync = new OccupantSync();
		sync.roomId = roomId;
		// Keyed by assetId, which every copy of the same template shares, so one ref can match
		// several occupants.
		sync.occupantRef = occupant.assetId;
		sync.occupant = occupant;
		return sync;
	}

	/**
	 * Upsert keyed by the occupant's instance id, for occupants whose label can
	 * change in place.
	 */
	public static OccupantSync live(String roomId, OccupantView occupant) {
		OccupantSync sync = new OccupantSync();
		sync.roomId = roomId;
		// Keyed by instanceId so that a single occupant is matched even when its label changes.
		sync.occupantRef = occupant.instanceId;
		sync.occupant = occupant;
		return sync;
	}

	/** Remove the occupant with this reference. */
	public static OccupantSync removed(String roomId, String occupantRef) {
		OccupantSync sync = new OccupantSync();
		sync.roomId = roomId;
		sync.occupantRef = occupantRef;
		sync.removed = true;
		return sync;
	}

	/** Several changes in one message. */
	public static OccupantSync batch(List<OccupantSync> changes) {
		OccupantSync sync = new OccupantSync();
		// Entries keep the order of changes. The batch's own roomId and occupantRef stay null, and
		// a null list or null element throws.
		sync.updates = new java.util.ArrayList<>(changes.size());
		for (OccupantSync change : changes) {
			sync.updates.add(new Entry(change));
		}
		return sync;
	}
}
