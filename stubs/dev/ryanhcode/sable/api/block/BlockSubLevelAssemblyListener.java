// Stand-in for Sable's BlockSubLevelAssemblyListener: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

public interface BlockSubLevelAssemblyListener {
}
