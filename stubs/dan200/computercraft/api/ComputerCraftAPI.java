// Stand-in for ComputerCraft's ComputerCraftAPI: only the members this mod calls.
package dan200.computercraft.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;

/**
 * Keeps the registered API factories; each computer makes its API objects from them.
 */
public final class ComputerCraftAPI {
    private static final List<Function<IComputerSystem, ILuaAPI>> API_FACTORIES = new CopyOnWriteArrayList<>();

    private ComputerCraftAPI() {
    }

    public static void registerAPIFactory(Function<IComputerSystem, ILuaAPI> factory) {
        API_FACTORIES.add(factory);
    }

    /** The API objects for one computer, one per registered factory that gives one. */
    public static List<ILuaAPI> createAPIs(IComputerSystem computer) {
        return API_FACTORIES.stream().map(factory -> factory.apply(computer)).filter(api -> api != null).toList();
    }
}
