// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;

/** Stands in for the platform's error: no metadata under a path. */
public class RtMetadataNotFoundException extends RuntimeException {

  public RtMetadataNotFoundException(RtMetadataPath path) {
    super("Runtime metadata not found: " + path.serializeToString());
  }
}
