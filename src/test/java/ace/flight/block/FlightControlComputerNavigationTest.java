/*
 * Flies a body along a waypoint route and checks when the navigation terminal refuses to run.
 * build places the computer with a forward indicator north of it and the two couplers stacked
 * above. It puts the altitude hold and the terminal on either side and four creative thrusters
 * below the corners, then links and powers them all. insertProfile gives the terminal a route.
 * tick advances the level, prepares the weld barrier and steps physics, in that order. Each test
 * builds in its own chunk: 70, 72 or 74.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.compat.weld.WeldPhysicsBarrier;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationTaskAction;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * A regular flight control computer on a 1000 kg body, linked with the tool gun to a velocity
 * coupler and an angular velocity coupler (both facing a forward indicator), an altitude hold, a
 * navigation terminal and four creative thrusters pushing up from the corners.
 */
class FlightControlComputerNavigationTest {
    /**
     * Zero angular velocity, placed in all three of the other slots of every path entry the route
     * builds.
     */
    private static final NavigationProfileDefinition.FixedAngularVelocity STILL =
            new NavigationProfileDefinition.FixedAngularVelocity(0);
    private LauncherBody world;
    private FlightControlComputerBlockEntity fcc;
    private NavigationTerminalBlockEntity terminal;
    private ItemStack gun;
    private ServerPlayer player;

