// Stand-in for Nexus Repository Manager's OrientDB actions: deletes the entities whose properties have the given values.
package org.sonatype.nexus.orient.entity.action;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

public class DeleteEntityByPropertyAction
{
  private final IterableEntityAdapter<?> adapter;

  private final String[] properties;

  public DeleteEntityByPropertyAction(final IterableEntityAdapter<?> adapter, final String[] properties) {
    this.adapter = Preconditions.checkNotNull(adapter);
    this.properties = Preconditions.checkNotNull(properties);
  }

  public boolean execute(final ODatabaseDocumentTx db, final Object... values) {
    String query = String.format("DELETE FROM %s WHERE %s", adapter.getTypeName(),
        Arrays.stream(properties).map(property -> property + " = ?").collect(Collectors.joining(" AND ")));
    Number deleted = db.command(new OCommandSQL(query)).execute(values);
    return deleted.intValue() > 0;
  }
}
