// Stand-in for Nexus Repository Manager's repository formats: the format's name.
package org.sonatype.nexus.repository;

import com.google.common.base.Preconditions;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = Preconditions.checkNotNull(value);
  }

  public String getValue() {
    return value;
  }
}
