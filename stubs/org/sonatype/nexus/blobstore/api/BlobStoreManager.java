// Stand-in for Nexus Repository Manager's blob store manager: stores by name, their groups, and moving a blob between two.
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class BlobStoreManager
{
  private final Map<String, BlobStore> stores = new ConcurrentHashMap<>();

  private final Map<String, String> parents = new ConcurrentHashMap<>();

  public BlobStore add(final BlobStore blobStore) {
    stores.put(blobStore.getBlobStoreConfiguration().getName(), blobStore);
    return blobStore;
  }

  public BlobStore get(final String name) {
    return stores.get(name);
  }

  public void addToGroup(final String group, final String member) {
    parents.put(member, group);
  }

  public Optional<String> getParent(final String name) {
    return Optional.ofNullable(parents.get(name));
  }

  public Blob moveBlob(final BlobId blobId, final BlobStore source, final BlobStore target) {
    Blob blob = source.get(blobId);
    if (blob == null) {
      throw new IllegalStateException("Blob " + blobId + " not found in " + source.getBlobStoreConfiguration().getName());
    }
    Blob moved = target.create(blobId, blob.getBytes());
    source.delete(blobId);
    return moved;
  }
}
