// Stand-in for Minecraft (com.mojang)'s MapCodec: only the members this mod calls.
package com.mojang.serialization;

public interface MapCodec<T> {
}
