// Stand-in for Nexus Repository Manager's scheduling: a task's id, type, name and string settings.
package org.sonatype.nexus.scheduling;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds all settings as strings in one map; setting null removes the key, and validate requires
 * only an id and a type id.
 */
public class TaskConfiguration
{
  private static final String ID_KEY = ".id";

  private static final String TYPE_ID_KEY = ".typeId";

  private static final String NAME_KEY = ".name";

  private final Map<String, String> values = new HashMap<>();

  public String getId() {
    return getString(ID_KEY);
  }

  public void setId(final String id) {
    setString(ID_KEY, id);
  }

  public String getTypeId() {
    return getString(TYPE_ID_KEY);
  }

  public void setTypeId(final String typeId) {
    setString(TYPE_ID_KEY, typeId);
  }

  public String getName() {
    return getString(NAME_KEY);
  }

  public void setName(final String name) {
    setString(NAME_KEY, name);
  }

  public String getString(final String key) {
    return values.get(key);
  }

  public void setString(final String key, final String value) {
    if (value == null) {
      values.remove(key);
    }
    else {
      values.put(key, value);
    }
  }

  public Map<String, String> asMap() {
    return new HashMap<>(values);
  }

  public void addAll(final Map<String, String> map) {
    values.putAll(map);
  }

  public void validate() {
    Preconditions.checkState(getId() != null, "Task id is not set");
    Preconditions.checkState(getTypeId() != null, "Task type id is not set");
  }
}
