/*
 * Starts the mod once and checks what its startup registers under the create_flight_control
 * namespace. It expects three blocks identical to the holders in FlightBlocksNeoForge, with a
 * block entity type and a menu for each. It also expects a handler on one serverbound and one
 * clientbound payload, exactly one createfc command root, and at least one config on the mod
 * container.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class CreateFlightControlNeoForgeStartTest {
    @Test
    void startRegistersBlocksWithTheirBlockEntitiesMenusPayloadsAndCommand() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        assertSame(CreateFlightControlNeoForge.class, started.mod().getClass());

        // assertSame checks identity, so the registry entry must be the very object the holder
        // returns, not merely an equal one.
        assertSame(FlightBlocksNeoForge.CONTROL_COMPUTER.get(), BuiltInRegistries.BLOCK.get(id("flight_control_computer")));
        assertSame(FlightBlocksNeoForge.ATTITUDE_HOLD.get(), BuiltInRegistries.BLOCK.get(id("attitude_hold")));
        assertSame(FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), BuiltInRegistries.BLOCK.get(id("navigation_terminal")));
        for (String name : new String[]{"flight_control_computer", "attitude_hold", "navigation_terminal"}) {
            assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id(name)), name);
            assertNotNull(BuiltInRegistries.MENU.get(id(name)), name);
        }

        assertNotNull(NetworkRegistry.getServerbound().get(id("set_attitude_hold_config")).handler());
        assertNotNull(NetworkRegistry.getClientbound().get(id("sync_mouse_flight_target")).handler());
        // Counting root children by name makes a duplicate createfc registration fail the test
        // just as a missing one would.
        assertEquals(1, started.commands().getRoot().getChildren().stream()
                .filter(node -> node.getName().equals("createfc")).count());
        assertTrue(started.container().getConfigs().size() >= 1);
    }

    /**
     * Builds an id in the mod's namespace, for example id("attitude_hold") gives
     * create_flight_control:attitude_hold.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
    }
}
