/*
 * Holds static hooks that let platform-specific code plug behaviour into shared code. Each setter
 * stores a callback in a static field, and the matching call method forwards to it. Until a setter
 * runs, each hook falls back to false, a no-op, or null, and most setters reset a hook to that
 * default when given null. The AFN queries are layered: isAfnOperational first requires
 * isAfnInstalled, and the stack checks and session factories then require isAfnOperational, so
 * setAfnInstalledSupplier and setAfnPositionBroadcastHooks must both be called before any of these
 * AFN hooks can give a non-default result. The public item, block, block entity type and menu type
 * fields start null and are assigned from outside this class.
 */
package ace.flight.platform;

import ace.flight.compat.afn.AfnPositionBroadcastSession;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Static hooks whose behaviour is supplied through the setters below. */
public final class PlatformHooks {
    /**
     * No instances are made; all state lives in static fields.
     */
    private PlatformHooks() {}

    // Optional items and blocks; null until set.
    public static net.minecraft.world.item.Item SMART_VECTOR_THRUSTER_NOZZLE_ITEM = null;
    public static net.minecraft.world.level.block.Block SMART_VECTOR_ENGINE_EXTENSION_BLOCK = null;
    public static net.minecraft.world.level.block.Block AERODYNAMIC_TRAIL_CREATOR_BLOCK = null;

    /**
     * Starts as a no-op, so opening the menu before registration does nothing.
     */
    private static java.util.function.BiConsumer<ServerPlayer, ace.flight.redstone.output.RedstoneOutputHost>
            redstoneOutputMenuOpener = (player, host) -> {};

    public static void setRedstoneOutputMenuOpener(
            java.util.function.BiConsumer<ServerPlayer, ace.flight.redstone.output.RedstoneOutputHost> opener) {
        // Unlike the other setters, null is rejected with a NullPointerException rather than reset
        // to the no-op, so the previous opener stays in place.
        redstoneOutputMenuOpener = java.util.Objects.requireNonNull(opener);
    }

    public static void openRedstoneOutputMenu(ServerPlayer player,
                                              ace.flight.redstone.output.RedstoneOutputHost host) {
        // There is no try/catch here, so any exception thrown by the opener reaches the caller.
        redstoneOutputMenuOpener.accept(player, host);
    }

    /**
     * Each hook below starts as a harmless default (false, a no-op consumer, a predicate that
     * rejects every stack, or a supplier returning null), so calls made before registration have
     * no effect.
     */
    private static java.util.function.BooleanSupplier shiftTooltipExpanded = () -> false;
    private static java.util.function.Consumer<ace.flight.block.SmartVectorThrusterBlockEntity>
            smartVectorThrusterClientTicker = be -> {};
    private static java.util.function.Consumer<ace.flight.block.MouseFlightControllerBlockEntity>
            mouseFlightControllerClientTicker = be -> {};
    private static java.util.function.Consumer<ace.flight.block.MouseFlightControllerBlockEntity>
            mouseFlightViewResetRequester = be -> {};
    private static java.util.function.Consumer<ace.flight.block.SmartVectorIonThrusterBlockEntity>
            smartVectorIonThrusterServerTicker = be -> {};
    private static java.util.function.Consumer<ace.flight.block.SmartVectorThrusterBlockEntity>
            smartVectorThrusterFluidPuller = be -> {};
    /**
     * The installed and operational flags are set separately: installed only through
     * setAfnInstalledSupplier, operational through setAfnPositionBroadcastHooks, and
     * isAfnOperational needs both to be true.
     */
    private static java.util.function.BooleanSupplier afnInstalled = () -> false;
    private static java.util.function.BooleanSupplier afnOperational = () -> false;
    private static java.util.function.Predicate<net.minecraft.world.item.ItemStack> afnFrequencyStackAllowed = stack -> false;
    private static java.util.function.Predicate<net.minecraft.world.item.ItemStack> afnVariableFrequencyStackAllowed = stack -> false;
    /**
     * Both session factories default to returning null, so callers of the create methods must
     * always be ready for a null session.
     */
    private static java.util.function.Supplier<AfnPositionBroadcastSession>
            afnPositionBroadcastSessionFactory = () -> null;
    private static java.util.function.Supplier<ace.flight.compat.afn.AfnVariableReceiverSession>
            afnVariableReceiverSessionFactory = () -> null;
    /**
     * The default address factory ignores the level and builds the address from the two stacks
     * alone. The same call is used as the fallback when a registered factory throws.
     */
    private static AfnFrequencyAddressFactory afnFrequencyAddressFactory =
            (level, first, second) -> ace.flight.compat.afn.AfnFrequencyAddress.fromStacks(first, second);

