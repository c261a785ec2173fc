/*
 * Mod entry point built by NeoForge with the mod event bus and container. It initializes the
 * shared core first and wires the AFN and ComputerCraft integrations only when those mods are
 * loaded. It then registers the server sonic-boom config, mod-bus registrations for blocks,
 * arrester wires and redstone output, game-bus listeners and hooks, and client setup only on the
 * physical client.
 */
package ace.flight.neoforge;

import ace.flight.block.AngularVelocityControllerService;
import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.core.CreateFlightControl;
import ace.flight.neoforge.arrester.ArresterWires;
import ace.flight.neoforge.client.FlightClientNeoForge;
import ace.flight.neoforge.compat.afn.AfnPositionBroadcastNeoForge;
import ace.flight.neoforge.compat.toolgun.ToolgunBlueprintRepairQueue;
import ace.flight.neoforge.compat.toolgun.ToolgunMixinConfigPlugin;
import ace.flight.neoforge.redstone.RedstoneOutputNeoForge;
import ace.flight.neoforge.remote.ProxyControllerCompat;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.neoforge.sonic.SonicBoomPhysicsHandler;
import ace.flight.physics.SubstepImpulseDiagnostics;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("create_flight_control")
public final class CreateFlightControlNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();

    public CreateFlightControlNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        CreateFlightControl.init();

        ProxyControllerCompat.install(modEventBus);
        // Registers the flight gamerules during common setup.
        modEventBus.addListener(
                (FMLCommonSetupEvent e) ->
                        e.enqueueWork(FlightGameRules::register));
        // When AFN is loaded the installed flag is set to true before the adapter is tried; if
        // install throws, the error is logged, loading goes on and the flag stays true.
        if (ModList.get().isLoaded("create_afn")) {
            PlatformHooks.setAfnInstalledSupplier(() -> true);
            try { AfnPositionBroadcastNeoForge.install(); } catch (RuntimeException | LinkageError error) {
                LOGGER.error("AFN is installed, but the optional CFC adapter failed to initialize", error);
            }
        }
        if (ModList.get().isLoaded("computercraft")) {
            CreateFlightComputerCraftCompat.register();
        }
        // The SERVER config type makes these settings per world, loaded when a server starts.
        modContainer.registerConfig(ModConfig.Type.SERVER, SonicBoomConfig.SPEC);
        FlightBlocksNeoForge.register(modEventBus);
        ArresterWires.register(modEventBus);
        RedstoneOutputNeoForge.register(modEventBus);
        FlightControlToolGunInteractionHandler.register();
        CalculatorInteractions.register();
        MouseFlightControlAuthority.register();
        ActuatorLinkMaintenance.register();
        // The blueprint repair queue is registered only when the toolgun mixin compatibility is
        // enabled.
        if (ToolgunMixinConfigPlugin.isCompatibilityEnabled()) ToolgunBlueprintRepairQueue.register();
        SubstepImpulseDiagnostics.registerHooks();
        AngularVelocityControllerService.registerHooks();

        SonicBoomPhysicsHandler.registerHooks();

        // Dedicated servers skip client initialization, so client-only classes are never loaded
        // there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FlightClientNeoForge.init();
        }
    }
}
