/*
 * Switches a repository to the DENY write policy for a move and later restores the earlier policy,
 * which is kept in the task's own configuration under previousWritePolicy. After changing that
 * value, each method reschedules the task with its current schedule so the scheduler holds the
 * updated configuration. markRepositoryReadonly has to run before restoreRepositoryWritePolicy for
 * the original policy to come back; without a saved value, restore falls back to ALLOW_ONCE.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.WritePolicy;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;

/**
 * A set of service methods dealing with repository write policies our moving mechanisms need.
 */
@Named
@Singleton
public class WritePolicyService
    extends ComponentSupport
{
  @VisibleForTesting
  protected static final String PREVIOUS_WRITE_POLICY = "previousWritePolicy";

  private final RepositoryManager repositoryManager;

  private final TaskScheduler taskScheduler;

  @Inject
  public WritePolicyService(final RepositoryManager repositoryManager, final TaskScheduler taskScheduler) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  /**
   * Saves the current policy only when none is saved yet, so repeated calls keep the original. If
   * the repository starts as ALLOW, the first call saves "ALLOW" and sets DENY, and a second call
   * only reapplies DENY. A later restore then returns ALLOW rather than DENY.
   */
  public void markRepositoryReadonly(TaskConfiguration taskConfiguration, String repositoryName) {
    if (taskConfiguration.getString(PREVIOUS_WRITE_POLICY) == null) {
      Repository repository = repositoryManager.get(repositoryName);
      Map<String, Object> attributes = repository.getConfiguration().getAttributes().get("storage");
      String previousWritePolicy = (String) attributes.get("writePolicy");
      taskConfiguration.setString(PREVIOUS_WRITE_POLICY, previousWritePolicy);
      taskScheduler.scheduleTask(taskConfiguration, taskScheduler.getTaskById(taskConfiguration.getId()).getSchedule());
    }
    updateRepository(repositoryName, WritePolicy.DENY);
  }

  public void restoreRepositoryWritePolicy(TaskConfiguration taskConfiguration, String repositoryName) {
    // valueOf needs an exact enum constant name; the saved value is cleared after use so the next
    // mark saves the policy afresh.
    String writePolicy = taskConfiguration.getString(PREVIOUS_WRITE_POLICY);
    WritePolicy oldWritePolicy = WritePolicy.ALLOW_ONCE;
    if (writePolicy != null) {
      oldWritePolicy = WritePolicy.valueOf(writePolicy);
      taskConfiguration.setString(PREVIOUS_WRITE_POLICY, null);
      taskScheduler.scheduleTask(taskConfiguration, taskScheduler.getTaskById(taskConfiguration.getId()).getSchedule());
    }
    updateRepository(repositoryName, oldWritePolicy);
  }

  /**
   * Edits the "storage" map of the repository's configuration in place, stores the policy's name,
   * and pushes that configuration to the repository manager; failures are logged and rethrown as a
   * RuntimeException.
   */
  private void updateRepository(final String repositoryName, final WritePolicy writePolicy) {
    Repository repository = repositoryManager.get(repositoryName);
    Map<String, Object> attributes = repository.getConfiguration().getAttributes().get("storage");
    attributes.put("writePolicy", writePolicy.name());
    try {
      repositoryManager.update(repository.getConfiguration());
    }
    catch (Exception e) {
      String error = String.format("Unable to apply write policy (%s) to repository %s", writePolicy, repositoryName);
      log.error(error, e);
      throw new RuntimeException(error, e);
    }
  }
}
