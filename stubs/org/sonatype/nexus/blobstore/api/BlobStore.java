// Stand-in for Nexus Repository Manager's blob store: blobs kept in memory by id, with the store's state flags.
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlobStore
{
  private final BlobStoreConfiguration configuration;

  /**
   * Blobs live only in this map and vanish with the object, unlike Nexus blob stores, which keep
   * them in persistent storage.
   */
  private final Map<BlobId, Blob> blobs = new ConcurrentHashMap<>();

  private volatile boolean storageAvailable = true;

  private volatile boolean groupable = true;

  private volatile boolean writable = true;

  public BlobStore(final String name) {
    this.configuration = new BlobStoreConfiguration(name);
  }

  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  public Blob create(final BlobId blobId, final byte[] bytes) {
    Blob blob = new Blob(blobId, bytes);
    blobs.put(blobId, blob);
    return blob;
  }

  public Blob get(final BlobId blobId) {
    return blobs.get(blobId);
  }

  public boolean exists(final BlobId blobId) {
    return blobs.containsKey(blobId);
  }

  public boolean delete(final BlobId blobId) {
    return blobs.remove(blobId) != null;
  }

  public boolean isStorageAvailable() {
    return storageAvailable;
  }

  public void setStorageAvailable(final boolean storageAvailable) {
    this.storageAvailable = storageAvailable;
  }

  public boolean isGroupable() {
    return groupable;
  }

  public void setGroupable(final boolean groupable) {
    this.groupable = groupable;
  }

  public boolean isWritable() {
    return writable;
  }

  public void setWritable(final boolean writable) {
    this.writable = writable;
  }
}
