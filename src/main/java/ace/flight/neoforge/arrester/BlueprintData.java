/*
 * Rewrites arrester device NBT for blueprints. save works on a copy: it drops the relative partner
 * offset, runtime fields and any old reference, then stores the partner as a body id plus a local
 * position, or marks the device non-owner when there is no partner. place edits the tag in place
 * while building: it remaps stored ids, turns the reference back into an offset from the new
 * position, and removes the reference.
 */
package ace.flight.neoforge.arrester;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class BlueprintData {
    /**
     * Partner location given as a blueprint body id and a position local to that body.
     */
    public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {}

    private static final String REF = "ArresterPartnerRef";

    private static void clearConnection(CompoundTag t) {
        t.remove("PartnerDX");
        t.remove("PartnerDY");
        t.remove("PartnerDZ");
    }

    public static CompoundTag save(CompoundTag original, Optional<BlueprintBlockRef> partner) {
        // Working on a copy leaves the caller's tag unchanged.
        CompoundTag t = original.copy();
        clearConnection(t);
        t.remove(REF);
        // None of these keys' values reach the saved blueprint tag.
        for (String k : List.of("Captured", "Force", "Payout", "Rate", "Exhausted",
                "HookX", "HookY", "HookZ", "HookBlock", "RecoveryTime", "HookDeployment")) t.remove(k);
        partner.ifPresentOrElse(ref -> {
            CompoundTag r = new CompoundTag();
            r.putInt("Body", ref.subLevelId());
            r.putInt("X", ref.localPos().getX());
            r.putInt("Y", ref.localPos().getY());
            r.putInt("Z", ref.localPos().getZ());
            t.put(REF, r);
        }, () -> t.putBoolean("Owner", false));
        return t;
    }

    public static void place(CompoundTag t, BlockPos self, Function<BlueprintBlockRef, BlockPos> blocks, UnaryOperator<UUID> ids) {
        clearConnection(t);
        // DeviceId is remapped only if present. EndpointId is remapped if present and otherwise
        // given a fresh random id, so every placed tag ends with one.
        if (t.hasUUID("DeviceId")) t.putUUID("DeviceId", ids.apply(t.getUUID("DeviceId")));
        if (t.hasUUID("EndpointId")) t.putUUID("EndpointId", ids.apply(t.getUUID("EndpointId")));
        else t.putUUID("EndpointId", UUID.randomUUID());

        BlockPos target = null;
        if (t.contains(REF, CompoundTag.TAG_COMPOUND)) {
            CompoundTag r = t.getCompound(REF);
            target = blocks.apply(new BlueprintBlockRef(r.getInt("Body"), new BlockPos(r.getInt("X"), r.getInt("Y"), r.getInt("Z"))));
        }
        // A missing, unresolved or self-pointing reference leaves the device unlinked and
        // non-owner. Otherwise the offset is stored: for example, self (10,64,5) and target
        // (12,64,5) give PartnerDX 2, DY 0 and DZ 0.
        if (target == null || target.equals(self)) t.putBoolean("Owner", false);
        else {
            BlockPos delta = target.subtract(self);
            t.putInt("PartnerDX", delta.getX());
            t.putInt("PartnerDY", delta.getY());
            t.putInt("PartnerDZ", delta.getZ());
        }
        t.remove(REF);
    }
}
