// Stand-in for Create AFN's ContainerFrequencyScreen: only the members this mod calls.
package com.createafn.client.screen;

public class ContainerFrequencyScreen {
}
