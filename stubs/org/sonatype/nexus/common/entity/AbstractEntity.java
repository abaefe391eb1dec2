// Stand-in for Nexus Repository Manager's entity base: an entity carries the OrientDB document it was read from or saved to.
package org.sonatype.nexus.common.entity;

import com.orientechnologies.orient.core.record.impl.ODocument;

public abstract class AbstractEntity
{
  private ODocument document;

  public ODocument document() {
    return document;
  }

  public void document(final ODocument document) {
    this.document = document;
  }
}
