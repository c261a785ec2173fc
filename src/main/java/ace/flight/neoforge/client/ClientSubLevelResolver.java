/*
 * Finds the client-side sub-level that contains a block entity, trying ever looser lookups and
 * returning null when none succeeds. Every step catches all throwables, so a failure in one lookup
 * falls through to the next instead of reaching the caller.
 */
package ace.flight.neoforge.client;

import ace.flight.physics.AttitudeTargetUtil;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * BE から ClientSubLevel を 3 段構えで解決。
 *
 * 1. AttitudeTargetUtil.getContainingSubLevel(level, pos, be) の結果が
 *    ClientSubLevel ならそれを返す
 * 2. そうでなければ、その結果から UUID を取り出し
 *    SubLevelContainer.getContainer(client).getSubLevel(UUID) で ClientSubLevel を引く
 * 3. それでも引けない場合は、BE.level と一致する ClientSubLevel を
 *    ClientSubLevelContainer から線形走査して拾う。
 */
public final class ClientSubLevelResolver {
    private ClientSubLevelResolver() {}

    public static ClientSubLevel resolve(BlockEntity be) {
        Level beLevel = be.getLevel();
        // Declared outside the try so that a value obtained before a later exception still feeds
        // the UUID lookup.
        Object id = null;

        // 1. id 取得 + instanceof 経路
        try {
            id = AttitudeTargetUtil.getContainingSubLevel(beLevel, be.getBlockPos(), be);
            // A removed sub-level is not returned here; its id still goes on to the UUID lookup.
            if (id instanceof ClientSubLevel cs && !cs.isRemoved()) return cs;
        } catch (Throwable ignored) {}

        // 2. id から UUID を取り出して client 側 container から解決
        if (id != null) {
            ClientSubLevel cs = findByUUID(id);
            if (cs != null) return cs;
        }

        // 3. ClientSubLevelContainer の線形走査 (BE.level フィルタ付き)
        if (beLevel != null && beLevel != Minecraft.getInstance().level) {
            ClientSubLevel cs = findByLevelMatch(beLevel);
            if (cs != null) return cs;
        }

        return null;
    }

    /**
     * id オブジェクトから reflection で UUID を抽出し、
     * SubLevelContainer.getContainer(clientLevel).getSubLevel(uuid) 経由で ClientSubLevel を引く。
     * removed または未登録なら null を返す。
     */
    private static ClientSubLevel findByUUID(Object id) {
        try {
            UUID uuid = extractUUID(id);
            if (uuid == null) return null;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return null;
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            if (container == null) return null;
            Object result = container.getSubLevel(uuid);
            // Any non-client result, including null, counts as unresolved.
            if (!(result instanceof ClientSubLevel cs)) return null;
            if (cs.isRemoved()) return null;
            return cs;
        } catch (Throwable ignored) {}
        return null;
    }

    private static UUID extractUUID(Object id) {
        // UUID を返しそうなメソッド名を順に試す
        for (String name : new String[]{ "getUniqueId", "id", "getId", "getUID", "getUUID", "uuid" }) {
            try {
                Method m = id.getClass().getMethod(name);
                Object val = m.invoke(id);
                if (val instanceof UUID uuid) return uuid;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static ClientSubLevel findByLevelMatch(Level blockEntityLevel) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return null;
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            if (container == null) return null;
            List<? extends SubLevel> all = container.getAllSubLevels();
            for (SubLevel sl : all) {
                if (!(sl instanceof ClientSubLevel cs)) continue;
                if (cs.isRemoved()) continue;
                // Reference comparison, so only the very same Level instance matches.
                if (cs.getLevel() == blockEntityLevel) return cs;
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
