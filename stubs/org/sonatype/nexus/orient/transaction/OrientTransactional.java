// Stand-in for Nexus Repository Manager's OrientDB transactions: runs work in a transaction, retrying it on a concurrent change.
package org.sonatype.nexus.orient.transaction;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Provider;

import org.sonatype.nexus.orient.DatabaseInstance;

public class OrientTransactional
{
  private static final int RETRIES = 3;

  private final Provider<DatabaseInstance> databaseInstance;

  private final int attempts;

  private OrientTransactional(final Provider<DatabaseInstance> databaseInstance,
                              final int attempts)
  {
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    this.attempts = attempts;
  }

  public static OrientTransactional inTx(final Provider<DatabaseInstance> db) {
    return new OrientTransactional(db, 1);
  }

  public static OrientTransactional inTxRetry(final Provider<DatabaseInstance> db) {
    return new OrientTransactional(db, RETRIES);
  }

  public <T> T call(final Function<ODatabaseDocumentTx, T> work) {
    for (int attempt = 1; ; attempt++) {
      try (ODatabaseDocumentTx db = databaseInstance.get().acquire()) {
        db.begin();
        try {
          T result = work.apply(db);
          db.commit();
          return result;
        }
        catch (RuntimeException e) {
          db.rollback();
          if (!(e instanceof OConcurrentModificationException) || attempt >= attempts) {
            throw e;
          }
        }
      }
    }
  }

  public void run(final Consumer<ODatabaseDocumentTx> work) {
    call(db -> {
      work.accept(db);
      return null;
    });
  }
}
