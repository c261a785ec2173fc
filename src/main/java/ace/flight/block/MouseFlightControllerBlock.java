/*
 * Block for the mouse flight controller that gives it an outline and collision shape which depend
 * on its orientation, and attaches a ticking block entity. The shape is modelled once as pixel
 * boxes for the top facing up. At class load it is rotated into six prebuilt VoxelShapes, one for
 * each top direction. Both shape queries choose from these by ControllerOrientation.top. The
 * ticker runs the block entity's instance tick on the server only, then its static tick on both
 * sides.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class MouseFlightControllerBlock extends AttitudeHoldBlock {
    public static final MapCodec<MouseFlightControllerBlock> CODEC = simpleCodec(MouseFlightControllerBlock::new);

    /**
     * Boxes as {minX, minY, minZ, maxX, maxY, maxZ} in pixels from 0 to 16, laid out for the UP
     * orientation.
     */
    private static final double[][] BASE_SHAPE_BOXES = {
        {0, 0, 15, 16, 8, 16},
        {0, 0, 1, 1, 8, 15},
        {1, 0, 1, 15, 1, 2},
        {1, 0, 2, 2, 1, 14},
        {2, 1, 2, 14, 2, 14},
        {14, 0, 2, 15, 1, 14},
        {1, 0, 14, 15, 1, 15},
        {6, 8, 15, 10, 10, 16},
        {0, 8, 6, 1, 10, 10},
        {6, 8, 0, 10, 10, 1},
        {15, 0, 1, 16, 8, 15},
        {0, 0, 0, 16, 8, 1},
        {15, 8, 6, 16, 10, 10}
    };

    /**
     * Built once at class load, so a shape query only selects a prebuilt shape.
     */
    private static final VoxelShape SHAPE_TOP_UP = makeShape(Direction.UP);
    private static final VoxelShape SHAPE_TOP_DOWN = makeShape(Direction.DOWN);
    private static final VoxelShape SHAPE_TOP_NORTH = makeShape(Direction.NORTH);
    private static final VoxelShape SHAPE_TOP_SOUTH = makeShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_TOP_WEST = makeShape(Direction.WEST);
    private static final VoxelShape SHAPE_TOP_EAST = makeShape(Direction.EAST);

    public MouseFlightControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private static VoxelShape shapeFor(BlockState state) {
        // The switch covers all six directions, so each state maps to exactly one prebuilt shape.
        return switch (ControllerOrientation.top(state)) {
            case UP -> SHAPE_TOP_UP;
            case DOWN -> SHAPE_TOP_DOWN;
            case NORTH -> SHAPE_TOP_NORTH;
            case SOUTH -> SHAPE_TOP_SOUTH;
            case WEST -> SHAPE_TOP_WEST;
            case EAST -> SHAPE_TOP_EAST;
        };
    }

    private static VoxelShape makeShape(Direction top) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : BASE_SHAPE_BOXES) {
            // Bounds start inverted (min 16, max 0), so the first rotated corner sets them and
            // later corners only widen them.
            double minX = 16.0;
            double minY = 16.0;
            double minZ = 16.0;
            double maxX = 0.0;
            double maxY = 0.0;
            double maxZ = 0.0;
            // The three low bits of corner pick min or max on x, y and z in turn, so the loop
            // visits all 8 corners of the box.
            for (int corner = 0; corner < 8; corner++) {
                double x = (corner & 1) == 0 ? box[0] : box[3];
                double y = (corner & 2) == 0 ? box[1] : box[4];
                double z = (corner & 4) == 0 ? box[2] : box[5];
                double[] point = rotatePointForTop(x, y, z, top);
                minX = Math.min(minX, point[0]);
                minY = Math.min(minY, point[1]);
                minZ = Math.min(minZ, point[2]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
                maxZ = Math.max(maxZ, point[2]);
            }
            // Quarter-turn rotations keep boxes axis-aligned, so the bounds of the rotated corners
            // are exactly the rotated box.
            shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return shape.optimize();
    }

    /**
     * Maps a pixel point from the UP layout into the layout for top. For example, NORTH sends (x,
     * y, z) to (x, z, 16 - y), so box {0,0,15,16,8,16} becomes x 0..16, y 15..16, z 8..16.
     */
    private static double[] rotatePointForTop(double x, double y, double z, Direction top) {
        return switch (top) {
            case UP -> new double[] {x, y, z};
            case DOWN -> new double[] {x, 16 - y, 16 - z};
            case NORTH -> new double[] {x, z, 16 - y};
            case SOUTH -> new double[] {x, 16 - z, y};
            case WEST -> new double[] {16 - y, x, z};
            case EAST -> new double[] {y, 16 - x, z};
        };
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MouseFlightControllerBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returned for every block entity type; the instanceof check skips anything that isn't a
        // controller.
        return (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof MouseFlightControllerBlockEntity controller) {
                // The instance tick runs first and only on the server; the static tick then runs
                // on both sides.
                if (!lvl.isClientSide) {
                    controller.tick();
                }
                MouseFlightControllerBlockEntity.tick(lvl, pos, blockState, controller);
            }
        };
    }
}
