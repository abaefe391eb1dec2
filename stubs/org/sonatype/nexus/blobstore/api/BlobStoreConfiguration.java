// Stand-in for Nexus Repository Manager's blob store API: a blob store's configuration, its name.
package org.sonatype.nexus.blobstore.api;

import com.google.common.base.Preconditions;

public class BlobStoreConfiguration
{
  private final String name;

  public BlobStoreConfiguration(final String name) {
    this.name = Preconditions.checkNotNull(name);
  }

  public String getName() {
    return name;
  }
}
