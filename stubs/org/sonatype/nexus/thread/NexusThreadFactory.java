// Stand-in for Nexus Repository Manager's thread factory: numbered threads named for their pool.
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final String namePrefix;

  private final AtomicInteger counter = new AtomicInteger();

  public NexusThreadFactory(final String poolId, final String name) {
    this.namePrefix = poolId + "-" + name + "-";
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, namePrefix + counter.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
