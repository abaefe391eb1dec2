// Stand-in for Nexus Repository Manager's component storage: the assets in OrientDB, paged through their index.
package org.sonatype.nexus.repository.storage;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Provider;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;

public class AssetStore
{
  private final Provider<DatabaseInstance> databaseInstance;

  private final AssetEntityAdapter adapter = new AssetEntityAdapter();

  public AssetStore(final Provider<DatabaseInstance> databaseInstance) {
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      adapter.register(db);
    }
  }

  public OIndex<?> getIndex(final String indexName) {
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      return db.getMetadata().getIndexManager().getIndex(indexName).getInternal();
    }
  }

  public List<Map.Entry<OCompositeKey, EntityId>> getNextPage(final OIndexCursor cursor, final int limit) {
    List<Map.Entry<OCompositeKey, EntityId>> page = new ArrayList<>(limit);
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      while (page.size() < limit) {
        Map.Entry<Object, OIdentifiable> entry = cursor.nextEntry();
        if (entry == null) {
          break;
        }
        page.add(new SimpleImmutableEntry<>((OCompositeKey) entry.getKey(),
            new EntityId(entry.getValue().getIdentity().toString())));
      }
    }
    return page;
  }

  public Asset getById(final EntityId id) {
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      ODocument document = db.load(new ORecordId(id.getValue()));
      return document == null ? null : adapter.readEntity(document);
    }
  }

  public Asset save(final Asset asset) {
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      if (asset.document() == null) {
        adapter.addEntity(db, asset);
      }
      else {
        adapter.editEntity(db, asset);
      }
    }
    return asset;
  }

  public long countAssets(final Iterable<Bucket> buckets) {
    List<Object> bucketIds = StreamSupport.stream(buckets.spliterator(), false)
        .map(AttachedEntityHelper::id)
        .collect(Collectors.toList());
    try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
      List<ODocument> result = db.query(new OSQLSynchQuery<ODocument>(
          "SELECT COUNT(*) AS count FROM asset WHERE " + AssetEntityAdapter.P_BUCKET + " IN ?"), bucketIds);
      return result.get(0).<Number>field("count").longValue();
    }
  }
}
