/*
 * Runs one looping blowtorch sound per thruster block entity on the client, tracked by identity in
 * ACTIVE_SOUNDS. tick(blockEntity) keeps a live sound that should still play; otherwise it stops
 * it and, if a SoundContext can be captured and shouldPlay holds, registers and plays a new
 * ThrusterSound. clientTick sweeps the registry for sounds whose owners no longer tick. Each
 * ThrusterSound also rechecks shouldPlay on every sound-engine tick and recomputes its position,
 * volume and pitch. stopNow is the only path that removes a registry entry. SoundContext separates
 * world sounds from sounds tied to one Ponder screen and scene.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import dev.ryanhcode.sable.Sable;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Manages the thruster blowtorch loop. One sound instance per active thruster BE; a sound is kept
 * while it is still playing and its thruster should still be heard, otherwise it is stopped and a
 * new one may be started. Volume and pitch scale with the current physical-thrust magnitude so the
 * player can hear the throttle level.
 *
 * <p>Sable-aware: the sound instance's position is computed via
 * {@code Sable.HELPER.projectOutOfSubLevel} so the sound emanates from the world-space location of
 * the thruster even when the host ship is in motion.
 *
 * <p>The client tick also drives the Ponder sound safety-net: any thruster rendered inside a
 * Ponder UI whose tracked sound has gone inactive gets its handle released.
 */
final class SmartVectorThrusterSoundManager {
    /**
     * Keyed by object identity, so a replacement block entity at the same position gets its own
     * entry. Entries leave only through ThrusterSound.stopNow.
     */
    private static final Map<SmartVectorThrusterBlockEntity, ThrusterSound> ACTIVE_SOUNDS = new IdentityHashMap<>();
    // Distance at which the sound is at 50% volume. 1 / (1 + (d/REF)^2).
    private static final double DISTANCE_SCALE_BLOCKS = 16.0D;

    private SmartVectorThrusterSoundManager() {
    }

    /**
     * Only sweeps existing sounds; starting sounds happens in tick, which each thruster calls
     * itself.
     */
    static void clientTick() {
        tickPonderSounds();
    }

    /**
     * The existing sound is checked first, so a stale one is stopped and deregistered before a
     * replacement is put in the map. Each block entity therefore never has two live sounds.
     */
    static void tick(SmartVectorThrusterBlockEntity blockEntity) {
        Minecraft minecraft = Minecraft.getInstance();
        ThrusterSound activeSound = ACTIVE_SOUNDS.get(blockEntity);
        if (activeSound != null) {
            boolean keepSound = shouldKeepSound(activeSound.isStopped(),
                    minecraft.getSoundManager().isActive(activeSound),
                    shouldPlay(blockEntity, activeSound.context));
            if (keepSound) {
                return;
            }
            activeSound.stopNow();
        }

        SoundContext context = SoundContext.capture(blockEntity);
        // A null context means the block entity has no level, or its Ponder scene is not the one
        // currently shown.
        if (context == null || !shouldPlay(blockEntity, context)) {
            return;
        }

        activeSound = new ThrusterSound(blockEntity, context);
        ACTIVE_SOUNDS.put(blockEntity, activeSound);
        minecraft.getSoundManager().play(activeSound);
    }

    private static void tickPonderSounds() {
        Minecraft minecraft = Minecraft.getInstance();
        // The values are copied because stopNow removes entries from ACTIVE_SOUNDS during the
        // loop, which would otherwise break the fail-fast IdentityHashMap iterator.
        for (ThrusterSound activeSound : List.copyOf(ACTIVE_SOUNDS.values())) {
            // World sounds are handled by tick; here they are only released once the sound engine
            // has dropped them, since block entities of a left world stop ticking. Ponder sounds
            // are fully checked, since a closed Ponder screen stops ticking its block entities.
            if (!activeSound.context.isPonder()) {
                if (activeSound.isStopped() || !minecraft.getSoundManager().isActive(activeSound)) {
                    activeSound.stopNow();
                }
                continue;
            }

            boolean shouldPlay = shouldPlay(activeSound.blockEntity, activeSound.context);
            boolean keepSound = shouldKeepSound(activeSound.isStopped(),
                    minecraft.getSoundManager().isActive(activeSound),
                    shouldPlay);
            if (!keepSound) {
                activeSound.stopNow();
            }
        }
    }

