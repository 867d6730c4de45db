package com.mojang.blaze3d.audio;

import java.nio.ShortBuffer;

import org.lwjgl.openal.AL10;

/** Stand-in for the game's audio channel: one OpenAL source playing one static buffer. */
public class Channel {
    private final int source;
    private final int buffer;

    /** Sound thread only, like every method here. */
    public Channel(ShortBuffer pcm, int channels, int sampleRate) {
        buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16, pcm, sampleRate);
        source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public boolean playing() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
        AL10.alDeleteBuffers(buffer);
    }
}
