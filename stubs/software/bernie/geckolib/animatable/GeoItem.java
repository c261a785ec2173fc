// Stand-in for GeckoLib's GeoItem: only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
