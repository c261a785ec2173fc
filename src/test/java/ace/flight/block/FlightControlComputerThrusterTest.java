package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.FCCThrustResponse;
import ace.flight.api.IFCCThruster;
import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/** The computer treats each linked thruster as it reports itself. */
class FlightControlComputerThrusterTest {

    /**
     * From the start: a computer, an attitude hold and a smart vector thruster with lava on a
     * 1000 kg body, linked with the tool gun, the computer reloaded from a save that still holds
     * the thruster's old 3000 N. The thruster gives its own 6000 N; switched off in its screen, it
     * gets no force and the body only falls.
     */
    @Test
    void switchedOffSmartVectorThrusterGetsNoForce() throws Exception {
        // A 1000 kg body has 9810 N of weight, more than the thruster's own 6000 N, so the
        // computer is expected to ask for all the thruster has.
        LauncherBody launcher = new LauncherBody(3, 3, new Quaterniond());
        SmartVectorThrusterBlockEntity thruster = linkedSmartVectorThruster(launcher);
        BlockPos thrusterPos = thruster.getBlockPos();
        FlightControlComputerBlockEntity fcc = (FlightControlComputerBlockEntity) launcher.level.getBlockEntity(launcher.at);
        CompoundTag saved = fcc.saveWithoutMetadata(launcher.level.registryAccess());
        // Rewrites the first linked thruster's saved maxThrust to 3000 N and loads it back.
        // Because the 6000 N check below still passes, the computer must take the figure the
        // thruster reports, not the saved one.
        saved.getList("linkedThrusters", Tag.TAG_COMPOUND).getCompound(0).putFloat("maxThrust", 3000f);
        fcc.loadCustomOnly(saved, launcher.level.registryAccess());
        // One level tick, so the reloaded computer settles before physics runs.
        launcher.level.tick(() -> true);

        launcher.physicsTick();
        // 6000 N is the thruster's own maximum, not the saved 3000 N.
        assertEquals(6000.0, length(thruster.getAllocatedForceSnapshot()), 1e-6);

        // Switching the thruster off goes through the same payload its screen sends. The tick
        // after it lets the server handle that payload.
        PacketDistributor.sendToServer(new SetSmartVectorThrusterDefaultEnabledPayload(thrusterPos, false));
        launcher.level.tick(() -> true);
        assertFalse(thruster.active);
        // Vertical speed is taken after the switch-off and before the physics tick.
        double before = launcher.velocity().y;
        launcher.physicsTick();
        assertEquals(0.0, length(thruster.getAllocatedForceSnapshot()), 1e-9);
        // With no thrust, only gravity acts for one 0.05 s tick: 9.81 * 0.05 = 0.4905 m/s lost.
        assertEquals(before - 9.81 * 0.05, launcher.velocity().y, 1e-6);
    }

