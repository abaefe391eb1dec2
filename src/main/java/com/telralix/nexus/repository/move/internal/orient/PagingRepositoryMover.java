/*
 * Moves a repository's asset blobs out of a source blob store into the blob store its storage
 * configuration now names, working through the bucket/component/name asset index one page at a
 * time. moveBlobs opens a single index cursor and calls movePageOfBlobs repeatedly. Each call
 * reads the next page, keeps only entries in the repository's bucket and gathers the blobs that
 * exist in the source store. It then moves them with the inherited moveBlobIds and repoints each
 * moved asset's blob reference to the destination store. The shared cursor means pages must be
 * read strictly in order, and a page shorter than PAGE_SIZE ends the loop.
 */
package com.telralix.nexus.repository.move.internal.orient;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.telralix.nexus.repository.move.RepositoryMover;
import com.telralix.nexus.repository.move.internal.MoveBlobService;
import com.telralix.nexus.repository.move.internal.RepositoryMoverSupport;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Component that manages Asset Blobs on a page-by-page basis.
 */
@FeatureFlag(name = "nexus.orient.enabled")
@Named("orient")
@Singleton
public class PagingRepositoryMover
  extends RepositoryMoverSupport
  implements RepositoryMover
{

  /**
   * Position of the bucket id inside each composite index key; getAssetsFromPage compares that
   * element with the repository's bucket id to drop entries that belong to other repositories.
   */
  private static final int BUCKET_KEY_ID = 0;

  private final AssetStore assetStore;

  private final BucketStore bucketStore;

  private final NodeAccess nodeAccess;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public PagingRepositoryMover(
    final AssetStore assetStore,
    final BucketStore bucketStore,
    final BlobStoreManager blobStoreManager,
    final RepositoryManager repositoryManager,
    final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore,
    final TaskScheduler taskScheduler,
    final MoveBlobService moveBlobService,
    final NodeAccess nodeAccess)
  {
    super(repositoryManager, blobStoreManager, changeRepositoryBlobstoreStore, taskScheduler, moveBlobService);
    this.assetStore = Preconditions.checkNotNull(assetStore);
    this.bucketStore = Preconditions.checkNotNull(bucketStore);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
  }

  @Override
  public List<TaskInfo> findMoveTasks(final String repositoryName, final String taskId) {
    // getIfDefined returns null when no database is bound to this thread; otherwise the captured
    // database is made active again in the finally block, after the inherited lookup has run.
    ODatabase<?> db = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
    // The inherited lookup runs with the current unit of work paused, and the finally block
    // resumes it even if the lookup throws.
    UnitOfWork existing = UnitOfWork.pause();
    try {
      return super.findMoveTasks(repositoryName, taskId);
    }
    finally {
      UnitOfWork.resume(existing);
      if (db != null) {
        db.activateOnCurrentThread();
      }
    }
  }

  @Override
  public void moveBlobs(
    final RepositoryMoveTask caller,
    final String repositoryName,
    final String sourceBlobStoreName,
    final boolean quiet)
  {
    // One cursor serves the whole move, so each page continues from where the previous one
    // stopped; the index is not limited to this repository, which is why pages are filtered by
    // bucket later.
    OIndexCursor cursor = assetStore.getIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME).cursor();
    int currentPage = 0;
    // Counted once up front and passed to every page, so each page reports its progress against
    // the same total.
    long totalAssets = countAssets(repositoryName);

    //Start with a page size so it enters the loop,
    //we do not know what is the real page size until we load the first page
    int processed = MoveBlobService.PAGE_SIZE;
    // Only the -1 returned for a short page stops the loop: a full page that yields no movable
    // blobs returns 0 and loading continues with the next page.
    while (processed >= 0) {
      processed =
        movePageOfBlobs(repositoryName, sourceBlobStoreName, cursor, caller, totalAssets, currentPage++, quiet);
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Processed {} blobs", processed);
    }
  }

  private int movePageOfBlobs(
    final String repoName,
    final String sourceBlobStoreName,
    final OIndexCursor cursor,
    final TaskSupport caller,
    final long totalAssets,
    final int currentPage,
    final boolean quiet)
  {
    checkContinuation(caller, repoName);
    Bucket bucket = bucketStore.read(repoName);
    Repository repo = getRepositoryManager().get(repoName);
    if (repo == null) {
      throw new IllegalArgumentException(
          String.format("Attempted to move Blobs from Repository %s but no such Repository found", repoName));
    }

    // Identity of the repository's bucket, read again for every page and used by getAssetsFromPage
    // to filter index entries.
    ORID bucketId = AttachedEntityHelper.id(bucket);
    // Advances the shared cursor by up to PAGE_SIZE entries.
    List<Map.Entry<OCompositeKey, EntityId>> nextPage = assetStore.getNextPage(cursor, MoveBlobService.PAGE_SIZE);
    List<Asset> assets = getAssetsFromPage(nextPage, bucketId);
    // Decided from the raw page size before bucket filtering: a page that is full but holds only
    // other repositories' entries is still not the last one.
    boolean lastPage = nextPage.size() < MoveBlobService.PAGE_SIZE;
    // Maps each blob id to its asset so moved blobs can be matched back to their assets; if two
    // assets share a blob id, only the later one is kept and updated.
    Map<BlobId, Asset> blobIdAssets = new HashMap<>();

    BlobStore source = blobStoreManager.get(sourceBlobStoreName);
    if (source == null) {
      throw new IllegalArgumentException(
          String.format("Attempted to move page of blobs from BlobStore %s but no such store found", sourceBlobStoreName));
    }

    for (Asset asset : assets) {
      BlobRef blobRef = asset.blobRef();
      if (blobRef == null) {
        continue;
      }
      BlobId blobId = blobRef.getBlobId();

      // Assets whose blob id is null or missing from the source store are left out of the move and
      // keep their current blob reference.
      if ((blobId != null) && (source.exists(blobId))) {
        blobIdAssets.put(blobId, asset);
      }
    }
    List<BlobId> blobIds = new ArrayList<>(blobIdAssets.keySet());

    // The destination comes from the repository's "blobStoreName" storage attribute, not from a
    // parameter.
    String destBlobStoreName = repo.getConfiguration().attributes("storage").get("blobStoreName", String.class);

    // Only the blobs returned here have their asset updated; a blob that is not returned leaves
    // its asset pointing at the source store.
    List<Blob> movedBlobs = moveBlobIds(sourceBlobStoreName, destBlobStoreName, blobIds, caller.getName(), totalAssets, currentPage, quiet);
    movedBlobs.forEach(movedBlob -> {
      Asset assetToUpdate = blobIdAssets.get(movedBlob.getId());
      // The new reference records this node's id, the destination store name and the moved blob's
      // unique id string.
      assetToUpdate.blobRef(new BlobRef(nodeAccess.getId(), destBlobStoreName, movedBlob.getId().asUniqueString()));

      assetStore.save(assetToUpdate);
    });
    // Reports the number of blobs handed to the move, not the number actually moved.
    log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Processed {} records", blobIds.size());

    // The short last page is processed fully before -1 is returned, so its blobs are still moved.
    if (lastPage) {
      log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "No more blobs found in {}", repoName);
      return -1;
    }

    return blobIds.size();
  }

  @VisibleForTesting
  protected List<Asset> getAssetsFromPage(final List<Map.Entry<OCompositeKey, EntityId>> page, final ORID bucketId) {
    List<Asset> assets = new ArrayList<>(page.size());
    for (Map.Entry<OCompositeKey, EntityId> indexEntry : page) {
      //Ensure the asset belongs to the repository
      if (!bucketId.equals(indexEntry.getKey().getKeys().get(BUCKET_KEY_ID))) {
        continue;
      }

      Asset asset = assetStore.getById(indexEntry.getValue());
      if (asset != null) {
        assets.add(asset);
      }
      else {
        log.warn("Unable to load paged asset record from store for index key {}, ignoring and moving on to next record.",
            indexEntry.getKey());
      }
    }
    return assets;
  }

  /**
   * The single bucket is wrapped in a list because the asset count is taken over a list of
   * buckets.
   */
  private long countAssets(final String repositoryName) {
    Bucket bucket = bucketStore.read(repositoryName);
    List<Bucket> repoBuckets = new ArrayList<>();
    repoBuckets.add(bucket);

    return assetStore.countAssets(repoBuckets);
  }
}
