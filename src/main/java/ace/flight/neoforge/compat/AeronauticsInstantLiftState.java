/*
 * Groups the data shapes used while updating instant lift: a record of two reflective Method
 * handles, a mutable accumulator of source demand, and a per-balloon plan that gathers one
 * GasTypeUpdate per gas type. The classes hold state and no logic. The plan's fields are set once
 * in its constructor, except for its list contents and controlledTargetVolume, which stay open to
 * change.
 */
package ace.flight.neoforge.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Reflection handles and per-tick update state for instant lift control. */
public final class AeronauticsInstantLiftState {
    private AeronauticsInstantLiftState() {}

    /**
     * Holds the two Method objects as given; nothing here checks that they exist or fit any
     * receiver.
     */
    public record ProviderAccess(Method gasType, Method gasOutput) {}

    /**
     * The public mutable fields start at false, false and 0.0 and are updated in place.
     */
    public static final class SourceDemand {
        public boolean hasNativeSource;
        public boolean hasControlledSource;
        public double controlledOutput;
    }

    public static final class BalloonUpdatePlan {
        /**
         * The list reference is final but its contents are not, so entries can be added after
         * construction.
         */
        public final List<GasTypeUpdate> types = new ArrayList<>();
        public final int capacity;
        public final double rawTotalTarget;
        public final double capacityScale;
        public final int linkedSources;
        public double controlledTargetVolume;

        public BalloonUpdatePlan(
            int capacity,
            double rawTotalTarget,
            double capacityScale,
            int linkedSources
        ) {
            this.capacity = capacity;
            this.rawTotalTarget = rawTotalTarget;
            this.capacityScale = capacityScale;
            this.linkedSources = linkedSources;
        }
    }

    /**
     * Every field is final and set once by the constructor, with gasType and data kept as plain
     * Object.
     */
    public static final class GasTypeUpdate {
        public final Object gasType;
        public final Object data;
        public final double rawTarget;
        public final double rawAmount;
        public final double rawNudge;
        public final boolean controlled;
        public final double previousControlled;
        public final double controlledTarget;

        public GasTypeUpdate(
            Object gasType,
            Object data,
            double rawTarget,
            double rawAmount,
            double rawNudge,
            boolean controlled,
            double previousControlled,
            double controlledTarget
        ) {
            this.gasType = gasType;
            this.data = data;
            this.rawTarget = rawTarget;
            this.rawAmount = rawAmount;
            this.rawNudge = rawNudge;
            this.controlled = controlled;
            this.previousControlled = previousControlled;
            this.controlledTarget = controlledTarget;
        }
    }
}
