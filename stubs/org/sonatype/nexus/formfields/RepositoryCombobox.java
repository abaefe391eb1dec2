// Stand-in for Nexus Repository Manager's form fields: a field chosen from the repositories.
package org.sonatype.nexus.formfields;

public class RepositoryCombobox
    extends ComboboxFormField
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
