/*
 * Contract for a block that runs navigation: it exposes its position, control network, vehicle and
 * thrust snapshots, and the containing body. It also drives a navigation lease, acquiring it and
 * publishing commands in one step, then renewing, publishing under, or releasing it with an
 * identity and a lease token.
 */
package ace.flight.navigation;

import ace.flight.physics.AttitudeTargetUtil;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface NavigationComputer {
    BlockPos getBlockPos();

    /**
     * Null means the computer offers no fixed-wing settings.
     */
    default FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        return null;
    }

    /**
     * Null means no direct orbit limits are offered.
     */
    default CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        return null;
    }

    boolean hasReciprocalControllerAt(BlockPos chunkControllerPos);

    void removeControllerAt(BlockPos chunkControllerPos);

    NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos legacyChunkOwner, long expiryGameTime);

    NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot();

    /**
     * Null when the implementor is not a block entity or has no level yet, and when the sub-level
     * lookup throws any exception.
     */
    default Object navigationBodyIdentity() {
        if (!(this instanceof BlockEntity block) || block.getLevel() == null) return null;
        try {
            return AttitudeTargetUtil.getContainingSubLevel(block.getLevel(), getBlockPos(), block);
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * Thrust is derived from the vehicle state passed in, so callers pass the snapshot they
     * already hold.
     */
    NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot state);

    /**
     * Acquires the lease for the given domains and publishes the first commands at the given
     * sequence in one call.
     */
    NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(
            NavigationLeaseIdentity identity,
            long expiryGameTime,
            Set<NavigationControlDomain> domains,
            long sequence,
            Map<NavigationControlDomain, NavigationControlCommand> commands
    );

    NavigationLeaseBroker.Status renewNavigationLease(
            NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token
    );

    NavigationLeaseBroker.Status publishNavigationCommands(
            NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token,
            long expiryGameTime,
            Map<NavigationControlDomain, NavigationControlCommand> commands
    );

    NavigationLeaseBroker.Status releaseNavigationLease(
            NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token
    );
}
