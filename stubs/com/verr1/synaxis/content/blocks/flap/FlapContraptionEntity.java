// Stand-in for Synaxis's FlapContraptionEntity: only the members this mod calls.
package com.verr1.synaxis.content.blocks.flap;

public class FlapContraptionEntity {
}
