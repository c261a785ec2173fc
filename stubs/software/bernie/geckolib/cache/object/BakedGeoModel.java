// Stand-in for GeckoLib's BakedGeoModel: only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A model loaded from a geo file: its top-level bones. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            Optional<GeoBone> found = search(bone, name);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    private static Optional<GeoBone> search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) {
            return Optional.of(bone);
        }
        for (GeoBone child : bone.getChildBones()) {
            Optional<GeoBone> found = search(child, name);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }
}
