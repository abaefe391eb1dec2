// Stand-in for Nexus Repository Manager's OrientDB naming: the name of an index over a class's properties.
package org.sonatype.nexus.orient;

import java.util.ArrayList;
import java.util.List;

public class OIndexNameBuilder
{
  private String type;

  private final List<String> properties = new ArrayList<>();

  public OIndexNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public OIndexNameBuilder property(final String property) {
    properties.add(property);
    return this;
  }

  public String build() {
    return type + "_" + String.join("_", properties) + "_idx";
  }
}
