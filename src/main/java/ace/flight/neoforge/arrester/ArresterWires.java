/*
 * Registers the arrester blocks, their shared block entity type, items and menu under one mod id,
 * and connects their event handlers. register takes the mod event bus. It installs the optional
 * integration, attaches the four deferred registers, queues integration setup for common setup,
 * registers networking, and adds WirePlacement's tick and logout listeners to the game bus. Blocks
 * and block entities are created through OptionalIntegration rather than by constructors here.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.compat.OptionalIntegration;
import ace.flight.neoforge.arrester.network.DeviceNetworking;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArresterWires {
    public static final String ID = "create_flight_control";
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);

    /**
     * HOOK and ANCHOR differ only in the boolean passed to OptionalIntegration.block. Both use
     * strength 3 and no occlusion.
     */
    public static final DeferredBlock<DeviceBlock> HOOK =
            BLOCKS.register("arrester_hook", () -> OptionalIntegration.block(true,
                    BlockBehaviour.Properties.of().strength(3F).noOcclusion()));
    public static final DeferredBlock<DeviceBlock> ANCHOR =
            BLOCKS.register("arrester_anchor", () -> OptionalIntegration.block(false,
                    BlockBehaviour.Properties.of().strength(3F).noOcclusion()));
    /**
     * One block entity type serves both blocks. Its supplier calls HOOK.get() and ANCHOR.get(),
     * which works because blocks are registered before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeviceBE>> DEVICE =
            ENTITIES.register("arrester_device", () -> BlockEntityType.Builder.of(OptionalIntegration::device,
                    new Block[]{HOOK.get(), ANCHOR.get()}).build(null));
    /**
     * In this class only HOOK gets a block item.
     */
    public static final DeferredItem<BlockItem> HOOK_ITEM = ITEMS.registerSimpleBlockItem(HOOK);
    /**
     * Wire items do not stack; the maximum stack size is 1.
     */
    public static final DeferredItem<WireItem> WIRE =
            ITEMS.register("arrester_wire", () -> new WireItem(new Item.Properties().stacksTo(1)));
    /**
     * The menu factory reads its extra data from the network buffer when the client opens the
     * menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DeviceMenu>> MENU =
            MENUS.register("arrester_device", () -> IMenuTypeExtension.create(DeviceMenu::fromNetwork));

    public static void register(IEventBus bus) {
        OptionalIntegration.install(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        // enqueueWork runs setup on the main thread, because common setup itself fires in parallel
        // off that thread.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(OptionalIntegration::setup));
        DeviceNetworking.register(bus);
        // These two listeners go on the game bus, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(WirePlacement::tick);
        NeoForge.EVENT_BUS.addListener(WirePlacement::logout);
    }

    private ArresterWires() {
    }
}
