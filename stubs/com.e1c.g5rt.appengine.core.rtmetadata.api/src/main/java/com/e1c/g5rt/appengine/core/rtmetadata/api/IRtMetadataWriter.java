// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

/** Stands in for the platform's writer: a new snapshot on top of another. */
@FunctionalInterface
public interface IRtMetadataWriter {

  RtMetadataSnapshot writeMetadata(RtMetadataSnapshot snapshot, RtMetadataToWrite data);
}
