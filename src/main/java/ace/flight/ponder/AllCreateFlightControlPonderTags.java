/*
 * Creates the mod's two Ponder tags, Flight Control and Vector Thrusters, and fills them with
 * component ids. register first defines each tag with an icon item, a title and a description, and
 * marks it with addToIndex. It then lists the ids that belong to each tag. The scenes class tags
 * its storyboards with VECTOR_THRUSTERS, so that constant's id must stay in step with the tag
 * registered here.
 */
package ace.flight.ponder;

import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class AllCreateFlightControlPonderTags {
    public static final ResourceLocation FLIGHT_CONTROL = id("flight_control");
    public static final ResourceLocation VECTOR_THRUSTERS = id("vector_thrusters");

    private AllCreateFlightControlPonderTags() {
    }

    public static void register(PonderTagRegistrationHelper<ResourceLocation> helper) {
        helper.registerTag(FLIGHT_CONTROL)
                .addToIndex()
                .item(item("flight_control_computer"))
                .title("Flight Control")
                .description("Computers, controllers, sensors, and proxy links for physical craft control.")
                .register();
        helper.registerTag(VECTOR_THRUSTERS)
                .addToIndex()
                .item(item("smart_vector_thruster"))
                .title("Vector Thrusters")
                .description("Smart vector thrusters and direct redstone-controlled thrust devices.")
                .register();
        // Membership is given as plain ids rather than items, so no registry lookup happens here.
        // The flight-control list also includes the redstone proxy that the thruster control scene
        // uses.
        helper.addToTag(FLIGHT_CONTROL)
                .add(id("flight_control_computer"))
                .add(id("creative_flight_control_computer"))
                .add(id("attitude_hold"))
                .add(id("altitude_hold"))
                .add(id("velocity_coupler"))
                .add(id("angular_velocity_coupler"))
                .add(id("distance_coupler"))
                .add(id("flight_control_redstone_proxy"))
                .add(id("hud_projector"))
                .add(id("attitude_display"));
        helper.addToTag(VECTOR_THRUSTERS)
                .add(id("smart_vector_thruster"))
                .add(id("smart_vector_ion_thruster"))
                .add(id("creative_smart_vector_thruster"))
                .add(id("smart_vector_thruster_small"))
                .add(id("smart_vector_ion_thruster_small"))
                .add(id("creative_smart_vector_thruster_small"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
    }

    /**
     * Only the icon items are looked up in the item registry, and the lookup happens at call time.
     * register must therefore run after the mod's items exist in BuiltInRegistries.ITEM.
     */
    private static ItemLike item(String path) {
        return BuiltInRegistries.ITEM.get(id(path));
    }
}
