// Stand-in for Nexus Repository Manager's entity API: the id of a stored entity.
package org.sonatype.nexus.common.entity;

import com.google.common.base.Preconditions;

public class EntityId
{
  private final String value;

  public EntityId(final String value) {
    this.value = Preconditions.checkNotNull(value);
  }

  public String getValue() {
    return value;
  }
}
