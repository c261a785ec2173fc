/*
 * Builds a per-thread snapshot that maps child sublevels to the enabled creative flight computer
 * and mount carrying them. Later queries on the same thread can then ask whether a body is a
 * decorative flap body. prepare must run before contains or hasBodies on that thread, and clear
 * discards the snapshot. contains rechecks every condition at query time, because state may change
 * after prepare.
 */
package ace.flight.compat;

import ace.flight.api.IFCCDecorativeFlapMount;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class DecorativeFlapBodies {
    private record Owner(CreativeFlightControlComputerBlockEntity computer,
                         IFCCDecorativeFlapMount mount) {
        /**
         * Every condition must hold. The computer is enabled, the mount is assembled and still
         * carries this exact body, and the mount's block entity is not removed. The computer must
         * also list the mount as connected, and the mount's link must point back at the computer.
         */
        boolean valid(SubLevel body) {
            return computer.isComputerEnabled()
                    && mount.isFCCMountAssembled()
                    && mount.getFCCMountedSubLevel() == body
                    && mount instanceof BlockEntity entity
                    && !entity.isRemoved()
                    && computer.getDecorativeFlaps()
                    .isMountConnected(entity.getBlockPos())
                    && computer.getBlockPos()
                    .equals(mount.getFCCMountLinkedComputerPos());
        }
    }

    /**
     * Each thread sees only the frame it prepared. Without prepare, the frame is null and contains
     * returns false.
     */
    private static final ThreadLocal<Map<SubLevel, Owner>> FRAME =
            new ThreadLocal<>();

    private DecorativeFlapBodies() {
    }

    public static void prepare(ServerSubLevelContainer container) {
        IdentityHashMap<SubLevel, Owner> owners = new IdentityHashMap<>();
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) {
                continue;
            }
            for (BlockEntitySubLevelActor actor :
                    body.getPlot().getBlockEntityActors()) {
                if (
                        actor instanceof CreativeFlightControlComputerBlockEntity computer
                                && computer.isComputerEnabled()) {
                    for (CreativeFlapController.PhysicalMount mount :
                            computer.getDecorativeFlaps().physicalMounts()) {
                        if (mount.mount().getFCCMountedSubLevel()
                                instanceof SubLevel child) {
                            // Identity-keyed, so if two mounts report the same child, the later
                            // one replaces the earlier.
                            owners.put(child, new Owner(computer, mount.mount()));
                        }
                    }
                }
            }
        }
        FRAME.set(owners);
    }

    public static boolean contains(SubLevel body) {
        Map<SubLevel, Owner> frame = FRAME.get();
        Owner owner = frame == null ? null : frame.get(body);
        return owner != null && owner.valid(body);
    }

    public static boolean hasBodies() {
        Map<SubLevel, Owner> frame = FRAME.get();
        return frame != null && !frame.isEmpty();
    }

    public static void clear() {
        FRAME.remove();
    }
}
