/*
 * Forwards every call to a SoundEngine built from the resource manager.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.packs.resources.ResourceManager;

/** Stand-in for the game's sound manager: hands everything on to its engine. */
public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(ResourceManager resourceManager) {
        this.soundEngine = new SoundEngine(resourceManager);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick() {
        soundEngine.tick();
    }
}
