/*
 * A sail block that stores its orientation as an up direction (FACING), a count of quarter turns
 * (ROLL) and a mirror flag, and takes its outline and collision shapes from geometry looked up per
 * position. Placement, rotation, mirroring, wrench rotation and contraption transforms all work
 * out a wanted up and front. They then call orient, which searches for the ROLL whose derived
 * front matches. front and side rebuild the block's local basis from state, and shapeOrientation
 * passes that basis to the geometry. Sail items in hand are routed to a registered placement
 * helper. An empty hand toggles the shape when sneaking, or otherwise opens the block entity's
 * menu on the server.
 */
package ace.flight.block;

import ace.flight.item.IntegratedSailItem;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.platform.PlatformHooks;
import ace.flight.shape.AdjustableBlockShape;
import ace.flight.shape.AdjustableShapeBlock;
import ace.flight.shape.BlockShapeOrientation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.api.contraption.transformable.TransformableBlock;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.content.decoration.copycat.WaterloggedCopycatBlock;

import java.util.function.UnaryOperator;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IntegratedSailBlock extends WaterloggedCopycatBlock implements AdjustableShapeBlock, FlightWrenchable, TransformableBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");
    public static final BooleanProperty GEOMETRY_UPDATE = BooleanProperty.create("geometry_update");
    /**
     * Number of quarter turns applied by front to the base front around FACING; 0 to 3 covers all
     * four perpendicular fronts.
     */
    public static final IntegerProperty ROLL = IntegerProperty.create("roll", 0, 3);
    /**
     * The tier field only accepts 1 to 3, and decoding rebuilds the block through the same
     * constructor from its properties and tier.
     */
    public static final MapCodec<IntegratedSailBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.intRange(1, 3).fieldOf("tier").forGetter(IntegratedSailBlock::tier)
    ).apply(instance, IntegratedSailBlock::new));
    /**
     * Registered once when the class loads; useItemOn uses this id to fetch the helper again.
     */
    private static final int PLACEMENT_HELPER = PlacementHelpers.register(new IntegratedSailPlacementHelper());

    private final int tier;

    public IntegratedSailBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        IntegratedSailAerodynamics.multiplier(tier);
        this.tier = tier;
        // Default state faces up with roll 0, unmirrored and with GEOMETRY_UPDATE false.
        this.registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(ROLL, 0).setValue(MIRRORED, false).setValue(GEOMETRY_UPDATE, false));
    }

    public int tier() {
        return tier;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, ROLL, MIRRORED, GEOMETRY_UPDATE);
    }

    public static Direction front(BlockState state) {
        Direction up = state.getValue(FACING);
        // The base front is UP when FACING lies on the Z axis and NORTH otherwise, so it is always
        // perpendicular to FACING. Example: FACING UP with ROLL 1 starts at NORTH (0,0,-1), and
        // one turn around (0,1,0) gives (-1,0,0), which is WEST.
        Direction front = up.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.NORTH;
        for (int i = 0; i < state.getValue(ROLL); i++) {
            front = turn(front, up);
        }
        return front;
    }

    // Quarter turn of front around up, via the cross product up x front.
    private static Direction turn(Direction front, Direction up) {
        // Both inputs must be perpendicular axis directions so the cross product is again a unit
        // axis vector. getRotatedBlockState checks axes first, so parallel pairs are kept out.
        Vec3i upNormal = up.getNormal();
        Vec3i frontNormal = front.getNormal();
        return Direction.fromDelta(
                upNormal.getY() * frontNormal.getZ() - upNormal.getZ() * frontNormal.getY(),
                upNormal.getZ() * frontNormal.getX() - upNormal.getX() * frontNormal.getZ(),
                upNormal.getX() * frontNormal.getY() - upNormal.getY() * frontNormal.getX()
        );
    }

    // Picks the roll whose front matches; falls back to the last roll tried.
    private static BlockState orient(BlockState state, Direction up, Direction front) {
        // FACING is set before the search because front depends on it. If the wanted front is
        // parallel to up, none of the four rolls matches and roll 3 is returned.
        BlockState candidate = state.setValue(FACING, up);
        for (int roll = 0; roll < 4; roll++) {
            candidate = candidate.setValue(ROLL, roll);
            if (front(candidate) == front) {
                return candidate;
            }
        }
        return candidate;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction up = IntegratedSailPlacement.facingPlayer(context.getNearestLookingDirection());
        Direction front = context.getHorizontalDirection();
        // When up and the horizontal facing share an axis, up is horizontal and UP is used as the
        // front, since it is perpendicular to any horizontal up.
        if (up.getAxis() == front.getAxis()) {
            front = Direction.UP;
        }
        // The orientation is settled first; the waterlog value from the context is applied to the
        // oriented state.
        return withWater(orient(defaultBlockState(), up, front), context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirror both go through transformed, so FACING, front and the mirror flag
        // change together rather than FACING alone.
        return transformed(state, rotation::rotate);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState mirror(BlockState state, Mirror mirror) {
        return transformed(state, mirror::mirror);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction face) {
        // Turns FACING and front a quarter turn around the clicked face, leaving any of them that
        // lies on the face's axis unchanged. Example: FACING UP, roll 0 (front NORTH) wrenched on
        // UP keeps FACING and turns front to WEST, so orient picks roll 1.
        return orient(
                state,
                state.getValue(FACING).getAxis() == face.getAxis() ? state.getValue(FACING) : turn(state.getValue(FACING), face),
                front(state).getAxis() == face.getAxis() ? front(state) : turn(front(state), face)
        );
    }

    public static Direction side(BlockState state) {
        // The mirror flag only reverses side; FACING and front are the same for both mirror
        // states.
        Direction side = BlockShapeOrientation.cross(state.getValue(FACING), front(state));
        return state.getValue(MIRRORED) ? side.getOpposite() : side;
    }

    @Override
    public BlockState transform(BlockState state, StructureTransform transform) {
        // Each direction is mirrored first and then rotated, matching the order the structure
        // transform is applied in.
        return transformed(state, direction -> transform.rotateFacing(transform.mirrorFacing(direction)));
    }

    private static BlockState transformed(BlockState state, UnaryOperator<Direction> operation) {
        // The whole basis is transformed by the operation. orient then re-encodes the new normal
        // and front as FACING plus ROLL, and the basis's own mirror flag is stored.
        BlockShapeOrientation.Basis basis = new BlockShapeOrientation.Basis(state.getValue(FACING), front(state), state.getValue(MIRRORED)).transform(operation);
        return orient(state, basis.normal(), basis.front()).setValue(MIRRORED, basis.mirrored());
    }

    @Override
    public AdjustableBlockShape defaultGeometry() {
        return IntegratedSailGeometry.DEFAULT;
    }

    @Override
    public BlockShapeOrientation.Basis shapeOrientation(BlockState state) {
        return new BlockShapeOrientation.Basis(state.getValue(FACING), front(state), state.getValue(MIRRORED));
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision come from the same geometry, both oriented by the basis built from
        // this state.
        return geometry(level, pos).outline(shapeOrientation(state));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return geometry(level, pos).collision(shapeOrientation(state));
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape and no occludable faces keep neighbours' faces from being
        // culled against this thin block.
        return Shapes.empty();
    }

    @Override
    public boolean canFaceBeOccluded(BlockState state, Direction face) {
        return false;
    }

    @Override
    public boolean canConnectTexturesToward(BlockAndTintGetter level, BlockPos from, BlockPos to, BlockState state) {
        // This copycat never joins connected textures with neighbours.
        return false;
    }

    @Override
    public BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType() {
        return (BlockEntityType<? extends CopycatBlockEntity>) PlatformHooks.INTEGRATED_SAIL_BE_TYPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // When the block entity has a custom material, the client only reports success and the
        // server runs the copycat parent's wrench handling. Otherwise the FlightWrenchable default
        // applies.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof IntegratedSailBlockEntity be && be.hasCustomMaterial()) {
            if (context.getLevel().isClientSide) {
                return InteractionResult.SUCCESS;
            }
            return super.onWrenched(state, context);
        }
        return FlightWrenchable.super.onWrenched(state, context);
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return FlightWrenchable.super.onSneakWrenched(state, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Parent placement logic and refreshGeometry run on the server only; the client returns
        // early.
        if (level.isClientSide) {
            return;
        }
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be) {
            be.refreshGeometry();
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        ItemStack result = super.getCloneItemStack(level, pos, state);
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be) {
            // The picked item carries the block entity's data components, so a clone keeps what
            // the placed sail holds.
            result.applyComponents(be.collectComponents());
        }
        return result;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The block entity is removed only when the block itself changes. State changes within
        // this block, such as rotating or waterlogging, keep it.
        if (state.getBlock() != next.getBlock()) {
            level.removeBlockEntity(pos);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof IntegratedSailItem item) {
            // Sneaking or lacking build permission hands the click to the default block
            // interaction instead of placing.
            if (player.isShiftKeyDown() || !player.mayBuild()) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            IPlacementHelper helper = PlacementHelpers.get(PLACEMENT_HELPER);
            PlacementOffset offset = helper.getOffset(player, level, state, pos, hit);
            if (!offset.isSuccessful()) {
                // A failed offset still returns SUCCESS, so the click is used up without placing
                // anything.
                return ItemInteractionResult.SUCCESS;
            }
            // The new sail goes at the helper's offset position, with the clicked state passed so
            // the item can align to it.
            return item.placeAligned(level, player, hand, offset.getBlockPos(), state);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only an empty main hand with build permission interacts; anything else passes.
        if (!player.getMainHandItem().isEmpty() || !player.mayBuild()) {
            return InteractionResult.PASS;
        }
        // Changes happen on the server only. Sneaking toggles the stored geometry's shape, and
        // otherwise a server player opens the block entity's menu. Both sides report sided
        // success.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be) {
            if (player.isShiftKeyDown()) {
                be.setGeometry(be.geometry().toggleShape());
            } else if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(be);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
