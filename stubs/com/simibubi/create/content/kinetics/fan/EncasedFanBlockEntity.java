// Stand-in for Create's EncasedFanBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.fan;

public class EncasedFanBlockEntity {
}
