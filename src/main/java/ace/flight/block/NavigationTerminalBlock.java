/*
 * A profile-holder block that adds three block state properties and creates a
 * NavigationTerminalBlockEntity. Slot handling, menu opening and ticking are inherited from
 * NavigationProfileHolderBlock. The properties must be registered in createBlockStateDefinition,
 * which runs while the superclass is being built. That is why the constructor's stateDefinition
 * can already set them.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Navigation terminal: follows the held profile. The block entity keeps the visual state in the
 * block state: the animation frame (0 idle, 1 to 7 while working), the progress steps (0 to 3)
 * and whether the terminal is enabled.
 */
public class NavigationTerminalBlock extends NavigationProfileHolderBlock {
    public static final MapCodec<NavigationTerminalBlock> CODEC = simpleCodec(NavigationTerminalBlock::new);
    /**
     * These ranges bound every value the block entity may write. setValue throws for a frame above
     * 7 or a progress above 3.
     */
    public static final IntegerProperty ANIMATION_FRAME = IntegerProperty.create("animation_frame", 0, 7);
    public static final IntegerProperty PROGRESS = IntegerProperty.create("progress", 0, 3);
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public NavigationTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed terminal starts idle, at zero progress and disabled, because no placement
        // override changes this default.
        registerDefaultState(stateDefinition.any()
                .setValue(ANIMATION_FRAME, 0)
                .setValue(PROGRESS, 0)
                .setValue(ENABLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three must be listed here, or setValue on this block's states throws for the missing
        // property.
        builder.add(ANIMATION_FRAME, PROGRESS, ENABLED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavigationTerminalBlockEntity(pos, state);
    }
}
