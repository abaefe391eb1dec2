// Stand-in for Nexus Repository Manager's scheduling: a scheduled task, its configuration, schedule and whether it runs.
package org.sonatype.nexus.scheduling;

import com.google.common.base.Preconditions;

/**
 * Pairs a task's configuration and schedule with a running flag that changes only through
 * setRunning.
 */
public class TaskInfo
{
  private final TaskConfiguration configuration;

  private final Schedule schedule;

  private volatile boolean running;

  public TaskInfo(final TaskConfiguration configuration, final Schedule schedule) {
    this.configuration = Preconditions.checkNotNull(configuration);
    this.schedule = Preconditions.checkNotNull(schedule);
  }

  public String getId() {
    return configuration.getId();
  }

  public String getTypeId() {
    return configuration.getTypeId();
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(final boolean running) {
    this.running = running;
  }
}
