// Stand-in for Nexus Repository Manager's blob store API: the id of a blob.
package org.sonatype.nexus.blobstore.api;

import com.google.common.base.Preconditions;

public class BlobId
{
  private final String id;

  public BlobId(final String id) {
    this.id = Preconditions.checkNotNull(id);
  }

  public String asUniqueString() {
    return id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId && id.equals(((BlobId) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
