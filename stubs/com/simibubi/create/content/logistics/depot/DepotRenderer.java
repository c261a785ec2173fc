// Stand-in for Create's DepotRenderer: only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

public class DepotRenderer {
}
