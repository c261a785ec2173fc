/*
 * Estimates the steady angle between the aircraft's world nose and its velocity path, accepting it
 * only after two seconds of near-level, unbanked, unaccelerated, slowly rotating flight in
 * unchanged wind. Each call to observe compares the new snapshot with the previous one: a lost
 * state, a missing demand or a direct orbit, a structure, dimension or configuration change, or a
 * gap over 0.25 s discards the estimate, while a wind change only clears the verified flag and the
 * timer. Once held, later settled windows pull the bias toward new measurements through a 3 s
 * filter.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Objects;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Learns the pitch offset between the nose and the flight path during steady level flight. */
public final class FixedWingPitchTrim {

    /**
     * held means a value has been learned; verified means it was learned since the last wind
     * change; speed is the total speed at the last update.
     */
    public record Bias(boolean held, boolean verified, double radians, double speed) {
        public static final Bias UNAVAILABLE = new Bias(false, false, 0.0, 0.0);
    }

    public record Environment(boolean available, double windX, double windY, double windZ, Object settingsKey) {
        public static final Environment UNKNOWN = new Environment(false, 0.0, 0.0, 0.0, "unknown");

        /**
         * Any unavailable or non-finite wind collapses to zero wind with the key "unknown", so
         * such environments compare equal to each other.
         */
        public Environment {
            if (!available || !Double.isFinite(windX) || !Double.isFinite(windY) || !Double.isFinite(windZ)) {
                available = false;
                windX = windY = windZ = 0.0;
                settingsKey = "unknown";
            } else if (settingsKey == null) {
                settingsKey = "unknown_settings";
            }
        }

        /**
         * Euclidean distance between the two wind vectors, compared against 0.1 in observe.
         */
        double distance(Environment other) {
            return Math.sqrt((windX - other.windX) * (windX - other.windX)
                    + (windY - other.windY) * (windY - other.windY)
                    + (windZ - other.windZ) * (windZ - other.windZ));
        }
    }

    private Bias bias = Bias.UNAVAILABLE;
    /**
     * Last accepted snapshot, used for dt and the acceleration checks; left untouched when a
     * duplicate timestamp arrives.
     */
    private NavigationVehicleStateSnapshot previous;
    private double seconds;
    private double candidateRadians;
    private Object configuration;
    /**
     * Wind at the start of the current window; stored as null when unavailable, so the next call
     * always counts as a wind change.
     */
    private Environment windowEnvironment;

    public FixedWingPitchTrim() {}

    public FixedWingPitchTrim(FixedWingPitchTrim source) {
        bias = source.bias;
        previous = source.previous;
        seconds = source.seconds;
        candidateRadians = source.candidateRadians;
        configuration = source.configuration;
        windowEnvironment = source.windowEnvironment;
    }

    public Bias bias() {
        return bias;
    }

