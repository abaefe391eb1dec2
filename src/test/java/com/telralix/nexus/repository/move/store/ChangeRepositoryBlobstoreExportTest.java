/*
 * Exports the recorded moves of one example to a directory, restores them into a second, empty
 * example, and checks that both examples then list equal records.
 */
package com.telralix.nexus.repository.move.store;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChangeRepositoryBlobstoreExportTest
{
  @Test
  public void restoresTheExportedRecordsIntoAnEmptyStore() throws Exception {
    RepositoryMoveExample exported = Wiring.licensed(false);
    exported.store.add("raw", "default", "second");
    exported.store.add("maven", "second", "third");
    // A new temporary directory holds only what this export writes, so the restore cannot pick up
    // stray files.
    File directory = Files.createTempDirectory("support-zip").toFile();

    exported.export.export(directory);
    RepositoryMoveExample restored = Wiring.licensed(false);
    // The restored example must start with no records, so any match after restore can only come
    // from the directory.
    assertTrue(restored.store.list().isEmpty());
    restored.export.restore(directory);

    assertEquals(exported.store.list(), restored.store.list());
  }
}
