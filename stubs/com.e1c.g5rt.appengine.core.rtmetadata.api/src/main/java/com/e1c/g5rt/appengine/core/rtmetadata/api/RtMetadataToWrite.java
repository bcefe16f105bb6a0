// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;

import java.util.Collection;
import java.util.List;

/** Stands in for the platform's change set: objects by path, a null object removing its path. */
public final class RtMetadataToWrite {

  private final List<Data> data;

  public RtMetadataToWrite(List<Data> data) {
    this.data = List.copyOf(data);
  }

  public Collection<Data> getData() {
    return data;
  }

  /** One path and the object to write there, or null. */
  public static final class Data {
    private final RtMetadataPath path;
    private final IRtMetadata obj;

    public Data(RtMetadataPath path, IRtMetadata obj) {
      this.path = path;
      this.obj = obj;
    }

    public RtMetadataPath getPath() {
      return path;
    }

    public IRtMetadata getObj() {
      return obj;
    }
  }
}
