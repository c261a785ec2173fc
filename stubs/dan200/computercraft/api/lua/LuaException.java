// Stand-in for ComputerCraft's LuaException: only the members this mod calls.
package dan200.computercraft.api.lua;

/**
 * An error reported back to the Lua caller.
 */
public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
