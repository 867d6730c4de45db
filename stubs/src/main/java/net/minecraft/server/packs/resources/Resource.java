package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the game's resource: a file in a resource pack. */
@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
