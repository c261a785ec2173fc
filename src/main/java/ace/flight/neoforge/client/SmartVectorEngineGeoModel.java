/*
 * Drives the block-entity model of a vectoring thruster. It picks the single or cluster-controller
 * geometry, texture and animation set, and each frame poses bones by hand instead of playing
 * animations. setCustomAnimations spins the fan and resets the eight directional deflection
 * animations. It then blends them toward a smoothed exhaust direction held inside a 40 degree
 * cone, aims and shows or hides the nozzle gimbal, and sets the aperture bones from a rate-limited
 * openness. The smoothed direction and openness live in one NozzlePose per block entity, which the
 * renderer reads back through apertureOpen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.model.GeoModel;

final class SmartVectorEngineGeoModel extends GeoModel<SmartVectorThrusterBlockEntity> {
    static final ResourceLocation TEXTURE_OFF = id("textures/block/smart_vector_engine_off.png");
    static final ResourceLocation TEXTURE_ON = id("textures/block/smart_vector_engine_on.png");
    static final ResourceLocation TEXTURE_2X2_OFF = id("textures/block/smart_vector_engine_2x2_off.png");
    private static final ResourceLocation MODEL = id("geo/smart_vector_engine.geo.json");
    private static final ResourceLocation MODEL_2X2 = id("geo/smart_vector_engine_2x2.geo.json");
    private static final ResourceLocation ANIMATIONS = id("animations/smart_vector_engine.animation.json");
    private static final ResourceLocation ANIMATIONS_2X2 = id("animations/smart_vector_engine_2x2.animation.json");
    /**
     * Largest deflection from the model's forward axis. Targets beyond it are pulled back onto the
     * cone, and direction-animation progress spans exactly this angle.
     */
    private static final float MAX_VECTOR_ANGLE_RAD = (float) Math.toRadians(40.0D);
    /**
     * Compared against a squared length, so vectors shorter than 1e-6 count as having no
     * direction.
     */
    private static final float FORCE_EPSILON_SQUARED = 1.0e-12F;
    private static final String APERTURE_ANIMATION = "animation.smart_vector_engine.nozzle_open_to_closed";
    /**
     * Ordered counterclockwise in 45 degree steps starting at +X of the model's XY plane, so the
     * index is floor(azimuth / 45 degrees), as applyDirection computes it.
     */
    private static final String[] DIRECTIONS = {
            "right", "up_right", "up", "up_left", "left", "down_left", "down", "down_right"
    };
    /**
     * Weak keys let an entry drop once its block entity is otherwise unreachable, so removed
     * engines do not pin their smoothing state.
     */
    private final Map<SmartVectorThrusterBlockEntity, NozzlePose> poses = new WeakHashMap<>();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
    }

    @Override
    public ResourceLocation getModelResource(SmartVectorThrusterBlockEntity animatable) {
        return animatable.isClusterController() ? MODEL_2X2 : MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SmartVectorThrusterBlockEntity animatable) {
        return animatable.isClusterController() ? TEXTURE_2X2_OFF : TEXTURE_OFF;
    }

    @Override
    public ResourceLocation getAnimationResource(SmartVectorThrusterBlockEntity animatable) {
        return animatable.isClusterController() ? ANIMATIONS_2X2 : ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(SmartVectorThrusterBlockEntity engine, long instanceId,
            AnimationState<SmartVectorThrusterBlockEntity> state) {
        applyFan(engine, state);
        // Every bone touched by the eight direction animations goes back to rest first. A bone
        // that applyDirection does not write this frame (too little deflection, or used only by
        // other sectors) then drops its last-frame rotation.
        resetDirectionBones(engine);

        Vector3f localDirection = interpolatedLocalDirection(engine);
        // The model's nozzle axis is +Z, so the angle off it is acos(z). Progress maps 0..40
        // degrees onto 0..1; for example, 20 degrees gives 0.5.
        float angle = (float) Math.acos(Math.clamp(localDirection.z, -1.0F, 1.0F));
        float progress = Math.clamp(angle / MAX_VECTOR_ANGLE_RAD, 0.0F, 1.0F);
        // Near-zero deflection is skipped, since the azimuth used to choose sectors is meaningless
        // there.
        if (progress > 1.0e-5F) {
            applyDirection(engine, localDirection, progress);
        }

        // These are the pitch and yaw that turn +Z onto the direction: for (0, 0.5, 0.866), rotX
        // is -30 degrees and rotY is 0. Without a thrust nozzle the gimbal and its children are
        // hidden, but its rotation is still written.
        getBone("nozzle_gimbal").ifPresent(bone -> {
            bone.setHidden(!engine.hasNozzleForThrust());
            bone.setChildrenHidden(!engine.hasNozzleForThrust());
            bone.setRotX(-(float) Math.asin(Math.clamp(localDirection.y, -1.0F, 1.0F)));
            bone.setRotY((float) Math.atan2(localDirection.x, localDirection.z));
            bone.setRotZ(0.0F);
        });
        // The aperture runs last, so its rotations replace any the direction step wrote to the
        // same bones.
        applyAperture(engine);
    }

    /**
     * Spins engine_1 about Z from the fan animation's Z keyframes at the current game time. When
     * inactive, without a level, or when the clip is missing or zero length, the bone rests at its
     * initial rotation.
     */
    private void applyFan(SmartVectorThrusterBlockEntity engine,
            AnimationState<SmartVectorThrusterBlockEntity> state) {
        getBone("engine_1").ifPresent(bone -> {
            BoneSnapshot initial = bone.getInitialSnapshot();
            float spin = 0.0F;
            Animation fan = getAnimation(engine, "animation.smart_vector_engine.fan");
            if (engine.active && fan != null && fan.length() > 0.0D && engine.getLevel() != null) {
                for (BoneAnimation animation : fan.boneAnimations()) {
                    if ("engine_1".equals(animation.boneName())) {
                        List<Keyframe<MathValue>> frames = animation.rotationKeyFrames().zKeyframes();
                        double start = sample(frames, 0.0D);
                        double end = sample(frames, fan.length());
                        double tick = engine.getLevel().getGameTime() + state.getPartialTick();
                        // Time wraps every two clip lengths, so the fraction runs 0..2 and the
                        // spin extrapolates past the last keyframe. With length 20, tick 30 gives
                        // 30/20 = 1.5 times the start-to-end sweep; the partial tick keeps motion
                        // smooth between ticks.
                        double doubleLoop = fan.length() * 2.0D;
                        spin = (float) (start + (end - start)
                                * ((tick % doubleLoop) / fan.length()));
                        break;
                    }
                }
            }
            // The spin is added to the rest rotation rather than accumulated, so it cannot drift.
            bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ() + spin);
        });
    }

    /**
     * Returns a unit vector in model space for where the nozzle aims this frame, eased toward the
     * target from the previous frame's pose.
     */
    private Vector3f interpolatedLocalDirection(SmartVectorThrusterBlockEntity engine) {
        Direction facing = engine.getNozzleDirection();
        // When idle or without a usable target, the nozzle rests along its facing, which maps to
        // model +Z below.
        Vector3f targetWorld = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (engine.active) {
            double[] target = engine.targetExhaustDirection;
            // Fallback: exhaust runs opposite to the force, so the allocated force is negated.
            if (!validDirection(target)) {
                double[] force = engine.allocatedForce;
                if (validDirection(force)) {
                    target = new double[] { -force[0], -force[1], -force[2] };
                }
            }
            if (validDirection(target)) {
                targetWorld.set((float) target[0], (float) target[1], (float) target[2]).normalize();
            }
        }

        // baseRotation turns model +Z onto the facing, so its conjugate brings the world target
        // into model space; for example, facing UP with target +Y yields +Z.
        Vector3f targetLocal = baseRotation(facing).conjugate().transform(targetWorld).normalize();
        Quaternionf targetRotation = new Quaternionf().rotationTo(new Vector3f(0.0F, 0.0F, 1.0F),
                targetLocal);
        float targetAngle = (float) Math.acos(Math.clamp(targetLocal.z, -1.0F, 1.0F));
        // Slerping from identity by max/angle scales the rotation angle. An 80 degree target uses
        // 0.5 and lands on the 40 degree cone edge at the same azimuth.
        if (targetAngle > MAX_VECTOR_ANGLE_RAD) {
            targetRotation = new Quaternionf().slerp(targetRotation,
                    MAX_VECTOR_ANGLE_RAD / targetAngle);
        }

        NozzlePose pose = poses.computeIfAbsent(engine, ignored -> new NozzlePose());
        long now = System.nanoTime();
        // A zero timestamp marks a fresh pose, which snaps straight to the target instead of
        // sweeping in from identity.
        if (pose.lastNano == 0L) {
            pose.rotation.set(targetRotation);
        } else {
            // Frame time is capped at 50 ms so a stall or pause does not cause a jump.
            float dt = Math.min(0.05F, Math.max(0.0F, (now - pose.lastNano) * 1.0e-9F));
            // The absolute dot product picks the nearer of the two equivalent quaternions, and 2 *
            // acos of it is the angle between the poses.
            float dot = Math.abs(pose.rotation.x * targetRotation.x
                    + pose.rotation.y * targetRotation.y
                    + pose.rotation.z * targetRotation.z
                    + pose.rotation.w * targetRotation.w);
            float difference = 2.0F * (float) Math.acos(Math.clamp(dot, 0.0F, 1.0F));
            if (difference > 1.0e-6F) {
                float rate = (float) Math.toRadians(engine.nozzleRotationSpeedDegPerSec) * dt;
                float spring = (float) (1.0D - Math.exp(-10.0D * dt));
                // The step fraction is the smaller of a speed limit and an exponential spring. At
                // dt 0.05 with 90 degrees per second and a 0.5 rad gap, rate/difference is about
                // 0.157 and the spring is 1 - e^-0.5, about 0.39, so the pose moves 15.7% of the
                // way.
                pose.rotation.slerp(targetRotation, Math.min(1.0F, Math.min(rate / difference, spring)));
            }
        }
        pose.lastNano = now;
        return pose.rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
    }

    /**
     * Accepts three or more finite components with nonzero length; any components past the third
     * are ignored.
     */
    private static boolean validDirection(double[] vector) {
        return vector != null && vector.length >= 3
                && Double.isFinite(vector[0]) && Double.isFinite(vector[1]) && Double.isFinite(vector[2])
                && vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2] > FORCE_EPSILON_SQUARED;
    }

    private void resetDirectionBones(SmartVectorThrusterBlockEntity engine) {
        for (String direction : DIRECTIONS) {
            Animation animation = getAnimation(engine, vectorAnimation(direction));
            if (animation == null) {
                continue;
            }
            for (BoneAnimation boneAnimation : animation.boneAnimations()) {
                getBone(boneAnimation.boneName()).ifPresent(bone -> {
                    BoneSnapshot initial = bone.getInitialSnapshot();
                    bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
                });
            }
        }
    }

    /**
     * Blends the two direction animations whose azimuths bracket the deflection, both sampled at
     * the same progress.
     */
    private void applyDirection(SmartVectorThrusterBlockEntity engine, Vector3f direction,
            float progress) {
        double azimuth = Math.atan2(direction.y, direction.x);
        if (azimuth < 0.0D) {
            azimuth += Math.PI * 2.0D;
        }
        // There are eight 45 degree sectors. An azimuth of 350 degrees gives sector 7.78, so
        // down_right and right are mixed with blend 0.78; the & 7 wraps index 8 back to right.
        double sector = azimuth * (4.0D / Math.PI);
        int first = ((int) Math.floor(sector)) & 7;
        int second = (first + 1) & 7;
        float blend = (float) (sector - Math.floor(sector));

        Map<String, float[]> firstPose = samplePose(engine, DIRECTIONS[first], progress);
        Map<String, float[]> secondPose = samplePose(engine, DIRECTIONS[second], progress);
        for (String boneName : firstPose.keySet()) {
            applyDirectionBone(boneName, firstPose, secondPose, blend);
        }
        // Bones that appear only in the second pose are still blended, against zero offsets from
        // the first.
        for (String boneName : secondPose.keySet()) {
            if (!firstPose.containsKey(boneName)) {
                applyDirectionBone(boneName, firstPose, secondPose, blend);
            }
        }
    }

    private void applyDirectionBone(String name, Map<String, float[]> first,
            Map<String, float[]> second, float blend) {
        getBone(name).ifPresent(bone -> {
            // A bone absent from one pose contributes zero offset from rest.
            float[] a = first.getOrDefault(name, new float[3]);
            float[] b = second.getOrDefault(name, new float[3]);
            BoneSnapshot initial = bone.getInitialSnapshot();
            bone.updateRotation(initial.getRotX() + lerpAngle(a[0], b[0], blend),
                    initial.getRotY() + lerpAngle(a[1], b[1], blend),
                    initial.getRotZ() + lerpAngle(a[2], b[2], blend));
        });
    }

    private static float lerpAngle(float a, float b, float progress) {
        // atan2 of sin and cos wraps the difference into (-pi, pi], so interpolation takes the
        // shorter way. From 3.0 to -3.0 it moves +0.28 through pi rather than -6.0 through zero.
        float delta = (float) Math.atan2(Math.sin(b - a), Math.cos(b - a));
        return a + delta * progress;
    }

    /**
     * Reads each bone's rotation at progress through the clip's timeline, using the clip as a
     * table of deflection amounts rather than playing it. An absent animation gives an empty map.
     */
    private Map<String, float[]> samplePose(SmartVectorThrusterBlockEntity engine,
            String direction, float progress) {
        Animation animation = getAnimation(engine, vectorAnimation(direction));
        Map<String, float[]> pose = new HashMap<>();
        if (animation == null) {
            return pose;
        }
        for (BoneAnimation bone : animation.boneAnimations()) {
            KeyframeStack<Keyframe<MathValue>> rotation = bone.rotationKeyFrames();
            pose.put(bone.boneName(), new float[] {
                    sample(rotation.xKeyframes(), animation.length() * progress),
                    sample(rotation.yKeyframes(), animation.length() * progress),
                    sample(rotation.zKeyframes(), animation.length() * progress)
            });
        }
        return pose;
    }

    /**
     * Rate-limits openness toward its thrust target, then poses the aperture bones at the matching
     * point of the clip.
     */
    private void applyAperture(SmartVectorThrusterBlockEntity engine) {
        Animation animation = getAnimation(engine, APERTURE_ANIMATION);
        if (animation == null) {
            return;
        }
        float thrustFraction = thrustFraction(engine);
        float targetOpen = apertureOpenTarget(thrustFraction);
        NozzlePose pose = poses.computeIfAbsent(engine, ignored -> new NozzlePose());
        long now = System.nanoTime();
        // The first call only records the time and leaves openness at its initial 0, so a new
        // engine opens gradually.
        if (pose.lastApertureNano != 0L) {
            float dt = Math.min(0.05F, Math.max(0.0F, (now - pose.lastApertureNano) * 1.0e-9F));
            // Openness moves at most 2.5 per second, so a full sweep takes 0.4 s. The clamp limits
            // the target to within one step of the current value.
            float step = dt * 2.5F;
            pose.apertureOpen = Math.clamp(targetOpen,
                    pose.apertureOpen - step, pose.apertureOpen + step);
        }
        pose.lastApertureNano = now;

        // Openness 1 samples tick 0 of the clip, and openness 0 samples its end.
        float closedProgress = 1.0F - pose.apertureOpen;
        for (BoneAnimation boneAnimation : animation.boneAnimations()) {
            getBone(boneAnimation.boneName()).ifPresent(bone -> {
                BoneSnapshot initial = bone.getInitialSnapshot();
                KeyframeStack<Keyframe<MathValue>> rotation = boneAnimation.rotationKeyFrames();
                double tick = animation.length() * closedProgress;
                bone.updateRotation(
                        initial.getRotX() + sample(rotation.xKeyframes(), tick),
                        initial.getRotY() + sample(rotation.yKeyframes(), tick),
                        initial.getRotZ() + sample(rotation.zKeyframes(), tick));
            });
        }
    }

    /**
     * Divides the allocated force's magnitude by the effective maximum, counting force only while
     * the engine is active with a nozzle and fluid. For example, (0, 3000, 4000) against 10000
     * gives 0.5. The maximum is at least 1, so a zero rating cannot divide by zero.
     */
    static float thrustFraction(SmartVectorThrusterBlockEntity engine) {
        double[] force = engine.allocatedForce;
        double magnitude = engine.active && engine.hasNozzleForThrust() && engine.hasFluid
                && validDirection(force)
                ? Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]) : 0.0D;
        double maximum = Math.max(1.0F, engine.getEffectiveMaxThrustForComputer());
        return (float) Math.clamp(magnitude / maximum, 0.0D, 1.0D);
    }

    /**
     * Stays at 0 below 80% thrust, then opens linearly to 1 at 100%; a fraction of 0.9 gives 0.5.
     */
    static float apertureOpenTarget(float thrustFraction) {
        return Math.clamp((thrustFraction - 0.8F) / 0.2F, 0.0F, 1.0F);
    }

    /**
     * Returns the smoothed openness once this model has posed the engine, and otherwise the
     * unsmoothed target.
     */
    float apertureOpen(SmartVectorThrusterBlockEntity engine) {
        NozzlePose pose = poses.get(engine);
        return pose == null ? apertureOpenTarget(thrustFraction(engine)) : pose.apertureOpen;
    }

    /**
     * Treats keyframes as back-to-back segments and interpolates linearly inside the one
     * containing tick; with lengths 10 and 10, tick 15 lands halfway through the second. Ticks
     * past the end hold the last end value, negative ticks give the first start value, a
     * zero-length frame yields its end value, and no frames gives 0.
     */
    private static float sample(List<Keyframe<MathValue>> frames, double tick) {
        if (frames.isEmpty()) {
            return 0.0F;
        }
        double offset = 0.0D;
        for (int i = 0; i < frames.size(); i++) {
            Keyframe<MathValue> frame = frames.get(i);
            double end = offset + frame.length();
            if (tick <= end || i == frames.size() - 1) {
                double time = frame.length() <= 0.0D
                        ? 1.0D
                        : Math.clamp((tick - offset) / frame.length(), 0.0D, 1.0D);
                return (float) (frame.startValue().get()
                        + (frame.endValue().get() - frame.startValue().get()) * time);
            }
            offset = end;
        }
        return 0.0F;
    }

    private static String vectorAnimation(String direction) {
        return "animation.smart_vector_engine." + direction;
    }

    /**
     * Maps model +Z onto the facing; UP's -90 degree X turn sends +Z to +Y. It uses the same
     * angles as Placement.rotate in the renderer, which turns the geometry.
     */
    private static Quaternionf baseRotation(Direction facing) {
        Quaternionf rotation = new Quaternionf();
        return switch (facing) {
            case UP -> rotation.rotateX(-(float) Math.PI / 2.0F);
            case DOWN -> rotation.rotateX((float) Math.PI / 2.0F);
            case NORTH -> rotation.rotateY((float) Math.PI);
            case WEST -> rotation.rotateY(-(float) Math.PI / 2.0F);
            case EAST -> rotation.rotateY((float) Math.PI / 2.0F);
            case SOUTH -> rotation;
        };
    }

    /**
     * Per-engine render state shared by the direction and aperture steps. Each step keeps its own
     * timestamp, so the two smooth independently.
     */
    private static final class NozzlePose {
        final Quaternionf rotation = new Quaternionf();
        long lastNano;
        float apertureOpen;
        long lastApertureNano;
    }
}
