package com.telralix.nexus.repository.move.example;

import java.util.Properties;

/**
 * The start's wiring with a licence verifier that grants, no delay before cleanup, started.
 */
public final class Wiring
{
  private Wiring() {
  }

  public static RepositoryMoveExample licensed(final boolean orient) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("nexus.orient.enabled", String.valueOf(orient));
    // No delay, so tests do not wait before cleanup.
    properties.setProperty("nexus.repository.move.delaySecondsBeforeCleanup", "0");
    // This verifier grants every feature, so licence checks pass.
    RepositoryMoveExample example = new RepositoryMoveExample(properties, feature -> true);
    example.start();
    return example;
  }
}
