/*
 * Reports whether a requested blob can still be read from a repository's old blob store while a
 * move is recorded for that repository. It looks the repository up in the change store and, only
 * when a record exists, reads the blob from that record's source blob store. With no record, no
 * blob, or any exception along the way, it returns null.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.repository.move.RepositoryMoveService;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Singleton
@Component
public class RepositoryMoveServiceImpl
    extends ComponentSupport
    implements RepositoryMoveService
{
  private final BlobStoreManager blobStoreManager;
  private final ChangeRepositoryBlobStoreStore changeBlobstoreStore;

  @Inject
  public RepositoryMoveServiceImpl(final BlobStoreManager blobStoreManager, 
                                 final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore) {
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.changeBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
  }

  /**
   * Get blob if it's being migrated
   */
  @Override
  public Blob getIfBeingMoved(BlobRef blobRef, String sourceRepositoryName) {
    log.debug("Checking if repository '{}' is involved in any move processes", sourceRepositoryName);
    // A null record means no move is recorded for this repository name.
    ChangeRepositoryBlobStoreConfiguration existingMove = changeBlobstoreStore.findByRepositoryName(sourceRepositoryName);
    if (existingMove != null) {
      try {
        log.debug("Found move process in progress for repository '{}', from blobstore '{}' to '{}'",
                existingMove.getName(), existingMove.getSourceBlobStoreName(), existingMove.getTargetBlobStoreName());
        String source = existingMove.getSourceBlobStoreName();
        log.debug("Checking if blobstore '{}' has {}",source, blobRef.getBlobId());
        // The recorded source store is searched, not the target.
        BlobStore blobStore = blobStoreManager.get(source);
        
        // Null when the source store does not hold this blob id, and that null is returned
        // unchanged.
        Blob blob = blobStore.get(blobRef.getBlobId());
        if (blob != null) {
          log.debug("Found blob from repository '{}' in blobstore '{}'", existingMove.getName(), source);
        }
        return blob;
      }
      catch (Exception e) {
        log.debug("Exception caught while checking whether blob was being moved from blobstore", e);
        return null;
      }
    }
    log.debug("No running move processes for repository '{}'", sourceRepositoryName);
    return null;
  }
}