    public static boolean isShiftTooltipExpanded() {
        // Not wrapped in try/catch, so an exception from the supplier reaches the caller.
        return shiftTooltipExpanded.getAsBoolean();
    }

    public static void setShiftTooltipExpandedSupplier(java.util.function.BooleanSupplier supplier) {
        // Passing null restores the default of false rather than storing null, so this field is
        // never null.
        shiftTooltipExpanded = supplier != null ? supplier : () -> false;
    }

    public static void setSmartVectorThrusterClientTicker(
            java.util.function.Consumer<ace.flight.block.SmartVectorThrusterBlockEntity> ticker) {
        // Null resets the hook to a no-op. The same rule holds for the other consumer setters
        // below.
        smartVectorThrusterClientTicker = ticker != null ? ticker : be -> {};
    }

    public static void tickSmartVectorThrusterClient(
            ace.flight.block.SmartVectorThrusterBlockEntity blockEntity) {
        // Exceptions from the registered ticker reach the caller, because only the AFN methods
        // catch errors.
        smartVectorThrusterClientTicker.accept(blockEntity);
    }

    public static void setMouseFlightControllerClientTicker(
            java.util.function.Consumer<ace.flight.block.MouseFlightControllerBlockEntity> ticker) {
        mouseFlightControllerClientTicker = ticker != null ? ticker : be -> {};
    }

    public static void tickMouseFlightControllerClient(
            ace.flight.block.MouseFlightControllerBlockEntity blockEntity) {
        mouseFlightControllerClientTicker.accept(blockEntity);
    }

    public static void setMouseFlightViewResetRequester(
            java.util.function.Consumer<ace.flight.block.MouseFlightControllerBlockEntity> requester) {
        // A null requester makes view reset requests do nothing.
        mouseFlightViewResetRequester = requester != null ? requester : be -> {};
    }

    public static void requestMouseFlightViewReset(
            ace.flight.block.MouseFlightControllerBlockEntity blockEntity) {
        mouseFlightViewResetRequester.accept(blockEntity);
    }

    public static void setSmartVectorIonThrusterServerTicker(
            java.util.function.Consumer<ace.flight.block.SmartVectorIonThrusterBlockEntity> ticker) {
        smartVectorIonThrusterServerTicker = ticker != null ? ticker : be -> {};
    }

    public static void tickSmartVectorIonThrusterServer(
            ace.flight.block.SmartVectorIonThrusterBlockEntity blockEntity) {
        // Forwards to whatever ticker is registered, with no check on the block entity.
        smartVectorIonThrusterServerTicker.accept(blockEntity);
    }

    public static void setSmartVectorThrusterFluidPuller(
            java.util.function.Consumer<ace.flight.block.SmartVectorThrusterBlockEntity> puller) {
        smartVectorThrusterFluidPuller = puller != null ? puller : be -> {};
    }

    public static void tickSmartVectorThrusterFluidPuller(
            ace.flight.block.SmartVectorThrusterBlockEntity blockEntity) {
        // Like the other ticks, with no registered puller this call does nothing.
        smartVectorThrusterFluidPuller.accept(blockEntity);
    }

