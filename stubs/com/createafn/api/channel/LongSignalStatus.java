// Stand-in for Create AFN's LongSignalStatus: only the members this mod calls.
package com.createafn.api.channel;

public class LongSignalStatus {
}
