// Stand-in for NeoForge's IEnergyStorage: only the members this mod calls.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to maxReceive; returns the amount that was (or would be) accepted. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Removes up to maxExtract; returns the amount that was (or would be) removed. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
