/*
 * Checks RepositoryMoveTaskConfiguration.validate against a raw hosted repository that has one
 * blob. Each refusal asserts the field id carried by the ValidationErrorsException
 * (moveRepositoryName, moveInitialBlobstore or moveTargetBlobstore) and a fragment of its message.
 * Several tests change the shared example between two refusals, so they depend on the order in
 * which validate makes its checks. One example is that the source store's checks come before the
 * target's.
 */
package com.telralix.nexus.repository.move.tasks;

import com.telralix.nexus.repository.move.example.RepositoryMoveExample;
import com.telralix.nexus.repository.move.example.Wiring;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.rest.ValidationErrorsException;

import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.SOURCE;
import static com.telralix.nexus.repository.move.example.RepositoryMoveExample.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RepositoryMoveTaskConfigurationTest
{
  /**
   * Rebuilt by setUp before every test, so state changed by one test, such as flags, groups or
   * recorded moves, does not reach another.
   */
  private RepositoryMoveExample example;

  @Before
  public void setUp() throws Exception {
    example = Wiring.licensed(false);
    // The third argument is the number of blobs. recordsTheSourceBlobStoreOfAValidMove shows that
    // the repository starts on SOURCE.
    example.createRepository("raw", "hosted", 1);
  }

  /**
   * Builds a configuration wired to the example's managers, store and mover, plus any extra
   * validators. The repository and target names may be null, which lets tests reach the null
   * checks. Each configuration gets a random id.
   */
  private RepositoryMoveTaskConfiguration configuration(final String repository, final String target,
                                                        final RepositoryMoveTaskValidator... validators)
  {
    RepositoryMoveTaskConfiguration configuration = new RepositoryMoveTaskConfiguration(example.repositoryManager,
        example.blobStoreManager, example.store, example.repositoryMover, Arrays.asList(validators));
    configuration.setId(UUID.randomUUID().toString());
    configuration.setTypeId(RepositoryMoveTaskDescriptor.TYPE_ID);
    configuration.setString(RepositoryMoveTaskDescriptor.REPOSITORY_NAME, repository);
    configuration.setString(RepositoryMoveTaskDescriptor.TARGET_BLOBSTORE_NAME, target);
    return configuration;
  }

  /**
   * validate must throw. fail() throws an AssertionError, which this catch block does not catch,
   * so a validate that passes still fails the test. The actual message is passed to assertTrue so
   * that a mismatch shows it.
   */
  private static void assertRefused(final RepositoryMoveTaskConfiguration configuration, final String field,
                                    final String message)
  {
    try {
      configuration.validate();
      fail();
    }
    catch (ValidationErrorsException expected) {
      assertEquals(field, expected.getId());
      assertTrue(expected.getMessage(), expected.getMessage().contains(message));
    }
  }

  @Test
  public void recordsTheSourceBlobStoreOfAValidMove() {
    RepositoryMoveTaskConfiguration configuration = configuration("raw", TARGET);
    configuration.validate();
    // validate fills in the source store from the repository's storage attributes, here SOURCE.
    assertEquals(SOURCE, configuration.getSourceBlobStore());
  }

  @Test
  public void refusesAMissingRepository() {
    assertRefused(configuration(null, TARGET), "moveRepositoryName", "name must not be null");
    // A null name and an unknown name are reported on the same field, but with different messages.
    assertRefused(configuration("unknown", TARGET), "moveRepositoryName", "Repository must not be null");
  }

  @Test
  public void refusesAMissingSourceBlobStore() {
    // The storage attribute is cleared first, then set to a name for which no blob store is
    // registered. Each case gives its own message on moveInitialBlobstore.
    example.repositoryManager.get("raw").getConfiguration().attributes("storage").set("blobStoreName", null);
    assertRefused(configuration("raw", TARGET), "moveInitialBlobstore", "name must not be null");
    example.repositoryManager.get("raw").getConfiguration().attributes("storage").set("blobStoreName", "gone");
    assertRefused(configuration("raw", TARGET), "moveInitialBlobstore", "Source BlobStore must not be null");
  }

  @Test
  public void refusesAMissingTargetBlobStore() {
    assertRefused(configuration("raw", null), "moveTargetBlobstore", "name must not be null");
    assertRefused(configuration("raw", "unknown"), "moveTargetBlobstore", "Target BlobStore must not be null");
  }

  @Test
  public void refusesATargetWithoutStorageOrNotWritable() {
    // The store object held by the manager is changed in place, so validate sees the new flags.
    // Storage must be restored before writability can be tested, because the storage check fires
    // first.
    BlobStore target = example.blobStoreManager.get(TARGET);
    target.setStorageAvailable(false);
    assertRefused(configuration("raw", TARGET), "moveTargetBlobstore", "does not have available storage");
    target.setStorageAvailable(true);
    target.setWritable(false);
    assertRefused(configuration("raw", TARGET), "moveTargetBlobstore", "is not Writable");
  }

  @Test
  public void refusesAStoreThatIsNotGroupable() {
    example.blobStoreManager.get(TARGET).setGroupable(false);
    assertRefused(configuration("raw", TARGET), "moveTargetBlobstore", "must not be promoted or a group");
    // The target is still not groupable here, yet the error names moveInitialBlobstore, so the
    // source store is checked before the target.
    example.blobStoreManager.get(SOURCE).setGroupable(false);
    assertRefused(configuration("raw", TARGET), "moveInitialBlobstore", "must not be promoted or a group");
  }

  @Test
  public void refusesAGroupMember() {
    example.blobStoreManager.addToGroup("group", TARGET);
    assertRefused(configuration("raw", TARGET), "moveTargetBlobstore", "member of a group (group)");
    // As with groupability, the source's group check wins while the target is also a member.
    example.blobStoreManager.addToGroup("group", SOURCE);
    assertRefused(configuration("raw", TARGET), "moveInitialBlobstore", "member of a group (group)");
  }

  @Test
  public void refusesASecondMoveTaskOfTheRepository() {
    // Once a move task for raw is scheduled, a second configuration for raw is refused on the
    // target field.
    example.scheduleMove("raw", TARGET);
    assertRefused(configuration("raw", TARGET), "moveTargetBlobstore", "already has a move task created");
  }

  @Test
  public void refusesTheCurrentBlobStoreWhenNoMoveIsRecorded() {
    // With no move recorded, choosing the current store as target is refused.
    assertRefused(configuration("raw", SOURCE), "moveTargetBlobstore", "differs from the current");
  }

  @Test
  public void anUnfinishedMoveAllowsOnlyItsSourceOrTarget() {
    example.blobStoreManager.add(new BlobStore("third"));
    // A recorded move between third and TARGET limits the targets to those two stores. SOURCE is
    // refused even though it is the repository's store, while third passes.
    example.store.add("raw", "third", TARGET);
    assertRefused(configuration("raw", SOURCE), "moveTargetBlobstore", "already has a Move Task started");
    configuration("raw", "third").validate();
  }

  @Test
  public void runsTheValidators() {
    // A validator that throws shows that validate runs the given validators and lets their
    // exception, with its field id, reach the caller.
    RepositoryMoveTaskValidator refusing = configuration -> {
      throw new ValidationErrorsException("moveRepositoryName", "refused by validator");
    };
    assertRefused(configuration("raw", TARGET, refusing), "moveRepositoryName", "refused by validator");
  }
}
