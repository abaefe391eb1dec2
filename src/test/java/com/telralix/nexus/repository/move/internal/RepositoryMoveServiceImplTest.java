/*
 * The move service gives a blob from the recorded source store only while the repository has a
 * move record. Without one it gives null; afterwards a ref naming the target resolves to the
 * source blob.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RepositoryMoveServiceImplTest
{
  @Test
  public void givesABlobStillInTheRecordedSourceWhileTheRepositoryMoves() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    BlobId blobId = example.createRepository("raw", "hosted", 1).get(0);
    // The ref names TARGET, yet the blob exists only on SOURCE, where createRepository wrote it.
    BlobRef movedRef = new BlobRef(null, TARGET, blobId.asUniqueString());
    assertNull(example.repositoryMoveService.getIfBeingMoved(movedRef, "raw"));

    example.store.add("raw", SOURCE, TARGET);

    assertEquals(blobId, example.repositoryMoveService.getIfBeingMoved(movedRef, "raw").getId());
    // An id with no blob in the source still gives null.
    assertNull(example.repositoryMoveService.getIfBeingMoved(new BlobRef(null, TARGET, "missing"), "raw"));
  }
}
