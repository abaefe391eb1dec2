// Stand-in for Nexus Repository Manager's SQL content facet: a repository's assets in one content store.
package org.sonatype.nexus.repository.content.facet;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;

public class ContentFacet
{
  private final Repository repository;

  private final AssetBlobStore<?> assetBlobStore;

  /**
   * Assets live only in this list, while Nexus's content facet stores them in the content store's
   * database.
   */
  private final List<FluentAsset> assets = new CopyOnWriteArrayList<>();

  public ContentFacet(final Repository repository, final AssetBlobStore<?> assetBlobStore) {
    this.repository = Preconditions.checkNotNull(repository);
    this.assetBlobStore = Preconditions.checkNotNull(assetBlobStore);
  }

  public FluentAsset createAsset() {
    FluentAsset asset = new FluentAsset(repository, assetBlobStore);
    assets.add(asset);
    return asset;
  }

  public FluentAssets assets() {
    return new FluentAssets(assets);
  }
}
