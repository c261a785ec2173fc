/*
 * Records the binding, vehicle sample, computer position, publish time and optional flight
 * configuration, computer incarnation and planning session at the moment a landing resume was
 * published. The rejection overloads check whether resuming is still sound against the current
 * state and return a reason string, or "none" when every check passes. The overloads chain in
 * order: incarnation identity, then configuration equality, then binding, sample freshness,
 * vehicle identity, time gap and drift; the first failing check decides the result.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.joml.Vector3d;

public record NavigationLandingResume(
        NavigationRouteBinding binding,
        NavigationVehicleStateSnapshot vehicle,
        long computerPosition,
        long publishedNanos,
        Configuration configuration,
        Object computerIncarnation,
        UUID planningSession) {
    /**
     * Shorter constructors leave the trailing fields null; a null stored configuration then
     * matches only a null active configuration in rejection.
     */
    public NavigationLandingResume(NavigationRouteBinding binding,
                                   NavigationVehicleStateSnapshot vehicle,
                                   long computerPosition,
                                   long publishedNanos) {
        this(binding, vehicle, computerPosition, publishedNanos, null, null, null);
    }

    public NavigationLandingResume(NavigationRouteBinding binding,
                                   NavigationVehicleStateSnapshot vehicle,
                                   long computerPosition,
                                   long publishedNanos,
                                   Configuration configuration) {
        this(binding, vehicle, computerPosition, publishedNanos, configuration, null, null);
    }

    public NavigationLandingResume(NavigationRouteBinding binding,
                                   NavigationVehicleStateSnapshot vehicle,
                                   long computerPosition,
                                   long publishedNanos,
                                   Configuration configuration,
                                   Object incarnation) {
        this(binding, vehicle, computerPosition, publishedNanos, configuration, incarnation, null);
    }

    /**
     * Null settings give a null configuration; otherwise the eight guidance settings are copied in
     * order.
     */
    public static Configuration configuration(FixedWingGuidance.Settings settings) {
        return settings == null ? null : new Configuration(
                settings.gravity(), settings.bankDegrees(), settings.climbDegrees(),
                settings.approachHeight(), settings.glideDegrees(),
                settings.stabilizationDistance(), settings.minimumTurnRadius(),
                settings.landingPitchDegrees());
    }

    public String rejection(NavigationRouteBinding activeBinding,
                            NavigationVehicleStateSnapshot currentVehicle,
                            long currentComputerPosition,
                            long nowNanos,
                            Configuration activeConfiguration,
                            Object activeIncarnation) {
        // Incarnations are compared by identity, not equals; two nulls match, so a resume stored
        // without an incarnation passes this check when the active one is also null.
        return computerIncarnation == activeIncarnation
                ? rejection(activeBinding, currentVehicle, currentComputerPosition,
                nowNanos, activeConfiguration)
                : "computer_replaced";
    }

    public String rejection(NavigationRouteBinding activeBinding,
                            NavigationVehicleStateSnapshot currentVehicle,
                            long currentComputerPosition,
                            long nowNanos,
                            Configuration activeConfiguration) {
        if (!Objects.equals(configuration, activeConfiguration)) {
            return "flight_configuration_changed";
        }
        return rejection(activeBinding, currentVehicle, currentComputerPosition, nowNanos);
    }

    public String rejection(NavigationRouteBinding activeBinding,
                            NavigationVehicleStateSnapshot currentVehicle,
                            long currentComputerPosition,
                            long nowNanos) {
        // Any change of route binding or computer position rejects before the vehicle is examined.
        if (!binding.equals(activeBinding) || computerPosition != currentComputerPosition) {
            return "binding_changed";
        }
        // The current sample must be available and pass isFreshAt with a window of 250,000,000 ns,
        // i.e. 250 ms.
        if (currentVehicle == null || !currentVehicle.available()
                || !currentVehicle.isFreshAt(nowNanos, 250_000_000L)) {
            return "sample_unavailable";
        }
        if (!Objects.equals(vehicle.structureId(), currentVehicle.structureId())
                || !Objects.equals(vehicle.dimensionId(), currentVehicle.dimensionId())) {
            return "vehicle_changed";
        }
        // Physics time may advance 0 to 2 seconds, and wall-clock time since publishing must be 0
        // to 30 seconds (30,000,000,000 ns); a negative stored physics time also rejects.
        var deltaSeconds = currentVehicle.physicsTimeSeconds() - vehicle.physicsTimeSeconds();
        if (vehicle.physicsTimeSeconds() < 0.0 || deltaSeconds < 0.0 || deltaSeconds > 2.0
                || nowNanos - publishedNanos < 0L
                || nowNanos - publishedNanos > 30_000_000_000L) {
            return "resume_gap";
        }
        // Compare the actual displacement with a straight-line extrapolation of the stored velocity.
        var actual = new Vector3d(
                currentVehicle.positionX() - vehicle.positionX(),
                currentVehicle.positionY() - vehicle.positionY(),
                currentVehicle.positionZ() - vehicle.positionZ());
        var predicted = new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()).mul(deltaSeconds);
        // Tolerance grows with the square of elapsed time: 10 at 0 s, 15 at 1 s, 30 at 2 s. E.g.
        // velocity (10, 0, 0) over 1 s predicts (10, 0, 0); an actual move of (12, 0, 0) is 2 off,
        // within 15, giving "none".
        var tolerance = 10.0 + 5.0 * deltaSeconds * deltaSeconds;
        return actual.distance(predicted) > tolerance ? "resume_drift" : "none";
    }

    /**
     * Record equality over these eight values is what the configuration check in rejection
     * compares.
     */
    public record Configuration(
            double gravity,
            double bank,
            double climb,
            int approachHeight,
            int glide,
            int stable,
            double radius,
            int pitch) {
    }
}
