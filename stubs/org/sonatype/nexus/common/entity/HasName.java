// Stand-in for Nexus Repository Manager's entity API: an entity known by its name.
package org.sonatype.nexus.common.entity;

public interface HasName
{
  String getName();
}
