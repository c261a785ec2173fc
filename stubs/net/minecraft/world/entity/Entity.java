// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import dev.ryanhcode.sable.Sable;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Position, rotation, vehicle and liveness of a thing in a level. */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    protected UUID uuid = UUID.randomUUID();
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private boolean removed;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        // Minecraft gives the custom name if one is set, else the type's description; this stub
        // gives the type's name as literal text.
        return Component.literal(type.toString());
    }

    // --- position and rotation ---

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** A 0.6 by 1.8 box standing on the position. */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public float getEyeHeight() {
        // Always 0 in this stub, unlike Minecraft, which takes it from the entity's size and pose.
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored here; Minecraft interpolates between the previous and
        // current position.
        return getEyePosition();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    /** The unit look vector from pitch (x rotation) and yaw (y rotation), in degrees. */
    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored here; Minecraft interpolates the rotations from xRotO and
        // yRotO.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** The horizontal facing from the yaw: 0 is south, 90 west, 180 north, 270 east. */
    public Direction getDirection() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** With Sable in the host, a point (or this entity) in a body's plot counts where the body holds it in the world. */
    public double distanceToSqr(double x, double y, double z) {
        return Sable.HELPER.distanceSquaredWithSubLevels(level, Sable.HELPER.projectOutOfSubLevel(level, position), x, y, z);
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    /** The first block the eye ray hits within {@code distance}, stepping through the block shapes. */
    public HitResult pick(double distance, float partialTick, boolean includeFluids) {
        // includeFluids is ignored here; Minecraft passes it to the ray clip as its fluid mode.
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        int steps = (int) Math.ceil(distance * 8.0);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, (double) i / steps));
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = level().getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            Vec3 best = null;
            AABB bestBox = null;
            for (AABB box : state.getShape(level(), pos).toAabbs()) {
                AABB moved = box.move(pos.getX(), pos.getY(), pos.getZ());
                Vec3 hit = moved.clip(from, to).orElse(null);
                if (hit != null && (best == null || from.distanceToSqr(hit) < from.distanceToSqr(best))) {
                    best = hit;
                    bestBox = moved;
                }
            }
            if (best != null) {
                return new BlockHitResult(best, faceOf(best, bestBox), pos, false);
            }
        }
        Vec3 dir = to.subtract(from);
        return BlockHitResult.miss(to, Direction.getNearest(-dir.x, -dir.y, -dir.z), BlockPos.containing(to));
    }

    /** The face of the box the hit lies on: the axis where the hit's offset from the centre reaches the box's half size. */
    private static Direction faceOf(Vec3 hit, AABB box) {
        Vec3 local = hit.subtract(box.getCenter());
        return Direction.getNearest(local.x / (box.maxX - box.minX), local.y / (box.maxY - box.minY), local.z / (box.maxZ - box.minZ));
    }

    // --- state ---

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag; Minecraft also records a removal reason and notifies the level.
        removed = true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        // Always succeeds here; Minecraft returns false when the rider or vehicle cannot take the
        // other.
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }
}
