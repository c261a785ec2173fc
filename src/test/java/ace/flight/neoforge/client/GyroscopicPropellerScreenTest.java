/*
 * Opens the gyroscopic propeller screen over a menu bound to a minimal IFCCThruster block entity,
 * which keeps its linked and reverse-allowed flags in plain fields. The test clicks the reverse
 * toggle off and then apply, and checks that the setting reached the propeller. It then sends
 * SetGyroscopicPropellerConfigPayload directly, once while the propeller reports itself unlinked
 * and once while it reports itself linked. This shows that the server changes the reverse flag
 * only in the linked case.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCThruster;
import ace.flight.block.GyroscopicPropellerMenu;
import ace.flight.neoforge.CreateFlightControlNeoForge;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The gyroscopic propeller screen turns reversal off on the propeller a computer drives. */
class GyroscopicPropellerScreenTest {
    /** What the propeller bearing mixin makes of the bearing: a reverse-configurable, linkable thruster. */
    private static final class Propeller extends BlockEntity implements IFCCThruster {
        /**
         * Starts out linked so that the screen's first apply is accepted, and the test later
         * clears it by hand.
         */
        boolean linked = true;
        boolean allowReverse = true;

        Propeller(BlockPos pos) {
            // There is no block entity type and the block state is air, because the entity goes
            // into the level through setBlockEntity rather than by placing a block.
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override public boolean supportsFCCReverseConfig() { return true; }
        @Override public boolean isFCCReverseAllowed() { return allowReverse; }
        @Override public void setFCCReverseAllowed(boolean allowed) { allowReverse = allowed; }
        @Override public boolean isFCCLinked() { return linked; }
        /**
         * Ignores both positions and only marks the propeller as linked again.
         */
        @Override public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) { linked = true; }
        @Override public void clearFCCLinked() { linked = false; }
        @Override public Direction getFCCNozzleDir() { return Direction.DOWN; }
        @Override public float getFCCMaxThrust() { return 100f; }
        @Override public float getFCCHalfAngleDeg() { return 12f; }
        @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
        @Override public boolean isFCCActive() { return true; }
        @Override public void setFCCAllocatedForce(double[] force) { }
    }

    @Test
    void toggleAndApplyReachTheLinkedPropellerOnly() throws Exception {
        StandInLauncher.Started started = StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        ServerLevel level = started.server().overworld();
        // Worked example: -70000 lies outside the signed 16-bit range of -32768 to 32767, so the X
        // coordinate has to survive the split and the rejoin for the payload to name this
        // position.
        BlockPos pos = new BlockPos(-70000, 70, 60); // beyond 16 bits: the menu splits ints over two slots
        Propeller propeller = new Propeller(pos);
        level.setBlockEntity(propeller);
        level.getServer().getPlayerList().getPlayers().getFirst().setPos(pos.getX() + 1.5, 70, 60.5);

        Minecraft client = Minecraft.getInstance();
        GyroscopicPropellerMenu menu = new GyroscopicPropellerMenu(1, client.player.getInventory(), propeller);
        GyroscopicPropellerScreen screen = new GyroscopicPropellerScreen(menu, client.player.getInventory(), Component.literal("Propeller"));
        client.setScreen(screen);
        // Buttons are taken in children() order, with index 0 as the reverse toggle and index 1 as
        // apply.
        var buttons = screen.children().stream().filter(Button.class::isInstance).map(AbstractWidget.class::cast).toList();
        click(screen, buttons.get(0)); // reverse: on -> off
        click(screen, buttons.get(1)); // apply

        assertFalse(propeller.allowReverse);

        // Once unlinked from its computer the propeller ignores the setting.
        propeller.linked = false;
        // The assertion straight after each send relies on the payload being handled before
        // sendToServer returns in this setup.
        PacketDistributor.sendToServer(new SetGyroscopicPropellerConfigPayload(pos, true));
        assertFalse(propeller.allowReverse);
        propeller.linked = true;
        PacketDistributor.sendToServer(new SetGyroscopicPropellerConfigPayload(pos, true));
        assertTrue(propeller.allowReverse);
    }

    /**
     * Presses the left button two pixels inside the widget's top-left corner.
     */
    private static void click(GyroscopicPropellerScreen screen, AbstractWidget button) {
        screen.mouseClicked(button.getX() + 2, button.getY() + 2, 0);
    }
}
