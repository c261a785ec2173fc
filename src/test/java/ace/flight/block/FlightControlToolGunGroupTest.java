/*
 * Drives the tool gun's selection-group flow on a server world, with the gun in the player's main
 * hand, screen actions sent as payloads and clicks routed through gunOn. The order of steps
 * matters. BEGIN opens group mode, so clicks on the engine and controller collect their positions.
 * FINISH saves them as one group and leaves group mode. LOAD arms that group, so the next click on
 * the computer links both members, and a second LOAD and click removes both links. DELETE then
 * empties the saved list.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.ToolGunSelectionActionPayload;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * With the tool gun the player gathers an engine and a controller into a selection group, saves and
 * loads it from the gun's screen, then links (and on a second pass unlinks) both to a computer in one click.
 */
class FlightControlToolGunGroupTest {
    /**
     * All three sit on one layer: the engine two blocks west of the computer, the controller two
     * blocks south.
     */
    private static final BlockPos FCC = new BlockPos(-80, 64, -80);
    private static final BlockPos ENGINE = new BlockPos(-82, 64, -80);
    private static final BlockPos CONTROLLER = new BlockPos(-80, 64, -78);

    private ServerLevel level;
    private ServerPlayer player;

    /**
     * Aims at the block's centre on its top face; both click paths use it.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * The gun is read from the main hand on every call, so it is always the stack the test placed
     * there.
     */
    private void gunOn(BlockPos pos) {
        ItemStack gun = player.getItemInHand(InteractionHand.MAIN_HAND);
        // A click on the computer goes through the computer block's useItemOn, which links an
        // armed group. Any other block goes through the gun item's useOn, which is how members are
        // added while group mode is open.
        if (pos.equals(FCC)) {
            ((FlightControlComputerBlock) FlightBlocksNeoForge.CONTROL_COMPUTER.get()).useItemOn(gun,
                    level.getBlockState(FCC), level, FCC, player, InteractionHand.MAIN_HAND, hit(FCC));
        } else {
            gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
        }
    }

    @Test
    void groupIsBuiltSavedLoadedAndLinkedInOneClick() throws Exception {
        // The mod is started and its overworld is used for every placement and click below.
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        player = NetworkRegistry.connectedServerPlayer();
        level.setBlock(FCC, FlightBlocksNeoForge.CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ENGINE, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(CONTROLLER, FlightBlocksNeoForge.ATTITUDE_HOLD.get().defaultBlockState(), Block.UPDATE_ALL);
        FlightControlComputerBlockEntity fcc = (FlightControlComputerBlockEntity) level.getBlockEntity(FCC);
        SmartVectorThrusterBlockEntity engine = (SmartVectorThrusterBlockEntity) level.getBlockEntity(ENGINE);
        AttitudeHoldBlockEntity controller = (AttitudeHoldBlockEntity) level.getBlockEntity(CONTROLLER);
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);

        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(ToolGunSelectionActionPayload.ACTION_BEGIN, 0));
        gunOn(ENGINE);
        gunOn(CONTROLLER);
        gunOn(FCC); // the computer itself is no group member
        // The list keeps click order, and the computer's click added nothing to it.
        assertEquals(List.of(ENGINE, CONTROLLER), FlightControlToolGunItem.getCurrentSelectionPositions(gun));
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(ToolGunSelectionActionPayload.ACTION_FINISH, 0));
        List<FlightControlToolGunItem.SelectionGroup> groups = FlightControlToolGunItem.getSelectionGroups(gun);
        assertEquals(1, groups.size());
        assertEquals(1, groups.getFirst().engineCount());
        assertEquals(1, groups.getFirst().controllerCount());
        // FINISH also ends group mode, so the later clicks on the computer are handled as link
        // clicks.
        assertFalse(FlightControlToolGunItem.isSelectionGroupMode(gun));

        // Index 0 picks the single group that FINISH saved.
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(ToolGunSelectionActionPayload.ACTION_LOAD, 0));
        gunOn(FCC);
        assertTrue(fcc.hasLinkedThrusterAt(ENGINE));
        assertTrue(fcc.hasLinkedControllerAt(CONTROLLER));
        // The links are checked from both sides: the computer lists each member, and each member
        // reports the computer.
        assertTrue(controller.isLinkedTo(FCC));
        assertTrue(engine.isLinkedTo(FCC));
        assertFalse(FlightControlToolGunItem.hasLoadedSelectionGroup(gun)); // used up, but kept saved

        // Loading the saved group again toggles both links off.
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(ToolGunSelectionActionPayload.ACTION_LOAD, 0));
        // This second click on the computer, with the same group armed again, unlinks both members
        // it linked before.
        gunOn(FCC);
        assertFalse(fcc.hasLinkedThrusterAt(ENGINE));
        assertFalse(fcc.hasLinkedControllerAt(CONTROLLER));
        assertFalse(controller.isLinkedTo(FCC));

        // Deleting group 0, the only saved one, leaves no groups on the gun.
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(ToolGunSelectionActionPayload.ACTION_DELETE, 0));
        assertTrue(FlightControlToolGunItem.getSelectionGroups(gun).isEmpty());
    }
}
