/*
 * Hands out a Rapier voxel collider for each adjustable-shape block position. The collider is
 * filled with the boxes of the block's geometry in its current orientation. It is returned
 * unchanged while the geometry and orientation stay the same. Each position owns a slot of two
 * collider buffers that alternate on each rebuild. release and releaseSection return a slot's
 * buffers to a spare pool keyed by friction, volume and restitution, and get draws from that pool
 * before it creates a new collider.
 */
package ace.flight.neoforge.compat;

import ace.flight.shape.AdjustableBlockShape;
import ace.flight.shape.AdjustableShapeBlock;
import ace.flight.shape.BlockShapeOrientation;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Owns reusable Rapier voxel colliders for adjustable shapes, rebuilt when the geometry changes
 * and pooled by physical material
 */
public final class AdjustableShapeRapierColliders {
    /**
     * Keys are immutable copies, so a mutable position passed to get cannot later change a stored
     * key.
     */
    private final Map<BlockPos, Slot> slots = new HashMap<>();
    /**
     * Colliders are created with a fixed friction, volume and restitution, so spares go back only
     * to slots with an equal material.
     */
    private final Map<Material, ArrayDeque<RapierVoxelColliderData>> spare = new HashMap<>();

    /**
     * Returns null for blocks that are not adjustable shapes.
     */
    public RapierVoxelColliderData get(final Level level, final BlockPos pos, final BlockState state) {
        if (!(state.getBlock() instanceof AdjustableShapeBlock shapedBlock)) {
            return null;
        }
        final AdjustableBlockShape shape = shapedBlock.geometry(level, pos);
        final Material material = new Material(
                PhysicsBlockPropertyHelper.getFriction(state),
                PhysicsBlockPropertyHelper.getVolume(state),
                PhysicsBlockPropertyHelper.getRestitution(state));
        final Shape key = new Shape(shape, shapedBlock.shapeOrientation(state));
        Slot slot = this.slots.get(pos);
        // A material change makes both buffers unfit, so they go back to the old material's pool
        // and a fresh slot replaces this one.
        if (slot != null && !slot.material.equals(material)) {
            release(pos);
            slot = null;
        }
        if (slot == null) {
            slot = new Slot(material);
            this.slots.put(pos.immutable(), slot);
        }
        // Record equality compares geometry and basis, so an unchanged shape gets the current
        // buffer with no rebuild.
        if (key.equals(slot.shape)) {
            return slot.data[slot.active];
        }

        // Alternate between two colliders so the previously returned one is not rebuilt in place
        slot.active = 1 - slot.active;
        RapierVoxelColliderData data = slot.data[slot.active];
        // An empty buffer index is filled from the material's spare pool, or by a new collider
        // when that pool is empty.
        if (data == null) {
            final ArrayDeque<RapierVoxelColliderData> pool =
                    this.spare.computeIfAbsent(material, ignored -> new ArrayDeque<>());
            data = pool.pollFirst();
            if (data == null) {
                data = Rapier3D.createVoxelColliderEntry(
                        material.friction, material.volume, material.restitution, false, null);
            }
            slot.data[slot.active] = data;
        }
        data.clearBoxes();
        // The lambda needs an effectively final variable, and data is reassigned above.
        final RapierVoxelColliderData output = data;
        shape.collision(key.basis).forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                output.addBox(new Vector3d(minX, minY, minZ), new Vector3d(maxX, maxY, maxZ)));
        slot.shape = key;
        return data;
    }

    public void release(final BlockPos pos) {
        final Slot slot = this.slots.remove(pos);
        if (slot == null) {
            return;
        }
        final ArrayDeque<RapierVoxelColliderData> pool =
                this.spare.computeIfAbsent(slot.material, ignored -> new ArrayDeque<>());
        for (final RapierVoxelColliderData entry : slot.data) {
            if (entry != null) {
                pool.addLast(entry);
            }
        }
    }

    public void releaseSection(final int x, final int y, final int z) {
        // Iterates over a copy because release removes keys, which would break a live key-set
        // iteration.
        for (final BlockPos pos : new ArrayList<>(this.slots.keySet())) {
            // Shifting by four gives the 16-block section coordinate and floors negatives, so x =
            // -1 lies in section -1 and x = 17 in section 1.
            if (pos.getX() >> 4 == x && pos.getY() >> 4 == y && pos.getZ() >> 4 == z) {
                release(pos);
            }
        }
    }

    private record Material(double friction, double volume, double restitution) {
    }

    private record Shape(AdjustableBlockShape geometry, BlockShapeOrientation.Basis basis) {
    }

    private static final class Slot {
        final Material material;
        final RapierVoxelColliderData[] data = new RapierVoxelColliderData[2];
        /**
         * Starts at 0, so the first build flips to index 1 and fills it.
         */
        int active;
        Shape shape;

        Slot(final Material material) {
            this.material = material;
        }
    }
}
