/*
 * Reads cross-scale weld state from an external weld mod through reflection and exposes it as
 * immutable snapshots. At class initialisation, load checks that the mod's classes can be resolved
 * and builds either an Api reader or a stub reader that only reports why it is unavailable. For a
 * server level, Api.snapshot gathers each weld record, its live native constraint handle, its
 * settling runtime entry and the scale state of both sub-levels. It validates them and returns
 * them sorted by weld id, tagged with the store's revision counter. Shape mismatches and invalid
 * values surface as IllegalStateException rather than partial data.
 */
package ace.flight.compat.pocket;

import ace.flight.structure.RigidConnectionProvider.Availability;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PocketWeldAccess {

    /**
     * Resolved once, when the class is initialised, so availability is fixed for the life of this
     * class loader and a failed probe is not retried.
     */
    private static final Reader READER = load(
            PocketWeldAccess.class.getClassLoader()
    );

    private PocketWeldAccess() {
    }

    /**
     * Callers must check availability() before snapshot(), because the unavailable reader throws
     * from snapshot on every call.
     */
    interface Reader {

        Availability availability();

        Snapshot snapshot(
                Level level
        );
    }

    /**
     * The revision comes from the external store, or is 0 for a non-server level with no welds.
     */
    record Snapshot(
            long revision,
            List<Weld> welds
    ) {

        Snapshot {

            // The list is copied, so later changes to the caller's list never reach the snapshot;
            // List.copyOf also rejects a null list or null elements.
            welds = List.copyOf(
                    welds
            );
        }
    }

    /**
     * Here, b may be null when the record has no big sub-level. The boxed active flag is always
     * set from a primitive in Api.snapshot. The evidence object carries the comparable details
     * behind the two flags.
     */
    record Weld(
            UUID id,
            UUID a,
            UUID b,
            Boolean active,
            boolean resizing,
            Object evidence
    ) {
    }

    /**
     * Immutable copy of a JOML vector, so later changes to the external mod's mutable vectors
     * cannot alter a snapshot.
     */
    private record Vector(
            double x,
            double y,
            double z
    ) {

        Vector {

            // NaN or infinite components are rejected, so every Vector that exists holds finite
            // coordinates.
            if (!Double.isFinite(x)
                    || !Double.isFinite(y)
                    || !Double.isFinite(z)) {

                throw new IllegalStateException(
                        "Nonfinite Pocket weld anchor"
                );
            }
        }

        /**
         * Copies the three components through the read-only view, and the canonical constructor's
         * finiteness check still runs.
         */
        Vector(
                Vector3dc vector
        ) {

            this(
                    vector.x(),
                    vector.y(),
                    vector.z()
            );
        }
    }

    /**
     * Immutable, finiteness-checked copy of a JOML quaternion, in x, y, z, w order.
     */
    private record Rotation(
            double x,
            double y,
            double z,
            double w
    ) {

        Rotation {

            if (!Double.isFinite(x)
                    || !Double.isFinite(y)
                    || !Double.isFinite(z)
                    || !Double.isFinite(w)) {

                throw new IllegalStateException(
                        "Nonfinite Pocket weld orientation"
                );
            }
        }

        Rotation(
                Quaterniondc rotation
        ) {

            this(
                    rotation.x(),
                    rotation.y(),
                    rotation.z(),
                    rotation.w()
            );
        }
    }

    /**
     * Positions are stored as packed BlockPos longs and facings as their toString form, so records
     * compare by value without holding game objects.
     */
    private record Definition(
            long smallPos,
            long bigPos,
            String smallFacing,
            String bigFacing,
            Vector smallAnchor,
            Vector bigAnchor,
            double smallSpan,
            double bigSpan,
            Rotation orientation
    ) {

        Definition {

            // Both spans must be finite and strictly positive. For example, a span of 0.0 or NaN
            // fails here and aborts the whole snapshot.
            if (!Double.isFinite(smallSpan)
                    || !Double.isFinite(bigSpan)
                    || smallSpan <= 0
                    || bigSpan <= 0) {

                throw new IllegalStateException(
                        "Invalid Pocket weld spans"
                );
            }
        }
    }

    /**
     * Record equality covers every component, including the Identity wrapper. Two snapshots'
     * evidence is therefore equal only when they refer to the very same native handle object.
     */
    private record Evidence(
            Definition definition,
            Identity handle,
            Long settlingSince,
            Vector settlingAnchor,
            Rotation settlingOrientation,
            PocketPhysicsCompat.ScaleState smallScale,
            PocketPhysicsCompat.ScaleState bigScale
    ) {
    }

    // Wraps a native handle so that equality is by reference, not by value.
    private static final class Identity {

        private final Object value;

        Identity(
                Object value
        ) {

            this.value = value;
        }

        @Override
        public boolean equals(
                Object object
        ) {

            // Two wrappers of null are equal, so welds with no live handle compare equal on this
            // component.
            return object instanceof Identity identity
                    && value == identity.value;
        }

        @Override
        public int hashCode() {

            // Identity hash agrees with the reference comparison in equals, whatever the wrapped
            // object's own hashCode does.
            return System.identityHashCode(value);
        }

        @Override
        public String toString() {

            // Prints only whether a handle is present, never the handle's own string form.
            return value == null
                    ? "none"
                    : "native_handle";
        }
    }

    static Reader reader() {
        return READER;
    }

    /**
     * The availability outcome is split into two stages: a missing entry class means ABSENT, while
     * any failure once it resolves means INCOMPATIBLE.
     */
    static Reader load(
            ClassLoader loader
    ) {

        try {

            // Passing false resolves the class without running its static initialisers, so probing
            // has no side effects in the other mod.
            Class.forName(
                    "com.misterblusky9.pocket.compat.simulated.CrossScaleWelds",
                    false,
                    loader
            );

        } catch (ClassNotFoundException absent) {

            // ClassNotFoundException is the only path that yields ABSENT.
            return unavailable(
                    Availability.ABSENT
            );

        } catch (LinkageError incompatible) {

            // The class exists but cannot be linked against the classes visible to this loader.
            return unavailable(
                    Availability.INCOMPATIBLE
            );
        }

        try {

            return new Api(
                    loader
            );

        } catch (
                ReflectiveOperationException |
                        RuntimeException |
                        LinkageError incompatible
        ) {

            // This also covers the Api constructor's deliberate NoSuchFieldException for a bad
            // settling duration and its ClassNotFoundException for unusable scale physics, so both
            // report INCOMPATIBLE, not ABSENT.
            return unavailable(
                    Availability.INCOMPATIBLE
            );
        }
    }

    /**
     * The returned reader captures the given availability and has no other state.
     */
    private static Reader unavailable(
            Availability availability
    ) {

        return new Reader() {

            @Override
            public Availability availability() {
                return availability;
            }

            @Override
            public Snapshot snapshot(
                    Level level
            ) {

                // Fails loudly so that no caller mistakes a missing integration for an empty weld
                // list.
                throw new IllegalStateException(
                        "Pocket weld API unavailable"
                );
            }
        };
    }

    /**
     * Each reflective handle is resolved once in the constructor. A missing method or field
     * therefore fails at load time instead of during a snapshot.
     */
    static final class Api implements Reader {

        private static final String BASE =
                "com.misterblusky9.pocket.compat.simulated.";

        final Method records;
        final Method store;
        final Method revision;
        final Method id;
        final Method a;
        final Method b;
        final Method smallPos;
        final Method bigPos;
        final Method smallFacing;
        final Method bigFacing;
        final Method smallAnchor;
        final Method bigAnchor;
        final Method smallSpan;
        final Method bigSpan;
        final Method orientation;
        final Method startTick;
        final Method settleAnchor;
        final Method settleOrientation;

        final Field live;
        final Field settling;

        /**
         * Settling window in game ticks, checked to be finite and non-negative.
         */
        final double settlingTicks;
        final PocketPhysicsCompat.Lookup physics;

        Api(
                ClassLoader loader
        ) throws ReflectiveOperationException {

            // All classes are loaded without initialisation. Static initialisers first run when a
            // static method or field is touched in snapshot or when SETTLE_TICKS is read.
            Class<?> welds =
                    Class.forName(
                            BASE + "CrossScaleWelds",
                            false,
                            loader
                    );

            Class<?> store =
                    Class.forName(
                            BASE + "WeldStore",
                            false,
                            loader
                    );

            Class<?> record =
                    Class.forName(
                            BASE + "WeldRecord",
                            false,
                            loader
                    );

            Class<?> runtime =
                    Class.forName(
                            BASE + "WeldRuntime",
                            false,
                            loader
                    );

            Class<?> settle =
                    Class.forName(
                            BASE + "WeldRuntime$Settle",
                            false,
                            loader
                    );

            // Public static methods are found with getMethod and invoked with a null receiver; the
            // record accessors are invoked on each record.
            this.records = welds.getMethod(
                    "records",
                    Level.class
            );

            this.store = store.getMethod(
                    "get",
                    ServerLevel.class
            );

            this.revision = store.getMethod(
                    "revision"
            );

            this.id = record.getMethod(
                    "weldId"
            );

            this.a = record.getMethod(
                    "smallSubLevel"
            );

            this.b = record.getMethod(
                    "bigSubLevel"
            );

            this.smallPos = record.getMethod(
                    "smallPos"
            );

            this.bigPos = record.getMethod(
                    "bigPos"
            );

            this.smallFacing = record.getMethod(
                    "smallFacing"
            );

            this.bigFacing = record.getMethod(
                    "bigFacing"
            );

            this.smallAnchor = record.getMethod(
                    "smallAnchor"
            );

            this.bigAnchor = record.getMethod(
                    "bigAnchor"
            );

            this.smallSpan = record.getMethod(
                    "smallSpan"
            );

            this.bigSpan = record.getMethod(
                    "bigSpan"
            );

            this.orientation = record.getMethod(
                    "orientation"
            );

            // LIVE and SETTLING are static fields read with a null receiver. Each holds a map from
            // dimension key to a per-dimension map keyed by weld id.
            this.live = field(
                    runtime,
                    "LIVE"
            );

            this.settling = field(
                    runtime,
                    "SETTLING"
            );

            // Field.getDouble also widens an int or long constant, so the field only needs a
            // numeric primitive type.
            this.settlingTicks =
                    field(
                            runtime,
                            "SETTLE_TICKS"
                    ).getDouble(
                            null
                    );

            // A negative or non-finite value is reported as a missing field, so load turns it into
            // INCOMPATIBLE.
            if (!Double.isFinite(settlingTicks)
                    || settlingTicks < 0) {

                throw new NoSuchFieldException(
                        "Invalid Pocket settling duration"
                );
            }

            // The settle type's accessors are looked up as declared methods and made accessible,
            // so they can be called even when the nested type is not public.
            this.startTick = accessible(
                    settle.getDeclaredMethod(
                            "startTick"
                    )
            );

            this.settleAnchor = accessible(
                    settle.getDeclaredMethod(
                            "anchor"
                    )
            );

            this.settleOrientation = accessible(
                    settle.getDeclaredMethod(
                            "orientation"
                    )
            );

            this.physics =
                    PocketPhysicsCompat.lookup(
                            loader
                    );

            // Any outcome other than AVAILABLE from the scale-physics lookup makes the whole weld
            // reader unusable.
            if (physics.availability() !=
                    Availability.AVAILABLE) {

                throw new ClassNotFoundException(
                        "Pocket requires compatible Pym scale physics"
                );
            }
        }

        /**
         * Reads a declared, possibly private field after forcing accessibility; setAccessible may
         * throw at runtime, which load also catches.
         */
        private static Field field(
                Class<?> type,
                String name
        ) throws ReflectiveOperationException {

            Field field =
                    type.getDeclaredField(
                            name
                    );

            field.setAccessible(
                    true
            );

            return field;
        }

        private static Method accessible(
                Method method
        ) {

            method.setAccessible(
                    true
            );

            return method;
        }

        @Override
        public Availability availability() {

            return Availability.AVAILABLE;
        }

        @Override
        public Snapshot snapshot(
                Level level
        ) {

            // Only reflective and linkage failures are wrapped here; a ClassCastException from an
            // unexpected return type propagates as it is.
            try {

                // Records are queried for every level type first, so that a client level that
                // unexpectedly has welds is detected below.
                Collection<?> definitions =
                        (Collection<?>) records.invoke(
                                null,
                                level
                        );

                // Runtime tables and scale state exist only on the server. Any weld on another
                // level type is an error, and no welds there gives an empty snapshot at revision
                // 0.
                if (!(level instanceof ServerLevel server)) {

                    if (!definitions.isEmpty()) {

                        throw new IllegalStateException(
                                "Pocket active welds require server evidence"
                        );
                    }

                    return new Snapshot(
                            0L,
                            List.of()
                    );
                }

                // The revision is read before the tables and records are walked, and nothing here
                // checks that it stays unchanged during the walk.
                long nativeRevision =
                        (long) revision.invoke(
                                store.invoke(
                                        null,
                                        server
                                )
                        );

                // A dimension missing from either table yields an empty map, so every weld in it
                // counts as having no handle or settling entry.
                Map<?, ?> live =
                        dimensionMap(
                                this.live.get(
                                        null
                                ),
                                level
                        );

                Map<?, ?> settling =
                        dimensionMap(
                                this.settling.get(
                                        null
                                ),
                                level
                        );

                // A null container is allowed; scale() then treats both endpoints as absent.
                SubLevelContainer container =
                        SubLevelContainer.getContainer(
                                level
                        );

                ArrayList<Weld> result =
                        new ArrayList<>();

                HashSet<UUID> seen =
                        new HashSet<>();

                // The order of checks inside the loop matters: identity and endpoint validation
                // comes first, so a bad record aborts before any runtime lookup.
                for (Object raw : definitions) {

                    UUID weldId =
                            (UUID) id.invoke(
                                    raw
                            );

                    UUID smallId =
                            (UUID) a.invoke(
                                    raw
                            );

                    UUID bigId =
                            (UUID) b.invoke(
                                    raw
                            );

                    // The weld id and the small endpoint must be present, the endpoints must
                    // differ, and each weld id may appear only once. A null big endpoint is
                    // accepted, because equals(null) is false.
                    if (weldId == null
                            || smallId == null
                            || smallId.equals(
                            bigId
                    )
                            || !seen.add(
                            weldId
                    )) {

                        throw new IllegalStateException(
                                "Invalid Pocket weld endpoints or identity"
                        );
                    }

                    // Both lookups use the weld id in this level's dimension table; either may be
                    // absent.
                    Object handle =
                            live.get(
                                    weldId
                            );

                    Object runtime =
                            settling.get(
                                    weldId
                            );

                    // A weld is active only when its handle is a constraint handle that still
                    // reports valid; a missing handle gives false.
                    boolean valid =
                            handle instanceof
                                    PhysicsConstraintHandle constraint
                                    && constraint.isValid();

                    // A non-null handle of any other type means the external table no longer holds
                    // constraint handles.
                    if (handle != null
                            && !(handle instanceof
                            PhysicsConstraintHandle)) {

                        throw new IllegalStateException(
                                "Pocket native handle API changed"
                        );
                    }

                    // Start tick, anchor and orientation all come from the same settling entry and
                    // are either all present or all null.
                    Long since =
                            runtime == null
                                    ? null
                                    : ((Number) startTick.invoke(
                                            runtime
                                    )).longValue();

                    Vector anchor =
                            runtime == null
                                    ? null
                                    : new Vector(
                                            (Vector3dc) settleAnchor.invoke(
                                                    runtime
                                            )
                                    );

                    Rotation runtimeOrientation =
                            runtime == null
                                    ? null
                                    : new Rotation(
                                            (Quaterniondc) settleOrientation.invoke(
                                                    runtime
                                            )
                                    );

                    PocketPhysicsCompat.ScaleState smallScale =
                            scale(
                                    container,
                                    smallId
                            );

                    // No big sub-level id means no big scale state, and that endpoint then never
                    // keeps the weld settling.
                    PocketPhysicsCompat.ScaleState bigScale =
                            bigId == null
                                    ? null
                                    : scale(
                                    container,
                                    bigId
                            );

                    // The weld is settling while it is active and either has no start tick or is
                    // inside the window, or while either endpoint's scale is unsettled. With 20
                    // ticks and a start of 100, time 115 gives 15 < 20, still settling; at time
                    // 120 that term stops holding.
                    boolean settlingNow =
                            (valid
                                    && (since == null
                                    || level.getGameTime()
                                    - since < settlingTicks))
                                    || (smallScale != null
                                    && !smallScale.settled())
                                    || (bigScale != null
                                    && !bigScale.settled());

                    // A null return from any accessor causes a NullPointerException on unboxing or
                    // dereference. Non-finite anchors, orientation or spans throw
                    // IllegalStateException from the record constructors.
                    Definition definition =
                            new Definition(
                                    ((BlockPos) smallPos.invoke(
                                            raw
                                    )).asLong(),
                                    ((BlockPos) bigPos.invoke(
                                            raw
                                    )).asLong(),
                                    smallFacing.invoke(
                                            raw
                                    ).toString(),
                                    bigFacing.invoke(
                                            raw
                                    ).toString(),
                                    new Vector(
                                            (Vector3dc) smallAnchor.invoke(
                                                    raw
                                            )
                                    ),
                                    new Vector(
                                            (Vector3dc) bigAnchor.invoke(
                                                    raw
                                            )
                                    ),
                                    (double) smallSpan.invoke(
                                            raw
                                    ),
                                    (double) bigSpan.invoke(
                                            raw
                                    ),
                                    new Rotation(
                                            (Quaterniondc) orientation.invoke(
                                                    raw
                                            )
                                    )
                            );

                    result.add(
                            new Weld(
                                    weldId,
                                    smallId,
                                    bigId,
                                    valid,
                                    settlingNow,
                                    new Evidence(
                                            definition,
                                            new Identity(
                                                    handle
                                            ),
                                            since,
                                            anchor,
                                            runtimeOrientation,
                                            smallScale,
                                            bigScale
                                    )
                            )
                    );
                }

                // Sorting by the string form of the id makes the order independent of the external
                // collection's iteration order, so equal states give equal snapshot lists.
                result.sort(
                        Comparator.comparing(
                                weld -> weld.id().toString()
                        )
                );

                return new Snapshot(
                        nativeRevision,
                        result
                );

            } catch (
                    ReflectiveOperationException |
                            LinkageError failure
            ) {

                // Wrapping here covers InvocationTargetException, so any exception thrown inside
                // the external methods surfaces with it as the cause.
                throw new IllegalStateException(
                        "Pocket weld query failed",
                        failure
                );
            }
        }

        /**
         * Returns null for a missing container, an unknown id, a sub-level that is not
         * server-side, or one already removed. Otherwise it returns the physics scale together
         * with its settled flag.
         */
        private PocketPhysicsCompat.ScaleState scale(
                SubLevelContainer container,
                UUID id
        ) throws ReflectiveOperationException {

            if (container == null
                    || !(container.getSubLevel(
                    id
            ) instanceof ServerSubLevel subLevel)
                    || subLevel.isRemoved()) {

                return null;
            }

            double scale =
                    physics.api().scale(
                            subLevel
                    );

            Vector3d poseScale =
                    subLevel.logicalPose()
                            .scale();

            // The tolerance is on squared distance and grows with scale squared. For scale 2 it is
            // 4e-12, allowing about 2e-6 of distance; for any scale up to 1 it stays at 1e-12.
            double tolerance =
                    1.0e-12
                            * Math.max(
                            1.0,
                            scale * scale
                    );

            // The physics scale must be finite and positive, and the logical pose scale must be
            // finite and match (s, s, s) within tolerance. Otherwise the two sources disagree and
            // the snapshot is aborted.
            if (!Double.isFinite(scale)
                    || scale <= 0
                    || !poseScale.isFinite()
                    || new Vector3d(
                    poseScale
            ).distanceSquared(
                    scale,
                    scale,
                    scale
            ) > tolerance) {

                throw new IllegalStateException(
                        "Pocket/Pym scale and logical pose disagree"
                );
            }

            // The settled flag comes from calling the settled method on the object returned by the
            // static query method, with the sub-level as argument.
            return new PocketPhysicsCompat.ScaleState(
                    scale,
                    (boolean) physics.api().settled.invoke(
                            physics.api().query.invoke(
                                    null
                            ),
                            subLevel
                    )
            );
        }

        /**
         * Picks this level's per-weld map out of a table keyed by dimension, and checks the shape
         * of both levels.
         */
        private static Map<?, ?> dimensionMap(
                Object value,
                Level level
        ) {

            if (!(value instanceof Map<?, ?> byDimension)) {

                throw new IllegalStateException(
                        "Pocket runtime table API changed"
                );
            }

            // The key is the level's dimension ResourceKey, so lookups depend on the external
            // table using the same key objects or equal ones.
            Object raw =
                    byDimension.get(
                            level.dimension()
                    );

            // No entry for this dimension means no runtime state, not an error.
            if (raw == null) {

                return Map.of();
            }

            // An entry of any type other than Map means the table's shape has changed, and the
            // snapshot is aborted.
            if (!(raw instanceof Map<?, ?> map)) {

                throw new IllegalStateException(
                        "Pocket dimension runtime API changed"
                );
            }

            return map;
        }
    }
}
