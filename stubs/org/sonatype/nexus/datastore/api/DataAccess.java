// Stand-in for Nexus Repository Manager's datastore: a MyBatis mapper that creates its own schema.
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
  void createSchema();
}
