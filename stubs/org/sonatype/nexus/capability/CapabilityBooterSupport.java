// Stand-in for Nexus Repository Manager's capability booter base: boots once the registry is up, adding a capability only when none of its type exists.
package org.sonatype.nexus.capability;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class CapabilityBooterSupport
    extends ComponentSupport
{
  public void start(final CapabilityRegistry registry) throws Exception {
    boot(registry);
  }

  protected abstract void boot(CapabilityRegistry registry) throws Exception;

  protected void maybeAddCapability(final CapabilityRegistry registry,
                                    final String type,
                                    final boolean enabled,
                                    final String notes,
                                    final Map<String, String> properties)
  {
    if (registry.count(type) == 0) {
      log.info("Adding capability {}", type);
      registry.add(type, enabled, notes, properties);
    }
  }
}
