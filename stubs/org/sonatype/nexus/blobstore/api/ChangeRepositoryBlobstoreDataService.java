// Stand-in for Nexus Repository Manager's blob store API: blob-store admin asks how many repository moves use a store.
package org.sonatype.nexus.blobstore.api;

public interface ChangeRepositoryBlobstoreDataService
{
  int changeRepoTaskUsingBlobstoreCount(String blobStoreName);
}
