package ace.flight.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * A 1000 kg body (inertia 1000 on each axis) in the started mod's overworld whose plot is the one
 * chunk given, with the connected player standing by its centre block {@link #at}.
 */
final class LauncherBody {
    final ServerLevel level;
    final ServerSubLevel body;
    final BlockPos at;

    LauncherBody(int chunkX, int chunkZ, Quaterniondc orientation) throws Exception {
        // The started mod's server overworld; command() calls start with the same entry class to
        // reach its commands.
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        // Centre block of the chunk at y 64: chunk (5, 9) gives (88, 64, 152).
        at = new BlockPos(chunkX * 16 + 8, 64, chunkZ * 16 + 8);
        // Mass centre and pose pivot sit in the middle of that block.
        Vector3d centre = new Vector3d(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5);
        // The body sits at world (0, 100, 0), turned by the given orientation about the centre,
        // with bounds reaching 4 blocks out from the centre on every axis.
        body = ServerSubLevelContainer.getContainer(level).createSubLevel(new ChunkPos(chunkX, chunkZ), 0,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond(orientation), centre, new Vector3d(1, 1, 1)),
                new MassTracker(1000, centre, new Matrix3d().scaling(1000)),
                new Vector3d(centre).sub(4, 4, 4), new Vector3d(centre).add(4, 4, 4));
        // Feet at y 64, centred on the body's centre block.
        NetworkRegistry.connectedServerPlayer().setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
    }

    /**
     * The cast is unchecked. A caller whose T does not match the block's entity gets a
     * ClassCastException at its assignment, and a block with no entity gives null.
     */
    @SuppressWarnings("unchecked")
    <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return (T) level.getBlockEntity(pos);
    }

    RigidBodyHandle handle() {
        // Looked up from the physics system on every call rather than kept.
        return ServerSubLevelContainer.getContainer(level).physicsSystem().getPhysicsHandle(body);
    }

    /** One game tick of physics: four substeps of 1/80 s, gravity on, no drag. */
    void physicsTick() {
        ServerSubLevelContainer.getContainer(level).physicsSystem().tick();
    }

    Vector3d velocity() {
        return handle().getLinearVelocity(new Vector3d());
    }

    Vector3d angularVelocity() {
        return handle().getAngularVelocity(new Vector3d());
    }

    /** Runs a command line as an operator at this body's level, through the started mod's commands. */
    void command(String line) throws Exception {
        StandInLauncher.Started started = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge");
        // Level 2 runs operator commands. CommandSource.NULL drops the feedback, and the null
        // entity means no player issues the command.
        started.commands().execute(line, new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, Vec2.ZERO, level, 2,
                "test", Component.literal("test"), started.server(), null));
    }

    /** What the test build's log (standard error) receives while the action runs. */
    static String logged(Runnable action) {
        // Kept so the finally block can put the stream back even if the action throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 matches the decode below. Only writers that look up
        // System.err while the action runs are caught.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        // Read after restoring, so nothing else writes into the buffer.
        return log.toString(StandardCharsets.UTF_8);
    }
}
