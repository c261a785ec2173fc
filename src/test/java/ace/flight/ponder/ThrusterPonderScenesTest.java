/*
 * Starts the mod and makes sure Create's blocks exist, then collects the scenes registered by the
 * Ponder plugin whose mod id is create_flight_control. Each scene is programmed into a new Ponder
 * world over a 5 by 5 by 5 grid and ticked until it finishes. Every final grid must hold a smart
 * vector thruster block, and the fuel input scene must end with a two-high tank and a thruster
 * facing west.
 */
package ace.flight.ponder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.SmartVectorThrusterBlock;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import java.util.ArrayList;
import java.util.List;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper.StoryBoardEntry;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scenes the mod's Ponder plugin registers play to their end in a Ponder world. */
class ThrusterPonderScenesTest {
    private static final PonderSceneRegistrationHelper<ResourceLocation> SCENES = new PonderSceneRegistrationHelper<>();

    @BeforeAll
    static void startAndCollectTheModsScenes() throws Exception {
        StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge");
        // Create registers its blocks (cogwheel, pump, pipe, tank, motor) when it loads.
        AllBlocks.FLUID_TANK.get();
        // Only the plugin with this mod id registers, so the entries contain none of Create's own
        // scenes.
        PonderIndex.forEachPlugin(plugin -> {
            if (plugin.getModId().equals("create_flight_control")) plugin.registerScenes(SCENES);
        });
    }

    private static PonderScene play(StoryBoardEntry<ResourceLocation> entry) {
        // Each scene gets its own new world with empty registry access, so no blocks carry over
        // between scenes.
        PonderScene scene = new PonderScene(new PonderLevel(RegistryAccess.EMPTY));
        entry.board().program(new SceneBuilder(scene), new SceneBuildingUtil(5, 5, 5));
        // The cap of 20,000 ticks makes a scene that never finishes fail on its schematic path
        // instead of looping forever.
        for (int tick = 0; tick < 20_000 && !scene.isFinished(); tick++) scene.tick();
        assertTrue(scene.isFinished(), entry.schematicPath());
        return scene;
    }

    @Test
    void everyRegisteredScenePlaysToItsEndWithAThrusterShown() {
        // Two story boards for the large thruster, and the control scene for each of six thrusters.
        assertEquals(8, SCENES.getEntries().size());
        for (var entry : SCENES.getEntries()) {
            PonderScene scene = play(entry);
            List<ResourceLocation> shown = new ArrayList<>();
            // y starts at 1, which leaves layer 0 out of the search.
            for (int x = 0; x < 5; x++)
                for (int y = 1; y < 5; y++)
                    for (int z = 0; z < 5; z++)
                        shown.add(BuiltInRegistries.BLOCK.getKey(
                                scene.getWorld().getBlockState(new BlockPos(x, y, z)).getBlock()));
            // A null key is skipped, and the prefix match accepts every block id that begins with
            // smart_vector_thruster.
            assertTrue(shown.stream().anyMatch(id -> id != null && id.getPath().startsWith("smart_vector_thruster")),
                    entry.schematicPath() + " ends without its thruster: " + shown);
        }
    }

    @Test
    void fuelInputEndsWithATwoHighTankBesideThrustersFacedAsSet() {
        var entry = SCENES.getEntries().stream()
                .filter(e -> e.schematicPath().equals("smart_vector_thruster/fuel_input")).findFirst().orElseThrow();
        PonderScene scene = play(entry);
        // The lower block must have a bottom but no top and the window shape, and the upper block
        // a top but no bottom, which together describe a single two-high tank.
        BlockState lower = scene.getWorld().getBlockState(new BlockPos(1, 1, 0));
        BlockState upper = scene.getWorld().getBlockState(new BlockPos(1, 2, 0));
        assertTrue(AllBlocks.FLUID_TANK.has(lower) && AllBlocks.FLUID_TANK.has(upper));
        assertEquals(List.of(true, false, FluidTankBlock.Shape.WINDOW), List.of(lower.getValue(FluidTankBlock.BOTTOM),
                lower.getValue(FluidTankBlock.TOP), lower.getValue(FluidTankBlock.SHAPE)));
        assertEquals(List.of(false, true), List.of(upper.getValue(FluidTankBlock.BOTTOM), upper.getValue(FluidTankBlock.TOP)));
        // The thruster at (2, 1, 2) must face west.
        assertEquals(Direction.WEST, scene.getWorld().getBlockState(new BlockPos(2, 1, 2)).getValue(SmartVectorThrusterBlock.FACING));
    }
}
