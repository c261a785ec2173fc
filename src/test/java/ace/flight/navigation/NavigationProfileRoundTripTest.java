/*
 * Builds a waypoint route of two path entries, one with an orbit preset and one with a smooth
 * direct-flight preset, and wraps it in a definition. The definition is written to a navigation
 * profile item stack and read back, and the read must be valid and equal to what was written.
 * Because the comparison uses the definition's equals, each setting has to survive storage on the
 * item: attitude sources, Optional fields, enum choices, the dimension, the end behaviour and the
 * hover attitude. The two entries take opposite values for each boolean and attitude-control
 * choice, so both sides of those choices are stored.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngularVelocity;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SelfStaticVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.VelocityDirection;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A waypoint route saved on the profile item comes back whole, with every setting. */
class NavigationProfileRoundTripTest {
    @Test
    void routeWrittenToTheItemIsReadBackUnchanged() {
        // Fractional and negative coordinates, three different attitude source types and a
        // counter-clockwise orbit, with CUSTOM attitude control and the final flag true.
        PathEntry orbit = new PathEntry(new Waypoint(120.5, 80.0, -40.25),
                new FixedAngle(5.0), new FixedAngularVelocity(0.25), VelocityDirection.INSTANCE,
                7, 12, Optional.empty(), Optional.empty(), Optional.empty(),
                new OrbitFlightPreset(24.0, OrbitDirection.COUNTERCLOCKWISE, 0.0, 1.0, 0.0),
                Optional.empty(), AttitudeControl.CUSTOM, true);
        // Source types in a different order from the first entry, one Optional present, a preset
        // with a present value, FOLLOW_FLIGHT_TERMINAL attitude control and the final flag false.
        PathEntry smooth = new PathEntry(new Waypoint(-300.0, 4.0, 610.0),
                VelocityDirection.INSTANCE, new FixedAngle(-10.0), new FixedAngle(90.0),
                15, 3, Optional.empty(), Optional.of(SelfStaticVariableReference.Y), Optional.empty(),
                new SmoothDirectFlightPreset(Optional.of(140.0)),
                Optional.empty(), AttitudeControl.FOLLOW_FLIGHT_TERMINAL, false);
        // A name with a space, a dimension other than the overworld, and a HOVER end with a
        // present hover attitude.
        WaypointRoute route = new WaypointRoute("Harbour run",
                ResourceLocation.parse("minecraft:the_nether"), List.of(orbit, smooth),
                EndBehavior.HOVER, Optional.of(new HoverAttitude(2.0, -3.0, 45.0)), List.of(), false);
        // A fixed UUID, so the written definition has the same id on every run.
        NavigationProfileDefinition written = NavigationProfileDefinition.createWaypointRoute(
                UUID.fromString("0b8f4c52-6a1e-4a43-9a8e-1d2c3b4a5f60"), 6L, route);
        // The item is constructed directly, without registering it.
        ItemStack stack = new ItemStack(new NavigationProfileItem(new Item.Properties()));

        NavigationProfileItem.writeDefinition(stack, written);
        NavigationProfileItem.ProfileReadResult read = NavigationProfileItem.readDefinition(stack);

        // On failure, the read's error text is the assertion message.
        assertTrue(read.valid(), read.error());
        assertEquals(written, read.definition().orElseThrow());
    }
}
