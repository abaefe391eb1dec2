// Stand-in for Nexus Repository Manager's datastore: MyBatis sessions on an H2 in-memory database.
package org.sonatype.nexus.datastore.api;

import java.util.Collection;
import java.util.UUID;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class DataSessionSupplier
{
  private final SqlSessionFactory sessionFactory;

  public DataSessionSupplier() {
    PooledDataSource dataSource = new PooledDataSource("org.h2.Driver",
        "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");
    Configuration configuration =
        new Configuration(new Environment("nexus", new JdbcTransactionFactory(), dataSource));
    configuration.setMapUnderscoreToCamelCase(true);
    // MyBatis counts only Collection types as many-row results, so Iterable is added here to make
    // mapper methods that return Iterable get every row in a list.
    configuration.setObjectFactory(new DefaultObjectFactory()
    {
      @Override
      public <T> boolean isCollection(final Class<T> type) {
        return Iterable.class == type || Collection.class.isAssignableFrom(type);
      }
    });
    sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
  }

  public <T extends DataAccess> void register(final Class<T> accessType) {
    synchronized (sessionFactory) {
      if (!sessionFactory.getConfiguration().hasMapper(accessType)) {
        sessionFactory.getConfiguration().addMapper(accessType);
        try (SqlSession session = openSession()) {
          session.getMapper(accessType).createSchema();
          session.commit();
        }
      }
    }
  }

  public SqlSession openSession() {
    return sessionFactory.openSession();
  }
}
