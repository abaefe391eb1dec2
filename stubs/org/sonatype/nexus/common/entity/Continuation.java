// Stand-in for Nexus Repository Manager's entity API: one page of results and the token of the next.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}
