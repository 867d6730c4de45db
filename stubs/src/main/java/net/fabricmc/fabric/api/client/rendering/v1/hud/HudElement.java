package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stand-in for Fabric API's HUD element. */
@FunctionalInterface
public interface HudElement {
    void render(GuiGraphicsExtractor graphics, float tickDelta);
}
