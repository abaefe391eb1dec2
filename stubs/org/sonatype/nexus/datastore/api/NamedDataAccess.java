// Stand-in for Nexus Repository Manager's datastore: a MyBatis mapper of records known by their name.
package org.sonatype.nexus.datastore.api;

import java.util.Optional;

import org.sonatype.nexus.common.entity.HasName;

public interface NamedDataAccess<E extends HasName>
    extends DataAccess
{
  Iterable<E> browse();

  void create(E entity);

  Optional<E> read(String name);

  boolean update(E entity);

  boolean delete(String name);
}
