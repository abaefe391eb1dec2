// Stand-in for Nexus Repository Manager's OrientDB entities: the record id of an entity's document.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.id.ORID;

import org.sonatype.nexus.common.entity.AbstractEntity;

public final class AttachedEntityHelper
{
  private AttachedEntityHelper() {
  }

  public static ORID id(final AbstractEntity entity) {
    return entity.document().getIdentity();
  }
}
