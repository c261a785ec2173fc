// Stand-in for NeoForge's ModList: only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        for (IModInfo info : FMLLoader.getLoadingModList().getMods()) {
            containers.put(info.getModId(), new ModContainer(info));
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Puts the container the host built for a mod in place of the one made from its info. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }
}
