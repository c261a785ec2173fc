/*
 * Acts as an invisible helper block that sits in line with a smart vector thruster along its
 * facing and forwards everything to that owner block. Each extension works out where its owner is
 * from FACING and SEGMENT. It borrows the owner's shape, shifted into its own local coordinates,
 * while colliding as a full cube. Using it, or using an item on it, goes to the owner. Breaking it
 * breaks the owner too, as long as isOwner accepts the block found there.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SmartVectorEngineExtensionBlock extends Block {
    public static final MapCodec<SmartVectorEngineExtensionBlock> CODEC =
            simpleCodec(SmartVectorEngineExtensionBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Selects an entry in OFFSETS, so it has the same range as that array's indices.
     */
    public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, 2);

    /**
     * Signed distance from the owner to the extension along FACING: segment 0 is one step against
     * the facing, and segments 1 and 2 are one and two steps along it.
     */
    private static final int[] OFFSETS = {-1, 1, 2};

    public SmartVectorEngineExtensionBlock(BlockBehaviour.Properties properties) {
        // The shape depends on the owner block, so it cannot be cached per state.
        super(properties.dynamicShape());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(SEGMENT, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public static int offset(int segment) {
        return OFFSETS[segment];
    }

    public static BlockPos ownerPos(BlockPos extensionPos, BlockState state) {
        // Steps back by the segment's offset. For example, facing SOUTH with segment 2 at z=10
        // gives the owner at z=8.
        return extensionPos.relative(state.getValue(FACING), -offset(state.getValue(SEGMENT).intValue()));
    }

    /**
     * Requires a matching facing and that the extension points back to the given owner position.
     */
    static boolean belongsTo(BlockState state, BlockPos extensionPos, BlockPos ownerPos, Direction facing) {
        return state.getBlock() instanceof SmartVectorEngineExtensionBlock
                && state.getValue(FACING) == facing
                && ownerPos(extensionPos, state).equals(ownerPos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SEGMENT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The extension draws nothing itself.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        int offset = offset(state.getValue(SEGMENT).intValue());
        BlockPos ownerPos = ownerPos(pos, state);
        // The owner's shape is moved by minus the offset into this block's coordinates. With
        // offset 1 facing south, it moves by -1 in z, so the outline lines up with the owner.
        return SmartVectorThrusterBlock.shapeForOwner(level, ownerPos, facing)
                .move(-facing.getStepX() * offset, -facing.getStepY() * offset, -facing.getStepZ() * offset);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision is a plain cube, whatever shape the owner has.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Clicks hit the same owner-derived outline that getShape returns.
        return getShape(state, level, pos, CollisionContext.empty());
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces visible through this invisible block.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        BlockPos ownerPos = ownerPos(pos, state);
        BlockState ownerState = level.getBlockState(ownerPos);
        // Forwards the use only if a matching owner is found. Otherwise the extension does nothing
        // and returns PASS.
        if (isOwner(ownerState, state)) {
            return ((SmartVectorThrusterBlock) ownerState.getBlock())
                    .useWithoutItem(ownerState, level, ownerPos, player, hitResult);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        BlockPos ownerPos = ownerPos(pos, state);
        BlockState ownerState = level.getBlockState(ownerPos);
        if (isOwner(ownerState, state)) {
            // The item use is handled at the owner's position and with its state.
            return ((SmartVectorThrusterBlock) ownerState.getBlock())
                    .useItemOn(stack, ownerState, level, ownerPos, player, hand, hitResult);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The owner is destroyed only on the server. It drops items unless the player is in
        // instant-build mode.
        if (!level.isClientSide) {
            BlockPos ownerPos = ownerPos(pos, state);
            BlockState ownerState = level.getBlockState(ownerPos);
            if (isOwner(ownerState, state)) {
                level.destroyBlock(ownerPos, !player.getAbilities().instabuild, player);
            }
        }
        // The extension itself is still handled by the parent's destroy logic.
        return super.playerWillDestroy(level, pos, state, player);
    }

    private static boolean isOwner(BlockState ownerState, BlockState extensionState) {
        // Excludes the small thruster family, which derives from
        // CreativeSmallSmartVectorThrusterBlock. The facing must match, but the position is not
        // checked again.
        return ownerState.getBlock() instanceof SmartVectorThrusterBlock
                && !(ownerState.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock)
                && ownerState.getValue(SmartVectorThrusterBlock.FACING) == extensionState.getValue(FACING);
    }
}
