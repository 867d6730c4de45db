/*
 * Tests the sound helpers directly on a started game, with no screen. It covers SoundFileResolver
 * picking an entry's files by weight and returning null for ids it cannot resolve,
 * SoundEngineAccess running tasks on the engine's own executor, MusicStreamPlayer's duration,
 * seeking and end detection, and SoundSeeker seeking a static source, then refusing seeks after a
 * failure.
 */
package DKBZ.musicmod;

import static DKBZ.musicmod.Game.channels;
import static DKBZ.musicmod.Game.field;
import static DKBZ.musicmod.Game.mc;
import static DKBZ.musicmod.Game.onSource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.music.MusicSoundInstance;
import DKBZ.musicmod.music.MusicStreamPlayer;
import DKBZ.musicmod.music.SoundEngineAccess;
import DKBZ.musicmod.music.SoundFileResolver;
import DKBZ.musicmod.music.SoundSeeker;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.stb.STBVorbis;

class SoundRulesTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    @Test
    void resolverPicksFileEntriesByWeightAndReturnsNullWhenUnresolvable() {
        int threes = 0;
        for (int i = 0; i < 400; i++) {
            byte[] picked = SoundFileResolver.resolveOggBytes(Identifier.parse("musictest:weighted"));
            // The first byte of each file tells which file was picked.
            if (picked[0] == '3') threes++;
            else assertEquals('1', picked[0]);
        }
        // The accepted band of 250 to 350 out of 400 is centred on three picks in four.
        assertTrue(threes > 250 && threes < 350, threes + " of 400");
        for (String id : new String[] { "musictest:events", "musictest:empty", "musictest:missing", "musictest:none", "nowhere:x" }) {
            assertNull(SoundFileResolver.resolveOggBytes(Identifier.parse(id)), id);
        }
    }

    @Test
    void soundEngineAccessRunsTasksOnTheEnginesThread() {
        // The same executor object that the game's sound engine holds.
        assertSame(field(field(mc.getSoundManager(), "soundEngine"), "executor"), SoundEngineAccess.getExecutor());
        String[] thread = new String[1];
        assertTrue(SoundEngineAccess.runAndAwait(() -> thread[0] = Thread.currentThread().getName(), 1000));
        assertEquals("Sound executor", thread[0]);
    }

    @Test
    void streamPlayerKnowsItsDurationSeeksAndNoticesItsEnd() throws Exception {
        MusicStreamPlayer player = MusicStreamPlayer.start(Identifier.parse("musicmod:clark"), 0f, 1f);
        assertEquals(3f, player.getDurationSeconds(), 0.01f);
        player.seek(1.5f);
        long vorbis = (long) field(player, "vorbisHandle");
        int[] offset = new int[1];
        assertTrue(SoundEngineAccess.runAndAwait(() -> offset[0] = STBVorbis.stb_vorbis_get_sample_offset(vorbis), 1000));
        // Seeked to 1.5 s at 44100 Hz, then four chunks of 8192 decoded; stb_vorbis counts by frame.
        assertEquals(66150 + 4 * 8192, offset[0], 2048);
        assertFalse(player.isDonePlaying());

        // Seeking to 2.9 s leaves 0.1 s of a 3 s track; pump is called up to 40 times, 50 ms
        // apart, about 2 s in all, until the end is noticed.
        player.seek(2.9f);
        for (int i = 0; i < 40 && !player.isDonePlaying(); i++) {
            player.pump();
            Thread.sleep(50);
        }
        assertTrue(player.isDonePlaying());

        player.seek(3f);
        // An empty task that is run and awaited on the sound thread gives the seek's work there
        // time to run, and no pump is needed.
        SoundEngineAccess.runAndAwait(() -> {}, 1000);
        assertTrue(player.isDonePlaying());
        player.close();
    }

    @Test
    void soundSeekerSeeksAStaticSourceAndStaysOffAfterAFailure() throws Exception {
        MusicSoundInstance sound = new MusicSoundInstance(Identifier.parse("musicmod:clark"), 1f);
        mc.getSoundManager().play(sound);
        // An empty action is a round trip to the sound thread that fails the test if it does not
        // return within two seconds.
        onSource(sound, source -> {});
        assertTrue(SoundSeeker.trySeek(sound, 1.5f));
        float[] offset = new float[1];
        onSource(sound, source -> offset[0] = AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET));
        assertEquals(1.5f, offset[0], 0.2f);

        MusicSoundInstance odd = new MusicSoundInstance(Identifier.parse("musicmod:sweden"), 1f);
        // A channel entry that is not a ChannelHandle makes trySeek fail.
        channels().put(odd, new Object());
        assertFalse(SoundSeeker.trySeek(odd, 1f));
        channels().remove(odd);
        // After that failure, the sound that seeked correctly before is also refused.
        assertFalse(SoundSeeker.trySeek(sound, 0.5f));
    }
}