    /**
     * A computer at the body's centre block, an attitude hold above it switched on and a smart
     * vector thruster with lava below it pushing up, linked with the tool gun.
     */
    static SmartVectorThrusterBlockEntity linkedSmartVectorThruster(LauncherBody launcher) {
        FlightControlComputerBlockEntity fcc = launcher.place(launcher.at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        AttitudeHoldBlockEntity hold = launcher.place(launcher.at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        BlockPos thrusterPos = launcher.at.below();
        // Nozzle facing down, so its thrust pushes the body up.
        launcher.level.setBlock(thrusterPos, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get().defaultBlockState()
                .setValue(SmartVectorThrusterBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
        SmartVectorThrusterBlockEntity thruster = (SmartVectorThrusterBlockEntity) launcher.level.getBlockEntity(thrusterPos);
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        ((SmartVectorThrusterBlock) thruster.getBlockState().getBlock()).useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()),
                thruster.getBlockState(), launcher.level, thrusterPos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(thrusterPos), Direction.UP, thrusterPos, false));
        // Read again after the nozzle is fitted, so the later steps act on whatever entity now
        // stands at that position.
        thruster = (SmartVectorThrusterBlockEntity) launcher.level.getBlockEntity(thrusterPos);
        thruster.fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
        TestWorld.power(hold);
        // Master switch on at full signal strength 15.
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        TestWorld.power(fcc);
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        // The attitude hold is linked before the thruster.
        toolGun(gun, fcc, hold.getBlockPos(), player);
        toolGun(gun, fcc, thrusterPos, player);
        return thruster;
    }

    /**
     * Selects a block on the gun, then uses the gun on the computer. A second use with the same
     * selection toggles the link off again.
     */
    private static void toolGun(ItemStack gun, FlightControlComputerBlockEntity fcc, BlockPos selected, ServerPlayer player) {
        FlightControlToolGunItem.setSelected(gun, selected);
        ((FlightControlComputerBlock) fcc.getBlockState().getBlock()).useItemOn(gun, fcc.getBlockState(), fcc.getLevel(),
                fcc.getBlockPos(), player, InteractionHand.MAIN_HAND, null);
    }

    /**
     * Euclidean length of a 3-vector, e.g. {1200, 1600, 0} gives 2000.
     */
    private static double length(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    // ---------------------------------------------------------------- other mods' thrusters

    private LauncherBody launcher;
    private FlightControlComputerBlockEntity fcc;
    private ItemStack gun;
    private ServerPlayer player;

    /** A 1000 kg body at its own chunk; {@code dy} blocks above or below its centre block. */
    private BlockPos body(int chunkX, int dy) throws Exception {
        // The body is made once per test instance, at the first call. Each test passes its own
        // chunkX (5, 8 or 6) so bodies never share a chunk.
        if (launcher == null) launcher = new LauncherBody(chunkX, 7, new Quaterniond());
        return launcher.at.offset(0, dy, 0);
    }

    /** A powered computer holding the weight of its body, linked with the tool gun to an attitude hold and the engines. */
    private void link(Engine... engines) {
        // Order matters: the hold is linked first, then each engine is set into the level before
        // the gun links it. Power and the master switch come last, followed by one tick.
        fcc = launcher.place(launcher.at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        AttitudeHoldBlockEntity hold = launcher.place(launcher.at.offset(1, 0, 0), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        player = NetworkRegistry.connectedServerPlayer();
        toolGun(gun, fcc, hold.getBlockPos(), player);
        for (Engine engine : engines) {
            // Engines are plain block entities with no block of their own, so they are set
            // straight into the level.
            launcher.level.setBlockEntity(engine);
            toolGun(gun, fcc, engine.getBlockPos(), player);
        }
        TestWorld.power(hold);
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        TestWorld.power(fcc);
        launcher.level.tick(() -> true);
    }

    private void physicsTick() {
        launcher.physicsTick();
    }

    /**
     * Under the centre of mass, lifting 9810 N: a slow jet (thrust response, delayed steering) with
     * 2000 N spooled up and its nozzle still tilted 37 degrees east, two balloon heaters on one
     * slow balloon (demands 1 and 3) that lift 2000 N now, a thruster that cannot run below
     * 6000 N, and a plain 3000 N one.
     */
    @Test
    void eachThrusterIsAllocatedWithinWhatItReports() throws Exception {
        // The jet reports a current direction of (0.6, 0.8, 0), which is about 37 degrees east of
        // straight up.
        Engine jet = new Engine(body(5, -1), 10000f);
        // 10000 N maximum, but only 2000 N spooled up now.
        jet.response = new FCCThrustResponse(10000, 1.0, 1.0, 2000);
        jet.delayed = true;
        Object balloon = new Object();
        // Both heaters share one group key. The group's current 2000 N is split by demand 1:3.
        Engine small = new Engine(body(5, -2), 1000f).heater(balloon, 1.0);
        Engine large = new Engine(body(5, 1), 3000f).heater(balloon, 3.0);
        Engine floor = new Engine(body(5, 2), 20000f);
        floor.minimum = 6000f;
        Engine spare = new Engine(body(5, 3), 3000f);
        link(jet, small, large, floor, spare);

        // Two physics ticks before the allocation is checked.
        physicsTick();
        physicsTick();

        // The spooled 2000 N along (0.6, 0.8, 0) gives 1200 N east and 1600 N up.
        assertArrayEquals(new double[]{1200, 1600, 0}, jet.allocated, 1e-6);
        assertNotNull(jet.steering);
        // The steering request asks for more lift than the 2000 N now spooled. The jet's throttle
        // follows that request through its response, not its current output.
        assertTrue(jet.steering[1] > 2000);
        assertEquals(jet.response.throttleForForce(jet.steering[1]), jet.throttle, 1e-6);
        // 2000 N split 1:3 by demand gives 500 N and 1500 N. Both heaters get one throttle.
        assertArrayEquals(new double[]{0, 500, 0}, small.allocated, 1e-6);
        assertArrayEquals(new double[]{0, 1500, 0}, large.allocated, 1e-6);
        assertTrue(small.throttle > 0f);
        assertEquals(small.throttle, large.throttle, 0f);
        // 6210 N are missing: the floor thruster, planned below its minimum, stays off, and the
        // plain one gives all it has.
        assertArrayEquals(new double[3], floor.allocated, 1e-6);
        assertArrayEquals(new double[]{0, 3000, 0}, spare.allocated, 1e-6);
        // Navigation sees the allocation as made: the jet pinned, the fixed forces in the baseline.
        NavigationThrustSnapshot thrust = fcc.getNavigationThrustSnapshot(fcc.getNavigationVehicleStateSnapshot());
        // The jet has no range left to vary in navigation.
        assertEquals(0.0, thrust.thrusters().get(0).maximum(), 0.0);
        // Fixed lift is 1600 + 500 + 1500 = 3600 N. Against 9810 N of weight on 1000 kg, that
        // gives a baseline of -6.21 m/s².
        assertEquals((3600 - 9810) / 1000.0, thrust.baselineY(), 1e-9);
    }

    /**
     * Lifting 9810 N: a jet held at the 8000 N it gives now, a thruster that cannot run below
     * 3000 N and a plain 6000 N one. Planned with a share each, the jet's 8000 N leave the
     * minimum thruster too little, so it is dropped and the plain one lifts the rest.
     */
    @Test
    void aThrusterLeftBelowItsMinimumIsDroppedAndTheOthersMakeUpItsShare() throws Exception {
        Engine jet = new Engine(body(8, -1), 10000f);
        jet.response = new FCCThrustResponse(10000, 1.0, 1.0, 8000);
        // It can run only between 3000 and 5000 N.
        Engine floor = new Engine(body(8, 1), 5000f);
        floor.minimum = 3000f;
        Engine spare = new Engine(body(8, 2), 6000f);
        link(jet, floor, spare);

        physicsTick();
        assertArrayEquals(new double[3], floor.allocated, 1e-6);
        // Whatever the split, the jet and the plain thruster together must carry the full 9810 N
        // weight, to within 0.1 N.
        assertEquals(9810.0, jet.allocated[1] + spare.allocated[1], 0.1);
    }

    /** Linked on to a second computer, the thruster runs on when the first drops it, and stops when its own does. */
    @Test
    void unlinkedThrusterOfAnotherModIsLeftStopped() throws Exception {
        Engine engine = new Engine(body(6, -1), 20000f);
        link(engine);
        physicsTick();
        // After one tick the engine is under control and carries nearly all the weight.
        assertTrue(engine.control && engine.allocated[1] > 9000 && engine.throttle > 0f);
        FlightControlComputerBlockEntity other = launcher.place(launcher.at.offset(-1, 0, 0),
                FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        // Linking from the second computer makes the engine report that computer as its own.
        toolGun(gun, other, engine.getBlockPos(), player);
        // Unlinking from the first computer, which the engine no longer reports, must leave the
        // engine running.
        toolGun(gun, fcc, engine.getBlockPos(), player);
        assertFalse(fcc.hasLinkedThrusterAt(engine.getBlockPos()));
        assertTrue(engine.control && engine.allocated[1] > 9000);

        // Unlinking from the computer the engine does report must stop it: no force, no control,
        // zero throttle.
        toolGun(gun, other, engine.getBlockPos(), player);
        assertFalse(other.hasLinkedThrusterAt(engine.getBlockPos()));
        assertArrayEquals(new double[3], engine.allocated);
        assertFalse(engine.control);
        assertEquals(0f, engine.throttle);
    }

    /**
     * Another mod's upward thruster as its adapter reports it. Like those adapters, unlinking it
     * forgets the computer but leaves its output as last commanded.
     */
    private static final class Engine extends BlockEntity implements IFCCThruster {
        final float max;
        float minimum;
        @Nullable FCCThrustResponse response;
        boolean delayed;
        @Nullable Object group;
        double demand;
        double[] allocated = new double[3];
        @Nullable double[] steering;
        float throttle;
        boolean control;
        @Nullable BlockPos computer;

        Engine(BlockPos pos, float max) {
            // No registered type, and air as its state. The tests only set it into the level by
            // hand and query it through the thruster interface.
            super((BlockEntityType<?>) null, pos, Blocks.AIR.defaultBlockState());
            this.max = max;
        }

        Engine heater(Object balloon, double demand) {
            group = balloon;
            this.demand = demand;
            return this;
        }

        @Override public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearFCCLinked() { computer = null; }
        @Override public boolean isFCCLinked() { return computer != null; }
        @Override public @Nullable BlockPos getFCCLinkedComputerPos() { return computer; }
        @Override public Direction getFCCNozzleDir() { return Direction.DOWN; }
        @Override public float getFCCMaxThrust() { return max; }
        @Override public float getFCCMinimumThrust() { return minimum; }
        @Override public @Nullable FCCThrustResponse getFCCThrustResponse() { return response; }
        /**
         * A 30 degree half-angle only when steering is delayed; otherwise the nozzle is fixed.
         */
        @Override public float getFCCHalfAngleDeg() { return delayed ? 30f : 0f; }
        @Override public boolean hasFCCDelayedSteeringResponse() { return delayed; }
        /**
         * Only a thruster with a thrust response reports a current direction.
         */
        @Override public double[] getFCCCurrentForceDirection() { return response == null ? null : new double[]{0.6, 0.8, 0}; }
        /**
         * Copied so the test keeps what was sent even if the caller reuses the array.
         */
        @Override public void setFCCSteeringForce(double[] force) { steering = force.clone(); }
        @Override public @Nullable Object getFCCThrottleGroupKey() { return group; }
        @Override public double getFCCThrottleGroupResourceDemand() { return demand; }
        /**
         * Every engine reports 2000 N of group thrust. Only the heaters, which share a group key,
         * make use of it.
         */
        @Override public float getFCCGroupCurrentThrust() { return 2000f; }
        @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
        /**
         * Always reports active, so only linking decides whether the computer drives it.
         */
        @Override public boolean isFCCActive() { return true; }
        @Override public void setFCCControlActive(boolean active) { control = active; }
        @Override public void setFCCAllocatedForce(double[] force) { allocated = force.clone(); }
        @Override public void setFCCThrottle(float throttle) { this.throttle = throttle; }
    }
}
