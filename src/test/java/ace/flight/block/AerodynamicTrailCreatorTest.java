package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.FlightBlocksNeoForge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The player opens the trail creator and its menu buttons reshape, recolour and switch the trail. */
class AerodynamicTrailCreatorTest {
    private static final BlockPos POS = new BlockPos(-40, 64, 20);

    @Test
    void menuButtonsChangeTheTrailAndOddIdsAreRefused() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // Within a block or two of POS, close enough for the menu to stay valid.
        player.setPos(-39.5, 64.0, 20.5);
        level.setBlock(POS, FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR.get().defaultBlockState(), 3);
        AerodynamicTrailCreatorBlockEntity trail = (AerodynamicTrailCreatorBlockEntity) level.getBlockEntity(POS);
        ((AerodynamicTrailCreatorBlock) FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR.get()).useWithoutItem(level.getBlockState(POS),
                level, POS, player, new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
        AerodynamicTrailCreatorMenu menu = (AerodynamicTrailCreatorMenu) player.containerMenu;
        assertTrue(menu.stillValid(player));

        assertTrue(menu.clickMenuButton(player, 1));                  // length +1.0
        // Overwritten by the next click, so only the 12-bit colour is checked below.
        assertTrue(menu.clickMenuButton(player, 0x1000000 + 0xFF8000)); // 24-bit colour
        // Each 4-bit channel is multiplied by 17: 0x0, 0xF and 0x3 give 0, 255 and 51.
        assertTrue(menu.clickMenuButton(player, 1000 + 0x0F3));        // 12-bit colour: 0, 255, 51
        assertTrue(menu.clickMenuButton(player, 7));                   // min speed +5 m/s
        // Forty steps reach the floor from any default; clicks made at the floor are not asserted.
        for (int i = 0; i < 40; i++) menu.clickMenuButton(player, 4); // alpha down, floored at 8
        assertTrue(menu.clickMenuButton(player, AerodynamicTrailCreatorBlockEntity.BUTTON_TOGGLE_DEFAULT));

        // Default length 80 plus the one step.
        assertEquals(81.0, trail.length());
        assertEquals(0, trail.red());
        assertEquals(255, trail.green());
        assertEquals(51, trail.blue());
        assertEquals(8, trail.alpha());
        assertEquals(5.0, trail.minSpeedMetersPerSecond());
        assertFalse(trail.isActive());
        // The data slots the client screen reads carry the same values.
        assertEquals(810, menu.lengthTenths());
        assertEquals(51, menu.blue());
        assertFalse(menu.defaultEnabled());

        // Ids outside both ranges change nothing.
        assertFalse(menu.clickMenuButton(player, 5096));
        assertFalse(menu.clickMenuButton(player, -1));
        assertEquals(81.0, trail.length());

        // A redstone master switch flips the default: the disabled trail shows while powered.
        trail.applyRedstoneSignal(AerodynamicTrailCreatorBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        assertTrue(trail.isActive());
        assertTrue(menu.active());

        // Reset restores the trail shape and colour, but keeps the on/off default.
        menu.clickMenuButton(player, 8);
        assertEquals(80.0, trail.length());
        assertEquals(255, trail.red());
        assertEquals(AerodynamicTrailCreatorBlockEntity.DEFAULT_TRAIL_ALPHA, trail.alpha());
        assertFalse(trail.defaultEnabled());
    }
}
