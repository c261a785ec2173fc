/*
 * Defines the small creative thruster block, which can be mounted on any of the six faces.
 * Placement stores the clicked face in MOUNT_FACE and derives FACING from it, and rotate and
 * mirror transform both properties together. The outline and collision shape come from one model,
 * MODEL_BOXES, which is authored for an upward mount. At class load that model is rotated once per
 * face into six cached VoxelShapes, and shapeFor picks one by MOUNT_FACE. The block entities it
 * creates are small creative thruster entities.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class CreativeSmallSmartVectorThrusterBlock extends CreativeSmartVectorThrusterBlock {
    public static final MapCodec<CreativeSmallSmartVectorThrusterBlock> CODEC = simpleCodec(CreativeSmallSmartVectorThrusterBlock::new);
    /**
     * Face the thruster is mounted against. It is the clicked face at placement, so UP means the
     * block sits on top of its support.
     */
    public static final DirectionProperty MOUNT_FACE = DirectionProperty.create("mount_face");

    /**
     * Boxes in pixel units (0 to 16 per axis, as Block.box takes them), ordered minX, minY, minZ,
     * maxX, maxY, maxZ, for the upward mount. The last box is the full-width base slab at y 0 to
     * 2. The array must stay above the SHAPE_ fields, because static fields initialise in textual
     * order and makeShape reads it.
     */
    private static final double[][] MODEL_BOXES = new double[][]{
            {12.000, 1.3173, 1.1552, 14.000, 3.0989, 3.4239},
            {12.000, 1.3173, 12.5761, 14.000, 3.0989, 14.8448},
            {12.000, 2.000, 3.000, 14.000, 3.100, 13.000},
            {2.000, 1.3173, 12.5761, 4.000, 3.0989, 14.8448},
            {2.000, 1.3173, 1.1552, 4.000, 3.0989, 3.4239},
            {2.000, 2.000, 3.000, 4.000, 3.100, 13.000},
            {4.000, 2.000, 3.000, 12.000, 3.100, 6.300},
            {4.000, 2.000, 9.700, 12.000, 3.100, 13.000},
            {0.000, 0.000, 0.000, 16.000, 2.000, 16.000}
    };

    private static final VoxelShape SHAPE_MOUNT_UP = makeShape(Direction.UP);
    private static final VoxelShape SHAPE_MOUNT_DOWN = makeShape(Direction.DOWN);
    private static final VoxelShape SHAPE_MOUNT_NORTH = makeShape(Direction.NORTH);
    private static final VoxelShape SHAPE_MOUNT_SOUTH = makeShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_MOUNT_EAST = makeShape(Direction.EAST);
    private static final VoxelShape SHAPE_MOUNT_WEST = makeShape(Direction.WEST);

    public CreativeSmallSmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default mount is UP, which matches the unrotated model.
        this.registerDefaultState(this.defaultBlockState().setValue(MOUNT_FACE, Direction.UP));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes MOUNT_FACE, and FACING is derived from it through
        // neutralNozzleDirection. Every result is perpendicular to the mount face.
        Direction mountFace = context.getClickedFace();
        return this.defaultBlockState()
                .setValue(FACING, neutralNozzleDirection(mountFace))
                .setValue(MOUNT_FACE, mountFace);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected MapCodec<? extends SmartVectorThrusterBlock> codec() {
        return CODEC;
    }

    /**
     * FACING and MOUNT_FACE are turned by the same rotation, so the nozzle keeps its relation to
     * the mount face; mirror below does the same.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state
                .setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(MOUNT_FACE, rotation.rotate(state.getValue(MOUNT_FACE)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state
                .setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(MOUNT_FACE, mirror.mirror(state.getValue(MOUNT_FACE)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The list must include MOUNT_FACE, or the setValue calls in the constructor and in
        // placement would fail because states would lack that property.
        builder.add(FACING, CLUSTER, FULL_COLLISION, MOUNT_FACE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeSmallSmartVectorThrusterBlockEntity(pos, state);
    }

    private static VoxelShape shapeFor(BlockState state) {
        // States without MOUNT_FACE fall back to the upward shape instead of failing in getValue.
        if (!state.hasProperty(MOUNT_FACE)) {
            return SHAPE_MOUNT_UP;
        }
        return switch (state.getValue(MOUNT_FACE)) {
            case UP -> SHAPE_MOUNT_UP;
            case DOWN -> SHAPE_MOUNT_DOWN;
            case NORTH -> SHAPE_MOUNT_NORTH;
            case SOUTH -> SHAPE_MOUNT_SOUTH;
            case EAST -> SHAPE_MOUNT_EAST;
            case WEST -> SHAPE_MOUNT_WEST;
        };
    }

    /**
     * Unions every model box after rotating it for the given mount face. optimize then merges the
     * result into a simpler shape that is computed once and reused.
     */
    private static VoxelShape makeShape(Direction rotation) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : MODEL_BOXES) {
            double[] rotated = rotateBox(box, rotation);
            shape = Shapes.or(shape, Block.box(rotated[0], rotated[1], rotated[2], rotated[3], rotated[4], rotated[5]));
        }
        return shape.optimize();
    }

    /**
     * Rotates all eight corners of the box and takes their axis-aligned bounds. Because
     * rotatePoint only swaps and negates axes, the bounds form an exact box again. Example for
     * NORTH: the base {0,0,0,16,2,16} becomes {0,0,14,16,16,16}, a slab on the south side.
     */
    private static double[] rotateBox(double[] box, Direction rotation) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int xi = 0; xi < 2; xi++) {
            double x = box[(xi == 0 ? 0 : 3)];
            for (int yi = 0; yi < 2; yi++) {
                double y = box[(yi == 0 ? 1 : 4)];
                for (int zi = 0; zi < 2; zi++) {
                    double z = box[(zi == 0 ? 2 : 5)];
                    double[] point = rotatePoint(x, y, z, rotation);
                    minX = Math.min(minX, point[0]);
                    minY = Math.min(minY, point[1]);
                    minZ = Math.min(minZ, point[2]);
                    maxX = Math.max(maxX, point[0]);
                    maxY = Math.max(maxY, point[1]);
                    maxZ = Math.max(maxZ, point[2]);
                }
            }
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    private static double[] rotatePoint(double x, double y, double z, Direction rotation) {
        // Coordinates are shifted to the block centre (8,8,8) so each case turns about the centre,
        // then shifted back on return.
        double cx = x - 8.0;
        double cy = y - 8.0;
        double cz = z - 8.0;
        double rx = cx;
        double ry = cy;
        double rz = cz;
        // Each case swaps and negates centred axes so that the bottom of the upward model (cy =
        // -8) lands against the mount. DOWN moves it to y = 16, NORTH to z = 16, SOUTH to z = 0,
        // EAST to x = 0 and WEST to x = 16. UP falls to default and is left unchanged.
        switch (rotation) {
            case DOWN -> {
                ry = -cy;
                rz = -cz;
            }
            case NORTH -> {
                ry = cz;
                rz = -cy;
            }
            case SOUTH -> {
                ry = -cz;
                rz = cy;
            }
            case EAST -> {
                rx = cy;
                ry = cz;
                rz = cx;
            }
            case WEST -> {
                rx = -cy;
                ry = cz;
                rz = -cx;
            }
            default -> {}
        }
        return new double[]{rx + 8.0, ry + 8.0, rz + 8.0};
    }

    /**
     * Gives the FACING stored at placement: UP maps to NORTH, DOWN to SOUTH, SOUTH to UP, and
     * NORTH, EAST and WEST to DOWN.
     */
    private static Direction neutralNozzleDirection(Direction mountFace) {
        return switch (mountFace) {
            case UP -> Direction.NORTH;
            case DOWN -> Direction.SOUTH;
            case NORTH, EAST, WEST -> Direction.DOWN;
            case SOUTH -> Direction.UP;
        };
    }
}
