// Stand-in for Nexus Repository Manager's blob store API: a component that may be using a blob store.
package org.sonatype.nexus.blobstore.api.tasks;

public interface BlobStoreConsumer
{
  int blobStoreUsageCount(String blobStoreName);
}
