package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTurnReference;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/**
 * From the start: a computer on a 1000 kg body, linked with the tool gun to an attitude hold whose
 * forward indicator points the nose east, two tier III integrated sails either side and two
 * fuelled smart vector thrusters pushing east, powered. Its screen's fixed-wing page shows what
 * the estimators make of them.
 */
class FlightControlComputerFixedWingPageTest {
    private LauncherBody launcher;
    private FlightControlComputerBlockEntity fcc;
    private FlightControlComputerMenu menu;
    private ItemStack gun;
    private ServerPlayer player;

    /** {@code inLine}: the sails sit 3 blocks fore and aft on the nose's line, the thrusters 3 either side. */
    private void build(boolean sails, boolean inLine) throws Exception {
        // Each layout gets its own chunk, so the three builds never share a body or its blocks.
        launcher = new LauncherBody(inLine ? 42 : sails ? 40 : 41, -40, new Quaterniond());
        BlockPos at = launcher.at;
        player = NetworkRegistry.connectedServerPlayer();
        gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        fcc = launcher.place(at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        AttitudeHoldBlockEntity hold = launcher.place(at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        BlockPos indicator = at.above(2);
        // The indicator's model faces west, so the nose is east.
        launcher.level.setBlock(indicator, FlightBlocksNeoForge.FORWARD_INDICATOR.get().defaultBlockState()
                .setValue(ForwardIndicatorBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // The gun selects the indicator, and the click on the hold links the two; only after that
        // is the hold selected and linked to the computer.
        gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(indicator), Direction.UP, indicator, false)));
        ((AttitudeHoldBlock) hold.getBlockState().getBlock()).useItemOn(gun, hold.getBlockState(), launcher.level, hold.getBlockPos(),
                player, InteractionHand.MAIN_HAND, null);
        toolGun(hold.getBlockPos());
        for (int side : new int[]{-1, 1}) {
            if (sails) {
                // Sails across the nose sit at Z ±3. Sails in line sit at X ±3, along the
                // east-pointing nose.
                BlockPos sail = inLine ? at.offset(3 * side, 0, 0) : at.offset(0, 0, 3 * side);
                launcher.level.setBlock(sail, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III.get().defaultBlockState()
                        .setValue(IntegratedSailBlock.FACING, Direction.UP), Block.UPDATE_ALL);
                toolGun(sail);
            }
            // Two blocks aft of the computer, one block either side, or three when the sails take
            // the nose's line.
            BlockPos thrusterPos = at.offset(-2, 0, inLine ? 3 * side : side);
            // Nozzle west, so the thrust is east, along the nose.
            launcher.level.setBlock(thrusterPos, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get().defaultBlockState()
                    .setValue(SmartVectorThrusterBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
            ((SmartVectorThrusterBlock) launcher.level.getBlockState(thrusterPos).getBlock()).useItemOn(
                    new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()),
                    launcher.level.getBlockState(thrusterPos), launcher.level, thrusterPos, player,
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(thrusterPos), Direction.UP, thrusterPos, false));
            ((SmartVectorThrusterBlockEntity) launcher.level.getBlockEntity(thrusterPos)).fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
            // Each thruster is linked only once it has its nozzle and fuel.
            toolGun(thrusterPos);
        }
        TestWorld.power(fcc); // the page reads the thrust the working computer allocates with
        player.openMenu(fcc);
        menu = (FlightControlComputerMenu) player.containerMenu;
        // Opening the page sends the request whose answers answered() waits for.
        page(true);
    }

    private void toolGun(BlockPos selected) {
        FlightControlToolGunItem.setSelected(gun, selected);
        ((FlightControlComputerBlock) fcc.getBlockState().getBlock()).useItemOn(gun, fcc.getBlockState(), launcher.level, fcc.getBlockPos(), player,
                InteractionHand.MAIN_HAND, null);
    }

    /** What the screen sends when the page opens or closes. */
    private void page(boolean active) {
        PacketDistributor.sendToServer(new RequestFccFixedWingPagePayload(fcc.getBlockPos(), menu.containerId, active));
    }

    /** Game ticks with physics, the menu polling as the server does each tick, until the page has its answers. */
    private void answered() throws InterruptedException {
        // At most 200 rounds of about 20 ms, roughly 4 s of wall time, before the assertion below
        // fails.
        for (int i = 0; i < 200 && menu.getWingPagePendingFlags() != 0; i++) {
            Thread.sleep(20); // the cruise bands are solved off the server thread
            launcher.physicsTick();
            launcher.level.tick(() -> true);
            // Mirrors the server's per-tick poll, through which the menu's figures and pending
            // flags are updated.
            menu.broadcastChanges();
        }
        assertEquals(0, menu.getWingPagePendingFlags());
    }

    @Test
    void pageShowsTakeoffStoppingTurnAndCruiseFiguresThatFollowTheWingsAndHeight() throws Exception {
        build(true, false);
        answered();
        assertEquals(FixedWingPerformance.Status.READY.ordinal(), menu.getWingStatus());
        double v1 = menu.getWingV1(), vr = menu.getWingVR();
        // VR is at least 1.2 times V1, less 1e-3 for rounding; a V1 of 20 lets VR go down to
        // 23.999.
        assertTrue(v1 > 0 && vr >= 1.2 * v1 - 1e-3, v1 + " " + vr);
        assertEquals(FixedWingStoppingDistance.Status.READY.ordinal(), menu.getWingStopStatus());
        assertTrue(menu.getWingStopDistance() > 0);
        assertEquals(FixedWingTurnReference.Status.READY.ordinal(), menu.getWingTurnStatus());
        assertTrue(menu.getWingTurnRadius() > 0);
        assertEquals(FixedWingCruise.Status.READY.ordinal(), menu.getCruiseStatus());
        // The minimum at index 0 at the default height, the baseline for the height change below.
        double lowCruise = menu.getCruiseMinimum(0);
        assertTrue(lowCruise > 0);
        assertTrue(menu.getAxialModel(false) > 0); // the thrusters push forward, so acceleration is modelled

        // Thinner air higher up: the cruise band starts faster.
        PacketDistributor.sendToServer(new SetFccCruiseHeightPayload(fcc.getBlockPos(), 1024));
        answered();
        // The height set by the payload is echoed back by the menu before the band is compared.
        assertEquals(1024, menu.getCruiseHeight());
        assertTrue(menu.getCruiseMinimum(0) > lowCruise);

        // One wing gone, the page reopened: the lift on one side alone cannot be trimmed.
        launcher.level.removeBlock(launcher.at.offset(0, 0, 3), false);
        // Closed and reopened, so the page asks again with the body as it now stands.
        page(false);
        page(true);
        answered();
        // With one sail left, the take-off, turn and cruise figures each report their own failure.
        assertEquals(FixedWingPerformance.Status.NO_TRIM.ordinal(), menu.getWingStatus());
        assertEquals(FixedWingTurnReference.Status.UNAVAILABLE.ordinal(), menu.getWingTurnStatus());
        assertEquals(FixedWingCruise.Status.NO_RANGE.ordinal(), menu.getCruiseStatus());
    }

    /**
     * Wings on the nose's line give no roll, so the turn figure rests on the roll the thrusters
     * give by swivelling their nozzles either side of the centre of mass.
     */
    @Test
    void withWingsInLineTheTurnRestsOnTheThrustersRoll() throws Exception {
        build(true, true);
        answered();
        assertEquals(FixedWingPerformance.Status.READY.ordinal(), menu.getWingStatus());
        assertEquals(FixedWingTurnReference.Status.READY.ordinal(), menu.getWingTurnStatus());
    }

    @Test
    void withoutWingsThePageShowsNoWings() throws Exception {
        build(false, false);
        answered();
        // With no sails, both the take-off and cruise figures report no wings.
        assertEquals(FixedWingPerformance.Status.NO_WINGS.ordinal(), menu.getWingStatus());
        assertEquals(FixedWingCruise.Status.NO_WINGS.ordinal(), menu.getCruiseStatus());
    }
}
