/*
 * Checks RepositoryMoveTaskDescriptor: when it is visible and exposed, which form fields it
 * offers, and the configuration it creates. The descriptor helper varies three flags: whether the
 * node is clustered, whether the task is enabled, and whether the datastore is clustered. In every
 * descriptor the helper builds, the feature check always passes.
 */
package com.telralix.nexus.repository.move.tasks;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepositoryMoveTaskDescriptorTest
{
  private RepositoryMoveExample example;

  @Before
  public void setUp() throws Exception {
    example = Wiring.licensed(false);
  }

  private RepositoryMoveTaskDescriptor descriptor(final boolean clustered,
                                                  final boolean taskEnabled,
                                                  final boolean datastoreClustered)
  {
    // The mover is passed as a supplier that returns the example's mover, and the feature verifier
    // accepts every feature.
    return new RepositoryMoveTaskDescriptor(example.repositoryManager, example.blobStoreManager,
        new NodeAccess("node", clustered), () -> example.repositoryMover, example.store, Collections.emptyList(),
        feature -> true, example.repositoryMoveFeature, taskEnabled, datastoreClustered);
  }

  private static List<String> fieldIds(final RepositoryMoveTaskDescriptor descriptor) {
    return descriptor.getFormFields().stream().map(FormField::getId).collect(Collectors.toList());
  }

  @Test
  public void licensedTheTaskIsVisibleAndExposedOnlyWhenEnabled() {
    assertTrue(example.descriptor.isVisible());
    // The example's own descriptor is visible but not exposed. The helper's descriptor with
    // taskEnabled set is exposed, so exposure follows that flag.
    assertFalse(example.descriptor.isExposed());
    assertTrue(descriptor(false, true, false).isExposed());
  }

  @Test
  public void theLimitNodeFieldOnlyWhenClusteredWithoutAClusteredDatastore() {
    // Of the three cases, only a clustered node without a clustered datastore, (true, false,
    // false), adds limitnode, and it is added after the other two fields in order.
    List<String> fields = List.of("moveRepositoryName", "moveTargetBlobstore");
    assertEquals(fields, fieldIds(descriptor(false, false, false)));
    assertEquals(fields, fieldIds(descriptor(true, false, true)));
    assertEquals(List.of("moveRepositoryName", "moveTargetBlobstore", "limitnode"),
        fieldIds(descriptor(true, false, false)));
  }

  @Test
  public void createsAndInitializesAMoveConfiguration() {
    TaskConfiguration configuration = example.descriptor.createTaskConfiguration();
    example.descriptor.initializeConfiguration(configuration);

    assertTrue(configuration instanceof RepositoryMoveTaskConfiguration);
    // initializeConfiguration sets limitnode to an empty string rather than leaving it unset.
    assertEquals("", configuration.getString("limitnode"));
  }
}
