// Stand-in for Sable's BlockEntityPropeller: only the members this mod calls.
package dev.ryanhcode.sable.api.block.propeller;

public class BlockEntityPropeller {
}
