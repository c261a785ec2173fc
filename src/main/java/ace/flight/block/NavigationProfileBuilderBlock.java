/*
 * A profile-holder block whose only additions are its codec and a builder block entity. Inserting
 * and removing the profile, opening the menu, ticking, and dropping the profile on removal all
 * come from NavigationProfileHolderBlock. simpleCodec rebuilds the block from its Properties
 * alone, which matches the single constructor.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Navigation profile builder: writes the configured template into the held profile. */
public class NavigationProfileBuilderBlock extends NavigationProfileHolderBlock {
    public static final MapCodec<NavigationProfileBuilderBlock> CODEC = simpleCodec(NavigationProfileBuilderBlock::new);

    public NavigationProfileBuilderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavigationProfileBuilderBlockEntity(pos, state);
    }
}
