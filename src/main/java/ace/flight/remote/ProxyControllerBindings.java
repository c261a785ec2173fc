/*
 * Drives the redstone-controllable targets of one proxy block entity from controller hubs, turning
 * each bound key into a 0–15 signal per target on every server tick. A pluggable Driver supplies
 * availability and raw hub signals, and the default reports nothing available. Each instance keeps
 * hub offsets relative to its owner, an ordered binding list, a State list aligned with it by
 * index, and the outputs it last applied. tick pushes changes through ProxySignalAggregation and
 * registers the instance in LIVE. stop zeros every output and deregisters the instance, and every
 * configuration change calls it before mutating.
 */
package ace.flight.remote;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.ProxySignalAggregation;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyRotation;
import ace.flight.redstone.RedstoneSignalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ProxyControllerBindings {
    /**
     * Weakly held, synchronized set of instances that have ticked since their last stop;
     * wirelessInputs and releaseWorld scan copies of it.
     */
    private static final Set<ProxyControllerBindings> LIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    // Controller binding inputs are numbered after the face inputs so they never collide.
    private static final int SOURCE_BASE = ProxyFace.values().length + 256;

    public interface Driver {
        boolean available();
        int types();
        Map<?, ?> signals(Level level, BlockPos hub);
        /**
         * Compares the block's registry type with the requested one; any other block maps to -1
         * and so matches no type.
         */
        default boolean isHub(Level level, BlockPos pos, int type) {
            return ProxyControllerBindings.hubType(level, pos) == type;
        }
    }

    /**
     * Fallback until install is called: nothing available, no types and no signals, so tick only
     * ever calls stop.
     */
    private static Driver driver = new Driver() {
        @Override public boolean available() { return false; }
        @Override public int types() { return 0; }
        @Override public Map<?, ?> signals(Level level, BlockPos hub) { return Map.of(); }
    };

    public static void install(Driver value) { driver = Objects.requireNonNull(value); }
    public static boolean available() { return driver.available(); }
    public static int availableTypes() { return available() ? driver.types() : 0; }

    public static ProxyControllerBindings of(BlockEntity be) {
        return be instanceof FlightControlRedstoneProxyBlockEntity proxy
                ? proxy.controllerBindings() : null;
    }

    public static void releaseWorld(Level level) {
        // Iterates a copy because stop removes the instance from LIVE.
        for (var bindings : List.copyOf(LIVE)) {
            if (bindings.owner.getLevel() == level) bindings.stop();
        }
    }

    public static int hubType(Level level, BlockPos pos) {
        return switch (BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString()) {
            case "drivebywire:tweaked_controller_hub" -> RemoteInput.ADVANCED;
            case "create_fire_control:wireless_signal_processor" -> RemoteInput.WIRELESS;
            default -> -1;
        };
    }

    /**
     * Gathers the single wireless key names used by live, loaded proxies whose wireless hub offset
     * resolves to hub and whose wireless bit is connected.
     */
    public static Set<String> wirelessInputs(Level level, BlockPos hub) {
        var result = new HashSet<String>();
        for (var computer : List.copyOf(LIVE)) {
            var owner = computer.owner;
            var offset = computer.hubs.get(RemoteInput.WIRELESS);
            // Skips proxies in another level, removed or unloaded, no longer the block entity at
            // their own position, or whose wireless hub is unlinked, elsewhere or not connected.
            if (owner.getLevel() != level || owner.isRemoved() || offset == null
                    || !owner.getBlockPos().offset(offset).equals(hub)
                    || !level.hasChunkAt(owner.getBlockPos())
                    || level.getBlockEntity(owner.getBlockPos()) != owner
                    || (computer.connectedTypes() & (1 << RemoteInput.WIRELESS)) == 0) {
                continue;
            }
            for (var binding : computer.bindings) {
                if (binding.type() == RemoteInput.WIRELESS && !binding.key().isEmpty()
                        && owner.controllerAction(binding.assignment()) != null) {
                    // A combined key such as "key_65+key_66" contributes both parts separately.
                    result.addAll(List.of(binding.key().split("\\+")));
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Identity of one applied signal; record equality lets tick match this tick's outputs against
     * the previous ones by target, action and input id.
     */
    private record Output(RedstoneControllable target, String action, int input) {}

    private final FlightControlRedstoneProxyBlockEntity owner;
    private final Map<Integer, BlockPos> hubs = new HashMap<>();
    private final List<ProxyControllerBinding> bindings = new ArrayList<>();
    private final List<RemoteInput.State> states = new ArrayList<>();
    /**
     * Values last sent per output, used to resend only changes and to zero outputs that disappear.
     */
    private Map<Output, Integer> outputs = new HashMap<>();

    public ProxyControllerBindings(FlightControlRedstoneProxyBlockEntity owner) {
        this.owner = owner;
    }

    public List<ProxyControllerBinding> bindings() { return List.copyOf(bindings); }

    public boolean configured() { return !bindings.isEmpty() || !hubs.isEmpty(); }

    /**
     * Bitmask with bit 1 << type for each linked hub whose type the driver offers, whose chunk is
     * loaded and which isHub confirms; with both hubs valid the result is 3. It is 0 while the
     * owner has no level.
     */
    public int connectedTypes() {
        var level = owner.getLevel();
        int result = 0;
        if (level == null) return result;
        for (var hub : hubs.entrySet()) {
            var pos = owner.getBlockPos().offset(hub.getValue());
            if ((availableTypes() & 1 << hub.getKey()) != 0 && level.hasChunkAt(pos)
                    && driver.isHub(level, pos, hub.getKey())) {
                result |= 1 << hub.getKey();
            }
        }
        return result;
    }

    public void linkHub(int type, BlockPos pos) {
        // Hubs are stored as offsets from the owner, which rotateHubs later rotates.
        var offset = pos.subtract(owner.getBlockPos());
        // Linking the hub already stored for this type unlinks it, so repeating a link acts as a
        // toggle.
        if (offset.equals(hubs.get(type))) {
            hubs.remove(type);
        } else {
            hubs.put(type, offset);
        }
        // Outputs fed by the old hub are zeroed and every latch is reset before the owner is
        // notified.
        stop();
        states.forEach(state -> state.latched = false);
        owner.controllerConfigurationChanged();
    }

    /**
     * Each assigned binding must resolve to an action, toggles need an ON_OFF action, and a new
     * keyed, assigned binding needs its hub type connected now. Bindings already present skip that
     * last check, so an existing setup survives an offline hub.
     */
    public boolean canReplace(List<ProxyControllerBinding> next) {
        if (next.size() > ProxyControllerBinding.MAX) return false;
        int connected = connectedTypes();
        for (int i = 0; i < next.size(); i++) {
            var binding = next.get(i);
            boolean unchanged = bindings.contains(binding);
            var action = owner.controllerAction(binding.assignment());
            if (binding.assignment().hasAssignment() && action == null) return false;
            if (binding.toggle() && action != null && action.signalType()
                    != RedstoneSignalType.ON_OFF) return false;
            if (!unchanged && !binding.key().isEmpty() && binding.assignment().hasAssignment()
                    && (connected & (1 << binding.type())) == 0) return false;
        }
        return true;
    }

    public void replace(List<ProxyControllerBinding> next) {
        // An identical list leaves outputs and states untouched.
        if (bindings.equals(next)) return;
        // Old outputs are zeroed first because their input ids depend on binding indices.
        stop();
        var previous = List.copyOf(bindings);
        var previousStates = List.copyOf(states);
        bindings.clear();
        bindings.addAll(next);
        states.clear();
        // A State is kept only when the binding at the same index is unchanged, which preserves
        // its latch; a binding moved to another index starts fresh.
        for (int i = 0; i < next.size(); i++) {
            states.add(i < previous.size() && previous.get(i).equals(next.get(i))
                    ? previousStates.get(i) : new RemoteInput.State());
        }
    }

    public boolean remap(UnaryOperator<FaceAssignment> mapper) {
        // withAssignment revalidates, so a mapper yielding an over-long action id throws here.
        var next = bindings.stream()
                .map(binding -> binding.withAssignment(mapper.apply(binding.assignment()))).toList();
        if (next.equals(bindings)) return false;
        replace(next);
        return true;
    }

    public void tick() {
        // Runs only on the server; without a driver, with a removed owner or with no bindings it
        // releases everything.
        if (owner.getLevel() == null || owner.getLevel().isClientSide) return;
        if (!available() || owner.isRemoved() || bindings.isEmpty()) {
            stop();
            return;
        }
        try (var ignored = NavigationControlCommitFence.writeScope()) {
            // Re-adding on each tick restores registration after any stop.
            LIVE.add(this);
            int connected = connectedTypes();
            var signals = new HashMap<Integer, Map<?, ?>>();
            for (var hub : hubs.entrySet()) {
                // Signals are fetched once per connected hub type and shared by every binding of
                // that type.
                if ((connected & (1 << hub.getKey())) != 0) {
                    signals.put(hub.getKey(), driver.signals(owner.getLevel(),
                            owner.getBlockPos().offset(hub.getValue())));
                }
            }
            var next = new HashMap<Output, Integer>();
            var rising = new HashMap<Output, Boolean>();
            boolean latchChanged = false;
            for (int i = 0; i < bindings.size(); i++) {
                var binding = bindings.get(i);
                var state = states.get(i);
                var action = owner.controllerAction(binding.assignment());
                // Disconnecting means the next press is not taken as rising; the binding adds
                // nothing to next, so its old outputs are zeroed below.
                if (!signals.containsKey(binding.type()) || binding.key().isEmpty() || action == null) {
                    state.disconnect();
                    continue;
                }
                boolean before = state.latched;
                // Toggle mode applies only to ON_OFF actions; otherwise the raw strength passes
                // through.
                int value = state.sample(RemoteInput.strength(binding.type(),
                        signals.get(binding.type()), binding.key()),
                        binding.toggle()
                                && action.signalType() == RedstoneSignalType.ON_OFF);
                // A latch flip marks the block dirty below, because latches are saved with each
                // binding.
                latchChanged |= before != state.latched;
                int input = SOURCE_BASE + i;
                // One binding may fan out to several targets, each getting its own Output under
                // this binding's input id.
                owner.forEachControllerTarget(binding.assignment(), target -> {
                    var output = new Output(target, binding.assignment().actionId(), input);
                    next.put(output, value);
                    rising.put(output, state.rising);
                });
            }
            // Outputs present last tick but absent now are driven to 0 without a rising flag.
            for (var previous : outputs.keySet()) {
                if (!next.containsKey(previous)) {
                    ProxySignalAggregation.apply(previous.target(), previous.action(),
                            owner.getProxyId(), previous.input(), 0, false);
                }
            }
            next.forEach((output, value) -> {
                // An unchanged value is resent only on a rising edge, so each fresh press reaches
                // the receiver.
                if (!Objects.equals(outputs.get(output), value) || Boolean.TRUE.equals(rising.get(output))) {
                    ProxySignalAggregation.apply(output.target(), output.action(),
                            owner.getProxyId(), output.input(), value,
                            Boolean.TRUE.equals(rising.get(output)));
                }
            });
            outputs = next;
            if (latchChanged) owner.setChanged();
        }
    }

    /**
     * Zeros every output on the server, empties outputs and disconnects each State while keeping
     * its latch; a second call finds outputs empty and only resets states.
     */
    public void stop() {
        LIVE.remove(this);
        if (!outputs.isEmpty() && owner.getLevel() != null && !owner.getLevel().isClientSide) {
            try (var ignored = NavigationControlCommitFence.writeScope()) {
                outputs.forEach((output, value) -> ProxySignalAggregation.apply(
                        output.target(), output.action(), owner.getProxyId(), output.input(), 0, false));
            }
        }
        outputs.clear();
        states.forEach(RemoteInput.State::disconnect);
    }

    public void save(CompoundTag tag) {
        var list = new ListTag();
        for (int i = 0; i < bindings.size(); i++) {
            var entry = bindings.get(i).save();
            // Relies on states being index-aligned with bindings.
            entry.putBoolean("Latched", states.get(i).latched);
            list.add(entry);
        }
        tag.put("ControllerInputs", list);
        var hubList = new ListTag();
        hubs.forEach((type, pos) -> {
            var entry = new CompoundTag();
            entry.putInt("Type", type);
            entry.putInt("tx", pos.getX());
            entry.putInt("ty", pos.getY());
            entry.putInt("tz", pos.getZ());
            hubList.add(entry);
        });
        tag.put("ControllerHubs", hubList);
    }

    public void load(CompoundTag tag) {
        stop();
        hubs.clear();
        bindings.clear();
        states.clear();
        var hubList = tag.getList("ControllerHubs", Tag.TAG_COMPOUND);
        // At most two hub entries are read and unknown types are dropped; a repeated type
        // overwrites the earlier one.
        for (int i = 0; i < Math.min(2, hubList.size()); i++) {
            var entry = hubList.getCompound(i);
            int type = entry.getInt("Type");
            if (type == RemoteInput.ADVANCED || type == RemoteInput.WIRELESS) {
                hubs.put(type, new BlockPos(entry.getInt("tx"), entry.getInt("ty"),
                        entry.getInt("tz")));
            }
        }
        var list = tag.getList("ControllerInputs", Tag.TAG_COMPOUND);
        // Entries beyond MAX are ignored. An entry the constructor rejects is skipped whole, and
        // since its state is created only after the binding is added, both lists stay aligned.
        for (int i = 0; i < Math.min(ProxyControllerBinding.MAX, list.size()); i++) {
            try {
                bindings.add(ProxyControllerBinding.load(list.getCompound(i)));
                var state = new RemoteInput.State();
                state.latched = list.getCompound(i).getBoolean("Latched");
                states.add(state);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public boolean rotateHubs(Rotation rotation) {
        var before = Map.copyOf(hubs);
        // Outputs are released before hubs move, since they were driven from the old positions.
        stop();
        hubs.replaceAll((type, pos) -> RedstoneProxyRotation
                .rotateRelative(pos, rotation));
        return !before.equals(hubs);
    }

    public void clear() {
        stop();
        hubs.clear();
        bindings.clear();
        states.clear();
    }
}
