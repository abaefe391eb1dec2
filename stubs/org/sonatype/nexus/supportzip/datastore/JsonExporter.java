// Stand-in for Nexus Repository Manager's support zip exporter: one JSON file an exporter, written and read back with Jackson.
package org.sonatype.nexus.supportzip.datastore;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Reads and writes a list as JSON in a file named for the subclass, with Java time values as text,
 * not timestamps.
 */
public abstract class JsonExporter
    extends ComponentSupport
{
  private final ObjectMapper objectMapper = new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
      .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

  protected <T> void exportToJson(final List<T> data, final File directory) throws IOException {
    objectMapper.writeValue(file(directory), data);
  }

  protected <T> List<T> importFromJson(final File directory, final Class<T> type) throws IOException {
    return objectMapper.readValue(file(directory), objectMapper.getTypeFactory().constructCollectionType(List.class, type));
  }

  private File file(final File directory) {
    return new File(directory, getClass().getSimpleName() + ".json");
  }
}
