// Stand-in for the platform module core.appreflection.runtime.espi (see stubs/ in the README).
package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import java.util.List;

/** Stands in for the platform's batch reader of a snapshot's records. */
public interface MetadataReader extends AutoCloseable {

  /** At most {@code count} records; null once there are no more. */
  List<? extends MetadataRecord> readBatch(int count);

  @Override
  void close();
}
