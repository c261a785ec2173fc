/*
 * Turns a hot air burner block entity into a thruster driven by a flight control computer, and
 * reads its balloon through reflection. Once a link offset is stored, hooks on the burner's gas
 * output, can-output check and signal update replace its native behaviour with the computer's
 * throttle. Lift telemetry is rebuilt from the balloon on most interface calls: configured gas
 * output times a capacity scale, lift strength, air pressure and gravity magnitude, pointing
 * against gravity in the body frame. The link offset is saved on write and read back on read, and
 * client packets also carry the telemetry shown in the goggle tooltip. When the block is being
 * removed, the burner is unregistered from its computer or swivel mount.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCInstantLiftingGasBalloon;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.compat.AeronauticsLiftCapacityCompat;
import ace.flight.compat.BalloonDiagnostics;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev/eriksonn/aeronautics/content/blocks/hot_air/hot_air_burner/HotAirBurnerBlockEntity", remap = false)
public abstract class HotAirBurnerBEMixin extends BlockEntity implements IFCCThruster, IHaveGoggleInformation {
   @Unique
   private static final Logger CFC$LOGGER = LogUtils.getLogger();
   /**
    * Minimum gap in game ticks between throttled debug log lines; forced events ignore it.
    */
   @Unique
   private static final long CFC$DEBUG_LOG_INTERVAL_TICKS = 20L;
   /**
    * Becomes true only after all six lookups in cfc$initReflection succeed. If any lookup throws,
    * it stays false, so every later call retries the lookups.
    */
   @Unique
   private static volatile boolean CFC$REFLECTION_READY = false;
   /**
    * Static handles are shared by all instances and are resolved against the runtime class of
    * whichever instance first calls cfc$initReflection.
    */
   @Unique
   private static volatile Method CFC$GET_BALLOON;
   @Unique
   private static volatile Method CFC$GET_LIFTING_GAS_TYPE;
   @Unique
   private static volatile Method CFC$SEND_DATA;
   @Unique
   private static volatile Field CFC$SIGNAL_STRENGTH;
   @Unique
   private static volatile Field CFC$POWERED;
   @Unique
   private static volatile Field CFC$HOT_AIR_AMOUNT_BEHAVIOUR;
   /**
    * Not resolved by cfc$initReflection; it is filled lazily from the scroll behaviour's own class
    * on the first read of the configured gas output.
    */
   @Unique
   private static volatile Field CFC$SCROLL_VALUE;
   /**
    * Relative offset from this burner to the linked computer or mount, and null while unlinked.
    * Every override hook checks it first, and absolute positions are rebuilt with
    * worldPosition.offset.
    */
   @Unique
   private volatile BlockPos cfc$offsetToComputer;
   /**
    * Copy of the last force sent by the computer; it is read back only through
    * getFCCDebugAllocatedForce.
    */
   @Unique
   private volatile double[] cfc$allocatedForce;
   @Unique
   private volatile boolean cfc$controlActive;
   /**
    * Throttle as received from the computer, clamped to 0..1. It is kept when control goes
    * inactive, so it can apply again once control resumes.
    */
   @Unique
   private volatile float cfc$commandedThrottle;
   /**
    * Throttle after conversion by cfc$getEffectiveThrottle. It is zero whenever control is
    * inactive or the balloon cannot lift.
    */
   @Unique
   private volatile float cfc$effectiveThrottle;
   /**
    * Signal level 0..15 derived from the effective throttle and written into the burner's native
    * signal fields.
    */
   @Unique
   private volatile int cfc$commandedSignal;
   @Unique
   private volatile double cfc$lastAllocatedMagnitude;
   @Unique
   private volatile double cfc$lastMaxLift;
   @Unique
   private volatile double cfc$lastCurrentLift;
   /**
    * Pressure and gravity default to 1.0, so they act as neutral multipliers in the lift product
    * when nothing has been measured.
    */
   @Unique
   private volatile double cfc$lastPressure = 1.0D;
   @Unique
   private volatile double cfc$lastGravityMagnitude = 1.0D;
   @Unique
   private volatile double cfc$lastConfiguredGasOutput;
   @Unique
   private volatile double cfc$lastCenterOffsetX;
   @Unique
   private volatile double cfc$lastCenterOffsetY;
   @Unique
   private volatile double cfc$lastCenterOffsetZ;
   /**
    * Unit lift direction in the body frame, defaulting to straight up (0,1,0).
    */
   @Unique
   private volatile double cfc$forceDirX;
   @Unique
   private volatile double cfc$forceDirY = 1.0D;
   @Unique
   private volatile double cfc$forceDirZ;
   /**
    * Last structure id other than "unknown", so logs keep a stable id while the sub-level lookup
    * fails briefly.
    */
   @Unique
   private volatile String cfc$lastStructureUuid = "unknown";
   /**
    * Long.MIN_VALUE means "never", so the first log or resolve attempt is never skipped by the
    * tick gap.
    */
   @Unique
   private long cfc$lastDebugLogTime = Long.MIN_VALUE;
   @Unique
   private long cfc$lastBalloonResolveGameTime = Long.MIN_VALUE;

   /**
    * Only satisfies the BlockEntity superclass constructor for compilation; Mixin does not merge
    * the constructor of a mixin class into the target.
    */
   protected HotAirBurnerBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
      super(type, pos, state);
   }

   @Unique
   private static Method cfc$findDeclaredMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
      Class<?> current = type;

      while(current != null) {
         try {
            Method method = current.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
         } catch (NoSuchMethodException e) {
            current = current.getSuperclass();
         }
      }

      try {
         Method method = type.getMethod(name, parameterTypes);
         method.setAccessible(true);
         return method;
      } catch (NoSuchMethodException e) {
         throw new NoSuchMethodException(name);
      }
   }

   @Unique
   private static Field cfc$findDeclaredField(Class<?> type, String name) throws NoSuchFieldException {
      Class<?> current = type;

      while(current != null) {
         try {
            Field field = current.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            current = current.getSuperclass();
         }
      }

      throw new NoSuchFieldException(name);
   }

   @Unique
   private static void cfc$initReflection(Object instance) {
      if (!CFC$REFLECTION_READY) {
         try {
            Class<?> type = instance.getClass();
            CFC$GET_BALLOON = cfc$findDeclaredMethod(type, "getBalloon");
            CFC$GET_LIFTING_GAS_TYPE = cfc$findDeclaredMethod(type, "getLiftingGasType");
            CFC$SEND_DATA = cfc$findDeclaredMethod(type, "sendData");
            CFC$SIGNAL_STRENGTH = cfc$findDeclaredField(type, "signalStrength");
            CFC$POWERED = cfc$findDeclaredField(type, "powered");
            CFC$HOT_AIR_AMOUNT_BEHAVIOUR = cfc$findDeclaredField(type, "hotAirAmountBehaviour");
            CFC$REFLECTION_READY = true;
         } catch (Throwable e) {
         }

      }
   }

   @Unique
   private static Object cfc$invokeNoArg(Object target, String methodName) {
      if (target == null) {
         return null;
      } else {
         try {
            Method method = cfc$findDeclaredMethod(target.getClass(), methodName);
            return method.invoke(target);
         } catch (Throwable ignored) {
            return null;
         }
      }
   }

   @Unique
   private static double cfc$number(Object value, double fallback) {
      return value instanceof Number n ? n.doubleValue() : fallback;
   }

   @Unique
   private Object cfc$getBalloon() {
      cfc$initReflection(this);

      try {
         Object balloon = CFC$GET_BALLOON == null ? null : CFC$GET_BALLOON.invoke(this);
         return balloon != null ? balloon : this.cfc$getBalloonFromMap();
      } catch (Throwable ignored) {
         return this.cfc$getBalloonFromMap();
      }
   }

   @Unique
   private Object cfc$getBalloonFromMap() {
      if (this.level == null) {
         return null;
      } else {
         try {
            Class<?> mapClass = Class.forName("dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap");
            Object attached = mapClass.getField("MAP").get(null);
            Method mapGet = null;

            for(Method method : attached.getClass().getMethods()) {
               if (method.getName().equals("get") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(this.level.getClass())) {
                  mapGet = method;
                  break;
               }
            }

            if (mapGet == null) {
               return null;
            } else {
               Object map = mapGet.invoke(attached, this.level);
               if (map == null) {
                  return null;
               } else {
                  Object castPosition = cfc$invokeNoArg(this, "getCastPosition");
                  if (castPosition instanceof BlockPos castPos) {
                     Method getBalloon = cfc$findDeclaredMethod(map.getClass(), "getBalloon", BlockPos.class);
                     return getBalloon.invoke(map, castPos);
                  } else {
                     return null;
                  }
               }
            }
         } catch (Throwable e) {
            return null;
         }
      }
   }

   @Unique
   private boolean cfc$isValidBalloon(Object balloon) {
      return balloon != null && cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), 0.0D) > 0.0D;
   }

   @Unique
   private Object cfc$ensureValidBalloon() {
      Object balloon = this.cfc$getBalloon();
      if (this.cfc$isValidBalloon(balloon)) {
         return balloon;
      } else if (this.level instanceof ServerLevel serverLevel && this.cfc$offsetToComputer != null) {
         long gameTime = serverLevel.getGameTime();
         if (this.cfc$lastBalloonResolveGameTime == Long.MIN_VALUE || gameTime - this.cfc$lastBalloonResolveGameTime >= 20L) {
            this.cfc$lastBalloonResolveGameTime = gameTime;
            cfc$invokeNoArg(this, "tickBalloonLogic");
            balloon = this.cfc$getBalloon();
         }

         return this.cfc$isValidBalloon(balloon) ? balloon : null;
      } else {
         return null;
      }
   }

   @Unique
   private double cfc$getConfiguredGasOutput() {
      cfc$initReflection(this);

      try {
         Object behaviour = CFC$HOT_AIR_AMOUNT_BEHAVIOUR == null ? null : CFC$HOT_AIR_AMOUNT_BEHAVIOUR.get(this);
         if (behaviour == null) {
            return 0.0D;
         } else {
            if (CFC$SCROLL_VALUE == null) {
               CFC$SCROLL_VALUE = cfc$findDeclaredField(behaviour.getClass(), "value");
            }

            return Math.max(0.0D, cfc$number(CFC$SCROLL_VALUE.get(behaviour), 0.0D));
         }
      } catch (Throwable ignored) {
         return 0.0D;
      }
   }

   @Unique
   private double cfc$getLiftStrength() {
      cfc$initReflection(this);

      try {
         Object type = CFC$GET_LIFTING_GAS_TYPE == null ? null : CFC$GET_LIFTING_GAS_TYPE.invoke(this);
         Object lift = cfc$invokeNoArg(type, "getLiftStrength");
         return Math.max(0.0D, cfc$number(lift, 0.0D));
      } catch (Throwable ignored) {
         return 0.0D;
      }
   }

   @Unique
   private Vec3 cfc$getGasCenter(Object balloon) {
      Object center = cfc$invokeNoArg(balloon, "getCenter");
      if (center instanceof Vec3) {
         return (Vec3)center;
      } else {
         return new Vec3(this.worldPosition.getX() + 0.5D, this.worldPosition.getY() + 0.5D, this.worldPosition.getZ() + 0.5D);
      }
   }

   @Unique
   private double cfc$getBalloonCapacity(Object balloon) {
      return Math.max(0.0D, cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), 0.0D));
   }

   @Unique
   private double cfc$getCurrentBalloonLiftBase(Object balloon) {
      return Math.max(0.0D, cfc$number(cfc$invokeNoArg(balloon, "getTotalLift"), 0.0D));
   }

   @Unique
   private Object cfc$getContainingSubLevel() {
      try {
         return AttitudeTargetUtil.getContainingSubLevel(this.level, this.worldPosition, this);
      } catch (Throwable ignored) {
         return null;
      }
   }

   @Unique
   private String cfc$getStructureUuid() {
      String structureUuid = PhysicsStructureIdentity.display(this.cfc$getContainingSubLevel());
      if (!"unknown".equals(structureUuid)) {
         this.cfc$lastStructureUuid = structureUuid;
      }

      return this.cfc$lastStructureUuid;
   }

   @Unique
   private Vector3d cfc$projectOutOfSubLevel(Vector3d bodyPosition) {
      try {
         return AttitudeTargetUtil.projectOutOfSubLevel(this.level, bodyPosition);
      } catch (Throwable ignored) {
         return new Vector3d(bodyPosition);
      }
   }

   @Unique
   private double cfc$getAirPressure(Vector3d globalPosition) {
      if (this.level == null) {
         return 1.0D;
      } else {
         try {
            Class<?> type = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");

            for(Method method : type.getMethods()) {
               if (method.getName().equals("getAirPressure") && method.getParameterCount() == 2) {
                  Object result = method.invoke(null, this.level, globalPosition);
                  return Math.max(0.0D, cfc$number(result, 1.0D));
               }
            }

            return 1.0D;
         } catch (Throwable e) {
            return 1.0D;
         }
      }
   }

   @Unique
   private Vector3d cfc$getGravityWorld(Vector3d globalPosition) {
      if (this.level == null) {
         return new Vector3d(0.0D, -1.0D, 0.0D);
      } else {
         try {
            Class<?> type = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");

            for(Method method : type.getMethods()) {
               if (method.getName().equals("getGravity")) {
                  if (method.getParameterCount() == 3) {
                     Vector3d gravity = new Vector3d();
                     Object result = method.invoke(null, this.level, globalPosition, gravity);
                     if (result instanceof Vector3dc v) {
                        return new Vector3d(v);
                     }

                     return gravity;
                  }

                  Object result;
                  if (method.getParameterCount() == 2) {
                     result = method.invoke(null, this.level, globalPosition);
                     if (result instanceof Vector3dc v) {
                        return new Vector3d(v);
                     }
                  }

                  if (method.getParameterCount() == 1) {
                     result = method.invoke(null, this.level);
                     if (result instanceof Vector3dc v) {
                        return new Vector3d(v);
                     }
                  }
               }
            }
         } catch (Throwable e) {
         }

         return new Vector3d(0.0D, -1.0D, 0.0D);
      }
   }

   @Unique
   private Vector3d cfc$getLiftDirectionBody(Vec3 center) {
      Vector3d globalCenter = this.cfc$projectOutOfSubLevel(new Vector3d(center.x, center.y, center.z));
      Vector3d gravity = this.cfc$getGravityWorld(globalCenter);

      try {
         Object subLevel = this.cfc$getContainingSubLevel();
         if (subLevel != null) {
            AttitudeTargetUtil.worldToBody(subLevel, gravity);
         }
      } catch (Throwable e) {
      }

      this.cfc$lastGravityMagnitude = gravity.length();
      // Zero or near-zero gravity resets the magnitude to 1 and points the lift straight up, which
      // avoids dividing by zero.
      if (this.cfc$lastGravityMagnitude <= 1.0E-9D) {
         this.cfc$lastGravityMagnitude = 1.0D;
         return new Vector3d(0.0D, 1.0D, 0.0D);
      } else {
         return gravity.mul(-1.0D / this.cfc$lastGravityMagnitude);
      }
   }

   @Unique
   private double cfc$refreshLiftTelemetry() {
      Object balloon = this.cfc$getBalloon();
      this.cfc$lastConfiguredGasOutput = this.cfc$getConfiguredGasOutput();
      if (!this.cfc$isValidBalloon(balloon)) {
         this.cfc$lastMaxLift = 0.0D;
         this.cfc$lastCurrentLift = 0.0D;
         this.cfc$lastPressure = 1.0D;
         this.cfc$lastGravityMagnitude = 1.0D;
         this.cfc$lastCenterOffsetX = 0.0D;
         this.cfc$lastCenterOffsetY = 0.0D;
         this.cfc$lastCenterOffsetZ = 0.0D;
         this.cfc$forceDirX = 0.0D;
         this.cfc$forceDirY = 1.0D;
         this.cfc$forceDirZ = 0.0D;
         return 0.0D;
      } else {
         Vec3 center = this.cfc$getGasCenter(balloon);
         Vector3d globalCenter = this.cfc$projectOutOfSubLevel(new Vector3d(center.x, center.y, center.z));
         Vector3d forceDir = this.cfc$getLiftDirectionBody(center);
         this.cfc$forceDirX = forceDir.x;
         this.cfc$forceDirY = forceDir.y;
         this.cfc$forceDirZ = forceDir.z;
         // Offset of the gas centre from this block's centre, in the same coordinates as the
         // balloon centre.
         this.cfc$lastCenterOffsetX = center.x - (this.worldPosition.getX() + 0.5D);
         this.cfc$lastCenterOffsetY = center.y - (this.worldPosition.getY() + 0.5D);
         this.cfc$lastCenterOffsetZ = center.z - (this.worldPosition.getZ() + 0.5D);
         this.cfc$lastPressure = this.cfc$getAirPressure(globalCenter);
         double capacity = this.cfc$getBalloonCapacity(balloon);
         double totalDemand = AeronauticsLiftCapacityCompat.totalDemand(balloon, this);
         double maxScale = AeronauticsLiftCapacityCompat.capacityScale(capacity, totalDemand, 1.0D);
         double maxGas = this.cfc$lastConfiguredGasOutput * maxScale;
         double liftStrength = this.cfc$getLiftStrength();
         // Worked example: gas 10, capacity scale 0.5, lift strength 2, pressure 0.8 and gravity
         // 9.81 give 10*0.5*2*0.8*9.81 = 78.48.
         this.cfc$lastMaxLift = Math.max(0.0D, maxGas * liftStrength * this.cfc$lastPressure * this.cfc$lastGravityMagnitude);
         // Current lift is the balloon's own total lift scaled by the same pressure and gravity,
         // so it can be compared directly with the maximum.
         this.cfc$lastCurrentLift = Math.max(0.0D, this.cfc$getCurrentBalloonLiftBase(balloon) * this.cfc$lastPressure * this.cfc$lastGravityMagnitude);
         return this.cfc$lastMaxLift;
      }
   }

   @Unique
   private Direction cfc$nearestDirection(double x, double y, double z) {
      Direction best = Direction.UP;
      double bestDot = -1.7976931348623157E308D;

      for(Direction direction : Direction.values()) {
         double dot = x * direction.getStepX() + y * direction.getStepY() + z * direction.getStepZ();
         if (dot > bestDot) {
            bestDot = dot;
            best = direction;
         }
      }

      return best;
   }

   @Unique
   private int cfc$getSignalStrength() {
      cfc$initReflection(this);

      try {
         return CFC$SIGNAL_STRENGTH == null ? 0 : ((Number)CFC$SIGNAL_STRENGTH.get(this)).intValue();
      } catch (Throwable ignored) {
         return 0;
      }
   }

   @Unique
   private void cfc$sendData() {
      cfc$initReflection(this);

      try {
         if (CFC$SEND_DATA != null) {
            CFC$SEND_DATA.invoke(this);
         }
      } catch (Throwable e) {
      }

   }

   @Unique
   private void cfc$setVisualSignal(int signal) {
      signal = Math.max(0, Math.min(15, signal));
      boolean powered = signal > 0;
      cfc$initReflection(this);

      try {
         if (CFC$SIGNAL_STRENGTH != null) {
            CFC$SIGNAL_STRENGTH.setInt(this, signal);
         }

         if (CFC$POWERED != null) {
            CFC$POWERED.setBoolean(this, powered);
         }
      } catch (Throwable e) {
      }

      if (this.level instanceof ServerLevel) {
         BlockState state = this.getBlockState();
         if (state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED) != powered) {
            // Flag 2 sends the state change to clients without a neighbour update, and is written
            // only when POWERED actually differs.
            this.level.setBlock(this.worldPosition, state.setValue(BlockStateProperties.POWERED, powered), 2);
         }

         this.setChanged();
         this.cfc$sendData();
      }

   }

   @Unique
   private void cfc$restoreNativeRedstoneSignal() {
      if (this.level != null) {
         int signal = this.level.getBestNeighborSignal(this.worldPosition);
         this.cfc$setVisualSignal(signal);
      }
   }

   @Unique
   private float cfc$getEffectiveThrottle(float requestedThrottle) {
      if (this.cfc$offsetToComputer != null && this.cfc$controlActive && !this.isRemoved()) {
         Object balloon = this.cfc$getBalloon();
         if (this.cfc$isValidBalloon(balloon) && !(this.cfc$getConfiguredGasOutput() <= 1.0E-6D) && !(this.cfc$getLiftStrength() <= 1.0E-9D)) {
            double nativeThrottle = AeronauticsLiftCapacityCompat.nativeThrottleForLiftFraction(this.cfc$getBalloonCapacity(balloon), AeronauticsLiftCapacityCompat.totalDemand(balloon, this), requestedThrottle);
            return (float)nativeThrottle;
         } else {
            return 0.0F;
         }
      } else {
         return 0.0F;
      }
   }

   @Unique
   private int cfc$getSignalForThrottle(float throttle) {
      return throttle <= 1.0E-6F ? 0 : Math.max(1, Math.min(15, Math.round(throttle * 15.0F)));
   }

   @Unique
   private void cfc$debugLog(String event, double gasOutput, boolean force) {
      if (BalloonDiagnostics.isEnabled()) {
         if (this.level instanceof ServerLevel serverLevel) {
            if (this.cfc$offsetToComputer != null) {
               long gameTime = serverLevel.getGameTime();
               if (!force && this.cfc$lastDebugLogTime != Long.MIN_VALUE && gameTime - this.cfc$lastDebugLogTime < CFC$DEBUG_LOG_INTERVAL_TICKS) {
                  return;
               }

               this.cfc$lastDebugLogTime = gameTime;
               this.cfc$refreshLiftTelemetry();
               Object balloon = this.cfc$getBalloon();
               BlockPos computerPos = this.worldPosition.offset(this.cfc$offsetToComputer);
               double configuredGas = this.cfc$getConfiguredGasOutput();
               double effectiveGasOutput = Double.isFinite(gasOutput) ? gasOutput : configuredGas * this.cfc$effectiveThrottle;
               double balloonCapacity = cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), -1.0D);
               double balloonTotalLift = cfc$number(cfc$invokeNoArg(balloon, "getTotalLift"), -1.0D);
               double balloonFilledVolume = cfc$number(cfc$invokeNoArg(balloon, "getTotalFilledVolume"), -1.0D);
               double balloonTargetVolume = cfc$number(cfc$invokeNoArg(balloon, "getTotalTargetVolume"), -1.0D);
               double balloonVolumeChange = cfc$number(cfc$invokeNoArg(balloon, "getTotalVolumeChange"), -1.0D);
               double sharedGasDemand = this.cfc$isValidBalloon(balloon) ? AeronauticsLiftCapacityCompat.totalDemand(balloon, this) : 0.0D;
               double capacityScale = AeronauticsLiftCapacityCompat.capacityScale(Math.max(0.0D, balloonCapacity), sharedGasDemand, 1.0D);
               String groupId = balloon == null ? "none" : Integer.toHexString(System.identityHashCode(balloon));
               String structureUuid = this.cfc$getStructureUuid();
               CFC$LOGGER.info("[BalloonSource] type=hot_air structureUuid={} event={} source={} computer={} group={} valid={} controlActive={} commandedThrottle={} effectiveThrottle={} signal={} configuredGas={} effectiveGas={} allocatedLift={} currentLift={} maxLift={} pressure={} gravity={} capacity={} sharedGasDemand={} capacityScale={} nativeTotalLift={} filledVolume={} targetVolume={} volumeChange={} forceDir=({},{},{}) center=({},{},{})", new Object[]{structureUuid, event, this.worldPosition, computerPos, groupId, this.cfc$isValidBalloon(balloon), this.cfc$controlActive, this.cfc$commandedThrottle, this.cfc$effectiveThrottle, this.cfc$commandedSignal, configuredGas, effectiveGasOutput, this.cfc$lastAllocatedMagnitude, this.cfc$lastCurrentLift, this.cfc$lastMaxLift, this.cfc$lastPressure, this.cfc$lastGravityMagnitude, balloonCapacity, sharedGasDemand, capacityScale, balloonTotalLift, balloonFilledVolume, balloonTargetVolume, balloonVolumeChange, this.cfc$forceDirX, this.cfc$forceDirY, this.cfc$forceDirZ, this.cfc$lastCenterOffsetX, this.cfc$lastCenterOffsetY, this.cfc$lastCenterOffsetZ});
            }
         }
      }
   }

   public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
      // The offset is computer minus thruster; for example, thruster (10,64,10) and computer
      // (12,65,8) give (2,1,-2).
      this.cfc$offsetToComputer = computerPos.subtract(thrusterPos);
      this.cfc$allocatedForce = null;
      this.cfc$controlActive = false;
      this.cfc$commandedThrottle = 0.0F;
      this.cfc$effectiveThrottle = 0.0F;
      this.cfc$commandedSignal = 0;
      this.cfc$refreshLiftTelemetry();
      this.cfc$setVisualSignal(0);
      this.cfc$debugLog("linked", Double.NaN, true);
   }

   public void clearFCCLinked() {
      // The log runs before the offset is cleared, because cfc$debugLog returns early once the
      // burner is unlinked.
      this.cfc$debugLog("unlinked", Double.NaN, true);
      this.cfc$offsetToComputer = null;
      this.cfc$allocatedForce = null;
      this.cfc$controlActive = false;
      this.cfc$commandedThrottle = 0.0F;
      this.cfc$effectiveThrottle = 0.0F;
      this.cfc$commandedSignal = 0;
      this.cfc$restoreNativeRedstoneSignal();
      this.setChanged();
   }

   public boolean isFCCLinked() {
      return this.cfc$offsetToComputer != null;
   }

   public boolean isFCCLinkConfigurationValid() {
      // Linked and not removed; the balloon is not checked here.
      return this.cfc$offsetToComputer != null && !this.isRemoved();
   }

   public Direction getFCCNozzleDir() {
      // Reports the face opposite the lift direction, so lift pointing up snaps to DOWN.
      this.cfc$refreshLiftTelemetry();
      return this.cfc$nearestDirection(-this.cfc$forceDirX, -this.cfc$forceDirY, -this.cfc$forceDirZ);
   }

   public double[] getFCCForceDirection() {
      this.cfc$refreshLiftTelemetry();
      return new double[]{this.cfc$forceDirX, this.cfc$forceDirY, this.cfc$forceDirZ};
   }

   public float getFCCMaxThrust() {
      // Calls cfc$ensureValidBalloon first, which can run the burner's balloon logic to resolve a
      // balloon before lift is computed.
      this.cfc$ensureValidBalloon();
      return (float)this.cfc$refreshLiftTelemetry();
   }

   public float getFCCHalfAngleDeg() {
      return 0.0F;
   }

   public float[] getFCCThrustCenterOffset() {
      this.cfc$refreshLiftTelemetry();
      return new float[]{(float)this.cfc$lastCenterOffsetX, (float)this.cfc$lastCenterOffsetY, (float)this.cfc$lastCenterOffsetZ};
   }

   public boolean isFCCActive() {
      // Active only with a valid balloon, a block that is not removed, positive configured gas,
      // positive lift strength and a maximum lift above 1e-6.
      Object balloon = this.cfc$ensureValidBalloon();
      if (!this.cfc$isValidBalloon(balloon)) {
         return false;
      } else {
         double configuredGasOutput = this.cfc$getConfiguredGasOutput();
         double liftStrength = this.cfc$getLiftStrength();
         double maxLift = this.cfc$refreshLiftTelemetry();
         return !this.isRemoved() && configuredGasOutput > 1.0E-6D && liftStrength > 1.0E-9D && maxLift > 1.0E-6D;
      }
   }

   public BlockPos getFCCLinkedComputerPos() {
      return this.cfc$offsetToComputer == null ? null : this.worldPosition.offset(this.cfc$offsetToComputer);
   }

   public Object getFCCThrottleGroupKey() {
      // The balloon object itself is the group key, and null when there is no valid balloon.
      Object balloon = this.cfc$getBalloon();
      return this.cfc$isValidBalloon(balloon) ? balloon : null;
   }

   public boolean hasFCCInstantThrottleResponse() {
      Object balloon = this.cfc$getBalloon();
      return balloon instanceof IFCCInstantLiftingGasBalloon instantBalloon && instantBalloon.isFCCInstantLiftingGasResponseAvailable();
   }

   public double getFCCThrottleGroupResourceDemand() {
      // Demand is the full configured output, independent of the current throttle.
      return this.cfc$getConfiguredGasOutput();
   }

   public float getFCCGroupCurrentThrust() {
      this.cfc$refreshLiftTelemetry();
      return (float)this.cfc$lastCurrentLift;
   }

   public void setFCCAllocatedForce(double[] force) {
      // Copies the first three components, so an array shorter than three throws. The magnitude is
      // Euclidean; for example, (3,4,0) gives 5.
      this.cfc$allocatedForce = new double[]{force[0], force[1], force[2]};
      this.cfc$lastAllocatedMagnitude = Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
      this.cfc$refreshLiftTelemetry();
   }

   public void setFCCControlActive(boolean active) {
      // Acts only on a real change. Deactivating zeroes the effective throttle and the signal but
      // keeps the commanded throttle.
      if (this.cfc$controlActive != active) {
         this.cfc$controlActive = active;
         if (!active) {
            this.cfc$effectiveThrottle = 0.0F;
            this.cfc$commandedSignal = 0;
            this.cfc$setVisualSignal(0);
         }

         this.cfc$refreshLiftTelemetry();
         this.cfc$debugLog(active ? "controlActive" : "controlInactive", Double.NaN, true);
      }
   }

   public void setFCCThrottle(float throttle) {
      // Clamps before conversion; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
      float clamped = Math.max(0.0F, Math.min(1.0F, throttle));
      float effective = this.cfc$getEffectiveThrottle(clamped);
      int visualSignal = this.cfc$getSignalForThrottle(effective);
      this.cfc$commandedThrottle = clamped;
      this.cfc$effectiveThrottle = effective;
      this.cfc$commandedSignal = visualSignal;
      this.cfc$setVisualSignal(visualSignal);
      this.cfc$refreshLiftTelemetry();
      this.cfc$debugLog("throttle", Double.NaN, false);
   }

   public double[] getFCCDebugAllocatedForce() {
      // Returns a copy so callers cannot change the stored force.
      double[] force = this.cfc$allocatedForce;
      return force == null ? null : new double[]{force[0], force[1], force[2]};
   }

   public double getFCCDebugAllocatedForceMagnitude() {
      return this.cfc$lastAllocatedMagnitude;
   }

   public double getFCCDebugAppliedForceMagnitude() {
      return this.cfc$lastCurrentLift;
   }

   public float getFCCDebugThrottle() {
      return this.cfc$commandedThrottle;
   }

   public boolean isFCCDebugControlActive() {
      return this.cfc$controlActive;
   }

   @Inject(
      method = {"getGasOutput"},
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private void cfc$overrideGasOutput(CallbackInfoReturnable<Double> cir) {
      // While linked, the native gas output is replaced by configured output times effective
      // throttle. The effective throttle is recomputed on every call, so changes to the balloon or
      // lift take effect without a new throttle command. Unlinked burners fall through to the
      // native code.
      if (this.cfc$offsetToComputer != null) {
         this.cfc$effectiveThrottle = this.cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
         cir.setReturnValue(this.cfc$getConfiguredGasOutput() * this.cfc$effectiveThrottle);
      }
   }

   @Inject(
      method = {"canOutputGas"},
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private void cfc$overrideCanOutputGas(CallbackInfoReturnable<Boolean> cir) {
      // While linked, the burner may output gas only when the recomputed effective throttle is
      // above 1e-6 and the block is not removed.
      if (this.cfc$offsetToComputer != null) {
         this.cfc$effectiveThrottle = this.cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
         cir.setReturnValue(this.cfc$effectiveThrottle > 1.0E-6F && !this.isRemoved());
      }
   }

   @Inject(
      method = {"updateSignal"},
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private void cfc$overrideRedstoneSignal(CallbackInfo ci) {
      // While linked, the native signal update is cancelled after the throttle-derived signal is
      // applied, so neighbouring redstone has no effect until the burner is unlinked.
      if (this.cfc$offsetToComputer != null) {
         this.cfc$effectiveThrottle = this.cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
         this.cfc$commandedSignal = this.cfc$getSignalForThrottle(this.cfc$effectiveThrottle);
         this.cfc$setVisualSignal(this.cfc$commandedSignal);
         ci.cancel();
      }
   }

   @Inject(
      method = {"write"},
      at = {@At("TAIL")},
      remap = false
   )
   private void cfc$saveLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
      // The link offset is saved for both disk and client data. Telemetry below is added only to
      // client packets.
      if (this.cfc$offsetToComputer != null) {
         tag.putBoolean("cfc_linked", true);
         tag.putInt("cfc_ox", this.cfc$offsetToComputer.getX());
         tag.putInt("cfc_oy", this.cfc$offsetToComputer.getY());
         tag.putInt("cfc_oz", this.cfc$offsetToComputer.getZ());
      }

      if (clientPacket) {
         tag.putBoolean("cfc_control_active", this.cfc$controlActive);
         tag.putFloat("cfc_throttle", this.cfc$commandedThrottle);
         tag.putFloat("cfc_effective_throttle", this.cfc$effectiveThrottle);
         tag.putInt("cfc_signal", this.cfc$commandedSignal);
         tag.putDouble("cfc_allocated_lift", this.cfc$lastAllocatedMagnitude);
         tag.putDouble("cfc_max_lift", this.cfc$lastMaxLift);
         tag.putDouble("cfc_current_lift", this.cfc$lastCurrentLift);
         tag.putDouble("cfc_pressure", this.cfc$lastPressure);
         tag.putDouble("cfc_gravity", this.cfc$lastGravityMagnitude);
         tag.putDouble("cfc_gas_output", this.cfc$lastConfiguredGasOutput * this.cfc$effectiveThrottle);
         tag.putDouble("cfc_force_x", this.cfc$forceDirX);
         tag.putDouble("cfc_force_y", this.cfc$forceDirY);
         tag.putDouble("cfc_force_z", this.cfc$forceDirZ);
         tag.putDouble("cfc_center_x", this.cfc$lastCenterOffsetX);
         tag.putDouble("cfc_center_y", this.cfc$lastCenterOffsetY);
         tag.putDouble("cfc_center_z", this.cfc$lastCenterOffsetZ);
      }

   }

   @Inject(
      method = {"read"},
      at = {@At("TAIL")},
      remap = false
   )
   private void cfc$loadLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
      // Both branches of this condition require cfc_ox, so the link is restored exactly when
      // cfc_ox is present. Otherwise it is cleared, and a packet from an unlinked burner therefore
      // unlinks the client copy.
      if ((tag.getBoolean("cfc_linked") || tag.contains("cfc_ox")) && tag.contains("cfc_ox")) {
         this.cfc$offsetToComputer = new BlockPos(tag.getInt("cfc_ox"), tag.getInt("cfc_oy"), tag.getInt("cfc_oz"));
      } else {
         this.cfc$offsetToComputer = null;
      }

      // A disk load always starts with control inactive and zero throttle until the computer
      // drives the burner again. Client packets restore the mirrored values instead.
      if (!clientPacket) {
         this.cfc$allocatedForce = null;
         this.cfc$controlActive = false;
         this.cfc$commandedThrottle = 0.0F;
         this.cfc$effectiveThrottle = 0.0F;
         this.cfc$commandedSignal = 0;
      } else {
         this.cfc$controlActive = tag.getBoolean("cfc_control_active");
         this.cfc$commandedThrottle = tag.getFloat("cfc_throttle");
         // An older packet without the effective throttle key falls back to the commanded
         // throttle.
         this.cfc$effectiveThrottle = tag.contains("cfc_effective_throttle") ? tag.getFloat("cfc_effective_throttle") : this.cfc$commandedThrottle;
         this.cfc$commandedSignal = tag.getInt("cfc_signal");
         this.cfc$lastAllocatedMagnitude = tag.getDouble("cfc_allocated_lift");
         this.cfc$lastMaxLift = tag.getDouble("cfc_max_lift");
         this.cfc$lastCurrentLift = tag.getDouble("cfc_current_lift");
         this.cfc$lastPressure = tag.getDouble("cfc_pressure");
         this.cfc$lastGravityMagnitude = tag.getDouble("cfc_gravity");
         this.cfc$lastConfiguredGasOutput = tag.getDouble("cfc_gas_output");
         this.cfc$forceDirX = tag.getDouble("cfc_force_x");
         this.cfc$forceDirY = tag.getDouble("cfc_force_y");
         this.cfc$forceDirZ = tag.getDouble("cfc_force_z");
         this.cfc$lastCenterOffsetX = tag.getDouble("cfc_center_x");
         this.cfc$lastCenterOffsetY = tag.getDouble("cfc_center_y");
         this.cfc$lastCenterOffsetZ = tag.getDouble("cfc_center_z");
      }
   }

   @Inject(
      method = {"addToGoggleTooltip"},
      at = {@At("RETURN")},
      cancellable = true,
      remap = false
   )
   private void cfc$addGoggleInfo(List<Component> tooltip, boolean isPlayerSneaking, CallbackInfoReturnable<Boolean> cir) {
      // Runs at RETURN and, while linked, appends the computer lines and forces the result to true
      // so the tooltip is shown.
      if (this.cfc$offsetToComputer != null) {
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.header").withStyle(ChatFormatting.GRAY));
         int fccIndex = 0;
         int mountIndex = 0;
         boolean linkedToMount = false;
         if (this.level != null) {
            // A direct computer link reports this burner's thruster index. A swivel mount link
            // reports the mount's index in the computer the mount points to. An index of 0 falls
            // back to the plain linked line.
            BlockPos linkPos = this.worldPosition.offset(this.cfc$offsetToComputer);
            BlockEntity linkBe = this.level.getBlockEntity(linkPos);
            if (linkBe instanceof FlightControlComputerBlockEntity computer) {
               fccIndex = computer.getThrusterIndex(this.worldPosition);
            } else if (linkBe instanceof IFCCSwivelMount mount) {
               linkedToMount = true;
               BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
               if (computerPos != null && this.level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                  mountIndex = computer.getMountIndex(linkPos);
               }
            }
         }

         if (fccIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.linked_indexed", new Object[]{fccIndex}).withStyle(ChatFormatting.GREEN));
         } else if (linkedToMount) {
            tooltip.add(Component.translatable(mountIndex > 0 ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed" : "goggle.create_flight_control.swivel_mount.linked_mount", new Object[]{mountIndex}).withStyle(ChatFormatting.GREEN));
         } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.linked").withStyle(ChatFormatting.GREEN));
         }

         // Active means an effective throttle above 1e-6, the same threshold used by the
         // can-output hook.
         tooltip.add(Component.translatable(this.cfc$effectiveThrottle > 1.0E-6F ? "goggle.create_flight_control.hot_air_burner.active" : "goggle.create_flight_control.hot_air_burner.inactive").withStyle(this.cfc$effectiveThrottle > 1.0E-6F ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.throttle", new Object[]{String.format(Locale.ROOT, "%.2f", this.cfc$commandedThrottle), String.format(Locale.ROOT, "%.2f", this.cfc$effectiveThrottle), this.cfc$commandedSignal}).withStyle(ChatFormatting.AQUA));
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.lift", new Object[]{String.format(Locale.ROOT, "%.0f", this.cfc$lastAllocatedMagnitude), String.format(Locale.ROOT, "%.0f", this.cfc$lastCurrentLift), String.format(Locale.ROOT, "%.0f", this.cfc$lastMaxLift)}).withStyle(ChatFormatting.BLUE));
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.environment", new Object[]{String.format(Locale.ROOT, "%.3f", this.cfc$lastPressure), String.format(Locale.ROOT, "%.3f", this.cfc$lastGravityMagnitude)}).withStyle(ChatFormatting.DARK_AQUA));
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.direction", new Object[]{String.format(Locale.ROOT, "%.2f", this.cfc$forceDirX), String.format(Locale.ROOT, "%.2f", this.cfc$forceDirY), String.format(Locale.ROOT, "%.2f", this.cfc$forceDirZ)}).withStyle(ChatFormatting.LIGHT_PURPLE));
         tooltip.add(Component.translatable("goggle.create_flight_control.hot_air_burner.center", new Object[]{String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetX), String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetY), String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetZ)}).withStyle(ChatFormatting.LIGHT_PURPLE));
         cir.setReturnValue(true);
      }
   }

   @Inject(
      method = {"setRemoved"},
      at = {@At("HEAD")},
      remap = false
   )
   private void cfc$removeFromComputer(CallbackInfo ci) {
      // Acts only when the block itself is being removed. It unregisters this position from the
      // linked computer or swivel mount, then clears the link and control state so later hooks
      // treat the burner as unlinked.
      if (this.cfc$offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
         BlockPos linkPos = this.worldPosition.offset(this.cfc$offsetToComputer);
         BlockEntity linkBe = this.level.getBlockEntity(linkPos);
         if (linkBe instanceof FlightControlComputerBlockEntity computer) {
            computer.removeThrusterAt(this.worldPosition);
         } else if (linkBe instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(this.worldPosition);
         }

         this.cfc$offsetToComputer = null;
         this.cfc$allocatedForce = null;
         this.cfc$controlActive = false;
         this.cfc$commandedThrottle = 0.0F;
         this.cfc$effectiveThrottle = 0.0F;
         this.cfc$commandedSignal = 0;
      }
   }
}
