/*
 * Adds compact-flap angle limits and a rotation toggle to a Synaxis block-entity settings screen
 * through reflection, with no compile-time link to Synaxis types. Api, held by Holder, resolves
 * the Synaxis classes, state and command keys and builder methods once, on first use. defineState
 * binds those keys to the flap's getters and setters. defineCommands registers proxy handlers that
 * check each edit on the server. defineUi lays out the page, and visiblePages hides it for flaps
 * that are not supported or not linked. readRotationEnabled and readRange read the same settings
 * back from NBT, with defaults.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SynaxisFlapSettings {
    private SynaxisFlapSettings() {}

    /**
     * Page name; visiblePages filters pages on it, so it must match the name passed to the page
     * builder in defineUi.
     */
    public static final String PAGE = "cfc_flap_limits";
    private static final String TEXT = "gui.create_flight_control.synaxis_flap.";

    /**
     * Rotation control defaults to enabled when the tag is missing or is not stored as a byte.
     */
    public static boolean readRotationEnabled(CompoundTag tag) {
        return !tag.contains("cfc_flap_control_rotation", net.minecraft.nbt.Tag.TAG_BYTE)
                || tag.getBoolean("cfc_flap_control_rotation");
    }

    /**
     * Falls back to the default range when either bound is missing or not numeric, or when the
     * Range constructor rejects the pair with IllegalArgumentException.
     */
    public static SynaxisFlapCommand.Range readRange(CompoundTag tag) {
        if (!tag.contains("cfc_flap_min", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                || !tag.contains("cfc_flap_max", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) {
            return SynaxisFlapCommand.DEFAULT_RANGE;
        }
        try {
            return new SynaxisFlapCommand.Range(
                    tag.getDouble("cfc_flap_min"),
                    tag.getDouble("cfc_flap_max"));
        } catch (IllegalArgumentException invalid) {
            return SynaxisFlapCommand.DEFAULT_RANGE;
        }
    }

    public static void defineState(IFCCFlapBearing flap, Object builder) {
        Api api = Holder.API;
        // Runs twice, first for the minimum key and then for the maximum key, with the same field
        // setup.
        for (boolean minimum : new boolean[] {true, false}) {
            Object field = invoke(api.field, builder, minimum ? api.min : api.max);
            invoke(api.editable, field);
            invoke(api.sync, field, api.uiSync, api.emptySyncArray);
            invoke(api.syncApply, field, api.replicaOnly);
            // Rejects null, NaN and infinite values and anything outside −180..180 degrees.
            invoke(api.validate, field, (Predicate<Double>) value ->
                    value != null && Double.isFinite(value) && value >= -180 && value <= 180);
            Supplier<Double> getter = minimum ? flap::getFCCFlapMinTargetAngleDeg : flap::getFCCFlapMaxTargetAngleDeg;
            // Each setter rewrites both bounds, keeping the other one as it is: setting the
            // minimum to 10 while the maximum is 45 calls cfc$setFlapRange(10, 45).
            Consumer<Double> setter = value -> ((SynaxisFlapBridge) flap)
                    .cfc$setFlapRange(
                            minimum ? value : flap.getFCCFlapMinTargetAngleDeg(),
                            minimum ? flap.getFCCFlapMaxTargetAngleDeg() : value);
            invoke(api.bind, field, getter, setter);
        }
        Object rotation = invoke(api.field, builder, api.rotation);
        invoke(api.editable, rotation);
        invoke(api.sync, rotation, api.uiSync, api.emptySyncArray);
        invoke(api.syncApply, rotation, api.replicaOnly);
        // The flap must also implement SynaxisFlapBridge; otherwise this cast fails with
        // ClassCastException.
        SynaxisFlapBridge bridge = (SynaxisFlapBridge) flap;
        invoke(api.bind, rotation, (Supplier<Boolean>) bridge::cfc$isFlapRotationEnabled, (Consumer<Boolean>) bridge::cfc$setFlapRotationEnabled);
    }

    public static void defineCommands(IFCCFlapBearing flap, Object registry) {
        Api api = Holder.API;
        // Setting 0 is the minimum angle, 1 the maximum angle and 2 the rotation toggle; each gets
        // its own handler bound to its key.
        for (int setting = 0; setting < 3; setting++) {
            boolean rotation = setting == 2;
            boolean minimum = setting == 0;
            Object key = rotation ? api.rotation : minimum ? api.min : api.max;
            // A dynamic proxy implements the Synaxis handler interface; calls declared by Object
            // are answered by objectMethod, and every other call is treated as a command with the
            // context first and the value second.
            Object handler = Proxy.newProxyInstance(
                    api.handler.getClassLoader(), new Class<?>[] {api.handler}, (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return objectMethod(proxy, method, args);
                        }
                        Object context = args[0];
                        // The key's editability is checked before any flap state is inspected or
                        // changed.
                        invoke(api.requireEditable, context, key);
                        BlockEntity block = (BlockEntity) flap;
                        ServerPlayer player = (ServerPlayer) invoke(api.player, context);
                        int container = (Integer) invoke(api.containerId, context);
                        // Rejects the command unless the flap is supported and linked, its block
                        // entity is still live in the player's level at its own position, and that
                        // player has this block's menu open with the given container id.
                        if (!flap.isFCCFlapBearingSupported()
                                || !flap.isFCCFlapBearingLinked()
                                || block.isRemoved()
                                || block.getLevel() != player.level()
                                || block.getLevel().getBlockEntity(block.getBlockPos()) != block
                                || !(Boolean) invoke(api.isOpenUiContainer, block, player, container)) {
                            throw new SecurityException(
                                    "Compact flap is no longer linked or its settings menu is closed");
                        }
                        Object value = args[1];
                        if (rotation) {
                            if (!(value instanceof Boolean)) throw new IllegalArgumentException("Expected rotation toggle");
                        } else {
                            // A non-Double value fails here with ClassCastException; the Range is
                            // built only as a check against the other current bound, so an invalid
                            // pair throws before anything is stored.
                            double angle = ((Double) value).doubleValue();
                            new SynaxisFlapCommand.Range(
                                    minimum ? angle : flap.getFCCFlapMinTargetAngleDeg(),
                                    minimum ? flap.getFCCFlapMaxTargetAngleDeg() : angle);
                        }
                        // The value goes into the block entity's state store; the bound setter
                        // from defineState then applies it to the flap.
                        invoke(api.set, invoke(api.state, block), key, value);
                        return null;
                    });
            invoke(api.register, registry, rotation ? api.setRotation : minimum ? api.setMin : api.setMax, handler);
        }
    }

    /**
     * Builds a control group holding the rotation toggle, then a limits group with two numeric
     * fields; their ids match the NBT keys read by readRotationEnabled and readRange, and their
     * −180..180 range matches the validator in defineState.
     */
    public static void defineUi(Object builder) {
        Api api = Holder.API;
        invoke(api.page, builder, PAGE, Component.translatable(TEXT + "page"));
        invoke(api.group, builder, "control", Component.translatable(TEXT + "control"));
        Object rotation = invoke(api.toggle, builder, api.rotation);
        invoke(api.id, rotation, "cfc_flap_control_rotation");
        invoke(api.label, rotation, Component.translatable(TEXT + "rotation"));
        invoke(api.tooltip, rotation, Component.translatable(TEXT + "rotation_tooltip"));
        invoke(api.command, rotation, api.setRotation);
        invoke(api.group, builder, "limits", Component.translatable(TEXT + "group"));
        for (boolean minimum : new boolean[] {true, false}) {
            Object field = invoke(api.number, builder, minimum ? api.min : api.max);
            invoke(api.id, field, minimum ? "cfc_flap_min" : "cfc_flap_max");
            invoke(api.label, field, Component.translatable(TEXT + (minimum ? "min" : "max")));
            invoke(api.tooltip, field, Component.translatable(TEXT + "tooltip"));
            invoke(api.range, field, -180., 180.);
            invoke(api.format, field, "%.2f");
            invoke(api.unit, field, Component.literal("°"));
            invoke(api.command, field, minimum ? api.setMin : api.setMax);
        }
    }

    /**
     * Owners that are not flap bridges see every page; a bridge sees this page only when it is
     * also a flap bearing that is supported and linked.
     */
    public static List<?> visiblePages(Object schema, Object owner) {
        Api api = Holder.API;
        List<?> pages = (List<?>) invoke(api.pages, schema);
        if (!(owner instanceof SynaxisFlapBridge)
                || (owner instanceof IFCCFlapBearing flap
                && flap.isFCCFlapBearingSupported()
                && flap.isFCCFlapBearingLinked())) {
            return pages;
        }
        return pages.stream().filter(page -> !PAGE.equals(invoke(api.pageName, page))).toList();
    }

    /**
     * Gives each proxy identity-based equality and hashing, so two handlers are equal only when
     * they are the same instance.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "toString" -> "CFC compact flap range command";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * Exceptions thrown by the target are rethrown unwrapped when they are runtime exceptions or
     * errors; lookup or access failures become IllegalStateException.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Synaxis flap GUI call failed: " + method, failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Synaxis flap GUI ABI mismatch: " + method, failure);
        }
    }

    /** Resolved lazily so the optional Synaxis classes are only looked up on first use. */
    private static class Holder {
        /**
         * Built during Holder's class initialisation, so it happens only once; if the constructor
         * throws, later accesses to Holder fail with NoClassDefFoundError.
         */
        private static final Api API = new Api();
    }

    /**
     * Resolved Synaxis keys, enum constants and methods, used by the static entry points of the
     * outer class.
     */
    private static final class Api {
        final Class<?> handler;
        final Object min;
        final Object max;
        final Object setMin;
        final Object setMax;
        final Object rotation;
        final Object setRotation;
        final Object uiSync;
        final Object emptySyncArray;
        final Object replicaOnly;
        final Method field;
        final Method editable;
        final Method sync;
        final Method syncApply;
        final Method validate;
        final Method bind;
        final Method register;
        final Method requireEditable;
        final Method state;
        final Method set;
        final Method player;
        final Method containerId;
        final Method isOpenUiContainer;
        final Method page;
        final Method group;
        final Method number;
        final Method toggle;
        final Method id;
        final Method label;
        final Method tooltip;
        final Method range;
        final Method format;
        final Method unit;
        final Method command;
        final Method pages;
        final Method pageName;

        /**
         * Declares the state keys with defaults of −45° for the minimum, 45° for the maximum and
         * rotation enabled, and derives each command key from its state key.
         */
        Api() {
            try {
                Class<?> key = type("state.StateKey");
                Class<?> cmd = type("command.CommandKey");
                Class<?> syncTarget = type("state.SyncTarget");
                Class<?> stateBuilder = type("state.StateField$Builder");
                Class<?> uiBuilder = type("ui.UiSchema$Builder");
                Class<?> uiField = type("ui.UiSchema$FieldBuilder");
                Class<?> element = type("ui.UiSchema$ElementBuilder");
                Class<?> context = type("command.CommandContext");
                Class<?> access = type("blockentity.NetworkBlockEntityAccess");
                handler = type("command.CommandHandler");
                Method doubleKey = key.getMethod("doubleKey", ResourceLocation.class, double.class);
                min = invoke(doubleKey, null, resource("compact_flap/min_angle"), -45.);
                max = invoke(doubleKey, null, resource("compact_flap/max_angle"), 45.);
                rotation = invoke(key.getMethod("bool", ResourceLocation.class, boolean.class), null,
                        resource("compact_flap/control_rotation"), true);
                Method fromState = cmd.getMethod("fromState", ResourceLocation.class, key);
                setMin = invoke(fromState, null, resource("compact_flap/set_min_angle"), min);
                setMax = invoke(fromState, null, resource("compact_flap/set_max_angle"), max);
                setRotation = invoke(fromState, null, resource("compact_flap/set_control_rotation"), rotation);
                uiSync = syncTarget.getField("UI").get(null);
                Class<?> applyMode = type("state.SyncApplyMode");
                replicaOnly = applyMode.getField("REPLICA_ONLY").get(null);
                // The empty SyncTarget array is both the varargs argument passed to sync and the
                // source of the array type used to look up that method.
                emptySyncArray = Array.newInstance(syncTarget, 0);
                field = type("state.StateSchema$Builder").getMethod("field", key);
                editable = stateBuilder.getMethod("editable");
                sync = stateBuilder.getMethod("sync", syncTarget, emptySyncArray.getClass());
                syncApply = stateBuilder.getMethod("syncApply", applyMode);
                validate = stateBuilder.getMethod("validate", Predicate.class);
                bind = stateBuilder.getMethod("bind", Supplier.class, Consumer.class);
                register = type("command.CommandRegistry").getMethod("register", cmd, handler);
                requireEditable = context.getMethod("requireEditable", key);
                player = context.getMethod("player");
                containerId = context.getMethod("containerId");
                isOpenUiContainer = access.getMethod("isOpenUiContainer", ServerPlayer.class, int.class);
                state = access.getMethod("state");
                set = type("state.StateStore").getMethod("set", key, Object.class);
                page = uiBuilder.getMethod("page", String.class, Component.class);
                group = uiBuilder.getMethod("group", String.class, Component.class);
                number = uiBuilder.getMethod("number", key);
                toggle = uiBuilder.getMethod("toggle", key);
                id = element.getMethod("id", String.class);
                label = element.getMethod("label", Component.class);
                tooltip = element.getMethod("valueTooltip", Component.class);
                range = uiField.getMethod("range", double.class, double.class);
                format = uiField.getMethod("format", String.class);
                unit = uiField.getMethod("unit", Component.class);
                command = uiField.getMethod("command", cmd);
                pages = type("ui.UiSchema").getMethod("pages");
                pageName = type("ui.UiPage").getMethod("name");
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Unsupported Synaxis compact flap GUI ABI", failure);
            }
        }

        /**
         * Loads without initialising the class, so looking a type up does not run Synaxis static
         * initialisers.
         */
        private static Class<?> type(String suffix) throws ClassNotFoundException {
            return Class.forName(
                    "com.verr1.synaxis.foundation." + suffix, false, SynaxisFlapSettings.class.getClassLoader());
        }

        /**
         * All keys share this namespace, so the stored state and command ids are scoped to it.
         */
        private static ResourceLocation resource(String path) {
            return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
        }
    }
}
