/*
 * Shares a force and torque target between sails and engines by alternating between the two. Each
 * pass fixes the sail forces and lets the engine solver cover the remainder. Each sail's
 * coefficient is then tuned one at a time against the combined total. The pass with the smallest
 * squared error is returned.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Vector3d;

public final class IntegratedSailAllocation{private IntegratedSailAllocation(){}
/**
 * Given the force and torque the engines must supply, returns rows indexed like the sails, with
 * one row for every slot.
 */
@FunctionalInterface public interface EngineSolver{AllocationResult solve(double[] forceEngineTarget,double[] torqueEngineTarget);}
/**
 * Starting coefficients are inverted from the seed rows; slots with a null sample are engines and
 * keep 0.
 */
public static AllocationResult solve(List<IntegratedSailAerodynamics.Sample> samples,double[][] arms,double[] forceTarget,double[] torqueTarget,AllocationResult seed,EngineSolver engines){int count=samples.size();double[] u=new double[count];for(int i=0;i<count;i++){IntegratedSailAerodynamics.Sample sample=samples.get(i);if(sample!=null)u[i]=sample.coefficientForForce(vector(seed.thrusterForces()[i]));}
AllocationResult best=null;double bestError=Double.POSITIVE_INFINITY;
// At most six passes; the sail totals here use the coefficients from the previous pass.
for(int pass=0;pass<6;pass++){Vector3d sailForce=new Vector3d(),sailTorque=new Vector3d();for(int i=0;i<count;i++)if(samples.get(i)!=null){Vector3d force=samples.get(i).force(u[i]);sailForce.add(force);sailTorque.add(vector(arms[i]).cross(force));}
AllocationResult engineSeed=engines.solve(array(vector(forceTarget).sub(sailForce)),array(vector(torqueTarget).sub(sailTorque)));
// Engine rows come from the engine solve, and sail rows are recomputed from their coefficients.
double[][] rows=new double[count][3];Vector3d totalF=new Vector3d(),totalT=new Vector3d();for(int i=0;i<count;i++){Vector3d force=samples.get(i)==null?vector(engineSeed.thrusterForces()[i]):samples.get(i).force(u[i]);rows[i]=array(force);totalF.add(force);totalT.add(vector(arms[i]).cross(force));}
// Per sail: coarse grid search over the coefficient, then ternary refinement around the best point
for(int i=0;i<count;i++){IntegratedSailAerodynamics.Sample sample=samples.get(i);if(sample==null)continue;Vector3d position=vector(arms[i]),old=vector(rows[i]),residualF=new Vector3d(totalF).sub(old).sub(vector(forceTarget)),residualT=new Vector3d(totalT).sub(new Vector3d(position).cross(old)).sub(vector(torqueTarget));double current=u[i],score=score(sample,position,residualF,residualT,current);
// 25 evenly spaced coefficients from 0 to 1; the search starts from the current coefficient's
// score and moves only on strict improvement.
for(int step=0;step<=24;step++){double candidate=step/24.0;double candidateScore=score(sample,position,residualF,residualT,candidate);if(candidateScore<score){score=candidateScore;current=candidate;}}
double low=Math.max(0,current-1/24.0),high=Math.min(1,current+1/24.0);
// Each step keeps two thirds of the bracket, so 28 steps shrink a width of 1/12 to about 1e-6.
for(int step=0;step<28;step++){double first=low+(high-low)/3.0,second=high-(high-low)/3.0;double firstScore=score(sample,position,residualF,residualT,first),secondScore=score(sample,position,residualF,residualT,second);if(firstScore<secondScore)high=second;else low=first;}
double candidate=(low+high)/2.0;double candidateScore=score(sample,position,residualF,residualT,candidate);if(candidateScore<score)current=candidate;
// The totals are updated by the change alone, so sails tuned later see the earlier choices.
u[i]=current;Vector3d force=sample.force(current),delta=new Vector3d(force).sub(old);rows[i]=array(force);totalF.add(delta);totalT.add(position.cross(delta));}
// The result keeps copies of the targets.
double error=new Vector3d(totalF).sub(vector(forceTarget)).lengthSquared()+new Vector3d(totalT).sub(vector(torqueTarget)).lengthSquared();if(error<bestError){bestError=error;best=new AllocationResult(rows,array(totalF),array(totalT),forceTarget.clone(),torqueTarget.clone());}
if(error<1.0E-12)break;}
return best;}
/**
 * Squared force error plus squared torque error, unweighted, so the two are compared in their raw
 * units.
 */
private static double score(IntegratedSailAerodynamics.Sample sample,Vector3d arm,Vector3d residualF,Vector3d residualT,double coefficient){Vector3d force=sample.force(coefficient);return new Vector3d(force).add(residualF).lengthSquared()+new Vector3d(arm).cross(force).add(residualT).lengthSquared();}
private static Vector3d vector(double[] value){return new Vector3d(value[0],value[1],value[2]);}
private static double[] array(Vector3d value){return new double[]{value.x,value.y,value.z};}}
