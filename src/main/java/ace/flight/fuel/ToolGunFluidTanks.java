/*
 * Decides whether a block entity can be linked as a fluid tank: any Create fluid tank entity, or
 * any block registered under the single ENDER_TANK id.
 */
package ace.flight.fuel;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class ToolGunFluidTanks {
    private static final ResourceLocation ENDER_TANK = ResourceLocation.fromNamespaceAndPath(
        "createendertransmission",
        "fluid_transmitter"
    );

    private ToolGunFluidTanks() {
    }

    public static boolean isEnderTank(ResourceLocation blockId) {
        return ENDER_TANK.equals(blockId);
    }

    /**
     * A null entity fails the instanceof test and short-circuits before the registry lookup, so it
     * returns false.
     */
    public static boolean isLinkable(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof FluidTankBlockEntity || (blockEntity != null && isEnderTank(
            BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock())
        ));
    }
}
