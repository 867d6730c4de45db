/*
 * Drives playback through the config screen by clicking labels, and checks MusicController: the
 * order of tracks under each loop mode and under shuffle, skips, removals while a track plays, the
 * progress and volume bars, the announcement and holding off the game's own music. Each test
 * starts stopped, with default settings and the screen open. Private controller state, such as the
 * stream player and the shuffle order, is read by reflection. endTrack ends a streaming track by
 * seeking to its duration and ticking until the controller holds a different player.
 */
package DKBZ.musicmod;

import static DKBZ.musicmod.Game.click;
import static DKBZ.musicmod.Game.field;
import static DKBZ.musicmod.Game.find;
import static DKBZ.musicmod.Game.mc;
import static DKBZ.musicmod.Game.openScreen;
import static DKBZ.musicmod.Game.queue;
import static DKBZ.musicmod.Game.shows;
import static DKBZ.musicmod.Game.tickUntil;
import static DKBZ.musicmod.Game.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.music.MusicController;
import DKBZ.musicmod.music.SoundEngineAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.sounds.MusicManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

class PlaybackTest {

    @BeforeEach
    void setUp() throws Exception {
        // reset writes the default config and closes any screen; opening the screen afterwards
        // gives every label click a target.
        Game.reset();
        openScreen();
    }

    private static Object player() {
        // null while nothing streams; the object changes whenever the track starts over or
        // changes, and endTrack relies on that.
        return field(MusicController.class, "streamPlayer");
    }

