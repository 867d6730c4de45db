package DKBZ.musicmod.music;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import net.minecraft.resources.Identifier;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryUtil;

/**
 * Streams a music track to its own OpenAL source instead of going through Minecraft's sound
 * system. Decodes Ogg Vorbis on demand via stb_vorbis (LWJGL's bundled native decoder) and
 * queues decoded chunks onto an AL buffer queue ("alBuffers" below).
 *
 * New chunks are only decoded when an AL buffer has finished playing (polled by pump()), so
 * the decoder cursor stays tied to what AL has consumed. Seeking is alSourceStop + flush the
 * queued buffers + stb_vorbis_seek + refill, all on the sound thread.
 *
 * AL state ({@code alBuffers}, {@code alSource}) is only touched from inside
 * SoundEngineAccess.run / runAndAwait tasks, which run on the sound engine's executor.
 *
 * close() queues the AL cleanup on the sound thread, but also frees the Vorbis handle and the
 * native buffers synchronously on the calling thread, so it never waits on the sound thread's
 * queue. The sound-thread tasks that use the decoder hold the player's lock, so that free waits
 * only for a decode already running.
 */
public class MusicStreamPlayer {

    /**
     * Four queued buffers of 8192 frames each. At 44100 Hz one buffer is about 0.19 s, so roughly
     * 0.74 s of audio is queued, and that is how late pump() can run before the source drains.
     */
    private static final int BUFFER_COUNT = 4;
    private static final int CHUNK_FRAMES = 8192;
    // Lets start() give up quickly if the source/buffers couldn't be set up on the sound thread.
    private static final long SETUP_TIMEOUT_MS = 500L;

    private final long vorbisHandle;
    private ByteBuffer fileBuffer;        // not final: freed by freeNativeMemory() (see close())
    private ShortBuffer decodeBuffer;     // reused across decodeInto() calls
    private final int channels;
    private final int sampleRate;
    private final float durationSeconds;

    private int format;
    private int alSource;
    private int[] alBuffers;

    private volatile boolean finished = false;        // decoder reached end of the file
    private volatile boolean playbackStopped = false; // finished + every queued buffer has played
    private volatile boolean closed = false;
    private volatile boolean nativeFreed = false;

    private MusicStreamPlayer(long vorbisHandle, ByteBuffer fileBuffer, int channels,
                              int sampleRate, float durationSeconds) {
        this.vorbisHandle = vorbisHandle;
        this.fileBuffer = fileBuffer;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.durationSeconds = durationSeconds;
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Opens the track and starts playback at {@code startSeconds}. Returns null on any failure
     * (missing file, decoder error, AL setup failure).
     */
    public static MusicStreamPlayer start(Identifier eventId, float startSeconds, float volume) {
        byte[] oggBytes = SoundFileResolver.resolveOggBytes(eventId);
        if (oggBytes == null) return null;

        // The decoder reads the Ogg data from this buffer for as long as the handle is open, so
        // the buffer is freed only together with the handle.
        ByteBuffer fileBuffer = MemoryUtil.memAlloc(oggBytes.length);
        fileBuffer.put(oggBytes).flip();

        IntBuffer errorBuf = MemoryUtil.memAllocInt(1);
        long handle;
        try {
            handle = STBVorbis.stb_vorbis_open_memory(fileBuffer, errorBuf, null);
        } finally {
            MemoryUtil.memFree(errorBuf);
        }
        if (handle == 0L) {
            MemoryUtil.memFree(fileBuffer);
            System.out.println("[MusicMod/MusicStreamPlayer] stb_vorbis_open_memory failed for " + eventId);
            return null;
        }

        int channels;
        int sampleRate;
        try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
            STBVorbis.stb_vorbis_get_info(handle, info);
            // More than two channels are decoded mixed down to stereo, the widest format used.
            channels = Math.min(2, info.channels());
            sampleRate = info.sample_rate();
        }
        if (channels <= 0 || sampleRate <= 0) {
            STBVorbis.stb_vorbis_close(handle);
            MemoryUtil.memFree(fileBuffer);
            System.out.println("[MusicMod/MusicStreamPlayer] bad vorbis info for " + eventId);
            return null;
        }

        float durationSeconds = STBVorbis.stb_vorbis_stream_length_in_seconds(handle);
        // This falls back to the sample count when the length in seconds is not positive. The
        // count is unsigned on the native side, so the mask keeps large values non-negative. For
        // example, 2,646,000 samples at 44100 Hz gives 60 s.
        if (durationSeconds <= 0f) {
            long totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(handle) & 0xffffffffL;
            durationSeconds = totalSamples / (float) sampleRate;
        }

        MusicStreamPlayer player = new MusicStreamPlayer(handle, fileBuffer, channels, sampleRate,
                durationSeconds);
        boolean ok = SoundEngineAccess.runAndAwait(() -> player.setupAlObjects(startSeconds, volume),
                SETUP_TIMEOUT_MS);
        if (!ok) {
            // close() releases the decoder and native buffers even when the AL source or buffers
            // were only partly created.
            player.close();
            return null;
        }
        return player;
    }

