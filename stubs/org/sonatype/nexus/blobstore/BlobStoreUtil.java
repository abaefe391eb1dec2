// Stand-in for Nexus Repository Manager's blob store utilities: checksums as hash objects.
package org.sonatype.nexus.blobstore;

import com.google.common.hash.HashCode;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlobStoreUtil
{
  public Map<String, HashCode> toHashObjects(final Map<String, String> checksums) {
    Map<String, HashCode> hashes = new LinkedHashMap<>();
    checksums.forEach((algorithm, hex) -> hashes.put(algorithm, HashCode.fromString(hex)));
    return hashes;
  }
}
