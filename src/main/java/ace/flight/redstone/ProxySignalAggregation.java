/*
 * Keeps, per target block entity and action id, the strength that each proxy input is currently
 * driving, and combines them into one signal for the target. apply records a contribution and
 * pushes the new aggregate to the target. stage records a contribution without notifying anyone.
 * remove drops all inputs of one proxy, and replay re-sends every aggregate. State lives in a
 * static WeakHashMap keyed by target, and channels hold no reference back to it, so an entry can
 * be collected once nothing else references the target.
 */
package ace.flight.redstone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Aggregation for proxies that share one target action.
 *
 * Each proxy contributes a source-specific strength. The combined strength becomes
 * the action's held level and can be replayed to the target. Rising-edge
 * signals are only emitted when the aggregate activation moves from inactive to active.
 */
public final class ProxySignalAggregation {
    private record Source(UUID proxyId, int input) {}
    private record Change(int before, int after) {}

    private static final Map<RedstoneControllable, Map<String, Channel>> TARGETS = new WeakHashMap<>();

    private static final class Channel {
        private final RedstoneSignalType type;
        private final Map<Source, Integer> strengths = new HashMap<>();

        private Channel(RedstoneSignalType type) {
            this.type = type;
        }

        private int strength() {
            int sum = strengths.values().stream().mapToInt(Integer::intValue).sum();
            // LEVEL actions add up their contributions and clamp the sum to 0..15, so 9 plus 8
            // gives 15. Any other type is binary: 15 when any source is positive, and 0 otherwise.
            return type == RedstoneSignalType.LEVEL ? Math.clamp(sum, 0, 15) : sum > 0 ? 15 : 0;
        }
    }

    private ProxySignalAggregation() {}

    public static void apply(RedstoneControllable target, String actionId, UUID proxyId, int input,
            int strength, boolean rising) {
        Change change = update(target, actionId, proxyId, input, strength);
        if (change == null) {
            return;
        }
        // A rising edge is reported only when the caller passes one and the aggregate went from 0
        // to positive. A second proxy going high while another already holds the action therefore
        // does not retrigger it.
        target.applyRedstoneSignal(
                actionId,
                change.after() > 0,
                rising && change.before() == 0 && change.after() > 0,
                change.after());
    }

    /**
     * Changes the held strength without calling the target. The target only sees the change on a
     * later apply or replay.
     */
    public static void stage(RedstoneControllable target, String actionId, UUID proxyId, int input,
            int strength) {
        update(target, actionId, proxyId, input, strength);
    }

    private static Change update(RedstoneControllable target, String actionId, UUID proxyId, int input,
            int strength) {
        RedstoneAction action = target.getRedstoneActions().stream()
                .filter(candidate -> candidate.id().equals(actionId))
                .findFirst()
                .orElse(null);
        // Actions the target does not list are ignored and create no channel.
        if (action == null) {
            return null;
        }

        // A channel's signal type is fixed from the action when the channel is first created.
        Channel channel = TARGETS.computeIfAbsent(target, ignored -> new HashMap<>())
                .computeIfAbsent(actionId, ignored -> new Channel(action.signalType()));
        int before = channel.strength();

        // A source is one proxy input, so the same proxy feeding two inputs counts twice. A
        // clamped strength of 0 deletes the entry, which keeps only active sources in the map.
        Source source = new Source(proxyId, input);
        int value = Math.clamp(strength, 0, 15);
        if (value == 0) {
            channel.strengths.remove(source);
        } else {
            channel.strengths.put(source, value);
        }
        return new Change(before, channel.strength());
    }

    public static void remove(RedstoneControllable target, UUID proxyId) {
        Map<String, Channel> channels = TARGETS.get(target);
        if (channels != null) {
            // The target is not notified here. The reduced aggregate reaches it only through a
            // later apply or replay.
            channels.values().forEach(channel -> channel.strengths.keySet()
                    .removeIf(source -> source.proxyId().equals(proxyId)));
        }
    }

    public static void replay(RedstoneControllable target) {
        Map<String, Channel> channels = TARGETS.get(target);
        if (channels == null) {
            return;
        }
        channels.forEach((action, channel) -> {
            int strength = channel.strength();
            // Replay never reports a rising edge, so re-sending held levels cannot produce
            // edge-triggered behaviour.
            target.applyRedstoneSignal(action, strength > 0, false, strength);
        });
    }
}
