// Stand-in for Minecraft (com.mojang)'s BoolArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
