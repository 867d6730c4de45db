/*
 * Declares the mod's own tracks as display-name and path pairs, and registers one sound event per
 * path under the "musicmod" namespace. AvailableTracks reads the same array to list these tracks,
 * so their ids resolve only after register has run.
 */
package DKBZ.musicmod.music;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class ModSounds {

	public static final String[][] CUSTOM_TRACKS = {
			{ "Minecraft", "minecraft_song" },
			{ "Subwoofer Lullaby", "subwoofer_lullaby" },
			{ "Living Mice", "living_mice" },
			{ "Haggstrom", "haggstrom" },
			{ "Danny", "danny" },
			{ "Key", "key" },
			{ "Oxygene", "oxygene" },
			{ "Dry Hands", "dry_hands" },
			{ "Wet Hands", "wet_hands" },
			{ "Clark", "clark" },
			{ "Sweden", "sweden" },
			{ "Mice on Venus", "mice_on_venus" },
			{ "Creative - Biome Fest", "creative_biome_fest" },
			{ "Creative - Blind Spots", "creative_blind_spots" },
			{ "Creative - Haunt Muskie", "creative_haunt_muskie" },
			{ "Creative - Aria Math", "creative_aria_math" },
			{ "Creative - Dreiton", "creative_dreiton" },
			{ "Creative - Taswell", "creative_taswell" }
	};

	public static void register() {

		for (String[] ct : CUSTOM_TRACKS) {
			// The same id serves as both the registry key and the event's own location, so the
			// event points at the sound definition with that id.
			Identifier id = Identifier.fromNamespaceAndPath("musicmod", ct[1]);
			Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
		}
	}
}
