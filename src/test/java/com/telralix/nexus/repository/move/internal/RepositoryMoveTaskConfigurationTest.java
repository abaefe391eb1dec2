/*
 * Validating a move task configuration must fail with ValidationErrorsException when the target is
 * the repository's current blob store, and pass for another store.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Test;
import org.sonatype.nexus.rest.ValidationErrorsException;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;

public class RepositoryMoveTaskConfigurationTest
{
  /**
   * Each call builds a fresh data-session wiring with repository raw on SOURCE, so the tests share
   * nothing; moveRepositoryName and moveTargetBlobstore carry repository and target.
   */
  private static RepositoryMoveTaskConfiguration configuration(final String target) throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    example.createRepository("raw", "hosted", 1);
    RepositoryMoveTaskConfiguration configuration = new RepositoryMoveTaskConfiguration(example.repositoryManager);
    configuration.setId("task");
    configuration.setTypeId("repository.move");
    configuration.setString("moveRepositoryName", "raw");
    configuration.setString("moveTargetBlobstore", target);
    return configuration;
  }

  @Test(expected = ValidationErrorsException.class)
  public void refusesTheRepositorysOwnBlobStore() throws Exception {
    configuration(SOURCE).validate();
  }

  @Test
  public void acceptsAnotherBlobStore() throws Exception {
    configuration(TARGET).validate();
  }
}
