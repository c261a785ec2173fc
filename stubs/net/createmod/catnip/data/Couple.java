// Stand-in for Catnip's Couple: only the members this mod calls.
package net.createmod.catnip.data;

public class Couple<T> {
}
