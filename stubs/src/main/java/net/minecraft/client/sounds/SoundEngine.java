package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.Channel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libc.LibCStdlib;

/**
 * Stand-in for the game's sound engine. Its one thread holds the OpenAL context and runs every AL
 * call. A sound's file is the first file entry of its namespace's sounds.json, decoded whole into
 * one static buffer.
 */
public class SoundEngine {
    private final ResourceManager resourceManager;
    private final Executor executor;
    private final Map<SoundInstance, ChannelHandle> instanceToChannel = new ConcurrentHashMap<>();
    private volatile boolean loaded;

    public SoundEngine(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Sound executor");
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(this::openDevice);
    }

    private void openDevice() {
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                System.out.println("[SoundEngine] no audio device opened: sound is off");
                return;
            }
            var alcCapabilities = ALC.createCapabilities(device);
            ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (IntBuffer) null));
            AL.createCapabilities(alcCapabilities);
            loaded = true;
        } catch (Throwable t) {
            System.out.println("[SoundEngine] OpenAL failed to start, sound is off: " + t);
        }
    }

    /**
     * The game's engine returns at once while not loaded. This one always registers a handle whose
     * playing flag starts true, so isActive reports the sound until the sound thread has tried to
     * open it.
     */
    public void play(SoundInstance sound) {
        ChannelHandle handle = new ChannelHandle();
        instanceToChannel.put(sound, handle);
        executor.execute(() -> {
            try {
                if (loaded) handle.channel = open(sound);
            } catch (Exception e) {
                System.out.println("[SoundEngine] could not play " + sound.getLocation() + ": " + e);
            }
            handle.playing = handle.channel != null;
        });
    }

    private Channel open(SoundInstance sound) throws IOException {
        byte[] bytes = readFile(sound.getLocation());
        ByteBuffer data = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer sampleRate = stack.mallocInt(1);
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(data, channels, sampleRate);
            if (pcm == null) throw new IOException("not Ogg Vorbis");
            Channel channel = new Channel(pcm, channels.get(0), sampleRate.get(0));
            LibCStdlib.free(pcm);
            // The volume is used as given. The game multiplies it by the volume of the sound's
            // source category and clamps it to 0..1, and it also applies pitch, which this stub
            // drops.
            channel.setVolume(sound.getVolume());
            channel.play();
            return channel;
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    private byte[] readFile(Identifier event) throws IOException {
        JsonObject soundsJson;
        try (InputStream in = resourceManager.getResourceOrThrow(
                Identifier.fromNamespaceAndPath(event.getNamespace(), "sounds.json")).open()) {
            soundsJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entry = soundsJson.getAsJsonObject(event.getPath());
        if (entry == null) throw new FileNotFoundException("no sounds.json entry");
        for (JsonElement element : entry.getAsJsonArray("sounds")) {
            JsonObject sound = element.isJsonObject() ? element.getAsJsonObject() : null;
            if (sound != null && sound.has("type") && !"file".equals(sound.get("type").getAsString())) continue;
            String name = sound != null ? sound.get("name").getAsString() : element.getAsString();
            Identifier file = name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath(event.getNamespace(), name);
            try (InputStream in = resourceManager.getResourceOrThrow(Identifier.fromNamespaceAndPath(
                    file.getNamespace(), "sounds/" + file.getPath() + ".ogg")).open()) {
                return in.readAllBytes();
            }
        }
        throw new FileNotFoundException("no file entry");
    }

    public boolean isActive(SoundInstance sound) {
        ChannelHandle handle = instanceToChannel.get(sound);
        return handle != null && handle.playing;
    }

    public void stop(SoundInstance sound) {
        ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.execute(Channel::destroy);
    }

    /** Ticks the tickable sounds, follows their volume, drops stopped ones, notes which still play. */
    public void tick() {
        for (Map.Entry<SoundInstance, ChannelHandle> entry : instanceToChannel.entrySet()) {
            SoundInstance sound = entry.getKey();
            ChannelHandle handle = entry.getValue();
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    stop(sound);
                    continue;
                }
                float volume = sound.getVolume();
                handle.execute(channel -> channel.setVolume(volume));
            }
            handle.execute(channel -> handle.playing = channel.playing());
        }
    }

    /** A playing sound's channel, reached on the sound thread. */
    public final class ChannelHandle {
        private volatile Channel channel;
        private volatile boolean playing = true;

        public void execute(Consumer<Channel> action) {
            executor.execute(() -> {
                if (channel != null) action.accept(channel);
            });
        }
    }
}
