/*
 * Tests the Orient wiring's mover and task: blobs move only for the named repository, finding a
 * repository's other move tasks, and a full run. Each test gets a fresh licensed Orient wiring and
 * stops it afterwards.
 */
package com.telralix.nexus.repository.move.internal.orient;

import com.orientechnologies.orient.core.index.OCompositeKey;
import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PagingRepositoryMoverTest
{
  private RepositoryMoveExample example;

  @Before
  public void setUp() throws Exception {
    example = Wiring.licensed(true);
  }

  @After
  public void tearDown() throws Exception {
    example.stop();
  }

  @Test
  public void movesTheBlobsOfTheRepositoryBucketOnlyAndRewritesTheirBlobRefs() throws Exception {
    List<BlobId> other = example.createRepository("other", "hosted", 5);
    List<BlobId> moved = example.createRepository("raw", "hosted", 20);
    // The configuration is switched to TARGET before the blobs move, the order this test
    // exercises.
    example.repositoryMover.updateRepositoryBlobstoreConfiguration("raw", TARGET);

    // The task comes from an unscheduled blank configuration and is only handed to moveBlobs,
    // never run.
    example.repositoryMover.moveBlobs(example.newTask(new TaskConfiguration()), "raw", SOURCE, false);

    assertEquals(20, example.blobCount(TARGET, moved));
    // The five blobs of repository other stay on SOURCE.
    assertEquals(5, example.blobCount(SOURCE, other));
    Object rawBucket = AttachedEntityHelper.id(example.bucketStore.read("raw"));
    // One page of up to 100 index entries covers every asset: 5 of other plus 20 of raw give 25.
    List<Map.Entry<OCompositeKey, EntityId>> entries = example
        .assetStore.getNextPage(example.assetStore.getIndex(AssetEntityAdapter.I_BUCKET_COMPONENT_NAME).cursor(), 100);
    assertEquals(25, entries.size());
    for (Map.Entry<OCompositeKey, EntityId> entry : entries) {
      Asset asset = example.assetStore.getById(entry.getValue());
      // Assets in raw's bucket must now point at TARGET; those of other still point at SOURCE.
      assertEquals(rawBucket.equals(asset.bucketId()) ? TARGET : SOURCE, asset.blobRef().getStore());
    }
  }

  @Test
  public void findMoveTasksListsTheRepositorysOtherMoveTasks() {
    example.createRepository("raw", "hosted", 1);
    String scheduled = example.scheduleMove("raw", TARGET).getId();

    // The second argument is a task id left out of the result: another matches no task, so the
    // scheduled one is found; its own id leaves nothing.
    assertEquals(scheduled, example.repositoryMover.findMoveTasks("raw", "another").get(0).getId());
    assertTrue(example.repositoryMover.findMoveTasks("raw", scheduled).isEmpty());
  }

  @Test
  public void theTaskMovesTheRepositoryOnTheOrientWiring() throws Exception {
    List<BlobId> blobIds = example.createRepository("raw", "hosted", 20);

    // A full run as the scheduler does it, with a scheduled configuration.
    example.run(example.newTask(example.scheduleMove("raw", TARGET)));

    assertEquals(20, example.blobCount(TARGET, blobIds));
    assertEquals(TARGET, example.repositoryManager.get("raw").getConfiguration().attributes("storage")
        .get("blobStoreName"));
    // A completed move leaves no record behind.
    assertNull(example.store.findByRepositoryName("raw"));
  }
}
