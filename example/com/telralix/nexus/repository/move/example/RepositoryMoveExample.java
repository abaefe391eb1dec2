/*
 * Wires the repository-move components by hand around in-memory blob stores, a repository manager
 * and a task scheduler, then shows a raw repository moving from blob store default to second. The
 * constructor picks one of two wirings from nexus.orient.enabled. One wiring uses an Orient
 * database behind the move-record, asset and bucket stores with a PagingRepositoryMover. The other
 * uses a data-session store with RepositoryMoverImpl and an export. All components share the same
 * managers, scheduler and move-record store. Callers construct, call start, create a repository,
 * schedule a move, build a task from that configuration, run it, then stop.
 */
package com.telralix.nexus.repository.move.example;

import com.google.common.hash.Hashing;
import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.bootstrap.entrypoint.move.RepositoryMoveFeature;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.repository.move.RepositoryMover;
import com.telralix.nexus.repository.move.internal.MoveBlobService;
import com.telralix.nexus.repository.move.internal.RepositoryMoveCapability;
import com.telralix.nexus.repository.move.internal.RepositoryMoveCapabilityBooter;
import com.telralix.nexus.repository.move.internal.RepositoryMoveServiceImpl;
import com.telralix.nexus.repository.move.internal.RepositoryMoverImpl;
import com.telralix.nexus.repository.move.internal.WritePolicyService;
import com.telralix.nexus.repository.move.internal.orient.PagingRepositoryMover;
import com.telralix.nexus.repository.move.internal.storage.ChangeRepositoryBlobStoreStoreImpl;
import com.telralix.nexus.repository.move.internal.storage.orient.ChangeRepositoryBlobstoreEntityAdapter;
import com.telralix.nexus.repository.move.storage.ChangeBlobStoreTaskBlobStoreConsumer;
import com.telralix.nexus.repository.move.storage.ChangeRepositoryBlobstoreDataServiceImpl;
import com.telralix.nexus.repository.move.store.ChangeRepositoryBlobstoreExport;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTaskDescriptor;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTaskValidator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.BlobStoreUtil;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.content.raw.store.RawFormatStoreManager;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.scheduling.Schedule;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskUtils;

/**
 * The start: does the host's part for the plug-in, as Nexus Repository Manager would, and moves a repository.
 */
public class RepositoryMoveExample
{
  public static final String REPOSITORY = "raw-hosted";

  public static final String SOURCE = "default";

  public static final String TARGET = "second";

  /**
   * Holds the two blob stores registered in the constructor; shared by the mover, move service,
   * descriptor and every task.
   */
  public final BlobStoreManager blobStoreManager = new BlobStoreManager();

  public final RepositoryManager repositoryManager = new RepositoryManager();

  /**
   * scheduleMove adds configurations here and run looks their TaskInfo up by id; the health-check
   * manager, write-policy service and task utils use this same instance.
   */
  public final TaskScheduler taskScheduler = new TaskScheduler();

  public final NexusProfessionalFeature nexusProfessionalFeature = new NexusProfessionalFeature();

  /**
   * Constructing either feature registers it as a sub-feature of nexusProfessionalFeature, so that
   * instance holds both, this one first; only this one reaches the descriptor and the tasks.
   */
  public final RepositoryMoveFeature repositoryMoveFeature = new RepositoryMoveFeature(nexusProfessionalFeature);

  public final com.telralix.nexus.repository.move.internal.RepositoryMoveFeature olderRepositoryMoveFeature =
      new com.telralix.nexus.repository.move.internal.RepositoryMoveFeature(nexusProfessionalFeature);

  public final HealthCheckTaskManager healthCheckTaskManager = new HealthCheckTaskManager(taskScheduler);

  public final WritePolicyService writePolicyService = new WritePolicyService(repositoryManager, taskScheduler);

  public final CapabilityRegistry capabilityRegistry = new CapabilityRegistry();

  /**
   * start boots it into capabilityRegistry, whose count of the move capability type main prints.
   */
  public final RepositoryMoveCapabilityBooter capabilityBooter = new RepositoryMoveCapabilityBooter();

  /**
   * Read from nexus.orient.enabled, false by default; chooses the store and mover, and whether
   * createRepository makes Orient buckets and assets or a content facet.
   */
  public final boolean orient;

