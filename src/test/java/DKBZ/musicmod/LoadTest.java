package DKBZ.musicmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.music.ModSounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class LoadTest {

    /** J1: the entrypoints of fabric.mod.json, started as the game starts them. */
    @Test
    void entrypointsRegisterSoundsKeyHudAndLoadTheConfig() throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/musicmod.json"), "{\"playlist\": [\"musicmod:clark\"], \"announceDurationTicks\": 40}");
        assertNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("musicmod:clark")));
        Game.start();

        assertEquals(18, ModSounds.CUSTOM_TRACKS.length);
        for (String[] track : ModSounds.CUSTOM_TRACKS) {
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
}
