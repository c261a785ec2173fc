// Stand-in for Sable's ClientSubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;

public class ClientSubLevelContainer extends SubLevelContainer {
    public ClientSubLevelContainer(Level level) {
        super(level);
    }

    @Override
    public ClientSubLevel getSubLevel(UUID id) {
        return (ClientSubLevel) super.getSubLevel(id);
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        List<ClientSubLevel> all = new ArrayList<>();
        for (SubLevel subLevel : subLevels.values()) all.add((ClientSubLevel) subLevel);
        return Collections.unmodifiableList(all);
    }

    public void addSubLevel(ClientSubLevel subLevel) {
        add(subLevel);
    }
}
