/*
 * Smooths the hook deployment and keeps a local recovery timer for rendering. tick runs once per
 * client tick and eases toward a target taken from the latest status. accept runs when a new
 * status arrives and restarts or resyncs the timer, recording where the recovery visual starts.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.core.HookAnimation;
import ace.flight.neoforge.arrester.core.V3;

/** Client-only visual timing; physics remains server-authoritative. */
public final class DeviceAnimation {
    public float deployment, previousDeployment;
    public double clientRecoveryTime = -1;
    public V3 renderedWireContact, recoveryVisualStart;

    public void tick(boolean enabled, DeviceStatus status) {
        previousDeployment = deployment;
        if (status.recovering()) {
            // Advances 0.05 per tick from whichever is larger, the server's time or the local one,
            // capped at 2.95, where DeviceStatus stops counting as recovering.
            clientRecoveryTime = Math.min(2.95, Math.max(status.recoveryTime(), clientRecoveryTime) + 0.05);
        } else clientRecoveryTime = -1;
        // A captured status with a deployment of at least 0 is followed directly; otherwise
        // HookAnimation picks the target.
        double target = status.captured() && status.hookDeployment() >= 0
                ? status.hookDeployment() : HookAnimation.target(enabled, status.captured());
        // Closes 35% of the remaining gap each tick, for example from 0 toward 1: 0.35, then
        // 0.5775.
        deployment += (float)(target - deployment) * 0.35f;
    }

    public void accept(DeviceStatus previous, DeviceStatus current) {
        if (current.recovering()) {
            if (!previous.recovering()) {
                clientRecoveryTime = current.recoveryTime();
                // The rendered wire contact is kept as the start point only when recovery begins
                // straight from a capture.
                recoveryVisualStart = previous.captured() ? renderedWireContact : null;
            } else clientRecoveryTime = Math.max(clientRecoveryTime, current.recoveryTime());
        } else {
            clientRecoveryTime = -1;
            recoveryVisualStart = null;
        }
    }
}
