/*
 * Scripts Ponder tutorial scenes for the Smart Vector Thruster. Each public method receives a
 * SceneBuilder and SceneBuildingUtil and queues a timed run of world edits, overlays and idles.
 * installing, fuelInput and control chain several chapters: each hides the previous blocks, clears
 * the 5x5 working area and stages the next setup. The other five methods replay single chapters on
 * their own. Private helpers build block states from string ids and property pairs, write thruster
 * block-entity NBT to stage nozzle, fuel, force and cluster data, and configure or fill Create
 * fluid tanks. Sections stored further along X are slid back into view, so their NBT edits must
 * target the mapped positions from source.
 */
package ace.flight.ponder.scenes;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Optional;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static scene entry points and helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class ThrusterScenes {
    /**
     * Base camera yaw in degrees; setInitialCameraY adds each scene's relative angle to it, so 90
     * gives 235 and 180 gives 325.
     */
    private static final float DEFAULT_CAMERA_Y_ROTATION = 145.0f;
    /**
     * Shared palette for every Flight Control Tool Gun selection outline, so selections look alike
     * across all scenes.
     */
    private static final PonderPalette TOOL_GUN_SELECTION = PonderPalette.INPUT;
    /**
     * X offset of the stored pipe rig used by fuelInput: the region x 10..13 is shown and moved by
     * -10, so it appears at x 0..3.
     */
    private static final int FUEL_PIPE_SOURCE_X = 10;
    /**
     * X offset of the stored tank-link rig used by fuelInput: the region x 20..24 is shown and
     * moved by -20, so it appears at x 0..4.
     */
    private static final int FUEL_TANK_LINK_SOURCE_X = 20;

    private ThrusterScenes() {
    }

    /**
     * Two chapters: first a single thruster receives its nozzle and the GUI hint is shown, then
     * four thrusters are placed, rewritten as a 2x2 cluster and given nozzles one by one.
     */
    public static void installing(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_installing", "Installing a Smart Vector Thruster");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        // 180 degrees relative to the base yaw, so the camera starts at 325 degrees and faces the
        // thruster's south side where the nozzle hints point.
        setInitialCameraY(scene, 180.0f);
        // The plate is overwritten with the checkerboard before showBasePlate, so the plate
        // appears already patterned rather than switching after it shows.
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(3);

        // This cell is reused as the cluster controller in the second chapter, which is why that
        // chapter clears the area first.
        BlockPos nozzleThruster = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().position(nozzleThruster), Direction.DOWN);
        scene.idle(6);
        scene.overlay().showText(39)
                .text("A regular Smart Vector Thruster needs a nozzle before it can produce thrust.")
                .pointAt(util.vector().topOf(nozzleThruster))
                .placeNearTarget();
        // The string is the outline's slot key; later outlines use different keys so they do not
        // replace this one.
        scene.overlay().showOutline(PonderPalette.BLUE, "bare_thruster", util.select().position(nozzleThruster), 39);
        scene.idle(42);
        // The hint sits 0.05 blocks off the south face so the icon does not clip into the block.
        scene.overlay().showControls(util.vector().blockSurface(nozzleThruster, Direction.SOUTH, 0.05f), Pointing.RIGHT, 30)
                .rightClick()
                .withItem(item("smart_vector_thruster_nozzle"));
        scene.overlay().showText(30)
                .text("Hold a Smart Vector Thruster Nozzle and right-click the thruster to install it.")
                .pointAt(util.vector().blockSurface(nozzleThruster, Direction.SOUTH))
                .placeNearTarget();
        scene.idle(33);
        // Only the NBT flag changes; the block state stays the same, and the redraw flag makes the
        // nozzle model appear.
        installNozzle(scene, util, nozzleThruster);
        scene.effects().indicateSuccess(nozzleThruster);
        scene.overlay().showText(33)
                .text("After installation, the nozzle model is rendered and the thruster can become active when fueled.")
                .pointAt(util.vector().blockSurface(nozzleThruster, Direction.SOUTH))
                .placeNearTarget();
        scene.idle(36);

        // No withItem here, so the hint shows an empty-hand right-click, matching the GUI text
        // below.
        scene.overlay().showControls(util.vector().blockSurface(nozzleThruster, Direction.UP, 0.05f), Pointing.DOWN, 28)
                .rightClick();
        scene.overlay().showText(42)
                .text("Empty-hand right-click opens the Smart Vector Thruster GUI for configuration.")
                .pointAt(util.vector().topOf(nozzleThruster))
                .placeNearTarget();
        scene.idle(45);

        // The keyframe lets the viewer jump straight to the cluster chapter.
        scene.addKeyframe();
        // Hides every layer above the plate (y 1..4) across the whole 5x5 area, sliding it upward.
        scene.world().hideSection(util.select().fromTo(0, 1, 0, 4, 4, 4), Direction.UP);
        scene.idle(12);
        // Runs after the hide animation and replaces the hidden blocks with air. The cluster
        // chapter therefore rebuilds at (2,1,2) from nothing instead of inheriting the earlier
        // thruster's hasNozzle flag.
        clearWorkingArea(scene, util);
        scene.idle(6);

        BlockPos controller = util.grid().at(2, 1, 2);
        // The order controller, west, above, west-above matches formSmartVector2x2Cluster's member
        // order, so index 0 is always the controller.
        BlockPos[] clusterMembers = {
                controller,
                controller.west(),
                controller.above(),
                controller.west().above()
        };
        scene.overlay().showText(55)
                .text("To build a 2x2 Smart Vector Thruster, place four Smart Vector Thrusters in a square and install a nozzle on each one.")
                .pointAt(util.vector().centerOf(controller))
                .placeNearTarget();
        scene.idle(18);

        // Each member first appears as a plain single thruster with its own placement hint. Each
        // call costs 12 ticks, so the four placements take 48 ticks.
        for (BlockPos member : clusterMembers) {
            placeClusterThruster(scene, util, member);
        }
        // Rewrites the four placed blocks as one cluster in a single step, with no idle between
        // members. This also resets hasNozzle to false so the nozzle loop below has visible work
        // to do.
        formSmartVector2x2Cluster(scene, util, controller);
        scene.idle(12);

        // The hint is drawn on the controller's south face on every pass, while installNozzle
        // targets each member in turn. Each pass takes 18 ticks.
        for (BlockPos member : clusterMembers) {
            scene.overlay().showControls(util.vector().blockSurface(controller, Direction.SOUTH, 0.05f), Pointing.RIGHT, 16)
                    .rightClick()
                    .withItem(item("smart_vector_thruster_nozzle"));
            scene.idle(8);
            installNozzle(scene, util, member);
            scene.idle(10);
        }

        scene.effects().indicateSuccess(controller);
        // fromTo(west, above) spans x 1..2, y 1..2 at z 2, which covers exactly the four cluster
        // members.
        scene.overlay().showOutline(PonderPalette.GREEN, "clustered_thruster",
                util.select().fromTo(controller.west(), controller.above()), 48);
        scene.overlay().showText(58)
                .text("The four matching engines form a 2x2 cluster. Install all four nozzles to enable its 48,000 pN default maximum thrust.")
                .pointAt(util.vector().centerOf(controller))
                .placeNearTarget();
        scene.idle(62);
        scene.addKeyframe();
        scene.markAsFinished();
    }

    /**
     * Three chapters: fuel types arriving through a pipe rig, linking and relinking a remote tank
     * with the tool gun, and fuel spreading across adjacent thrusters from one linked tank.
     */
    public static void fuelInput(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_fuel_input", "Smart Vector Thruster Fuel Input");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);
        // Clears the working area before the stored rig is slid in, so nothing already there
        // overlaps it.
        clearWorkingArea(scene, util);
        scene.idle(6);

        BlockPos pipeThruster = util.grid().at(1, 1, 2);
        // NBT edits must reach the stored copy's block entity at x 11, because moveSection only
        // shifts where the section is drawn.
        BlockPos pipeThrusterSource = source(pipeThruster, FUEL_PIPE_SOURCE_X);
        BlockPos upperPipe = util.grid().at(1, 3, 2);
        ElementLink<WorldSectionElement> pipeSection = scene.world().showIndependentSection(
                util.select().fromTo(FUEL_PIPE_SOURCE_X, 1, 0, FUEL_PIPE_SOURCE_X + 3, 3, 3),
                Direction.DOWN);
        // A duration of 0 places the section at its display position instantly instead of
        // animating the slide.
        scene.world().moveSection(pipeSection, util.vector().of(-FUEL_PIPE_SOURCE_X, 0, 0), 0);
        // Spins the rig's pumps, motors and cogwheels in the stored copy, using the same offset as
        // the section.
        setFuelPipeKinetics(scene, util, FUEL_PIPE_SOURCE_X);
        scene.world().modifyBlockEntityNBT(util.select().position(pipeThrusterSource), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
        scene.idle(12);
        scene.overlay().showText(70)
                .text("The side faces perpendicular to the nozzle axis can receive fuel from Create fluid pipes.")
                .pointAt(util.vector().blockSurface(pipeThruster, Direction.UP))
                .placeNearTarget();
        // Draws the fuel path from the top pipe straight down to the thruster's side.
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(upperPipe), util.vector().centerOf(pipeThruster), 70);
        scene.idle(75);

        // A fixed point beside the pipe rig where every fuel bucket icon is drawn, so the four
        // hints stack in one spot.
        Vec3 bucketAnchor = util.vector().of(2.6, 2.15, 0.7);
        // Each showFuelBucket call idles 34 ticks, so the four fuel hints play one after another.
        // Missing Create Diesel Generators items fall back to an empty bucket.
        showFuelBucket(scene, util, upperPipe, bucketAnchor, new ItemStack(Items.LAVA_BUCKET), "Lava is valid thruster fuel.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "diesel_bucket", Items.BUCKET),
                "Diesel is valid thruster fuel and is more efficient than lava.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "biodiesel_bucket", Items.BUCKET),
                "Biodiesel is valid thruster fuel and is more efficient than lava.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "gasoline_bucket", Items.BUCKET),
                "Gasoline is valid thruster fuel and has the highest efficiency.");
        scene.addKeyframe();

        // Hides the moved pipe section through its link, since it was shown as an independent
        // section.
        scene.world().hideIndependentSection(pipeSection, Direction.UP);
        scene.idle(12);
        clearWorkingArea(scene, util);
        BlockPos shortTank = util.grid().at(2, 1, 0);
        BlockPos tallTank = util.grid().at(0, 1, 2);
        BlockPos tankThruster = util.grid().at(2, 1, 2);
        // All three stored positions sit at x + 20. For example, the tall tank at (0,1,2) is
        // edited at (20,1,2).
        BlockPos shortTankSource = source(shortTank, FUEL_TANK_LINK_SOURCE_X);
        BlockPos tallTankSource = source(tallTank, FUEL_TANK_LINK_SOURCE_X);
        BlockPos tankThrusterSource = source(tankThruster, FUEL_TANK_LINK_SOURCE_X);
        // Region x 20..24, y 1..2, z 0..2 holds both tanks and the thruster; y 2 covers the upper
        // half of the tall tank.
        ElementLink<WorldSectionElement> tankSection = scene.world().showIndependentSection(
                util.select().fromTo(FUEL_TANK_LINK_SOURCE_X, 1, 0, FUEL_TANK_LINK_SOURCE_X + 4, 2, 2),
                Direction.DOWN);
        scene.world().moveSection(tankSection, util.vector().of(-FUEL_TANK_LINK_SOURCE_X, 0, 0), 0);
        // The short tank is one block high and the tall tank two. Both are configured on their
        // stored copies so they render as proper tanks after the move.
        configureFluidTank(scene, util, shortTankSource, 1);
        configureFluidTank(scene, util, tallTankSource, 2);
        // The stored thruster gets its nozzle flag so it renders fitted with a nozzle.
        scene.world().modifyBlockEntityNBT(util.select().position(tankThrusterSource), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
        scene.idle(7);

        // First tool-gun step: the thruster is selected before any tank is clicked.
        scene.overlay().showControls(util.vector().blockSurface(tankThruster, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(39).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(tankThruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "selected_thruster", util.select().position(tankThruster), 39);
        scene.effects().indicateSuccess(tankThruster);
        scene.idle(42);

        scene.overlay().showControls(util.vector().blockSurface(shortTank, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(37)
                .text("Right-click the nearby fluid tank to link it as a remote fuel source.")
                .pointAt(util.vector().topOf(shortTank))
                .placeNearTarget();
        // The input line runs from the thruster to the short tank, showing the first link.
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(tankThruster), util.vector().centerOf(shortTank), 37);
        scene.effects().indicateSuccess(shortTank);
        scene.idle(40);

        // Second selection of the same thruster, shown before the relink to the tall tank.
        scene.overlay().showControls(util.vector().blockSurface(tankThruster, Direction.UP), Pointing.DOWN, 22)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(33).text("Select the thruster again before choosing a different tank.")
                .pointAt(util.vector().topOf(tankThruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "reselected_thruster", util.select().position(tankThruster), 33);
        scene.effects().indicateSuccess(tankThruster);
        scene.idle(36);

        scene.overlay().showControls(util.vector().blockSurface(tallTank, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        // Points at the upper block because the tall tank is two blocks high.
        scene.overlay().showText(42)
                .text("Right-click a new fluid tank; the later link replaces the previous tank connection.")
                .pointAt(util.vector().topOf(tallTank.above()))
                .placeNearTarget();
        // The new line to the tall tank stands for the link that replaces the earlier one to the
        // short tank.
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(tankThruster), util.vector().centerOf(tallTank.above()), 42);
        scene.effects().indicateSuccess(tallTank);
        scene.idle(45);

        scene.overlay().showControls(util.vector().blockSurface(tallTank.above(), Direction.UP), Pointing.DOWN, 21)
                .rightClick()
                .withItem(new ItemStack(Items.LAVA_BUCKET));
        scene.idle(6);
        // Fills the stored tall tank's controller, the bottom block, with 16000 mB of lava; the
        // helper also refreshes the block above it.
        fillFluidTankWithLava(scene, util, tallTankSource, 16000);
        scene.effects().indicateSuccess(tallTank);
        scene.overlay().showText(42)
                .text("Only compatible fuel makes the linked thruster work; here the tank is filled with lava.")
                .pointAt(util.vector().topOf(tallTank.above()))
                .placeNearTarget();
        scene.idle(45);
        scene.addKeyframe();

        scene.world().hideIndependentSection(tankSection, Direction.UP);
        scene.idle(12);
        // Unlike the earlier chapters, this setup is built directly in the working area, so the
        // positions below need no source mapping.
        clearWorkingArea(scene, util);
        BlockPos sharedLeftThruster = util.grid().at(2, 1, 3);
        BlockPos sharedMiddleThruster = util.grid().at(2, 1, 2);
        BlockPos sharedRightThruster = util.grid().at(2, 1, 1);
        BlockPos sharedFuelTank = util.grid().at(1, 1, 0);
        // The three thrusters lie in a row at x 2 from z 3 down to z 1, so this selection covers
        // all of them.
        Selection sharedThrusters = util.select().fromTo(sharedLeftThruster, sharedRightThruster);
        // Builds thrusters facing east, west and east, plus a two-high tank at (1,1,0), then shows
        // x 1..2, y 1..2, z 0..3 in one section.
        buildAdjacentFuelSharingSetup(scene, util);
        scene.world().showIndependentSection(util.select().fromTo(1, 1, 0, 2, 2, 3), Direction.DOWN);
        fillFluidTankWithLava(scene, util, sharedFuelTank, 16000);
        // All three thrusters start empty; an amount of 0 also removes storedFluidId, so they hold
        // no fluid at all.
        setThrusterFuel(scene, util, sharedLeftThruster, 0);
        setThrusterFuel(scene, util, sharedMiddleThruster, 0);
        setThrusterFuel(scene, util, sharedRightThruster, 0);
        scene.idle(12);

        scene.overlay().showOutline(PonderPalette.BLUE, "adjacent_fuel_thrusters", sharedThrusters, 60);
        scene.overlay().showText(60)
                .text("Adjacent Smart Vector Thrusters share compatible fluid fuel, regardless of nozzle direction.")
                .pointAt(util.vector().topOf(sharedMiddleThruster))
                .placeNearTarget();
        scene.idle(65);

        scene.overlay().showControls(util.vector().blockSurface(sharedRightThruster, Direction.UP), Pointing.DOWN, 30)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "shared_fuel_selected_thruster",
                util.select().position(sharedRightThruster), 42);
        scene.overlay().showText(42).text("Select the thruster nearest the tank with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(sharedRightThruster))
                .placeNearTarget();
        scene.effects().indicateSuccess(sharedRightThruster);
        scene.idle(45);

        scene.overlay().showControls(util.vector().blockSurface(sharedFuelTank.above(), Direction.UP), Pointing.DOWN, 32)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(50).text("Link only this thruster to the lava-filled fluid tank.")
                .pointAt(util.vector().topOf(sharedFuelTank.above()))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(sharedRightThruster),
                util.vector().centerOf(sharedFuelTank.above()), 50);
        // Stores the tank offset on the nearest thruster only. (1,1,0) minus (2,1,1) gives oltx
        // -1, olty 0, oltz -1.
        linkThrusterToTank(scene, util, sharedRightThruster, sharedFuelTank);
        scene.idle(16);
        // 3000 mB is the cap that setThrusterFuel clamps to, so the linked thruster shows as full.
        setThrusterFuel(scene, util, sharedRightThruster, 3000);
        scene.effects().indicateSuccess(sharedFuelTank);
        scene.effects().indicateSuccess(sharedRightThruster);
        scene.idle(37);

        // Each step refills the thrusters already reached and adds the next one along the row, so
        // the fuel appears to spread right to middle to left.
        setThrusterFuel(scene, util, sharedRightThruster, 3000);
        setThrusterFuel(scene, util, sharedMiddleThruster, 3000);
        scene.overlay().showLine(PonderPalette.INPUT,
                util.vector().centerOf(sharedRightThruster), util.vector().centerOf(sharedMiddleThruster), 32);
        scene.effects().indicateSuccess(sharedMiddleThruster);
        scene.idle(34);

        setThrusterFuel(scene, util, sharedLeftThruster, 3000);
        setThrusterFuel(scene, util, sharedMiddleThruster, 3000);
        setThrusterFuel(scene, util, sharedRightThruster, 3000);
        scene.overlay().showLine(PonderPalette.INPUT,
                util.vector().centerOf(sharedMiddleThruster), util.vector().centerOf(sharedLeftThruster), 32);
        scene.effects().indicateSuccess(sharedLeftThruster);
        scene.idle(34);

        // The final overlay redraws both hops together for 70 ticks to show the finished chain.
        scene.overlay().showOutline(PonderPalette.GREEN, "shared_fuel_ready_thrusters", sharedThrusters, 70);
        scene.overlay().showLine(PonderPalette.INPUT,
                util.vector().centerOf(sharedRightThruster), util.vector().centerOf(sharedMiddleThruster), 70);
        scene.overlay().showLine(PonderPalette.INPUT,
                util.vector().centerOf(sharedMiddleThruster), util.vector().centerOf(sharedLeftThruster), 70);
        scene.overlay().showText(70)
                .text("Fuel supplied to the linked thruster balances through its neighbors, so all three can use it.")
                .pointAt(util.vector().topOf(sharedMiddleThruster))
                .placeNearTarget();
        scene.idle(75);
        scene.markAsFinished();
    }

    /**
     * Two chapters: a redstone proxy and lever ramping throttle from 0 to 15, then a flight
     * computer changing thrust size and nozzle direction.
     */
    public static void control(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_control", "Controlling Smart Vector Thrusters");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);

        BlockPos proxy = util.grid().at(2, 1, 1);
        BlockPos lever = util.grid().at(3, 1, 1);
        BlockPos thruster = util.grid().at(2, 1, 3);
        BlockPos fuelTank = util.grid().at(0, 1, 3);
        // Shows the prebuilt scene layers from y 1 up. The tank and thruster data below are then
        // forced onto it.
        scene.world().showSection(util.select().layersFrom(1), Direction.DOWN);
        configureFluidTank(scene, util, fuelTank, 2);
        fillFluidTankWithLava(scene, util, fuelTank, 16000);
        // A magnitude of 0 still marks the thruster active with a nozzle and fuel, but with zero
        // force, so the ramp starts from idle.
        setThrusterForce(scene, util, thruster, 0.0, 1.0, 0.0, 0.0);
        // The lever starts at signal 0 so the ramp's first step visibly raises it.
        setThrottleLeverSignal(scene, util, lever, 0);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(65).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "proxy_selected_thruster", util.select().position(thruster), 65);
        scene.effects().indicateSuccess(thruster);
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(proxy, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(70).text("Right-click the Redstone Proxy to link it to the selected thruster.")
                .pointAt(util.vector().topOf(proxy))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(thruster), util.vector().centerOf(proxy), 70);
        scene.effects().indicateSuccess(proxy);
        scene.idle(75);

        scene.overlay().showControls(util.vector().blockSurface(proxy, Direction.UP), Pointing.DOWN, 35).rightClick();
        scene.overlay().showText(75)
                .text("Open the proxy GUI empty-handed, choose this thruster on the red face, and map the Thrust Level channel.")
                .pointAt(util.vector().topOf(proxy))
                .placeNearTarget();
        scene.idle(80);

        // A scroll hint on the lever's east face stands for adjusting the throttle lever.
        scene.overlay().showControls(util.vector().blockSurface(lever, Direction.EAST), Pointing.RIGHT, 45).scroll();
        scene.overlay().showText(60).text("Slowly raise the throttle from redstone level 0 to 15.")
                .pointAt(util.vector().topOf(lever))
                .placeNearTarget();
        scene.idle(35);
        // Takes 110 ticks in total, stepping through signals 3, 6, 9, 12 and 15.
        showThrottleRamp(scene, util, lever, thruster);
        scene.overlay().showText(65)
                .text("Higher redstone signal means higher throttle, producing stronger thrust and a longer exhaust flame.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.idle(70);
        scene.addKeyframe();

        // Hides layers 1..3 before clearing, so the proxy chapter's blocks slide away before they
        // are replaced with air.
        scene.world().hideSection(util.select().fromTo(0, 1, 0, 4, 3, 4), Direction.UP);
        scene.idle(12);
        clearWorkingArea(scene, util);
        // Rebuilds only a tank, a computer and a thruster; the proxy and lever are not recreated.
        buildFlightComputerControlSetup(scene, util);
        scene.idle(1);

        BlockPos computer = util.grid().at(2, 1, 1);
        // Region x 0..2, y 1..2, z 1..3 covers the two-high tank at (0,1,3), the computer and the
        // thruster.
        scene.world().showIndependentSection(util.select().fromTo(0, 1, 1, 2, 2, 3), Direction.DOWN);
        // The freshly placed tank blocks are joined into one two-high tank again before filling,
        // because the earlier setup was cleared.
        configureFluidTank(scene, util, fuelTank, 2);
        fillFluidTankWithLava(scene, util, fuelTank, 16000);
        // 1800 gives a small idle force along +X before the computer is linked.
        setThrusterForce(scene, util, thruster, 1800.0, 1.0, 0.0, 0.0);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(65).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "computer_selected_thruster", util.select().position(thruster), 65);
        scene.effects().indicateSuccess(thruster);
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(computer, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(70).text("Right-click the Flight Control Computer to link the thruster.")
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(thruster), util.vector().centerOf(computer), 70);
        scene.effects().indicateSuccess(computer);
        scene.idle(75);

        // A point 0.08 blocks beyond the east face, used as the origin of every force arrow below.
        Vec3 nozzle = util.vector().blockSurface(thruster, Direction.EAST, 0.08f);
        scene.overlay().showText(65)
                .text("The computer allocates as much thrust as the current control demand needs.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        // The arrows' lengths are set by hand to follow the force steps: 1.5 blocks for 2200 and
        // 2.7 for 5200.
        setThrusterForce(scene, util, thruster, 2200.0, 1.0, 0.0, 0.0);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(1.5, 0.0, 0.0), 35);
        scene.idle(35);
        setThrusterForce(scene, util, thruster, 5200.0, 1.0, 0.0, 0.0);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.7, 0.0, 0.0), 45);
        scene.idle(55);
        scene.overlay().showText(70)
                .text("The nozzle rotates inside its allowed cone, producing thrust in the requested direction.")
                .pointAt(nozzle)
                .placeNearTarget();
        // The exhaust direction (0.88, 0.42, 0.18) is normalised inside setThrusterForce. Its
        // length is about 0.992, so fX is about -4615 for a magnitude of 5200.
        setThrusterForce(scene, util, thruster, 5200.0, 0.88, 0.42, 0.18);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.3, 1.1, 0.45), 55);
        scene.idle(60);
        // Tilts the exhaust down and toward -Z while lowering the magnitude to 4200.
        setThrusterForce(scene, util, thruster, 4200.0, 0.90, -0.15, -0.40);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.35, -0.4, -1.05), 55);
        scene.idle(65);
        scene.markAsFinished();
    }

    /**
     * Replays the first chapter of installing as its own scene. It writes the hasNozzle flag
     * inline, which matches what installNozzle does.
     */
    public static void fuelInputNozzle(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_fuel_input", "Smart Vector Thruster Fuel Input");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 180.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(3);

        BlockPos thruster = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().position(thruster), Direction.DOWN);
        scene.idle(6);
        scene.overlay().showText(39)
                .text("A regular Smart Vector Thruster needs a nozzle before it can produce thrust.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(PonderPalette.BLUE, "bare_thruster", util.select().position(thruster), 39);
        scene.idle(42);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.SOUTH, 0.05f), Pointing.RIGHT, 30)
                .rightClick()
                .withItem(item("smart_vector_thruster_nozzle"));
        scene.overlay().showText(30)
                .text("Hold a Smart Vector Thruster Nozzle and right-click the thruster to install it.")
                .pointAt(util.vector().blockSurface(thruster, Direction.SOUTH))
                .placeNearTarget();
        scene.idle(33);
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
        scene.effects().indicateSuccess(thruster);
        scene.overlay().showText(33)
                .text("After installation, the nozzle model is rendered and the thruster can become active when fueled.")
                .pointAt(util.vector().blockSurface(thruster, Direction.SOUTH))
                .placeNearTarget();
        scene.idle(36);
        scene.addKeyframe();
        scene.markAsFinished();
    }

    /**
     * Stand-alone version of the pipe chapter. The rig is shown in place with layersFrom(1), so
     * edits target the shown positions directly and no source offset or kinetic setup is applied.
     */
    public static void fuelInputPipe(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_fuel_pipe", "Fueling Through Pipes");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);

        BlockPos thruster = util.grid().at(1, 1, 2);
        BlockPos upperPipe = util.grid().at(1, 3, 2);
        scene.world().showSection(util.select().layersFrom(1), Direction.DOWN);
        // Fits the nozzle flag on the thruster shown in place.
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
        scene.idle(12);

        scene.overlay().showText(70)
                .text("The side faces perpendicular to the nozzle axis can receive fuel from Create fluid pipes.")
                .pointAt(util.vector().blockSurface(thruster, Direction.UP))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(upperPipe), util.vector().centerOf(thruster), 70);
        scene.idle(75);

        Vec3 bucketAnchor = util.vector().of(2.6, 2.15, 0.7);
        showFuelBucket(scene, util, upperPipe, bucketAnchor, new ItemStack(Items.LAVA_BUCKET), "Lava is valid thruster fuel.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "diesel_bucket", Items.BUCKET),
                "Diesel is valid thruster fuel and is more efficient than lava.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "biodiesel_bucket", Items.BUCKET),
                "Biodiesel is valid thruster fuel and is more efficient than lava.");
        showFuelBucket(scene, util, upperPipe, bucketAnchor, item("createdieselgenerators", "gasoline_bucket", Items.BUCKET),
                "Gasoline is valid thruster fuel and has the highest efficiency.");
        scene.addKeyframe();
        scene.markAsFinished();
    }

    /**
     * Stand-alone version of the tank-link chapter, working on the in-place layers rather than the
     * stored copy at x + 20.
     */
    public static void fuelInputTankLink(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_fuel_tank_link", "Linking a Fuel Tank");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);

        BlockPos shortTank = util.grid().at(2, 1, 0);
        BlockPos tallTank = util.grid().at(0, 1, 2);
        BlockPos thruster = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().layersFrom(1), Direction.DOWN);
        // Only the two-high tank needs joining into one multiblock; the short tank is a single
        // block.
        configureFluidTank(scene, util, tallTank, 2);
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
        scene.idle(7);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(39).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "selected_thruster", util.select().position(thruster), 39);
        scene.effects().indicateSuccess(thruster);
        scene.idle(42);

        scene.overlay().showControls(util.vector().blockSurface(shortTank, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(37)
                .text("Right-click the nearby fluid tank to link it as a remote fuel source.")
                .pointAt(util.vector().topOf(shortTank))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(thruster), util.vector().centerOf(shortTank), 37);
        scene.effects().indicateSuccess(shortTank);
        scene.idle(40);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 22)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(33).text("Select the thruster again before choosing a different tank.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "reselected_thruster", util.select().position(thruster), 33);
        scene.effects().indicateSuccess(thruster);
        scene.idle(36);

        scene.overlay().showControls(util.vector().blockSurface(tallTank, Direction.UP), Pointing.DOWN, 27)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(42)
                .text("Right-click a new fluid tank; the later link replaces the previous tank connection.")
                .pointAt(util.vector().topOf(tallTank.above()))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.INPUT, util.vector().centerOf(thruster), util.vector().centerOf(tallTank.above()), 42);
        scene.effects().indicateSuccess(tallTank);
        scene.idle(45);

        scene.overlay().showControls(util.vector().blockSurface(tallTank.above(), Direction.UP), Pointing.DOWN, 21)
                .rightClick()
                .withItem(new ItemStack(Items.LAVA_BUCKET));
        scene.idle(6);
        // Fills the tall tank's controller directly, since this scene uses no offset copy.
        fillFluidTankWithLava(scene, util, tallTank, 16000);
        scene.effects().indicateSuccess(tallTank);
        scene.overlay().showText(42)
                .text("Only compatible fuel makes the linked thruster work; here the tank is filled with lava.")
                .pointAt(util.vector().topOf(tallTank.above()))
                .placeNearTarget();
        scene.idle(45);
        scene.markAsFinished();
    }

    /**
     * Stand-alone version of the redstone-proxy chapter of control, using the same positions,
     * timings and throttle ramp.
     */
    public static void controlWithRedstoneProxy(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_control_redstone_proxy", "Controlling Thrusters with a Redstone Proxy");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);

        BlockPos proxy = util.grid().at(2, 1, 1);
        BlockPos lever = util.grid().at(3, 1, 1);
        BlockPos thruster = util.grid().at(2, 1, 3);
        BlockPos fuelTank = util.grid().at(0, 1, 3);
        scene.world().showSection(util.select().layersFrom(1), Direction.DOWN);
        configureFluidTank(scene, util, fuelTank, 2);
        fillFluidTankWithLava(scene, util, fuelTank, 16000);
        setThrusterForce(scene, util, thruster, 0.0, 1.0, 0.0, 0.0);
        setThrottleLeverSignal(scene, util, lever, 0);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(65).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "proxy_selected_thruster", util.select().position(thruster), 65);
        scene.effects().indicateSuccess(thruster);
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(proxy, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(70).text("Right-click the Redstone Proxy to link it to the selected thruster.")
                .pointAt(util.vector().topOf(proxy))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(thruster), util.vector().centerOf(proxy), 70);
        scene.effects().indicateSuccess(proxy);
        scene.idle(75);

        scene.overlay().showControls(util.vector().blockSurface(proxy, Direction.UP), Pointing.DOWN, 35).rightClick();
        scene.overlay().showText(75)
                .text("Open the proxy GUI empty-handed, choose this thruster on the red face, and map the Thrust Level channel.")
                .pointAt(util.vector().topOf(proxy))
                .placeNearTarget();
        scene.idle(80);

        scene.overlay().showControls(util.vector().blockSurface(lever, Direction.EAST), Pointing.RIGHT, 45).scroll();
        scene.overlay().showText(60).text("Slowly raise the throttle from redstone level 0 to 15.")
                .pointAt(util.vector().topOf(lever))
                .placeNearTarget();
        scene.idle(35);
        showThrottleRamp(scene, util, lever, thruster);
        scene.overlay().showText(65)
                .text("Higher redstone signal means higher throttle, producing stronger thrust and a longer exhaust flame.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.idle(70);
        scene.addKeyframe();
        scene.markAsFinished();
    }

    /**
     * Stand-alone version of the flight-computer chapter of control. It uses an independent
     * section over x 0..2, y 1..2, z 1..3 instead of showing all layers.
     */
    public static void controlWithFlightComputer(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("smart_vector_thruster_control_flight_computer", "Controlling Thrusters with a Flight Computer");
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.90f);
        setInitialCameraY(scene, 90.0f);
        setDefaultBasePlate(scene, util);
        scene.showBasePlate();
        scene.idle(5);

        BlockPos computer = util.grid().at(2, 1, 1);
        BlockPos thruster = util.grid().at(2, 1, 3);
        BlockPos fuelTank = util.grid().at(0, 1, 3);
        // Shows only the tank, computer and thruster region rather than every layer of the scene.
        scene.world().showIndependentSection(util.select().fromTo(0, 1, 1, 2, 2, 3), Direction.DOWN);
        configureFluidTank(scene, util, fuelTank, 2);
        fillFluidTankWithLava(scene, util, fuelTank, 16000);
        setThrusterForce(scene, util, thruster, 1800.0, 1.0, 0.0, 0.0);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(thruster, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(65).text("Select the thruster with the Flight Control Tool Gun.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        scene.overlay().showOutline(TOOL_GUN_SELECTION, "computer_selected_thruster", util.select().position(thruster), 65);
        scene.effects().indicateSuccess(thruster);
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(computer, Direction.UP), Pointing.DOWN, 45)
                .rightClick()
                .withItem(item("flight_control_tool_gun"));
        scene.overlay().showText(70).text("Right-click the Flight Control Computer to link the thruster.")
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(thruster), util.vector().centerOf(computer), 70);
        scene.effects().indicateSuccess(computer);
        scene.idle(75);

        Vec3 nozzle = util.vector().blockSurface(thruster, Direction.EAST, 0.08f);
        scene.overlay().showText(65)
                .text("The computer allocates as much thrust as the current control demand needs.")
                .pointAt(util.vector().topOf(thruster))
                .placeNearTarget();
        setThrusterForce(scene, util, thruster, 2200.0, 1.0, 0.0, 0.0);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(1.5, 0.0, 0.0), 35);
        scene.idle(35);
        setThrusterForce(scene, util, thruster, 5200.0, 1.0, 0.0, 0.0);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.7, 0.0, 0.0), 45);
        scene.idle(55);
        scene.overlay().showText(70)
                .text("The nozzle rotates inside its allowed cone, producing thrust in the requested direction.")
                .pointAt(nozzle)
                .placeNearTarget();
        setThrusterForce(scene, util, thruster, 5200.0, 0.88, 0.42, 0.18);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.3, 1.1, 0.45), 55);
        scene.idle(60);
        setThrusterForce(scene, util, thruster, 4200.0, 0.90, -0.15, -0.40);
        scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(2.35, -0.4, -1.05), 55);
        scene.idle(65);
        scene.markAsFinished();
    }

    /**
     * Sets x 0..4, y 1..4, z 0..4 to air without particles, leaving the base plate at y 0. The
     * stored rigs at x 10 and above lie outside this box and are untouched.
     */
    private static void clearWorkingArea(SceneBuilder scene, SceneBuildingUtil util) {
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, 4, 4, 4), Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Sets only the nozzle flag and asks for a redraw; fuel, force and cluster data stay as they
     * were.
     */
    private static void installNozzle(SceneBuilder scene, SceneBuildingUtil util, BlockPos thruster) {
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class,
                tag -> tag.putBoolean("hasNozzle", true), true);
    }

    /**
     * The hint points at the top of the block below, where the player would click to place the
     * thruster. The block is then set to a single, south-facing thruster and shown dropping in,
     * for 12 ticks in total.
     */
    private static void placeClusterThruster(SceneBuilder scene, SceneBuildingUtil util, BlockPos pos) {
        scene.overlay().showControls(util.vector().blockSurface(pos.below(), Direction.UP, 0.05f), Pointing.DOWN, 16)
                .rightClick()
                .withItem(item("smart_vector_thruster"));
        scene.idle(4);
        setBlock(scene, util, pos, "create_flight_control:smart_vector_thruster",
                "facing", "south", "cluster", "single");
        scene.world().showSection(util.select().position(pos), Direction.DOWN);
        scene.idle(8);
    }

    /**
     * Rewrites four positions as one 2x2 cluster facing south. Each member records the offset to
     * the controller and its local grid cell. For the west-above member the offset is controller
     * minus member = (1,-1,0) and the local cell is (-1,1).
     */
    private static void formSmartVector2x2Cluster(SceneBuilder scene, SceneBuildingUtil util, BlockPos controller) {
        BlockPos[] members = {
                controller,
                controller.west(),
                controller.above(),
                controller.west().above()
        };
        // Local cells are indexed like members: x runs negative toward west and y positive upward,
        // with the controller at (0,0).
        int[][] local = {{0, 0}, {-1, 0}, {0, 1}, {-1, 1}};
        for (int i = 0; i < members.length; i++) {
            BlockPos member = members[i];
            // Only index 0 gets the controller role; the other three become members.
            String role = i == 0 ? "controller" : "member";
            setBlock(scene, util, member, "create_flight_control:smart_vector_thruster",
                    "facing", "south", "cluster", role);
            // Points from the member to the controller. For the controller this is (0,0,0); for
            // the member above it is (0,-1,0).
            BlockPos controllerOffset = controller.subtract(member);
            // Copied into locals because the lambda cannot read local[i] while i keeps changing.
            int localX = local[i][0];
            int localY = local[i][1];
            scene.world().modifyBlockEntityNBT(util.select().position(member), SmartVectorThrusterBlockEntity.class,
                    tag -> {
                        // Nozzles are cleared here so the installation loop in installing can add
                        // them one at a time.
                        tag.putBoolean("hasNozzle", false);
                        tag.putInt("clusterControllerOffsetX", controllerOffset.getX());
                        tag.putInt("clusterControllerOffsetY", controllerOffset.getY());
                        tag.putInt("clusterControllerOffsetZ", controllerOffset.getZ());
                        tag.putInt("clusterLocalX", localX);
                        tag.putInt("clusterLocalY", localY);
                    }, true);
        }
    }

    /**
     * Paints the 5x5 plate at y 0 as a checkerboard. Cells where x + z is even get white concrete,
     * so (0,0) is concrete and (1,0) is snow.
     */
    private static void setDefaultBasePlate(SceneBuilder scene, SceneBuildingUtil util) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                BlockState state = ((x + z) & 1) == 0
                        ? Blocks.WHITE_CONCRETE.defaultBlockState()
                        : Blocks.SNOW_BLOCK.defaultBlockState();
                scene.world().setBlock(util.grid().at(x, 0, z), state, false);
            }
        }
    }

    /**
     * Places a pipe rig at x 1..2 in the working area with the thruster at (1,1,2) facing east.
     * Its moving parts sit at the same relative cells that setFuelPipeKinetics spins when sourceX
     * is 0.
     */
    private static void buildFuelPipeSetup(SceneBuilder scene, SceneBuildingUtil util) {
        // Straight north-south pipe segments like this one use only the north and south
        // connections.
        setBlock(scene, util, util.grid().at(1, 1, 0), "create:fluid_pipe",
                "waterlogged", "false", "up", "false", "west", "false", "east", "false",
                "south", "true", "down", "false", "north", "true");
        setBlock(scene, util, util.grid().at(1, 1, 1), "create:mechanical_pump",
                "waterlogged", "false", "facing", "south");
        setBlock(scene, util, util.grid().at(1, 1, 2), "create_flight_control:smart_vector_thruster",
                "facing", "east", "cluster", "single");
        setBlock(scene, util, util.grid().at(1, 1, 3), "create:creative_motor",
                "facing", "up");
        setBlock(scene, util, util.grid().at(1, 2, 2), "create:mechanical_pump",
                "waterlogged", "false", "facing", "down");
        setBlock(scene, util, util.grid().at(1, 2, 3), "create:cogwheel",
                "waterlogged", "false", "axis", "y");
        setBlock(scene, util, util.grid().at(1, 3, 0), "create:fluid_pipe",
                "waterlogged", "false", "up", "false", "west", "false", "east", "false",
                "south", "true", "down", "false", "north", "true");
        setBlock(scene, util, util.grid().at(1, 3, 1), "create:fluid_pipe",
                "waterlogged", "false", "up", "false", "west", "false", "east", "false",
                "south", "true", "down", "false", "north", "true");
        // The top pipe ends here, connecting north and down into the pump at (1,2,2) that faces
        // down toward the thruster.
        setBlock(scene, util, util.grid().at(1, 3, 2), "create:fluid_pipe",
                "waterlogged", "false", "up", "false", "west", "false", "east", "false",
                "south", "false", "down", "true", "north", "true");
        setBlock(scene, util, util.grid().at(2, 1, 0), "create:creative_motor",
                "facing", "south");
        setBlock(scene, util, util.grid().at(2, 1, 1), "create:cogwheel",
                "waterlogged", "false", "axis", "z");
    }

    /**
     * Places a two-high tank at (0,1,2), a one-high tank at (2,1,0) and an east-facing thruster at
     * (2,1,2). These heights match the configureFluidTank calls in the tank-link chapters.
     */
    private static void buildFuelTankLinkSetup(SceneBuilder scene, SceneBuildingUtil util) {
        buildFluidTank(scene, util, util.grid().at(0, 1, 2), 2);
        buildFluidTank(scene, util, util.grid().at(2, 1, 0), 1);
        setBlock(scene, util, util.grid().at(2, 1, 2), "create_flight_control:smart_vector_thruster",
                "facing", "east", "cluster", "single");
    }

    /**
     * The middle thruster faces west and its neighbours east, so the row shows that sharing does
     * not depend on nozzle direction. All three get nozzle flags, and the tank at (1,1,0) is built
     * two high.
     */
    private static void buildAdjacentFuelSharingSetup(SceneBuilder scene, SceneBuildingUtil util) {
        BlockPos leftThruster = util.grid().at(2, 1, 3);
        BlockPos middleThruster = util.grid().at(2, 1, 2);
        BlockPos rightThruster = util.grid().at(2, 1, 1);
        setBlock(scene, util, leftThruster, "create_flight_control:smart_vector_thruster",
                "facing", "east", "cluster", "single");
        setBlock(scene, util, middleThruster, "create_flight_control:smart_vector_thruster",
                "facing", "west", "cluster", "single");
        setBlock(scene, util, rightThruster, "create_flight_control:smart_vector_thruster",
                "facing", "east", "cluster", "single");
        installNozzle(scene, util, leftThruster);
        installNozzle(scene, util, middleThruster);
        installNozzle(scene, util, rightThruster);
        buildFluidTank(scene, util, util.grid().at(1, 1, 0), 2);
    }

    /**
     * Places a two-high tank at (0,1,3), an east-facing computer at (2,1,1) and an east-facing
     * thruster at (2,1,3), the positions used by the computer chapter.
     */
    private static void buildFlightComputerControlSetup(SceneBuilder scene, SceneBuildingUtil util) {
        buildFluidTank(scene, util, util.grid().at(0, 1, 3), 2);
        setBlock(scene, util, util.grid().at(2, 1, 1), "create_flight_control:flight_control_computer",
                "facing", "east");
        setBlock(scene, util, util.grid().at(2, 1, 3), "create_flight_control:smart_vector_thruster",
                "facing", "east", "cluster", "single");
    }

    /**
     * Stacks height tank blocks above the controller, then joins them. For height 2 the lower
     * block has bottom true and top false and the upper block the reverse; for height 1 one block
     * has both true.
     */
    private static void buildFluidTank(SceneBuilder scene, SceneBuildingUtil util, BlockPos controller, int height) {
        for (int y = 0; y < height; y++) {
            setBlock(scene, util, controller.above(y), "create:fluid_tank",
                    "bottom", Boolean.toString(y == 0), "shape", "window",
                    "top", Boolean.toString(y == height - 1));
        }
        configureFluidTank(scene, util, controller, height);
    }

    /**
     * Every part at or above the controller must already be a fluid tank block entity. Each part
     * points at the same controller with width 1 and the full height, and only the controller
     * sizes the tank's capacity.
     */
    private static void configureFluidTank(SceneBuilder scene, SceneBuildingUtil util, BlockPos controller, int height) {
        for (int y = 0; y < height; y++) {
            BlockPos part = controller.above(y);
            scene.world().modifyBlockEntity(part, FluidTankBlockEntity.class, tank -> {
                tank.setController(controller);
                tank.setWidth(1);
                tank.setHeight(height);
                if (part.equals(controller)) {
                    tank.applyFluidTankSize(height);
                }
                // Keeps the tank from running its own connectivity pass, which could rejoin the
                // blocks differently from the layout set here. notifyMultiUpdated then pushes the
                // new layout.
                tank.preventConnectivityUpdate();
                tank.notifyMultiUpdated();
            });
        }
    }

    /**
     * Wraps the scene in CreateSceneBuilder for kinetic access, then sets 32 RPM on the six moving
     * parts. Their cells are given relative to sourceX, so the same offset as the shown section
     * must be passed.
     */
    private static void setFuelPipeKinetics(SceneBuilder scene, SceneBuildingUtil util, int sourceX) {
        CreateSceneBuilder createScene = new CreateSceneBuilder(scene);
        Selection kineticParts = util.select().position(util.grid().at(sourceX + 1, 1, 1))
                .add(util.select().position(util.grid().at(sourceX + 1, 1, 3)))
                .add(util.select().position(util.grid().at(sourceX + 1, 2, 2)))
                .add(util.select().position(util.grid().at(sourceX + 1, 2, 3)))
                .add(util.select().position(util.grid().at(sourceX + 2, 1, 0)))
                .add(util.select().position(util.grid().at(sourceX + 2, 1, 1)));
        createScene.world().setKineticSpeed(kineticParts, 32.0f);
    }

    // Maps a scene position onto the copy of the setup stored further along the X axis.
    private static BlockPos source(BlockPos pos, int sourceX) {
        // For example, (1,1,2) with sourceX 10 becomes (11,1,2).
        return pos.offset(sourceX, 0, 0);
    }

    /**
     * Goes through CreateSceneBuilder's world to set one cell to the built state without
     * particles.
     */
    private static void setBlock(SceneBuilder scene, SceneBuildingUtil util, BlockPos pos, String blockId, String... properties) {
        new CreateSceneBuilder(scene).world().setBlocks(util.select().position(pos), blockState(blockId, properties), false);
    }

    /**
     * Properties come in name, value pairs. The loop stops while a full pair remains, so a
     * trailing unpaired name is ignored. For "facing","south","cluster","single" it applies two
     * pairs, at i = 0 and i = 2.
     */
    private static BlockState blockState(String blockId, String... properties) {
        Block block = BuiltInRegistries.BLOCK.get(resource(blockId));
        BlockState state = block.defaultBlockState();
        for (int i = 0; i + 1 < properties.length; i += 2) {
            state = withProperty(state, properties[i], properties[i + 1]);
        }
        return state;
    }

    /**
     * Finds a property by name and parses the value with that property's own parser. If the name
     * is unknown or the value does not parse, the state comes back unchanged. The raw casts are
     * needed because a wildcard Property cannot accept a value through setValue.
     */
    private static BlockState withProperty(BlockState state, String propertyName, String valueName) {
        for (Property<?> property : state.getProperties()) {
            if (!property.getName().equals(propertyName)) {
                continue;
            }
            Optional<?> value = property.getValue(valueName);
            if (value.isPresent()) {
                return state.setValue((Property) property, (Comparable) value.get());
            }
        }
        return state;
    }

    /**
     * Stages a thruster as firing: nozzle fitted, active, flame on, 1000 mB of lava and a 6000 max
     * thrust. The exhaust direction is normalised, and a near-zero vector falls back to +X.
     */
    private static void setThrusterForce(SceneBuilder scene, SceneBuildingUtil util, BlockPos thruster,
                                         double magnitude, double exhaustX, double exhaustY, double exhaustZ) {
        double len = Math.sqrt(exhaustX * exhaustX + exhaustY * exhaustY + exhaustZ * exhaustZ);
        double nx = len > 1.0e-6 ? exhaustX / len : 1.0;
        double ny = len > 1.0e-6 ? exhaustY / len : 0.0;
        double nz = len > 1.0e-6 ? exhaustZ / len : 0.0;
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class, tag -> {
            tag.putBoolean("hasNozzle", true);
            tag.putBoolean("active", true);
            tag.putBoolean("flameEffect", true);
            tag.putInt("flameMode", 1);
            tag.putFloat("flameLenMult", 1.0f);
            tag.putFloat("thrustLimMult", 1.0f);
            tag.putFloat("maxThrust", 6000.0f);
            tag.putInt("fluidAmountMb", 1000);
            tag.putString("storedFluidId", "minecraft:lava");
            // Force is stored opposite to the exhaust, so exhaust (1,0,0) at 5200 gives fX -5200
            // while tedX stays 1.
            tag.putDouble("fX", -nx * magnitude);
            tag.putDouble("fY", -ny * magnitude);
            tag.putDouble("fZ", -nz * magnitude);
            tag.putDouble("tedX", nx);
            tag.putDouble("tedY", ny);
            tag.putDouble("tedZ", nz);
        }, true);
    }

    /**
     * Stores the tank's position relative to the thruster rather than as an absolute position.
     */
    private static void linkThrusterToTank(SceneBuilder scene, SceneBuildingUtil util, BlockPos thruster, BlockPos tank) {
        BlockPos offset = tank.subtract(thruster);
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class, tag -> {
            tag.putInt("oltx", offset.getX());
            tag.putInt("olty", offset.getY());
            tag.putInt("oltz", offset.getZ());
        }, true);
    }

    /**
     * Clamps the amount to 0..3000 mB, so 5000 becomes 3000 and -5 becomes 0. Any positive amount
     * is labelled as lava; zero drops the fluid id so the thruster reads as empty.
     */
    private static void setThrusterFuel(SceneBuilder scene, SceneBuildingUtil util, BlockPos thruster, int amount) {
        int clamped = Math.max(0, Math.min(3000, amount));
        scene.world().modifyBlockEntityNBT(util.select().position(thruster), SmartVectorThrusterBlockEntity.class, tag -> {
            tag.putBoolean("hasNozzle", true);
            tag.putInt("fluidAmountMb", clamped);
            if (clamped > 0) {
                tag.putString("storedFluidId", "minecraft:lava");
            } else {
                tag.remove("storedFluidId");
            }
        }, true);
    }

    /**
     * Steps the lever through five signals. Each step sets throttle to signal/15, force to 6000
     * times throttle and arrow length to 0.6 + 2.4 times throttle. Signal 3 gives 1200 and 1.08
     * blocks; signal 15 gives 6000 and 3.0 blocks.
     */
    private static void showThrottleRamp(SceneBuilder scene, SceneBuildingUtil util,
                                         BlockPos lever, BlockPos thruster) {
        Vec3 nozzle = util.vector().blockSurface(thruster, Direction.EAST, 0.08f);
        // The later steps hold longer, ending with 34 ticks at full throttle. Each arrow lasts
        // exactly its step's idle, so only one arrow shows at a time.
        int[] signals = {3, 6, 9, 12, 15};
        int[] durations = {16, 18, 20, 22, 34};
        for (int i = 0; i < signals.length; i++) {
            int signal = signals[i];
            double throttle = signal / 15.0;
            double magnitude = 6000.0 * throttle;
            double length = 0.6 + 2.4 * throttle;
            setThrottleLeverSignal(scene, util, lever, signal);
            setThrusterForce(scene, util, thruster, magnitude, 1.0, 0.0, 0.0);
            scene.overlay().showBigLine(PonderPalette.OUTPUT, nozzle, nozzle.add(length, 0.0, 0.0), durations[i]);
            scene.idle(durations[i]);
        }
    }

    /**
     * Writes the clamped signal into the State tag and a ChangeTimer of 2 on whatever block entity
     * sits at the lever position. For example, a signal of 20 is stored as 15.
     */
    private static void setThrottleLeverSignal(SceneBuilder scene, SceneBuildingUtil util,
                                               BlockPos lever, int signal) {
        int clamped = Math.max(0, Math.min(15, signal));
        scene.world().modifyBlockEntityNBT(util.select().position(lever), BlockEntity.class, tag -> {
            tag.putInt("State", clamped);
            tag.putInt("ChangeTimer", 2);
        }, true);
    }

    /**
     * Draws the bucket icon at the shared anchor and points the text at the pipe. The 34-tick idle
     * outlasts the 30-tick overlays, so each hint ends before the next begins.
     */
    private static void showFuelBucket(SceneBuilder scene, SceneBuildingUtil util, BlockPos target,
                                       Vec3 anchor, ItemStack stack, String text) {
        scene.overlay().showControls(anchor, Pointing.DOWN, 30).withItem(stack);
        scene.overlay().showText(30).text(text)
                .pointAt(util.vector().centerOf(target))
                .placeNearTarget();
        scene.idle(34);
    }

    /**
     * Fills the controller, then refreshes the block directly above it so the upper half of a
     * two-high tank redraws with the new level.
     */
    private static void fillFluidTankWithLava(SceneBuilder scene, SceneBuildingUtil util, BlockPos controller, int amount) {
        scene.world().modifyBlockEntity(controller, FluidTankBlockEntity.class, tank -> fillTankWithLavaReflectively(tank, amount));
        scene.world().modifyBlockEntity(controller.above(), FluidTankBlockEntity.class, FluidTankBlockEntity::notifyMultiUpdated);
    }

    // The fluid classes are resolved by name; failures leave the tank unchanged.
    private static void fillTankWithLavaReflectively(FluidTankBlockEntity tank, int amount) {
        try {
            // The tank inventory is fetched through getTankInventory and then used only through
            // reflection.
            Object tankInventory = FluidTankBlockEntity.class.getMethod("getTankInventory").invoke(tank);
            Class<?> fluidStackClass = Class.forName("net.neoforged.neoforge.fluids.FluidStack");
            Constructor<?> constructor = fluidStackClass.getConstructor(Fluid.class, int.class);
            Object lavaStack = constructor.newInstance(Fluids.LAVA, amount);
            Class<?> fluidActionClass = Class.forName("net.neoforged.neoforge.fluids.capability.IFluidHandler$FluidAction");
            Object execute = Enum.valueOf(fluidActionClass.asSubclass(Enum.class), "EXECUTE");
            Method setFluid = tankInventory.getClass().getMethod("setFluid", fluidStackClass);
            Method fill = tankInventory.getClass().getMethod("fill", fluidStackClass, fluidActionClass);
            // Empties the tank first so the following fill sets its contents instead of adding to
            // any fluid already there.
            setFluid.invoke(tankInventory, constructor.newInstance(Fluids.EMPTY, 0));
            // EXECUTE makes the fill take effect rather than only simulating it.
            fill.invoke(tankInventory, lavaStack, execute);
            // Refreshes the controller so the new fluid level renders.
            tank.notifyMultiUpdated();
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Adds an instruction that sets the starting yaw to the base plus relativeDegrees through
     * startWithValue, so the view starts there instead of turning to it.
     */
    private static void setInitialCameraY(SceneBuilder scene, float relativeDegrees) {
        scene.addInstruction(new PonderInstruction() {
            private void apply(PonderScene ponderScene) {
                ponderScene.getTransform().yRotation.startWithValue(DEFAULT_CAMERA_Y_ROTATION + relativeDegrees);
            }

            // Reports completion at once, so the instruction takes no scene time.
            @Override
            public boolean isComplete() {
                return true;
            }

            // Applying on scheduling and on every tick writes the yaw whichever hook runs first.
            @Override
            public void onScheduled(PonderScene ponderScene) {
                apply(ponderScene);
            }

            @Override
            public void tick(PonderScene ponderScene) {
                apply(ponderScene);
            }
        });
    }

    /**
     * Looks up an item in the create_flight_control namespace, for example
     * flight_control_tool_gun.
     */
    private static ItemStack item(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_flight_control", path)));
    }

    /**
     * A missing registry id comes back as air, which is swapped for the fallback. Absent diesel
     * buckets therefore show as an empty bucket.
     */
    private static ItemStack item(String namespace, String path, Item fallback) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
        return new ItemStack(item == Items.AIR ? fallback : item);
    }

    /**
     * Splits at the first colon, so "create:fluid_pipe" gives namespace create and path
     * fluid_pipe. An id without a colon is placed in create_flight_control.
     */
    private static ResourceLocation resource(String id) {
        int separator = id.indexOf(':');
        if (separator < 0) {
            return ResourceLocation.fromNamespaceAndPath("create_flight_control", id);
        }
        return ResourceLocation.fromNamespaceAndPath(id.substring(0, separator), id.substring(separator + 1));
    }
}
