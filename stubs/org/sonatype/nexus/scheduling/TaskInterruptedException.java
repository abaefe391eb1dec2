// Stand-in for Nexus Repository Manager's scheduling: a task stopped before its end.
package org.sonatype.nexus.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  private final boolean canceled;

  public TaskInterruptedException(final String message, final boolean canceled) {
    super(message);
    this.canceled = canceled;
  }

  public boolean isCanceled() {
    return canceled;
  }
}
