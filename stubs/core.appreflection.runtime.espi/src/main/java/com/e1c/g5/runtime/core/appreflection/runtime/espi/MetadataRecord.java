// Stand-in for the platform module core.appreflection.runtime.espi (see stubs/ in the README).
package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import com.e1c.g5rt.bytes.ByteString;

/**
 * Stands in for the platform's exchange record: a serialized path and a byte string, which
 * importers and exporters take as the serialized metadata object.
 */
public class MetadataRecord {

  private final String path;
  private final ByteString hash;

  public MetadataRecord(String path, ByteString hash) {
    this.path = path;
    this.hash = hash;
  }

  public String getPath() {
    return path;
  }

  public ByteString getHash() {
    return hash;
  }
}
