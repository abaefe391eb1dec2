/*
 * Checks how the write-policy service marks repository raw read-only and restores it, keeping the
 * earlier policy in the move task's configuration.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WritePolicyServiceTest
{
  private RepositoryMoveExample example;

  private TaskConfiguration configuration;

  @Before
  public void setUp() throws Exception {
    example = Wiring.licensed(false);
    example.createRepository("raw", "hosted", 1);
    // Scheduled so that the scheduler holds the configuration, where savedPreviousPolicy reads it.
    configuration = example.scheduleMove("raw", RepositoryMoveExample.TARGET);
  }

  private String writePolicy() {
    return (String) example.repositoryManager.get("raw").getConfiguration().attributes("storage").get("writePolicy");
  }

  private String savedPreviousPolicy() {
    return example.taskScheduler.getTaskById(configuration.getId()).getConfiguration()
        .getString(WritePolicyService.PREVIOUS_WRITE_POLICY);
  }

  @Test
  public void markReadonlyKeepsTheFirstPolicyAndRestoreBringsItBack() {
    example.writePolicyService.markRepositoryReadonly(configuration, "raw");
    // Marked twice: the second call must not replace the saved ALLOW with DENY.
    example.writePolicyService.markRepositoryReadonly(configuration, "raw");

    assertEquals("DENY", writePolicy());
    assertEquals("ALLOW", savedPreviousPolicy());

    example.writePolicyService.restoreRepositoryWritePolicy(configuration, "raw");

    assertEquals("ALLOW", writePolicy());
    // Restoring clears the saved policy.
    assertNull(savedPreviousPolicy());
  }

  @Test
  public void restoreWithoutAKeptPolicyAllowsOnce() {
    // Restoring with nothing saved sets ALLOW_ONCE, not ALLOW.
    example.writePolicyService.restoreRepositoryWritePolicy(configuration, "raw");

    assertEquals("ALLOW_ONCE", writePolicy());
  }
}
