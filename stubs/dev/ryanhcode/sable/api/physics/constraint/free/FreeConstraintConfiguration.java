// Stand-in for Sable's FreeConstraintConfiguration: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint.free;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Anchor of body A (its plot frame, or the world when A is absent), anchor of body B (its plot
 * frame) and the joint frame orientation relative to A.
 */
public record FreeConstraintConfiguration(Vector3dc posA, Vector3dc posB, Quaterniondc orientation) {
}
