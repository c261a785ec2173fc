// Stand-in for Create AFN's FrequencyScreen: only the members this mod calls.
package com.createafn.client.screen;

public class FrequencyScreen {
}
