// Stand-in for Ponder's SceneBuildingUtil: only the members this mod calls.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
}
