/*
 * Connects the blueprint tool's block-entity compatibility pipeline to ToolgunBlueprintCompat at
 * three points: saving, loading and refreshing a sub-level. The two remap hooks run at the end of
 * the pipeline's own remapping. So the compat code gets the plot tag after the pipeline has
 * changed it, together with the plan or loaded map and the current sub-level. The refresh hook
 * instead runs before the pipeline's refreshAfterLoad body, with the level, sub-level and plot
 * transform.
 */
package ace.flight.neoforge.mixin.compat.toolgun;

import ace.flight.neoforge.compat.toolgun.ToolgunBlueprintCompat;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.enxv.aeronauticsstructuretool.blueprint.compat.BlockEntityCompatibilityPipeline",
        remap = false
)
public abstract class BlockEntityCompatibilityPipelineMixin {

    /**
     * The plan and captured sub-level types are coerced to Object, so this mixin needs none of the
     * tool's classes at compile time. They are passed through untouched.
     */
    @Inject(
            method = "remapForSave(Lnet/minecraft/nbt/CompoundTag;Lcom/enxv/aeronauticsstructuretool/blueprint/model/CapturePlan;Lcom/enxv/aeronauticsstructuretool/blueprint/model/CapturedSubLevel;)V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private static void cfc$remapForSave(
            CompoundTag plot,
            @Coerce Object plan,
            @Coerce Object current,
            CallbackInfo callback
    ) {
        ToolgunBlueprintCompat.remapForSave(plot, plan, current);
    }

    /**
     * Only the tag, the blueprint-id map and the current sub-level are forwarded. The allocated
     * sub-level id map is accepted just to match the target signature.
     */
    @Inject(
            method = "remapForLoad(Lnet/minecraft/nbt/CompoundTag;Ljava/util/Map;Lcom/enxv/aeronauticsstructuretool/blueprint/model/LoadedSubLevel;Ljava/util/Map;)V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private static void cfc$remapForLoad(
            CompoundTag plot,
            Map<UUID, ?> loadedByBlueprintId,
            @Coerce Object current,
            Map<UUID, UUID> allocatedSubLevelIds,
            CallbackInfo callback
    ) {
        ToolgunBlueprintCompat.remapForLoad(plot, loadedByBlueprintId, current);
    }

    /**
     * Injected at the start rather than the end, so the compat refresh runs before the pipeline's
     * own refresh for the same sub-level and transform.
     */
    @Inject(
            method = "refreshAfterLoad(Lnet/minecraft/server/level/ServerLevel;Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/PlotBlockTransform;)V",
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    private static void cfc$refreshAfterLoad(
            ServerLevel level,
            ServerSubLevel subLevel,
            @Coerce Object transform,
            CallbackInfo callback
    ) {
        ToolgunBlueprintCompat.refreshAfterLoad(level, subLevel, transform);
    }
}
