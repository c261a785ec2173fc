// Stand-in for Synaxis's CommandContext: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

public class CommandContext {
}
