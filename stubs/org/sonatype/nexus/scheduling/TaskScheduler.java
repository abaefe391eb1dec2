// Stand-in for Nexus Repository Manager's task scheduler: scheduled tasks kept in memory by id.
package org.sonatype.nexus.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps copied task configurations by id in memory and never runs any task.
 */
public class TaskScheduler
{
  private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

  public List<TaskInfo> listsTasks() {
    return new ArrayList<>(tasks.values());
  }

  public TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    TaskConfiguration saved = new TaskConfiguration();
    saved.addAll(configuration.asMap());
    TaskInfo taskInfo = new TaskInfo(saved, schedule);
    tasks.put(saved.getId(), taskInfo);
    return taskInfo;
  }

  public TaskInfo getTaskById(final String id) {
    return tasks.get(id);
  }

  public boolean removeTask(final String id) {
    return tasks.remove(id) != null;
  }
}
