// Stand-in for ComputerCraft's ILuaAPI: only the members this mod calls.
package dan200.computercraft.api.lua;

/**
 * A global API object made available to every computer under its names.
 */
public interface ILuaAPI {
    String[] getNames();

    default void startup() {
    }

    default void update() {
    }

    default void shutdown() {
    }
}
