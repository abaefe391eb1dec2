package com.telralix.nexus.repository.move.storage;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.tasks.BlobStoreConsumer;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.springframework.stereotype.Component;

/**
 * Reports a blob store as in use while stored change-blobstore records name it. A null lookup
 * result counts as no records.
 */
@ConditionalOnEdition(pro = true)
@Singleton
@Component
public class ChangeBlobStoreTaskBlobStoreConsumer extends ComponentSupport implements BlobStoreConsumer {
  final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore;

  @Inject
  public ChangeBlobStoreTaskBlobStoreConsumer(final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore) {
    this.changeRepositoryBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
  }

  /**
   * Checks for change blobstore task on the blobstore
   *
   * @param blobStoreName blobstore to look for
   * @return boolean: "true" if there are change blobstore tasks, false otherwise
   */
  public boolean isBlobStoreInUse(final String blobStoreName) {
    // A null result from the store is treated the same as an empty list.
    List<ChangeRepositoryBlobStoreConfiguration> runningChangeRepositoryTasks = changeRepositoryBlobstoreStore.findByBlobStoreName(blobStoreName);

    // Logs a warning on every check that finds at least one record, so repeated usage checks
    // repeat the warning.
    logDetails(runningChangeRepositoryTasks, blobStoreName);

    if (runningChangeRepositoryTasks != null && runningChangeRepositoryTasks.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Return the number of ChangeRepositoryBlobStoreTasks making reference to the named blob store.
   *
   * @param blobStoreName The name of the blob store to check.
   * @return The number of ChangeRepositoryBlobStoreTasks
   */
  @Override
  public int blobStoreUsageCount(final String blobStoreName) {
    List<ChangeRepositoryBlobStoreConfiguration> runningChangeRepositoryTasks = changeRepositoryBlobstoreStore.findByBlobStoreName(blobStoreName);

    logDetails(runningChangeRepositoryTasks, blobStoreName);

    // Null maps to 0, so callers never get a negative or missing count.
    return runningChangeRepositoryTasks == null ? 0 : runningChangeRepositoryTasks.size();
  }

  private void logDetails(final List<ChangeRepositoryBlobStoreConfiguration> runningTasks, final String blobStoreName) {
    if (runningTasks != null && !runningTasks.isEmpty()) {
      log.warn("found {} change blobstore task(s) currently using the blobstore '{}'", runningTasks.size(), blobStoreName);
    }
  }
}
