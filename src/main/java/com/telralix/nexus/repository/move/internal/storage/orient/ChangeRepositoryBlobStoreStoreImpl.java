/*
 * Keeps move records, one per repository, in the component Orient database through the entity
 * adapter. doStart registers the adapter's schema on startup. Each operation then runs in its own
 * transaction, mostly with retry. add refuses a second record for the same repository, update
 * rewrites an existing record and resets its start time, and remove deletes by repository name.
 */
package com.telralix.nexus.repository.move.internal.storage.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;

@FeatureFlag(name = "nexus.orient.enabled")
@Named("orient")
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SCHEMAS)
@Singleton
public class ChangeRepositoryBlobStoreStoreImpl
    extends StateGuardLifecycleSupport
    implements ChangeRepositoryBlobStoreStore
{
  /**
   * Resolved in doStart to register the schema, and otherwise handed to OrientTransactional, which
   * opens a transaction for each operation.
   */
  private final Provider<DatabaseInstance> databaseInstance;

  private final ChangeRepositoryBlobstoreEntityAdapter entityAdapter;

  @Inject
  public ChangeRepositoryBlobStoreStoreImpl(
      @Named("component") final Provider<DatabaseInstance> databaseInstance,
      final ChangeRepositoryBlobstoreEntityAdapter entityAdapter)
  {
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    this.entityAdapter = Preconditions.checkNotNull(entityAdapter);
  }

  @Override
  protected void doStart() throws Exception {
    // The connection is used only to register the schema and is closed by try-with-resources.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  @Nullable
  @Override
  @Guarded(by = "STARTED")
  public ChangeRepositoryBlobStoreConfiguration findByRepositoryName(final String repository) {
    // Returns null when no record has this repository name.
    return OrientTransactional.inTxRetry(databaseInstance).call(db -> entityAdapter.selectByRepoName(db, repository));
  }

  @Nullable
  @Override
  public List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(final String blobStoreName) {
    // Returns null rather than an empty list when no record names the store as either its source
    // or its target.
    return OrientTransactional.inTxRetry(databaseInstance).call(db -> entityAdapter.selectByBlobstoreName(db, blobStoreName));
  }

  @Override
  @Guarded(by = "STARTED")
  public List<ChangeRepositoryBlobStoreConfiguration> list() {
    // Copied into an immutable list inside the transaction, so every result is read before the
    // transaction ends.
    return OrientTransactional.inTx(databaseInstance).call(db -> ImmutableList.copyOf(entityAdapter.browse(db)));
  }

  @Override
  @Guarded(by = "STARTED")
  public void create(final ChangeRepositoryBlobStoreConfiguration configuration) {
    // The cast requires the implementation class; any other ChangeRepositoryBlobStoreConfiguration
    // throws ClassCastException.
    OrientTransactional.inTxRetry(databaseInstance).run(db -> entityAdapter
        .addEntity(db, (ChangeRepositoryBlobStoreConfigurationImpl) configuration));
  }

  @Override
  @Guarded(by = "STARTED")
  public void add(final String repository, final String sourceBlobStoreName, final String targetBlobStoreName) {
    // The check and the insert run in separate transactions; the adapter's unique index on
    // repository name also rejects a second record.
    ChangeRepositoryBlobStoreConfiguration existing = findByRepositoryName(repository);
    if (existing != null) {
      throw new RuntimeException(String.format(
          "cannot start task to move repository %s from blobstore %s to blobstore %s, another task has been started to move it from blobstore %s to blobstore %s",
          repository, sourceBlobStoreName,
          targetBlobStoreName, existing.getSourceBlobStoreName(), existing.getTargetBlobStoreName()));
    }
    ChangeRepositoryBlobStoreConfigurationImpl config = new ChangeRepositoryBlobStoreConfigurationImpl();
    config.setName(repository);
    config.setSourceBlobStoreName(sourceBlobStoreName);
    config.setTargetBlobStoreName(targetBlobStoreName);
    config.setStarted(OffsetDateTime.now());

    OrientTransactional.inTxRetry(databaseInstance).run(db -> entityAdapter.addEntity(db, config));
  }

  @Override
  public void update(final String repository, final String sourceBlobStoreName, final String targetBlobStoreName) {
    // Fails with a RuntimeException when there is no record to update; otherwise the start time is
    // reset to now along with both store names.
    ChangeRepositoryBlobStoreConfigurationImpl existing =
        (ChangeRepositoryBlobStoreConfigurationImpl) findByRepositoryName(repository);
    if (existing == null) {
      throw new RuntimeException(
          String.format("cannot find record for repository %s to update.", repository));
    }
    existing.setSourceBlobStoreName(sourceBlobStoreName);
    existing.setTargetBlobStoreName(targetBlobStoreName);
    existing.setStarted(OffsetDateTime.now());
    OrientTransactional.inTxRetry(databaseInstance).run(db -> entityAdapter.editEntity(db, existing));
  }

  @Override
  @Guarded(by = "STARTED")
  public void remove(final String repository) {
    // Deletes by repository name; the boolean result is discarded, so a missing record is not
    // reported.
    OrientTransactional.inTxRetry(databaseInstance).run(db -> entityAdapter.delete(db, repository));

  }
}
