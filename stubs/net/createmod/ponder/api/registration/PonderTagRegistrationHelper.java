// Stand-in for Ponder's PonderTagRegistrationHelper: only the members this mod calls.
package net.createmod.ponder.api.registration;

public class PonderTagRegistrationHelper<T> {
}
