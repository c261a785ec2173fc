// Stand-in for Create's CustomRenderedItemModelRenderer: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

public class CustomRenderedItemModelRenderer {
}
