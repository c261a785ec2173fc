// Stand-in for Create AFN's MenuBoardHost: only the members this mod calls.
package com.createafn.network;

public interface MenuBoardHost {
}
