/*
 * Moves a list of blobs from a source blob store to a target blob store on a fixed-size thread
 * pool that exists only between doStart and doStop. moveBlobIds wraps each blob id in a task,
 * submits it to the pool, waits for its result and logs a numbered progress line for each blob
 * that was moved. Blobs that are skipped, fail or cannot be awaited are dropped from the returned
 * list instead of raising an error, so a caller gets back only the blobs it should update.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Singleton
public class MoveBlobService
    extends StateGuardLifecycleSupport
{
  private final BlobStoreManager blobStoreManager;
  /**
   * Pool size comes from nexus.repository.move.maxConcurrentRequests and defaults to 10; it is
   * read only when doStart builds the pool.
   */
  private int maxConcurrentRequests;
  /**
   * Null before doStart and after doStop, so moveBlobIds works only while the service is started.
   */
  private ExecutorService executor;
  /**
   * Used only to number progress lines, so it must equal the page size the caller uses. Example:
   * on page 2 the third moved blob logs 16 * 2 + 3 = 35 of totalAssets.
   */
  public static final int PAGE_SIZE = 16;

  
  @Inject
  public MoveBlobService(final BlobStoreManager blobStoreManager,@Value("${nexus.repository.move.maxConcurrentRequests:10}") int maxConcurrentRequests) {
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.maxConcurrentRequests = maxConcurrentRequests;
  }

  /**
   * Move the blobs on the executor's threads.
   */
  protected List<Blob> moveBlobIds(final String sourceBlobStore, final String targetBlobStore, final List<BlobId> blobIds, final String taskName, final long totalAssets, final int currentPage, final boolean quiet) {
    BlobStore source = blobStoreManager.get(sourceBlobStore);
    BlobStore target = blobStoreManager.get(targetBlobStore);
    // Counts only blobs moved within this call, one page, and the page offset supplies the rest of
    // the progress number.
    AtomicInteger processed = new AtomicInteger(0);
    return blobIds.stream()
        .map(blobId -> (Callable<Blob>) () -> {
          log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Attempting to move blob {} from {} to {}", blobId, sourceBlobStore, targetBlobStore);
          try {
            // In quiet mode a blob missing from the source is skipped without attempting the move,
            // and null keeps it out of the result.
            if (quiet && !source.exists(blobId)) {
              // Return null so that we won't update component asset.
              return null;
            }
            return blobStoreManager.moveBlob(blobId, source, target);
          } catch (Exception ex) {
            log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Failed to move blob with id: {}", blobId, ex);
            return null;
          }
        })
        .map(executor::submit)
        .map(future -> {
          try {
              // Blocks until this blob's task has finished on the pool.
              Blob movedBlob = future.get();
              if (movedBlob != null) {
                log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Change Repo Blob Store task {} moved {} to the new blob store {} ({} of {})",
                        taskName, movedBlob.getId(), targetBlobStore, PAGE_SIZE * currentPage + processed.incrementAndGet(), totalAssets);
              }
              return movedBlob;
          } catch (InterruptedException | ExecutionException e) {
              log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "An error occurred while trying to obtain the result of a move blob call.");
          }
          return null;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  protected void doStart() {
    executor = NexusExecutorService.forCurrentSubject(Executors.newFixedThreadPool(maxConcurrentRequests,
        new NexusThreadFactory("change-blobstore-moves", "change-blob-moves"))
    );
  }

  @Override
  protected void doStop() throws InterruptedException {
    // shutdown lets already-submitted moves finish. After waiting at most 10 seconds the reference
    // is cleared whether or not the pool has terminated.
    executor.shutdown();
    if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
      log.warn("Failed to terminate thread pool in allotted time");
    }
    executor = null;
  }
}
