// Stand-in for Nexus Repository Manager's SQL content: one format's stores, by content store name.
package org.sonatype.nexus.repository.content.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormatStoreManager
{
  private final Map<String, AssetBlobStore<?>> assetBlobStores = new ConcurrentHashMap<>();

  public AssetBlobStore<?> assetBlobStore(final String contentStore) {
    return assetBlobStores.computeIfAbsent(contentStore, name -> new AssetBlobStore<>());
  }
}
