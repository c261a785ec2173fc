// Stand-in for Create's WaterloggedCopycatBlock: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

public class WaterloggedCopycatBlock {
}
