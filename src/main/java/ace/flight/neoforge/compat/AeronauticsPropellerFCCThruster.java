/*
 * Lets a block entity class take on the flight-control thruster contract and act as a menu
 * provider by implementing this interface, with no method bodies of its own. Each delegating
 * default method casts the implementing object to BlockEntity and hands it to the matching static
 * method of AeronauticsPropellerFCCSupport. Link data, forces, throttle and debug values are
 * therefore read and written there rather than in this type. Forward and reverse variants differ
 * only in the boolean passed along. The menu side opens a GyroscopicPropellerMenu over the same
 * block entity.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.block.GyroscopicPropellerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface AeronauticsPropellerFCCThruster extends IFCCThruster, MenuProvider {
    /**
     * Precondition: the implementing class must be a BlockEntity subclass, or any method that
     * calls this fails with ClassCastException.
     */
    private BlockEntity cfc$blockEntity() {
        return (BlockEntity) this;
    }

    @Override
    default void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Both positions are handed to AeronauticsPropellerFCCSupport along with this block
        // entity; clearFCCLinked removes the link there.
        AeronauticsPropellerFCCSupport.setLinked(cfc$blockEntity(), thrusterPos, computerPos);
    }

    @Override
    default void clearFCCLinked() {
        AeronauticsPropellerFCCSupport.clearLinked(cfc$blockEntity());
    }

    @Override
    default boolean isFCCLinked() {
        return AeronauticsPropellerFCCSupport.isLinked(cfc$blockEntity());
    }

    @Override
    default boolean isFCCLinkConfigurationValid() {
        return AeronauticsPropellerFCCSupport.isLinkConfigurationValid(cfc$blockEntity());
    }

    @Override
    default Direction getFCCNozzleDir() {
        return AeronauticsPropellerFCCSupport.getNozzleDirection(cfc$blockEntity());
    }

    @Override
    default double[] getFCCForceDirection() {
        // false selects the forward thrust direction; getFCCReverseForceDirection passes true for
        // the reverse one.
        return AeronauticsPropellerFCCSupport.getForceDirection(
            cfc$blockEntity(), false
        );
    }

    @Override
    default double[] getFCCReverseForceDirection() {
        return AeronauticsPropellerFCCSupport.getForceDirection(cfc$blockEntity(), true);
    }

    @Override
    default float getFCCMaxThrust() {
        return AeronauticsPropellerFCCSupport.getMaximumThrust(cfc$blockEntity(), false);
    }

    @Override
    default float getFCCHalfAngleDeg() {
        return AeronauticsPropellerFCCSupport.getHalfAngleDeg(cfc$blockEntity());
    }

    @Override
    default boolean isFCCReversible() {
        // Reversibility is answered by the same allowed flag as isFCCReverseAllowed, so turning
        // reverse off also reports the thruster as not reversible.
        return AeronauticsPropellerFCCSupport.isReverseAllowed(cfc$blockEntity());
    }

    @Override
    default float getFCCReverseMaxThrust() {
        return AeronauticsPropellerFCCSupport.getMaximumThrust(cfc$blockEntity(), true);
    }

    @Override
    default float getFCCReverseHalfAngleDeg() {
        // Reverse thrust reports a fixed zero half angle that does not read the block entity.
        return 0f;
    }

    @Override
    default boolean supportsFCCReverseConfig() {
        return AeronauticsPropellerFCCSupport.supportsReverseConfig(cfc$blockEntity());
    }

    @Override
    default boolean isFCCReverseAllowed() {
        return AeronauticsPropellerFCCSupport.isReverseAllowed(cfc$blockEntity());
    }

    @Override
    default void setFCCReverseAllowed(boolean enabled) {
        AeronauticsPropellerFCCSupport.setReverseAllowed(cfc$blockEntity(), enabled);
    }

    @Override
    default float[] getFCCThrustCenterOffset() {
        return AeronauticsPropellerFCCSupport.getThrustCenterOffset(cfc$blockEntity());
    }

    @Override
    default boolean isFCCActive() {
        return AeronauticsPropellerFCCSupport.isActive(cfc$blockEntity());
    }

    @Override
    default BlockPos getFCCLinkedComputerPos() {
        return AeronauticsPropellerFCCSupport.getLinkedPosition(cfc$blockEntity());
    }

    @Override
    default void setFCCControlActive(boolean active) {
        AeronauticsPropellerFCCSupport.setControlActive(cfc$blockEntity(), active);
    }

    @Override
    default void setFCCAllocatedForce(double[] directionAndMagnitude) {
        // The array is passed on as received; this type neither reads nor checks its layout.
        AeronauticsPropellerFCCSupport.setAllocatedForce(
            cfc$blockEntity(), directionAndMagnitude
        );
    }

    @Override
    default void setFCCThrottle(float throttle) {
        AeronauticsPropellerFCCSupport.setThrottle(cfc$blockEntity(), throttle);
    }

    @Override
    default double[] getFCCDebugAllocatedForce() {
        // The debug getters return what AeronauticsPropellerFCCSupport reports for this block
        // entity.
        return AeronauticsPropellerFCCSupport.getDebugAllocatedForce(cfc$blockEntity());
    }

    @Override
    default double getFCCDebugAllocatedForceMagnitude() {
        return AeronauticsPropellerFCCSupport.getDebugAllocatedMagnitude(cfc$blockEntity());
    }

    @Override
    default double getFCCDebugAppliedForceMagnitude() {
        return AeronauticsPropellerFCCSupport.getDebugAppliedMagnitude(cfc$blockEntity());
    }

    @Override
    default float getFCCDebugThrottle() {
        return AeronauticsPropellerFCCSupport.getDebugThrottle(cfc$blockEntity());
    }

    @Override
    default boolean isFCCDebugControlActive() {
        return AeronauticsPropellerFCCSupport.isDebugControlActive(cfc$blockEntity());
    }

    @Override
    default Component getDisplayName() {
        // The title is a fixed translation key, the same for every propeller.
        return Component.translatable("screen.create_flight_control.aeronautics_propeller.title");
    }

    @Override
    default AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu is given this block entity, the same object that every delegating method passes
        // on.
        return new GyroscopicPropellerMenu(containerId, inventory, cfc$blockEntity());
    }
}
