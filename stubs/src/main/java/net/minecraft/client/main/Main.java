package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Stand-in for the game's start. It registers the game's sound events, starts the mod's
 * entrypoints from fabric.mod.json as Fabric Loader does, then runs the client at 20 ticks a
 * second on its own thread. Each tick takes one line typed on standard input first:
 * key CODE, type TEXT, click X Y, drag X Y, release X Y, screen, quit.
 */
public class Main {
    public static Minecraft start() throws IOException, ReflectiveOperationException {
        Minecraft minecraft = new Minecraft();
        JsonObject sounds = readJson(minecraft.getResourceManager()
                .getResourceOrThrow(Identifier.fromNamespaceAndPath("minecraft", "sounds.json")).open());
        // The game registers its sound events in code. Here each key of the minecraft sounds.json
        // becomes one.
        for (String key : sounds.keySet()) {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", key);
            Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        JsonObject entrypoints = readJson(Main.class.getClassLoader().getResourceAsStream("fabric.mod.json"))
                .getAsJsonObject("entrypoints");
        // A missing main or client list throws here, while Fabric Loader treats it as empty.
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(main)).onInitialize();
        }
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(client)).onInitializeClient();
        }
        return minecraft;
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Only a bare class name works here. Fabric Loader also takes objects with an adapter and
     * value, and Class::member references.
     */
    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = start();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread client = new Thread(() -> run(minecraft, input), "Render thread");
        client.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) input.add(line);
        }
        input.add("quit");
        client.join();
        System.exit(0);
    }

    private static void run(Minecraft minecraft, BlockingQueue<String> input) {
        long next = System.nanoTime();
        while (true) {
            String line = input.poll();
            if (line != null && !apply(minecraft, line.trim())) return;
            minecraft.tick();
            minecraft.frame();
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    private static boolean apply(Minecraft minecraft, String line) {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "key" -> minecraft.keyPress(Integer.parseInt(arg.trim()));
                case "type" -> minecraft.type(arg);
                case "click" -> minecraft.mouseClick(coordinate(arg, 0), coordinate(arg, 1));
                case "drag" -> minecraft.mouseDrag(coordinate(arg, 0), coordinate(arg, 1));
                case "release" -> minecraft.mouseRelease(coordinate(arg, 0), coordinate(arg, 1));
                case "screen" -> minecraft.lastFrame().texts().forEach(text -> System.out.printf(
                        "%d %d #%08X %s%n", text.x(), text.y(), text.color(), text.text()));
                case "quit" -> { return false; }
                case "" -> { }
                default -> System.out.println("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("bad command: " + line + " (" + e + ")");
        }
        return true;
    }

    private static double coordinate(String arg, int index) {
        return Double.parseDouble(arg.trim().split("\\s+")[index]);
    }
}
