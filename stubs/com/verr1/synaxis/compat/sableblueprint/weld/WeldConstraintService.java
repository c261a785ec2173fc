// Stand-in for Synaxis's WeldConstraintService: only the members this mod calls.
package com.verr1.synaxis.compat.sableblueprint.weld;

public class WeldConstraintService {
}
