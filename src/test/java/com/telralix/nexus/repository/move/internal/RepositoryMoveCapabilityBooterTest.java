/*
 * Boots the move capability twice into one registry and expects a single capability of its type,
 * so a repeated boot adds no duplicate.
 */
package com.telralix.nexus.repository.move.internal;

import org.junit.Test;
import org.sonatype.nexus.capability.CapabilityRegistry;

import static org.junit.Assert.assertEquals;

public class RepositoryMoveCapabilityBooterTest
{
  @Test
  public void bootAddsTheCapabilityOnce() throws Exception {
    CapabilityRegistry registry = new CapabilityRegistry();
    RepositoryMoveCapabilityBooter booter = new RepositoryMoveCapabilityBooter();

    booter.boot(registry);
    booter.boot(registry);

    assertEquals(1, registry.count(RepositoryMoveCapability.TYPE));
  }
}
