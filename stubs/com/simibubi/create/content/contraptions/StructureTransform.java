// Stand-in for Create's StructureTransform: only the members this mod calls.
package com.simibubi.create.content.contraptions;

public class StructureTransform {
}
