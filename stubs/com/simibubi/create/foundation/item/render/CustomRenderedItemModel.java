// Stand-in for Create's CustomRenderedItemModel: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

public class CustomRenderedItemModel {
}
