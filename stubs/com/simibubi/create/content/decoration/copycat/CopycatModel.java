// Stand-in for Create's CopycatModel: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

public class CopycatModel {
}
