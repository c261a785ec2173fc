/*
 * Declares the Synaxis state fields, commands, redstone slots and two-page settings/status UI for
 * one arrester device, in a hook variant or a wire variant. defineState fills the keys list, which
 * defineCommands then walks to register a set command per editable key and changed() walks to mark
 * every key dirty, so defineState has to run first. Editable fields read the block entity's shared
 * config and write back through editShared, mostly keyed by the state key's path. Status fields
 * are server-only, read-only views of the shared status. Numeric ranges appear twice: as
 * validators in defineState and as UI ranges in defineUi.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.core.DeviceConfig;

import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntitySupport;
import com.verr1.synaxis.foundation.command.CommandContext;
import com.verr1.synaxis.foundation.command.CommandKey;
import com.verr1.synaxis.foundation.command.CommandRegistry;
import com.verr1.synaxis.foundation.redstone.RedstoneControlProxy;
import com.verr1.synaxis.foundation.redstone.RedstoneGroupPolicy;
import com.verr1.synaxis.foundation.state.StateKey;
import com.verr1.synaxis.foundation.state.StateSchema;
import com.verr1.synaxis.foundation.state.SynaxisCodecs;
import com.verr1.synaxis.foundation.state.SyncTarget;
import com.verr1.synaxis.foundation.ui.UiSchema;
import com.verr1.synaxis.foundation.ui.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Explicit Synaxis state, command and declarative UI for arrester/hook. */
final class DeviceUi implements NetworkBlockEntitySupport.Hooks {
    /**
     * keys lists every key bound in defineState, in order, including the five read-only status
     * keys.
     */
    private final DeviceBE be; private final boolean hook; private final List<StateKey<?>> keys = new ArrayList<>();
    static final StateKey<String> NAME = StateKey.string(id("name"), "");
    static final StateKey<Boolean> ENABLED = StateKey.bool(id("enabled"), false),
        HIDE = StateKey.bool(id("hide"), false), HIDE_BASE = StateKey.bool(id("hide_base"), false),
        FORCE_AT_CENTER = StateKey.bool(id("force_at_center"), false), REACTION = StateKey.bool(id("reaction"), false),
        CAPTURED = StateKey.bool(id("captured"), false), EXHAUSTED = StateKey.bool(id("exhausted"), false),
        TOGGLE_INPUT = StateKey.bool(id("toggle_input"), false), RELEASE_INPUT = StateKey.bool(id("release_input"), false);
    /**
     * For numeric keys the path is also the config field name passed to editShared. For example,
     * GAIN has path "gradient", so editing it calls editShared("gradient", value). The second
     * argument is the default, here 30.
     */
    static final StateKey<Double> X = num("x", 0), Y = num("y", 0), Z = num("z", 0), LENGTH = num("length", 2),
        FORCE_LIMIT = num("max_force", 20000), GAIN = num("gradient", 30), DAMPING = num("damping", 30), PAYOUT_LIMIT = num("max_payout", 200),
        FORCE = num("force", 0), PAYOUT = num("payout", 0), RATE = num("payout_speed", 0);
    private static final CommandKey<Unit> RELEASE = CommandKey.of(id("release"), SynaxisCodecs.UNIT);
    private static final CommandKey<Unit> COLOR_EDITOR = CommandKey.of(id("open_wire_color"), SynaxisCodecs.UNIT);

    private static ResourceLocation id(String s) { return ResourceLocation.fromNamespaceAndPath("create_flight_control", s); }
    private static StateKey<Double> num(String s, double v) { return StateKey.doubleKey(id(s), v); }
    /**
     * Derives the command id from the key path, e.g. LENGTH becomes
     * "create_flight_control:set_length". defineCommands and defineUi both call this, so
     * registered and UI-referenced ids match.
     */
    private static <T> CommandKey<T> set(StateKey<T> k) { return CommandKey.fromState(id("set_" + k.id().getPath()), k); }

    /**
     * The device is treated as a hook only when its block is a DeviceBlock reporting isHook(); any
     * other block gives the wire variant.
     */
    DeviceUi(DeviceBE be) { this(be, be.getBlockState().getBlock() instanceof DeviceBlock b && b.isHook()); }
    DeviceUi(DeviceBE be, boolean hook) { this.be = be; this.hook = hook; }

