/*
 * Mutable settings holder whose defaults are an empty playlist, no looping or shuffle,
 * announcements shown for 100 ticks, vanilla music suppressed, and full volume.
 */
package DKBZ.musicmod.config;

import java.util.ArrayList;
import java.util.List;

public class ModConfig {
    public List<String> playlist = new ArrayList<>();
    public LoopMode loopMode = LoopMode.NONE;
    public boolean shuffle = false;
    public boolean announceTrack = true;
    public int announceDurationTicks = 100;
    public boolean suppressVanilla = true;
    public float volume = 1.0f;

    public enum LoopMode { NONE, SINGLE, PLAYLIST }
}
