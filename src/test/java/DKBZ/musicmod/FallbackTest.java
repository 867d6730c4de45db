/*
 * Checks the path used when a track cannot be streamed. SoundEngineAccess's private broken flag is
 * forced on by reflection, so Play leaves no stream player and the track plays as a
 * MusicSoundInstance through the game's sound manager. Volume, seek, a refused seek and the
 * track's end are then checked against that instance's OpenAL source, which Game.onSource reaches
 * on the sound thread.
 */
package DKBZ.musicmod;

import static DKBZ.musicmod.Game.click;
import static DKBZ.musicmod.Game.field;
import static DKBZ.musicmod.Game.mc;
import static DKBZ.musicmod.Game.onSource;
import static DKBZ.musicmod.Game.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.music.MusicController;
import DKBZ.musicmod.music.MusicSoundInstance;
import DKBZ.musicmod.music.SoundEngineAccess;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

class FallbackTest {

    private static Object instance() {
        return field(MusicController.class, "currentInstance");
    }

    /** Streaming is made to fail here, so tracks play through the game's sound engine. */
    @Test
    void tracksThatCannotStreamPlayThroughTheSoundEngine() throws Exception {
        Game.reset();
        Field broken = SoundEngineAccess.class.getDeclaredField("broken");
        broken.setAccessible(true);
        // The flag is static, so reflection targets null.
        broken.setBoolean(null, true);
        Game.openScreen();
        Game.queue("Minecraft", "Clark");
        click("▶ Play");
        assertNull(field(MusicController.class, "streamPlayer"));
        MusicSoundInstance sound = (MusicSoundInstance) instance();
        assertTrue(mc.getSoundManager().isActive(sound));

        // A press and release on the volume bar, at the point that is read back below as gain 0.5.
        mc.mouseClick(598, 347);
        mc.mouseRelease(598, 347);
        mc.tick();
        float[] gain = new float[1];
        onSource(sound, source -> gain[0] = AL10.alGetSourcef(source, AL10.AL_GAIN));
        assertEquals(0.5f, gain[0], 0.001f);

        // 40 ticks at 20 a second is 2 s, so the source's offset should be within 0.2 s of 2.
        MusicController.seekToTicks(40);
        float[] offset = new float[1];
        onSource(sound, source -> offset[0] = AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET));
        assertEquals(2f, offset[0], 0.2f);
        assertEquals(40, MusicController.getElapsedTicks());

        // A streaming source is refused, and the track restarts instead. It stays stopped: OpenAL
        // Soft answers AL_BUFFER with the current buffer of a playing one.
        onSource(sound, source -> {
            int buffer = AL10.alGetSourcei(source, AL10.AL_BUFFER);
            AL10.alSourceStop(source);
            // Clearing the static buffer and queueing it again makes the source a streaming one,
            // which the next seek refuses.
            AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
            AL10.alSourceQueueBuffers(source, buffer);
        });
        MusicController.seekToTicks(50);
        // A restart gives a new sound instance that is still on the first entry, with elapsed
        // ticks back at 0.
        assertNotSame(sound, instance());
        assertEquals(0, MusicController.getPlaylistIndex());
        assertEquals(0, MusicController.getElapsedTicks());

        // Its end is noticed and the queue moves on.
        MusicController.seekToTicks(59);
        // Seeking to 59 ticks leaves the 60-tick track one tick short of its end, and tickUntil
        // waits in real time, up to five seconds, for the queue to reach index 1.
        tickUntil(() -> MusicController.getPlaylistIndex() == 1);
    }
}
