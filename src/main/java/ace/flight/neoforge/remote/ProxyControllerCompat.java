/*
 * Connects tool-gun clicks and controller signals to optional mods found at runtime through
 * reflection. install returns early unless a required mod is loaded and a signal-store class
 * exposes two expected methods. Only then does it register this driver with
 * ProxyControllerBindings and add the use, chunk-unload and level-unload listeners. types is a bit
 * mask with bit 0 and bit 1, each set when a matching optional mod is loaded. Bit 1 is cleared
 * later if the deferred fire-provider registration fails.
 */
package ace.flight.neoforge.remote;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.remote.ProxyControllerBindings;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Registers the optional bridge only when an explicit supported mod is actually present. */
public final class ProxyControllerCompat implements ProxyControllerBindings.Driver {
    /**
     * Bit mask read by onUse through availableTypes as 1 << type; with both optional mods loaded
     * it is 1 | 2 = 3.
     */
    private int types;
    /**
     * Result of the reflective registerActions call, assigned only when the registration succeeds.
     */
    private static Object fireRegistration;

    private ProxyControllerCompat(int types) {
        this.types = types;
    }

    public static void install(IEventBus eventBus) {
        // With the required mod absent, nothing is installed and no listener exists.
        if (!ModList.get().isLoaded("drivebywire"))
            return;
        try {
            // Loads without initializing the class, so the getMethod probes only check that the
            // signatures exist; a missing one throws and skips all registration below.
            Class<?> store = Class.forName(
                    "edn.stratodonut.drivebywire.compat.ControllerSignalStore", false,
                    ProxyControllerCompat.class.getClassLoader());
            store.getMethod("setSignal", Level.class, BlockPos.class, String.class, int.class);
            store.getMethod("clear", Level.class, BlockPos.class);
            // Builds the mask, for example 0 | 2 = 2 when only the second optional mod is loaded.
            int types = (ModList.get().isLoaded("create_tweaked_controllers") ? 1 : 0)
                    | (ModList.get().isLoaded("create_fire_control") ? 2 : 0);
            ProxyControllerCompat adapter = new ProxyControllerCompat(types);
            ProxyControllerBindings.install(adapter);
            if ((types & 2) != 0)
                eventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(adapter::registerFireProvider));
            // HIGH priority lets the tool gun claim the click before normal-priority listeners see
            // the event.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ProxyControllerCompat::onUse);
            NeoForge.EVENT_BUS.addListener(ProxyControllerCompat::onChunkUnload);
            NeoForge.EVENT_BUS.addListener(ProxyControllerCompat::onLevelUnload);
        } catch (ReflectiveOperationException | LinkageError error) {
            // Catching LinkageError also covers class-loading failures, so the game continues with
            // the bridge disabled.
            LogUtils.getLogger().warn("Optional controller signal API is unavailable; redstone-proxy mappings are disabled", error);
        }
    }

    @Override
    public boolean available() {
        // Always true, because the driver is installed only after the store probe succeeds.
        return true;
    }

    @Override
    public int types() {
        return types;
    }

    private void registerFireProvider() {
        try {
            String api = "com.hooya.stabilizedturret.api.remote.RemoteControllerApi";
            ClassLoader loader = ProxyControllerCompat.class.getClassLoader();
            Class<?> provider = Class.forName(api + "$ActionProvider", false, loader);
            Class<?> key = Class.forName(api + "$Key", false, loader);
            Method parse = key.getMethod("parse", String.class);
            // Implements the API's provider interface with a dynamic proxy that dispatches on the
            // called method's name.
            Object handler = Proxy.newProxyInstance(loader, new Class<?>[] { provider },
                (instance, method, args) -> switch (method.getName()) {
                    case "inputs" -> {
                        Set<Object> keys = new HashSet<>();
                        // Treats args[0] and args[1] as the level and the hub position, and turns
                        // each wireless input name into the API's key through its static parse
                        // method.
                        for (String input : ProxyControllerBindings.wirelessInputs((Level) args[0], (BlockPos) args[1]))
                            keys.add(parse.invoke(null, input));
                        yield Set.copyOf(keys);
                    }
                    case "input" -> null;
                    case "toString" -> "Redstone Proxy controller inputs";
                    // Identity-based hashCode and equals keep the proxy consistent when it is
                    // stored in hash collections.
                    case "hashCode" -> System.identityHashCode(instance);
                    case "equals" -> instance == args[0];
                    default -> null;
                });
            fireRegistration = Class.forName(api, false, loader).getMethod("registerActions",
                    ResourceLocation.class, provider).invoke(null,
                    ResourceLocation.fromNamespaceAndPath("create_flight_control", "computer_bindings"),
                    handler);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Drops bit 1 so types() stops reporting it, for example 3 becomes 1.
            types &= ~2;
            LogUtils.getLogger().warn("Optional Fire Control controller API is unavailable; advanced controller support remains independent", error);
        }
    }

    @Override
    public Map<?, ?> signals(Level level, BlockPos hub) {
        // Returns an immutable snapshot, or an empty map when the hub has no stored signals.
        return ControllerSignalInputs.signals(level, hub);
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        // Acts only on the server and only for fully loaded chunks.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide
                || !(event.getChunk() instanceof LevelChunk chunk))
            return;
        // Removes signals keyed at positions inside this chunk, then stops the bindings of every
        // block entity in it.
        ControllerSignalInputs.clearChunk(level, chunk.getPos());
        for (BlockEntity block : chunk.getBlockEntities().values()) {
            var bindings = ProxyControllerBindings.of(block);
            if (bindings != null)
                bindings.stop();
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide)
            return;
        ProxyControllerBindings.releaseWorld(level);
        ControllerSignalInputs.clearWorld(level);
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Returns early unless a tool gun is held with no selection-group mode and no loaded
        // group.
        if (!(event.getItemStack().getItem() instanceof FlightControlToolGunItem)
                || FlightControlToolGunItem.isSelectionGroupMode(event.getItemStack())
                || FlightControlToolGunItem.hasLoadedSelectionGroup(event.getItemStack()))
            return;
        Level level = event.getLevel();
        BlockPos clicked = event.getPos();
        if (event.getEntity().isSpectator() || !level.mayInteract(event.getEntity(), clicked))
            return;
        BlockPos selected = FlightControlToolGunItem.getSelected(event.getItemStack());
        // A negative value means the clicked block is not a hub.
        int type = ProxyControllerBindings.hubType(level, clicked);
        BlockPos hub = clicked;
        BlockPos computer = selected;
        // On the second click the roles swap: the stored selection becomes the hub and the clicked
        // block becomes the computer.
        if (type < 0 && selected != null && level.hasChunkAt(selected)) {
            type = ProxyControllerBindings.hubType(level, selected);
            hub = selected;
            computer = clicked;
        }
        // Returns early when the hub type's bit is missing from the available mask, for example
        // type 1 with mask 1 gives 1 & 2 = 0.
        if (type < 0 || (ProxyControllerBindings.availableTypes() & (1 << type)) == 0)
            return;
        BlockEntity computerBlock = computer != null && level.hasChunkAt(computer)
                ? level.getBlockEntity(computer) : null;
        var bindings = ProxyControllerBindings.of(computerBlock);
        // Without bindings, the click is handled only when the clicked block is itself the hub,
        // which starts a new selection.
        if (bindings == null && !hub.equals(clicked))
            return;
        if (bindings != null && !level.mayInteract(event.getEntity(), computer))
            return;
        // The state change happens only on the server, but both sides cancel with SUCCESS so the
        // block's default interaction does not run.
        if (!level.isClientSide) {
            if (bindings == null) {
                FlightControlToolGunItem.setSelected(event.getItemStack(), clicked);
                event.getEntity().displayClientMessage(Component.translatable("gui.create_flight_control.remote.hub_selected"), true);
            } else if (!FlightControlToolGunItem.areSameSublevel(
                    level, computer, computerBlock, hub, level.getBlockEntity(hub))) {
                // Nothing is linked when the computer and the hub are on different sublevels.
                event.getEntity().displayClientMessage(Component.translatable(
                        "item.create_flight_control.flight_control_tool_gun.not_same_sublevel"), true);
            } else {
                // Clearing the selection after linking makes the next click start a fresh pairing.
                bindings.linkHub(type, hub);
                FlightControlToolGunItem.clearSelected(event.getItemStack());
                event.getEntity().displayClientMessage(Component.translatable("gui.create_flight_control.remote.hub_changed"), true);
            }
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
