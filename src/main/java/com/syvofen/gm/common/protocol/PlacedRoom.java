package com.syvofen.gm.common.protocol;

public class PlacedRoom {
	/** Room id, repeated for client-side convenience; null when there is no room. */
	public String roomId;
	/** This room's own payload, kept nested beside the placement fields. */
	public RoomView room;
	/** Offset from the root room's origin. */
	public int offsetX;
	public int offsetY;

	public PlacedRoom() {
	}

	public PlacedRoom(RoomView room, int offsetX, int offsetY) {
		// roomId is captured once here and does not follow later changes to room.roomId.
		this.roomId = room != null ? room.roomId : null;
		this.room = room;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
