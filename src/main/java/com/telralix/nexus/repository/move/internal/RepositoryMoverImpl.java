/*
 * Moves every asset blob of a repository off a given source blob store, one page of 16 assets at a
 * time. moveBlobs walks the repository's assets with continuation tokens. For each page,
 * movePageOfBlobs checks for cancellation, collects the blob references that live in the source
 * store, and hands their ids to the inherited moveBlobIds. It then attaches each moved blob to its
 * asset, carrying the old checksums, and deletes the old asset-blob record. The destination is
 * whatever blobStoreName the repository's storage attributes hold when each page is processed.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.BlobStoreUtil;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class RepositoryMoverImpl
    extends RepositoryMoverSupport
{
  /**
   * Must equal MoveBlobService.PAGE_SIZE, which is multiplied by the page index to number progress
   * lines.
   */
  private static final int PAGE_SIZE = 16;
  private final BlobStoreUtil blobStoreUtil;
  private final BlobStoreManager blobStoreManager;
  private final Map<String, FormatStoreManager> formatStoreManagers;

  @Inject
  public RepositoryMoverImpl(final RepositoryManager repositoryManager,
                           final BlobStoreManager blobStoreManager,
                           final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore,
                           final TaskScheduler taskScheduler,
                           final MoveBlobService moveBlobService,
                           final BlobStoreUtil blobStoreUtil,
                           final List<FormatStoreManager> formatStoreManagersList)
  {
    super(repositoryManager, blobStoreManager, changeRepositoryBlobstoreStore, taskScheduler, moveBlobService);
    this.blobStoreUtil = Preconditions.checkNotNull(blobStoreUtil);
    // Keyed by format qualifier. getAssetBlobStore looks managers up by the repository's format
    // value, so any format being moved needs a manager in this map.
    this.formatStoreManagers = QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(formatStoreManagersList));
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
  }

  @Override
  public void moveBlobs(
      final RepositoryMoveTask caller,
      final String repositoryName,
      final String sourceBlobStoreName,
      final boolean quiet)
  {
    // A repository name that resolves to nothing is rejected before any asset is browsed.
    Repository repository = getRepositoryManager().get(repositoryName);
    if (repository == null) {
      throw new IllegalArgumentException(
          String.format("Attempted to move Blobs from Repository %s but no such Repository found", repositoryName)
      );
    }
    AssetBlobStore<?> assetBlobStore = getAssetBlobStore(repository);
    FluentAssets fluentAssets = repository.facet(ContentFacet.class).assets();
    // A null continuation token starts browsing from the first page.
    Continuation<FluentAsset> page = fluentAssets.browse(PAGE_SIZE, null);
    // Counted once before the loop and used only for progress numbers.
    int totalAssets = fluentAssets.count();
    // Post-increment passes 0 for the first page, 1 for the second, and so on.
    int currentPage = 0;
    while (!page.isEmpty()) {
      movePageOfBlobs(page, repository, sourceBlobStoreName, assetBlobStore, caller, totalAssets, currentPage++, quiet);
      String token = page.nextContinuationToken();
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Processed {} blobs, continuation {}", page.size(), token);
      // A null token ends the loop after the last page. An empty page ends it at the while test
      // instead.
      if (token == null) {
        break;
      }
      page = fluentAssets.browse(PAGE_SIZE, token);
    }
  }
  
  private AssetBlobStore<?> getAssetBlobStore(final Repository repository) {
    String format = repository.getFormat().getValue();
    // The data store name falls back to "nexus" when the storage attributes do not set
    // dataStoreName.
    String contentStore = repository.getConfiguration()
        .attributes("storage")
        .get("dataStoreName", String.class, "nexus");

    FormatStoreManager formatStoreManager = formatStoreManagers.get(format);
    return formatStoreManager.assetBlobStore(contentStore);
  }
  
  private void movePageOfBlobs(
      final Continuation<FluentAsset> fluentAssets,
      final Repository repository,
      final String sourceBlobStoreName,
      final AssetBlobStore<?> assetBlobStore,
      final TaskSupport caller,
      final long totalAssets,
      final int currentPage,
      final boolean quiet)
  {
    // Cancellation is checked once per page before any blob in it moves, so a cancel stops the
    // move between pages by throwing TaskInterruptedException.
    checkContinuation(caller, repository.getName());
    // Both maps are keyed by blob id: the first finds the asset to reattach, the second finds the
    // old reference to delete. If two assets share a blob id, the later one wins.
    Map<BlobId, FluentAsset> blobIdAssets = new HashMap<>();
    Map<BlobId, BlobRef> blobRefs = new HashMap<>();
    BlobStore source = blobStoreManager.get(sourceBlobStoreName);
    if (source == null) {
      throw new IllegalArgumentException(
          String.format("Attempted to move page of blobs from BlobStore %s but no such store found", sourceBlobStoreName)
      );
    }
    // Assets with no blob, or whose blob reference names a different store or is missing from the
    // source, are skipped. As a result, assets already attached to a blob in another store are not
    // moved again when the task reruns.
    fluentAssets.forEach((fluentAsset) ->
        fluentAsset.blob()
            .map(AssetBlob::blobRef)
            .filter((blobRef) -> isBlobRefValidAndInBlobStore(source, blobRef))
            .ifPresent((blobRef) -> {
              blobIdAssets.put(blobRef.getBlobId(), fluentAsset);
              blobRefs.put(blobRef.getBlobId(), blobRef);
            })
    );

    List<BlobId> blobIds = new ArrayList<>(blobIdAssets.keySet());
    // The returned list holds only blobs that actually moved, so skipped or failed blobs keep
    // their old asset link and old asset-blob record.
    List<Blob> movedBlobs = moveBlobIds(
        sourceBlobStoreName,
        repository.getConfiguration().attributes("storage").get("blobStoreName", String.class),
        blobIds, caller.getName(), totalAssets, currentPage, quiet
    );

    movedBlobs.forEach((movedBlob) -> {
      BlobId movedBlobId = movedBlob.getId();
      FluentAsset assetToUpdate = blobIdAssets.get(movedBlobId);
      // Checksums are read from the asset's current blob before the new blob is attached, so the
      // moved blob keeps the same hashes.
      Optional<AssetBlob> assetBlob = assetToUpdate.blob();
      Map<String, String> checksums =
          assetBlob.isPresent() ? assetBlob.get().checksums() : Collections.emptyMap();
      assetToUpdate.attachIgnoringWritePolicy(movedBlob, blobStoreUtil.toHashObjects(checksums));
      // The old asset-blob record is deleted only after the asset points at the moved blob.
      assetBlobStore.deleteAssetBlob(blobRefs.get(movedBlobId));
    });
  }
  
  private boolean isBlobRefValidAndInBlobStore(final BlobStore blobStore, final BlobRef blobRef) {
    // Both the store name recorded in the reference and a successful read of the blob from this
    // store are required.
    if (blobStore.getBlobStoreConfiguration().getName().equals(blobRef.getStore()) &&
        blobStore.get(blobRef.getBlobId()) != null) {
      return true;
    }
    return false;
  }
}
