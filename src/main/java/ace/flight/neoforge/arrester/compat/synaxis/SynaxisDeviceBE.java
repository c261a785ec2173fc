/*
 * A block entity that installs a SynaxisDeviceSupport as its support object. It offers two
 * settings openers: openSettings keeps DeviceBE's behaviour, while openSynaxisSettings uses the
 * SynaxisDeviceAccess default.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.DeviceBE;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** Core BE carrying the Synaxis support, with a separate Synaxis menu opener. */
public final class SynaxisDeviceBE extends DeviceBE implements SynaxisDeviceAccess {
    public SynaxisDeviceBE(BlockPos p, BlockState s) { super(p, s); support = new SynaxisDeviceSupport(this); }
    /**
     * The cast holds because the constructor assigns a SynaxisDeviceSupport to support.
     */
    @Override public SynaxisDeviceSupport synaxisSupport() { return (SynaxisDeviceSupport) support; }
    @Override public boolean openSettings(ServerPlayer p) { return super.openSettings(p); }
    /**
     * Explicitly selects the interface default, which the openSettings override above bypasses.
     */
    public boolean openSynaxisSettings(ServerPlayer p) { return SynaxisDeviceAccess.super.openSettings(p); }
}
