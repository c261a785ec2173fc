/*
 * Checks that an AfnFrequencyAddress built from two stacks records each one's item id and dyed
 * colour, and that an empty stack gives a selector that reports empty with NO_DYED_COLOR.
 */
package ace.flight.compat.afn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import org.junit.jupiter.api.Test;

class AfnFrequencyAddressTest {
    @Test
    void addressTakesItemAndDyeOfEachStackAndAnEmptyStackBecomesAir() {
        ItemStack dyed = new ItemStack(Items.BUCKET);
        dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366FF, true));

        AfnFrequencyAddress address = AfnFrequencyAddress.fromStacks(dyed, ItemStack.EMPTY);

        // withDefaultNamespace puts the id under the minecraft namespace, matching the bucket's
        // registry id.
        assertEquals(ResourceLocation.withDefaultNamespace("bucket"), address.first().itemId());
        assertEquals(0x3366FF, address.first().dyedColor());
        assertTrue(address.second().isEmpty());
        assertEquals(AfnFrequencyAddress.FrequencySelector.NO_DYED_COLOR, address.second().dyedColor());
    }
}
