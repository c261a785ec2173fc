// Stand-in for Ponder's PonderIndex: only the members this mod calls.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.ponder.api.registration.PonderPlugin;

/** The plugins that add scenes and tags. */
public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();

    public static synchronized void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static synchronized void forEachPlugin(Consumer<PonderPlugin> consumer) {
        PLUGINS.forEach(consumer);
    }
}
