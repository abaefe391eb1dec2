/*
 * Plain record of one repository move: the repository name, the source and target blob store
 * names, and the start time, filled and read by the entity adapter and the store.
 */
package com.telralix.nexus.repository.move.internal.storage.orient;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

public class ChangeRepositoryBlobStoreConfigurationImpl
    extends AbstractEntity
    implements ChangeRepositoryBlobStoreConfiguration
{
  /**
   * Holds the repository name; toString labels it repositoryName.
   */
  private String name;

  private String sourceBlobstoreName;

  private String targetBlobstoreName;

  /**
   * Set to the current time by the store when a record is added or updated; the adapter persists
   * it as epoch milliseconds and reads it back at UTC offset.
   */
  private OffsetDateTime started;

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getTargetBlobStoreName() {
    return targetBlobstoreName;
  }

  public void setTargetBlobStoreName(final String targetBlobStoreName) {
    this.targetBlobstoreName = targetBlobStoreName;
  }

  @Override
  public String getSourceBlobStoreName() {
    return sourceBlobstoreName;
  }

  public void setSourceBlobStoreName(final String sourceBlobStoreName) {
    this.sourceBlobstoreName = sourceBlobStoreName;
  }

  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(final OffsetDateTime started) {
    this.started = started;
  }

  @Override
  public String toString() {
    return "OrientRepositoryMoveConfiguration{" +
        "repositoryName='" + name + '\'' +
        ", sourceBlobstoreName='" + sourceBlobstoreName + '\'' +
        ", targetBlobstoreName='" + targetBlobstoreName + '\'' +
        ", started=" + started +
        '}';
  }
}
