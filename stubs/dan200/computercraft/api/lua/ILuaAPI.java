// Stand-in for ComputerCraft's ILuaAPI: only the members this mod calls.
package dan200.computercraft.api.lua;

public interface ILuaAPI {
}
