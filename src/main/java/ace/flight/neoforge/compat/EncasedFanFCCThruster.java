/*
 * Thruster that also gets a callback when removed from the level.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCThruster;

public interface EncasedFanFCCThruster extends IFCCThruster {
    void cfc$onRemovedFromLevel();
}
