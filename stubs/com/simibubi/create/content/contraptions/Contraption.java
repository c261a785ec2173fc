// Stand-in for Create's Contraption: only the members this mod calls.
package com.simibubi.create.content.contraptions;

public class Contraption {
}
