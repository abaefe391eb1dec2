/*
 * Holds the settings of a repository move task (repository name, source and target blob store) as
 * a TaskConfiguration and checks them in validate against the live repositories, blob stores,
 * other move tasks and any recorded unfinished move. The second constructor copies an existing
 * task's settings so RepositoryMoveTask can read them through the getters. validate throws
 * ValidationErrorsException keyed to the offending setting at the first failed check, then runs
 * the extra validators, and only if all pass does it overwrite moveInitialBlobstore with the blob
 * store the repository actually uses.
 */
package com.telralix.nexus.repository.move.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.move.RepositoryMover;

import java.util.List;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.TaskConfiguration;

public class RepositoryMoveTaskConfiguration
    extends TaskConfiguration
{
  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore;

  private final RepositoryMover repositoryMover;

  private final List<RepositoryMoveTaskValidator> validators;

  /**
   * The collaborators are needed only by validate; the getters read plain settings and work
   * without them.
   */
  public RepositoryMoveTaskConfiguration(final RepositoryManager repositoryManager,
                                         final BlobStoreManager blobStoreManager,
                                         final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore,
                                         final RepositoryMover repositoryMover,
                                         final List<RepositoryMoveTaskValidator> validators)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.changeRepositoryBlobStoreStore = Preconditions.checkNotNull(changeRepositoryBlobStoreStore);
    this.repositoryMover = Preconditions.checkNotNull(repositoryMover);
    this.validators = Preconditions.checkNotNull(validators);
  }

  public RepositoryMoveTaskConfiguration(final RepositoryManager repositoryManager,
                                         final BlobStoreManager blobStoreManager,
                                         final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore,
                                         final RepositoryMover repositoryMover,
                                         final List<RepositoryMoveTaskValidator> validators,
                                         final TaskConfiguration taskConfiguration) {
    this(repositoryManager, blobStoreManager, changeRepositoryBlobStoreStore, repositoryMover, validators);
    // Copies every entry of the given task configuration, not just the three move keys, so
    // super.validate and the getters see the same values as the original task.
    this.addAll(taskConfiguration.asMap());
  }

  public String getRepositoryName() {
    return getString("moveRepositoryName");
  }

  public String getSourceBlobStore() {
    return getString("moveInitialBlobstore");
  }

  public void setSourceBlobStore(String sourceBlobStoreName) {
    setString("moveInitialBlobstore", sourceBlobStoreName);
  }

  public String getTargetBlobStore() {
    return getString("moveTargetBlobstore");
  }

  @Override
  public void validate() {
    // Base TaskConfiguration rules are checked before any move-specific check.
    super.validate();

    String repositoryName = getRepositoryName();
    String targetBlobStoreName = getTargetBlobStore();

    if (repositoryName == null) {
      throw new ValidationErrorsException("moveRepositoryName", "Repository name must not be null");
    }

    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new ValidationErrorsException("moveRepositoryName", "Repository must not be null");
    }

    // The source is taken from the repository's storage attributes, not from moveInitialBlobstore;
    // any value a caller put under that key is ignored here and replaced at the end of validate.
    String sourceBlobStoreName = (String) repository.getConfiguration().attributes("storage").get("blobStoreName");

    if (sourceBlobStoreName == null) {
      throw new ValidationErrorsException("moveInitialBlobstore", "Source BlobStore name must not be null");
    }

    BlobStore sourceBlobStore = blobStoreManager.get(sourceBlobStoreName);

    if (sourceBlobStore == null) {
      throw new ValidationErrorsException("moveInitialBlobstore", "Source BlobStore must not be null");
    }

    if (targetBlobStoreName == null) {
      throw new ValidationErrorsException("moveTargetBlobstore", "Target BlobStore name must not be null");
    }

    BlobStore targetBlobStore = blobStoreManager.get(targetBlobStoreName);

    if (targetBlobStore == null) {
      throw new ValidationErrorsException("moveTargetBlobstore", "Target BlobStore must not be null");
    }

    // Target checks run in this order: storage available, then groupable, then writable, so a
    // target failing several reports only the first.
    if (!targetBlobStore.isStorageAvailable()) {
      throw new ValidationErrorsException("moveTargetBlobstore", String.format("Target BlobStore %s does not have available storage",
          targetBlobStoreName));
    }

    // A blob store that reports isGroupable false is rejected as a source, with the message naming
    // promoted or group stores.
    if (!sourceBlobStore.isGroupable()) {
      throw new ValidationErrorsException("moveInitialBlobstore", String.format("Source BlobStore %s must not be promoted or a group",
          sourceBlobStoreName));
    }

    if (!targetBlobStore.isGroupable()) {
      throw new ValidationErrorsException("moveTargetBlobstore", String.format("Target BlobStore %s must not be promoted or a group",
          targetBlobStoreName));
    }

    if (!targetBlobStore.isWritable()) {
      throw new ValidationErrorsException("moveTargetBlobstore", String.format("Target BlobStore %s is not Writable",
          targetBlobStoreName));
    }

    // The exception is thrown from inside the ifPresent lambda, which Java allows only because
    // ValidationErrorsException is unchecked; it propagates out of validate unchanged.
    blobStoreManager.getParent(sourceBlobStoreName).ifPresent(parent -> {
      throw new ValidationErrorsException(
          "moveInitialBlobstore", String.format("Source BlobStore %s must not be a member of a group (%s)", sourceBlobStoreName, parent)
      );
    });
    blobStoreManager.getParent(targetBlobStoreName).ifPresent(parent -> {
      throw new ValidationErrorsException(
          "moveTargetBlobstore", String.format("Target BlobStore %s must not be a member of a group (%s)", targetBlobStoreName, parent)
      );
    });

    // check there is not already another move task defined for this repository
    if (!repositoryMover.findMoveTasks(repositoryName, this.getId()).isEmpty()) {
      // Any move task found for the repository, given this task's id, blocks validation,
      // regardless of its target.
      throw new ValidationErrorsException("moveTargetBlobstore",
          String.format("Repository %s already has a move task created", repositoryName));
    }

    // an unfinished previous move only allows its recorded source or target as the new target
    ChangeRepositoryBlobStoreConfiguration moveRecord = changeRepositoryBlobStoreStore.findByRepositoryName(repositoryName);
    // Without a record, the target must differ from the current store ignoring case: source
    // "default" with target "Default" is rejected. With a record whose source is "a" and target is
    // "b", a new target of "a" or "b" passes and "c" is rejected.
    if (moveRecord == null) {
      // then we also need to make sure that the target does not equal the current
      if (sourceBlobStoreName.equalsIgnoreCase(targetBlobStoreName)) {
        throw new ValidationErrorsException(
            "moveTargetBlobstore",
            String.format("This task must have a target that differs from the current Repository BlobStore (%s)", sourceBlobStoreName)
        );
      }
    } else {
      // allows moving a repository back to the original pointed target or the source
      if (!targetBlobStoreName.equalsIgnoreCase(moveRecord.getTargetBlobStoreName()) &&
          !targetBlobStoreName.equalsIgnoreCase(moveRecord.getSourceBlobStoreName())) {
        throw new ValidationErrorsException("moveTargetBlobstore",
            String.format("Repository %s already has a Move Task started and not yet completed", repositoryName));
      }
    }

    // Run through all validators to do a pre-update validation
    for (RepositoryMoveTaskValidator validator: validators) {
      // Validators run after the built-in checks but before the source is set, so at this point
      // they still see moveInitialBlobstore as the caller supplied it.
      validator.validate(this);
    }

    // set the source blob store from the repository's stored configuration
    setSourceBlobStore(sourceBlobStoreName);
  }
}
