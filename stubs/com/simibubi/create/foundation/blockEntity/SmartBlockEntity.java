// Stand-in for Create's SmartBlockEntity: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity;

public class SmartBlockEntity {
}
