/*
 * Maps move records to and from Orient documents of one class. It defines four mandatory, non-null
 * properties with case-insensitive collation and a unique index on repository name. It converts
 * document fields to and from the entity, finds records by repository name or by a blob store that
 * is either source or target, and deletes by repository name.
 */
package com.telralix.nexus.repository.move.internal.storage.orient;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.collate.OCaseInsensitiveCollate;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.orient.entity.action.DeleteEntityByPropertyAction;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

/**
 * Entity adapter for {@link ChangeRepositoryBlobStoreConfiguration}
 */
@FeatureFlag(name = "nexus.orient.enabled")
@Named
@Singleton
public class ChangeRepositoryBlobstoreEntityAdapter
    extends IterableEntityAdapter<ChangeRepositoryBlobStoreConfigurationImpl>
{

  /**
   * Document field names; the repository name also keys the unique index, the repository query and
   * the delete action.
   */
  static final String P_REPOSITORY_NAME = "repository_name";

  static final String P_TARGET_BLOBSTORE_NAME = "target_blobstore_name";

  static final String P_SOURCE_BLOBSTORE_NAME = "source_blobstore_name";

  static final String P_PROCESS_START_DATE = "process_start";

  /**
   * Matches documents on the repository name property alone; the value to match is supplied to
   * delete().
   */
  private final DeleteEntityByPropertyAction delete = new DeleteEntityByPropertyAction(this, new String[]{
      P_REPOSITORY_NAME});

  private static final String DB_CLASS = new OClassNameBuilder().type("change_repo_blobstore").build();

  private static final String I_REPOSITORY_NAME = new OIndexNameBuilder().type(DB_CLASS)
      .property(P_REPOSITORY_NAME).build();

  /**
   * The single placeholder is bound to the repository name in selectByRepoName.
   */
  private static final String REPOSITORY_QUERY =
      String.format("SELECT FROM %s WHERE %s = ?", DB_CLASS, P_REPOSITORY_NAME);

  /**
   * selectByBlobstoreName binds the same name to both placeholders, so a record matches when the
   * store is either its target or its source.
   */
  private static final String BLOBSTORE_QUERY =
      String.format("SELECT FROM %s WHERE %s = ? OR %s = ?", DB_CLASS, P_TARGET_BLOBSTORE_NAME,
          P_SOURCE_BLOBSTORE_NAME);

  public ChangeRepositoryBlobstoreEntityAdapter() {
    super(DB_CLASS);
  }

  @Override
  protected void defineType(final OClass type) {
    // All four properties are mandatory and not null, so writing a record without a start time or
    // any of the names fails.
    type.createProperty(P_REPOSITORY_NAME, OType.STRING).setCollate(new OCaseInsensitiveCollate())
        .setMandatory(true).setNotNull(true);
    type.createProperty(P_TARGET_BLOBSTORE_NAME, OType.STRING).setCollate(new OCaseInsensitiveCollate())
        .setMandatory(true).setNotNull(true);
    type.createProperty(P_SOURCE_BLOBSTORE_NAME, OType.STRING).setCollate(new OCaseInsensitiveCollate())
        .setMandatory(true).setNotNull(true);
    type.createProperty(P_PROCESS_START_DATE, OType.DATETIME).setCollate(new OCaseInsensitiveCollate())
        .setMandatory(true).setNotNull(true);

    // Unique index: at most one record can exist per repository name.
    type.createIndex(I_REPOSITORY_NAME, OClass.INDEX_TYPE.UNIQUE, P_REPOSITORY_NAME);
  }

  @Override
  protected ChangeRepositoryBlobStoreConfigurationImpl newEntity() {
    return new ChangeRepositoryBlobStoreConfigurationImpl();
  }

  @Override
  protected void readFields(final ODocument document, final ChangeRepositoryBlobStoreConfigurationImpl entity) throws Exception {
    final String repositoryName = document.field(P_REPOSITORY_NAME, OType.STRING);
    final String targetBlobstoreName = document.field(P_TARGET_BLOBSTORE_NAME, OType.STRING);
    final String sourceBlobstoreName = document.field(P_SOURCE_BLOBSTORE_NAME, OType.STRING);
    // A Calendar turns the stored Date into an Instant, and the offset is always set to UTC
    // whatever offset was written; for example, a start of 10:00+02:00 is read back as 08:00Z, the
    // same instant.
    Calendar processStartDate = Calendar.getInstance();
    processStartDate.setTime(document.field(P_PROCESS_START_DATE, OType.DATETIME));

    entity.setName(repositoryName);
    entity.setTargetBlobStoreName(targetBlobstoreName);
    entity.setSourceBlobStoreName(sourceBlobstoreName);
    entity.setStarted(processStartDate.toInstant().atOffset(ZoneOffset.UTC));
  }

  @Override
  protected void writeFields(final ODocument document, final ChangeRepositoryBlobStoreConfigurationImpl entity) throws Exception {
    document.field(P_REPOSITORY_NAME, entity.getName());
    document.field(P_TARGET_BLOBSTORE_NAME, entity.getTargetBlobStoreName());
    document.field(P_SOURCE_BLOBSTORE_NAME, entity.getSourceBlobStoreName());
    // Stored as a Date built from epoch milliseconds, so precision below a millisecond and the
    // original offset are dropped.
    document.field(P_PROCESS_START_DATE, new Date(entity.getStarted().toInstant().toEpochMilli()));
  }

  /**
   * Select an orient document given a repository name
   */
  @Nullable
  public ChangeRepositoryBlobStoreConfigurationImpl selectByRepoName(final ODatabaseDocumentTx db,
      final String repositoryName)
  {
    // A null database or name throws NullPointerException before any query runs.
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(repositoryName);

    final OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<>(REPOSITORY_QUERY);

    final List<ODocument> results = db.command(query).execute(repositoryName);
    // Returns the first matching document; the unique index allows at most one.
    if (!results.isEmpty()) {
      // return first configuration found
      return readEntity(results.get(0));
    }
    return null;
  }

  /**
   * select an orient document given a blobstore name
   */
  @Nullable
  public List<ChangeRepositoryBlobStoreConfiguration> selectByBlobstoreName(final ODatabaseDocumentTx db,
      final String blobstoreName)
  {
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(blobstoreName);

    final OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<>(BLOBSTORE_QUERY);

    final List<ODocument> results = db.command(query).execute(blobstoreName, blobstoreName);
    // Returns null rather than an empty list when nothing matches.
    if (!results.isEmpty()) {
      return results.stream()
          .map(this::readEntity)
          .collect(Collectors.toList());
    }
    return null;
  }

  public boolean delete(final ODatabaseDocumentTx db, final String repositoryName) {
    // Returns the delete action's result for the given repository name.
    return delete.execute(db, repositoryName);
  }
}
