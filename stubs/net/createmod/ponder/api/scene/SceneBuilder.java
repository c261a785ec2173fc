// Stand-in for Ponder's SceneBuilder: only the members this mod calls.
package net.createmod.ponder.api.scene;

public class SceneBuilder {
}
