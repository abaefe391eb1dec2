// Stand-in for Nexus Repository Manager's task base: configured by the scheduler, run through call, cancelled on request.
package org.sonatype.nexus.scheduling;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * configure must come before getId or getName; call only runs execute, and cancel only sets a flag
 * read by isCanceled.
 */
public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private TaskConfiguration configuration;

  private volatile boolean canceled;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  protected TaskConfiguration taskConfiguration() {
    return configuration;
  }

  public String getId() {
    return configuration.getId();
  }

  public String getName() {
    return configuration.getName();
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public Object call() throws Exception {
    return execute();
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
