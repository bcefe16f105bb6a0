// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;

import java.util.Collection;

/** Stands in for the platform's importer: records in batches, then one new snapshot. */
public interface IRtMetadataImporter extends AutoCloseable {

  void writeMetadata(Collection<MetadataRecord> records);

  RtMetadataSnapshot completeImport();

  @Override
  void close();
}
