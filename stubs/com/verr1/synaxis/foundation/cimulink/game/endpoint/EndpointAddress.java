// Stand-in for Synaxis's EndpointAddress: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public class EndpointAddress {
}
