// Stand-in for Minecraft (com.mojang)'s PoseStack: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public enum Pose {
        ;
    }
}
