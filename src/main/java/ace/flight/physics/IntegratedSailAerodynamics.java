/*
 * Models the forces on an integrated sail from its velocity relative to the surface normal, the
 * air density and the tier. SAIL mode gives lift from an angle-of-attack curve that blends
 * attached and stalled flow, plus profile drag. SYMMETRIC mode gives a force against the normal
 * flow, split into a drag-aligned part and a perpendicular part. Sample stores the force at full
 * effect, and its methods scale that force, invert it, and give its derivative with respect to a
 * 0–1 coefficient.
 */
package ace.flight.physics;

import org.joml.Vector3d;

public final class IntegratedSailAerodynamics{
public static final double REFERENCE_SPEED=10.0;
public static final double REFERENCE_LIFT=4.75;
public static final double ZERO_ALPHA_CL=0.095;
private IntegratedSailAerodynamics(){}

/**
 * The multiplier is 4 raised to the tier; any other tier throws.
 */
public static int multiplier(int tier){return switch(tier){case 1->4;case 2->16;case 3->64;default->throw new IllegalArgumentException("Sail tier: "+tier);};}
/**
 * Exponential falloff with height above sea level, clamped between e^-40 and 1.5; 250 above gives
 * about 0.37, and 200 below reaches the 1.5 cap.
 */
public static double density(double worldY,double seaLevel){if(!Double.isFinite(worldY)||!Double.isFinite(seaLevel))return 0;double exponent=Math.max(-40,Math.min(Math.log(1.5),-0.004*(worldY-seaLevel)));return Math.exp(exponent);}
public static double coefficient(double value){return Double.isFinite(value)?Math.max(0,Math.min(1,value)):0;}
public static Sample sample(Vector3d velocity,Vector3d forward,Vector3d up,double density,int tier){return sample(velocity,forward,up,density,tier,IntegratedSailMode.SAIL);}

public static Sample sample(Vector3d velocity,Vector3d forward,Vector3d up,double density,int tier,IntegratedSailMode mode){
// Non-finite input or non-positive density gives a zero sample rather than an exception.
if(!velocity.isFinite()||!forward.isFinite()||!up.isFinite()||!Double.isFinite(density)||density<=0)return Sample.zero();
double normal=velocity.dot(up);
Vector3d tangent=new Vector3d(velocity).fma(-normal,up);
double axial=tangent.length();
double airspeed=Math.hypot(axial,normal);
double speed=velocity.length();
if(!Double.isFinite(speed)||!Double.isFinite(airspeed)||speed<1.0E-8)return Sample.zero();
Vector3d drag=new Vector3d(velocity).div(-speed);
// Angle of attack is positive when the velocity runs against up, that is, when flow meets the
// surface from below.
double alpha=Math.atan2(-normal,axial);
// Weight of attached flow: 1 at zero alpha, and about 0.37 at 22°, after which it drops off
// quickly.
double attached=Math.exp(-Math.pow(alpha/Math.toRadians(22.0),4.0));
// Blends a linear lift slope with a stalled-flow curve, 0.30·sin 2α, by the attached weight.
double coefficient=attached*(ZERO_ALPHA_CL+0.9*alpha)+(1.0-attached)*0.30*Math.sin(2.0*alpha);
double q=0.5*density*airspeed*airspeed;
if(mode==IntegratedSailMode.SYMMETRIC){
// The force opposes the normal velocity and scales with density, tier and speed relative to 10;
// density 1, tier 1, speed 10 and normal -2 give 14 along up.
Vector3d at100=new Vector3d(up).mul(-density*1.75*multiplier(tier)*(speed/REFERENCE_SPEED)*normal);
Vector3d activeDrag=new Vector3d(drag).mul(at100.dot(drag));
// The part of the force along the drag direction becomes control drag, and the rest acts as lift.
Vector3d passiveLift=new Vector3d(at100).sub(activeDrag);
Vector3d housing=new Vector3d(drag).mul(0.006*density*speed*speed);
if(!at100.isFinite()||!passiveLift.isFinite()||!activeDrag.isFinite()||!housing.isFinite()||!Double.isFinite(q))return Sample.zero();
return new Sample(passiveLift,housing,drag,q,mode,activeDrag);
}
double max=q*coefficient*multiplier(tier);
if(!Double.isFinite(max)||!Double.isFinite(density*speed*speed))return Sample.zero();
Vector3d lift=new Vector3d();
// The lift direction is perpendicular to the flow within the plane of up and tangent; with no
// tangential flow, lift stays zero.
if(axial>=1.0E-8)lift=new Vector3d(up).mul(axial/airspeed).fma(-normal/airspeed,new Vector3d(tangent).div(axial)).mul(max);
// Profile drag rises with the square of the share of speed that is normal to the surface.
double profile=0.5*density*speed*speed*(0.012+0.80*Math.pow(normal/speed,2.0));
return new Sample(lift,new Vector3d(drag).mul(profile),drag,q);
}

public record Sample(Vector3d maxLift,Vector3d baseDrag,Vector3d dragDirection,double q,IntegratedSailMode mode,Vector3d controlDrag){
/**
 * A null mode means SAIL, and controlDrag is copied so that later changes to the caller's vector
 * do not reach the sample.
 */
public Sample{mode=mode==null?IntegratedSailMode.SAIL:mode;controlDrag=controlDrag==null?new Vector3d():new Vector3d(controlDrag);}
public Sample(Vector3d maxLift,Vector3d baseDrag,Vector3d dragDirection,double q){this(maxLift,baseDrag,dragDirection,q,IntegratedSailMode.SAIL,new Vector3d());}
public Vector3d controlForce(){return new Vector3d(maxLift).add(controlDrag);}
/**
 * Projects the wanted force onto the full-effect control force and clamps the result to 0–1.
 * SYMMETRIC first removes base drag, which does not depend on the coefficient.
 */
public double coefficientForForce(Vector3d force){Vector3d controlDirection=controlForce();double scale=controlDirection.lengthSquared();if(scale<1.0E-16||!force.isFinite())return 0;Vector3d target=mode==IntegratedSailMode.SYMMETRIC?new Vector3d(force).sub(baseDrag):force;return coefficient(controlDirection.dot(target)/scale);}
/**
 * SAIL adds the slope of the induced drag, 0.08·L²/(q+L), to the lift's slope, where L is the lift
 * at that coefficient.
 */
public Vector3d forceDerivative(double coefficient){if(mode==IntegratedSailMode.SYMMETRIC)return controlForce();double max=maxLift.length();double lift=max*coefficient(coefficient);double d=q>1.0E-12?0.08*max*lift*(2.0*q+lift)/((q+lift)*(q+lift)):0;return new Vector3d(maxLift).fma(d,dragDirection);}
public static Sample zero(){return new Sample(new Vector3d(),new Vector3d(),new Vector3d(),0.0);}
public Vector3d lift(double coefficient){return new Vector3d(maxLift).mul(coefficient(coefficient));}
/**
 * In SAIL mode, drag grows as 0.08·L²/(q+L), so it nears 0.08·L once L is far above q.
 */
public Vector3d inducedDrag(double coefficient){if(mode==IntegratedSailMode.SYMMETRIC)return new Vector3d(controlDrag).mul(coefficient(coefficient));double lift=maxLift.length()*coefficient(coefficient);double d=q>1.0E-12?0.08*lift*(lift/(q+lift)):0;return new Vector3d(dragDirection).mul(d);}
public Vector3d force(double coefficient){return lift(coefficient).add(baseDrag).add(inducedDrag(coefficient));}}
}
