/*
 * A block item for the Smart Vector block that joins GeckoLib's animatable item system and
 * supplies its own item renderer on the client. It keeps the shift-tooltip behaviour of its parent
 * and registers no animation controllers.
 */
package ace.flight.neoforge;

import ace.flight.item.ShiftTooltipBlockItem;
import ace.flight.neoforge.client.SmartVectorItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Smart Vector block item rendered through GeckoLib. */
public final class SmartVectorGeoBlockItem extends ShiftTooltipBlockItem implements GeoItem {
    /**
     * One instance cache per item object, created at construction and returned to GeckoLib on
     * every request.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SmartVectorGeoBlockItem(final Block block, final Item.Properties properties,
                                   final String tooltipKey, final int lineCount) {
        super(block, properties, tooltipKey, lineCount);
    }

    /**
     * Empty, so GeckoLib has no animation controllers to run for this item.
     */
    @Override public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        // The renderer is created on the first getCustomRenderer call and the same instance is
        // returned afterwards.
        consumer.accept(new IClientItemExtensions() {
            private SmartVectorItemRenderer<SmartVectorGeoBlockItem> renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new SmartVectorItemRenderer<>(false);
                return renderer;
            }
        });
    }
}
