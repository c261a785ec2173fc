/*
 * Checks that the computer's AFN page takes a frequency board by shift-click. A world is started
 * with the mod and a computer is placed. A board goes into the player's first inventory slot. The
 * menu is opened with a bare-hand click and switched to the AFN page by a request. The quick move
 * must then land the board in the computer's first board slot.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** On the computer's AFN page the player shift-clicks an AFN frequency board from the hotbar into the first board slot. */
class FlightControlComputerFrequencyBoardTest {
    /**
     * The player is set two blocks south of this block's centre, at the same x.
     */
    private static final BlockPos FCC = new BlockPos(-200, 64, 180);

    @Test
    void frequencyBoardIsFittedFromTheHotbar() throws Exception {
        // The mod's entry class is named so the launcher brings up a server with its content, and
        // the overworld is the level used throughout.
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        player.setPos(-199.5, 64, 182.5);
        level.setBlock(FCC, FlightBlocksNeoForge.CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        FlightControlComputerBlockEntity fcc = (FlightControlComputerBlockEntity) level.getBlockEntity(FCC);
        // The board's id is in another mod's namespace, and the item is fetched from the registry
        // by that id.
        ResourceLocation board = ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board");
        player.getInventory().setItem(0, new ItemStack(BuiltInRegistries.ITEM.get(board)));

        ((FlightControlComputerBlock) FlightBlocksNeoForge.CONTROL_COMPUTER.get()).useWithoutItem(level.getBlockState(FCC),
                level, FCC, player, new BlockHitResult(Vec3.atCenterOf(FCC), Direction.UP, FCC, false));
        // The request carries the id of the menu that the click just opened, so the computer's
        // menu must be open before it is sent.
        PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(player.containerMenu.containerId));
        player.containerMenu.quickMoveStack(player, 29); // hotbar slot 0 on the AFN page

        assertEquals(board, BuiltInRegistries.ITEM.getKey(fcc.getAfnFrequencyItems().getItem(0).getItem()));
        // Closing the menu and emptying slot 0 return the player to how it was before the test.
        player.closeContainer();
        player.getInventory().setItem(0, ItemStack.EMPTY);
    }
}
