package com.telralix.nexus.repository.move.tasks;

/**
 * Verifies advanced validation on the configuration
 */
public interface RepositoryMoveTaskValidator {
    /**
     * A normal return means the configuration passed; rejection has to be signalled by throwing.
     */
    void validate(final RepositoryMoveTaskConfiguration repositoryMoveTaskConfiguration);
}
