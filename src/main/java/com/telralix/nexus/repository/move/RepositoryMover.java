package com.telralix.nexus.repository.move;

import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import java.util.List;

import org.sonatype.nexus.scheduling.TaskInfo;

/**
 * Moves a repository's blobs to another blobstore. The move is recorded by initialize and cleared
 * by cleanup.
 */
public interface RepositoryMover
{
  /**
   * Record that the repository's blobs are being moved between the given blobstores.
   */
  void initialize(final String repositoryName, final String existingBlobStore, final String destinationBlobStore);

  /**
   * Clear the repository moving state.
   */
  void cleanup(String repositoryName);
  
  /**
   * Find the move tasks for the repository, excluding the task with the given id.
   */
  List<TaskInfo> findMoveTasks(final String repositoryName, final String taskId);

  /**
   * Move the blobs.
   * @param task The task moving blobs.
   * @param repositoryName The name of the repository for which to move assets.
   * @param sourceBlobStoreName The name of the existing repository blobstore.
   * @param quiet true to skip blobs that are missing from the source blobstore
   */
  void moveBlobs(RepositoryMoveTask task, String repositoryName, String sourceBlobStoreName, boolean quiet) throws InterruptedException;

  /**
   * Switch the repository's storage configuration to name the given blobstore.
   */
  void updateRepositoryBlobstoreConfiguration(String repositoryName, String destinationBlobstore);

  /**
   * Check whether the repository can be moved between the given blobstores.
   */
  void validateRepositoryMove(String repositoryName, String existingBlobStore, String destinationBlobStore);
}
