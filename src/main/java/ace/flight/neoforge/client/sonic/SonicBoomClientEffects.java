/*
 * Builds the client-side visuals for sonic booms and aerodynamic trails on moving sub-levels. A
 * boom payload becomes a ClientCloud whose cone of CloudParticle offsets is computed once. Each
 * offset is queued as a PendingCloudParticle just before the particle engine is asked for a
 * particle, and the provider pops that queue, so queueing and spawning must stay paired and in
 * order. At most once per game tick, a render-stage hook scans trail-creator block entities in
 * loaded sub-level chunks and feeds their world positions into ClientTrail point chains, which
 * spawn smoke puffs through a second queue. The client tick ages clouds and drops stale trails,
 * and render hooks draw any clouds held in CLOUDS as camera-facing quads.
 */
package ace.flight.neoforge.client.sonic;

import ace.flight.block.AerodynamicTrailCreatorBlock;
import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.network.SonicBoomCloudPayload;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;

/**
 * Subscribed on the client event bus, so onClientTick and onRenderLevelStage run without manual
 * registration. All state is static, shared by the event handlers, the particle providers and the
 * block-entity render call.
 */
@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT)
public final class SonicBoomClientEffects {

    /**
     * One cloud per sub-level UUID, so a newer entry under the same id replaces the old one.
     * onClientTick removes an entry once its remainingTicks reaches zero.
     */
    private static final Map<UUID, ClientCloud> CLOUDS = new ConcurrentHashMap<>();
    /**
     * Trails keyed by trailKey(subLevel, blockPos), created lazily on the first sample for that
     * key.
     */
    private static final Map<Long, ClientTrail> TRAILS = new ConcurrentHashMap<>();
    /**
     * Weak keys let a block entity be garbage-collected without explicit removal. The synchronized
     * wrapper is needed because WeakHashMap is not thread-safe on its own.
     */
    private static final Map<AerodynamicTrailCreatorBlockEntity, Long> TRAIL_ENTITY_KEYS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Trail key to owning sub-level id, pruned in onClientTick together with TRAILS so the two
     * maps stay in step.
     */
    private static final Map<Long, UUID> TRAIL_SUB_LEVEL_IDS = new ConcurrentHashMap<>();
    /**
     * Sub-level id to the first trail key seen while that sub-level had a cloud. It lets the
     * block-entity render path recover a sub-level from a key, and it is pruned when the cloud
     * expires.
     */
    private static final Map<UUID, Long> CLOUD_RENDERER_KEYS = new ConcurrentHashMap<>();
    /**
     * Sub-levels whose cloud the block-entity render path already drew this frame. It is cleared
     * at AFTER_SKY and checked at AFTER_PARTICLES, so a cloud is not drawn twice in one frame.
     */
    private static final Set<UUID> CLOUDS_RENDERED_FROM_BLOCK_ENTITY = ConcurrentHashMap.newKeySet();

    /**
     * Reference axes for cross products, with X as the fallback when a vector is parallel to Y.
     */
    private static final Vector3d Y_AXIS = new Vector3d(0.0D, 1.0D, 0.0D);
    private static final Vector3d X_AXIS = new Vector3d(1.0D, 0.0D, 0.0D);

    /**
     * Ring 0 is a single apex particle. Each later ring has one centre particle plus RADIAL_LAYERS
     * × segments ring particles. With 60 segments that is 1 + 16 × 241 = 3857 particles, and with
     * 68 it is 1 + 16 × 273 = 4369.
     */
    private static final int CLOUD_PARTICLE_RINGS = 17;
    private static final int CLOUD_PARTICLE_RADIAL_LAYERS = 4;
    private static final int MIN_CLOUD_PARTICLE_SEGMENTS = 60;
    private static final int MAX_CLOUD_PARTICLE_SEGMENTS = 68;

    /**
     * The hold and fade lengths give CLOUD_HOLD_FRACTION = 60 / 80 = 0.75. Fading starts at 75% of
     * whatever lifetime a cloud actually has, since the fraction is applied to progress and not to
     * ticks.
     */
    private static final int CLOUD_HOLD_TICKS = 60;
    private static final int CLOUD_FADE_TICKS = 20;
    private static final int CLOUD_LIFETIME_TICKS = CLOUD_HOLD_TICKS + CLOUD_FADE_TICKS;
    private static final double CLOUD_HOLD_FRACTION = (double)CLOUD_HOLD_TICKS / (double)CLOUD_LIFETIME_TICKS;
    /**
     * Doubles each particle's morphSpeed, so a morphSpeed of 1.0 completes two primary wobble
     * cycles per second.
     */
    private static final double CLOUD_MORPH_SPEED_SCALE = 2.0D;
    /**
     * FIFO handoff to NativeSonicCloudParticle.Provider. It is a plain ArrayDeque, so enqueue and
     * poll must happen on the same thread, in the same order as the createParticle calls.
     */
    private static final Queue<PendingCloudParticle> PENDING_CLOUD_PARTICLES = new ArrayDeque<>();

    /**
     * MAX_TRAIL_POINTS caps the deque, and the fraction 1/31 spreads one full-length trail over 31
     * segments. For example, a length of 80 gives a spacing of 80/31 ≈ 2.58 blocks, while a length
     * of 5 gives 0.16, which is raised to the 0.35 minimum.
     */
    private static final int MAX_TRAIL_POINTS = 32;
    private static final int TRAIL_PARTICLE_SEGMENTS = MAX_TRAIL_POINTS - 1;
    private static final int MAX_TRAIL_SAMPLES_PER_TICK = 8;
    private static final double MIN_TRAIL_SAMPLE_DISTANCE = 0.35D;
    private static final double TRAIL_SAMPLE_SEGMENT_FRACTION = 1.0D / (double)Math.max(1, TRAIL_PARTICLE_SEGMENTS);
    /**
     * Multiplying blocks per tick by the 20 ticks per second gives speed in m/s, counting one
     * block as one metre.
     */
    private static final double METERS_PER_SECOND_PER_BLOCK_PER_TICK = 20.0D;
    /**
     * Speed above the threshold needed to reach full length. Fifteen m/s over the threshold gives
     * a trail half as long as maxLength.
     */
    private static final double TRAIL_FULL_LENGTH_SPEED_RANGE = 30.0D;
    /**
     * Compared against squared distance to avoid a square root, so 768 blocks becomes 589824.
     */
    private static final double TRAIL_RENDER_DISTANCE_SQUARED = 768.0D * 768.0D;
    /**
     * ClientTrail.tick clears a trail unseen for more than this many ticks, and onClientTick
     * deletes it after four times this, which is 80 ticks.
     */
    private static final int TRAIL_SAMPLE_GRACE_TICKS = 20;
    private static final Queue<PendingTrailParticle> PENDING_TRAIL_PARTICLES = new ArrayDeque<>();

    /**
     * Half a pixel inside a block face: 0.5/16 = 0.03125 and 15.5/16 = 0.96875. emitterPosition
     * uses these to place the emitter.
     */
    private static final double MODULE_CENTER_LOW = 0.5D / 16.0D;
    private static final double MODULE_CENTER_HIGH = 15.5D / 16.0D;
    /**
     * The apex sits 0.54 lengths ahead of the anchor and the base at 0.54 − 1 = −0.46, the value
     * named by CENTERED_CONE_BASE_OFFSET, so the cone straddles the anchor.
     */
    private static final double CLOUD_SIZE_SCALE = 1.1D;
    private static final double FORWARD_CLOUD_OFFSET = 0.04D;
    private static final double CENTERED_CONE_APEX_OFFSET = 0.54D;
    private static final double CENTERED_CONE_BASE_OFFSET = -0.46D;

    /**
     * The last game tick in which trail creators were scanned. Both render stages call the scan,
     * and this guard makes it run at most once per tick.
     */
    private static long lastTrailCreatorScanTick = Long.MIN_VALUE;

    private SonicBoomClientEffects() {}

    /**
     * Turns a server boom payload into cone particles and a sound. The anchor and forward values
     * are in the sub-level's local space.
     */
    public static void addCloud(final SonicBoomCloudPayload payload) {
        final Minecraft minecraft = Minecraft.getInstance();
        final Vector3d anchor = new Vector3d(payload.anchorX(), payload.anchorY(), payload.anchorZ());
        final Vector3d forward = new Vector3d(payload.forwardX(), payload.forwardY(), payload.forwardZ());
        // A near-zero forward vector would normalize to NaN, so it falls back to +Z, giving the
        // cone a defined axis.
        if (forward.lengthSquared() < 1.0E-6D) forward.set(0.0D, 0.0D, 1.0D);
        else forward.normalize();

        // The constructor clamps segments and lifetime and builds the whole particle array, which
        // the spawn step below reads.
        final ClientCloud cloud = new ClientCloud(
                anchor,
                forward,
                payload.radius(),
                payload.length(),
                payload.segments(),
                payload.lifetimeTicks()
        );
        // The particle step and the sound step each look up the sub-level themselves. Either one
        // does nothing if the sub-level is missing or removed.
        spawnNativeCloudParticles(minecraft, payload.subLevelId(), cloud);
        playBoomSound(minecraft, payload, anchor);
    }

    private static void spawnNativeCloudParticles(
            final Minecraft minecraft,
            final UUID subLevelId,
            final ClientCloud cloud
    ) {
        // Both fields are null while no world is loaded. Returning before queueing anything keeps
        // the pending queue empty.
        if (minecraft.level == null || minecraft.particleEngine == null) return;

        final ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        final SubLevel subLevel = container.getSubLevel(subLevelId);
        // The check comes before the loop, so an unknown or removed sub-level queues nothing and
        // cannot leave unmatched pending entries.
        if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) return;

