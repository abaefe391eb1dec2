// Stand-in for Nexus Repository Manager's support zip: a component whose data goes into the support zip.
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

public interface ExportConfigData
{
  void export(File zipDirectory) throws IOException;
}
