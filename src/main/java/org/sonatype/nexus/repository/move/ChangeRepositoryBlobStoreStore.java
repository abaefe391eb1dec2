package org.sonatype.nexus.repository.move;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Data access to the current movements of repository blobs to new blobstores
 *
 */
public interface ChangeRepositoryBlobStoreStore
{
  /**
   * List all blobstore changes.
   */
  List<ChangeRepositoryBlobStoreConfiguration> list();

  /**
   * Add new change blobstore config.
   */
  void create(final ChangeRepositoryBlobStoreConfiguration configuration);

  /**
   * Find change blobstore config by repository name.
   */
  @Nullable
  ChangeRepositoryBlobStoreConfiguration findByRepositoryName(final String repositoryName);

  /**
   * Find change blobstore config by blobstore name.
   */
  @Nullable
  List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(final String blobstoreName);

  /**
   * Add new change blobstore.
   */
  void add(final String repositoryName, final String sourceBlobstoreName, final String targetBlobstoreName);

  /**
   * Update change blobstore.
   */
  void update(final String repositoryName, final String sourceBlobstoreName, final String targetBlobstoreName);

  /**
   * Delete change blobstore.
   */
  void remove(final String repositoryName);
}
