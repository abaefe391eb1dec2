/*
 * Runs a scheduled task that moves a repository's blobs from its current blob store to a target
 * blob store. execute checks the license and conflicting blob store tasks, copies the task
 * settings into a RepositoryMoveTaskConfiguration, and runs every validator on it. It then drives
 * RepositoryMover through validation, the configuration switch, initialization, a first move pass,
 * a configurable pause and a second pass, before marking the task complete and cleaning up. At the
 * end a proxy repository has its health-check task restarted. Prototype scope gives each task run
 * its own instance.
 */
package com.telralix.nexus.repository.move.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.move.RepositoryMoveFeature;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.repository.move.RepositoryMover;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nexus repository mover task.
 */
@ConditionalOnEdition(pro = true)
@Component
@Scope("prototype")
public class RepositoryMoveTask
    extends TaskSupport
    implements Cancelable
{
  private static final Messages messages = I18N.create(Messages.class);

  private final RepositoryMover repositoryMover;

  /**
   * Seconds to sleep between the two moveBlobs passes, 30 unless
   * nexus.repository.move.delaySecondsBeforeCleanup is set; zero or a negative value means no
   * wait, since TimeUnit.sleep does nothing for non-positive timeouts.
   */
  private final int delaySecondsBeforeCleanup;

  private final TaskUtils taskUtils;

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore;

  /**
   * Applied in execute to the configuration built from the task settings, before the repository or
   * any blob is changed.
   */
  private final List<RepositoryMoveTaskValidator> validators;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final RepositoryMoveFeature repositoryMoveFeature;

  private final HealthCheckTaskManager healthCheckTaskManager;

  @Inject
  public RepositoryMoveTask(final RepositoryMover repositoryMover,
                            @Value("${nexus.repository.move.delaySecondsBeforeCleanup:30}")
                            final int delaySecondsBeforeCleanup,
                            final TaskUtils taskUtils,
                            final RepositoryManager repositoryManager,
                            final BlobStoreManager blobStoreManager,
                            final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore,
                            final List<RepositoryMoveTaskValidator> validators,
                            final LicenseFeatureVerifier licenseFeatureVerifier,
                            final RepositoryMoveFeature repositoryMoveFeature,
                            final HealthCheckTaskManager healthCheckTaskManager)
  {
    this.repositoryMover = Preconditions.checkNotNull(repositoryMover);
    this.delaySecondsBeforeCleanup = delaySecondsBeforeCleanup;
    this.taskUtils = Preconditions.checkNotNull(taskUtils);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.changeRepositoryBlobStoreStore = Preconditions.checkNotNull(changeRepositoryBlobStoreStore);
    this.validators = Preconditions.checkNotNull(validators);
    this.licenseFeatureVerifier = Preconditions.checkNotNull(licenseFeatureVerifier);
    this.repositoryMoveFeature = Preconditions.checkNotNull(repositoryMoveFeature);
    this.healthCheckTaskManager = Preconditions.checkNotNull(healthCheckTaskManager);
  }

  /**
   * Hands taskUtils the three blob store task types that may clash with a move, plus a map from
   * each of their configuration keys (fromGroup, memberToRemove, blobstoreName) to both blob store
   * names of this move. Both names are read from this task's own settings, so any of those tasks
   * naming either the source or the target blob store is considered.
   */
  @VisibleForTesting
  void checkForConflicts() {
    String sourceBlobStore = getConfiguration().getString("moveInitialBlobstore");
    String targetBlobStore = getConfiguration().getString("moveTargetBlobstore");
    Map<String, List<String>> conflictingConfig = ImmutableMap.of("fromGroup", Arrays.asList(targetBlobStore, sourceBlobStore),
        "memberToRemove", Arrays.asList(targetBlobStore, sourceBlobStore),
        "blobstoreName", Arrays.asList(sourceBlobStore, targetBlobStore));
    taskUtils.checkForConflictingTasks(getId(), getName(),
        Arrays.asList("blobstore.group.memberRemoval", "blobstore.rebuildComponentDB", "blobstore.compact"),
        conflictingConfig);
  }

  @Override
  protected Object execute() throws Exception {
    // The license check comes first so an unlicensed run fails with UnsupportedOperationException
    // before conflicts are checked or anything is changed.
    if (!licenseFeatureVerifier.verify(repositoryMoveFeature)) throw new UnsupportedOperationException("Repository move feature is not supported");
    checkForConflicts();

    // The copy lets validators read moveRepositoryName, moveInitialBlobstore and
    // moveTargetBlobstore through typed getters rather than raw keys.
    RepositoryMoveTaskConfiguration configuration =
        new RepositoryMoveTaskConfiguration(repositoryManager, blobStoreManager, changeRepositoryBlobStoreStore, repositoryMover, validators, taskConfiguration());

    String repositoryName = configuration.getRepositoryName();
    String targetBlobStoreName = configuration.getTargetBlobStore();
    String initialBlobStoreName = configuration.getSourceBlobStore();

    // Run through all validators to do a pre-update validation
    for (RepositoryMoveTaskValidator validator: validators) {
      validator.validate(configuration);
    }

    // The repository's blob store configuration is pointed at the target before initialize and
    // before the first moveBlobs pass, which is called with the flag false.
    repositoryMover.validateRepositoryMove(repositoryName, initialBlobStoreName, targetBlobStoreName);
    repositoryMover.updateRepositoryBlobstoreConfiguration(repositoryName, targetBlobStoreName);
    repositoryMover.initialize(repositoryName, initialBlobStoreName, targetBlobStoreName);
    repositoryMover.moveBlobs(this, repositoryName, initialBlobStoreName, false);

    log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Waiting {} seconds before cleanup phase", delaySecondsBeforeCleanup);
    // InterruptedException from the sleep propagates out of execute, so an interrupted pause skips
    // the second pass, the completion marker and cleanup.
    TimeUnit.SECONDS.sleep(delaySecondsBeforeCleanup);

    // Second pass with the flag true; the lines after it are only reached if both passes return
    // normally.
    repositoryMover.moveBlobs(this, repositoryName, initialBlobStoreName, true);

    // mark this particular task as "complete" in the configuration
    getConfiguration().setString("moveInitialBlobstore", "-1");
    // Runs after moveInitialBlobstore was overwritten with -1 in the task's stored configuration,
    // and receives only the repository name.
    repositoryMover.cleanup(repositoryName);

    // if we are moving a proxy repository reset the healthcheck task
    Repository repository = repositoryManager.get(repositoryName);
    // Only a repository whose type value is exactly "proxy" has its health-check task stopped and
    // scheduled again; other types skip this step.
    if (repository.getType().getValue().equals("proxy")) {
      healthCheckTaskManager.stopTask(repositoryName);
      healthCheckTaskManager.scheduleTask(repositoryName);
    }

    // The task produces no result value.
    return null;
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  /**
   * Messages
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Run repository blobstore move task")
    String message();
  }
}
