package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's text field: typed characters are appended up to the max length. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) responder.accept(this.value);
    }

    /**
     * Appends at the end and takes any char. The game's field inserts at the cursor and drops
     * characters that are not allowed in chat.
     */
    @Override
    public boolean charTyped(char c) {
        if (value.length() >= maxLength) return false;
        setValue(value + c);
        return true;
    }

    /** Its value, or its hint while empty. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int textX = bordered ? x + 4 : x;
        if (!value.isEmpty()) graphics.text(font, Component.literal(value), textX, y, textColor, true);
        else if (hint != null) graphics.text(font, hint, textX, y, 0xFF707070, false);
    }
}
