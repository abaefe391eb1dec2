// Stand-in for Nexus Repository Manager's repository: its type, format, configuration and attached facets.
package org.sonatype.nexus.repository;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.config.Configuration;

public class Repository
{
  private final Type type;

  private final Format format;

  private volatile Configuration configuration;

  private final Map<Class<?>, Object> facets = new ConcurrentHashMap<>();

  public Repository(final Type type, final Format format, final Configuration configuration) {
    this.type = Preconditions.checkNotNull(type);
    this.format = Preconditions.checkNotNull(format);
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  public String getName() {
    return configuration.getRepositoryName();
  }

  public Type getType() {
    return type;
  }

  public Format getFormat() {
    return format;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final Configuration configuration) {
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  public void attach(final Object facet) {
    facets.put(facet.getClass(), facet);
  }

  /**
   * A missing facet gives null here, unlike Nexus, which throws MissingFacetException.
   */
  public <T> T facet(final Class<T> type) {
    return type.cast(facets.get(type));
  }
}
