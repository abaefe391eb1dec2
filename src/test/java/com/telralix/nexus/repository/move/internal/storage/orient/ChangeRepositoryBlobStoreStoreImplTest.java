/*
 * Exercises the Orient move-record store, including its refusals. A second add for a repository
 * throws RuntimeException and keeps the first record, and updating a repository with no record
 * throws. Unlike the data-session store, findByBlobStoreName gives null, not an empty list, when
 * no record names the store.
 */
package com.telralix.nexus.repository.move.internal.storage.orient;

import com.telralix.nexus.repository.move.example.Wiring;

import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChangeRepositoryBlobStoreStoreImplTest
{
  private ChangeRepositoryBlobStoreStore store;

  @Before
  public void setUp() throws Exception {
    // Each test gets a fresh wiring and so its own database.
    store = Wiring.licensed(true).store;
  }

  @Test
  public void recordsFindsUpdatesListsAndRemovesAMove() {
    store.add("raw", "default", "second");

    ChangeRepositoryBlobStoreConfiguration record = store.findByRepositoryName("raw");
    assertEquals("default", record.getSourceBlobStoreName());
    assertEquals("second", record.getTargetBlobStoreName());
    assertEquals("raw", store.findByBlobStoreName("default").get(0).getName());
    assertEquals("raw", store.findByBlobStoreName("second").get(0).getName());
    // No record names third yet, so the lookup gives null.
    assertNull(store.findByBlobStoreName("third"));

    store.update("raw", "second", "third");
    assertEquals("third", store.findByRepositoryName("raw").getTargetBlobStoreName());
    assertNull(store.findByBlobStoreName("default"));
    assertEquals(1, store.list().size());

    store.remove("raw");
    assertNull(store.findByRepositoryName("raw"));
    assertTrue(store.list().isEmpty());
  }

  @Test
  public void addRefusesASecondRecordOfARepository() {
    store.add("raw", "default", "second");
    try {
      store.add("raw", "default", "third");
      fail();
    }
    catch (RuntimeException expected) {
      // The failed add left the first record's target unchanged.
      assertEquals("second", store.findByRepositoryName("raw").getTargetBlobStoreName());
    }
  }

  @Test(expected = RuntimeException.class)
  public void updateRefusesARepositoryWithNoRecord() {
    store.update("raw", "default", "second");
  }
}
