// Stand-in for Create's KineticNetwork: only the members this mod calls.
package com.simibubi.create.content.kinetics;

import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

/**
 * Members with the stress each applies and the capacity each adds; a network whose stress exceeds
 * its capacity marks every member over-stressed.
 */
public class KineticNetwork {
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    public final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();

    public void add(KineticBlockEntity be) {
        members.put(be, be.calculateStressApplied());
        float capacity = be.calculateAddedStressCapacity();
        if (capacity != 0.0F) sources.put(be, capacity);
        updateNetwork();
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
        sources.remove(be);
        updateNetwork();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateNetwork();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        if (capacity == 0.0F) sources.remove(be);
        else sources.put(be, capacity);
        updateNetwork();
    }

    public float calculateStress() {
        float sum = 0.0F;
        for (Map.Entry<KineticBlockEntity, Float> entry : members.entrySet()) {
            sum += entry.getValue() * Math.abs(entry.getKey().getTheoreticalSpeed());
        }
        return sum;
    }

    public float calculateCapacity() {
        float sum = 0.0F;
        for (Map.Entry<KineticBlockEntity, Float> entry : sources.entrySet()) {
            sum += entry.getValue() * Math.abs(entry.getKey().getTheoreticalSpeed());
        }
        return sum;
    }

    public void updateNetwork() {
        // This stub passes members only an over-stressed flag, whereas Create's network hands each
        // member its summed capacity, stress and network size.
        boolean overStressed = calculateStress() > calculateCapacity();
        for (KineticBlockEntity be : members.keySet()) be.updateFromNetwork(overStressed);
    }
}
