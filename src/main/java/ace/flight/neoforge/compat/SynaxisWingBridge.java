/*
 * Lets a wing host return flap surfaces for an angle and tilt.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;

import java.util.List;

public interface SynaxisWingBridge {
    List<IFCCFlapBearing.FlapSurface> cfc$sampleWing(double angle, double tilt);
}
