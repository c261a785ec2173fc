// Stand-in for Sable's Sable: only the members this mod calls.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }
}
