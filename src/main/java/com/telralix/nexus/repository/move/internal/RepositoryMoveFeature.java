/*
 * Defines the repository move feature for licensing, with ID serving as both its feature id and
 * its injection name. Constructing it through injection registers it as a sub-feature of the
 * professional feature, and its getters return display strings read once from a message bundle
 * when the class loads.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

/**
 * Feature definition of the repository move plugin.
 */
@Named(RepositoryMoveFeature.ID)
public class RepositoryMoveFeature
    extends AbstractNexusFeature
{
  public static final String ID = "repositoryMove";

  @Inject
  public RepositoryMoveFeature(NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens during construction, so every instance the injector creates adds itself
    // to the parent feature.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Repository Move Plugin")
    String description();

    @DefaultMessage("Repository Move")
    String name();

    @DefaultMessage("Repository Move")
    String shortName();
  }

  /**
   * Must stay above the string constants below, because static fields initialize in textual order
   * and those constants read from this bundle.
   */
  private static final Messages messages = I18N.create(Messages.class);

  private static final String DESCRIPTION = messages.description();

  private static final String NAME = messages.name();

  private static final String SHORT_NAME = messages.shortName();
}
