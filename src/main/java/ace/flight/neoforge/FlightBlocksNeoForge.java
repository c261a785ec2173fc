/*
 * Declares the mod's registry entries in the create_flight_control namespace as NeoForge
 * deferred-register holders: blocks and their items, block entity types, menu types, particle and
 * sound types, one Create arm interaction point type and one creative tab. Each holder is created
 * when the class loads, but it stays unbound until the matching registry event runs its supplier.
 * For that reason, holders in this class are read with get() only inside suppliers or listeners.
 * register attaches each register to the mod event bus and adds two listeners: one exposes fluid,
 * energy and item handlers on chosen block entities, and the other copies resolved types into
 * PlatformHooks during common setup.
 */
package ace.flight.neoforge;

import ace.flight.block.AerodynamicTrailCreatorBlock;
import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.block.AerodynamicTrailCreatorMenu;
import ace.flight.block.AltitudeHoldBlock;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AltitudeHoldMenu;
import ace.flight.block.AngularVelocityControllerBlock;
import ace.flight.block.AngularVelocityControllerBlockEntity;
import ace.flight.block.AngularVelocityControllerMenu;
import ace.flight.block.AngularVelocityCouplerBlock;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AngularVelocityCouplerMenu;
import ace.flight.block.AttitudeDisplayBlock;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeDisplayMenu;
import ace.flight.block.AttitudeHoldBlock;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.AttitudeHoldMenu;
import ace.flight.block.CreativeFlightControlComputerBlock;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.CreativeRotationControllerBlock;
import ace.flight.block.CreativeRotationControllerBlockEntity;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlock;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlockEntity;
import ace.flight.block.CreativeSmartVectorThrusterBlock;
import ace.flight.block.CreativeSmartVectorThrusterBlockEntity;
import ace.flight.block.DistanceCouplerBlock;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.DistanceCouplerMenu;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerBlock;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyBlock;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.ForwardIndicatorBlock;
import ace.flight.block.ForwardIndicatorBlockEntity;
import ace.flight.block.GyroscopicPropellerMenu;
import ace.flight.block.HudProjectorBlock;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.HudProjectorMenu;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerBlock;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileArmInteractionPointType;
import ace.flight.block.NavigationProfileBuilderBlock;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalBlock;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.RotationControllerBlock;
import ace.flight.block.RotationControllerBlockEntity;
import ace.flight.block.RotationControllerMenu;
import ace.flight.block.SmallSmartVectorIonThrusterBlock;
import ace.flight.block.SmallSmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorThrusterBlock;
import ace.flight.block.SmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorEngineExtensionBlock;
import ace.flight.block.SmartVectorIonThrusterBlock;
import ace.flight.block.SmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.block.VelocityCouplerBlock;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.block.VelocityCouplerMenu;
import ace.flight.item.CalculatorItem;
import ace.flight.item.IntegratedSailItem;
import ace.flight.item.NavigationProfileItem;
import ace.flight.item.ShiftTooltipBlockItem;
import ace.flight.neoforge.block.IntegratedSailBlockEntityNeoForge;
import ace.flight.neoforge.creativetab.FlightCreativeTabSections;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FlightBlocksNeoForge {
    /**
     * The register fields must stay above every entry that calls register on them. Static fields
     * initialize in textual order, so an entry placed above its register would call register on a
     * still-null field and fail class loading. All registers share the create_flight_control
     * namespace, so an entry named "attitude_hold" becomes create_flight_control:attitude_hold.
     * The same path may be reused across different registries, as the block, item, block entity
     * and menu for one device do here.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create_flight_control");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_flight_control");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_flight_control");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "create_flight_control");
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, "create_flight_control");
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "create_flight_control");
    /**
     * Keyed to Create's own registry rather than a vanilla one, so the arm interaction point type
     * lands in Create's registry. It is filled only after this register is attached to the bus in
     * register; until then the holder below is unbound.
     */
    public static final DeferredRegister<ArmInteractionPointType> ARM_INTERACTION_POINT_TYPES = DeferredRegister.create(CreateRegistries.ARM_INTERACTION_POINT_TYPE, "create_flight_control");
    /**
     * The supplier runs NavigationProfileArmInteractionPointType::new once, when Create's registry
     * fires. The holder is typed with the concrete subclass, so callers get a
     * NavigationProfileArmInteractionPointType from get() without a cast.
     */
    public static final DeferredHolder<ArmInteractionPointType, NavigationProfileArmInteractionPointType> NAVIGATION_PROFILE_HOLDER_ARM_INTERACTION_POINT = ARM_INTERACTION_POINT_TYPES.register(
            "navigation_profile_holder",
            NavigationProfileArmInteractionPointType::new
    );
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "create_flight_control");

    /**
     * The three copycat sail tiers share the same properties and differ only in the trailing
     * integer. That integer is passed both to the block and, in the next field, to its item, so
     * keep each block/item pair on the same number when adding or changing a tier. noOcclusion
     * keeps neighbouring faces rendered against this block. dynamicShape stops the game from
     * caching the block's shape per state.
     */
    public static final DeferredBlock<Block> COPYCAT_INTEGRATED_SAIL_I = BLOCKS.register(
            "copycat_integrated_sail_i",
            () -> new IntegratedSailBlock(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .dynamicShape()
                    .sound(SoundType.WOOL), 1)
    );
    /**
     * Registered under the same path as its block. The supplier calls
     * COPYCAT_INTEGRATED_SAIL_I.get(), which resolves because NeoForge fills the block registry
     * before the item registry; calling it at class load instead would throw on the unbound
     * holder.
     */
    public static final DeferredItem<Item> COPYCAT_INTEGRATED_SAIL_I_ITEM = ITEMS.register(
            "copycat_integrated_sail_i",
            () -> new IntegratedSailItem(COPYCAT_INTEGRATED_SAIL_I.get(), new Item.Properties(), 1)
    );

    public static final DeferredBlock<Block> COPYCAT_INTEGRATED_SAIL_II = BLOCKS.register(
            "copycat_integrated_sail_ii",
            () -> new IntegratedSailBlock(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .dynamicShape()
                    .sound(SoundType.WOOL), 2)
    );
    public static final DeferredItem<Item> COPYCAT_INTEGRATED_SAIL_II_ITEM = ITEMS.register(
            "copycat_integrated_sail_ii",
            () -> new IntegratedSailItem(COPYCAT_INTEGRATED_SAIL_II.get(), new Item.Properties(), 2)
    );

    /**
     * Third tier, identical to the first two apart from the number 3, which is again repeated in
     * the matching item below.
     */
    public static final DeferredBlock<Block> COPYCAT_INTEGRATED_SAIL_III = BLOCKS.register(
            "copycat_integrated_sail_iii",
            () -> new IntegratedSailBlock(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .dynamicShape()
                    .sound(SoundType.WOOL), 3)
    );
    public static final DeferredItem<Item> COPYCAT_INTEGRATED_SAIL_III_ITEM = ITEMS.register(
            "copycat_integrated_sail_iii",
            () -> new IntegratedSailItem(COPYCAT_INTEGRATED_SAIL_III.get(), new Item.Properties(), 3)
    );

    /**
     * One block entity type serves all three sail tiers: the builder's valid-block list names each
     * tier, so placing any of them can host this type. The factory builds
     * IntegratedSailBlockEntityNeoForge, and the explicit type argument lets the holder be typed
     * with the base IntegratedSailBlockEntity that shared code uses. build(null) passes no
     * data-fixer type. A new sail tier would need to be added to this list as well.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<IntegratedSailBlockEntity>> INTEGRATED_SAIL_BE = BLOCK_ENTITIES.register(
            "integrated_sail",
            () -> BlockEntityType.Builder.<IntegratedSailBlockEntity>of(
                    IntegratedSailBlockEntityNeoForge::new,
                    COPYCAT_INTEGRATED_SAIL_I.get(),
                    COPYCAT_INTEGRATED_SAIL_II.get(),
                    COPYCAT_INTEGRATED_SAIL_III.get()
            ).build(null)
    );

    /**
     * strength(2.0F) with a single argument sets both destroy time and explosion resistance to
     * 2.0. The controller, coupler, computer and thruster blocks that follow use the same value,
     * so changing it here changes only this block.
     */
    public static final DeferredBlock<Block> ATTITUDE_HOLD = BLOCKS.register(
            "attitude_hold",
            () -> new AttitudeHoldBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> MOUSE_FLIGHT_CONTROLLER = BLOCKS.register(
            "mouse_flight_controller",
            () -> new MouseFlightControllerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> ALTITUDE_HOLD = BLOCKS.register(
            "altitude_hold",
            () -> new AltitudeHoldBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> ATTITUDE_DISPLAY = BLOCKS.register(
            "attitude_display",
            () -> new AttitudeDisplayBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> HUD_PROJECTOR = BLOCKS.register(
            "hud_projector",
            () -> new HudProjectorBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    /**
     * The forward indicator is one of the blocks given noOcclusion, so faces of neighbouring
     * blocks that touch it are still drawn and it does not block light as a full cube would. Most
     * of the blocks above and below leave this off.
     */
    public static final DeferredBlock<Block> FORWARD_INDICATOR = BLOCKS.register(
            "forward_indicator",
            () -> new ForwardIndicatorBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    public static final DeferredBlock<Block> VELOCITY_COUPLER = BLOCKS.register(
            "velocity_coupler",
            () -> new VelocityCouplerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> DISTANCE_COUPLER = BLOCKS.register(
            "distance_coupler",
            () -> new DistanceCouplerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> ANGULAR_VELOCITY_COUPLER = BLOCKS.register(
            "angular_velocity_coupler",
            () -> new AngularVelocityCouplerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> ROTATION_CONTROLLER = BLOCKS.register(
            "rotation_controller",
            () -> new RotationControllerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    /**
     * The creative rotation controller has the same block properties as the normal one. What sets
     * it apart in this class is its own block entity type and the EPIC rarity on its item further
     * down.
     */
    public static final DeferredBlock<Block> CREATIVE_ROTATION_CONTROLLER = BLOCKS.register(
            "creative_rotation_controller",
            () -> new CreativeRotationControllerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> ANGULAR_VELOCITY_CONTROLLER = BLOCKS.register(
            "angular_velocity_controller",
            () -> new AngularVelocityControllerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> CONTROL_COMPUTER = BLOCKS.register(
            "flight_control_computer",
            () -> new FlightControlComputerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> CREATIVE_CONTROL_COMPUTER = BLOCKS.register(
            "creative_flight_control_computer",
            () -> new CreativeFlightControlComputerBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> NAVIGATION_PROFILE_BUILDER = BLOCKS.register(
            "navigation_profile_builder",
            () -> new NavigationProfileBuilderBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    public static final DeferredBlock<Block> NAVIGATION_TERMINAL = BLOCKS.register(
            "navigation_terminal",
            () -> new NavigationTerminalBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    /**
     * Among the thrusters, the large variants (normal, creative and ion) and the engine extension
     * set noOcclusion, while the three small variants do not. A new variant should copy the
     * property set of its size class.
     */
    public static final DeferredBlock<Block> SMART_VECTOR_THRUSTER = BLOCKS.register(
            "smart_vector_thruster",
            () -> new SmartVectorThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    /**
     * No item or block entity type is registered for this block in this class. Shared code reaches
     * it through PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK, which is set during common
     * setup.
     */
    public static final DeferredBlock<Block> SMART_VECTOR_ENGINE_EXTENSION = BLOCKS.register(
            "smart_vector_engine_extension",
            () -> new SmartVectorEngineExtensionBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    public static final DeferredBlock<Block> SMART_VECTOR_THRUSTER_SMALL = BLOCKS.register(
            "smart_vector_thruster_small",
            () -> new SmallSmartVectorThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> CREATIVE_SMART_VECTOR_THRUSTER = BLOCKS.register(
            "creative_smart_vector_thruster",
            () -> new CreativeSmartVectorThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    public static final DeferredBlock<Block> CREATIVE_SMART_VECTOR_THRUSTER_SMALL = BLOCKS.register(
            "creative_smart_vector_thruster_small",
            () -> new CreativeSmallSmartVectorThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> SMART_VECTOR_ION_THRUSTER = BLOCKS.register(
            "smart_vector_ion_thruster",
            () -> new SmartVectorIonThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion())
    );
    public static final DeferredBlock<Block> SMART_VECTOR_ION_THRUSTER_SMALL = BLOCKS.register(
            "smart_vector_ion_thruster_small",
            () -> new SmallSmartVectorIonThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    public static final DeferredBlock<Block> FLIGHT_CONTROL_REDSTONE_PROXY = BLOCKS.register(
            "flight_control_redstone_proxy",
            () -> new FlightControlRedstoneProxyBlock(BlockBehaviour.Properties.of().strength(2.0F))
    );
    /**
     * Unlike the 2.0/2.0 blocks above, strength(1.5F, 6.0F) gives a destroy time of 1.5 and an
     * explosion resistance of 6.0. mapColor sets the colour the block shows on maps, and the stone
     * sound type sets its break, place and step sounds.
     */
    public static final DeferredBlock<Block> AERODYNAMIC_TRAIL_CREATOR = BLOCKS.register(
            "aerodynamic_trail_creator",
            () -> new AerodynamicTrailCreatorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(1.5F, 6.0F)
                            .sound(SoundType.STONE)
                            .noOcclusion()
            )
    );

    /**
     * The string is a translation key under tooltip.create_flight_control, and the integer is
     * handed to ShiftTooltipBlockItem unchanged. Both vary per block (26 here, 9 for the mouse
     * controller, 24 for altitude hold), so copy them from the matching block when adding one
     * rather than reusing a neighbour's.
     */
    public static final DeferredItem<BlockItem> ATTITUDE_HOLD_ITEM = ITEMS.register(
            "attitude_hold",
            () -> new ShiftTooltipBlockItem(ATTITUDE_HOLD.get(), new Item.Properties(), "tooltip.create_flight_control.attitude_hold", 26)
    );
    public static final DeferredItem<BlockItem> MOUSE_FLIGHT_CONTROLLER_ITEM = ITEMS.register(
            "mouse_flight_controller",
            () -> new ShiftTooltipBlockItem(MOUSE_FLIGHT_CONTROLLER.get(), new Item.Properties(), "tooltip.create_flight_control.mouse_flight_controller", 9)
    );
    public static final DeferredItem<BlockItem> ALTITUDE_HOLD_ITEM = ITEMS.register(
            "altitude_hold",
            () -> new ShiftTooltipBlockItem(ALTITUDE_HOLD.get(), new Item.Properties(), "tooltip.create_flight_control.altitude_hold", 24)
    );
    public static final DeferredItem<BlockItem> ATTITUDE_DISPLAY_ITEM = ITEMS.register(
            "attitude_display",
            () -> new ShiftTooltipBlockItem(ATTITUDE_DISPLAY.get(), new Item.Properties(), "tooltip.create_flight_control.attitude_display", 23)
    );
    public static final DeferredItem<BlockItem> HUD_PROJECTOR_ITEM = ITEMS.register(
            "hud_projector",
            () -> new ShiftTooltipBlockItem(HUD_PROJECTOR.get(), new Item.Properties(), "tooltip.create_flight_control.hud_projector", 18)
    );
    public static final DeferredItem<BlockItem> FORWARD_INDICATOR_ITEM = ITEMS.register(
            "forward_indicator",
            () -> new ShiftTooltipBlockItem(FORWARD_INDICATOR.get(), new Item.Properties(), "tooltip.create_flight_control.forward_indicator", 10)
    );
    public static final DeferredItem<BlockItem> VELOCITY_COUPLER_ITEM = ITEMS.register(
            "velocity_coupler",
            () -> new ShiftTooltipBlockItem(VELOCITY_COUPLER.get(), new Item.Properties(), "tooltip.create_flight_control.velocity_coupler", 24)
    );
    public static final DeferredItem<BlockItem> DISTANCE_COUPLER_ITEM = ITEMS.register(
            "distance_coupler",
            () -> new ShiftTooltipBlockItem(DISTANCE_COUPLER.get(), new Item.Properties(), "tooltip.create_flight_control.distance_coupler", 20)
    );
    public static final DeferredItem<BlockItem> ANGULAR_VELOCITY_COUPLER_ITEM = ITEMS.register(
            "angular_velocity_coupler",
            () -> new ShiftTooltipBlockItem(ANGULAR_VELOCITY_COUPLER.get(), new Item.Properties(), "tooltip.create_flight_control.angular_velocity_coupler", 24)
    );
    /**
     * The rotation and angular velocity controllers use a plain BlockItem, so they carry none of
     * the key-and-number tooltip setup that ShiftTooltipBlockItem receives.
     */
    public static final DeferredItem<BlockItem> ROTATION_CONTROLLER_ITEM = ITEMS.register(
            "rotation_controller",
            () -> new BlockItem(ROTATION_CONTROLLER.get(), new Item.Properties())
    );
    /**
     * Rarity.EPIC changes only how the stack's name is coloured. Each creative block item below
     * sets it the same way.
     */
    public static final DeferredItem<BlockItem> CREATIVE_ROTATION_CONTROLLER_ITEM = ITEMS.register(
            "creative_rotation_controller",
            () -> new BlockItem(CREATIVE_ROTATION_CONTROLLER.get(), new Item.Properties().rarity(Rarity.EPIC))
    );
    public static final DeferredItem<BlockItem> ANGULAR_VELOCITY_CONTROLLER_ITEM = ITEMS.register(
            "angular_velocity_controller",
            () -> new BlockItem(ANGULAR_VELOCITY_CONTROLLER.get(), new Item.Properties())
    );
    /**
     * registerSimpleItem builds a plain Item with no block attached. Its Properties object is
     * created when the class loads and handed over directly, not through a supplier. None of these
     * four items is referenced anywhere else in this class.
     */
    public static final DeferredItem<Item> CONTROL_UNIT_ITEM = ITEMS.registerSimpleItem("control_unit", new Item.Properties());
    public static final DeferredItem<Item> INCOMPLETE_CONTROL_UNIT_ITEM = ITEMS.registerSimpleItem("incomplete_control_unit", new Item.Properties());
    public static final DeferredItem<Item> INCOMPLETE_FLIGHT_CONTROL_COMPUTER_ITEM = ITEMS.registerSimpleItem("incomplete_flight_control_computer", new Item.Properties());
    public static final DeferredItem<Item> INCOMPLETE_SMART_VECTOR_THRUSTER_ITEM = ITEMS.registerSimpleItem("incomplete_smart_vector_thruster", new Item.Properties());
    /**
     * The nozzle is an item with no block. It takes the same translation-key-and-integer pair as
     * the tooltip block items, and it is exported through
     * PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM at common setup.
     */
    public static final DeferredItem<Item> SMART_VECTOR_THRUSTER_NOZZLE_ITEM = ITEMS.register(
            "smart_vector_thruster_nozzle",
            () -> new SmartVectorGeoNozzleItem(new Item.Properties(), "tooltip.create_flight_control.smart_vector_thruster_nozzle", 8)
    );

    public static final DeferredItem<BlockItem> CONTROL_COMPUTER_ITEM = ITEMS.register(
            "flight_control_computer",
            () -> new ShiftTooltipBlockItem(CONTROL_COMPUTER.get(), new Item.Properties(), "tooltip.create_flight_control.flight_control_computer", 24)
    );
    public static final DeferredItem<BlockItem> CREATIVE_CONTROL_COMPUTER_ITEM = ITEMS.register(
            "creative_flight_control_computer",
            () -> new ShiftTooltipBlockItem(CREATIVE_CONTROL_COMPUTER.get(), new Item.Properties().rarity(Rarity.EPIC), "tooltip.create_flight_control.creative_flight_control_computer", 9)
    );
    public static final DeferredItem<BlockItem> NAVIGATION_PROFILE_BUILDER_ITEM = ITEMS.register(
            "navigation_profile_builder",
            () -> new BlockItem(NAVIGATION_PROFILE_BUILDER.get(), new Item.Properties())
    );
    public static final DeferredItem<BlockItem> NAVIGATION_TERMINAL_ITEM = ITEMS.register(
            "navigation_terminal",
            () -> new BlockItem(NAVIGATION_TERMINAL.get(), new Item.Properties())
    );
    /**
     * The calculator and navigation profile holders are typed with their own item classes, so
     * get() returns CalculatorItem or NavigationProfileItem directly instead of a bare Item.
     */
    public static final DeferredItem<CalculatorItem> CALCULATOR_ITEM = ITEMS.register(
            "calculator",
            () -> new CalculatorItem(new Item.Properties())
    );
    public static final DeferredItem<NavigationProfileItem> NAVIGATION_PROFILE_ITEM = ITEMS.register(
            "navigation_profile",
            () -> new NavigationProfileItem(new Item.Properties())
    );
    /**
     * The three large thrusters (normal, creative and ion) use SmartVectorGeoBlockItem, and their
     * small counterparts use ShiftTooltipBlockItem. Both classes take the block, properties,
     * translation key and integer in the same order, so switching a thruster between them needs no
     * other change here.
     */
    public static final DeferredItem<BlockItem> SMART_VECTOR_THRUSTER_ITEM = ITEMS.register(
            "smart_vector_thruster",
            () -> new SmartVectorGeoBlockItem(SMART_VECTOR_THRUSTER.get(), new Item.Properties(), "tooltip.create_flight_control.smart_vector_thruster", 25)
    );
    public static final DeferredItem<BlockItem> SMART_VECTOR_THRUSTER_SMALL_ITEM = ITEMS.register(
            "smart_vector_thruster_small",
            () -> new ShiftTooltipBlockItem(SMART_VECTOR_THRUSTER_SMALL.get(), new Item.Properties(), "tooltip.create_flight_control.smart_vector_thruster_small", 24)
    );
    public static final DeferredItem<BlockItem> CREATIVE_SMART_VECTOR_THRUSTER_ITEM = ITEMS.register(
            "creative_smart_vector_thruster",
            () -> new SmartVectorGeoBlockItem(CREATIVE_SMART_VECTOR_THRUSTER.get(), new Item.Properties().rarity(Rarity.EPIC), "tooltip.create_flight_control.creative_smart_vector_thruster", 23)
    );
    public static final DeferredItem<BlockItem> CREATIVE_SMART_VECTOR_THRUSTER_SMALL_ITEM = ITEMS.register(
            "creative_smart_vector_thruster_small",
            () -> new ShiftTooltipBlockItem(CREATIVE_SMART_VECTOR_THRUSTER_SMALL.get(), new Item.Properties().rarity(Rarity.EPIC), "tooltip.create_flight_control.creative_smart_vector_thruster_small", 24)
    );
    public static final DeferredItem<BlockItem> SMART_VECTOR_ION_THRUSTER_ITEM = ITEMS.register(
            "smart_vector_ion_thruster",
            () -> new SmartVectorGeoBlockItem(SMART_VECTOR_ION_THRUSTER.get(), new Item.Properties(), "tooltip.create_flight_control.smart_vector_ion_thruster", 24)
    );
    public static final DeferredItem<BlockItem> SMART_VECTOR_ION_THRUSTER_SMALL_ITEM = ITEMS.register(
            "smart_vector_ion_thruster_small",
            () -> new ShiftTooltipBlockItem(SMART_VECTOR_ION_THRUSTER_SMALL.get(), new Item.Properties(), "tooltip.create_flight_control.smart_vector_ion_thruster_small", 24)
    );
    public static final DeferredItem<BlockItem> FLIGHT_CONTROL_REDSTONE_PROXY_ITEM = ITEMS.register(
            "flight_control_redstone_proxy",
            () -> new ShiftTooltipBlockItem(FLIGHT_CONTROL_REDSTONE_PROXY.get(), new Item.Properties(), "tooltip.create_flight_control.flight_control_redstone_proxy", 24)
    );
    public static final DeferredItem<BlockItem> AERODYNAMIC_TRAIL_CREATOR_ITEM = ITEMS.register(
            "aerodynamic_trail_creator",
            () -> new BlockItem(AERODYNAMIC_TRAIL_CREATOR.get(), new Item.Properties())
    );
    /**
     * stacksTo(1) keeps the tool gun unstackable. The modifier adds a flat 1.5 to block
     * interaction range while the gun is held in either hand, which is what
     * EquipmentSlotGroup.HAND covers. With ADD_VALUE the amount is added to the base, so a base of
     * 4.5 becomes 6.0. The ResourceLocation identifies the modifier, so the same modifier is
     * applied once rather than summed.
     */
    public static final DeferredItem<Item> FLIGHT_CONTROL_TOOL_GUN_ITEM = ITEMS.register(
            "flight_control_tool_gun",
            () -> new FlightControlToolGunNeoForgeItem(
                    new Item.Properties()
                            .stacksTo(1)
                            .attributes(ItemAttributeModifiers.builder()
                                    .add(
                                            Attributes.BLOCK_INTERACTION_RANGE,
                                            new AttributeModifier(
                                                    ResourceLocation.fromNamespaceAndPath("create_flight_control", "flight_control_tool_gun_range"),
                                                    1.5,
                                                    AttributeModifier.Operation.ADD_VALUE
                                            ),
                                            EquipmentSlotGroup.HAND
                                    )
                                    .build())

            )
    );

    /**
     * Each of these block entity types lists exactly one valid block, and only that block can host
     * it. build(null) passes no data-fixer type. The registry path matches the block's, so a type
     * holder and its block are found under the same name.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AttitudeHoldBlockEntity>> ATTITUDE_HOLD_BE = BLOCK_ENTITIES.register(
            "attitude_hold",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AttitudeHoldBlockEntity::new, ATTITUDE_HOLD.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<MouseFlightControllerBlockEntity>> MOUSE_FLIGHT_CONTROLLER_BE = BLOCK_ENTITIES.register(
            "mouse_flight_controller",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(MouseFlightControllerBlockEntity::new, MOUSE_FLIGHT_CONTROLLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AltitudeHoldBlockEntity>> ALTITUDE_HOLD_BE = BLOCK_ENTITIES.register(
            "altitude_hold",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AltitudeHoldBlockEntity::new, ALTITUDE_HOLD.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AttitudeDisplayBlockEntity>> ATTITUDE_DISPLAY_BE = BLOCK_ENTITIES.register(
            "attitude_display",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AttitudeDisplayBlockEntity::new, ATTITUDE_DISPLAY.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<HudProjectorBlockEntity>> HUD_PROJECTOR_BE = BLOCK_ENTITIES.register(
            "hud_projector",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(HudProjectorBlockEntity::new, HUD_PROJECTOR.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<ForwardIndicatorBlockEntity>> FORWARD_INDICATOR_BE = BLOCK_ENTITIES.register(
            "forward_indicator",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(ForwardIndicatorBlockEntity::new, FORWARD_INDICATOR.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<VelocityCouplerBlockEntity>> VELOCITY_COUPLER_BE = BLOCK_ENTITIES.register(
            "velocity_coupler",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(VelocityCouplerBlockEntity::new, VELOCITY_COUPLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<DistanceCouplerBlockEntity>> DISTANCE_COUPLER_BE = BLOCK_ENTITIES.register(
            "distance_coupler",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(DistanceCouplerBlockEntity::new, DISTANCE_COUPLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AngularVelocityCouplerBlockEntity>> ANGULAR_VELOCITY_COUPLER_BE = BLOCK_ENTITIES.register(
            "angular_velocity_coupler",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AngularVelocityCouplerBlockEntity::new, ANGULAR_VELOCITY_COUPLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<RotationControllerBlockEntity>> ROTATION_CONTROLLER_BE = BLOCK_ENTITIES.register(
            "rotation_controller",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(RotationControllerBlockEntity::new, ROTATION_CONTROLLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<CreativeRotationControllerBlockEntity>> CREATIVE_ROTATION_CONTROLLER_BE = BLOCK_ENTITIES.register(
            "creative_rotation_controller",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(CreativeRotationControllerBlockEntity::new, CREATIVE_ROTATION_CONTROLLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AngularVelocityControllerBlockEntity>> ANGULAR_VELOCITY_CONTROLLER_BE = BLOCK_ENTITIES.register(
            "angular_velocity_controller",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AngularVelocityControllerBlockEntity::new, ANGULAR_VELOCITY_CONTROLLER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<FlightControlComputerBlockEntity>> CONTROL_COMPUTER_BE = BLOCK_ENTITIES.register(
            "flight_control_computer",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(FlightControlComputerBlockEntity::new, CONTROL_COMPUTER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<CreativeFlightControlComputerBlockEntity>> CREATIVE_CONTROL_COMPUTER_BE = BLOCK_ENTITIES.register(
            "creative_flight_control_computer",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(CreativeFlightControlComputerBlockEntity::new, CREATIVE_CONTROL_COMPUTER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<NavigationProfileBuilderBlockEntity>> NAVIGATION_PROFILE_BUILDER_BE = BLOCK_ENTITIES.register(
            "navigation_profile_builder",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(NavigationProfileBuilderBlockEntity::new, NAVIGATION_PROFILE_BUILDER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<NavigationTerminalBlockEntity>> NAVIGATION_TERMINAL_BE = BLOCK_ENTITIES.register(
            "navigation_terminal",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(NavigationTerminalBlockEntity::new, NAVIGATION_TERMINAL.get()).build(null)
    );
    /**
     * The large and small thrusters have separate block entity types, and the capability listener
     * registers handlers per type. A new thruster variant therefore needs its own
     * registerBlockEntity call in registerCapabilities, not only a type here.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<SmartVectorThrusterBlockEntity>> SMART_VECTOR_THRUSTER_BE = BLOCK_ENTITIES.register(
            "smart_vector_thruster",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(SmartVectorThrusterBlockEntity::new, SMART_VECTOR_THRUSTER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<SmallSmartVectorThrusterBlockEntity>> SMART_VECTOR_THRUSTER_SMALL_BE = BLOCK_ENTITIES.register(
            "smart_vector_thruster_small",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(SmallSmartVectorThrusterBlockEntity::new, SMART_VECTOR_THRUSTER_SMALL.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<CreativeSmartVectorThrusterBlockEntity>> CREATIVE_SMART_VECTOR_THRUSTER_BE = BLOCK_ENTITIES.register(
            "creative_smart_vector_thruster",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(CreativeSmartVectorThrusterBlockEntity::new, CREATIVE_SMART_VECTOR_THRUSTER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<CreativeSmallSmartVectorThrusterBlockEntity>> CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE = BLOCK_ENTITIES.register(
            "creative_smart_vector_thruster_small",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(CreativeSmallSmartVectorThrusterBlockEntity::new, CREATIVE_SMART_VECTOR_THRUSTER_SMALL.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<SmartVectorIonThrusterBlockEntity>> SMART_VECTOR_ION_THRUSTER_BE = BLOCK_ENTITIES.register(
            "smart_vector_ion_thruster",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(SmartVectorIonThrusterBlockEntity::new, SMART_VECTOR_ION_THRUSTER.get()).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<SmallSmartVectorIonThrusterBlockEntity>> SMART_VECTOR_ION_THRUSTER_SMALL_BE = BLOCK_ENTITIES.register(
            "smart_vector_ion_thruster_small",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(SmallSmartVectorIonThrusterBlockEntity::new, SMART_VECTOR_ION_THRUSTER_SMALL.get()).build(null)
    );
    /**
     * The builder call is split across lines but matches the single-line entries above: one
     * factory, one valid block and no data-fixer type.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<FlightControlRedstoneProxyBlockEntity>> FLIGHT_CONTROL_REDSTONE_PROXY_BE = BLOCK_ENTITIES.register(
            "flight_control_redstone_proxy",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                    FlightControlRedstoneProxyBlockEntity::new,
                    FLIGHT_CONTROL_REDSTONE_PROXY.get()
            ).build(null)
    );
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityType<AerodynamicTrailCreatorBlockEntity>> AERODYNAMIC_TRAIL_CREATOR_BE = BLOCK_ENTITIES.register(
            "aerodynamic_trail_creator",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                    AerodynamicTrailCreatorBlockEntity::new,
                    AERODYNAMIC_TRAIL_CREATOR.get()
            ).build(null)
    );

    /**
     * MenuType takes a constructor that receives only a window id and the player inventory. The
     * client therefore builds these menus without any extra data from the server.
     * FeatureFlags.VANILLA_SET keeps them enabled under the default feature set.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AttitudeDisplayMenu>> ATTITUDE_DISPLAY_MENU = MENUS.register(
            "attitude_display",
            () -> new MenuType<>(AttitudeDisplayMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<NavigationProfileBuilderMenu>> NAVIGATION_PROFILE_BUILDER_MENU = MENUS.register(
            "navigation_profile_builder",
            () -> new MenuType<>(NavigationProfileBuilderMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<NavigationTerminalMenu>> NAVIGATION_TERMINAL_MENU = MENUS.register(
            "navigation_terminal",
            () -> new MenuType<>(NavigationTerminalMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<AttitudeHoldMenu>> ATTITUDE_HOLD_MENU = MENUS.register(
            "attitude_hold",
            () -> new MenuType<>(AttitudeHoldMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<MouseFlightControllerMenu>> MOUSE_FLIGHT_CONTROLLER_MENU = MENUS.register(
            "mouse_flight_controller",
            () -> new MenuType<>(MouseFlightControllerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<AltitudeHoldMenu>> ALTITUDE_HOLD_MENU = MENUS.register(
            "altitude_hold",
            () -> new MenuType<>(AltitudeHoldMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<HudProjectorMenu>> HUD_PROJECTOR_MENU = MENUS.register(
            "hud_projector",
            () -> new MenuType<>(HudProjectorMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<VelocityCouplerMenu>> VELOCITY_COUPLER_MENU = MENUS.register(
            "velocity_coupler",
            () -> new MenuType<>(VelocityCouplerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<DistanceCouplerMenu>> DISTANCE_COUPLER_MENU = MENUS.register(
            "distance_coupler",
            () -> new MenuType<>(DistanceCouplerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<AngularVelocityCouplerMenu>> ANGULAR_VELOCITY_COUPLER_MENU = MENUS.register(
            "angular_velocity_coupler",
            () -> new MenuType<>(AngularVelocityCouplerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<RotationControllerMenu>> ROTATION_CONTROLLER_MENU = MENUS.register(
            "rotation_controller",
            () -> new MenuType<>(RotationControllerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<AngularVelocityControllerMenu>> ANGULAR_VELOCITY_CONTROLLER_MENU = MENUS.register(
            "angular_velocity_controller",
            () -> new MenuType<>(AngularVelocityControllerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerMenu>> CONTROL_COMPUTER_MENU = MENUS.register(
            "flight_control_computer",
            () -> new MenuType<>(FlightControlComputerMenu::new, FeatureFlags.VANILLA_SET)
    );
    /**
     * A second menu type for the flight control computer, registered under its own path next to
     * CONTROL_COMPUTER_MENU. Both are copied into separate PlatformHooks fields at common setup.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerAfnMenu>> CONTROL_COMPUTER_AFN_MENU = MENUS.register(
            "flight_control_computer_afn",
            () -> new MenuType<>(FlightControlComputerAfnMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<CreativeFlightControlComputerMenu>> CREATIVE_CONTROL_COMPUTER_MENU = MENUS.register(
            "creative_flight_control_computer",
            () -> new MenuType<>(CreativeFlightControlComputerMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<IntegratedSailMenu>> INTEGRATED_SAIL_MENU = MENUS.register(
            "integrated_sail",
            () -> new MenuType<>(IntegratedSailMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<SmartVectorThrusterMenu>> SMART_VECTOR_THRUSTER_MENU = MENUS.register(
            "smart_vector_thruster",
            () -> new MenuType<>(SmartVectorThrusterMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlRedstoneProxyMenu>> FLIGHT_CONTROL_REDSTONE_PROXY_MENU = MENUS.register(
            "flight_control_redstone_proxy",
            () -> new MenuType<>(FlightControlRedstoneProxyMenu::new, FeatureFlags.VANILLA_SET)
    );
    public static final DeferredHolder<MenuType<?>, MenuType<GyroscopicPropellerMenu>> GYROSCOPIC_PROPELLER_MENU = MENUS.register(
            "gyroscopic_propeller",
            () -> new MenuType<>(GyroscopicPropellerMenu::new, FeatureFlags.VANILLA_SET)
    );
    /**
     * Only this menu is built with IMenuTypeExtension.create. Its constructor also receives the
     * buffer the server writes when opening the menu, so the client-side instance can be set up
     * from that data instead of from the inventory alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AerodynamicTrailCreatorMenu>> AERODYNAMIC_TRAIL_CREATOR_MENU = MENUS.register(
            "aerodynamic_trail_creator",
            () -> IMenuTypeExtension.create(AerodynamicTrailCreatorMenu::new)
    );

    /**
     * The false argument is the override-limiter flag, so these particles obey the client's
     * particle settings instead of always being spawned.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SONIC_CLOUD_PARTICLE = PARTICLE_TYPES.register(
            "sonic_cloud_particle",
            () -> new SimpleParticleType(false)
    );
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AERODYNAMIC_TRAIL_PARTICLE = PARTICLE_TYPES.register(
            "aerodynamic_trail_particle",
            () -> new SimpleParticleType(false)
    );
    /**
     * createVariableRangeEvent makes the hearing distance scale with the volume the sound is
     * played at, rather than using a fixed range. The three sonic boom events repeat their
     * registry path as the event id, so each registry name matches its sound id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SONIC_BOOM = SOUND_EVENTS.register(
            "sonic_boom",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_flight_control", "sonic_boom"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> SONIC_BOOM_EXTERNAL = SOUND_EVENTS.register(
            "sonic_boom_external",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_flight_control", "sonic_boom_external"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> SONIC_BOOM_COCKPIT = SOUND_EVENTS.register(
            "sonic_boom_cockpit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_flight_control", "sonic_boom_cockpit"))
    );

    /**
     * withTabsBefore places this tab after the vanilla redstone tab. The icon supplier creates its
     * ItemStack only when the tab is drawn, by which time the item holder is bound. The tab's
     * contents come entirely from FlightCreativeTabSections.buildFallback.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_flight_control.main"))
                    .withTabsBefore(CreativeModeTabs.REDSTONE_BLOCKS)
                    .icon(() -> new ItemStack(CONTROL_COMPUTER_ITEM.get()))
                    .displayItems((parameters, output) -> FlightCreativeTabSections.buildFallback(output))
                    .build()
    );

    /**
     * Must be called with the mod event bus during mod construction. A register that is not
     * attached never fires its suppliers, and every get() on its holders then throws. The order of
     * the attach calls here does not decide the order the registries are filled; NeoForge fires
     * them in its own registry order.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        PARTICLE_TYPES.register(bus);
        SOUND_EVENTS.register(bus);
        ARM_INTERACTION_POINT_TYPES.register(bus);
        CREATIVE_TABS.register(bus);
        // Attaches the capability listener; the providers it registers resolve their block entity
        // types with get(), so it must stay on the same bus as BLOCK_ENTITIES.
        bus.addListener(FlightBlocksNeoForge::registerCapabilities);
        // Hands the registered types and platform callbacks to the shared code once registration is done
        bus.addListener((FMLCommonSetupEvent event) -> {
            // Installs three callbacks as method references, so shared code calls the NeoForge
            // energy pull, fluid pull and mouse-flight view reset through PlatformHooks instead of
            // referencing these classes.
            PlatformHooks.setSmartVectorIonThrusterServerTicker(SmartVectorIonThrusterEnergyPuller::tick);
            PlatformHooks.setSmartVectorThrusterFluidPuller(SmartVectorThrusterFluidPuller::tick);
            PlatformHooks.setMouseFlightViewResetRequester(
                    FlightNetworkingNeoForge::sendMouseFlightViewReset
            );
            // Each get() in this listener resolves because registries are filled before common
            // setup. Moving any of these assignments into a static initializer, or directly into
            // register, would throw on an unbound holder. Until this listener runs, shared code
            // reading these fields sees whatever PlatformHooks held before.
            PlatformHooks.CONTROL_COMPUTER_BE_TYPE = CONTROL_COMPUTER_BE.get();
            PlatformHooks.CREATIVE_CONTROL_COMPUTER_BE_TYPE = CREATIVE_CONTROL_COMPUTER_BE.get();
            PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE = NAVIGATION_PROFILE_BUILDER_BE.get();
            PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE = NAVIGATION_TERMINAL_BE.get();
            PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE = SMART_VECTOR_THRUSTER_BE.get();
            PlatformHooks.SMART_VECTOR_THRUSTER_SMALL_BE_TYPE = SMART_VECTOR_THRUSTER_SMALL_BE.get();
            PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_BE_TYPE = CREATIVE_SMART_VECTOR_THRUSTER_BE.get();
            PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE_TYPE = CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE.get();
            PlatformHooks.SMART_VECTOR_ION_THRUSTER_BE_TYPE = SMART_VECTOR_ION_THRUSTER_BE.get();
            PlatformHooks.SMART_VECTOR_ION_THRUSTER_SMALL_BE_TYPE = SMART_VECTOR_ION_THRUSTER_SMALL_BE.get();
            PlatformHooks.INTEGRATED_SAIL_BE_TYPE = INTEGRATED_SAIL_BE.get();
            PlatformHooks.ATTITUDE_HOLD_BE_TYPE = ATTITUDE_HOLD_BE.get();
            PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE = MOUSE_FLIGHT_CONTROLLER_BE.get();
            PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE = ATTITUDE_DISPLAY_BE.get();
            PlatformHooks.ALTITUDE_HOLD_BE_TYPE = ALTITUDE_HOLD_BE.get();
            PlatformHooks.HUD_PROJECTOR_BE_TYPE = HUD_PROJECTOR_BE.get();
            PlatformHooks.FORWARD_INDICATOR_BE_TYPE = FORWARD_INDICATOR_BE.get();
            PlatformHooks.VELOCITY_COUPLER_BE_TYPE = VELOCITY_COUPLER_BE.get();
            PlatformHooks.DISTANCE_COUPLER_BE_TYPE = DISTANCE_COUPLER_BE.get();
            PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE = ANGULAR_VELOCITY_COUPLER_BE.get();
            PlatformHooks.ROTATION_CONTROLLER_BE_TYPE = ROTATION_CONTROLLER_BE.get();
            PlatformHooks.CREATIVE_ROTATION_CONTROLLER_BE_TYPE = CREATIVE_ROTATION_CONTROLLER_BE.get();
            PlatformHooks.ANGULAR_VELOCITY_CONTROLLER_BE_TYPE = ANGULAR_VELOCITY_CONTROLLER_BE.get();
            // Runs after every block entity type above has been copied into PlatformHooks and
            // before any menu type is. Moving the call changes which of those fields are already
            // set when it runs.
            SableSchematicKineticsCompat.register();
            PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE = NAVIGATION_PROFILE_BUILDER_MENU.get();
            PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE = NAVIGATION_TERMINAL_MENU.get();
            PlatformHooks.ATTITUDE_DISPLAY_MENU_TYPE = ATTITUDE_DISPLAY_MENU.get();
            PlatformHooks.ATTITUDE_HOLD_MENU_TYPE = ATTITUDE_HOLD_MENU.get();
            PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE = MOUSE_FLIGHT_CONTROLLER_MENU.get();
            PlatformHooks.ALTITUDE_HOLD_MENU_TYPE = ALTITUDE_HOLD_MENU.get();
            PlatformHooks.HUD_PROJECTOR_MENU_TYPE = HUD_PROJECTOR_MENU.get();
            PlatformHooks.VELOCITY_COUPLER_MENU_TYPE = VELOCITY_COUPLER_MENU.get();
            PlatformHooks.DISTANCE_COUPLER_MENU_TYPE = DISTANCE_COUPLER_MENU.get();
            PlatformHooks.ANGULAR_VELOCITY_COUPLER_MENU_TYPE = ANGULAR_VELOCITY_COUPLER_MENU.get();
            PlatformHooks.ROTATION_CONTROLLER_MENU_TYPE = ROTATION_CONTROLLER_MENU.get();
            PlatformHooks.ANGULAR_VELOCITY_CONTROLLER_MENU_TYPE = ANGULAR_VELOCITY_CONTROLLER_MENU.get();
            PlatformHooks.CONTROL_COMPUTER_MENU_TYPE = CONTROL_COMPUTER_MENU.get();
            PlatformHooks.CONTROL_COMPUTER_AFN_MENU_TYPE = CONTROL_COMPUTER_AFN_MENU.get();
            PlatformHooks.CREATIVE_CONTROL_COMPUTER_MENU_TYPE = CREATIVE_CONTROL_COMPUTER_MENU.get();
            PlatformHooks.INTEGRATED_SAIL_MENU_TYPE = INTEGRATED_SAIL_MENU.get();
            PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE = SMART_VECTOR_THRUSTER_MENU.get();
            // Besides block entity and menu types, PlatformHooks also receives the nozzle item and
            // two block instances. Shared code reaches those through PlatformHooks, not through
            // these holders.
            PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM = SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get();
            PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK = SMART_VECTOR_ENGINE_EXTENSION.get();
            PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BLOCK = AERODYNAMIC_TRAIL_CREATOR.get();
            PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE = FLIGHT_CONTROL_REDSTONE_PROXY_BE.get();
            PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE = AERODYNAMIC_TRAIL_CREATOR_BE.get();
            PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_MENU_TYPE = FLIGHT_CONTROL_REDSTONE_PROXY_MENU.get();
            PlatformHooks.GYROSCOPIC_PROPELLER_MENU_TYPE = GYROSCOPIC_PROPELLER_MENU.get();
            PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_MENU_TYPE = AERODYNAMIC_TRAIL_CREATOR_MENU.get();
        });
    }

    /**
     * Each provider is called with the block entity and the queried side and runs per query.
     * Returning null makes the capability absent for that query, and a non-null return exposes a
     * new wrapper around the block entity. Only the types listed here receive handlers.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                SMART_VECTOR_THRUSTER_BE.get(),
                (be, side) -> {
                    // When canAcceptFuelFrom rejects a side, the fluid capability is absent there,
                    // so pipes and tanks on that face see no handler. On accepted sides each query
                    // wraps the same block entity in a fresh SmartVectorThrusterFluidHandler.
                    if (!be.canAcceptFuelFrom(side)) {
                        return null;
                    }
                    return new SmartVectorThrusterFluidHandler(be);
                }
        );

        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                SMART_VECTOR_THRUSTER_SMALL_BE.get(),
                (be, side) -> {
                    // The small thruster uses the same side check and the same handler class as
                    // the large one, so fuel-side rules come from each block entity's own
                    // canAcceptFuelFrom.
                    if (!be.canAcceptFuelFrom(side)) {
                        return null;
                    }
                    return new SmartVectorThrusterFluidHandler(be);
                }
        );

        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                SMART_VECTOR_ION_THRUSTER_BE.get(),
                (be, side) -> {
                    // Energy is exposed only on the sides canAcceptEnergyFrom accepts. Elsewhere
                    // the provider returns null and no energy storage is found on that face.
                    if (!be.canAcceptEnergyFrom(side)) {
                        return null;
                    }
                    return new SmartVectorIonThrusterEnergyHandler(be);
                }
        );

        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                SMART_VECTOR_ION_THRUSTER_SMALL_BE.get(),
                (be, side) -> {
                    if (!be.canAcceptEnergyFrom(side)) {
                        // The small ion thruster follows the same rule, so both ion variants
                        // decide energy-accepting sides through their own block entity.
                        return null;
                    }
                    return new SmartVectorIonThrusterEnergyHandler(be);
                }
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                NAVIGATION_PROFILE_BUILDER_BE.get(),
                (be, side) -> {
                    // The side is ignored, so every face and the side-less query get the same kind
                    // of handler. It wraps the item handler of the block entity's depot behaviour
                    // together with the block entity itself.
                    return new NavigationProfileItemHandler(be, be.getDepotBehaviour().itemHandler);
                }
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                NAVIGATION_TERMINAL_BE.get(),
                (be, side) -> {
                    // Same wiring as the builder: the terminal's depot item handler is wrapped in
                    // a NavigationProfileItemHandler on every side.
                    return new NavigationProfileItemHandler(be, be.getDepotBehaviour().itemHandler);
                }
        );
    }
}
