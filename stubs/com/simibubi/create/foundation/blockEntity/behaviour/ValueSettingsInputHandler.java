// Stand-in for Create's ValueSettingsInputHandler: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsInputHandler {
}
