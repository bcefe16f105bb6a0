// Stand-in for the platform module com.e1c.g5rt.appengine.core.mdd.model (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;

/** Stands in for the platform's pair of a path and the metadata object found there. */
public record PathMetadataPair<T extends IRtMetadata>(RtMetadataPath path, T metadata) {

  public RtMetadataPath getPath() {
    return path;
  }

  public T getMetadata() {
    return metadata;
  }
}
