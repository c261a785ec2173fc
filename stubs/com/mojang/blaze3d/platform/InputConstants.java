// Stand-in for Minecraft (com.mojang)'s InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type {
    }
}
