/*
 * Places a directional block that owns a block entity and keeps one facing in its state. Placement
 * takes the clicked face, and rotate and mirror turn that facing with the structure. On the
 * server, a use with an empty hand opens the block entity's menu. A dye item gives the block
 * entity a new module colour. Any other held item is refused, so it neither opens the menu nor
 * does anything else.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Aerodynamic trail creator. FACING is the normal of the face it is mounted on; the client places
 * the trail emitter on that side. A dye recolours the module; the block entity needs no ticker.
 */
public class AerodynamicTrailCreatorBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * Returned by codec(); simpleCodec rebuilds the block from its properties alone, so FACING is
     * not part of the codec.
     */
    public static final MapCodec<AerodynamicTrailCreatorBlock> CODEC = simpleCodec(AerodynamicTrailCreatorBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public AerodynamicTrailCreatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A state made without a placement context (e.g. by a command) points UP until
        // getStateForPlacement or rotate changes it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Only the server opens the menu, and only when the block entity at pos is really a trail
        // creator; the client still answers SUCCESS so the interaction counts as handled on both
        // sides.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AerodynamicTrailCreatorBlockEntity be) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand passes to the default interaction, which routes the click to
        // useWithoutItem and so opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A dye recolours the module. The block entity is changed only on the server; the client
        // only reports the use.
        if (stack.getItem() instanceof DyeItem dyeItem) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof AerodynamicTrailCreatorBlockEntity be) {
                // The dye's firework colour is a packed RGB int; a second dye simply overwrites
                // the first.
                be.setModuleColor(dyeItem.getDyeColor().getFireworkColor());
            }
            // sidedSuccess answers SUCCESS on the client and CONSUME on the server, as vanilla
            // does for a use that changed something.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any other item is refused outright, so holding a block or tool against the module
        // neither opens the menu nor falls through to useWithoutItem.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives UP, its north side NORTH, so FACING is the normal of
        // the face the module sits on.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Horizontal facings turn with the rotation (CLOCKWISE_90 takes NORTH to EAST); UP and
        // DOWN are left as they are.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing, so FRONT_BACK
        // flips NORTH and SOUTH and leaves EAST and WEST alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here; registerDefaultState in the constructor sets it and would
        // fail on a property the definition does not hold.
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AerodynamicTrailCreatorBlockEntity(pos, state);
    }
}
