// Stand-in for Nexus Repository Manager's SQL content: a repository's assets, counted and browsed page by page in a stable order.
package org.sonatype.nexus.repository.content.fluent;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.common.entity.Continuation;

public class FluentAssets
{
  private final List<FluentAsset> assets;

  public FluentAssets(final List<FluentAsset> assets) {
    this.assets = Preconditions.checkNotNull(assets);
  }

  public int count() {
    return assets.size();
  }

  public Continuation<FluentAsset> browse(final int limit, final String continuationToken) {
    // The token is the index of the next asset, so 5 assets with limit 2 give "2", "4", then null,
    // while Nexus uses the last asset's id.
    int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    int to = Math.min(from + limit, assets.size());
    String next = to < assets.size() ? String.valueOf(to) : null;
    return new Page(assets.subList(from, to), next);
  }

  private static class Page
      extends ArrayList<FluentAsset>
      implements Continuation<FluentAsset>
  {
    private final String nextContinuationToken;

    Page(final List<FluentAsset> assets, final String nextContinuationToken) {
      super(assets);
      this.nextContinuationToken = nextContinuationToken;
    }

    @Override
    public String nextContinuationToken() {
      return nextContinuationToken;
    }
  }
}
