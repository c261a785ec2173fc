// Stand-in for Create's AllItems: only the members this mod calls.
package com.simibubi.create;

public class AllItems {
}
