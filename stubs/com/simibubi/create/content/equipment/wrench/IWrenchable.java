// Stand-in for Create's IWrenchable: only the members this mod calls.
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}
