// Stand-in for Sable's BlockSubLevelLiftProvider: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

public interface BlockSubLevelLiftProvider {
    public interface LiftProviderContext {
    }
}
