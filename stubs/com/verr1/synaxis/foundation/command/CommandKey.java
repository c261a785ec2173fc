// Stand-in for Synaxis's CommandKey: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

public class CommandKey<T> {
}
