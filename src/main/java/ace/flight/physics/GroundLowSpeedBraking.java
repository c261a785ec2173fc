/*
 * Decides when a craft is moving slowly enough for ground braking, and shares a rearward braking
 * force among engines that can push against the craft's longitudinal axis. Each engine is first
 * screened by how well its direction, widened by its cone or limited by its force plane, can
 * oppose the axis. The eligible capacities then go to the shared allocator. Its output is then
 * cleaned up: rows that push forward or fall below their minimum are dropped, and all rows are
 * scaled so the total braking never exceeds the request.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;

public final class GroundLowSpeedBraking{
/**
 * Not read by the code here; lowSpeedMotion tests only against EXIT_SPEED.
 */
public static final double ENTER_SPEED=2;
public static final double EXIT_SPEED=3;
private GroundLowSpeedBraking(){}

/**
 * Requires a finite velocity, horizontal speed below EXIT_SPEED and vertical speed of at most 0.5;
 * for example (2, 0.3, 2) has horizontal speed about 2.83 and qualifies.
 */
public static boolean lowSpeedMotion(Vector3d worldVelocity){
return worldVelocity.isFinite()&&Math.hypot(worldVelocity.x,worldVelocity.z)<EXIT_SPEED&&Math.abs(worldVelocity.y)<=0.5;
}

/**
 * Same as the full overload with every minimum force set to zero.
 */
public static AllocationResult allocate(
double[][] arms,
double[][] directions,
double[] capacities,double[] coneDegrees,boolean[] orderedEngines,
List<? extends ReversibleThrusterAllocator.Slot> slots,Vector3d longitudinalAxis,
double requestedForwardForce,ReversibleThrusterAllocator allocator,int linkedCount){
return allocate(arms,directions,capacities,new double[capacities.length],coneDegrees,orderedEngines,slots,longitudinalAxis,requestedForwardForce,allocator,linkedCount);
}
public static AllocationResult allocate(
double[][] arms,
double[][] directions,
double[] capacities,
double[] minimumForces,
double[] coneDegrees,boolean[] orderedEngines,
List<? extends ReversibleThrusterAllocator.Slot> slots,Vector3d longitudinalAxis,
double requestedForwardForce,ReversibleThrusterAllocator allocator,int linkedCount){
int n=capacities.length;
if(minimumForces.length!=n||arms.length!=n||directions.length!=n||coneDegrees.length!=n||orderedEngines.length!=n||slots.size()!=n)throw new IllegalArgumentException("ground_braking_slot_count");
if(!longitudinalAxis.isFinite()||longitudinalAxis.lengthSquared()<1e-12||!Double.isFinite(requestedForwardForce))throw new IllegalArgumentException("ground_braking_request");
Vector3d axis=new Vector3d(longitudinalAxis).normalize();
// Only a rearward request produces braking; any forward request clamps to zero and returns through
// the early exit.
double brake=Math.max(0,-requestedForwardForce);
double[] braking=new double[n];boolean active=false;
for(int i=0;i<n;i++){
// Cosine of the angle between the engine direction and straight backward, clamped so acos stays
// defined.
double dot=Math.max(-1,Math.min(1,-axis.dot(new Vector3d(directions[i]))));
// The cone narrows the angle before the cosine is taken; a direction 100° off backward with a 15°
// cone gives cos 85°, about 0.087. At exactly 90° with no cone the support is about zero and fails
// the 1e-6 test.
double coneSupport=Math.cos(Math.max(0,Math.acos(dot)-Math.toRadians(coneDegrees[i])));
double support=slots.get(i).forcePlaneNormal()==null?coneSupport:ForcePlaneConstraint.support(slots.get(i).forcePlaneNormal(),axis.x,axis.y,axis.z);
// Engines that fail any test keep zero capacity, so the solver cannot use them.
if(orderedEngines[i]&&FCCThrustCapacity.enabled(capacities[i])&&support>1e-6){braking[i]=capacities[i];active=true;}
}
double[] force={-brake*axis.x,-brake*axis.y,-brake*axis.z};
// With no usable engine or no braking demand, every row is zero, while the requested force is
// still reported.
if(!active||brake<=1e-9)return new AllocationResult(new double[n][3],new double[3],new double[3],force,new double[3]);
AllocationResult solved=allocator.solve(new double[n][3],directions,braking,coneDegrees,force,new double[3],0.01,0,slots,true,linkedCount);
// Rows are copied before being edited, so the solver's result is not changed.
double[][] forces=Arrays.stream(solved.thrusterForces()).map(double[]::clone).toArray(double[][]::new);
Vector3d fv=new Vector3d(),tv=new Vector3d();
// Drop outputs below their minimum or pushing forward along the axis
for(int i=0;i<n;i++){
if(!FCCThrustCapacity.enabled(braking[i])||!orderedEngines[i]||new Vector3d(forces[i]).length()<minimumForces[i]-1e-9||new Vector3d(forces[i]).dot(axis)>1e-9)forces[i]=new double[3];
fv.add(new Vector3d(forces[i]));
}
double projected=Math.max(0,-fv.dot(axis));
// Scales down only on overshoot; for example a request of 100 with 125 projected gives a scale of
// 0.8.
double scale=projected>brake?brake/projected:1;
fv.zero();
for(int i=0;i<n;i++){
Vector3d f=new Vector3d(forces[i]).mul(scale);
// Scaling can push a row under its minimum, and that row is then zeroed, so the final braking can
// fall short of the request.
if(f.length()<minimumForces[i]-1e-9)f.zero();
forces[i]=new double[]{f.x,f.y,f.z};fv.add(f);tv.add(new Vector3d(arms[i]).cross(f));
}
return new AllocationResult(forces,new double[]{fv.x,fv.y,fv.z},new double[]{tv.x,tv.y,tv.z},force,new double[3]);
}
}
