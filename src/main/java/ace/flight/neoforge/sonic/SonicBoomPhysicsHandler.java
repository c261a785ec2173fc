/*
 * After each physics tick, snapshots every live sub-level's velocity, bounds, mass and sonic boom
 * settings, then decides for each whether to send a boom cloud packet to nearby players. A
 * sub-level with no enabled settings, or one that sits close to a larger enabled sub-level moving
 * at a similar velocity, has its state dropped, so only the larger body booms. BoomState entries
 * in STATES, keyed by sub-level UUID, give each body a rising-edge trigger with hysteresis and a
 * cooldown. registerHooks must run before any of this happens, and stale states are pruned
 * periodically.
 */
package ace.flight.neoforge.sonic;

import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.network.SonicBoomCloudPayload;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SonicBoomPhysicsHandler {

    /**
     * Hysteresis width in the same units as the speed threshold: with a threshold of 40, speed
     * must fall below 25 before another boom can arm.
     */
    private static final double RESET_SPEED_DELTA = 15.0;

    /**
     * Static and keyed only by UUID, so one map serves every level the hook runs for; entries
     * leave when settings vanish, a parent takes over, or cleanup finds them stale.
     */
    private static final Map<UUID, BoomState> STATES = new ConcurrentHashMap<>();

    private static boolean hooksRegistered;

    private SonicBoomPhysicsHandler() {
    }

    /**
     * The flag keeps repeated calls from adding the post-physics listener more than once.
     */
    public static void registerHooks() {
        if (hooksRegistered) {
            return;
        }

        SableEventPlatform.INSTANCE.onPostPhysicsTick(SonicBoomPhysicsHandler::postPhysicsTick);
        hooksRegistered = true;
    }

    public static void postPhysicsTick(final SubLevelPhysicsSystem physicsSystem, final double deltaTime) {
        if (!SonicBoomConfig.ENABLED.get()) {
            return;
        }

        final ServerLevel level = physicsSystem.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        final long gameTime = level.getGameTime();
        // Every snapshot is built before any check runs, because parent detection compares each
        // sub-level against all others from the same tick.
        final List<SubLevelSnapshot> snapshots = new ArrayList<>();

        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            final SubLevelSnapshot snapshot = createSnapshot(physicsSystem, subLevel);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }

        for (final SubLevelSnapshot snapshot : snapshots) {
            checkSubLevel(level, snapshot, snapshots, gameTime);
        }

        // Runs on multiples of 200 ticks with a 400-tick staleness cutoff, so an unseen state is
        // pruned somewhere between 401 and 600 ticks after it was last seen.
        if (gameTime % 200L == 0L) {
            cleanupOldStates(gameTime);
        }
    }

    private static SubLevelSnapshot createSnapshot(
            final SubLevelPhysicsSystem physicsSystem,
            final ServerSubLevel subLevel
    ) {
        // Sub-levels rejected here are absent from the snapshot list, so they neither boom nor
        // count as anyone's parent this tick.
        if (subLevel.isRemoved() || subLevel.getUniqueId() == null) {
            return null;
        }

        final RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
        if (handle == null || !handle.isValid()) {
            return null;
        }

        // Size, largest dimension and volume all come from the bounding box, so volume is the box
        // volume, not a block count.
        final Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        final BoundingBox3dc bounds = subLevel.boundingBox();
        final Vector3d center = bounds.center(new Vector3d());
        final Vector3d size = bounds.size(new Vector3d());
        final double largestDimension = Math.max(size.x(), Math.max(size.y(), size.z()));
        final double volume = size.x() * size.y() * size.z();
        final double mass = subLevel.getMassTracker().getMass();
        final SonicBoomRuntimeSettings sonicSettings = findSonicBoomSettings(subLevel);

        return new SubLevelSnapshot(subLevel, velocity, velocity.length(), center, size, largestDimension, volume,
                mass, sonicSettings);
    }

    private static void checkSubLevel(
            final ServerLevel level,
            final SubLevelSnapshot snapshot,
            final List<SubLevelSnapshot> snapshots,
            final long gameTime
    ) {
        final ServerSubLevel subLevel = snapshot.subLevel;
        final UUID id = subLevel.getUniqueId();
        final SonicBoomRuntimeSettings settings = snapshot.sonicSettings;
        // Dropping the state means a re-enabled sub-level starts with no cooldown and an unarmed
        // trigger.
        if (settings == null || !settings.enabled) {
            STATES.remove(id);
            return;
        }

        if (hasLikelyParentWithSonicBoom(snapshot, snapshots)) {
            STATES.remove(id);
            return;
        }

        final BoomState state = STATES.computeIfAbsent(id, ignored -> new BoomState());
        state.lastSeenTick = gameTime;

        final double threshold = settings.speedThreshold;
        // A boom needs an upward crossing and an expired cooldown; if the cooldown blocks the
        // crossing, wasAboveThreshold still turns true, so nothing fires until speed drops below
        // the reset level and crosses again.
        if (snapshot.speed >= threshold) {
            if (!state.wasAboveThreshold && gameTime >= state.cooldownUntilTick) {
                triggerBoom(level, subLevel, snapshot.velocity, settings);
                state.cooldownUntilTick = gameTime + SonicBoomConfig.COOLDOWN_TICKS.get();
            }
            state.wasAboveThreshold = true;
        } else if (snapshot.speed < Math.max(0.0, threshold - RESET_SPEED_DELTA)) {
            // Re-arm only after dropping clearly below the threshold, so hovering near it doesn't retrigger
            state.wasAboveThreshold = false;
        }
    }

    /**
     * A parent is any other enabled snapshot that is larger, near enough and moving alike; the
     * first match wins. Example: a child with a largest dimension of 10 allows a gap of up to 12.5
     * blocks.
     */
    private static boolean hasLikelyParentWithSonicBoom(
            final SubLevelSnapshot snapshot,
            final List<SubLevelSnapshot> snapshots
    ) {
        for (final SubLevelSnapshot parent : snapshots) {
            // Both checks exclude the snapshot itself, by record identity and by sub-level
            // identity.
            if (parent == snapshot || parent.subLevel == snapshot.subLevel) {
                continue;
            }

            final SonicBoomRuntimeSettings parentSettings = parent.sonicSettings;
            if (parentSettings == null || !parentSettings.enabled) {
                continue;
            }

            // Larger means more than 35 percent heavier or more than 1.8 times the box volume;
            // either alone is enough.
            final boolean parentIsLarger = parent.mass > snapshot.mass * 1.35 || parent.volume > snapshot.volume * 1.8;
            if (!parentIsLarger) {
                continue;
            }

            final double separation = boxSeparation(snapshot, parent);
            final double maxChildSeparation = Math.max(6.0, Math.min(32.0, snapshot.largestDimension * 1.25));
            if (separation > maxChildSeparation) {
                continue;
            }

            final double velocityDifference = snapshot.velocity
                    .sub(parent.velocity, new Vector3d())
                    .length();
            final double speedScale = Math.max(1.0, Math.max(snapshot.speed, parent.speed));
            // A candidate is rejected only when both tests fail. Example: speeds 100 and 70 along
            // one line differ by 30, which is over 20, but 30 / 100 = 0.3 is under 0.45, so it
            // still counts as a parent.
            if (velocityDifference > 20.0 && velocityDifference / speedScale > 0.45) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Gap between two axis-aligned boxes, each axis contributing zero when the boxes overlap on
     * it. Example: centers 10 apart on x with sizes 4 and 6 give a gap of 10 - 5 = 5.
     */
    private static double boxSeparation(final SubLevelSnapshot first, final SubLevelSnapshot second) {
        final double dx = Math.max(0.0, Math.abs(first.center.x() - second.center.x())
                - (first.size.x() + second.size.x()) * 0.5);
        final double dy = Math.max(0.0, Math.abs(first.center.y() - second.center.y())
                - (first.size.y() + second.size.y()) * 0.5);
        final double dz = Math.max(0.0, Math.abs(first.center.z() - second.center.z())
                - (first.size.z() + second.size.z()) * 0.5);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void triggerBoom(
            final ServerLevel level,
            final ServerSubLevel subLevel,
            final Vector3d velocity,
            final SonicBoomRuntimeSettings settings
    ) {
        final BoundingBox3dc bounds = subLevel.boundingBox();
        // The cloud is placed at the center of mass, which stays in the sub-level's local frame
        // for the payload and is turned into world space only to pick recipients.
        final Vector3d localCenterOfMass = getLocalCenterOfMass(subLevel, bounds);
        final Pose3dc pose = subLevel.logicalPose();
        final Vector3d center = pose.transformPosition(localCenterOfMass, new Vector3d());
        final Vector3d size = bounds.size(new Vector3d());
        final double largestDimension = Math.max(size.x(), Math.max(size.y(), size.z()));

        // The size multiplier is applied after the clamp, so the final radius can pass
        // MAX_CLOUD_RADIUS.
        final double radius = Mth.clamp(largestDimension * SonicBoomConfig.CLOUD_RADIUS_SCALE.get(),
                SonicBoomConfig.MIN_CLOUD_RADIUS.get(), SonicBoomConfig.MAX_CLOUD_RADIUS.get())
                * SonicBoomConfig.CLOUD_SIZE_MULTIPLIER.get();
        // The base volume plus the per-block term is clamped to MAX_VOLUME first, and the holder's
        // multiplier scales the clamped result.
        final float volume = (float) Mth.clamp(SonicBoomConfig.BASE_VOLUME.get()
                + largestDimension * SonicBoomConfig.VOLUME_PER_BLOCK.get(), 0.0, SonicBoomConfig.MAX_VOLUME.get())
                * (float) settings.volumeMultiplier;
        // Pitch is spread uniformly from 0.94 up to 1.02.
        final float pitch = 0.94f + level.random.nextFloat() * 0.08f;
        final double length = radius * SonicBoomConfig.CLOUD_LENGTH_SCALE.get();

        // A near-zero velocity has no direction, so +Z stands in rather than normalizing a zero
        // vector into NaN.
        final Vector3d forward = new Vector3d(velocity);
        if (forward.lengthSquared() < 1.0e-6) {
            forward.set(0.0, 0.0, 1.0);
        } else {
            forward.normalize();
        }

        // The direction is rotated into the sub-level's local frame to match the local center of
        // mass in the payload.
        final Vector3d localForward = pose.transformNormalInverse(forward, new Vector3d());
        if (localForward.lengthSquared() < 1.0e-6) {
            localForward.set(0.0, 0.0, 1.0);
        } else {
            localForward.normalize();
        }

        // Players within max(128, 16 × radius) of the world center receive the packet; the null
        // argument excludes no player.
        final double soundRange = Math.max(128.0, radius * 16.0);
        PacketDistributor.sendToPlayersNear(level, null, center.x(), center.y(), center.z(), soundRange,
                new SonicBoomCloudPayload(
                subLevel.getUniqueId(),
                localCenterOfMass.x(), localCenterOfMass.y(), localCenterOfMass.z(),
                localForward.x(), localForward.y(), localForward.z(),
                (float) radius, (float) length,
                SonicBoomConfig.CONE_SECTIONS.get(),
                SonicBoomConfig.CLOUD_LIFETIME_TICKS.get(),
                volume, pitch));
    }

    private static Vector3d getLocalCenterOfMass(final ServerSubLevel subLevel, final BoundingBox3dc bounds) {
        final Vector3dc centerOfMass = subLevel.getMassTracker().getCenterOfMass();
        // A finite center of mass is used as is; otherwise the world bounding-box center is mapped
        // back into the local frame through the inverse pose.
        if (isFinite(centerOfMass.x()) && isFinite(centerOfMass.y()) && isFinite(centerOfMass.z())) {
            return new Vector3d(centerOfMass);
        }

        return subLevel.logicalPose().transformPositionInverse(bounds.center(new Vector3d()), new Vector3d());
    }

    private static boolean isFinite(final double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Among enabled holders, the one with the lowest threshold wins, and a tie goes to the higher
     * volume multiplier. A null result, whether from no enabled holder or from any exception in
     * the reflective lookup, makes checkSubLevel treat the sub-level as disabled.
     */
    private static SonicBoomRuntimeSettings findSonicBoomSettings(final ServerSubLevel subLevel) {
        SonicBoomRuntimeSettings selected = null;

        try {
            // The plot and its block entity actors are looked up reflectively
            final Object plot = subLevel.getClass().getMethod("getPlot").invoke(subLevel);
            if (plot == null) {
                return null;
            }

            final Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
            if (!(actors instanceof Iterable<?> iterable)) {
                return null;
            }

            for (final Object actor : iterable) {
                // Only block entities that implement the holder interface and report boom enabled
                // become candidates; their values pass through the interface's sanitize methods
                // first.
                if (!(actor instanceof BlockEntity) || !(actor instanceof SonicBoomSettingsHolder holder) || !holder.isSonicBoomEnabled()) {
                    continue;
                }

                final SonicBoomRuntimeSettings candidate = new SonicBoomRuntimeSettings(true,
                        SonicBoomSettingsHolder.sanitizeSpeedThreshold(holder.getSonicBoomSpeedThreshold()),
                        SonicBoomSettingsHolder.sanitizeVolumeMultiplier(holder.getSonicBoomVolumeMultiplier()));
                if (selected == null || candidate.speedThreshold < selected.speedThreshold
                        || (candidate.speedThreshold == selected.speedThreshold
                        && candidate.volumeMultiplier > selected.volumeMultiplier)) {
                    selected = candidate;
                }
            }
        } catch (final Throwable ignored) {
            return null;
        }

        return selected;
    }

    private static void cleanupOldStates(final long gameTime) {
        final Iterator<Map.Entry<UUID, BoomState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, BoomState> entry = iterator.next();
            if (entry.getValue().lastSeenTick < gameTime - 400L) {
                iterator.remove();
            }
        }
    }

    /**
     * cooldownUntilTick is an absolute game time; lastSeenTick is refreshed on every tick that
     * reaches the trigger logic and drives pruning.
     */
    private static final class BoomState {
        private boolean wasAboveThreshold;
        private long cooldownUntilTick;
        private long lastSeenTick;
    }

    /**
     * The only constructor call in this class passes enabled as true, so the enabled checks
     * elsewhere act mainly on null settings.
     */
    private record SonicBoomRuntimeSettings(boolean enabled, double speedThreshold, double volumeMultiplier) {
    }

    /**
     * Holds one tick's view of a sub-level; velocity is mutable, so callers build new vectors
     * instead of changing it in place.
     */
    private record SubLevelSnapshot(
            ServerSubLevel subLevel,
            Vector3d velocity,
            double speed,
            Vector3d center,
            Vector3d size,
            double largestDimension,
            double volume,
            double mass,
            SonicBoomRuntimeSettings sonicSettings
    ) {
    }
}
