// Stand-in for Nexus Repository Manager's storage: the write policies of a repository.
package org.sonatype.nexus.repository.storage;

public enum WritePolicy
{
  ALLOW,
  ALLOW_ONCE,
  DENY
}
