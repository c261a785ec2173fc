/*
 * Registers the Ponder storyboards for the smart vector thrusters with the helper that the
 * plugin's registerScenes hands in. The installing and fuel_input scenes are attached only to the
 * large standard thruster. The redstone-proxy control scene is shared by all six thruster variants
 * through forComponents. Every scene carries the VECTOR_THRUSTERS tag, so it is grouped under that
 * tag's entry.
 */
package ace.flight.ponder;

import ace.flight.ponder.scenes.ThrusterScenes;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class AllCreateFlightControlPonderScenes {
    private AllCreateFlightControlPonderScenes() {
    }

    public static void register(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.addStoryBoard(
                id("smart_vector_thruster"),
                "smart_vector_thruster/installing",
                ThrusterScenes::installing,
                AllCreateFlightControlPonderTags.VECTOR_THRUSTERS
        );
        helper.addStoryBoard(
                id("smart_vector_thruster"),
                "smart_vector_thruster/fuel_input",
                ThrusterScenes::fuelInput,
                AllCreateFlightControlPonderTags.VECTOR_THRUSTERS
        );
        helper.forComponents(
                        id("smart_vector_thruster"),
                        id("smart_vector_ion_thruster"),
                        id("creative_smart_vector_thruster"),
                        id("smart_vector_thruster_small"),
                        id("smart_vector_ion_thruster_small"),
                        id("creative_smart_vector_thruster_small")
                )
                .addStoryBoard(
                        "smart_vector_thruster/control_redstone_proxy",
                        ThrusterScenes::control,
                        AllCreateFlightControlPonderTags.VECTOR_THRUSTERS
                );
    }

    /**
     * Builds ids in the create_flight_control namespace, the same id the plugin reports as its mod
     * id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
    }
}
