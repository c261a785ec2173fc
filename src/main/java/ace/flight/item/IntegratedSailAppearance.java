/*
 * Copies a sail item's appearance to another stack. Block-entity data is rebuilt from a fixed set
 * of normalized fields, and only the mirrored block-state property is carried over.
 */
package ace.flight.item;

import ace.flight.block.IntegratedSailGeometry;
import ace.flight.physics.IntegratedSailMode;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

public final class IntegratedSailAppearance {
	/**
	 * Geometry and mode pass through load/save and fromId, so the output holds those types'
	 * normalized forms. A missing SailDefaultEnabled becomes false, and Material and Item are
	 * copied only when present as compounds.
	 */
	public static CompoundTag portable(CompoundTag source){
		var result=new CompoundTag(); result.putString("id","create_flight_control:integrated_sail");
		result.put("SailGeometry",IntegratedSailGeometry.load(source.getCompound("SailGeometry")).save());
		result.putBoolean("SailDefaultEnabled",source.getBoolean("SailDefaultEnabled"));
		result.putInt("SailMode",IntegratedSailMode.fromId(source.getInt("SailMode")).id());
		for(var key:new String[]{"Material","Item"}) if(source.contains(key,Tag.TAG_COMPOUND)) result.put(key,source.getCompound(key).copy());
		return result;
	}
	public static void copy(ItemStack source,ItemStack target){
		// The target's block-entity data is replaced only when the source has some; otherwise it
		// is left as it was.
		var entity=source.get(DataComponents.BLOCK_ENTITY_DATA); if(entity!=null) target.set(DataComponents.BLOCK_ENTITY_DATA,CustomData.of(portable(entity.copyTag())));
		// The target's block-state component becomes a one-entry map, so its other properties, and
		// the source's, are discarded.
		var blockState=source.get(DataComponents.BLOCK_STATE); if(blockState!=null&&blockState.properties().containsKey("mirrored"))
			target.set(DataComponents.BLOCK_STATE,new BlockItemStateProperties(Map.of("mirrored",blockState.properties().get("mirrored"))));
	}
	private IntegratedSailAppearance(){}
}
