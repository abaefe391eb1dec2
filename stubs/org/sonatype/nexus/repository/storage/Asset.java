// Stand-in for Nexus Repository Manager's component storage: an asset, its bucket, component, name and blob ref.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.id.ORID;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.AbstractEntity;

public class Asset
    extends AbstractEntity
{
  private ORID bucketId;

  private ORID componentId;

  private String name;

  private BlobRef blobRef;

  private DateTime blobCreated;

  private DateTime blobUpdated;

  public ORID bucketId() {
    return bucketId;
  }

  public Asset bucketId(final ORID bucketId) {
    this.bucketId = bucketId;
    return this;
  }

  public ORID componentId() {
    return componentId;
  }

  public Asset componentId(final ORID componentId) {
    this.componentId = componentId;
    return this;
  }

  public String name() {
    return name;
  }

  public Asset name(final String name) {
    this.name = name;
    return this;
  }

  public BlobRef blobRef() {
    return blobRef;
  }

  public Asset blobRef(final BlobRef blobRef) {
    this.blobRef = blobRef;
    return this;
  }

  public DateTime blobCreated() {
    return blobCreated;
  }

  public Asset blobCreated(final DateTime blobCreated) {
    this.blobCreated = blobCreated;
    return this;
  }

  public DateTime blobUpdated() {
    return blobUpdated;
  }

  public Asset blobUpdated(final DateTime blobUpdated) {
    this.blobUpdated = blobUpdated;
    return this;
  }
}
