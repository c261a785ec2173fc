// Stand-in for Create's CopycatBlock: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that takes the look of a material applied to it, kept in its block entity.
 */
public abstract class CopycatBlock extends Block implements EntityBlock, IWrenchable {
    public CopycatBlock(Properties properties) {
        super(properties);
    }

    public abstract BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType();

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    /** Whether a neighbour may hide this face. */
    public abstract boolean canFaceBeOccluded(BlockState state, Direction face);

    /** Whether connected textures of the material may join toward the neighbour. */
    public boolean canConnectTexturesToward(BlockAndTintGetter level, BlockPos from, BlockPos to, BlockState state) {
        return true;
    }

    public static BlockState getMaterial(BlockAndTintGetter level, BlockPos pos) {
        // Gives null when no copycat block entity is at the position, unlike Create, which gives
        // air.
        return level.getBlockEntity(pos) instanceof CopycatBlockEntity be ? be.getMaterial() : null;
    }

    /** Tints a copycat with its material's colour. */
    public static BlockColor wrappedColor() {
        return (state, level, pos, tint) -> {
            BlockState material = level == null || pos == null ? null : getMaterial(level, pos);
            return material == null ? -1 : Minecraft.getInstance().getBlockColors().getColor(material, level, pos, tint);
        };
    }
}