    private synchronized boolean setupAlObjects(float startSeconds, float volume) {
        // After a timed-out start, close() may already have freed the decoder.
        if (closed) return false;
        if (startSeconds > 0f) {
            // The seek target is a per-channel sample index: 12.5 s at 48000 Hz is sample 600000.
            STBVorbis.stb_vorbis_seek(vorbisHandle, Math.max(0, (int) (startSeconds * sampleRate)));
        }

        alSource = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) return false;
        alBuffers = new int[BUFFER_COUNT];
        AL10.alGenBuffers(alBuffers);
        if (AL10.alGetError() != AL10.AL_NO_ERROR) return false;
        // Any channel count other than 1 is uploaded as 16-bit stereo. The decode buffer holds one
        // chunk of interleaved samples, for example 16384 shorts for stereo.
        format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        decodeBuffer = MemoryUtil.memAllocShort(CHUNK_FRAMES * channels);

        // Pre-fill as many buffers as the file allows before starting playback.
        int queued = 0;
        // The loop stops at end of file, so a short track may start with fewer than BUFFER_COUNT
        // buffers queued. Unqueued buffers stay unused until a seek refills them.
        for (int buffer : alBuffers) {
            if (!decodeInto(buffer)) break;
            queued++;
        }
        if (queued == 0) return false;

