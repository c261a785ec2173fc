// Stand-in for GeckoLib's RawAnimation: only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** The animations to play in order, each by name, and whether it loops. */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        animationList.add(new Stage(animationName, true));
        return this;
    }

    public record Stage(String animationName, boolean loop) {
    }
}
