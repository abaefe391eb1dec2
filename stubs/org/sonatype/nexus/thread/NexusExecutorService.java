// Stand-in for Nexus Repository Manager's subject-aware executor: no security subject here, so the executor as is.
package org.sonatype.nexus.thread;

import java.util.concurrent.ExecutorService;

public final class NexusExecutorService
{
  private NexusExecutorService() {
  }

  /**
   * Returns the delegate unwrapped, unlike Nexus, which wraps it so tasks run as the current
   * security subject.
   */
  public static ExecutorService forCurrentSubject(final ExecutorService delegate) {
    return delegate;
  }
}
