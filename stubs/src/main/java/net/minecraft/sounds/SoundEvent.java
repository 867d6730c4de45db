package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's sound event: its id names the sounds.json entry. */
public class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    public Identifier location() {
        return location;
    }
}
