// Stand-in for Nexus Repository Manager's OrientDB entity adapter: registers the class, reads, adds, edits and browses entities.
package org.sonatype.nexus.orient.entity;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.common.entity.AbstractEntity;

public abstract class IterableEntityAdapter<T extends AbstractEntity>
{
  private final String typeName;

  protected IterableEntityAdapter(final String typeName) {
    this.typeName = Preconditions.checkNotNull(typeName);
  }

  public String getTypeName() {
    return typeName;
  }

  public void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    if (!schema.existsClass(typeName)) {
      defineType(schema.createClass(typeName));
    }
  }

  protected abstract void defineType(OClass type);

  protected abstract T newEntity();

  protected abstract void readFields(ODocument document, T entity) throws Exception;

  protected abstract void writeFields(ODocument document, T entity) throws Exception;

  public T readEntity(final ODocument document) {
    T entity = newEntity();
    try {
      readFields(document, entity);
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read " + typeName + " " + document.getIdentity(), e);
    }
    entity.document(document);
    return entity;
  }

  public ODocument addEntity(final ODatabaseDocumentTx db, final T entity) {
    return save(db, new ODocument(typeName), entity);
  }

  public ODocument editEntity(final ODatabaseDocumentTx db, final T entity) {
    return save(db, db.load(entity.document().getIdentity()), entity);
  }

  public Iterable<T> browse(final ODatabaseDocumentTx db) {
    // Every document is read into a list at once, unlike Nexus, whose adapter transforms the
    // browsed documents lazily.
    return StreamSupport.stream(db.browseClass(typeName).spliterator(), false)
        .map(document -> readEntity((ODocument) document))
        .collect(Collectors.toList());
  }

  private ODocument save(final ODatabaseDocumentTx db, final ODocument document, final T entity) {
    try {
      writeFields(document, entity);
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot write " + typeName, e);
    }
    ODocument saved = db.save(document);
    entity.document(saved);
    return saved;
  }
}
