// Stand-in for NeoForge's LoadingModList: only the members this mod calls.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class LoadingModList {
    private final List<IModInfo> mods = new ArrayList<>();

    LoadingModList() {
        // The host and the mods whose stand-ins are on the class path.
        add("minecraft", "1.21.1");
        add("neoforge", "21.1.0");
        add("create", "6.0.0");
        add("flywheel", "1.0.0");
        add("ponder", "1.0.0");
        add("sable", "1.0.0");
        add("sable_schematic_api", "1.0.0");
        add("synaxis", "1.0.0");
        add("create_afn", "1.6.3");
        add("computercraft", "1.113.0");
        add("controlengineering", "1.0.0");
        add("geckolib", "4.5.0");
        add("ldlib2", "2.0.0");
    }

    /** Adds a mod found by the host, e.g. the one it is loading. */
    public void add(String modId, String version) {
        mods.removeIf(mod -> mod.getModId().equals(modId));
        mods.add(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        });
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods);
    }
}
