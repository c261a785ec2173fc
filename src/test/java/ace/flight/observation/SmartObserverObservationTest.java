package ace.flight.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A smart observer set on a navigation terminal: the observation the mixin adds to the observer
 * picks a catalog condition and matches it against the terminal's captured observations.
 */
class SmartObserverObservationTest {
    private static final BlockPos TERMINAL = new BlockPos(330, 64, 330);
    /**
     * Prefix of every condition id this test picks from the catalog.
     */
    private static final String SCHEMA = "create_flight_control:navigation_terminal/";
    /** Create's smart observer block, lying on the floor so it watches the block below it. */
    private static final Block OBSERVER_BLOCK = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING);
        }
    };

    private SmartObserverObservationBehaviour observation;

    @BeforeEach
    void observerOnATerminalWithoutProfile() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        level.setBlock(TERMINAL, FlightBlocksNeoForge.NAVIGATION_TERMINAL.get().defaultBlockState(), Block.UPDATE_ALL);
        // One tick after placing, so the terminal has run before the observer is attached.
        level.tick(() -> true);
        // No block entity type; the observer sits directly above the terminal on its floor face.
        SmartObserverBlockEntity observer = new SmartObserverBlockEntity((BlockEntityType<?>) null, TERMINAL.above(),
                OBSERVER_BLOCK.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
        level.setBlockEntity(observer);
        observation = new SmartObserverObservationBehaviour(observer);
    }

    private void select(String condition) {
        // The selection value is the condition's index in the catalog.
        observation.setValue(FlightObservations.CATALOG.indexOf(SCHEMA + condition));
    }

    @Test
    void selectedConditionMatchesTheTerminalsState() {
        // Selection 0 is the observer's own signal: no state mode, nothing to match.
        assertFalse(observation.isStateMode());
        assertFalse(observation.matches());

        select("has_profile/false");
        assertTrue(observation.isStateMode());
        // The terminal has no profile, so has_profile/false holds.
        assertTrue(observation.matches());
        select("has_profile/true");
        assertFalse(observation.matches());
        select("phase/blocked");
        // Without a profile the terminal's phase reads as blocked.
        assertTrue(observation.matches());

        // Path conditions take a path number in 1..64 and match nothing without a running profile.
        select("current_path/equals");
        // 65 is past 64 and falls back to 1 rather than being capped at 64.
        observation.setArgument(65);
        assertEquals(1, observation.argument());
        observation.setArgument(3);
        assertEquals(3, observation.argument());
        // A valid path number still matches nothing without a running profile.
        assertFalse(observation.matches());
    }

    @Test
    void savedChoiceSurvivesAndAnUnknownOneNeverMatches() {
        select("has_profile/false");
        CompoundTag tag = new CompoundTag();
        // Written, reset to selection 0, then read back: the read alone must restore the choice.
        observation.write(tag, RegistryAccess.EMPTY, false);
        observation.setValue(0);
        observation.read(tag, RegistryAccess.EMPTY, false);
        assertTrue(observation.matches());
        assertEquals(FlightObservations.CATALOG.indexOf(SCHEMA + "has_profile/false"), observation.getValue());

        // A condition from a newer or removed schema stays selected (past the end) but never matches.
        tag.putString("CfcObservationCondition", SCHEMA + "gone/true");
        observation.read(tag, RegistryAccess.EMPTY, false);
        assertTrue(observation.isStateMode());
        assertFalse(observation.matches());
        // The unknown choice is kept at the catalog size plus one.
        assertEquals(FlightObservations.CATALOG.conditions().size() + 1, observation.getValue());
    }
}
