/*
 * Tracks, for each simulation step, whether a sail is enabled, commanded, under control, or
 * stopped by its computer. It turns that state into the coefficient used to scale lift and induced
 * drag. beginStep clears the step's command state, so command and setControlEnabled must be called
 * again each step for control to hold.
 */
package ace.flight.physics;

import org.joml.Vector3d;

public final class IntegratedSailActuation{private boolean defaultEnabled;private boolean commanded;
private boolean controlEnabled;private boolean computerStopped;private double requestedCoefficient;
public boolean defaultEnabled(){return defaultEnabled;}public boolean commanded(){return commanded;}
public boolean controlEnabled(){return controlEnabled;}public boolean computerStopped(){return computerStopped;}
public boolean controlled(){return defaultEnabled&&commanded&&controlEnabled;}
/**
 * Changing the default also clears the step's command state.
 */
public void setDefaultEnabled(boolean enabled){defaultEnabled=enabled;beginStep();}
public void beginStep(){commanded=false;controlEnabled=false;computerStopped=false;requestedCoefficient=0.0;}
public void suppressForStoppedComputer(){computerStopped=true;commanded=false;controlEnabled=false;requestedCoefficient=0.0;}
/**
 * Refused while the sail is disabled or stopped; the stored value is clamped to 0–1, with NaN read
 * as 0.
 */
public boolean command(double coefficient){if(!defaultEnabled||computerStopped)return false;requestedCoefficient=IntegratedSailAerodynamics.coefficient(coefficient);commanded=true;return true;}
/**
 * Control is only granted while the sail is enabled and not stopped, so enabling it when stopped
 * has no effect.
 */
public void setControlEnabled(boolean enabled){controlEnabled=defaultEnabled&&enabled&&!computerStopped;}
/**
 * An enabled sail not under control runs at full coefficient 1. Only a controlled sail uses the
 * requested value, and a stopped sail uses 0.
 */
public double coefficient(){if(!defaultEnabled||computerStopped)return 0.0;return controlled()?requestedCoefficient:1.0;}
/**
 * A stopped but enabled sail still reports base drag, because its coefficient of 0 removes only
 * lift and induced drag.
 */
public Forces forces(IntegratedSailAerodynamics.Sample sample){if(!defaultEnabled)return new Forces(new Vector3d(),new Vector3d());double coefficient=coefficient();return new Forces(sample.lift(coefficient),new Vector3d(sample.baseDrag()).add(sample.inducedDrag(coefficient)));}
public record Forces(Vector3d lift,Vector3d drag){}}
