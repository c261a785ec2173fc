/*
 * A global diagnostics flag, volatile so that every thread sees updates.
 */
package ace.flight.physics;

public final class IntegratedSailDiagnostics{
private static volatile boolean enabled;
private IntegratedSailDiagnostics(){}
public static boolean isEnabled(){return enabled;}
public static void setEnabled(boolean value){enabled=value;}
}
