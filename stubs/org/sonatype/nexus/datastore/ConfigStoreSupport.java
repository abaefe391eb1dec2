// Stand-in for Nexus Repository Manager's config store base: its mapper, each call in a session of its own that commits.
package org.sonatype.nexus.datastore;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;

import org.apache.ibatis.session.SqlSession;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public abstract class ConfigStoreSupport<T extends DataAccess>
    extends ComponentSupport
{
  private final T dao;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    Preconditions.checkNotNull(sessionSupplier);
    Class<T> daoClass =
        (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    // Each DAO call opens its own session and commits at once, while in Nexus dao() uses the
    // current transaction's session.
    this.dao = daoClass.cast(Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[]{daoClass},
        (proxy, method, args) -> {
          sessionSupplier.register(daoClass);
          try (SqlSession session = sessionSupplier.openSession()) {
            Object result = method.invoke(session.getMapper(daoClass), args);
            session.commit();
            return result;
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }));
  }

  protected T dao() {
    return dao;
  }
}
