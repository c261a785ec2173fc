// Stand-in for Create's IRedstoneLinkable: only the members this mod calls.
package com.simibubi.create.content.redstone.link;

public interface IRedstoneLinkable {
}