    public static boolean isAfnInstalled() {
        // LinkageError covers failures such as NoClassDefFoundError when the supplier touches
        // classes that cannot be loaded. These, like runtime exceptions, are treated as "not
        // installed".
        try {
            return afnInstalled.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean isAfnOperational() {
        try {
            // && short-circuits, so the operational supplier is only consulted once installed is
            // true. Example: if installed is true and the operational supplier throws, the catch
            // returns false.
            return isAfnInstalled() && afnOperational.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean isAfnFrequencyStackAllowed(net.minecraft.world.item.ItemStack stack) {
        // Null and empty stacks are rejected before the AFN gate, so the registered predicate
        // never sees them. When AFN is not operational the result is false whatever the predicate
        // would say.
        if (stack == null || stack.isEmpty() || !isAfnOperational()) return false;
        try {
            return afnFrequencyStackAllowed.test(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * When hooks were set through the three- or four-argument overload, this predicate is the same
     * one as the frequency check above.
     */
    public static boolean isAfnVariableFrequencyStackAllowed(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isAfnOperational()) return false;
        try {
            return afnVariableFrequencyStackAllowed.test(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static AfnPositionBroadcastSession createAfnPositionBroadcastSession() {
        // Null comes back in three cases: AFN is not operational, the factory returns null (the
        // default), or the factory throws.
        if (!isAfnOperational()) return null;
        try {
            return afnPositionBroadcastSessionFactory.get();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static ace.flight.compat.afn.AfnVariableReceiverSession createAfnVariableReceiverSession() {
        // Gated and guarded the same way as the broadcast session; a null result means no receiver
        // is available.
        if (!isAfnOperational()) return null;
        try {
            return afnVariableReceiverSessionFactory.get();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static ace.flight.compat.afn.AfnFrequencyAddress captureAfnFrequencyAddress(
            ServerLevel level,
            net.minecraft.world.item.ItemStack first,
            net.minecraft.world.item.ItemStack second) {
        // Unlike the other AFN calls, this does not check isAfnInstalled or isAfnOperational, so
        // an address is always attempted. fromStacks in the catch runs outside the try, so any
        // exception it throws reaches the caller.
        try {
            return afnFrequencyAddressFactory.create(level, first, second);
        } catch (RuntimeException | LinkageError ignored) {
            return ace.flight.compat.afn.AfnFrequencyAddress.fromStacks(first, second);
        }
    }

    public static void setAfnFrequencyAddressFactory(AfnFrequencyAddressFactory factory) {
        // Null restores the default that builds from the stacks alone.
        afnFrequencyAddressFactory = factory != null ? factory
                : (level, first, second) -> ace.flight.compat.afn.AfnFrequencyAddress.fromStacks(first, second);
    }

    public static void setAfnPositionBroadcastHooks(java.util.function.BooleanSupplier operational,
            java.util.function.Predicate<net.minecraft.world.item.ItemStack> frequencyStackAllowed,
            java.util.function.Supplier<AfnPositionBroadcastSession> sessionFactory) {
        // The receiver factory is set to return null, which leaves
        // createAfnVariableReceiverSession returning null even while AFN is operational.
        setAfnPositionBroadcastHooks(operational, frequencyStackAllowed, sessionFactory, () -> null);
    }

    public static void setAfnPositionBroadcastHooks(java.util.function.BooleanSupplier operational,
            java.util.function.Predicate<net.minecraft.world.item.ItemStack> frequencyStackAllowed,
            java.util.function.Supplier<AfnPositionBroadcastSession> sessionFactory,
            java.util.function.Supplier<ace.flight.compat.afn.AfnVariableReceiverSession>
                    receiverSessionFactory) {
        // frequencyStackAllowed is passed again as the variable-frequency predicate, so both stack
        // checks accept the same stacks.
        setAfnPositionBroadcastHooks(operational, frequencyStackAllowed, sessionFactory,
                receiverSessionFactory, frequencyStackAllowed);
    }

    public static void setAfnPositionBroadcastHooks(java.util.function.BooleanSupplier operational,
            java.util.function.Predicate<net.minecraft.world.item.ItemStack> frequencyStackAllowed,
            java.util.function.Supplier<AfnPositionBroadcastSession> sessionFactory,
            java.util.function.Supplier<ace.flight.compat.afn.AfnVariableReceiverSession>
                    receiverSessionFactory,
            java.util.function.Predicate<net.minecraft.world.item.ItemStack>
                    variableFrequencyStackAllowed) {
        // All five hooks are replaced together, and a null argument resets only its own hook.
        // afnInstalled is left alone, so isAfnOperational stays false until an installed supplier
        // returning true has been set.
        afnOperational = operational != null ? operational : () -> false;
        afnFrequencyStackAllowed = frequencyStackAllowed != null ? frequencyStackAllowed : stack -> false;
        afnVariableFrequencyStackAllowed = variableFrequencyStackAllowed != null
                ? variableFrequencyStackAllowed : stack -> false;
        afnPositionBroadcastSessionFactory = sessionFactory != null ? sessionFactory : () -> null;
        afnVariableReceiverSessionFactory = receiverSessionFactory != null
                ? receiverSessionFactory : () -> null;
    }

    public static void setAfnInstalledSupplier(java.util.function.BooleanSupplier installed) {
        // Null or a false supplier turns off every AFN query gated on isAfnOperational.
        // captureAfnFrequencyAddress is not gated and still runs its factory.
        afnInstalled = installed != null ? installed : () -> false;
    }

    // Mod BlockEntity types; null until assigned.
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> CONTROL_COMPUTER_BE_TYPE = null;
    /**
     * As with CONTROL_COMPUTER_BE_TYPE, each of these BlockEntityType fields stays null until
     * outside code assigns it.
     */
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> CREATIVE_CONTROL_COMPUTER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> NAVIGATION_PROFILE_BUILDER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> NAVIGATION_TERMINAL_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> SMART_VECTOR_THRUSTER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> SMART_VECTOR_THRUSTER_SMALL_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> CREATIVE_SMART_VECTOR_THRUSTER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> SMART_VECTOR_ION_THRUSTER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> SMART_VECTOR_ION_THRUSTER_SMALL_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> INTEGRATED_SAIL_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ATTITUDE_HOLD_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> MOUSE_FLIGHT_CONTROLLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ATTITUDE_DISPLAY_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ALTITUDE_HOLD_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> HUD_PROJECTOR_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> FORWARD_INDICATOR_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ROTATION_CONTROLLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> CREATIVE_ROTATION_CONTROLLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ANGULAR_VELOCITY_CONTROLLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> VELOCITY_COUPLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> ANGULAR_VELOCITY_COUPLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> DISTANCE_COUPLER_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE = null;
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> AERODYNAMIC_TRAIL_CREATOR_BE_TYPE = null;

    // Mod MenuType instances; null until assigned.
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.FlightControlComputerMenu> CONTROL_COMPUTER_MENU_TYPE = null;
    /**
     * A menu type of its own for FlightControlComputerAfnMenu, separate from
     * CONTROL_COMPUTER_MENU_TYPE. Like the others it is null until assigned.
     */
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.FlightControlComputerAfnMenu> CONTROL_COMPUTER_AFN_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.CreativeFlightControlComputerMenu> CREATIVE_CONTROL_COMPUTER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.FlightControlRedstoneProxyMenu> FLIGHT_CONTROL_REDSTONE_PROXY_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.NavigationProfileBuilderMenu> NAVIGATION_PROFILE_BUILDER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.NavigationTerminalMenu> NAVIGATION_TERMINAL_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AttitudeDisplayMenu> ATTITUDE_DISPLAY_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AttitudeHoldMenu> ATTITUDE_HOLD_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.MouseFlightControllerMenu> MOUSE_FLIGHT_CONTROLLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AltitudeHoldMenu> ALTITUDE_HOLD_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.HudProjectorMenu> HUD_PROJECTOR_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.RotationControllerMenu> ROTATION_CONTROLLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AngularVelocityControllerMenu> ANGULAR_VELOCITY_CONTROLLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.VelocityCouplerMenu> VELOCITY_COUPLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AngularVelocityCouplerMenu> ANGULAR_VELOCITY_COUPLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.DistanceCouplerMenu> DISTANCE_COUPLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.SmartVectorThrusterMenu> SMART_VECTOR_THRUSTER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.IntegratedSailMenu> INTEGRATED_SAIL_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.GyroscopicPropellerMenu> GYROSCOPIC_PROPELLER_MENU_TYPE = null;
    public static net.minecraft.world.inventory.MenuType<ace.flight.block.AerodynamicTrailCreatorMenu> AERODYNAMIC_TRAIL_CREATOR_MENU_TYPE = null;

    /**
     * A three-argument factory, which java.util.function does not provide. Implementations receive
     * the server level, which the default implementation ignores.
     */
    @FunctionalInterface
    public interface AfnFrequencyAddressFactory {
        /**
         * An implementation may throw. captureAfnFrequencyAddress catches runtime exceptions and
         * linkage errors and falls back to AfnFrequencyAddress.fromStacks.
         */
        ace.flight.compat.afn.AfnFrequencyAddress create(
                ServerLevel level,
                net.minecraft.world.item.ItemStack first,
                net.minecraft.world.item.ItemStack second);
    }
}
