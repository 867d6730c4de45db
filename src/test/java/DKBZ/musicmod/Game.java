package DKBZ.musicmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.config.ModConfig;
import DKBZ.musicmod.music.MusicController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.main.Main;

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

    public static void click(Text text) {
        mc.mouseClick(text.x() + mc.font.width(text.text()) / 2.0, text.y() + 4);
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

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class<?> c ? c : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }
}
