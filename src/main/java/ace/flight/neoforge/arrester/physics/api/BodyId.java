/*
 * Identifies a physics body by an opaque token plus a ground flag.
 */
package ace.flight.neoforge.arrester.physics.api;

public record BodyId(Object token, boolean isGround) {
}
