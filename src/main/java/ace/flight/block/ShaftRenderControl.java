/*
 * Lets a block or block entity report whether its shaft should be rendered.
 */
package ace.flight.block;

public interface ShaftRenderControl {
    boolean shouldRenderShaft();
}
