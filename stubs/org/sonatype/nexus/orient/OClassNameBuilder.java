// Stand-in for Nexus Repository Manager's OrientDB naming: the name of an entity class.
package org.sonatype.nexus.orient;

public class OClassNameBuilder
{
  private String type;

  public OClassNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public String build() {
    return type;
  }
}
