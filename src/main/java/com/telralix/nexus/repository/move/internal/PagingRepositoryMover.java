/*
 * Moves a repository's asset blobs from one blob store to another a page at a time, and keeps the
 * move records and repository configuration that go with such a move. moveBlobs opens one cursor
 * over the bucket/component/name asset index and calls movePageOfBlobs repeatedly until it returns
 * -1. Each page keeps only the index entries of the repository's bucket, loads those assets and
 * moves their blobs in parallel on a fixed-size thread pool. The destination is read from the
 * repository's current "storage" blobStoreName on every page, so blobs go wherever the
 * configuration names at that moment. The other methods keep a per-repository move record in the
 * change store and edit the repository's "storage" attributes through the repository manager.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.telralix.nexus.repository.move.RepositoryMover;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.ValidationException;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.WritePolicy;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;

/**
 * Simple implementation of {@link RepositoryMover}, handles one page of assets at a time.
 */
@Named
@Singleton
public class PagingRepositoryMover
    extends StateGuardLifecycleSupport
    implements RepositoryMover
{
  /**
   * Position of the bucket id inside the composite key of the bucket/component/name index;
   * getAssetsFromPage compares the key part at this position with the repository's bucket id.
   */
  private static final int BUCKET_KEY_ID = 0;

  private final AssetStore assetStore;

  private final BucketStore bucketStore;

  private final BlobStoreManager blobStoreManager;

  private final RepositoryManager repositoryManager;

  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore;

  private final TaskScheduler taskScheduler;
  /**
   * Thread count of the pool created for each page, injected from
   * nexus.repository.move.maxConcurrentRequests with a default of 10; a value of zero or less
   * makes Executors.newFixedThreadPool throw IllegalArgumentException.
   */
  private final int maxConcurrentRequests;

  @Inject
  public PagingRepositoryMover(final AssetStore assetStore,
                               final BucketStore bucketStore,
                               final BlobStoreManager blobStoreManager,
                               final RepositoryManager repositoryManager,
                               final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore,
                               final TaskScheduler taskScheduler,
                               @Named("${nexus.repository.move.maxConcurrentRequests:-10}") final int maxConcurrentRequests) {
    this.assetStore = Preconditions.checkNotNull(assetStore);
    this.bucketStore = Preconditions.checkNotNull(bucketStore);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.changeRepositoryBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.maxConcurrentRequests = maxConcurrentRequests;
  }

  /**
   * Enabled exactly while the lifecycle is in the started state, the same state the guarded move
   * methods require.
   */
  public boolean isEnabled() {
    return isStarted();
  }

  /**
   * Adds a move record when the repository has none and otherwise overwrites the existing one, so
   * calling this twice for the same repository leaves a single record with the latest blob store
   * names.
   */
  @Override
  public void initialize(final String repositoryName, final String existingBlobStore, final String destinationBlobStore) {
    if (changeRepositoryBlobstoreStore.findByRepositoryName(repositoryName) == null) {
      changeRepositoryBlobstoreStore.add(repositoryName, existingBlobStore, destinationBlobStore);
    }
    else {
      changeRepositoryBlobstoreStore.update(repositoryName, existingBlobStore, destinationBlobStore);
    }
  }

  @Override
  public void cleanup(final String repositoryName) {
    changeRepositoryBlobstoreStore.remove(repositoryName);
  }

  /**
   * Case-sensitive match on the type id and the moveRepositoryName setting; the task with taskId
   * is excluded, and tasks without moveRepositoryName never match because equals(null) is false.
   */
  @Override
  public List<TaskInfo> findMoveTasks(final String repositoryName, final String taskId) {
    return taskScheduler.listsTasks().stream()
        .filter(taskInfo -> !taskInfo.getId().equals(taskId) && "repository.move".equals(taskInfo.getTypeId()) &&
            repositoryName.equals(taskInfo.getConfiguration().getString("moveRepositoryName")))
        .collect(Collectors.toList());
  }

  /**
   * Uses one cursor for every page, so each call resumes where the previous one stopped, and
   * passes a null date so every asset of the bucket is a candidate.
   */
  @Guarded(by = "STARTED")
  @Override
  public void moveBlobs(final RepositoryMoveTask task,
                        final String repositoryName,
                        final String sourceBlobStoreName,
                        final boolean quiet) throws InterruptedException
  {
    OIndexCursor cursor = assetStore.getIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME).cursor();
    int processed = 0;
    // A page that moved nothing returns 0 and the loop continues; only -1, meaning the last page
    // was handled, ends it.
    while (processed >= 0) {
      processed = movePageOfBlobs(repositoryName, sourceBlobStoreName, cursor, task, MoveBlobService.PAGE_SIZE, null);
    }
  }

  /**
   * Returns how many blobs on this page moved without error, or -1 once the last page has been
   * handled. -1 is also returned when the source or destination blob store cannot be resolved. A
   * cancelled caller gets a TaskInterruptedException before any work on the page.
   */
  @Guarded(by = "STARTED")
  public int movePageOfBlobs(final String srcRepoName,
                             final String blobStoreName,
                             final OIndexCursor cursor,
                             final TaskSupport caller,
                             final int pageSize,
                             final DateTime dateOfFirstMove) throws InterruptedException
  {
    // Checked once per page, so a cancel takes effect between pages, never in the middle of one.
    checkContinuation(caller, srcRepoName);

    BlobStore src = blobStoreManager.get(blobStoreName);
    Bucket bucket = bucketStore.read(srcRepoName);

    // Stays null when the repository is not found, which sends this call to the not-found branch
    // and ends the loop.
    BlobStore dest = null;
    Repository srcRepo = repositoryManager.get(srcRepoName);
    if (srcRepo != null) {
      Configuration srcRepoConfig = srcRepo.getConfiguration();
      dest = blobStoreManager.get(srcRepoConfig.attributes("storage").get("blobStoreName", String.class));
    }

    boolean lastPage;
    List<Asset> assets = new ArrayList<>();

    if (src != null && dest != null) {
      ORID bucketId = AttachedEntityHelper.id(bucket);
      // The cursor walks the index of all repositories, so a page can hold few or none of this
      // bucket's entries, and the last-page test uses the raw page size. With a page size of 100,
      // a page of 100 entries from other repositories yields no assets, returns 0 and the loop
      // goes on; a page of 37 entries counts as the last.
      List<Map.Entry<OCompositeKey, EntityId>> nextPage = assetStore.getNextPage(cursor, pageSize);
      assets = getAssetsFromPage(nextPage, bucketId, dateOfFirstMove);
      lastPage = nextPage.size() < pageSize;
    }
    else {
      log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "source repository {} or source blobstore {} not found",
          srcRepoName, blobStoreName);
      lastPage = true;
    }
    // Assets with no blob ref or no blob id are skipped and are not counted.
    List<BlobId> blobIds = assets.stream()
        .map(Asset::blobRef)
        .filter(Objects::nonNull)
        .map(BlobRef::getBlobId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    // Effectively final copy of dest so the lambdas below can capture it.
    BlobStore destRef = dest;
    // Shared by all pool threads and increased only after a successful move, so it counts
    // successes on this page alone.
    AtomicInteger processed = new AtomicInteger(0);

    // A new pool for every page, shut down in the finally block below.
    ExecutorService es = Executors.newFixedThreadPool(maxConcurrentRequests);
    List<Callable<Void>> tasks = blobIds.stream()
        .map(blobId -> (Callable<Void>) () -> {
          try {
            blobStoreManager.moveBlob(blobId, src, destRef);
            log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Moved blob {}, was #{} out of current page", blobId,
                processed.incrementAndGet());
          }
          catch (Exception ex) {
            // Failures are logged and swallowed, so the remaining blobs of the page still run and
            // the failed blob is not retried or counted.
            log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Failed to move blob with id: {}", blobId.asUniqueString(), ex);
          }
          return null;
        })
        .collect(Collectors.toList());
    try {
      // Blocks until every task has finished, so the whole page is done before the cursor is read
      // again; an interrupt while waiting propagates as InterruptedException.
      es.invokeAll(tasks);
    }
    finally {
      es.shutdown();
    }

    // On the last page its blobs have already been moved, but -1 is returned in place of the
    // count.
    if (lastPage) {
      log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "No more blobs found in {}", srcRepoName);
      return -1;
    }
    return processed.intValue();
  }

  /**
   * Keeps entries whose bucket key equals bucketId and loads each asset. When a date is given, it
   * keeps only assets whose blob was created or updated strictly after it. For a date of 10:00, an
   * asset created at 09:00 and updated at 11:00 is kept, while one created and updated at exactly
   * 10:00 is dropped.
   */
  private List<Asset> getAssetsFromPage(final List<Map.Entry<OCompositeKey, EntityId>> page,
                                          final ORID bucketId,
                                          final DateTime dateOfFirstMove)
  {
    List<Asset> assets = new ArrayList<>(page.size());

    for (final Map.Entry<OCompositeKey, EntityId> indexEntry : page) {
      if (bucketId.equals(indexEntry.getKey().getKeys().get(BUCKET_KEY_ID))) {
        Asset assetToMove = assetStore.getById(indexEntry.getValue());
        if (dateOfFirstMove == null || assetToMove.blobCreated().isAfter(dateOfFirstMove) ||
            assetToMove.blobUpdated().isAfter(dateOfFirstMove)) {
          assets.add(assetToMove);
        }
      }
    }

    return assets;
  }

  /**
   * Points the "storage" blobStoreName at the destination and applies the change through
   * updateRepositoryConfiguration, which rethrows any failure as a RuntimeException.
   */
  @Guarded(by = "STARTED")
  @Override
  public void updateRepositoryBlobstoreConfiguration(String repositoryName, String destinationBlobstoreName) {
    Configuration repositoryConfiguration = getRepositoryConfiguration(repositoryName);
    Map<String, Map<String, Object>> attributes = repositoryConfiguration.getAttributes();
    attributes.get("storage").put("blobStoreName", destinationBlobstoreName);
    repositoryConfiguration.setAttributes(attributes);

    updateRepositoryConfiguration(repositoryName, repositoryConfiguration, attributes);
    log.debug("BlobStore updated");
  }

  /**
   * Rejects the move only when the destination already equals the repository's configured blob
   * store; an unknown repository fails with a ValidationException from getRepositoryConfiguration.
   */
  @Override
  public void validateRepositoryMove(final String repositoryName,
                                     final String existingBlobStore,
                                     final String destinationBlobstoreName)
  {
    Configuration repositoryConfiguration = getRepositoryConfiguration(repositoryName);
    Map<String, Map<String, Object>> attributes = repositoryConfiguration.getAttributes();
    if (destinationBlobstoreName.equals(attributes.get("storage").get("blobStoreName"))) {
      throw new ValidationException("repository " + repositoryName + " is already using blobstore " +
          destinationBlobstoreName);
    }
  }

  /**
   * Stores the WritePolicy enum value itself under "storage" writePolicy and applies it straight
   * away.
   */
  public void changeRepositoryWritePolicy(String repositoryName, WritePolicy writePolicy) {
    Configuration repositoryConfiguration = getRepositoryConfiguration(repositoryName);
    Map<String, Map<String, Object>> attributes = repositoryConfiguration.getAttributes();
    attributes.get("storage").put("writePolicy", writePolicy);
    updateRepositoryConfiguration(repositoryName, repositoryConfiguration, attributes);
  }

  /**
   * Applies the edited configuration; any exception from the repository manager is logged together
   * with the attributes and rethrown wrapped in a RuntimeException.
   */
  private void updateRepositoryConfiguration(String repositoryName,
                                             Configuration repositoryConfiguration,
                                             Map<String, Map<String, Object>> attributes)
  {
    repositoryConfiguration.setAttributes(attributes);
    try {
      repositoryManager.update(repositoryConfiguration);
    }
    catch (Exception e) {
      log.error("Unable to update the repository {} configuration with attributes {}", repositoryName, attributes, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Throws ValidationException for an unknown name, so callers never receive a null configuration.
   */
  private Configuration getRepositoryConfiguration(String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new ValidationException("repository " + repositoryName + " not found");
    }
    return repository.getConfiguration();
  }

  /**
   * Throws only when the caller reports it was cancelled; the message names the repository.
   */
  private void checkContinuation(TaskSupport caller, String repoName) {
    if (caller.isCanceled()) {
      throw new TaskInterruptedException(
          String.format("Moving blobs off repository %s was cancelled", repoName), true);
    }
  }

}
