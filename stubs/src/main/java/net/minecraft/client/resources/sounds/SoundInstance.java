package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's playing sound: its location is the sound event's id. */
public interface SoundInstance {
    Identifier getLocation();

    float getVolume();

    enum Attenuation { NONE }
}
