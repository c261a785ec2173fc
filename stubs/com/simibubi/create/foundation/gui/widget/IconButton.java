// Stand-in for Create's IconButton: only the members this mod calls.
package com.simibubi.create.foundation.gui.widget;

public class IconButton {
}
