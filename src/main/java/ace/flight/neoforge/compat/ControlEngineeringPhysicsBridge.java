/*
 * Lets a caller attach a core host and fetch an opaque body.
 */
package ace.flight.neoforge.compat;

public interface ControlEngineeringPhysicsBridge {
    void cfc$coreHost(ControlEngineeringCoreHost host);
    Object cfc$coreBody();
}
