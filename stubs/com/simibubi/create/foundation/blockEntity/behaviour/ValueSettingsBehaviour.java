// Stand-in for Create's ValueSettingsBehaviour: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsBehaviour {
    public static class ValueSettings {
    }
}
