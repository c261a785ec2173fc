// Stand-in for GeckoLib's AnimationController: only the members this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Asks its handler each frame which animation to play; keeps the animation last chosen. */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    protected RawAnimation currentRawAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        currentRawAnimation = rawAnimation;
    }

    /** Runs the handler; a STOP result clears the animation. */
    public PlayState process(AnimationState<T> state) {
        // Only the handler runs here; unlike GeckoLib, no keyframes are applied to bones.
        PlayState result = stateHandler.handle(state.withController(this));
        if (result == PlayState.STOP) {
            currentRawAnimation = null;
        }
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
