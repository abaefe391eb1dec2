/*
 * Runs a move task on the Orient wiring through a PagingRepositoryMover built here from the
 * example's stores, managers and scheduler. It checks that all twenty blobs left the source for
 * the target and that the move record is gone.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.scheduling.TaskUtils;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PagingRepositoryMoverTest
{
  @Test
  public void theTaskMovesTheRepositoryThroughTheOlderMover() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(true);
    PagingRepositoryMover mover = new PagingRepositoryMover(example.assetStore, example.bucketStore,
        example.blobStoreManager, example.repositoryManager, example.store, example.taskScheduler, 10);
    // This mover is not in the example's lifecycle list, so it is started here.
    mover.start();
    List<BlobId> blobIds = example.createRepository("raw", "hosted", 20);
    // No cleanup delay, and a verifier that grants every feature.
    RepositoryMoveTask task = new RepositoryMoveTask(mover, 0, new TaskUtils(example.taskScheduler),
        example.repositoryManager, example.blobStoreManager, example.store, Collections.emptyList(), feature -> true,
        example.repositoryMoveFeature, example.healthCheckTaskManager);
    // The configuration comes from scheduleMove so that run finds its TaskInfo in the scheduler.
    task.configure(example.scheduleMove("raw", TARGET));

    example.run(task);

    assertEquals(0, example.blobCount(SOURCE, blobIds));
    assertEquals(20, example.blobCount(TARGET, blobIds));
    assertNull(example.store.findByRepositoryName("raw"));
    example.stop();
  }
}
