// Stand-in for Nexus Repository Manager's raw format: its store manager, qualified by the format's name.
package org.sonatype.nexus.content.raw.store;

import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.springframework.beans.factory.annotation.Qualifier;

@Qualifier("raw")
public class RawFormatStoreManager
    extends FormatStoreManager
{
}
