package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for the game's music manager: counts down nextSongDelay, then plays the game's music. */
public class MusicManager {
    private static final Identifier GAME_MUSIC = Identifier.fromNamespaceAndPath("minecraft", "music.game");
    private final Minecraft minecraft;
    private final RandomSource random = RandomSource.create();
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        SoundManager sounds = minecraft.getSoundManager();
        if (currentMusic != null && !sounds.isActive(currentMusic)) {
            currentMusic = null;
            // Waits 600 to 1199 ticks here and always plays music.game. The game picks music for
            // the situation and draws the wait from that music's delay range.
            nextSongDelay = 600 + random.nextInt(600);
        }
        if (currentMusic == null && --nextSongDelay <= 0) {
            currentMusic = new SimpleSoundInstance(GAME_MUSIC, SoundSource.MUSIC, 1f, 1f, random, false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            sounds.play(currentMusic);
            System.out.println("[MusicManager] the game's music starts: " + GAME_MUSIC);
        }
    }

    public void stopPlaying() {
        if (currentMusic == null) return;
        minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
        System.out.println("[MusicManager] the game's music stopped");
    }
}
