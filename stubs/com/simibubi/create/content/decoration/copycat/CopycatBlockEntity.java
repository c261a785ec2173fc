// Stand-in for Create's CopycatBlockEntity: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

public class CopycatBlockEntity {
}
