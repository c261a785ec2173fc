/*
 * Callback with one method that maps a frame, typed as Object, to another.
 */
package ace.flight.neoforge.compat;

public interface ControlEngineeringCoreHost {
    Object cfc$coreEffectiveFrame(Object frame);
}
