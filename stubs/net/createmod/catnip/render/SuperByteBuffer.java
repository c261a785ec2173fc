// Stand-in for Catnip's SuperByteBuffer: only the members this mod calls.
package net.createmod.catnip.render;

public class SuperByteBuffer {
}
