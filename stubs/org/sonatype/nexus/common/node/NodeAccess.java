// Stand-in for Nexus Repository Manager's node access: this node's id and whether it runs in a cluster.
package org.sonatype.nexus.common.node;

import com.google.common.base.Preconditions;

public class NodeAccess
{
  private final String id;

  private final boolean clustered;

  public NodeAccess(final String id, final boolean clustered) {
    this.id = Preconditions.checkNotNull(id);
    this.clustered = clustered;
  }

  public String getId() {
    return id;
  }

  public boolean isClustered() {
    return clustered;
  }
}
