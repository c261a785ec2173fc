/*
 * Block shared by arrester wires and hooks, chosen by a hook flag that its codec also stores. It
 * keeps a facing, a horizontal heading and a hidden-base flag in the block state. The facing sets
 * a wire's thin plate shape, and the heading sets the axis of a hook's rail shape. Block entities
 * come from OptionalIntegration, and ticks go to DeviceBE.tick. An empty-hand use opens settings
 * on the server, neighbour changes trigger a redstone poll, and swapping in a different block
 * disconnects the device.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.compat.OptionalIntegration;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DeviceBlock extends BaseEntityBlock {
    public static final BooleanProperty HIDDEN_BASE = BooleanProperty.create("hidden_base");
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Limited to the four horizontal directions, so it only ever gives a hook's axis.
     */
    public static final DirectionProperty HEADING = DirectionProperty.create("heading", Direction.Plane.HORIZONTAL);

    public static final MapCodec<DeviceBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(Codec.BOOL.fieldOf("hook").forGetter(DeviceBlock::isHook),
                    propertiesCodec()).apply(instance, DeviceBlock::new));

    private final boolean hook;

    public DeviceBlock(boolean hook, BlockBehaviour.Properties properties) {
        super(properties);
        this.hook = hook;
        registerDefaultState(stateDefinition.any()
                .setValue(HIDDEN_BASE, false)
                .setValue(FACING, Direction.UP)
                .setValue(HEADING, Direction.NORTH));
    }

    public boolean isHook() { return this.hook; }
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HEADING, HIDDEN_BASE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext unused) {
        // A wire is a 12x4x12 pixel plate against the face it was placed on; the default case is
        // UP, which puts the plate at y 0 to 4 on the floor.
        if (!this.hook) {
            return switch (state.getValue(FACING)) {
                case DOWN -> Block.box(2.0D, 12.0D, 2.0D, 14.0D, 16.0D, 14.0D);
                case NORTH -> Block.box(2.0D, 2.0D, 12.0D, 14.0D, 14.0D, 16.0D);
                case SOUTH -> Block.box(2.0D, 2.0D, 0.0D, 14.0D, 14.0D, 4.0D);
                case EAST -> Block.box(0.0D, 2.0D, 2.0D, 4.0D, 14.0D, 14.0D);
                case WEST -> Block.box(12.0D,2.0D, 2.0D, 16.0D, 14.0D, 14.0D);
                default -> Block.box(2.0D, 0.0D, 2.0D, 14.0D, 4.0D, 14.0D);
            };
        }
        // Hook shape: a top bar, two side rails and a small centre crossbar, all running the full
        // block length along the heading axis; for X headings the x and z values are swapped.
        boolean alongZ = state.getValue(HEADING).getAxis() == Direction.Axis.Z;
        return alongZ
                ? Shapes.or(Block.box(4.5D, 9.5D, 0.0D, 11.5D, 11.0D, 16.0D), Block.box(4.5D, 6.5D, 0.0D, 6.5D, 9.5D, 16.0D),
                Block.box(9.5D, 6.5D, 0.0D, 11.5D, 9.5D, 16.0D), Block.box(4.5D, 7.25D, 7.25D, 11.5D, 8.75D, 8.75D))
                : Shapes.or(Block.box(0.0D, 9.5D, 4.5D, 16.0D, 11.0D, 11.5D), Block.box(0.0D, 6.5D, 4.5D, 16.0D, 9.5D, 6.5D),
                Block.box(0.0D, 6.5D, 9.5D, 16.0D, 9.5D, 11.5D), Block.box(7.25D, 7.25D, 4.5D, 8.75D, 8.75D, 11.5D));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the face that was clicked, and heading is the player's horizontal direction.
        return defaultBlockState().setValue(FACING, context.getClickedFace()).setValue(HEADING, context.getHorizontalDirection());
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this.hook ? ArresterWires.HOOK_ITEM.get() : ArresterWires.WIRE.get());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return OptionalIntegration.device(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only a hook with its base hidden stops rendering its block model; wires always render.
        return this.hook && state.getValue(HIDDEN_BASE) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the type matches DEVICE; with no side
        // check, ticks run on both client and server.
        return createTickerHelper(type, ArresterWires.DEVICE.get(), DeviceBE::tick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem, while any held item skips it.
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // All work is server-side, and the client still reports success so the hand swings.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DeviceBE device) {
            // When the paired owner is not loaded, the player gets an action-bar message instead
            // of a menu.
            if (device.settingsOwner() == null) player.displayClientMessage(
                    Component.translatable("screen.create_flight_control.arrester.owner_unloaded"), true);
            else device.openSettings(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos source, boolean moved) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DeviceBE device) {
            // Runs for every device, and pollRedstone returns early unless the device is a hook.
            device.pollRedstone();
        }
        super.neighborChanged(state, level, pos, block, source, moved);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Only a change to a different block disconnects; a state change such as toggling
        // HIDDEN_BASE keeps the link.
        if (state.getBlock() != next.getBlock() && level.getBlockEntity(pos) instanceof DeviceBE device) {
            device.disconnect();
        }
        super.onRemove(state, level, pos, next, moved);
    }
}
