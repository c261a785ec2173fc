// Stand-in for Ponder's PonderSceneRegistrationHelper: only the members this mod calls.
package net.createmod.ponder.api.registration;

public class PonderSceneRegistrationHelper<T> {
}
