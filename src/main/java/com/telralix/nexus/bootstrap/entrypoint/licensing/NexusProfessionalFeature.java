package com.telralix.nexus.bootstrap.entrypoint.licensing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.licensing.feature.Feature;

/**
 * The Nexus Professional feature, which keeps the sub-features licensed with it.
 */
public class NexusProfessionalFeature
{
  /**
   * Copy-on-write, so the list can be iterated while features register.
   */
  private final List<Feature> subFeatures = new CopyOnWriteArrayList<>();

  public void registerSubFeature(final Feature feature) {
    subFeatures.add(feature);
  }

  /**
   * The live list, so callers also see later registrations.
   */
  public List<Feature> getSubFeatures() {
    return subFeatures;
  }
}
