// Stand-in for Nexus Repository Manager's task descriptor base: the task type's id, name, flags and form fields.
package org.sonatype.nexus.scheduling;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.sonatype.nexus.formfields.FormField;

/**
 * Holds a task type's fixed description: id, type and name must be non-null, null form fields are
 * dropped, initializeConfiguration does nothing, createTaskConfiguration returns an empty
 * configuration, and concurrent runs are allowed.
 */
public abstract class TaskDescriptorSupport
{
  public static final String LIMIT_NODE_KEY = "limitnode";

  private final String id;

  private final Class<? extends TaskSupport> type;

  private final String name;

  private final boolean visible;

  private final boolean exposed;

  private final boolean requestRecovery;

  private final List<FormField> formFields;

  protected TaskDescriptorSupport(final String id,
                                  final Class<? extends TaskSupport> type,
                                  final String name,
                                  final boolean visible,
                                  final boolean exposed,
                                  final boolean requestRecovery,
                                  final FormField... formFields)
  {
    this.id = Preconditions.checkNotNull(id);
    this.type = Preconditions.checkNotNull(type);
    this.name = Preconditions.checkNotNull(name);
    this.visible = visible;
    this.exposed = exposed;
    this.requestRecovery = requestRecovery;
    this.formFields = Arrays.stream(formFields).filter(Objects::nonNull).collect(Collectors.toList());
  }

  protected static FormField newLimitNodeFormField() {
    return new FormField(LIMIT_NODE_KEY, "Node", "The node this task runs on", true);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isExposed() {
    return exposed;
  }

  public List<FormField> getFormFields() {
    return formFields;
  }

  public void initializeConfiguration(final TaskConfiguration configuration) {
  }

  public TaskConfiguration createTaskConfiguration() {
    return new TaskConfiguration();
  }

  public boolean allowConcurrentRun() {
    return true;
  }
}
