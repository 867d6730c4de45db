package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.net.URL;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's resource manager: the classpath is the resource packs. */
public class ResourceManager {
    /** Reads assets/namespace/path; a missing file throws FileNotFoundException. */
    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        if (url == null) throw new FileNotFoundException(id.toString());
        return url::openStream;
    }
}
