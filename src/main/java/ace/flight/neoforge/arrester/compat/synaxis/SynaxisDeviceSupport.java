/*
 * Connects an arrester device block entity to the Synaxis network and the Cimulink plant bus.
 * beginTick syncs network infrastructure and wireless redstone links, endTick lets the network
 * support finish its server tick, and updateBus registers or refreshes a BusPort under this
 * object's endpoint id. That id ties registration, save and load together.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.compat.DeviceSupport;
import ace.flight.neoforge.arrester.core.DeviceControl;
import ace.flight.neoforge.arrester.physics.api.BodyId;

import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntitySupport;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.verr1.synaxis.foundation.redstone.RedstoneSideMask;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class SynaxisDeviceSupport implements DeviceSupport {
    private final DeviceBE be;
    private final DeviceUi ui;
    private final NetworkBlockEntitySupport network;

    /**
     * Assumes the block entity also implements SynaxisDeviceAccess; the constructor makes the same
     * cast, so a device without it fails as soon as this support is constructed.
     */
    private SynaxisDeviceAccess access() { return (SynaxisDeviceAccess) be; }

    @Override
    public boolean nativeRedstone() { return true; }
    @Override
    public boolean toggleInput() { return redstoneToggle; }
    @Override
    public boolean releaseInput() { return redstoneRelease; }

    private EndpointId endpointId = EndpointId.random();
    private BusPort nativePort;
    /**
     * Runtime ticks between forced refreshes: a port last refreshed at tick 200 is refreshed again
     * at tick 300 even if nothing else changed.
     */
    static final int BUS_REFRESH_INTERVAL = 100;
    private long lastBusRefresh;
    private BodyId registeredBody;
    private String registeredName;
    /**
     * False until the first beginTick after creation or close, so links sync at once instead of
     * waiting for the next 20-tick boundary.
     */
    private boolean linksInitialized;
    public boolean redstoneToggle, redstoneRelease;

    public SynaxisDeviceSupport(DeviceBE be) { this.be = be; this.ui = new DeviceUi(be); this.network = new NetworkBlockEntitySupport((SynaxisDeviceAccess) be, ui); }

    public NetworkBlockEntitySupport network() { return network; }
    public EndpointId endpointId() { return endpointId; }

    @Override public void beginTick() {
        access().ensureNetworkInfrastructure();
        if (!linksInitialized) { access().redstone().syncWirelessLinks(); linksInitialized = true; }
        if (be.getLevel().getGameTime() % 20L == 0) access().redstone().syncWirelessLinks();
    }
    @Override public void refreshRedstone() { access().redstone().refreshDirectInputs(); }
    @Override public void endTick() { network.afterServerTick(); }
    @Override public void changed() { ui.changed(); }
    @Override public void unregisterBus() { if (nativePort != null && be.getLevel() instanceof ServerLevel s) { CimulinkWorldRuntimes.forLevel(s).unregisterPlantPort(nativePort.endpointId()); nativePort = null; } }

    @Override public void updateBus(BodyId body) {
        // Only hooks and owning devices keep a bus port, the same rule the provider in
        // SynaxisIntegration applies.
        if (!be.hook() && !be.owner) { unregisterBus(); return; }
        if (!(be.getLevel() instanceof ServerLevel s)) return;
        var rt = CimulinkWorldRuntimes.forLevel(s); long tick = rt.runtime().tick(); String name = be.deviceName();
        if (nativePort == null) {
            // If the directory already files this id at another block position, the id belongs
            // elsewhere, so the device takes a fresh random id and marks itself changed so the new
            // id gets saved.
            Optional<PlantRecord> old = rt.runtime().plantDirectory().get(endpointId);
            if (old.isPresent() && !old.get().address().pos().equals(be.getBlockPos())) endpointId = EndpointId.random();
            if (old.isPresent() && !old.get().address().pos().equals(be.getBlockPos())) be.setChanged();
            nativePort = new BusPort(be, endpointId); rt.registerPlantPort(nativePort); lastBusRefresh = tick; registeredBody = body; registeredName = name;
            return;
        }
        // Refresh when the interval has elapsed, when the runtime tick went backwards, when body
        // or name differ from the last registration, or when the directory has lost the record.
        if (tick - lastBusRefresh >= BUS_REFRESH_INTERVAL || tick < lastBusRefresh || !body.equals(registeredBody) || !name.equals(registeredName)
                || rt.runtime().plantDirectory().get(endpointId).isEmpty()) {
            rt.refreshPlantPort(nativePort); lastBusRefresh = tick; registeredBody = body; registeredName = name;
        }
    }

    @Override public void close() { network.clearRuntimeLinksAndSessions(); linksInitialized = false; unregisterBus(); }
    @Override public void resetInputs() { redstoneToggle = redstoneRelease = false; }
    @Override public void save(CompoundTag tag, HolderLookup.Provider registries) { tag.putUUID("EndpointId", endpointId.value()); access().redstone().writePersistent(tag, registries); }

    @Override public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // A port registered under the old id is unregistered before the stored id replaces it, so
        // no port stays under an id this device no longer uses.
        if (tag.hasUUID("EndpointId")) { EndpointId loaded = EndpointId.of(tag.getUUID("EndpointId")); if (!loaded.equals(endpointId)) unregisterBus(); endpointId = loaded; }
        DeviceControl legacy;
        // Legacy saves hold side indices under ToggleSide and optional ReleaseSide, -1 meaning
        // none; values the DeviceControl constructor rejects with IllegalArgumentException fall
        // back to defaults.
        try { legacy = tag.contains("ToggleSide") ? new DeviceControl(tag.getInt("ToggleSide"), tag.contains("ReleaseSide") ? tag.getInt("ReleaseSide") : -1) : DeviceControl.defaults(); }
        catch (IllegalArgumentException ignored) { legacy = DeviceControl.defaults(); }
        access().redstone().readPersistent(tag, registries);
        // For hooks whose tag has no synaxis_redstone entry, legacy sides are migrated: slot 0
        // gets the toggle side and slot 1 the release side, each as one enabled channel masked to
        // the direction with that 3D data value; negative sides and null channels are skipped.
        if (be.hook() && !tag.contains("synaxis_redstone")) {
            int[] sides = {legacy.toggleSide(), legacy.releaseSide()};
            var slots = access().redstone().slots();
            for (int i = 0; i < sides.length; i++) if (sides[i] >= 0) {
                var channel = slots.get(i).addChannel();
                if (channel != null) { channel.side().setEnabled(true); channel.side().setSideMask(RedstoneSideMask.of(Direction.from3DDataValue(sides[i]))); }
            }
        }
        resetInputs();
    }
}
