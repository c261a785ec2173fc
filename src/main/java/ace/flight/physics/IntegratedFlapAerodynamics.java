/*
 * Holds a flap's tier, mode and position, and samples its aerodynamics through
 * IntegratedSailAerodynamics, with the chord used as the surface normal.
 */
package ace.flight.physics;

import org.joml.Vector3d;

public record IntegratedFlapAerodynamics(int tier,IntegratedSailMode mode,long localPos){
public IntegratedFlapAerodynamics(int tier){this(tier,IntegratedSailMode.SYMMETRIC,0L);}
/**
 * Calling multiplier rejects any tier other than 1–3 at construction, and a null mode becomes
 * SYMMETRIC.
 */
public IntegratedFlapAerodynamics{IntegratedSailAerodynamics.multiplier(tier);if(mode==null)mode=IntegratedSailMode.SYMMETRIC;}
public IntegratedSailAerodynamics.Sample sample(Vector3d chord,Vector3d velocity,double density){
// Forward is passed as a zero vector; only velocity, chord and density shape the sample.
return IntegratedSailAerodynamics.sample(velocity,new Vector3d(),chord,density,tier,mode);
}
}
