/*
 * Contract for trophy storage. It offers lookups by id, display entity, owner and chunk, plus bulk
 * load and listing. save, saveAll and delete are asynchronous and return futures, while forget and
 * updateEntity adjust lookups immediately.
 */
package me.brireza.ecotrophies.repository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.brireza.ecotrophies.model.ChunkKey;
import me.brireza.ecotrophies.model.Trophy;

public interface TrophyRepository {
    Optional<Trophy> find(UUID id);
    Optional<Trophy> findByEntity(UUID entityId);
    List<Trophy> findByOwner(UUID owner);
    Collection<Trophy> findByChunk(ChunkKey chunk);
    Collection<Trophy> all();
    int entityLinkCount();
    void load(Collection<Trophy> trophies);
    CompletableFuture<Void> save(Trophy trophy);
    CompletableFuture<Void> saveAll(Collection<Trophy> trophies);
    CompletableFuture<Void> delete(Trophy trophy);
    void forget(Trophy trophy);
    void updateEntity(Trophy trophy, UUID oldEntityId);
}
