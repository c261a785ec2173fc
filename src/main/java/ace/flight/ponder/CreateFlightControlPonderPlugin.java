/*
 * Serves as the plugin the Ponder library calls for this mod. It reports the create_flight_control
 * mod id and forwards the scene helper and the tag helper to the two registration classes, which
 * build their ids in that same namespace.
 */
package ace.flight.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class CreateFlightControlPonderPlugin implements PonderPlugin {
    @Override
    public String getModId() {
        return "create_flight_control";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        AllCreateFlightControlPonderScenes.register(helper);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        AllCreateFlightControlPonderTags.register(helper);
    }
}
