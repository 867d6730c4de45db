package net.minecraft.client.input;

/** Stand-in for the game's mouse button event, at GUI coordinates. */
public record MouseButtonEvent(double x, double y, int button) {}
