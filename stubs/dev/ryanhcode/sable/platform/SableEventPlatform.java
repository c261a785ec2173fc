// Stand-in for Sable's SableEventPlatform: only the members this mod calls.
package dev.ryanhcode.sable.platform;

public class SableEventPlatform {
}
