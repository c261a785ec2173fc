/*
 * An immutable status snapshot computed on the server. The shorter constructors default
 * recoveryTime and then hookDeployment to -1.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.core.V3;

import net.minecraft.core.BlockPos;

/** Server-computed observations consumed by rendering. */
public record DeviceStatus(boolean captured, double force, double payout, double rate, boolean exhausted, V3 hookLocal, BlockPos hookPosition, double recoveryTime, double hookDeployment) {
    public DeviceStatus(boolean captured, double force, double payout, double rate, boolean exhausted, V3 hookLocal,
            BlockPos hookPosition, double recoveryTime) {
        this(captured, force, payout, rate, exhausted, hookLocal, hookPosition, recoveryTime, -1);
    }

    public DeviceStatus(boolean captured, double force, double payout, double rate, boolean exhausted, V3 hookLocal,
            BlockPos hookPosition) {
        this(captured, force, payout, rate, exhausted, hookLocal, hookPosition, -1);
    }

    public DeviceStatus {
        // NaN, infinite or negative deployments become -1, and values above 1 clamp to 1; for
        // example, 1.4 becomes 1 and -0.2 becomes -1.
        hookDeployment = Double.isFinite(hookDeployment) && hookDeployment >= 0
                ? Math.clamp(hookDeployment, 0, 1) : -1;
    }

    /**
     * -1 means no recovery; a time of 2.95 or more counts as finished.
     */
    public boolean recovering() { return recoveryTime >= 0 && recoveryTime < 2.95; }

    /**
     * Not captured, all forces zero, no hook, and -1 for both recovery time and deployment.
     */
    public static final DeviceStatus IDLE = new DeviceStatus(false, 0, 0, 0, false, null, null);
}
