/*
 * Runs a full arrest inside a started server. The player strings an arrester wire between two
 * concrete blocks ten blocks apart along z. A Sable sub-level carrying an east-facing tail hook is
 * then launched east at 20 m/s toward the wire, and the server is ticked 160 times. Each tick the
 * test cancels the body's vertical velocity. It expects a capture on the wire, eastward speed
 * under 0.01, and angular speed never above 1e-6.
 */
package ace.flight.neoforge.arrester;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** With Synaxis loaded, a body flying east at 20 m/s drops its tail hook across a deck wire strung by the player. */
class SynaxisArrestTest {
    @Test
    void hookedBodyStopsAlongTheWireWithoutSpinning() throws Exception {
        MinecraftServer server = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server();
        ServerLevel level = server.overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        player.setPos(-300.5, 64, -300.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArresterWires.WIRE.get()));
        // Uses the wire item on the top face of each concrete block in turn, at z = -305 and z =
        // -295; the anchor block entity is then read from just above the first one.
        for (BlockPos ground : new BlockPos[]{new BlockPos(-300, 63, -305), new BlockPos(-300, 63, -295)}) {
            level.setBlock(ground, Blocks.WHITE_CONCRETE.defaultBlockState(), Block.UPDATE_ALL);
            ArresterWires.WIRE.get().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        }
        DeviceBE wire = (DeviceBE) level.getBlockEntity(new BlockPos(-300, 64, -305));
        // Calls enableShared(true) on the anchor whose sharedStatus() the final assertion reads
        // for the capture.
        wire.enableShared(true);

        // Plot position of the hook: the centre block of chunk (90, 90) at y = 64, that is (1448,
        // 64, 1448).
        BlockPos hookAt = new BlockPos(90 * 16 + 8, 64, 90 * 16 + 8);
        Vector3d centre = new Vector3d(hookAt.getX() + 0.5, hookAt.getY() + 0.5, hookAt.getZ() + 0.5);
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        // The hook block, at the centre of mass, starts 12 blocks short of the wire, its tip hanging
        // a quarter block below the wire's height.
        ServerSubLevel body = container.createSubLevel(new ChunkPos(90, 90), 0,
                new Pose3d(new Vector3d(-311.5, 65.5, -299.5), new Quaterniond(), centre, new Vector3d(1, 1, 1)),
                new MassTracker(1000, centre, new Matrix3d().scaling(1000)),
                new Vector3d(centre).sub(4, 4, 4), new Vector3d(centre).add(4, 4, 4));
        try {
            // Heading EAST points the hook along +x, the direction the body is launched in, and
            // requestEnabled(true) is then asked of its block entity.
            level.setBlock(hookAt, ArresterWires.HOOK.get().defaultBlockState().setValue(DeviceBlock.HEADING, Direction.EAST), Block.UPDATE_ALL);
            ((DeviceBE) level.getBlockEntity(hookAt)).requestEnabled(true);
            // The physics handle is the only way the test pushes the body: 20 along +x and no
            // added spin.
            RigidBodyHandle handle = container.physicsSystem().getPhysicsHandle(body);
            handle.addLinearAndAngularVelocity(new Vector3d(20, 0, 0), new Vector3d());
            double maxSpin = 0;
            // 160 server ticks is 8 seconds at 20 ticks per second; the run must finish its arrest
            // within that.
            for (int tick = 0; tick < 160; tick++) {
                server.tickServer(() -> true);
                // Nothing collides here, so the deck holding the body up is played by cancelling its fall.
                handle.addLinearAndAngularVelocity(new Vector3d(0, -handle.getLinearVelocity(new Vector3d()).y, 0), new Vector3d());
                // Tracks the largest angular speed over the whole run rather than only at the end,
                // so even a brief wobble fails the last assertion.
                maxSpin = Math.max(maxSpin, handle.getAngularVelocity(new Vector3d()).length());
            }
            double speed = handle.getLinearVelocity(new Vector3d()).x;
            // A body that stopped without a recorded capture, or one that is captured but still
            // creeping east, fails here.
            assertTrue(wire.sharedStatus().captured() && Math.abs(speed) < 0.01, "speed left " + speed);
            // Pulled at its centre of mass, the body has nothing to turn it.
            assertTrue(maxSpin < 1e-6, "spun up to " + maxSpin);
        } finally {
            // Removes the body whether or not the assertions pass.
            body.markRemoved();
        }
    }
}
