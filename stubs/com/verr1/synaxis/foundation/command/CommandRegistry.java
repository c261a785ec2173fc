// Stand-in for Synaxis's CommandRegistry: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

public class CommandRegistry {
}
