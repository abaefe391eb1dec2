package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.feature.Feature;

/**
 * Base of a licensed feature of Nexus.
 */
public abstract class AbstractNexusFeature
    implements Feature
{
}
