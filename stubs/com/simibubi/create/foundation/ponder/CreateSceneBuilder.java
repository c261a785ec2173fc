// Stand-in for Create's CreateSceneBuilder: only the members this mod calls.
package com.simibubi.create.foundation.ponder;

public class CreateSceneBuilder {
}
