// Stand-in for Ponder's WorldSectionElement: only the members this mod calls.
package net.createmod.ponder.api.element;

public class WorldSectionElement {
}
