// Stand-in for Create's CopycatBlock: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

public class CopycatBlock {
}
