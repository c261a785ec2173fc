// Stand-in for NeoForge's FMLLoader: only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static final LoadingModList LOADING_MOD_LIST = new LoadingModList();

    public static LoadingModList getLoadingModList() {
        return LOADING_MOD_LIST;
    }
}
