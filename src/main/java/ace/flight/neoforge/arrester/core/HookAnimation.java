/*
 * The target is 1 when assembly is true and 0 otherwise.
 */
package ace.flight.neoforge.arrester.core;

public final class HookAnimation {
    private HookAnimation() {}
    public static float target(boolean assembly, boolean captured) { return assembly ? 1f : 0f; }
}
