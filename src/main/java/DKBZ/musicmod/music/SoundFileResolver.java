package DKBZ.musicmod.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Resolves a Minecraft sound event id (e.g. "examplemod:example") to raw Ogg Vorbis bytes by
 * reading the namespace's sounds.json and the sound file from the resource manager directly,
 * so MusicStreamPlayer can decode them itself.
 *
 * Only handles plain file entries ("type": "file" or no type), picked by weight if more than
 * one is listed - other entry types such as <code>"type": "event"</code> are skipped. Returns
 * null rather than throwing if anything needed to find/read the file is missing.
 */
public final class SoundFileResolver {

    private static final Random RANDOM = new Random();

    private SoundFileResolver() {}

    /** Returns the raw Ogg Vorbis file bytes for {@code eventId}, or null if unresolvable. */
    public static byte[] resolveOggBytes(Identifier eventId) {
        try {
            JsonObject soundsJson = readNamespaceSoundsJson(eventId.getNamespace());
            if (soundsJson == null) return null;

            // The event path is the key within its namespace's sounds.json: "examplemod:example"
            // looks up "example" in examplemod's file.
            JsonElement entryEl = soundsJson.get(eventId.getPath());
            if (entryEl == null || !entryEl.isJsonObject()) {
                System.out.println("[MusicMod/SoundFileResolver] no sounds.json entry for " + eventId);
                return null;
            }
            JsonArray sounds = entryEl.getAsJsonObject().getAsJsonArray("sounds");
            if (sounds == null || sounds.isEmpty()) {
                System.out.println("[MusicMod/SoundFileResolver] sounds.json entry for " + eventId
                        + " has no sounds array");
                return null;
            }

            Identifier chosen = pickWeighted(sounds, eventId.getNamespace());
            if (chosen == null) return null;

            return readOggResource(chosen);
        } catch (Exception e) {
            System.out.println("[MusicMod/SoundFileResolver] failed to resolve " + eventId + ": " + e);
            return null;
        }
    }

    private static JsonObject readNamespaceSoundsJson(String namespace) throws IOException {
        // getResourceOrThrow throws when the file is missing, and resolveOggBytes catches that and
        // returns null.
        Identifier soundsJsonId = Identifier.fromNamespaceAndPath(namespace, "sounds.json");
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(soundsJsonId).open();
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A non-object root yields null, which resolveOggBytes treats as unresolvable.
            return root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
        }
    }

    /** Picks one entry from {@code sounds}, weighted by each entry's "weight" field (default 1). */
    private static Identifier pickWeighted(JsonArray sounds, String defaultNamespace) {
        List<String> names = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int totalWeight = 0;
        for (JsonElement el : sounds) {
            String name;
            int weight = 1;
            if (el.isJsonPrimitive()) {
                // A bare string entry is a file name with weight 1.
                name = el.getAsString();
            } else if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                if (obj.has("type") && !"file".equals(obj.get("type").getAsString())) continue;
                if (!obj.has("name")) continue;
                name = obj.get("name").getAsString();
                // Weights below 1 count as 1, so every kept entry can be picked.
                if (obj.has("weight")) weight = Math.max(1, obj.get("weight").getAsInt());
            } else {
                continue;
            }
            names.add(name);
            weights.add(weight);
            totalWeight += weight;
        }
        if (names.isEmpty() || totalWeight <= 0) return null;

        // With weights [3, 1] the total is 4: rolls 0 to 2 pick the first entry and roll 3 picks
        // the second.
        int roll = RANDOM.nextInt(totalWeight);
        int acc = 0;
        // This is a fallback only; with positive weights the loop below replaces it.
        String pickedName = names.get(names.size() - 1);
        for (int i = 0; i < names.size(); i++) {
            acc += weights.get(i);
            if (roll < acc) {
                pickedName = names.get(i);
                break;
            }
        }
        // A name with a colon carries its own namespace; otherwise the event's namespace is used.
        return pickedName.contains(":")
                ? Identifier.parse(pickedName)
                : Identifier.fromNamespaceAndPath(defaultNamespace, pickedName);
    }

    private static byte[] readOggResource(Identifier soundPath) throws IOException {
        // "music/track" maps to "sounds/music/track.ogg" in the same namespace.
        Identifier oggId = Identifier.fromNamespaceAndPath(soundPath.getNamespace(),
                "sounds/" + soundPath.getPath() + ".ogg");
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(oggId).open()) {
            return in.readAllBytes();
        }
    }
}
