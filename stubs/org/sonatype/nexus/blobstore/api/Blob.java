// Stand-in for Nexus Repository Manager's blob store API: a stored blob, its id and its bytes.
package org.sonatype.nexus.blobstore.api;

import com.google.common.base.Preconditions;

public class Blob
{
  private final BlobId id;

  private final byte[] bytes;

  public Blob(final BlobId id, final byte[] bytes) {
    this.id = Preconditions.checkNotNull(id);
    this.bytes = Preconditions.checkNotNull(bytes).clone();
  }

  public BlobId getId() {
    return id;
  }

  public byte[] getBytes() {
    return bytes.clone();
  }
}
