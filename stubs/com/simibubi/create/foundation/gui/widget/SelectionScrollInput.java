// Stand-in for Create's SelectionScrollInput: only the members this mod calls.
package com.simibubi.create.foundation.gui.widget;

public class SelectionScrollInput {
}
