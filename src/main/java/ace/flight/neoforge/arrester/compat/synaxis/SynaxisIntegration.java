/*
 * Supplies the Synaxis-backed variants of the arrester's block, block entity and physics lookups,
 * and wires the arrester into Synaxis events. Creative-tab entries are added when the tab event
 * fires, the physics substep callback is registered when the server starts and closed when it
 * stops, and setup registers the plant port provider that lets the Cimulink runtime build BusPort
 * objects for device block entities.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.ArresterWires;
import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.WirePlacement;
import ace.flight.neoforge.arrester.compat.IntegrationBackend;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;

import com.verr1.synaxis.foundation.cimulink.game.body.PlantPortProviders;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;
import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepPhase;
import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepSubscription;
import com.verr1.synaxis.registry.SynaxisCreativeTabs;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class SynaxisIntegration implements IntegrationBackend {
    /**
     * Substep subscription held from server start to server stop; null until the first
     * ServerStartedEvent.
     */
    private PhysicsSubstepSubscription physics;

    @Override public DeviceBlock block(boolean hook, BlockBehaviour.Properties properties) {
        return new SynaxisDeviceBlock(hook, properties);
    }
    @Override public DeviceBE device(BlockPos pos, BlockState state) { return new SynaxisDeviceBE(pos,state); }
    @Override public BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        return SynaxisPhysicsAdapter.bodyOrGroundAt(level, pos);
    }
    @Override public PhysicsBodyView readSelf(Level level, BlockPos pos) {
        return SynaxisPhysicsAdapter.readSelf(level, pos);
    }

    @Override public void setup() { registerProvider(); }
    @Override public void register(IEventBus bus) {
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey().equals(SynaxisCreativeTabs.MAIN.getKey())) {
                e.accept(ArresterWires.HOOK_ITEM);
                e.accept(ArresterWires.WIRE);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent ignored) -> {
            // On each physics substep, after the controls phase, the native context is wrapped by
            // SynaxisPhysicsAdapter and handed to PhysicsEngine.step; an inactive subscription
            // makes the start listener throw IllegalStateException.
            physics = SynaxisPhysics.substepEvents().register(
                    ResourceLocation.fromNamespaceAndPath("create_flight_control", "brake"),
                    PhysicsSubstepPhase.AFTER_CONTROLS,
                    context -> PhysicsEngine.step(SynaxisPhysicsAdapter.context(context)));
            if (!physics.active()) throw new IllegalStateException("Synaxis physics callback unavailable");
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent ignored) -> {
            // The subscription is closed only if one was created, then engine and wire placement
            // state are cleared for the next server.
            if (physics != null) physics.close();
            PhysicsEngine.clear(); WirePlacement.clear();
        });
    }

    public static void registerProvider() {
        // A port is offered only for a DeviceBE that is a hook or owner, matching the check in
        // SynaxisDeviceSupport.updateBus; any other block entity gets an empty Optional.
        PlantPortProviders.register(ArresterWires.DEVICE.get(), (be, id, name) -> be instanceof DeviceBE d && (d.hook() || d.owner)
                ? Optional.of(new BusPort(d, id)): Optional.empty());
    }
}
