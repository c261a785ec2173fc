// Stand-in for Create's IControlContraption: only the members this mod calls.
package com.simibubi.create.content.contraptions;

/**
 * A block entity that moves a contraption entity (a bearing, a piston...).
 */
public interface IControlContraption {
    /** Makes the entity the one this controller moves. */
    void attach(ControlledContraptionEntity contraption);

    boolean isAttachedTo(ControlledContraptionEntity contraption);
}
