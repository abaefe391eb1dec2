/*
 * Counts the stored change-repository configurations that name a given blob store, by querying an
 * injected store and returning the size of the list it gets back.
 */
package com.telralix.nexus.repository.move.storage;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.ChangeRepositoryBlobstoreDataService;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;

@Singleton
@Named
public class ChangeRepositoryBlobstoreDataServiceImpl
    implements ChangeRepositoryBlobstoreDataService
{
  final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore;

  @Inject
  public ChangeRepositoryBlobstoreDataServiceImpl(final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore) {
    // Rejects a null store with a NullPointerException at construction, so the count method never
    // calls through a null reference.
    this.changeRepositoryBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
  }

  @Override
  public int changeRepoTaskUsingBlobstoreCount(final String blobStoreName) {
    List<ChangeRepositoryBlobStoreConfiguration> runningChangeRepositoryTasks = changeRepositoryBlobstoreStore
        .findByBlobStoreName(blobStoreName);
    // A null lookup result counts as zero rather than throwing; a list of two configurations
    // yields 2.
    return runningChangeRepositoryTasks == null ? 0 : runningChangeRepositoryTasks.size();
  }
}