    /**
     * Gates are checked in order: the context is still valid, the block entity is live, not a
     * cluster member, active and has a nozzle, it has fluid, its clamped volume scale is above
     * zero, and its allocated force is non-zero. Any failed gate silences the sound.
     */
    private static boolean shouldPlay(SmartVectorThrusterBlockEntity blockEntity, SoundContext context) {
        if (!SoundContext.isActive(context, blockEntity)) {
            return false;
        }
        if (blockEntity.isRemoved()
                || blockEntity.isClusterMember()
                || !blockEntity.active
                || !blockEntity.hasNozzleForThrust()) {
            return false;
        }
        if (!blockEntity.hasFluid) {
            return false;
        }
        if (SmartVectorThrusterBlockEntity.clampSoundVolumeScale(blockEntity.soundVolumeScale) <= 0.0F) {
            return false;
        }
        double[] allocatedForce = blockEntity.allocatedForce;
        // A null force array counts as no thrust.
        return allocatedForce != null && magnitudeSquared(allocatedForce) > 0.0D;
    }

    static float distanceAttenuation(double distanceBlocks) {
        // A NaN or infinite distance gives silence. A negative distance is clamped to 0, which
        // gives full volume 1.0.
        if (!Double.isFinite(distanceBlocks)) {
            return 0.0F;
        }
        double ratio = Math.max(0.0D, distanceBlocks) / DISTANCE_SCALE_BLOCKS;
        // For example, 16 blocks gives ratio 1 and a factor of 0.5, while 32 blocks gives ratio 2
        // and a factor of 1 / 5 = 0.2.
        return (float) (1.0D / (1.0D + ratio * ratio));
    }

    /**
     * True only when all four flags hold. isActive computes each flag only if the previous one is
     * true.
     */
    static boolean isPonderOwnerActive(boolean hasPonderUI,
                                       boolean isActiveScene,
                                       boolean sceneWorldMatchesBlockEntityWorld,
                                       boolean sceneLiveBlockEntityMatches) {
        return hasPonderUI
                && isActiveScene
                && sceneWorldMatchesBlockEntityWorld
                && sceneLiveBlockEntityMatches;
    }

    /**
     * A sound survives only if it has not stopped itself, the engine still reports it active, and
     * its owner should still play.
     */
    static boolean shouldKeepSound(boolean soundStopped,
                                   boolean soundManagerActive,
                                   boolean ownerShouldPlay) {
        return !soundStopped && soundManagerActive && ownerShouldPlay;
    }

    private static double magnitudeSquared(double[] force) {
        return force[0] * force[0] + force[1] * force[1] + force[2] * force[2];
    }

    private static final class ThrusterSound extends AbstractTickableSoundInstance {
        /**
         * The event ID is fixed, and the variable-range event leaves distance falloff to this
         * class.
         */
        private static final SoundEvent EVENT = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("create_flight_control", "smart_vector_thruster")
        );
        private final SmartVectorThrusterBlockEntity blockEntity;
        private final SoundContext context;

        private ThrusterSound(SmartVectorThrusterBlockEntity blockEntity, SoundContext context) {
            super(EVENT, SoundSource.BLOCKS, RandomSource.create());
            this.blockEntity = blockEntity;
            this.context = context;
            this.looping = true;
            this.delay = 0;
            // Engine attenuation is off because distanceAttenuation scales the volume directly.
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Ponder sounds are listener-relative, so the zero position set in
            // updatePositionAndOutput places them at the listener.
            this.relative = context.isPonder();
            // Sets position, volume and pitch before the engine's first tick, so the sound does
            // not start at default values.
            updatePositionAndOutput();
        }

        @Override
        public void tick() {
            // The sound stops and deregisters itself as soon as its owner fails shouldPlay, even
            // between thruster ticks.
            if (!shouldPlay(this.blockEntity, this.context)) {
                stopNow();
                return;
            }
            updatePositionAndOutput();
        }

        private void updatePositionAndOutput() {
            float distanceAttenuation;
            if (this.context.isPonder()) {
                this.x = 0.0D;
                this.y = 0.0D;
                this.z = 0.0D;
                distanceAttenuation = 1.0F;
            } else {
                Vec3 soundPosition = getProjectedSoundPosition();
                this.x = soundPosition.x;
                this.y = soundPosition.y;
                this.z = soundPosition.z;
                distanceAttenuation = proximityFactor(soundPosition);
            }

            double[] allocatedForce = this.blockEntity.allocatedForce;
            // Flooring at 1 keeps the division finite when the effective max thrust is zero or
            // tiny.
            float maxThrust = Math.max(1.0F, this.blockEntity.getEffectiveMaxThrustForComputer());
            float thrustRatio = allocatedForce == null
                    ? 0.0F
                    : Mth.clamp((float) (Math.sqrt(magnitudeSquared(allocatedForce)) / maxThrust), 0.0F, 1.0F);
            float volumeScale = SmartVectorThrusterBlockEntity.clampSoundVolumeScale(this.blockEntity.soundVolumeScale);
            // Volume spans 0.20 to 0.55 before the distance and user factors. For example, a force
            // of 500 with max 1000 gives ratio 0.5 and 0.375 volume; at 16 blocks with scale 1
            // that becomes 0.1875, and the pitch is 0.975.
            this.volume = (0.20F + thrustRatio * 0.35F) * distanceAttenuation * volumeScale;
            this.pitch = 0.85F + thrustRatio * 0.25F;
        }

