// Stand-in for Nexus Repository Manager's REST validation: a validation error on one field.
package org.sonatype.nexus.rest;

public class ValidationErrorsException
    extends RuntimeException
{
  private final String id;

  public ValidationErrorsException(final String id, final String message) {
    super(message);
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
