// Stand-in for Nexus Repository Manager's component storage: the bucket that holds one repository's assets.
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.AbstractEntity;

public class Bucket
    extends AbstractEntity
{
  private String repositoryName;

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }
}
