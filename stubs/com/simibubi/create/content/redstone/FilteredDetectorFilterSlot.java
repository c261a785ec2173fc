// Stand-in for Create's FilteredDetectorFilterSlot: only the members this mod calls.
package com.simibubi.create.content.redstone;

public class FilteredDetectorFilterSlot {
}
