/*
 * Reads a sail block's saved settings into flap aerodynamics. Null means the block is not a sail,
 * the sail is off, or its mode is not accepted.
 */
package ace.flight.physics;

import ace.flight.block.IntegratedSailBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class IntegratedFlapSettings{
private IntegratedFlapSettings(){}

public static @Nullable IntegratedFlapAerodynamics read(BlockState state,@Nullable CompoundTag tag){
// Only sails that are enabled and in symmetric mode produce flap aerodynamics, always built with
// the symmetric mode and position 0.
return state.getBlock()instanceof IntegratedSailBlock sail&&enabledSymmetric(tag)?
new IntegratedFlapAerodynamics(sail.tier()):null;
}

public static boolean enabledSymmetric(@Nullable CompoundTag tag){
// A missing key reads as false or 0 from a CompoundTag, so a tag without these entries counts as
// disabled.
return tag!=null&&tag.getBoolean("SailDefaultEnabled")&&
tag.getInt("SailMode")==IntegratedSailMode.SYMMETRIC.id();
}

public static @Nullable IntegratedFlapAerodynamics readSynaxis(BlockState state,@Nullable CompoundTag tag,
                                                               long localPos){
// Unlike read, this accepts any valid saved mode and keeps the block's local position.
if(!(state.getBlock()instanceof IntegratedSailBlock sail)||tag==null||
!tag.getBoolean("SailDefaultEnabled"))return null;
int mode=tag.getInt("SailMode");
if(!IntegratedSailMode.valid(mode))return null;
return new IntegratedFlapAerodynamics(sail.tier(),IntegratedSailMode.fromId(mode),localPos);
}
}
