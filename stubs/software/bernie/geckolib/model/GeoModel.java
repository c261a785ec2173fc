// Stand-in for GeckoLib's GeoModel: only the members this mod calls.
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Names the geo, texture and animation files of an animatable. Resource files are not loaded by
 * the stand-in host, so a model has no baked bones and no animations to look up.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public Optional<GeoBone> getBone(String name) {
        // This is always empty here; GeckoLib finds the bone in the model it last baked.
        return Optional.empty();
    }

    public Animation getAnimation(T animatable, String name) {
        return null;
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
