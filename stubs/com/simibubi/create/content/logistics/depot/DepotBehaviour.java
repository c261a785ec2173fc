// Stand-in for Create's DepotBehaviour: only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

public class DepotBehaviour {
}
