/*
 * Checks that recording one repository move marks both of its blob stores as in use, and that an
 * unrelated store stays free. The check is made through the consumer's in-use flag, the consumer's
 * usage count and the data service's move count.
 */
package com.telralix.nexus.repository.move.storage;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChangeBlobStoreTaskBlobStoreConsumerTest
{
  @Test
  public void eitherStoreOfAMoveIsInUse() throws Exception {
    RepositoryMoveExample example = Wiring.licensed(false);
    assertFalse(example.blobStoreConsumer.isBlobStoreInUse("default"));
    assertEquals(0, example.blobStoreConsumer.blobStoreUsageCount("default"));
    assertEquals(0, example.dataService.changeRepoTaskUsingBlobstoreCount("default"));

    // Records one move for repository raw between default and second. The loop then expects
    // exactly 1 for each end, so a move must be counted once per store, not once overall and not
    // twice.
    example.store.add("raw", "default", "second");

    for (String blobStore : new String[]{"default", "second"}) {
      assertTrue(example.blobStoreConsumer.isBlobStoreInUse(blobStore));
      assertEquals(1, example.blobStoreConsumer.blobStoreUsageCount(blobStore));
      assertEquals(1, example.dataService.changeRepoTaskUsingBlobstoreCount(blobStore));
    }
    // third was never part of a move, so it stays free even while other stores are in use.
    assertFalse(example.blobStoreConsumer.isBlobStoreInUse("third"));
  }
}
