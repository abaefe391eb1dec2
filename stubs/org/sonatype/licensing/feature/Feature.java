// Stand-in for Nexus Repository Manager's licensing: a feature that a licence may grant.
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();

  String getName();

  String getDescription();

  String getShortName();
}
