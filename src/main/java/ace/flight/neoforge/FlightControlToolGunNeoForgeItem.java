package ace.flight.neoforge;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.client.FlightControlToolGunItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** The tool gun as NeoForge registers it: the common item with its custom model renderer. */
public final class FlightControlToolGunNeoForgeItem extends FlightControlToolGunItem {
    public FlightControlToolGunNeoForgeItem(Properties properties) {
        super(properties);
    }

    /**
     * Client-only, so this method and the renderer class it names stay off a dedicated server.
     */
    @OnlyIn(Dist.CLIENT)
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Built on first request, like the nozzle item's renderer.
        consumer.accept(new IClientItemExtensions() {
            // Once built, one renderer serves every stack of this item.
            private FlightControlToolGunItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new FlightControlToolGunItemRenderer();
                }
                return this.renderer;
            }
        });
    }
}
