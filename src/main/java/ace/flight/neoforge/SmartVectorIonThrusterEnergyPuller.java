/*
 * Pulls energy on each server tick from neighbouring blocks into an ion thruster. tick visits all
 * six sides and skips sides the thruster refuses and neighbours without an extractable energy
 * capability. It moves energy by simulating the neighbour's extract, then simulating the
 * thruster's insert, then performing the real extract and insert for the accepted amount. Free
 * space is measured on the cluster controller when the thruster is a member.
 */
package ace.flight.neoforge;

import ace.flight.block.SmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class SmartVectorIonThrusterEnergyPuller {
    /**
     * The cap applies per side, so one tick can pull up to six times this amount when all six
     * sides supply energy.
     */
    private static final int MAX_PULL_PER_TICK = 480;

    private SmartVectorIonThrusterEnergyPuller() {
    }

    public static void tick(SmartVectorIonThrusterBlockEntity be) {
        Level level = be.getLevel();
        // Client levels are skipped, so energy only moves on the server.
        if (level == null || level.isClientSide()) {
            return;
        }

        for (Direction side : Direction.values()) {
            if (!be.canAcceptEnergyFrom(side)) {
                continue;
            }

            // The neighbour is queried through the face that points back at this thruster.
            IEnergyStorage source = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK,
                    be.getBlockPos().relative(side),
                    side.getOpposite()
            );

            if (source == null || !source.canExtract()) {
                continue;
            }

            // Space is re-read for every side because earlier sides in the same tick may already
            // have filled the buffer. Once it is full, the whole tick ends.
            int space = getRemainingSpace(be);
            if (space <= 0) {
                return;
            }

            int request = Math.min(MAX_PULL_PER_TICK, space);
            int simulatedExtract = source.extractEnergy(request, true);
            if (simulatedExtract <= 0) {
                continue;
            }

            int simulatedAccept = be.insertEnergy(simulatedExtract, true);
            if (simulatedAccept <= 0) {
                continue;
            }

            // Only the amount the simulated insert accepted is extracted, so the source does not
            // lose energy the thruster cannot hold. For example, with space 300 the request is
            // 300; the source offers 200 and the insert accepts 200, so 200 is extracted.
            int extracted = source.extractEnergy(simulatedAccept, false);
            if (extracted <= 0) {
                continue;
            }

            be.insertEnergy(extracted, false);
        }
    }

    private static int getRemainingSpace(SmartVectorIonThrusterBlockEntity be) {
        SmartVectorThrusterBlockEntity owner = be.isClusterMember()
                ? be.getClusterControllerOrSelf()
                : be;

        // A controller that is not an ion thruster falls back to this entity's own capacity and
        // stored amount. Both results are clamped at 0.
        if (owner instanceof SmartVectorIonThrusterBlockEntity ion) {
            return Math.max(0, ion.getEnergyCapacity() - ion.getEnergyStoredForDisplay());
        }

        return Math.max(0, be.getEnergyCapacity() - be.getEnergyStoredForDisplay());
    }
}
