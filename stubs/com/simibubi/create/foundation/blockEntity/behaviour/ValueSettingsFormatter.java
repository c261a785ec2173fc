// Stand-in for Create's ValueSettingsFormatter: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsFormatter {
}
