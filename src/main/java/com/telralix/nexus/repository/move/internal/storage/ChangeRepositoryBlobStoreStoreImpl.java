/*
 * Persists records of repositories being moved from a source blob store to a target blob store,
 * keyed by repository name, through the DAO supplied by the config store base class. Every store
 * method is transactional and hands one browse, read, lookup, create, update or delete call to
 * that DAO. The add and update methods build a fresh record stamped with the current time.
 */
package com.telralix.nexus.repository.move.internal.storage;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Default {@link ChangeRepositoryBlobStoreStore} implementation.
 */
@Component
@Singleton
@Qualifier("mybatis")
@ConditionalOnEdition(pro = true)
public class ChangeRepositoryBlobStoreStoreImpl
    extends ConfigStoreSupport<ChangeRepositoryBlobstoreDAO>
    implements ChangeRepositoryBlobStoreStore
{
  @Inject
  public ChangeRepositoryBlobStoreStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  @Transactional
  public List<ChangeRepositoryBlobStoreConfiguration> list() {
    // Copies the browsed rows into an immutable list, so callers cannot modify the result.
    // ImmutableList also rejects null elements.
    return ImmutableList.copyOf(dao().browse());
  }

  @Override
  @Transactional
  public void create(final ChangeRepositoryBlobStoreConfiguration configuration) {
    // The cast means callers must pass a ChangeRepositoryBlobStoreData instance. Any other
    // implementation of the configuration interface fails with a ClassCastException.
    dao().create((ChangeRepositoryBlobStoreData) configuration);
  }

  @Override
  @Nullable
  @Transactional
  public ChangeRepositoryBlobStoreConfiguration findByRepositoryName(final String repository) {
    // Returns null rather than an empty Optional when no record has this repository name.
    return dao().read(repository).orElse(null);
  }

  @Override
  @Transactional
  public List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(final String blobStoreName) {
    // Collects the DAO's Iterable sequentially into a new list without wrapping it in an immutable
    // copy, unlike list().
    return StreamSupport.stream(dao().findByBlobstoreName(blobStoreName).spliterator(), false)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public void add(final String repository,
                  final String sourceBlobStoreName,
                  final String targetBlobStoreName)
  {
    final ChangeRepositoryBlobStoreData data = new ChangeRepositoryBlobStoreData();
    data.setName(repository);
    data.setSourceBlobStoreName(sourceBlobStoreName);
    data.setTargetBlobStoreName(targetBlobStoreName);
    // The start time comes from the server clock at the moment of insertion.
    data.setStarted(OffsetDateTime.now());
    dao().create(data);
  }

  @Override
  @Transactional
  public void update(final String repository,
                     final String sourceBlobStoreName,
                     final String targetBlobStoreName)
  {
    final ChangeRepositoryBlobStoreData data = new ChangeRepositoryBlobStoreData();
    data.setName(repository);
    data.setSourceBlobStoreName(sourceBlobStoreName);
    data.setTargetBlobStoreName(targetBlobStoreName);
    // The start time is reset to now, so an updated record no longer shows when the earlier move
    // began.
    data.setStarted(OffsetDateTime.now());
    dao().update(data);
  }

  @Override
  @Transactional
  public void remove(final String repository) {
    dao().delete(repository);
  }
}