        private Vec3 getProjectedSoundPosition() {
            // This is the block centre in the coordinates of the level that holds the thruster,
            // which may be a sub-level plot.
            Vec3 localPosition = Vec3.atCenterOf(this.blockEntity.getBlockPos());
            if (this.blockEntity.getLevel() == null) {
                return localPosition;
            }
            try {
                return Sable.HELPER.projectOutOfSubLevel(this.blockEntity.getLevel(), localPosition);
            } catch (Throwable ignored) {
                return localPosition;
            }
        }

        private static float proximityFactor(Vec3 soundPosition) {
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft.player;
            // With no local player there is no listener, so the volume becomes 0.
            if (player == null) return 0.0F;
            double distanceBlocks = Math.sqrt(player.distanceToSqr(soundPosition));
            return distanceAttenuation(distanceBlocks);
        }

        /**
         * stop() marks the instance finished, the sound manager drops it from the engine, and the
         * two-argument remove deletes the entry only if it still maps to this instance, so a newer
         * sound is not evicted.
         */
        private void stopNow() {
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
            ACTIVE_SOUNDS.remove(this.blockEntity, this);
        }
    }

    /**
     * Both fields are null for world sounds. Ponder contexts hold the screen and scene that were
     * current at capture time.
     */
    private record SoundContext(@Nullable PonderUI ponderUI, @Nullable PonderScene ponderScene) {
        /**
         * isPonder tests identity against this shared instance, so only WORLD counts as a world
         * context.
         */
        private static final SoundContext WORLD = new SoundContext(null, null);

        /**
         * Returns null when there is no level, and WORLD for any level that is not a Ponder level.
         * A Ponder level needs the open screen to be a PonderUI whose active scene uses this level
         * and holds this exact block entity.
         */
        private static @Nullable SoundContext capture(SmartVectorThrusterBlockEntity blockEntity) {
            Level world = blockEntity.getLevel();
            if (world == null) {
                return null;
            }
            if (!(world instanceof PonderLevel ponderLevel)) {
                return WORLD;
            }

            Minecraft minecraft = Minecraft.getInstance();
            if (!(minecraft.screen instanceof PonderUI ponderUI)) {
                return null;
            }
            PonderScene ponderScene = ponderUI.getActiveScene();
            if (ponderScene == null
                    || ponderScene.getWorld() != ponderLevel
                    || ponderLevel.getBlockEntity(blockEntity.getBlockPos()) != blockEntity) {
                return null;
            }
            return new SoundContext(ponderUI, ponderScene);
        }

        private boolean isPonder() {
            return this != WORLD;
        }

        /**
         * Revalidates a captured context on every check. A world context needs a non-Ponder level.
         * A Ponder context needs the same screen still open, the same scene active, that scene's
         * world equal to the block entity's level, and the block entity still present there.
         */
        private static boolean isActive(@Nullable SoundContext context,
                                        SmartVectorThrusterBlockEntity blockEntity) {
            if (context == null) {
                return false;
            }
            if (!context.isPonder()) {
                return blockEntity.getLevel() != null && !(blockEntity.getLevel() instanceof PonderLevel);
            }
            Level world = blockEntity.getLevel();
            if (!(world instanceof PonderLevel ponderLevel)) {
                return false;
            }
            Minecraft minecraft = Minecraft.getInstance();
            boolean hasPonderUI = minecraft.screen == context.ponderUI;
            boolean isActiveScene = hasPonderUI && context.ponderUI.getActiveScene() == context.ponderScene;
            boolean sceneWorldMatchesBlockEntityWorld = isActiveScene && context.ponderScene.getWorld() == ponderLevel;
            boolean sceneLiveBlockEntityMatches = sceneWorldMatchesBlockEntityWorld
                    && ponderLevel.getBlockEntity(blockEntity.getBlockPos()) == blockEntity;
            return isPonderOwnerActive(
                    hasPonderUI,
                    isActiveScene,
                    sceneWorldMatchesBlockEntityWorld,
                    sceneLiveBlockEntityMatches
            );
        }
    }
}
