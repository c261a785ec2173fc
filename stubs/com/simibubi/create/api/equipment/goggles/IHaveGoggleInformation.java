// Stand-in for Create's IHaveGoggleInformation: only the members this mod calls.
package com.simibubi.create.api.equipment.goggles;

public interface IHaveGoggleInformation {
}
