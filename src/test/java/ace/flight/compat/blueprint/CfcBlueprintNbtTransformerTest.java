/*
 * Checks that a linked offset stored as cfc_ox, cfc_oy and cfc_oz survives a blueprint placement
 * turned a quarter clockwise. captureReferences hands each stored target to the callback.
 * resolveReferences then writes back the offset from the placed owner to whatever target the
 * resolver maps.
 */
package ace.flight.compat.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class CfcBlueprintNbtTransformerTest {
    @Test
    void linkedOffsetFollowsTheBlueprintTurnedAQuarterClockwise() {
        BlockPos source = new BlockPos(0, 64, 0);
        BlockPos placed = new BlockPos(10, 70, 10);
        CompoundTag tag = new CompoundTag();
        tag.putInt("cfc_ox", 2);
        tag.putInt("cfc_oy", 1);
        tag.putInt("cfc_oz", 3);
        tag.putBoolean("cfc_linked", true);

        // The blueprint host remembers each captured target and, when placing, turns it a quarter
        // clockwise about the owner (x, z) -> (-z, x) and moves it with the owner.
        Map<String, BlockPos> captured = new HashMap<>();
        CfcBlueprintNbtTransformer.captureReferences(tag, source, (holder, prefix, target) -> {
            captured.put(prefix, target);
            return true;
        });
        CfcBlueprintNbtTransformer.resolveReferences(tag, source, placed, (holder, prefix, kind, raw) -> {
            // The captured target minus the source owner gives the original offset (2, 1, 3) to
            // turn.
            BlockPos rel = captured.get(prefix).subtract(source);
            return CfcBlueprintNbtTransformer.ReferenceResolution.mapped(
                    placed.offset(-rel.getZ(), rel.getY(), rel.getX()));
        });

        // Worked: the offset (2, 1, 3) turns by (x, z) -> (-z, x) into (-3, 1, 2), measured from
        // the placed owner.
        assertEquals(-3, tag.getInt("cfc_ox"));
        assertEquals(1, tag.getInt("cfc_oy"));
        assertEquals(2, tag.getInt("cfc_oz"));
        assertTrue(tag.getBoolean("cfc_linked"));
    }
}
