/*
 * Makes an Aeronautics hot-air balloon give instant lift for gas fed by linked thrusters that have
 * instant throttle response, while gas from all other heaters keeps the balloon's own gradual
 * update. Before updateGasAmounts runs, the head hook reads the gas map and heaters through
 * reflection and splits each gas type into a controlled share and a native share. It writes only
 * the native share back for the original method to advance, and it keeps the split in
 * cfc$pendingUpdate. The return hook then adds the controlled share straight back, restores the
 * targets and rewrites the balloon's totals. Any reflective failure sets a shared flag that turns
 * the fast path off for every balloon.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCInstantLiftingGasBalloon;
import ace.flight.api.IFCCThruster;
import ace.flight.compat.BalloonDiagnostics;
import ace.flight.neoforge.compat.AeronauticsInstantLiftState;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon", remap = false)
public abstract class ServerBalloonMixin implements IFCCInstantLiftingGasBalloon {
    @Unique private static final Logger CFC$LOGGER = LogUtils.getLogger();
    /**
     * Threshold below which a gas target counts as zero, so that no ratio divides by it.
     */
    @Unique private static final double CFC$EPSILON = 1.0e-9D;

    @Unique private static final int CFC$DEBUG_INTERVAL_TICKS = 20;

    /**
     * Process-wide flags shared by every balloon: READY skips further lookups, and FAILED makes
     * every hook return early for the rest of the session.
     */
    @Unique private static volatile boolean CFC$REFLECTION_READY;
    @Unique private static volatile boolean CFC$REFLECTION_FAILED;

    /**
     * Members are resolved once, from the runtime class of the first balloon that reaches
     * initialization, and are then reused for all balloons.
     */
    @Unique private static volatile Field CFC$GAS_AMOUNTS;
    @Unique private static volatile Field CFC$LEAKING;
    @Unique private static volatile Field CFC$TOTAL_LIFT;
    @Unique private static volatile Field CFC$TOTAL_FILLED_VOLUME;
    @Unique private static volatile Field CFC$TOTAL_TARGET_VOLUME;
    @Unique private static volatile Field CFC$TOTAL_VOLUME_CHANGE;

    @Unique private static volatile Field CFC$GAS_TARGET;
    @Unique private static volatile Field CFC$GAS_AMOUNT;
    @Unique private static volatile Field CFC$GAS_NUDGE;

    @Unique private static volatile Method CFC$GET_CAPACITY;
    @Unique private static volatile Method CFC$GET_HEATERS;

    /**
     * Caches keyed by heater or gas-type class, so that each class is searched by reflection only
     * once.
     */
    @Unique private static final Map<Class<?>, AeronauticsInstantLiftState.ProviderAccess> CFC$PROVIDER_ACCESS =
        new ConcurrentHashMap<>();
    @Unique private static final Map<Class<?>, Method> CFC$LIFT_STRENGTH_METHODS = new ConcurrentHashMap<>();

    /**
     * Per balloon, keyed by gas-type identity: the controlled volume written on the last tick,
     * which becomes the next tick's previousControlled.
     */
    @Unique private IdentityHashMap<Object, Double> cfc$controlledAmounts;
    /**
     * Handoff from the head hook to the return hook of the same updateGasAmounts call; null means
     * the original result is left untouched.
     */
    @Unique private AeronauticsInstantLiftState.BalloonUpdatePlan cfc$pendingUpdate;
    @Unique private String cfc$pendingStructureUuid = "unknown";

    @Unique private int cfc$debugTicks;

    @Override
    public boolean isFCCInstantLiftingGasResponseAvailable() {
        // This is true before the first initialization attempt as well; it turns false only after
        // a reflective failure.
        return !CFC$REFLECTION_FAILED;
    }

    @Unique
    private static Field cfc$findField(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclass chain, so a field declared in a parent class is found too; it
        // throws only when no class in the chain declares the field.
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Unique
    private static Method cfc$findNoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        // Fallback that also finds public methods inherited from interfaces, such as default
        // methods; it throws NoSuchMethodException if none exists.
        Method method = type.getMethod(name);
        method.setAccessible(true);
        return method;
    }

    @Unique
    private static boolean cfc$initReflection(Object balloon, Map<?, ?> gasAmounts) {
        if (CFC$REFLECTION_READY) {
            return true;
        }
        if (CFC$REFLECTION_FAILED) {
            return false;
        }

        try {
            Class<?> balloonClass = balloon.getClass();
            CFC$GAS_AMOUNTS = cfc$findField(balloonClass, "gasAmounts");
            CFC$LEAKING = cfc$findField(balloonClass, "leaking");
            CFC$TOTAL_LIFT = cfc$findField(balloonClass, "totalLift");
            CFC$TOTAL_FILLED_VOLUME = cfc$findField(balloonClass, "totalFilledVolume");
            CFC$TOTAL_TARGET_VOLUME = cfc$findField(balloonClass, "totalTargetVolume");
            CFC$TOTAL_VOLUME_CHANGE = cfc$findField(balloonClass, "totalVolumeChange");
            CFC$GET_CAPACITY = cfc$findNoArgMethod(balloonClass, "getCapacity");
            CFC$GET_HEATERS = cfc$findNoArgMethod(balloonClass, "getHeaters");

            // The per-gas data fields can only be resolved from a live entry, so an empty map
            // defers them to the head hook.
            Object gasData = gasAmounts.values().stream().findFirst().orElse(null);
            if (gasData != null) {
                cfc$initGasDataFields(gasData);
            }

            CFC$REFLECTION_READY = true;
            return true;
        } catch (Throwable throwable) {
            // The first failure is final: later calls return false at once and do not retry.
            CFC$REFLECTION_FAILED = true;
            CFC$LOGGER.warn(
                "[BalloonFastResponse] structureUuid=unknown Aeronautics reflection initialization failed; "
                    + "native balloon response will be preserved",
                throwable
            );
            return false;
        }
    }

    @Unique
    private static void cfc$initGasDataFields(Object gasData) throws NoSuchFieldException {
        // All three fields must be set before the lookup is skipped, so a partial earlier lookup
        // is redone.
        if (CFC$GAS_TARGET != null && CFC$GAS_AMOUNT != null && CFC$GAS_NUDGE != null) {
            return;
        }
        Class<?> dataClass = gasData.getClass();
        CFC$GAS_TARGET = cfc$findField(dataClass, "target");
        CFC$GAS_AMOUNT = cfc$findField(dataClass, "amount");
        CFC$GAS_NUDGE = cfc$findField(dataClass, "nudge");
    }

    @Unique
    private static AeronauticsInstantLiftState.ProviderAccess cfc$getProviderAccess(Object provider) {
        // A heater class without getLiftingGasType or getGasOutput makes this throw
        // IllegalStateException, which the head hook's catch turns into disabling the fast path.
        return CFC$PROVIDER_ACCESS.computeIfAbsent(provider.getClass(), type -> {
            try {
                return new AeronauticsInstantLiftState.ProviderAccess(
                    cfc$findNoArgMethod(type, "getLiftingGasType"),
                    cfc$findNoArgMethod(type, "getGasOutput")
                );
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    @Unique
    private static double cfc$getLiftStrength(Object gasType) {
        try {
            Method method = CFC$LIFT_STRENGTH_METHODS.computeIfAbsent(gasType.getClass(), type -> {
                try {
                    return cfc$findNoArgMethod(type, "getLiftStrength");
                } catch (NoSuchMethodException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            Object value = method.invoke(gasType);
            // Non-numeric results, negative strengths and any lookup or call failure all count as
            // zero lift, so one odd gas type adds nothing to totalLift instead of aborting the
            // update.
            return value instanceof Number number ? Math.max(0.0D, number.doubleValue()) : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    @Unique
    private static double cfc$readDouble(Field field, Object target) throws IllegalAccessException {
        return field.getDouble(target);
    }

    @Unique
    private static double cfc$clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Unique
    private static String cfc$getHeaterStructureUuid(Object heater) {
        // Anything that is not a block entity, or whose containing sub-level lookup throws, yields
        // "unknown".
        if (heater instanceof BlockEntity blockEntity) {
            try {
                Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    blockEntity.getLevel(),
                    blockEntity.getBlockPos(),
                    blockEntity
                );
                return PhysicsStructureIdentity.display(subLevel);
            } catch (Throwable ignored) {
                return "unknown";
            }
        }
        return "unknown";
    }

    @Inject(method = "updateGasAmounts", at = @At("HEAD"), remap = false)
    private void cfc$prepareInstantResponse(CallbackInfo ci) {
        if (CFC$REFLECTION_FAILED) {
            return;
        }

        Object balloon = this;
        // Clears the last call's handoff first, so that an early return below leaves the return
        // hook with nothing to apply.
        cfc$pendingUpdate = null;
        cfc$pendingStructureUuid = "unknown";

        String resolvedStructureUuid = "unknown";
        boolean allControlledHeatersResolved = true;
        boolean controlledStructureMismatch = false;

        try {
            Field gasAmountsField = CFC$GAS_AMOUNTS;
            if (gasAmountsField == null) {
                // Falls back to a direct lookup because the cached field is still null until the
                // first initialization succeeds.
                gasAmountsField = cfc$findField(balloon.getClass(), "gasAmounts");
            }

            Object rawMap = gasAmountsField.get(balloon);
            if (!(rawMap instanceof Map<?, ?> gasAmounts)) {
                return;
            }

            if (!cfc$initReflection(balloon, gasAmounts)) {
                return;
            }

            // While the balloon leaks, the remembered controlled shares are dropped and the native
            // update runs on its own.
            if (CFC$LEAKING.getBoolean(balloon)) {
                if (cfc$controlledAmounts != null) {
                    cfc$controlledAmounts.clear();
                }
                return;
            }

            Object rawHeaters = CFC$GET_HEATERS.invoke(balloon);
            if (!(rawHeaters instanceof Collection<?> heaters) || heaters.isEmpty()) {
                return;
            }

            // A result that is not a Number throws here, and the catch below then disables the
            // fast path.
            int capacity = ((Number) CFC$GET_CAPACITY.invoke(balloon)).intValue();
            if (capacity <= 0) {
                return;
            }

            IdentityHashMap<Object, AeronauticsInstantLiftState.SourceDemand> sourceDemands = new IdentityHashMap<>();
            int linkedSources = 0;

            // Heaters of one gas type share a single SourceDemand, so their controlled outputs add
            // up; a type can have both controlled and native heaters at once.
            for (Object heater : heaters) {
                AeronauticsInstantLiftState.ProviderAccess access = cfc$getProviderAccess(heater);
                Object gasType = access.gasType().invoke(heater);
                if (gasType == null) {
                    continue;
                }

                AeronauticsInstantLiftState.SourceDemand demand = sourceDemands.computeIfAbsent(
                    gasType,
                    ignored -> new AeronauticsInstantLiftState.SourceDemand()
                );

                // Only a heater that passes all four checks is treated as controlled; any other
                // heater, including one that is not a thruster, stays native.
                boolean instant = heater instanceof IFCCThruster thruster
                    && thruster.isFCCLinked()
                    && thruster.isFCCLinkConfigurationValid()
                    && thruster.hasFCCInstantThrottleResponse();
                if (instant) {
                    String heaterStructureUuid = cfc$getHeaterStructureUuid(heater);
                    // The reported structure id is kept only if every controlled heater resolves
                    // to one and the same id; otherwise it falls back to "unknown".
                    if ("unknown".equals(heaterStructureUuid)) {
                        allControlledHeatersResolved = false;
                    } else if ("unknown".equals(resolvedStructureUuid)) {
                        resolvedStructureUuid = heaterStructureUuid;
                    } else if (!resolvedStructureUuid.equals(heaterStructureUuid)) {
                        controlledStructureMismatch = true;
                    }
                    Object output = access.gasOutput().invoke(heater);
                    if (output instanceof Number number) {
                        demand.controlledOutput += Math.max(0.0D, number.doubleValue());
                    }
                    demand.hasControlledSource = true;
                    linkedSources++;
                } else {
                    demand.hasNativeSource = true;
                }
            }

            // Without any controlled heater the native path runs unchanged, and the memory is
            // cleared so that a later relink re-derives each share.
            if (linkedSources == 0) {
                if (cfc$controlledAmounts != null) {
                    cfc$controlledAmounts.clear();
                }
                return;
            }

            if (gasAmounts.isEmpty()) {
                return;
            }

            // Resolves the gas data fields here when initialization saw an empty map.
            cfc$initGasDataFields(gasAmounts.values().iterator().next());
            if (cfc$controlledAmounts == null) {
                cfc$controlledAmounts = new IdentityHashMap<>();
            }

            double rawTotalTarget = 0.0D;
            for (Object data : gasAmounts.values()) {
                rawTotalTarget += Math.max(0.0D, cfc$readDouble(CFC$GAS_TARGET, data));
            }

            // Shrinks all targets when their sum exceeds capacity: a capacity of 100 and targets
            // summing to 200 give a scale of 0.5, while a sum of 80 gives 1.
            double capacityScale = rawTotalTarget > CFC$EPSILON
                ? Math.min(1.0D, capacity / rawTotalTarget)
                : 1.0D;

            AeronauticsInstantLiftState.BalloonUpdatePlan plan =
                new AeronauticsInstantLiftState.BalloonUpdatePlan(capacity, rawTotalTarget, capacityScale, linkedSources);
            cfc$pendingStructureUuid = allControlledHeatersResolved && !controlledStructureMismatch
                ? resolvedStructureUuid
                : "unknown";

            for (Map.Entry<?, ?> entry : gasAmounts.entrySet()) {
                Object gasType = entry.getKey();
                Object data = entry.getValue();
                double rawTarget = Math.max(0.0D, cfc$readDouble(CFC$GAS_TARGET, data));
                double rawAmount = Math.max(0.0D, cfc$readDouble(CFC$GAS_AMOUNT, data));
                double rawNudge = cfc$readDouble(CFC$GAS_NUDGE, data);

                AeronauticsInstantLiftState.SourceDemand demand = sourceDemands.get(gasType);
                boolean controlled = demand != null && demand.hasControlledSource;

                // A type's controlled output is capped at its own target, so the native share
                // below never goes negative.
                double controlledOutput = controlled
                    ? Math.min(rawTarget, Math.max(0.0D, demand.controlledOutput))
                    : 0.0D;

                double previousControlled = 0.0D;
                if (controlled) {
                    Double remembered = cfc$controlledAmounts.get(gasType);
                    if (remembered != null) {
                        previousControlled = remembered;
                    } else if (!demand.hasNativeSource) {
                        // Without a native source, all current gas of this type counts as controlled.
                        previousControlled = rawAmount;
                    } else if (rawTarget > CFC$EPSILON) {
                        // With mixed sources and no memory, the current amount is split in
                        // proportion to output: an amount of 60, a target of 120 and a controlled
                        // output of 80 give 60 × 80 / 120 = 40.
                        previousControlled = rawAmount * controlledOutput / rawTarget;
                    }
                    // Clamped because the remembered value can exceed what is left in the balloon
                    // now.
                    previousControlled = cfc$clamp(previousControlled, 0.0D, rawAmount);
                }

                // With output 80 and scale 0.5 the controlled share will be set directly to 40.
                double controlledTarget = controlledOutput * capacityScale;
                AeronauticsInstantLiftState.GasTypeUpdate typeUpdate = new AeronauticsInstantLiftState.GasTypeUpdate(
                    gasType,
                    data,
                    rawTarget,
                    rawAmount,
                    rawNudge,
                    controlled,
                    previousControlled,
                    controlledTarget
                );
                plan.types.add(typeUpdate);
            }

            // Published before any field is written, so that the catch can restore every value
            // written so far from this plan.
            cfc$pendingUpdate = plan;
            for (AeronauticsInstantLiftState.GasTypeUpdate type : plan.types) {
                AeronauticsInstantLiftState.SourceDemand demand = sourceDemands.get(type.gasType);
                double controlledOutput = type.controlled && demand != null
                    ? Math.min(type.rawTarget, Math.max(0.0D, demand.controlledOutput))
                    : 0.0D;
                // Continuing the example: (120 − 80) × 0.5 = 20 becomes the target the original
                // method works toward, and 60 − 40 = 20 becomes the amount it starts from; nudge
                // is left for the original to set.
                double nativeTarget = Math.max(0.0D, type.rawTarget - controlledOutput) * capacityScale;
                double nativeAmount = type.controlled
                    ? Math.max(0.0D, type.rawAmount - type.previousControlled)
                    : type.rawAmount;
                CFC$GAS_TARGET.setDouble(type.data, nativeTarget);
                CFC$GAS_AMOUNT.setDouble(type.data, nativeAmount);
            }
        } catch (Throwable throwable) {
            // Puts the pre-call values back so that the original method runs on the unmodified gas
            // data.
            cfc$restoreBeforeOriginal(cfc$pendingUpdate);
            cfc$pendingUpdate = null;
            CFC$REFLECTION_FAILED = true;
            if (cfc$controlledAmounts != null) {
                cfc$controlledAmounts.clear();
            }
            String structureUuid = allControlledHeatersResolved && !controlledStructureMismatch
                ? resolvedStructureUuid
                : "unknown";
            CFC$LOGGER.warn(
                "[BalloonFastResponse] structureUuid={} Failed to prepare an instantaneous gas update; "
                    + "disabling the fast path and restoring Aeronautics native response",
                structureUuid,
                throwable
            );
        }
    }

    @Inject(method = "updateGasAmounts", at = @At("RETURN"), remap = false)
    private void cfc$finishInstantResponse(CallbackInfo ci) {
        // Consumed at once, so that a plan is applied by at most one return hook.
        AeronauticsInstantLiftState.BalloonUpdatePlan plan = cfc$pendingUpdate;
        cfc$pendingUpdate = null;
        String structureUuid = cfc$pendingStructureUuid;
        cfc$pendingStructureUuid = "unknown";
        if (plan == null) {
            return;
        }

        try {
            double totalLift = 0.0D;
            double totalFilled = 0.0D;
            double totalChange = 0.0D;
            double instantChange = 0.0D;
            IdentityHashMap<Object, Boolean> stillControlled = new IdentityHashMap<>();

            for (AeronauticsInstantLiftState.GasTypeUpdate type : plan.types) {
                // The stored amount and nudge now hold the original method's result for the native
                // share alone.
                double nativeAmount = Math.max(0.0D, cfc$readDouble(CFC$GAS_AMOUNT, type.data));
                double nativeNudge = cfc$readDouble(CFC$GAS_NUDGE, type.data);

                double finalAmount = nativeAmount;
                double finalNudge = nativeNudge;
                if (type.controlled) {
                    // The controlled share jumps to its target in one tick, and its full change is
                    // added to the nudge that the volume-change total sums up.
                    finalAmount += type.controlledTarget;
                    double controlledChange = type.controlledTarget - type.previousControlled;
                    finalNudge += controlledChange;
                    instantChange += controlledChange;
                    cfc$controlledAmounts.put(type.gasType, type.controlledTarget);
                    stillControlled.put(type.gasType, Boolean.TRUE);
                    plan.controlledTargetVolume += type.controlledTarget;
                }

                // Restores the unscaled target that the head hook replaced with the native-only
                // target.
                CFC$GAS_TARGET.setDouble(type.data, type.rawTarget);
                CFC$GAS_AMOUNT.setDouble(type.data, finalAmount);
                CFC$GAS_NUDGE.setDouble(type.data, finalNudge);

                // Every total is rebuilt from the final amounts, because the original computed its
                // totals from the native share only.
                totalLift += finalAmount * cfc$getLiftStrength(type.gasType);
                totalFilled += finalAmount;
                totalChange += finalNudge;
            }

            // Forgets types that lost their controlled source this tick, so a type that regains
            // one starts again from the fallback split.
            cfc$controlledAmounts.keySet().removeIf(gasType -> !stillControlled.containsKey(gasType));

            // The reported target is capped at capacity: targets summing to 200 with a capacity of
            // 100 give 100.
            double totalTarget = Math.min(plan.capacity, plan.rawTotalTarget);
            CFC$TOTAL_LIFT.setDouble(this, totalLift);
            CFC$TOTAL_FILLED_VOLUME.setDouble(this, totalFilled);
            CFC$TOTAL_TARGET_VOLUME.setDouble(this, totalTarget);
            CFC$TOTAL_VOLUME_CHANGE.setDouble(this, totalChange);

            if (!BalloonDiagnostics.isEnabled()) {
                // The counter is reset while diagnostics are off, so a newly enabled log waits a
                // full interval.
                cfc$debugTicks = 0;
                return;
            }
            cfc$debugTicks++;
            // Logs once every 20 finished updates of this balloon.
            if (cfc$debugTicks >= CFC$DEBUG_INTERVAL_TICKS) {
                cfc$debugTicks = 0;
                CFC$LOGGER.info(
                    "[BalloonFastResponse] structureUuid={} group={} linkedSources={} controlledTypes={} capacity={} "
                        + "capacityScale={} targetVolume={} controlledTargetVolume={} instantVolumeDelta={} "
                        + "filledVolume={} volumeChange={}",
                    structureUuid,
                    Integer.toHexString(System.identityHashCode(this)),
                    plan.linkedSources,
                    stillControlled.size(),
                    plan.capacity,
                    plan.capacityScale,
                    totalTarget,
                    plan.controlledTargetVolume,
                    instantChange,
                    totalFilled,
                    totalChange
                );
            }
        } catch (Throwable throwable) {
            // Only the targets are reset here; the amounts and nudges already written stay as they
            // are.
            cfc$restoreAfterOriginal(plan);
            CFC$REFLECTION_FAILED = true;
            if (cfc$controlledAmounts != null) {
                cfc$controlledAmounts.clear();
            }
            CFC$LOGGER.warn(
                "[BalloonFastResponse] structureUuid={} Failed to finish an instantaneous gas update; disabling the fast path",
                structureUuid,
                throwable
            );
        }
    }

    @Unique
    private static void cfc$restoreBeforeOriginal(AeronauticsInstantLiftState.BalloonUpdatePlan plan) {
        // Returns at once when the plan is null or when the target or amount field was never
        // resolved.
        if (plan == null || CFC$GAS_TARGET == null || CFC$GAS_AMOUNT == null) {
            return;
        }
        // Each entry is restored on its own, so one failing write does not stop the rest.
        for (AeronauticsInstantLiftState.GasTypeUpdate type : plan.types) {
            try {
                CFC$GAS_TARGET.setDouble(type.data, type.rawTarget);
                CFC$GAS_AMOUNT.setDouble(type.data, type.rawAmount);
                if (CFC$GAS_NUDGE != null) {
                    CFC$GAS_NUDGE.setDouble(type.data, type.rawNudge);
                }
            } catch (Throwable ignored) {
                // Best-effort restore; remaining entries are still attempted.
            }
        }
    }

    @Unique
    private static void cfc$restoreAfterOriginal(AeronauticsInstantLiftState.BalloonUpdatePlan plan) {
        if (plan == null || CFC$GAS_TARGET == null) {
            return;
        }
        for (AeronauticsInstantLiftState.GasTypeUpdate type : plan.types) {
            try {
                CFC$GAS_TARGET.setDouble(type.data, type.rawTarget);
            } catch (Throwable ignored) {
                // Best-effort restore; remaining entries are still attempted.
            }
        }
    }
}