    /**
     * Registers a runtime, editable, UI-synced field with its validator and records the key for
     * commands and dirty-marking.
     */
    private <T> void bind(StateSchema.Builder b, StateKey<T> key, Supplier<T> get, Consumer<T> apply, Predicate<T> valid) {
        b.field(key).runtime().editable().sync(SyncTarget.UI).validate(valid).bind(get, apply); keys.add(key);
    }

    /**
     * Values are read fresh from sharedConfig on every get and written as String.valueOf(v), e.g.
     * 2.5 becomes "2.5". NaN, infinities and values outside [lo, hi] fail validation, so LENGTH
     * set to 3.5 is rejected.
     */
    private void number(StateSchema.Builder b, StateKey<Double> k, ToDoubleFunction<DeviceConfig> get, double lo, double hi) {
        bind(b, k, () -> get.applyAsDouble(be.sharedConfig()), v -> be.editShared(k.id().getPath(), String.valueOf(v)),
            v -> Double.isFinite(v) && v >= lo && v <= hi);
    }

    @Override public void defineState(StateSchema.Builder b) {
        // Null is rejected. Up to 48 ASCII letters, digits or underscores pass, and an empty name
        // is allowed.
        bind(b, NAME, () -> be.sharedConfig().name(), v -> be.editShared("name", v), v -> v != null && v.matches("[A-Za-z0-9_]{0,48}"));
        // Enabling goes through enableShared rather than editShared, and every boolean is
        // accepted.
        bind(b, ENABLED, () -> be.sharedConfig().enabled(), v -> be.enableShared(v), v -> true);
        if (hook) {
            number(b, X, DeviceConfig::x, -3, 3); number(b, Y, DeviceConfig::y, -3, 3); number(b, Z, DeviceConfig::z, -3, 3);
            number(b, LENGTH, DeviceConfig::length, 1, 3); bind(b, FORCE_AT_CENTER, () -> be.sharedConfig().forceAtCenter(), v -> be.editShared("force_at_center", v.toString()), v -> true);
            bind(b, HIDE_BASE, () -> be.sharedConfig().hideBase(), v -> be.editShared("hide_base", v.toString()), v -> true);
            bind(b, HIDE, () -> be.sharedConfig().hide(), v -> be.editShared("hide", v.toString()), v -> true);
            // The redstone input flags are plain runtime fields on the support object: not
            // editable, not UI-synced and not added to keys. They therefore get no set command and
            // are not marked dirty by changed().
            b.field(TOGGLE_INPUT).runtime().bind(() -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneToggle, v -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneToggle = v);
            b.field(RELEASE_INPUT).runtime().bind(() -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneRelease, v -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneRelease = v);
        } else {
            number(b, FORCE_LIMIT, DeviceConfig::maxForce, 0, 1_000_000_000); number(b, GAIN, DeviceConfig::gradient, 0, 100_000_000);
            number(b, DAMPING, DeviceConfig::damping, 0, 100_000_000); number(b, PAYOUT_LIMIT, DeviceConfig::maxPayout, 1, 1024);
            bind(b, REACTION, () -> be.sharedConfig().reaction(), v -> be.editShared("reaction", v.toString()), v -> true);
        }
        // Status fields are added to keys only after the editable ones, so changed() also marks
        // them dirty.
        b.field(CAPTURED).runtime().serverOnly().sync(SyncTarget.UI).readOnly(() -> be.sharedStatus().captured());
        b.field(EXHAUSTED).runtime().serverOnly().sync(SyncTarget.UI).readOnly(() -> be.sharedStatus().exhausted());
        b.field(FORCE).runtime().serverOnly().sync(SyncTarget.UI).readOnly(() -> be.sharedStatus().force());
        b.field(PAYOUT).runtime().serverOnly().sync(SyncTarget.UI).readOnly(() -> be.sharedStatus().payout());
        b.field(RATE).runtime().serverOnly().sync(SyncTarget.UI).readOnly(() -> be.sharedStatus().rate());
        keys.addAll(List.of(CAPTURED, EXHAUSTED, FORCE, PAYOUT, RATE));
    }

