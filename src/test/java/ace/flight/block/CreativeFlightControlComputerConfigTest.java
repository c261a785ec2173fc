/*
 * Starts a server through StandInLauncher with a connected player, places a creative control
 * computer, and sends SetCreativeFlightControlComputerConfigPayload through PacketDistributor to
 * see when the server applies it. The first test shows that a payload is ignored until
 * useWithoutItem opens the menu. It is then applied while the menu is open, and refused when a
 * figure is NaN. The second test drives the client screen's fixed-wing page through its widgets
 * and checks the CreativeFixedWingConfig that the apply button delivers.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.CreateFlightControlNeoForge;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.neoforge.client.CreativeFlightControlComputerScreen;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The creative computer's screen settings are taken only from a player who has its menu open. */
class CreativeFlightControlComputerConfigTest {
    /**
     * Each test puts the player 1.5 blocks along x from the computer it uses.
     */
    private static final BlockPos POS = new BlockPos(-60, 70, 90);

    /** The computer's current settings, with a new forward speed limit and the computer on by default. */
    private static SetCreativeFlightControlComputerConfigPayload settings(CreativeFlightControlComputerBlockEntity c, double maxVxPos) {
        // Every other field is copied back from the computer, so an accepted payload differs from
        // a refused one only in maxVxPos and isComputerEnabled.
        return new SetCreativeFlightControlComputerConfigPayload(POS,
                c.attitudeDefaultEnabled, c.attitudeMode.controlIndex(), c.bodyForwardFacing.controlIndex(), c.attitudeKp, c.attitudeKd,
                c.altitudeDefaultEnabled, c.altitudeMode, c.hasSetAltitude, c.altitudeKp, c.altitudeKd, c.presetAltitude,
                c.velocityDefaultEnabled, c.velocityKpX, c.velocityKpY, c.velocityKpZ, c.velocityKdX, c.velocityKdY, c.velocityKdZ,
                maxVxPos, c.maxVxNeg, c.maxVyPos, c.maxVyNeg, c.maxVzPos, c.maxVzNeg,
                c.angularDefaultEnabled, c.angularKpX, c.angularKpY, c.angularKpZ, c.angularKdX, c.angularKdY, c.angularKdZ,
                c.maxWxPos, c.maxWxNeg, c.maxWyPos, c.maxWyNeg, c.maxWzPos, c.maxWzNeg,
                c.considerGravity, c.sonicBoomEnabled, c.sonicBoomSpeedThreshold, c.sonicBoomVolumeMultiplier,
                c.getFixedWingConfig(), true);
    }

    @Test
    void settingsApplyOnlyThroughTheOpenMenu() throws Exception {
        // The launcher is given the mod's entry class by name and returns the running server's
        // overworld.
        ServerLevel level = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        player.setPos(-58.5, 70, 90.5);
        level.setBlock(POS, FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        CreativeFlightControlComputerBlockEntity computer = (CreativeFlightControlComputerBlockEntity) level.getBlockEntity(POS);

        // Without the menu open nothing changes.
        PacketDistributor.sendToServer(settings(computer, 2.0));
        // The limit keeps its default of 5.0 and the computer stays off, because no menu is open.
        assertEquals(5.0, computer.maxVxPos);
        assertFalse(computer.isComputerEnabled());

        ((CreativeFlightControlComputerBlock) FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER.get())
                .useWithoutItem(level.getBlockState(POS), level, POS, player, null);
        // The check runs straight after sendToServer, so the payload is handled by the time the
        // call returns; 8.0 arrives and the trailing true switches the computer on.
        PacketDistributor.sendToServer(settings(computer, 8.0));
        assertEquals(8.0, computer.maxVxPos);
        assertTrue(computer.isComputerEnabled());

        // A non-finite figure is refused whole.
        PacketDistributor.sendToServer(settings(computer, Double.NaN));
        // A NaN limit leaves the previous 8.0 in place.
        assertEquals(8.0, computer.maxVxPos);
        player.closeContainer();
    }

    @Test
    void fixedWingSettingsSetInTheScreenArrive() throws Exception {
        ServerLevel level = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // Four blocks along z from the first test's position, with the player again 1.5 blocks
        // along x.
        BlockPos pos = POS.offset(0, 0, 4);
        player.setPos(-58.5, 70, 94.5);
        level.setBlock(pos, FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        CreativeFlightControlComputerBlockEntity computer = (CreativeFlightControlComputerBlockEntity) level.getBlockEntity(pos);
        ((CreativeFlightControlComputerBlock) FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER.get())
                .useWithoutItem(level.getBlockState(pos), level, pos, player, null);
        // The screen is built on the menu open for the server player, with the client player's
        // inventory.
        Minecraft client = Minecraft.getInstance();
        CreativeFlightControlComputerScreen screen = new CreativeFlightControlComputerScreen(
                (CreativeFlightControlComputerMenu) player.containerMenu, client.player.getInventory(), Component.literal("Computer"));
        client.setScreen(screen);

        // Widgets are looked up by message text equal to the translation key; the page button must
        // come before the airframe and wing controls.
        click(screen, "gui.create_flight_control.fcc.page.fixed_wing");
        click(screen, "gui.create_flight_control.fcc.airframe.general"); // to fixed-wing
        String wing = "screen.create_flight_control.creative_flight_control_computer.wing.";
        // Values go in as text: v1 12, vr 20, climb 15.
        box(screen, wing + "v1").setValue("12");
        box(screen, wing + "vr").setValue("20");
        box(screen, "gui.create_flight_control.fcc.wing.climb").setValue("15");
        // Apply sends the payload; the expected config has fixed-wing set to true, 12.0, 20.0 and
        // the whole number 15.
        click(screen, "screen.create_flight_control.common.apply");

        // DEFAULT supplies every field that the screen left untouched.
        CreativeFixedWingConfig d = CreativeFixedWingConfig.DEFAULT;
        assertEquals(new CreativeFixedWingConfig(true, 12.0, 20.0, 15, d.takeoffHeight(), d.approachHeight(), d.glideDegrees(),
                d.stabilizationDistance(), d.simulateLift(), d.minimumTurnRadius(), d.axialDemand()), computer.getFixedWingConfig());
    }

    /**
     * Takes the first EditBox whose message equals the key; orElseThrow fails the test when none
     * matches.
     */
    private static EditBox box(Screen screen, String key) {
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .filter(box -> box.getMessage().getString().equals(key)).findFirst().orElseThrow();
    }

    /**
     * Only active widgets count, so a hidden or disabled control with the same label is skipped.
     */
    private static void click(Screen screen, String key) {
        AbstractWidget button = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.isActive() && w.getMessage().getString().equals(key)).findFirst().orElseThrow();
        // On the widget itself: the screen scales window clicks onto its canvas.
        button.mouseClicked(button.getX() + 2, button.getY() + 2, 0);
    }
}
