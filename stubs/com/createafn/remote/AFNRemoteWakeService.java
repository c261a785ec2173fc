// Stand-in for Create AFN's AFNRemoteWakeService: only the members this mod calls.
package com.createafn.remote;

public class AFNRemoteWakeService {
}
