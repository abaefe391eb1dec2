/*
 * Finds, removes and schedules a repository's health-check tasks in the shared scheduler. A task
 * belongs to a repository when its type id is healthcheck and its repositoryName string equals the
 * name. scheduleTask builds such a configuration with a random id and a default schedule.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import com.google.common.base.Preconditions;

import java.util.UUID;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.Schedule;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;

/**
 * Manages the health-check task of each repository.
 */
public class HealthCheckTaskManager
    extends ComponentSupport
{
  public static final String TYPE_ID = "healthcheck";

  public static final String REPOSITORY_NAME = "repositoryName";

  private final TaskScheduler taskScheduler;

  public HealthCheckTaskManager(final TaskScheduler taskScheduler) {
    // checkNotNull fails at construction on a null scheduler.
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  /**
   * Removes every listed health-check task of the repository; with none found the scheduler is
   * untouched. A null name throws NullPointerException once a health-check task is listed.
   */
  public void stopTask(final String repositoryName) {
    for (TaskInfo taskInfo : taskScheduler.listsTasks()) {
      if (TYPE_ID.equals(taskInfo.getTypeId()) &&
          repositoryName.equals(taskInfo.getConfiguration().getString(REPOSITORY_NAME))) {
        log.debug("Removing health check task {} of repository {}", taskInfo.getId(), repositoryName);
        taskScheduler.removeTask(taskInfo.getId());
      }
    }
  }

  public TaskInfo scheduleTask(final String repositoryName) {
    TaskConfiguration configuration = new TaskConfiguration();
    configuration.setId(UUID.randomUUID().toString());
    configuration.setTypeId(TYPE_ID);
    configuration.setName("Health check: " + repositoryName);
    configuration.setString(REPOSITORY_NAME, repositoryName);
    return taskScheduler.scheduleTask(configuration, new Schedule());
  }
}
