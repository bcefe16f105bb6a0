// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.serialization (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.bytes.ByteString;

/** Stands in for the platform's metadata serializer. */
public interface MetadataSerializer {

  ByteString serialize(IRtMetadata metadata);
}
