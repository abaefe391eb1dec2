// Stand-in for Nexus Repository Manager's blob store API: where an asset's blob lives.
package org.sonatype.nexus.blobstore.api;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class BlobRef
{
  private final String node;

  private final String store;

  private final String blobId;

  public BlobRef(final String node, final String store, final String blobId) {
    this.node = node;
    this.store = Preconditions.checkNotNull(store);
    this.blobId = Preconditions.checkNotNull(blobId);
  }

  public String getNode() {
    return node;
  }

  public String getStore() {
    return store;
  }

  public BlobId getBlobId() {
    return new BlobId(blobId);
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof BlobRef)) {
      return false;
    }
    BlobRef other = (BlobRef) o;
    return Objects.equals(node, other.node) && store.equals(other.store) && blobId.equals(other.blobId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(node, store, blobId);
  }

  @Override
  public String toString() {
    return store + "@" + blobId;
  }
}
