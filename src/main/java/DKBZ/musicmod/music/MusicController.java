/*
 * Drives a client-side playlist of identifier strings stored in the config, playing one entry at a
 * time and moving on when it ends. All state is static: the playlist index, an optional shuffled
 * order with a cursor into it, the elapsed ticks, and either a stream player or, if streaming
 * fails to start, a sound instance given to the game's sound manager. Public calls change the
 * index and then call playCurrent. tick, which is called once per client tick, pumps the stream,
 * counts time and calls advance when playback ends. While the playlist is active, the game's own
 * music is stopped and its next-song delay is pushed out by reflection.
 */
package DKBZ.musicmod.music;

import DKBZ.musicmod.config.ConfigManager;
import DKBZ.musicmod.config.ModConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class MusicController {

	/**
	 * After playCurrent, at most one of currentInstance and streamPlayer is non-null, because
	 * stopCurrentSound clears both first.
	 */
	private static SoundInstance currentInstance;

	private static MusicStreamPlayer streamPlayer;

	/**
	 * A value of -1 means nothing is selected. Shrinking the playlist can leave this index out of
	 * range, which is why it is bounds-checked before each use.
	 */
	private static int playlistIndex = -1;

	private static boolean active = false;

	/**
	 * Holds a permutation of playlist indices, with shufflePos as the cursor into it. If its size
	 * differs from the playlist size, the order is treated as stale and rebuilt.
	 */
	private static List<Integer> shuffleOrder = new ArrayList<>();
	private static int shufflePos = -1;

	/**
	 * Counts up once per tick while active and resets on each new track or seek. At 20 ticks per
	 * second, 100 ticks is 5 seconds.
	 */
	private static int elapsedTicks = 0;

	public static int getPlaylistIndex() {

		return playlistIndex;
	}

	public static int getElapsedTicks() {

		return elapsedTicks;
	}

	public static int getDurationTicks() {

		if (streamPlayer == null)
			return -1;
		float sec = streamPlayer.getDurationSeconds();
		// Converts seconds to ticks at 20 per second, so 183.4 s gives 3668. A non-positive
		// duration gives -1.
		return sec > 0 ? Math.round(sec * 20f) : -1;
	}

	/**
	 * tick counts announceTimer down, and playCurrent sets announceText to the latest "Now
	 * playing" line.
	 */
	public static int announceTimer = 0;
	public static String announceText = "";

	public static boolean isActive() {

		return active;
	}

	public static float getVolume() {

		return ConfigManager.CONFIG.volume;
	}

	public static void setVolume(float v) {

		applyVolumeLive(v);
		ConfigManager.save();
	}

	/**
	 * Clamps the value to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0. The config is changed here
	 * but not saved; setVolume is the call that saves it.
	 */
	public static void applyVolumeLive(float v) {

		ConfigManager.CONFIG.volume = Math.max(0f, Math.min(1f, v));
		if (active && currentInstance instanceof MusicSoundInstance live) {
			live.setLiveVolume(ConfigManager.CONFIG.volume);
		}
		if (active && streamPlayer != null) {
			streamPlayer.setVolume(ConfigManager.CONFIG.volume);
		}
	}

	private static Field nextSongDelayField = null;

	/**
	 * Caches the first field that is found. If no name matches, this returns null and the lookup
	 * is repeated on every call.
	 */
	private static Field getDelayField() {

		if (nextSongDelayField != null)
			return nextSongDelayField;
		// Field name differs between mapping sets, so try each known one
		for (String name : new String[] { "nextSongDelay", "field_1804", "f_119981_", "g" }) {
			try {
				Field f = MusicManager.class.getDeclaredField(name);
				f.setAccessible(true);
				return nextSongDelayField = f;
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	private static void setNextSongDelay(int ticks) {

		Minecraft mc = Minecraft.getInstance();
		if (mc.getMusicManager() == null)
			return;
		Field f = getDelayField();
		if (f == null)
			return;
		try {
			f.setInt(mc.getMusicManager(), ticks);
		} catch (Exception ignored) {
		}
	}

	private static void suppressVanillaMusic() {

		if (!ConfigManager.CONFIG.suppressVanilla)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.getMusicManager() == null)
			return;
		mc.getMusicManager().stopPlaying();
		// A delay of Integer.MAX_VALUE keeps the music manager from starting a song, and tick
		// repeats this on every tick while active.
		setNextSongDelay(Integer.MAX_VALUE);
	}

	private static void releaseVanillaMusic() {

		// Math.random()*100 truncates to 0..99, so the game's music may start again after 100 to
		// 199 ticks.
		setNextSongDelay(100 + (int) (Math.random() * 100));
	}

	public static boolean isShuffle() {

		return ConfigManager.CONFIG.shuffle;
	}

	public static void setShuffle(boolean on) {

		ConfigManager.CONFIG.shuffle = on;
		ConfigManager.save();
		if (on && active)
			regenerateShuffleOrder(playlistIndex);
	}

	/**
	 * Shuffles all indices, then moves anchorIndex to the front so that the current track becomes
	 * the start of the new order. With 4 tracks and anchor 2, [3,2,0,1] becomes [2,3,0,1].
	 */
	private static void regenerateShuffleOrder(int anchorIndex) {

		ModConfig config = ConfigManager.CONFIG;
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < config.playlist.size(); i++)
			shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
		// Integer.valueOf makes this remove the value rather than the element at that position.
		if (anchorIndex >= 0 && shuffleOrder.remove(Integer.valueOf(anchorIndex)))
			shuffleOrder.add(0, anchorIndex);
		shufflePos = 0;
	}

	public static void togglePlaylist() {

		if (active)
			stop();
		else
			startPlaylist();
	}

	public static void startPlaylist() {

		ModConfig config = ConfigManager.CONFIG;
		// An empty playlist leaves the controller inactive.
		if (config.playlist.isEmpty())
			return;
		active = true;
		elapsedTicks = 0;
		if (config.shuffle) {
			regenerateShuffleOrder(-1);
			playlistIndex = shuffleOrder.get(shufflePos);
		} else
			playlistIndex = 0;
		suppressVanillaMusic();
		playCurrent();
	}

	public static void stop() {

		active = false;
		elapsedTicks = 0;
		stopCurrentSound();
		playlistIndex = -1;
		releaseVanillaMusic();
	}

	public static void skipNext() {

		if (!active)
			return;
		advance(true);
	}

	public static void skipPrev() {

		if (!active)
			return;
		ModConfig config = ConfigManager.CONFIG;
		if (config.playlist.isEmpty())
			return;
		if (config.shuffle) {
			if (shuffleOrder.size() != config.playlist.size())
				regenerateShuffleOrder(playlistIndex);
			shufflePos--;
			if (shufflePos < 0)
				shufflePos = config.loopMode == ModConfig.LoopMode.PLAYLIST ? shuffleOrder.size() - 1 : 0;
			playlistIndex = shuffleOrder.get(shufflePos);
		} else {
			playlistIndex--;
			if (playlistIndex < 0)
				playlistIndex = config.loopMode == ModConfig.LoopMode.PLAYLIST ? config.playlist.size() - 1 : 0;
		}
		elapsedTicks = 0;
		playCurrent();
	}

	public static void onPlaylistModified() {

		if (!active)
			return;
		ModConfig config = ConfigManager.CONFIG;
		if (config.playlist.isEmpty()) {
			stop();
			return;
		}
		if (config.shuffle) {
			// The old index is kept as the anchor only while it is still in range. Otherwise the
			// new order begins with a random track.
			int anchor = (playlistIndex < config.playlist.size()) ? playlistIndex : -1;
			regenerateShuffleOrder(anchor);
			playlistIndex = shuffleOrder.get(shufflePos);
		} else {
			if (playlistIndex >= config.playlist.size())
				playlistIndex = 0;
		}
		elapsedTicks = 0;
		playCurrent();
	}

	public static void playAt(int index) {

		ModConfig config = ConfigManager.CONFIG;
		if (index < 0 || index >= config.playlist.size())
			return;
		active = true;
		elapsedTicks = 0;
		if (config.shuffle)
			regenerateShuffleOrder(index);
		playlistIndex = index;
		suppressVanillaMusic();
		playCurrent();
	}

	private static void stopCurrentSound() {

		if (streamPlayer != null) {
			streamPlayer.close();
			streamPlayer = null;
		}
		if (currentInstance != null) {
			Minecraft.getInstance().getSoundManager().stop(currentInstance);
			currentInstance = null;
		}
	}

	private static void playCurrent() {

		playCurrent(true);
	}

	/**
	 * seekToTicks passes false when it restarts a track, so a seek does not announce the track
	 * again.
	 */
	private static void playCurrent(boolean announce) {

		ModConfig config = ConfigManager.CONFIG;
		if (playlistIndex < 0 || playlistIndex >= config.playlist.size())
			return;
		Identifier id = Identifier.parse(config.playlist.get(playlistIndex));
		SoundEvent event = AvailableTracks.get(id);
		// An unregistered sound id is skipped as a manual skip would, so Loop One moves on too. A
		// queue with no registered sound stops, since no skip would ever find one.
		if (event == null) {
			// Every entry is resolved here. If any one resolves, advance re-enters playCurrent, so
			// a run of unregistered entries is passed over within this single call.
			if (config.playlist.stream().allMatch(s -> AvailableTracks.get(Identifier.parse(s)) == null))
				stop();
			else
				advance(true);
			return;
		}
		stopCurrentSound();
		suppressVanillaMusic();

		// The stream starts at 0 seconds with the configured volume.
		streamPlayer = MusicStreamPlayer.start(event.location(), 0f, config.volume);
		if (streamPlayer == null) {
			// Fall back to the regular sound engine when streaming is unavailable
			currentInstance = new MusicSoundInstance(event.location(), config.volume);
			Minecraft.getInstance().getSoundManager().play(currentInstance);
		}
		if (announce && config.announceTrack) {
			announceText = "Now playing: " + AvailableTracks.prettyName(id);
			announceTimer = config.announceDurationTicks;
		}
	}

	public static void seekToTicks(int ticks) {

		if (!active)
			return;
		ModConfig config = ConfigManager.CONFIG;
		if (playlistIndex < 0 || playlistIndex >= config.playlist.size())
			return;
		// Converts ticks to seconds at 20 per second, so 200 ticks become 10.0 seconds.
		float startSec = ticks / 20f;

		if (streamPlayer != null) {
			streamPlayer.seek(startSec);
			elapsedTicks = Math.max(0, ticks);
		} else if (currentInstance != null && SoundSeeker.trySeek(currentInstance, startSec)) {
			elapsedTicks = Math.max(0, ticks);
		} else {
			// If neither the stream nor SoundSeeker can seek, the track restarts from its
			// beginning and elapsed time reads 0.
			playCurrent(false);
			elapsedTicks = 0;
		}
	}

	/**
	 * manual is true for skips and false when tick sees a track end. Only the false case repeats
	 * the current track under Loop One.
	 */
	private static void advance(boolean manual) {

		ModConfig config = ConfigManager.CONFIG;
		if (config.playlist.isEmpty()) {
			stop();
			return;
		}
		if (config.loopMode == ModConfig.LoopMode.SINGLE && !manual) {
			elapsedTicks = 0;
			playCurrent();
			return;
		}
		if (config.shuffle) {
			if (shuffleOrder.size() != config.playlist.size())
				regenerateShuffleOrder(playlistIndex);
			shufflePos++;
			if (shufflePos >= shuffleOrder.size()) {
				// At the end of the shuffled order, playlist looping deals a fresh order from
				// position 0, and otherwise playback stops.
				if (config.loopMode == ModConfig.LoopMode.PLAYLIST)
					regenerateShuffleOrder(-1);
				else {
					stop();
					return;
				}
			}
			playlistIndex = shuffleOrder.get(shufflePos);
		} else {
			playlistIndex++;
			if (playlistIndex >= config.playlist.size()) {
				if (config.loopMode == ModConfig.LoopMode.PLAYLIST)
					playlistIndex = 0;
				else {
					stop();
					return;
				}
			}
		}
		elapsedTicks = 0;
		playCurrent();
	}

	public static void tick() {

		// The announcement countdown runs even while the playlist is inactive.
		if (announceTimer > 0)
			announceTimer--;
		if (active) {
			suppressVanillaMusic();
			elapsedTicks++;
		}
		if (!active)
			return;

		// While streaming, the stream player alone decides when the track ends.
		if (streamPlayer != null) {
			streamPlayer.pump();
			if (streamPlayer.isDonePlaying())
				advance(false);
			return;
		}
		if (currentInstance == null)
			return;
		// When there is no stream, a sound instance that the manager no longer reports as active
		// counts as finished.
		if (!Minecraft.getInstance().getSoundManager().isActive(currentInstance))
			advance(false);
	}
}
