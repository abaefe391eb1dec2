// Stand-in for Nexus Repository Manager's content layer hook: asks for a blob still in the old store of a moving repository.
package org.sonatype.nexus.repository.move;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;

public interface RepositoryMoveService
{
  Blob getIfBeingMoved(BlobRef blobRef, String sourceRepositoryName);
}
