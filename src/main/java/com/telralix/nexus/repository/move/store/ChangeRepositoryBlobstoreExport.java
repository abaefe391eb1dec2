/*
 * Writes every change-repository-blobstore record held by the store as JSON into a support zip
 * directory, and on restore reads that JSON back as ChangeRepositoryBlobStoreData objects and
 * creates each one in the same store. The export and restore paths share only the store; the JSON
 * layout and file naming come from JsonExporter.
 */
package com.telralix.nexus.repository.move.store;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.move.internal.storage.ChangeRepositoryBlobStoreData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.supportzip.ExportConfigData;
import org.sonatype.nexus.supportzip.ImportData;
import org.sonatype.nexus.supportzip.datastore.JsonExporter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true)
@Component
@Qualifier("changeRepositoryBlobstoreExport")
@Singleton
public class ChangeRepositoryBlobstoreExport extends JsonExporter implements ExportConfigData, ImportData {

  private final ChangeRepositoryBlobStoreStore store;

  @Inject
  public ChangeRepositoryBlobstoreExport(final ChangeRepositoryBlobStoreStore store) {
    this.store = store;
  }

  @Override
  public void export(final File zipDirectory) throws IOException {
    log.debug("Export ChangeRepositoryBlobstoreConfiguration data to {}", zipDirectory);

    // The store's full list is exported, including records of moves that have not finished, since
    // nothing is filtered here.
    List<ChangeRepositoryBlobStoreConfiguration> configurations = store.list();

    exportToJson(configurations, zipDirectory);
  }

  @Override
  public void restore(final File importDirectory) throws IOException {
    log.debug("Restoring ChangeRepositoryBlobstoreConfiguration data from {}", importDirectory);
    // Records are passed to store.create one at a time in list order; no lookup for an existing
    // record is made first, so what happens on a duplicate is left to the store.
    importFromJson(importDirectory, ChangeRepositoryBlobStoreData.class).forEach(store::create);
  }
}
