package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Stand-in for the game's plain sound. It keeps the sound's id and volume; the stand-in engine
 * plays every sound once, at full pitch, without position.
 */
public class SimpleSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final float volume;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch,
                               RandomSource random, boolean looping, int delay,
                               SoundInstance.Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        this.location = location;
        this.volume = volume;
    }

    @Override
    public Identifier getLocation() {
        return location;
    }

    @Override
    public float getVolume() {
        return volume;
    }
}
