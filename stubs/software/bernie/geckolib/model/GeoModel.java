// Stand-in for GeckoLib's GeoModel: only the members this mod calls.
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
