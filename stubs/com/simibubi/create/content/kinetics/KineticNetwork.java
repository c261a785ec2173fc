// Stand-in for Create's KineticNetwork: only the members this mod calls.
package com.simibubi.create.content.kinetics;

public class KineticNetwork {
}
