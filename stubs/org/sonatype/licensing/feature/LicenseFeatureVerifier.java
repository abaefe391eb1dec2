// Stand-in for Nexus Repository Manager's licensing: tells whether the installed licence grants a feature.
package org.sonatype.licensing.feature;

public interface LicenseFeatureVerifier
{
  boolean verify(Feature feature);
}
