package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game's client. It renders nothing: a frame keeps the texts drawn. The GUI is
 * 640x360, and input comes in as key codes, typed text and left-button mouse events.
 */
public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public final Font font = new Font();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final ResourceManager resourceManager = new ResourceManager();
    private final SoundManager soundManager = new SoundManager(resourceManager);
    private final MusicManager musicManager = new MusicManager(this);
    private GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();
    private double mouseX;
    private double mouseY;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Setting null just leaves no screen, and the old screen gets no removed call. In the game,
     * the old screen's removed is called, and null with no world loaded opens the title screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 640, 360);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /**
     * END_CLIENT_TICK runs here before the screen, music and sound ticks. In the game, Fabric API
     * fires it at the end of the tick, after them.
     */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) screen.tick();
        musicManager.tick();
        soundManager.tick();
    }

    /** HUD elements first, then the open screen. */
    public GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.render(graphics, 0f);
        if (screen != null) screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0f);
        return lastFrame = graphics;
    }

    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    /** Goes to the open screen, or else clicks the key mappings bound to the key. */
    public void keyPress(int key) {
        if (screen != null) screen.keyPressed(key);
        else for (KeyMapping mapping : keyMappings) if (mapping.key == key) mapping.click();
    }

    public void type(String text) {
        if (screen != null) for (char c : text.toCharArray()) screen.charTyped(c);
    }

    public void mouseClick(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    public void mouseDrag(double x, double y) {
        double dragX = x - mouseX, dragY = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, 0), dragX, dragY);
    }

    public void mouseRelease(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, 0));
    }
}
