// Stand-in for Create's PartialItemModelRenderer: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

public class PartialItemModelRenderer {
}
