/*
 * The first test builds the same sub-level plot on the server and the client, then places a mouse
 * flight controller and a linked seat on each side with that side's player seated. It powers and
 * enables the server controller, switches mouse control on through its redstone action and copies
 * the synced flags onto the client copy. Client ticks and camera-angle events then turn the pilot
 * 30 degrees, and the test checks the direction the server controller's target quaternion points.
 * The second test checks that a gain typed before the screen is re-initialised at a new size is
 * still applied. standUp dismounts after each test so the next one starts unseated.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.neoforge.CreateFlightControlNeoForge;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A seated pilot's mouse movement turns the aim target that the server controller steers to. */
class MouseFlightControllerClientTest {
    /**
     * Worked example: chunk 30 covers blocks 480 to 495 on x and z, so CONTROLLER and SEAT both
     * lie inside this plot.
     */
    private static final ChunkPos PLOT = new ChunkPos(30, 30);
    private static final BlockPos CONTROLLER = new BlockPos(480, 64, 480);
    /**
     * The seat is one block south of the controller, at z 481.
     */
    private static final BlockPos SEAT = new BlockPos(480, 64, 481);
    private final Minecraft client = Minecraft.getInstance();
    /**
     * This is set only by the first test, so standUp checks it for null.
     */
    private ServerPlayer serverPlayer;

    @Test
    void mouseTurnMovesTheTargetTheServerControllerSteersTo() throws Exception {
        ServerLevel server = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        serverPlayer = server.getServer().getPlayerList().getPlayers().getFirst();
        // Starts the first test with no screen open on the client.
        client.setScreen(null);

        // The aircraft on both sides: a body holding the controller and a seat the pilot sits in.
        Vector3d center = new Vector3d(480.5, 64.5, 480.5);
        // The pose puts the plot centre at world (0, 100, 0) with no rotation and unit scale, the
        // mass is 1000 with an inertia of 1000 on each axis, and the bounds span 470 to 490 around
        // the controller.
        ServerSubLevelContainer.getContainer(server).createSubLevel(PLOT, 1,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond(), center, new Vector3d(1, 1, 1)),
                new MassTracker(1000, center, new Matrix3d().scaling(1000)),
                new Vector3d(470, 60, 470), new Vector3d(490, 70, 490));
        ((ClientSubLevelContainer) SubLevelContainer.getContainer(client.level)).addSubLevel(
                new ClientSubLevel(client.level, UUID.randomUUID(), new LevelPlot(client.level, PLOT, 1)));
        // Each side gets its own controller block entity, and the two are kept in step by hand
        // below.
        MouseFlightControllerBlockEntity onServer = placeAndSit(server, serverPlayer);
        MouseFlightControllerBlockEntity onClient = placeAndSit(client.level, client.player);

        // Powered and switched on, then mouse control started by its redstone action.
        onServer.setSpeed(64f);
        // Gives the kinetic network far more capacity than the controller's stress at speed 64.
        onServer.getOrCreateNetwork().updateCapacityFor(onServer, 1.0e6f); // a motor with stress to spare
        onServer.setDefaultEnabled(true);
        // One server tick runs with the controller powered and enabled before the redstone action
        // is applied.
        server.tick(() -> true);
        onServer.applyRedstoneSignal(MouseFlightControllerBlockEntity.ACTION_TOGGLE_MOUSE_CONTROL, true, true, 15);
        assertTrue(onServer.mouseControlEnabled && onServer.mouseViewLockEnabled);
        // The client copy as the server syncs it.
        onClient.lastTotalPowered = true;
        onClient.mouseControlEnabled = true;
        onClient.mouseViewLockEnabled = true;

        clientTick(); // takes control, aims at the nose (north) and claims the server lease
        frame();
        client.player.setYRot(client.player.getYRot() + 30f); // the mouse moves right by 30 degrees
        frame();
        clientTick(); // acknowledges the server's revision
        clientTick(); // the moved target is applied

        // Rotates north, which is -Z in Minecraft, by the server's target quaternion.
        Vector3d steeredTo = new Quaterniond(onServer.mouseRenderTargetQx, onServer.mouseRenderTargetQy,
                onServer.mouseRenderTargetQz, onServer.mouseRenderTargetQw).transform(new Vector3d(0, 0, -1));
        // Worked example: rotating (0, 0, -1) by -30 degrees about Y gives (0.5, 0, -0.866). That
        // is north turned toward east, which matches yaw rising by 30 from north.
        Vector3d expected = new Vector3d(0, 0, -1).rotateY(Math.toRadians(-30));
        assertEquals(expected.x, steeredTo.x, 1e-3);
        assertEquals(expected.y, steeredTo.y, 1e-3);
        assertEquals(expected.z, steeredTo.z, 1e-3);
    }

    @Test
    void aGainTypedBeforeAResizeIsApplied() throws Exception {
        ServerLevel server = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        BlockPos pos = new BlockPos(520, 64, 520);
        server.setBlock(pos, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState(), Block.UPDATE_ALL);
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) server.getBlockEntity(pos);
        server.getServer().getPlayerList().getPlayers().getFirst().setPos(520.5, 64, 521.5);
        MouseFlightControllerScreen screen = new MouseFlightControllerScreen((MouseFlightControllerMenu) controller.createMenu(1,
                client.player.getInventory(), client.player), client.player.getInventory(), Component.literal("Mouse Flight"));
        client.setScreen(screen);

        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList().get(1).setValue("7.5"); // pitch P
        // Re-initialising rebuilds the widgets at 480 by 360, so the pitch P text typed above has
        // to be carried into the new boxes.
        screen.init(client, 480, 360); // the window is enlarged until the screen fits
        var buttons = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        Button apply = buttons.get(buttons.size() - 2); // before cancel
        screen.mouseClicked(apply.getX() + 2, apply.getY() + 2, 0);

        // This passes only if the 7.5 typed before the resize reached the server block entity.
        assertEquals(7.5, controller.pitchKp, 1e-9);
    }

    /**
     * Sets the controller and seat blocks in the given level, mounts the pilot on a new SeatEntity
     * at the seat block's centre, and links the controller to that seat. The assertion fails the
     * test if the link is refused.
     */
    private static MouseFlightControllerBlockEntity placeAndSit(Level level, Entity pilot) {
        level.setBlock(CONTROLLER, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(SEAT, new SeatBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        SeatEntity seat = new SeatEntity(new EntityType<>("seat"), level);
        seat.setPos(SEAT.getX() + 0.5, SEAT.getY(), SEAT.getZ() + 0.5);
        pilot.startRiding(seat);
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(CONTROLLER);
        assertTrue(controller.setLinkedMouseSeat(SEAT));
        return controller;
    }

    /**
     * Entity ticks run first so that riding state is current when listeners handle the client tick
     * event.
     */
    private void clientTick() {
        client.level.tickEntities();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Posts a camera-angle event with the player's current yaw and pitch, a partial tick of 0 and
     * no roll, which is what the mouse flight code reads once per frame.
     */
    private void frame() {
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(client.gameRenderer.getMainCamera(), 0.0,
                client.player.getYRot(), client.player.getXRot(), 0f));
    }

    @AfterEach
    void standUp() {
        // Both players leave their seats before the tick below, so the client sees the pilot
        // unseated.
        client.player.stopRiding();
        if (serverPlayer != null) serverPlayer.stopRiding();
        clientTick(); // leaves the seat: mouse flight lets go
    }
}
