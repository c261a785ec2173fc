/*
 * Checks where IntegratedSailPlacementHelper puts the next sail when the player aims at the top
 * face of an up-facing copycat sail. Each test starts the mod and clears all six neighbours of
 * SAIL. It then places the sail and asks the helper for an offset at a fixed hit point. The
 * expected spot is the free horizontal neighbour nearest the hit. When all four horizontal
 * neighbours are filled, the placement must not succeed.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ace.flight.neoforge.FlightBlocksNeoForge;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntegratedSailPlacementTest {
    private static final BlockPos SAIL = new BlockPos(100, 64, 100);
    // On the sail's top face, near its east edge: UP would be nearer still, but lies on the normal.
    private static final Vec3 HIT = new Vec3(100.9, 65.0, 100.6);

    private ServerLevel level;
    private BlockState sail;

    @BeforeEach
    void startModAndClearTheSides() throws Exception {
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        sail = FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState()
                .setValue(IntegratedSailBlock.FACING, Direction.UP);
        // Every neighbour is set to air, so blocks left beside SAIL cannot change the answer.
        for (Direction side : Direction.values()) {
            level.setBlock(SAIL.relative(side), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * The sail is placed again on each call, and the helper gets no player.
     */
    private PlacementOffset offset() {
        level.setBlock(SAIL, sail, Block.UPDATE_ALL);
        return new IntegratedSailPlacementHelper()
                .getOffset(null, level, sail, SAIL, new BlockHitResult(HIT, Direction.UP, SAIL, false));
    }

    @Test
    void nextSailGoesToTheFreeSideNearestTheHitAcrossTheFace() {
        // The hit is 0.1 from the east edge, 0.4 from the south edge, 0.6 from the north edge and
        // 0.9 from the west edge, so east wins first. With east filled, south is next.
        assertEquals(SAIL.relative(Direction.EAST), offset().getBlockPos());
        level.setBlock(SAIL.relative(Direction.EAST), Blocks.SNOW_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(SAIL.relative(Direction.SOUTH), offset().getBlockPos());
    }

    @Test
    void noPlacementWhenEverySideAcrossTheFaceIsTaken() {
        // Only the four horizontal sides are filled; UP and DOWN stay air but still give no
        // placement, as they lie on the face's normal.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            level.setBlock(SAIL.relative(side), Blocks.SNOW_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        }
        assertFalse(offset().isSuccessful());
    }
}
