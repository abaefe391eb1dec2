// Stand-in for Nexus Repository Manager's unit of work: the thread's current work, paused and resumed.
package org.sonatype.nexus.transaction;

public final class UnitOfWork
{
  private static final ThreadLocal<UnitOfWork> CURRENT = new ThreadLocal<>();

  public static UnitOfWork pause() {
    UnitOfWork existing = CURRENT.get();
    CURRENT.remove();
    return existing;
  }

  public static void resume(final UnitOfWork unitOfWork) {
    if (unitOfWork == null) {
      CURRENT.remove();
    }
    else {
      CURRENT.set(unitOfWork);
    }
  }
}
