// Stand-in for Nexus Repository Manager's repository manager: repositories by name, and saving a new configuration.
package org.sonatype.nexus.repository.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;

public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  public Repository add(final Repository repository) {
    repositories.put(repository.getName(), repository);
    return repository;
  }

  public Repository get(final String name) {
    return name == null ? null : repositories.get(name);
  }

  public Repository update(final Configuration configuration) {
    Repository repository = repositories.get(configuration.getRepositoryName());
    if (repository == null) {
      throw new IllegalArgumentException("No repository " + configuration.getRepositoryName());
    }
    // Only the configuration is swapped here, while Nexus also stores it and restarts the
    // repository.
    repository.setConfiguration(configuration);
    return repository;
  }
}
