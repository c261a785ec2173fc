/*
 * Tracks up to six linked proxies in a fixed array where index i holds one-based slot i + 1. Each
 * entry carries an optional UUID, a position, a link index and the action names it claims,
 * alongside a separate fallback claim set. Lookups match by UUID first and fall back to position
 * only for entries that have no UUID yet, and updates attach a newly seen UUID to such a
 * position-only entry. Linking, unlinking and claim updates mutate the array and clear the
 * fallback claims, while the removal methods return the claims that left with the removed links.
 * save and load round-trip everything through NBT, and load also accepts an older flat two-slot
 * layout.
 */
package ace.flight.redstone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** Linked proxies in one-based slots, each with the actions it claims. */
public final class RedstoneProxyLinkState {
    /**
     * Sizes the entries array, so slots run from 1 to 6 and map to array indices 0 to 5.
     */
    public static final int MAX_LINKED_PROXIES = 6;
    private static final String TAG_LINKS = "proxyLinks";
    private static final String TAG_CLAIMED = "proxyClaimed";
    private static final String TAG_PROXY_ID = "proxyId";

    /**
     * Read-only snapshot of one slot; the compact constructor stores an immutable position and
     * copies the claims with Set.copyOf, so later changes to the live entry do not show through.
     */
    public record ProxyLink(int slot, int linkIndex, BlockPos proxyPos, @Nullable UUID proxyId, Set<String> claimedActions) {
        public ProxyLink {
            proxyPos = proxyPos.immutable();
            claimedActions = Set.copyOf(claimedActions);
        }

        /**
         * Convenience form with no UUID and no claims, as used for position-only proxies.
         */
        public ProxyLink(int slot, int linkIndex, BlockPos proxyPos) {
            this(slot, linkIndex, proxyPos, null, Set.of());
        }

        public ProxyLink(int slot, int linkIndex, BlockPos proxyPos, @Nullable UUID proxyId) {
            this(slot, linkIndex, proxyPos, proxyId, Set.of());
        }
    }

    /**
     * Mutable per-slot state; proxyId may start null and be filled in later when the proxy's UUID
     * becomes known, and claimedActions is replaced in place rather than reassigned.
     */
    private static final class Entry {
        @Nullable UUID proxyId;
        BlockPos proxyPos;
        int linkIndex;
        final Set<String> claimedActions = new HashSet<>();

        Entry(@Nullable UUID proxyId, BlockPos proxyPos, int linkIndex) {
            this.proxyId = proxyId;
            this.proxyPos = proxyPos.immutable();
            this.linkIndex = linkIndex;
        }
    }

    /**
     * A null element marks a free slot; links() and save skip null elements, and firstEmptySlot
     * hands out the lowest free one.
     */
    private final Entry[] entries = new Entry[MAX_LINKED_PROXIES];
    /**
     * Claims not tied to any entry; load fills them from the stored union when no entry carries
     * claims, getClaimedActions and getClaimedActionsExcluding add them to their unions, and every
     * link, unlink or claim update discards them.
     */
    private final Set<String> fallbackClaimedActions = new HashSet<>();

    /**
     * Colour per one-based slot; any other value, including the 0 that getProxySlot returns for an
     * unlinked proxy, gives GRAY.
     */
    public static ChatFormatting slotFormatting(int slot) {
        return switch (slot) {
            case 1 -> ChatFormatting.GREEN;
            case 2 -> ChatFormatting.AQUA;
            case 3 -> ChatFormatting.GOLD;
            case 4 -> ChatFormatting.LIGHT_PURPLE;
            case 5 -> ChatFormatting.RED;
            case 6 -> ChatFormatting.BLUE;
            default -> ChatFormatting.GRAY;
        };
    }

    /** True for a known proxy, or for a new proxy with a position while a slot is free. */
    public boolean acceptsProxy(@Nullable BlockPos proxyPos) {
        return acceptsProxy(null, proxyPos);
    }

