/*
 * Checks that a weld made through WeldConstraintService shows up in SynaxisWeldAccess queries.
 * After A is welded to B, a query from A returns a group holding both ids that is welded and
 * valid. After unwelding with the returned key, the same query returns A alone, not welded. The
 * two ids are random each run, so only set membership is compared.
 */
package ace.flight.compat.weld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class FixedWeldGraphTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    @Test
    void aSynaxisWeldJoinsTwoBodiesAndTheyPartWhenItGoes() {
        // A server built over empty registries supplies the one level that both the weld service
        // and the query are given.
        ServerLevel level = new MinecraftServer(RegistryAccess.EMPTY).overworld();
        assertTrue(SynaxisWeldAccess.available());

        // The key is kept because unweld takes it rather than the two body ids.
        ConstraintKey weld = WeldConstraintService.weld(level, A, B);
        FixedWeldGraph.Group joined = SynaxisWeldAccess.query(level, A, true);
        assertEquals(Set.of(A, B), joined.members());
        assertTrue(joined.welded());
        assertTrue(joined.valid());

        WeldConstraintService.unweld(weld);
        FixedWeldGraph.Group parted = SynaxisWeldAccess.query(level, A, true);
        assertEquals(Set.of(A), parted.members());
        assertFalse(parted.welded());
    }
}