  /**
   * Random id per instance; Orient blob refs record it as their node, and the
   * PagingRepositoryMover and the descriptor receive it.
   */
  public final NodeAccess nodeAccess;

  /**
   * Takes nexus.repository.move.maxConcurrentRequests, 10 by default; start and stop reach it
   * through lifecycle.
   */
  public final MoveBlobService moveBlobService;

  /**
   * Move records keyed by repository name, Orient or data-session according to orient; every move
   * component built below shares it.
   */
  public final ChangeRepositoryBlobStoreStore store;

  public final RepositoryMover repositoryMover;

  public final RepositoryMoveServiceImpl repositoryMoveService;

  public final ChangeBlobStoreTaskBlobStoreConsumer blobStoreConsumer;

  public final ChangeRepositoryBlobstoreDataServiceImpl dataService;

  /**
   * Null in the Orient wiring, so callers must check orient before using it.
   */
  public final ChangeRepositoryBlobstoreExport export;

  public final RepositoryMoveTaskDescriptor descriptor;

  /**
   * In the data-session wiring, content facets take their asset blob store from it and
   * RepositoryMoverImpl gets it as its only format store manager.
   */
  public final RawFormatStoreManager rawFormatStoreManager = new RawFormatStoreManager();

  /**
   * Both null unless orient is true; createRepository touches them only in its Orient branch.
   */
  public final AssetStore assetStore;

  public final BucketStore bucketStore;

  private final List<RepositoryMoveTaskValidator> validators = Collections.emptyList();

  /**
   * start and stop walk it in the same insertion order: the Orient store, when present, comes
   * before moveBlobService.
   */
  private final List<StateGuardLifecycleSupport> lifecycle = new ArrayList<>();

  private final TaskUtils taskUtils = new TaskUtils(taskScheduler);

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  /**
   * From nexus.repository.move.delaySecondsBeforeCleanup, 30 by default; given to every task, and
   * the test wiring sets it to 0.
   */
  private final int delaySecondsBeforeCleanup;

  public RepositoryMoveExample(final Properties properties, final LicenseFeatureVerifier licenseFeatureVerifier) {
    this.licenseFeatureVerifier = licenseFeatureVerifier;
    // Boolean.parseBoolean gives false for any value other than true in any letter case, so a
    // misspelled flag selects the data-session wiring.
    this.orient = Boolean.parseBoolean(properties.getProperty("nexus.orient.enabled", "false"));
    // Integer.parseInt throws NumberFormatException for a non-integer value, so construction
    // fails.
    this.delaySecondsBeforeCleanup =
        Integer.parseInt(properties.getProperty("nexus.repository.move.delaySecondsBeforeCleanup", "30"));
    this.nodeAccess = new NodeAccess(UUID.randomUUID().toString(), false);
    blobStoreManager.add(new BlobStore(SOURCE));
    blobStoreManager.add(new BlobStore(TARGET));

    moveBlobService = new MoveBlobService(blobStoreManager,
        Integer.parseInt(properties.getProperty("nexus.repository.move.maxConcurrentRequests", "10")));
    if (orient) {
      // One database per instance, named with a random UUID so separate examples do not share
      // data; the move, asset and bucket stores all reach it through suppliers.
      DatabaseInstance component = new DatabaseInstance("component-" + UUID.randomUUID());
      com.telralix.nexus.repository.move.internal.storage.orient.ChangeRepositoryBlobStoreStoreImpl orientStore =
          new com.telralix.nexus.repository.move.internal.storage.orient.ChangeRepositoryBlobStoreStoreImpl(
              () -> component, new ChangeRepositoryBlobstoreEntityAdapter());
      // Only the Orient store joins lifecycle here, so start starts it before moveBlobService; the
      // data-session store is not started by this class.
      lifecycle.add(orientStore);
      store = orientStore;
      assetStore = new AssetStore(() -> component);
      bucketStore = new BucketStore(() -> component);
      repositoryMover = new PagingRepositoryMover(assetStore, bucketStore, blobStoreManager, repositoryManager, store,
          taskScheduler, moveBlobService, nodeAccess);
      export = null;
    }
    else {
      store = new ChangeRepositoryBlobStoreStoreImpl(new DataSessionSupplier());
      assetStore = null;
      bucketStore = null;
      repositoryMover = new RepositoryMoverImpl(repositoryManager, blobStoreManager, store, taskScheduler,
          moveBlobService, new BlobStoreUtil(), Collections.singletonList(rawFormatStoreManager));
      export = new ChangeRepositoryBlobstoreExport(store);
    }
    lifecycle.add(moveBlobService);
    repositoryMoveService = new RepositoryMoveServiceImpl(blobStoreManager, store);
    blobStoreConsumer = new ChangeBlobStoreTaskBlobStoreConsumer(store);
    dataService = new ChangeRepositoryBlobstoreDataServiceImpl(store);
    // The mover is passed through a supplier lambda; the two trailing flags come from
    // nexus.change.repo.blobstore.task.enabled and nexus.datastore.clustered.enabled, both false
    // unless set to true.
    descriptor = new RepositoryMoveTaskDescriptor(repositoryManager, blobStoreManager, nodeAccess,
        () -> repositoryMover, store, validators, licenseFeatureVerifier, repositoryMoveFeature,
        Boolean.parseBoolean(properties.getProperty("nexus.change.repo.blobstore.task.enabled", "false")),
        Boolean.parseBoolean(properties.getProperty("nexus.datastore.clustered.enabled", "false")));
  }

