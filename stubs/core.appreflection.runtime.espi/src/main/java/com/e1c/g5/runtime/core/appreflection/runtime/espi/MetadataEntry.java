// Stand-in for the platform module core.appreflection.runtime.espi (see stubs/ in the README).
package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import com.e1c.g5rt.bytes.ByteString;

/** Stands in for the platform's exported entry: a record whose bytes are its data. */
public final class MetadataEntry extends MetadataRecord {

  public MetadataEntry(String path, ByteString data) {
    super(path, data);
  }

  public ByteString getData() {
    return getHash();
  }
}
