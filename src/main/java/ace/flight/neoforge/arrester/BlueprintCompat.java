/*
 * Connects arrester devices to the blueprint API so that a linked pair can be saved and rebuilt
 * elsewhere. On save, the partner position becomes a blueprint block reference and runtime state
 * is stripped by BlueprintData. Before load, the reference is mapped back to a relative offset and
 * ids are remapped. After load, the link is kept only if the partner is a device that points back.
 * A cost rule on anchors charges one wire per placement unless the anchor is the non-owner end of
 * a saved link.
 */
package ace.flight.neoforge.arrester;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostContext;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostRule;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBuildBlockPayload;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostLine;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostQuote;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.CostTiming;
import dev.rew1nd.sableschematicapi.survival.BlueprintBlockCostRules;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlueprintCompat implements SableBlueprintBlockMapper {
    /**
     * The mapper is keyed by the device block entity type, but the cost rule is keyed only by the
     * anchor block, so hooks carry no wire cost.
     */
    public static void register() {
        SableBlueprintMapperRegistry.register(ArresterWires.DEVICE.get(), new BlueprintCompat());
        BlueprintBlockCostRules.register(ArresterWires.ANCHOR.get(), new AnchorCost());
    }

    private static final class AnchorCost implements BlueprintBlockCostRule {
        @Override
        public ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath(ArresterWires.ID, "wire_pair");
        }

        @Override
        public CostQuote quotePlacement(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context) {
            CompoundTag tag = payload.rawBlockEntityTag();
            // A tag with Owner false and a partner reference is the second end of a saved pair and
            // is free. Owner ends and unlinked anchors each cost one wire, so a linked pair is
            // charged once.
            if (tag != null && !tag.getBoolean("Owner") && tag.contains("ArresterPartnerRef")) return CostQuote.empty(CostTiming.IMMEDIATE_BLOCK);
            return CostQuote.of(new CostLine(id(), new ItemStack(ArresterWires.WIRE.get()), Component.literal("阻拦索")), CostTiming.IMMEDIATE_BLOCK);
        }

        @Override
        public CostQuote quoteNbtLoad(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context) {
            // Loading block entity data adds no further cost at commit time.
            return CostQuote.empty(CostTiming.COMMIT);
        }
    }

    /**
     * Tags that are null, or that do not belong to a DeviceBE, pass through unchanged. A partner
     * that blockRef cannot resolve is saved as no partner, which marks the device non-owner.
     */
    @Override public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag tag) {
        return tag == null || !(context.blockEntity() instanceof DeviceBE be) ? tag : BlueprintData.save(tag, be.partner == null ? Optional.empty() :
                context.blockRef(be.partner).map(r -> new BlueprintData.BlueprintBlockRef(r.subLevelId(), r.localPos())));
    }

    @Override public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
        // Rewrites the tag in place through BlueprintData.place. The saved partner reference is
        // mapped to a position in this build, and each stored id is mapped through
        // allocateMappedUuid.
        BlueprintData.place(tag, context.storagePos(), r -> context.mapBlock(new BlueprintBlockRef(r.subLevelId(), r.localPos())), context::allocateMappedUuid);
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag) {
        if (!(blockEntity instanceof DeviceBE be)) return;
        be.resetAfterBlueprint();
        // The partner check waits until all block entities are placed, because the partner may not
        // exist yet when this one loads.
        context.deferAfterBlockEntities(() -> {
            if (be.isRemoved()) return;
            // The link is dropped on this end unless the partner is a DeviceBE that is not a hook
            // and whose own partner is this position. A one-sided link, or a link to a hook, is
            // cleared along with ownership.
            if (be.partner != null && (!(context.level().getBlockEntity(be.partner) instanceof DeviceBE other)
                    || other.hook() || other.partner == null || !other.partner.equals(be.getBlockPos()))) {
                be.partner = null;
                be.owner = false;
            }
            be.setChanged();
            // Flag 3 notifies neighbours and sends the change to clients, so the kept or cleared
            // link shows up without a reload.
            context.level().sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), 3);
        });
    }
}
