// Stand-in for ComputerCraft's LuaFunction: only the members this mod calls.
package dan200.computercraft.api.lua;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface LuaFunction {
}
