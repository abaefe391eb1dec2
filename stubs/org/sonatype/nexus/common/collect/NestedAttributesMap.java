// Stand-in for Nexus Repository Manager's attribute map: typed reads and writes on one map of the configuration.
package org.sonatype.nexus.common.collect;

import com.google.common.base.Preconditions;

import java.util.Map;

public class NestedAttributesMap
{
  private final Map<String, Object> backing;

  public NestedAttributesMap(final Map<String, Object> backing) {
    this.backing = Preconditions.checkNotNull(backing);
  }

  public Object get(final String key) {
    return backing.get(key);
  }

  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  public <T> T get(final String key, final Class<T> type, final T defaultValue) {
    T value = get(key, type);
    return value == null ? defaultValue : value;
  }

  public void set(final String key, final Object value) {
    backing.put(key, value);
  }
}