  /**
   * Starts each lifecycle component in order, then boots the move capability; an exception from
   * one component ends the loop before the later components and the capability.
   */
  public void start() throws Exception {
    for (StateGuardLifecycleSupport component : lifecycle) {
      component.start();
    }
    capabilityBooter.start(capabilityRegistry);
  }

  /**
   * Stops components in the same order as start, not reversed, and leaves the booted capability in
   * the registry.
   */
  public void stop() throws Exception {
    for (StateGuardLifecycleSupport component : lifecycle) {
      component.stop();
    }
  }

  /**
   * Creates a repository of the given type on the source blob store, with assets that each have a blob there.
   */
  public List<BlobId> createRepository(final String name, final String type, final int assetCount) {
    // The storage attributes give blobStoreName SOURCE and writePolicy ALLOW; a completed move
    // leaves TARGET in blobStoreName, and WritePolicyServiceTest reads writePolicy from this same
    // map.
    Configuration configuration = new Configuration();
    configuration.setRepositoryName(name);
    Map<String, Object> storage = new HashMap<>();
    storage.put("blobStoreName", SOURCE);
    storage.put("writePolicy", "ALLOW");
    configuration.getAttributes().put("storage", storage);
    Repository repository = repositoryManager.add(new Repository(new Type(type), new Format("raw"), configuration));
    ContentFacet contentFacet = null;
    Bucket bucket = null;
    if (orient) {
      bucket = bucketStore.create(name);
    }
    else {
      // The data-session wiring attaches a content facet whose asset blob store is the one named
      // nexus in the raw store manager.
      contentFacet = new ContentFacet(repository, rawFormatStoreManager.assetBlobStore("nexus"));
      repository.attach(contentFacet);
    }
    List<BlobId> blobIds = new ArrayList<>();
    for (int i = 0; i < assetCount; i++) {
      // Content is unique per asset, e.g. i 3 of repository raw gives content 3 of raw.
      byte[] bytes = ("content " + i + " of " + name).getBytes(StandardCharsets.UTF_8);
      Blob blob = blobStoreManager.get(SOURCE).create(new BlobId(UUID.randomUUID().toString()), bytes);
      blobIds.add(blob.getId());
      if (orient) {
        // The blob ref records this node's id, SOURCE and the blob id's unique string; asset names
        // run /file-0, /file-1 and so on.
        assetStore.save(new Asset().bucketId(AttachedEntityHelper.id(bucket)).name("/file-" + i)
            .blobRef(new BlobRef(nodeAccess.getId(), SOURCE, blob.getId().asUniqueString())));
      }
      else {
        // Attaches while ignoring the write policy, with a sha1 of the same bytes as the only
        // hash.
        contentFacet.createAsset().attachIgnoringWritePolicy(blob,
            Collections.singletonMap("sha1", Hashing.sha1().hashBytes(bytes)));
      }
    }
    // Ids come back in creation order; blobCount takes this list to see where the blobs ended up.
    return blobIds;
  }

