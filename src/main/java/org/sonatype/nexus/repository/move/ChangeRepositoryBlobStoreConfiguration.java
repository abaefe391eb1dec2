/*
 * Declares a mutable record that pairs a name with source and target blob store names and an
 * offset-aware start time, each read and set separately.
 */
package org.sonatype.nexus.repository.move;

import java.time.OffsetDateTime;

public interface ChangeRepositoryBlobStoreConfiguration
{
  String getName();

  void setName(final String name);

  String getTargetBlobStoreName();

  void setTargetBlobStoreName(final String targetBlobStoreName);

  String getSourceBlobStoreName();

  void setSourceBlobStoreName(final String sourceBlobStoreName);

  OffsetDateTime getStarted();

  void setStarted(final OffsetDateTime started);
}
