// Stand-in for Nexus Repository Manager's SQL content: the asset blob records of one content store.
package org.sonatype.nexus.repository.content.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobStore<T>
{
  /**
   * These records are kept only in this map, while Nexus stores asset blobs in the content store's
   * database.
   */
  private final Map<BlobRef, AssetBlob> assetBlobs = new ConcurrentHashMap<>();

  public AssetBlob createAssetBlob(final BlobRef blobRef, final Map<String, String> checksums) {
    AssetBlob assetBlob = new AssetBlob(blobRef, checksums);
    assetBlobs.put(blobRef, assetBlob);
    return assetBlob;
  }

  public boolean assetBlobExists(final BlobRef blobRef) {
    return assetBlobs.containsKey(blobRef);
  }

  public boolean deleteAssetBlob(final BlobRef blobRef) {
    return assetBlobs.remove(blobRef) != null;
  }
}
