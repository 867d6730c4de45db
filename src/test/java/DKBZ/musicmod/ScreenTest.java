/*
 * Checks the config screen through what it draws: opening and closing, the library list with its
 * scrolling and search, queueing, moving and removing queue entries around the playing track,
 * queue scrolling, and the mode toggles with their saved values. Every test starts from
 * Game.reset. Rows are found by drawn label and position, and the playlist is read directly from
 * ConfigManager.CONFIG, the list the screen edits.
 */
package DKBZ.musicmod;

import static DKBZ.musicmod.Game.all;
import static DKBZ.musicmod.Game.click;
import static DKBZ.musicmod.Game.clickLast;
import static DKBZ.musicmod.Game.find;
import static DKBZ.musicmod.Game.frame;
import static DKBZ.musicmod.Game.mc;
import static DKBZ.musicmod.Game.openScreen;
import static DKBZ.musicmod.Game.queue;
import static DKBZ.musicmod.Game.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.gui.MusicConfigScreen;
import DKBZ.musicmod.music.AvailableTracks;
import DKBZ.musicmod.music.ModSounds;
import DKBZ.musicmod.music.MusicController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreenTest {
    /**
     * Relative to the working directory, where the game's config directory lies in these tests.
     */
    private static final Path CONFIG = Path.of("config/musicmod.json");
    /**
     * The colour of a disabled button's label, as on an already queued track or on the first
     * entry's ↑.
     */
    private static final int INACTIVE = 0xFFA0A0A0;

    @BeforeEach
    void setUp() throws Exception {
        Game.reset();
    }

    /** The library's name buttons, top to bottom. */
    private static List<String> libraryRows() {
        // Labels left of x 200 and between y 52 and 300 are the visible library rows, 11 of them
        // as asserted below.
        return frame().stream().filter(t -> t.x() < 200 && t.y() >= 52 && t.y() < 300).map(t -> t.text()).toList();
    }

    private static List<String> playlist() {
        return ConfigManager.CONFIG.playlist;
    }

    @Test
    void mOpensTheScreenOnlyWhenNoneIsOpenAndDoneOrEscapeCloseIt() throws Exception {
        Screen other = new Screen(Component.literal("Other")) {};
        mc.setScreen(other);
        openScreen();
        // The key press does nothing while another screen is open.
        assertSame(other, mc.screen);
        mc.setScreen(null);
        mc.keyPress(77);
        mc.setScreen(other);
        // The press is handled at the tick, when another screen is open again, so the mod's screen
        // still does not open.
        mc.tick();
        assertSame(other, mc.screen);

        mc.setScreen(null);
        openScreen();
        assertInstanceOf(MusicConfigScreen.class, mc.screen);
        // Deleting the file first shows that Done saves it again.
        Files.delete(CONFIG);
        click("Done");
        assertNull(mc.screen);
        assertTrue(Files.exists(CONFIG));

        openScreen();
        // This key press closes the screen at once, without a tick.
        mc.keyPress(256);
        assertNull(mc.screen);
    }

    @Test
    void libraryListsModTracksFirstScrollsAndFilters() {
        openScreen();
        List<String> names = new ArrayList<>(AvailableTracks.TRACKS.keySet());
        // The first 18 names are the mod's tracks in CUSTOM_TRACKS order, and the game's own
        // tracks follow.
        for (int i = 0; i < 18; i++) assertEquals(ModSounds.CUSTOM_TRACKS[i][0], names.get(i));
        assertEquals("Overworld - General", names.get(18));
        assertEquals(names.subList(0, 11), libraryRows());

        click("▲");
        // ▲ at the top changes nothing, and ▼ shifts the list by one row.
        assertEquals(names.subList(0, 11), libraryRows());
        click("▼");
        assertEquals(names.subList(1, 12), libraryRows());
        // More ▼ clicks than there are tracks stop at the last full page of 11.
        for (String ignored : names) click("▼");
        assertEquals(names.subList(names.size() - 11, names.size()), libraryRows());

        click("Search…");
        mc.type("HANDS");
        // The filter ignores case: HANDS matches two names.
        assertEquals(List.of("Dry Hands", "Wet Hands"), libraryRows());
        mc.type("zzz");
        // When no name matches, the list is empty rather than unfiltered.
        assertEquals(List.of(), libraryRows());
    }

    @Test
    void aTrackIsQueuedOnceAndSaved() throws Exception {
        openScreen();
        click("Clark");
        assertEquals(List.of("musicmod:clark"), playlist());
        assertTrue(Files.readString(CONFIG).contains("musicmod:clark"));
        // Clicking a library name queues the track and saves at once; the name is then drawn in
        // the inactive colour.
        assertEquals(INACTIVE, find("Clark").color());
        click("Clark", "✓");
        click("Clark");
        // Clicking ✓ or the name again does not queue a second copy.
        assertEquals(List.of("musicmod:clark"), playlist());

        click("Sweden", "+");
        assertEquals(List.of("musicmod:clark", "musicmod:sweden"), playlist());
    }

    @Test
    void queueEntriesMoveWithThePlayingTrackAndAreRemoved() {
        openScreen();
        queue("Minecraft", "Clark", "Sweden");
        assertTrue(shows("YOUR QUEUE  (3)"));
        // The header shows the count, and the first entry's ↑ is inactive.
        assertEquals(INACTIVE, find("↑").color());
        click("   Clark");

        click("♪  Clark", "↓");
        assertEquals(List.of("musicmod:minecraft_song", "musicmod:sweden", "musicmod:clark"), playlist());
        // Moving the playing entry carries the index with it, from 1 to 2.
        assertEquals(2, MusicController.getPlaylistIndex());
        assertTrue(shows("♪  Clark"));
        // Another entry that crosses the playing one shifts its index.
        click("   Sweden", "↑");
        // [Sweden, Minecraft, Clark] with Clark at 2; moving Minecraft below Clark shifts Clark to
        // 1.
        click("   Minecraft", "↓");
        assertEquals(List.of("musicmod:sweden", "musicmod:clark", "musicmod:minecraft_song"), playlist());
        assertEquals(1, MusicController.getPlaylistIndex());
        click("   Sweden", "↑");
        // Sweden is already first, so ↑ changes nothing and the index stays 1.
        assertEquals(1, MusicController.getPlaylistIndex());

        click("   Minecraft", "✕");
        assertTrue(shows("YOUR QUEUE  (2)") && shows("♪  Clark"));
        click("♪  Clark", "✕");
        // Clark was at 1 in [Sweden, Clark]; after its removal, 1 is past the end, so Sweden at 0
        // plays.
        assertTrue(shows("♪  Sweden"));
        click("✕");
        assertTrue(shows("YOUR QUEUE  (0)"));
        // Removing the only entry empties the queue and stops playback.
        assertFalse(MusicController.isActive());
        // An entry removed before the playing one leaves that track playing.
        queue("Minecraft", "Clark", "Sweden");
        click("   Clark");
        click("   Minecraft", "✕");
        assertTrue(shows("♪  Clark"));
    }

    /** The queue scrolls, and pulls back when a removal leaves it past the end. */
    @Test
    void queueScrollsAndPullsBackAtTheEnd() {
        // 12 entries, one more than the 11 rows shown.
        playlist().addAll(Collections.nCopies(12, "musicmod:clark"));
        openScreen();
        clickLast("▲");
        // ▲ at the top changes nothing, and all 11 rows are shown.
        assertEquals(11, all("✕").size());
        clickLast("▼");
        clickLast("▼");
        // With 12 entries, the list scrolls one row at most, so the second ▼ does nothing.
        assertEquals(11, all("✕").size());
        for (int i = 0; i < 11; i++) click("✕");
        // Eleven removals leave one entry, and the scroll pulls back so that it shows.
        assertEquals(1, all("✕").size());
    }

    @Test
    void modeButtonsCycleTheirLabelsAndSave() throws Exception {
        openScreen();
        click("Shuffle: OFF");
        assertTrue(Files.readString(CONFIG).contains("\"shuffle\": true"));
        click("↷ Off");
        // Loop mode cycles from Off to SINGLE to PLAYLIST and back to Off, and each click saves.
        assertTrue(Files.readString(CONFIG).contains("SINGLE"));
        click("↺ One");
        assertTrue(Files.readString(CONFIG).contains("PLAYLIST"));
        click("↷ All");
        click("Ann: ON");
        click("Vanilla: Muted");
        assertTrue(shows("Shuffle: ON") && shows("↷ Off") && shows("Ann: OFF") && shows("Vanilla: ON"));
        // Reading the file back confirms that the last clicks were saved too.
        ConfigManager.load();
        assertTrue(ConfigManager.CONFIG.shuffle);
        assertEquals("NONE", ConfigManager.CONFIG.loopMode.name());
        assertFalse(ConfigManager.CONFIG.announceTrack || ConfigManager.CONFIG.suppressVanilla);

        // 460 wide, the volume bar lies under the toggle: the toggle takes the click.
        mc.screen.init(mc, 460, 360);
        click("Vanilla: ON");
        // The toggle flipped back, and the volume stayed at 100%.
        assertTrue(shows("Vanilla: Muted") && shows("Vol 100%"));
    }
}
