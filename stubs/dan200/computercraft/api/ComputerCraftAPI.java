// Stand-in for ComputerCraft's ComputerCraftAPI: only the members this mod calls.
package dan200.computercraft.api;

public class ComputerCraftAPI {
}
