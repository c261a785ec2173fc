/*
 * Client-only mod-bus hooks for the three copycat integrated sail blocks. After model baking, each
 * block's blockstate models and its item's inventory model are wrapped in IntegratedSailModel.
 * Item and block color handlers are registered so the sails tint by their copycat material, with
 * -1 (no tint) when there is none.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.FlightBlocksNeoForge;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.foundation.model.ModelSwapper;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class IntegratedSailClient {
    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // For each sail, every blockstate model location is wrapped, plus the inventory model
        // under the block's own id.
        for (DeferredBlock<Block> block : List.of(
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I,
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II,
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III)) {
            wrapModels(event.getModels(), ModelSwapper.getAllBlockStateModelLocations(block.get()));
            wrapModels(event.getModels(), List.of(new ModelResourceLocation(block.getId(), "inventory")));
        }
    }

    /**
     * Replaces entries in place in the baked model map; missing locations are skipped and
     * already-wrapped models are left alone, so running it twice never double-wraps.
     */
    static void wrapModels(Map<ModelResourceLocation, BakedModel> models,
                                   Iterable<ModelResourceLocation> locations) {
        for (ModelResourceLocation location : locations) {
            BakedModel original = models.get(location);
            if (original != null && !(original instanceof IntegratedSailModel)) {
                models.put(location, new IntegratedSailModel(original));
            }
        }
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tint) -> {
            // Items without block-entity data carry no material, so they stay untinted.
            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) {
                return -1;
            }
            // The material block state comes from the "Material" tag of the stack's stored
            // block-entity data.
            var material = NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(), data.copyTag().getCompound("Material"));
            // The bare copycat base counts as having no material, so it gets no tint.
            if (AllBlocks.COPYCAT_BASE.has(material)) {
                return -1;
            }
            // The material's block color is asked for with no level or position, since an item has
            // neither.
            return Minecraft.getInstance().getBlockColors()
                    .getColor(material, null, null, tint);
        },
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I_ITEM.get(),
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II_ITEM.get(),
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III_ITEM.get());
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Block event) {
        // Create's wrapped copycat color handler is fetched once and reused for every color
        // lookup.
        var materialColor = CopycatBlock.wrappedColor();
        event.register((state, level, pos, tint) -> {
            // Untinted when there is no level or position, when the block entity is not a copycat
            // one, or when it has no custom material; otherwise the color comes from the wrapped
            // handler.
            var bare = level == null || pos == null
                    || !(level.getBlockEntity(pos) instanceof CopycatBlockEntity be)
                    || !be.hasCustomMaterial();
            return bare ? -1 : materialColor.getColor(state, level, pos, tint);
        },
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get(),
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II.get(),
                FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III.get());
    }
}
