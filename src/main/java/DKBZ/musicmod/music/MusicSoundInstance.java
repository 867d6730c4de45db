/*
 * Provides a music sound with no attenuation whose volume can change while it plays. getVolume
 * reads a volatile field that setLiveVolume updates. isStopped always returns false, so
 * MusicController's isActive check is what detects the end.
 */
package DKBZ.musicmod.music;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class MusicSoundInstance extends SimpleSoundInstance implements TickableSoundInstance {

	private volatile float liveVolume;

	public MusicSoundInstance(Identifier location, float volume) {

		// Arguments are pitch 1, no looping and no delay, placed at 0,0,0, and the final true
		// makes that position relative.
		super(location, SoundSource.MUSIC, volume, 1f, RandomSource.create(), false, 0,
				SoundInstance.Attenuation.NONE, 0, 0, 0, true);
		this.liveVolume = volume;
	}

	public void setLiveVolume(float volume) {

		this.liveVolume = volume;
	}

	@Override
	public float getVolume() {

		return liveVolume;
	}

	@Override
	public void tick() {

	}

	@Override
	public boolean isStopped() {

		return false;
	}
}
