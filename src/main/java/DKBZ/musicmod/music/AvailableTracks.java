/*
 * Builds an ordered table from display names to sound identifiers, which is used both to list
 * playable tracks and to turn an identifier back into a readable name. A static initializer fills
 * the table once, when the class is first used. The mod's own tracks from ModSounds.CUSTOM_TRACKS
 * come first under the "musicmod" namespace, followed by the game's music and disc sounds under
 * "minecraft". The actual SoundEvent is looked up in the built-in sound registry, so a custom
 * entry only resolves once ModSounds.register has run.
 */
package DKBZ.musicmod.music;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class AvailableTracks {

	/**
	 * LinkedHashMap keeps insertion order, so iteration yields the custom tracks first and then
	 * the built-in ones in the order written below. A repeated display name would replace the
	 * earlier identifier but keep its original position.
	 */
	public static final Map<String, Identifier> TRACKS = new LinkedHashMap<>();

	static {

		// Each pair is {display name, path}: index 0 is the label and index 1 is the path under
		// the mod's namespace.
		for (String[] ct : ModSounds.CUSTOM_TRACKS) {
			registerCustom(ct[0], ct[1]);
		}

		register("Overworld - General", "music.game");
		register("Overworld - Badlands", "music.overworld.badlands");
		register("Overworld - Bamboo Jungle", "music.overworld.bamboo_jungle");
		register("Overworld - Cherry Grove", "music.overworld.cherry_grove");
		register("Overworld - Deep Dark", "music.overworld.deep_dark");
		register("Overworld - Desert", "music.overworld.desert");
		register("Overworld - Dripstone Caves", "music.overworld.dripstone_caves");
		register("Overworld - Flower Forest", "music.overworld.flower_forest");
		register("Overworld - Forest", "music.overworld.forest");
		register("Overworld - Frozen Peaks", "music.overworld.frozen_peaks");
		register("Overworld - Grove", "music.overworld.grove");
		register("Overworld - Jagged Peaks", "music.overworld.jagged_peaks");
		register("Overworld - Jungle", "music.overworld.jungle");
		register("Overworld - Lush Caves", "music.overworld.lush_caves");
		register("Overworld - Meadow", "music.overworld.meadow");
		register("Overworld - Old Growth Taiga", "music.overworld.old_growth_taiga");
		register("Overworld - Snowy Slopes", "music.overworld.snowy_slopes");
		register("Overworld - Sparse Jungle", "music.overworld.sparse_jungle");
		register("Overworld - Stony Peaks", "music.overworld.stony_peaks");
		register("Overworld - Swamp", "music.overworld.swamp");
		register("Underwater", "music.under_water");
		register("Nether - Basalt Deltas", "music.nether.basalt_deltas");
		register("Nether - Crimson Forest", "music.nether.crimson_forest");
		register("Nether - Nether Wastes", "music.nether.nether_wastes");
		register("Nether - Soul Sand Valley", "music.nether.soul_sand_valley");
		register("Nether - Warped Forest", "music.nether.warped_forest");
		register("End", "music.end");
		register("End Boss Fight", "music.dragon");
		register("Creative Mode (random)", "music.creative");
		register("Credits", "music.credits");
		register("Main Menu", "music.menu");

		register("Disc 13", "music_disc.13");
		register("Disc Cat", "music_disc.cat");
		register("Disc Blocks", "music_disc.blocks");
		register("Disc Chirp", "music_disc.chirp");
		register("Disc Far", "music_disc.far");
		register("Disc Mall", "music_disc.mall");
		register("Disc Mellohi", "music_disc.mellohi");
		register("Disc Stal", "music_disc.stal");
		register("Disc Strad", "music_disc.strad");
		register("Disc Ward", "music_disc.ward");
		register("Disc 11", "music_disc.11");
		register("Disc Wait", "music_disc.wait");
		register("Disc Pigstep", "music_disc.pigstep");
		register("Disc Otherside", "music_disc.otherside");
		register("Disc 5", "music_disc.5");
		register("Disc Relic", "music_disc.relic");
		register("Disc Precipice", "music_disc.precipice");
		register("Disc Creator", "music_disc.creator");
		register("Disc Creator (Music Box)", "music_disc.creator_music_box");
		register("Disc Tears", "music_disc.tears");
	}

	private static void register(String display, String path) {

		TRACKS.put(display, Identifier.fromNamespaceAndPath("minecraft", path));
	}

	private static void registerCustom(String display, String path) {

		TRACKS.put(display, Identifier.fromNamespaceAndPath("musicmod", path));
	}

	/**
	 * Returns whatever the sound registry holds for the id, and MusicController treats a null
	 * result as an unregistered track that it skips.
	 */
	public static SoundEvent get(Identifier id) {

		return BuiltInRegistries.SOUND_EVENT.getValue(id);
	}

	/**
	 * Looks for a matching value by linear search. If two names map to the same id, the name
	 * inserted first wins. An id that is not in the table falls back to its full "namespace:path"
	 * form, such as "musicmod:foo".
	 */
	public static String prettyName(Identifier id) {

		for (Map.Entry<String, Identifier> e : TRACKS.entrySet()) {
			if (e.getValue().equals(id))
				return e.getKey();
		}
		return id.toString();
	}
}
