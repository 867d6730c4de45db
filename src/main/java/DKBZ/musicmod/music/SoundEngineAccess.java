package DKBZ.musicmod.music;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;

/**
 * Locates Minecraft's sound engine executor via reflection, once, so AL calls can be run on
 * the sound engine thread (see MusicStreamPlayer).
 *
 * The "soundEngine" field is looked up by name up the superclass hierarchy of SoundManager;
 * the executor inside the sound engine is then found by type, not by name.
 */
public final class SoundEngineAccess {

    private static Field soundEngineField;
    private static Executor executor;
    /**
     * Once broken is set, every later call returns null without retrying for the rest of the
     * session.
     */
    private static boolean broken = false;

    private SoundEngineAccess() {}

    /**
     * getDeclaredField only sees the exact class, so the lookup walks up the superclasses.
     * setAccessible lets private fields be read.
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
        throw new NoSuchFieldException(name);
    }

    /** Returns the cached sound-engine executor, or null if lookup failed. */
    public static synchronized Executor getExecutor() {
        if (broken) return null;
        if (executor != null) return executor;
        try {
            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            if (soundEngineField == null) {
                soundEngineField = findField(SoundManager.class, "soundEngine");
            }
            Object soundEngine = soundEngineField.get(soundManager);
            // This case is not marked broken, so the next call tries again.
            if (soundEngine == null) {
                System.out.println("[MusicMod/SoundEngineAccess] soundEngine field was null");
                return null;
            }
            // Walks the concrete class and all superclasses, since the executor field may be
            // inherited; the first non-null Executor-typed field wins.
            for (Class<?> c = soundEngine.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Fields are matched by type rather than name. A field that is currently null
                    // is skipped and the search continues.
                    if (Executor.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object value = f.get(soundEngine);
                        if (value instanceof Executor found) {
                            executor = found;
                            return executor;
                        }
                    }
                }
            }
            System.out.println("[MusicMod/SoundEngineAccess] no Executor-typed field found on "
                    + soundEngine.getClass().getName());
            broken = true;
            return null;
        } catch (Exception e) {
            System.out.println("[MusicMod/SoundEngineAccess] failed to locate executor, giving up: " + e);
            broken = true;
            return null;
        }
    }

    /**
     * Runs {@code task} on the sound engine thread and waits (up to {@code timeoutMs}) for it to
     * finish - for AL work whose result the caller needs immediately, e.g. creating the source
     * and pre-filling buffers (see MusicStreamPlayer). Returns true only if the task ran and
     * finished cleanly in time.
     */
    public static boolean runAndAwait(Runnable task, long timeoutMs) {
        Executor exec = getExecutor();
        if (exec == null) return false;
        CountDownLatch done = new CountDownLatch(1);
        // The task writes this on the sound thread. countDown() happens-before await() returns, so
        // the value read below is visible.
        boolean[] ranCleanly = {false};
        exec.execute(() -> {
            try {
                task.run();
                ranCleanly[0] = true;
            } catch (Throwable t) {
                System.out.println("[MusicMod/SoundEngineAccess] task threw: " + t);
            } finally {
                done.countDown();
            }
        });
        try {
            // On timeout this returns false, but the task stays queued and may still run
            // afterwards.
            return done.await(timeoutMs, TimeUnit.MILLISECONDS) && ranCleanly[0];
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Fire-and-forget - runs something on the sound engine thread without waiting for it.
     * Used by MusicStreamPlayer for ongoing-playback AL calls (pump/seek/volume/close).
     */
    public static void run(Runnable task) {
        Executor exec = getExecutor();
        if (exec == null) return;
        // Exceptions are caught and logged here so they never reach the executor's thread.
        exec.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.out.println("[MusicMod/SoundEngineAccess] fire-and-forget task threw: " + t);
            }
        });
    }
}