    /** Builds and links the aircraft on a body of its own, the plot being the given chunk. */
    private void build(int chunkX) throws Exception {
        // The caller picks chunk X, and the body's plot is always at chunk Z 60.
        world = new LauncherBody(chunkX, 60, new Quaterniond());
        BlockPos at = world.at;
        // A new player with a random id is used here, not a network-connected one; it only acts as
        // the user of items and blocks.
        player = new ServerPlayer(world.level.getServer(), world.level, UUID.randomUUID());
        gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        fcc = world.place(at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        // The indicator sits one block north, facing south, and both couplers are linked to it
        // below.
        world.level.setBlock(at.offset(0, 0, -1), FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        // All three controllers share one powered type, so one loop links each to the computer and
        // powers it.
        List<PoweredFlightControllerBlockEntity> controllers = List.of(
                world.place(at.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get()),
                world.place(at.above(2), FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get()),
                world.place(at.offset(1, 0, 0), FlightBlocksNeoForge.ALTITUDE_HOLD.get()));
        terminal = world.place(at.offset(-1, 0, 0), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get());
        link(at.offset(0, 0, -1), at.above());
        link(at.offset(0, 0, -1), at.above(2));
        for (PoweredFlightControllerBlockEntity controller : controllers) {
            link(controller.getBlockPos(), at);
            TestWorld.power(controller);
        }
        link(terminal.getBlockPos(), at);
        // x and z each take -2 and 2, giving four thrusters two blocks below the computer at the
        // corners of a 4 by 4 square.
        for (int x = -2; x <= 2; x += 4) {
            for (int z = -2; z <= 2; z += 4) {
                BlockPos pos = at.offset(x, -2, z);
                world.level.setBlock(pos, FlightBlocksNeoForge.CREATIVE_SMART_VECTOR_THRUSTER.get().defaultBlockState()
                        .setValue(SmartVectorThrusterBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
                link(pos, at);
            }
        }
        TestWorld.power(fcc);
        // The terminal is enabled against its current config revision, and once enabled it starts
        // the profile it holds.
        terminal.setDefaultEnabled(terminal.getConfigRevision(), true);
    }

    /** Select a block with the tool gun, then click the target block with it. */
    private void link(BlockPos selected, BlockPos target) {
        FlightControlToolGunItem.setSelected(gun, selected);
        BlockState state = world.level.getBlockState(target);
        // Only computer and velocity coupler blocks are handled as targets; any other block throws
        // IllegalArgumentException.
        switch (state.getBlock()) {
            case FlightControlComputerBlock b -> b.useItemOn(gun, state, world.level, target, player, InteractionHand.MAIN_HAND, null);
            case VelocityCouplerBlock b -> b.useItemOn(gun, state, world.level, target, player, InteractionHand.MAIN_HAND, null);
            default -> throw new IllegalArgumentException();
        }
    }

    private void insertProfile(NavigationProfileDefinition.Waypoint... waypoints) {
        ItemStack profile = new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_ITEM.get());
        // Each waypoint becomes a path entry with STILL in its other three slots, and the route
        // releases control at its end.
        NavigationProfileItem.createWaypointRoute(profile, new NavigationProfileDefinition.WaypointRoute("route",
                Level.OVERWORLD.location(), Arrays.stream(waypoints)
                .map(w -> new NavigationProfileDefinition.PathEntry(w, STILL, STILL, STILL)).toList(),
                NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL));
        BlockPos pos = terminal.getBlockPos();
        BlockState state = world.level.getBlockState(pos);
        ((NavigationProfileHolderBlock) state.getBlock()).useItemOn(profile, state, world.level, pos, player,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private void tick() {
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(world.level);
        world.level.tick(() -> true);
        // The mod's physics-system mixin prepares the weld barrier each tick; the stand-in host applies no mixins.
        WeldPhysicsBarrier.prepare(container, container.physicsSystem());
        world.physicsTick();
    }

    @Test
    void terminalFliesTheBodyThroughBothWaypointsOnTheComputersThrusters() throws Exception {
        build(70);
        // The body starts at (0, 100, 0); the terminal, once enabled, starts the profile it holds.
        NavigationProfileDefinition.Waypoint first = new NavigationProfileDefinition.Waypoint(8, 100, 0);
        NavigationProfileDefinition.Waypoint second = new NavigationProfileDefinition.Waypoint(8, 100, 8);
        insertProfile(first, second);
        int reachedFirst = -1;
        int reachedSecond = -1;
        // At most 400 ticks, stopping as soon as the second waypoint is reached.
        for (int tick = 0; tick < 400 && reachedSecond < 0; tick++) {
            tick();
            Vector3d p = world.body.logicalPose().position();
            // Within 1.0 block counts as reached, and the second is only checked once the first
            // is. The waypoints are 8 apart, so no tick can satisfy both, and a pass means the
            // second came strictly later.
            if (reachedFirst < 0 && p.distance(first.x(), first.y(), first.z()) < 1.0) reachedFirst = tick;
            if (reachedFirst >= 0 && p.distance(second.x(), second.y(), second.z()) < 1.0) reachedSecond = tick;
        }
        assertTrue(reachedFirst >= 0, "first waypoint reached");
        assertTrue(reachedSecond > reachedFirst, "second waypoint reached after the first");
    }

    /** Another forward indicator linked to the first controller gives the leasing terminal a new topology epoch. */
    @Test
    void aNewForwardReferenceAdvancesTheTopologyEpoch() throws Exception {
        build(74);
        insertProfile(new NavigationProfileDefinition.Waypoint(8, 100, 0));
        tick();
        tick(); // the terminal runs the route on its lease
        // The epoch is read once the route is running, before the network changes.
        long epoch = terminal.getControlNetworkSnapshot().topologyEpoch();

        // A second indicator two blocks north, facing east, is linked to the velocity coupler
        // above the computer.
        BlockPos indicator = world.at.offset(0, 0, -2);
        world.level.setBlock(indicator, FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        link(indicator, world.at.above());
        tick();
        // A single tick is enough for the terminal's snapshot to show a later epoch.
        assertTrue(terminal.getControlNetworkSnapshot().topologyEpoch() > epoch);
    }

    @Test
    void terminalBlocksInDebugModeAndWhenUnlinked() throws Exception {
        build(72);
        insertProfile(new NavigationProfileDefinition.Waypoint(8, 100, 0));
        // In debug mode the terminal records the computer's mode as the block reason on the next
        // tick.
        fcc.setMode(FlightControlComputerBlockEntity.MODE_DEBUG);
        tick();
        assertEquals(NavigationTaskBlockReason.WRONG_COMPUTER_MODE, terminal.getTaskSnapshot().blockReason());

        fcc.setMode(FlightControlComputerBlockEntity.MODE_WORK);
        link(terminal.getBlockPos(), world.at); // the tool gun again unlinks it
        // The terminal is asked to start again, now with the computer in work mode but unlinked.
        terminal.requestAction(NavigationTaskAction.START);
        tick();
        assertEquals(NavigationTaskBlockReason.UNLINKED, terminal.getTaskSnapshot().blockReason());
    }
}
