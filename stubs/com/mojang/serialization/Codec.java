// Stand-in for Minecraft (com.mojang)'s Codec: only the members this mod calls.
package com.mojang.serialization;

public interface Codec {
}
