// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

/** Stands in for the platform's snapshot identifier. */
public interface RtMetadataSnapshot {

  /** The snapshot that holds nothing; no write makes its id. */
  RtMetadataSnapshot EMPTY_SNAPSHOT = new RtMetadataSnapshotImpl("");

  String serializeToString();
}
