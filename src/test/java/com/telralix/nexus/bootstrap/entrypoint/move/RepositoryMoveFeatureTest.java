/*
 * Builds the current and the older repository-move feature against one professional feature. It
 * checks that both are registered, with the same id, names and description.
 */
package com.telralix.nexus.bootstrap.entrypoint.move;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;

import java.util.List;

import org.junit.Test;
import org.sonatype.licensing.feature.Feature;

import static org.junit.Assert.assertEquals;

public class RepositoryMoveFeatureTest
{
  @Test
  public void bothFeaturesRegisterAsSubFeaturesOfNexusProfessional() {
    NexusProfessionalFeature professional = new NexusProfessionalFeature();
    Feature feature = new RepositoryMoveFeature(professional);
    Feature older = new com.telralix.nexus.repository.move.internal.RepositoryMoveFeature(professional);

    // List.of equality also checks order: the feature constructed first is listed first.
    assertEquals(List.of(feature, older), professional.getSubFeatures());
    for (Feature registered : professional.getSubFeatures()) {
      assertEquals("repositoryMove", registered.getId());
      assertEquals("Repository Move", registered.getName());
      assertEquals("Repository Move", registered.getShortName());
      assertEquals("Repository Move Plugin", registered.getDescription());
    }
  }
}