        AL10.alSourcef(alSource, AL10.AL_GAIN, Math.max(0f, volume));
        AL10.alSourcePlay(alSource);
        return AL10.alGetError() == AL10.AL_NO_ERROR;
    }

    /**
     * Decodes the next chunk of the file into {@code bufferId} and queues it. Sound-thread-only.
     * Sets {@code finished} and returns false once the decoder yields no more samples.
     */
    private boolean decodeInto(int bufferId) {
        // clear() restores full capacity so the decoder can write a whole chunk. The call returns
        // frames per channel, not total shorts.
        decodeBuffer.clear();
        int samplesPerChannel = STBVorbis.stb_vorbis_get_samples_short_interleaved(vorbisHandle,
                channels, decodeBuffer);
        if (samplesPerChannel <= 0) {
            finished = true;
            return false;
        }
        // Only the decoded part is uploaded: 1000 stereo frames is 2000 shorts. alBufferData
        // copies the data, so decodeBuffer can be reused for the next chunk.
        decodeBuffer.limit(samplesPerChannel * channels);
        AL10.alBufferData(bufferId, format, decodeBuffer, sampleRate);
        AL10.alSourceQueueBuffers(alSource, bufferId);
        return true;
    }

    /**
     * Refills processed buffers. Dispatches its actual work to the sound engine thread (see
     * SoundEngineAccess.run) rather than touching AL directly.
     */
    public void pump() {
        if (closed || playbackStopped) return;
        SoundEngineAccess.run(this::pumpOnAlThread);
    }

    private synchronized void pumpOnAlThread() {
        // close() may have run after this task was queued, and the AL objects could already be
        // deleted.
        if (closed) return;
        int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < processed; i++) {
            int buffer = AL10.alSourceUnqueueBuffers(alSource);
            // After end of file, played buffers are unqueued but not refilled, so the queued count
            // falls to zero as the tail plays out.
            if (!finished) decodeInto(buffer);
        }
        if (finished) {
            int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
            int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            if (state == AL10.AL_STOPPED || queued == 0) {
                playbackStopped = true;
            }
        } else {
            // The source stops on its own if it ran out of queued buffers before the refill;
            // restart it since there is still audio left to decode.
            int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
            if (state == AL10.AL_STOPPED) {
                AL10.alSourcePlay(alSource);
            }
        }
    }

    /** True once everything queued has fully played out (safe to fall through to looping/stop). */
    public boolean isDonePlaying() {
        return closed || playbackStopped;
    }

    /** Stops, flushes every queued buffer, seeks the decoder, and refills. */
    public void seek(float seconds) {
        if (closed) return;
        SoundEngineAccess.run(() -> { synchronized (this) {
            if (closed) return;
            // Stopping marks every queued buffer as processed, which OpenAL requires before they
            // can be unqueued.
            AL10.alSourceStop(alSource);
            int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            for (int i = 0; i < queued; i++) {
                AL10.alSourceUnqueueBuffers(alSource);
            }
            STBVorbis.stb_vorbis_seek(vorbisHandle, Math.max(0, (int) (seconds * sampleRate)));
            // The decoder has moved, so the end-of-track flags are reset before refilling. A later
            // end is detected again by decodeInto() and pump().
            finished = false;
            playbackStopped = false;
            int refilled = 0;
            for (int buffer : alBuffers) {
                if (!decodeInto(buffer)) break;
                refilled++;
            }
            if (refilled > 0) AL10.alSourcePlay(alSource);
            else {
                // The seek landed at or past the end of the file - treat it like a natural
                // end of track.
                finished = true;
                playbackStopped = true;
            }
        }});
    }

    public void setVolume(float volume) {
        if (closed) return;
        SoundEngineAccess.run(() -> AL10.alSourcef(alSource, AL10.AL_GAIN, Math.max(0f, volume)));
    }

    /**
     * Stops/deletes AL objects on the sound thread, then frees the Vorbis handle and buffers
     * synchronously here on the calling thread as well, so this never waits on the sound thread's
     * queue, only for a decode already running there.
     */
    public void close() {
        if (closed) return;
        // This is set before cleanup is queued, so pump, seek and setVolume stop queuing new work.
        // Tasks already queued by pump and seek check it again and skip their AL calls.
        closed = true;
        SoundEngineAccess.run(() -> {
            try {
                if (alSource != 0) {
                    AL10.alSourceStop(alSource);
                    AL10.alDeleteSources(alSource);
                }
                if (alBuffers != null) {
                    for (int buffer : alBuffers) {
                        AL10.alDeleteBuffers(buffer);
                    }
                }
            } finally {
                freeNativeMemory();
            }
        });
        // Covers the case where the task above never runs; freeNativeMemory() is idempotent.
        freeNativeMemory();
    }

    // Never touches AL, only native memory. Synchronized + nativeFreed guard against both of
    // close()'s calls running this, since a double free would be a native memory error. The lock
    // also keeps it from freeing the decoder under a running setup, pump or seek.
    private synchronized void freeNativeMemory() {
        if (nativeFreed) return;
        nativeFreed = true;
        if (vorbisHandle != 0L) {
            STBVorbis.stb_vorbis_close(vorbisHandle);
        }
        if (fileBuffer != null) {
            MemoryUtil.memFree(fileBuffer);
            fileBuffer = null;
        }
        if (decodeBuffer != null) {
            MemoryUtil.memFree(decodeBuffer);
            decodeBuffer = null;
        }
    }
}
