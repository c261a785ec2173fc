/*
 * Lets a Control Engineering thrust core block entity act as a flight-computer thruster. A
 * computer or swivel mount links it through setFCCLinked, then drives it with setFCCControlActive,
 * setFCCAllocatedForce and setFCCThrottle, which feed the shared command object. On the server,
 * each frame() result is replaced by a frame built from the command sampled at the current tick. A
 * zero command is used unless the tick hook has confirmed a valid owner and the core is active.
 * Unload, removal and NBT reads clear all runtime command state; only the owner offset is saved
 * and sent to clients.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.neoforge.compat.ControlEngineeringCoreCommand;
import ace.flight.neoforge.compat.ControlEngineeringCoreGeometry;
import ace.flight.neoforge.compat.ControlEngineeringCoreHost;
import ace.flight.neoforge.compat.ControlEngineeringPhysicsBridge;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreConsumption;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreFrame;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreGeometry;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreState;
import com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore.ThrustCorePhysicsControl;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.pb7ap8lthh.controlengineering.blockentity.thrustcore.AbstractThrustCoreBlockEntity", remap = false)
public abstract class ControlEngineeringThrustCoreBEMixin extends SmartBlockEntity implements IFCCThruster, ControlEngineeringCoreHost {

    @Shadow(remap = false) @Final private ThrustCoreState controlState;
    @Shadow(remap = false) @Final private ThrustCorePhysicsControl force;
    @Shadow(remap = false) @Final private ThrustCoreConsumption.Runtime consumptionRuntime;

    /**
     * Owner stored as an offset from this block, e.g. computer (10,64,0) and core (8,60,0) give
     * (2,4,0); null means unlinked.
     */
    @Unique private volatile BlockPos cfc$coreOwner;
    @Unique private final ControlEngineeringCoreCommand cfc$coreCommand = new ControlEngineeringCoreCommand();
    /**
     * Last allocated force, kept only for debug output; it is replaced as a whole and never
     * changed in place.
     */
    @Unique private volatile double[] cfc$coreAllocated = new double[3];
    /**
     * Set by the server tick hook; false until a tick confirms the owner is a flight computer or
     * swivel mount.
     */
    @Unique private volatile boolean cfc$coreOwnerValid;
    /**
     * Owner block entity seen on the previous tick, compared by identity to notice a replaced
     * owner.
     */
    @Unique private Object cfc$coreOwnerInstance;

    protected ControlEngineeringThrustCoreBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
    }

    @Unique private ControlEngineeringPhysicsBridge cfc$corePhysics() {
        // Yields null when the force object is not a bridge, and every caller handles that null.
        return force instanceof ControlEngineeringPhysicsBridge bridge ? bridge : null;
    }

    @Unique private long cfc$coreTick() { return level == null ? 0L : level.getGameTime(); }

    @Inject(method = "<init>(Lnet/minecraft/world/level/block/entity/BlockEntityType;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V", at = @At("TAIL"), require = 1)
    private void cfc$coreConstruct(CallbackInfo ci) {
        ControlEngineeringPhysicsBridge bridge = cfc$corePhysics();
        // Gives the force object a reference to this entity as its host right after construction.
        if (bridge != null) bridge.cfc$coreHost(this);
    }

    @Override public void setFCCLinked(BlockPos ignored, BlockPos controller) {
        // Relinking to the same computer does nothing; any other link first clears the old one so
        // the old owner drops this thruster.
        if (controller.equals(getFCCLinkedComputerPos())) return;
        clearFCCLinked();
        cfc$coreOwner = controller.subtract(worldPosition);
        setChanged();
        sendData();
    }

    @Override public void clearFCCLinked() {
        BlockPos old = getFCCLinkedComputerPos();
        cfc$coreOwner = null;
        cfc$coreOwnerValid = false;
        cfc$coreOwnerInstance = null;
        cfc$coreCommand.clear();
        cfc$coreAllocated = new double[3];
        // The old owner is notified only on the server with its chunk loaded; it may be a computer
        // or a swivel mount.
        if (old != null && level != null && !level.isClientSide && level.hasChunkAt(old)) {
            BlockEntity owner = level.getBlockEntity(old);
            if (owner instanceof FlightControlComputerBlockEntity computer) {
                computer.removeThrusterAt(worldPosition);
            } else if (owner instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedThruster(worldPosition);
            }
        }
        setChanged();
        // Clients get a sync packet only when sent from the server.
        if (level != null && !level.isClientSide) sendData();
    }

    @Override public boolean isFCCLinked() { return cfc$coreOwner != null; }

    @Override public BlockPos getFCCLinkedComputerPos() {
        BlockPos relative = cfc$coreOwner;
        return relative == null ? null : worldPosition.offset(relative);
    }

    @Override public Direction getFCCNozzleDir() {
        return getBlockState().getValue(BlockStateProperties.FACING);
    }

    @Override public float getFCCMaxThrust() { return 0f; }

    @Override public FCCThrustCapacity getFCCThrustCapacity() { return FCCThrustCapacity.UNBOUNDED; }

    @Override public float getFCCHalfAngleDeg() { return 180f; }

    /**
     * Thrust center comes from the core's current self offset, narrowed to floats.
     */
    @Override public float[] getFCCThrustCenterOffset() {
        ThrustCoreGeometry.Vector offset = controlState.snapshot().selfOffset();
        return new float[]{(float) offset.x(), (float) offset.y(), (float) offset.z()};
    }

    @Override public boolean isFCCActive() {
        ControlEngineeringPhysicsBridge bridge = cfc$corePhysics();
        // Active requires a bridge with a physics body, fuel or power that lets consumption run,
        // and a facing and core layout that geometry supports.
        return !isRemoved() && bridge != null && bridge.cfc$coreBody() != null
                && consumptionRuntime.canRun()
                && ControlEngineeringCoreGeometry.supported(getFCCNozzleDir(), controlState.snapshot());
    }

    @Override public void setFCCControlActive(boolean active) {
        // Control can only switch on while linked.
        cfc$coreCommand.active(active && isFCCLinked());
    }

    @Override public void setFCCAllocatedForce(double[] localVector) {
        // Stores whatever the command object returns for the allocated force, used only by the
        // debug getter.
        cfc$coreAllocated = cfc$coreCommand.force(localVector);
    }

    @Override public void setFCCThrottle(float gate) {
        ControlEngineeringPhysicsBridge bridge = cfc$corePhysics();
        // Commits the throttle with the current tick, the physics body (null without a bridge) and
        // a key derived from facing and the core's current state.
        cfc$coreCommand.commit(gate, cfc$coreTick(),
                bridge == null ? null : bridge.cfc$coreBody(),
                ControlEngineeringCoreGeometry.key(getFCCNozzleDir(), controlState.snapshot()));
    }

    @Override public Object cfc$coreEffectiveFrame(Object nativeFrame) {
        // Unlinked cores keep their native frame unchanged.
        if (!isFCCLinked()) return nativeFrame;
        ThrustCoreFrame coreFrame = (ThrustCoreFrame) nativeFrame;
        ControlEngineeringPhysicsBridge bridge = cfc$corePhysics();
        // Without a confirmed owner or an active core, the frame is rebuilt with a zero command,
        // e.g. an owner whose chunk unloaded yields {0,0,0}.
        double[] commanded = cfc$coreOwnerValid && isFCCActive()
                ? cfc$coreCommand.sample(cfc$coreTick(),
                bridge == null ? null : bridge.cfc$coreBody(),
                ControlEngineeringCoreGeometry.key(getFCCNozzleDir(), coreFrame))
                : new double[3];
        return ControlEngineeringCoreGeometry.frame(getFCCNozzleDir(), coreFrame, commanded);
    }

    @Inject(method = "frame()Lcom/pb7ap8lthh/controlengineering/component/thrustcore/ThrustCoreFrame;", at = @At("RETURN"), cancellable = true, require = 1)
    private void cfc$coreDisplay(CallbackInfoReturnable<ThrustCoreFrame> cir) {
        // Only linked cores on the server get the replaced frame; clients keep the native one.
        if (level == null || level.isClientSide || !isFCCLinked()) return;
        cir.setReturnValue((ThrustCoreFrame) cfc$coreEffectiveFrame(cir.getReturnValue()));
    }

    @Inject(method = "tick()V", at = @At("HEAD"), require = 1)
    private void cfc$coreOwner(CallbackInfo ci) {
        if (level == null || level.isClientSide) return;
        BlockPos controller = getFCCLinkedComputerPos();
        // An unloaded owner chunk counts as no owner, so the chunk is not loaded just to check.
        Object owner = controller != null && level.hasChunkAt(controller)
                ? level.getBlockEntity(controller) : null;
        // A different owner instance, including one that vanished, discards the pending command so
        // it cannot carry over.
        if (owner != cfc$coreOwnerInstance) cfc$coreCommand.clear();
        cfc$coreOwnerInstance = owner;
        // Only a flight control computer or swivel mount counts as a valid owner.
        cfc$coreOwnerValid = owner instanceof FlightControlComputerBlockEntity
                || owner instanceof IFCCSwivelMount;
        if (!cfc$coreOwnerValid) cfc$coreCommand.clear();
    }

    @Inject(method = {"onChunkUnloaded()V", "invalidate()V", "remove()V", "destroy()V"}, at = @At("HEAD"), require = 1)
    private void cfc$coreStop(CallbackInfo ci) {
        // Stops driving on unload or removal by clearing the command, the owner check and the
        // debug force.
        cfc$coreCommand.clear();
        cfc$coreOwnerValid = false;
        cfc$coreAllocated = new double[3];
    }

    /**
     * Returns a copy so callers cannot change the stored array.
     */
    @Override public double[] getFCCDebugAllocatedForce() { return Arrays.copyOf(cfc$coreAllocated, 3); }

    @Override public boolean isFCCDebugControlActive() {
        ControlEngineeringPhysicsBridge bridge = cfc$corePhysics();
        // Samples the command now and reports control only if its magnitude is nonzero, e.g.
        // (3,0,4) has norm 5 and counts, (0,0,0) does not.
        double[] sampled = cfc$coreCommand.sample(cfc$coreTick(),
                bridge == null ? null : bridge.cfc$coreBody(),
                ControlEngineeringCoreGeometry.key(getFCCNozzleDir(), controlState.snapshot()));
        return cfc$coreOwnerValid && isFCCActive()
                && Math.hypot(sampled[0], Math.hypot(sampled[1], sampled[2])) > 0;
    }

    /**
     * Linked cores add an unbounded-thrust line and, when geometry is unsupported, a
     * companion-offset line; returning true makes the tooltip show.
     */
    @Inject(method = "addToGoggleTooltip(Ljava/util/List;Z)Z", at = @At("RETURN"), cancellable = true, require = 1)
    private void cfc$coreGoggles(List<Component> tooltip, boolean isPlayerSneaking, CallbackInfoReturnable<Boolean> cir) {
        if (!isFCCLinked()) return;
        tooltip.add(Component.translatable("goggle.create_flight_control.control_engineering.unbounded"));
        if (!ControlEngineeringCoreGeometry.supported(getFCCNozzleDir(), controlState.snapshot())) {
            tooltip.add(Component.translatable("goggle.create_flight_control.control_engineering.companion_offset"));
        }
        cir.setReturnValue(true);
    }

    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"), require = 1)
    private void cfc$coreWrite(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // The owner offset goes into both saves and packets as a packed long; unlinked cores
        // remove the key.
        if (cfc$coreOwner != null) tag.putLong("CfcControlEngineeringOwner", cfc$coreOwner.asLong());
        else tag.remove("CfcControlEngineeringOwner");
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"), require = 1)
    private void cfc$coreRead(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Tag type 4 is the NBT long type, so a missing or mistyped key reads as unlinked; runtime
        // state resets until the next server tick checks the owner.
        cfc$coreOwner = tag.contains("CfcControlEngineeringOwner", 4) ? BlockPos.of(tag.getLong("CfcControlEngineeringOwner")) : null;
        cfc$coreCommand.clear();
        cfc$coreOwnerValid = false;
        cfc$coreOwnerInstance = null;
        cfc$coreAllocated = new double[3];
    }
}
