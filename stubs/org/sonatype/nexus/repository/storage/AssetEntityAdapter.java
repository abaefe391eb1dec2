// Stand-in for Nexus Repository Manager's component storage: the asset class in OrientDB and its index over bucket, component and name.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Date;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

public class AssetEntityAdapter
    extends IterableEntityAdapter<Asset>
{
  public static final String I_BUCKET_COMPONENT_NAME = "asset_bucket_component_name_idx";

  static final String P_BUCKET = "bucket";

  private static final String P_COMPONENT = "component";

  private static final String P_NAME = "name";

  /**
   * The blob ref is split over three properties here, unlike Nexus, which stores it as one
   * blob_ref string.
   */
  private static final String P_BLOB_NODE = "blob_node";

  private static final String P_BLOB_STORE = "blob_store";

  private static final String P_BLOB_ID = "blob_id";

  private static final String P_BLOB_CREATED = "blob_created";

  private static final String P_BLOB_UPDATED = "blob_updated";

  public AssetEntityAdapter() {
    super("asset");
  }

  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_BUCKET, OType.LINK).setMandatory(true).setNotNull(true);
    type.createProperty(P_COMPONENT, OType.LINK);
    type.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_BLOB_NODE, OType.STRING);
    type.createProperty(P_BLOB_STORE, OType.STRING);
    type.createProperty(P_BLOB_ID, OType.STRING);
    type.createProperty(P_BLOB_CREATED, OType.DATETIME);
    type.createProperty(P_BLOB_UPDATED, OType.DATETIME);
    ODocument metadata = new ODocument().field("ignoreNullValues", false);
    type.createIndex(I_BUCKET_COMPONENT_NAME, OClass.INDEX_TYPE.UNIQUE.name(), null, metadata,
        new String[]{P_BUCKET, P_COMPONENT, P_NAME});
  }

  @Override
  protected Asset newEntity() {
    return new Asset();
  }

  @Override
  protected void readFields(final ODocument document, final Asset entity) {
    entity.bucketId(document.field(P_BUCKET, ORID.class))
        .componentId(document.field(P_COMPONENT, ORID.class))
        .name(document.field(P_NAME))
        .blobCreated(toDateTime(document.field(P_BLOB_CREATED, Date.class)))
        .blobUpdated(toDateTime(document.field(P_BLOB_UPDATED, Date.class)));
    String store = document.field(P_BLOB_STORE);
    entity.blobRef(store == null ? null : new BlobRef(document.field(P_BLOB_NODE), store, document.field(P_BLOB_ID)));
  }

  @Override
  protected void writeFields(final ODocument document, final Asset entity) {
    BlobRef blobRef = entity.blobRef();
    document.field(P_BUCKET, entity.bucketId())
        .field(P_COMPONENT, entity.componentId())
        .field(P_NAME, entity.name())
        .field(P_BLOB_NODE, blobRef == null ? null : blobRef.getNode())
        .field(P_BLOB_STORE, blobRef == null ? null : blobRef.getStore())
        .field(P_BLOB_ID, blobRef == null ? null : blobRef.getBlobId().asUniqueString())
        .field(P_BLOB_CREATED, entity.blobCreated() == null ? null : entity.blobCreated().toDate())
        .field(P_BLOB_UPDATED, entity.blobUpdated() == null ? null : entity.blobUpdated().toDate());
  }

  private static DateTime toDateTime(final Date date) {
    return date == null ? null : new DateTime(date);
  }
}
