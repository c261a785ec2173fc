/*
 * Places an altitude hold block on the server, opens its screen on the client over a menu that the
 * block entity creates, types gains into the screen's first two edit boxes and clicks its last
 * icon button. The assertions read kp and kd straight off the server block entity, so the click
 * has to carry the typed text to the server before they run, and the screen has to close.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AltitudeHoldMenu;
import ace.flight.neoforge.CreateFlightControlNeoForge;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.foundation.gui.widget.IconButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The altitude hold screen sends what is typed into it to the block on the server. */
class AltitudeHoldScreenTest {
    @Test
    void confirmSendsTypedGainsToTheServerBlock() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        ServerLevel level = started.server().overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        level.setBlock(pos, FlightBlocksNeoForge.ALTITUDE_HOLD.get().defaultBlockState(), Block.UPDATE_ALL);
        AltitudeHoldBlockEntity hold = (AltitudeHoldBlockEntity) level.getBlockEntity(pos);
        // The first server player is moved beside the block (x 41.5 against the block's 40), next
        // to the block whose menu the client opens.
        level.getServer().getPlayerList().getPlayers().getFirst().setPos(41.5, 70, 40.5);

        Minecraft client = Minecraft.getInstance();
        AltitudeHoldMenu menu = (AltitudeHoldMenu) hold.createMenu(1, client.player.getInventory(), client.player);
        AltitudeHoldScreen screen = new AltitudeHoldScreen(menu, client.player.getInventory(), Component.literal("Altitude Hold"));
        client.setScreen(screen);

        // Edit boxes are taken in the order children() lists them, so this test depends on P
        // coming first and D second.
        var boxes = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue("42"); // P
        boxes.get(1).setValue("7.5"); // D
        var buttons = screen.children().stream().filter(IconButton.class::isInstance).map(AbstractWidget.class::cast).toList();
        AbstractWidget confirm = buttons.getLast();
        // A point two pixels in from the button's top-left corner lands inside it, and button 0 is
        // the left mouse button.
        screen.mouseClicked(confirm.getX() + 2, confirm.getY() + 2, 0);

        assertEquals(42.0, hold.kp, 1e-9);
        assertEquals(7.5, hold.kd, 1e-9);
        assertNull(client.screen);
    }
}
