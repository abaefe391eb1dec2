// Stand-in for Nexus Repository Manager's OrientDB database: a named database on OrientDB's memory storage.
package org.sonatype.nexus.orient;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

public class DatabaseInstance
{
  private final String url;

  public DatabaseInstance(final String name) {
    this.url = "memory:" + Preconditions.checkNotNull(name);
  }

  public synchronized ODatabaseDocumentTx connect() {
    ODatabaseDocumentTx db = new ODatabaseDocumentTx(url);
    if (db.exists()) {
      db.open("admin", "admin");
    }
    else {
      db.create();
    }
    return db;
  }

  /**
   * Unpooled here, unlike the real acquire.
   */
  public ODatabaseDocumentTx acquire() {
    return connect();
  }
}
