// Stand-in for Create's AllConfigs: only the members this mod calls.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
}
