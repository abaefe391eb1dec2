/*
 * Exercises the data-session move-record store: add, find by repository and by either blob store,
 * update, list and remove.
 */
package com.telralix.nexus.repository.move.internal.storage;

import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Test;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChangeRepositoryBlobStoreStoreImplTest
{
  @Test
  public void recordsFindsUpdatesListsAndRemovesAMove() throws Exception {
    ChangeRepositoryBlobStoreStore store = Wiring.licensed(false).store;
    store.add("raw", "default", "second");
    store.add("maven", "third", "fourth");

    ChangeRepositoryBlobStoreConfiguration record = store.findByRepositoryName("raw");
    assertEquals("default", record.getSourceBlobStoreName());
    assertEquals("second", record.getTargetBlobStoreName());
    assertNotNull(record.getStarted());
    assertEquals("raw", store.findByBlobStoreName("default").get(0).getName());
    // A record is found by its target as well as its source.
    assertEquals("raw", store.findByBlobStoreName("second").get(0).getName());
    // maven's record names other stores, so default finds one record only.
    assertEquals(1, store.findByBlobStoreName("default").size());

    store.update("raw", "second", "fifth");
    assertEquals("fifth", store.findByRepositoryName("raw").getTargetBlobStoreName());
    // Once updated away from default, a lookup by default gives an empty list.
    assertTrue(store.findByBlobStoreName("default").isEmpty());
    assertEquals(2, store.list().size());

    store.remove("raw");
    assertNull(store.findByRepositoryName("raw"));
    // After remove only maven's record is listed.
    assertEquals("maven", store.list().get(0).getName());
  }
}
