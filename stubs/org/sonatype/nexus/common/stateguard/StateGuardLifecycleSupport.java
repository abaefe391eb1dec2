// Stand-in for Nexus Repository Manager's lifecycle base: start and stop run the component's own hooks.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;

public class StateGuardLifecycleSupport
    extends ComponentSupport
{
  private volatile boolean started;

  public synchronized void start() throws Exception {
    doStart();
    started = true;
  }

  public synchronized void stop() throws Exception {
    doStop();
    started = false;
  }

  public boolean isStarted() {
    return started;
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
