/*
 * Mutable record of one repository's blob store change, holding the repository name, the source
 * and target blob store names and a start time, and exposed through
 * ChangeRepositoryBlobStoreConfiguration and HasName. Equality and hashing ignore case in blob
 * store names but not elsewhere.
 */
package com.telralix.nexus.repository.move.internal.storage;

import java.time.OffsetDateTime;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.entity.HasName;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

public class ChangeRepositoryBlobStoreData
  implements ChangeRepositoryBlobStoreConfiguration, HasName
{
  private String name;

  private String sourceBlobstoreName;

  private String targetBlobstoreName;

  /**
   * OffsetDateTime equality includes the offset, so the same instant written with two offsets
   * makes records unequal.
   */
  private OffsetDateTime started;

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setSourceBlobStoreName(final String sourceBlobStoreName) {
    this.sourceBlobstoreName = sourceBlobStoreName;
  }

  @Override
  public String getSourceBlobStoreName() {
    return sourceBlobstoreName;
  }

  @Override
  public String getTargetBlobStoreName() {
    return targetBlobstoreName;
  }

  public void setTargetBlobStoreName(final String targetBlobStoreName) {
    this.targetBlobstoreName = targetBlobStoreName;
  }

  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(final OffsetDateTime started) {
    this.started = started;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check means a subclass instance never equals this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ChangeRepositoryBlobStoreData other = (ChangeRepositoryBlobStoreData) o;
    // Blob store names match ignoring case, so "Default" equals "default"; the name and started
    // fields must match exactly, and null equals only null.
    if (!Objects.equals(name, other.name) ||
        !StringUtils.equalsIgnoreCase(sourceBlobstoreName, other.sourceBlobstoreName) ||
        !StringUtils.equalsIgnoreCase(targetBlobstoreName, other.targetBlobstoreName) ||
        !Objects.equals(started, other.started))
    {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    // Lowercasing the blob store names keeps the hash consistent with equals;
    // StringUtils.lowerCase returns null for null.
    return Objects.hash(name, StringUtils.lowerCase(sourceBlobstoreName), StringUtils.lowerCase(targetBlobstoreName),
        started);
  }


  @Override
  public String toString() {
    return String.format("name [%s] sourceBlobstoreName [%s] targetBlobstoreName [%s] started [%s]",
        name, sourceBlobstoreName, targetBlobstoreName, started);
  }
}
