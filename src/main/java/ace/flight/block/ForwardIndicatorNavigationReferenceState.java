/*
 * Caches the latest navigation forward-reference snapshot for each link target and stamps each new
 * snapshot with a revision from one counter shared by all targets. refresh resolves the target's
 * current link and keeps the old snapshot, with the same revision, when status, facing and source
 * position are unchanged. changed always issues a new revision. snapshot only reads the cache,
 * seeding a missing entry with revision 0.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 正向指示器链接目标的导航前向参考快照发布器。
 * 刷新与变更路径均在提交栅栏的写锁内执行。
 */
final class ForwardIndicatorNavigationReferenceState {
    /**
     * Weak keys let the entry of an unreferenced target be dropped. The map is not thread-safe, so
     * every access holds its monitor, which also guards nextRevision.
     */
    private static final Map<ForwardIndicatorLinkTarget, NavigationForwardReferenceSnapshot> SNAPSHOTS =
            new WeakHashMap<>();
    /**
     * Holds the last issued revision and is pre-incremented, so the first issued revision is 1 and
     * every issued revision is above the seed value 0.
     */
    private static long nextRevision;

    private ForwardIndicatorNavigationReferenceState() {}

    static NavigationForwardReferenceSnapshot snapshot(ForwardIndicatorLinkTarget target) {
        synchronized (SNAPSHOTS) {
            return SNAPSHOTS.computeIfAbsent(target, ignored ->
                    NavigationForwardReferenceSnapshot.missing(0L));
        }
    }

    static NavigationForwardReferenceSnapshot refresh(ForwardIndicatorLinkTarget target) {
        return NavigationControlCommitFence.withWriteLock(
                () -> publish(target, resolve(target), false));
    }

    static NavigationForwardReferenceSnapshot changed(ForwardIndicatorLinkTarget target) {
        return NavigationControlCommitFence.withWriteLock(
                () -> publish(target, resolve(target), true));
    }

    private static NavigationForwardReferenceSnapshot publish(
            ForwardIndicatorLinkTarget target,
            Resolved resolved,
            boolean forceRevision) {
        synchronized (SNAPSHOTS) {
            NavigationForwardReferenceSnapshot previous = SNAPSHOTS.get(target);
            if (previous == null) previous = NavigationForwardReferenceSnapshot.missing(0L);
            // Suppose the previous snapshot is VALID with facing F, source P and revision 5. If
            // refresh resolves the same three values it returns revision 5 unchanged, while
            // changed with the same values returns a new, higher revision.
            if (!forceRevision && resolved.matches(previous)) {
                SNAPSHOTS.put(target, previous);
                return previous;
            }
            // Throws instead of wrapping, so revisions never repeat or go backwards.
            if (nextRevision == Long.MAX_VALUE) {
                throw new IllegalStateException("navigation forward-reference revision exhausted");
            }
            NavigationForwardReferenceSnapshot next = resolved.toSnapshot(++nextRevision);
            SNAPSHOTS.put(target, next);
            return next;
        }
    }

    /**
     * Resolves in this order: no link gives MISSING, no level or an unloaded source gives
     * SOURCE_UNLOADED, a non-indicator block entity gives INVALID, and anything else gives VALID
     * with the indicator's facing. It runs outside the SNAPSHOTS monitor but inside the write
     * lock.
     */
    private static Resolved resolve(ForwardIndicatorLinkTarget target) {
        BlockEntity targetBlockEntity = target.forwardIndicatorTargetBlockEntity();
        BlockPos sourcePos = target.getLinkedForwardIndicatorPos();
        if (sourcePos == null) {
            return new Resolved(NavigationForwardReferenceSnapshot.Status.MISSING, null, null);
        }
        Level level = targetBlockEntity == null ? null : targetBlockEntity.getLevel();
        if (level == null || !level.isLoaded(sourcePos)) {
            return new Resolved(
                    NavigationForwardReferenceSnapshot.Status.SOURCE_UNLOADED, null, sourcePos);
        }
        if (!(level.getBlockEntity(sourcePos) instanceof ForwardIndicatorBlockEntity indicator)) {
            return new Resolved(NavigationForwardReferenceSnapshot.Status.INVALID, null, sourcePos);
        }
        BodyForwardFacing facing = indicator.getForwardFacing();
        // As a side effect, a VALID resolution also pushes the indicator's facing into the target.
        // When the facing changed, it calls onForwardIndicatorLinkChanged directly rather than the
        // full publish path.
        if (target.applyForwardIndicatorFacing(facing)) target.onForwardIndicatorLinkChanged();
        return new Resolved(NavigationForwardReferenceSnapshot.Status.VALID, facing, sourcePos);
    }

    private record Resolved(
            NavigationForwardReferenceSnapshot.Status status,
            BodyForwardFacing facing,
            BlockPos sourcePos) {
        private boolean matches(NavigationForwardReferenceSnapshot snapshot) {
            return status == snapshot.status()
                    && facing == snapshot.facing()
                    && Objects.equals(sourcePos, snapshot.sourcePos());
        }

        private NavigationForwardReferenceSnapshot toSnapshot(long revision) {
            return switch (status) {
                case VALID -> NavigationForwardReferenceSnapshot.valid(facing, sourcePos, revision);
                case MISSING -> NavigationForwardReferenceSnapshot.missing(revision);
                case SOURCE_UNLOADED -> NavigationForwardReferenceSnapshot.sourceUnloaded(
                        sourcePos, revision);
                case INVALID -> NavigationForwardReferenceSnapshot.invalid(sourcePos, revision);
            };
        }
    }
}
