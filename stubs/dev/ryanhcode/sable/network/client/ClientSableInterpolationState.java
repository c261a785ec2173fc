// Stand-in for Sable's ClientSableInterpolationState: only the members this mod calls.
package dev.ryanhcode.sable.network.client;

public class ClientSableInterpolationState {
}
