// Stand-in for Minecraft (com.mojang)'s DoubleArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
