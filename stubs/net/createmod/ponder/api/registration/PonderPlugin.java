// Stand-in for Ponder's PonderPlugin: only the members this mod calls.
package net.createmod.ponder.api.registration;

public interface PonderPlugin {
}
