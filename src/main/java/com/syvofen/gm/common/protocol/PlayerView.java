package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A presentable player, ready for the client to render.
 */
public class PlayerView {
	/** Display name. */
	public String name;

	/** Current room. */
	public String roomId;

	/** The character's stable id, or null when not carried. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String characterId;

	/** Level; zero when not filled in for the view. */
	public int level;

	/** Whether the player is away (idle). */
	public boolean afk;

	/** Whether the player is in a fight. */
	public boolean fighting;

	/** Whether the player is a guest. */
	public boolean guest;

	/** Facing direction. */
	public Direction facing;

	/** Art version for {@link #baseSheetAssetId}. */
	public int artVersion;

	/** Four-direction player sheet, or null. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String baseSheetAssetId;

	/** Sheet aspect ratio carried with {@link #baseSheetAssetId}. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String ratio;

	/** Activity overlays keyed by activity name. */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Map<String, String> activityAssets;

	/**
	 * Fields left unset keep Java defaults: level 0, flags false, facing null and artVersion 0,
	 * unlike OccupantView's 1.
	 */
	public PlayerView() {
	}

	/**
	 * Only name and room are set. Level stays 0 and every flag stays false.
	 */
	public PlayerView(String name, String roomId) {
		this.name = name;
		this.roomId = roomId;
	}

	public PlayerView(String name, String roomId, int level, boolean afk) {
		this.name = name;
		this.roomId = roomId;
		this.level = level;
		this.afk = afk;
	}

	public PlayerView(String name, String roomId, int level, boolean afk, boolean fighting) {
		this.name = name;
		this.roomId = roomId;
		this.level = level;
		this.afk = afk;
		this.fighting = fighting;
	}

	public PlayerView(String name, String roomId, int level, boolean afk, boolean fighting, boolean guest) {
		this.name = name;
		this.roomId = roomId;
		this.level = level;
		this.afk = afk;
		this.fighting = fighting;
		this.guest = guest;
	}
}
