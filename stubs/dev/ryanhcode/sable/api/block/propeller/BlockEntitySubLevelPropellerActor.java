// Stand-in for Sable's BlockEntitySubLevelPropellerActor: only the members this mod calls.
package dev.ryanhcode.sable.api.block.propeller;

public class BlockEntitySubLevelPropellerActor {
}
