// Stand-in for NeoForge's ViewportEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
}
