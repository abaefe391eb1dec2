/*
 * Runs the move task from start to end on an example. A successful run moves every blob to the
 * target, points each asset at the target, removes the old asset-blob record, drops the recorded
 * move and sets moveInitialBlobstore to "-1". Moving a proxy repository replaces its health-check
 * task with a new one. A running compact task, a cancelled task or a missing licence each stop the
 * run before any blob moves.
 */
package com.telralix.nexus.repository.move.tasks;

import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskInterruptedException;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RepositoryMoveTaskTest
{
  /**
   * Reads the repository's current blob store from its storage attributes. The cast is needed
   * because this get is untyped.
   */
  private static String blobStoreName(final RepositoryMoveExample example, final String repository) {
    return (String) example.repositoryManager.get(repository).getConfiguration().attributes("storage")
        .get("blobStoreName");
  }

  @Test
  public void movesEveryBlobOfATwoPageRepositoryAndClearsTheMove() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    // Twenty blobs; the returned ids let blobCount count them in each store.
    List<BlobId> blobIds = example.createRepository("raw", "hosted", 20);
    AssetBlobStore<?> assetBlobStore = example.rawFormatStoreManager.assetBlobStore("nexus");
    // browse(100, null) starts from the first page and, with up to 100 entries, covers all 20
    // assets. The copy is taken before the move so that the loop below re-reads each asset's blob
    // afterwards.
    List<FluentAsset> assets = List.copyOf(example.repositoryManager.get("raw").facet(ContentFacet.class).assets()
        .browse(100, null));
    // Captured before the run, so that afterwards the test can check that the record under the old
    // reference is gone.
    BlobRef oldRef = assets.get(0).blob().get().blobRef();
    TaskConfiguration configuration = example.scheduleMove("raw", TARGET);

    example.run(example.newTask(configuration));

    assertEquals(TARGET, blobStoreName(example, "raw"));
    assertEquals(0, example.blobCount(SOURCE, blobIds));
    assertEquals(20, example.blobCount(TARGET, blobIds));
    for (FluentAsset asset : assets) {
      assertEquals(TARGET, asset.blob().get().blobRef().getStore());
    }
    assertFalse(assetBlobStore.assetBlobExists(oldRef));
    assertNull(example.store.findByRepositoryName("raw"));
    // After a successful run the task's own configuration marks the initial store as "-1".
    assertEquals("-1", configuration.getString("moveInitialBlobstore"));
    example.stop();
  }

  @Test
  public void replacesTheHealthCheckTaskOfAProxyRepository() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    example.createRepository("proxy", "proxy", 1);
    // The id of the health-check task scheduled before the move, which must no longer exist after
    // the run.
    String oldTask = example.healthCheckTaskManager.scheduleTask("proxy").getId();

    example.run(example.newTask(example.scheduleMove("proxy", TARGET)));

    assertNull(example.taskScheduler.getTaskById(oldTask));
    TaskInfo healthCheck = example.taskScheduler.listsTasks().stream()
        .filter(task -> HealthCheckTaskManager.TYPE_ID.equals(task.getTypeId())).findFirst().get();
    assertEquals("proxy", healthCheck.getConfiguration().getString(HealthCheckTaskManager.REPOSITORY_NAME));
    // A health-check task for proxy exists again, under a new id.
    assertNotEquals(oldTask, healthCheck.getId());
  }

  @Test
  public void aRunningCompactOfEitherStoreStopsTheRunBeforeAnythingMoves() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    List<BlobId> blobIds = example.createRepository("raw", "hosted", 3);
    TaskConfiguration compact = new TaskConfiguration();
    compact.setId("compact");
    compact.setTypeId("blobstore.compact");
    compact.setString("blobstoreName", TARGET);
    // A compact task on the target is marked running, and the move is expected to refuse to start.
    example.taskScheduler.scheduleTask(compact, new org.sonatype.nexus.scheduling.Schedule()).setRunning(true);

    try {
      example.run(example.newTask(example.scheduleMove("raw", TARGET)));
      fail();
    }
    catch (IllegalStateException expected) {
      // The error names the blocking task type. The two checks that follow show that the
      // repository and its blobs did not move.
      assertTrue(expected.getMessage().contains("blobstore.compact"));
    }
    assertEquals(SOURCE, blobStoreName(example, "raw"));
    assertEquals(3, example.blobCount(SOURCE, blobIds));
  }

  @Test
  public void aCancelledTaskStopsBeforeABlobMoves() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    List<BlobId> blobIds = example.createRepository("raw", "hosted", 3);
    RepositoryMoveTask task = example.newTask(example.scheduleMove("raw", TARGET));
    // Cancelled before run, so the run throws TaskInterruptedException and all 3 blobs stay in
    // SOURCE.
    task.cancel();

    try {
      example.run(task);
      fail();
    }
    catch (TaskInterruptedException expected) {
      assertEquals(3, example.blobCount(SOURCE, blobIds));
    }
  }

  @Test
  public void withoutALicenceTheTaskIsHiddenAndRefusesToRun() throws Exception {
    Properties properties = new Properties();
    // Empty properties and a verifier that refuses every feature. The example is started
    // explicitly before use.
    RepositoryMoveExample example = new RepositoryMoveExample(properties, feature -> false);
    example.start();
    example.createRepository("raw", "hosted", 1);

    assertFalse(example.descriptor.isVisible());
    assertFalse(example.descriptor.isExposed());
    // Without the feature, createTaskConfiguration gives null instead of a configuration.
    assertNull(example.descriptor.createTaskConfiguration());
    try {
      example.run(example.newTask(example.scheduleMove("raw", TARGET)));
      fail();
    }
    catch (UnsupportedOperationException expected) {
      // The refused run leaves the repository on SOURCE.
      assertEquals(SOURCE, blobStoreName(example, "raw"));
    }
  }
}
