// Stand-in for Create's ValueSettingsBoard: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsBoard {
}
