/*
 * Tests startup and the config round trip. The first, ordered test writes a config file before the
 * game exists, then checks that starting it registers the 18 custom sounds, one key mapping and
 * one HUD element, and loads that file. The other tests check that a saved config reads back
 * unchanged through Musicmod.onInitialize, and that a missing or malformed file gives ModConfig's
 * defaults. Configs are compared as Gson JSON strings.
 */
package DKBZ.musicmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.config.ModConfig;
import DKBZ.musicmod.music.ModSounds;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadTest {
    /**
     * Used only to turn configs into strings that can be compared with each other.
     */
    private static final Gson GSON = new Gson();

    /** The entrypoints of fabric.mod.json, started as the game starts them; first, before any other start. */
    @Test
    @Order(1)
    void entrypointsRegisterSoundsKeyHudAndLoadTheConfig() throws Exception {
        Files.createDirectories(Path.of("config"));
        // Written before Game.start, so the load at startup reads this playlist and duration,
        // which are asserted at the end.
        Files.writeString(Path.of("config/musicmod.json"), "{\"playlist\": [\"musicmod:clark\"], \"announceDurationTicks\": 40}");
        // The sound is not registered yet, which proves that the registration happens during
        // start.
        assertNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("musicmod:clark")));
        Game.start();

        assertEquals(18, ModSounds.CUSTOM_TRACKS.length);
        for (String[] track : ModSounds.CUSTOM_TRACKS) {
            // Column 1 of each track row is the id path under the musicmod namespace.
            assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath("musicmod", track[1])));
        }
        KeyMapping key = Game.mc.keyMappings.get(0);
        assertEquals("key.musicmod.open_config", key.name);
        assertEquals(77, key.key);
        assertEquals(Identifier.parse("musicmod:musicmod"), key.category.id());
        assertEquals(List.of(Identifier.parse("musicmod:announcement")), List.copyOf(HudElementRegistry.ELEMENTS.keySet()));
        assertEquals(List.of("musicmod:clark"), ConfigManager.CONFIG.playlist);
        assertEquals(40, ConfigManager.CONFIG.announceDurationTicks);
    }

    /** The restart's load reads back what the screen saved. */
    @Test
    void settingsSurviveARestart() throws Exception {
        Game.reset();
        Game.openScreen();
        Game.queue("Clark", "Sweden");
        // Each click moves one mode away from its default, so the saved config differs from a
        // fresh ModConfig.
        for (String label : new String[] { "Shuffle: OFF", "↷ Off", "Ann: ON", "Vanilla: Muted" }) Game.click(label);
        // A press and release on the volume bar at the point that gives 25%, asserted as 0.25
        // after the reload.
        Game.mc.mouseClick(584, 347);
        Game.mc.mouseRelease(584, 347);
        ConfigManager.CONFIG.announceDurationTicks = 60;
        // Saved by hand, because this field is set directly and not through the screen.
        ConfigManager.save();
        String saved = GSON.toJson(ConfigManager.CONFIG);

        // Clearing CONFIG first ensures that the values compared afterwards come from the file
        // that onInitialize reads.
        ConfigManager.CONFIG = new ModConfig();
        new Musicmod().onInitialize();
        assertEquals(saved, GSON.toJson(ConfigManager.CONFIG));
        assertEquals(List.of("musicmod:clark", "musicmod:sweden"), ConfigManager.CONFIG.playlist);
        assertEquals(0.25f, ConfigManager.CONFIG.volume);
    }

    @Test
    void aMissingOrUnreadableConfigGivesTheDefaults() throws Exception {
        Game.start();
        String defaults = GSON.toJson(new ModConfig());
        Files.deleteIfExists(Path.of("config/musicmod.json"));
        // A non-default value, so the comparison proves that load replaced CONFIG instead of
        // keeping it.
        ConfigManager.CONFIG.shuffle = true;
        ConfigManager.load();
        assertEquals(defaults, GSON.toJson(ConfigManager.CONFIG));

        // A truncated object makes Gson throw, and load falls back to the defaults.
        Files.writeString(Path.of("config/musicmod.json"), "{ \"shuffle\": true, ");
        ConfigManager.CONFIG.shuffle = true;
        ConfigManager.load();
        assertEquals(defaults, GSON.toJson(ConfigManager.CONFIG));
    }
}
