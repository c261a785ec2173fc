// Stand-in for Create's ControlledContraptionEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions;

public class ControlledContraptionEntity {
}
