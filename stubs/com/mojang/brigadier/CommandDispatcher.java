// Stand-in for Minecraft (com.mojang)'s CommandDispatcher: only the members this mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
