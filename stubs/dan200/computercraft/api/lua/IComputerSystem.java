// Stand-in for ComputerCraft's IComputerSystem: only the members this mod calls.
package dan200.computercraft.api.lua;

public class IComputerSystem {
}
