package com.telralix.nexus.repository.move.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityBooterSupport;
import org.sonatype.nexus.capability.CapabilityRegistry;

/**
 * Capability booter for repository move; ensures a single capability of {@link RepositoryMoveCapability#TYPE}
 * is loaded.
 */
@Named
@Singleton
public class RepositoryMoveCapabilityBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    // Adds one enabled capability of this type only when the registry does not already hold one.
    maybeAddCapability(registry, RepositoryMoveCapability.TYPE, true, null, null);
  }
}
