package DKBZ.musicmod.music;

import com.mojang.blaze3d.audio.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Seeks a *currently playing* SoundInstance to an absolute time by reaching into Minecraft's
 * audio engine internals: it looks up the instance's channel, reads the channel's AL source id
 * and sets AL_SEC_OFFSET on it from the sound engine thread.
 *
 * Streaming sources (no single AL_BUFFER attached) are refused, since moving the AL cursor
 * there would not move the decoder feeding it.
 *
 * Field names (soundEngine/instanceToChannel/source) are looked up via reflection at runtime,
 * walking each class's superclass chain.
 */
public final class SoundSeeker {

    /**
     * These are cached after the first successful lookup and reused for every later seek.
     */
    private static Field soundEngineField;
    private static Field instanceToChannelField;
    private static Field channelSourceField;
    private static boolean broken = false;

    private SoundSeeker() {}

    /**
     * java.lang.Class.getDeclaredField() does NOT search superclasses - only the exact class
     * asked for - so field lookups here walk up the hierarchy manually.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> c = type;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name + " (searched " + type.getName() + " and its superclasses)");
    }

    /**
     * Returns true if the seek was applied. Disables itself permanently (logging once) if any
     * reflection lookup fails or anything unexpected is thrown.
     */
    public static boolean trySeek(SoundInstance instance, float seconds) {
        // broken is sticky: after one reflection failure every call returns false without
        // retrying.
        if (broken || instance == null) return false;
        try {
            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            if (soundEngineField == null) {
                soundEngineField = findField(SoundManager.class, "soundEngine");
            }
            Object soundEngine = soundEngineField.get(soundManager);
            if (soundEngine == null) {
                System.out.println("[MusicMod/SoundSeeker] soundEngine field was null on SoundManager");
                return false;
            }

            if (instanceToChannelField == null) {
                // The field is looked up on the concrete class of the first engine seen, then
                // cached.
                instanceToChannelField = findField(soundEngine.getClass(), "instanceToChannel");
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> instanceToChannel = (Map<Object, Object>) instanceToChannelField.get(soundEngine);
            // The instance is used as a map key, so it must be the object that was played or one
            // equal to it.
            Object channelHandle = instanceToChannel.get(instance);
            if (channelHandle == null) {
                // Returns false (not broken) rather than permanently disabling, because a miss
                // here only concerns this specific instance.
                System.out.println("[MusicMod/SoundSeeker] no channel handle found for the current instance "
                        + "(instanceToChannel had " + instanceToChannel.size() + " entries) - is the "
                        + "SoundInstance object identical to the one passed to SoundManager.play()?");
                return false;
            }

            // The method is resolved by name at runtime. getMethod finds only public methods, and
            // a missing one lands in the generic catch below and disables seeking.
            Method execute = channelHandle.getClass().getMethod("execute", Consumer.class);
            CountDownLatch done = new CountDownLatch(1);
            // These are written on the sound thread and read after await(). countDown()
            // happens-before await() returns, so the values are visible.
            boolean[] ok = {false};
            Throwable[] innerError = {null};
            Consumer<Channel> action = channel -> {
                try {
                    if (channelSourceField == null) {
                        channelSourceField = findField(Channel.class, "source");
                    }
                    int sourceId = channelSourceField.getInt(channel);
                    // A non-zero AL_BUFFER means one fixed attached buffer, which is safe to
                    // seek. Zero means the source is streaming from a decoder with its own
                    // cursor, which a seek here would not move.
                    int attachedBuffer = AL10.alGetSourcei(sourceId, AL10.AL_BUFFER);
                    if (attachedBuffer == AL10.AL_NONE) {
                        System.out.println("[MusicMod/SoundSeeker] source " + sourceId
                                + " is streaming (no single AL_BUFFER attached) - seeking it would desync "
                                + "the decoder from the AL cursor, refusing");
                        ok[0] = false;
                        return;
                    }
                    // Negative targets clamp to the start. AL_SEC_OFFSET is an absolute position
                    // in seconds within the attached buffer.
                    AL10.alSourcef(sourceId, AL11.AL_SEC_OFFSET, Math.max(0f, seconds));
                    ok[0] = true;
                } catch (Throwable t) {
                    innerError[0] = t;
                } finally {
                    done.countDown();
                }
            };
            // The consumer runs on the sound engine's thread; the wait is bounded so a stalled
            // queue can't freeze the calling thread.
            execute.invoke(channelHandle, action);
            // On timeout the action stays queued and may still apply the seek later, even though
            // this returns false.
            boolean completed = done.await(EXECUTE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!completed) {
                System.out.println("[MusicMod/SoundSeeker] timed out waiting " + EXECUTE_TIMEOUT_MS
                        + "ms for the sound engine thread to run the seek");
                return false;
            }
            if (innerError[0] != null) {
                System.out.println("[MusicMod/SoundSeeker] failed inside channel.execute(): " + innerError[0]);
                return false;
            }
            // Reaching here with ok false and no error means the streaming check refused the seek.
            if (!ok[0]) {
                System.out.println("[MusicMod/SoundSeeker] execute() completed but the AL10.alSourcef call "
                        + "never happened");
            }
            return ok[0];
        } catch (NoSuchFieldException e) {
            System.out.println("[MusicMod/SoundSeeker] reflection field not found, giving up permanently: " + e.getMessage());
            broken = true;
            return false;
        } catch (Exception e) {
            System.out.println("[MusicMod/SoundSeeker] unexpected failure, giving up permanently: " + e);
            broken = true;
            return false;
        }
    }

    /**
     * This is the upper bound on how long trySeek blocks its caller while waiting for the sound
     * thread.
     */
    private static final long EXECUTE_TIMEOUT_MS = 200L;
}
