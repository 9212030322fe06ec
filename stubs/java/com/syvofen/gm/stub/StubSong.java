// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.music.AreaSongBuilder;
import com.syvofen.gm.common.music.AreaThemeResolver;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.SongData;
import com.syvofen.gm.common.world.Area;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

/** The area's song as the game server makes it: the resolved theme built into an InsTune project (JSON) and its hash. */
public final class StubSong {

	public final String areaSlug;
	public final byte[] bytes;
	/** Hex SHA-256 of the bytes; sent as ROOM_SYNC's areaSongHash. */
	public final String hash;

	StubSong(Area area) {
		areaSlug = area.slug;
		try {
			bytes = ProtocolJson.mapper().writeValueAsBytes(AreaSongBuilder.build(AreaThemeResolver.resolve(area)));
			hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (Exception e) {
			throw new IllegalStateException("cannot build the song of " + area.slug, e);
		}
	}

	/** SONG_DATA for FETCH_SONG: this song for its own area, unavailable for any other. */
	SongData data(String slug) {
		return areaSlug.equals(slug) ? SongData.of(slug, hash, Base64.getEncoder().encodeToString(bytes))
				: SongData.unavailable(slug);
	}
}
