/*
 * Item model for the thruster or its nozzle, chosen by a constructor flag; both use TEXTURE_OFF
 * and the engine's animation file. The nozzle variant poses its aperture bones statically at the
 * final keyframe values of the open-to-closed clip instead of playing it.
 */
package ace.flight.neoforge.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.model.GeoModel;

public final class SmartVectorItemGeoModel<T extends Item & GeoItem> extends GeoModel<T> {
    private static final ResourceLocation ANIMATIONS = id("animations/smart_vector_engine.animation.json");

    private final boolean nozzle;

    public SmartVectorItemGeoModel(boolean nozzle) {
        this.nozzle = nozzle;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return id(nozzle
                ? "geo/smart_vector_nozzle_item.geo.json"
                : "geo/smart_vector_engine_item.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return SmartVectorEngineGeoModel.TEXTURE_OFF;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId,
            AnimationState<T> state) {
        // The engine item gets no custom pose.
        if (!nozzle) {
            return;
        }
        Animation animation = getAnimation(animatable,
                "animation.smart_vector_engine.nozzle_open_to_closed");
        if (animation == null) {
            return;
        }
        for (BoneAnimation boneAnimation : animation.boneAnimations()) {
            getBone(boneAnimation.boneName()).ifPresent(bone -> {
                BoneSnapshot initial = bone.getInitialSnapshot();
                KeyframeStack<Keyframe<MathValue>> rotation =
                        boneAnimation.rotationKeyFrames();
                // Each axis takes the last keyframe's end value as an offset from rest, so every
                // frame shows the clip's end state.
                bone.updateRotation(initial.getRotX() + end(rotation.xKeyframes()),
                        initial.getRotY() + end(rotation.yKeyframes()),
                        initial.getRotZ() + end(rotation.zKeyframes()));
            });
        }
    }

    /**
     * An empty keyframe list gives no offset.
     */
    private static float end(List<Keyframe<MathValue>> frames) {
        return frames.isEmpty() ? 0.0F : (float) frames.getLast().endValue().get();
    }
}
