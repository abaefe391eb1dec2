// Stand-in for Nexus Repository Manager's component storage: the buckets, one a repository, in OrientDB.
package org.sonatype.nexus.repository.storage;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import javax.inject.Provider;

import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

/**
 * Maps each Bucket to an OrientDB "bucket" document that holds only its repository name, which a
 * unique index keeps distinct; the constructor registers that schema, create inserts a bucket, and
 * read returns the first match or null.
 */
public class BucketStore
{
  private static final String P_REPOSITORY_NAME = "repository_name";

  private final Provider<DatabaseInstance> databaseInstance;

  private final IterableEntityAdapter<Bucket> adapter = new IterableEntityAdapter<Bucket>("bucket")
  {
    @Override
    protected void defineType(final OClass type) {
      type.createProperty(P_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
      type.createIndex("bucket_repository_name_idx", OClass.INDEX_TYPE.UNIQUE, P_REPOSITORY_NAME);
    }

    @Override
    protected Bucket newEntity() {
      return new Bucket();
    }

    @Override
    protected void readFields(final ODocument document, final Bucket entity) {
      entity.setRepositoryName(document.field(P_REPOSITORY_NAME));
    }

    @Override
    protected void writeFields(final ODocument document, final Bucket entity) {
      document.field(P_REPOSITORY_NAME, entity.getRepositoryName());
    }
  };

  public BucketStore(final Provider<DatabaseInstance> databaseInstance) {
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      adapter.register(db);
    }
  }

  public Bucket create(final String repositoryName) {
    Bucket bucket = new Bucket();
    bucket.setRepositoryName(repositoryName);
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      adapter.addEntity(db, bucket);
    }
    return bucket;
  }

  public Bucket read(final String repositoryName) {
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      List<ODocument> documents = db.query(
          new OSQLSynchQuery<ODocument>("SELECT FROM bucket WHERE " + P_REPOSITORY_NAME + " = ?"), repositoryName);
      return documents.isEmpty() ? null : adapter.readEntity(documents.get(0));
    }
  }
}
