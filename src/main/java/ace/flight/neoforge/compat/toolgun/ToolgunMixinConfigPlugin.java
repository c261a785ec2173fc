/*
 * Mixin config plugin that allows the toolgun blueprint mixins to apply only when the toolgun mod
 * is in the loading mod list and ToolgunAbi's classpath probe reports compatibility. The result is
 * kept for shouldApplyMixin and is also published through a static flag that other code can read.
 * The log records an incompatible ABI as a warning, the audited version as info, and any other
 * compatible version as a warning.
 */
package ace.flight.neoforge.compat.toolgun;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ToolgunMixinConfigPlugin implements IMixinConfigPlugin {

    private static final String TOOLGUN_MOD_ID = "create_aeronautics_toolgun";
    /**
     * Affects only the log message; any version that passes the probe is enabled.
     */
    private static final String AUDITED_REFERENCE_VERSION = "0.3.6";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile so that readers on other threads see the value set in onLoad; it stays false until
     * onLoad runs.
     */
    private static volatile boolean compatibilityEnabled;

    private boolean enabled;

    public static boolean isCompatibilityEnabled() {
        return compatibilityEnabled;
    }

    @Override
    public void onLoad(String mixinPackage) {
        // Takes the version of the first mod whose id matches.
        Optional<String> installedVersion = FMLLoader.getLoadingModList()
                .getMods()
                .stream()
                .filter(mod -> TOOLGUN_MOD_ID.equals(mod.getModId()))
                .map(IModInfo::getVersion)
                .map(Object::toString)
                .findFirst();

        // When the mod is absent, both flags are cleared without probing and nothing is logged.
        if (installedVersion.isEmpty()) {
            enabled = false;
            compatibilityEnabled = false;
            return;
        }

        ToolgunAbi.ProbeResult probe = ToolgunAbi.probeMixinClasspath();
        enabled = probe.compatible();
        compatibilityEnabled = enabled;

        String version = installedVersion.orElseThrow();
        if (!enabled) {
            LOGGER.warn(
                    "[Create Flight Control] Toolgun {} is installed, but CFC blueprint compatibility has been disabled because its ABI is incompatible: {}",
                    version,
                    probe.detail()
            );
        } else if (AUDITED_REFERENCE_VERSION.equals(version)) {
            LOGGER.info(
                    "[Create Flight Control] Toolgun {} blueprint compatibility enabled; the required ABI is present.",
                    version
            );
        } else {
            LOGGER.warn(
                    "[Create Flight Control] Toolgun {} matches the required blueprint ABI, so compatibility is enabled; this version has not received a dedicated runtime audit.",
                    version
            );
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the refmap setting to the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Allows only the one pipeline target class, and only while compatibility is enabled.
        return enabled
                && "com.enxv.aeronauticsstructuretool.blueprint.compat.BlockEntityCompatibilityPipeline"
                .equals(targetClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }
}
