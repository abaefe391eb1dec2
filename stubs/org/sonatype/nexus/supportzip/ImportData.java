// Stand-in for Nexus Repository Manager's support zip: a component whose data is restored from a support zip.
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

public interface ImportData
{
  void restore(File importDirectory) throws IOException;
}
