/*
 * Drives the createfc Lua API as ComputerCraft would. The compat class registers an API factory;
 * api(pos) asks ComputerCraftAPI for every API built for a computer at that position and keeps the
 * one named only "createfc"; call invokes the @LuaFunction method of a given name through
 * reflection. Setup builds one sub-level body over chunk (0, 0) and puts block entities both
 * inside and far outside its plot. The tests can then read the body state a computer on the body
 * reports, and the error messages for a computer off any body or with no block entity.
 */
package ace.flight.computercraft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The createfc Lua API, made by the registered factory and called by name as a computer's Lua would. */
class CreateFlightAPITest {
    private static final ServerLevel LEVEL = new MinecraftServer(RegistryAccess.EMPTY).overworld();
    /**
     * (1, 64, 1) lies inside the plot bounds (-3, 61, -3) to (4, 68, 4) given to createSubLevel;
     * OFF_BODY at (400, 64, 400) lies far outside them.
     */
    private static final BlockPos ON_BODY = new BlockPos(1, 64, 1);
    private static final BlockPos OFF_BODY = new BlockPos(400, 64, 400);

    @BeforeAll
    static void registerWithComputerCraftAndBuildABody() {
        // What the mod does at start when ComputerCraft is loaded.
        CreateFlightComputerCraftCompat.register();
        // The middle of block (0, 64, 0), passed both to the pose and to the mass tracker.
        Vector3d center = new Vector3d(0.5, 64.5, 0.5);
        // The pose puts the body at y 100 with no rotation, which is the position y and target
        // altitude the state later reports; the tracker's 1000 is the reported mass.
        ServerSubLevelContainer.getContainer(LEVEL).createSubLevel(new ChunkPos(0, 0), 2,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond(), center, new Vector3d(1, 1, 1)),
                new MassTracker(1000, center, new Matrix3d().scaling(1000)),
                new Vector3d(-3, 61, -3), new Vector3d(4, 68, 4));
        // Both computer positions get a block entity; (401, 64, 400), used in
        // badCallsRaiseLuaErrors, gets none.
        LEVEL.setBlockEntity(new Computer(ON_BODY));
        LEVEL.setBlockEntity(new Computer(OFF_BODY));
    }

    /**
     * Each call wraps a new anonymous computer system holding only the level and position, so two
     * calls for one position give two distinct API objects. The filter keeps the API whose name
     * list is exactly "createfc", and orElseThrow fails the test if registration produced none.
     */
    private static ILuaAPI api(BlockPos pos) {
        IComputerSystem computer = new IComputerSystem() {
            @Override public ServerLevel getLevel() { return LEVEL; }
            @Override public BlockPos getPosition() { return pos; }
        };
        return ComputerCraftAPI.createAPIs(computer).stream()
                .filter(api -> api.getNames().length == 1 && api.getNames()[0].equals("createfc"))
                .findFirst().orElseThrow();
    }

    /** Calls the API's Lua function of that name, as ComputerCraft does for createfc.name(...). */
    private static Object call(ILuaAPI api, String name, Object... args) throws LuaException {
        // getMethods lists public methods only, inherited ones included; the first one whose name
        // matches and that carries @LuaFunction is invoked, so same-named overloads are not told
        // apart by their arguments.
        for (Method method : api.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(LuaFunction.class)) {
                try {
                    return method.invoke(api, args);
                } catch (InvocationTargetException e) {
                    // A LuaException thrown by the function is unwrapped and rethrown as is, so
                    // tests can assert its message; any other cause fails the test as an
                    // AssertionError.
                    if (e.getCause() instanceof LuaException lua) throw lua;
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Reached when no public annotated method has that name.
        throw new AssertionError("no Lua function " + name);
    }

    @Test
    @SuppressWarnings("unchecked")
    void luaHoldsAltitudeAndReportsTheBodyTheComputerIsOn() throws LuaException {
        ILuaAPI api = api(ON_BODY);
        assertArrayEquals(new String[] {"createfc"}, api.getNames());

        // The facing is passed in upper case and reported back as "south"; with that forward
        // facing the yaw is checked by absolute value as 180, so either sign passes.
        call(api, "setBodyForwardFacing", "SOUTH");
        // Hold is switched on with the body at y 100, hence a target altitude of 100.
        call(api, "setAltitudeHold", true);
        Map<String, Object> state = (Map<String, Object>) call(api, "getBodyState");
        assertEquals(true, state.get("altitudeHold"));
        assertEquals(100.0, state.get("targetAltitude"));
        assertEquals(1000.0, state.get("mass"));
        assertEquals("south", state.get("bodyForwardFacing"));
        assertEquals(180.0, Math.abs((double) state.get("yaw")), 1e-9);
        assertEquals(100.0, ((Map<String, Double>) state.get("position")).get("y"));

        // A second API object for the same computer sees the same controller; hover drops the hold.
        call(api(ON_BODY), "setHoverDamper", true);
        assertEquals(false, ((Map<String, Object>) call(api, "getBodyState")).get("altitudeHold"));
    }

    @Test
    void badCallsRaiseLuaErrors() {
        assertTrue(assertThrows(LuaException.class, () -> call(api(ON_BODY), "setBodyForwardFacing", "up"))
                .getMessage().startsWith("Invalid facing"));
        // OFF_BODY has a block entity but lies outside every sub-level plot.
        assertEquals("This computer is not on a Sub-Level!",
                assertThrows(LuaException.class, () -> call(api(OFF_BODY), "setAltitudeHold", true)).getMessage());
        // This position has no block entity at all.
        assertEquals("No block entity at computer position",
                assertThrows(LuaException.class, () -> call(api(new BlockPos(401, 64, 400)), "enableController", true))
                        .getMessage());
    }

    /**
     * Gives each computer position a block entity; its type and state are null.
     */
    private static final class Computer extends BlockEntity {
        Computer(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }
    }
}
