// Stand-in for Sable's MassData: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.mass;

public class MassData {
}
