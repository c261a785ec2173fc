// Stand-in for Synaxis's EndpointId: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public class EndpointId {
}