    public Bias observe(NavigationVehicleStateSnapshot state, Vector3d bodyNose,
                        FixedWingGuidance.Settings settings, double rateLimitedPathPitch,
                        double rollDemand) {
        if (!state.available() || settings.demand() == null || settings.directOrbit() != null) {
            bias = Bias.UNAVAILABLE;
            previous = null;
            seconds = 0.0;
            return bias;
        }
        // The list is compared by value, so changing demand, gravity, bank setting or the body
        // nose axis discards the learned bias.
        Object identity = List.of(settings.demand(), settings.gravity(), settings.bankDegrees(),
                bodyNose.x, bodyNose.y, bodyNose.z);
        if (previous != null && (!previous.structureId().equals(state.structureId())
                || !previous.dimensionId().equals(state.dimensionId()) || !Objects.equals(identity, configuration))) {
            bias = Bias.UNAVAILABLE;
            previous = null;
            seconds = 0.0;
        }
        configuration = identity;
        Environment environment = settings.axial().environment();
        boolean windChanged = !environment.available() || windowEnvironment == null
                || !Objects.equals(environment.settingsKey(), windowEnvironment.settingsKey())
                || environment.distance(windowEnvironment) > 0.1;
        if (windChanged) {
            // A wind change keeps the held value but requires a fresh two-second window before it
            // counts as verified again.
            bias = new Bias(bias.held(), false, bias.radians(), bias.speed());
            seconds = 0.0;
            windowEnvironment = environment.available() ? environment : null;
        }
        double dt = previous == null ? 0.0 : state.physicsTimeSeconds() - previous.physicsTimeSeconds();
        // A repeated timestamp returns the current bias without counting time or replacing
        // previous.
        if (previous != null && dt == 0.0) {
            return bias;
        }
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            bias = Bias.UNAVAILABLE;
            previous = null;
            seconds = 0.0;
            dt = 0.0;
        }
        Vector3d nose = new Quaterniond(state.quaternionX(), state.quaternionY(), state.quaternionZ(),
                state.quaternionW()).transform(new Vector3d(bodyNose));
        double horizontalSpeed = Math.hypot(state.worldVelocityX(), state.worldVelocityZ());
        double speed = Math.hypot(horizontalSpeed, state.worldVelocityY());
        // Horizontal speed is floored at 1 so slow flight cannot swing the path angle; vertical
        // 0.2 at horizontal 40 gives about 0.29 degrees.
        double path = Math.atan2(state.worldVelocityY(), Math.max(1.0, horizontalSpeed));
        double nosePitch = Math.atan2(nose.y, Math.hypot(nose.x, nose.z));
        double measurement = Math.max(-Math.toRadians(8.0), Math.min(Math.toRadians(8.0), nosePitch - path));
        // dt > 0 only occurs when previous is set, so the later previous reads never see null.
        boolean stable = dt > 0.0 && environment.available() && !windChanged
                && (!bias.held() || Math.abs(measurement - bias.radians()) <= Math.toRadians(1.0))
                && Double.isFinite(rateLimitedPathPitch) && Math.abs(rateLimitedPathPitch) <= Math.toRadians(1.0)
                && Math.abs(rollDemand) <= Math.toRadians(5.0)
                && Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0)
                && Math.abs(path) <= Math.toRadians(1.0) && Math.abs(state.worldVelocityY()) <= 0.3
                && speed >= settings.performance().vr()
                && Math.abs(state.worldVelocityY() - previous.worldVelocityY()) / dt <= 0.3
                && Math.abs(speed - Math.sqrt(previous.worldVelocityX() * previous.worldVelocityX()
                + previous.worldVelocityY() * previous.worldVelocityY()
                + previous.worldVelocityZ() * previous.worldVelocityZ())) / dt <= 0.5
                && Math.sqrt(state.bodyAngularVelocityX() * state.bodyAngularVelocityX()
                + state.bodyAngularVelocityY() * state.bodyAngularVelocityY()
                + state.bodyAngularVelocityZ() * state.bodyAngularVelocityZ()) <= 0.03;
        if (stable) {
            // The window restarts with a new candidate when it is fresh, or when nothing is held
            // yet and the measurement strays over 1 degree from the candidate.
            if (seconds == 0.0 || !bias.held() && Math.abs(measurement - candidateRadians) > Math.toRadians(1.0)) {
                seconds = 0.0;
                candidateRadians = measurement;
            }
            seconds += dt;
        } else {
            seconds = 0.0;
        }
        if (seconds >= 2.0) {
            // Verified bias 0.02, measurement 0.03 and dt 0.05 give a factor 0.0165 and a new bias
            // of about 0.020165; unverified, the measurement is taken directly.
            double target = bias.verified()
                    ? bias.radians() + (measurement - bias.radians()) * -Math.expm1(-dt / 3.0)
                    : measurement;
            bias = new Bias(true, true, target, speed);
        }
        previous = state;
        return bias;
    }
}
