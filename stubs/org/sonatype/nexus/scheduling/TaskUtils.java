// Stand-in for Nexus Repository Manager's task utilities: refuses to run beside a running task that works on the same things.
package org.sonatype.nexus.scheduling;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * Throws IllegalStateException when another running task of a listed type has a configuration
 * value among those given for the same key.
 */
public class TaskUtils
{
  private final TaskScheduler taskScheduler;

  public TaskUtils(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  public void checkForConflictingTasks(final String taskId,
                                       final String taskName,
                                       final List<String> conflictingTypeIds,
                                       final Map<String, List<String>> conflictingConfiguration)
  {
    for (TaskInfo taskInfo : taskScheduler.listsTasks()) {
      if (taskInfo.getId().equals(taskId) || !taskInfo.isRunning() ||
          !conflictingTypeIds.contains(taskInfo.getTypeId())) {
        continue;
      }
      conflictingConfiguration.forEach((key, values) -> {
        String value = taskInfo.getConfiguration().getString(key);
        if (value != null && values.contains(value)) {
          throw new IllegalStateException(String.format("Task %s cannot run while task %s (%s) uses %s %s",
              taskName, taskInfo.getConfiguration().getName(), taskInfo.getTypeId(), key, value));
        }
      });
    }
  }
}
