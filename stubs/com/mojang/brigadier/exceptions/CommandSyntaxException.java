// Stand-in for Minecraft (com.mojang)'s CommandSyntaxException: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
