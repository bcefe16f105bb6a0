// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import java.util.UUID;

/** Stands in for the platform's snapshot: an id of at most 50 characters, equal by it. */
public final class RtMetadataSnapshotImpl implements RtMetadataSnapshot {

  public static final int MAX_ID_LENGTH = 50;

  private final String id;

  public RtMetadataSnapshotImpl() {
    this(UUID.randomUUID().toString());
  }

  public RtMetadataSnapshotImpl(String id) {
    if (id.length() > MAX_ID_LENGTH) {
      throw new IllegalArgumentException("Snapshot id longer than " + MAX_ID_LENGTH + ": " + id);
    }
    this.id = id;
  }

  /** The snapshot of a runtime_metadata revision: "storageId:tag:rev". */
  public static RtMetadataSnapshotImpl fromLegacy(String storageId, String tag, long rev) {
    return new RtMetadataSnapshotImpl(storageId + ":" + tag + ":" + rev);
  }

  @Override
  public String serializeToString() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RtMetadataSnapshotImpl && id.equals(((RtMetadataSnapshotImpl) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
