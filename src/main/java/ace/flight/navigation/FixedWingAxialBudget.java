/*
 * Holds the fixed-wing axial acceleration and braking limits, and lets a reader use them only
 * while the conditions they were sampled under still hold. Limits is an immutable record that is
 * validated when built. Its shorter constructors all lead into the canonical one, filling in
 * UNKNOWN for the environment and deriving the braking status. Sample ties a Limits to the vehicle
 * snapshot, topology, session and demand revision it was computed for. Its forRead returns
 * UNAVAILABLE as soon as any of these differs or the snapshot is no longer fresh.
 */
package ace.flight.navigation;

public final class FixedWingAxialBudget
{
    private FixedWingAxialBudget()
    {
    }

    public record Limits(boolean available, double acceleration, double braking, double responseSeconds,
        NavigationVehicleStateSnapshot source, FixedWingPitchTrim.Environment environment,
        String brakingStatus)
    {
        /**
         * Shared placeholder for limits that cannot be used; it has no source, so forVehicle keeps
         * it for any vehicle.
         */
        public static final Limits UNAVAILABLE = new Limits(false, 0.0D, 0.0D, 0.0D, null,
            FixedWingPitchTrim.Environment.UNKNOWN, "awaiting_refresh");

        /**
         * Derives the status: only an available budget with positive braking counts as verified,
         * e.g. available with braking 0.0 still reports awaiting_refresh.
         */
        public Limits(boolean available, double acceleration, double braking, double responseSeconds,
            NavigationVehicleStateSnapshot source, FixedWingPitchTrim.Environment environment)
        {
            this(available, acceleration, braking, responseSeconds, source, environment,
                available && braking > 0.0D ? "verified" : "awaiting_refresh");
        }

        public Limits(boolean available, double acceleration, double braking, double responseSeconds,
            NavigationVehicleStateSnapshot source)
        {
            this(available, acceleration, braking, responseSeconds, source,
                FixedWingPitchTrim.Environment.UNKNOWN);
        }

        /**
         * These short forms default responseSeconds to zero and source to null, and a null source
         * makes forVehicle accept the result for any vehicle.
         */
        public Limits(boolean available, double acceleration, double braking)
        {
            this(available, acceleration, braking, 0.0D, null);
        }

        public Limits(boolean available, double acceleration, double braking, double responseSeconds)
        {
            this(available, acceleration, braking, responseSeconds, null);
        }

        public Limits
        {
            // Normalises a null environment before the checks, so environment() never returns
            // null.
            environment = environment == null ? FixedWingPitchTrim.Environment.UNKNOWN : environment;
            // NaN fails isFinite, so it is rejected along with negatives and infinities;
            // brakingStatus is not checked and may hold any string, including null.
            if (!Double.isFinite(acceleration) || !Double.isFinite(braking)
                || acceleration < 0.0D || braking < 0.0D || !Double.isFinite(responseSeconds)
                || responseSeconds < 0.0D) {
                throw new IllegalArgumentException("invalid_axial_budget");
            }
        }

        public Limits withBrakingStatus(String status)
        {
            return new Limits(this.available, this.acceleration, this.braking, this.responseSeconds,
                this.source, this.environment, status);
        }

        public Limits withEnvironment(FixedWingPitchTrim.Environment sample)
        {
            return new Limits(this.available, this.acceleration, this.braking, this.responseSeconds, this.source,
                sample, this.brakingStatus);
        }

        /**
         * With a source set, the snapshot must be the very same object (reference comparison), so
         * a newer snapshot of the same vehicle gets UNAVAILABLE.
         */
        public Limits forVehicle(NavigationVehicleStateSnapshot vehicle)
        {
            return this.source == null || this.source == vehicle ? this : UNAVAILABLE;
        }
    }

    public static record Sample(NavigationVehicleStateSnapshot vehicle, long topology, long session,
        Limits limits, long demandRevision)
    {
        public Sample(NavigationVehicleStateSnapshot vehicle, long topology, long session, Limits limits)
        {
            this(vehicle, topology, session, limits, 0L);
        }

        public Sample
        {
            // Rebuilds limits with source set to the sampled vehicle, replacing any source they
            // carried, so forVehicle on the stored limits matches only that snapshot; a null
            // limits argument throws NullPointerException here.
            limits = new Limits(limits.available(), limits.acceleration(), limits.braking(),
                limits.responseSeconds(), vehicle, limits.environment(), limits.brakingStatus());
        }

        /**
         * Passes the sample's own revision, so this overload never rejects on demand revision,
         * only on vehicle, freshness, topology or session.
         */
        public Limits forRead(NavigationVehicleStateSnapshot current, long currentTopology,
            long currentSession, long now)
        {
            return forRead(current, currentTopology, currentSession, now, this.demandRevision);
        }

        /**
         * Every condition must hold. A null current fails at the null test, before available() or
         * isFreshAt is called, even if the sample's vehicle is also null.
         */
        public Limits forRead(NavigationVehicleStateSnapshot current, long currentTopology,
            long currentSession, long now, long currentDemandRevision)
        {
            // the vehicle state must be no older than 250 ms
            return currentDemandRevision == this.demandRevision
                && current == this.vehicle && current != null && current.available()
                && current.isFreshAt(now, 250000000L)
                && this.topology == currentTopology && this.session == currentSession
                ? this.limits : Limits.UNAVAILABLE;
        }
    }
}
