// Stand-in for Nexus Repository Manager's qualifier utility: beans keyed by their class's Spring qualifier.
package org.sonatype.nexus.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public final class QualifierUtil
{
  private QualifierUtil() {
  }

  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> map = new HashMap<>();
    for (T bean : beans) {
      Qualifier qualifier = bean.getClass().getAnnotation(Qualifier.class);
      if (qualifier != null) {
        map.put(qualifier.value(), bean);
      }
    }
    return map;
  }
}
