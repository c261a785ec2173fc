// Stand-in for GeckoLib's AnimatableManager: only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** The animation controllers an animatable registered, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        Map<String, AnimationController<T>> byName = new LinkedHashMap<>();
        for (AnimationController<? extends GeoAnimatable> controller : registrar.controllers()) {
            byName.put(controller.getName(), (AnimationController<T>) controller);
        }
        // In this stub the controller map cannot be changed, unlike GeckoLib, whose manager keeps
        // a mutable map that controllers can be added to later.
        this.controllers = Collections.unmodifiableMap(byName);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(List.of(controllers));
            return this;
        }
    }
}
