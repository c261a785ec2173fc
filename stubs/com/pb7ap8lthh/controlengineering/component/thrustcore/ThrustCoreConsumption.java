// Stand-in for ControlEngineering's ThrustCoreConsumption: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.component.thrustcore;

/**
 * Fuel use of thrust cores.
 */
public final class ThrustCoreConsumption {
    private ThrustCoreConsumption() {
    }

    /** Fuel left to a running core, in ticks of full thrust. */
    public static final class Runtime {
        private long fuelTicks;

        public boolean canRun() {
            return fuelTicks > 0;
        }

        public void supply(long ticks) {
            fuelTicks += Math.max(0, ticks);
        }

        public void consume() {
            if (fuelTicks > 0) fuelTicks--;
        }
    }
}
