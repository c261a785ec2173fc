/*
 * Builds the low-speed ground response in two parts. Forces already held by ordered engines that
 * brake along the axis are kept as a fixed baseline. The remaining braking is then requested from
 * GroundLowSpeedBraking using the capacity those engines have left. The two parts are merged, and
 * the result reports the full rearward command. A separate gate decides whether native forces are
 * applied at all.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.List;

import org.joml.Vector3d;

public final class GroundLowSpeedNativeResponse{
private GroundLowSpeedNativeResponse(){}

public static AllocationResult allocate(double[][] arms,double[][] directions,double[] capacities,
double[] minimumForces,double[] coneDegrees,boolean[] orderedEngines,
List<? extends ReversibleThrusterAllocator.Slot> slots,Vector3d longitudinalAxis,
double requestedForwardForce,double[][] held,ReversibleThrusterAllocator allocator,int linkedCount){
Vector3d axis=new Vector3d(longitudinalAxis).normalize();
double[][] fixed=new double[capacities.length][3];
double[] remainingCapacities=capacities.clone();
double fixedForward=0;
for(int i=0;i<fixed.length;i++){
Vector3d f=new Vector3d(held[i]);
// A held force is kept only when braking is requested and that engine already pushes rearward; its
// capacity shrinks by the held magnitude unless the capacity is unbounded.
if(requestedForwardForce<-1e-9&&orderedEngines[i]&&f.isFinite()&&f.dot(axis)<-1e-9){fixed[i]=new double[]{f.x,f.y,f.z};fixedForward+=f.dot(axis);remainingCapacities[i]=FCCThrustCapacity.isUnbounded(capacities[i])?capacities[i]:Math.max(0,capacities[i]-f.length());}
}
double requested=Math.min(0,requestedForwardForce);
// The new solve covers only the shortfall; with a request of -100 and -60 already held, it asks
// for -40, and if the held braking exceeds the request it asks for nothing.
AllocationResult variable=GroundLowSpeedBraking.allocate(arms,directions,remainingCapacities,minimumForces,coneDegrees,orderedEngines,slots,axis,Math.min(0,requested-fixedForward),allocator,linkedCount);
Vector3d command=new Vector3d(axis).mul(requested);
// The fixed rows are merged as a baseline under the variable rows, and the reported command is the
// full requested force along the axis.
return AllocationResultComposer.withBaselines(variable,fixed,new double[3],new double[3],arms,
new double[]{command.x,command.y,command.z},new double[3]);
}

/**
 * Outside low-speed mode the result follows applyNativeForces alone. Inside it, a command of
 * nonzero finite length is also needed; the native command is checked when present, and the
 * execution force otherwise.
 */
public static boolean outputEnabled(boolean applyNativeForces,boolean groundLowSpeedActive,
double[] executionForce,double[] nativeCommandForce){
if(!applyNativeForces)return false;
if(!groundLowSpeedActive)return true;
double[] source=nativeCommandForce==null?executionForce:nativeCommandForce;
if(source==null||source.length<3)return false;
double length=Math.sqrt(source[0]*source[0]+source[1]*source[1]+source[2]*source[2]);
return Double.isFinite(length)&&length>1e-9;
}
}
