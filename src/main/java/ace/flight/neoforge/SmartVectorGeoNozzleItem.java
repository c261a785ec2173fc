/*
 * Declares an item that GeckoLib can animate and that shows its tooltip through its parent class.
 * It also hands the client a custom renderer that is built on first request. GeckoLib gets the
 * per-instance cache held here and an empty controller registration.
 */
package ace.flight.neoforge;

import ace.flight.item.ShiftTooltipItem;
import ace.flight.neoforge.client.SmartVectorItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class SmartVectorGeoNozzleItem extends ShiftTooltipItem implements GeoItem {
    /**
     * Built in the field initialiser from this instance, so it exists before GeckoLib first asks
     * for it through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SmartVectorGeoNozzleItem(Item.Properties properties, String tooltipKey, int maxTooltipTabs) {
        super(properties, tooltipKey, maxTooltipTabs);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The anonymous extension keeps its own renderer field. That renderer is created on the
        // first getCustomRenderer call and reused after that, so it is only built on the client
        // and only once it is asked for.
        consumer.accept(new IClientItemExtensions() {

            private SmartVectorItemRenderer<SmartVectorGeoNozzleItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new SmartVectorItemRenderer<>(true);
                }
                return this.renderer;
            }
        });
    }
}
