/*
 * Loads and saves the mod's settings as one shared ModConfig in the static CONFIG field, stored in
 * musicmod.json under the Fabric config directory. load always builds a new object and assigns it
 * to CONFIG, so a reference taken before a load keeps the old settings. save writes whatever
 * CONFIG holds when it is called.
 */
package DKBZ.musicmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the settings in config/musicmod.json as pretty-printed JSON.
 */
public class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Public and reassignable: callers change its fields in place or assign a new object, and the
     * next save writes that object.
     */
    public static ModConfig CONFIG = new ModConfig();

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("musicmod.json");
    }

    /**
     * A missing or unreadable file leaves ModConfig's defaults; fields absent from the file keep
     * theirs too.
     */
    public static void load() {
        ModConfig config = new ModConfig();
        Path path = path();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                ModConfig read = GSON.fromJson(reader, ModConfig.class);
                // Gson returns null for an empty file, and this check keeps CONFIG from becoming
                // null.
                if (read != null) config = read;
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers Gson's syntax errors on malformed JSON, such as a
                // truncated object, which then yields the defaults.
                System.out.println("[MusicMod/ConfigManager] could not read " + path + ", using defaults: " + e);
            }
        }
        CONFIG = config;
    }

    public static void save() {
        Path path = path();
        try {
            // Creates the config folder on a fresh install and does nothing if it already exists.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(CONFIG, writer);
            }
        } catch (IOException e) {
            System.out.println("[MusicMod/ConfigManager] could not save " + path + ": " + e);
        }
    }
}
