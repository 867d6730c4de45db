package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's frame builder: draws nothing, keeps the frame's texts in order. */
public class GuiGraphicsExtractor {
    private final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        texts.add(new Text(text.getString(), x, y, argb));
    }

    public List<Text> texts() {
        return texts;
    }

    public record Text(String text, int x, int y, int color) {}
}