    private static int index() {
        return MusicController.getPlaylistIndex();
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> shuffleOrder() {
        // Queue indices in the current shuffle pass; renewing the pass gives a new list object,
        // which is why the list is compared by identity below.
        return (List<Integer>) field(MusicController.class, "shuffleOrder");
    }

    /** Ends the streaming track as if it had played out: a seek to its end. */
    private static void endTrack() throws InterruptedException {
        Object before = player();
        MusicController.seekToTicks(MusicController.getDurationTicks());
        // Whether the controller starts the next track with a new player or stops and leaves null,
        // the reference differs from before.
        tickUntil(() -> player() != before);
    }

    @Test
    void playStreamsTheQueueAndMovesOnPerLoopMode() throws Exception {
        click("▶ Play");
        // Play with an empty queue does not start anything.
        assertFalse(MusicController.isActive());

        queue("Minecraft", "Clark");
        click("▶ Play");
        assertTrue(shows("⏹ Stop") && shows("♪  Minecraft"));
        // 60 ticks is 3 s at 20 ticks a second.
        assertEquals(60, MusicController.getDurationTicks());
        endTrack();
        assertTrue(shows("♪  Clark"));
        endTrack();
        // Under the default mode, the end of the last entry stops playback.
        assertFalse(MusicController.isActive());
        assertTrue(shows("▶ Play"));

        // Three leading spaces mark a queue row that is not playing; clicking the row plays that
        // entry.
        click("   Clark");
        assertEquals(1, index());
        // Off cycles to Loop One, so the same entry, index 1, plays again; One then cycles to Loop
        // All, and the end of the last entry wraps to 0.
        click("↷ Off");
        endTrack();
        assertEquals(1, index());
        click("↺ One");
        endTrack();
        assertEquals(0, index());
        click("⏹ Stop");
        assertFalse(MusicController.isActive());

        // An id that is no registered sound is skipped.
        ConfigManager.CONFIG.playlist.add(0, "musicmod:nothing");
        click("▶ Play");
        assertEquals(1, index());
        // With Loop One too; a queue of nothing registered stops at once, even with Loop All.
        click("⏹ Stop");
        // Two clicks take the mode from Loop All through Off to Loop One; Play still skips the
        // unregistered first entry.
        click("↷ All");
        click("↷ Off");
        click("▶ Play");
        assertEquals(1, index());
        click("⏹ Stop");
        click("↺ One");
        // Only the unregistered id remains, and the previous click set Loop All.
        ConfigManager.CONFIG.playlist.subList(1, 3).clear();
        click("▶ Play");
        assertFalse(MusicController.isActive());
    }

    @Test
    void skipsWrapOnlyWithLoopAllAndFollowTheShuffle() throws Exception {
        queue("Minecraft", "Clark", "Sweden");
        click("⏭");
        // ⏭ while stopped does not start playback.
        assertFalse(MusicController.isActive());
        click("▶ Play");
        click("⏮");
        // ⏮ on the first entry stays at 0 without Loop All.
        assertEquals(0, index());
        click("⏭");
        click("⏭");
        assertTrue(shows("♪  Sweden"));
        click("⏭");
        // ⏭ past the last entry stops playback under the default mode.
        assertFalse(MusicController.isActive());

        click("▶ Play");
        click("↷ Off");
        click("⏭");
        // Under Loop One, a skip still moves on, from 0 to 1.
        assertEquals(1, index());
        click("↺ One");
        click("⏮");
        click("⏮");
        // Under Loop All, two ⏮ from index 1 wrap through 0 to 2, and ⏭ from 2 wraps back to 0.
        assertEquals(2, index());
        click("⏭");
        assertEquals(0, index());

        click("Shuffle: OFF");
        List<Integer> order = shuffleOrder();
        // Turning shuffle on while index 0 plays builds an order that begins with the playing
        // entry, and from then on skips walk that order instead of the queue.
        assertEquals(0, order.get(0));
        click("⏭");
        assertEquals(order.get(1), index());
        click("⏭");
        assertEquals(order.get(2), index());
        click("⏮");
        assertEquals(order.get(1), index());
    }

    /** The shuffle branches of advance, skipPrev and onPlaylistModified. */
    @Test
    void shuffleEndsOrRenewsItsPassAndKeepsTheCurrentTrackFirst() throws Exception {
        queue("Minecraft", "Clark", "Sweden");
        click("Shuffle: OFF");
        click("▶ Play");
        List<Integer> order = shuffleOrder();
        // With shuffle turned on before Play, the first track played is order[0], and ⏮ at the
        // start of the pass stays there.
        assertEquals(order.get(0), index());
        click("⏮");
        assertEquals(order.get(0), index());
        endTrack();
        endTrack();
        // Two natural ends walk order[0] to order[2]; the end of the last entry in the pass then
        // stops playback under the default mode.
        assertEquals(order.get(2), index());
        endTrack();
        assertFalse(MusicController.isActive());

        click("▶ Play");
        click("↷ Off");
        // Two clicks go from the default to Loop One, then to Loop All.
        click("↺ One");
        order = shuffleOrder();
        click("⏮");
        // Under Loop All, ⏮ from the start of the pass wraps to its last entry, and ⏭ from there
        // renews the pass: a new list that begins with the track now playing.
        assertEquals(order.get(2), index());
        click("⏭");
        assertTrue(shuffleOrder() != order);
        assertEquals(shuffleOrder().get(0), index());
        assertTrue(MusicController.isActive());

        // Clark may or may not be the track playing, and clicking either of its row labels plays
        // it.
        click(shows("   Clark") ? "   Clark" : "♪  Clark");
        // Removing Sweden leaves two entries, and the order is rebuilt with the playing Clark,
        // still at index 1, first.
        click("   Sweden", "✕");
        assertEquals(2, shuffleOrder().size());
        assertEquals(1, shuffleOrder().get(0));
        assertEquals(1, index());
    }

    /** onPlaylistModified without shuffle: a playing index past the end goes back to 0. */
    @Test
    void removingThePlayingLastEntryPlaysTheFirst() {
        queue("Minecraft", "Clark");
        click("   Clark");
        click("♪  Clark", "✕");
        assertTrue(MusicController.isActive());
        assertEquals(0, index());
    }

    @Test
    void progressBarShowsTimesAndDraggingSeeks() throws Exception {
        queue("Minecraft");
        click("▶ Play");
        // After 44 ticks, 2.2 s have passed: the elapsed label shows 0:02 and the total of 60
        // ticks shows 0:03.
        ticks(44);
        assertTrue(shows("0:02") && shows("0:03"));
        mc.mouseClick(200, 325);
        mc.mouseDrag(260, 325);
        // While dragging, the label follows the pointer's position, 0:00 here, and no seek happens
        // yet.
        assertTrue(shows("0:00"));
        assertFalse(shows("0:02"));
        mc.mouseRelease(260, 325);
        // The release seeks to 18 ticks, 0.9 s.
        assertEquals(18, MusicController.getElapsedTicks());
        assertTrue(MusicController.isActive());

        // A click near the bar's end seeks close to the end, and the track then ends by itself
        // under the default mode.
        mc.mouseClick(480, 325);
        mc.mouseRelease(480, 325);
        tickUntil(() -> !MusicController.isActive());

        // ⏭ right after a seek closes the track while the seek may still decode on the sound
        // thread: a free under that decode crashed the game.
        click("↷ Off");
        // Off, then Loop One, then Loop All, so that each skip restarts the single track.
        click("↺ One");
        click("▶ Play");
        for (int i = 0; i < 1000; i++) {
            // Offsets of 10 to 49 ticks in turn, each followed at once by a skip, give the sound
            // thread no pause between them.
            MusicController.seekToTicks(10 + i % 40);
            MusicController.skipNext();
        }
        assertTrue(MusicController.isActive());
    }

    @Test
    void volumeBarSetsThePlayingVolumeAtOnceAndSavesOnRelease() throws Exception {
        queue("Minecraft");
        click("▶ Play");
        mc.mouseClick(598, 347);
        // A press sets the volume at once, with no drag.
        assertTrue(shows("Vol 50%"));
        mc.mouseDrag(584, 347);
        assertTrue(shows("Vol 25%"));
        float[] gain = new float[1];
        // The stream player's OpenAL source, read on the sound thread, with runAndAwait waiting up
        // to 1000 ms.
        int source = (int) field(player(), "alSource");
        assertTrue(SoundEngineAccess.runAndAwait(() -> gain[0] = AL10.alGetSourcef(source, AL10.AL_GAIN), 1000));
        assertEquals(0.25f, gain[0], 0.001f);
        // Mid-drag the file still holds the default 1.0; only the release saves.
        assertTrue(Files.readString(Path.of("config/musicmod.json")).contains("\"volume\": 1.0"));
        mc.mouseRelease(584, 347);
        assertTrue(Files.readString(Path.of("config/musicmod.json")).contains("\"volume\": 0.25"));
    }

    @Test
    void eachNewTrackIsAnnouncedAndFadesOut() {
        queue("Minecraft", "Clark");
        click("▶ Play");
        // Opaque white when the track is announced.
        assertEquals(0xFFFFFFFF, find("Now playing: Minecraft").color());
        ticks(ConfigManager.CONFIG.announceDurationTicks - 4);
        // Four ticks before the duration runs out, the alpha byte is down to 0x33, and one tick
        // before the end the notice is no longer drawn.
        assertEquals(0x33FFFFFF, find("Now playing: Minecraft").color());
        ticks(3);
        assertFalse(shows("Now playing: Minecraft"));

        // With announcements off, the next track starts without a notice.
        click("Ann: ON");
        click("⏭");
        assertTrue(MusicController.isActive());
        assertFalse(shows("Now playing: Clark"));
    }

    @Test
    void theGamesMusicIsHeldOffOnlyWhileMuted() {
        MusicManager music = mc.getMusicManager();
        queue("Minecraft");
        click("▶ Play");
        // With the default Muted setting, the game's music manager has no track while the mod
        // plays.
        assertNull(field(music, "currentMusic"));
        // The game's music manager has ticked once since the mod set its delay.
        assertEquals(Integer.MAX_VALUE - 1, field(music, "nextSongDelay"));
        click("⏹ Stop");
        int delay = (int) field(music, "nextSongDelay");
        // Stop sets a delay in the range 99 to 198 ticks.
        assertTrue(delay >= 99 && delay < 199, "delay " + delay);

        click("Vanilla: Muted");
        // With Vanilla on, 200 ticks outlast that delay, and the game's music starts.
        ticks(200);
        Object gameMusic = field(music, "currentMusic");
        assertNotNull(gameMusic);
        click("▶ Play");
        ticks(5);
        // Playing the mod's track now leaves the game's music as it was.
        assertSame(gameMusic, field(music, "currentMusic"));
    }
}
