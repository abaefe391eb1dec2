/*
 * Declares data access for move records, adding a lookup of records by blob store name to the
 * named read, create, update and delete operations.
 */
package com.telralix.nexus.repository.move.internal.storage;

import org.sonatype.nexus.datastore.api.NamedDataAccess;

/**
 * {@link ChangeRepositoryBlobStoreData} access.
 */
public interface ChangeRepositoryBlobstoreDAO
    extends NamedDataAccess<ChangeRepositoryBlobStoreData>
{
  Iterable<ChangeRepositoryBlobStoreData> findByBlobstoreName(String blobstoreName);
}
