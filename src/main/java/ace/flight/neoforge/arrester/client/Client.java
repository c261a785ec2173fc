/*
 * Client-side NeoForge mod-bus subscriber that wires the arrester's client pieces into the game.
 * It binds the device menu to DeviceScreen, registers DeviceRenderer for the device block entity
 * and gives the hook item a custom item renderer. It also hooks WirePreview::tick onto the game
 * event bus during client setup.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.ArresterWires;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client registration. */
@EventBusSubscriber(
    modid = "create_flight_control",
    bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT
)
public final class Client {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        e.register(
            ArresterWires.MENU.get(),
            (menu, inventory, title) -> new DeviceScreen(menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // addListener runs inside enqueueWork, so it executes on the main thread after parallel
        // setup rather than on a worker thread.
        e.enqueueWork(() -> NeoForge.EVENT_BUS.addListener(WirePreview::tick));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Every device block entity, whether hook or wire anchor, shares this one renderer type.
        e.registerBlockEntityRenderer(
            ArresterWires.DEVICE.get(),
            DeviceRenderer::new
        );
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent e) {
        e.registerItem(
            new IClientItemExtensions() {
                // Built on the first getCustomRenderer call and reused after that. The lookup is
                // per registered extension instance, not global.
                private TailHookItemRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) renderer = new TailHookItemRenderer();
                    return renderer;
                }
            },
            ArresterWires.HOOK_ITEM.get()
        );
    }
}
