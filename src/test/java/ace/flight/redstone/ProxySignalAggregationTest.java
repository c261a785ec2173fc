/*
 * Checks how ProxySignalAggregation merges signals that several proxies, keyed by UUID, send for
 * one action of a RedstoneControllable. The target logs each applied signal as
 * actionId:isHigh:isRisingEdge:strength. The first test sums LEVEL strengths across proxies. The
 * second covers ON_OFF strength, an unlisted action id, and a replay after the only proxy is
 * removed.
 */
package ace.flight.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProxySignalAggregationTest {
    /** Records every signal the aggregation hands to its target. */
    private static final class Target implements RedstoneControllable {
        /**
         * Entries are appended in call order, so the list assertions check order as well as
         * content.
         */
        final List<String> signals = new ArrayList<>();

        @Override
        public List<RedstoneAction> getRedstoneActions() {
            return List.of(new RedstoneAction("throttle", "t", RedstoneSignalType.LEVEL, true),
                    new RedstoneAction("switch", "s", RedstoneSignalType.ON_OFF, true));
        }

        @Override
        public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
            signals.add(actionId + ":" + isHigh + ":" + isRisingEdge + ":" + strength);
        }
    }

    @Test
    void levelSumsProxiesClampedAndOnlyTheFirstRiseIsAnEdge() {
        Target target = new Target();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        ProxySignalAggregation.apply(target, "throttle", a, 0, 9, true);
        ProxySignalAggregation.apply(target, "throttle", b, 0, 9, true);
        ProxySignalAggregation.apply(target, "throttle", a, 0, 0, false);
        // Trace: a at 9 logs 9 as the rising edge; b adds 9 for 18, capped to 15 with no new edge;
        // a dropping to 0 leaves b's 9.
        assertEquals(List.of("throttle:true:true:9", "throttle:true:false:15", "throttle:true:false:9"), target.signals);
    }

    @Test
    void onOffIsFullStrengthAndUnknownActionsAndRemovedProxiesAreIgnored() {
        Target target = new Target();
        UUID a = UUID.randomUUID();
        ProxySignalAggregation.apply(target, "switch", a, 1, 2, true);
        ProxySignalAggregation.apply(target, "missing", a, 1, 5, true);
        ProxySignalAggregation.remove(target, a);
        ProxySignalAggregation.replay(target);
        // The switch is ON_OFF, so a strength of 2 arrives as 15. "missing" is not in
        // getRedstoneActions and logs nothing. Removing a and replaying log one low entry with
        // strength 0 and no edge.
        assertEquals(List.of("switch:true:true:15", "switch:false:false:0"), target.signals);
    }
}
