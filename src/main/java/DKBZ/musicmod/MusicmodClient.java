/*
 * Sets up the client side: a key to open the music settings screen, and a fading popup that
 * announces the current track. After each client tick, MusicController advances first, and then
 * pending key presses are handled. A HUD layer reads MusicController's shared announceTimer and
 * announceText on every frame. It draws the popup while the timer is positive, and the popup fades
 * out over the timer's last POPUP_FADE_TICKS ticks.
 */
package DKBZ.musicmod;

import DKBZ.musicmod.gui.MusicConfigScreen;
import DKBZ.musicmod.music.MusicController;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MusicmodClient implements ClientModInitializer {
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("musicmod", "musicmod"));

    private static KeyMapping openConfigKey;

    // Popup fade timing (ticks over which to fade out)
    private static final int POPUP_FADE_TICKS = 15;
    private static final int C_POPUP_BG = 0xE0181818;
    private static final int C_POPUP_ACCENT = 0xFF1DB954;

    @Override
    public void onInitializeClient() {
        // The mapping is registered once, and the stored field is polled after every tick below.
        openConfigKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.musicmod.open_config",
                InputConstants.Type.KEYSYM,
                77, // M key
                CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            MusicController.tick();

            // Each consumeClick call takes one queued press, so the loop drains every press made
            // since the last tick.
            while (openConfigKey.consumeClick()) {
                // The screen opens only when no other screen is showing; presses drained while a
                // screen is open are dropped.
                if (client.screen == null) {
                    client.setScreen(new MusicConfigScreen(null));
                }
            }
        });

        // Dark popup HUD with fade-out
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("musicmod", "announcement"),
                (guiGraphics, tickDelta) -> {
                    // A timer at zero or below means no announcement is active, so nothing is
                    // drawn.
                    if (MusicController.announceTimer > 0) {
                        renderAnnouncement(guiGraphics);
                    }
                }
        );
    }

    private static void renderAnnouncement(GuiGraphicsExtractor guiGraphics) {
        Minecraft client = Minecraft.getInstance();
        Component text = Component.literal(MusicController.announceText);
        int textWidth = client.font.width(text);
        int timer = MusicController.announceTimer;

        // Fade alpha: 1.0 at timer >= FADE, ramps to 0.0 at timer 0
        float alpha = timer < POPUP_FADE_TICKS ? Math.max(0f, (float) timer / POPUP_FADE_TICKS) : 1f;
        // For example, timer 6 gives alpha 0.4 and a = 102, while any timer of 15 or more gives
        // 255.
        int a = (int)(alpha * 255) & 0xFF;
        if (a <= 0) return;

        // Popup layout in top-left
        int pad    = 6;
        int accentW = 3;
        int boxX   = 8;
        int boxY   = 8;
        // The height fits one line of text with the padding above and below it.
        int boxH   = client.font.lineHeight + pad * 2;
        // The width adds the accent strip and padding on both sides, so text 100 px wide gives a
        // box 3 + 12 + 100 = 115 px wide.
        int boxW   = accentW + pad * 2 + textWidth;

        // Compose ARGB colours
        int bg      = (a << 24) | 0x181818; // nearly black
        // Every colour carries the same fade alpha in its top byte, so the strip and text fade
        // together with the background.
        int accent  = (a << 24) | 0x1DB954; // green
        int fg      = (a << 24) | 0xFFFFFF; // white text

        // Background + accent strip on left edge
        guiGraphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, bg);
        // Drawn after the background so the strip covers the box's left 3 pixels.
        guiGraphics.fill(boxX, boxY, boxX + accentW, boxY + boxH, accent);

        // The text starts just past the accent strip and its padding.
        guiGraphics.text(client.font, text, boxX + accentW + pad, boxY + pad, fg, false);
    }
}
