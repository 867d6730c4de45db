/*
 * Registers the mod's sounds first and then loads its saved configuration, once, when the game
 * initializes the mod.
 */
package DKBZ.musicmod;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.music.ModSounds;

import net.fabricmc.api.ModInitializer;

public class Musicmod implements ModInitializer {
    public static final String MOD_ID = "musicmod";

    @Override
    public void onInitialize() {
        ModSounds.register();
        ConfigManager.load();
    }
}
