// Stand-in for Create's AllGuiTextures: only the members this mod calls.
package com.simibubi.create.foundation.gui;

public class AllGuiTextures {
}
