// Stand-in for Create's IControlContraption: only the members this mod calls.
package com.simibubi.create.content.contraptions;

public class IControlContraption {
}
