// Stand-in for Nexus Repository Manager's SQL content: an asset and its blob, attached in the repository's current blob store.
package org.sonatype.nexus.repository.content.fluent;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;

public class FluentAsset
{
  private final Repository repository;

  private final AssetBlobStore<?> assetBlobStore;

  private volatile AssetBlob assetBlob;

  public FluentAsset(final Repository repository, final AssetBlobStore<?> assetBlobStore) {
    this.repository = Preconditions.checkNotNull(repository);
    this.assetBlobStore = Preconditions.checkNotNull(assetBlobStore);
  }

  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(assetBlob);
  }

  public FluentAsset attachIgnoringWritePolicy(final Blob blob, final Map<String, HashCode> checksums) {
    String store = repository.getConfiguration().attributes("storage").get("blobStoreName", String.class);
    assetBlob = assetBlobStore.createAssetBlob(new BlobRef(null, store, blob.getId().asUniqueString()),
        checksums.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString())));
    return this;
  }
}
