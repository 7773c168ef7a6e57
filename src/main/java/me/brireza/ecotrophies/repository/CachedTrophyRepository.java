/*
 * Holds every trophy in memory and writes changes through to a TrophyDao. byId is the primary
 * index. byEntity, byOwner and byChunk map a display entity, an owner or a chunk to trophy ids.
 * index and unindex keep all four maps consistent. Reads never touch the DAO. save and saveAll
 * update the indexes immediately and then upsert snapshots. delete unindexes only after the DAO
 * delete finishes, and forget unindexes without touching storage. All maps and id sets are
 * concurrent collections.
 */
package me.brireza.ecotrophies.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.brireza.ecotrophies.database.TrophyDao;
import me.brireza.ecotrophies.model.ChunkKey;
import me.brireza.ecotrophies.model.Trophy;

public final class CachedTrophyRepository implements TrophyRepository {
    private final TrophyDao dao;
    private final Map<UUID, Trophy> byId = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> byEntity = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> byOwner = new ConcurrentHashMap<>();
    private final Map<ChunkKey, Set<UUID>> byChunk = new ConcurrentHashMap<>();

    public CachedTrophyRepository(TrophyDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<Trophy> find(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Trophy> findByEntity(UUID entityId) {
        UUID id = byEntity.get(entityId);
        // Returns empty when the entity links to an id that is no longer in byId.
        return id == null ? Optional.empty() : find(id);
    }

    @Override
    public List<Trophy> findByOwner(UUID owner) {
        // The Set.of() default avoids creating entries for unknown owners. Ids without a byId
        // entry are skipped.
        Set<UUID> ids = byOwner.getOrDefault(owner, Set.of());
        List<Trophy> result = new ArrayList<>(ids.size());
        ids.forEach(id -> find(id).ifPresent(result::add));
        return result;
    }

    @Override
    public Collection<Trophy> findByChunk(ChunkKey chunk) {
        Set<UUID> ids = byChunk.getOrDefault(chunk, Set.of());
        List<Trophy> result = new ArrayList<>(ids.size());
        ids.forEach(id -> find(id).ifPresent(result::add));
        return result;
    }

    @Override
    public Collection<Trophy> all() {
        // This is a read-only live view of the map values, not a copy, so later saves and deletes
        // show through it.
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public int entityLinkCount() {
        return byEntity.size();
    }

    @Override
    public void load(Collection<Trophy> trophies) {
        // All four maps are cleared first, so load replaces the cache instead of merging into it.
        byId.clear();
        byEntity.clear();
        byOwner.clear();
        byChunk.clear();
        trophies.forEach(this::index);
    }

    @Override
    public CompletableFuture<Void> save(Trophy trophy) {
        index(trophy);
        return dao.upsert(trophy.snapshot());
    }

    @Override
    public CompletableFuture<Void> saveAll(Collection<Trophy> trophies) {
        trophies.forEach(this::index);
        return dao.upsertAll(trophies.stream().map(Trophy::snapshot).toList());
    }

    @Override
    public CompletableFuture<Void> delete(Trophy trophy) {
        // thenRun fires only on normal completion, so a failed DAO delete leaves the trophy cached
        // and findable.
        return dao.delete(trophy.id()).thenRun(() -> unindex(trophy));
    }

    @Override
    public void forget(Trophy trophy) {
        unindex(trophy);
    }

    @Override
    public void updateEntity(Trophy trophy, UUID oldEntityId) {
        // The caller passes the entity id the trophy had before its change. That old link is
        // dropped and the current one is added, which index cannot do for the same instance.
        if (oldEntityId != null) byEntity.remove(oldEntityId);
        if (trophy.entityId() != null) byEntity.put(trophy.entityId(), trophy.id());
    }

    private void index(Trophy trophy) {
        Trophy previous = byId.put(trophy.id(), trophy);
        // When a different instance arrives under the same id, the old instance's entity, owner
        // and chunk links are removed first. This keeps a moved or re-linked trophy from leaving
        // stale entries behind.
        if (previous != null && previous != trophy) unindexSecondary(previous);
        if (trophy.entityId() != null) byEntity.put(trophy.entityId(), trophy.id());
        byOwner.computeIfAbsent(trophy.owner(), ignored -> ConcurrentHashMap.newKeySet()).add(trophy.id());
        byChunk.computeIfAbsent(trophy.location().chunkKey(), ignored -> ConcurrentHashMap.newKeySet()).add(trophy.id());
    }

    private void unindex(Trophy trophy) {
        byId.remove(trophy.id());
        unindexSecondary(trophy);
    }

    private void unindexSecondary(Trophy trophy) {
        if (trophy.entityId() != null) byEntity.remove(trophy.entityId());
        removeFrom(byOwner, trophy.owner(), trophy.id());
        removeFrom(byChunk, trophy.location().chunkKey(), trophy.id());
    }

    private <K> void removeFrom(Map<K, Set<UUID>> map, K key, UUID id) {
        Set<UUID> values = map.get(key);
        if (values == null) return;
        values.remove(id);
        // The two-argument remove drops the key only while it still maps to this set, so empty
        // sets do not accumulate.
        if (values.isEmpty()) map.remove(key, values);
    }
}
