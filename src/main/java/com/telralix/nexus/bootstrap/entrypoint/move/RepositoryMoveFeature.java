/*
 * Declares the licensing feature for moving a repository's blobs between blob stores. The
 * constructor registers it as a sub-feature of the professional feature, and its getters return a
 * fixed id plus a name, short name and description read once from a message bundle with English
 * defaults.
 */
package com.telralix.nexus.bootstrap.entrypoint.move;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(RepositoryMoveFeature.ID)
@Scope(SCOPE_SINGLETON)
public class RepositoryMoveFeature
    extends AbstractNexusFeature
{
  /**
   * ID is both the value getId returns and the bean qualifier, so lookups by qualifier and by
   * feature id use the same string.
   */
  public static final String ID = "repositoryMove";

  @Autowired
  public RepositoryMoveFeature(final NexusProfessionalFeature feature) {
    // Registration runs in the constructor, so the feature is attached as soon as the container
    // creates this bean, and the professional feature bean must be created first.
    feature.registerSubFeature(this);
  }

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * Static fields initialize in textual order, so messages must stay declared above these three;
   * moved below them, messages would still be null here and class initialization would fail.
   */
  private static final String DESCRIPTION = messages.description();
  private static final String NAME = messages.name();
  private static final String SHORT_NAME = messages.shortName();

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
}