  /**
   * Asks the descriptor for a move task of the repository, configures, validates and schedules it.
   */
  public TaskConfiguration scheduleMove(final String repositoryName, final String targetBlobStore) {
    // The descriptor can return null, which main reports as no licence; a blank configuration is
    // used instead, so scheduling still happens.
    TaskConfiguration configuration = descriptor.createTaskConfiguration();
    if (configuration == null) {
      configuration = new TaskConfiguration();
    }
    configuration.setId(UUID.randomUUID().toString());
    configuration.setTypeId(descriptor.getId());
    configuration.setName(descriptor.getName());
    // Repository and target are set after initializeConfiguration, so the values passed here win
    // over anything it set for those keys.
    descriptor.initializeConfiguration(configuration);
    configuration.setString(RepositoryMoveTaskDescriptor.REPOSITORY_NAME, repositoryName);
    configuration.setString(RepositoryMoveTaskDescriptor.TARGET_BLOBSTORE_NAME, targetBlobStore);
    configuration.validate();
    taskScheduler.scheduleTask(configuration, new Schedule());
    return configuration;
  }

  /**
   * Builds a task from the shared components and configures it; nothing is scheduled here, so run
   * needs a configuration that scheduleMove returned.
   */
  public RepositoryMoveTask newTask(final TaskConfiguration configuration) {
    RepositoryMoveTask task = new RepositoryMoveTask(repositoryMover, delaySecondsBeforeCleanup, taskUtils,
        repositoryManager, blobStoreManager, store, validators, licenseFeatureVerifier, repositoryMoveFeature,
        healthCheckTaskManager);
    task.configure(configuration);
    return task;
  }

  /**
   * Runs the task as the scheduler does, marked as running while it runs.
   */
  public Object run(final RepositoryMoveTask task) throws Exception {
    // run relies on the scheduler holding this task's id, as it does for configurations from
    // scheduleMove.
    TaskInfo taskInfo = taskScheduler.getTaskById(task.getId());
    taskInfo.setRunning(true);
    try {
      return task.call();
    }
    finally {
      // Reset in finally, so the task is not left marked running when call throws.
      taskInfo.setRunning(false);
    }
  }

  /**
   * Counts how many of the given ids exist in the named store, e.g. 0 on SOURCE and 20 on TARGET
   * after twenty blobs move.
   */
  public long blobCount(final String blobStoreName, final List<BlobId> blobIds) {
    BlobStore blobStore = blobStoreManager.get(blobStoreName);
    return blobIds.stream().filter(blobStore::exists).count();
  }

  public static void main(final String[] args) throws Exception {
    // Reads all settings from the system properties and uses a verifier that returns false for
    // every feature.
    RepositoryMoveExample example = new RepositoryMoveExample(System.getProperties(), feature -> false);
    System.out.println("Repository Move plug-in, " + (example.orient ? "orient" : "datastore") + " flavour");
    example.start();
    List<BlobId> blobIds = example.createRepository(REPOSITORY, "hosted", 20);
    System.out.println(example.capabilityRegistry.count(RepositoryMoveCapability.TYPE) + " capability booted");
    System.out.printf("Task \"%s\": visible %s, exposed %s%n", example.descriptor.getName(),
        example.descriptor.isVisible(), example.descriptor.isExposed());
    if (example.descriptor.createTaskConfiguration() == null) {
      System.out.println("No licence is installed: the descriptor hides the task and gives no configuration.");
    }
    TaskConfiguration configuration = example.scheduleMove(REPOSITORY, TARGET);
    System.out.printf("Moving %s from %s to %s%n", REPOSITORY, SOURCE, TARGET);
    // An exception from building or running the task is caught and printed, so the report below
    // still runs.
    try {
      example.run(example.newTask(configuration));
      System.out.println("The task moved the repository.");
    }
    catch (Exception e) {
      System.out.println("The task refused to run: " + e.getMessage());
    }
    System.out.printf("%s is on blob store %s; move record: %s%n", REPOSITORY,
        example.repositoryManager.get(REPOSITORY).getConfiguration().attributes("storage").get("blobStoreName"),
        example.store.findByRepositoryName(REPOSITORY));
    System.out.printf("Blob store %s holds %d of its blobs, %s holds %d%n", SOURCE, example.blobCount(SOURCE, blobIds),
        TARGET, example.blobCount(TARGET, blobIds));
    example.stop();
  }
}
