// Stand-in for Minecraft (com.mojang)'s RecordCodecBuilder: only the members this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
