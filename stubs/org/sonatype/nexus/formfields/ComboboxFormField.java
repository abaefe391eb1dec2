// Stand-in for Nexus Repository Manager's form fields: a field chosen from a list.
package org.sonatype.nexus.formfields;

public class ComboboxFormField
    extends FormField
{
  public ComboboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
