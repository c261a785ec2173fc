// Stand-in for Ponder's ElementLink: only the members this mod calls.
package net.createmod.ponder.api.element;

public class ElementLink<T> {
}
