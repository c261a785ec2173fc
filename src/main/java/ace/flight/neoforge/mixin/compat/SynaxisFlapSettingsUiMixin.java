/*
 * Replaces the page list that the Synaxis LDLib network UI renderer reads from its schema with the
 * list from SynaxisFlapSettings.visiblePages, which also receives the block entity access being
 * rendered. That way the pages shown can depend on the rendered block, not just on the schema.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapSettings;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.foundation.ui.ldlib.LdLibNetworkUiRenderer", remap = false)
public abstract class SynaxisFlapSettingsUiMixin {

    /**
     * require = 3 with allow = 3 means exactly three pages() calls in render must match, or mixin
     * application fails. The static handler takes the redirected receiver first, then render's own
     * arguments, which is how the access is available here.
     */
    @Redirect(
            method = "render(Lcom/verr1/synaxis/foundation/blockentity/NetworkBlockEntityAccess;Lnet/minecraft/world/entity/player/Player;)Lcom/lowdragmc/lowdraglib2/gui/ui/ModularUI;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/verr1/synaxis/foundation/ui/UiSchema;pages()Ljava/util/List;"
            ),
            require = 3,
            allow = 3
    )
    private static List<?> cfc$linkedFlapPages(
            @Coerce Object schema,
            @Coerce Object access,
            Player player
    ) {
        return SynaxisFlapSettings.visiblePages(schema, access);
    }
}
