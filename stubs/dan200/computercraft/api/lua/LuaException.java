// Stand-in for ComputerCraft's LuaException: only the members this mod calls.
package dan200.computercraft.api.lua;

public class LuaException {
}
