/*
 * Plays the area song end to end: a stub server with no admins is started on a port it picks, demo
 * enters, and the song named by the room sync is fetched before the server is stopped in a
 * finally. The song must carry the hash the room advertised; its base64 data is saved to a
 * SongCache in a temp dir, loaded back by slug and hash, and played by InsTuneMusicPlayer. Output
 * goes to a capture mixer whose peak sample the test polls.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.CapturingMixerProvider;
import com.syvofen.gm.client.audio.InsTuneMusicPlayer;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.client.audio.SongCache;
import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.SongData;
import com.syvofen.gm.stub.StubServer;
import com.syvofen.gm.stub.StubWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;

import static com.syvofen.gm.client.ServerConnectionStandInTest.await;
import static com.syvofen.gm.client.ServerConnectionStandInTest.connect;
import static com.syvofen.gm.client.ServerConnectionStandInTest.enter;
import static org.junit.jupiter.api.Assertions.*;

/** The area's song: built by the stand-in, fetched through ServerConnection, cached, and voiced by the music player. */
class AreaSongStandInTest {

    @Test
    void areaSongIsFetchedCachedAndPlayedAsSound(@TempDir Path dir) throws Exception {
        // Port 0 lets the server choose; the chosen port is read back through getPort.
        StubServer server = new StubServer(0, StubWorld.loadDefault(), HelpTreeLoader.loadDefault(), Set.of(), false);
        server.seedAccount("demo", "pw", "Demo");
        server.startAndWait();
        SongData song;
        RoomSync room;
        try {
            ServerConnection c = connect("ws://127.0.0.1:" + server.getPort() + "/");
            room = enter(c, "demo");
            c.send(ClientCommand.fetchSong(room.areaSlug));
            song = await(c, SongData.TYPE, SongData.class);
        } finally {
            server.stop(1000);
        }
        assertTrue(song.available);
        assertEquals(room.areaSongHash, song.hash);
        SongCache cache = new SongCache(dir);
        cache.save(song.areaSlug, song.hash, Base64.getDecoder().decode(song.data));

        // No sound card here: the synthesizer's line comes from the capture mixer.
        System.setProperty("javax.sound.sampled.SourceDataLine", "#" + CapturingMixerProvider.NAME);
        // The peak is static, so it is reset here before playing.
        CapturingMixerProvider.peak = 0;
        MusicDirector.Handle playing = new InsTuneMusicPlayer(new AudioSettings())
                .start(cache.load(room.areaSlug, room.areaSongHash));
        playing.setVolume(1f);
        // Polls every 50 ms for at most 600 rounds, about 30 seconds, and stops early once the
        // peak reaches 1000.
        for (int i = 0; i < 600 && CapturingMixerProvider.peak < 1000; i++) Thread.sleep(50);
        // Stopping before the assert ends playback whether or not the peak was reached.
        playing.stop();
        assertTrue(CapturingMixerProvider.peak >= 1000, "loudest sample " + CapturingMixerProvider.peak);
    }
}
