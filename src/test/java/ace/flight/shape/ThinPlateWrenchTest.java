/*
 * Places an upward-facing copycat integrated sail in a started server's overworld and gives a
 * connected player Create's wrench. The player is aimed straight down at the sail, and three START
 * left-clicks are posted on its top face. The test expects the block entity's shape to equal the
 * one that before.thickness(true, -3) builds. The finally block restores pitch and hand even when
 * the assertion fails, so the player is not left looking down with a wrench.
 */
package ace.flight.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The wrench keeps thinning a plate from its top face after that face has sunk to or below the block's middle. */
class ThinPlateWrenchTest {
    private static final BlockPos SAIL = new BlockPos(160, 64, -160);

    @Test
    void topFaceOfAThinPlateKeepsChangingItsThickness() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        level.setBlock(SAIL, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState()
                .setValue(IntegratedSailBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        AdjustableShapeBlockEntity sail = (AdjustableShapeBlockEntity) level.getBlockEntity(SAIL);
        // Above the plate, looking straight down at its top face.
        player.setPos(160.5, 66.0, -159.5);
        player.setXRot(90f);
        player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        AdjustableBlockShape before = sail.geometry();
        try {
            // Each press is a fresh non-sneaking START event, so each one counts as a shrink step;
            // no STOP events are sent.
            for (int i = 0; i < 3; i++) NeoForge.EVENT_BUS.post(new LeftClickBlock(player, SAIL, Direction.UP, LeftClickBlock.Action.START));
            // The delta of -3 is one step per press, so a press that left a thin plate unchanged
            // would make the shapes differ.
            assertEquals(before.thickness(true, -3), sail.geometry());
        } finally {
            player.setXRot(0f);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