        // The no-argument render pose only places the initial spawn point. Each
        // NativeSonicCloudParticle later moves itself from its stored local position.
        final Pose3dc pose = clientSubLevel.renderPose();
        for (CloudParticle particle : cloud.particles) {
            final Vector3d localPosition = new Vector3d(cloud.anchor).add(particle.offset);
            final Vector3d worldPosition = pose.transformPosition(localPosition, new Vector3d());
            // The entry must be queued before createParticle, because the provider polls it during
            // that call. In the other order the provider would find nothing, or would take the
            // data meant for the next offset.
            PENDING_CLOUD_PARTICLES.add(new PendingCloudParticle(
                    subLevelId,
                    localPosition,
                    particle.t,
                    particle.sizeScale,
                    particle.alphaScale,
                    particle.morphOffset,
                    particle.morphPhase,
                    particle.morphSpeed,
                    cloud.particleSize,
                    cloud.lifetimeTicks
            ));
            // The zero velocities are passed on, but the particle constructor ignores them and
            // sets no motion of its own.
            minecraft.particleEngine.createParticle(
                    (ParticleOptions)FlightBlocksNeoForge.SONIC_CLOUD_PARTICLE.get(),
                    worldPosition.x,
                    worldPosition.y,
                    worldPosition.z,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Picks a cockpit or an external boom sound. The cockpit version plays at the listener and the
     * external one at the anchor's current world position.
     */
    private static void playBoomSound(
            final Minecraft minecraft,
            final SonicBoomCloudPayload payload,
            final Vector3d localAnchor
    ) {
        if (minecraft.level == null || minecraft.player == null) return;

        // The cockpit variant requires both riding or tracking this sub-level and a first-person
        // camera. In third person an aboard player hears the external sound.
        final boolean cockpit = isPlayerOnSubLevel(minecraft, payload.subLevelId())
                && minecraft.options.getCameraType().isFirstPerson();
        final SoundEvent sound = cockpit
                ? FlightBlocksNeoForge.SONIC_BOOM_COCKPIT.get()
                : FlightBlocksNeoForge.SONIC_BOOM_EXTERNAL.get();
        final float baseVolume = payload.volume() * SonicBoomConfig.SOUND_VOLUME_MULTIPLIER.get().floatValue();
        // The cockpit volume is damped but floored. A base volume of 1.0 gives max(0.45, 0.55) =
        // 0.55, and 0.5 gives 0.275, which is raised to 0.45.
        final float volume = cockpit ? Math.max(0.45F, baseVolume * 0.55F) : baseVolume;

        if (cockpit) {
            // Played at the player's own coordinates, so distance to the anchor does not attenuate
            // it. The trailing false means no distance delay.
            minecraft.level.playLocalSound(
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ(),
                    sound,
                    SoundSource.NEUTRAL,
                    volume,
                    payload.pitch(),
                    false
            );
            return;
        }

        final ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        final SubLevel subLevel = container.getSubLevel(payload.subLevelId());
        // The external sound needs the sub-level pose to place the anchor. Without the sub-level
        // it stays silent.
        if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) return;
        // The anchor is in sub-level local space and must be moved into world space before
        // positional playback.
        final Vector3d worldAnchor = clientSubLevel.renderPose().transformPosition(localAnchor, new Vector3d());
        minecraft.level.playLocalSound(
                worldAnchor.x,
                worldAnchor.y,
                worldAnchor.z,
                sound,
                SoundSource.NEUTRAL,
                volume,
                payload.pitch(),
                false
        );
    }

    /**
     * Counts the player as on board if either the last tracked sub-level id or the currently
     * tracked sub-level matches. A player without the movement extension never counts.
     */
    private static boolean isPlayerOnSubLevel(final Minecraft minecraft, final UUID subLevelId) {
        if (!(minecraft.player instanceof EntityMovementExtension movement)) return false;

        final UUID trackingId = movement.sable$getLastTrackingSubLevelID();
        if (subLevelId.equals(trackingId)) return true;

        final SubLevel trackingSubLevel = movement.sable$getTrackingSubLevel();
        return trackingSubLevel != null && subLevelId.equals(trackingSubLevel.getUniqueId());
    }

    /**
     * Public entry point for one trail sample. The position must already be in world space, and
     * the same key must be reused every tick so the samples extend one chain.
     */
    public static void sampleAerodynamicTrail(
            final long key,
            final Vector3d position,
            final double length,
            final double thickness,
            final int red,
            final int green,
            final int blue,
            final int alpha,
            final double minSpeedMetersPerSecond,
            final int densityPercent
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        // The first sample for a key creates an empty trail. Later calls reuse it and update its
        // style parameters.
        final ClientTrail trail = TRAILS.computeIfAbsent(key, ignored -> new ClientTrail());
        // Game time, not frame time, decides whether a call adds a point. Extra calls within the
        // same tick only refresh parameters.
        final long gameTime = minecraft.level.getGameTime();
        trail.sample(position, length, thickness, red, green, blue, alpha, minSpeedMetersPerSecond, densityPercent, gameTime);
        // Smoke spawns right after sampling, so the puffs use this tick's point list. The
        // per-trail tick guard inside limits this to once per tick.
        spawnVanillaTrailParticles(minecraft.level, trail, gameTime);
    }

    private static void spawnVanillaTrailParticles(final ClientLevel level, final ClientTrail trail, final long gameTime) {
        // Stores the tick before doing anything else, so a second call in the same tick returns
        // here even when the trail is currently invisible.
        if (gameTime == trail.lastVanillaParticleTick) return;
        trail.lastVanillaParticleTick = gameTime;
        // A trail below its speed threshold has effectiveMaxLength 0, and a trail with zero alpha
        // would be invisible, so neither emits smoke.
        if (trail.effectiveMaxLength <= 0.0D || trail.alpha <= 0) return;

        final int pointCount = trail.points.size();
        // A lone point gives no segment, so one puff with t = 1, the full-head value, is placed at
        // the last sample.
        if (pointCount < 2) {
            final Vector3d fallback = trail.lastSamplePosition;
            if (fallback != null) spawnSmokeParticleCluster(level, trail, fallback, 1.0D, 1);
            return;
        }

        int index = 0;
        // Density scales how many points receive puffs. At 100% that is 16, at 300% it is 48, and
        // at the 10% minimum it is 1. The step then spreads them evenly: with 32 points and 16
        // targets, every second point gets a cluster.
        final int targetSamples = Math.max(1, Math.min(64, 16 * trail.densityPercent / 100));
        final int step = Math.max(1, pointCount / targetSamples);
        // Thicker trails get more puffs per cluster. Thickness 0.2 gives ceil(0.16) = 1, thickness
        // 3 gives ceil(2.4) = 3, and the count is capped at 8.
        final int particlesPerSample = Math.max(1, Math.min(8, (int)Math.ceil(trail.thickness * 0.8D)));
        for (Vector3d point : trail.points) {
            if (index % step == 0) {
                // Points run oldest to newest, so t is 0 at the tail and 1 at the head. The
                // tail-end clusters therefore get zero alpha from trailAlpha and are skipped.
                final double t = pointCount <= 1 ? 1.0D : index / (double)(pointCount - 1);
                spawnSmokeParticleCluster(level, trail, point, t, particlesPerSample);
            }
            index++;
        }
    }

    /**
     * Spawns count smoke puffs scattered around one trail point, all sharing the alpha, size and
     * lifetime derived from t and the trail's length.
     */
    private static void spawnSmokeParticleCluster(
            final ClientLevel level,
            final ClientTrail trail,
            final Vector3d center,
            final double t,
            final int count
    ) {
        final int alpha = trailAlpha(trail.alpha, t);
        // Tail points with t = 0 give smoothstep 0, so alpha is 0 and nothing spawns.
        if (alpha <= 0) return;

        // At the head, where t = 1, the width factor is 1, so width equals thickness. A thickness
        // of 0.2 then gives a size of 0.18 + 0.2 × 0.42 = 0.264.
        final double width = Math.max(0.04D, trail.thickness * trailWidth(t));
        final float size = (float)Math.max(0.12D, Math.min(2.75D, 0.18D + width * 0.42D));
        // Longer trails keep puffs alive longer. A length of 80 gives 10 + round(14.4) = 24 ticks,
        // and a length of 200 gives 46, which is capped at 34.
        final int lifetime = Math.max(8, Math.min(34, 10 + (int)Math.round(trail.effectiveMaxLength * 0.18D)));

        for (int i = 0; i < count; i++) {
            final double angle = level.random.nextDouble() * Math.PI * 2.0D;
            // A single puff sits exactly on the point. Multiple puffs spread in a horizontal ring
            // of 12% to 57% of the width.
            final double radius = count <= 1 ? 0.0D : width * (0.12D + level.random.nextDouble() * 0.45D);
            final double x = center.x + Math.cos(angle) * radius;
            // Vertical jitter stays within ±0.275 × width around the point.
            final double y = center.y + (level.random.nextDouble() - 0.5D) * width * 0.55D;
            final double z = center.z + Math.sin(angle) * radius;
            // This uses the short constructor, so trailKey is 0 and segmentIndex is −1. The entry
            // is queued right before the spawn call, whose provider polls it.
            PENDING_TRAIL_PARTICLES.add(new PendingTrailParticle(trail.red, trail.green, trail.blue, alpha, size, lifetime));
            // Spawns through the level instead of the particle engine directly. Zero velocity
            // keeps the puff in place.
            level.addAlwaysVisibleParticle(
                    (ParticleOptions)FlightBlocksNeoForge.AERODYNAMIC_TRAIL_PARTICLE.get(),
                    true,
                    x,
                    y,
                    z,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private static void ensureTrailParticles(final Minecraft minecraft, final long key, final ClientTrail trail, final long gameTime) {
    }

    /**
     * Runs after each client tick. It handles only expiry; all sampling happens in the render
     * hook.
     */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, clouds, trails and the id maps keyed by them are emptied, so
        // nothing carries over into the next world.
        if (minecraft.level == null) {
            CLOUDS.clear();
            TRAILS.clear();
            TRAIL_SUB_LEVEL_IDS.clear();
            CLOUD_RENDERER_KEYS.clear();
            CLOUDS_RENDERED_FROM_BLOCK_ENTITY.clear();
            return;
        }

        // Each cloud loses one tick per client tick. A cloud created with 80 ticks is removed on
        // the 80th tick after creation.
        CLOUDS.entrySet().removeIf(entry -> {
            final ClientCloud cloud = entry.getValue();
            cloud.remainingTicks--;
            return cloud.remainingTicks <= 0;
        });
        // Runs after cloud expiry in the same tick, so a renderer key never outlives its cloud by
        // more than this pass.
        CLOUD_RENDERER_KEYS.keySet().removeIf(subLevelId -> !CLOUDS.containsKey(subLevelId));

        final long gameTime = minecraft.level.getGameTime();
        TRAILS.entrySet().removeIf(entry -> {
            final ClientTrail trail = entry.getValue();
            // tick() may empty the points of a trail that stopped being sampled. Removal only
            // happens later, after 80 ticks without being seen.
            trail.tick(gameTime);
            final boolean remove = gameTime - trail.lastSeenTick > TRAIL_SAMPLE_GRACE_TICKS * 4L;
            // The sub-level mapping is removed in the same pass, so TRAIL_SUB_LEVEL_IDS never
            // keeps a key whose trail is gone.
            if (remove) TRAIL_SUB_LEVEL_IDS.remove(entry.getKey());
            return remove;
        });
    }

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        final ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);

        // AFTER_SKY comes early in world rendering, so clearing the set here lets this frame's
        // block-entity renders mark clouds before AFTER_PARTICLES checks them.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            CLOUDS_RENDERED_FROM_BLOCK_ENTITY.clear();
            sampleTrailCreators(container, minecraft.level.getGameTime(), partialTick);
            return;
        }

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        final Vec3 camera = event.getCamera().getPosition();
        // Usually a no-op because AFTER_SKY already scanned this tick. It only runs if the game
        // tick advanced between the two stages.
        sampleTrailCreators(container, minecraft.level.getGameTime(), partialTick);
        if (CLOUDS.isEmpty()) return;

        // One buffer is shared by every cloud drawn here and flushed once at the end, with
        // endBatch limited to this render type.
        final RenderType renderType = SonicBoomRenderTypes.sonicCloudGlow();
        final MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        final VertexConsumer consumer = bufferSource.getBuffer(renderType);
        final PoseStack poseStack = event.getPoseStack();

        for (Map.Entry<UUID, ClientCloud> entry : CLOUDS.entrySet()) {
            final SubLevel subLevel = container.getSubLevel(entry.getKey());
            if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) continue;
            // Skips sub-levels whose cloud was already drawn through renderAerodynamicTrailCreator
            // this frame, which prevents a double-bright cloud.
            if (CLOUDS_RENDERED_FROM_BLOCK_ENTITY.contains(entry.getKey())) continue;

            // Uses the pose interpolated by partialTick so the cloud moves smoothly with the
            // sub-level between ticks.
            renderCloud(poseStack, consumer, camera, clientSubLevel.renderPose(partialTick), entry.getValue());
        }

