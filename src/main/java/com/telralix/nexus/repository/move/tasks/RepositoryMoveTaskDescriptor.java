/*
 * Defines the scheduled task type that moves a repository's content to another blob store, and
 * builds its configurations. The constructor passes the task's form fields to the superclass: a
 * repository combobox, a target blob store combobox, and, on some clusters, a node-limit field.
 * The licence check gates visibility, exposure and configuration creation. Exposure also needs a
 * configuration property. Each created configuration gets the repository and blob store managers,
 * the change store, a mover from the provider, and all injected validators.
 */
package com.telralix.nexus.repository.move.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.move.RepositoryMoveFeature;
import com.telralix.nexus.repository.move.RepositoryMover;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@ConditionalOnEdition(pro = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class RepositoryMoveTaskDescriptor extends TaskDescriptorSupport {
    public static final String TASK_NAME = "Admin - Change repository blob store";

    public static final String TYPE_ID = "repository.move";

    /**
     * Form field id under which the chosen repository name is stored in the task configuration.
     */
    public static final String REPOSITORY_NAME = "moveRepositoryName";

    public static final String SOURCE_BLOBSTORE_NAME = "moveInitialBlobstore";

    /**
     * Form field id for the destination blob store combobox.
     */
    public static final String TARGET_BLOBSTORE_NAME = "moveTargetBlobstore";

    private static final Messages messages = I18N.create(Messages.class);

    private final BlobStoreManager blobStoreManager;

    private final RepositoryManager repositoryManager;

    /**
     * A Provider is injected so that a mover is fetched on each createTaskConfiguration call
     * rather than once at construction.
     */
    private final Provider<RepositoryMover> repositoryMoverProvider;

    private final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore;

    private final List<RepositoryMoveTaskValidator> validators;

    /**
     * Read from a property that defaults to false; it affects only isExposed, not isVisible or
     * createTaskConfiguration.
     */
    private final boolean changeRepoBlobstoreTaskEnabled;

    private final LicenseFeatureVerifier licenseFeatureVerifier;

    private final RepositoryMoveFeature repositoryMoveFeature;

    @Inject
    public RepositoryMoveTaskDescriptor(
            final RepositoryManager repositoryManager,
            final BlobStoreManager blobStoreManager,
            final NodeAccess nodeAccess,
            final Provider<RepositoryMover> repositoryMoverProvider,
            final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore,
            final List<RepositoryMoveTaskValidator> validators,
            final LicenseFeatureVerifier licenseFeatureVerifier,
            final RepositoryMoveFeature repositoryMoveFeature,
            @Value("${nexus.change.repo.blobstore.task.enabled:false}") final boolean changeRepoBlobstoreTaskEnabled,
            @Value("${nexus.datastore.clustered.enabled:false}") final boolean datastoreClustered) {

        // The licence check here runs once at construction, for the two superclass flags, while
        // the instance methods recheck it on every call. The node-limit field is added only when
        // the node is clustered and the clustered-datastore property is false. For example,
        // clustered=true with datastoreClustered=false adds the field, and datastoreClustered=true
        // passes null.
        super(TYPE_ID, RepositoryMoveTask.class, messages.name(), isLicensed(licenseFeatureVerifier, repositoryMoveFeature),
                isLicensed(licenseFeatureVerifier, repositoryMoveFeature), true, new RepositoryCombobox(REPOSITORY_NAME, messages.repositoryNameLabel(),
                messages.repositoryHelpText(), true), new ComboboxFormField(TARGET_BLOBSTORE_NAME, messages.blobstoreNameLabel(),
                messages.blobStoreHelpText(), true),
                nodeAccess.isClustered() && !datastoreClustered ? newLimitNodeFormField() : null);

        this.repositoryManager = checkNotNull(repositoryManager);
        this.blobStoreManager = checkNotNull(blobStoreManager);
        this.repositoryMoverProvider = checkNotNull(repositoryMoverProvider);
        this.changeRepositoryBlobstoreStore = checkNotNull(changeRepositoryBlobstoreStore);
        this.validators = checkNotNull(validators);
        this.changeRepoBlobstoreTaskEnabled = changeRepoBlobstoreTaskEnabled;
        // These two are not null-checked because isLicensed treats a null value as unlicensed.
        this.licenseFeatureVerifier = licenseFeatureVerifier;
        this.repositoryMoveFeature = repositoryMoveFeature;
    }

    @Override
    public void initializeConfiguration(final TaskConfiguration taskConfiguration) {
        taskConfiguration.setString("limitnode", "");
    }

    @Override
    public boolean isVisible() {
        return isLicensed();
    }

    @Override
    public boolean isExposed() {
        // Both conditions must hold. A licensed server with the property left at its false default
        // shows the task as visible but not exposed.
        return isLicensed() && changeRepoBlobstoreTaskEnabled;
    }

    @Override
    public TaskConfiguration createTaskConfiguration() {
        // When unlicensed, callers receive null instead of a configuration, and no mover is taken
        // from the provider.
        if (!isLicensed()) {
            return null;
        }

        return new RepositoryMoveTaskConfiguration(repositoryManager, blobStoreManager,
                changeRepositoryBlobstoreStore, repositoryMoverProvider.get(), validators);
    }

    @Override
    public boolean allowConcurrentRun() {
        // Returning false keeps a second move of this type from starting while one is still
        // running.
        return false;
    }

    private boolean isLicensed() {
        return isLicensed(licenseFeatureVerifier, repositoryMoveFeature);
    }


    /**
     * Either argument being null yields false without calling verify, so an absent verifier or
     * feature counts as unlicensed.
     */
    private static boolean isLicensed(final LicenseFeatureVerifier licenseFeatureVerifier,
            final RepositoryMoveFeature repositoryMoveFeature) {
        return licenseFeatureVerifier != null && repositoryMoveFeature != null &&
                licenseFeatureVerifier.verify(repositoryMoveFeature);
    }

    /**
     * I18N.create builds this bundle, and each DefaultMessage text serves as the value of its
     * method.
     */
    private interface Messages extends MessageBundle {
        @DefaultMessage("Admin - Change repository blob store")
        String name();

        @DefaultMessage("Repository")
        String repositoryNameLabel();

        @DefaultMessage("Select a repository to change its blob store")
        String repositoryHelpText();

        @DefaultMessage("Destination blob store")
        String blobstoreNameLabel();

        @DefaultMessage("Select a blob store to move the repository to")
        String blobStoreHelpText();
    }

}
