package ace.flight.compat.weld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FixedWeldGraphTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    private static FixedWeldGraph.Group collect(boolean weldActive) {
        Map<UUID, List<FixedWeldGraph.Edge>> edges = Map.of(
                A, List.of(new FixedWeldGraph.Edge(B, false, true, true, weldActive)),
                B, List.of(new FixedWeldGraph.Edge(A, false, true, true, weldActive)));
        return FixedWeldGraph.collect(A, edges::get);
    }

    @Test
    void aFixedWeldJoinsTwoBodiesAndTheyPartWhenItGoes() {
        FixedWeldGraph.Group joined = collect(true);
        assertEquals(Set.of(A, B), joined.members());
        assertTrue(joined.welded());
        assertTrue(joined.valid());

        FixedWeldGraph.Group parted = collect(false);
        assertEquals(Set.of(A), parted.members());
        assertFalse(parted.welded());
    }
}