        bufferSource.endBatch(renderType);
    }

    private static void sampleTrailCreators(
            final ClientSubLevelContainer container,
            final long gameTime,
            final float partialTick
    ) {
        // Prevents a second scan in the same game tick, which would otherwise register keys and
        // take samples twice.
        if (gameTime == lastTrailCreatorScanTick) return;
        lastTrailCreatorScanTick = gameTime;

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved()) continue;

            // Samples use the pose at the start of the tick, so each sample covers exactly one
            // tick of motion and the trail head never runs ahead of the rendered emitter.
            final Pose3dc pose = subLevel.renderPose(0.0F);
            // Only loaded plot chunks are scanned, so creators in unloaded parts of a sub-level
            // produce no samples and their trails eventually expire.
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                final LevelChunk chunk = holder.getChunk();
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof AerodynamicTrailCreatorBlockEntity trailCreator) {
                        sampleTrailCreator(subLevel, pose, trailCreator);
                    }
                }
            }
        }
    }

    private static void sampleTrailCreator(
            final ClientSubLevel subLevel,
            final Pose3dc pose,
            final AerodynamicTrailCreatorBlockEntity blockEntity
    ) {
        // Registers the key mappings before the activity check, so even an idle creator can be
        // found by the block-entity render path.
        final BlockPos pos = blockEntity.getBlockPos();
        final long key = trailKey(subLevel.getUniqueId(), pos);
        TRAIL_ENTITY_KEYS.put(blockEntity, key);
        TRAIL_SUB_LEVEL_IDS.put(key, subLevel.getUniqueId());
        // putIfAbsent means the first creator scanned on a sub-level with a live cloud becomes
        // that cloud's renderer key. Later creators do not replace it.
        if (CLOUDS.containsKey(subLevel.getUniqueId())) CLOUD_RENDERER_KEYS.putIfAbsent(subLevel.getUniqueId(), key);

        // An inactive or zero-sized creator is not sampled at all. Its trail keeps its last points
        // until ClientTrail.tick clears it after the grace period.
        if (!blockEntity.isActive()
                || blockEntity.length() <= 0.0D
                || blockEntity.thickness() <= 0.0D
                || blockEntity.alpha() <= 0) {
            return;
        }

        // The emitter sits half a pixel inside the face opposite the block's facing. For example,
        // UP gives (0.5, 0.03125, 0.5).
        final Vector3d localEmitter = emitterPosition(blockEntity.getBlockState().getValue(AerodynamicTrailCreatorBlock.FACING));
        final Vector3d localEmitterPosition = new Vector3d(
                pos.getX() + localEmitter.x(),
                pos.getY() + localEmitter.y(),
                pos.getZ() + localEmitter.z()
        );
        // Converts the block-local emitter into world space with the start-of-tick pose passed in
        // by the scan.
        final Vector3d worldEmitter = transformSubLevelRenderPosition(pose, localEmitterPosition);
        sampleAerodynamicTrail(
                key,
                worldEmitter,
                blockEntity.length(),
                blockEntity.thickness(),
                blockEntity.red(),
                blockEntity.green(),
                blockEntity.blue(),
                blockEntity.alpha(),
                blockEntity.minSpeedMetersPerSecond(),
                blockEntity.densityPercent()
        );
        final ClientTrail trail = TRAILS.get(key);
        // Stores the owning sub-level on the trail itself as the last fallback for the
        // block-entity render path's sub-level lookup.
        if (trail != null) trail.subLevelId = subLevel.getUniqueId();
    }

    /**
     * Computes world = orientation × (local − rotationPoint) + position. With the rotation point
     * at the origin, no rotation and position (100, 64, 0), local (1, 2, 3) maps to (101, 66, 3).
     */
    private static Vector3d transformSubLevelRenderPosition(final Pose3dc pose, final Vector3d localPosition) {
        final Vector3d relative = new Vector3d(localPosition).sub(pose.rotationPoint());
        pose.orientation().transform(relative);
        return relative.add(pose.position());
    }

    /**
     * The exact inverse of transformSubLevelRenderPosition: subtract position, undo the rotation,
     * add back the rotation point. A round trip returns the input.
     */
    private static Vector3d inverseSubLevelRenderPosition(final Pose3dc pose, final Vector3d worldPosition) {
        final Vector3d local = new Vector3d(worldPosition).sub(pose.position());
        pose.orientation().transformInverse(local);
        return local.add(pose.rotationPoint());
    }

    /**
     * Called while the block entity renders, with poseStack in that block's frame. It draws the
     * sub-level's cloud through this path at most once per frame.
     */
    public static void renderAerodynamicTrailCreator(
            final AerodynamicTrailCreatorBlockEntity blockEntity,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource bufferSource
    ) {
        final Long key = TRAIL_ENTITY_KEYS.get(blockEntity);
        // No key means the trail scan has not yet seen this block entity, so there is no sub-level
        // to resolve.
        if (key == null) return;

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null) return;

        final Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        // Tries three sources in order to resolve the sub-level: the direct key map, the cloud
        // renderer keys, and the id stored on the trail.
        UUID subLevelId = TRAIL_SUB_LEVEL_IDS.get(key);
        if (subLevelId == null) subLevelId = findSubLevelForRendererKey(key);
        final ClientTrail trail = TRAILS.get(key);
        if (subLevelId == null && trail != null) subLevelId = trail.subLevelId;
        if (subLevelId == null) return;

        final SubLevel subLevel = container.getSubLevel(subLevelId);
        if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) return;
        final Pose3dc pose = clientSubLevel.renderPose(partialTick);
        final BlockPos origin = blockEntity.getBlockPos();
        // The camera is mapped into sub-level local space and then made relative to the block
        // origin, so cloud vertices and the view direction share the frame of poseStack.last().
        final Vector3d localCamera = inverseSubLevelRenderPosition(pose, new Vector3d(camera.x, camera.y, camera.z))
                .sub(origin.getX(), origin.getY(), origin.getZ());

        final ClientCloud cloud = CLOUDS.get(subLevelId);
        // Set.add returns false when another creator on the same sub-level already drew the cloud
        // this frame, so each cloud is emitted at most once here.
        if (cloud != null && CLOUDS_RENDERED_FROM_BLOCK_ENTITY.add(subLevelId)) {
            final VertexConsumer consumer = bufferSource.getBuffer(SonicBoomRenderTypes.sonicCloudGlow());
            // The anchor is stored sub-level-local, and subtracting the block origin gives its
            // position relative to this block's render frame.
            renderCloudLocal(
                    poseStack.last(),
                    consumer,
                    cloud,
                    new Vector3d(cloud.anchor).sub(origin.getX(), origin.getY(), origin.getZ()),
                    localCamera
            );
        }
    }

    /**
     * A linear scan over the cloud renderer keys. It returns the first sub-level whose recorded
     * key equals the given one, or null if none does.
     */
    private static UUID findSubLevelForRendererKey(final long key) {
        for (Map.Entry<UUID, Long> entry : CLOUD_RENDERER_KEYS.entrySet()) {
            if (entry.getValue().longValue() == key) return entry.getKey();
        }
        return null;
    }

    /**
     * Mixes both UUID halves and the packed block position with rotations and xor. The same
     * sub-level and position always give the same key, so a creator keeps one trail across ticks.
     */
    private static long trailKey(final UUID subLevelId, final BlockPos pos) {
        final long key = subLevelId.getMostSignificantBits() ^ Long.rotateLeft(subLevelId.getLeastSignificantBits(), 21);
        return key ^ Long.rotateLeft(pos.asLong(), 7);
    }

    /**
     * Starts at the block centre and moves only the facing axis to half a pixel from the opposite
     * face. For example, NORTH puts z at 0.96875 and EAST puts x at 0.03125.
     */
    private static Vector3d emitterPosition(final Direction normal) {
        final Vector3d position = new Vector3d(0.5D, 0.5D, 0.5D);
        switch (normal) {
            case UP -> position.y = MODULE_CENTER_LOW;
            case DOWN -> position.y = MODULE_CENTER_HIGH;
            case NORTH -> position.z = MODULE_CENTER_HIGH;
            case SOUTH -> position.z = MODULE_CENTER_LOW;
            case WEST -> position.x = MODULE_CENTER_HIGH;
            case EAST -> position.x = MODULE_CENTER_LOW;
        }
        return position;
    }

    /**
     * Draws every trail as a world-space ribbon. Translating by the negated camera makes the
     * world-space points camera-relative under the pushed pose.
     */
    private static void renderAerodynamicTrails(
            final PoseStack poseStack,
            final VertexConsumer consumer,
            final Vec3 camera
    ) {
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        final PoseStack.Pose matrix = poseStack.last();

        for (ClientTrail trail : TRAILS.values()) {
            final int pointCount = trail.points.size();
            // Trails with fewer than two points, or whose head is more than 768 blocks from the
            // camera, are skipped.
            if (pointCount < 2 || !trail.isNearCamera(camera)) continue;

            Vector3d p0 = null;
            int index = 0;
            for (Vector3d p1 : trail.points) {
                if (p0 == null) {
                    p0 = p1;
                    continue;
                }

                final Vector3d direction = new Vector3d(p1).sub(p0);
                // Near-zero segments are skipped because their direction cannot be normalized. p0
                // moves to the new point, so the next segment starts there.
                if (direction.lengthSquared() < 1.0E-5D) {
                    p0 = p1;
                    continue;
                }
                direction.normalize();

                final Vector3d midpoint = new Vector3d(p0).add(p1).mul(0.5D);
                final Vector3d view = new Vector3d(midpoint.x() - camera.x, midpoint.y() - camera.y, midpoint.z() - camera.z);
                if (view.lengthSquared() < 1.0E-5D) view.set(0.0D, 0.0D, 1.0D);
                else view.normalize();

                // direction × view gives a side vector perpendicular to both the segment and the
                // line of sight, so the ribbon faces the camera. The Y and X fallbacks cover
                // looking straight along the segment.
                Vector3d side = new Vector3d(direction).cross(view);
                if (side.lengthSquared() < 1.0E-5D) side = new Vector3d(direction).cross(Y_AXIS);
                if (side.lengthSquared() < 1.0E-5D) side = new Vector3d(direction).cross(X_AXIS);
                side.normalize();

                // t runs from 0 at the oldest point to 1 at the newest. With 32 points, segment 0
                // spans t 0 to 1/31.
                final double t0 = index / (double)(pointCount - 1);
                final double t1 = (index + 1) / (double)(pointCount - 1);
                final double halfWidth0 = trail.thickness * trailWidth(t0) * 0.5D;
                final double halfWidth1 = trail.thickness * trailWidth(t1) * 0.5D;
                final int alpha0 = trailAlpha(trail.alpha, t0);
                final int alpha1 = trailAlpha(trail.alpha, t1);

                addSoftTrailSegment(consumer, matrix, p0, p1, side, halfWidth0, halfWidth1, trail, alpha0, alpha1);
                p0 = p1;
                index++;
            }
        }

        poseStack.popPose();
    }

    /**
     * Same ribbon as renderAerodynamicTrails, but each world point is mapped into sub-level local
     * space and made relative to the block origin, with the view taken from localCamera.
     */
    private static void renderAerodynamicTrailLocal(
            final PoseStack.Pose matrix,
            final VertexConsumer consumer,
            final ClientTrail trail,
            final Pose3dc subLevelPose,
            final BlockPos origin,
            final Vector3d localCamera
    ) {
        final int pointCount = trail.points.size();
        Vector3d p0 = null;
        int index = 0;
        for (Vector3d worldP1 : trail.points) {
            final Vector3d p1 = inverseSubLevelRenderPosition(subLevelPose, worldP1)
                    .sub(origin.getX(), origin.getY(), origin.getZ());
            if (p0 == null) {
                p0 = p1;
                continue;
            }

            final Vector3d direction = new Vector3d(p1).sub(p0);
            if (direction.lengthSquared() < 1.0E-5D) {
                p0 = p1;
                continue;
            }
            direction.normalize();

            final Vector3d midpoint = new Vector3d(p0).add(p1).mul(0.5D);
            final Vector3d view = new Vector3d(midpoint).sub(localCamera);
            if (view.lengthSquared() < 1.0E-5D) view.set(0.0D, 0.0D, 1.0D);
            else view.normalize();

            Vector3d side = new Vector3d(direction).cross(view);
            if (side.lengthSquared() < 1.0E-5D) side = new Vector3d(direction).cross(Y_AXIS);
            if (side.lengthSquared() < 1.0E-5D) side = new Vector3d(direction).cross(X_AXIS);
            side.normalize();

            final double t0 = index / (double)(pointCount - 1);
            final double t1 = (index + 1) / (double)(pointCount - 1);
            final double halfWidth0 = trail.thickness * trailWidth(t0) * 0.5D;
            final double halfWidth1 = trail.thickness * trailWidth(t1) * 0.5D;
            final int alpha0 = trailAlpha(trail.alpha, t0);
            final int alpha1 = trailAlpha(trail.alpha, t1);

            addSoftTrailSegment(consumer, matrix, p0, p1, side, halfWidth0, halfWidth1, trail, alpha0, alpha1);
            p0 = p1;
            index++;
        }
    }

    /**
     * Draws a segment as two quads sharing the centre line. The centre vertices carry full alpha
     * and the outer edges alpha/12, so the ribbon fades sideways. An alpha of 92 gives edges of 7.
     */
    private static void addSoftTrailSegment(
            final VertexConsumer consumer,
            final PoseStack.Pose matrix,
            final Vector3d p0,
            final Vector3d p1,
            final Vector3d side,
            final double halfWidth0,
            final double halfWidth1,
            final ClientTrail trail,
            final int alpha0,
            final int alpha1
    ) {
        final int edgeAlpha0 = Math.max(0, alpha0 / 12);
        final int edgeAlpha1 = Math.max(0, alpha1 / 12);
        // Each edge offsets its end point along side by that end's half-width, so the ribbon
        // widens or narrows smoothly between the two ends.
        final Vector3d left0 = new Vector3d(p0).fma(-halfWidth0, side);
        final Vector3d left1 = new Vector3d(p1).fma(-halfWidth1, side);
        final Vector3d right0 = new Vector3d(p0).fma(halfWidth0, side);
        final Vector3d right1 = new Vector3d(p1).fma(halfWidth1, side);

        addVertex(consumer, matrix, left0, trail.red, trail.green, trail.blue, edgeAlpha0);
        addVertex(consumer, matrix, p0, trail.red, trail.green, trail.blue, alpha0);
        addVertex(consumer, matrix, p1, trail.red, trail.green, trail.blue, alpha1);
        addVertex(consumer, matrix, left1, trail.red, trail.green, trail.blue, edgeAlpha1);

        addVertex(consumer, matrix, p0, trail.red, trail.green, trail.blue, alpha0);
        addVertex(consumer, matrix, right0, trail.red, trail.green, trail.blue, edgeAlpha0);
        addVertex(consumer, matrix, right1, trail.red, trail.green, trail.blue, edgeAlpha1);
        addVertex(consumer, matrix, p1, trail.red, trail.green, trail.blue, alpha1);
    }

    /**
     * Width factor from 0.08 at the tail, held up to t = 0.12, rising to 1.0 at t ≥ 0.82. At t =
     * 0.47 the smoothstep is 0.5, giving 0.54.
     */
    private static double trailWidth(final double t) {
        return 0.08D + 0.92D * smoothstep(0.12D, 0.82D, t);
    }

    /**
     * The tail fades in over t 0 to 0.46 and the head is dimmed by up to 38% above t = 0.88. With
     * base 118: t = 0.5 gives round(92.04) = 92, t = 1 gives round(57.06) = 57, and t = 0 gives 0.
     */
    private static int trailAlpha(final int baseAlpha, final double t) {
        final double tailFade = smoothstep(0.0D, 0.46D, t);
        final double headSoftening = 1.0D - 0.38D * smoothstep(0.88D, 1.0D, t);
        return (int)Math.round(baseAlpha * 0.78D * tailFade * headSoftening);
    }

    /**
     * Uses the current top of the pose stack, which at AFTER_PARTICLES is the camera-rotation
     * frame. The particles subtract the camera position themselves.
     */
    private static void renderCloud(
            final PoseStack poseStack,
            final VertexConsumer consumer,
            final Vec3 camera,
            final Pose3dc pose,
            final ClientCloud cloud
    ) {
        final PoseStack.Pose matrix = poseStack.last();
        renderCloudParticles(matrix, consumer, cloud, pose, camera);
    }

    /**
     * Block-local variant: each particle's centre is the anchor plus its offset, and its view
     * vector points from localCamera to that centre.
     */
    private static void renderCloudLocal(
            final PoseStack.Pose matrix,
            final VertexConsumer consumer,
            final ClientCloud cloud,
            final Vector3d anchor,
            final Vector3d localCamera
    ) {
        for (CloudParticle particle : cloud.particles) {
            final Vector3d center = new Vector3d(anchor).add(particle.offset);
            final Vector3d view = new Vector3d(center).sub(localCamera);
            renderCloudParticle(matrix, consumer, cloud, particle, center, view);
        }
    }

    /**
     * Transforms each particle to world space, then subtracts the camera. The camera-relative
     * centre doubles as the view direction because the camera sits at the origin.
     */
    private static void renderCloudParticles(
            final PoseStack.Pose matrix,
            final VertexConsumer consumer,
            final ClientCloud cloud,
            final Pose3dc pose,
            final Vec3 camera
    ) {
        for (CloudParticle particle : cloud.particles) {
            final Vector3d localCenter = new Vector3d(cloud.anchor).add(particle.offset);
            final Vector3d worldCenter = pose.transformPosition(localCenter, new Vector3d());
            final Vector3d center = worldCenter.sub(camera.x, camera.y, camera.z);
            renderCloudParticle(matrix, consumer, cloud, particle, center, center);
        }
    }

    /**
     * Draws one camera-facing quad. right = view × Y and up = right × view form the billboard
     * basis, with X used when looking straight up or down.
     */
    private static void renderCloudParticle(
            final PoseStack.Pose matrix,
            final VertexConsumer consumer,
            final ClientCloud cloud,
            final CloudParticle particle,
            final Vector3d center,
            final Vector3d view
    ) {
        final int alpha = particleAlpha(particle.t, cloud, particle.alphaScale);
        // Alpha comes first so fully faded particles skip the basis and quad maths.
        if (alpha <= 0) return;

        if (view.lengthSquared() < 1.0E-6D) view.set(0.0D, 0.0D, 1.0D);
        else view.normalize();

        Vector3d right = new Vector3d(view).cross(Y_AXIS);
        if (right.lengthSquared() < 1.0E-6D) right = new Vector3d(view).cross(X_AXIS);
        right.normalize();
        final Vector3d up = new Vector3d(right).cross(view).normalize();

        // A lifeSize of zero at the end of life would give a degenerate quad, so the quad is
        // skipped.
        final double lifeSize = cloud.lifeSize(particle.t);
        if (lifeSize <= 0.0D) return;
        // For example, radius 5 gives particleSize 0.308. With sizeScale 0.4 and lifeSize 1, the
        // half-size is 0.0616.
        final double halfSize = cloud.particleSize * particle.sizeScale * lifeSize * 0.5D;

        final Vector3d p00 = new Vector3d(center).fma(-halfSize, right).fma(-halfSize, up);
        final Vector3d p01 = new Vector3d(center).fma(halfSize, right).fma(-halfSize, up);
        final Vector3d p11 = new Vector3d(center).fma(halfSize, right).fma(halfSize, up);
        final Vector3d p10 = new Vector3d(center).fma(-halfSize, right).fma(halfSize, up);

        // Colour depends only on cone position. The body of the cone is pure 255 white and the
        // apex is slightly tinted, red being 250 at t = 0.
        final int red = cloudRed(particle.t);
        final int green = cloudGreen(particle.t);
        final int blue = cloudBlue(particle.t);

        addVertex(consumer, matrix, p00, red, green, blue, alpha);
        addVertex(consumer, matrix, p01, red, green, blue, alpha);
        addVertex(consumer, matrix, p11, red, green, blue, alpha);
        addVertex(consumer, matrix, p10, red, green, blue, alpha);
    }

    /**
     * Builds the cloud once in cone-local offsets. An orthonormal right/up/forward basis is made
     * around the flight direction, then rings are laid from apex (t = 0) to base (t = 1).
     */
    private static CloudParticle[] createCloudParticles(final Vector3d forward, final float radius, final float length, final int segments) {
        final Vector3d normalizedForward = new Vector3d(forward);
        if (normalizedForward.lengthSquared() < 1.0E-6D) normalizedForward.set(0.0D, 0.0D, 1.0D);
        else normalizedForward.normalize();

        // When forward is within about 23° of vertical, crossing with Y would be nearly
        // degenerate, so X is used as the reference instead.
        final Vector3d reference = Math.abs(normalizedForward.dot(Y_AXIS)) > 0.92D ? X_AXIS : Y_AXIS;
        final Vector3d right = new Vector3d();
        normalizedForward.cross(reference, right).normalize();
        final Vector3d up = new Vector3d();
        right.cross(normalizedForward, up).normalize();

        // ClientCloud has already clamped segments to 8–64, and this clamps again to 60–68.
        // Payload values therefore end up between 60 and 64; 32 becomes 60.
        final int angularSegments = Math.max(
                MIN_CLOUD_PARTICLE_SEGMENTS,
                Math.min(MAX_CLOUD_PARTICLE_SEGMENTS, segments)
        );
        final int particlesPerRing = 1 + CLOUD_PARTICLE_RADIAL_LAYERS * angularSegments;
        // The apex particle plus one full set per ring after the first.
        final CloudParticle[] particles = new CloudParticle[1 + (CLOUD_PARTICLE_RINGS - 1) * particlesPerRing];
        int index = 0;

        // The apex particle has zero ring radius and t = 0, so coneOffset puts it 0.54 scaled
        // lengths ahead of the anchor on the axis.
        particles[index++] = new CloudParticle(
                coneOffset(normalizedForward, right, up, radius, length, 0.0D, 0.0D, 0.0D),
                0.0D,
                0.42D,
                1.02D,
                morphOffset(normalizedForward, right, up, radius, 0.0D, 0.0D, 0.0D, 0, 0, 0),
                Math.PI * 2.0D * deterministic01(0, 0, 21),
                0.80D + deterministic01(0, 0, 22) * 0.45D
        );

        // Rings 1 to 16 give t = ring/16, so ring 8 sits at t = 0.5, halfway from apex to base.
        for (int ring = 1; ring < CLOUD_PARTICLE_RINGS; ring++) {
            final double t = ring / (double)(CLOUD_PARTICLE_RINGS - 1);
            // The axis particle grows with sqrt(t), from about 0.345 on ring 1 to 0.6 at the base.
            final double centerSizeScale = 0.26D + 0.34D * Math.sqrt(t);
            final double centerAlphaScale = 0.92D + deterministic01(ring, -1, 0) * 0.12D;
            final double centerAngle = Math.PI * 2.0D * deterministic01(ring, -1, 1);
            particles[index++] = new CloudParticle(
                    coneOffset(normalizedForward, right, up, radius, length, t, centerAngle, 0.0D),
                    t,
                    centerSizeScale,
                    centerAlphaScale,
                    morphOffset(normalizedForward, right, up, radius, t, centerAngle, 0.0D, ring, -1, 0),
                    Math.PI * 2.0D * deterministic01(ring, -1, 2),
                    0.75D + deterministic01(ring, -1, 3) * 0.60D
            );
            // radialBase steps 0.25, 0.5, 0.75, 1.0, so each ring is filled as nested circles
            // instead of only a rim.
            for (int radialLayer = 1; radialLayer <= CLOUD_PARTICLE_RADIAL_LAYERS; radialLayer++) {
                final double radialBase = radialLayer / (double)CLOUD_PARTICLE_RADIAL_LAYERS;
                for (int segment = 0; segment < angularSegments; segment++) {
                    final double angleJitter = deterministic01(ring, segment, radialLayer * 11) - 0.5D;
                    final double radiusJitter = deterministic01(ring, segment, radialLayer * 11 + 1) - 0.5D;
                    final double sizeJitter = deterministic01(ring, segment, radialLayer * 11 + 2);
                    final double alphaJitter = deterministic01(ring, segment, radialLayer * 11 + 3);
                    // Neighbouring segments are 2π/segments apart. Jitter shifts each by up to
                    // ±0.16 of a step, and each layer is staggered by a further 0.11 step so
                    // layers do not line up radially.
                    final double angle = Math.PI * 2.0D * (segment + angleJitter * 0.32D + radialLayer * 0.11D) / angularSegments;
                    // Each layer is pulled 0.12 inward and jittered by ±0.07, then clamped to
                    // [0.06, 1]. Layer 1 therefore lands around 0.06–0.20 and layer 4 around
                    // 0.81–0.95.
                    final double radialFraction = Math.max(0.06D, Math.min(1.0D, radialBase - 0.12D + radiusJitter * 0.14D));
                    final double radiusScale = radialFraction * (0.96D + deterministic01(ring, segment, radialLayer * 11 + 4) * 0.08D);
                    // Particles get larger toward the base and toward the axis, plus up to 0.06 of
                    // random size.
                    final double sizeScale = 0.17D + 0.31D * Math.sqrt(t) + 0.10D * (1.0D - radialFraction) + sizeJitter * 0.06D;
                    final double alphaScale = 0.84D + 0.18D * (1.0D - 0.30D * radialFraction) + alphaJitter * 0.08D;
                    particles[index++] = new CloudParticle(
                            coneOffset(normalizedForward, right, up, radius, length, t, angle, radiusScale),
                            t,
                            sizeScale,
                            alphaScale,
                            morphOffset(normalizedForward, right, up, radius, t, angle, radialFraction, ring, segment, radialLayer),
                            Math.PI * 2.0D * deterministic01(ring, segment, radialLayer * 11 + 5),
                            0.75D + deterministic01(ring, segment, radialLayer * 11 + 6) * 0.75D
                    );
                }
            }
        }

        return particles;
    }

    /**
     * Gives each particle a fixed wobble direction that NativeSonicCloudParticle scales by a
     * time-varying sine. The sign of each axis is chosen per particle by hash.
     */
    private static Vector3d morphOffset(
            final Vector3d forward,
            final Vector3d right,
            final Vector3d up,
            final float radius,
            final double t,
            final double angle,
            final double radialFraction,
            final int ring,
            final int segment,
            final int radialLayer
    ) {
        final double scaledRadius = radius * CLOUD_SIZE_SCALE;
        // Amplitude grows toward the base and the rim, clamped to [0.025, 0.42]. Radius 5 (scaled
        // 5.5) at t = 1 on the rim gives 5.5 × 0.024 × 1 = 0.132, while the apex would give
        // 0.0116, raised to 0.025.
        final double amplitude = Math.max(
                0.025D,
                Math.min(0.42D, scaledRadius * (0.006D + 0.018D * t) * (0.35D + 0.65D * radialFraction))
        );
        final double radialSign = deterministic01(ring, segment, radialLayer * 17 + 1) < 0.5D ? -1.0D : 1.0D;
        final double tangentSign = deterministic01(ring, segment, radialLayer * 17 + 2) < 0.5D ? -1.0D : 1.0D;
        final double forwardSign = deterministic01(ring, segment, radialLayer * 17 + 3) < 0.5D ? -1.0D : 1.0D;
        // radial and tangent are unit vectors in the right/up plane at this particle's angle. The
        // result mixes them at full and 0.45 amplitude, plus 0.28 along forward.
        final Vector3d radial = new Vector3d(right).mul(Math.cos(angle)).fma(Math.sin(angle), up);
        final Vector3d tangent = new Vector3d(right).mul(-Math.sin(angle)).fma(Math.cos(angle), up);
        return radial.mul(amplitude * radialSign)
                .fma(amplitude * 0.45D * tangentSign, tangent)
                .fma(amplitude * 0.28D * forwardSign, forward);
    }

    /**
     * Offset along forward is scaledLength × (0.54 − t), so the apex leads and the base trails.
     * Ring radius grows linearly with t. For length 10 and t = 0.5: 11 × 0.04 = 0.44 forward, at
     * radius 5.5 × 0.5 × radiusScale.
     */
    private static Vector3d coneOffset(
            final Vector3d forward,
            final Vector3d right,
            final Vector3d up,
            final float radius,
            final float length,
            final double t,
            final double angle,
            final double radiusScale
    ) {
        final double scaledLength = length * CLOUD_SIZE_SCALE;
        final double scaledRadius = radius * CLOUD_SIZE_SCALE;
        final double lengthOffset = scaledLength * (CENTERED_CONE_APEX_OFFSET - t);
        final double ringRadius = scaledRadius * t * radiusScale;
        return new Vector3d(forward)
                .mul(lengthOffset)
                .fma(Math.cos(angle) * ringRadius, right)
                .fma(Math.sin(angle) * ringRadius, up);
    }

    /**
     * Deterministic hash to [0, 1). Java multiplication binds tighter than xor and int overflow
     * wraps, then xor-shifts mix the bits and the low 24 bits are divided by 2^24. The same inputs
     * always give the same number, so a cloud's shape is reproducible.
     */
    private static double deterministic01(final int ring, final int segment, final int salt) {
        int value = ring * 73428767 ^ segment * 912931 ^ salt * 19349663;
        value ^= value >>> 13;
        value *= 1274126177;
        value ^= value >>> 16;
        return (value & 0x00FFFFFF) / 16777216.0D;
    }

    /**
     * Combines cone shading, a rim term, the age fade and the per-particle scale. At t = 1 with
     * full life and scale 1: 118 × 0.92 × 0.88 = 95.5, which rounds to 96.
     */
    private static int particleAlpha(final double t, final ClientCloud cloud, final double modelAlpha) {
        final double body = smoothPulse(t);
        final double rimSoftening = 0.88D + 0.12D * Math.sin(Math.PI * Math.max(0.0D, Math.min(1.0D, t)));
        return clampAlpha((int)Math.round(118.0D * body * rimSoftening * cloud.lifeFade(t) * modelAlpha));
    }

    /**
     * Keeps the result within the 0–255 range that setColor expects for int components.
     */
    private static int clampAlpha(final int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }

    private static int cloudRed(final double t) {
        return cloudColor(t, 226, 255);
    }

    private static int cloudGreen(final double t) {
        return cloudColor(t, 235, 255);
    }

    private static int cloudBlue(final double t) {
        return cloudColor(t, 238, 255);
    }

    /**
     * Blends from the edge value to the centre value by smoothPulse. At t = 0 the pulse is 0.82,
     * so red is 226 + 29 × 0.82 ≈ 250.
     */
    private static int cloudColor(final double t, final int edge, final int center) {
        final double body = smoothPulse(t);
        return (int)Math.round(edge + (center - edge) * body);
    }

    /**
     * The same colour scaled to 0–1 for Particle.setColor.
     */
    private static float cloudColorFloat(final double t, final int edge, final int center) {
        return cloudColor(t, edge, center) / 255.0F;
    }

    /**
     * Depends only on age. It is 1 until CLOUD_HOLD_FRACTION (0.75), 0.5 at 0.875, and 0 at the
     * end of life.
     */
    private static double directionalLifeFade(final double coneT, final double ageProgress) {
        final double fadeProgress = smoothstep(CLOUD_HOLD_FRACTION, 1.0D, ageProgress);
        return 1.0D - fadeProgress;
    }

    /**
     * The exponent 0.65 makes size lag behind alpha. A fade of 0.5 leaves about 0.637 of full
     * size.
     */
    private static float directionalLifeSize(final double coneT, final double ageProgress) {
        return (float)Math.pow(directionalLifeFade(coneT, ageProgress), 0.65D);
    }

    /**
     * Ranges from 0.82 at the apex up to 1.0 between t 0.18 and 0.72, easing to 0.92 at the base.
     * Input is clamped, so out-of-range t is safe.
     */
    private static double smoothPulse(final double t) {
        final double clamped = Math.max(0.0D, Math.min(1.0D, t));
        final double coreFill = 0.82D + 0.18D * smoothstep(0.0D, 0.18D, clamped);
        final double tipSoftening = 1.0D - 0.08D * smoothstep(0.72D, 1.0D, clamped);
        return Math.max(0.0D, Math.min(1.0D, coreFill * tipSoftening));
    }

    /**
     * Hermite smoothstep clamped to [0, 1]. Every caller passes edge0 < edge1, so the division is
     * never by zero.
     */
    private static double smoothstep(final double edge0, final double edge1, final double value) {
        final double t = Math.max(0.0D, Math.min(1.0D, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0D - 2.0D * t);
    }

    private static void addVertex(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final Vector3d position,
            final int red,
            final int green,
            final int blue,
            final int alpha
    ) {
        // Narrows to float only at submission. Callers keep positions near the camera or block
        // origin, so precision stays usable.
        consumer.addVertex(pose, (float)position.x(), (float)position.y(), (float)position.z())
                .setColor(red, green, blue, alpha);
    }

    /**
     * Immutable per-particle model data. offset is relative to the cloud anchor in sub-level
     * space, t is the cone position, and the morph fields drive the wobble.
     */
    private static final class CloudParticle {

        private final Vector3d offset;
        private final double t;
        private final double sizeScale;
        private final double alphaScale;
        private final Vector3d morphOffset;
        private final double morphPhase;
        private final double morphSpeed;

        private CloudParticle(
                final Vector3d offset,
                final double t,
                final double sizeScale,
                final double alphaScale,
                final Vector3d morphOffset,
                final double morphPhase,
                final double morphSpeed
        ) {
            this.offset = offset;
            this.t = t;
            this.sizeScale = sizeScale;
            this.alphaScale = alphaScale;
            this.morphOffset = morphOffset;
            this.morphPhase = morphPhase;
            this.morphSpeed = morphSpeed;
        }
    }

    /**
     * The six-argument constructor, which the smoke spawner uses, fills trailKey 0 and
     * segmentIndex −1.
     */
    private record PendingTrailParticle(long trailKey, int segmentIndex, int red, int green, int blue, int alpha, float size, int lifetimeTicks) {
        private PendingTrailParticle(final int red, final int green, final int blue, final int alpha, final float size, final int lifetimeTicks) {
            this(0L, -1, red, green, blue, alpha, size, lifetimeTicks);
        }
    }

    /**
     * Carries the sub-level-local position, so the particle can re-place itself each frame as the
     * sub-level moves.
     */
    private record PendingCloudParticle(
            UUID subLevelId,
            Vector3d localPosition,
            double t,
            double sizeScale,
            double alphaScale,
            Vector3d morphOffset,
            double morphPhase,
            double morphSpeed,
            double baseSize,
            int lifetimeTicks
    ) {}

    /**
     * One trail segment with its end points and their t values, as returned by currentSegment.
     */
    private record TrailSegment(Vector3d p0, Vector3d p1, double t0, double t1) {}

    /**
     * A static smoke puff for trails. It takes colour, alpha, size and lifetime from a pending
     * entry, never moves, and shrinks toward the end of its life.
     */
    public static final class NativeAerodynamicTrailParticle extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final long trailKey;
        private final int segmentIndex;
        private final float baseQuadSize;
        private boolean counted;

        public static final class Provider implements ParticleProvider<SimpleParticleType> {

            private final SpriteSet sprites;

            public Provider(final SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(
                    final SimpleParticleType type,
                    final ClientLevel level,
                    final double x,
                    final double y,
                    final double z,
                    final double xSpeed,
                    final double ySpeed,
                    final double zSpeed
            ) {
                // Each spawn request consumes exactly one queued entry. An empty queue returns
                // null, so no particle is created.
                final PendingTrailParticle pending = PENDING_TRAIL_PARTICLES.poll();
                if (pending == null) return null;
                return new NativeAerodynamicTrailParticle(level, x, y, z, sprites, pending);
            }
        }

        private NativeAerodynamicTrailParticle(
                final ClientLevel level,
                final double x,
                final double y,
                final double z,
                final SpriteSet sprites,
                final PendingTrailParticle pending
        ) {
            super(level, x, y, z, 0.0D, 0.0D, 0.0D);
            this.sprites = sprites;
            this.trailKey = pending.trailKey;
            this.segmentIndex = pending.segmentIndex;
            this.baseQuadSize = pending.size;
            this.quadSize = pending.size;
            // Lifetime is at least 1, so the progress divisions in getQuadSize never divide by
            // zero.
            this.lifetime = Math.max(1, pending.lifetimeTicks);
            // Physics and velocity are disabled, so the puff stays exactly where it was spawned.
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.xd = 0.0D;
            this.yd = 0.0D;
            this.zd = 0.0D;
            this.pickSprite(sprites);
            this.setColor(pending.red / 255.0F, pending.green / 255.0F, pending.blue / 255.0F);
            // Alpha is clamped to [0, 1], since queued alphas are on a 0–255 scale.
            this.setAlpha(Math.max(0.0F, Math.min(1.0F, pending.alpha / 255.0F)));
        }

        /**
         * A translucent sheet is needed for the per-particle alpha to blend.
         */
        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        /**
         * Decrements the owning trail's live count only when counted is set. The flag is then
         * cleared, so a repeated remove cannot decrement twice.
         */
        @Override
        public void remove() {
            if (counted) {
                final ClientTrail trail = TRAILS.get(trailKey);
                if (trail != null) {
                    trail.activeParticles = Math.max(0, trail.activeParticles - 1);
                }
                counted = false;
            }
            super.remove();
        }

        /**
         * Replaces the default motion tick. Copying x into xo keeps interpolation still. The
         * post-increment compares the old age, so a lifetime of 24 is removed on the 25th tick.
         */
        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
            }
        }

        @Override
        public void render(final VertexConsumer consumer, final Camera camera, final float partialTick) {
            super.render(consumer, camera, partialTick);
        }

        /**
         * Ignores world light at the particle's position and returns the same packed light value
         * every time.
         */
        @Override
        protected int getLightColor(final float partialTick) {
            return 0xF0;
        }

        /**
         * Full size until 35% of life, then tapers to 55% at the end. A base of 0.264 ends near
         * 0.145.
         */
        @Override
        public float getQuadSize(final float partialTick) {
            final double progress = Math.max(0.0D, Math.min(1.0D, (double)(this.age + partialTick) / this.lifetime));
            final double taper = 1.0D - 0.45D * smoothstep(0.35D, 1.0D, progress);
            return (float)(this.baseQuadSize * taper);
        }

        /**
         * Inflates the culling box by at least one block, or by the quad size if larger, so puffs
         * near the view edge are not culled early.
         */
        @Override
        public AABB getRenderBoundingBox(final float partialTicks) {
            return super.getRenderBoundingBox(partialTicks).inflate(Math.max(1.0D, this.baseQuadSize));
        }

        /**
         * Moves the particle to the midpoint of its assigned segment and sets the trail's alpha
         * for that t. With no segment it falls back to the last sample at 45% alpha, and returns
         * false only when no sample exists.
         */
        private boolean updateBillboardFromTrail(final ClientTrail trail) {
            final TrailSegment segment = currentSegment(trail);
            if (segment == null) {
                final Vector3d fallback = trail.lastSamplePosition;
                if (fallback == null) return false;
                this.setPos(fallback.x(), fallback.y(), fallback.z());
                this.setColor(trail.red / 255.0F, trail.green / 255.0F, trail.blue / 255.0F);
                this.setAlpha((float)Math.max(0.0D, Math.min(1.0D, trail.alpha / 255.0D * 0.45D)));
                return true;
            }

            final double t = (segment.t0 + segment.t1) * 0.5D;
            final Vector3d midpoint = new Vector3d(segment.p0).add(segment.p1).mul(0.5D);
            this.setPos(midpoint.x(), midpoint.y(), midpoint.z());
            this.setColor(trail.red / 255.0F, trail.green / 255.0F, trail.blue / 255.0F);
            this.setAlpha((float)Math.max(0.0D, Math.min(1.0D, trailAlpha(trail.alpha, t) / 255.0D)));
            return true;
        }

        /**
         * ArrayDeque has no index access, so it walks until segmentIndex. A segmentIndex of −1
         * sets p1 at index 0 but never p0, and returns null.
         */
        private TrailSegment currentSegment(final ClientTrail trail) {
            final int pointCount = trail.points.size();
            if (pointCount < 2 || segmentIndex >= pointCount - 1) return null;

            final Iterator<Vector3d> iterator = trail.points.iterator();
            Vector3d p0 = null;
            Vector3d p1 = null;
            int index = 0;
            while (iterator.hasNext()) {
                final Vector3d point = iterator.next();
                if (index == segmentIndex) {
                    p0 = point;
                } else if (index == segmentIndex + 1) {
                    p1 = point;
                    break;
                }
                index++;
            }

            if (p0 == null || p1 == null) return null;
            final double t0 = segmentIndex / (double)(pointCount - 1);
            final double t1 = (segmentIndex + 1) / (double)(pointCount - 1);
            return new TrailSegment(p0, p1, t0, t1);
        }

        /**
         * Draws one sprite-textured quad across a segment, left to right and p0 to p1, with
         * per-end alpha and the particle's light.
         */
        private static void addParticleTrailSegment(
                final VertexConsumer consumer,
                final Vec3 camera,
                final Vector3d p0,
                final Vector3d p1,
                final Vector3d side,
                final double halfWidth0,
                final double halfWidth1,
                final ClientTrail trail,
                final int alpha0,
                final int alpha1,
                final NativeAerodynamicTrailParticle particle
        ) {
            final Vector3d left0 = new Vector3d(p0).fma(-halfWidth0, side);
            final Vector3d left1 = new Vector3d(p1).fma(-halfWidth1, side);
            final Vector3d right0 = new Vector3d(p0).fma(halfWidth0, side);
            final Vector3d right1 = new Vector3d(p1).fma(halfWidth1, side);

            final float u0 = particle.getU0();
            final float u1 = particle.getU1();
            final float v0 = particle.getV0();
            final float v1 = particle.getV1();
            final int light = particle.getLightColor(0.0F);

            addParticleVertex(consumer, camera, left0, u0, v0, trail.red, trail.green, trail.blue, alpha0, light);
            addParticleVertex(consumer, camera, right0, u1, v0, trail.red, trail.green, trail.blue, alpha0, light);
            addParticleVertex(consumer, camera, right1, u1, v1, trail.red, trail.green, trail.blue, alpha1, light);
            addParticleVertex(consumer, camera, left1, u0, v1, trail.red, trail.green, trail.blue, alpha1, light);
        }

        private static void addParticleVertex(
                final VertexConsumer consumer,
                final Vec3 camera,
                final Vector3d position,
                final float u,
                final float v,
                final int red,
                final int green,
                final int blue,
                final int alpha,
                final int light
        ) {
            // The camera is subtracted while still in double before the float cast, which keeps
            // precision for trails far from the world origin.
            consumer.addVertex((float)(position.x() - camera.x), (float)(position.y() - camera.y), (float)(position.z() - camera.z))
                    .setUv(u, v)
                    .setColor(red, green, blue, alpha)
                    .setLight(light);
        }
    }

    /**
     * A cloud puff that stays attached to its sub-level. Each tick and frame it rebuilds its world
     * position from a stored local position plus a sine wobble, and fades over the cloud's
     * lifetime.
     */
    public static final class NativeSonicCloudParticle extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final UUID subLevelId;
        private final Vector3d localPosition;
        private final double coneT;
        private final double alphaScale;
        private final Vector3d morphOffset;
        private final double morphPhase;
        private final double morphSpeed;
        private final float baseQuadSize;

        public static final class Provider implements ParticleProvider<SimpleParticleType> {

            private final SpriteSet sprites;

            public Provider(final SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(
                    final SimpleParticleType type,
                    final ClientLevel level,
                    final double x,
                    final double y,
                    final double z,
                    final double xSpeed,
                    final double ySpeed,
                    final double zSpeed
            ) {
                // Consumes the entry queued just before the matching createParticle call. An empty
                // queue yields no particle.
                final PendingCloudParticle pending = PENDING_CLOUD_PARTICLES.poll();
                if (pending == null) return null;
                return new NativeSonicCloudParticle(level, x, y, z, sprites, pending);
            }
        }

        private NativeSonicCloudParticle(
                final ClientLevel level,
                final double x,
                final double y,
                final double z,
                final SpriteSet sprites,
                final PendingCloudParticle pending
        ) {
            super(level, x, y, z, 0.0D, 0.0D, 0.0D);
            this.sprites = sprites;
            this.subLevelId = pending.subLevelId;
            // Copies the vectors so later changes to the queued record cannot move this particle.
            this.localPosition = new Vector3d(pending.localPosition);
            this.coneT = pending.t;
            this.alphaScale = pending.alphaScale;
            this.morphOffset = new Vector3d(pending.morphOffset);
            this.morphPhase = pending.morphPhase;
            this.morphSpeed = pending.morphSpeed;
            // The per-cloud particle size times the per-particle scale, fixed at spawn.
            // getQuadSize then applies the age shrink.
            this.baseQuadSize = (float)(pending.baseSize * pending.sizeScale);
            this.quadSize = this.baseQuadSize;
            this.lifetime = Math.max(1, pending.lifetimeTicks);
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.xd = 0.0D;
            this.yd = 0.0D;
            this.zd = 0.0D;
            this.pickSprite(sprites);
            // Colour and alpha are set at spawn so the first frame is not drawn with the defaults.
            this.updateVisuals(0.0F);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Removes the puff at the end of its lifetime, or as soon as its sub-level disappears.
            // Otherwise it snaps to the end-of-tick pose.
            if (this.age++ >= this.lifetime || !this.updatePosition(1.0F)) {
                this.remove();
                return;
            }
            this.updateVisuals(0.0F);
        }

        /**
         * Repositions each frame with the interpolated pose, so the cloud follows a moving
         * sub-level smoothly between ticks.
         */
        @Override
        public void render(final VertexConsumer consumer, final Camera camera, final float partialTick) {
            if (!this.updatePosition(partialTick)) {
                this.remove();
                return;
            }
            this.updateVisuals(partialTick);
            super.render(consumer, camera, partialTick);
        }

        @Override
        public float getQuadSize(final float partialTick) {
            // Uses directionalLifeSize: full size for the first 75% of life, then shrinking to
            // zero.
            final double progress = Math.max(0.0D, Math.min(1.0D, (double)(this.age + partialTick) / this.lifetime));
            return this.baseQuadSize * directionalLifeSize(coneT, progress);
        }

        /**
         * Sets xo equal to x, so the base renderer's interpolation changes nothing; the position
         * is already interpolated here. Returns false when the sub-level is gone.
         */
        private boolean updatePosition(final float partialTick) {
            final ClientSubLevelContainer container = SubLevelContainer.getContainer(this.level);
            final SubLevel subLevel = container.getSubLevel(this.subLevelId);
            if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) return false;

            final Vector3d worldPosition = clientSubLevel.renderPose(partialTick)
                    .transformPosition(morphedLocalPosition(partialTick), new Vector3d());
            this.setPos(worldPosition.x(), worldPosition.y(), worldPosition.z());
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            return true;
        }

        /**
         * Two sine waves drive the wobble. With morphSpeed 1 the primary completes 2 cycles per
         * second and the secondary (0.47 + 0.22) × 2 = 1.38 at 0.35 strength. The sum reaches up
         * to ±1.35 × morphOffset, damped to 65% by the end of life.
         */
        private Vector3d morphedLocalPosition(final float partialTick) {
            final double age = this.age + partialTick;
            final double progress = Math.max(0.0D, Math.min(1.0D, age / this.lifetime));
            final double timeSeconds = age / 20.0D;
            final double holdStrength = 1.0D - 0.35D * smoothstep(CLOUD_HOLD_FRACTION, 1.0D, progress);
            final double wave = Math.sin(morphPhase + timeSeconds * morphSpeed * CLOUD_MORPH_SPEED_SCALE * Math.PI * 2.0D);
            final double secondary = 0.35D * Math.sin(
                    morphPhase * 1.73D
                            + timeSeconds * (morphSpeed * 0.47D + 0.22D) * CLOUD_MORPH_SPEED_SCALE * Math.PI * 2.0D
            );
            return new Vector3d(localPosition).fma((wave + secondary) * holdStrength, morphOffset);
        }

        /**
         * Alpha is 0.62 × shading × rim × fade × scale, capped at 0.8. Mid-cone at full life with
         * scale 1 gives 0.62 × 1 × 1 × 1 × 1 = 0.62.
         */
        private void updateVisuals(final float partialTick) {
            final double progress = Math.max(0.0D, Math.min(1.0D, (double)(this.age + partialTick) / this.lifetime));
            final double body = smoothPulse(coneT);
            final double rimSoftening = 0.88D + 0.12D * Math.sin(Math.PI * Math.max(0.0D, Math.min(1.0D, coneT)));
            final double fade = directionalLifeFade(coneT, progress);
            final float red = cloudColorFloat(coneT, 226, 255);
            final float green = cloudColorFloat(coneT, 235, 255);
            final float blue = cloudColorFloat(coneT, 238, 255);
            this.setColor(red, green, blue);
            this.setAlpha((float)Math.max(0.0D, Math.min(0.80D, 0.62D * body * rimSoftening * fade * alphaScale)));
        }

    }

    /**
     * Holds one emitter's path as a deque ordered oldest (tail) to newest (head), plus the latest
     * style parameters and the timestamps used to detect staleness.
     */
    private static final class ClientTrail {

        private final ArrayDeque<Vector3d> points = new ArrayDeque<>();
        private double maxLength = 80.0D;
        private double effectiveMaxLength = maxLength;
        private double thickness = 0.2D;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 118;
        private int densityPercent = 100;
        private long lastSeenTick;
        /**
         * Long.MIN_VALUE marks a trail never sampled, and tick() ignores it until the first
         * sample.
         */
        private long lastSampleTick = Long.MIN_VALUE;
        private Vector3d lastSamplePosition;
        private UUID subLevelId;
        private int activeParticles;
        private int nextParticleSegment;
        private long lastParticleSpawnTick = Long.MIN_VALUE;
        private long lastVanillaParticleTick = Long.MIN_VALUE;

        private void sample(
                final Vector3d position,
                final double maxLength,
                final double thickness,
                final int red,
                final int green,
                final int blue,
                final int alpha,
                final double minSpeedMetersPerSecond,
                final int densityPercent,
                final long gameTime
        ) {
            // Parameters are refreshed on every call, including repeat calls in one tick: length
            // at least 1, thickness at least 0.02, density 10–300%.
            this.maxLength = Math.max(1.0D, maxLength);
            this.thickness = Math.max(0.02D, thickness);
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.densityPercent = Math.max(10, Math.min(300, densityPercent));
            this.lastSeenTick = gameTime;

            // Only the first call per game tick can move points, which keeps one sample per tick
            // of motion.
            if (gameTime == lastSampleTick) return;

            // The very first sample has no speed yet, so it records the point with length 0 and
            // nothing renders until the next tick.
            if (lastSamplePosition == null) {
                lastSamplePosition = new Vector3d(position);
                lastSampleTick = gameTime;
                points.addLast(new Vector3d(position));
                effectiveMaxLength = 0.0D;
                return;
            }

            // Speed is distance per elapsed tick. Moving 2 blocks in 1 tick is 40 m/s; with a 20
            // m/s threshold that gives (40 − 20)/30 ≈ 0.667 of maxLength, about 53 blocks at
            // length 80.
            final long tickDelta = Math.max(1L, gameTime - lastSampleTick);
            final Vector3d previousSamplePosition = new Vector3d(lastSamplePosition);
            final double distance = lastSamplePosition.distance(position);
            final double instantSpeedMetersPerSecond = distance / tickDelta * METERS_PER_SECOND_PER_BLOCK_PER_TICK;
            final double speedThreshold = Math.max(0.0D, minSpeedMetersPerSecond);
            effectiveMaxLength = currentLengthForSpeed(instantSpeedMetersPerSecond, speedThreshold);
            // A jump farther than 2.5 × the maxLength argument + 32 drops the history, so no
            // streak is drawn across it. Length 80 gives 232 blocks.
            if (distance > maxLength * 2.5D + 32.0D) points.clear();
            lastSamplePosition.set(position);
            lastSampleTick = gameTime;

            // Below the speed threshold the trail is cleared at once. Its position was still
            // recorded above, so the next fast tick restarts from here.
            if (effectiveMaxLength <= 0.0D) {
                points.clear();
                trim();
                return;
            }

            final double sampleDistance = sampleDistanceForCurrentLength();
            final Vector3d previousPoint = points.peekLast();
            // If the deque was emptied, it is reseeded with last tick's position so the new trail
            // starts where the emitter just was.
            if (previousPoint == null) {
                points.addLast(previousSamplePosition);
                appendTrailSamples(position, sampleDistance);
                trim();
                return;
            }

            final double pointDistance = previousPoint.distance(position);
            // When the head has moved less than one spacing, the last point slides to the new
            // position instead of a new point being added.
            if (pointDistance < sampleDistance) {
                keepHeadAttached(position);
            } else {
                appendTrailSamples(position, sampleDistance);
            }
            trim();
        }

        /**
         * Only acts once the trail has been sampled and time has advanced. It clears the trail
         * only if it went unseen and unsampled for more than 20 ticks.
         */
        private void tick(final long gameTime) {
            if (lastSampleTick == Long.MIN_VALUE || gameTime <= lastSampleTick) return;
            if (gameTime - lastSeenTick > TRAIL_SAMPLE_GRACE_TICKS) {
                final long staleTicks = gameTime - lastSampleTick;
                if (staleTicks > TRAIL_SAMPLE_GRACE_TICKS) {
                    effectiveMaxLength = 0.0D;
                    points.clear();
                    trim();
                }
            }
        }

        /**
         * Replaces the newest point with the exact emitter position, so the head always touches
         * the emitter while the older points stay fixed.
         */
        private void keepHeadAttached(final Vector3d position) {
            if (points.isEmpty()) {
                points.addLast(new Vector3d(position));
                return;
            }
            points.removeLast();
            points.addLast(new Vector3d(position));
        }

        /**
         * Fills a straight line from the last point with evenly spaced points, at most 8, then
         * keepHeadAttached replaces the final one with the exact position. With distance 10 and
         * spacing 2.58, points land at 2.58, 5.16 and then 10.
         */
        private void appendTrailSamples(final Vector3d position, final double sampleDistance) {
            final Vector3d start = points.peekLast();
            if (start == null) {
                points.addLast(new Vector3d(position));
                return;
            }

            final Vector3d delta = new Vector3d(position).sub(start);
            final double distance = delta.length();
            if (distance < 1.0E-6D) {
                keepHeadAttached(position);
                return;
            }

            final Vector3d direction = delta.div(distance);
            int samples = Math.max(1, (int)Math.floor(distance / sampleDistance));
            samples = Math.min(samples, MAX_TRAIL_SAMPLES_PER_TICK);
            for (int sample = 1; sample <= samples; sample++) {
                final double stepDistance = Math.min(distance, sample * sampleDistance);
                points.addLast(new Vector3d(start).fma(stepDistance, direction));
            }
            keepHeadAttached(position);
        }

        /**
         * Linear ramp: 0 at or below the threshold, maxLength at threshold + 30 m/s or above.
         */
        private double currentLengthForSpeed(final double speedMetersPerSecond, final double speedThreshold) {
            final double progress = (speedMetersPerSecond - speedThreshold) / TRAIL_FULL_LENGTH_SPEED_RANGE;
            if (progress <= 0.0D) return 0.0D;
            if (progress >= 1.0D) return maxLength;
            return maxLength * progress;
        }

        /**
         * Spacing follows the current length when there is one, so shorter trails get denser
         * points, never closer than 0.35.
         */
        private double sampleDistanceForCurrentLength() {
            final double targetLength = effectiveMaxLength > 0.0D ? effectiveMaxLength : maxLength;
            return Math.max(MIN_TRAIL_SAMPLE_DISTANCE, targetLength * TRAIL_SAMPLE_SEGMENT_FRACTION);
        }

        /**
         * Caps the point count first, then cuts the tail to the speed-based length. A non-positive
         * allowed length empties the trail.
         */
        private void trim() {
            double currentLength = totalLength();
            final double allowedLength = Math.max(0.0D, effectiveMaxLength);
            if (allowedLength <= 0.0D) {
                points.clear();
                return;
            }

            while (points.size() > MAX_TRAIL_POINTS) currentLength = removeOldestPoint(currentLength);
            trimTailToLength(currentLength, allowedLength);
        }

        /**
         * Drops whole tail segments while the excess covers them, keeping at least two points,
         * then pulls the tail point toward its neighbour. With points at 0, 3 and 6 and an allowed
         * length of 4, the excess is 2, so the tail moves to 2.
         */
        private void trimTailToLength(double currentLength, final double allowedLength) {
            while (points.size() > 1 && currentLength > allowedLength) {
                final Vector3d tail = points.peekFirst();
                final Vector3d next = secondPoint();
                if (tail == null || next == null) return;
                final double segmentLength = tail.distance(next);
                if (segmentLength <= 1.0E-6D) {
                    currentLength = removeOldestPoint(currentLength);
                    continue;
                }
                final double excess = currentLength - allowedLength;
                if (excess >= segmentLength && points.size() > 2) {
                    currentLength = removeOldestPoint(currentLength);
                    continue;
                }
                final double remainingSegmentLength = Math.max(0.0D, segmentLength - excess);
                final Vector3d newTail = new Vector3d(tail).sub(next).normalize().mul(remainingSegmentLength).add(next);
                points.removeFirst();
                points.addFirst(newTail);
                return;
            }
        }

        /**
         * Subtracts the removed segment's length from the running total instead of re-measuring.
         * Removing the last point gives 0.
         */
        private double removeOldestPoint(final double currentLength) {
            final Vector3d removed = points.removeFirst();
            final Vector3d next = points.peekFirst();
            if (next == null) return 0.0D;
            return Math.max(0.0D, currentLength - removed.distance(next));
        }

        /**
         * Walks an iterator, because ArrayDeque offers only the first and last elements directly.
         */
        private Vector3d secondPoint() {
            final Iterator<Vector3d> iterator = points.iterator();
            if (!iterator.hasNext()) return null;
            iterator.next();
            return iterator.hasNext() ? iterator.next() : null;
        }

        private double totalLength() {
            double length = 0.0D;
            Vector3d previous = null;
            for (Vector3d point : points) {
                if (previous != null) length += previous.distance(point);
                previous = point;
            }
            return length;
        }

        /**
         * Judges distance by the head alone, so a long trail whose head is far away is culled even
         * if its tail is close.
         */
        private boolean isNearCamera(final Vec3 camera) {
            final Vector3d head = points.peekLast();
            if (head == null) return false;
            final double dx = head.x() - camera.x;
            final double dy = head.y() - camera.y;
            final double dz = head.z() - camera.z;
            return dx * dx + dy * dy + dz * dz <= TRAIL_RENDER_DISTANCE_SQUARED;
        }
    }

    /**
     * A boom cloud's model and remaining life. Its age progress is 1 −
     * remainingTicks/lifetimeTicks, which drives both fade and size.
     */
    private static final class ClientCloud {

        private final Vector3d anchor;
        private final Vector3d forward;
        private final float radius;
        private final float length;
        private final int segments;
        private final int lifetimeTicks;
        private final CloudParticle[] particles;
        private final double particleSize;
        private int remainingTicks;

        private ClientCloud(
                final Vector3d anchor,
                final Vector3d forward,
                final float radius,
                final float length,
                final int segments,
                final int remainingTicks
        ) {
            this.anchor = anchor;
            this.forward = forward;
            this.radius = radius;
            this.length = length;
            this.segments = Math.max(8, Math.min(64, segments));
            // Both counters are at least 1, so lifeFade and lifeSize never divide by zero.
            this.remainingTicks = Math.max(1, remainingTicks);
            this.lifetimeTicks = this.remainingTicks;
            this.particles = createCloudParticles(this.forward, this.radius, this.length, this.segments);
            // Quad size scales with the cone radius, clamped to [0.09, 0.56]. Radius 5 gives
            // 0.308, radius 1 is raised to 0.09, and radius 10 is capped at 0.56.
            this.particleSize = Math.max(0.09D, Math.min(0.56D, this.radius * CLOUD_SIZE_SCALE * 0.056D));
        }

        private double lifeFade(final double coneT) {
            // Progress is 0 when fresh. With 20 of 80 ticks left it is 0.75, the point where the
            // fade begins.
            final double ageProgress = 1.0D - (double)remainingTicks / (double)lifetimeTicks;
            return directionalLifeFade(coneT, ageProgress);
        }

        private double lifeSize(final double coneT) {
            final double ageProgress = 1.0D - (double)remainingTicks / (double)lifetimeTicks;
            return directionalLifeSize(coneT, ageProgress);
        }
    }
}
