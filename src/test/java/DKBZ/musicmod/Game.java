package DKBZ.musicmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.config.ModConfig;
import DKBZ.musicmod.music.MusicController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.main.Main;
import net.minecraft.client.sounds.SoundEngine;

/** Plays the stand-in game as a player would: key presses, clicks on labels, ticks. */
public final class Game {
    public static Minecraft mc;

    public static Minecraft start() throws Exception {
        if (mc == null) mc = Main.start();
        return mc;
    }

    /** Stopped, default settings, no screen, no popup. */
    public static void reset() throws Exception {
        start();
        MusicController.stop();
        ConfigManager.CONFIG = new ModConfig();
        ConfigManager.save();
        mc.setScreen(null);
        MusicController.announceTimer = 0;
    }

    public static List<Text> frame() {
        return mc.frame().texts();
    }

    public static List<Text> all(String label) {
        return frame().stream().filter(t -> t.text().equals(label)).toList();
    }

    public static Text find(String label) {
        List<Text> found = all(label);
        assertTrue(!found.isEmpty(), "no '" + label + "' in " + frame());
        return found.get(0);
    }

    public static boolean shows(String label) {
        return !all(label).isEmpty();
    }

    /** A click at the label's middle, then a tick, as between two clicks of a player. */
    public static void click(Text text) {
        mc.mouseClick(text.x() + mc.font.width(text.text()) / 2.0, text.y() + 4);
        mc.tick();
    }

    /** A button on the same row as the label, such as its + or its ✕. */
    public static void click(String rowLabel, String button) {
        int y = find(rowLabel).y();
        click(all(button).stream().filter(t -> t.y() == y).findFirst().orElseThrow());
    }

    /** The first such label: the library's, for ▲ and ▼. */
    public static void click(String label) {
        click(find(label));
    }

    /** The last such label: the queue's, for ▲ and ▼. */
    public static void clickLast(String label) {
        List<Text> found = all(label);
        click(found.get(found.size() - 1));
    }

    public static void openScreen() {
        mc.keyPress(77);
        mc.tick();
    }

    public static void queue(String... names) {
        for (String name : names) click(name);
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) mc.tick();
    }

    /** Ticks in real time, 20 a second, until done; fails after five seconds. */
    public static void tickUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            mc.tick();
            Thread.sleep(50);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class<?> c ? c : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class<?> ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The sound engine's map from playing sounds to their channels. */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> channels() {
        return (Map<Object, Object>) field(field(mc.getSoundManager(), "soundEngine"), "instanceToChannel");
    }

    /** Runs the action on the sound thread with the sound's AL source, and waits for it. */
    public static void onSource(Object sound, IntConsumer action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ((SoundEngine.ChannelHandle) channels().get(sound)).execute(channel -> {
            action.accept((int) field(channel, "source"));
            done.countDown();
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }
}
