// Stand-in for Nexus Repository Manager's capability registry: the capabilities added, by type.
package org.sonatype.nexus.capability;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityRegistry
{
  private final List<String> types = new CopyOnWriteArrayList<>();

  public void add(final String type, final boolean enabled, final String notes, final Map<String, String> properties) {
    // Only the type is kept; Nexus also stores the enabled flag, notes and properties.
    types.add(type);
  }

  public long count(final String type) {
    return types.stream().filter(type::equals).count();
  }
}
