/*
 * Shared base for repository movers that keeps the per-repository move record, checks move
 * requests, finds scheduled move tasks, and rewrites a repository's storage blobStoreName, leaving
 * moveBlobs to subclasses. initialize adds or updates the record in the change store, and cleanup
 * removes it. Other code such as RepositoryMoveServiceImpl reads that record to find the source
 * store while a move is recorded. Subclasses drive paging themselves and use checkContinuation,
 * getRepositoryManager and moveBlobIds, the last of which forwards to MoveBlobService.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.move.RepositoryMover;

import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;

public abstract class RepositoryMoverSupport
    extends ComponentSupport
    implements RepositoryMover
{
  private final RepositoryManager repositoryManager;
  private final BlobStoreManager blobStoreManager;
  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore;
  private final TaskScheduler taskScheduler;
  private final MoveBlobService moveBlobService;

  public RepositoryMoverSupport(final RepositoryManager repositoryManager,
                                final BlobStoreManager blobStoreManager,
                                final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore,
                                final TaskScheduler taskScheduler,
                                final MoveBlobService moveBlobService)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.changeRepositoryBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.moveBlobService = Preconditions.checkNotNull(moveBlobService);
  }

  /**
   * Record the move in the change store.
   */
  @Override
  public void initialize(
      final String repositoryName,
      final String existingBlobStore,
      final String destinationBlobStore)
  {
    addOrUpdateRepositoryChangeStore(repositoryName, existingBlobStore, destinationBlobStore);
  }

  /**
   * Remove the repository's move record from the change store.
   */
  @Override
  public void cleanup(final String repositoryName) {
    clearRepositoryChangeStore(repositoryName);
  }
  
  private void addOrUpdateRepositoryChangeStore(
      final String repositoryName,
      final String sourceBlobstore,
      final String targetBlobstore)
  {
    // The lookup chooses between add and update, so calling initialize again for a repository that
    // already has a record replaces its source and target instead of adding a second entry.
    ChangeRepositoryBlobStoreConfiguration config =
        changeRepositoryBlobstoreStore.findByRepositoryName(repositoryName);
    
    if (config == null) {
      changeRepositoryBlobstoreStore.add(repositoryName, sourceBlobstore, targetBlobstore);
    }
    else {
      changeRepositoryBlobstoreStore.update(repositoryName, sourceBlobstore, targetBlobstore);
    }
  }
  
  private void clearRepositoryChangeStore(final String repositoryName) {
    changeRepositoryBlobstoreStore.remove(repositoryName);
  }

  @Override
  public void updateRepositoryBlobstoreConfiguration(
      final String repositoryName,
      final String targetBlobstoreName)
  {
    Configuration repositoryConfiguration =
        getRepositoryConfiguration(repositoryName);

    // The previous blob store name is read only for the log line below.
    String blobstoreName = (String) repositoryConfiguration.attributes("storage").get("blobStoreName");
    // Only the storage attribute blobStoreName is changed. The edited configuration then goes to
    // repositoryManager.update through updateRepositoryConfiguration.
    repositoryConfiguration.attributes("storage").set("blobStoreName", targetBlobstoreName);

    log.info("Changing repository blob storage: {} from {} to {}", repositoryName, blobstoreName, targetBlobstoreName);

    updateRepositoryConfiguration(repositoryName, repositoryConfiguration);

    log.debug("BlobStore updated");
  }

  @Override
  public void validateRepositoryMove(
      final String repositoryName,
      final String existingBlobStoreName,
      final String destinationBlobStoreName)
  {
    // Checks run in a fixed order: repository, null source, null destination, each store's
    // existence, then equality. Example: two existing stores with the same name pass every check
    // until the last one.
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new IllegalArgumentException("Repository " + repositoryName + " is not available.");
    }
    // A null source name is read as a finished move and raises IllegalStateException, while every
    // other check raises IllegalArgumentException.
    if (existingBlobStoreName == null) {
      throw new IllegalStateException("The move has already completed");
    }
    if (destinationBlobStoreName == null) {
      throw new IllegalArgumentException("Repository " + repositoryName +
          " does not have a blobstore configuration.");
    }
    if (blobStoreManager.get(existingBlobStoreName) == null) {
      throw new IllegalArgumentException("Blobstore " + existingBlobStoreName + " is not available.");
    }
    if (blobStoreManager.get(destinationBlobStoreName) == null) {
      throw new IllegalArgumentException("Blobstore " + destinationBlobStoreName + " is not available.");
    }

    // Stores are compared by name only, after both are known to exist.
    if (existingBlobStoreName.equals(destinationBlobStoreName)) {
      throw new IllegalArgumentException("repository is already using blobstore " + existingBlobStoreName);
    }
  }

  /**
   * Find the move tasks for the repository, excluding the task with the given id.
   */
  @Override
  public List<TaskInfo> findMoveTasks(final String repositoryName, final String taskId) {
    // Keeps tasks of type "repository.move" whose moveRepositoryName equals repositoryName. A null
    // taskId excludes no task, and tasks lacking that setting never match.
    return taskScheduler.listsTasks()
        .stream()
        .filter(taskInfo -> (taskId == null || !taskId.equals(taskInfo.getId())) &&
            taskInfo.getTypeId().equals("repository.move") &&
            repositoryName.equals(taskInfo.getConfiguration().getString("moveRepositoryName")))
        .collect(Collectors.toList());
  }

  /**
   * Update the Nexus configuration with the new repository storage.
   */
  private void updateRepositoryConfiguration(final String repositoryName, final Configuration repositoryConfiguration)
  {
    // Any exception from the update is logged and rethrown unchecked, so the caller's task fails
    // rather than continuing with the old storage setting.
    try {
      repositoryManager.update(repositoryConfiguration);
    }
    catch (Exception e) {
      log.error("Unable to update the repository {} configuration", repositoryName, e);
      throw new RuntimeException(e);
    }
  }
  
  private Configuration getRepositoryConfiguration(final String repositoryName) {
    // Assumes the repository exists: a name that resolves to null fails here, before any attribute
    // is changed.
    Repository repository = repositoryManager.get(repositoryName);
    return repository.getConfiguration().copy();
  }
  
  protected void checkContinuation(final TaskSupport caller, final String repoName) {
    // A cancelled caller ends the move by throwing TaskInterruptedException, carrying the
    // repository name in its message.
    if (caller.isCanceled()) {
      throw new TaskInterruptedException(
          String.format("Moving blobs off repository %s was cancelled", repoName), true);
    }
  }

  protected RepositoryManager getRepositoryManager() {
    return repositoryManager;
  }

  protected List<Blob> moveBlobIds(final String sourceBlobStore,
                                   final String targetBlobStore,
                                   final List<BlobId> blobIds, String taskName,
                                   long totalAssets,
                                   final int currentPage,
                                   final boolean quiet) {
    // Thin protected delegation to MoveBlobService, so subclasses call the blob service only
    // through this method and may override it.
    return moveBlobService.moveBlobIds(sourceBlobStore, targetBlobStore, blobIds, taskName, totalAssets, currentPage, quiet);
  }
}