    /**
     * A known proxy is matched by the findSlot rules; a new one also needs a position because
     * every entry stores one, so with all six slots full or with a null position a new proxy is
     * refused.
     */
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        if (findSlot(proxyId, proxyPos) >= 0) {
            return true;
        }
        return proxyPos != null && firstEmptySlot() >= 0;
    }

    /**
     * Position-only form of the call below, with no UUID.
     */
    public Set<String> notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        return notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    /**
     * @return claims of the links removed by an unlink; empty when linking. An unlink without
     *         UUID and position removes every link.
     */
    public Set<String> notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Linking path: updates a matching entry or fills the first free slot, and always returns
        // an empty set.
        if (linked) {
            // Nothing identifies the proxy, so the state is left untouched, fallback claims
            // included.
            if (proxyId == null && proxyWorldPos == null) {
                return Set.of();
            }
            // The update lookup may already attach proxyId to a position-only entry found at
            // proxyWorldPos.
            int existing = findSlotForUpdate(proxyId, proxyWorldPos);
            if (existing >= 0) {
                Entry entry = entries[existing];
                entry.linkIndex = linkIndex;
                updateIdentityAndPosition(entry, proxyId, proxyWorldPos);
            } else if (proxyWorldPos != null) {
                int empty = firstEmptySlot();
                if (empty >= 0) {
                    entries[empty] = new Entry(proxyId, proxyWorldPos, linkIndex);
                }
            }
            fallbackClaimedActions.clear();
            return Set.of();
        }
        // Unlink path: collects the claims of whatever is removed so the caller can release them.
        Set<String> departingClaims = new HashSet<>();
        // With no identity every link goes, and getClaimedActions also folds the fallback claims
        // into the returned set.
        if (proxyId == null && proxyWorldPos == null) {
            departingClaims.addAll(getClaimedActions());
            clear();
        } else {
            // Uses the plain lookup, so an unlink never attaches a UUID; with no match nothing
            // changes and the returned set is empty.
            int existing = findSlot(proxyId, proxyWorldPos);
            if (existing >= 0) {
                departingClaims.addAll(entries[existing].claimedActions);
                entries[existing] = null;
            }
        }
        fallbackClaimedActions.clear();
        return departingClaims;
    }

    public boolean isEmpty() {
        for (Entry entry : entries) {
            if (entry != null) {
                return false;
            }
        }
        return true;
    }

    /** @return one-based slot, or 0 when not linked. */
    public int getProxySlot(BlockPos proxyPos) {
        return getProxySlot(null, proxyPos);
    }

    /**
     * Converts the zero-based index to a slot number, e.g. a match at index 2 returns 3, while -1
     * from findSlot becomes 0.
     */
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        int slot = findSlot(proxyId, proxyPos);
        return slot >= 0 ? slot + 1 : 0;
    }

    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        // Slots outside 1 to 6 give null instead of an index error.
        if (slot < 1 || slot > entries.length) {
            return null;
        }
        Entry entry = entries[slot - 1];
        return entry == null ? null : entry.proxyPos;
    }

    @Nullable
    public UUID getLinkedProxyId(int slot) {
        if (slot < 1 || slot > entries.length) {
            return null;
        }
        Entry entry = entries[slot - 1];
        return entry == null ? null : entry.proxyId;
    }

    /** @return linked entries in ascending slot order. */
    public List<ProxyLink> links() {
        List<ProxyLink> links = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry != null) {
                links.add(new ProxyLink(i + 1, entry.linkIndex, entry.proxyPos, entry.proxyId, entry.claimedActions));
            }
        }
        return links;
    }

    public boolean updateClaims(BlockPos proxyPos, Set<String> claimedActions) {
        return updateClaims(null, proxyPos, claimedActions);
    }

    /**
     * Gives the UUID and position to the single position-only entry elsewhere that shares one of the
     * given exclusive claims. Fails when the proxy is already known or the match is not unique.
     */
    public boolean adoptUniqueLegacyEntryByExclusiveClaims(@Nullable UUID proxyId, @Nullable BlockPos currentPos,
            Set<String> authoritativeExclusiveClaims) {
        Objects.requireNonNull(authoritativeExclusiveClaims, "authoritativeExclusiveClaims");
        // All three inputs are required; any missing one fails without changes.
        if (proxyId == null || currentPos == null || authoritativeExclusiveClaims.isEmpty()) {
            return false;
        }
        // Fails when the proxy is already matched by UUID, or when any entry already sits at
        // currentPos.
        if (findSlotById(proxyId) >= 0 || findSlotByPosition(currentPos) >= 0) {
            return false;
        }
        int candidateSlot = -1;
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            // Candidates must be occupied, have no UUID and sit somewhere other than currentPos.
            if (entry == null || entry.proxyId != null || currentPos.equals(entry.proxyPos)) {
                continue;
            }
            if (Collections.disjoint(entry.claimedActions, authoritativeExclusiveClaims)) {
                continue;
            }
            // A second candidate makes the match ambiguous, e.g. slots 1 and 3 both position-only
            // and both claiming a given action returns false with nothing changed.
            if (candidateSlot >= 0) {
                return false;
            }
            candidateSlot = i;
        }
        if (candidateSlot < 0) {
            return false;
        }
        // The adopted entry keeps its slot, link index and claims; only its identity and position
        // change.
        Entry adopted = entries[candidateSlot];
        adopted.proxyId = proxyId;
        adopted.proxyPos = currentPos.immutable();
        return true;
    }

    /**
     * Replaces the matched entry's claims wholesale and never creates an entry, so an unknown
     * proxy returns false; a successful update also drops the fallback claims.
     */
    public boolean updateClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        Objects.requireNonNull(claimedActions, "claimedActions");
        int slot = findSlotForUpdate(proxyId, proxyPos);
        if (slot < 0) {
            return false;
        }
        Entry entry = entries[slot];
        updateIdentityAndPosition(entry, proxyId, proxyPos);
        entry.claimedActions.clear();
        entry.claimedActions.addAll(claimedActions);
        fallbackClaimedActions.clear();
        return true;
    }

    /**
     * Returns a read-only view of a fresh set holding the fallback claims plus every entry's
     * claims.
     */
    public Set<String> getClaimedActions() {
        Set<String> union = new HashSet<>(fallbackClaimedActions);
        for (Entry entry : entries) {
            if (entry != null) {
                union.addAll(entry.claimedActions);
            }
        }
        return Collections.unmodifiableSet(union);
    }

    public Set<String> getClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getClaimedActionsExcluding(null, proxyPos);
    }

    /**
     * Unlike findSlot, the exclusion covers every matching entry: with a UUID it skips entries
     * with that UUID and position-only entries at proxyPos, while an entry with a different UUID
     * at the same position still contributes.
     */
    public Set<String> getClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        Set<String> union = new HashSet<>(fallbackClaimedActions);
        for (Entry entry : entries) {
            if (entry != null && !matchesProxy(entry, proxyId, proxyPos)) {
                union.addAll(entry.claimedActions);
            }
        }
        return Collections.unmodifiableSet(union);
    }

    /**
     * Removes the links matching the predicate and returns their claims, plus the fallback claims
     * when any link was removed.
     */
    public Set<String> removeLinksIf(Predicate<ProxyLink> predicate) {
        // The predicate sees a snapshot whose one-based slot matches that of the entry it
        // describes.
        Objects.requireNonNull(predicate, "predicate");
        Set<String> departingClaims = new HashSet<>();
        boolean removed = false;
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry == null) {
                continue;
            }
            ProxyLink link = new ProxyLink(i + 1, entry.linkIndex, entry.proxyPos, entry.proxyId, entry.claimedActions);
            if (predicate.test(link)) {
                departingClaims.addAll(entry.claimedActions);
                entries[i] = null;
                removed = true;
            }
        }
        // Fallback claims are handed back and cleared only when at least one link was removed.
        if (removed) {
            departingClaims.addAll(fallbackClaimedActions);
            fallbackClaimedActions.clear();
        }
        return Collections.unmodifiableSet(departingClaims);
    }

    /**
     * Removes position-only links away from the current position that hold any of the given
     * exclusive claims.
     */
    public Set<String> removeConflictingLegacyClaims(@Nullable BlockPos currentPos, Set<String> authoritativeExclusiveClaims) {
        Objects.requireNonNull(authoritativeExclusiveClaims, "authoritativeExclusiveClaims");
        // With no exclusive claims nothing can conflict, so no link is removed.
        if (authoritativeExclusiveClaims.isEmpty()) {
            return Set.of();
        }
        // A null currentPos drops the position test, so every position-only link holding any of
        // the claims goes.
        return removeLinksIf(link -> link.proxyId() == null
                && (currentPos == null || !currentPos.equals(link.proxyPos()))
                && !Collections.disjoint(link.claimedActions(), authoritativeExclusiveClaims));
    }

    /**
     * Writes one compound per occupied slot with its one-based slot number, and the UUID only when
     * set; TAG_CLAIMED stores the full union, fallback included, so load can restore the fallback
     * claims.
     */
    public void save(CompoundTag tag) {
        ListTag links = new ListTag();
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry == null) {
                continue;
            }
            CompoundTag linkTag = new CompoundTag();
            linkTag.putInt("slot", i + 1);
            linkTag.putInt("linkIndex", entry.linkIndex);
            if (entry.proxyId != null) {
                linkTag.putUUID(TAG_PROXY_ID, entry.proxyId);
            }
            putPos(linkTag, entry.proxyPos);
            putStringList(linkTag, "claims", entry.claimedActions);
            links.add(linkTag);
        }
        tag.put(TAG_LINKS, links);
        putStringList(tag, TAG_CLAIMED, getClaimedActions());
    }

    /**
     * Clears entries and fallback first, so nothing from the previous state survives a load.
     */
    public void load(CompoundTag tag) {
        clear();
        fallbackClaimedActions.clear();
        if (tag.contains(TAG_LINKS)) {
            ListTag links = tag.getList(TAG_LINKS, Tag.TAG_COMPOUND);
            for (int i = 0; i < links.size(); i++) {
                CompoundTag linkTag = links.getCompound(i);
                int slot = linkTag.getInt("slot");
                // Slot numbers outside 1 to 6 are skipped; when two compounds share a slot, the
                // later one overwrites the earlier.
                if (slot < 1 || slot > entries.length) {
                    continue; // out of range
                }
                UUID proxyId = linkTag.hasUUID(TAG_PROXY_ID) ? linkTag.getUUID(TAG_PROXY_ID) : null;
                Entry entry = new Entry(proxyId, readPos(linkTag), linkTag.getInt("linkIndex"));
                readStringList(linkTag, "claims", entry.claimedActions);
                entries[slot - 1] = entry;
            }
        } else {
            readLegacySlot(tag, 1);
            readLegacySlot(tag, 2);
            readStringList(tag, TAG_CLAIMED, fallbackClaimedActions);
        }
        // In the older layout the fallback already holds the stored list, so this reread adds
        // nothing new; it matters for the list layout when no entry carried claims.
        if (getClaimedActions().isEmpty()) {
            // No link carries claims; keep the stored claims as a fallback.
            readStringList(tag, TAG_CLAIMED, fallbackClaimedActions);
        }
    }

    /**
     * Empties only the entries; callers that also want the fallback claims gone clear that set
     * themselves.
     */
    private void clear() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = null;
        }
    }

    /**
     * A UUID match wins over a position match; e.g. with UUID A stored at P, a query for UUID B at
     * P finds nothing. Without a UUID, position matches any entry, with or without a UUID.
     */
    private int findSlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        if (proxyId != null) {
            int byId = findSlotById(proxyId);
            if (byId >= 0) {
                return byId;
            }
            // With a UUID, only entries without one may still be matched by position.
            return findLegacySlotByPosition(proxyPos);
        }
        return proxyPos == null ? -1 : findSlotByPosition(proxyPos);
    }

    /**
     * Same lookup as findSlot, but a position-only entry found for a query carrying a UUID takes
     * that UUID immediately.
     */
    private int findSlotForUpdate(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        int slot = findSlot(proxyId, proxyPos);
        if (slot >= 0 && proxyId != null && entries[slot].proxyId == null) {
            entries[slot].proxyId = proxyId;
        }
        return slot;
    }

    /**
     * Returns the lowest index whose UUID equals proxyId, or -1.
     */
    private int findSlotById(UUID proxyId) {
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry != null && proxyId.equals(entry.proxyId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest index at proxyPos whether or not that entry has a UUID, or -1.
     */
    private int findSlotByPosition(BlockPos proxyPos) {
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry != null && proxyPos.equals(entry.proxyPos)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Restricted to entries without a UUID, so a proxy's position cannot take over a slot another
     * UUID already owns.
     */
    private int findLegacySlotByPosition(@Nullable BlockPos proxyPos) {
        if (proxyPos == null) {
            return -1;
        }
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry != null && entry.proxyId == null && proxyPos.equals(entry.proxyPos)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Predicate form of the findSlot rules, applied to one entry at a time.
     */
    private static boolean matchesProxy(Entry entry, @Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        if (proxyId != null) {
            return proxyId.equals(entry.proxyId)
                    || entry.proxyId == null && proxyPos != null && proxyPos.equals(entry.proxyPos);
        }
        return proxyPos != null && proxyPos.equals(entry.proxyPos);
    }

    /**
     * A UUID is only ever added, never replaced, while a given position always overwrites the
     * stored one so the entry follows a moved proxy.
     */
    private static void updateIdentityAndPosition(Entry entry, @Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        if (proxyId != null && entry.proxyId == null) {
            entry.proxyId = proxyId;
        }
        if (proxyPos != null) {
            entry.proxyPos = proxyPos.immutable();
        }
    }

    /**
     * The lowest free index, so a freed slot is refilled first; e.g. with slot 2 emptied, the next
     * new link lands in slot 2.
     */
    private int firstEmptySlot() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads keys "hasLP<n>", "lp<n>x/y/z" and "lp<n>Idx"; a missing flag or any missing coordinate
     * leaves the slot empty.
     */
    private void readLegacySlot(CompoundTag tag, int slot) {
        String prefix = "lp" + slot;
        if (!tag.getBoolean("hasLP" + slot)) {
            return;
        }
        if (!tag.contains(prefix + "x") || !tag.contains(prefix + "y") || !tag.contains(prefix + "z")) {
            return;
        }
        BlockPos proxyPos = new BlockPos(tag.getInt(prefix + "x"), tag.getInt(prefix + "y"), tag.getInt(prefix + "z"));
        Entry entry = new Entry(null, proxyPos, tag.getInt(prefix + "Idx"));
        entries[slot - 1] = entry;
    }

    private static void putPos(CompoundTag tag, BlockPos pos) {
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
    }

    /**
     * Absent coordinates read as 0, as CompoundTag.getInt returns 0 for missing keys.
     */
    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /**
     * List order follows the set's iteration order, which HashSet leaves unspecified.
     */
    private static void putStringList(CompoundTag tag, String key, Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        tag.put(key, list);
    }

    /**
     * Adds to out without clearing it, and leaves it untouched when the key is absent.
     */
    private static void readStringList(CompoundTag tag, String key, Set<String> out) {
        if (!tag.contains(key)) {
            return;
        }
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
    }
}
