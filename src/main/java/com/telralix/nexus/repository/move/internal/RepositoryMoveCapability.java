package com.telralix.nexus.repository.move.internal;

/**
 * The capability that the repository move plug-in boots.
 */
public class RepositoryMoveCapability
{
  /**
   * Type under which the booter registers the capability. Main and the booter test count it.
   */
  public static final String TYPE = "repository.move";
}
