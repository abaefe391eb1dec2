// Stand-in for Nexus Repository Manager's repository configuration: the name and the attribute maps.
package org.sonatype.nexus.repository.config;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class Configuration
{
  private String repositoryName;

  private Map<String, Map<String, Object>> attributes = new HashMap<>();

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public NestedAttributesMap attributes(final String key) {
    return new NestedAttributesMap(attributes.computeIfAbsent(key, k -> new HashMap<>()));
  }

  public Configuration copy() {
    Configuration copy = new Configuration();
    copy.setRepositoryName(repositoryName);
    attributes.forEach((key, values) -> copy.attributes.put(key, new HashMap<>(values)));
    return copy;
  }
}