    @Override public void defineCommands(CommandRegistry c) {
        // The five status keys are skipped because they are read-only. Every other recorded key
        // gets a set command: NAME, ENABLED and the variant's own fields.
        for (StateKey<?> key : keys) if (!List.of(CAPTURED, EXHAUSTED, FORCE, PAYOUT, RATE).contains(key)) register(c, key);
        // Release bumps the block entity's releaseSerial counter. The wire variant instead opens
        // the colour settings for the player who sent the command.
        if (hook) c.register(RELEASE, (CommandContext context, Unit unused) -> be.releaseSerial.incrementAndGet());
        else c.register(COLOR_EDITOR, (CommandContext context, Unit unused) -> be.openColorSettings(context.player()));
    }

    private <T> void register(CommandRegistry c, StateKey<T> key) { c.registerSetField(set(key), key); }

    @Override public void defineRedstone(RedstoneControlProxy.Builder r) {
        // Only hooks get redstone slots. Each slot writes the same support field that its state
        // key is bound to, and signals in a group combine with the SUM policy.
        if (!hook) return;
        r.booleanSlot("toggle", TOGGLE_INPUT, v -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneToggle = v).label("切换尾钩收放").policy(RedstoneGroupPolicy.SUM);
        r.booleanSlot("release", RELEASE_INPUT, v -> ((SynaxisDeviceAccess) be).synaxisSupport().redstoneRelease = v).label("释放阻拦索").policy(RedstoneGroupPolicy.SUM);
    }

    /**
     * Shows three decimals and a tooltip listing the range. The lo/hi passed here are separate
     * from the defineState validators and must be kept equal to them.
     */
    private void number(UiSchema.Builder u, StateKey<Double> k, String label, double lo, double hi) {
        u.number(k).label(label).range(lo, hi).format("%.3f").labelTooltip("允许范围：" + lo + " ～ " + hi).command(set(k));
    }

    @Override public void defineUi(UiSchema.Builder u) {
        u.page("settings", Component.literal("设置")).group("settings", Component.empty());
        u.text(NAME).label("名称").command(set(NAME));
        if (hook) { number(u, X, "X 偏移", -3, 3); number(u, Y, "Y 偏移", -3, 3); number(u, Z, "Z 偏移", -3, 3); number(u, LENGTH, "杆长", 1, 3); }
        else { number(u, FORCE_LIMIT, "最大制动力", 0, 1_000_000_000); number(u, GAIN, "放索增益", 0, 100_000_000); number(u, DAMPING, "速度阻尼", 0, 100_000_000); number(u, PAYOUT_LIMIT, "最大放索", 1, 1024); }
        u.toggle(ENABLED).label(hook ? "放下尾钩" : "启用阻拦索").command(set(ENABLED));
        if (hook) {
            u.toggle(FORCE_AT_CENTER).label("拉力作用于质心").command(set(FORCE_AT_CENTER));
            u.toggle(HIDE_BASE).label("隐藏基座").command(set(HIDE_BASE));
            u.toggle(HIDE).label("收起隐藏").command(set(HIDE));
            u.action("release").label("释放阻拦索").command(RELEASE);
        } else { u.toggle(REACTION).label("反作用力").command(set(REACTION)); u.action("wire_color").label(Component.translatable("screen.create_flight_control.arrester.wire_color")).command(COLOR_EDITOR); }
        u.page("status", Component.literal("状态")).group("status", Component.empty());
        u.readonly(CAPTURED).label("已挂索");
        u.readonly(FORCE).label("制动力").format("%.2f");
        u.readonly(PAYOUT).label("累计放索").format("%.2f");
        u.readonly(RATE).label("放索速度").format("%.2f");
        u.readonly(EXHAUSTED).label("放索耗尽");
    }

    /**
     * Marks every recorded key dirty. Before defineState has run, keys is empty and this marks
     * nothing.
     */
    void changed() { for (StateKey<?> k : keys) ((SynaxisDeviceAccess) be).markStateDirty(k); }
}
