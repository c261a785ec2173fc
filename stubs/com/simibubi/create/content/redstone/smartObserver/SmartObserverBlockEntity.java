// Stand-in for Create's SmartObserverBlockEntity: only the members this mod calls.
package com.simibubi.create.content.redstone.smartObserver;

public class SmartObserverBlockEntity {
}
