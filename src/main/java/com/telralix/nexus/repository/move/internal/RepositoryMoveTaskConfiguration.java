/*
 * Adds checks for repository move tasks on top of the base validation: the repository named by
 * moveRepositoryName must exist, and moveTargetBlobstore must differ from the blob store in that
 * repository's "storage" configuration.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.TaskConfiguration;

/**
 * Scheduled task configuration for repository move task.
 */
public class RepositoryMoveTaskConfiguration
    extends TaskConfiguration
{
  private final RepositoryManager repositoryManager;

  public RepositoryMoveTaskConfiguration(final RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public void validate() {
    super.validate();

    final String repositoryName = getString("moveRepositoryName");
    final String targetBlobstore = getString("moveTargetBlobstore");

    // A missing repository is reported against the moveRepositoryName field, before the blob store
    // check.
    final Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new ValidationErrorsException("moveRepositoryName", "Repository must not be null");
    }
    final String originalBlobStore =
        (String)repository.getConfiguration().getAttributes().get("storage").get("blobStoreName");
    // StringUtils.equals treats two nulls as equal, so a null target with no configured blob store
    // is also rejected, while a single null passes.
    if (StringUtils.equals(originalBlobStore, targetBlobstore)) {
      throw new ValidationErrorsException("blobStoreName",
          "Task was configured to move contents to the same blobstore");
    }
  }
}
