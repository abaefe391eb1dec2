// Stand-in for Nexus Repository Manager's repository types: hosted, proxy or group.
package org.sonatype.nexus.repository;

import com.google.common.base.Preconditions;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = Preconditions.checkNotNull(value);
  }

  public String getValue() {
    return value;
  }
}
