/*
 * Draws a two-pane music screen: a library list filtered by a search box on the left, the playlist
 * queue with reorder and remove buttons on the right, and a player bar at the bottom with
 * progress, transport, toggles and volume. buildWidgets throws away every widget and rebuilds them
 * from current state, and it runs on init, on every search change, after every button action and
 * on each tick. extractRenderState first paints backgrounds, hover and playing highlights, the
 * progress bar and the volume slider, then lets the superclass draw the widgets on top. Both panes
 * share the config playlist, which the buttons change directly and then save. A mouse press on the
 * volume or progress bar starts a drag, moves update it, and the release commits it.
 */
package DKBZ.musicmod.gui;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.config.ModConfig;
import DKBZ.musicmod.music.AvailableTracks;
import DKBZ.musicmod.music.MusicController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MusicConfigScreen extends Screen {

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int C_BG       = 0xFF121212;
    /**
     * Colours are ARGB, and each has a full FF alpha byte, so every fill is opaque.
     */
    private static final int C_SIDEBAR  = 0xFF0D0D0D;
    private static final int C_SURFACE  = 0xFF1A1A1A;
    private static final int C_ELEVATED = 0xFF282828;
    private static final int C_HOVER    = 0xFF333333;
    private static final int C_PLAYBAR  = 0xFF101010;
    private static final int C_GREEN    = 0xFF1DB954;
    private static final int C_GREEN_D  = 0xFF127A38;
    private static final int C_DIVIDER  = 0xFF2A2A2A;
    private static final int C_WHITE    = 0xFFFFFFFF;
    private static final int C_MUTED    = 0xFFB3B3B3;
    private static final int C_DIM      = 0xFF737373;

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int TOP_H  = 30;
    /**
     * Height of the bottom player bar. The progress bar sits 8 px below its top and the transport
     * row 22 px below it.
     */
    private static final int BAR_H  = 44;
    /**
     * Height of one list row. Row buttons are inset 1 px from the top and are 3 px shorter than
     * the row.
     */
    private static final int ROW_H  = 22;
    private static final int PAD    = 6;

    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    /**
     * Index of the first visible row in the filtered library and in the playlist. The ▼ buttons
     * stop once the last row is visible, so the last page stays full.
     */
    private int libScroll   = 0;
    private int queueScroll = 0;
    /**
     * Kept outside the widget because init recreates the search box, and this text is restored
     * into it.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    /**
     * Library entries whose key matches the query, in the map's iteration order. Row buttons index
     * into it when clicked, not when built.
     */
    private List<Map.Entry<String, Identifier>> filteredTracks = new ArrayList<>();

    /**
     * True from a press on the progress bar until release. While it is set, the bar shows
     * seekPreviewFrac instead of the playback position, and no seek happens until release.
     */
    private boolean seekingDrag = false;
    private float seekPreviewFrac = 0f;

    /**
     * Set while the volume thumb is held. Volume is applied on each move but saved only on
     * release.
     */
    private boolean volumeDragging = false;

    public MusicConfigScreen(Screen parent) {
        super(Component.literal("Music Mod"));
        this.parent = parent;
    }

    /**
     * The sidebar takes 38% of the width, clamped to 160..230 px: width 480 gives 182, width 854
     * gives 324 and is clamped to 230. The queue pane starts at the sidebar edge, so mx equals sw.
     * visRows counts whole rows between the list bounds: at height 240, (190 - 52) / 22 = 6.
     */
    private int  sw()       { return Math.max(160, Math.min(230, width * 38 / 100)); }
    private int  mx()       { return sw(); }
    private int  mw()       { return width - sw(); }
    private int  listTop()  { return TOP_H + 22; }
    private int  listBot()  { return height - BAR_H - PAD; }
    private int  visRows()  { return Math.max(1, (listBot() - listTop()) / ROW_H); }

    @Override
    protected void init() {
        // The filter runs first because the row buttons read filteredTracks. The search box is
        // built before the other widgets so that buildWidgets can re-add it after clearing.
        applyFilter();
        buildSearchBox();
        buildWidgets();
    }

    private void buildSearchBox() {
        // At most 200 px or a third of the screen, centred horizontally at y 8 inside the top bar.
        int boxW = Math.min(200, width / 3);
        int boxX = width / 2 - boxW / 2;
        searchBox = new EditBox(font, boxX, 8, boxW, 14, Component.literal("Search…"));
        searchBox.setMaxLength(64);
        searchBox.setValue(searchQuery);
        // Each edit resets the library scroll to the top, so the shorter filtered list is not left
        // scrolled past its end, then refilters and rebuilds the rows.
        searchBox.setResponder(val -> {
            searchQuery = val;
            libScroll   = 0;
            applyFilter();
            buildWidgets();
        });
        searchBox.setBordered(false);
        searchBox.setTextColor(C_WHITE);
        searchBox.setHint(Component.literal("Search…"));
        addRenderableWidget(searchBox);
    }

    /**
     * Case-insensitive substring match on the track key, lowered with Locale.ROOT so the default
     * locale's case rules do not change which tracks match. An empty query keeps every track.
     */
    private void applyFilter() {
        filteredTracks = new ArrayList<>();
        String q = searchQuery.toLowerCase(Locale.ROOT);
        for (var e : AvailableTracks.TRACKS.entrySet()) {
            if (!q.isEmpty() && !e.getKey().toLowerCase(Locale.ROOT).contains(q)) continue;
            filteredTracks.add(e);
        }
    }

    // ── Widget construction ───────────────────────────────────────────────────

    private void buildWidgets() {
        // clearWidgets also removes the search box, so it is added back to stay on screen with its
        // text.
        clearWidgets();
        if (searchBox != null) addRenderableWidget(searchBox);

        // The live config list of identifier strings, which is why entries are compared through
        // toString.
        List<String> playlist = ConfigManager.CONFIG.playlist;
        int lt  = listTop();
        int vis = visRows();
        int sw  = sw();
        int mx  = mx();
        int mw  = mw();

        // Library rows
        int nameBtnW = sw - PAD * 2 - 26;
        for (int i = 0; i < vis; i++) {
            int idx = libScroll + i;
            if (idx >= filteredTracks.size()) break;
            var entry   = filteredTracks.get(idx);
            // A track already in the queue gets both of its buttons disabled, so no duplicates are
            // added.
            boolean inQueue = playlist.contains(entry.getValue().toString());
            int y = lt + i * ROW_H;

            Button nameBtn = Button.builder(
                    Component.literal(trim(entry.getKey(), nameBtnW - 6)),
                    b -> {
                        // Checked again at click time, since the playlist may have changed after
                        // this row was built.
                        if (!playlist.contains(filteredTracks.get(idx).getValue().toString())) {
                            playlist.add(filteredTracks.get(idx).getValue().toString());
                            ConfigManager.save(); buildWidgets();
                        }
                    }
            ).bounds(PAD, y + 1, nameBtnW, ROW_H - 3).build();
            nameBtn.active = !inQueue;
            addRenderableWidget(nameBtn);

            Button addBtn = Button.builder(Component.literal(inQueue ? "✓" : "+"), b -> {
                if (!playlist.contains(filteredTracks.get(idx).getValue().toString())) {
                    playlist.add(filteredTracks.get(idx).getValue().toString());
                    ConfigManager.save(); buildWidgets();
                }
            }).bounds(sw - PAD - 22, y + 1, 22, ROW_H - 3).build();
            addBtn.active = !inQueue;
            addRenderableWidget(addBtn);
        }

        // The arrows sit one row above the first row and just below the last visible one. ▼ moves
        // only while rows remain below: with 10 tracks and 6 visible rows, libScroll stops at 4.
        addSmallBtn(sw - PAD - 20, lt - ROW_H + 2, "▲", () -> {
            if (libScroll > 0) { libScroll--; buildWidgets(); }
        });
        addSmallBtn(sw - PAD - 20, lt + vis * ROW_H + 2, "▼", () -> {
            if (libScroll + vis < filteredTracks.size()) { libScroll++; buildWidgets(); }
        });

        // Queue rows
        int ctrlW = 62, qBtnW = mw - PAD*2 - ctrlW - 4;
        for (int i = 0; i < vis; i++) {
            int idx = queueScroll + i;
            if (idx >= playlist.size()) break;
            String idStr = playlist.get(idx);
            String name  = AvailableTracks.prettyName(Identifier.parse(idStr));
            // The ♪ marker appears only while playback is active, not merely because the index
            // matches.
            boolean isNow = idx == MusicController.getPlaylistIndex() && MusicController.isActive();
            int y = lt + i * ROW_H;

            String prefix = isNow ? "♪  " : "   ";
            Button rowBtn = Button.builder(
                    Component.literal(trim(prefix + name, qBtnW - 12)),
                    b -> { MusicController.playAt(idx); buildWidgets(); }).bounds(mx + PAD, y + 1, qBtnW, ROW_H - 3).build();
            addRenderableWidget(rowBtn);

            Button up = Button.builder(Component.literal("↑"), b -> {
                if (idx > 0) {
                    // remove returns the entry and add puts it back one place higher, swapping it
                    // with its neighbour. shiftPlayIndex then keeps the index on the same track.
                    playlist.add(idx - 1, playlist.remove(idx));
                    shiftPlayIndex(idx, idx - 1);
                    ConfigManager.save(); buildWidgets();
                }
            }).bounds(mx + PAD + qBtnW + 2, y + 1, 18, ROW_H - 3).build();
            up.active = idx > 0;
            addRenderableWidget(up);

            Button down = Button.builder(Component.literal("↓"), b -> {
                if (idx < playlist.size() - 1) {
                    playlist.add(idx + 1, playlist.remove(idx));
                    shiftPlayIndex(idx, idx + 1);
                    ConfigManager.save(); buildWidgets();
                }
            }).bounds(mx + PAD + qBtnW + 22, y + 1, 18, ROW_H - 3).build();
            down.active = idx < playlist.size() - 1;
            addRenderableWidget(down);

            addRenderableWidget(Button.builder(Component.literal("✕"), b -> {
                playlist.remove(idx);
                // Pulls the scroll back when only removed rows were visible: with 5 entries and
                // scroll 4, removing one leaves 4 entries and scroll 3.
                if (queueScroll > 0 && queueScroll >= playlist.size()) queueScroll--;
                ConfigManager.save();
                // Let the controller adjust to the shortened list after the entry is gone. An entry
                // removed before the playing one moves that track up a row, and the index follows it
                // there, as shiftPlayIndex does for a move.
                int cur = MusicController.getPlaylistIndex();
                // For example, while index 3 plays, removing entry 1 calls playAt(2).
                if (idx < cur) MusicController.playAt(cur - 1);
                else MusicController.onPlaylistModified();
                buildWidgets();
            }).bounds(mx + PAD + qBtnW + 42, y + 1, 18, ROW_H - 3).build());
        }

        addSmallBtn(mx + mw - PAD - 20, lt - ROW_H + 2, "▲", () -> {
            if (queueScroll > 0) { queueScroll--; buildWidgets(); }
        });
        addSmallBtn(mx + mw - PAD - 20, lt + vis * ROW_H + 2, "▼", () -> {
            if (queueScroll + vis < playlist.size()) { queueScroll++; buildWidgets(); }
        });

        // ── Transport buttons ────────────────────────────────────────────────
        int barTop = height - BAR_H;
        // Transport sits on the bottom half of the player bar
        int btnY   = barTop + 22;
        int btnH   = 18;
        // The transport row is laid out around the screen centre: Shuffle -146..-74, back
        // -70..-50, Play -48..4, forward 8..28, loop 32..86, Ann 90..148 and Vanilla 152..224.
        int cx     = width / 2;

        // Shuffle, left of back
        addRenderableWidget(Button.builder(
                Component.literal("Shuffle: " + (MusicController.isShuffle() ? "ON" : "OFF")),
                b -> { MusicController.setShuffle(!MusicController.isShuffle()); buildWidgets(); }
        ).bounds(cx - 146, btnY, 72, btnH).build());

        // Back
        addSmallBtn(cx - 70, btnY, "⏮", MusicController::skipPrev);

        // Play / Stop
        boolean playing = MusicController.isActive();
        // The label shows the state at build time. The rebuild after the toggle and on each tick
        // keeps it current.
        addRenderableWidget(Button.builder(
                Component.literal(playing ? "⏹ Stop" : "▶ Play"),
                b -> { MusicController.togglePlaylist(); buildWidgets(); }
        ).bounds(cx - 48, btnY, 52, btnH).build());

        // Forward
        addSmallBtn(cx + 8, btnY, "⏭", MusicController::skipNext);

        // Loop
        addRenderableWidget(Button.builder(
                Component.literal(loopLabel(ConfigManager.CONFIG.loopMode)),
                b -> {
                    // Advances to the next constant in declaration order, and the modulo wraps
                    // from the last constant back to the first.
                    ModConfig.LoopMode[] m = ModConfig.LoopMode.values();
                    ConfigManager.CONFIG.loopMode = m[(ConfigManager.CONFIG.loopMode.ordinal() + 1) % m.length];
                    ConfigManager.save(); buildWidgets();
                }
        ).bounds(cx + 32, btnY, 54, btnH).build());

        // Announce track
        addRenderableWidget(Button.builder(
                Component.literal("Ann: " + (ConfigManager.CONFIG.announceTrack ? "ON" : "OFF")),
                b -> {
                    ConfigManager.CONFIG.announceTrack = !ConfigManager.CONFIG.announceTrack;
                    ConfigManager.save(); buildWidgets();
                }
        ).bounds(cx + 90, btnY, 58, btnH).build());

        // Suppress toggle
        addRenderableWidget(Button.builder(
                Component.literal("Vanilla: " + (ConfigManager.CONFIG.suppressVanilla ? "Muted" : "ON")),
                b -> {
                    ConfigManager.CONFIG.suppressVanilla = !ConfigManager.CONFIG.suppressVanilla;
                    ConfigManager.save(); buildWidgets();
                }
        ).bounds(cx + 152, btnY, 72, btnH).build());

        // Done
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            // Saves before returning to the parent screen.
            ConfigManager.save(); onClose();
        }).bounds(width - 52, 7, 46, 16).build());
    }

    /**
     * Fixed 20×18 button that runs r when pressed.
     */
    private void addSmallBtn(int x, int y, String label, Runnable r) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> r.run())
                .bounds(x, y, 20, 18).build());
    }

    /**
     * Keeps the playing track playing after an entry moves from one index to another, and does
     * nothing unless playback is active. If the moved entry is the one playing, the index follows
     * it. If it moves down past the current one, the current track shifts up a row, so from 2 to 3
     * with 3 playing gives playAt(2). Moving up past it shifts it down a row.
     */
    private static void shiftPlayIndex(int from, int to) {
        int cur = MusicController.getPlaylistIndex();
        if (!MusicController.isActive()) return;
        if (cur == from) MusicController.playAt(to);
        else if (from < to && cur > from && cur <= to) MusicController.playAt(cur - 1);
        else if (from > to && cur >= to && cur < from) MusicController.playAt(cur + 1);
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Fills are drawn in order, each over the last, and the widgets are drawn last so they
        // cover these backgrounds.
        int sw  = sw();
        int mx  = mx();
        int mw  = mw();
        int lt  = listTop();
        int vis = visRows();
        int bt  = height - BAR_H;

        // Backgrounds
        g.fill(0,       0,       width,  height, C_BG);
        g.fill(0,       TOP_H,   sw,     bt,     C_SIDEBAR);
        g.fill(mx,      TOP_H,   width,  bt,     C_SURFACE);

        // Dividers
        g.fill(sw,      TOP_H,   sw + 1, bt,     C_DIVIDER);
        g.fill(0,       0,       width,  TOP_H,  C_BG);
        // 2 px green accent line along the very top.
        g.fill(0,       0,       width,  2,      C_GREEN);
        g.fill(0,       TOP_H-1, width,  TOP_H,  C_DIVIDER);
        g.fill(0,       bt,      width,  height, C_PLAYBAR);
        g.fill(0,       bt,      width,  bt + 1, C_DIVIDER);

        // Headers, below the top bar
        int labelY = TOP_H + 6;
        // Both headers sit 6 px below the top bar, each with a 1 px divider 9 px under it.
        g.text(font, Component.literal("LIBRARY"),                             PAD * 2,      labelY, C_MUTED, false);
        g.text(font, Component.literal("YOUR QUEUE  (" + ConfigManager.CONFIG.playlist.size() + ")"), mx + PAD * 2, labelY, C_MUTED, false);
        g.fill(PAD,     labelY + 9, sw - PAD,           labelY + 10, C_DIVIDER);
        g.fill(mx + PAD, labelY + 9, width - PAD,        labelY + 10, C_DIVIDER);

        // Library row hover
        int nameBtnW = sw - PAD * 2 - 26;
        // The hover highlight spans the whole row, the add button included, and the row's buttons
        // are drawn over it.
        for (int i = 0; i < vis; i++) {
            int idx = libScroll + i;
            if (idx >= filteredTracks.size()) break;
            int y = lt + i * ROW_H;
            boolean hov = mouseX >= PAD && mouseX < sw - PAD && mouseY >= y && mouseY < y + ROW_H;
            if (hov) g.fill(PAD, y, sw - PAD, y + ROW_H, C_HOVER);
        }

        // Queue row backgrounds + hover + playing state
        List<String> playlist = ConfigManager.CONFIG.playlist;
        int nowIdx = MusicController.getPlaylistIndex();
        int ctrlW = 62, qBtnW = mw - PAD*2 - ctrlW - 4;
        for (int i = 0; i < vis; i++) {
            int idx = queueScroll + i;
            if (idx >= playlist.size()) break;
            int y    = lt + i * ROW_H;
            boolean isNow = idx == nowIdx && MusicController.isActive();
            boolean hov   = mouseX >= mx + PAD && mouseX < mx + PAD + qBtnW
                         && mouseY >= y && mouseY < y + ROW_H;
            // The playing row gets a dark green fill with a 2 px bright stripe on its left, and
            // this takes precedence over the hover highlight.
            if (isNow)    {
                g.fill(mx + PAD, y, mx + PAD + qBtnW, y + ROW_H, C_GREEN_D);
                g.fill(mx + PAD, y, mx + PAD + 2,      y + ROW_H, C_GREEN);
            } else if (hov) g.fill(mx + PAD, y, mx + PAD + qBtnW, y + ROW_H, C_HOVER);
        }

        // Search box background + underline
        if (searchBox != null) {
            // The box is drawn borderless, so a padded panel goes behind it: 4 px wider on each
            // side and 3 px taller above and below, with an underline that turns green when the
            // box is focused.
            int bx = searchBox.getX() - 4;
            int by = searchBox.getY() - 3;
            int bw = searchBox.getWidth() + 8;
            int bh = searchBox.getHeight() + 6;
            g.fill(bx, by, bx + bw, by + bh, C_ELEVATED);
            g.fill(bx, by + bh - 1, bx + bw, by + bh, searchBox.isFocused() ? C_GREEN : C_DIVIDER);
        }

        // Top bar title
        g.text(font, Component.literal("♪ Music Mod"), PAD * 2, 11, C_GREEN, false);

        // Progress indicator above transport row
        drawProgressBar(g, bt, playlist, nowIdx);

        // Volume slider — right end of transport row
        drawVolumeSlider(g);

        // Called last so the widgets paint over everything above.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /**
     * Half the screen wide, centred, and 2 px tall. Nothing past the empty track is drawn unless
     * playback is active with an index inside the playlist.
     */
    private void drawProgressBar(GuiGraphicsExtractor g, int barTop, List<String> playlist, int nowIdx) {
        // Thin progress track centred at top of player bar
        int pw  = width / 2;
        int px  = width / 2 - pw / 2;
        int py  = barTop + 8;   // just below divider, above transport buttons

        // Track background
        g.fill(px, py, px + pw, py + 2, C_ELEVATED);

        if (MusicController.isActive() && nowIdx >= 0 && nowIdx < playlist.size()) {
            int durationTicks = MusicController.getDurationTicks();
            int elapsed       = MusicController.getElapsedTicks();

            if (durationTicks > 0) {
                // Clamped to 1 so the fill never runs past the bar. For example, 600 of 2400 ticks
                // gives 0.25, and with pw 240 that fills 60 px.
                float frac = seekingDrag ? seekPreviewFrac : Math.min(1f, (float) elapsed / durationTicks);
                int filled = (int)(pw * frac);
                if (filled > 0) g.fill(px, py, px + filled, py + 2, C_GREEN);
                // Thumb dot
                int tx = px + filled;
                int th = seekingDrag ? 4 : 3;
                // The thumb is centred on the end of the fill. It is 6 px wide, or 8 px while
                // dragging, and 6 px tall.
                g.fill(tx - th, py - 2, tx + th, py + 4, C_WHITE);

                // Timestamps
                int shownTicks = seekingDrag ? (int)(frac * durationTicks) : elapsed;
                // The elapsed time goes 28 px left of the bar and the total 4 px past its right
                // end. During a drag the left one shows the preview position.
                g.text(font, Component.literal(formatTicks(shownTicks)),   px - 28, py - 3, C_MUTED, false);
                g.text(font, Component.literal(formatTicks(durationTicks)), px + pw + 4, py - 3, C_MUTED, false);
            } else {
                // Duration unknown — just show elapsed
                g.text(font, Component.literal(formatTicks(elapsed)), px - 28, py - 3, C_MUTED, false);
                g.text(font, Component.literal("--:--"),              px + pw + 4, py - 3, C_MUTED, false);
            }
        }
    }

    // ── Progress bar click / drag ──────────────────────────────────────────────

    private boolean withinProgressBar(double mouseX, double mouseY) {
        // width / 4 is where the centred half-width bar starts. The hit area reaches 4 px past
        // each end and from 6 px above to 8 px below the bar's top, which is larger than the 2 px
        // drawn bar.
        int barTop = height - BAR_H;
        int py     = barTop + 8;
        int px     = width / 4;
        int pw     = width / 2;
        return mouseX >= px - 4 && mouseX <= px + pw + 4
            && mouseY >= py  - 6 && mouseY <= py  + 8;
    }

    /**
     * Clamped so that dragging past either end pins to the start or the end. With width 480, px is
     * 120 and pw 240, so mouseX 180 gives 0.25.
     */
    private float fracForMouseX(double mouseX) {
        int px = width / 4;
        int pw = width / 2;
        return Math.max(0f, Math.min(1f, (float)(mouseX - px) / pw));
    }

    /**
     * Rechecks the index and duration at release, since playback may have changed during the drag.
     * A fraction of 0.25 on a 2400-tick track seeks to tick 600.
     */
    private void applySeek(float frac) {
        List<String> playlist = ConfigManager.CONFIG.playlist;
        int idx = MusicController.getPlaylistIndex();
        if (idx < 0 || idx >= playlist.size()) return;

        int durationTicks = MusicController.getDurationTicks();
        if (durationTicks <= 0) return;

        MusicController.seekToTicks((int)(frac * durationTicks));
    }

    // ── Volume slider ─────────────────────────────────────────────────────────

    private int volBarW() { return 56; }   // width of the volume track
    /**
     * Right-aligned 14 px from the screen edge. The y value places it in the transport row, 8 px
     * below the buttons' top.
     */
    private int volBarX() { return width - 14 - volBarW(); }
    private int volBarY() { return height - BAR_H + 22 + 8; }  // transport row

    /**
     * Uses the same hit margins as the progress bar.
     */
    private boolean withinVolumeBar(double mouseX, double mouseY) {
        int px = volBarX(), pw = volBarW(), py = volBarY();
        return mouseX >= px - 4 && mouseX <= px + pw + 4
            && mouseY >= py  - 6 && mouseY <= py  + 8;
    }

    private float fracForVolumeX(double mouseX) {
        int px = volBarX(), pw = volBarW();
        return Math.max(0f, Math.min(1f, (float)(mouseX - px) / pw));
    }

    /**
     * Reads the config volume as a 0..1 fraction: 0.5 fills 28 of 56 px and labels it "Vol 50%" 42
     * px left of the track.
     */
    private void drawVolumeSlider(GuiGraphicsExtractor g) {
        int px = volBarX(), pw = volBarW(), py = volBarY();
        float vol = ConfigManager.CONFIG.volume;

        g.fill(px, py, px + pw, py + 2, C_ELEVATED);
        int filled = (int)(pw * vol);
        if (filled > 0) g.fill(px, py, px + filled, py + 2, C_GREEN);
        int tx = px + filled;
        int th = volumeDragging ? 4 : 3;
        g.fill(tx - th, py - 2, tx + th, py + 4, C_WHITE);

        // Label + percentage
        g.text(font, Component.literal("Vol " + Math.round(vol * 100) + "%"), px - 42, py - 3, C_MUTED, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The widgets are tested first, as they are drawn over the bars: on a narrow screen the
        // volume bar lies under the Vanilla toggle. Only the left button (0) starts a drag, and
        // the value is applied at once.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() == 0 && withinVolumeBar(event.x(), event.y())) {
            volumeDragging = true;
            // Applied at once, so a plain click with no drag still sets the volume.
            MusicController.applyVolumeLive(fracForVolumeX(event.x()));
            return true;
        }
        // Seeking needs active playback and a known duration.
        if (event.button() == 0 && MusicController.isActive()
                && MusicController.getDurationTicks() > 0
                && withinProgressBar(event.x(), event.y())) {
            seekingDrag    = true;
            // Only the preview is recorded here. The actual seek waits for mouseReleased.
            seekPreviewFrac = fracForMouseX(event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a drag is held, moves go to that slider and not to the widgets. Volume changes
        // live, while the seek only moves its preview.
        if (volumeDragging) {
            MusicController.applyVolumeLive(fracForVolumeX(event.x()));
            return true;
        }
        if (seekingDrag) {
            seekPreviewFrac = fracForMouseX(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends whichever drag is active. Volume is persisted once here instead of on every move,
        // and the seek is applied from the last preview.
        if (volumeDragging) {
            volumeDragging = false;
            ConfigManager.save();
            return true;
        }
        if (seekingDrag) {
            seekingDrag = false;
            applySeek(seekPreviewFrac);
            return true;
        }
        return super.mouseReleased(event);
    }

    // ── Tick formatting ───────────────────────────────────────────────────────

    private static String formatTicks(int ticks) {
        // Minecraft runs 20 ticks per second: 2530 ticks is 126 s, shown as "2:06". Minutes are
        // not rolled into hours.
        int totalSec = ticks / 20;
        return (totalSec / 60) + ":" + String.format("%02d", totalSec % 60);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String trim(String text, int maxPx) {
        // Drops characters from the end until the text plus an ellipsis fits maxPx in font pixels.
        // If nothing fits, only the ellipsis is returned.
        if (font.width(text) <= maxPx) return text;
        while (!text.isEmpty() && font.width(text + "…") > maxPx)
            text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    private static String loopLabel(ModConfig.LoopMode m) {
        // The switch covers all three loop modes, so it needs no default branch.
        return switch (m) {
            case NONE     -> "↷ Off";
            case PLAYLIST -> "↷ All";
            case SINGLE   -> "↺ One";
        };
    }

    /**
     * Rebuilt each tick, so the labels follow playback changes made elsewhere: a skip, or a track
     * that ends by itself.
     */
    @Override
    public void tick() { super.tick(); buildWidgets(); }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    /**
     * Returning false keeps the game running, not paused, while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
