// Stand-in for GeckoLib's DynamicGeoBlockRenderer: only the members this mod calls.
package software.bernie.geckolib.renderer.specialty;

public class DynamicGeoBlockRenderer<T> {
}
