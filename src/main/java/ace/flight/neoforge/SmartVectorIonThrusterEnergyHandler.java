/*
 * Exposes an ion thruster block entity as a receive-only energy storage. Input is passed to the
 * entity's insertEnergy, and extraction always yields 0. Stored and capacity readings come from
 * the cluster controller when the entity belongs to a cluster, and from the entity itself
 * otherwise.
 */
package ace.flight.neoforge;

import ace.flight.block.SmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import net.neoforged.neoforge.energy.IEnergyStorage;

public final class SmartVectorIonThrusterEnergyHandler implements IEnergyStorage {
    private final SmartVectorIonThrusterBlockEntity be;

    public SmartVectorIonThrusterEnergyHandler(SmartVectorIonThrusterBlockEntity be) {
        this.be = be;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Zero or negative requests are answered with 0 and never reach the block entity.
        if (maxReceive <= 0) {
            return 0;
        }

        return be.insertEnergy(maxReceive, simulate);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        if (be.isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = be.getClusterControllerOrSelf();
            // If the controller is not an ion thruster, the stored amount is reported as 0.
            return ctrl instanceof SmartVectorIonThrusterBlockEntity ion
                    ? ion.getEnergyStoredForDisplay()
                    : 0;
        }

        return be.getEnergyStoredForDisplay();
    }

    @Override
    public int getMaxEnergyStored() {
        if (be.isClusterMember()) {
            SmartVectorThrusterBlockEntity ctrl = be.getClusterControllerOrSelf();
            // If the controller is not an ion thruster, a fixed 100000 is reported as capacity
            // instead of this member's own capacity.
            return ctrl instanceof SmartVectorIonThrusterBlockEntity ion
                    ? ion.getEnergyCapacity()
                    : 100000;
        }

        return be.getEnergyCapacity();
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
