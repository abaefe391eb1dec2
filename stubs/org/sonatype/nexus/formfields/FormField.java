// Stand-in for Nexus Repository Manager's form fields: a field of a task's form.
package org.sonatype.nexus.formfields;

import com.google.common.base.Preconditions;

public class FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  public FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = Preconditions.checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public String getId() {
    return id;
  }
}
