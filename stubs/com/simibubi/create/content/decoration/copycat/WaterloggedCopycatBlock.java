// Stand-in for Create's WaterloggedCopycatBlock: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A copycat block that can hold water.
 */
public abstract class WaterloggedCopycatBlock extends CopycatBlock {
    public WaterloggedCopycatBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder.add(BlockStateProperties.WATERLOGGED));
    }

    /** The placement state, waterlogged when placed into water. */
    public BlockState withWater(BlockState placementState, BlockPlaceContext context) {
        if (placementState == null) return null;
        boolean water = context.getLevel().getBlockState(context.getClickedPos()).getFluidState().getType() == Fluids.WATER;
        return placementState.setValue(BlockStateProperties.WATERLOGGED, water);
    }

    /**
     * This stub has no updateShape override, so a waterlogged copycat schedules no water tick when
     * its neighbours change, unlike Create, which updates the water there.
     */
    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
