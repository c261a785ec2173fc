// Stand-in for Sable's BlockEntitySubLevelActor: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelActor {
}
