package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.compat.weld.WeldPhysicsBarrier;
import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccAllocationPriorityPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.PhysicsStructureIdentity;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A 1000 kg body, nose north, whose flight control computer is linked with the tool gun to an
 * attitude hold (nose given by a linked forward indicator), four tier III sails 3 and 4 blocks
 * either side of the centre of mass, two lift thrusters (nozzles down) 2 blocks either side, a
 * rear thruster (nozzle south) 3 blocks aft and an elevator bearing 5 blocks aft. The stand-in host
 * applies no mixins, so the test makes the sail calls IntegratedSailPhysicsSystemMixin makes in
 * each physics substep (see {@link SailCalls}).
 */
class FlightControlComputerFixedWingFlightTest {
    private LauncherBody world;
    private ServerPlayer player;
    private FlightControlComputerBlockEntity fcc;
    private AttitudeHoldBlockEntity hold;
    private final List<IntegratedSailBlockEntity> sails = new ArrayList<>();
    /**
     * left and right are lift thrusters with their nozzles down; rear pushes north.
     */
    private SmartVectorThrusterBlockEntity left, right, rear;
    private Elevator elevator;

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** A fitted, fuelled smart vector thruster with its nozzle towards the given side. */
    private SmartVectorThrusterBlockEntity thruster(BlockPos pos, Direction nozzle) {
        // The nozzle item fits the nozzle, and the lava supplies the fuel. Both are needed before
        // the thruster gives any force.
        SmartVectorThrusterBlock block = (SmartVectorThrusterBlock) FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get();
        BlockState state = block.defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, nozzle);
        world.level.setBlock(pos, state, 3);
        block.useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()), state, world.level, pos,
                player, InteractionHand.MAIN_HAND, hit(pos));
        SmartVectorThrusterBlockEntity be = (SmartVectorThrusterBlockEntity) world.level.getBlockEntity(pos);
        be.fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
        return be;
    }

    /** Select a block with the tool gun, then click the target with it. */
    private void toolGun(BlockPos selected, BlockPos target) {
        // The same selected/target pair clicked a second time unlinks it; later tests rely on
        // that.
        ItemStack gun = player.getItemInHand(InteractionHand.MAIN_HAND);
        gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(selected)));
        BlockState state = world.level.getBlockState(target);
        if (state.getBlock() instanceof AttitudeHoldBlock block) {
            block.useItemOn(gun, state, world.level, target, player, InteractionHand.MAIN_HAND, hit(target));
        } else if (state.getBlock() instanceof VelocityCouplerBlock block) {
            block.useItemOn(gun, state, world.level, target, player, InteractionHand.MAIN_HAND, hit(target));
        } else {
            ((FlightControlComputerBlock) state.getBlock()).useItemOn(gun, state, world.level, target, player,
                    InteractionHand.MAIN_HAND, hit(target));
        }
    }

    private void build(int chunkX, Quaterniond orientation) throws Exception {
        world = new LauncherBody(chunkX, -92, orientation);
        player = NetworkRegistry.connectedServerPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()));
        BlockPos at = world.at;
        // Actors run in placement order. Placing this preparing sail actor before the computer
        // lets the sails be prepared before the computer allocates to them.
        place(new SailCalls(at.below(), true));
        fcc = world.place(at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        hold = world.place(at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        world.level.setBlock(at.above(2), FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.SOUTH), 3);
        toolGun(at.above(2), at.above());
        // The sails sit 3 and 4 blocks either side of the centre of mass, as the class comment
        // describes.
        for (BlockPos pos : new BlockPos[]{at.offset(-4, 0, 0), at.offset(-3, 0, 0), at.offset(3, 0, 0), at.offset(4, 0, 0)}) {
            IntegratedSailBlockEntity sail = world.place(pos, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III.get());
            sails.add(sail);
            switchOn(sail);
        }
        left = thruster(at.offset(-2, 0, 0), Direction.DOWN);
        right = thruster(at.offset(2, 0, 0), Direction.DOWN);
        rear = thruster(at.offset(0, 0, 3), Direction.SOUTH);
        elevator = new Elevator(at.offset(0, 0, 5));
        world.level.setBlock(elevator.getBlockPos(), elevator.getBlockState(), 3);
        world.level.setBlockEntity(elevator);
        // This links the hold, the four sails, both lift thrusters, the rear thruster and the
        // elevator to the computer.
        for (BlockPos pos : new BlockPos[]{at.above(), at.offset(-4, 0, 0), at.offset(-3, 0, 0), at.offset(3, 0, 0), at.offset(4, 0, 0),
                at.offset(-2, 0, 0), at.offset(2, 0, 0), at.offset(0, 0, 3), at.offset(0, 0, 5)}) {
            toolGun(pos, at);
        }
        // This is placed after every other actor, so the sails apply their force after the
        // computer has allocated.
        place(new SailCalls(at.offset(0, -2, 0), false));
        TestWorld.power(fcc);
        TestWorld.power(hold);
        // Without the master switch at signal 15 the hold asks for nothing.
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        world.level.tick(() -> true);
    }

    /** Switches a sail on as its screen does, with its menu open. */
    private void switchOn(IntegratedSailBlockEntity sail) {
        ItemStack gun = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The hand is emptied for useWithoutItem and the tool gun is put back afterwards. The
        // links made later read the gun from the main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ((IntegratedSailBlock) sail.getBlockState().getBlock()).useWithoutItem(sail.getBlockState(), world.level,
                sail.getBlockPos(), player, hit(sail.getBlockPos()));
        // The payload names the open menu's container id, so it must be sent before
        // closeContainer.
        PacketDistributor.sendToServer(new SetIntegratedSailDefaultEnabledPayload(player.containerMenu.containerId, true));
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
    }

    /** Sends what the computer's screen sends, with its menu open. */
    private void screen(CustomPacketPayload... payloads) {
        ((FlightControlComputerBlock) FlightBlocksNeoForge.CONTROL_COMPUTER.get())
                .useWithoutItem(fcc.getBlockState(), world.level, fcc.getBlockPos(), player, hit(fcc.getBlockPos()));
        for (CustomPacketPayload payload : payloads) PacketDistributor.sendToServer(payload);
        player.closeContainer();
    }

    private void airframeMode(int mode) {
        screen(new SetFccAirframeModePayload(fcc.getBlockPos(), mode));
    }

    /** One substep a tick keeps the flights short. */
    private void oneSubstep() {
        // This changes the shared physics config; restoreSubsteps puts it back to 4.
        ServerSubLevelContainer.getContainer(world.level).physicsSystem().getConfig().substepsPerTick = 1;
    }

    /** The started host is shared by the tests that follow. */
    @AfterEach
    void restoreSubsteps() {
        // world is null when a test fails before building, and then there is nothing to restore.
        if (world != null) ServerSubLevelContainer.getContainer(world.level).physicsSystem().getConfig().substepsPerTick = 4;
    }

    /** Flying north at 50 m/s. */
    private void fly() {
        oneSubstep();
        // North is -z. This adds to the body's current velocity rather than replacing it.
        world.handle().addLinearAndAngularVelocity(new Vector3d(0, 0, -50), new Vector3d());
    }

    private void tick() {
        // The server tick runs before the physics tick, so control blocks update ahead of the
        // forces that use them.
        world.level.tick(() -> true);
        world.physicsTick();
    }

    private double pitchDegrees() {
        // Worked example: rotateX(5°) turns local -z into (0, sin 5°, -cos 5°), so this returns
        // +5, nose up.
        Vector3d nose = world.body.logicalPose().orientation().transform(new Vector3d(0, 0, -1));
        return Math.toDegrees(Math.asin(nose.y));
    }

    @Test
    void fixedWingHoldsLevelOnItsElevatorWhileOnlyTheRearThrusterPushes() throws Exception {
        build(96, new Quaterniond().rotateX(Math.toRadians(5))); // nose 5 degrees up
        airframeMode(1);
        fly();
        double deflection = 0.0;
        for (int i = 0; i < 60; i++) {
            tick();
            // This keeps the largest commanded elevator angle seen, to show the elevator did the
            // levelling.
            deflection = Math.max(deflection, Math.abs(elevator.target));
        }

        assertEquals(0.0, pitchDegrees(), 1.5);
        assertTrue(deflection > 1.0);
        assertEquals(0.0, world.velocity().y, 1.0);
        // In fixed-wing mode the lift thrusters get no force at all.
        assertArrayEquals(new double[3], left.getAllocatedForceSnapshot(), 1e-6);
        assertArrayEquals(new double[3], right.getAllocatedForceSnapshot(), 1e-6);
        double[] push = rear.getAllocatedForceSnapshot();
        assertTrue(push[2] < -10.0);
        // The rear thrust may lean off axis by at most 0.1% of its forward push.
        assertEquals(0.0, Math.hypot(push[0], push[1]), 1e-3 * -push[2]);
    }

    /**
     * At the host's 4 substeps, 15 degrees nose up and rolled 10 degrees, the middle elevator
     * unlinked and two tail flaps linked 2 blocks either side of it: each substep's command steps
     * the flaps away from neutral toward their plan, and they level the body.
     */
    @Test
    void atFourSubstepsTheTailFlapsLeaveNeutralAndLevelTheBody() throws Exception {
        // The 15° pitch is applied before the 10° roll.
        build(112, new Quaterniond().rotateX(Math.toRadians(15)).rotateZ(Math.toRadians(10)));
        // The elevator was linked in build, so this second click unlinks it.
        toolGun(elevator.getBlockPos(), world.at); // unlinks it
        Elevator[] tail = {new Elevator(world.at.offset(-2, 0, 5)), new Elevator(world.at.offset(2, 0, 5))};
        for (Elevator flap : tail) {
            place(flap);
            toolGun(flap.getBlockPos(), world.at);
        }
        airframeMode(1);
        // This uses the handle directly rather than fly(), which would drop the substeps to 1; the
        // test needs the host's 4.
        world.handle().addLinearAndAngularVelocity(new Vector3d(0, 0, -50), new Vector3d());
        double deflection = 0.0;
        for (int i = 0; i < 60; i++) {
            tick();
            for (Elevator flap : tail) deflection = Math.max(deflection, Math.abs(flap.target));
        }

        // The body's right axis; asin of its y part is the roll angle.
        Vector3d right = world.body.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        assertTrue(deflection > 1.0);
        assertEquals(0.0, pitchDegrees(), 1.5);
        assertEquals(0.0, Math.toDegrees(Math.asin(right.y)), 1.5);
        // The reversal guard knows each flap's direction, so it holds every reversal first.
        assertEquals(0, tail[0].unheldReversals + tail[1].unheldReversals);
    }

    @Test
    void defaultModeHoversOnItsLiftThrusters() throws Exception {
        // The airframe mode is left at its default.
        build(98, new Quaterniond());
        oneSubstep();
        for (int i = 0; i < 20; i++) tick();
        assertEquals(0.0, world.velocity().y, 0.05);
        // Both lift thrusters must be carrying real upward force for the hover to come from them.
        assertTrue(left.getAllocatedForceSnapshot()[1] > 4000.0 && right.getAllocatedForceSnapshot()[1] > 4000.0);
    }

    @Test
    void navigationGetsFixedWingSettingsOnlyInFixedWingAroundThePagesEstimate() throws Exception {
        build(100, new Quaterniond());
        // Outside fixed-wing mode no settings are handed to navigation.
        assertNull(fcc.getFixedWingNavigationSettings());

        airframeMode(1);
        // Read before ticking, so the estimate compared below is the one the page asked for at
        // this tick.
        long asked = fcc.getFixedWingPreviewTick();
        for (int i = 0; i < 3; i++) tick(); // in FIXED_WING the server ticks ask for the page's estimate
        FixedWingGuidance.Settings settings = fcc.getFixedWingNavigationSettings();
        assertTrue(settings.performance().ready());
        assertEquals(fcc.getFixedWingPagePerformance(asked).performance(), settings.performance());
    }

    /** The page's take-off figures, asked now and answered once the server tick has the thrust. */
    private FixedWingPerformance.Estimate page() {
        long asked = fcc.getFixedWingPreviewTick();
        fcc.requestFixedWingMinimumEstimate(asked);
        // The page gets at most five ticks to answer; after that the estimate must exist.
        for (int i = 0; i < 5 && fcc.getFixedWingPagePerformance(asked) == null; i++) tick();
        return fcc.getFixedWingPagePerformance(asked).performance();
    }

    /**
     * Flying at 50 m/s and lifted 20 m, where the air is too thin for the page's ground trim: the
     * page keeps it and re-trims it at 5% over its speeds, which the flight speed allows, instead
     * of searching afresh. Under /createfc fccdebug only the ground trim's search logs its input.
     */
    @Test
    void inThinnerAirThePageRetrimsItsGroundTrimAtTheFlightSpeed() throws Exception {
        build(110, new Quaterniond());
        airframeMode(1);
        // This turns on a server-wide debug flag. The finally block turns it off so later tests in
        // the shared host do not log.
        world.command("createfc fccdebug true");
        String log;
        try {
            log = LauncherBody.logged(() -> {
                FixedWingPerformance.Estimate ground = page();
                fly();
                tick();
                Vector3d p = world.body.logicalPose().position();
                // The body is lifted 20 m with its orientation kept; only the air pressure
                // changes.
                world.handle().setPose(new Vector3d(p.x, p.y + 20, p.z), world.body.logicalPose().orientation());
                FixedWingPerformance.Estimate flight = page();

                assertTrue(flight.ready());
                // Worked example: a ground v1 of 40 re-trims to 42.
                assertEquals(ground.v1() * 1.05, flight.v1(), 1e-9);
                assertEquals(ground.vr() * 1.05, flight.vr(), 1e-9);
            });
        } finally {
            world.command("createfc fccdebug false");
        }
        // Only this body's trim inputs are counted. Exactly one means the flight page re-trimmed
        // instead of searching afresh.
        List<String> inputs = log.lines()
                .filter(line -> line.contains("type=fixed_wing_trim_input")
                        && line.contains("structureUuid=" + PhysicsStructureIdentity.display(world.body))).toList();
        assertEquals(1, inputs.size(), inputs.toString());
        assertTrue(inputs.get(0).contains("computer=" + world.at.toShortString()) && inputs.get(0).contains("stage=captured")
                && inputs.get(0).contains("inputJson={"), inputs.get(0));
    }

    /**
     * At rest, torque first, with the rear thruster moved a block above the centre of mass and a
     * velocity coupler asking 5 m/s forward: its thrust would pitch the body and nothing
     * aerodynamic can counter that yet, so it pushes only as far as the launch assist lets its
     * torque through (0.35 rad/s² on the body's inertia of 1000, over a 1 m arm).
     */
    @Test
    void whileSlowAThrusterOffTheCentreOfMassPushesOnTheLaunchAssist() throws Exception {
        build(108, new Quaterniond());
        BlockPos at = world.at;
        // The original rear thruster was linked in build, so this click unlinks it.
        toolGun(rear.getBlockPos(), at); // unlinks it
        rear = thruster(at.offset(0, 1, 3), Direction.SOUTH);
        VelocityCouplerBlockEntity velocity = world.place(at.offset(0, 1, 1), FlightBlocksNeoForge.VELOCITY_COUPLER.get());
        toolGun(rear.getBlockPos(), at);
        toolGun(velocity.getBlockPos(), at);
        TestWorld.power(velocity);
        // Forward is -z, so VZ_NEG asks for forward speed.
        velocity.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_BODY_VZ_NEG, true, true, 15);
        screen(new SetFccAirframeModePayload(fcc.getBlockPos(), 1),
                new SetFccAllocationPriorityPayload(fcc.getBlockPos(), AllocationPriority.TORQUE_PRIORITY.ordinal()));
        oneSubstep();
        tick();

        // Force along -z is forward, so negating it gives the push as a positive number.
        double push = -rear.getAllocatedForceSnapshot()[2];
        // Worked example: 0.35 rad/s² × inertia 1000 = 350 N·m, and over a 1 m arm that is 350 N.
        assertTrue(push > 300.0 && push < 400.0);
    }

    @Test
    void aStoppedFixedWingComputerTakesTheLiftOffItsSails() throws Exception {
        build(102, new Quaterniond());
        airframeMode(1);
        fly();
        // Two ticks let the sails build lift at flight speed before the check.
        tick();
        tick();
        assertTrue(sails.get(0).getFCCDebugAppliedForceMagnitude() > 1000.0);

        // Stopping the computer must cut the sails' lift as well, not just hold it.
        fcc.setSpeed(0f);
        tick();
        tick(); // each sail step clears the suppression, so it holds only while renewed every step
        for (IntegratedSailBlockEntity sail : sails) assertEquals(0.0, sail.getFCCDebugAppliedForceMagnitude());
    }

    /** Nose 5 degrees up and flying, the hold asks the nose down: the tail elevator turns positive. */
    @Test
    void aWeldedBearingOnAnotherBodyIsCommandedInTheWeldedRun() throws Exception {
        Quaterniond noseUp = new Quaterniond().rotateX(Math.toRadians(5));
        world = new LauncherBody(104, -92, noseUp);
        player = NetworkRegistry.connectedServerPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()));
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(world.level);
        // This is the centre of chunk (106, -92) at y 64.5; the tail's mass and its ±4 bounds are
        // set around it.
        Vector3d centre = new Vector3d(106 * 16 + 8.5, 64.5, -92 * 16 + 8.5);
        // The tail sits 6 blocks aft along the nosed-up axis and 100 up, turned the same as the
        // main body.
        ServerSubLevel tail = container.createSubLevel(new ChunkPos(106, -92), 0,
                new Pose3d(noseUp.transform(new Vector3d(0, 0, 6)).add(0, 100, 0), noseUp, centre, new Vector3d(1, 1, 1)),
                new MassTracker(100, centre, new Matrix3d().scaling(100)),
                new Vector3d(centre).sub(4, 4, 4), new Vector3d(centre).add(4, 4, 4));
        WeldConstraintService.weld(world.level, world.body.getUniqueId(), tail.getUniqueId());
        fcc = world.place(world.at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        // The elevator stands on the tail body, not on the computer's body.
        elevator = new Elevator(BlockPos.containing(centre.x, centre.y, centre.z));
        world.level.setBlock(elevator.getBlockPos(), elevator.getBlockState(), 3);
        world.level.setBlockEntity(elevator);
        toolGun(elevator.getBlockPos(), world.at);
        // A bearing on the welded body is listed among the welded engines, not among the
        // computer's own flaps.
        assertEquals(1, fcc.weldedEngines().flaps().size());
        hold = world.place(world.at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        world.level.setBlock(world.at.above(2), FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.SOUTH), 3);
        toolGun(world.at.above(2), world.at.above());
        toolGun(world.at.above(), world.at);
        TestWorld.power(fcc);
        TestWorld.power(hold);
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        world.handle().addLinearAndAngularVelocity(new Vector3d(0, 0, -50), new Vector3d());

        world.level.tick(() -> true);
        // The physics-system mixin prepares the weld barrier, which runs the welded computer.
        WeldPhysicsBarrier.prepare(container, container.physicsSystem());
        assertTrue(elevator.active);
        // With the nose 5° up the hold asks the nose down, so the elevator target must turn
        // positive.
        assertTrue(elevator.target > 1.0, "target " + elevator.target);
    }

    /**
     * Eight sails in two rows 2 blocks fore and aft of the centre of mass, the rear thruster and
     * the elevator, flown by a velocity coupler and a mouse flight controller (nose given by a
     * forward indicator) that a navigation terminal leases, from a runway at y = 100 (the
     * stand-in has no collision, so the test holds the body up while it is below it). The
     * computer allocates torque first: balanced, the force the wings cannot give outweighs the
     * torque that levels the nose off, and the body climbs some 10 m past the take-off height.
     */
    @Test
    void aTerminalFliesTwoWaypointsClimbingAtTheSetAngleToTheTakeOffHeight() throws Exception {
        world = new LauncherBody(106, -96, new Quaterniond());
        player = NetworkRegistry.connectedServerPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()));
        BlockPos at = world.at;
        // This preparing actor must be placed before the computer, as in build.
        place(new SailCalls(at.below(), true));
        fcc = world.place(at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        VelocityCouplerBlockEntity velocity = world.place(at.above(), FlightBlocksNeoForge.VELOCITY_COUPLER.get());
        MouseFlightControllerBlockEntity mouse = world.place(at.above(2), FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get());
        world.level.setBlock(at.above(3), FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.SOUTH), 3);
        // The same forward indicator gives the nose to both the velocity coupler and the mouse
        // controller.
        toolGun(at.above(3), at.above());
        toolGun(at.above(3), at.above(2));
        NavigationTerminalBlockEntity terminal = world.place(at.offset(-1, 0, 0), FlightBlocksNeoForge.NAVIGATION_TERMINAL.get());
        // Eight sails: x at ±3 and ±4, in rows 2 blocks fore and aft.
        for (int x : new int[]{-4, -3, 3, 4}) {
            for (int z : new int[]{-2, 2}) {
                IntegratedSailBlockEntity sail = world.place(at.offset(x, 0, z), FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III.get());
                sails.add(sail);
                switchOn(sail);
            }
        }
        rear = thruster(at.offset(0, 0, 3), Direction.SOUTH);
        place(new Elevator(at.offset(0, 0, 5)));
        for (BlockPos pos : new BlockPos[]{at.above(), at.above(2), terminal.getBlockPos(), at.offset(0, 0, 3), at.offset(0, 0, 5)}) {
            toolGun(pos, at);
        }
        for (IntegratedSailBlockEntity sail : sails) toolGun(sail.getBlockPos(), at);
        place(new SailCalls(at.offset(0, -2, 0), false));
        TestWorld.power(fcc);
        TestWorld.power(velocity);
        TestWorld.power(mouse);
        PacketDistributor.sendToServer(new SetVelocityCouplerConfigPayload(velocity.getBlockPos(), true,
                1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 30.0, 30.0, 30.0, 30.0, 30.0, 30.0));
        // The take-off height is set to 40, which puts the level-off at the waypoints' y of 140
        // from the y 100 runway.
        screen(new SetFccAirframeModePayload(at, 1), new SetFccClimbAnglePayload(at, 12),
                new SetFccFlightHeightPayload(at, true, 40),
                new SetFccAllocationPriorityPayload(at, AllocationPriority.TORQUE_PRIORITY.ordinal()));
        // This enables the terminal at its current config revision.
        terminal.setDefaultEnabled(terminal.getConfigRevision(), true);
        oneSubstep();
        NavigationProfileDefinition.FixedAngularVelocity still = new NavigationProfileDefinition.FixedAngularVelocity(0);
        List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
        // Two waypoints at y 140, 550 and 750 blocks north.
        for (int z : new int[]{-550, -750}) {
            paths.add(new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(0, 140, z),
                    still, still, still, 15, 15, Optional.empty(), Optional.empty(), Optional.empty(),
                    NavigationProfileDefinition.DirectFlightPreset.INSTANCE, Optional.empty(),
                    NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL));
        }
        ItemStack profile = new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_ITEM.get());
        NavigationProfileItem.createWaypointRoute(profile, new NavigationProfileDefinition.WaypointRoute("route",
                Level.OVERWORLD.location(), paths, NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL));
        BlockState holder = world.level.getBlockState(terminal.getBlockPos());
        ((NavigationProfileHolderBlock) holder.getBlock()).useItemOn(profile, holder, world.level, terminal.getBlockPos(),
                player, InteractionHand.MAIN_HAND, hit(terminal.getBlockPos()));

        double climb = 0.0;
        double top = 0.0;
        double[] closest = {Double.MAX_VALUE, Double.MAX_VALUE};
        // The loop stops at 800 ticks or when the route completes, whichever comes first.
        for (int t = 0; t < 800 && terminal.getTaskSnapshot().phase() != NavigationTaskPhase.COMPLETED; t++) {
            world.level.tick(() -> true);
            world.physicsTick();
            Vector3d p = world.body.logicalPose().position();
            Vector3d v = world.velocity();
            // Only when below the runway and falling: the downward speed is cancelled and the body
            // set back on y 100, so it still takes off on its own.
            if (p.y < 100 && v.y < 0) { // the runway
                world.handle().addLinearAndAngularVelocity(new Vector3d(0, -v.y, 0), new Vector3d());
                world.handle().setPose(new Vector3d(p.x, 100, p.z), world.body.logicalPose().orientation());
            }
            // The climb angle is sampled only between 115 and 125, away from both rotation and
            // level-off.
            if (p.y > 115 && p.y < 125) climb = Math.max(climb, Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z))));
            top = Math.max(top, p.y);
            // This tracks the closest pass to each waypoint; each must come within 15.
            for (int w = 0; w < 2; w++) closest[w] = Math.min(closest[w], p.distance(0, 140, paths.get(w).waypoint().z()));
        }

        assertEquals(12.0, climb, 1.0);
        assertTrue(top > 139.5 && top < 143.0);
        assertTrue(closest[0] < 15.0 && closest[1] < 15.0);
        assertEquals(NavigationTaskPhase.COMPLETED, terminal.getTaskSnapshot().phase());
    }

    private void place(BlockEntity entity) {
        // The block goes in first, then its entity.
        world.level.setBlock(entity.getBlockPos(), entity.getBlockState(), 3);
        world.level.setBlockEntity(entity);
    }

    /**
     * Plays IntegratedSailPhysicsSystemMixin in each physics substep: the sails are prepared before
     * the body's actors run (the computer allocates to them there) and apply their force after
     * them, before the body moves. The body's actors run in the order they were placed.
     */
    private final class SailCalls extends BlockEntity implements BlockEntitySubLevelActor {
        private final boolean prepare;

        SailCalls(BlockPos pos, boolean prepare) {
            // No block entity type is given; this is only placed in the level to act as a physics
            // actor.
            super((BlockEntityType<?>) null, pos, Blocks.WHITE_CONCRETE.defaultBlockState());
            this.prepare = prepare;
        }

        @Override
        public void sable$physicsTick(ServerSubLevel body, RigidBodyHandle handle, double dt) {
            for (IntegratedSailBlockEntity sail : sails) {
                // The preparing instance only prepares the sails; the other only applies their
                // force.
                if (prepare) sail.prepare(body, handle); else sail.apply(body, handle, dt);
            }
        }
    }

    /**
     * Plays a Create bearing with one assembled flat flap turning about the east-west axis at
     * 60 degrees a second, and Sable's air force on the flat plate: against the flow along its normal.
     */
    private static final class Elevator extends BlockEntity implements IFCCFlapBearing, BlockEntitySubLevelActor {
        private static final double DRAG = 40.0;
        double angle;
        double target;
        /**
         * The last change of target, kept so a reversal can be detected at the next command.
         */
        double move;
        /**
         * Counts reversals that came right after a move the other way, with no held step between
         * them.
         */
        int unheldReversals;
        boolean active;
        @Nullable BlockPos computer;

        Elevator(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, Blocks.WHITE_CONCRETE.defaultBlockState());
        }

        private Vec3 normal() {
            double a = Math.toRadians(angle);
            // At angle 0 the normal points up; at 90° it points along +z.
            return new Vec3(0, Math.cos(a), Math.sin(a));
        }

        @Override
        public void sable$physicsTick(ServerSubLevel body, RigidBodyHandle handle, double dt) {
            // Worked example: the angle moves at most 60° a second, so a 0.05 s step moves it 3°
            // and a quarter of that moves it 0.75°.
            angle += Math.max(-60 * dt, Math.min(60 * dt, target - angle));
            Vec3 center = Vec3.atCenterOf(getBlockPos());
            // The lever arm from the centre of mass, in body coordinates.
            Vector3d arm = new Vector3d(center.x, center.y, center.z).sub(FlightPhysicsController.getMassCenter(body));
            Vector3d velocity = handle.getAngularVelocity(new Vector3d());
            // This gives the velocity of the flap's centre in body coordinates: ω × arm plus the
            // linear velocity.
            body.logicalPose().orientation().transformInverse(velocity).cross(arm)
                    .add(body.logicalPose().orientation().transformInverse(handle.getLinearVelocity(new Vector3d())));
            Vector3d n = new Vector3d(normal().x, normal().y, normal().z);
            double pressure = DimensionPhysicsData.getAirPressure(body.getLevel(),
                    body.logicalPose().transformPosition(new Vector3d(center.x, center.y, center.z)));
            // The force acts only along the normal and opposes the flow through the plate. It
            // scales with the air pressure at the flap.
            Vector3d force = n.mul(-DRAG * pressure * n.dot(velocity));
            // The force becomes impulses over dt, with the angular impulse being arm × force.
            handle.applyLinearAndAngularImpulse(new Vector3d(force).mul(dt), arm.cross(force, new Vector3d()).mul(dt), true);
        }

        @Override public boolean isFCCFlapBearingSupported() { return true; }
        @Override public void setFCCFlapBearingLinked(BlockPos bearingPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearFCCFlapBearingLinked() { computer = null; }
        @Override public boolean isFCCFlapBearingLinked() { return computer != null; }
        @Override @Nullable public BlockPos getFCCFlapBearingLinkedComputerPos() { return computer; }
        @Override public boolean isFCCFlapBearingAssembled() { return true; }
        /**
         * The flap turns about the east-west axis.
         */
        @Override public Vec3 getFCCFlapRotationAxis() { return new Vec3(1, 0, 0); }
        @Override public Vec3 getFCCFlapRotationAnchor() { return Vec3.atCenterOf(getBlockPos()); }
        @Override public List<FlapSurface> getFCCFlapSurfaces() {
            return List.of(new FlapSurface(getBlockPos(), null, Vec3.atCenterOf(getBlockPos()), normal(), DRAG, 0.0));
        }
        @Override public double getFCCFlapCurrentAngleDeg() { return angle; }
        @Override public double getFCCFlapTargetAngleDeg() { return target; }
        @Override public boolean supportsFCCFlapAngleControl() { return true; }
        @Override public double getFCCFlapMaxAngularSpeedDegPerSecond() { return 60.0; }
        @Override public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
            // A reversal straight after a move the other way, held for no step.
            if ((targetAngleDeg - target) * move < -1e-12) unheldReversals++;
            move = targetAngleDeg - target;
            target = targetAngleDeg;
        }
        @Override public void setFCCFlapControlActive(boolean active) { this.active = active; }
        @Override public boolean isFCCFlapControlActive() { return active; }
    }
}
