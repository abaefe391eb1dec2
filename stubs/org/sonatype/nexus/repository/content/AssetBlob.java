// Stand-in for Nexus Repository Manager's SQL content: an asset blob, its blob ref and checksums.
package org.sonatype.nexus.repository.content;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;

public class AssetBlob
{
  private final BlobRef blobRef;

  private final Map<String, String> checksums;

  public AssetBlob(final BlobRef blobRef, final Map<String, String> checksums) {
    this.blobRef = Preconditions.checkNotNull(blobRef);
    this.checksums = ImmutableMap.copyOf(checksums);
  }

  public BlobRef blobRef() {
    return blobRef;
  }

  public Map<String, String> checksums() {
    return checksums;
  }
}
